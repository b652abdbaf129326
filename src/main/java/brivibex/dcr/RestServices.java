/*
 * Static helpers that drive a workflow task service and a change-request (DCR) API through the
 * connection object connRel. Task calls build URLs of the form workflowURL + "/workflow/" +
 * tenantId + "/tasks...", send JSON bodies through SendRequestWF with environmentURL, and treat a
 * non-empty sbError after the call as failure. Change-request calls build tenantUrl +
 * "/changeRequests/..." URLs and go through SendRequest instead. One compound path chains these
 * helpers: workflowSetActionOnTaskUpdateCrosswalk posts a task action and then calls
 * workflowUpdateEntityCrosswalk. That method reads the DCR, finds its main entity and crosswalk in
 * the "changes" map, and posts the crosswalk onto the target entity.
 */
package brivibex.dcr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.config.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so every method gets the connection, base URLs and tenant id as arguments, and
 * calls need no setup or fixed order.
 */
public class RestServices {
	/**
	 * With three trailing numeric arguments only the long overload applies, so the int literals
	 * widen and each zero means "not set". The request body then carries taskType alone.
	 */
	public static JSONObject workflowGetTasks(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskType) throws JSONException, Exception {
		return workflowGetTasks(connRel, tenantId, workflowURL, environmentURL, taskType, 0, 0, 0);
	}

	/**
	 * offset and max are passed as zero, so paging is left out; createdBefore is added only when
	 * it is non-zero.
	 */
	public static JSONObject workflowGetTasks(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskType, long createdBefore) throws JSONException, Exception {
		return workflowGetTasks(connRel, tenantId, workflowURL, environmentURL, taskType, 0, 0, createdBefore);
	}

	/**
	 * A max of zero turns paging off entirely. For example, offset 50 with max 0 still sends only
	 * {"taskType": ...}, because offset is written only together with max.
	 */
	public static JSONObject workflowGetTasks(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskType, int offset, int max) throws JSONException, Exception {
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks";
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("taskType", taskType);
		if (max != 0) {
			jsonBody.put("offset", offset);
			jsonBody.put("max", max);
		}
		String body = jsonBody.toString();

		StringBuilder sbError = new StringBuilder();

		Logger.debug("Reqeust:");
		Logger.debug("URL:  " + strRequestUrl);
		Logger.debug(body);

		String output = "";
		// Failure is detected only through sbError, which must be empty at this point for the
		// check below to mean anything.
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);

		Logger.debug("Response:");
		Logger.debug(output);

		if (sbError.length() > 0) {
			String errorMessage = "Get Tasks Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		// Parsing happens only after the error check; an empty or non-JSON response makes the
		// JSONObject constructor throw JSONException.
		return new JSONObject(output);

	}

	/**
	 * Works like the int overload and also adds createdBefore. For example, offset 0, max 100 and
	 * createdBefore 12345 produce a body with taskType, offset 0, max 100 and createdBefore 12345.
	 * With max 0 and createdBefore 12345, the body holds only taskType and createdBefore.
	 */
	public static JSONObject workflowGetTasks(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskType, long offset, long max, long createdBefore) throws JSONException, Exception {
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks";
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("taskType", taskType);
		if (max != 0) {
			jsonBody.put("offset", offset);
			jsonBody.put("max", max);
		}
        if (createdBefore != 0) {
            jsonBody.put("createdBefore", createdBefore);
        }

		String body = jsonBody.toString();

		StringBuilder sbError = new StringBuilder();

		Logger.debug("Reqeust:");
		Logger.debug("URL:  " + strRequestUrl);
		Logger.debug(body);

		String output = "";
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);

		Logger.debug("Response:");
		Logger.debug(output);

		if (sbError.length() > 0) {
			String errorMessage = "Get Tasks Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		return new JSONObject(output);

	}

	/**
	 * GET on a single task path with an empty body. A failure becomes an Exception; otherwise the
	 * response text is parsed as a JSONObject.
	 */
	public static JSONObject workflowGetTaskById(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskId) throws JSONException, Exception {
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskId;

		StringBuilder sbError = new StringBuilder();
		
		Logger.debug("Reqeust:");
		Logger.debug("URL:  " + strRequestUrl);

		String output = "";
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "GET", "", sbError);

