package brivibex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReltioConnect extends MdmConnect {

	private String m_strLocaleCountryFilePath = null;
	// RDM
	private String m_strRDMTenantUrl = null;
	private String m_strRDMTenantID = null;
	/**
	 * Page size sent as the dbscan limit.
	 */
	private String m_strDBScanLimit = "500";
	private String m_strSourceSystem = null;

	private RequestLog log = new RequestLog();
	/**
	 * Keys are "Header:Code", and the map is shared by all instances.
	 */
	public static HashMap<String, CodeManagement> m_objRDMCode = new HashMap<String, CodeManagement>();
	public static ArrayList<String> m_lstLocaleCountryList = new ArrayList<String>();

	/**
	 * The function adds multiple Reltio missing entities to existing DCR from last
	 * step of DCR.
	 * 
	 * @param log              -- logger
	 * @param strTenantUrl     -- url API for the tenant
	 * @param strWorkflowUrl   -- url API for the workflow
	 * @param strEnvironmentUrl -- environment url for the workflow
	 * @param dcr              -- the dcr of the Entity
	 * @param entityUri        -- the uri of the entity that will be added to DCR
	 * @param JArraybody       -- JsonArray containing entities to be added to DCR
	 * @param sbError          -- error to be logged onto
	 * @exception Exception
	 */
	private void dcrAddMultipleEntity(RequestLog log, String strTenantUrl ,String strWorkflowUrl , String strEnvironmentUrl , String dcr, String entityUri,
			JSONArray JArraybody, StringBuilder sbError) throws Exception {
		String[] URIArray = entityUri.split("\\|");
		HashMap<String, String> hEntitiesUri = new HashMap<String, String>();
		String strOutput = "";
		// This is a live view of the map, so each new iterator also sees placeholders added by
		// earlier elements. An element can only use the uri of one posted before it.
		Set EntitiesUriset = hEntitiesUri.entrySet();
		String strDCRMainEntityUri = null;
		for (int i = 0; i < JArraybody.length(); i++) {
			String strRequestUrl = "";
			JSONArray PostJson = new JSONArray();
			PostJson.put(JArraybody.get(i));
			String PostString = PostJson.toString();
			// entityUri must have at least as many '|' parts as JArraybody has elements, in the
			// same order, or this index throws.
			String UriString = URIArray[i].toString();
			// The pattern is a literal plus followed by a possessive "one or more", so it splits
			// on any run of '+' signs. "Type+++uri" gives ["Type", "uri"], and a '+' inside the
			// type or uri would split it further.
			String[] URIArray1 = UriString.split("\\+++");
			String strUriType = "+++" + URIArray1[0] + "+++";
			String strUri = URIArray1[1];
			Iterator iterator = EntitiesUriset.iterator();
			// A JSON null element posts nothing. Its uri part is recorded for its "+++type+++"
			// placeholder so later bodies can reference an existing entity.
			if (!JArraybody.get(i).toString().equals("null")) {
				// "-1" creates a new entity from the one-element array. Any other uri updates that
				// entity with the bare object and makes it the main entity for the workflow.
				if (strUri.equals("-1")) {
					strRequestUrl = strTenantUrl + "/entities" + "?changeRequestId=" + dcr;
				} else {
					strRequestUrl = strTenantUrl + "/" + strUri + "/_update" + "?changeRequestId=" + dcr;
					PostString = JArraybody.get(i).toString();
					strDCRMainEntityUri = strUri;
				}

				// replace the type placeholders with the uris already known
				while (iterator.hasNext()) {
					Map.Entry EntitiesUritry = (Map.Entry) iterator.next();
					PostString = PostString.replace(EntitiesUritry.getKey().toString(),
							EntitiesUritry.getValue().toString());
				}
				strOutput = SendRequest(log, strRequestUrl, "POST", PostString, sbError);

				// sbError is shared by every request made here, so any text already in it aborts
				// the call.
				if (sbError.length() > 0) {
					throw new Exception("Error Adding Entity to DCR:  " + sbError.toString());
				}

				JSONObject objReturn = new JSONObject(strOutput);
				if (objReturn.has("changes")) {
					JSONObject jObjChanges = objReturn.getJSONObject("changes");
					Iterator<?> keys = jObjChanges.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						JSONArray jkeysArray = jObjChanges.getJSONArray(key);
						JSONObject jkeysObject = jkeysArray.getJSONObject(0);

						String uri = key;
						String type = "";

						// check if it from the new value object
						JSONObject newValueObj = jkeysObject.optJSONObject("newValue");
						if (newValueObj != null && newValueObj.has("type")) {
							type = "+++" + newValueObj.getString("type") + "+++";
						} else if (jkeysObject.has("attributeType")) {
							// Ex: "attributeType":"member/attributes/member",
							String strattributeType = jkeysObject.getString("attributeType");
							// Keeps the text before "/attributes", so "member/attributes/member"
							// gives "+++member+++". The value must contain "attributes" after at
							// least one character, or substring throws.
							type = "+++" + strattributeType.substring(0, strattributeType.indexOf("attributes") - 1)
									+ "+++";
						}
						// otherwise the type comes from the crosswalk source table
						else if (jkeysObject.has("crosswalk")) {
							JSONObject jcrosswalks = jkeysObject.getJSONObject("crosswalk");
							type = "+++configuration/entityTypes/" + jcrosswalks.getString("sourceTable") + "+++";
						} else
							throw new Exception("Error Adding getting type from changes for key  " + key + "Errmsg "
									+ sbError.toString());

						// The first uri seen for a type wins, and later entities of the same type
						// never replace it.
						if (!hEntitiesUri.containsKey(type)) {
							hEntitiesUri.put(type, uri);
						}
					}
				} else if (objReturn.has("uri")) {
					// find an existing Location through the match rules
					try {
						JSONArray jArrDCREntity = new JSONArray(PostString);
						String strType = "configuration/entityTypes/Location";
						// Only an array body whose first element has type Location is matched. Any
						// failure in this block is only printed, and the loop goes on without a
						// Location uri.
						if (jArrDCREntity.length() > 0
								&& strType.equals(jArrDCREntity.getJSONObject(0).optString("type", null))) {
							strRequestUrl = strTenantUrl + "/entities/_matches?max=1";
							strOutput = SendRequest(log, strRequestUrl, "POST", PostString, sbError);

							if (sbError.length() > 0)
								throw new Exception("Error Adding Entity to DCR:  " + sbError.toString());
							JSONArray jArrReturn = new JSONArray(strOutput);
							if (jArrReturn != null && jArrReturn.length() > 0) {
								JSONObject jObjObject = jArrReturn.getJSONObject(0);
								if (jObjObject != null && jObjObject.has("object")) {
									JSONArray jArrMatchRulesNm = jObjObject.getJSONObject("object").names();
									if (jArrMatchRulesNm != null) {
										for (int k = 0; k < jArrMatchRulesNm.length(); k++) {
											String strMatchRulesNm = jArrMatchRulesNm.getString(k);
											JSONArray jArrEntity = jObjObject.getJSONObject("object")
													.getJSONArray(strMatchRulesNm);
											// The first match rule that has a uri supplies it, and
											// the remaining rules are not read.
											if (jArrEntity.length() > 0 && jArrEntity.getJSONObject(0).has("uri")) {
												String uri = jArrEntity.getJSONObject(0).getString("uri");
												if (!hEntitiesUri.containsKey("+++" + strType + "+++")) {
													hEntitiesUri.put("+++" + strType + "+++", uri);
												}
												break;
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						System.out.println("Error finding a match for the location: " + e.toString());
					}

				}
			} else {
				if (!hEntitiesUri.containsKey(strUriType)) {
					hEntitiesUri.put(strUriType, strUri);
				}
			}
		}

		System.out.println("\n DCR Posted -> " + strOutput);
		// strOutput holds only the last response, so at least one non-null element is required. If
		// every element is null it is "" and parsing throws.
		JSONObject obj = new JSONObject(strOutput);

		// Validate the dcr is the one created now
		String dcrURI = obj.getString("uri");
		int index = dcrURI.indexOf("/");
		if (index == -1) {
			throw new Exception();
		}
		// A uri such as "changeRequests/abc" gives "abc", which must equal the dcr passed in.
		String dcrResponse = dcrURI.substring(index + 1);
		if (!dcr.equals(dcrResponse)) {
			throw new Exception("Error Add Entity to DCR:  Invalid response");
		}

		// Start the Workflow onto the DCR
		String strStartProcessRequestUrl = strWorkflowUrl + "/workflow/" + strTenantUrl.split("/api/")[1]
				+ "/processInstances";
		String bodyProcessRequest = "{\"processType\":\"dataChangeRequestReview\",\"objectURIs\":[\"changeRequests/"
				+ dcr + "\"";
		// objectURIs lists the change request, then every changed entity uri. When the response
		// has no changes, only the main updated entity follows it.
		if (obj.has("changes")) {
			JSONObject jObjChanges = obj.getJSONObject("changes");
			Iterator<?> keys = jObjChanges.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				bodyProcessRequest = bodyProcessRequest + ", \"" + key + "\"";
			}
		} else if (strDCRMainEntityUri != null){
			bodyProcessRequest = bodyProcessRequest + ", \"" + strDCRMainEntityUri + "\"";
		}
		bodyProcessRequest = bodyProcessRequest + "]}";
		SendRequestWF(log, strStartProcessRequestUrl, strEnvironmentUrl, "POST", bodyProcessRequest , sbError);

		if (sbError.length() > 0)
			throw new Exception("Error Start Workflow Process for DCR:  " + sbError.toString());
	}

	/**
	 * This function updates Reltio entities and start Reltio workflow onto the
	 * entities:
	 * 
	 * @param log              -- logger
	 * @param strTenantUrl     -- url API for the tenant
	 * @param strWorkflowUrl   -- url API for the workflow
	 * @param strEnvironmentUrl -- environment url for the workflow
	 * @param dcr              -- the dcr of the Entity
	 * @param entityUri        -- the uri of the Entity that will be updated by the
	 *                         DCR
	 * @param body             -- the updatedJson of the Entity
	 * @param sbError          -- error to be logged onto
	 * @exception Exception
	 */
	private void dcrUpdateEntity(RequestLog log, String strTenantUrl,String strWorkflowUrl,String strEnvironmentUrl, String dcr, String entityUri,
			String body, StringBuilder sbError) throws Exception {
		// Only the first uri and the first body element are used, and the body must be a JSON
		// array.
		String[] URIArray = entityUri.split("\\|");
		String UriString = URIArray[0].toString();
		String[] URIArray1 = UriString.split("\\+++");
		String strRequestUrl = strTenantUrl + "/" + URIArray1[1] + "/_update" + "?changeRequestId=" + dcr;
		JSONArray jabody = new JSONArray(body);
		String postString = jabody.get(0).toString();
		String strOutput = SendRequest(log, strRequestUrl, "POST", postString, sbError);
		if (sbError.length() > 0)
			throw new Exception("Error Update Entity to DCR:  " + sbError.toString());
		JSONObject obj = new JSONObject(strOutput);

		// Validate the dcr is the one created now
		String dcrURI = obj.getString("uri");
		int index = dcrURI.indexOf("/");
		if (index == -1) {
			throw new Exception();
		}
		String dcrResponse = dcrURI.substring(index + 1);
		if (!dcr.equals(dcrResponse))
			throw new Exception("Error Update Entity to DCR:  Invalid response");

		// Start the Workflow onto the DCR
		String strStartProcessRequestUrl = strWorkflowUrl + "/workflow/" + strTenantUrl.split("/api/")[1]
				+ "/processInstances";
		String bodyProcessRequest = "{\"processType\":\"dataChangeRequestReview\",\"objectURIs\":[\"changeRequests/"
				+ dcr + "\"";
		if (obj.has("changes")) {
			JSONObject jObjChanges = obj.getJSONObject("changes");
			Iterator<?> keys = jObjChanges.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				bodyProcessRequest = bodyProcessRequest + ", \"" + key + "\"";
			}
		} else
			bodyProcessRequest = bodyProcessRequest + ", \"" + URIArray1[1] + "\"";
		bodyProcessRequest = bodyProcessRequest + "]}";

		SendRequestWF(log, strStartProcessRequestUrl, strEnvironmentUrl, "POST", bodyProcessRequest, sbError);

		if (sbError.length() > 0)
			throw new Exception("Error Start Workflow Process for DCR:  " + sbError.toString());
		System.out.println("\n DCR Posted -> " + strOutput);
	}

	/**
	 * This function searches though the documents in Tenant URL using cursor.
	 * 
	 * @param strTenantUrl -- url API for the tenant
	 * @param filter       -- query parameters appended to the scan request
	 * @param sbError          -- error to be logged onto
	 * @exception Exception
	 * @return JSONarray consisting of the Entities matching the filter condition
	 */
	public JSONArray searchWithCursor(String strTenantUrl, String filter, StringBuilder sbError) throws Exception {
		String strRequestUrl = strTenantUrl + "/entities/_scan?fileFormat=json" + "&" + filter;
		String strRequestHttpType = "POST";
		String strCursorBody = "";
		JSONArray result = new JSONArray();
		// getting all documents from tenant in batches
		// throw exception if error recieved getting documents

		while (true) {
			// calling the http request
			String output = SendRequest(strRequestUrl, strRequestHttpType, strCursorBody, sbError);

			if (sbError.length() != 0)
				throw new Exception(sbError.toString());

			JSONObject jsonOutput = new JSONObject(output);

			strCursorBody = getCursorFromOutput(jsonOutput);

			// Get Objects JsonArray from the output
			JSONObject jObj = new JSONObject();
			JSONArray jobjectsArrary = new JSONArray();

			// a response without an "objects" array ends the scan
			try {
				// Only a missing "objects" key raises JSONException and stops the loop. An empty
				// array keeps the scan going.
				jobjectsArrary = (JSONArray) jsonOutput.get("objects");
				for (int i = 0; i < jobjectsArrary.length(); i++) {
					jObj = (JSONObject) jobjectsArrary.get(i);
					result.put(jObj);
				}
			} catch (JSONException ex) {
				break;
			}
		}

		return result;
	}

	/**
	 * This function builds the cursor request body from a scan response.
	 * 
	 * @param jsonOutput -- The JSONObject containing the output of the Reltio
	 *                   request
	 * @exception JSONException
	 * @return String of a JSONObject holding the cursor value
	 */
	public String getCursorFromOutput(JSONObject jsonOutput) throws JSONException {
		JSONObject objCursor = new JSONObject();
		JSONObject objCursor1 = new JSONObject();
		try {
			// A response without a cursor yields "{}" after printing the error, so the next scan
			// request is sent with an empty object.
			objCursor = (JSONObject) jsonOutput.get("cursor");
			objCursor1.put("cursor", (JSONObject) objCursor);

		} catch (Exception ex) {
			System.out.println("getCursorFromOutput ERROR:" + ex);
		}
		return objCursor1.toString();

	}

	/**
	 * This function parses a Reltio date string.
	 * 
	 * @param log -- logger
	 * @param strDate -- String representation of the ISO8601 date component
	 * @return Date representation of the date component, or null if it can not be parsed
	 */
	private Date GetDateReltioFormat(RequestLog log, String strDate) {
		Date date = null;
		try {
			// SimpleDateFormat holds mutable parse state, so one is built per call rather than
			// shared.
			DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SSSX");
			date = iso8601.parse(strDate);
		} catch (Exception e) {
			log.logError("Date '" + strDate + "' can not parsed");
		}
		return date;
	}

	/**
	 * This function pages through all Reltio RDM lookup codes with dbscan and
	 * returns them as "header:DIRECT_APPLY|[code json]" entries.
	 * 
	 * @exception Exception
	 * @return JSONArray of the RDM codes
	 */
	public JSONArray getReltioRDMCodes() throws Exception {

		String strScrollId = "";
		StringBuilder sbError = new StringBuilder("");
		JSONArray arrAllRDMCodes = new JSONArray();
		JSONArray arrRDM = new JSONArray();
		do {

			try {

				String strRequestUrl = m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/_dbscan" + "?limit="
						+ m_strDBScanLimit;
				// The scroll id from the previous page is the request body, and the first page
				// goes out with an empty body.
				String output = SendRequestRDM(log, strRequestUrl, "POST", strScrollId, sbError);

				if (sbError.toString().length() > 0) {
					log.logError(sbError.toString());
					throw new Exception(sbError.toString());
				}
				if (output == null)
					output = "";
				JSONObject objRootRDM = new JSONObject(output);

				if (output != null && objRootRDM.has("scrollId")) {
					strScrollId = objRootRDM.getString("scrollId");
				}

				if (output != null && objRootRDM.has("values")) {
					arrRDM = objRootRDM.getJSONArray("values");
				}

				for (int i = 0; i < arrRDM.length(); i++) {

					JSONObject jsonObjectRDM = arrRDM.getJSONObject(i);
					String strLookupHeader = "";

					if (jsonObjectRDM.has("type")) {
						String[] strArr = jsonObjectRDM.getString("type").split("/");
						// The third "/" segment of the type is the header, so "a/b/Header" gives
						// "Header". A type with fewer segments throws, and a missing type leaves
						// the header empty.
						strLookupHeader = strArr[2];
					}
					// A new request structure to post codes - TenantID to
					// "__RDM_TENANT__"
					jsonObjectRDM.remove("tenantId");
					jsonObjectRDM.put("tenantId", "__RDM_TENANT__");

					// Each entry has the form "Header:DIRECT_APPLY|[code json]", the same form
					// built for updates below.
					arrAllRDMCodes.put(strLookupHeader + ":DIRECT_APPLY|[" + jsonObjectRDM.toString() + "]");

				}

			} catch (Exception e) {
				// Any failure discards the codes gathered so far and is rethrown.
				log.logError("Reltio RDM fetch failed to get all RDM Codes. " + e.toString());
				throw new Exception("Reltio RDM fetch failed to get all RDM Codes. " + e.toString());
			}
		}

		// Keep calling dbscan till array length is 0
		while (arrRDM.length() > 0);
		return arrAllRDMCodes;
	}
	
	/**
	 * Runs DisableSrcCodeForDuplicateCanonicals for each configured source system.
	 */
	public void DisableSrcCodeForDuplicateCanonicals(){
		if(m_strSourceSystem != null && !m_strSourceSystem.isEmpty()){
			// Names are split on ',' without trimming, so surrounding spaces stay part of each
			// name.
			String[] strSrcSystem = m_strSourceSystem.split(",");
			for (int i=0;i<strSrcSystem.length;i++){
				try{
					// A failure for one source is printed, and the next source is still processed.
					DisableSrcCodeForDuplicateCanonicals(strSrcSystem[i]);
				}catch(Exception ex){
					System.out.println("Exception for Source : " +strSrcSystem[i] +" -- "+ ex);
				}	
			}
		}
	}

	/**
	 * Disables the source mapping of an RDM code for the source system when its source code
	 * equals another RDM code whose source code matches that RDM code.
	 */
	public void DisableSrcCodeForDuplicateCanonicals(String SourceSystem) throws Exception{

		HashMap<String, String> NotMatchedRdmNSrcCode = new HashMap<String, String>();
		HashMap<String, String> MatchedRdmNSrcCode = new HashMap<String, String>();
		HashMap<String, String> mapToBeUptdSrcCodeStatus = new HashMap<String, String>();
		ArrayList<String> arrUpdatedRdms=new ArrayList<String>();
		String strUpdateOutPut=null;
		// Check For the Source Code
		Iterator<String> keySetIterator = m_objRDMCode.keySet().iterator();
		while (keySetIterator.hasNext()) {
			String key = keySetIterator.next();
			// ":" separation is to get the Header and RDMCode
			String[] strHdrCode = key.split(":");
			String strHeader = strHdrCode[0];
			String strRDMCode = strHdrCode[1];

			String SourceCode = getExternalCodeFromReltioCode(strHeader, strRDMCode, SourceSystem, false);
			// A code is canonical for the source when its source code equals the RDM code itself.
			// A null source code counts as not matched.
			if (SourceCode != null && SourceCode.equals(strRDMCode)){
				MatchedRdmNSrcCode.put(key,SourceCode);
			}else{
				NotMatchedRdmNSrcCode.put(key,SourceCode);
			}
		}
		// From the match Code Validate the Source Code And if its equal update the
		// enabled to false in rdm
		for (Map.Entry<String, String> NotMatHdrNCode : NotMatchedRdmNSrcCode.entrySet()) { 

			if(MatchedRdmNSrcCode!= null){
				String[] strHrdNRdmCode=NotMatHdrNCode.getKey().split(":");
				String strNotMatchSrcCode=NotMatHdrNCode.getValue();
				StringBuilder sbError = new StringBuilder("");
				// For example, "H:A" with source code "B" is a duplicate when "H:B" exists with
				// source code "B". The mapping of "B" under "H:A" is then disabled.
				String searchKey = strHrdNRdmCode[0] + ":" + strNotMatchSrcCode;
				String strMatchSourceCode = MatchedRdmNSrcCode.get(searchKey);
				// Check with the matched map if the same Source Code exist then call Reltio to update the Enabled to false
				if (strMatchSourceCode != null && strNotMatchSrcCode != null && strMatchSourceCode.equals(strNotMatchSrcCode) ){

					try {
						String strUrl = m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID  + "/" + strHrdNRdmCode[0]+"/" + strHrdNRdmCode[1];
						String strOutput = SendRequestRDM(log, strUrl, "GET", "", sbError);
						if (strOutput != null && !strOutput.isEmpty()) {
							JSONObject jsonObjectRDM = new JSONObject(strOutput);
							
							// check if this code has the Source values
							if(jsonObjectRDM.has("sourceMappings")){
								
								for(int k=0;k<jsonObjectRDM.getJSONArray("sourceMappings").length();k++){
									if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).has("source") && jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).get("source").equals(SourceSystem)){
										// source for the replaced code exists
										if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).has("values")){
											
											for(int i=0;i<jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").length();i++){
												if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").getJSONObject(i).has("code")){
													if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").getJSONObject(i).get("code").equals(strNotMatchSrcCode)){
														// Only values that already carry an "enabled" flag
														// are switched off and counted.
														if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").getJSONObject(i).has("enabled")){
															
															// Add the not Matching Code to be updated to Reltio to another map and display in end
															mapToBeUptdSrcCodeStatus.put(NotMatHdrNCode.getKey(),NotMatHdrNCode.getValue());  
															jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").getJSONObject(i).put("enabled", false);															
														}	
													}	
												}
											}
										}
									}
								}
							}

							// The code is queued for update whenever the lookup returned a body,
							// even if no value was switched off.
							String strRDMJson = strHrdNRdmCode[0] + ":DIRECT_APPLY|[" + jsonObjectRDM.toString() + "]";
							System.out.println("RDM to be updated for Source-"+SourceSystem+"-"+strRDMJson);
							arrUpdatedRdms.add(strRDMJson);
							// Flushes once the batch reaches 51 entries, and the rest are sent
							// after the loop.
							if(arrUpdatedRdms.size()>50){
								strUpdateOutPut = applyCacheBulk(arrUpdatedRdms);
								arrUpdatedRdms.clear();
							}
						}

					} catch (Exception e) {
						// A failure for one code is printed, and that code is skipped.
						System.out.println("Error geting and updating the Rdm code from Reltio--"+e);
					}
				}	
			}
		}
		// Post all the Rdm to Reltio in bulk
		if (arrUpdatedRdms.size() != 0) {	
			strUpdateOutPut = applyCacheBulk(arrUpdatedRdms);
			System.out.println("RDM's UPDATED ---" + strUpdateOutPut);
			arrUpdatedRdms.clear();
		}
		
		// summary of the updated codes
		System.out.println("Total # of RDM's Updated for Source-"+SourceSystem+"-"+mapToBeUptdSrcCodeStatus.size());
		
	}

	/**
	 * This function loads the locale_country_list values in the array
	 * @exception Exception
	 */
	public void getLocaleCountryList() throws Exception {
		try {

			// if the array list is empty then only populate the array else use the loaded array elements
			if (m_lstLocaleCountryList == null  || m_lstLocaleCountryList.size() == 0) {
				String LocCountryFile = ReltioConnect.class.getProtectionDomain().getCodeSource().getLocation().getPath();
				if(m_strLocaleCountryFilePath!=null && !m_strLocaleCountryFilePath.isEmpty()){
					LocCountryFile = m_strLocaleCountryFilePath;
				}else{
					// Without a configured path, the file is looked for by replacing
					// "jar/BriviBex.jar" in the jar location with
					// "configuration/locale_country_list.cfg".
					LocCountryFile = LocCountryFile.replace("jar/BriviBex.jar", "configuration/locale_country_list.cfg");
				}
				File fileLocCountry = new File(LocCountryFile);
				if (fileLocCountry.exists()) {
					FileReader fr = new FileReader(fileLocCountry);
					BufferedReader br = new BufferedReader(fr);
					String sCurrentLine = "";
					int nCounter = 0;
					// the first line is skipped
					while ((sCurrentLine = br.readLine()) != null) {
						if (nCounter == 0) {
							nCounter++;
							continue;
						}
						// Entries are stored lower-cased.
						m_lstLocaleCountryList.add(sCurrentLine.toLowerCase());
					}
					fr.close();
				}
			}
		} catch (IOException e) {
			throw new Exception("Error Reading file configuration/locale_country_list.cfg");
		}
	}
}
