/*
 * Exports entities from a tenant scan into two pipe-delimited text files, one for workplace
 * requests and one for activity requests. exportQiDcr pages through the scan with getVRs and turns
 * each scanned object into a QiDcr record with buildQiEntity, which uses SetCrossWalk and small
 * readers that return "" or null when an attribute is missing. Each record goes to the WriteRow
 * writer for its request type. The same writers, given null, emit the header labels, so header and
 * data columns stay aligned by construction. A second buildQiEntity overload fills the record from
 * a map of VrExportAttribute values, and buildReltioVRUpdate builds a status-update body.
 */
package brivibex.entities;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import brivibex.ReltioConnect;
import brivibex.util.DelimitedRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so every method works only on its arguments and the StringBuilders passed
 * in. One instance can run several exports in a row without carrying anything from one to the
 * next.
 */
public class QiDcrExport {

	public QiDcrExport( ){
		;
	}

	/**
	 * Scans LOADED HCO and HCP entities and turns each one into a workplace or activity row, one
	 * row per line. The header rows are written first by passing null as the entity. The two files
	 * are written at the end.
	 */
	public void exportQiDcr(ReltioConnect connRel, String strTenantUrl,
							String fileNamePathWkpVR, String fileNamePathActVR, StringBuilder sbError)
			throws JSONException, Exception {

		// Spaces are written as %20 because the filter is appended to the URL as is. Only the
		// HCO, HCP and HCP2 entities that buildQiEntity reads, with Status LOADED, are selected,
		// at most 20 per scan page.
		String filter = "filter=((equals(type,'configuration/entityTypes/HCO')%20or%20equals(type,'configuration/entityTypes/HCP')%20or%20equals(type,'configuration/entityTypes/HCP2'))%20and%20equals(attributes.Status,'LOADED'))&max=20";

		// get data to be exported
		ArrayList<JSONArray> valReqs = getVRs(connRel, strTenantUrl, filter, sbError);
		// Every scanned object is appended here as it is processed, so its size ends up equal to
		// the number of rows written across both files.
		ArrayList<JSONObject> reqsSent = new ArrayList <JSONObject>();

		// Both files are built in memory and written only after every page has been processed. If
		// getVRs or buildQiEntity throws part way through, neither output file is created or
		// replaced.
		StringBuilder sbWkpVR = new StringBuilder();
		StringBuilder sbActVR = new StringBuilder();

		// write headers
		WriteRowWkpVRToStringBuilder(sbWkpVR, null);
		// Passing null to the row writers makes them emit labels instead of values, through the
		// same code path as the data rows. The workplace header therefore has the same 63 columns
		// as each workplace row: 20 header, 27 workplace and 16 address columns.
		sbWkpVR.append(System.lineSeparator());
		WriteRowActVRToStringBuilder(sbActVR, null);
		// The activity header likewise matches each activity row at 117 columns: 21 header, 44
		// individual, 11 activity, 26 workplace-activity and 15 address columns.
		// System.lineSeparator makes the line ending depend on the platform that runs the export.
		sbActVR.append(System.lineSeparator());

		// valReqs holds one JSONArray per scanned page in request order, so rows appear in the
		// files in the order the server returned them.
		for (JSONArray arrReqs : valReqs) {
			// Each scanned object is handed to buildQiEntity inside its own array, followed by its
			// additional info, which a scanned object does not have (empty). Every processed
			// object is recorded in reqsSent whichever row type it produced.
			for (int i= 0; i < arrReqs.length() ; i++){
				// The cast assumes each scanned element is a JSON object. Any other element type
				// raises a ClassCastException, which ends the export before anything is written.
				JSONObject jObj = (JSONObject) arrReqs.get(i);
				JSONArray jObjArray = new JSONArray();
				jObjArray.put(jObj);
				// buildQiEntity reads index 0 as the entity and index 1 as the additional info.
				// With the empty object at index 1, every request-header value such as
				// RequestDate, User and the products comes out as "", and so does OKRequestID.
				jObjArray.put(new JSONObject());

				// This overload returns null for any type other than HCO, HCP or HCP2, and also
				// when the object has no type key. The next line reads RequestType without a
				// check, so the export relies on the scan filter admitting only those three types.
				QiDcr qiEntity = buildQiEntity(jObjArray);

				// HCO entities are given RequestType WORKPLACE and go to the workplace buffer. HCP
				// and HCP2 entities are given ACTIVITY and fall to the else branch.
				if (qiEntity.RequestType.toUpperCase().equals("WORKPLACE")) {
					WriteRowWkpVRToStringBuilder(sbWkpVR, qiEntity);
					sbWkpVR.append(System.lineSeparator());
				} else { // assume the other option is ACTIVITY
					WriteRowActVRToStringBuilder(sbActVR, qiEntity);
					sbActVR.append(System.lineSeparator());
				}

				reqsSent.add(jObj);

			}
		}
		// Files.write with no options creates the file or truncates an existing one, so each run
		// replaces the previous export. Both files are UTF-8 encoded.
		Files.write(Paths.get(fileNamePathWkpVR), sbWkpVR.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(Paths.get(fileNamePathActVR), sbActVR.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Returns one JSONArray per scanned page, following the server cursor from one request to the
	 * next. The loop has no counter. It ends through the break when a response has no "objects"
	 * entry, or through the exception thrown when sbError is non-empty after a request. sbError
	 * must therefore be empty on entry, because any text already in it is treated as a failure of
	 * the first request.
	 */
	public ArrayList<JSONArray> getVRs(ReltioConnect connRel, String strTenantUrl, String filter,
												  StringBuilder sbError) throws JSONException, Exception {

		ArrayList<JSONArray> result = new ArrayList<JSONArray>();

		// String.valueOf turns a null tenant URL into the text "null" instead of failing here, so
		// a missing URL surfaces only when the request is sent. The filter is appended after an
		// ampersand as an already-encoded query fragment.
		String strRequestUrl = new StringBuilder(String.valueOf(strTenantUrl)).append("/entities/_scan?fileFormat=json")
				.append("&").append(filter) .toString();
		String strRequestHttpType = "POST";
		// The first request sends an empty body. Each later request sends the cursor taken from
		// the previous response, which is how the scan advances page by page.
		String strCursorBody = "";
		do
		{
			String output = null;
			// Failure is detected only through sbError: the code checks its length after the call
			// instead of checking the returned output.
			output = connRel.SendRequest(strRequestUrl, strRequestHttpType, strCursorBody, sbError);

			JSONArray reqJSON = new JSONArray();
			if (sbError.length() == 0) { //no error, parse output
				JSONObject jsonOutput = new JSONObject(output);
				// The cursor is read before the objects are checked, so even the final response,
				// the one without objects, has its cursor read. That cursor is then discarded by
				// the break.
				strCursorBody = connRel.getCursorFromOutput(jsonOutput);
				JSONArray jobjectsArrary;
	    		try {

	    			// A response without an "objects" key makes get throw a JSONException, which
	    			// the catch below turns into the loop exit. An empty "objects" array does not
	    			// stop the loop: it adds an empty page and requests again with the new cursor.
	    			jobjectsArrary = (JSONArray) jsonOutput.get("objects");

	    			for(int i=0; i < jobjectsArrary.length() ; i++){

	    				JSONObject jObj = (JSONObject) jobjectsArrary.get(i);
	    				reqJSON.put(jObj);
	    			}
	    		}
	    		catch(JSONException ex){
	    			// Leaving here skips the add below, so the final response contributes no page,
	    			// and result can be empty when the very first response has no objects.
	    			break;
	    		}
			}
			else {
				throw new Exception(sbError.toString());
			}

			// The page array holds the same JSONObject instances as the parsed response; only the
			// array wrapper is new.
			result.add(reqJSON);
		}  
		while(true);

		// Reached only through the break, because the do-while condition is the constant true.
		return result;
	}

	/**
	 * Builds one crosswalk descriptor of the form {entityType, crosswalk[], objectURI} for an
	 * entity or relation object. Crosswalks whose value equals strNewVRClientID are moved to the
	 * end of the list and all others keep their original relative order. Example: values A, R, B
	 * with id R give A, B, R. Only value, type and sourceTable are copied; any other crosswalk
	 * keys are dropped.
	 */
	private JSONObject SetCrossWalk(JSONObject jObj, String strEntityName, String strNewVRClientID) throws JSONException {

		JSONObject jObjEntityXWalk = new JSONObject();
		JSONArray xwalkList = new JSONArray();
		jObjEntityXWalk.put("entityType", strEntityName);
		jObjEntityXWalk.put("crosswalk", xwalkList);

		// objectURI takes precedence over uri when both exist. When neither exists, the descriptor
		// has no objectURI key at all, rather than an empty value.
		if (jObj.has("objectURI"))
			jObjEntityXWalk.put("objectURI", jObj.getString("objectURI"));
		else if (jObj.has("uri"))
			jObjEntityXWalk.put("objectURI", jObj.getString("uri"));

		if (jObj.has("crosswalks") ){
			JSONArray jArrXwalk = jObj.getJSONArray("crosswalks");
			String strNewVRClientIDLocal = null;

			// A null id is replaced with "" so equals can be called without a null check. For the
			// non-empty crosswalk values this leaves everything in pass 0 in its original order.
			if(strNewVRClientID==null)
				strNewVRClientIDLocal = "";
			else
				strNewVRClientIDLocal = strNewVRClientID;

			// Two full passes over the same crosswalk array. Each crosswalk is added in exactly
			// one pass, so the output length equals the input length.
			for(int j=0; j < 2; j++) {
				for (int i = 0; i < jArrXwalk.length(); i++) {
					boolean bSmaeAsVRid = false;
					JSONObject jObjXwalk = (JSONObject) jArrXwalk.getJSONObject(i);
					JSONObject jObjSingleXwalk = new JSONObject();


					// A crosswalk without a value key never matches the id, so it is always
					// emitted in the first pass and carries only type and sourceTable.
					if (jObjXwalk.has("value")) {
						jObjSingleXwalk.put("value", jObjXwalk.getString("value"));
						bSmaeAsVRid = strNewVRClientIDLocal.equals(jObjXwalk.getString("value"));
					}

					if ((!bSmaeAsVRid && j==0) || (bSmaeAsVRid && j==1)) {
						// 0 - insert crosswalks that are different from the one placed in the message
						// 1 - insert crosswalks that are the same as the one placed in the message

						if (jObjXwalk.has("type"))
							jObjSingleXwalk.put("type", jObjXwalk.getString("type"));

						if (jObjXwalk.has("sourceTable"))
							jObjSingleXwalk.put("sourceTable", jObjXwalk.getString("sourceTable"));

						// A fresh single-crosswalk object is built on each iteration, so nothing
						// leaks from one crosswalk into the next, even across the two passes.
						xwalkList.put(jObjSingleXwalk);
					}
				}
			}

			// Both branches return the same descriptor. Without a crosswalks key, the crosswalk
			// array stays empty.
			return jObjEntityXWalk;
		}
		else
			return jObjEntityXWalk;
	}

	/**
	 * Builds the record from a two- or three-element array plus a map of attribute values. jArrDCR
	 * holds the entity at index 0, the additional info at index 1, and optionally a request
	 * comment string at index 2. The map is applied last, so its non-null entries fill the
	 * address, activity, individual and workplace columns. Lookup-coded fields are stored as three
	 * caret-joined parts instead of a single code.
	 */
	public QiDcr buildQiEntity(HashMap<String,VrExportAttribute> mapVrValues, JSONArray jArrDCR) throws JSONException{
		
		QiDcr objQi = new QiDcr();
		// getJSONObject throws a JSONException when index 1 is missing or is not an object, so the
		// caller must always supply an additional-info object, even an empty one.
		JSONObject jObjAdditionalInfo = jArrDCR.getJSONObject(1);
		JSONObject jObjEntity = jArrDCR.getJSONObject(0);

		String strVRid = null;

		// RequestClientID decides which crosswalks SetCrossWalk moves to the end of each
		// descriptor's list, for the entity and for every related object.
		if(jObjAdditionalInfo.has("RequestClientID"))
			strVRid = jObjAdditionalInfo.getString("RequestClientID");

		// Types other than HCO, HCP and HCP2, or a missing type, leave RequestType and xArray
		// null, but the record is still filled and returned, unlike in the single-argument
		// overload.
		if (jObjEntity.has("type")) {
			if (jObjEntity.getString("type").equals("configuration/entityTypes/HCO")) {
				objQi.RequestType = "WORKPLACE";
				objQi.xArray = new JSONArray();
				objQi.xArray.put(SetCrossWalk(jObjEntity, "HCO", strVRid));

			} else if (jObjEntity.getString("type").equals("configuration/entityTypes/HCP") ||
					jObjEntity.getString("type").equals("configuration/entityTypes/HCP2")) {
				objQi.RequestType = "ACTIVITY";
				objQi.xArray = new JSONArray();
				objQi.xArray.put(SetCrossWalk(jObjEntity, "HCP", strVRid));
				// Unlike the single-argument overload, every activitywith entry is used here
				// regardless of its rule index. Each entry may append two descriptors, an Activity
				// one and then an HCO one, after the entity's own HCP descriptor.
				if (jObjEntity.has("attributes")) {
					JSONObject JObjAttr = jObjEntity.getJSONObject("attributes");
					if (JObjAttr.has("activitywith")) {

						JSONArray jArrAct = JObjAttr.getJSONArray("activitywith");

						for (int i = 0; i < jArrAct.length(); i++) {
							JSONObject jObjAct = (JSONObject) jArrAct.get(i);

							if (jObjAct.has("refRelation"))
								objQi.xArray.put(SetCrossWalk(jObjAct.getJSONObject("refRelation"), "Activity",strVRid));
							if (jObjAct.has("refEntity"))
								objQi.xArray.put(SetCrossWalk(jObjAct.getJSONObject("refEntity"), "HCO",strVRid));
						}
					}
				}
			}
		}

		// Each value is read with helperGetString, so missing keys become "" rather than null. The
		// writers therefore see empty text for any absent request detail.
		if (jObjAdditionalInfo != null) {
			objQi.Process = helperGetString(jObjAdditionalInfo, "Process");
			objQi.RequestDate = helperGetString(jObjAdditionalInfo, "RequestDate");
			objQi.CallDate = helperGetString(jObjAdditionalInfo, "CallDate");
			objQi.Line = helperGetString(jObjAdditionalInfo, "Line");
			objQi.User = helperGetString(jObjAdditionalInfo, "User");
			objQi.RequestID_Client = helperGetString(jObjAdditionalInfo, "RequestClientID");
			objQi.Territory = helperGetString(jObjAdditionalInfo, "Territory");
			objQi.VisitTypeCod = helperGetString(jObjAdditionalInfo, "VisitTypeCod");

			objQi.Product_1 = helperGetString(jObjAdditionalInfo, "Product_1");
			objQi.Product_2 = helperGetString(jObjAdditionalInfo, "Product_2");
			objQi.Product_3 = helperGetString(jObjAdditionalInfo, "Product_3");
			objQi.Product_4 = helperGetString(jObjAdditionalInfo, "Product_4");
			objQi.Product_5 = helperGetString(jObjAdditionalInfo, "Product_5");

			objQi.Replacement = helperGetString(jObjAdditionalInfo, "Replacement");
			objQi.Appointment = helperGetString(jObjAdditionalInfo, "Appointment");
			objQi.Effective = helperGetString(jObjAdditionalInfo, "Effective");
			objQi.AM_PM = helperGetString(jObjAdditionalInfo, "AM_PM");
			objQi.RequestProcess = helperGetString(jObjAdditionalInfo, "RequestProcess");

			// A third array element overrides the RequestComment key. getString throws when that
			// element is not a string.
			if (jArrDCR.length() == 3)
				objQi.RequestComment = jArrDCR.getString(2);
			else
				objQi.RequestComment = helperGetString(jObjAdditionalInfo, "RequestComment");

			objQi.CallerConnerctorID = helperGetString(jObjAdditionalInfo, "CallerConnerctorID");
			objQi.Source = helperGetString(jObjAdditionalInfo, "Source");

		}

		// HashMap iteration order is unspecified. It matters only for the two key pairs below that
		// write to the same field, where whichever key is visited last decides the value.
		for (String strFieldNm : mapVrValues.keySet()){
			VrExportAttribute objVal = mapVrValues.get(strFieldNm);

			// A null entry leaves the field as it was set above. Keys that match no case are
			// ignored by the default branch.
			if(objVal!=null){
                switch (strFieldNm) {
                    case "Address_Address1":
                        objQi.Address_Address1 = objVal.Value;
                        break;
                    case "Address_Address2":
                        objQi.Address_Address2 = objVal.Value;
                        break;
                    // This key is spelled without the Address_ prefix that the neighbouring
                    // address keys carry, and callers must use it exactly as written.
                    case "ExtendedAddress":
                        objQi.Address_ExtendedAddress =  objVal.Value;
                        break;
                    case "Address_Country":
                        objQi.Address_Country =   objVal.Value;
                        break;
                    case "Address_LgPostCode":
                        objQi.Address_LgPostCode =  objVal.Value;
                        break;
                    case "Address_SubdivisionCode3":
                        objQi.Address_SubdivisionCode3 =  objVal.Value;
                        break;
                    case "Address_SubdivisionCode2":
                        objQi.Address_SubdivisionCode2 =  objVal.Value;
                        break;
                    case "Address_Dispatch":
                        objQi.Address_Dispatch =  objVal.Value;
                        break;
                    case "Address_Dispatch2":
                        objQi.Address_Dispatch2 = objVal.Value;
                        break;
                    case "Address_Village":
                        objQi.Address_Village =  objVal.Value;
                        break;
                    case "Address_Village2":
                        objQi.Address_Village2 =  objVal.Value;
                        break;
                    case "Address_Brick":
                        objQi.Address_Brick =  objVal.Value;
                        break;
                    case "Address_PObox":
                        objQi.Address_PObox =  objVal.Value;
                        break;
                    case "Address_Building":
                        objQi.Address_Building =  objVal.Value;
                        break;
                    case "Activity_ID":
                        objQi.Activity_ID =  objVal.Value;
                        break;
                    case "Activity_Role1":
                        objQi.Activity_Role1 =  objVal.Value;
                        break;
                    case "Activity_StartDate":
                        objQi.Activity_StartDate =  objVal.Value;
                        break;
                    case "Activity_StatusCode":
                        // Lookup-coded fields join three parts with carets. Example: Value A,
                        // Lookup L and error mode E give A^L^E. A null part is rendered as the
                        // text null, for example A^null^E.
                        objQi.Activity_StatusCode =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
                        break;
                    case "Activity_WorkingStatusMode":
                        objQi.Activity_WorkingStatusMode =  objVal.Value;
                        break;
                    case "Activity_EndDate":
                        objQi.Activity_EndDate =  objVal.Value;
                        break;

                    case "Activity_Phone":
                        objQi.Activity_Phone =  objVal.Value;
                        break;
                    case "Activity_Email":
                        objQi.Activity_Email =  objVal.Value;
                        break;
                    case "Activity_Url":
                        objQi.Activity_Url =  objVal.Value;
                        break;
                    case "Individual_IndID":
                        objQi.Individual_IndID =  objVal.Value;
                        break;
                    case "Individual_StatusCode":
                        objQi.Individual_StatusCode =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
                        break;
                    case "Individual_GenderCode":
                        objQi.Individual_GenderCode = objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
                        break;
                    case "Individual_TitleCode":
                        objQi.Individual_TitleCode =   objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
                        break;
                    case "Individual_FirstName":
                        objQi.Individual_FirstName =  objVal.Value;
                        break;
                    case "Individual_LastName":
                        objQi.Individual_LastName =  objVal.Value;
                        break;
                    case "Individual_BirthYear":
                        objQi.Individual_BirthYear =  objVal.Value;
                        break;
                    case "Individual_BirthDay":
                        objQi.Individual_BirthDay =  objVal.Value;
                        break;
                    case "Individual_TypeCode":
                        objQi.Individual_TypeCode =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
                        break;
                    case "Individual_ClassCode":
                        objQi.Individual_ClassCode =  objVal.Value;
                        break;
                    case "Individual_StateCode":
                        objQi.Individual_StateCode =   objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
                        break;
                    case "Individual_Email1":
                        objQi.Individual_Email1 =  objVal.Value;
                        break;
					case "Individual_Url":
						objQi.Individual_Url =  objVal.Value;
						break;
					case "Individual_TelephoneMobile":
						objQi.Individual_TelephoneMobile =  objVal.Value;
						break;
					case "Individual_NoVisit":
						objQi.Individual_NoVisit =  objVal.Value;
						break;
					case "Individual_NoCall":
						objQi.Individual_NoCall =  objVal.Value;
						break;
					case "Individual_NoEmail":
						objQi.Individual_NoEmail =  objVal.Value;
						break;
					case "Individual_NoMail":
						objQi.Individual_NoMail =  objVal.Value;
						break;
					case "Individual_PrefixNameCode":
						objQi.Individual_PrefixNameCode =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError ;
						break;
					case "Individual_AcademicTitle":
						objQi.Individual_AcademicTitle =  objVal.Value;
						break;
					case "Individual_StdOpening":
						objQi.Individual_StdOpening =  objVal.Value;
						break;
					case "Individual_MiddleName":
						objQi.Individual_MiddleName =  objVal.Value;
						break;
					case "Individual_MaidenName":
						objQi.Individual_MaidenName =  objVal.Value;
						break;
					case "Individual_ThesYear":
						objQi.Individual_ThesYear = objVal.Value;
						break;
					// This key fills the same field as Individual_ThesYear, so the two keys are
					// interchangeable sources for the IND_THESYEAR column.
					case "Individual_GraduationYear":
						objQi.Individual_ThesYear = objVal.Value;
						break;
					case "Individual_FirstSetDate":
						objQi.Individual_FirstSetDate = objVal.Value;
						break;
					case "Individual_LngEid":
						objQi.Individual_LngEid = objVal.Value;
						break;
					case "Individual_OriginUniversity":
						objQi.Individual_OriginUniversity = objVal.Value;
						break;
					// This key shares Individual_OriginUniversity with the previous case. When
					// both keys carry values, the HashMap iteration order decides which one is
					// exported.
					case "Individual_University":
						objQi.Individual_OriginUniversity = objVal.Value;
						break;
					case "Individual_ExternalCodeID1":
						objQi.Individual_ExternalCodeID1 = objVal.Value;
						break;
					case "Individual_ExternalCodeID2":
						objQi.Individual_ExternalCodeID2 = objVal.Value;
						break;
					case "Individual_FirstName2":
						objQi.Individual_FirstName2 = objVal.Value;
						break;
					case "Individual_LastName2":
						objQi.Individual_LastName2 = objVal.Value;
						break;
					case "Individual_MaidenName2":
						objQi.Individual_MaidenName2 = objVal.Value;
						break;
					case "Individual_Speciality1":
						objQi.Individual_Speciality1 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Individual_Speciality2":
						objQi.Individual_Speciality2 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Individual_Speciality3":
						objQi.Individual_Speciality3 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Individual_Education1":
						objQi.Individual_Education1 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Individual_Education2":
						objQi.Individual_Education2 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Individual_Education3":
						objQi.Individual_Education3 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Individual_Tendancy1":
						objQi.Individual_Tendancy1 =  objVal.Value;
						break;
					case "Individual_Tendancy2":
						objQi.Individual_Tendancy2 =  objVal.Value;
						break;
					case "Individual_Tendancy3":
						objQi.Individual_Tendancy3 =  objVal.Value;
						break;
					case "Individual_Qualification1":
						objQi.Individual_Qualification1 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Individual_Qualification2":
						objQi.Individual_Qualification2 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Individual_Qualification3":
						objQi.Individual_Qualification3 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					// The map key Workplace_WkpID fills Workplace_ID, which the writers emit in
					// the WKP_ID_CEGEDIM column.
					case "Workplace_WkpID":
						objQi.Workplace_ID =  objVal.Value;
						break;
					case "Workplace_OfficialName":
						objQi.Workplace_OfficialName =  objVal.Value;
						break;
					case "Workplace_UsualName":
						objQi.Workplace_UsualName =  objVal.Value;
						break;
					case "Workplace_TypeCode":
						objQi.Workplace_TypeCode =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Workplace_Email":
						objQi.Workplace_Email =  objVal.Value;
						break;
					case "Workplace_Url":
						objQi.Workplace_Url =  objVal.Value;
						break;
					case "Workplace_StatusCode":
						objQi.Workplace_StatusCode =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Workplace_TelephonePhone":
						objQi.Workplace_TelephonePhone =  objVal.Value;
						break;
					case "Workplace_TelephoneFax":
						objQi.Workplace_TelephoneFax =  objVal.Value;
						break;
					case "Workplace_NumPatients":
						objQi.Workplace_NumPatients =  objVal.Value;
						break;
					case "Workplace_NumBeds":
						objQi.Workplace_NumBeds =  objVal.Value;
						break;
					case "Workplace_NumMedicalEmployees":
						objQi.Workplace_NumMedicalEmployees =  objVal.Value;
						break;
					case "Workplace_ParentUsualName":
						objQi.Workplace_ParentUsualName =  objVal.Value;
						break;
					case "Workplace_ExternalCodeID1":
						objQi.Workplace_ExternalCodeID1 =  objVal.Value;
						break;
					case "Workplace_LocationCode":
						objQi.Workplace_LocationCode =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Workplace_Speciality1":
						objQi.Workplace_Speciality1 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Workplace_Speciality2":
						objQi.Workplace_Speciality2 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;
					case "Workplace_Speciality3":
						objQi.Workplace_Speciality3 =  objVal.Value + "^" + objVal.Lookup + "^" + objVal.OnLookupTransformationError;
						break;

					default: //do nothing
                        break;
                }
			}
		}
		
		// The returned record is never null, even when the entity type is unsupported, because
		// objQi is created unconditionally at the top.
		return objQi;
	}
	
	/**
	 * Builds the record from [entity, additional info], taking values only from the entity's own
	 * JSON attributes. Multi-valued attributes are picked by their dcrruleindex, which decides
	 * which output column each entry fills. Returns null when the type is not HCO, HCP or HCP2.
	 * The entity's own crosswalks always come first in xArray, with crosswalks from the first
	 * rule-0 activitywith entry appended after them.
	 */
	public QiDcr buildQiEntity(JSONArray jObjArray) throws JSONException{
		
		QiDcr fileDef = new QiDcr();
		JSONObject jObj = jObjArray.getJSONObject(0);
		JSONObject jObjAdditionalInfo = jObjArray.getJSONObject(1);
		// HCO selects between the workplace and the individual branches below. bSupportedType
		// alone decides whether a record or null is returned.
		boolean HCO = false;
		boolean bSupportedType = false;

		if (jObj.has("type")) {
		if (jObj.getString("type").equals("configuration/entityTypes/HCO")) {
			HCO =true;
			fileDef.RequestType = "WORKPLACE";
			fileDef.xArray = new JSONArray();
			fileDef.xArray.put(SetCrossWalk(jObj, "HCO", null));
			bSupportedType = true;

		} else if(jObj.getString("type").equals("configuration/entityTypes/HCP") ||
					jObj.getString("type").equals("configuration/entityTypes/HCP2")) {
					fileDef.RequestType = "ACTIVITY";
					fileDef.xArray = new JSONArray();
					fileDef.xArray.put(SetCrossWalk(jObj, "HCP", null));
				bSupportedType = true;
			}
		}
		
		if (bSupportedType) {
			// getJSONObject throws when the entity has no attributes object, so a supported entity
			// without attributes ends the caller's export with a JSONException.
			JSONObject oAttribs = jObj.getJSONObject("attributes");
			
			if (oAttribs.has("Address")) {
				
				JSONArray jArrAddr = oAttribs.getJSONArray("Address");
				
				for (int n=0;n<jArrAddr.length();n++) {
					JSONObject jObjAddr = jArrAddr.getJSONObject(n);
					// Only rule-index-0 addresses are read. If several entries carry index 0, each
					// one overwrites the previous and the last one wins. getInt throws when
					// dcrruleindex is not numeric.
					if (jObjAddr.has("dcrruleindex") && jObjAddr.getInt("dcrruleindex")==0) {
						if (jObjAddr.has("value") ) {
							// The address value is itself an attribute map of arrays, so each
							// sub-attribute is read through helperGetValueString, taking its first
							// element's lookupCode or value.
							JSONObject joAddress = jObjAddr.getJSONObject("value");
							fileDef.Address_Address1 = helperGetValueString(joAddress, "AddressLine1");
							fileDef.Address_Address2 = helperGetValueString(joAddress, "AddressLine2");
							fileDef.Address_ExtendedAddress = helperGetValueString(joAddress, "ExtendedAddress");
							fileDef.Address_Village = helperGetValueString(joAddress, "City");
							fileDef.Address_Village2 = helperGetValueString(joAddress, "Village2");
							fileDef.Address_LgPostCode = helperGetValueString(joAddress, "Zip5");
							fileDef.Address_Dispatch = helperGetValueString(joAddress, "Dispatch");
							fileDef.Address_Dispatch2 = helperGetValueString(joAddress, "Dispatch2");
							fileDef.Address_SubdivisionCode3 = helperGetValueString(joAddress, "SubdivisionCode3");
							fileDef.Address_SubdivisionCode2 = helperGetValueString(joAddress, "SubdivisionCode2");
							fileDef.Address_Brick = helperGetValueString(joAddress, "Brick");
							fileDef.Address_Building = helperGetValueString(joAddress, "Building");
							fileDef.Address_PObox = helperGetValueString(joAddress, "PObox");
							fileDef.Address_Country = helperGetValueString(joAddress, "Country");
							fileDef.Address_AddressID = helperGetValueString(joAddress, "ID");
							// The address ParentID sub-attribute fills the column written as
							// WKP_MANAGER_NAM, which only workplace rows include.
							fileDef.Address_WorkplaceManagerName = helperGetValueString(joAddress, "ParentID");
						}
					}
				}
					
			}
			
			if (oAttribs.has("Phone")) {
				JSONArray jArrSpec = oAttribs.getJSONArray("Phone");
				for (int n=0;n<jArrSpec.length();n++) {
					JSONObject jObjSpec = jArrSpec.getJSONObject(n);
					if (jObjSpec.has("dcrruleindex")) {
						int intRuleIndex = jObjSpec.getInt("dcrruleindex");
						// Rule index 0 is the main number for both kinds of entity. Index 1 is
						// kept only for HCO entities, and any other index is skipped.
						switch (intRuleIndex) {
						  case 0:
							if (HCO)
								fileDef.Workplace_TelephonePhone = helperGetValueOfValueString(jObjSpec, "Number");
							else
								fileDef.Individual_TelephoneMobile = helperGetValueOfValueString(jObjSpec, "Number");
							break;

						  case 1:
							if (HCO)
								fileDef.Workplace_TelephoneFax = helperGetValueOfValueString(jObjSpec, "Number");
							//No fax for Individual
							break;

						  default:
						    //do nothing
						    break;
						}
					}
				}
			}
			
			// These workplace fields come from the HCO's own top-level attributes. The
			// activitywith block further down can overwrite several of them when the HCO also
			// carries a rule-0 activity entry.
			if (HCO) {
				fileDef.Workplace_UsualName = helperGetValueString(oAttribs, "Name");
				fileDef.Workplace_ParentUsualName = helperGetValueString(oAttribs, "ParentSatellite");
				// ClassofTradeN is a nested value whose FacilityType sub-attribute becomes the
				// workplace type code. When the first ClassofTradeN entry has no value object, the
				// type code is left unset.
				JSONObject joClassofTradeN = helperGetValue(oAttribs,"ClassofTradeN");
				if(joClassofTradeN!=null)
					fileDef.Workplace_TypeCode = helperGetValueString(joClassofTradeN, "FacilityType");
				fileDef.Workplace_StatusCode = helperGetValueString(oAttribs, "Status");
				fileDef.Workplace_NumBeds = helperGetValueString(oAttribs, "TotalStaffedBeds");
				fileDef.Workplace_NumPatients = helperGetValueString(oAttribs, "NumPatients");
				fileDef.Workplace_NumMedicalEmployees = helperGetValueString(oAttribs, "NumEmployees");
				fileDef.Workplace_Email = helperGetValueString(oAttribs, "Email");
				fileDef.Workplace_Url = helperGetValueString(oAttribs, "WebsiteURL");
				
				if (oAttribs.has("Specialities")) {
					JSONArray jArrSpec = oAttribs.getJSONArray("Specialities");
					for (int n=0;n<jArrSpec.length();n++) {
						JSONObject jObjSpec = jArrSpec.getJSONObject(n);
						if (jObjSpec.has("dcrruleindex")) {
							int intRuleIndex = jObjSpec.getInt("dcrruleindex");
							// Rule indexes 0 to 2 fill the three workplace speciality columns.
							// Higher indexes are ignored for workplaces.
							switch (intRuleIndex) {
						      case 0:
						    	fileDef.Workplace_Speciality1 = helperGetValueOfValueString(jObjSpec, "Specialty");
						        break;

							  case 1:
							    fileDef.Workplace_Speciality2 = helperGetValueOfValueString(jObjSpec, "Specialty");
							    break;
							    
							  case 2:
								fileDef.Workplace_Speciality3 = helperGetValueOfValueString(jObjSpec, "Specialty");
								break;

							  default:
							    //do nothing
							    break;
							}
						}
					}
				}
				
				if (oAttribs.has("Identifiers")) {
					JSONArray jArrID = oAttribs.getJSONArray("Identifiers");
					for (int n=0;n<jArrID.length();n++) {
						JSONObject jObjID = jArrID.getJSONObject(n);
						// The loop stops at the first rule-0 identifier, so later rule-0
						// identifiers are never read. This differs from the individual branch,
						// which visits every identifier.
						if (jObjID.has("dcrruleindex") && jObjID.getInt("dcrruleindex")==0) {
							fileDef.Workplace_ExternalCodeID1 = helperGetValueOfValueString(jObjID, "ID");
							break;
						}
					}
				}
			}

			// jObjAdditionalInfo comes from getJSONObject, which throws rather than returning
			// null. Every field here is therefore taken from the additional info, and each becomes
			// "" when its key is missing.
			if (jObjAdditionalInfo != null) {
				fileDef.Process = helperGetString(jObjAdditionalInfo, "Process");
				fileDef.RequestDate = helperGetString(jObjAdditionalInfo, "RequestDate");
				fileDef.CallDate = helperGetString(jObjAdditionalInfo, "CallDate");
				fileDef.Line = helperGetString(jObjAdditionalInfo, "Line");
				fileDef.User = helperGetString(jObjAdditionalInfo, "User");
				fileDef.RequestID_Client = helperGetString(jObjAdditionalInfo, "RequestClientID");
				fileDef.Territory = helperGetString(jObjAdditionalInfo, "Territory");
				fileDef.VisitTypeCod = helperGetString(jObjAdditionalInfo, "VisitTypeCod");

				fileDef.Product_1 = helperGetString(jObjAdditionalInfo, "Product_1");
				fileDef.Product_2 = helperGetString(jObjAdditionalInfo, "Product_2");
				fileDef.Product_3 = helperGetString(jObjAdditionalInfo, "Product_3");
				fileDef.Product_4 = helperGetString(jObjAdditionalInfo, "Product_4");
				fileDef.Product_5 = helperGetString(jObjAdditionalInfo, "Product_5");

				fileDef.Replacement = helperGetString(jObjAdditionalInfo, "Replacement");
				fileDef.Appointment = helperGetString(jObjAdditionalInfo, "Appointment");
				fileDef.Effective = helperGetString(jObjAdditionalInfo, "Effective");
				fileDef.AM_PM = helperGetString(jObjAdditionalInfo, "AM_PM");
				fileDef.RequestProcess = helperGetString(jObjAdditionalInfo, "RequestProcess");
				fileDef.RequestComment = helperGetString(jObjAdditionalInfo, "RequestComment");
				fileDef.CallerConnerctorID = helperGetString(jObjAdditionalInfo, "CallerConnerctorID");
				fileDef.Source = helperGetString(jObjAdditionalInfo, "Source");


			}

			// OKRequestID receives the same RequestClientID text as RequestID_Client. The writers
			// shown here emit only RequestID_Client.
			fileDef.OKRequestID = helperGetString(jObjAdditionalInfo, "RequestClientID");
			
			// Individual fields are filled only for HCP and HCP2 entities. Workplace rows never
			// print them, and activity rows print them all.
			if (!HCO) {
				fileDef.Individual_IndID = helperGetValueString(oAttribs, "IndID");
				
				fileDef.Individual_GenderCode = helperGetValueString(oAttribs, "Gender");

				fileDef.Individual_PrefixNameCode = helperGetValueString(oAttribs, "PrefixNameCode");
				fileDef.Individual_TitleCode = helperGetValueString(oAttribs, "TitleCode");
				fileDef.Individual_AcademicTitle = helperGetValueString(oAttribs, "AcademicTitle");
				fileDef.Individual_StdOpening = helperGetValueString(oAttribs, "StdOpening");
				fileDef.Individual_FirstName = helperGetValueString(oAttribs, "FirstName");
				fileDef.Individual_FirstName2 = helperGetValueString(oAttribs, "FirstName2");

				fileDef.Individual_MiddleName = helperGetValueString(oAttribs, "MiddleName");
				fileDef.Individual_LastName = helperGetValueString(oAttribs, "LastName");
				fileDef.Individual_LastName2 = helperGetValueString(oAttribs, "LastName2");
				fileDef.Individual_MaidenName = helperGetValueString(oAttribs, "MaidenName");
				fileDef.Individual_MaidenName2 = helperGetValueString(oAttribs, "MaidenName2");
				fileDef.Individual_ThesYear = helperGetValueString(oAttribs, "ThesYear");
				fileDef.Individual_BirthYear = helperGetValueString(oAttribs, "YoB");
				fileDef.Individual_BirthDay = helperGetValueString(oAttribs, "BirthDay");
				// FirstSetDate is normalised to a UTC timestamp by helperGetDateValueString, while
				// YoB and BirthDay are copied unchanged.
				fileDef.Individual_FirstSetDate = helperGetDateValueString(oAttribs, "FirstSetDate");
				fileDef.Individual_TypeCode = helperGetValueString(oAttribs, "TypeCode");
				fileDef.Individual_ClassCode = helperGetValueString(oAttribs, "ClassCode");
				fileDef.Individual_StatusCode = helperGetValueString(oAttribs, "StatusCode");
				fileDef.Individual_StateCode = helperGetValueString(oAttribs, "StateCode");
				fileDef.Individual_Privacy = helperGetValueString(oAttribs, "Privacy");
				fileDef.Individual_OriginUniversity = helperGetValueString(oAttribs, "OriginUniversity");
				fileDef.Individual_Email1 = helperGetValueString(oAttribs, "Email1");
				fileDef.Individual_Url = helperGetValueString(oAttribs, "Url");
				fileDef.Individual_LngEid = helperGetValueString(oAttribs, "LngEid");
				
				if (oAttribs.has("Specialities")) {
					JSONArray jArrSpec = oAttribs.getJSONArray("Specialities");
					for (int n=0;n<jArrSpec.length();n++) {
						JSONObject jObjSpec = jArrSpec.getJSONObject(n);
						if (jObjSpec.has("dcrruleindex")) {
							int intRuleIndex = jObjSpec.getInt("dcrruleindex");
							// Rule indexes map in groups of three: 0 to 2 are specialities, 3 to 5
							// education, 6 to 8 tendencies and 9 to 11 qualifications. For
							// example, index 7 fills Individual_Tendancy2. Values here are a
							// single lookup code or value, not the caret triple used by the map
							// overload.
							switch (intRuleIndex) {
						      case 0:
						    	fileDef.Individual_Speciality1 = helperGetValueOfValueString(jObjSpec, "Specialty");
						        break;

							  case 1:
							    fileDef.Individual_Speciality2 = helperGetValueOfValueString(jObjSpec, "Specialty");
							    break;
							    
							  case 2:
								fileDef.Individual_Speciality3 = helperGetValueOfValueString(jObjSpec, "Specialty");
								break;
								
							  case 3:
								fileDef.Individual_Education1 = helperGetValueOfValueString(jObjSpec, "Specialty");
								break;
								
							  case 4:
									fileDef.Individual_Education2 = helperGetValueOfValueString(jObjSpec, "Specialty");
									break;
								
							  case 5:
									fileDef.Individual_Education3 = helperGetValueOfValueString(jObjSpec, "Specialty");
									break;
									
							  case 6:
									fileDef.Individual_Tendancy1 = helperGetValueOfValueString(jObjSpec, "Specialty");
									break;
							  case 7:
									fileDef.Individual_Tendancy2 = helperGetValueOfValueString(jObjSpec, "Specialty");
									break;
							  case 8:
									fileDef.Individual_Tendancy3 = helperGetValueOfValueString(jObjSpec, "Specialty");
									break;
							  case 9:
									fileDef.Individual_Qualification1 = helperGetValueOfValueString(jObjSpec, "Specialty");
									break;
							  case 10:
									fileDef.Individual_Qualification2 = helperGetValueOfValueString(jObjSpec, "Specialty");
									break;
							  case 11:
									fileDef.Individual_Qualification3 = helperGetValueOfValueString(jObjSpec, "Specialty");
									break;
									

							  default:
							    //do nothing
							    break;
							}
						}
					}
				}
				
				if (oAttribs.has("Identifiers")) {
					JSONArray jArrID = oAttribs.getJSONArray("Identifiers");
					for (int n=0;n<jArrID.length();n++) {
						JSONObject jObjID = jArrID.getJSONObject(n);
						// Rule-0 and rule-1 identifiers that have a value fill the first and
						// second external codes. The loop reads every identifier.
						if (jObjID.has("dcrruleindex")) {
						   // Reassigning jObjID only changes the local reference, so the
						   // identifiers array is not modified. The ID is read from the nested
						   // value map as its first element's lookupCode or value.
						   if(jObjID.getInt("dcrruleindex")==0){
								if(jObjID.has("value")) {
									jObjID=jObjID.getJSONObject("value");
									fileDef.Individual_ExternalCodeID1 = helperGetValueString(jObjID, "ID");
								}
							} else if(1 == jObjID.getInt("dcrruleindex") ) {
								if(jObjID.has("value")) {
									jObjID=jObjID.getJSONObject("value");
									fileDef.Individual_ExternalCodeID2 = helperGetValueString(jObjID, "ID");
								}
							}
						}
					}
				}
				
				// helperGetValue takes the value of the first preference entry only.
				// AllowedToContact is copied into the IND_NO_VISIT column unchanged.
				if (oAttribs.has("PrivacyPreferences")) {
					JSONObject joPrivacy = helperGetValue(oAttribs, "PrivacyPreferences");
					if (joPrivacy!=null) {
						fileDef.Individual_NoEmail = helperGetValueString(joPrivacy, "EmailOptOut");
						fileDef.Individual_NoCall = helperGetValueString(joPrivacy, "PhoneOptOut");
						fileDef.Individual_NoVisit = helperGetValueString(joPrivacy, "AllowedToContact");
						fileDef.Individual_NoMail = helperGetValueString(joPrivacy, "MailOptOut");
					}
					
				}
			}
			
			// This block runs for HCO and HCP entities alike. Only the first entry whose
			// dcrruleindex is 0 is processed: it contributes an Activity crosswalk and an HCO
			// crosswalk, and its value fills the workplace and activity columns.
			if (oAttribs.has("activitywith")) {
				
				JSONArray jArrSpec = oAttribs.getJSONArray("activitywith");
				for (int n=0;n<jArrSpec.length();n++) {
					JSONObject jObjActWith = jArrSpec.getJSONObject(n);
					if(jObjActWith.has("dcrruleindex") && jObjActWith.getInt("dcrruleindex")==0) {
						if( jObjActWith.has("refRelation") )
							fileDef.xArray.put(SetCrossWalk(jObjActWith.getJSONObject("refRelation"),"Activity",null));
						if( jObjActWith.has("refEntity") )
							fileDef.xArray.put(SetCrossWalk(jObjActWith.getJSONObject("refEntity"),"HCO",null));
					
					// The related workplace's attributes overwrite any workplace fields set
					// earlier from the entity itself. Its status comes from StatusIMS, not Status.
					if (jObjActWith.has("value")) {

						jObjActWith = jObjActWith.getJSONObject("value");
						
						fileDef.Workplace_UsualName = helperGetValueString(jObjActWith, "Name");
						fileDef.Workplace_OfficialName = helperGetValueString(jObjActWith, "OfficialName");
						fileDef.Workplace_ParentUsualName = helperGetValueString(jObjActWith, "ParentSatellite");
						JSONObject jObjClassOfTrade = helperGetValue(jObjActWith,"ClassofTradeN");
						if(jObjClassOfTrade!=null)
							fileDef.Workplace_TypeCode = helperGetValueString(jObjClassOfTrade, "FacilityType");
						fileDef.Workplace_StatusCode = helperGetValueString(jObjActWith, "StatusIMS");
						fileDef.Workplace_NumBeds = helperGetValueString(jObjActWith, "TotalStaffedBeds");
						fileDef.Workplace_NumPatients = helperGetValueString(jObjActWith, "NumPatients");
						fileDef.Workplace_NumMedicalEmployees = helperGetValueString(jObjActWith, "NumEmployees");
						
						
						//activity information		
						
						fileDef.Activity_WorkingStatusMode = helperGetValueString(jObjActWith, "WorkingStatus");
						JSONObject jObjAffiliationRole = helperGetValue(jObjActWith,"AffiliationRole");
						// Prints the role object, or null, to standard output once for each entity
						// with a rule-0 activity value.
						System.out.println("---------Role-----"+jObjAffiliationRole);
						if(jObjAffiliationRole!=null)
							fileDef.Activity_Role1 = helperGetValueString(jObjAffiliationRole, "RoleName");
						// Start and end dates get the same UTC normalisation as FirstSetDate. A
						// missing date stays "".
						fileDef.Activity_StartDate = helperGetDateValueString(jObjActWith,"startDate");
						fileDef.Activity_EndDate = helperGetDateValueString(jObjActWith,"endDate");
						fileDef.Activity_StatusCode = helperGetValueString(jObjActWith, "AffiliationStatus");
						JSONObject jObjActEmail = helperGetValue(jObjActWith, "ActEmail");
						if(jObjActEmail!=null)
							fileDef.Activity_Email = helperGetValueString(jObjActEmail, "Email");
						fileDef.Activity_Url = helperGetValueString(jObjActWith, "ActWebsiteURL");
						JSONObject jObjActPhone = helperGetValue(jObjActWith, "ActPhone");
						if(jObjActPhone!=null)
							fileDef.Activity_Phone = helperGetValueString(jObjActPhone, "Number");
						JSONObject jObjActID = helperGetValue(jObjActWith, "ActIdentifiers");
						if(jObjActID!=null)
							fileDef.Activity_ID = helperGetValueString(jObjActID, "ID");
						// The main workplace phone is rule index 0 and the fax is rule index 1,
						// read from the related workplace's phone list.
						if (jObjActWith.has("Phone")) {
							JSONArray jArrPhone = jObjActWith.getJSONArray("Phone");
							for (int k=0;k<jArrPhone.length();k++) {
								JSONObject jObjPhone = jArrPhone.getJSONObject(k);
								if (jObjPhone.has("dcrruleindex")) {
									int intRuleIndex = jObjPhone.getInt("dcrruleindex");
									switch (intRuleIndex) {
										case 0:
											fileDef.Workplace_TelephonePhone = helperGetValueOfValueString(jObjPhone, "Number");
											break;

										case 1:
											fileDef.Workplace_TelephoneFax = helperGetValueOfValueString(jObjPhone, "Number");
											break;

										default:
											//do nothing
											break;
									}
								}
							}
						}	
						JSONObject jObjEmail = helperGetValue(jObjActWith, "Email");
						if(jObjEmail!=null)
							fileDef.Workplace_Email = helperGetValueString(jObjEmail, "Email");
						fileDef.Workplace_Url = helperGetValueString(jObjActWith, "WebsiteURL");
						// This runs after the phone loop. When the first phone entry has a value
						// object, its number replaces whatever rule index 0 produced above, so the
						// first entry's number ends up in WKP_TELEPHONE_PHONE.
						JSONObject jObjPhone = helperGetValue(jObjActWith, "Phone");
						if(jObjPhone!=null)
							fileDef.Workplace_TelephonePhone = helperGetValueString(jObjPhone, "Number");
						// Only the first speciality and the first identifier of the related
						// workplace are read, into the first speciality column and the first
						// external code.
						JSONObject jObjSpec = helperGetValue(jObjActWith, "Specialities");
						if(jObjSpec!=null)
							fileDef.Workplace_Speciality1 = helperGetValueString(jObjSpec, "Specialty");
						JSONObject jObjID = helperGetValue(jObjActWith, "Identifiers");
						if(jObjID!=null)
							fileDef.Workplace_ExternalCodeID1 = helperGetValueString(jObjID, "ID");
					}
					// only the first activity with rule index 0 is used
					break;
					}
				}
			}
			
			return fileDef ;
		}
		
		// Reached only for unsupported or missing types. exportQiDcr reads RequestType from the
		// result without a null check.
		return null;
	}
	
	/**
	 * Returns the value object of the attribute's first element, or null when the attribute is
	 * missing, empty, not an array, or its first element has no value object. Every JSONException
	 * is swallowed, so callers test for null instead of catching.
	 */
	private JSONObject helperGetValue(JSONObject oAttribs, String attribName) {
		
		JSONObject oValue = null;
		
		try {
			JSONArray arrRequestType = oAttribs.getJSONArray(attribName);
			JSONObject oRequestType = arrRequestType.getJSONObject(0);
			oValue = oRequestType.getJSONObject("value");
			
		} catch (JSONException e) {
			;
		}
		
		return oValue ;
		
	}

	/**
	 * Returns the raw string under the key, or "" when the key is absent or getString throws. No
	 * trimming or other conversion is applied.
	 */
	private String helperGetString(JSONObject oAttribs, String attribName) {
		try {
			if(!oAttribs.has(attribName))
				return "";
			else {
				String strVal = oAttribs.getString(attribName);
				return strVal;
			}

		} catch (JSONException e) {
			return "" ;
		}
		
	}
	
	/**
	 * Reads oAttribs.value, a map of attribute arrays, and returns the first element's lookupCode
	 * or value for attribName. The result is "" when any level is missing.
	 */
	private String helperGetValueOfValueString(JSONObject oAttribs, String attribName) {
		
		String requestType = "";
		
		try {
			if (oAttribs.has("value")) {
				 
				JSONObject jObjAttrVal = oAttribs.getJSONObject("value");
				requestType = helperGetValueString (jObjAttrVal, attribName);
			}
		} catch (JSONException e) {
			;
		}
		
		return  requestType ;
		
	}
	
	/**
	 * Reads the first element of an attribute array and prefers its lookupCode over its value.
	 * Example: [{"value":"X","lookupCode":"C"}] gives C. Any missing level, or an element with
	 * neither key, yields "".
	 */
	private String helperGetValueString(JSONObject oAttribs, String attribName) {
		
		String requestType = "";
		
		try {
			JSONArray arrRequestType = oAttribs.getJSONArray(attribName);
			JSONObject oRequestType = arrRequestType.getJSONObject(0);
			if (oRequestType.has("lookupCode"))
				requestType = oRequestType.getString("lookupCode");
			else 
				requestType = oRequestType.getString("value");
		} catch (JSONException e) {
			;
		}
		
		return  requestType ;
		
	}
	
	/**
	 * Normalises a timestamp attribute to UTC with millisecond precision. Example: an input time
	 * of 10:15:30.000+0100 comes out as 09:15:30.000 followed by Z.
	 */
	private String helperGetDateValueString(JSONObject oAttribs, String attribName) {

		String value = "";
		try {
			JSONArray arrRequestType = oAttribs.getJSONArray(attribName);
			JSONObject oRequestType = arrRequestType.getJSONObject(0);
			value = oRequestType.getString("value").trim();
			SimpleDateFormat inFormatter;
					// The format is chosen by length alone. A 10-character value is read as a date
					// only, and any other length must match the full pattern with a numeric zone
					// offset, otherwise parsing fails.
					if (value.length()==10)
						inFormatter = new SimpleDateFormat("yyyy-MM-dd");
					else
						inFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ") ;//.SSS+0100
					inFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					// A date-only input parses as UTC midnight, so it comes out as that date
					// followed by T00:00:00.000Z.
					Date date = inFormatter.parse(value);
					// The output formatter uses UTC, which the appended literal Z denotes. On a
					// parse failure the trimmed input string is returned unchanged. A missing
					// attribute returns an empty string.
					SimpleDateFormat outFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
					outFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					value = outFormatter.format(date) + "Z" ;

		} catch (JSONException e) {
			;
		} catch (ParseException ex) {
				// Parse failures are reported only on standard output. The caller still receives
				// the trimmed input text.
				System.out.println("Parse Date Error,  Date String: " + value );
				System.out.println(ex.getMessage());
		}
		
		return  value ;
		
	}

	/**
	 * Builds an entity body of type QIValidationRequest that carries one Status value and one
	 * crosswalk. Example: status S, type T and value V give attributes.Status [{value:S}] and
	 * crosswalks [{type:T, value:V}].
	 */
	private JSONObject buildReltioVRUpdate(String newStatus, String xWalkType, String xWalkValue) throws JSONException {
		JSONObject result = new JSONObject();
		
		// type
		result.put("type", "configuration/entityTypes/QIValidationRequest");
		
		// attributes
		JSONObject statusValue = new JSONObject();
		statusValue.put("value", newStatus);
		
		JSONArray statusArr = new JSONArray();
		statusArr.put(statusValue);
		
		JSONObject status = new JSONObject();
		status.put("Status", statusArr);
		
		result.put("attributes", status);
		
		// crosswalks
		JSONObject crosswalk = new JSONObject();
		crosswalk.put("type", xWalkType);
		crosswalk.put("value", xWalkValue);
		
		JSONArray xWalkArr = new JSONArray();
		xWalkArr.put(crosswalk);
		
		result.put("crosswalks", xWalkArr);
		
		return result;
	}
	
/**
 * Writes one activity row, or the activity header when qi is null, in section order: request
 * header with SOURCE, individual, activity, workplace-activity, then address without the manager
 * column. Only the address section ends without a separator, so it must remain last.
 */
public void WriteRowActVRToStringBuilder(StringBuilder sb, QiDcr qi) {
		
		writeValidatinRequestHeaderToStringBuilder(sb, qi, true);
		writeIndividualInfoToStringBuilder(sb, qi);
		writeActivityInfoToStringBuilder(sb, qi);
		writeWorkplaceActivityInfoToStringBuilder(sb, qi);
		writeAddressInfoToStringBuilder(sb, qi, true);
	}

/**
 * Writes one workplace row, or its header for null: request header without SOURCE, workplace
 * section, then address with the manager column. The row totals 63 columns.
 */
public void WriteRowWkpVRToStringBuilder(StringBuilder sb, QiDcr qi) {
		
		writeValidatinRequestHeaderToStringBuilder(sb, qi, false);
		writeWorkplaceInfoToStringBuilder(sb, qi);
		writeAddressInfoToStringBuilder(sb, qi, false);
}

/**
 * Emits the 20 request-header columns, plus SOURCE for activity rows, each followed by a
 * separator. Data rows always write the literal Q in the PROCESS column; qi.Process, although both
 * builders fill it, is not written here.
 */
private void writeValidatinRequestHeaderToStringBuilder(StringBuilder sb, QiDcr qi, boolean isActivty) {
	
	// the first field gets no separator in front of it
	sb.append((qi==null)? "PROCESS" : DelimitedRecord.formatField("Q"));
	sb.append("|");

	sb.append((qi==null)? "REQUEST_DATE" : DelimitedRecord.formatField(qi.RequestDate));
	sb.append("|");
	
	sb.append((qi==null)? "CALL_DATE" : DelimitedRecord.formatField(qi.CallDate));
	sb.append("|");

	sb.append((qi==null)? "LINE" : DelimitedRecord.formatField(qi.Line));
	sb.append("|");

	sb.append((qi==null)? "USER" : DelimitedRecord.formatField(qi.User));
	sb.append("|");

	sb.append((qi==null)? "TERRITORY" : DelimitedRecord.formatField(qi.Territory));
	sb.append("|");

	sb.append((qi==null)? "VISIT_TYPE_COD" : DelimitedRecord.formatField(qi.VisitTypeCod));
	sb.append("|");

	sb.append((qi==null)? "PRODUCT_1" : DelimitedRecord.formatField(qi.Product_1));
	sb.append("|");

	sb.append((qi==null)? "PRODUCT_2" : DelimitedRecord.formatField(qi.Product_2));
	sb.append("|");

	sb.append((qi==null)? "PRODUCT_3" : DelimitedRecord.formatField(qi.Product_3));
	sb.append("|");

	sb.append((qi==null)? "PRODUCT_4" : DelimitedRecord.formatField(qi.Product_4));
	sb.append("|");

	sb.append((qi==null)? "PRODUCT_5" : DelimitedRecord.formatField(qi.Product_5));
	sb.append("|");

	sb.append((qi==null)? "REPLACEMENT" : DelimitedRecord.formatField(qi.Replacement));
	sb.append("|");

	sb.append((qi==null)? "APPOINTMENT" : DelimitedRecord.formatField(qi.Appointment));
	sb.append("|");

	sb.append((qi==null)? "EFFECTIVE" : DelimitedRecord.formatField(qi.Effective));
	sb.append("|");

	sb.append((qi==null)? "AM_PM" : DelimitedRecord.formatField(qi.AM_PM));
	sb.append("|");

	sb.append((qi==null)? "REQUEST_ID_CLIENT" : DelimitedRecord.formatField(qi.RequestID_Client));
	sb.append("|");

	sb.append((qi==null)? "REQUEST_PROCESS" : DelimitedRecord.formatField(qi.RequestProcess));
	sb.append("|");

	sb.append((qi==null)? "REQUEST_COMMENT" : DelimitedRecord.formatField(qi.RequestComment));
	sb.append("|");

	sb.append((qi==null)? "CALLER_CONNECTOR_ID" : DelimitedRecord.formatField(qi.CallerConnerctorID));
	sb.append("|");

	// Workplace rows carry their SOURCE column in the workplace section instead, filled from
	// Workplace_Source rather than Source.
	if(isActivty){
		sb.append((qi==null)? "SOURCE" : DelimitedRecord.formatField(qi.Source));
		sb.append("|");
	}
}
	/**
	 * Writes 14 shared address columns, then the manager name for workplace rows only, then
	 * ADR_ID. That gives 15 columns for activity rows and 16 for workplace rows.
	 */
	private void writeAddressInfoToStringBuilder(StringBuilder sb, QiDcr qi, boolean isActivity) {
		
		sb.append((qi==null)? "WKP_ADR1_BUILDING_LABEL" : DelimitedRecord.formatField(qi.Address_Building));
		sb.append("|");

		sb.append((qi==null)? "WKP_ADR1_PO_BOX_LBL" : DelimitedRecord.formatField(qi.Address_PObox));
		sb.append("|");

		sb.append((qi==null)? "ADR1_COUNTRY" : DelimitedRecord.formatField(qi.Address_Country));
		sb.append("|");

		sb.append((qi==null)? "ADR1_ADDRESS_LBL" : DelimitedRecord.formatField(qi.Address_Address1));
		sb.append("|");

		sb.append((qi==null)? "ADR1_ADDRESS_LBL_2" : DelimitedRecord.formatField(qi.Address_Address2));
		sb.append("|");

		sb.append((qi==null)? "ADR1_EXT_LBL" : DelimitedRecord.formatField(qi.Address_ExtendedAddress));
		sb.append("|");

		sb.append((qi==null)? "ADR1_VILLAGE_LBL" : DelimitedRecord.formatField(qi.Address_Village));
		sb.append("|");

		sb.append((qi==null)? "ADR1_VILLAGE_LBL_2" : DelimitedRecord.formatField(qi.Address_Village2));
		sb.append("|");

		sb.append((qi==null)? "ADR1_LGPOSTCODE" : DelimitedRecord.formatField(qi.Address_LgPostCode));
		sb.append("|");

		sb.append((qi==null)? "Address_Dispatch" : DelimitedRecord.formatField(qi.Address_Dispatch));
		sb.append("|");

		sb.append((qi==null)? "ADR1_DISPATCH_LBL_2" : DelimitedRecord.formatField(qi.Address_Dispatch2));
		sb.append("|");

		sb.append((qi==null)? "ADR1_SUBDIVISION_COD_3" : DelimitedRecord.formatField(qi.Address_SubdivisionCode3));
		sb.append("|");

		sb.append((qi==null)? "ADR1_SUBDIVISION_COD_2" : DelimitedRecord.formatField(qi.Address_SubdivisionCode2));
		sb.append("|");

		sb.append((qi==null)? "BRICK" : DelimitedRecord.formatField(qi.Address_Brick));
		sb.append("|");

		if(!isActivity) { // No Address_WorkplaceManagerName field for Activity requests
			sb.append((qi == null) ? "WKP_MANAGER_NAM" : DelimitedRecord.formatField(qi.Address_WorkplaceManagerName));
			sb.append("|");
		}

		// ADR_ID is written without a trailing separator and no line ending is added here. Any
		// column added after it would need a separator placed before it.
		sb.append((qi==null)? "ADR_ID" : DelimitedRecord.formatField(qi.Address_AddressID));
	}
	
	/**
	 * Writes 44 individual columns, each ending with a separator. Lookup-coded fields print
	 * whatever text the builder stored, a plain code or a caret triple.
	 */
	private void writeIndividualInfoToStringBuilder(StringBuilder sb, QiDcr qi) {
		
		sb.append((qi==null)? "IND_ID_CEGEDIM" :DelimitedRecord.formatField(qi.Individual_IndID));
		sb.append("|");

		sb.append((qi==null)? "IND_GENDER_COD" :DelimitedRecord.formatField(qi.Individual_GenderCode));
		sb.append("|");

		sb.append((qi==null)? "IND_PREFIXNAME_COD" : DelimitedRecord.formatField(qi.Individual_PrefixNameCode));
		sb.append("|");

		sb.append((qi==null)? "IND_TITLE_COD" :DelimitedRecord.formatField(qi.Individual_TitleCode));
		sb.append("|");

		sb.append((qi==null)? "IND_ACADEMIC_TITLE" :DelimitedRecord.formatField(qi.Individual_AcademicTitle));
		sb.append("|");

		sb.append((qi==null)? "IND_STDOPENING" :DelimitedRecord.formatField(qi.Individual_StdOpening));
		sb.append("|");

		sb.append((qi==null)? "IND_FIRSTNAME" :DelimitedRecord.formatField(qi.Individual_FirstName));
		sb.append("|");

		sb.append((qi==null)? "IND_FIRSTNAME_2" :DelimitedRecord.formatField(qi.Individual_FirstName2));
		sb.append("|");

		sb.append((qi==null)? "IND_MIDDLENAME" :DelimitedRecord.formatField(qi.Individual_MiddleName));
		sb.append("|");

		sb.append((qi==null)? "IND_LASTNAME" :DelimitedRecord.formatField(qi.Individual_LastName));
		sb.append("|");

		sb.append((qi==null)? "IND_LASTNAME_2" :DelimitedRecord.formatField(qi.Individual_LastName2));
		sb.append("|");

		sb.append((qi==null)? "MAIDENNAME" :DelimitedRecord.formatField(qi.Individual_MaidenName));
		sb.append("|");

		sb.append((qi==null)? "MAIDENNAME_2" :DelimitedRecord.formatField(qi.Individual_MaidenName2));
		sb.append("|");

		sb.append((qi==null)? "IND_THESYEAR" :DelimitedRecord.formatField(qi.Individual_ThesYear));
		sb.append("|");

		sb.append((qi==null)? "IND_BIRTH_YEAR" :DelimitedRecord.formatField(qi.Individual_BirthYear));
		sb.append("|");

		sb.append((qi==null)? "IND_BIRTH_DAY" :DelimitedRecord.formatField(qi.Individual_BirthDay));
		sb.append("|");

		sb.append((qi==null)? "IND_FIRSTSETDATE" :DelimitedRecord.formatField(qi.Individual_FirstSetDate));
		sb.append("|");

		sb.append((qi==null)? "IND_INDTYPE_COD" :DelimitedRecord.formatField(qi.Individual_TypeCode));
		sb.append("|");

		sb.append((qi==null)? "IND_CLASS_COD" :DelimitedRecord.formatField(qi.Individual_ClassCode));
		sb.append("|");

		sb.append((qi==null)? "IND_STATUS_COD" :DelimitedRecord.formatField(qi.Individual_StatusCode));
		sb.append("|");

		sb.append((qi==null)? "IND_STATE_COD" :DelimitedRecord.formatField(qi.Individual_StateCode));
		sb.append("|");

		sb.append((qi==null)? "IND_NO_CALL" :DelimitedRecord.formatField(qi.Individual_NoCall));
		sb.append("|");

		sb.append((qi==null)? "IND_NO_VISIT" :DelimitedRecord.formatField(qi.Individual_NoVisit));
		sb.append("|");

		sb.append((qi==null)? "IND_NO_EMAIL" :DelimitedRecord.formatField(qi.Individual_NoEmail));
		sb.append("|");

		sb.append((qi==null)? "IND_NO_MAIL" :DelimitedRecord.formatField(qi.Individual_NoMail));
		sb.append("|");

		sb.append((qi==null)? "IND_ORIGIN_UNIVERSITY" :DelimitedRecord.formatField(qi.Individual_OriginUniversity));
		sb.append("|");

		sb.append((qi==null)? "IND_EMAIL_1" :DelimitedRecord.formatField(qi.Individual_Email1));
		sb.append("|");

		sb.append((qi==null)? "IND_URL" :DelimitedRecord.formatField(qi.Individual_Url));
		sb.append("|");

		sb.append((qi==null)? "IND_TELEPHONE_MOBILE" :DelimitedRecord.formatField(qi.Individual_TelephoneMobile));
		sb.append("|");

		sb.append((qi==null)? "IND_LNG_EID" :DelimitedRecord.formatField(qi.Individual_LngEid));
		sb.append("|");

		sb.append((qi==null)? "IND_SPECIALITY_1" :DelimitedRecord.formatField(qi.Individual_Speciality1));
		sb.append("|");

		sb.append((qi==null)? "IND_SPECIALITY_2" :DelimitedRecord.formatField(qi.Individual_Speciality2));
		sb.append("|");

		sb.append((qi==null)? "IND_SPECIALITY_3" :DelimitedRecord.formatField(qi.Individual_Speciality3));
		sb.append("|");

		sb.append((qi==null)? "IND_EDUCATION_1" :DelimitedRecord.formatField(qi.Individual_Education1));
		sb.append("|");

		sb.append((qi==null)? "IND_EDUCATION_2" :DelimitedRecord.formatField(qi.Individual_Education2));
		sb.append("|");

		sb.append((qi==null)? "IND_EDUCATION_3" :DelimitedRecord.formatField(qi.Individual_Education3));
		sb.append("|");

		sb.append((qi==null)? "IND_TENDENCY_1" :DelimitedRecord.formatField(qi.Individual_Tendancy1));
		sb.append("|");

		sb.append((qi==null)? "IND_TENDENCY_2" :DelimitedRecord.formatField(qi.Individual_Tendancy2));
		sb.append("|");

		sb.append((qi==null)? "IND_TENDENCY_3" :DelimitedRecord.formatField(qi.Individual_Tendancy3));
		sb.append("|");

		sb.append((qi==null)? "IND_QUALIFICATION_1" :DelimitedRecord.formatField(qi.Individual_Qualification1));
		sb.append("|");

		sb.append((qi==null)? "IND_QUALIFICATION_2" :DelimitedRecord.formatField(qi.Individual_Qualification2));
		sb.append("|");

		sb.append((qi==null)? "IND_QUALIFICATION_3" :DelimitedRecord.formatField(qi.Individual_Qualification3));
		sb.append("|");

		sb.append((qi==null)? "IND_EXTERNAL_COD_I1" :DelimitedRecord.formatField(qi.Individual_ExternalCodeID1));
		sb.append("|");

		sb.append((qi==null)? "IND_EXTERNAL_COD_I2" :DelimitedRecord.formatField(qi.Individual_ExternalCodeID2));
		sb.append("|");

	}
	
	/**
	 * Writes 11 activity columns, each followed by a separator.
	 */
	private void writeActivityInfoToStringBuilder(StringBuilder sb, QiDcr qi) {
		
		sb.append((qi==null)? "ACT_ID_CEGEDIM" :DelimitedRecord.formatField(qi.Activity_ID));
		sb.append("|");

		sb.append((qi==null)? "ACT_WORKINGSTATUS_COD" :DelimitedRecord.formatField(qi.Activity_WorkingStatusMode));
		sb.append("|");

		sb.append((qi==null)? "ACT_ROLE_1" :DelimitedRecord.formatField(qi.Activity_Role1));
		sb.append("|");

		sb.append((qi==null)? "ACT_START_DAT" :DelimitedRecord.formatField(qi.Activity_StartDate));
		sb.append("|");

		sb.append((qi==null)? "ACT_END_DAT" :DelimitedRecord.formatField(qi.Activity_EndDate));
		sb.append("|");

		sb.append((qi==null)? "ACT_STATUS_COD" :DelimitedRecord.formatField(qi.Activity_StatusCode));
		sb.append("|");

		sb.append((qi==null)? "ACT_STATE_COD" :DelimitedRecord.formatField(qi.Activity_StateCode));
		sb.append("|");

		sb.append((qi==null)? "ACT_EMAIL_1" :DelimitedRecord.formatField(qi.Activity_Email));
		sb.append("|");

		sb.append((qi==null)? "ACT_URL" :DelimitedRecord.formatField(qi.Activity_Url));
		sb.append("|");

		sb.append((qi==null)? "ACT_TELEPHONE_PHONE" :DelimitedRecord.formatField(qi.Activity_Phone));
		sb.append("|");

		sb.append((qi==null)? "ACT_EXTERNAL_COD_A1" :DelimitedRecord.formatField(qi.Activity_ExternalCodeID1));
		sb.append("|");

	}
	
	
	/**
	 * Writes 27 workplace columns, including SOURCE. Column order here differs from the
	 * workplace-activity section, which places TYPE_COD and CLASS_COD before OFFICIAL_NAME.
	 */
	private void writeWorkplaceInfoToStringBuilder(StringBuilder sb, QiDcr qi) {
		
		sb.append((qi==null)? "WKP_USUAL_NAME" :DelimitedRecord.formatField(qi.Workplace_UsualName));
		sb.append("|");

		sb.append((qi==null)? "WKP_USUAL_NAME_2" :DelimitedRecord.formatField(qi.Workplace_UsualName2));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_USUAL_NAME" :DelimitedRecord.formatField(qi.Workplace_ParentUsualName));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_USUAL_NAME_2" :DelimitedRecord.formatField(qi.Workplace_ParentUsualName2));
		sb.append("|");

		sb.append((qi==null)? "WKP_OFFICIAL_NAME" :DelimitedRecord.formatField(qi.Workplace_OfficialName));
		sb.append("|");

		sb.append((qi==null)? "WKP_OFFICIAL_NAME_2" :DelimitedRecord.formatField(qi.Workplace_OfficialName2));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_OFFICIAL_NAME" :DelimitedRecord.formatField(qi.Workplace_Parent_OfficialName));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_OFFICIAL_NAME_2" :DelimitedRecord.formatField(qi.Workplace_Parent_OfficialName2));
		sb.append("|");

		sb.append((qi==null)? "WKP_TYPE_COD" :DelimitedRecord.formatField(qi.Workplace_TypeCode));
		sb.append("|");

		sb.append((qi==null)? "WKP_CLASS_COD" :DelimitedRecord.formatField(qi.Workplace_ClassCode));
		sb.append("|");

		sb.append((qi==null)? "WKP_ACTIVITYLOC_COD" :DelimitedRecord.formatField(qi.Workplace_LocationCode));
		sb.append("|");

		sb.append((qi==null)? "WKP_STATUS_COD" :DelimitedRecord.formatField(qi.Workplace_StatusCode));
		sb.append("|");

		sb.append((qi==null)? "WKP_STATE_COD" :DelimitedRecord.formatField(qi.Workplace_State));
		sb.append("|");

		sb.append((qi==null)? "WKP_NUM_BEDS" :DelimitedRecord.formatField(qi.Workplace_NumBeds));
		sb.append("|");

		sb.append((qi==null)? "WKP_NUM_PATIENTS" :DelimitedRecord.formatField(qi.Workplace_NumPatients));
		sb.append("|");

		sb.append((qi==null)? "WKP_NUM_MEDICAL_EMPLOYEES" :DelimitedRecord.formatField(qi.Workplace_NumMedicalEmployees));
		sb.append("|");

		sb.append((qi==null)? "WKP_EMAIL_1" :DelimitedRecord.formatField(qi.Workplace_Email));
		sb.append("|");

		sb.append((qi==null)? "WKP_URL" :DelimitedRecord.formatField(qi.Workplace_Url));
		sb.append("|");

		sb.append((qi==null)? "WKP_TELEPHONE_PHONE" :DelimitedRecord.formatField(qi.Workplace_TelephonePhone));
		sb.append("|");

		sb.append((qi==null)? "WKP_TELEPHONE_FAX" :DelimitedRecord.formatField(qi.Workplace_TelephoneFax));
		sb.append("|");

		sb.append((qi==null)? "WKP_SPECIALITY_1" :DelimitedRecord.formatField(qi.Workplace_Speciality1));
		sb.append("|");

		sb.append((qi==null)? "WKP_SPECIALITY_2" :DelimitedRecord.formatField(qi.Workplace_Speciality2));
		sb.append("|");

		sb.append((qi==null)? "WKP_SPECIALITY_3" :DelimitedRecord.formatField(qi.Workplace_Speciality3));
		sb.append("|");

		sb.append((qi==null)? "WKP_EXTERNAL_COD_E1" :DelimitedRecord.formatField(qi.Workplace_ExternalCodeID1));
		sb.append("|");

		sb.append((qi==null)? "SOURCE" :DelimitedRecord.formatField(qi.Workplace_Source));
		sb.append("|");

		sb.append((qi==null)? "WKP_ID_CEGEDIM" :DelimitedRecord.formatField(qi.Workplace_ID));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_ID_CEGEDIM" :DelimitedRecord.formatField(qi.Workplace_ParentID));
		sb.append("|");
	}

	/**
	 * Writes 26 workplace columns for activity rows. These are the same fields as the workplace
	 * section minus SOURCE, in a different order, so the two methods cannot be merged without
	 * changing the activity file layout.
	 */
	private void writeWorkplaceActivityInfoToStringBuilder(StringBuilder sb, QiDcr qi) {

		sb.append((qi==null)? "WKP_USUAL_NAME" :DelimitedRecord.formatField(qi.Workplace_UsualName));
		sb.append("|");

		sb.append((qi==null)? "WKP_USUAL_NAME_2" :DelimitedRecord.formatField(qi.Workplace_UsualName2));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_USUAL_NAME" :DelimitedRecord.formatField(qi.Workplace_ParentUsualName));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_USUAL_NAME_2" :DelimitedRecord.formatField(qi.Workplace_ParentUsualName2));
		sb.append("|");

		sb.append((qi==null)? "WKP_TYPE_COD" :DelimitedRecord.formatField(qi.Workplace_TypeCode));
		sb.append("|");

		sb.append((qi==null)? "WKP_CLASS_COD" :DelimitedRecord.formatField(qi.Workplace_ClassCode));
		sb.append("|");

		sb.append((qi==null)? "WKP_OFFICIAL_NAME" :DelimitedRecord.formatField(qi.Workplace_OfficialName));
		sb.append("|");

		sb.append((qi==null)? "WKP_OFFICIAL_NAME_2" :DelimitedRecord.formatField(qi.Workplace_OfficialName2));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_OFFICIAL_NAME" :DelimitedRecord.formatField(qi.Workplace_Parent_OfficialName));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_OFFICIAL_NAME_2" :DelimitedRecord.formatField(qi.Workplace_Parent_OfficialName2));
		sb.append("|");

