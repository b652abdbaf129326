/*
 * Builds the JSON bodies for a change-request log entity of type
 * configuration/entityTypes/ChangeRequestLog. These include full create bodies from a task,
 * partial refresh bodies, trace bodies, and linked-uri and relation bodies, plus logging entries
 * and INSERT_ATTRIBUTE operations on the Logging, ExternalInfo and LinkedDCRUri attributes. Stage
 * strings are turned into status strings through the nested enum. Label values are pulled from the
 * task's entity array by config-driven node paths: a path starting with "dcr" reads index 0, and
 * one starting with "externalInfo" reads index 1. Logging entries are first built as {"value":
 * {...}} wrappers, either attached raw under "Logging" by createRouteJson or rewritten in place
 * into INSERT_ATTRIBUTE operations by convertMessageLogToCumulativeUpdate. Most builders catch any
 * exception and only print it, so a caller can receive an empty or partly filled result, or null
 * from the array-returning createMessageLoggingJArray.
 */
package brivibex.dcr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import brivibex.config.Compare;
import brivibex.config.Logger;
import brivibex.util.HelperJson;
import brivibex.util.JsonCompare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and has no fields, so no state is shared between calls.
 */
public class ChangeRequestLogEntity{
	/**
	 * Each constant pairs a stage text with a coarser status; several stages share one status, for
	 * example Success and Approved both give "Approved".
	 */
	public enum DcrStatus{

		/**
		 * Stage text is matched exactly, with case and spaces, and often differs from the constant
		 * name: PreRouting's stage is "PreRoute", and PrepareOK's is "Prepare OK" with a space.
		 */
		PreRouting("PreRoute", "Pending"),
		Routing("Routing", "Pending"),
		InternalQueue("InternalQueue", "Pending"),
		ExternalQueue("ExternalQueue", "Pending"), 
		ExternalGenericQueue("ExternalGenericQueue", "Pending"),
		InternalPendingInfo("Internal Pending Info", "Pending"),
		InternalResponded("Internal Responded", "Pending"),
		InternalDSReview("Internal DS Review", "Pending"), 
		RejectInRouteInternalExternal("RejectInRouteInternalExternal", "Failed"),
		RejectInOKStatusUpdate("RejectInOKStatusUpdate", "Failed"),
		PrepareOK("Prepare OK", "Pending"),
		SubmitOK("Submit OK", "Pending"),
		RejectedPrepareOK("RejectedInPrepareOK", "Failed"),
		GenericReview("genericreview", "Pending"),
		ThirdPartyReview("3rdPartyReview", "Pending"), 
		ExternalVendorExtract("ExternalVendorExtract", "Pending"),
		ExternalVendorResponse("ExternalVendorResponse", "Pending"),
		RejectExternalVendorExtract("RejectedInExternalVendorExtract", "Failed"),
		PartiallyApproved("Partially Approved", "Partially Approved"),
		PartiallyRejected("Partially Rejected", "Partially Rejected"),
		Approved("Approved", "Approved"),
		Success("Success", "Approved"),
		Rejected("Rejected", "Rejected"),
		Reject("Reject", "Rejected"),
		ParentQueueQueue("ParentQueueQueue", "Pending"), 
		ParentQueue("ParentQueue", "Pending"), 
		ApproveQueue("ApproveQueue", "Approved"), 
		RejectQueue("RejectQueue", "Rejected"),
		/**
		 * Only the empty stage maps to "Unknown"; a stage that matches no entry does not fall back
		 * to this constant.
		 */
		Unknown("", "Unknown");

		private String stage;
		private String status;

		DcrStatus(String stage, String status){
			this.stage = stage;
			this.status = status;
		}

		public String getDcrStage(){
			return this.stage;
		}

		public String getDcrStatus(){
			return this.status;
		}

		/**
		 * Scans the constants in declaration order and returns the status of the first exact
		 * match. Example: "Submit OK" gives "Pending". An unmatched stage is logged and returned
		 * unchanged, so "Foo" gives "Foo", and a null stage matches nothing and gives null.
		 */
		public static String getDcrStatus(String stage){
			for(DcrStatus dcrStatus:values()){
				if(dcrStatus.stage.equals(stage)){
					return dcrStatus.status;
				}
			}
			Logger.error("WARNING: '" + stage + "'"+ " is not found in the list of mapping");
			return stage;
		}
	}

	/**
	 * Drops the first dot-separated segment and its dot, so "dcr.attributes.Name" becomes
	 * "attributes.Name". A path with no dot makes substring run past the end and throw
	 * StringIndexOutOfBoundsException.
	 */
	private static String parseNodePath(String nodePath){
		// Only the length of the first token is used; the limit of -1 does not change it.
		String[] token = nodePath.split("\\.", -1);
		return nodePath.substring(token[0].length()+1,nodePath.length());
	}

	/**
	 * Skips null and empty values and puts the delimiter only between appended values. Appending
	 * "a", "" and "b" with " " gives "a b", with no doubled or leading space.
	 */
	private static void appendNoEmptyValue(StringBuilder sbValue, String strValue, String strDelimiter)
	{
		if ( (strValue != null) && (strValue.isEmpty() == false) )
		{
			if (sbValue.length() > 0 )
				sbValue.append(strDelimiter);
			sbValue.append(strValue);
		}
	}

	/*
	 *  TO CHANGE THE CONFIG KEY CHANGE THIS
	 */
	static public String getFieldValueType(JSONObject jObjConfig, String typeFieldName) throws JSONException 
	{
		// Returns the config's string under typeFieldName, or "value" when that key is absent. For
		// example, a config without "nodeValueField" makes callers read the data's "value" field.
		String strType = null;		
		
		if ( jObjConfig.has(typeFieldName) )
			strType = jObjConfig.getString(typeFieldName);
		else
			strType =  "value";				

		return strType;
	}

	/**
	 * Picks one value by fixed priority: "dcr" first, then "ov", then "none". An empty map gives
	 * null, which appendNoEmptyValue then skips.
	 */
	private static String getHighPriorityValue(HashMap<String, String> hMapValues)
	{
		String strValue = null;

		if (hMapValues.containsKey("dcr"))
		{
			strValue = hMapValues.get("dcr");			
		}
		else if ( hMapValues.containsKey("ov") )
		{
			strValue = hMapValues.get("ov");			
		}
		else if ( hMapValues.containsKey("none") )
		{
			strValue = hMapValues.get("none");			
		}
		
		return strValue;
	}

	/**
	 * Files a non-empty value under a key chosen from the data object itself. Any "dcr" key,
	 * whatever its value, selects "dcr"; an "ov" key that is boolean true selects "ov"; anything
	 * else selects "none". The first value stored per key wins and later duplicates are ignored. A
	 * non-boolean "ov" makes getBoolean throw, and that is caught by getJsonValue.
	 */
	private static void setValueWithPriority(HashMap<String, String> hMapValues, String strValue, JSONObject jObjData) throws JSONException
	{
		if ( (strValue == null) || (strValue.isEmpty() == true) ) return;
		
		String strKey = "none";
				
		if (jObjData.has("dcr"))
		{
			strKey = "dcr";
		}
		else if ( (jObjData.has("ov")) && (jObjData.getBoolean("ov") == true) )
		{
			strKey = "ov";
		}

		if (hMapValues.containsKey(strKey) == false)
		{
			hMapValues.put(strKey, strValue);
		}
	}