		Logger.debug("Response:");
		Logger.debug(output);

		if (sbError.length() > 0) {
			String errorMessage = "Get Task Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		return new JSONObject(output);
	}

	/**
	 * Wraps the comment under the key processInstanceComment and hands the PUT to
	 * workflowUpdateTask. Any error arrives as that method's Exception.
	 */
	public static void workflowUpdateTaskAddComment(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskId, String comment) throws JSONException, Exception {
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("processInstanceComment", comment);
		workflowUpdateTask(connRel, tenantId, workflowURL, environmentURL, taskId, jsonBody);
	}

	/**
	 * Sends jsonBody as the full PUT body for the task. The response is only logged, not returned,
	 * so callers learn of success only by the absence of an Exception.
	 */
	public static void workflowUpdateTask(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskId, JSONObject jsonBody) throws Exception {
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskId;

		StringBuilder sbError = new StringBuilder();

		Logger.debug("Request:");
		Logger.debug("URL:  " + strRequestUrl);

		String sBody = jsonBody.toString();

		Logger.debug(sBody);

		String output = "";

		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "PUT", sBody, sbError);

		Logger.debug("Response:");
		Logger.debug(output);
		if (sbError.length() > 0) {
			String errorMessage = "Update Task Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
	}

	/**
	 * Delegates with an empty queue and no user, so the task keeps its assignee.
	 */
	public static String workflowGetTaskIDByDCR(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String strDCRid) {

		String strTaskID = null;
		strTaskID = workflowGetTaskIDByDCR(connRel, tenantId, workflowURL, environmentURL, strDCRid, "", null);
		return strTaskID;

	}
	/**
	 * Returns null when the service reports an error, when the response has no "data" array, or
	 * when any exception occurs, so callers must check for null. strDCRid goes into the query
	 * string as given, with no "changeRequests/" prefix, unlike the POST lookup below.
	 */
	public static JSONArray workflowGetOpenCloseTaskByDCR(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String strDCRid){
		
		JSONArray jArrData = null;
		try{
			// Get all tasks filtered by the DCR's objectURI
			String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks";
			String strFilter = "?objectURI=" + strDCRid;
			StringBuilder sbError = new StringBuilder();
	
			Logger.debug("Request:");
			Logger.debug("URL:  " + strRequestUrl + strFilter);
	
			String output = "";

			output = connRel.SendRequestWF(strRequestUrl + strFilter, environmentURL, "GET", null, sbError);

			Logger.debug("Response:");
			Logger.debug(output);
			// Here the error is logged but not thrown, so jArrData stays null.
			if (sbError.length() > 0) {
				String errorMessage = "Get Tasks Error: " + sbError.toString();
				Logger.error(errorMessage);
			} else {
				JSONObject jObjTasks = new JSONObject(output);
				if(jObjTasks.has("data")){
					jArrData = jObjTasks.getJSONArray("data");
				}
			}
		}
		catch(Exception e){}
		return jArrData;
	}

