/*
 * Pulls validation-request entities whose Status is LOADED from a remote entity service through a
 * paged scan, flattens each one into a QiVr record, and writes two pipe-delimited UTF-8 files.
 * exportQiVr drives the run: getVRs collects the scan pages, buildQiEntity maps each JSON entity
 * with three small helpers, and the WriteRow methods turn each record into one line. A null record
 * makes the same section writers emit column names instead of values, so the header line and the
 * data lines share one column order. The class holds no fields, and the only state the writers
 * share is the StringBuilder passed to them.
 */
package brivibex.entities;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import brivibex.ReltioConnect;
import brivibex.util.DelimitedRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state, so one instance can be reused across exports. Each method depends only on
 * its arguments and the connection object passed in.
 */
public class QiVrExport {

    /**
     * Fetches validation requests with Status LOADED and turns each into one pipe-delimited row.
     * The header row is written first, then each request goes to the workplace or the activity
     * layout depending on its RequestType, one row per line. The two files are written at the end.
     */
    public void exportQiVr(ReltioConnect connRel, String strTenantUrl, String fileNamePathWkpVR, String fileNamePathActVR, StringBuilder sbError) throws JSONException, Exception 
    {
        // The query is URL-encoded (%20 stands for a space) because getVRs appends it unchanged to
        // the request URL after an '&'. It selects QIValidationRequest entities whose Status
        // attribute equals LOADED.
        String filter = "filter=(equals(type,'configuration/entityTypes/QIValidationRequest')%20and%20equals(attributes.Status,'LOADED'))&max=20";
        // Returns one JSONArray per scan page. It throws as soon as the connection reports an
        // error in sbError, and in that case neither output file is written by this call.
        ArrayList<JSONArray> valReqs = getVRs(connRel,strTenantUrl,filter,sbError);
        // Collects every entity that was routed to one of the two buffers, in scan order.
        ArrayList<JSONObject> reqsSent = new ArrayList<JSONObject>();
        StringBuilder sbWkpVR = new StringBuilder();
        StringBuilder sbActVR = new StringBuilder();
        // A null record makes every section writer emit its column names, so each buffer starts
        // with exactly one header line. If the scan finds nothing, both files still get written
        // and hold only that header line.
        this.WriteRowWkpVRToStringBuilder(sbWkpVR,null);
        sbWkpVR.append(System.lineSeparator());
        this.WriteRowActVRToStringBuilder(sbActVR,null);
        sbActVR.append(System.lineSeparator());
        // Pages are walked in the order getVRs returned them, and entities within a page keep
        // their array order, so output rows follow the scan order.
        for(JSONArray arrReqs : valReqs)
        {
            for(int i=0; i<arrReqs.length();i++)
            {
                // The cast assumes every element of a page is a JSON object. getVRs only puts
                // elements taken from a response's "objects" array into a page.
                JSONObject jObj = (JSONObject)arrReqs.get(i);
                // A missing "attributes" object makes buildQiEntity throw JSONException, which
                // ends the whole export before any file is written.
                QiVr qiEntity = buildQiEntity(jObj);
                // RequestType is never null here, because helperGetValueString returns "" when the
                // attribute is missing. The comparison ignores case, so "workplace" and
                // "Workplace" both count. Any other value, including "", goes to the activity
                // file.
                if(qiEntity.RequestType.toUpperCase().equals("WORKPLACE"))
                {
                    this.WriteRowWkpVRToStringBuilder(sbWkpVR,qiEntity);
                    sbWkpVR.append(System.lineSeparator());
                }else{
                    this.WriteRowActVRToStringBuilder(sbActVR,qiEntity);
                    sbActVR.append(System.lineSeparator());
                }
                // Each entity is added once, whichever layout it was written to.
                reqsSent.add(jObj);
            }
        }
        // The files are written only after every page has been processed, so a failure partway
        // through leaves no partial output from this call. Files.write with no options creates the
        // file or truncates an existing one.
        Files.write(Paths.get(fileNamePathWkpVR), sbWkpVR.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(Paths.get(fileNamePathActVR), sbActVR.toString().getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Drives a cursor-based scan by POSTing to the tenant's /entities/_scan endpoint until a
     * response has no "objects" array. Each response that does have objects becomes its own
     * JSONArray in the returned list, in request order. The first request sends an empty body, and
     * every later request sends the cursor taken from the previous response.
     */
    public ArrayList<JSONArray> getVRs(ReltioConnect connRel,String strTenantUrl,String filter,StringBuilder sbError) throws JSONException, Exception
    {
        ArrayList<JSONArray> result = new ArrayList<JSONArray>();
        String strRequestUrl = strTenantUrl 
                + "/entities/_scan?fileFormat=json"
                + "&"+filter;
        JSONObject jsonOutput;
        String output;
        String strRequestHttpType = "POST";
        // An empty body starts the scan from the beginning; after each response it is replaced
        // with that response's cursor.
        String strCursorBody = "";
                
        JSONObject jObj;
        JSONArray jobjectsArrary;
        JSONArray reqJSON;
        // There is no page limit; the loop exits only by the return in the catch block or by an
        // exception.
        while(true)
        {
            // Failures are reported through sbError rather than the return value, so sbError must
            // be empty on entry. If it already holds text, the check below throws after the first
            // request, whatever that request returned.
            output = connRel.SendRequest(strRequestUrl, strRequestHttpType,strCursorBody, sbError);
            // A fresh array per iteration keeps each page separate in the result list.
            reqJSON = new JSONArray();
            if(sbError.length() != 0)
            {
                throw new Exception(sbError.toString());
            }
            // The response must parse as a JSON object. Otherwise the JSONException from this line
            // escapes the method, because it sits outside the try.
            jsonOutput = new JSONObject(output);
            // The cursor is read before the objects so that the next loop pass can resume where
            // this response left off. Whatever getCursorFromOutput returns is sent as the next
            // request body.
            strCursorBody = connRel.getCursorFromOutput(jsonOutput);
            try{
                // get throws JSONException when the key is absent. That is the end-of-scan signal
                // the catch below relies on.
                jobjectsArrary = (JSONArray)jsonOutput.get("objects");

                // A response with an empty "objects" array adds an empty page to the result and
                // the scan continues.
                for (int i=0; i<jobjectsArrary.length() ;i++){

                    jObj = (JSONObject)jobjectsArrary.get(i);
                    reqJSON.put(jObj);
                }
              }catch(JSONException ex)
              {
                  // The page being built when "objects" is missing is discarded, so the result
                  // holds only pages from earlier responses. If the very first response lacks
                  // "objects", the list is empty.
                  return result;
              }
            result.add(reqJSON);
        }
    }
    /**
     * Runs the same cursor-driven scan as getVRs but merges every page into one flat JSONArray and
     * stops after at most 20 pages that had objects. For example, if the scan would yield 50
     * pages, the objects of the first 20 are returned and no 21st request is sent.
     */
    public JSONArray getVRs2(ReltioConnect connRel,String strTenantUrl,String filter,StringBuilder sbError) throws JSONException, Exception
    {                
        JSONArray reqJSON = new JSONArray();
        String strRequestUrl = strTenantUrl 
                + "/entities/_scan?fileFormat=json"
                + "&"+filter;
        JSONObject jsonOutput;
        String output;
        String strRequestHttpType = "POST";
        String strCursorBody = "";
                
        JSONObject jObj;
        JSONArray jobjectsArrary;
        
        // Counts pages that contained an "objects" array, including empty ones; the response that
        // ends the scan is not counted.
        int iBreak=0;
        while(true)
        {
            output = connRel.SendRequest(strRequestUrl, strRequestHttpType,strCursorBody, sbError);
            // As in getVRs, a non-empty sbError on entry makes this check throw after the first
            // request.
            if(sbError.length() != 0)
            {
                throw new Exception(sbError.toString());
            }
            jsonOutput = new JSONObject(output);
            strCursorBody = connRel.getCursorFromOutput(jsonOutput);
            try{
                jobjectsArrary = (JSONArray)jsonOutput.get("objects");

                for (int i=0; i<jobjectsArrary.length() ;i++){
                    jObj = (JSONObject)jobjectsArrary.get(i);
                    reqJSON.put(jObj);
                }
              }catch(JSONException ex)
              {
                  // Returns everything gathered so far. Objects from earlier pages stay in the
                  // merged array.
                  return reqJSON;
              }
              // Incremented only after the page's objects have been appended, so the 20th page is
              // included before the limit returns.
              iBreak ++;
              if(iBreak>=20)
                  return reqJSON;
        }
    }
    
    /**
     * Maps one entity JSON object onto a new QiVr. Each attribute is read from an array of value
     * wrappers, using only the first element. The nested groups Request, Individual, Activity,
     * Workplace and Address are each optional: when one is absent its fields are not assigned
     * here. Only "attributes" is required, because getJSONObject throws when it is missing.
     */
    public QiVr buildQiEntity(JSONObject jObj) throws JSONException
    {
        QiVr fileDef = new QiVr();

        // Without a "crosswalks" key, the three Xwalk fields and xArray are not assigned by this
        // method.
        if(jObj.has("crosswalks"))
        {
                JSONArray jArrXwalk = jObj.getJSONArray("crosswalks");
            // The first crosswalk alone fills the scalar Xwalk fields. An empty crosswalk array
            // leaves them unassigned but still produces an empty xArray below.
            if(jArrXwalk.length()>0)
            {
                JSONObject jObjXwalk = (JSONObject)jArrXwalk.getJSONObject(0);
                if(jObjXwalk.has("value"))
                {    
                    fileDef.XwalkValue = jObjXwalk.getString("value");
                }
                if(jObjXwalk.has("type"))
                {
                    fileDef.XwalkType = jObjXwalk.getString("type");                
                }
                if(jObjXwalk.has("sourceTable"))
                {
                    fileDef.XwalkSourceTable = jObjXwalk.getString("sourceTable");                
                }
            }        
            // Build an array of all crosswalks
            JSONObject jObjXwalk = new JSONObject();
            // Copies every crosswalk, the first one included, keeping only value, type and
            // sourceTable. A key missing from the source is left out of the copy rather than set
            // to an empty string.
            JSONArray xwalkList = new JSONArray();
            for(int i=0; i<jArrXwalk.length();i++)
            {
                jObjXwalk = jArrXwalk.getJSONObject(i);
                JSONObject jObjSingleXwalk = new JSONObject();
                
               if(jObjXwalk.has("value"))
               {    
                   jObjSingleXwalk.put("value",jObjXwalk.getString("value"));
               }
               if(jObjXwalk.has("type"))
               {
                   jObjSingleXwalk.put("type",jObjXwalk.getString("type"));                
               }
               if(jObjXwalk.has("sourceTable"))
               {
                   jObjSingleXwalk.put("sourceTable",jObjXwalk.getString("sourceTable"));                
               }        
               
               xwalkList.put(jObjSingleXwalk);
            }            
            fileDef.xArray = xwalkList;
        }        
        
        // Throws JSONException if the entity has no "attributes" object, and that exception
        // propagates to the caller.
        JSONObject oAttribs = jObj.getJSONObject("attributes");
        // RequestType decides which output file the record goes to; it is "" when the attribute is
        // missing.
        fileDef.RequestType = helperGetValueString(oAttribs,"RequestType");
        fileDef.Status = helperGetValueString(oAttribs, "Status");
        
        // Request's first value is itself an object of sub-attributes, each again in the
        // array-of-wrappers form, so the same helpers read its fields.
        JSONObject joRequest = helperGetValue(oAttribs,"Request");
        if (joRequest != null)
        {
		fileDef.Process = helperGetValueString(joRequest,"Process");
		// Dates go through helperGetDateValueString, which normalizes them to a millisecond
		// timestamp with a trailing Z, or leaves them unchanged when they can't be parsed.
		fileDef.RequestDate = helperGetDateValueString(joRequest,"RequestDate");
		fileDef.CallDate = helperGetDateValueString(joRequest,"CallDate");
		fileDef.Line = helperGetValueString(joRequest,"Line");
		fileDef.User = helperGetValueString(joRequest, "User");
		fileDef.Territory = helperGetValueString(joRequest,"Territory");
		fileDef.VisitTypeCod = helperGetValueString(joRequest, "VisitTypeCod");
		fileDef.Product_1 = helperGetValueString(joRequest,"Product_1");
		fileDef.Product_2 = helperGetValueString(joRequest, "Product_2");
		fileDef.Product_3 = helperGetValueString(joRequest,"Product_3");
		fileDef.Product_4 = helperGetValueString(joRequest,"Product_4");
		fileDef.Product_5 = helperGetValueString(joRequest,"Product_5");
		fileDef.Replacement= helperGetValueString(joRequest, "Replacement");
		fileDef.Appointment = helperGetValueString(joRequest,"Appointment");
		fileDef.Effective = helperGetValueString(joRequest,"Effective"); 
		fileDef.AM_PM = helperGetValueString(joRequest,"AM_PM");
		fileDef.RequestID_Client = helperGetValueString(joRequest,"RequestID_Client");
		fileDef.RequestProcess = helperGetValueString(joRequest,"RequestProcess");
		fileDef.RequestComment = helperGetValueString(joRequest,"RequestComment");
		fileDef.CallerConnerctorID = helperGetValueString(joRequest,"CallerConnerctorID");
		fileDef.Source = helperGetValueString(joRequest,"Source");
        }
        // OKRequestID is read from the top-level attributes, not from inside the Request group.
        fileDef.OKRequestID = helperGetValueString(oAttribs,"OKRequestID");
        JSONObject joIndividual = helperGetValue(oAttribs,"Individual");
        if (joIndividual != null)
        {
            fileDef.Individual_IndID = helperGetValueString(joIndividual,"IndID");
            fileDef.Individual_GenderCode = helperGetValueString(joIndividual,"GenderCode");
            fileDef.Individual_PrefixNameCode = helperGetValueString(joIndividual,"PrefixNameCode");
            fileDef.Individual_TitleCode = helperGetValueString(joIndividual,"TitleCode");
            fileDef.Individual_AcademicTitle = helperGetValueString(joIndividual,"AcademicTitle");
            fileDef.Individual_StdOpening = helperGetValueString(joIndividual,"StdOpening");
            fileDef.Individual_FirstName = helperGetValueString(joIndividual,"FirstName");
            fileDef.Individual_FirstName2 = helperGetValueString(joIndividual,"FirstName2");    
            fileDef.Individual_MiddleName = helperGetValueString(joIndividual,"MiddleName");
            fileDef.Individual_LastName = helperGetValueString(joIndividual,"LastName");
            fileDef.Individual_LastName2 = helperGetValueString(joIndividual,"LastName2");    
            fileDef.Individual_MaidenName = helperGetValueString(joIndividual,"MaidenName");    
            fileDef.Individual_MaidenName2 = helperGetValueString(joIndividual,"MaidenName2");    
            fileDef.Individual_ThesYear = helperGetValueString(joIndividual,"ThesYear");
            fileDef.Individual_BirthYear = helperGetValueString(joIndividual,"BirthYear");
            fileDef.Individual_BirthDay = helperGetValueString(joIndividual,"BirthDay");
            fileDef.Individual_FirstSetDate = helperGetDateValueString(joIndividual,"FirstSetDate");    
            fileDef.Individual_TypeCode = helperGetValueString(joIndividual,"TypeCode");
            fileDef.Individual_ClassCode = helperGetValueString(joIndividual,"ClassCode");    
            fileDef.Individual_StatusCode = helperGetValueString(joIndividual,"StatusCode");    
            fileDef.Individual_StateCode = helperGetValueString(joIndividual,"StateCode");    
            fileDef.Individual_Privacy = helperGetValueString(joIndividual,"Privacy");
            fileDef.Individual_OriginUniversity = helperGetValueString(joIndividual,"OriginUniversity");
            fileDef.Individual_Email1 = helperGetValueString(joIndividual,"Email1");
            fileDef.Individual_Url = helperGetValueString(joIndividual,"Url");
            fileDef.Individual_TelephoneMobile = helperGetValueString(joIndividual,"TelephoneMobile");    
            fileDef.Individual_LngEid = helperGetValueString(joIndividual,"LngEid");  
            fileDef.Individual_Speciality1 = helperGetValueString(joIndividual,"Speciality1");
            fileDef.Individual_Speciality2 = helperGetValueString(joIndividual,"Speciality2");
            fileDef.Individual_Speciality3 = helperGetValueString(joIndividual,"Speciality3");            
            fileDef.Individual_Education1 = helperGetValueString(joIndividual,"Education1");
            fileDef.Individual_Education2 = helperGetValueString(joIndividual,"Education2");
            fileDef.Individual_Education3 = helperGetValueString(joIndividual,"Education3");            
            fileDef.Individual_Tendancy1 = helperGetValueString(joIndividual,"Tendancy1");
            fileDef.Individual_Tendancy2 = helperGetValueString(joIndividual,"Tendancy2");
            fileDef.Individual_Tendancy3 = helperGetValueString(joIndividual,"Tendancy3");            
            fileDef.Individual_Qualification1 = helperGetValueString(joIndividual,"Qualification1");
            fileDef.Individual_Qualification2 = helperGetValueString(joIndividual,"Qualification2");
            fileDef.Individual_Qualification3 = helperGetValueString(joIndividual,"Qualification3");
            fileDef.Individual_ExternalCodeID1 = helperGetValueString(joIndividual,"ExternalCodeID1");
            fileDef.Individual_ExternalCodeID2 = helperGetValueString(joIndividual,"ExternalCodeID2");
            
            // Privacy is read a second time as a nested object here, to get the four
            // contact-preference flags. The e-mail flag's key is spelled "NoEMail", with a capital
            // M.
            JSONObject joPrivacy = helperGetValue(joIndividual,"Privacy");
            if(joPrivacy != null)
            {
                fileDef.Individual_NoEmail = helperGetValueString(joPrivacy,"NoEMail");
                fileDef.Individual_NoCall   = helperGetValueString(joPrivacy,"NoCall");
                fileDef.Individual_NoVisit   = helperGetValueString(joPrivacy,"NoVisit");
                fileDef.Individual_NoMail   = helperGetValueString(joPrivacy,"NoMail");
            }
        }
        JSONObject joActivity = helperGetValue(oAttribs,"Activity");
        if (joActivity != null)
        {
            fileDef.Activity_ID = helperGetValueString(joActivity,"ID");    
            fileDef.Activity_WorkingStatusMode = helperGetValueString(joActivity,"WorkingStatusMode");    
            fileDef.Activity_Role1 = helperGetValueString(joActivity,"Role1");
            fileDef.Activity_StartDate  = helperGetDateValueString(joActivity,"StartDate");    
            fileDef.Activity_EndDate = helperGetDateValueString(joActivity,"EndDate");    
            fileDef.Activity_StatusCode = helperGetValueString(joActivity,"StatusCode");    
            fileDef.Activity_StateCode = helperGetValueString(joActivity,"StateCode");    
            fileDef.Activity_Email = helperGetValueString(joActivity,"Email");    
            fileDef.Activity_Url = helperGetValueString(joActivity,"Url");    
            fileDef.Activity_Phone = helperGetValueString(joActivity,"Phone");    
            fileDef.Activity_ExternalCodeID1 = helperGetValueString(joActivity,"ExternalCodeID1");    
        }
        
        
        JSONObject joWorkplace = helperGetValue(oAttribs,"Workplace");
        if (joWorkplace != null)
        {
            fileDef.Workplace_UsualName = helperGetValueString(joWorkplace,"UsualName");    
            fileDef.Workplace_UsualName2 = helperGetValueString(joWorkplace,"UsualName2");    

            fileDef.Workplace_ParentUsualName = helperGetValueString(joWorkplace,"ParentUsualName");    
            fileDef.Workplace_ParentUsualName2 = helperGetValueString(joWorkplace,"ParentUsualName2");    

            fileDef.Workplace_OfficialName = helperGetValueString(joWorkplace,"OfficialName");    
            fileDef.Workplace_OfficialName2 = helperGetValueString(joWorkplace,"OfficialName2");    

            // The source keys for the parent official names are ParentOfficialName and
            // ParentOfficialName2; the field names carry an extra underscore.
            fileDef.Workplace_Parent_OfficialName = helperGetValueString(joWorkplace, "ParentOfficialName");    
            fileDef.Workplace_Parent_OfficialName2 = helperGetValueString(joWorkplace, "ParentOfficialName2");    
            fileDef.Workplace_TypeCode = helperGetValueString(joWorkplace,"TypeCode");    
            fileDef.Workplace_ClassCode = helperGetValueString(joWorkplace,"ClassCode");    
            fileDef.Workplace_LocationCode = helperGetValueString(joWorkplace,"LocationCode");    
            // Workplace_StatusCode comes from the "Status" key, not from a key named StatusCode.
            fileDef.Workplace_StatusCode = helperGetValueString(joWorkplace, "Status");    
            fileDef.Workplace_State = helperGetValueString(joWorkplace,"State");    
            fileDef.Workplace_NumBeds = helperGetValueString(joWorkplace,"NumBeds");    
            fileDef.Workplace_NumPatients = helperGetValueString(joWorkplace,"NumPatients");    
            fileDef.Workplace_NumMedicalEmployees = helperGetValueString(joWorkplace,"NumMedicalEmployees");    
            fileDef.Workplace_Email = helperGetValueString(joWorkplace,"Email");    
            fileDef.Workplace_Url = helperGetValueString(joWorkplace,"Url");    
            fileDef.Workplace_TelephonePhone = helperGetValueString(joWorkplace,"TelephonePhone");    
            fileDef.Workplace_TelephoneFax = helperGetValueString(joWorkplace,"TelephoneFax");
            
            fileDef.Workplace_Speciality1 = helperGetValueString(joWorkplace,"Speciality1");
            fileDef.Workplace_Speciality2 = helperGetValueString(joWorkplace,"Speciality2");
            fileDef.Workplace_Speciality3 = helperGetValueString(joWorkplace,"Speciality3");            
            
	    fileDef.Workplace_ExternalCodeID1 = helperGetValueString(joWorkplace,"ExternalCodeID1");    
            fileDef.Workplace_ID = helperGetValueString(joWorkplace,"ID");    
            fileDef.Workplace_ParentID = helperGetValueString(joWorkplace, "ParentID");    
            fileDef.Workplace_Source = helperGetValueString(joWorkplace, "Source");
        }
        JSONObject joAddress = helperGetValue(oAttribs,"Address");
        if (joAddress != null)
        {
            fileDef.Address_Building = helperGetValueString(joAddress,"Building");    
            fileDef.Address_PObox = helperGetValueString(joAddress,"PObox");    
            fileDef.Address_Country = helperGetValueString(joAddress,"Country");    
            fileDef.Address_Address1 = helperGetValueString(joAddress,"Address1");    
            fileDef.Address_Address2 = helperGetValueString(joAddress,"Address2");    
            fileDef.Address_ExtendedAddress = helperGetValueString(joAddress,"ExtendedAddress");    
            fileDef.Address_Village  = helperGetValueString(joAddress,"Village");    
            fileDef.Address_Village2 = helperGetValueString(joAddress,"Village2");    
            fileDef.Address_LgPostCode = helperGetValueString(joAddress,"LgPostCode");    
            fileDef.Address_Dispatch   = helperGetValueString(joAddress,"Dispatch");    
            fileDef.Address_Dispatch2  = helperGetValueString(joAddress,"Dispatch2");    
            fileDef.Address_SubdivisionCode3 = helperGetValueString(joAddress,"SubdivisionCode3");    
            fileDef.Address_SubdivisionCode2 = helperGetValueString(joAddress,"SubdivisionCode2");    
            fileDef.Address_Brick            = helperGetValueString(joAddress,"Brick");    
            // The address ID comes from the "ID" key, and Address_WorkplaceManagerName is filled
            // from the address's "ParentID" key.
            fileDef.Address_AddressID        = helperGetValueString(joAddress,"ID");        
            fileDef.Address_WorkplaceManagerName = helperGetValueString(joAddress,"ParentID");
        }
        
        // The record is returned even when every optional group was absent. In that case only
        // RequestType, Status and OKRequestID are assigned, each possibly as "".
        return fileDef;
    }
    
    //**** Helper methods ****
    private JSONObject helperGetValue(JSONObject oAttribs,String attribName)
    {
        // Returns the object under "value" in the first element of the attribute's array, for
        // example the inner object of {"Request":[{"value":{...}}]}. A missing attribute, an empty
        // array, or a "value" that is not an object all raise JSONException, which is swallowed so
        // the caller gets null. Any values after the first are ignored.
        JSONObject oValue = null;
        try{
            JSONArray arrRequestType = oAttribs.getJSONArray(attribName);
            JSONObject oRequestType = arrRequestType.getJSONObject(0);
            oValue = oRequestType.getJSONObject("value");
        }catch(JSONException e){
            
        }
        return oValue;
    }
    private String helperGetValueString(JSONObject oAttribs,String attribName)
    {
        // Defaults to "", so callers never receive null. A missing attribute, an empty array or a
        // non-string value all leave the default in place because the JSONException is swallowed.
        String requestType = "";
        try{
            JSONArray arrRequestType = oAttribs.getJSONArray(attribName);
            JSONObject oRequestType = arrRequestType.getJSONObject(0);
            // A lookupCode takes priority over the display value. For example,
            // {"lookupCode":"M","value":"Male"} yields "M", while {"value":"Male"} yields "Male".
            if(oRequestType.has("lookupCode"))
                requestType = oRequestType.getString("lookupCode");
            else
                requestType = oRequestType.getString("value");
        }catch(JSONException e){
            
        }
        return requestType;
    }
    private String helperGetDateValueString(JSONObject oAttribs,String attribName)
    {
        // Stays "" when the attribute or its value is missing. When parsing fails it holds the
        // trimmed raw string, which is what gets returned in that case.
        String value = "";
        try{
            JSONArray arrRequestType = oAttribs.getJSONArray(attribName);
            JSONObject oRequestType = arrRequestType.getJSONObject(0);
            value = oRequestType.getString("value");
            // Trimming comes first, so that surrounding spaces don't break the length test that
            // picks the input pattern.
            value = value.trim();
            SimpleDateFormat inFormatter;
            // Exactly 10 characters is treated as a date-only yyyy-MM-dd value. Any other length
            // must carry a time with milliseconds and a numeric zone offset, such as +0200, to
            // parse.
            if(value.length() == 10)
            {
                inFormatter = new SimpleDateFormat("yyyy-MM-dd");
            }else
            {
                inFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");    
            }
            
            // A date-only value is read as midnight in the JVM default time zone. A value with an
            // offset is read as the instant it denotes.
            Date date = inFormatter.parse(value);

            SimpleDateFormat outFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            // A value with a time is printed in UTC. A date-only value keeps the JVM default time
            // zone. The trailing Z is a fixed suffix.
            if(value.length() != 10)
            {
                // A value parsed with an offset of +0200 is printed two hours earlier than its
                // local time. A date-only value prints as T00:00:00.000 in the default zone,
                // followed by the fixed Z.
                outFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            value = outFormatter.format(date) + "Z";
        }catch(JSONException e){
            
        }catch (ParseException ex) {
             // On a parse failure the trimmed input is returned unchanged, so the export still
             // writes a value and the error only appears on standard output.
             System.out.println("Parse Date Error,  Date String: "+value);
             System.out.println(ex.getMessage());
        }
        return value;
    }
    /**
     * Builds an entity body that sets the Status attribute to newStatus on the entity identified
     * by one crosswalk. Its shape is {"type":..., "attributes":{"Status":[{"value":newStatus}]},
     * "crosswalks":[{"type":xWalkType,"value":xWalkValue}]}. Status is wrapped in a one-element
     * array of value objects, the same form buildQiEntity reads attributes from.
     */
    private JSONObject buildReltioVRUpdate(String newStatus,String xWalkType,String xWalkValue) throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("type", "configuration/entityTypes/QIValidationRequest");
        JSONObject statusValue = new JSONObject();
        statusValue.put("value", newStatus);
        JSONArray statusArr = new JSONArray();
        statusArr.put(statusValue);
        JSONObject status = new JSONObject();
        status.put("Status", statusArr);
        result.put("attributes", status);
        JSONObject crosswalk = new JSONObject();
        crosswalk.put("type", xWalkType);
        crosswalk.put("value",xWalkValue);
        JSONArray xWalkArr = new JSONArray();
        xWalkArr.put(crosswalk);
        result.put("crosswalks",xWalkArr);
        return result;
    }

    /**
     * Writes one activity-layout line without its line separator: request columns with SOURCE
     * (21), individual (44), activity (11), workplace-activity (26) and address without the
     * manager column (15), 117 columns in total. Passing null writes the column names instead of
     * values.
     */
    public void WriteRowActVRToStringBuilder(StringBuilder sb,QiVr qi)
    {
        this.writeValidatinRequestHeaderToStringBuilder(sb,qi,true);
        this.writeIndividualInfoToStringBuilder(sb,qi);
        this.writeActivityInfoToStringBuilder(sb,qi);
        this.writeWorkplaceActivityInfoToStringBuilder(sb,qi);
        this.writeAddressInfoToStringBuilder(sb,qi,true);
    }
    /**
     * Writes one workplace-layout line without its line separator: request columns without SOURCE
     * (20), workplace (27) and address including the manager column (16), 63 columns in total. The
     * header line and the data lines go through this same path, so changing a section here changes
     * both.
     */
    public void WriteRowWkpVRToStringBuilder(StringBuilder sb,QiVr qi)
    {
        this.writeValidatinRequestHeaderToStringBuilder(sb,qi,false);
        this.writeWorkplaceInfoToStringBuilder(sb,qi);
        this.writeAddressInfoToStringBuilder(sb,qi,false);
    }
    /**
     * Every column in this section is followed by a pipe, so the next section can start directly
     * after it. isActivty adds the trailing SOURCE column, taken from the Request group.
     */
    private void writeValidatinRequestHeaderToStringBuilder(StringBuilder sb,QiVr qi,boolean isActivty)
    {
	// For data rows the PROCESS column is always the constant "Q" passed through formatField,
	// whatever Process value the entity carried.
	sb.append(qi==null ? "PROCESS" : DelimitedRecord.formatField("Q"));
	sb.append("|");
        sb.append(qi==null ? "REQUEST_DATE" : DelimitedRecord.formatField(qi.RequestDate));
	sb.append("|");
        sb.append(qi==null ? "CALL_DATE" : DelimitedRecord.formatField(qi.CallDate));
	sb.append("|");
        sb.append(qi==null ? "LINE" : DelimitedRecord.formatField(qi.Line));
	sb.append("|");
        sb.append(qi==null ? "USER" : DelimitedRecord.formatField(qi.User));
	sb.append("|");
        sb.append(qi==null ? "TERRITORY" : DelimitedRecord.formatField(qi.Territory));
	sb.append("|");
        sb.append(qi==null ? "VISIT_TYPE_COD" : DelimitedRecord.formatField(qi.VisitTypeCod));
	sb.append("|");
        sb.append(qi==null ? "PRODUCT_1" : DelimitedRecord.formatField(qi.Product_1));
	sb.append("|");
        sb.append(qi==null ? "PRODUCT_2" : DelimitedRecord.formatField(qi.Product_2));
	sb.append("|");
        sb.append(qi==null ? "PRODUCT_3" : DelimitedRecord.formatField(qi.Product_3));
	sb.append("|");
        sb.append(qi==null ? "PRODUCT_4" : DelimitedRecord.formatField(qi.Product_4));
	sb.append("|");
        sb.append(qi==null ? "PRODUCT_5" : DelimitedRecord.formatField(qi.Product_5));
	sb.append("|");
        sb.append(qi==null ? "REPLACEMENT" : DelimitedRecord.formatField(qi.Replacement));
	sb.append("|");
        sb.append(qi==null ? "APPOINTMENT" : DelimitedRecord.formatField(qi.Appointment));
	sb.append("|");
        sb.append(qi==null ? "EFFECTIVE" : DelimitedRecord.formatField(qi.Effective));
	sb.append("|");
        sb.append(qi==null ? "AM_PM" : DelimitedRecord.formatField(qi.AM_PM));
	sb.append("|");
        sb.append(qi==null ? "REQUEST_ID_CLIENT" : DelimitedRecord.formatField(qi.RequestID_Client));
	sb.append("|");
        sb.append(qi==null ? "REQUEST_PROCESS" : DelimitedRecord.formatField(qi.RequestProcess));
	sb.append("|");
        sb.append(qi==null ? "REQUEST_COMMENT" : DelimitedRecord.formatField(qi.RequestComment));
	sb.append("|");
        sb.append(qi==null ? "CALLER_CONNECTOR_ID" : DelimitedRecord.formatField(qi.CallerConnerctorID));
	sb.append("|");
        // The workplace layout has no SOURCE column at this point; it writes Workplace_Source
        // later, inside writeWorkplaceInfoToStringBuilder.
        if(isActivty)
        {            
        sb.append(qi==null ? "SOURCE" : DelimitedRecord.formatField(qi.Source));
        sb.append("|");
        }
    }
    /**
     * Ends the line: ADR_ID is the last column and gets no trailing pipe, so a row never ends with
     * a delimiter. Adding a column after it would need a pipe before it.
     */
    private void writeAddressInfoToStringBuilder(StringBuilder sb,QiVr qi,boolean isActivity)
    {
        sb.append(qi==null ? "WKP_ADR1_BUILDING_LABEL" : DelimitedRecord.formatField(qi.Address_Building));
	sb.append("|");
        sb.append(qi==null ? "WKP_ADR1_PO_BOX_LBL" : DelimitedRecord.formatField(qi.Address_PObox));
	sb.append("|");
        sb.append(qi==null ? "ADR1_COUNTRY" : DelimitedRecord.formatField(qi.Address_Country));
	sb.append("|");
        sb.append(qi==null ? "ADR1_ADDRESS_LBL" : DelimitedRecord.formatField(qi.Address_Address1));
	sb.append("|");
        sb.append(qi==null ? "ADR1_ADDRESS_LBL_2" : DelimitedRecord.formatField(qi.Address_Address2));
	sb.append("|");
        sb.append(qi==null ? "ADR1_EXT_LBL" : DelimitedRecord.formatField(qi.Address_ExtendedAddress));
	sb.append("|");
        sb.append(qi==null ? "ADR1_VILLAGE_LBL" : DelimitedRecord.formatField(qi.Address_Village));
	sb.append("|");
        sb.append(qi==null ? "ADR1_VILLAGE_LBL_2" : DelimitedRecord.formatField(qi.Address_Village2));
	sb.append("|");
        sb.append(qi==null ? "ADR1_LGPOSTCODE" : DelimitedRecord.formatField(qi.Address_LgPostCode));
	sb.append("|");
        sb.append(qi==null ? "Address_Dispatch" : DelimitedRecord.formatField(qi.Address_Dispatch));
	sb.append("|");
        sb.append(qi==null ? "ADR1_DISPATCH_LBL_2" : DelimitedRecord.formatField(qi.Address_Dispatch2));
	sb.append("|");
        sb.append(qi==null ? "ADR1_SUBDIVISION_COD_3" : DelimitedRecord.formatField(qi.Address_SubdivisionCode3));
	sb.append("|");
        sb.append(qi==null ? "ADR1_SUBDIVISION_COD_2" : DelimitedRecord.formatField(qi.Address_SubdivisionCode2));
	sb.append("|");
        sb.append(qi==null ? "BRICK" : DelimitedRecord.formatField(qi.Address_Brick));
	sb.append("|");
        // The manager column, filled from the address ParentID, appears only in the workplace
        // layout, so workplace rows carry one more address column than activity rows (16 against
        // 15).
        if(!isActivity)
        {
        sb.append(qi==null ? "WKP_MANAGER_NAM" : DelimitedRecord.formatField(qi.Address_WorkplaceManagerName));
		sb.append("|");
        }
        sb.append(qi==null ? "ADR_ID" : DelimitedRecord.formatField(qi.Address_AddressID));
    }
    /**
     * Used only by the activity layout. Its 44 columns each end with a pipe, so the activity
     * section that follows lines up directly.
     */
    private void writeIndividualInfoToStringBuilder(StringBuilder sb,QiVr qi)
    {
        sb.append(qi==null ? "IND_ID_CEGEDIM" : DelimitedRecord.formatField(qi.Individual_IndID));
	sb.append("|");
        sb.append(qi==null ? "IND_GENDER_COD" : DelimitedRecord.formatField(qi.Individual_GenderCode));
	sb.append("|");
        sb.append(qi==null ? "IND_PREFIXNAME_COD" : DelimitedRecord.formatField(qi.Individual_PrefixNameCode));
	sb.append("|");
        sb.append(qi==null ? "IND_TITLE_COD" : DelimitedRecord.formatField(qi.Individual_TitleCode));
	sb.append("|");
        sb.append(qi==null ? "IND_ACADEMIC_TITLE" : DelimitedRecord.formatField(qi.Individual_AcademicTitle));
	sb.append("|");
        sb.append(qi==null ? "IND_STDOPENING" : DelimitedRecord.formatField(qi.Individual_StdOpening));
	sb.append("|");
        sb.append(qi==null ? "IND_FIRSTNAME" : DelimitedRecord.formatField(qi.Individual_FirstName));
	sb.append("|");
        sb.append(qi==null ? "IND_FIRSTNAME_2" : DelimitedRecord.formatField(qi.Individual_FirstName2));
	sb.append("|");
        sb.append(qi==null ? "IND_MIDDLENAME" : DelimitedRecord.formatField(qi.Individual_MiddleName));
	sb.append("|");
        sb.append(qi==null ? "IND_LASTNAME" : DelimitedRecord.formatField(qi.Individual_LastName));
	sb.append("|");
        sb.append(qi==null ? "IND_LASTNAME_2" : DelimitedRecord.formatField(qi.Individual_LastName2));
	sb.append("|");
        sb.append(qi==null ? "MAIDENNAME" : DelimitedRecord.formatField(qi.Individual_MaidenName));
	sb.append("|");
        sb.append(qi==null ? "MAIDENNAME_2" : DelimitedRecord.formatField(qi.Individual_MaidenName2));
	sb.append("|");
        sb.append(qi==null ? "IND_THESYEAR" : DelimitedRecord.formatField(qi.Individual_ThesYear));
	sb.append("|");
        sb.append(qi==null ? "IND_BIRTH_YEAR" : DelimitedRecord.formatField(qi.Individual_BirthYear));
	sb.append("|");
        sb.append(qi==null ? "IND_BIRTH_DAY" : DelimitedRecord.formatField(qi.Individual_BirthDay));
	sb.append("|");
        sb.append(qi==null ? "IND_FIRSTSETDATE" : DelimitedRecord.formatField(qi.Individual_FirstSetDate));
	sb.append("|");
        sb.append(qi==null ? "IND_INDTYPE_COD" : DelimitedRecord.formatField(qi.Individual_TypeCode));
	sb.append("|");
        sb.append(qi==null ? "IND_CLASS_COD" : DelimitedRecord.formatField(qi.Individual_ClassCode));
	sb.append("|");
        sb.append(qi==null ? "IND_STATUS_COD" : DelimitedRecord.formatField(qi.Individual_StatusCode));
	sb.append("|");
        sb.append(qi==null ? "IND_STATE_COD" : DelimitedRecord.formatField(qi.Individual_StateCode));
	sb.append("|");
        // The privacy flags are written in the order call, visit, e-mail, mail. That order is
        // fixed here and does not follow the order in which buildQiEntity reads them.
        sb.append(qi==null ? "IND_NO_CALL" : DelimitedRecord.formatField(qi.Individual_NoCall));
	sb.append("|");
        sb.append(qi==null ? "IND_NO_VISIT" : DelimitedRecord.formatField(qi.Individual_NoVisit));
	sb.append("|");
        sb.append(qi==null ? "IND_NO_EMAIL" : DelimitedRecord.formatField(qi.Individual_NoEmail));
	sb.append("|");
        sb.append(qi==null ? "IND_NO_MAIL" : DelimitedRecord.formatField(qi.Individual_NoMail));
	sb.append("|");
        sb.append(qi==null ? "IND_ORIGIN_UNIVERSITY" : DelimitedRecord.formatField(qi.Individual_OriginUniversity));
	sb.append("|");
        sb.append(qi==null ? "IND_EMAIL_1" : DelimitedRecord.formatField(qi.Individual_Email1));
	sb.append("|");
        sb.append(qi==null ? "IND_URL" : DelimitedRecord.formatField(qi.Individual_Url));
	sb.append("|");
        sb.append(qi==null ? "IND_TELEPHONE_MOBILE" : DelimitedRecord.formatField(qi.Individual_TelephoneMobile));
	sb.append("|");
        sb.append(qi==null ? "IND_LNG_EID" : DelimitedRecord.formatField(qi.Individual_LngEid));
	sb.append("|");
        sb.append(qi==null ? "IND_SPECIALITY_1" : DelimitedRecord.formatField(qi.Individual_Speciality1));
	sb.append("|");
        sb.append(qi==null ? "IND_SPECIALITY_2" : DelimitedRecord.formatField(qi.Individual_Speciality2));
	sb.append("|");
        sb.append(qi==null ? "IND_SPECIALITY_3" : DelimitedRecord.formatField(qi.Individual_Speciality3));
	sb.append("|");
        sb.append(qi==null ? "IND_EDUCATION_1" : DelimitedRecord.formatField(qi.Individual_Education1));
	sb.append("|");
        sb.append(qi==null ? "IND_EDUCATION_2" : DelimitedRecord.formatField(qi.Individual_Education2));
	sb.append("|");
        sb.append(qi==null ? "IND_EDUCATION_3" : DelimitedRecord.formatField(qi.Individual_Education3));
	sb.append("|");
        sb.append(qi==null ? "IND_TENDENCY_1" : DelimitedRecord.formatField(qi.Individual_Tendancy1));
	sb.append("|");
        sb.append(qi==null ? "IND_TENDENCY_2" : DelimitedRecord.formatField(qi.Individual_Tendancy2));
	sb.append("|");
        sb.append(qi==null ? "IND_TENDENCY_3" : DelimitedRecord.formatField(qi.Individual_Tendancy3));
	sb.append("|");
        sb.append(qi==null ? "IND_QUALIFICATION_1" : DelimitedRecord.formatField(qi.Individual_Qualification1));
	sb.append("|");
        sb.append(qi==null ? "IND_QUALIFICATION_2" : DelimitedRecord.formatField(qi.Individual_Qualification2));
	sb.append("|");
        sb.append(qi==null ? "IND_QUALIFICATION_3" : DelimitedRecord.formatField(qi.Individual_Qualification3));
	sb.append("|");
        sb.append(qi==null ? "IND_EXTERNAL_COD_I1" : DelimitedRecord.formatField(qi.Individual_ExternalCodeID1));
	sb.append("|");
        sb.append(qi==null ? "IND_EXTERNAL_COD_I2" : DelimitedRecord.formatField(qi.Individual_ExternalCodeID2));
	sb.append("|");
    }
    /**
     * Eleven activity columns, each ending with a pipe. The start and end dates arrive already
     * normalized by helperGetDateValueString.
     */
    private void writeActivityInfoToStringBuilder(StringBuilder sb,QiVr qi)
    {
        sb.append(qi==null ? "ACT_ID_CEGEDIM" : DelimitedRecord.formatField(qi.Activity_ID));
	sb.append("|");
        sb.append(qi==null ? "ACT_WORKINGSTATUS_COD" : DelimitedRecord.formatField(qi.Activity_WorkingStatusMode));
	sb.append("|");
        sb.append(qi==null ? "ACT_ROLE_1" : DelimitedRecord.formatField(qi.Activity_Role1));
	sb.append("|");
        sb.append(qi==null ? "ACT_START_DAT" : DelimitedRecord.formatField(qi.Activity_StartDate));
	sb.append("|");
        sb.append(qi==null ? "ACT_END_DAT" : DelimitedRecord.formatField(qi.Activity_EndDate));
	sb.append("|");
        sb.append(qi==null ? "ACT_STATUS_COD" : DelimitedRecord.formatField(qi.Activity_StatusCode));
	sb.append("|");
        sb.append(qi==null ? "ACT_STATE_COD" : DelimitedRecord.formatField(qi.Activity_StateCode));
	sb.append("|");
        sb.append(qi==null ? "ACT_EMAIL_1" : DelimitedRecord.formatField(qi.Activity_Email));
	sb.append("|");
        sb.append(qi==null ? "ACT_URL" : DelimitedRecord.formatField(qi.Activity_Url));
	sb.append("|");
        sb.append(qi==null ? "ACT_TELEPHONE_PHONE" : DelimitedRecord.formatField(qi.Activity_Phone));
	sb.append("|");
        sb.append(qi==null ? "ACT_EXTERNAL_COD_A1" : DelimitedRecord.formatField(qi.Activity_ExternalCodeID1));
	sb.append("|");
    }
    /**
     * Workplace section of the workplace layout, 27 columns each ending with a pipe. Type and
     * class follow the parent official names, and a SOURCE column taken from the Workplace group
     * sits before the two ID columns.
     */
    private void writeWorkplaceInfoToStringBuilder(StringBuilder sb,QiVr qi)
    {
        sb.append(qi==null ? "WKP_USUAL_NAME" : DelimitedRecord.formatField(qi.Workplace_UsualName));
	sb.append("|");
        sb.append(qi==null ? "WKP_USUAL_NAME_2" : DelimitedRecord.formatField(qi.Workplace_UsualName2));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_USUAL_NAME" : DelimitedRecord.formatField(qi.Workplace_ParentUsualName));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_USUAL_NAME_2" : DelimitedRecord.formatField(qi.Workplace_ParentUsualName2));
	sb.append("|");
        sb.append(qi==null ? "WKP_OFFICIAL_NAME" : DelimitedRecord.formatField(qi.Workplace_OfficialName));
	sb.append("|");
        sb.append(qi==null ? "WKP_OFFICIAL_NAME_2" : DelimitedRecord.formatField(qi.Workplace_OfficialName2));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_OFFICIAL_NAME" : DelimitedRecord.formatField(qi.Workplace_Parent_OfficialName));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_OFFICIAL_NAME_2" : DelimitedRecord.formatField(qi.Workplace_Parent_OfficialName2));
	sb.append("|");
        sb.append(qi==null ? "WKP_TYPE_COD" : DelimitedRecord.formatField(qi.Workplace_TypeCode));
	sb.append("|");
        sb.append(qi==null ? "WKP_CLASS_COD" : DelimitedRecord.formatField(qi.Workplace_ClassCode));
	sb.append("|");
        sb.append(qi==null ? "WKP_ACTIVITYLOC_COD" : DelimitedRecord.formatField(qi.Workplace_LocationCode));
	sb.append("|");
        sb.append(qi==null ? "WKP_STATUS_COD" : DelimitedRecord.formatField(qi.Workplace_StatusCode));
	sb.append("|");
        sb.append(qi==null ? "WKP_STATE_COD" : DelimitedRecord.formatField(qi.Workplace_State));
	sb.append("|");
        sb.append(qi==null ? "WKP_NUM_BEDS" : DelimitedRecord.formatField(qi.Workplace_NumBeds));
	sb.append("|");
        sb.append(qi==null ? "WKP_NUM_PATIENTS" : DelimitedRecord.formatField(qi.Workplace_NumPatients));
	sb.append("|");
        sb.append(qi==null ? "WKP_NUM_MEDICAL_EMPLOYEES" : DelimitedRecord.formatField(qi.Workplace_NumMedicalEmployees));
	sb.append("|");
        sb.append(qi==null ? "WKP_EMAIL_1" : DelimitedRecord.formatField(qi.Workplace_Email));
	sb.append("|");
        sb.append(qi==null ? "WKP_URL" : DelimitedRecord.formatField(qi.Workplace_Url));
	sb.append("|");
        sb.append(qi==null ? "WKP_TELEPHONE_PHONE" : DelimitedRecord.formatField(qi.Workplace_TelephonePhone));
	sb.append("|");
        sb.append(qi==null ? "WKP_TELEPHONE_FAX" : DelimitedRecord.formatField(qi.Workplace_TelephoneFax));
	sb.append("|");
        
        sb.append(qi==null ? "WKP_SPECIALITY_1" : DelimitedRecord.formatField(qi.Workplace_Speciality1));
	sb.append("|");
        sb.append(qi==null ? "WKP_SPECIALITY_2" : DelimitedRecord.formatField(qi.Workplace_Speciality2));
	sb.append("|");
        sb.append(qi==null ? "WKP_SPECIALITY_3" : DelimitedRecord.formatField(qi.Workplace_Speciality3));
	sb.append("|");
        
        sb.append(qi==null ? "WKP_EXTERNAL_COD_E1" : DelimitedRecord.formatField(qi.Workplace_ExternalCodeID1));
	sb.append("|");
        // This SOURCE column holds Workplace_Source, unlike the activity layout's SOURCE column,
        // which holds the Request group's Source.
        sb.append(qi==null ? "SOURCE" : DelimitedRecord.formatField(qi.Workplace_Source));
	sb.append("|");
        sb.append(qi==null ? "WKP_ID_CEGEDIM" : DelimitedRecord.formatField(qi.Workplace_ID));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_ID_CEGEDIM" : DelimitedRecord.formatField(qi.Workplace_ParentID));
	sb.append("|");
    }
    /**
     * Workplace section of the activity layout, 26 columns. It differs from
     * writeWorkplaceInfoToStringBuilder in two ways: type and class come right after the usual
     * names, and there is no SOURCE column, so the two methods can't be swapped without shifting
     * columns.
     */
    private void writeWorkplaceActivityInfoToStringBuilder(StringBuilder sb,QiVr qi)
    {
        sb.append(qi==null ? "WKP_USUAL_NAME" : DelimitedRecord.formatField(qi.Workplace_UsualName));
	sb.append("|");
        sb.append(qi==null ? "WKP_USUAL_NAME_2" : DelimitedRecord.formatField(qi.Workplace_UsualName2));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_USUAL_NAME" : DelimitedRecord.formatField(qi.Workplace_ParentUsualName));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_USUAL_NAME_2" : DelimitedRecord.formatField(qi.Workplace_ParentUsualName2));
	sb.append("|");
        sb.append(qi==null ? "WKP_TYPE_COD" : DelimitedRecord.formatField(qi.Workplace_TypeCode));
	sb.append("|");
        sb.append(qi==null ? "WKP_CLASS_COD" : DelimitedRecord.formatField(qi.Workplace_ClassCode));
	sb.append("|");
        sb.append(qi==null ? "WKP_OFFICIAL_NAME" : DelimitedRecord.formatField(qi.Workplace_OfficialName));
	sb.append("|");
        sb.append(qi==null ? "WKP_OFFICIAL_NAME_2" : DelimitedRecord.formatField(qi.Workplace_OfficialName2));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_OFFICIAL_NAME" : DelimitedRecord.formatField(qi.Workplace_Parent_OfficialName));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_OFFICIAL_NAME_2" : DelimitedRecord.formatField(qi.Workplace_Parent_OfficialName2));
	sb.append("|");
        sb.append(qi==null ? "WKP_ACTIVITYLOC_COD" : DelimitedRecord.formatField(qi.Workplace_LocationCode));
	sb.append("|");
        sb.append(qi==null ? "WKP_STATUS_COD" : DelimitedRecord.formatField(qi.Workplace_StatusCode));
	sb.append("|");
        sb.append(qi==null ? "WKP_STATE_COD" : DelimitedRecord.formatField(qi.Workplace_State));
	sb.append("|");
        sb.append(qi==null ? "WKP_NUM_BEDS" : DelimitedRecord.formatField(qi.Workplace_NumBeds));
	sb.append("|");
        sb.append(qi==null ? "WKP_NUM_PATIENTS" : DelimitedRecord.formatField(qi.Workplace_NumPatients));
	sb.append("|");
        sb.append(qi==null ? "WKP_NUM_MEDICAL_EMPLOYEES" : DelimitedRecord.formatField(qi.Workplace_NumMedicalEmployees));
	sb.append("|");
        sb.append(qi==null ? "WKP_EMAIL_1" : DelimitedRecord.formatField(qi.Workplace_Email));
	sb.append("|");
        sb.append(qi==null ? "WKP_URL" : DelimitedRecord.formatField(qi.Workplace_Url));
	sb.append("|");
        sb.append(qi==null ? "WKP_TELEPHONE_PHONE" : DelimitedRecord.formatField(qi.Workplace_TelephonePhone));
	sb.append("|");
        sb.append(qi==null ? "WKP_TELEPHONE_FAX" : DelimitedRecord.formatField(qi.Workplace_TelephoneFax));
	sb.append("|");
        
        sb.append(qi==null ? "WKP_SPECIALITY_1" : DelimitedRecord.formatField(qi.Workplace_Speciality1));
	sb.append("|");
        sb.append(qi==null ? "WKP_SPECIALITY_2" : DelimitedRecord.formatField(qi.Workplace_Speciality2));
	sb.append("|");
        sb.append(qi==null ? "WKP_SPECIALITY_3" : DelimitedRecord.formatField(qi.Workplace_Speciality3));
	sb.append("|");
        
        // The ID columns come straight after the external code here, because this layout has no
        // Workplace SOURCE column between them.
        sb.append(qi==null ? "WKP_EXTERNAL_COD_E1" : DelimitedRecord.formatField(qi.Workplace_ExternalCodeID1));
	sb.append("|");
        sb.append(qi==null ? "WKP_ID_CEGEDIM" : DelimitedRecord.formatField(qi.Workplace_ID));
	sb.append("|");
        sb.append(qi==null ? "WKP_PARENT_ID_CEGEDIM" : DelimitedRecord.formatField(qi.Workplace_ParentID));
	sb.append("|");
    }
}
