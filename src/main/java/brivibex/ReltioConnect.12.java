package brivibex;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the MDM REST API built on MdmConnect; every call is a blocking HTTP request, and
 * problems are written to a RequestLog rather than thrown, except in
 * getCrosswalkValueByReltioIdAndSourceName.
 */
public class ReltioConnect extends MdmConnect{
    /**
     * Default log for the overloads that take no RequestLog; the log parameter of the other
     * methods hides this field.
     */
    private RequestLog log = new RequestLog();

    /**
     * Looks up a record by source crosswalk and returns its "object" node, or null when the
     * request fails, nothing is successful, or parsing throws.
     */
    public JSONObject GetObjectByCrosswalk(RequestLog log, String strTenantUrl, String ObjectType , String SourceName, String SourceID,String sourceTable){
        JSONObject jObj = null;
        String strUrlSourceTable = "";
        // A null or empty sourceTable leaves the parameter out; only spaces are encoded, so "My
        // Table" becomes "My%20Table" and other characters go into the URL as they are.
        if (sourceTable != null && (!new String("").equals(sourceTable))) strUrlSourceTable=  "&sourceTable=" + sourceTable.replace(" ", "%20"); 
        // <tenant>/<objectType>/_byCrosswalk/<sourceId>?type=<sourceName>[&sourceTable=<table>]
        String strRequestUrl = strTenantUrl + "/" + ObjectType + "/_byCrosswalk/" + SourceID + "?type=" + SourceName 
                + strUrlSourceTable ;

        StringBuilder sbError = new StringBuilder("");

        String strOutput = this.SendRequest(log, strRequestUrl, "GET",null, sbError);

        if (sbError.toString().length() > 0)
        {
            log.logError(sbError.toString());
        }else {
            try {
                JSONArray jsonArrReqReturn = new JSONArray(strOutput);

                // Every successful entry overwrites jObj, so if the array holds several, the last
                // successful one is returned.
                for (int i =0;i < jsonArrReqReturn.length();i++){
                    JSONObject jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);
                    if (!jsonObjRecReturn.isNull("successful") && (jsonObjRecReturn.getBoolean("successful") == true)){

                        if (jsonObjRecReturn.isNull("object")) {
                            log.logError("object not in the response");

                        } else{
                            jObj = jsonObjRecReturn.getJSONObject("object");
                        }

                    }
                    else{
                        log.logError("Not Found");

                    }
                }

            }catch (Exception e){
                log.logError("Error getting record: " + e.toString());
            }
        }
        return jObj;
    }
    /**
     * Overloads that leave out the log or sourceTable fall back to the field log and to no
     * sourceTable filter.
     */
    public String GetCrosswalkUriByCrosswalk(String strTenantUrl, String ObjectType , String SourceName, String SourceID){
        return GetCrosswalkUriByCrosswalk(log,strTenantUrl,ObjectType,SourceName,SourceID,null);
    }
    public String GetCrosswalkUriByCrosswalk(RequestLog log,String strTenantUrl, String ObjectType , String SourceName, String SourceID){
        return GetCrosswalkUriByCrosswalk(log,strTenantUrl,ObjectType,SourceName,SourceID,null);
    }
    /**
     * Returns the URI of the crosswalk whose value equals SourceID and whose type ends in the
     * source name, or "" when none is found or anything fails.
     */
    public String GetCrosswalkUriByCrosswalk(RequestLog log,String strTenantUrl, String ObjectType , String SourceName, String SourceID,String sourceTable){
        String uri = "";
        String strSourceTableUrl = "";
        if (sourceTable != null && (!new String("").equals(sourceTable))) strSourceTableUrl=  "&sourceTable=" + sourceTable.replace(" ", "%20"); 
        String strRequestUrl = strTenantUrl + "/" + ObjectType + "/_byCrosswalk/" + SourceID + "?type=" + SourceName
                + strSourceTableUrl ;

        StringBuilder sbError = new StringBuilder("");

        String strOutput = this.SendRequest(log, strRequestUrl, "GET",null, sbError);

        if (sbError.toString().length() > 0)
        {
            log.logError(sbError.toString());
        }else {
            try {
                JSONArray jsonArrReqReturn = null;
                // get xwalk by Entity
                boolean bCrossWlakForEntities = new String("entities").equals(ObjectType);
                if (bCrossWlakForEntities){
                    jsonArrReqReturn = new JSONArray(strOutput);
                }else{
                    // A single object is wrapped in brackets so that both shapes go through the
                    // same loop.
                    jsonArrReqReturn = new JSONArray("[" + strOutput  + "]");
                }

                for (int i =0;i < jsonArrReqReturn.length();i++){
                    JSONObject jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);
                    if (bCrossWlakForEntities && (jsonObjRecReturn.isNull("successful") || (jsonObjRecReturn.getBoolean("successful") == false)))
                    {
                        log.logError("Not Found");
                    }
                    else if (!bCrossWlakForEntities && (!jsonObjRecReturn.isNull("errorMessage")))
                    {
                        if (jsonObjRecReturn.isNull("errorDetailMessage")){                            
                            log.logError(jsonObjRecReturn.getString("errorMessage"));
                        }else{
                            log.logError(jsonObjRecReturn.getString("errorMessage") + ". " + jsonObjRecReturn.getString("errorDetailMessage"));
                        }
                    }else{
                        JSONObject jsonGetObj = null;
                        if (bCrossWlakForEntities ){
                            if(jsonObjRecReturn.isNull("object")){
                                log.logError("json object 'object' not in the response");
                            }else    {
                                jsonGetObj = jsonObjRecReturn.getJSONObject("object");
                            }
                        }else{
                            jsonGetObj = jsonObjRecReturn;
                        }
                        if (jsonGetObj != null)
                        {
                            if (jsonGetObj.isNull("crosswalks")){
                                log.logError("json object object\\crosswalks not in the response");
                            }
                            else
                            {

                                JSONArray jsonArrXwalk = jsonGetObj.getJSONArray("crosswalks");

                                for (int k = 0; k < jsonArrXwalk.length(); k++){
                                    JSONObject jsonObjXwalk = jsonArrXwalk.getJSONObject(k);

                                    if (!jsonObjXwalk.isNull("uri")&&!jsonObjXwalk.isNull("value")&&!jsonObjXwalk.isNull("type"))
                                    {
                                        // The type is matched by its suffix, so SourceName "SAP"
                                        // matches "configuration/sources/SAP"; the value must
                                        // equal SourceID exactly.
                                        if (jsonObjXwalk.getString("value").equals(SourceID) 
                                                && jsonObjXwalk.getString("type").endsWith("/" + SourceName)){
                                            uri = jsonObjXwalk.getString("uri");
                                            // This only leaves the crosswalk loop, so a later
                                            // entry in the outer array can still overwrite uri.
                                            break;

                                        }

                                    }

                                }
                            }
                        }
                    }
                }

            }catch (Exception e){
                // Cleared so that a value found before the exception is not returned.
                uri = "";
                log.logError("Error getting record: " + e.toString());
            }
        }
        return uri;
    }
    
    /**
     * Unlike the other lookups, JSON errors are not caught here and reach the caller; "" is
     * returned on a request error or when no crosswalk matches.
     */
    public String getCrosswalkValueByReltioIdAndSourceName(RequestLog log, String tenantUrl, String entityId, String sourceName) throws JSONException {
        String retVal = "";
        String strRequestUrl = tenantUrl + "/" + entityId;
        
        StringBuilder sbError = new StringBuilder("");
        // This SendRequest overload takes no log and gets an empty body rather than null.
        String output = this.SendRequest(strRequestUrl, "GET", "", sbError);
        if (sbError.toString().length() > 0) {
            log.logError(sbError.toString());
        }else{
            JSONObject jsonEntity = new JSONObject(output);            
            JSONArray arrXWalks = jsonEntity.getJSONArray("crosswalks");
            for (int i = 0; i < arrXWalks.length(); i++) {
                JSONObject xWalk = (JSONObject)arrXWalks.get(i);
                String type = xWalk.getString("type");
                // The full type is compared here, not just its suffix, so sourceName must be the
                // bare source name.
                if (type.equals("configuration/sources/" + sourceName)) {
                    retVal = xWalk.getString("value");
                    break;
                }
            }
        }
        return retVal;
    }

    public String GetUriLooserByTree(String strTenantUrl, String WinnerUri, String SourceIDLooser){
        return GetUriLooserByTree(log,strTenantUrl, WinnerUri, SourceIDLooser);
    }

    /**
     * Walks merges[].losers[].crosswalks[] of the winner's crosswalk tree and returns the URI of
     * the first loser holding a crosswalk valued SourceIDLooser, or "".
     */
    public String GetUriLooserByTree(RequestLog log,String strTenantUrl, String WinnerUri, String SourceIDLooser){
        String uri = "";

        String strRequestUrl = strTenantUrl + "/" + WinnerUri  + "/" + "_crosswalkTree" ;

        StringBuilder sbError = new StringBuilder("");

        String strOutput = this.SendRequest(log, strRequestUrl, "GET",null, sbError);

        if (sbError.toString().length() > 0)
        {
            log.logError(sbError.toString());
        }else
        {
            try {
                JSONObject jsonObjReq = new JSONObject(strOutput);
                boolean bFound = false;
                if(!jsonObjReq.isNull("merges"))
                {
                    JSONArray jsonArrMerges = jsonObjReq.getJSONArray("merges");

                    for (int i =0;i < jsonArrMerges.length();i++)
                    {
                        JSONObject jsonObjMerge = jsonArrMerges.getJSONObject(i);

                        if(!jsonObjMerge.isNull("losers"))
                        {
                            JSONArray jsonArrLoosers = jsonObjMerge.getJSONArray("losers");

                            for (int j =0;j < jsonArrLoosers.length();j++)
                            {
                                JSONObject jsonObjLooser = jsonArrLoosers.getJSONObject(j);
                                if (!jsonObjLooser.isNull("crosswalks") && !jsonObjLooser.isNull("uri"))
                                {
                                    JSONArray jsonArrXwalk = jsonObjLooser.getJSONArray("crosswalks");
                                    for (int k = 0; k < jsonArrXwalk.length(); k++){
                                        JSONObject jsonObjXWalk = jsonArrXwalk.getJSONObject(k);
                                        // check that value and type are set and value equals SourceIDLooser
                                        if (!jsonObjXWalk.isNull("value") && !jsonObjXWalk.isNull("type")&&
                                                (jsonObjXWalk.getString("value").equals(SourceIDLooser)) 
                                                )
                                        {
                                            // Only the value is compared; the crosswalk type just
                                            // has to be present, so a loser from any source with
                                            // the same value matches.
                                            bFound = true;
                                        }

                                        // bFound ends the crosswalk, loser and merge loops in
                                        // turn, so the first match in tree order wins.
                                        if (bFound) break;                                        
                                    }

                                    if(bFound)//if matching uri found set it and break
                                    {
                                        uri = jsonObjLooser.getString("uri");
                                        break;
                                    }
                                }

                            }
                            if(bFound) break;//if found then break

                        }
                    }
                }else{
                    log.logError("Error retrieving crosswalk tree.  Merges object not found.");
                }

                // Also logged after the missing-merges message, so that case writes two entries.
                if (!bFound){
                    log.logError("Merge uri not found");
                }
            }catch (Exception e){
                uri = "";
                log.logError("Error getting record: " + e.toString());
            }
        }
        return uri;
    }


    public void Merge(String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser){
        Merge(log,strTenantUrl, ObjectType , SourceNameWinner,
                SourceIDWinner,SourceNameLooser, SourceIDLooser,null);
    }
    public void Merge(RequestLog log, String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser){
        Merge(log,strTenantUrl, ObjectType , SourceNameWinner,
                SourceIDWinner,SourceNameLooser, SourceIDLooser,null);
    }

    /**
     * Merges the looser into the winner, with the winner given as explicitWinner; both URIs are
     * looked up before either is checked.
     */
    public void Merge(RequestLog log,String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser,String sourceTable)
    {
        String OperationType = "M";
        String uriWinner    = GetUriByCrosswalk(log,strTenantUrl, ObjectType , SourceNameWinner, SourceIDWinner,sourceTable);
        String uriLooser    = GetUriByCrosswalk(log,strTenantUrl, ObjectType , SourceNameLooser, SourceIDLooser,sourceTable);
        if(uriWinner != null && !(new String("").equals(uriWinner)) )
        {
            if(uriLooser != null && !(new String("").equals(uriLooser)) )
            {
                // Equal URIs mean both crosswalks already resolve to one record, so no request is
                // sent.
                if(!uriLooser.equals(uriWinner) )
                {
                    StringBuilder sbErrorRequest = new StringBuilder("");        
                    String urlMerge = strTenantUrl + "/" + uriWinner + "/_sameAs?uri="+uriLooser+"&explicitWinner="+uriWinner;
                    String strOutput = this.SendRequest(log, urlMerge, "POST","", sbErrorRequest);
                    ReadResponseMerge(log, sbErrorRequest, strOutput, SourceIDLooser,"M", "Error sending Merge: ");
                }
                else
                {

                    LogBadID(log,SourceIDLooser, "M", "Records are already merged");
                }
            }else
            {
                LogBadID(log,SourceIDLooser, "M", "Crosswalk uri not found for the looser");
            }
        }else
        {
            LogBadID(log,SourceIDLooser, "M", "Crosswalk uri not found for the winner");
        }                        
    } 

    public void UnMerge(String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser){
        UnMerge(log,strTenantUrl, ObjectType , SourceNameWinner,
                SourceIDWinner,SourceNameLooser, SourceIDLooser);
    }

    public void UnMerge(RequestLog log,String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser){
        UnMerge(log,strTenantUrl, ObjectType , SourceNameWinner,
                SourceIDWinner,SourceNameLooser, SourceIDLooser,null);
    }

    /**
     * Unmerges one contributor from the winner; the looser's URI comes from the winner's crosswalk
     * tree, not from a crosswalk lookup of its own.
     */
    public void UnMerge(RequestLog log,String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser,String sourceTable)
    {
        String OperationType = "S";
        String uriWinner = GetUriByCrosswalk(log,strTenantUrl, ObjectType , SourceNameWinner, SourceIDWinner,sourceTable);
        // This request runs even when uriWinner is empty, because the checks below come after it.
        String uriLooser = GetUriLooserByTree(log,strTenantUrl, uriWinner, SourceIDLooser);
        if (uriWinner != null && !uriWinner.isEmpty() )
        {
            if (uriLooser != null && !uriLooser.isEmpty() )
            {

                StringBuilder sbErrorRequest = new StringBuilder("");
                // send urlUnmerge
                String urlMerge = strTenantUrl + "/" + uriWinner + "/_treeUnmerge" + "?contributorURI=" + uriLooser;

                String strOutput = this.SendRequest(log, urlMerge, "POST","", sbErrorRequest);

                ReadResponseMerge(log, sbErrorRequest, strOutput, SourceIDLooser,"S", "Error UnMerge: ");

            }else
            {
                LogBadID(log,SourceIDLooser, "S", "Crosswalk uri not found for the looser");
            }
        }else
        {
            LogBadID(log,SourceIDLooser, "S", "Crosswalk uri not found for the winner");
        }                        
    }

    /**
     * Parses a response array and makes one LogBadID call per entry: with the errors text when
     * successful is missing or false, and without text otherwise.
     */
    private void ReadResponse(RequestLog log, StringBuilder sbErrorRequest,String strOutput, String RecordID, String OperationType, String strGenricError)
    {
        if (sbErrorRequest.toString().length() > 0)
        {
            LogBadID(log,RecordID, OperationType, sbErrorRequest.toString());
        }else
        {
            try{
                    JSONArray jsonArrReqReturn = new JSONArray(strOutput);               
                    for (int i =0;i < jsonArrReqReturn.length();i++){
                        JSONObject jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);
                        // A missing "successful" counts as a failure.
                        if(jsonObjRecReturn.isNull("successful") || (jsonObjRecReturn.getBoolean("successful") == false))
                        {
                            String strErrorResponse = "";
                            if (!jsonObjRecReturn.isNull("errors"))
                            {
                                strErrorResponse = jsonObjRecReturn.getJSONObject("errors").toString();
                            }
                            LogBadID(log,RecordID, OperationType, strErrorResponse);

                        }else
                        {
                            LogBadID(log,RecordID, OperationType);
                        }
                        
                    }
            }catch(Exception e)
            {
                LogBadID(log,RecordID, OperationType, strGenricError + e.toString());
            }
        }
    }
    /**
     * Merge and unmerge responses are a single object rather than an array; a missing or null
     * errorMessage counts as success.
     */
    private void ReadResponseMerge(RequestLog log,StringBuilder sbErrorRequest,String strOutput, String RecordID, String OperationType, String strGenricError)
    {
        if (sbErrorRequest.toString().length() > 0)
        {
            LogBadID(log,RecordID, OperationType, sbErrorRequest.toString());
        }else
        {
            try{
               JSONObject jsonObjRecReturn = new JSONObject(strOutput);
               // Any parse or access exception goes to the catch block and is logged with
               // strGenricError in front.
               if(jsonObjRecReturn.isNull("errorMessage"))
               {
                   LogBadID(log,RecordID, OperationType);
               }else
               {
                    String strErrorResponse = "";
                    if (!jsonObjRecReturn.isNull("errorMessage"))
                    {
                        strErrorResponse = jsonObjRecReturn.getJSONObject("errorMessage").toString();
                    }
                    LogBadID(log,RecordID, OperationType, strErrorResponse);
               }
            }catch(Exception e)
            {
                LogBadID(log,RecordID, OperationType, strGenricError + e.toString());
            }
        }
    }


 
  public void SoftDeleteEntity(String strTenantUrl, String ObjectType, String SourceName, String SourceID){
        SoftDeleteEntity(log, strTenantUrl, ObjectType, SourceName, SourceID,null);
    }
    public void SoftDeleteEntity(RequestLog log, String strTenantUrl, String ObjectType, String SourceName, String SourceID){
        SoftDeleteEntity(log,strTenantUrl,ObjectType,SourceName,SourceID,null);
    }
    /**
     * Soft-deletes by setting deleteDate on the matching crosswalk rather than deleting the
     * entity; results are logged with operation type "I".
     */
    public void SoftDeleteEntity(RequestLog log,String strTenantUrl, String ObjectType, String SourceName, String SourceID,String sourceTable)
    {
        String strXWalkUri = GetCrosswalkUriByCrosswalk(log, strTenantUrl, ObjectType, SourceName, SourceID,sourceTable);
        if (strXWalkUri != null && !(new String("").equals(strXWalkUri)) )
        {
            StringBuilder sbErrorRequest = new StringBuilder(""); 

            String strUrlPutEndDateXWalk = strTenantUrl + "/" + strXWalkUri + "/deleteDate";
            // get current date time
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date date = new Date();
            // The space between date and time becomes "T" and "Z" is appended, giving the form
            // yyyy-MM-ddTHH:mm:ss.SSSZ; a new formatter is made on each call, so no instance is
            // shared between threads.
            String strBody = "{ \"value\" : \"" + dateFormat.format(date).replace(" ", "T") + "Z" + "\" }";
            String strOutput = this.SendRequest(log, strUrlPutEndDateXWalk, "PUT",strBody, sbErrorRequest);
            ReadResponse(log, sbErrorRequest, strOutput,SourceID, "I", "Error sending Crosswalk End Delete: ");

        }else{
            LogBadID(log,SourceID, "I", "Crosswalk uri not found");
        }
    }


 /**
  * Same deleteDate update as SoftDeleteEntity, but for a crosswalk URI the caller already has,
  * with the caller's ID and operation type.
  */
 public void SoftDeleteCrosswalk(RequestLog log,String strTenantUrl,String strID,String strXWalkUri,String strOperationType)
    {        
        if (strXWalkUri != null && !(new String("").equals(strXWalkUri)) )
        {
            StringBuilder sbErrorRequest = new StringBuilder(""); 
        
            String strUrlPutEndDateXWalk = strTenantUrl + "/" + strXWalkUri + "/deleteDate";
            // get current date time
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date date = new Date();
            String strBody = "{ \"value\" : \"" + dateFormat.format(date).replace(" ", "T") + "Z" + "\" }";
            String strOutput = this.SendRequest(log, strUrlPutEndDateXWalk, "PUT",strBody, sbErrorRequest);
            ReadResponse(log,sbErrorRequest, strOutput,strID, strOperationType, "Error sending Crosswalk End Delete: ");
            
        }else{
            LogBadID(log,strID, strOperationType, "Crosswalk uri not found");
        }
    }
  
   /**
    * Removes the crosswalk with a DELETE on its URI; every outcome, including success, goes
    * through LogBadID.
    */
   public void HardDeleteCrosswalk(RequestLog log,String strTenantUrl,String strID,String strXWalkUri,String strOperationType)
    {        
        if (strXWalkUri != null && !(new String("").equals(strXWalkUri)) )
        {
            StringBuilder sbErrorRequest = new StringBuilder(""); 
        
            String strUrlPutEndDateXWalk = strTenantUrl + "/" + strXWalkUri;
            String strOutput = this.SendRequest(log, strUrlPutEndDateXWalk, "DELETE",null, sbErrorRequest);
            
            try{
                if (sbErrorRequest.length() > 0)
                {
                     LogBadID(log,strID, strOperationType, sbErrorRequest.toString());
                 }else
                 {
                     JSONObject jsonObjRecReturn = new JSONObject(strOutput);
                     // Success needs a "status" key, no errorMessage, and status equal to
                     // "success"; any other status is logged as "Unknown error".
                     if(!jsonObjRecReturn.has("status") || !jsonObjRecReturn.isNull("errorMessage"))
                     {
                         // This first entry is always written, and the branch below adds a second
                         // one with the error detail when there is any.
                         LogBadID(log,strID, strOperationType, "Response not Found");

                         if(jsonObjRecReturn.isNull("errorMessage"))                             
                         {
                             LogBadID(log,strID, strOperationType, "Response not Found");
                         }else if(jsonObjRecReturn.isNull("errorDetailMessage"))
                         {
                             LogBadID(log,strID, strOperationType, jsonObjRecReturn.getString("errorMessage"));
                         }else{
                             LogBadID(log,strID, strOperationType, jsonObjRecReturn.getString("errorMessage") + ". " +
                                                                   jsonObjRecReturn.getString("errorDetailMessage"));
                         }
                     }else 
                     {
                         if(jsonObjRecReturn.getString("status").equals("success")){
                             LogBadID(log,strID, strOperationType);
                         }else
                         {
                             LogBadID(log,strID, strOperationType, "Unknown error");
                         }
                     }
                }
            }
            catch (Exception e)
                {
                    LogBadID(log,strID, strOperationType, "Error reading response. " + e.toString());
                }
        }else{
            LogBadID(log,strID, strOperationType, "Crosswalk uri not found");                
            }
    }
}