		sb.append((qi==null)? "WKP_ACTIVITYLOC_COD" :DelimitedRecord.formatField(qi.Workplace_LocationCode));
		sb.append("|");

		sb.append((qi==null)? "WKP_STATUS_COD" :DelimitedRecord.formatField(qi.Workplace_StatusCode));
		sb.append("|");

		sb.append((qi==null)? "WKP_STATE_COD" :DelimitedRecord.formatField(qi.Workplace_State));
		sb.append("|");

		sb.append((qi==null)? "WKP_NUM_BEDS" :DelimitedRecord.formatField(qi.Workplace_NumBeds));
		sb.append("|");

		sb.append((qi==null)? "WKP_NUM_PATIENTS" :DelimitedRecord.formatField(qi.Workplace_NumPatients));
		sb.append("|");

		sb.append((qi==null)? "WKP_NUM_MEDICAL_EMPLOYEES" :DelimitedRecord.formatField(qi.Workplace_NumMedicalEmployees));
		sb.append("|");

		sb.append((qi==null)? "WKP_EMAIL_1" :DelimitedRecord.formatField(qi.Workplace_Email));
		sb.append("|");

		sb.append((qi==null)? "WKP_URL" :DelimitedRecord.formatField(qi.Workplace_Url));
		sb.append("|");

