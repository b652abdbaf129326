/*
 * Builds, creates and routes data change requests (DCRs) against a tenant REST API, with every
 * method static and no shared state. dcrCreateUpdateMessage turns a list of change descriptors
 * into the JSON array body of an entity update. dcrCreateEmpty, dcrAddEntity and dcrUpdateEntity
 * post to the changeRequests, entities and _update endpoints through ReltioConnect, with request
 * errors reported through a StringBuilder whose length the caller checks. getSplitConfiguration
 * picks one split configuration by testing its Check-Condition entries against entity JSON and
 * external info. The config parsers turn "key->value|..." strings or JSON objects into the maps
 * and lists that getParentDCRStatus reads.
 */
package brivibex.dcr.split;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.config.Compare;
import brivibex.config.Logger;
import brivibex.dcr.RestServices;
import brivibex.dcr.RouterHelper;
import brivibex.dcr.Task;
import brivibex.dcr.Workflow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplitHelper {

	/**
	 * Generate the body of the change request message to update an entity
	 * 
	 * @param connRel
	 * @param tenantUrl
	 * @param dcrId
	 * @param entityUriToUpdate
	 * @param changes
	 *            a list of DCR changes
	 * @return the body for the DCR or an empty string if no changes were identified
	 */
	public static String dcrCreateUpdateMessage(ReltioConnect connRel, String tenantUrl, String dcrId,
			String entityUriToUpdate, List<JSONObject> changes) throws Exception {
		// Collects one JSON object per recognised change; unrecognised types are logged and
		// skipped, so the array can end up empty.
		JSONArray jsBody = new JSONArray();

		for (JSONObject c : changes) {
			// attributePath is read leniently here only for logging; the attribute cases below use
			// getString, which throws JSONException when it is absent.
			String attribPath = (c.has("attributePath")) ? c.getString("attributePath") : "";

			Logger.info("	" + c.getString("type") + ":  " + attribPath);

			switch (c.getString("type")) {
			/*
			 * { "type": "UPDATE_END_DATE", "id": "d846f059-62ed-4029-abdf-
			 * 0ce497669fdb", "newValue": 1556021700000 }
			 */
			case "UPDATE_END_DATE":

				// End-date changes are passed through with only id, type and newValue; no
				// attribute URI is built for them.
				JSONObject dcr = new JSONObject();
				dcr.put("id", c.getString("id"));
				dcr.put("type", c.getString("type"));
				dcr.put("newValue", c.get("newValue"));
				jsBody.put(dcr);

				break;
			case "UPDATE_ATTRIBUTE":
			case "INSERT_ATTRIBUTE":
			case "DELETE_ATTRIBUTE":

				// The URI joins the entity URI and attribute path, e.g. "entities/1" and "Name"
				// give "entities/1/attributes/Name".
				dcr = new JSONObject();
				dcr.put("type", c.getString("type"));
				dcr.put("uri", entityUriToUpdate + "/attributes/" + c.getString("attributePath"));

				// The crosswalk is only considered when present, and copyXwalk may still drop it
				// depending on its type.
				if (c.has("crosswalk")) {
					copyXwalk(c, dcr);
				}
				// DELETE_ATTRIBUTE skips this block, so a delete entry carries only type, uri and
				// possibly a crosswalk.
				if (c.getString("type").equalsIgnoreCase("INSERT_ATTRIBUTE")
						|| c.getString("type").equalsIgnoreCase("UPDATE_ATTRIBUTE")) {

					// newValue is always wrapped in a one-element array, e.g. "x" becomes ["x"].
					JSONArray arrNewValues = new JSONArray();
					arrNewValues.put(c.get("newValue"));

					dcr.put("newValue", arrNewValues);
					// attributeType is required for inserts and updates; getString throws if it is
					// missing, which aborts the whole message.
					String attributeType = c.getString("attributeType");
					dcr.put("attributeType", attributeType);

					String attributePath = c.getString("attributePath");
					dcr.put("attributePath", attributePath);

					// Reference fields are optional and copied only when the change has them.
					if (c.has("refAttributeType")) {
						String refAttributeType = c.getString("refAttributeType");
						dcr.put("refAttributeType", refAttributeType);
					}
					if (c.has("refObjectURI")) {
						String refObjectURI = c.getString("refObjectURI");
						dcr.put("refObjectURI", refObjectURI);
					}
				}

				jsBody.put(dcr);

				break;

			case "IGNORE_ATTRIBUTE":
				// An ignore entry sets newValue to {"value":true} on the attribute URI and carries
				// no crosswalk or attribute type.
				JSONObject innerDcr = new JSONObject();
				innerDcr.put("type", c.getString("type"));
				innerDcr.put("uri", entityUriToUpdate + "/attributes/" + c.getString("attributePath"));
				JSONObject valueTrue = new JSONObject();
				valueTrue.put("value", true);
				innerDcr.put("newValue", valueTrue);
				jsBody.put(innerDcr);

				break;
			default:
				// Unknown types add nothing to the body; processing continues with the next
				// change.
				Logger.error("Unsupported type found in DCR");
			}
		}

		// Returns an empty string rather than "[]" when no entry was produced, so callers can test
		// the length to skip an update.
		String body = (jsBody.length() > 0) ? jsBody.toString() : "";
		return body;

	}

	/**
	 * If the crosswalk type is NOT reltio then copy the crosswalk
	 * 
	 * @param parentChange
	 * @param newAttribChange
	 */
	private static void copyXwalk(JSONObject parentChange, JSONObject newAttribChange) throws Exception {

		// Throws JSONException if the change's crosswalk is not an object or has no type.
		String xwalkType = parentChange.getJSONObject("crosswalk").getString("type");
		// Types ending in the tested suffix, in any letter case, are not copied, so that attribute
		// change carries no crosswalk; any other crosswalk object is put as the same instance.
		if (!xwalkType.toLowerCase().endsWith("reltio")) {
			newAttribChange.put("crosswalk", parentChange.getJSONObject("crosswalk"));			
		}

	}

	/**
	 * Updates the external info of the DCR
	 * 
	 * @param connRel
	 * @param tenantUrl
	 * @param parentDcrId
	 * @param newAttribName
	 * @param newAttribute
	 * @throws Exception
	 */
	public static void setDcrExtraInfoSafe(ReltioConnect connRel, String tenantUrl, String parentDcrId, String newAttribName,
			JSONObject newAttribute) throws Exception {

		// One request log and one error buffer are shared by the read and the write of the
		// external info.
		StringBuilder sbError = new StringBuilder();
		RequestLog log = new RequestLog();
		// Get the parent DCR's external info
		String parentDcrExternalInfo = RestServices.dcrGetExternalInfo(connRel, tenantUrl, parentDcrId, log, sbError);

		// Starts from an empty object when no external info comes back, so the new attribute then
		// becomes the only key.
		JSONObject joParentDcrExternalInfo = new JSONObject();
		if (parentDcrExternalInfo.length() > 0) {
			joParentDcrExternalInfo = new JSONObject(parentDcrExternalInfo);
		}

		// put replaces any existing value under newAttribName while all other keys of the external
		// info are kept.
		joParentDcrExternalInfo.put(newAttribName, newAttribute);

		String newExtraInfo = joParentDcrExternalInfo.toString();
		// set the updated external info on the parent DCR
		RestServices.dcrSetExternalInfo(connRel, tenantUrl, parentDcrId, newExtraInfo, log, sbError);
	}

	/**
	 * Returns the second element (index 1) of the task's dcrEntity array as JSON text; any
	 * failure, such as a shorter array, is logged and yields "".
	 */
	public static String getExtraInfoFromTask(Task t) {
		String extraInfo = "";
		try {
			JSONObject joExtraInfo = t.dcrEntity.getJSONObject(1);
			extraInfo = joExtraInfo.toString();
		} catch (Exception ex) {
			Logger.error("getExtraInfoFromTaks failed: " + ex.getMessage());
		}
		return extraInfo;
	}

	/**
	 * Starts a review workflow for the given object URIs and returns the new process instance id,
	 * throwing on any request error.
	 */
	public static String StartDcrProcess(ReltioConnect conn, String strWorkflowUrl, String strEnvironmentUrl,
			String strTenantUrl, JSONArray objectURIs, RequestLog log) throws Exception {

		// POST: {workflowUrl}/workflow/{tenant}/processInstances
		String strStartProcessRequestUrl = strWorkflowUrl + "/workflow/" + strTenantUrl.split("/api/")[1]
				+ "/processInstances";

		// JSON Object with process type and object URIs
		JSONObject body = new JSONObject();
		// The process type is fixed; only the object URIs vary per call.
		body.put("processType", "dataChangeRequestReview");
		body.put("objectURIs", objectURIs);
		String strBody = body.toString();

		Logger.info("Starting DCR Process ....");
		Logger.debug("URL:  " + strStartProcessRequestUrl);
		Logger.debug("Body:  " + strBody);

		StringBuilder sbRequestError = new StringBuilder();
		// The workflow call takes the environment URL as well, and reports failures through
		// sbRequestError instead of throwing.
		String response = conn.SendRequestWF(log, strStartProcessRequestUrl, strEnvironmentUrl, "POST", strBody,
				sbRequestError);
		String processInstanceId = null;
		// An empty error buffer means success; the response must then hold processInstanceId or
		// getString throws, so a normal return is never null.
		if (sbRequestError.length() == 0) {
			JSONObject joResponse = new JSONObject(response);
			processInstanceId = joResponse.getString("processInstanceId");
		} else {
			Logger.error("Error - StartDcrProcess  " + sbRequestError.toString());
			// Logs and rethrows the collected error text so callers cannot miss a failed start.
			throw new Exception("Error - StartDcrProcess  " + sbRequestError.toString());
		}

		return processInstanceId;

	}

	/**
	 * Scans the tasks in a queue for one belonging to the given process instance and returns it as
	 * JSON text.
	 */
	@SuppressWarnings({ "unused", "static-access" })
	private static String getTaskByProcessInstanceId(Workflow wflow, String processIntanceId, String queueName)
			throws Exception {

		String sReturnTask = null;

		JSONObject obj = wflow.getTasks(queueName);
		// get JSONArray (data)
		int size = obj.getInt("size");
		// The data array is only read when size is positive; with size 0 the method returns null.
		if (size > 0) {
			JSONArray arr = obj.getJSONArray("data");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject task = arr.getJSONObject(i);
				// Get the ProcessInstanceId from Task
				String processInstanceIdTemp = task.getString("processInstanceId");
				// There is no break, so when several tasks match, the last one in the array is
				// returned.
				if (processInstanceIdTemp.equals(processIntanceId)) {
					// task object
					sReturnTask = task.toString();
				}
			}
		}
		// Return null if nothing is found
		return sReturnTask;
	}

	/**
	 * Posts the update body to the entity inside the given change request; unlike dcrCreateEmpty
	 * and dcrAddEntity it returns null on error instead of throwing.
	 */
	static String dcrUpdateEntity(ReltioConnect connRel, String tenantUrl, String dcrId, String entityUriToUpdate,
			String body) {
		// E.g. tenant "T", entity "entities/1" and DCR "D" give
		// "T/entities/1/_update?changeRequestId=D".
		String strRequestUrl = tenantUrl + "/" + entityUriToUpdate + "/_update?changeRequestId=" + dcrId;
		Logger.debug("URL:  " + strRequestUrl);
		Logger.debug("Body:  " + body);

		RequestLog log = new RequestLog();
		StringBuilder sbError = new StringBuilder();
		String strDcr = connRel.SendRequest(log, strRequestUrl, "POST", body, sbError);
		if (sbError.length() == 0) {
			Logger.debug("Response (DCR):");
			Logger.debug(strDcr);
		} else {
			Logger.error("Error - dcrCreateEntityUpdate  " + sbError.toString());
			// A null result is the only failure signal callers get from this method.
			strDcr = null;
		}

		return strDcr;
	}

	/**
	 * Creates an empty change request and returns its id, throwing if the request fails or the
	 * returned URI has no slash.
	 */
	static String dcrCreateEmpty(ReltioConnect connRel, String strTenantUrl) throws Exception {
		RequestLog log = new RequestLog();
		StringBuilder sbError = new StringBuilder();

		String strRequestUrl = strTenantUrl + "/changeRequests";
		String strOutput = connRel.SendRequest(log, strRequestUrl, "POST", "", sbError);

		if (sbError.length() > 0) {
			throw new Exception("Error Create Empty DCR:  " + sbError.toString());
		} else {
			JSONObject obj = new JSONObject(strOutput);

			// The id is the text after the first slash, e.g. "changeRequests/ABC" gives "ABC".
			String dcrURI = obj.getString("uri");
			int index = dcrURI.indexOf("/");
			if (index == -1) {
				throw new Exception("Error Create Empty DCR:  Bad return code");
			} else {
				// return the id
				String dcr = dcrURI.substring(index + 1);
				return dcr;
			}
		}

	}

	/**
	 * Add an entity to the DCR with the payload specified by body
	 * 
	 * @param connRel
	 * @param strTenantUrl
	 * @param dcrID
	 * @param body
	 * @throws Exception
	 */
	static String dcrAddEntity(ReltioConnect connRel, String strTenantUrl, String dcrID, String body) throws Exception {
		// E.g. tenant "T" and DCR "D" give "T/entities?changeRequestId=D".
		String strRequestUrl = strTenantUrl + "/entities?changeRequestId=" + dcrID;
		StringBuilder sbError = new StringBuilder();
		RequestLog log = new RequestLog();

		Logger.debug("POST - URL:  " + strRequestUrl);
		Logger.debug("Body");
		Logger.debug(body);

		String strOutput = connRel.SendRequest(log, strRequestUrl, "POST", body, sbError);

		// Any request error throws, so the response is returned only on success.
		if (sbError.length() > 0) {
			throw new Exception("Error Add Entity to DCR:  " + sbError.toString());
		}

		Logger.debug("Response");
		Logger.debug(strOutput);
		return strOutput;

	}

	/**
	 * Parses "a->b|c->d" into {a=b, c=d}; a later duplicate key overwrites an earlier one, and any
	 * pieces after a second "->" are dropped.
	 */
	public static Map<String, String> getConfigMap(String configStr) {
		Map<String, String> configMap = new HashMap<String, String>();
		String[] token = configStr.split("\\|");
		for (String config : token) {
			String[] tokenlvl2 = config.split("\\->");
			System.out.println("tokens lvl2 ..." + tokenlvl2.toString());
			// A segment without "->" has only one token, so reading tokenlvl2[1] throws
			// ArrayIndexOutOfBoundsException.
			configMap.put(tokenlvl2[0], tokenlvl2[1]);
		}
		return configMap;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> getConfigMap(JSONObject pqPrimaryConfig) throws JSONException {
		Map<String, String> configMap = new HashMap<String, String>();

		Iterator<?> itr = pqPrimaryConfig.keys();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			configMap.put(key, pqPrimaryConfig.getString(key));
		}

		return configMap;
	}

	/**
	 * Splits on "|" without trimming, e.g. "a|b" gives [a, b]; an empty string gives a single
	 * empty entry.
	 */
	public static List<String> getConfigLst(String configStr) {
		List<String> configLst = new ArrayList<String>();
		String[] token = configStr.split("\\|");
		for (String config : token) {
			configLst.add(config);
		}
		return configLst;
	}

	@SuppressWarnings("unchecked")
	public static List<String> getConfigLst(JSONObject jsonConfigObj) throws JSONException {

		List<String> configLst = null;

		Iterator<?> itr = jsonConfigObj.keys();
		while (itr.hasNext()) {
			String configKey = (String) itr.next();
			String configValue = jsonConfigObj.getString(configKey);
			// Keys whose value is blank are skipped entirely and add no items.
			if (configValue != null && configValue.trim().length() > 0) {
				if (configLst == null) {
					configLst = new ArrayList<String>();
				}
				// Pieces are trimmed but empty ones are kept, e.g. "a,,b" yields "k->a", "k->" and
				// "k->b".
				String token[] = configValue.split("\\,");

				for (String val : token) {
					String configItem = configKey + "->" + val.trim();
					configLst.add(configItem);
				}
			}
		}

		return configLst;
	}

	/**
	 * Map keys are colon-separated status lists such as "OPEN:CLOSED"; the value of a matching key
	 * is returned, or null if none matches.
	 */
	public static String getParentDCRStatus(Map<String, String> configMap, List<String> dcrStatusLst) {
		String parentDCRStatus = null;
		for (Map.Entry<String, String> entry : configMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			String token[] = key.split(":");
			// The key must have as many statuses as the list before its elements are compared.
			if (token.length == dcrStatusLst.size()) {
				if (mapNListValuesMatch(token, dcrStatusLst)) {
					// No break, so if several keys match, the one iterated last wins, and HashMap
					// iteration order is unspecified.
					parentDCRStatus = value;
				}
			}
		}
		return parentDCRStatus;
	}

	/**
	 * Counts every case-insensitive equal pair and matches when the count equals the array length,
	 * e.g. array [A, A] with list [A, X]: A pairs twice, X never, so 2 == 2 gives true.
	 */
	private static boolean mapNListValuesMatch(String[] statusArr, List<String> statusValLst) {
		boolean matched = false;
		int matchCount = 0;
		for (String status : statusValLst) {
			for (int i = 0; i < statusArr.length; i++) {
				if (status.equalsIgnoreCase(statusArr[i])) {
					matchCount++;
				}
			}
		}
		if (matchCount == statusArr.length) {
			matched = true;
		} else {
			matched = false;
		}

		return matched;

	}

	/**
	 * Returns the first entry whose Check-Conditions all hold; entries without conditions are kept
	 * as a fallback while the loop continues, and null comes back when nothing qualifies.
	 */
	public static JSONObject getSplitConfiguration(JSONArray arrSplitConfig, JSONObject entityAddInfo,
			JSONObject entityJson) throws JSONException {

		JSONObject splitConfigJObj = null;
		
		RouterHelper routerHelper = new RouterHelper();

		// A single unconditioned entry is returned at once without any evaluation.
		if ((arrSplitConfig.length() == 1) && (arrSplitConfig.getJSONObject(0).has("Check-Condition") == false)) {
			splitConfigJObj = arrSplitConfig.getJSONObject(0);
		} else {
			for (int i = 0; i < arrSplitConfig.length(); i++) {
				JSONObject jsonConfig = arrSplitConfig.getJSONObject(i);

				if (jsonConfig != null) {
					Logger.info("Current Config Used:" + jsonConfig.toString());
					if (jsonConfig.has("Check-Condition") == true) {
						JSONArray checkConditions = jsonConfig.getJSONArray("Check-Condition");
						Logger.debug("INFO: Checking the Check-Condition: " + checkConditions);
						Boolean bMatchedValue = false;
						Map<String, String> map = new HashMap<String, String>();

						Boolean bConditionMatched = false;
						// Conditions are ANDed: the loop stops at the first failing one.
						for (int nCheckIdx = 0; nCheckIdx < checkConditions.length(); nCheckIdx++) {
							JSONObject checkCondition = checkConditions.getJSONObject(nCheckIdx);
							String nodePath = checkCondition.getString("nodePath");
							String nodeValueField = checkCondition.getString("nodeValueField");
							JSONArray matchValueArray = checkCondition.getJSONArray("matchValue");
							// Default is simple value compare. nodeArr is JSONArray for queryJSONObject
							// method Compare.queryJSONObject
							boolean bMatchRegularExp = ((checkCondition.has("matchRegularExp"))
									&& (checkCondition.getBoolean("matchRegularExp") == true)) ? true : false;

							String value = null;
							JSONArray nodeArr = null;
							// Three path forms: "externalInfo.json.X" queries X in the external
							// info, "externalInfo.Y" reads a direct key Y of it, and any other
							// path queries the entity JSON.
							if (nodePath.startsWith("externalInfo.json.")) {
								// Check-Condition for external info, match where the path starts with
								// externalInfo.json. Then query that path from the entity
								// strip off externalInfo.json. from the beginning

								String strExtInfoPath = nodePath.replace("externalInfo.json.", "");

								nodeArr = Compare.queryJSONObject(entityAddInfo, strExtInfoPath);
							} else if (nodePath.startsWith("externalInfo")
									&& entityAddInfo.has(nodePath.split("\\.")[1])) {
								// check for custom json type property for external info
								// as such, treat as regular json attribute (no role key)
								// assuming it is always index 0
								nodeArr = Compare.queryJSONObject(entityAddInfo, nodePath.split("\\.")[1]);
								// The first result is replaced by an object holding its text under
								// "value", so a condition with nodeValueField "value" can read it.
								JSONObject nodeArrValue = new JSONObject();
								nodeArrValue.put("value", nodeArr.get(0).toString());
								nodeArr.put(0, nodeArrValue);

							} else {
								// The entityJson here is full entity that is currently being checked for match
								// from the PQ.
								nodeArr = Compare.queryJSONObject(entityJson, nodePath);
								if (nodeArr != null) {
									Logger.debug("Value in nodeArr: " + nodeArr.toString());
								}
							}

							if (nodeArr != null) {
								// "<count>" collapses the results to their number as text, e.g.
								// three values give [{"<count>":"3"}].
								if ("<count>".equals(nodeValueField)) {
									JSONObject nodeArrValue = new JSONObject();
									nodeArrValue.put("<count>", Integer.toString(nodeArr.length()));
									nodeArr = new JSONArray();
									nodeArr.put(0, nodeArrValue);
								} else if (nodeValueField.equals("String")) {
									JSONObject nodeArrValue = new JSONObject();
									nodeArrValue.put(nodeValueField, nodeArr.get(0));
									nodeArr = new JSONArray();
									nodeArr.put(0, nodeArrValue);
								} else if (nodeValueField.equals("Array")) {
									JSONArray nodeArrNew = new JSONArray();
									for (int k = 0; k < nodeArr.length(); k++) {
										JSONObject nodeArrValue = new JSONObject();
										String strNodeVal = nodeArr.get(k).toString();

										nodeArrValue.put("String", strNodeVal);
										nodeArrNew.put(nodeArrValue);
									}
									nodeArr = nodeArrNew;
									nodeValueField = "String"; // swap the nodeValueField here since the arry was
																// now parsed
																// out
								}

								// loop through the matchValue candidates for a match
								bMatchedValue = false;

								for (int j = 0; j < matchValueArray.length(); j++) {
									String strMatchValue = matchValueArray.getString(j);

									// Placeholders "{key}" in a match value are replaced from map
									// before comparing.
									if (strMatchValue.contains("{")) {
										for (String key : map.keySet()) {
											String replaceString = "{" + key + "}";
											strMatchValue = strMatchValue.replace(replaceString, map.get(key));
										}
									}

									Boolean hasDCR = false;
									//do two iterations in the array
									for(int nDcrCheckFirstLoop = 0; nDcrCheckFirstLoop<2;nDcrCheckFirstLoop++) {
										if(hasDCR == true && bMatchedValue == true)
											break;
										// loop through all of the values for the node (attribute) to see if any match
										// a value in matchValueArray
										for (int nEntValArrIdx = 0; nEntValArrIdx < nodeArr.length(); nEntValArrIdx++) {
											
											// Every result must be a JSON object here;
											// getJSONObject throws otherwise.
											JSONObject node = nodeArr.getJSONObject(nEntValArrIdx);
		
											// A node without the field is compared as an empty
											// string.
											if (node.has(nodeValueField)) {
												if (node.get(nodeValueField).getClass().getName()
														.equals("java.lang.String")) {
													value = node.getString(nodeValueField);
												} else { // try to convert whatever it is to a string fore easy access.
													// perhaps a countryCodeIso2 could be passed for matchValue as just a value ie "US"
													value = node.get(nodeValueField).toString(); // this will weard or blow up on some
																					// types.. but will convert objects
																					// to a JsonSource typically.
												}
											} else {
												value = "";
											}
		
											if(nDcrCheckFirstLoop == 0) {
												//check for dcr=True node at the first loop 
												if((node.has("dcr") == true) && 
														(node.getBoolean("dcr") == true)) {
													hasDCR = true;
													bMatchedValue = routerHelper.matchRouteValue(node, nodeValueField, bMatchRegularExp, value,
															strMatchValue);
													if (bMatchedValue) {
														break;
													}
												}
											}
											else { // this is for second loop
												bMatchedValue = routerHelper.matchRouteValue(node, nodeValueField, bMatchRegularExp, value,
														strMatchValue);
												if (bMatchedValue) {
													break;
												}
											}
										}
									}
									
									if (bMatchedValue) {
										break;
									}
								}
								// The condition holds when any match value matched any node.
								bConditionMatched = bMatchedValue;
							} else {
								Logger.debug("		Node not found:  " + nodePath);
								bConditionMatched = false;
							}

							// Does the condition match for every configured "Check-Condition"
							if (!bConditionMatched) {
								break;
							}
						} // end for (int nCheckIdx = 0; nCheckIdx < checkConditions.length(); nCheckIdx++) {

						// An empty Check-Condition array leaves bConditionMatched false, so such
						// an entry is never selected.
						if (bConditionMatched) {

							splitConfigJObj = jsonConfig;
							break;
						}
					} else {						
						// An unconditioned entry is remembered without breaking, so a later
						// unconditioned entry replaces it and a later matching entry overrides it.
						splitConfigJObj = jsonConfig;
					}	
				}				
			}
		}

		return splitConfigJObj;
	}
	
	/**
	 * An object string becomes a one-element array, an array string is parsed, and anything else
	 * yields null; the object form is tried first.
	 */
	public static JSONArray toJSONArray(String jsonString) throws JSONException {
		JSONArray jsonArr = null;
		if (isJsonObject(jsonString)) {
			Logger.info("INFO: Valid JSONObjtect type");
			jsonArr = jObjectToJArr(new JSONObject(jsonString));
		} else if (isJsonArray(jsonString)) {
			Logger.info("INFO: Valid JSONArray type");
			jsonArr = new JSONArray(jsonString);
		} else {
			Logger.info("INFO: String is not JSON type");
		}
		return jsonArr;
	}
	
	/**
	 * True only when the text parses as a JSON object without a JSONException.
	 */
	public static boolean isJsonObject(String givenStr) {
		boolean jsonObj = true;
		try {
			new JSONObject(givenStr);
		} catch (JSONException je) {
			jsonObj = false;

		}
		return jsonObj;
	}

	/**
	 * True only when the text parses as a JSON array without a JSONException.
	 */
	public static boolean isJsonArray(String givenStr) {
		boolean jsonArr = true;
		try {
			new JSONArray(givenStr);
		} catch (JSONException je) {
			jsonArr = false;
		}
		return jsonArr;
	}

	/**
	 * Convert jsonObject to JSONArray.
	 * 
	 * @param jObj - JSONObject to wrap as the single element of a {@link JSONArray}.
	 * @return the new array, or null if jObj is null
	 */
	public static JSONArray jObjectToJArr(JSONObject jObj) {
		JSONArray jArrObj = null;
		if(jObj!=null) {
			jArrObj = new JSONArray();			
			return jArrObj.put(jObj);
		}
		return null;		
	}
	
	
	/**
	 * Returns the first entry whose isParentQueueConfiguration is true; null for null or empty
	 * input or when no entry is flagged.
	 */
	public static JSONObject getPQConfigFromSplitConfig(JSONArray jsonArrSplitConfig) throws JSONException {
		JSONObject jObjPQConfig = null;
		if (jsonArrSplitConfig != null && jsonArrSplitConfig.length() > 0) {
			for (int i = 0; i < jsonArrSplitConfig.length(); i++) {
				JSONObject jObjSplitConfig = jsonArrSplitConfig.getJSONObject(i);

				if (jObjSplitConfig.has("isParentQueueConfiguration")
						&& jObjSplitConfig.getBoolean("isParentQueueConfiguration") == true) {
					jObjPQConfig = jObjSplitConfig;

					break;
				}
			}
		}
		return jObjPQConfig;
	}
}
