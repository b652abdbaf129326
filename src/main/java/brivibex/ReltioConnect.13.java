package brivibex;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import brivibex.dcr.RestServices;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReltioConnect extends MdmConnect {       
    private String m_strTenantID = null;
    /**
     * Default log for the overloads that take no RequestLog.
     */
    private RequestLog log = new RequestLog();
    
    public static HashMap<String, HashMap<String, String>> m_objLookups = null;
    
    
    /**
     * Deletes crosswalks for a whole batch in one request. Every record in lstPendingID gets the
     * same outcome: all rejected or all accepted.
     */
    public void HardDeleteCrosswalkBulk(RequestLog log, String strTenantUrl, String strPostObjectType, String DataLoadMaxObjectsToUpdate, List<ProcessTransactionRecord> lstPendingID, String strJsonRequestBody, String strOperationType){
        //POST {{url}}/entities/crosswalks/_delete?maxObjectsToUpdate=500
        String strLogAction="CB";
        // Records are logged with action "CB" unless an operation type is given.
        if (strOperationType!=null&&!strOperationType.isEmpty()){
            strLogAction = strOperationType;
        }
        
        String strRequestUrl = strTenantUrl + "/" + strPostObjectType + "/crosswalks/_delete";
        // Null, empty or "0" sends maxObjectsToUpdate=0, and a positive value such as "500" is
        // passed through. A negative value adds no parameter. Any text that is not a number throws
        // from parseInt before a request is sent.
        if (DataLoadMaxObjectsToUpdate!=null&&!DataLoadMaxObjectsToUpdate.isEmpty()&&!DataLoadMaxObjectsToUpdate.equals("0")){
            if (DataLoadMaxObjectsToUpdate!="-1"&&Integer.parseInt(DataLoadMaxObjectsToUpdate)>0){
                strRequestUrl += "?maxObjectsToUpdate=" + DataLoadMaxObjectsToUpdate;
            }
        } else {
            strRequestUrl += "?maxObjectsToUpdate=0";
        }
        
        String strRequestHttpType = "POST";
        
        StringBuilder sbError = new StringBuilder("");
        // SendRequest reports failure through sbError. Any text there rejects every record in the
        // batch.
        String strOutput = this.SendRequest(log, strRequestUrl, strRequestHttpType, strJsonRequestBody, sbError);
        if (sbError.toString().length()>0){
            log.logError(lstPendingID.size() + " records rejected. " + sbError.toString());
            for(ProcessTransactionRecord rec:lstPendingID){
                if (rec.LogJson && rec.Json!=null){
                    LogBadID(log,rec.ID,strLogAction,sbError.toString() + "|" + rec.Json);
                } else {
                    LogBadID(log,rec.ID,strLogAction,sbError.toString());
                }
            }
            return;
        } else {
            try {
                JSONObject jsonObjReqReturn = new JSONObject(strOutput);
                
                // A missing status, or any status other than "success", marks every record bad
                // with the full response text.
                if (jsonObjReqReturn.isNull("status") || !jsonObjReqReturn.getString("status").equals("success")){
                    String strLogError = strOutput;
                    for(ProcessTransactionRecord rec:lstPendingID){
                        if (rec.LogJson && rec.Json!=null){
                            LogBadID(log,rec.ID,strLogAction,strLogError + "|" + rec.Json);
                        } else {
                            LogBadID(log,rec.ID,strLogAction,strLogError);
                        }
                    }
                    return;
                } else {
                    for(ProcessTransactionRecord rec:lstPendingID){
                        if (rec.LogJson && rec.Json!=null){
                            // Accepted records go through the overload with a trailing 0, as the
                            // success paths elsewhere in this class do. The message is the record
                            // ID.
                            LogBadID(log,rec.ID,strLogAction,rec.ID + "|" + rec.Json,0);
                        } else {
                            LogBadID(log,rec.ID,strLogAction,rec.ID,0);
                        }
                    }
                    return;
                }

            } catch (Exception e){
                // A response that is not JSON is only written to the log, and no per-record entry
                // is made.
                log.logError("Error reading request output: " + e.toString());
            }
        }        
    }

    /**
     * Uses this instance's own log.
     */
    public void HardDeleteEntity(String strTenantUrl, String ObjectType, String SourceName, String SourceID) {
        this.HardDeleteEntity(log, strTenantUrl, ObjectType, SourceName, SourceID);
    }
    
    /**
     * Done in two steps: look up the object by crosswalk, then DELETE the uri the lookup returns.
     */
    public void HardDeleteEntity(RequestLog log, String strTenantUrl, String ObjectType, String SourceName, String SourceID){
        //Delete: GET entity
        //{{url}}/entities/_byCrosswalk/1080?type=configuration/sources/CPM           
        String strRequestUrl = strTenantUrl + "/" + ObjectType + "/_byCrosswalk/" + SourceID + "?type=" + SourceName;
        
        String strEntityUri = null;
        
        StringBuilder sbErrorRequest = new StringBuilder("");
        String strOutput = this.SendRequest(log, strRequestUrl, "GET", null, sbErrorRequest);
        if (sbErrorRequest.toString().length()>0){
            log.logError(sbErrorRequest.toString());
            LogBadID(log, SourceID, "D", sbErrorRequest.toString());
        } else {
            try {
                JSONObject jsonObjRecReturn = null;
                JSONObject jsonGetObj = null; //json of Entity from GET
                // Entity lookups return an array of results, while relations return one object.
                if (!ObjectType.equals("relations")){
                    JSONArray jsonArrReqReturn = new JSONArray(strOutput);
                    // If several rows succeed, the object from the last one is deleted.
                    for (int i=0; i<jsonArrReqReturn.length(); i++){
                        jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);
                        if (jsonObjRecReturn.isNull("successful") || !jsonObjRecReturn.getBoolean("successful")){
                            String strErrorResponse = "";
                            if (!jsonObjRecReturn.isNull("errors")){
                                strErrorResponse = jsonObjRecReturn.getJSONObject("errors").toString();
                            }

                            // no break, so a bad ID is logged for each row
                            LogBadID(log, SourceID,"D", strErrorResponse);
                        } else if (jsonObjRecReturn.isNull("object")){
                            //OBJECT NOT FOUND IN GET
                            LogBadID(log, SourceID,"D", "Object not found in GET");                        
                        } else {
                            jsonGetObj = jsonObjRecReturn.getJSONObject("object");                   
                        }
                    }                    
                } else {
                    //no arrays for relations api
                    jsonGetObj = new JSONObject(strOutput);
                }
                
                if (jsonGetObj.isNull("uri")){
                    //OBJECT NOT FOUND IN GET
                    LogBadID(log, SourceID,"D", "Object.uri not found in GET");
                } else {
                    strEntityUri = jsonGetObj.getString("uri");
                    // The returned uri is relative, such as "entities/x", and is joined to the
                    // tenant URL.
                    String strDelUrl = strTenantUrl + "/" + strEntityUri;
                    String strOutputDel = this.SendRequest(log, strDelUrl, "DELETE", null, sbErrorRequest);
                                    
                    if (sbErrorRequest.toString().length()>0){                        
                        LogBadID(log, SourceID,"D", sbErrorRequest.toString());                        
                    } else {
                        JSONObject objOutputDel = new JSONObject(strOutputDel);
                        if (objOutputDel.isNull("status") || !objOutputDel.getString("status").equals("success")){
                            LogBadID(log, SourceID,"D", strOutputDel);
                        } else {
                            // The overload without a message is used when the delete succeeded.
                            LogBadID(log, SourceID,"D");
                        }
                    }
                }
            } catch (Exception e){
                log.logError("Error sending Delete: " + e.toString());
            }
        }
    }
    
    public HashMap<String, HashMap<String, String>> GetLookups(String strTenantUrl){
        
        // The lookups are a static cache shared by all instances. They are loaded when missing or
        // empty. If loading fails, the error is only printed, and null or the old empty map is
        // returned.
        if (m_objLookups == null || m_objLookups.size() <= 0) {
            try {
                CacheCodesRDM();
            } catch (Exception e) {
                System.out.println(e.toString());
            }            
        }        
        return m_objLookups;
    }
    
    public boolean CheckLookup(HashMap<String, HashMap<String, String>> objLookups, String strLookupName, String strItemKey){
        return this.CheckLookup(log, objLookups, strLookupName, strItemKey);
    }
    
    /**
     * A null or empty item key is valid, but only when the lookups map itself is non-empty. An
     * unknown lookup name or key returns false and logs LKUP_FAILURE.
     */
    public boolean CheckLookup(RequestLog log, HashMap<String, HashMap<String, String>> objLookups, String strLookupName, String strItemKey){        
        boolean IsValid = false;
                 
        if (objLookups != null && !objLookups.isEmpty()){                     
            HashMap<String, String> objLookupVals = new HashMap<String, String>();
            if (strItemKey != null && !strItemKey.isEmpty()){  //null allowed
                objLookupVals = objLookups.get(strLookupName);
                if (objLookupVals == null){
                    log.logError("LKUP_FAILURE: Lookup Name '" + strLookupName + "' not found");
                }
                else {
                    if (objLookupVals.containsKey(strItemKey))
                        IsValid = true;
                    else 
                        log.logError("LKUP_FAILURE: '" + strLookupName + "'.'" + strItemKey + "'");
                }
            }
            else {
                //Item Key is null or empty.
                IsValid = true;
            }        
        } else {
            //no lookup object found for tenant/object
            log.logError("LKUP_FAILURE: Lookup object is null or empty");
        }
        
        return IsValid;
    }
    
    /**
     * The order is fixed: create an empty DCR, attach the external info, add the entity (which
     * starts the workflow), log, then add the optional comment. Any step that throws lands in the
     * catch, which deletes the DCR if one was created.
     */
    public boolean dcrCreateInsert(RequestLog log,
            String strTenantUrl, String strWorkflowUrl, String strEnvironmentUrl, String jsonEntities, String jsonAddlInfo, String ID, Boolean logJson) {
        boolean bSuccess = false;
        String dcr = "";
        StringBuilder sbError = new StringBuilder();       
        try {
            dcr = dcrCreateEmpty(log, strTenantUrl, sbError);
            dcrAddAdditionalInfo(log, strTenantUrl, dcr, jsonAddlInfo, sbError);
            // throws if the entities are not a JSON array
            new JSONArray(jsonEntities);
            dcrAddEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, jsonEntities, sbError);
            // The record is logged as accepted before the comment step. If adding the comment
            // throws, the same ID also gets a failure entry, and the change request is deleted.
            if (logJson)
                LogBadID(log, ID, "VI", dcr + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo, 0);
            else
                LogBadID(log, ID, "VI", dcr, 0);
            String requestComment = "";
            JSONObject addlInfoJson =  new JSONObject(jsonAddlInfo);
            if (addlInfoJson.has("RequestComment") && !addlInfoJson.getString("RequestComment").isEmpty())
            {
                // The comment goes on the workflow task found by DCR ID. That task exists only
                // after dcrAddEntity has started the review process.
                String taskID = RestServices.workflowGetTaskIDByDCR(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, dcr);
                RestServices.workflowUpdateTaskAddComment(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, taskID, addlInfoJson.getString("RequestComment"));
            }
            bSuccess = true;           
        } catch (Exception e) {
            bSuccess = false;
            String dcrMessage = null;
            dcrMessage = dcr + " DCR failed with Exception.";
            // dcr is still empty only when creating it failed, so there is nothing to delete.
            if (dcr != null && dcr != "")
            {
                String strRequestUrl = strTenantUrl + "/changeRequests/" + dcr;
                StringBuilder sbDelete = new StringBuilder();
                String strOutput = this.SendRequest(log, strRequestUrl, "DELETE", "", sbDelete);
                System.out.println("dcrAddAdditionalInfo Response:  " + dcr + strOutput);
                if (sbDelete.length() > 0) {
                    dcrMessage = dcr +" Deleted DCR failed.";
                } else {
                    dcrMessage = dcr+" Deleted DCR Successfully.";
                }
            }
            if (logJson)
                LogBadID(log, ID, "VI", e.getMessage() + dcrMessage + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo);
            else
                LogBadID(log, ID, "VI", e.getMessage() + dcrMessage );
        }
        return bSuccess;
    }
    
    /**
     * Same flow as the insert above, but it also handles several entities.
     */
    public boolean dcrCreateInsert(RequestLog log,
            String strTenantUrl, String strWorkflowUrl, String strEnvironmentUrl, String entityUri, String jsonEntities, String jsonAddlInfo, String ID, Boolean logJson) {
        boolean bSuccess = false;
        String dcr = "";
        StringBuilder sbError = new StringBuilder();
        
        try {
            dcr = dcrCreateEmpty(log, strTenantUrl, sbError);
            dcrAddAdditionalInfo(log, strTenantUrl, dcr, jsonAddlInfo, sbError);
            JSONArray jsonEntitiesArray = new JSONArray(jsonEntities);
            // A single entity is posted with the original body string. Two or more, and also an
            // empty array, go through dcrAddMultipleEntity against entityUri.
            if (jsonEntitiesArray.length() == 1) {
                dcrAddEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, jsonEntities, sbError);
            } else {
                dcrAddMultipleEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, entityUri, jsonEntitiesArray, sbError);
            }
            if (logJson)
                LogBadID(log, ID, "VI", dcr + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo, 0);
            else
                LogBadID(log, ID, "VI", dcr, 0);
            
            String requestComment = "";
            JSONObject addlInfoJson =  new JSONObject(jsonAddlInfo);
            if (addlInfoJson.has("RequestComment") && !addlInfoJson.getString("RequestComment").isEmpty())
            {
                String taskID = RestServices.workflowGetTaskIDByDCR(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, dcr);
                RestServices.workflowUpdateTaskAddComment(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, taskID, addlInfoJson.getString("RequestComment"));
            }
            bSuccess = true;
        } catch (Exception e) {
            bSuccess = false;
            String dcrMessage = null;
            dcrMessage = dcr + " DCR failed with Exception.";
            if (dcr != null && dcr != "")
            {
                String strRequestUrl = strTenantUrl + "/changeRequests/" + dcr;
                StringBuilder sbDelete = new StringBuilder();
                String strOutput = this.SendRequest(log, strRequestUrl, "DELETE", "", sbDelete);
                System.out.println("Delete DCR Response:  " + dcr + strOutput);
                if (sbDelete.length() > 0) {
                    dcrMessage = dcr +" Deleted DCR failed. " + sbDelete.toString();
                } else {
                    dcrMessage = dcr+" Deleted DCR Successfully.";
                }
            }
            if (logJson)
                LogBadID(log, ID, "VI", e.getMessage() + dcrMessage + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo);
            else
                LogBadID(log, ID, "VI", e.getMessage() + dcrMessage);            
        }
        return bSuccess;
    }

    /**
     * Same flow as insert, but logged with action "VU" and routed to the update call for a single
     * entity.
     */
    public boolean dcrCreateUpdate(RequestLog log,
    		String strTenantUrl, String strWorkflowUrl, String strEnvironmentUrl, String entityUri, String jsonEntities, String jsonAddlInfo, String ID, Boolean logJson) {
    	boolean bSuccess = false;
    	String dcr = "";
    	StringBuilder sbError = new StringBuilder();
    	
    	try {
            dcr = dcrCreateEmpty(log, strTenantUrl, sbError);
            dcrAddAdditionalInfo(log, strTenantUrl, dcr, jsonAddlInfo, sbError);
            JSONArray jsonEntitiesArray = new JSONArray(jsonEntities);
            if (jsonEntitiesArray.length() == 1) {
                // For a single entity the update path uses dcrUpdateEntity with entityUri instead
                // of adding a new entity.
                dcrUpdateEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, entityUri, jsonEntities, sbError);
            } else {
                dcrAddMultipleEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, entityUri, jsonEntitiesArray, sbError);
            }
            if (logJson)
                LogBadID(log, ID, "VU", dcr + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo, 0);
            else
                LogBadID(log, ID, "VU", dcr, 0);
            
            String requestComment = "";
            JSONObject addlInfoJson =  new JSONObject(jsonAddlInfo);
            if (addlInfoJson.has("RequestComment") && !addlInfoJson.getString("RequestComment").isEmpty())
            {
                String taskID = RestServices.workflowGetTaskIDByDCR(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, dcr);
                RestServices.workflowUpdateTaskAddComment(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, taskID, addlInfoJson.getString("RequestComment"));
            }
            bSuccess = true;
        } catch (Exception e) {
            bSuccess = false;
            String dcrMessage = null;
            dcrMessage = dcr + " DCR failed with Exception.";
            if (dcr != null && dcr != "")
            {
                String strRequestUrl = strTenantUrl + "/changeRequests/" + dcr;
                StringBuilder sbDelete = new StringBuilder();
                String strOutput = this.SendRequest(log, strRequestUrl, "DELETE", "", sbDelete);
                System.out.println("Delete DCR Response:  " + dcr + strOutput);
                if (sbDelete.length() > 0) {
                    dcrMessage = dcr +" Deleted DCR failed. " + sbDelete.toString();
                } else {
                    dcrMessage = dcr+" Deleted DCR Successfully.";
                }
            }
            if (logJson)
                LogBadID(log, ID, "VU", e.getMessage() + dcrMessage + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo);
            else
                LogBadID(log, ID, "VU", e.getMessage() + dcrMessage);            
        }
        return bSuccess;
    }
    
    /**
     * Posts an empty body and returns the ID part of the returned uri. For example,
     * "changeRequests/abc" gives "abc". A uri with no slash throws.
     */
    private String dcrCreateEmpty(RequestLog log, String strTenantUrl, StringBuilder sbError) throws Exception {
        String strRequestUrl = strTenantUrl + "/changeRequests";
        String strOutput = this.SendRequest(log, strRequestUrl, "POST", "", sbError);
        if (sbError.length() > 0) {
        	throw new Exception("Error Create Empty DCR:  " + sbError.toString());
        }
        JSONObject obj = new JSONObject(strOutput);
        String dcrURI = obj.getString("uri");
        // The first slash separates the type from the ID.
        int index = dcrURI.indexOf("/");
        if (index == -1) {
        	throw new Exception("Error Create Empty DCR:  Bad return code");
        }
        String dcr = dcrURI.substring(index + 1);
    	return dcr;
    }
    
    /**
     * The response is printed before the error check, so failed calls are printed too.
     */
    private void dcrAddAdditionalInfo(RequestLog log,
    		String strTenantUrl, String dcr, String addlInfo, StringBuilder sbError) throws Exception {
        String strRequestUrl = strTenantUrl + "/changeRequests/" + dcr + "/_externalInfo";
        String strOutput = this.SendRequest(log, strRequestUrl, "POST", addlInfo, sbError);
        System.out.println("dcrAddAdditionalInfo Response:  " + strOutput);
        if (sbError.length() > 0) {
        	throw new Exception("Error Add Additional Info to DCR:  " + sbError.toString());
        }

    }    
    
    private void dcrAddEntity(RequestLog log,
                          String strTenantUrl, String strWorkflowUrl, String strEnvironmentUrl, String dcr, String body, StringBuilder sbError) throws Exception {
           // The change request ID is passed so the entity is added to that DCR.
           String strRequestUrl = strTenantUrl + "/entities?changeRequestId=" + dcr;
           String strOutput = this.SendRequest(log, strRequestUrl, "POST", body, sbError);
           if (sbError.length() > 0) {
        	   throw new Exception("Error Add Entity to DCR:  " + sbError.toString());
           }
           JSONObject obj = new JSONObject(strOutput);
           String dcrURI = obj.getString("uri");
           int index = dcrURI.indexOf("/");
           if (index == -1) {
        	   throw new Exception();
           }
           String dcrResponse = dcrURI.substring(index + 1);
           // The entity response must point back to the same change request, otherwise the whole
           // DCR is treated as failed.
           if (!dcr.equals(dcrResponse)) {
        	   throw new Exception("Error Add Entity to DCR:  Invalid response");
           }           
           
           // start the review workflow for the change request and its changed objects
           String strStartProcessRequestUrl = strWorkflowUrl + "/workflow/" + strTenantUrl.split("/api/")[1] + "/processInstances";
           // The body is built as text. For DCR "abc" with one change key "entities/e1" it becomes
           // {"processType":"dataChangeRequestReview","objectURIs":["changeRequests/abc",
           // "entities/e1"]}.
           String bodyProcessRequest = "{\"processType\":\"dataChangeRequestReview\",\"objectURIs\":[\"changeRequests/" + dcr + "\"";
           
           // Every key of "changes" is added as an object URI after the change request itself.
           if (obj.has("changes")) {
               JSONObject jObjChanges = obj.getJSONObject("changes");
               Iterator<?> keys = jObjChanges.keys();
               while( keys.hasNext() ) {
                   String key = (String)keys.next();
                   bodyProcessRequest = bodyProcessRequest + ", " + "\"" + key + "\"";
               }
           }
           bodyProcessRequest = bodyProcessRequest + "]}";
           // A workflow error goes into the same sbError, so any earlier text in it also counts as
           // a workflow failure.
           this.SendRequestWF(log, strStartProcessRequestUrl, strEnvironmentUrl, "POST", bodyProcessRequest, sbError);
           
           if (sbError.length() > 0) {
        	   throw new Exception("Error Start Workflow Process for DCR:  " + sbError.toString());
           }

           System.out.println("\n DCR Posted -> " +strOutput);
    }
}