		sb.append((qi==null)? "WKP_TELEPHONE_PHONE" :DelimitedRecord.formatField(qi.Workplace_TelephonePhone));
		sb.append("|");

		sb.append((qi==null)? "WKP_TELEPHONE_FAX" :DelimitedRecord.formatField(qi.Workplace_TelephoneFax));
		sb.append("|");

		sb.append((qi==null)? "WKP_SPECIALITY_1" :DelimitedRecord.formatField(qi.Workplace_Speciality1));
		sb.append("|");

		sb.append((qi==null)? "WKP_SPECIALITY_2" :DelimitedRecord.formatField(qi.Workplace_Speciality2));
		sb.append("|");

		sb.append((qi==null)? "WKP_SPECIALITY_3" :DelimitedRecord.formatField(qi.Workplace_Speciality3));
		sb.append("|");

		sb.append((qi==null)? "WKP_EXTERNAL_COD_E1" :DelimitedRecord.formatField(qi.Workplace_ExternalCodeID1));
		sb.append("|");

		sb.append((qi==null)? "WKP_ID_CEGEDIM" :DelimitedRecord.formatField(qi.Workplace_ID));
		sb.append("|");

		sb.append((qi==null)? "WKP_PARENT_ID_CEGEDIM" :DelimitedRecord.formatField(qi.Workplace_ParentID));
		sb.append("|");
	}
}