	/**
	 * Has two modes. With a "values" array, each entry that has a nodePath is resolved recursively
	 * by getJsonValue against this data object, and the results are joined with the delimiter;
	 * entries without nodePath are skipped. Without "values", it reads the field named by
	 * "nodeValueField" (default "value"), or returns the whole object's JSON text when that field
	 * is missing. Example: data {"value":"X","ov":true} and a config without "values" gives "X".
	 */
	private static String getValueFromConfig(JSONObject jObjConfig, JSONObject jObjData, String Delimiter) throws JSONException{
		
		StringBuilder sbValue= new StringBuilder();
		
		if ( jObjConfig.has("values") == true)
		{
			JSONArray jArrConfigValues = jObjConfig.getJSONArray("values");
			for (int n = 0; n < jArrConfigValues.length(); n++)
			{
				JSONObject jObjConfigValue = jArrConfigValues.getJSONObject(n);
				if ( jObjConfigValue.has("nodePath"))
				{
					String strNodePath = jObjConfigValue.getString("nodePath");								
					String strVal = getJsonValue (strNodePath , jObjConfigValue, jObjData);
					appendNoEmptyValue(sbValue, strVal, Delimiter);
				}
			}			
		}
		else // defaults to value
		{
			// The default "value" keeps plain attribute objects working when the config names no
			// field.
			String fieldValueType = ChangeRequestLogEntity.getFieldValueType(jObjConfig, "nodeValueField");
			if (jObjData.has(fieldValueType)) 				
			{
				sbValue.append (jObjData.get(fieldValueType).toString());				
			}
			else
			{
				sbValue.append (jObjData.toString());
			}
		}
		
		return sbValue.toString();
	}
	
	/**
	 * Queries the data at nodePath and filters the resulting elements by the optional match
	 * criteria. It collects one candidate per priority key and returns only the highest-priority
	 * candidate, so the result is one value or "". A null query result, or any exception, gives
	 * "", because nothing is appended to sbValue until the last step.
	 */
	public static String getJsonValue (String nodePath, JSONObject jObjConfig, JSONObject jObjData) {

		StringBuilder sbValue= new StringBuilder();
		String strDelimiter = " "; 

		try {

			JSONArray nodeArr = Compare.queryJSONObject(jObjData, nodePath);

			if (nodeArr == null) 
				return sbValue.toString();
						
			StringBuilder sbErrorMatching = new StringBuilder();
			boolean bNoMatchCriteria = true;
			JSONArray jArrMatchVal = null;
			String nodePathMatchFld = null;

			// Matching applies only when both matchValue and matchField are present. The match
			// path gets the matchValueField suffix (default "value"), so matchField "type" is
			// compared at "type.value". A config that sets matchValueField to "" keeps the bare
			// matchField.
			if (jObjConfig.has("matchValue") && jObjConfig.has("matchField")) 
			{				
				bNoMatchCriteria = false;

				jArrMatchVal = jObjConfig.getJSONArray ("matchValue");
				String fieldValueType = ChangeRequestLogEntity.getFieldValueType(jObjConfig, "matchValueField");
				nodePathMatchFld= jObjConfig.getString ("matchField");
				if ( (fieldValueType != null) && (fieldValueType.isEmpty() == false) )
				{
					nodePathMatchFld = nodePathMatchFld + "." + fieldValueType; 
				}
			}

			//
			// For Duplicate values; use priority: (dcr: high, ov: medium, none: low)
			//        if missing fields, skip
			HashMap<String, String> hMapValues = new HashMap<String, String>();
			
			for (int n = 0; n < nodeArr.length(); n++)
			{				
				Object joCurrentLevel = nodeArr.get  (n);
				// The check compares exact class names, so only plain JSONObject elements take the
				// matching path; every other element is read as a string.
				if(joCurrentLevel.getClass().getName().equals("org.json.JSONObject")) {
					JSONObject jObjCurrentLevel = (JSONObject) joCurrentLevel;

					boolean bIsAMatch = false;
					if (bNoMatchCriteria == false)
					{
						// Each element is queried at the match path relative to itself, not to the
						// whole data object.
						JSONArray jArrValForMatching = Compare.queryJSONObject(jObjCurrentLevel, nodePathMatchFld);
						

						bIsAMatch = JsonCompare.isMatch(jArrMatchVal, jArrValForMatching, nodePathMatchFld, sbErrorMatching);	
					}
					else
					{
						bIsAMatch = true;
					}
					
					if (bIsAMatch)
					{
						// A matching object's value is built by getValueFromConfig and filed by
						// that object's own dcr or ov flags.
						String strValue = getValueFromConfig(jObjConfig, jObjCurrentLevel, strDelimiter );						
						setValueWithPriority(hMapValues, strValue, jObjCurrentLevel);
					}
				}
				else
				{
					// Non-object elements skip the match filter and compete for the "none" slot
					// with matching objects that carry no flags; whichever comes first is kept.
					String strValue = (String) nodeArr.getString(n);
					if (hMapValues.containsKey("none") == false)
					{
						hMapValues.put("none", strValue);
					}
				}
			}

			// 
			// Get value based on priority
			String strValue = getHighPriorityValue (hMapValues); 

			appendNoEmptyValue(sbValue, strValue, strDelimiter);
		}
		catch (Exception e) 
		{
			Logger.error("getJsonValue Exception - " + e.toString());
		}

		return sbValue.toString();
	}

	/**
	 * Resolves each config entry that has a nodePath and joins the non-empty results with spaces.
	 * The entry's first path segment, compared without regard to case, picks the data: "dcr" reads
	 * index 0 of jArrData, and "externalInfo" reads index 1. Example: entries
	 * "dcr.attributes.First" and "dcr.attributes.Last" resolving to "A" and "B" give "A B". An
	 * exception stops the remaining entries but keeps what was already appended.
	 */
	public static String getJsonValue (JSONArray jArrConfig, JSONArray jArrData){

		StringBuilder sbValue= new StringBuilder();
		String strDelimiter = " ";

		try {

			if (jArrConfig == null || jArrData == null)
				return sbValue.toString();

			for (int n = 0; n < jArrConfig.length(); n++)
			{
				JSONObject jObjCurrentConfig = jArrConfig.getJSONObject (n);

				//
				// Check to avoid null pointer
				if (jObjCurrentConfig.has("nodePath"))
				{
					String strNodePath = jObjCurrentConfig.getString ("nodePath");		
					String[] token = strNodePath.split("\\.", -1);
					JSONObject jObjData = null;

					if(token[0].equalsIgnoreCase("dcr")) {
						jObjData = jArrData.getJSONObject(0);
					}
					else if (token[0].equalsIgnoreCase("externalInfo")) {
						// Index 1 is only read for externalInfo paths, so a one-element data array
						// throws here only when such a path is configured.
						jObjData = jArrData.getJSONObject(1); 
					}
					// The prefix is stripped because it chose the data object and is not part of
					// the path inside it.
					String strValue = getJsonValue (parseNodePath(strNodePath), jObjCurrentConfig, jObjData);
					appendNoEmptyValue(sbValue, strValue, strDelimiter);
				}
			}				
		} 
		catch (Exception e) 
		{
			Logger.error("getJsonValue Exception: " + e.toString());
		}

		return sbValue.toString();
	}