	/**
	 * Returns the taskId of the first task matching the DCR, or null when nothing matches. It also
	 * returns null when the request or parsing fails, because every exception is caught. Since
	 * strTaskID is set before the assignee handling, a failure after that point still returns the
	 * id.
	 */
	public static String workflowGetTaskIDByDCR(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String strDCRid, String queue, String user) {

		String strTaskID = null;
		try {
			// Get All tasks with objectURIs to get task IDs
			String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks";

			JSONObject jsonBody = new JSONObject();
			JSONArray jArrObjUri = new JSONArray();
			// The DCR id becomes an object URI: for example, "abc" is sent as
			// {"objectURIs":["changeRequests/abc"]}.
			jArrObjUri.put("changeRequests/" + strDCRid);
			jsonBody.put("objectURIs", jArrObjUri);
			String body = jsonBody.toString();

			StringBuilder sbError = new StringBuilder();

			Logger.debug("Reqeust:");
			Logger.debug("URL:  " + strRequestUrl);
			Logger.debug(body);

			String output = "";

			output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);

			Logger.debug("Response:");
			Logger.debug(output);
			if (sbError.length() > 0) {
				String errorMessage = "Get Tasks Error: " + sbError.toString();
				Logger.error(errorMessage);
			} else {
				JSONObject jObjTasks = new JSONObject(output);
				if (jObjTasks.has("data")) {
					JSONArray jArrData = jObjTasks.getJSONArray("data");
					if (jArrData.length() > 0) {
						// Only the first element is used, so when several tasks match, the order
						// returned by the service decides which id comes back.
						JSONObject jObjDataDcr = jArrData.getJSONObject(0);
						if (jObjDataDcr.has("taskId")) {
							strTaskID = jObjDataDcr.getString("taskId");
							if (jObjDataDcr.has("assignee")) {
								String strTaskAssignee = jObjDataDcr.getString("assignee");
								// A PUT is sent only when a user is given and differs from the
								// current assignee. An equal name sends nothing, and a task with
								// no "assignee" key is never reassigned.
								if (user != null && !user.equals(strTaskAssignee)) {

									// sbError is empty here, since this is the no-error branch.
									// Whatever ReassignDCR appends or returns is not read
									// afterwards, so the task id is returned whether or not
									// reassignment worked.
									ReassignDCR(connRel, workflowURL, tenantId, environmentURL, strTaskID, user, sbError);
								}
							}

						}
					}

				}
			}

		} catch (Exception e) {
		}
		return strTaskID;

	}
	
	/**
	 * Posts {"action": action} to the task's _action endpoint and returns the parsed response. A
	 * non-empty sbError becomes a thrown Exception.
	 */
	public static JSONObject workflowSetActionOnTask(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskId, String action) throws JSONException, Exception {
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskId + "/_action";
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("action", action);
		String body = jsonBody.toString();

		StringBuilder sbError = new StringBuilder();

		Logger.debug("Request:");
		Logger.debug("URL:  " + strRequestUrl);
		Logger.debug(body);

		String output = "";
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);

		Logger.debug("Response:");
		Logger.debug(output);

		if (sbError.length() > 0) {
			String errorMessage = "RestServices.workflowSetActionOnTask Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		return new JSONObject(output);
	}
	
	/**
	 * Same request as the overload above. On failure it first records a "stageError" entry on
	 * dcrInfo when one is given. A failure while recording is only logged, so the Exception
	 * carrying the service error is thrown either way.
	 */
	public static JSONObject workflowSetActionOnTask(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskId, String action, Dcr dcrInfo) throws JSONException, Exception {
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskId + "/_action";
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("action", action);
		String body = jsonBody.toString();

		StringBuilder sbError = new StringBuilder();

		Logger.debug("Request:");
		Logger.debug("URL:  " + strRequestUrl);
		Logger.debug(body);

		String output = "";
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);

		Logger.debug("Response:");
		Logger.debug(output);

		if (sbError.length() > 0) {
			
			if (dcrInfo != null) {
				try {
					// The stored value is the timestamp text from RouterHelper, then ": ", then
					// the raw error text from sbError.
					String stageErrMsg = RouterHelper.GetCurrentDateTimeInStringFormat2() + ": " + sbError.toString();
					dcrInfo.extraInfoSetValue("stageError", stageErrMsg);
				}
				catch(Exception e) {
					Logger.error("Exception occured while trying to set stageError in Dcr's externalInfo: "+e.getMessage());
				}				
			}
			
			String errorMessage = "RestServices.workflowSetActionOnTask Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		return new JSONObject(output);
	}
	
    /**
     * Works only for DCRs whose externalInfo marks them as inserts. It reads the DCR and picks the
     * main entity, first from externalInfo and otherwise from the "changes" keys, then takes that
     * entity's crosswalk and posts it to entityUri. A failed crosswalk POST is only logged;
     * exceptions from reading or parsing the DCR propagate to the caller.
     */
    public static void workflowUpdateEntityCrosswalk(ReltioConnect connRel, String tenantId, String environmentURL, String dcrId, String entityUri) throws Exception {
        StringBuilder sbError = new StringBuilder();

        RequestLog log = new RequestLog();
        // getDCR does not throw on a request error, so the checks on the next line are what catch
        // a failed read.
        String strDCREntity = getDCR(connRel, connRel.getTenantUrl(), dcrId, log, sbError);
        if(strDCREntity != null && !strDCREntity.isEmpty() && sbError.length() == 0) {
            if(isCreateEntityDcr(strDCREntity)) {
                String dcrCrosswalk = null;
                
                String mainEntityUri = getDCRMainEntityFromExternalInfo(strDCREntity);
                if(mainEntityUri == null) {
                    // Get the main entity uri
                    mainEntityUri = getRelationsDCRCrosswalk(strDCREntity);
                    if(mainEntityUri != null) {
                        System.out.println("Main Entity: " + mainEntityUri);
                        dcrCrosswalk  = getDCRCrosswalk(strDCREntity, mainEntityUri);
                    }
                    else {
                        System.out.println("ERROR: Can't get the main entity URI");
                    }
                }
                else {
                    System.out.println("Main Entity: " + mainEntityUri);
                    dcrCrosswalk  = getDCRCrosswalk(strDCREntity, mainEntityUri);
                }

                // With no crosswalk the method returns early, so no request is sent to the entity.
                if(dcrCrosswalk == null) {
                    Logger.error("ERROR: No crosswalk found for DCR " + dcrId + ", no crosswalk update done..");
                    return;
                }

                JSONObject jObjCWalk = new JSONObject(dcrCrosswalk);
                
                if(!jObjCWalk.has("sourceTable")) {
                	System.out.println("Crosswalk does not contain sourceTable. adding..");
                	// If externalInfo has no DCR_Type, the value put is null, and org.json's put
                	// with a null value removes the key rather than adding one, so the crosswalk
                	// goes out without sourceTable.
                	jObjCWalk.put("sourceTable", getDCREntityType(strDCREntity));
                }
                
                dcrCrosswalk = jObjCWalk.toString();
                Logger.info("DCR Crosswalk: " + dcrCrosswalk);

                // For example, entityUri "entities/x1" yields tenantUrl +
                // "/entities/x1/crosswalks". The body wraps the single crosswalk in a JSON array.
                String strRequestUrl = connRel.getTenantUrl() + "/" + entityUri + "/crosswalks";
                String requestBody = "[" + dcrCrosswalk + "]";

                Logger.debug("body: " + requestBody);

                String output = "";
                // sbError is reused; it is known to be empty here because the outer condition
                // required it.
                output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", requestBody, sbError);

                Logger.debug("Response:");
                Logger.debug(output);

                if (sbError.length() > 0) {
                    Logger.error("ERROR: " + sbError.toString());
                } else {
                    Logger.info("Updated Crosswalk for entity " + entityUri);
                }
            }
            else {
                Logger.info("The DCR is not a CREATE dcr, no crosswalk update needed..");
            }
        }
        else {
            Logger.error("ERROR occurred getting DCR details from Reltio for dcrId: " + dcrId + "Error: " + sbError.toString());
        }        
    }

    /**
     * True only when externalInfo exists, has DCR_InsertUpdate, and that value is exactly "I". Any
     * other value, or a missing key, gives false.
     */
    private static boolean isCreateEntityDcr(String jsonStr) throws JSONException {
        JSONObject jObj = new JSONObject(jsonStr);

        boolean isCreateEntityDcr = false;


        if(jObj.has("externalInfo") && jObj.getJSONObject("externalInfo").has("DCR_InsertUpdate") && 
           jObj.getJSONObject("externalInfo").getString("DCR_InsertUpdate").equals("I")) {
            isCreateEntityDcr = true;
        }
        
        return isCreateEntityDcr;
    }
    
    /**
     * Returns externalInfo.DCR_Type, or null when either level is missing.
     */
    private static String getDCREntityType(String jsonStr) throws JSONException {
        JSONObject jObj = new JSONObject(jsonStr);

        if(jObj.has("externalInfo") && jObj.getJSONObject("externalInfo").has("DCR_Type")) {
            return jObj.getJSONObject("externalInfo").getString("DCR_Type");
        }
        
        return null;
    }
	
	/**
	 * The crosswalk update runs only after the action has succeeded, and only when entityUri is
	 * non-null. An exception from that update reaches the caller even though the task action has
	 * already been applied.
	 */
	public static JSONObject workflowSetActionOnTaskUpdateCrosswalk(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String dcrId, String taskId, String entityUri, String action, Dcr dcrInfo) throws JSONException, Exception {
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskId + "/_action";
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("action", action);
		String body = jsonBody.toString();

		StringBuilder sbError = new StringBuilder();

		Logger.debug("Request:");
		Logger.debug("URL:  " + strRequestUrl);
		Logger.debug(body);

		String output = "";
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);

		Logger.debug("Response:");
		Logger.debug(output);

		if (sbError.length() > 0) {
			
			if (dcrInfo != null) {
				try {
					String stageErrMsg = RouterHelper.GetCurrentDateTimeInStringFormat2() + ": " + sbError.toString();
					dcrInfo.extraInfoSetValue("stageError", stageErrMsg);
				}
				catch(Exception e) {
					Logger.error("Exception occured while trying to set stageError in Dcr's externalInfo: "+e.getMessage());
				}				
			}
			
			String errorMessage = "RestServices.workflowSetActionOnTask Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		
		if(entityUri != null) {
			workflowUpdateEntityCrosswalk(connRel, tenantId, environmentURL, dcrId, entityUri);
		}
		
		return new JSONObject(output);
	}

    /**
     * Returns null when there is no "changes" object or it has no keys. Which key counts as "last"
     * depends on the JSONObject's key iteration order, not on the order in the source text.
     */
    private static String getRelationsDCRCrosswalk(String dcrEntity) throws Exception {
        // Picks the first change key containing "relations"; otherwise the last key is returned
        String strMainRelationsUri = null;
        JSONObject jObjDCR = new JSONObject(dcrEntity);
        JSONObject jObjAttribute = new JSONObject();
        if (jObjDCR.has("changes")) {
            jObjAttribute = jObjDCR.getJSONObject("changes");
            Iterator<?> itr = jObjAttribute.keys();
            
            while (itr.hasNext()) {
                strMainRelationsUri = (String) itr.next();
                if(strMainRelationsUri.contains("relations")) {
                    break;
                }
            }
        }
        return strMainRelationsUri;        
    }

    /**
     * Scans the change list stored under entityUri, skipping IGNORE_ATTRIBUTE items and items
     * without a type. Each later match overwrites an earlier one. For example, [INSERT_ATTRIBUTE
     * with crosswalk A, CREATE_ENTITY whose newValue has crosswalks [B, C]] yields B. The result
     * is null when the key is missing, its value is not an array, or no crosswalk is found.
     */
    private static String getDCRCrosswalk(String dcrEntity, String entityUri) throws JSONException {
        String dcrCrosswalkString = null;
        JSONObject jObjDCR = new JSONObject(dcrEntity);
        JSONObject jObjAttribute = new JSONObject();
        if (jObjDCR.has("changes")) {
            jObjAttribute = jObjDCR.getJSONObject("changes");
            Iterator<?> itr = jObjAttribute.keys();
            
            while (itr.hasNext()) {
                String strEntityUri = (String) itr.next();
                if (strEntityUri.equals(entityUri) && jObjAttribute.get(strEntityUri) instanceof JSONArray) {
                    JSONArray jArrEntity = (JSONArray) jObjAttribute.get(strEntityUri);
                    JSONObject jObjCrosswalk = null;
                    for (int i = 0; i < jArrEntity.length(); i++) {
                        JSONObject jObjEntityChanges = jArrEntity.getJSONObject(i);
                        if (!jObjEntityChanges.has("type") || !jObjEntityChanges.get("type").equals("IGNORE_ATTRIBUTE")) {
                            if (jObjEntityChanges.has("type") && jObjEntityChanges.get("type").equals("INSERT_ATTRIBUTE")) {
                                if (jObjEntityChanges.has("crosswalk")) {
                                    jObjCrosswalk = (JSONObject) jObjEntityChanges.get("crosswalk");
                                }
                            }
                            else if(jObjEntityChanges.has("type") && 
                                    (jObjEntityChanges.get("type").equals("CREATE_ENTITY") || jObjEntityChanges.get("type").equals("CREATE_RELATIONSHIP")) &&
                                    jObjEntityChanges.has("newValue")) {
                                JSONObject jObj = jObjEntityChanges.getJSONObject("newValue");
                                if(jObj.has("crosswalks")) {
                                    JSONArray jArrCrosswalk = jObj.getJSONArray("crosswalks");
                                    // Only the first crosswalk in newValue is used; the others are
                                    // ignored.
                                    jObjCrosswalk = jArrCrosswalk.getJSONObject(0);
                                }
                            }
                        }
                    }
                    if (jObjCrosswalk != null) {
                        dcrCrosswalkString = jObjCrosswalk.toString();
                    }
                }
            }
        }
        return dcrCrosswalkString;
    }

    /**
     * Checks the externalInfo keys in priority order IND_ID, WKP_ID, ID and returns the first one
     * present, or null if none is.
     */
    private static String getDCRMainEntityFromExternalInfo(String dcrEntity) throws Exception {
        JSONObject jObjDCR = new JSONObject(dcrEntity);
        
        String mainEntityUri = null;
        
        if(jObjDCR.has("externalInfo")) {
            JSONObject dcrExtrInfoObj = (JSONObject)jObjDCR.get("externalInfo");
            
            if(dcrExtrInfoObj.has("IND_ID")) {
                mainEntityUri = dcrExtrInfoObj.getString("IND_ID");
            }
            else if(dcrExtrInfoObj.has("WKP_ID")) {
                mainEntityUri = dcrExtrInfoObj.getString("WKP_ID");
            }
            else if(dcrExtrInfoObj.has("ID")) {
                mainEntityUri = dcrExtrInfoObj.getString("ID");
            }
        }
        
        return mainEntityUri;
    }
    
    /**
     * Before posting the action, it writes stage, the DCRStatus derived from stage, and a Vendor
     * when one is given into the DCR's external info through RouterHelper. Errors from that write
     * land in sbError1, which is never read, so the action is sent regardless. If the action then
     * fails, the new stage stays written and a stageError is added. dcrExternalInfo is
     * dereferenced without a null check on that failure path.
     */
    public static JSONObject workflowSetRouteActionOnTask(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskId, String action, Dcr dcrExternalInfo, String strStage, String strVendor) throws JSONException, Exception {
    	
    	Map<String, String> extraInfoMap = new HashMap<String, String>();    	
    	extraInfoMap.put("stage", strStage);
    	extraInfoMap.put("DCRStatus", ChangeRequestLogEntity.DcrStatus.getDcrStatus(strStage));
		RequestLog log = new RequestLog();
		StringBuilder sbError1 = new StringBuilder();
		// An empty or null vendor is left out of the map, so no Vendor value is written.
		if(strVendor != null && strVendor.length() > 0)
			extraInfoMap.put("Vendor", strVendor);
		
		RouterHelper.appendDCRExternalInfo(dcrExternalInfo, extraInfoMap, log, sbError1);		
		
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskId + "/_action";
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("action", action);
		String body = jsonBody.toString();
		StringBuilder sbError = new StringBuilder();
		Logger.info("Request:");
		Logger.info("URL:  " + strRequestUrl);
		Logger.info(body);
		String output = "";
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);
		Logger.info("Response:");
		Logger.info(output);
		if (sbError.length() > 0) {
			// Unlike workflowSetActionOnTask, stageError gets a fixed message here; the service's
			// error text travels only in the thrown Exception.
			dcrExternalInfo.extraInfoSetValue("stageError", RouterHelper.GetCurrentDateTimeInStringFormat2() + ": " + "ERROR: DCR update task action failed");
			String errorMessage = "Get Tasks Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		return new JSONObject(output);
	}
    
    /**
     * Sets stage, DCRStatus and the optional Vendor one by one on the Dcr through
     * extraInfoSetValue instead of a single RouterHelper append. The action request and failure
     * handling match workflowSetRouteActionOnTask.
     */
    public static JSONObject workflowSetRouteActionOnTaskOLD(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskId, String action, Dcr dcrExternalInfo, String strStage, String strVendor) throws JSONException, Exception {
		dcrExternalInfo.extraInfoSetValue("stage", strStage);
		dcrExternalInfo.extraInfoSetValue("DCRStatus", ChangeRequestLogEntity.DcrStatus.getDcrStatus(strStage));
		if(strVendor != null && strVendor.length() > 0)
			dcrExternalInfo.extraInfoSetValue("Vendor", strVendor);
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskId + "/_action";
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("action", action);
		String body = jsonBody.toString();
		StringBuilder sbError = new StringBuilder();
		Logger.info("Request:");
		Logger.info("URL:  " + strRequestUrl);
		Logger.info(body);
		String output = "";
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);
		Logger.info("Response:");
		Logger.info(output);
		if (sbError.length() > 0) {
			dcrExternalInfo.extraInfoSetValue("stageError", RouterHelper.GetCurrentDateTimeInStringFormat2() + ": " + "ERROR: DCR update task action failed");
			String errorMessage = "Get Tasks Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		return new JSONObject(output);
	}

    /**
     * An empty response returns null before sbError is examined. A non-empty response is parsed
     * first, so a non-JSON body throws JSONException, and only a parseable one reaches the sbError
     * check.
     */
    public static JSONObject dcrGetAdditionalInfo(ReltioConnect connRel, String tenantUrl, String dcr, RequestLog log, StringBuilder sbError) throws Exception {
    	String strRequestUrl = tenantUrl + "/changeRequests/" + dcr+"/_externalInfo";
    	
    	String strOutput  = "";
 		strOutput = connRel.SendRequest(log, strRequestUrl, "GET", "", sbError);
		
 		System.out.println("dcrAddAdditionalInfo Response:  "+strOutput);
 		if (strOutput.isEmpty()) {
 			return null;
 		}
 		System.out.println("converting to Response:  ");
 		JSONObject addlInfo = new JSONObject(strOutput);
 		System.out.println("dcrAddAdditionalInfo Response:  "+addlInfo.toString());
 		
		if(sbError.length() > 0){		
			throw new Exception("Error Add Additional Info to DCR:  "+sbError.toString());
		}	

		return addlInfo;    	
    }
    
    /**
     * The URL has the form tenantUrl/changeRequests/{dcrId}/changes/{entityUri}. sbError comes
     * from the caller and must be empty on entry, since any earlier content makes this check
     * throw.
     */
    public static String dcrGetEntity(ReltioConnect connRel, String tenantUrl, String dcrId, String entityUri, RequestLog log, StringBuilder sbError) throws Exception {
    	String strRequestUrl = tenantUrl + "/changeRequests/" + dcrId+"/changes/"+entityUri;
    	
    	String strOutput  = "";
 		strOutput = connRel.SendRequest(log, strRequestUrl, "GET", "", sbError);
		
		if(sbError.length() > 0){		
			throw new Exception("Error Get DCR :  "+sbError.toString());
		}	

		return strOutput;    	
    }

    /**
     * Does no error check of its own; the caller must inspect sbError, as
     * workflowUpdateEntityCrosswalk does.
     */
    public static String getDCR(ReltioConnect connRel, String tenantUrl, String dcrId, RequestLog log, StringBuilder sbError) throws Exception {
        String strRequestUrl = tenantUrl + "/changeRequests/" + dcrId;
        
        String strOutput  = "";
        strOutput = connRel.SendRequest(log, strRequestUrl, "GET", "", sbError);
        
        return strOutput;         
    }

    /**
     * Returns the raw external-info text, and throws when sbError is non-empty, including content
     * it held on entry.
     */
    public static String dcrGetExternalInfo(ReltioConnect connRel, String tenantUrl, String dcrId, RequestLog log, StringBuilder sbError) throws Exception {
    	String strRequestUrl = tenantUrl + "/changeRequests/" + dcrId+"/_externalInfo";
    	
    	String strOutput  = "";
 		strOutput = connRel.SendRequest(log, strRequestUrl, "GET", "", sbError);
		
		if(sbError.length() > 0){		
			throw new Exception("Error Get DCR External Info:  "+sbError.toString());
		}	

		return strOutput;    	
    }
    
    /**
     * Posts the caller's body unchanged and discards the response. The only outcome signal is the
     * Exception raised from sbError.
     */
    public static void dcrSetExternalInfo(ReltioConnect connRel, String tenantUrl, String dcrId, String body,  RequestLog log, StringBuilder sbError) throws Exception {
    	String strRequestUrl = tenantUrl + "/changeRequests/" + dcrId+"/_externalInfo";

 		connRel.SendRequest(log, strRequestUrl, "POST", body, sbError);
		
 		if(sbError.length() > 0){		
			throw new Exception("Error Set DCR External Info:  "+sbError.toString());
		}	
    }    

    /**
     * With a dcr, the URL gets "/_withChangeRequests?changeRequestIds=" + dcr +
     * "&ignoreConflicts=true", plus "&options=ovOnly" when requested. Without a dcr, ovOnly adds
     * "?options=ovOnly". The output is returned even on error, so callers must check sbError
     * themselves.
     */
    public static String getEntityWithChangeRequests(ReltioConnect connRel, String tenantUrl, String entityId, String dcr, boolean optOVonly, StringBuilder sbError) throws JSONException, Exception {
        
        String strRequestUrl = tenantUrl + "/" + entityId;
        
        if(dcr != null) {
        	strRequestUrl += "/_withChangeRequests?changeRequestIds=" + dcr + "&ignoreConflicts=true";
        	if (optOVonly) {
        		strRequestUrl +=  "&options=ovOnly";
        	}
        } else if (optOVonly) {
        	strRequestUrl += "?options=ovOnly";
        }
        
        
        String output = "";
        output = connRel.SendRequest(strRequestUrl, "GET", "", sbError);
  
        if(sbError.length() > 0) {
            new StringBuilder("getEntity error: ").append(sbError.toString());
        }
        
        return output;
  
    }

    
    /**
     * Defaults optOVonly to true.
     */
    public static String getEntityWithChangeRequests(ReltioConnect connRel, String tenantUrl, String entityId, String dcr, StringBuilder sbError) throws JSONException, Exception {
    	return getEntityWithChangeRequests(connRel, tenantUrl, entityId, dcr, true, sbError);
   }

    /**
     * PUTs {"assignee": user} to the task. A null user sends an empty body. The raw output is
     * returned and errors stay in sbError for the caller to check.
     */
    public static String ReassignDCR(ReltioConnect connRel, String workflowURL, String tenantId, String environmentURL,
			String taskID, String user, StringBuilder sbError) throws JSONException, Exception {
    	String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskID;
        String body = "";
        if (user != null) {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("assignee", user);
            body = jsonBody.toString();
        }
        String output = "";
        output = connRel.SendRequestWF(strRequestUrl, environmentURL, "PUT", body, sbError);
        return output;

    }
    /**
     * Same PUT as workflowUpdateTaskAddComment with the comment under processInstanceComment. This
     * version returns the raw output and leaves errors in sbError instead of throwing. A null
     * Comment sends an empty body.
     */
    public static String AddCommentInDCR(ReltioConnect connRel, String workflowURL, String tenantId, String environmentURL,
			String taskID, String Comment, StringBuilder sbError) throws JSONException, Exception {
    	String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskID;
        String body = "";
        if (Comment != null) {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("processInstanceComment", Comment);
            body = jsonBody.toString();
        }
        String output = "";
        output = connRel.SendRequestWF(strRequestUrl, environmentURL, "PUT", body, sbError);
        return output;

    }
    
	/**
	 * Asks the /assignee endpoint about a single task by sending {"tasks":[taskId]}. It throws
	 * when sbError is non-empty and otherwise returns the parsed response.
	 */
	public static JSONObject getPossibleAssigneesForTask(ReltioConnect connRel, String tenantId, String workflowURL,
			String environmentURL, String taskId) throws JSONException, Exception {
		
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/assignee";
		
		JSONObject jsonBody = new JSONObject();
		
		
		JSONArray jaTasks = new JSONArray();
		jaTasks.put(taskId);
		jsonBody.put("tasks", jaTasks);
		
		String body = jsonBody.toString();

		StringBuilder sbError = new StringBuilder();

		Logger.debug("Reqeust:");
		Logger.debug("URL:  " + strRequestUrl);
		Logger.debug(body);
		String output = "";
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);
		Logger.debug("Response:");
		Logger.debug(output);
		if (sbError.length() > 0) {
			String errorMessage = "Get Possible assignees for task Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		return new JSONObject(output);

	}


}
