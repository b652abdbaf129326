/*
 * Supports a change-request log extract. Column definitions come from a JSON array. An entity is
 * kept when it is new since the report start, or when its Stage differs from a past image fetched
 * with a time query. Each kept entity becomes one string per column, next to a pipe-joined header
 * built from the same list. Other methods build, post and look up last-run entities through the
 * connection object, and wrap file reading, shell commands and date parsing. The class has no
 * fields, so header and values line up only because both walk the same config list in order.
 */
package brivibex.dcr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brivibex.ReltioConnect;
import brivibex.config.Compare;
import brivibex.config.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeRequestLogEntityExtract {

	/**
	 * Wraps each array element in a config object and keeps array order. That order later fixes
	 * both the header column order and the order of each row's values. A non-object element makes
	 * getJSONObject throw JSONException out of this method.
	 */
	public List<ChangeRequestLogReportConfig> ReadDetailReportConfig(JSONArray jArrDetReportConfig ) throws JSONException {
		ChangeRequestLogReportConfig objColConfig = null;
        JSONObject jObjColConfig = null;

        List<ChangeRequestLogReportConfig> lstReportConfig = new ArrayList<ChangeRequestLogReportConfig>();

		for(int nCol = 0; nCol < jArrDetReportConfig.length(); nCol ++) {

        	jObjColConfig = jArrDetReportConfig.getJSONObject(nCol);
        	objColConfig= new ChangeRequestLogReportConfig(jObjColConfig);
        	lstReportConfig.add(objColConfig);
        }

		return lstReportConfig;
	}

	/**
	 * Decides inclusion in three steps. With no createdTime the entity is excluded. A createdTime
	 * at or after reportStartTime includes it. Otherwise the current Stage is compared with the
	 * Stage in the image taken 60,000 ms earlier, so a start of 1,000,000 fetches the image at
	 * 940,000. Any exception, including a failed image request, returns false.
	 */
	public boolean isEntityModified(JSONObject reltioEntityCurr, ReltioConnect connRel, String strTenantUrl, Long reportStartTime, String compareOnAttribute) {
		try {
			String entityUri = reltioEntityCurr.getString("uri");
			if(!reltioEntityCurr.has("createdTime"))
				return false;
			Long creationTime = reltioEntityCurr.getLong("createdTime");
			if (creationTime >= reportStartTime)
				return true;

			System.out.println("Entity created beofre the report generation time, check if it changed...");
			//Stage Attribute logic
			JSONArray jsonArr = Compare.queryJSONObject(reltioEntityCurr, "attributes.Stage");
			String valToCompareCurr = getAttributeValue(jsonArr);
			Long pastImageAt = reportStartTime - 60000;
			JSONObject jsonObjEntityOldImage = GetChangeRequestLogPastImage(connRel, strTenantUrl, entityUri, pastImageAt);
			if(jsonObjEntityOldImage != null && jsonObjEntityOldImage.toString().length() > 0) {
				// substring(17) drops the 17 characters of the "changeRequestLog." prefix, which
				// leaves a path relative to the entity such as "attributes.Stage".
				JSONArray jsonArrPastImage = Compare.queryJSONObject(jsonObjEntityOldImage, compareOnAttribute.substring(17));//changeRequestLog.attributes.Stage
				String valToComparePast = getAttributeValue(jsonArrPastImage);
				System.out.println("DCR URI:Current Stage:Past Image Stage - " + entityUri + ":" + valToCompareCurr + ":" + valToComparePast);
				if (!valToCompareCurr.equals(valToComparePast)) {
					System.out.println("The entity should be part of the extract as the value for 'stage' has changed");
					return true; // Stage has been modified
				}
			} else {
				System.out.println("Error! Can't find the entity image a minute before the report start time");
			}
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Makes the same decision as the five-argument overload, but looks back compareDuration
	 * milliseconds instead of a fixed 60,000. With reportStartTime 5,000,000 and compareDuration
	 * 3,600,000, the image is requested at 1,400,000. The current value is always read from
	 * attributes.Stage while the past value uses compareOnAttribute, so the two match only when
	 * compareOnAttribute names changeRequestLog.attributes.Stage.
	 */
	public boolean isEntityModified(JSONObject reltioEntityCurr, ReltioConnect connRel, String strTenantUrl, Long reportStartTime, String compareOnAttribute,
			int compareDuration) {
		System.out.println("DEBUG: Parameter values for compareOnAttribute & compareDuration: "+compareOnAttribute+"|"+compareDuration);
		try {
			String entityUri = reltioEntityCurr.getString("uri");
			if(!reltioEntityCurr.has("createdTime"))
				return false;
			Long creationTime = reltioEntityCurr.getLong("createdTime");
			// An entity created inside the window needs no comparison, because it is new to the
			// extract.
			if (creationTime >= reportStartTime)
				return true;

			System.out.println("Entity created beofre the report generation time, check if it changed...");
			//Stage Attribute logic
			JSONArray jsonArr = Compare.queryJSONObject(reltioEntityCurr, "attributes.Stage");
			System.out.println("DEBUG: value of jsonArr: "+jsonArr);
			String valToCompareCurr = getAttributeValue(jsonArr);
			// The int duration is widened to long here and is taken in milliseconds.
			Long pastImageAt = reportStartTime - compareDuration;
			System.out.println("DEBUG: pastImageAt|reportStartTime|compareDuration -- "+pastImageAt+"|"+reportStartTime+"|"+compareDuration);
			JSONObject jsonObjEntityOldImage = GetChangeRequestLogPastImage(connRel, strTenantUrl, entityUri, pastImageAt);
			System.out.println("DEBUG:Past Image: "+jsonObjEntityOldImage.toString());
			if(jsonObjEntityOldImage != null && jsonObjEntityOldImage.toString().length() > 0) {
				JSONArray jsonArrPastImage = Compare.queryJSONObject(jsonObjEntityOldImage, compareOnAttribute.substring(17));//changeRequestLog.attributes.Stage
				// A null path-query result means the attribute is absent from the past image. This
				// overload treats that as a change and keeps the entity.
				if (jsonArrPastImage != null) {
					String valToComparePast = getAttributeValue(jsonArrPastImage);
					System.out.println("DCR URI:Current Stage:Past Image Stage - " + entityUri + ":" + valToCompareCurr + ":" + valToComparePast);
					if (!valToCompareCurr.equals(valToComparePast)) {
						System.out.println("The entity should be part of the extract as the value for 'stage' has changed");
						return true; // Stage has been modified
					} else {
						System.out.println("The entity has not changed since last run date");
						return false;
					}

				} else {
					System.out.println("ERROR: not able to get the data for the given compare attribute: "+compareOnAttribute);
					return true;
				}
			} else {
				System.out.println("ERROR: not able to get the image of the entity at given time: "+entityUri+"|"+pastImageAt);
			}
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds one string per column config to lstDetailRptValues, in config order, so the row lines
	 * up with GetDetailReportHeader. The Path chooses the source of each value. Paths starting
	 * "changeRequestLog." are queried on the entity, and "REPORT_ERROR" yields the text gathered
	 * in sbError so far. Any other path, or a null entity with a non-ExternalInfo path, yields the
	 * text "null".
	 */
	public void GetDetailReportValues(List<ChangeRequestLogReportConfig> lstReportConfig, List<String> lstDetailRptValues,
			JSONObject jobjDcrLogEntity, StringBuilder sbError) {

		String strOKStatus = null;
		JSONArray jArrResult = null;
		Map<String, String> mapDetailValReport = new HashMap<String, String>();

		for(ChangeRequestLogReportConfig objColConfig: lstReportConfig) {
			// Reset for each column, so a failed or unmatched query reports "null" instead of the
			// previous column's result.
			jArrResult = null;
			String strQuery=null;
			try {
				strQuery = objColConfig.Path;
				if(strQuery.startsWith("changeRequestLog.")) {
					if(strQuery.contains("ExternalInfo")) {
						// For ExternalInfo the last path segment is a label, not a field.
						// "changeRequestLog.attributes.ExternalInfo.Source" queries
						// "attributes.ExternalInfo" and later picks the entry labelled "Source".
						String strQueryExtInfo = strQuery.substring(0, strQuery.lastIndexOf('.'));
						jArrResult= Compare.queryJSONObject(jobjDcrLogEntity, strQueryExtInfo.substring(17));
					} else if(jobjDcrLogEntity != null){
						jArrResult= Compare.queryJSONObject(jobjDcrLogEntity, strQuery.substring(17));
					}
				} else if(strQuery.startsWith("REPORT_ERROR")){
					// Errors appended by earlier columns of this row show up here, so a
					// REPORT_ERROR column placed last collects the most.
					jArrResult=new JSONArray();
					if(sbError!=null && sbError.length() > 0)
						jArrResult.put(sbError.toString());
				}
			} catch (Exception e) {
				// A query failure leaves jArrResult null, so the column still gets "null" and the
				// row keeps its width.
				sbError.append(" Error retriving value for " + objColConfig.Path + ". " + e.toString() + ".");
			}

			StringBuffer sbValue = new StringBuffer();

			if(jArrResult == null) {
				sbValue.append("null");

				lstDetailRptValues.add(sbValue.toString());
				mapDetailValReport.put(objColConfig.HeaderName, sbValue.toString());
				continue;
			}
			// ExternalInfo paths end with the label whose value is wanted
			if (strQuery.contains("ExternalInfo")) {
				String labelToGet = strQuery.substring(strQuery.lastIndexOf('.') + 1, strQuery.length());
				String strValue = getExternalInfoAttibValue(jArrResult,labelToGet);
				sbValue.append(strValue);

				lstDetailRptValues.add(sbValue.toString());
				mapDetailValReport.put(objColConfig.HeaderName, sbValue.toString());
				continue;
			}
            // Matching items are appended with commas between them, so a multi-valued attribute
            // becomes one cell such as "A,B".
            for(int nItm=0; nItm < jArrResult.length(); nItm++) {
            	try {
            		String strValue = null;
            		// Paths through attributes hold attribute objects. Logging uses the value with
            		// newlines removed, LinkedDCRUri uses the label instead of the value, and
            		// every other path uses the item's value.
            		if(strQuery.contains(".attributes")) {
            			if(strQuery.contains(".Logging")) {
            				strValue = getAttributeValueLoggingAttr(jArrResult.getJSONObject(nItm));
            			} else if(strQuery.contains(".LinkedDCRUri")) {
            				strValue = getAttributeValueLinkedDCRUri(jArrResult.getJSONObject(nItm));
            			} else {
            				strValue = getAttributeValue(new JSONArray().put(jArrResult.get(nItm)));
            			}
            		} else {
            			strValue = jArrResult.get(nItm).toString();
            		}					
					// With a pattern set, an item whose text has no match anywhere in it (find,
					// not matches) is dropped before any comma is added.
					if(objColConfig.matchPattern != null) {
						Matcher m = objColConfig.matchPattern.matcher(strValue);
						if(!m.find())
							continue;
					}

					if(sbValue.length() > 0)
						sbValue.append(",");

					// With a date format, the item is read again as epoch milliseconds and the
					// formatted text replaces strValue. A non-numeric item throws into the catch
					// below.
					if(objColConfig.df == null) {
						sbValue.append(strValue);
					} else {
						Date dt = new Date(jArrResult.getLong(nItm));
						sbValue.append(objColConfig.df.format(dt));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			lstDetailRptValues.add(sbValue.toString());
			mapDetailValReport.put(objColConfig.HeaderName, sbValue.toString());
		}
	}

	/**
	 * Fetches the entity as it was at imageTime by appending a time query parameter to
	 * tenantUrl/entityUri. Error text from the request is logged and rethrown as an Exception. A
	 * body that is not a JSON object makes the JSONObject constructor throw JSONException.
	 */
	public JSONObject GetChangeRequestLogPastImage(ReltioConnect connRel, String tenantUrl, String entityUri, Long imageTime) throws JSONException, Exception{

		String output;

		String strRequestUrl;
		StringBuilder sbError = new StringBuilder();

		strRequestUrl = tenantUrl + "/" + entityUri + "?time=" + imageTime;
		System.out.println("URL: " + strRequestUrl);

		System.out.println("Reqeust: ");
		output= "";
		output = connRel.SendRequest(strRequestUrl, "GET", null, sbError);
		if(sbError.length() > 0){
			String errorMessage = "Get Tasks Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}

		return new JSONObject(output);
	}

	/**
	 * Posts the body to the entities endpoint with options=partialOverride. Returns the response
	 * text, or null when the request left error text in sbError, which is only printed.
	 */
	public String updateDCRLogCofigEntity(ReltioConnect connRel, String tenantUrl, String environmentURl, String postBody) throws JSONException{
		String output;
		String postResponse = null;
		StringBuilder sbError = new StringBuilder();
		String strRequestUrl = tenantUrl + "/entities?options=partialOverride";
		System.out.println("URL: " + strRequestUrl);
		System.out.println("Body: " + postBody);

		output= "";
		output = connRel.SendRequestWF(strRequestUrl,environmentURl,"POST", postBody, sbError);
		if(sbError.length() > 0){
			System.out.println("Reltio POST call failed: " + sbError.toString());
		} else {
			postResponse = output;
		}

		return postResponse;
	}

	/**
	 * A static variant that picks the URL from updateType. "INSERT", in any letter case, posts to
	 * /entities without options; any other value adds options=partialOverride. Errors land in the
	 * caller's sbError and the result is then null. sbError must be empty on entry, since text
	 * already present also makes the result null.
	 */
	public static String updateDCRLogCofigEntity(ReltioConnect connRel, String tenantUrl, String environmentURL, String postBody, 
			String updateType, StringBuilder sbError) throws JSONException{
		String output;
		String postResponse = null;
		String strRequestUrl = null;
		if (updateType.equalsIgnoreCase("INSERT")) {
			strRequestUrl = tenantUrl + "/entities";	
		} else {
			strRequestUrl = tenantUrl + "/entities?options=partialOverride";
		}
		System.out.println("URL: " + strRequestUrl);
		System.out.println("Body: " + postBody);
		output= "";
		output = connRel.SendRequestWF(strRequestUrl,environmentURL,"POST", postBody, sbError);
		if(sbError.length() >0){
			System.out.println("Reltio POST call failed: " + sbError.toString());
		} else {
			postResponse = output;
		}

		return postResponse;
	}

	/**
	 * Looks up one entity by crosswalk and type. The response is read as an array whose first
	 * element carries a "successful" flag and, on success, the entity under "object". Returns null
	 * when the request reports an error. Returns an empty JSONObject when the lookup is
	 * unsuccessful or the response can't be parsed.
	 */
	public JSONObject getReltioObjectWithCrossWalk(ReltioConnect connRel, String tenantUrl, String crosswalk, String entityType) {
		JSONObject jObj = new JSONObject();
		try {

			String requestUrl = tenantUrl + "/entities/_byCrosswalk/"+crosswalk+"?type="+entityType;
			System.out.println("URL: " + requestUrl);

			String output="";
			StringBuilder sbError = new StringBuilder();
			output = connRel.SendRequest(requestUrl, "GET", null, sbError);

			if(sbError.length() != 0){
				System.out.println("Error in Getting the Entity from Reltio: " + sbError.toString());
				jObj = null;
				return jObj;
			}
			JSONArray arrjsonOutput = new JSONArray(output);
			JSONObject jObjOuter =  arrjsonOutput.getJSONObject(0);
			boolean bSuccess = (Boolean) jObjOuter.get("successful");
			if(bSuccess) {
				System.out.println("Inside Success ");
				jObj = (JSONObject) jObjOuter.get("object");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Uses the same URL as the other overload, but returns the raw response text and raises an
	 * Exception on a request error, leaving parsing to the caller. sbError must be empty on entry.
	 */
	public String getReltioObjectWithCrossWalk(ReltioConnect connRel, String tenantUrl, String crosswalk, String entityType, StringBuilder sbError) throws Exception {
		String output= null;
		String requestUrl = tenantUrl + "/entities/_byCrosswalk/"+crosswalk+"?type="+entityType;
		System.out.println("URL: " + requestUrl);

		output = connRel.SendRequest(requestUrl, "GET", null, sbError);

		if(sbError.length() != 0){
			throw new Exception("Error in Getting the Entity from Reltio: " + sbError.toString());
		}

		return output;
	}

	/**
	 * Builds an update payload: an array holding one entity with only the first crosswalk's type
	 * and value, the entity's type, and LastRunTime and ExtractType attributes. Each attribute is
	 * a one-element list of {"value": ...}. lastRunDate must be a decimal integer string, or
	 * Long.parseLong throws NumberFormatException. A missing or empty crosswalks array throws
	 * JSONException.
	 */
	public JSONArray createEntityUpdateJson(JSONObject jsonObj, String lastRunDate, String extractType) throws JSONException {
		JSONArray jsonArrCrosswalks = jsonObj.getJSONArray("crosswalks");
		JSONObject jsonObjCrosswalks = jsonArrCrosswalks.getJSONObject(0);
		String crosswalkType = jsonObjCrosswalks.getString("type");
		String crosswalkValue = jsonObjCrosswalks.getString("value");

		JSONArray jsonArrCrosswalk = new JSONArray();
		JSONObject jsonObjCrosswalk = new JSONObject();
		jsonObjCrosswalk.put("type", crosswalkType);
		jsonObjCrosswalk.put("value", crosswalkValue);
		jsonArrCrosswalk.put(jsonObjCrosswalk);

		String objEntityTypeVal = jsonObj.getString("type");

		JSONArray jsonArrTop = new JSONArray();

		JSONObject jsonObjNLvl = new JSONObject();
		jsonObjNLvl.put("crosswalks", jsonArrCrosswalk);

		JSONObject jsonAttrVal = new JSONObject();
		JSONArray jsonArrLstRunTime = new JSONArray();
		JSONObject jsonObjLstRunTime = new JSONObject();

		jsonObjLstRunTime.put("value", Long.parseLong(lastRunDate));
		jsonArrLstRunTime.put(jsonObjLstRunTime);
		jsonAttrVal.put("LastRunTime", jsonArrLstRunTime);

		JSONArray jsonArrExtractType = new JSONArray();
		JSONObject jsonObjExtractType = new JSONObject();
		jsonObjExtractType.put("value", extractType);
		jsonArrExtractType.put(jsonObjExtractType);
		jsonAttrVal.put("ExtractType", jsonArrExtractType);

		jsonObjNLvl.put("attributes", jsonAttrVal);

		jsonObjNLvl.put("type", objEntityTypeVal);
		jsonArrTop.put(jsonObjNLvl);

		return jsonArrTop;
	}

	/**
	 * Builds an insert payload for one entity of the fixed last-run type. It carries WorkflowName,
	 * LastRunTime, ExtractType and ProcessDescription attributes, each a one-element list of
	 * {"value": ...}, plus one crosswalk from the given type and value.
	 */
	public JSONArray createEntityInsertJson(Long timeDateMilli, String workflowName, String extractType, 
			String processDesc, String crosswalkType, String crosswalkValue) throws JSONException {
		JSONArray jsonArrObjOut = new JSONArray();
		JSONObject jsonObjOut = new JSONObject();

		jsonObjOut.put("type", "configuration/entityTypes/mdm_ChangeRequestLog_extract_LastRun");
		JSONObject jsonObjAttr = new JSONObject();
		// start attributes
		JSONArray jArrWorkflow = new JSONArray();
		JSONObject jObjWorkflowVal = new JSONObject();
		jObjWorkflowVal.put("value", workflowName);
		jArrWorkflow.put(jObjWorkflowVal);
		jsonObjAttr.put("WorkflowName", jArrWorkflow);

		JSONArray jArrLastRunDate = new JSONArray(); 
		JSONObject jObjLastRunDateVal = new JSONObject();
		jObjLastRunDateVal.put("value", timeDateMilli);
		jArrLastRunDate.put(jObjLastRunDateVal);
		jsonObjAttr.put("LastRunTime", jArrLastRunDate);

		JSONArray jArrExtractType = new JSONArray();
		JSONObject jObjExtractTypeVal = new JSONObject();
		jObjExtractTypeVal.put("value", extractType);
		jArrExtractType.put(jObjExtractTypeVal);
		jsonObjAttr.put("ExtractType", jArrExtractType);

		JSONArray jArrProcessDesc = new JSONArray();
		JSONObject jObjProcessDescVal = new JSONObject();
		jObjProcessDescVal.put("value", processDesc);
		jArrProcessDesc.put(jObjProcessDescVal);
		jsonObjAttr.put("ProcessDescription", jArrProcessDesc);

		// Insert attributes
		jsonObjOut.put("attributes", jsonObjAttr);

		JSONArray jsonArrCrosswalk = new JSONArray();
		JSONObject jsonObjCrossWalk = new JSONObject();
		jsonObjCrossWalk.put("type", crosswalkType);
		jsonObjCrossWalk.put("value", crosswalkValue);
		jsonArrCrosswalk.put(jsonObjCrossWalk);
		jsonObjOut.put("crosswalks", jsonArrCrosswalk);

		jsonArrObjOut.put(jsonObjOut);
		return jsonArrObjOut;
	}

	/**
	 * Reads value.Value[0].value from each entry whose label contains labelStr. The loop never
	 * stops early, so the last match wins. Containment, not equality, means "Source" also matches
	 * a label like "SourceSystem". Returns null when nothing matches. A JSON shape error ends the
	 * scan and returns what was found before it.
	 */
	public String getExternalInfoAttibValue(JSONArray jsonArr, String labelStr) {
		String labelValue = null;
		try {
			for(int i=0; i<jsonArr.length();i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				if(jsonObj.has("label")) {
					if(jsonObj.getString("label").contains(labelStr)) {
						JSONObject jobj = jsonObj.getJSONObject("value");
						JSONArray jArr = jobj.getJSONArray("Value");
						JSONObject jObj = jArr.getJSONObject(0);
						labelValue = jObj.getString("value");
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return labelValue;	
	}

	/**
	 * Writes the message as one line to writer, or to standard output when writer is null. A
	 * failed write prints the exception and then the message to standard output, so the message
	 * still appears.
	 */
	public void logReport(BufferedWriter writer, String strMessage){

		try {
			if(writer == null) { 
				System.out.println(strMessage);
			} else{
				writer.write(strMessage);
				writer.newLine();
			}
		} catch (Exception e) {
			System.out.println("Exception: " + e.toString());
			System.out.println(strMessage);

		}
	}



	/**
	 * Joins the header names with '|' in config order: headers Id, Stage and Error give
	 * "Id|Stage|Error", and an empty list gives "".
	 */
	public String GetDetailReportHeader(List<ChangeRequestLogReportConfig> lstReportConfig) throws JSONException {
		StringBuilder sbColHeaders = new StringBuilder();
		for(ChangeRequestLogReportConfig objCol: lstReportConfig) {
			if(sbColHeaders.length() > 0)
				sbColHeaders.append("|");
			sbColHeaders.append(objCol.HeaderName);
		}

		return sbColHeaders.toString();
	}

	/**
	 * Accepts null for a reader that never opened, and only prints a close failure, so it can run
	 * in finally blocks without changing the method's result.
	 */
	private static void closeQuietly(BufferedReader br) {
		if(br == null)
			return;
		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file text with "\n" after every line, the last included, so line terminators
	 * come out uniform. Returns null when the file is missing or unreadable.
	 */
	public String readEntityData(String fileName) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			FileReader fr = new FileReader(new File(fileName));
			br = new BufferedReader(fr);
			String line = null;
			int lineCnt = 0;
			while( (line=br.readLine())!=null ) {
				sb.append(line);
				sb.append("\n");
			}		
			return sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(br);
		}
		return null;
	}

	/**
	 * Reads one JSON object per line, optionally wrapped by "[" and "]" lines, and prints each
	 * object with a running count. The first line that is not a complete object throws
	 * JSONException and ends the read.
	 */
	public void readFile(String fileName) {
		BufferedReader br = null;
		try {
			FileReader fr = new FileReader(new File(fileName));
			br = new BufferedReader(fr);
			String line = null;
			int lineCnt = 0;
			// Each pattern matches only a line made of exactly one bracket, because matches()
			// covers the whole line. A line such as "]," is not skipped and goes to the JSON
			// parser.
			Pattern pt1 = Pattern.compile("\\[");
			Pattern pt2 = Pattern.compile("\\]");
			while( (line=br.readLine())!=null ) {
				// skip the lines holding only the array brackets
				if( (pt1.matcher(line).matches() || pt2.matcher(line).matches()) &&  line.length()<2)
				{
					continue;
				}
				JSONObject jsonObj=new JSONObject();
				jsonObj = new JSONObject(line);
				lineCnt++;
				System.out.println("Json: "+lineCnt+": "+jsonObj.toString());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(br);
		}
	}

	/**
	 * Uses the same layout as readFile but keeps and returns only the last object parsed. A file
	 * with no lines, or only bracket lines, returns an empty JSONObject. A read or parse failure
	 * returns null.
	 */
	public JSONObject getSingleEntity(String fileName) {
		BufferedReader br = null;
		try {
			JSONObject jsonEntity = new JSONObject();
			FileReader fr = new FileReader(new File(fileName));
			br = new BufferedReader(fr);
			String line = null;
			int lineCnt = 0;
			Pattern pt1 = Pattern.compile("\\[");
			Pattern pt2 = Pattern.compile("\\]");
			while( (line=br.readLine())!=null ) {
				// skip the lines holding only the array brackets
				if( (pt1.matcher(line).matches() || pt2.matcher(line).matches()) && line.length()<2)
				{
					continue;
				}
				jsonEntity = new JSONObject(line);
				System.out.println("DEBUG: Json: "+lineCnt+": "+jsonEntity.toString());
			}		
			return jsonEntity;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(br);
		}
		return null;
	}

	/**
	 * Reads "value" from the first element of an attribute array shaped like [{"value": ...}].
	 * Returns null when that element has no value. Also returns null when the array is empty or
	 * its first element is not an object, since getJSONObject then throws JSONException.
	 */
	public String getAttributeValue(JSONArray jsonArr) {
		String attribValue = null;
		try {
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			if(jsonObj.has("value"))
				attribValue = jsonObj.getString("value");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return attribValue;
	}

	/**
	 * Flattens Logging values so a multi-line log stays in one report cell. Only '\n' is removed,
	 * and '\r' remains.
	 */
	private static String getAttributeValueLoggingAttr(JSONObject jsonObj) {
		String attribValue = null;
		try {
			if(jsonObj.has("value")) {
				attribValue = jsonObj.getString("value");
				attribValue = attribValue.replace("\n", ""); // strip newlines
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return attribValue;
	}

	/**
	 * For linked DCR URIs the attribute's label is reported instead of its value; the result is
	 * null when there is no label.
	 */
	private static String getAttributeValueLinkedDCRUri(JSONObject jsonObj) {
		String attribValue = null;
		try {
			if(jsonObj.has("label"))
				attribValue = jsonObj.getString("label");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return attribValue;
	}



	/**
	 * Returns the first line without its terminator, or null for an empty file or on a read
	 * failure.
	 */
	public String readFirstLine(String fileName) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			FileReader fr = new FileReader(new File(fileName));
			br = new BufferedReader(fr);
			String line = br.readLine();

			return line;		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(br);
		}
		return null;
	}

	/**
	 * Runs the array as given, with no shell unless the array names one as getOSCmdArray does.
	 * Returns the standard output lines joined by ';', so lines a.txt and b.txt give
	 * "a.txt;b.txt". On IOException or interruption it returns what was read so far, possibly "".
	 */
	public String execOSCmd(String[] cmdStr) {
		StringBuffer sb = new StringBuffer();
		try {

			// Standard error goes to this process's error stream and standard output is read to
			// the end before waitFor, so a full pipe can't stall the child. The joined output is
			// returned even when the exit code is non-zero.
			Process process = new ProcessBuilder(cmdStr).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			String line = null;
			int cnt=0;
			// join the output lines with ';'
			while ( (line = br.readLine()) != null) {
				System.out.println("OS CMD output line: "+line);
				if(cnt>0)
					sb.append(";");
				sb.append(line);
				cnt++;
			}	

			process.waitFor();
			br.close();

			if(process.exitValue()==0){
				System.out.println("Command Line execution went successfully."+cmdStr);		 
			}else{
				System.out.println("Command Line execution failed."+cmdStr);		 
			}	

		} catch (IOException e) {
			System.out.println("Some exception occured runnig the OS command...");
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Wraps the string for /bin/sh -c, so the shell interprets pipes, globs and redirections in
	 * cmdStr before execOSCmd runs it.
	 */
	public String[] getOSCmdArray(String cmdStr) {
		String[] cmdStrArray = { "/bin/sh", "-c", cmdStr };
		return cmdStrArray;
	}

	/**
	 * Splits a ';'-separated list, the format execOSCmd returns. String.split already drops
	 * trailing empty strings, but leading and doubled separators still give empty entries: ";a;;b"
	 * splits into "", "a", "", "b", and the loop keeps a and b.
	 */
	public List<String> getFilesList(String filesStr) {
		String[] listOfFiles = filesStr.split("\\;");

		// skip null & empty entries
		List<String> filesLst = new ArrayList<String>();
		for(int i=0; i< listOfFiles.length; i++) {
			String fileName = listOfFiles[i];
			if(fileName==null)
				continue;
			if(fileName.length() <= 0)
				continue;

			filesLst.add(fileName);
		}
		
		return filesLst;
	}

	/**
	 * Parses a whole file as one JSON array. A missing file throws FileNotFoundException, and text
	 * that is not an array throws JSONException.
	 */
	public JSONArray loadConfigFileJSONArr(String strConfigFilePath) throws JSONException, Exception {
		//Load the configuration file into a string
		JSONArray jObjConfigArr = null;

		String strJsonConfigString = readWholeFile(strConfigFilePath);
		jObjConfigArr = new JSONArray(strJsonConfigString);

		return jObjConfigArr;
	}

	/**
	 * Same as loadConfigFileJSONArr, but the file must hold a single JSON object.
	 */
	public JSONObject loadConfigFileJSON(String strConfigFilePath) throws JSONException, Exception {
		JSONObject jObjConfig = null;

		String strJsonConfigString = readWholeFile(strConfigFilePath);

		jObjConfig = new JSONObject(strJsonConfigString);

		return jObjConfig;
	}

	/**
	 * Treats end of input as the delimiter, so the first token is the whole file and one next()
	 * returns it. An empty file has no token, and next() throws NoSuchElementException.
	 */
	private static String readWholeFile(String strConfigFilePath) throws FileNotFoundException {
		Scanner scanner = new Scanner(new File(strConfigFilePath));
		try {
			return scanner.useDelimiter("\\Z").next();
		} finally {
			scanner.close();
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone into epoch milliseconds.
	 * Unparseable text prints a trace and returns 0, which callers cannot tell apart from the
	 * epoch itself.
	 */
	public Long timeInMilliSeconds(String dateTimeStr) {
		Long timeInMillis = (long) 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dd;
			dd = sdf.parse(dateTimeStr);
			timeInMillis = dd.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeInMillis;
	}
}