	/**
	 * Builds the create body for a log entity from a task. It adds the id, Stage, DCRStatus and
	 * optional Vendor, the optional Logging array, external-info fields, label values from
	 * hMapLabelConfig, timestamps, creator and assignee, then the type and a crosswalk. Because
	 * postJson is only filled after all attributes are built, any exception earlier returns an
	 * empty object.
	 */
	public static JSONObject createRouteJson(Task tsk, String strStage, HashMap<String, JSONArray> hMapLabelConfig, JSONArray arrLogging, String strXWalkSrcName, String strXWalkSrcTable)
	{
		JSONObject postJson = new JSONObject();

		String dcrID = null;

		try
		{			

			dcrID = tsk.dcrId;//must match with CR xwalk

			// Keeps the segment after the first "/": "changeRequests/abc" gives "abc", and "a/b/c"
			// gives "b". The same id feeds DCRUri and the crosswalk value.
			if(tsk.dcrId !=null && tsk.dcrId.contains("/")) 
			{										
				dcrID = tsk.dcrId.split("/")[1];
			}

			JSONObject jObjChangeRequest = new JSONObject();
			JSONArray dcrEntityArray = tsk.dcrEntity;
			JSONObject dcrExternalInfo = null;
			// External info is index 1 of the entity array. When it is missing, an empty object is
			// used, and since an empty JSONObject has no names, no ExternalInfo attribute is
			// added.
			if(dcrEntityArray != null && dcrEntityArray.length() > 1){
				dcrExternalInfo = dcrEntityArray.getJSONObject(1);
			}
			else{
				dcrExternalInfo = new JSONObject();
			}

			JSONObject taskJson = tsk.task;
			// User and System are added only as a pair; one without the other adds neither.
			if(dcrExternalInfo.has("System") && dcrExternalInfo.has("User")){
				jObjChangeRequest.put("User", HelperJson.CreateSingleAttributeVal(dcrExternalInfo.getString("User")));			  
				jObjChangeRequest.put("System", HelperJson.CreateSingleAttributeVal(dcrExternalInfo.getString("System")));		  
			}


			//init Value
			jObjChangeRequest.put("DCRUri", HelperJson.CreateSingleAttributeVal(dcrID));
			if(strStage == null) {								  
				jObjChangeRequest.put("Stage", HelperJson.CreateSingleAttributeVal("Routing")); 
				jObjChangeRequest.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus("Routing")));
			}
			else if (strStage.contains("|")) {
				String[] token = strStage.split("\\|", 2);

				if(token[1] != null && token[1].length() >0){
					jObjChangeRequest.put("Stage", HelperJson.CreateSingleAttributeVal(token[0]));
					jObjChangeRequest.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(token[0])));
					jObjChangeRequest.put("Vendor", HelperJson.CreateSingleAttributeVal(token[1]));
				}
				else{
					jObjChangeRequest.put("Stage", HelperJson.CreateSingleAttributeVal(token[0]));
					jObjChangeRequest.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(token[0])));
				}
			} 
			else{
				jObjChangeRequest.put("Stage", HelperJson.CreateSingleAttributeVal(strStage));
				jObjChangeRequest.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(strStage)));
			}			

			// The array is attached as given, so its entries keep whatever shape the caller built.
			if ( (arrLogging != null) && (arrLogging.length() > 0) )
				jObjChangeRequest.put("Logging",arrLogging);

			if(dcrExternalInfo != null){

				if(dcrExternalInfo.has("Country")){
					JSONArray jArrCountry = HelperJson.CreateSingleAttributeVal(dcrExternalInfo.getString("Country"));
					jObjChangeRequest.put("Country", jArrCountry);
				}

				if (dcrExternalInfo.has("RequestClientID")) {
					jObjChangeRequest.put("RequestClientID",HelperJson.CreateSingleAttributeVal(dcrExternalInfo.getString("RequestClientID")));
				}

				// Every external-info key is also copied, value stringified, into ExternalInfo as
				// Name/Value pairs, including Country, User and System, which are set separately
				// above.
				JSONArray jArrExtInfoAttrValue = new JSONArray();
				JSONArray key = dcrExternalInfo.names ();

				if(key != null) 
				{
					for (int i = 0; i < key.length (); ++i) 
					{
						String strKey = key.getString (i); 
						Object objValue = dcrExternalInfo.get(strKey); 

						JSONObject jObjExtInfoAttrValue = new JSONObject();
						jObjExtInfoAttrValue.put("Name", HelperJson.CreateSingleAttributeVal(strKey));
						jObjExtInfoAttrValue.put("Value", HelperJson.CreateSingleAttributeVal(objValue.toString()));

						JSONObject jObjExtInfoAttrWrapper = new JSONObject();
						jObjExtInfoAttrWrapper.put("value", jObjExtInfoAttrValue);

						jArrExtInfoAttrValue.put(jObjExtInfoAttrWrapper);
					}

					jObjChangeRequest.put("ExternalInfo", jArrExtInfoAttrValue);
				}
			}

			// Each map key becomes an attribute whose value is resolved from the task's entity
			// array; empty results add no attribute. A null map throws and empties the result.
			for (Map.Entry<String, JSONArray> entry : hMapLabelConfig.entrySet())
			{
				String key = entry.getKey();
				JSONArray jArrConfig = entry.getValue();
				String strVal = getJsonValue (jArrConfig,tsk.dcrEntity);
				if ( (strVal != null) && (strVal.isEmpty() != true) )
				{																			
					jObjChangeRequest.put(key, HelperJson.CreateSingleAttributeVal(strVal));
				}
			}

			// LastUpdateDate falls back to createTime when updateTime is missing, and neither is
			// set without createTime.
			if (tsk.task != null && tsk.task.has("createTime")) {
				JSONArray jArrCreationDate = HelperJson.CreateSingleAttributeVal(tsk.task.get("createTime").toString());
				jObjChangeRequest.put("CreationDate", jArrCreationDate);
				if (tsk.task.has("updateTime")) {
					JSONArray jArrLastUpdateDate = HelperJson.CreateSingleAttributeVal(tsk.task.get("updateTime").toString());
					jObjChangeRequest.put("LastUpdateDate", jArrLastUpdateDate);
				}
				else {
					JSONArray jArrLastUpdateDate = HelperJson.CreateSingleAttributeVal(tsk.task.get("createTime").toString());
					jObjChangeRequest.put("LastUpdateDate", jArrLastUpdateDate);
				}				
			}

			// Both the creation and last-update ids come from createdBy.
			if (tsk.task != null && tsk.task.has("createdBy")) {
				jObjChangeRequest.put("CreationId", HelperJson.CreateSingleAttributeVal(tsk.task.getString("createdBy")));
				jObjChangeRequest.put("LastUpdateId", HelperJson.CreateSingleAttributeVal(tsk.task.get("createdBy").toString()));
			}

			if (taskJson != null && taskJson.has ("assignee")) {
				jObjChangeRequest.put("AssignedToId", HelperJson.CreateSingleAttributeVal(taskJson.get("assignee").toString()));
			}

			new JSONArray();
			postJson.put("attributes", jObjChangeRequest);
			postJson.put("type", "configuration/entityTypes/ChangeRequestLog");	

			// The crosswalk uses the stripped id, so it matches DCRUri.
			JSONArray jArrXWalk = HelperJson.CreateCrosswalkwithSourceTable(strXWalkSrcName, dcrID, strXWalkSrcTable, null);
			postJson.put("crosswalks", jArrXWalk);
		}
		catch (Exception e) {
			System.err.println("createChangeRequestJson Exception: "
					+ "DcrUri -" + " "+ dcrID + ", Description - " +e.toString());
		}
		return postJson;
	}

	/**
	 * Appends one ExternalInfo INSERT_ATTRIBUTE operation holding only the keys of the task's
	 * external info that are absent from the earlier JSON text. Keys are compared by name only, so
	 * a changed value under an existing key is not logged. If every key already existed, an
	 * operation with an empty newValue array is still appended. Unparsable earlier text is caught
	 * and printed, and nothing is appended.
	 */
	public static void AddExternalInfoToLog(JSONArray arrLogging, Task tsk, String strExtInfoBefore, String strXWalkSrcName, String strXWalkSrcTable)
	{		
		String dcrID = null;
		
		try
		{
			dcrID = tsk.dcrId; // MUST match with xwalk

			if(tsk.dcrId !=null && tsk.dcrId.contains("/")) 
			{										
				dcrID = tsk.dcrId.split("/")[1];   								
			}

			JSONArray dcrEntityArray = tsk.dcrEntity;
			JSONObject dcrExternalInfoBefore = null;
			if ( (strExtInfoBefore != null) && (strExtInfoBefore.isEmpty() == false) )
			{
				dcrExternalInfoBefore = new JSONObject (strExtInfoBefore);
			}
			else
			{
				dcrExternalInfoBefore = new JSONObject();
			}
			
			JSONObject dcrExternalInfo = null;
						
			if(dcrEntityArray != null && dcrEntityArray.length() > 1)
			{
				dcrExternalInfo = dcrEntityArray.getJSONObject(1);
			}
					
			// Without index 1 in the entity array, nothing is appended.
			if(dcrExternalInfo != null)
			{

				JSONArray jArrExtInfoAttrValue = new JSONArray();
				JSONArray key = dcrExternalInfo.names ();

				if(key != null) 
				{
					for (int i = 0; i < key.length (); ++i) 
					{
						String strKey = key.getString (i);
						if (dcrExternalInfoBefore.has(strKey) == false)
						{
							Object objValue = dcrExternalInfo.get(strKey);

							JSONObject jObjExtInfoAttrValue = new JSONObject();
							jObjExtInfoAttrValue.put("Name", HelperJson.CreateSingleAttributeVal(strKey));
							jObjExtInfoAttrValue.put("Value", HelperJson.CreateSingleAttributeVal(objValue.toString()));

							JSONObject jObjExtInfoAttrWrapper = new JSONObject();
							jObjExtInfoAttrWrapper.put("value", jObjExtInfoAttrValue);

							jArrExtInfoAttrValue.put(jObjExtInfoAttrWrapper);
						}
					}

					JSONObject objXWalk = new JSONObject();
					// The crosswalk is built here from the source name, stripped id and table; the
					// uri is a fixed template string that this method does not fill.
					objXWalk.put("type", "configuration/sources/" + strXWalkSrcName );
					objXWalk.put("value", dcrID);
					objXWalk.put("sourceTable", strXWalkSrcTable);
					
					JSONObject jObjExtInfo = new JSONObject();
					jObjExtInfo.put("newValue", jArrExtInfoAttrValue);
					jObjExtInfo.put("type", "INSERT_ATTRIBUTE");
					jObjExtInfo.put("crosswalk", objXWalk);
					jObjExtInfo.put("uri", "entities/<uri>/attributes/ExternalInfo");
					
					arrLogging.put(jObjExtInfo);					
				}
			}
		}
		catch (Exception e) {
			System.err.println("AddExternalInfoToLog Exception: "
					+ "DcrUri -" + " "+ dcrID + ", Description - " +e.toString());
		}		
	}
	
	/**
	 * Rewrites, in place, each entry that still has a "value" wrapper into an INSERT_ATTRIBUTE
	 * operation on Logging, moving "value" into newValue. Entries without "value", such as
	 * operations already converted or added by AddExternalInfoToLog, are left alone, so a second
	 * call changes nothing. One crosswalk object is shared by every rewritten entry. A non-object
	 * entry makes getJSONObject throw to the caller.
	 */
	public static void convertMessageLogToCumulativeUpdate(JSONArray arrLogging, String strDcrId, String strXWalkSrcName, String strXWalkSrcTable) throws JSONException
	{
		if ( (arrLogging != null) && (arrLogging.length() > 0) )
		{
			JSONObject objXWalk = new JSONObject();
			objXWalk.put("type", "configuration/sources/" + strXWalkSrcName );
			objXWalk.put("value", strDcrId);
			objXWalk.put("sourceTable", strXWalkSrcTable);

			for (int i = 0; i < arrLogging.length(); i++) 
			{ 
				JSONObject jObjMessage = arrLogging.getJSONObject(i);
				if (jObjMessage.has("value"))
				{ 									
					// newValue must be set before "value" is removed, because it is built from the
					// object read here.
					jObjMessage.put("newValue", HelperJson.CreateSingleAttributeVal(jObjMessage.getJSONObject("value")));
					jObjMessage.remove("value");
					jObjMessage.put("type", "INSERT_ATTRIBUTE");
					jObjMessage.put("crosswalk", objXWalk);
					jObjMessage.put("uri", "entities/<uri>/attributes/Logging");
				}
			}
		}
	}
	
	/**
	 * Works like the four-argument form, but for queueName "ParentQueue" it also adds a refEntity
	 * crosswalk to the first element of newValue. Example: strDcrId "changeRequests/abc" gives the
	 * reference value "changeRequests/ParentQueueabc". Only in that case must strDcrId contain
	 * "/", or indexing [1] throws. A null queueName throws on equals.
	 */
	public static void convertMessageLogToCumulativeUpdate(JSONArray arrLogging, String strDcrId, String strXWalkSrcName, String strXWalkSrcTable, String queueName) throws JSONException
	{
		
		if ( (arrLogging != null) && (arrLogging.length() > 0) )
		{
			JSONObject objXWalk = new JSONObject();
			objXWalk.put("type", "configuration/sources/" + strXWalkSrcName );
			objXWalk.put("value", strDcrId);
			objXWalk.put("sourceTable", strXWalkSrcTable);

			for (int i = 0; i < arrLogging.length(); i++) 
			{ 
				JSONObject jObjMessage = arrLogging.getJSONObject(i);
				if (jObjMessage.has("value"))
				{ 									
					jObjMessage.put("newValue", HelperJson.CreateSingleAttributeVal(jObjMessage.getJSONObject("value")));
					if(queueName.equals("ParentQueue")) {
						// Reads newValue back as an array and takes its first element as an
						// object, so this needs CreateSingleAttributeVal to have produced that
						// shape, or a JSONException escapes.
						JSONArray jArrValueObj = jObjMessage.getJSONArray("newValue");
						JSONObject jObjValue = jArrValueObj.getJSONObject(0);
						
						JSONArray refEntityCrosswalk = new JSONArray();
						JSONObject refEntityObj = new JSONObject();
						refEntityObj.put("sourceTable", "DCR");
						refEntityObj.put("type", "configuration/sources/" + strXWalkSrcName );
						refEntityObj.put("value", "changeRequests/" + queueName + strDcrId.split("\\/")[1]);
						refEntityCrosswalk.put(refEntityObj);
						
						JSONObject refEntityObjOuter = new JSONObject();
						refEntityObjOuter.put("crosswalks", refEntityCrosswalk);
						
						jObjValue.put("refEntity", refEntityObjOuter);
					}
					jObjMessage.remove("value");
					jObjMessage.put("type", "INSERT_ATTRIBUTE");
					jObjMessage.put("crosswalk", objXWalk);
					jObjMessage.put("uri", "entities/<uri>/attributes/Logging");
				}
			}
		}
	}

	/**
	 * Appends one {"value": {...}} logging entry with Type, Stage, optional Vendor, a UTC
	 * timestamp and the Message, but no DCRStatus. A null stage is logged as "Routing", and "S|V"
	 * gives Stage S and Vendor V. On any exception it prints and appends nothing.
	 */
	public static void createMessageLoggingJArray(JSONArray arrLogging, String strDcrId, String Type, String strStage, String Message, String strXWalkSrcName, String strXWalkSrcTable) 
	{
		try {

			// A new SimpleDateFormat per call avoids sharing that non-thread-safe class. The zone
			// is set to UTC so that the literal 'Z' in the pattern is true; times have millisecond
			// precision.
			DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date1 = new Date();
			dateFormat1.format(date1);
			String sDtEndDate = dateFormat1.format(date1).toString();

			JSONObject jObjLogging = new JSONObject();
			jObjLogging.put("Type", HelperJson.CreateSingleAttributeVal(Type));

			if(strStage == null) {
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal("Routing"));
			}
			else if (strStage.contains("|")) {
				String[] token = strStage.split("\\|", 2);
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(token[0]));
				if(token[1] != null && token[1].length() >0){
					jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(token[0]));
					jObjLogging.put("Vendor", HelperJson.CreateSingleAttributeVal(token[1]));
				}
			} 
			else{
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(strStage));
			}

			jObjLogging.put("Date", HelperJson.CreateSingleAttributeVal(sDtEndDate));
			jObjLogging.put("Message", HelperJson.CreateSingleAttributeVal(Message));

			JSONObject objValue = new JSONObject();
			objValue.put("value", jObjLogging);

			arrLogging.put(objValue);
		}catch (Exception e) {
			System.out.println("Exception in CreateCRErrorLogJson: " + "dcrID - "+ strDcrId 
					+ ", " + e.toString());
		}
	}
	
	/**
	 * Same as createMessageLoggingJArray, but also adds DCRStatus derived from the stage, with a
	 * null stage treated as "Routing", which gives "Pending".
	 */
	public static void createMessageLoggingJArray2(JSONArray arrLogging, String strDcrId, String Type, String strStage, String Message, String strXWalkSrcName, String strXWalkSrcTable) 
	{
		try {

			DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date1 = new Date();
			dateFormat1.format(date1);
			String sDtEndDate = dateFormat1.format(date1).toString();

			JSONObject jObjLogging = new JSONObject();
			jObjLogging.put("Type", HelperJson.CreateSingleAttributeVal(Type));

			if(strStage == null) {
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal("Routing"));
				jObjLogging.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus("Routing")));
			}
			else if (strStage.contains("|")) {
				String[] token = strStage.split("\\|", 2);
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(token[0]));
				jObjLogging.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(token[0])));
				if(token[1] != null && token[1].length() >0){
					jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(token[0]));
					jObjLogging.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(token[0])));
					jObjLogging.put("Vendor", HelperJson.CreateSingleAttributeVal(token[1]));
				}
			} 
			else{
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(strStage));
				jObjLogging.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(strStage)));
			}

			jObjLogging.put("Date", HelperJson.CreateSingleAttributeVal(sDtEndDate));
			jObjLogging.put("Message", HelperJson.CreateSingleAttributeVal(Message));

			JSONObject objValue = new JSONObject();
			objValue.put("value", jObjLogging);

			arrLogging.put(objValue);
		}catch (Exception e) {
			System.out.println("Exception in CreateCRErrorLogJson: " + "dcrID - "+ strDcrId 
					+ ", " + e.toString());
		}
	}
	
	/**
	 * Stage is read from the lowercase "stage" key and DCRStatus from "DCRStatus". The stage key
	 * must exist, or getString throws and nothing is appended. A missing or empty DCRStatus falls
	 * back to the status derived from stage.
	 */
	public static void createMessageLoggingJArrayWithExtrInfo(JSONArray arrLogging, String strDcrId, String Type, JSONObject dcrExternalInfo, String Message, String strXWalkSrcName, String strXWalkSrcTable) 
	{
		// A null dcrExternalInfo throws inside the try, so nothing is appended.
		try {
			DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date1 = new Date();
			dateFormat1.format(date1);
			String sDtEndDate = dateFormat1.format(date1).toString();

			JSONObject jObjLogging = new JSONObject();
			jObjLogging.put("Type", HelperJson.CreateSingleAttributeVal(Type));

			if(dcrExternalInfo.optString("DCRStatus") == null || dcrExternalInfo.optString("DCRStatus").length() <= 0){
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(dcrExternalInfo.getString("stage")));
				jObjLogging.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(dcrExternalInfo.getString("stage"))));
			}
			else {
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(dcrExternalInfo.getString("stage")));
				jObjLogging.put("DCRStatus", HelperJson.CreateSingleAttributeVal(dcrExternalInfo.getString("DCRStatus")));
			}

			jObjLogging.put("Date", HelperJson.CreateSingleAttributeVal(sDtEndDate));
			jObjLogging.put("Message", HelperJson.CreateSingleAttributeVal(Message));

			JSONObject objValue = new JSONObject();
			objValue.put("value", jObjLogging);

			arrLogging.put(objValue);
		}catch (Exception e) {
			System.out.println("Exception in createMessageLoggingJArray2(): " + "dcrID - "+ strDcrId 
					+ ", " + e.toString());
		}
	}

	/**
	 * Returns a new one-entry array in the same shape as the appending overload, or null when
	 * building fails, so callers must check for null.
	 */
	public static JSONArray createMessageLoggingJArray(String strDcrId, String Type, String strStage, String Message, String strXWalkSrcName, String strXWalkSrcTable) 
	{
		JSONArray arrLogging = null;
		try {

			DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date1 = new Date();
			dateFormat1.format(date1);
			String sDtEndDate = dateFormat1.format(date1).toString();
			arrLogging = new JSONArray();

			JSONObject jObjLogging = new JSONObject();
			jObjLogging.put("Type", HelperJson.CreateSingleAttributeVal(Type));

			if(strStage == null) {
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal("Routing"));
			}
			else if (strStage.contains("|")) {
				String[] token = strStage.split("\\|", 2);
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(token[0]));
				if(token[1] != null && token[1].length() >0){
					jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(token[0]));
					jObjLogging.put("Vendor", HelperJson.CreateSingleAttributeVal(token[1]));
				}
			} 
			else{
				jObjLogging.put("Stage", HelperJson.CreateSingleAttributeVal(strStage));
			}

			jObjLogging.put("Date", HelperJson.CreateSingleAttributeVal(sDtEndDate));
			jObjLogging.put("Message", HelperJson.CreateSingleAttributeVal(Message));

			JSONObject objValue = new JSONObject();
			objValue.put("value", jObjLogging);

			arrLogging.put(objValue);
		}catch (Exception e) {
			System.out.println("Exception in CreateCRErrorLogJson: " + "dcrID - "+ strDcrId 
					+ ", " + e.toString());
			return null;
		}
		return arrLogging;
	}

	/**
	 * Builds a refresh body. Stage is strStage, or strDefaultStage when strStage is null. A
	 * non-empty DCRStatus from external info wins; otherwise the status is derived from the chosen
	 * stage, also when external info has no DCRStatus.
	 */
	public static JSONObject createPartialRefreshJson(String dcrID, JSONObject dcrExternalInfo, String strStage, String strDefaultStage, String OK_OvUri_Status, String strXWalkSrcName, String strXWalkSrcTable)
	{	
		JSONObject postJson = new JSONObject();
		try {
			DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date();
			dateFormat1.format(date);
			String sDtLastUpd = dateFormat1.format(date).toString();

			String strDcrId = null;

			// Keeps the segment after the first "/"; an id without "/" is used whole, and a null
			// id throws and leaves the result empty.
			if(dcrID.contains("/")) {
				strDcrId = dcrID.split("/")[1];
			}
			else if (dcrID.contains("\\/")){
				strDcrId = dcrID.split("\\/")[1];
			}
			else {
				strDcrId = dcrID;
			}

			JSONObject jObjChangeRequest = new JSONObject();
			if(strStage == null) {
               jObjChangeRequest.put("Stage", HelperJson.CreateSingleAttributeVal(strDefaultStage)); 
               if(dcrExternalInfo != null && dcrExternalInfo.optString("DCRStatus") != null && dcrExternalInfo.optString("DCRStatus").length() >0){ 
                     
                     jObjChangeRequest.put("DCRStatus", HelperJson.CreateSingleAttributeVal(dcrExternalInfo.getString("DCRStatus")));
               }
               else{
            	     jObjChangeRequest.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(strDefaultStage)));  
                }
            } 
			else{
				 jObjChangeRequest.put("Stage", HelperJson.CreateSingleAttributeVal(strStage)); 
				 if(dcrExternalInfo != null && dcrExternalInfo.optString("DCRStatus") != null && dcrExternalInfo.optString("DCRStatus").length() >0){ 
					    
					    jObjChangeRequest.put("DCRStatus", HelperJson.CreateSingleAttributeVal(dcrExternalInfo.getString("DCRStatus")));
				 }
				 else{					 
				 jObjChangeRequest.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(strStage))); 
				 }
			}			

			// LastUpdateDate is always the time of this call, not a value taken from external
			// info.
			jObjChangeRequest.put("LastUpdateDate", HelperJson.CreateSingleAttributeVal(sDtLastUpd));

			if( OK_OvUri_Status != null && OK_OvUri_Status.isEmpty() == false)
			{
				jObjChangeRequest.put("OK_OvUri_Status", HelperJson.CreateSingleAttributeVal(OK_OvUri_Status));
			}

			// External info, when given, is copied into ExternalInfo as Name/Value pairs, as in
			// createRouteJson.
			if(dcrExternalInfo != null)
			{

				JSONArray jArrExtInfoAttrValue = new JSONArray();
				JSONArray key = dcrExternalInfo.names();

				if(key != null) 
				{
					for (int i = 0; i < key.length (); ++i) 
					{
						String strKey = key.getString (i);
						Object objValue = dcrExternalInfo.get(strKey);

						JSONObject jObjExtInfoAttrValue = new JSONObject();
						jObjExtInfoAttrValue.put("Name", HelperJson.CreateSingleAttributeVal(strKey));
						jObjExtInfoAttrValue.put("Value", HelperJson.CreateSingleAttributeVal(objValue.toString()));

						JSONObject jObjExtInfoAttrWrapper = new JSONObject();
						jObjExtInfoAttrWrapper.put("value", jObjExtInfoAttrValue);

						jArrExtInfoAttrValue.put(jObjExtInfoAttrWrapper);
					}

					jObjChangeRequest.put("ExternalInfo", jArrExtInfoAttrValue);
				}
			}

			postJson.put("attributes", jObjChangeRequest);
			postJson.put("type", "configuration/entityTypes/ChangeRequestLog");		 
			// The crosswalk value is the stripped id, so "changeRequests/abc" addresses "abc".
			JSONArray jArrXWalk = HelperJson.CreateCrosswalkwithSourceTable(strXWalkSrcName, strDcrId, strXWalkSrcTable, null);
			postJson.put("crosswalks", jArrXWalk);			
		}
		catch (Exception e) {
			System.err.println("createChangeRequestJson Exception: "
					+ "DcrUri -" + " "+ dcrID + ", Description - " +e.toString());
		}
		return postJson;
    }	
	
	/**
	 * Returns a one-operation array that inserts a Logging entry whose DCRStatus is derived from
	 * Stage; a stage absent from the enum is logged and stored as its own status. Unlike
	 * createRouteJson, the crosswalk value is dcrID exactly as passed, with no "/" stripping.
	 */
	public static JSONArray createMessageLoggingJson(String dcrID, String Type, String Stage, String Message, String SourceName, String SourceTable)
	{
		JSONArray arrBody = new JSONArray();
		try {

			DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date1 = new Date();
			dateFormat1.format(date1);
			String sDtEndDate = dateFormat1.format(date1).toString();
			JSONObject objLogAttr = new JSONObject();
			JSONObject objXWalk = new JSONObject();

			objXWalk.put("type", "configuration/sources/" + SourceName );
			objXWalk.put("value", dcrID);
			objXWalk.put("sourceTable", SourceTable);

			JSONObject objLogAttrValue = new JSONObject();
			objLogAttrValue.put("Type", HelperJson.CreateSingleAttributeVal(Type));
			objLogAttrValue.put("Stage", HelperJson.CreateSingleAttributeVal(Stage));			
			objLogAttrValue.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(Stage)));

			objLogAttrValue.put("Date", HelperJson.CreateSingleAttributeVal(sDtEndDate));
			objLogAttrValue.put("Message", HelperJson.CreateSingleAttributeVal(Message));

			objLogAttr.put("newValue", HelperJson.CreateSingleAttributeVal(objLogAttrValue));

			objLogAttr.put("type", "INSERT_ATTRIBUTE");
			objLogAttr.put("crosswalk", objXWalk);
			objLogAttr.put("uri", "entities/<uri>/attributes/Logging");

			arrBody.put(objLogAttr);

		}
		catch (Exception e) {
			System.err.println("CreateCRLogJson Exception: "
					+ "dcrUri -" + " "+ dcrID + ", " +e.toString());

		}
		return arrBody;
	}
	
	/**
	 * Same as the six-argument form, except that a non-empty dcrStatus is stored as given and the
	 * stage-derived status is used only when it is null or empty.
	 */
	public static JSONArray createMessageLoggingJson(String dcrID, String Type, String Stage, String Message, String SourceName, String SourceTable, String dcrStatus)
	{
		JSONArray arrBody = new JSONArray();
		try {

			DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date1 = new Date();
			dateFormat1.format(date1);
			String sDtEndDate = dateFormat1.format(date1).toString();
			JSONObject objLogAttr = new JSONObject();
			JSONObject objXWalk = new JSONObject();

			objXWalk.put("type", "configuration/sources/" + SourceName );
			objXWalk.put("value", dcrID);
			objXWalk.put("sourceTable", SourceTable);

			JSONObject objLogAttrValue = new JSONObject();
			objLogAttrValue.put("Type", HelperJson.CreateSingleAttributeVal(Type));
			objLogAttrValue.put("Stage", HelperJson.CreateSingleAttributeVal(Stage));	
			if(dcrStatus != null && dcrStatus.length() >0){
				objLogAttrValue.put("DCRStatus", HelperJson.CreateSingleAttributeVal(dcrStatus));
		     }
		     else{
			
			    objLogAttrValue.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(Stage)));
		      }

			objLogAttrValue.put("Date", HelperJson.CreateSingleAttributeVal(sDtEndDate));
			objLogAttrValue.put("Message", HelperJson.CreateSingleAttributeVal(Message));

			objLogAttr.put("newValue", HelperJson.CreateSingleAttributeVal(objLogAttrValue));

			objLogAttr.put("type", "INSERT_ATTRIBUTE");
			objLogAttr.put("crosswalk", objXWalk);
			objLogAttr.put("uri", "entities/<uri>/attributes/Logging");

			arrBody.put(objLogAttr);

		}
		catch (Exception e) {
			System.err.println("CreateCRLogJson Exception: "
					+ "dcrUri -" + " "+ dcrID + ", " +e.toString());

		}
		return arrBody;
	}

	/**
	 * Builds a refresh body carrying trace status, run date, optional Stage with derived
	 * DCRStatus, optional ovUri and OK_OvUri_Status, and the current time. The response's dates,
	 * id sources, validation flags and comment are nested under OtherOKTraceInfo. Because
	 * objContent1 is filled last, a null response throws and returns an empty object.
	 */
	public static JSONObject createTraceOKJson(String OKTracestatus, String OKTraceRunDt, OK_TRACE_RESPONSE response, 
			String Stage, String CrosswalkValue, String ovUri, String OK_OvUri_Status, String ChangeReqEntSourceTable, String ChangeReqEntSourceName)
	{		
		JSONObject objContent1 = new JSONObject();
		try
		{ 
			DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date();
			dateFormat1.format(date);
			String sDtLastUpd = dateFormat1.format(date).toString();

			JSONObject objBody1 = new JSONObject();
			JSONObject objBody2 = new JSONObject();
			JSONObject objCw1 = new JSONObject();
			JSONArray arrCw = new JSONArray();

			objBody1.put("OKTracestatus", HelperJson.CreateSingleAttributeVal(OKTracestatus));
			objBody1.put("OKTraceRunDt", HelperJson.CreateSingleAttributeVal(OKTraceRunDt));

			if(Stage != null)
			{
				objBody1.put("Stage", HelperJson.CreateSingleAttributeVal(Stage));
				objBody1.put("DCRStatus", HelperJson.CreateSingleAttributeVal(DcrStatus.getDcrStatus(Stage)));
			}

			if(ovUri != null && ovUri.isEmpty() == false) {
				objBody1.put("ovUri", HelperJson.CreateSingleAttributeVal(ovUri));
			}

			if(OK_OvUri_Status != null && OK_OvUri_Status.isEmpty() == false) {
				objBody1.put("OK_OvUri_Status", HelperJson.CreateSingleAttributeVal(OK_OvUri_Status));
			}

			objBody1.put("LastUpdateDate", HelperJson.CreateSingleAttributeVal(sDtLastUpd));

			objBody2.put("OKLastUpdateDt", HelperJson.CreateSingleAttributeVal(response.updateDate));
			objBody2.put("OKClientRequestDt", HelperJson.CreateSingleAttributeVal(response.trace1ClientRequestDate));
			objBody2.put("OKResponseDt", HelperJson.CreateSingleAttributeVal(response.trace5CegedimDboResponseDate));
			objBody2.put("OKIndividualEidSource", HelperJson.CreateSingleAttributeVal(response.individualEidSource));
			objBody2.put("OKIndividualEidValidated", HelperJson.CreateSingleAttributeVal(response.individualEidValidated));
			objBody2.put("OKWorkplaceEidSource", HelperJson.CreateSingleAttributeVal(response.workplaceEidSource));
			objBody2.put("OKWorkplaceEidValidated", HelperJson.CreateSingleAttributeVal(response.workplaceEidValidated));
			objBody2.put("OKActivityEidSource", HelperJson.CreateSingleAttributeVal(response.activityEidSource));
			objBody2.put("OKActivityEidValidated", HelperJson.CreateSingleAttributeVal(response.activityEidValidated));
			objBody2.put("OKAddressEidSource", HelperJson.CreateSingleAttributeVal(response.addressEidSource));
			objBody2.put("OKAddressEidValidated", HelperJson.CreateSingleAttributeVal(response.addressEidValidated));
			objBody2.put("OKResponseComment", HelperJson.CreateSingleAttributeVal(response.responseComment));

			// The nested object is wrapped the same way as plain values, so OtherOKTraceInfo holds
			// one nested value.
			objBody1.put("OtherOKTraceInfo", HelperJson.CreateSingleAttributeVal(objBody2));

			objCw1.put("type", "configuration/sources/" + ChangeReqEntSourceName);
			objCw1.put("value", CrosswalkValue);
			objCw1.put("sourceTable", ChangeReqEntSourceTable);
			arrCw.put(objCw1);

			objContent1.put("crosswalks", arrCw);
			objContent1.put("type", "configuration/entityTypes/ChangeRequestLog");
			objContent1.put("attributes", objBody1);

		}
		catch (Exception e)
		{
			System.err.println("createTraceOKJson Exception: "
					+ "dcrUri -" + " "+ CrosswalkValue + ", Description - " +e.toString());
		}

		return objContent1;
	}

	/**
	 * Builds a one-operation array that inserts a LinkedDCRUri entry with the current date and a
	 * reference crosswalk to linkedDcrID. The crosswalk identifies dcrID directly, without "/"
	 * stripping.
	 */
	public static JSONArray createLinkDcrIdJson(String dcrID, String linkedDcrID, String SourceName, String SourceTable)
	{   
		JSONArray arrBody = new JSONArray();
		try {

			DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date1 = new Date();
			dateFormat1.format(date1);
			String sDtEndDate = dateFormat1.format(date1).toString();
			JSONObject objLogAttr = new JSONObject();
			JSONObject objXWalk = new JSONObject();

			objXWalk.put("type", "configuration/sources/" + SourceName );
			objXWalk.put("value", dcrID);
			objXWalk.put("sourceTable", SourceTable);

			String strNewValue =
					"[{\"value\":{\"Date\":[{\"value\":\"<date>\"}]},\"refEntity\":{\"crosswalks\":[{\"type\":\"configuration/sources/<sourceName>\",\"sourceTable\":\"<sourceTable>\",\"value\":\"<sourceValue>\"}]}}]";

			// Values are placed into the JSON text by plain string replacement. A value with a
			// double quote or backslash makes the text fail to parse, and a null value makes
			// replace throw; either way the exception is printed and an empty array is returned.
			strNewValue = strNewValue.replace("<date>", sDtEndDate);
			strNewValue = strNewValue.replace("<sourceName>", SourceName);
			strNewValue = strNewValue.replace("<sourceTable>", SourceTable );
			strNewValue = strNewValue.replace("<sourceValue>", linkedDcrID );

			JSONArray objNewValue = new JSONArray(strNewValue);

			objLogAttr.put("newValue", objNewValue);
			objLogAttr.put("type", "INSERT_ATTRIBUTE");
			objLogAttr.put("crosswalk", objXWalk);
			objLogAttr.put("uri", "entities/<uri>/attributes/LinkedDCRUri");

			arrBody.put(objLogAttr);

		}
		catch (Exception e) {
			System.err.println("CreateCRLogJson Exception: "
					+ "dcrUri -" + " "+ dcrID + ", " +e.toString());

		}
		return arrBody;
	}

	/**
	 * Searches depth-first for searchKey at any nesting level and returns true on the first hit,
	 * stopping both loops. Array elements are read as objects, so an array holding plain values
	 * makes getJSONObject throw JSONException to the caller.
	 */
	public static boolean keyExists(JSONObject jsonObj, String searchKey) throws JSONException
	{
	    boolean keyExists = jsonObj.has(searchKey);
	    if(keyExists)
	        return keyExists;

	    @SuppressWarnings("rawtypes")
		Iterator itr = jsonObj.keys();
	    
	    while(itr.hasNext() && !keyExists)
	    {
	        String key = (String) itr.next();
	        if(jsonObj.get(key) instanceof JSONObject)
	            keyExists = keyExists((JSONObject) jsonObj.get(key), searchKey);
	        else if(jsonObj.get(key) instanceof JSONArray)
	        {
	            JSONArray jsonArr = jsonObj.getJSONArray(key);
	            for(int i=0;i<jsonArr.length() && !keyExists;i++)
	                keyExists = keyExists(jsonArr.getJSONObject(i), searchKey);
	        }
	    }
	    return keyExists;
	}
	
	/**
	 * Fills the caller's object with a ChangeReqEntityPartyRelation body. The relation's own
	 * crosswalk value is "Parent_Relation_" plus dcrId, the start object is found by the dcrId
	 * crosswalk with sourceTable, and the end object by entityUri. The relation crosswalk carries
	 * no sourceTable, unlike the start object's.
	 */
	public static void createCRLogRelationJson(JSONObject jObjCRLogRelation, String dcrId, String entityUri, 
			String sourceTable, String sourceType) throws JSONException
	{
		JSONArray jArrCrossWalkMain = new JSONArray();  
		JSONObject jObjCrossWalkMain = new JSONObject();  
		JSONObject jObjCrossWalkOtr = new JSONObject();  
		JSONArray jArrCrossWalkInr = new JSONArray();  
		JSONObject jObjCrossWalkInr = new JSONObject();   
		JSONObject jObjEndObjInr = new JSONObject();  
		
		jObjCrossWalkMain.put("type", sourceType);              //configuration/sources/<source name>  
		jObjCrossWalkMain.put("value",new StringBuilder().append("Parent_Relation_").append(dcrId).toString());
		jArrCrossWalkMain.put(jObjCrossWalkMain); 
		jObjCRLogRelation.put("crosswalks", jArrCrossWalkMain);                         
		
		jObjCrossWalkInr.put("sourceTable",sourceTable);           //<source table name>
		jObjCrossWalkInr.put("type", sourceType);              //configuration/sources/<source name>  
		jObjCrossWalkInr.put("value", dcrId);                      //<dcr_uri>
		jArrCrossWalkInr.put(jObjCrossWalkInr);                             

		jObjCrossWalkOtr.put("crosswalks", jArrCrossWalkInr);  
		jObjCRLogRelation.put("startObject", jObjCrossWalkOtr);              
		
		jObjEndObjInr.put("objectURI", entityUri);                            //target entity uri   entities/<entity uri>    
		jObjCRLogRelation.put("endObject", jObjEndObjInr);
		
		jObjCRLogRelation.put("type", "configuration/relationTypes/ChangeReqEntityPartyRelation");
		
		
	}
	
	/**
	 * Returns the "uri" of element 0 of the entity array, or null when that element has no "uri".
	 * An empty array makes getJSONObject throw JSONException to the caller.
	 */
	public static String getDCREntityUri(JSONArray dcrEntity) throws JSONException
	{
		String dcrEntityUri = null;
		
		JSONObject jObjDcrEntity = dcrEntity.getJSONObject(0);
		
		if (jObjDcrEntity != null) 
		if ( jObjDcrEntity.has("uri") ) dcrEntityUri = jObjDcrEntity.getString("uri");
		
		return dcrEntityUri;
	}
}
