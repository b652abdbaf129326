/*
 * Compares each relation record of a pipe-delimited source file against the same relation fetched
 * through SourceData, and writes the differences to several report files. For each line, main
 * parses the JSON column and can filter the record through AttribCount. It then runs createMapKey
 * and CompareJson twice: once with the source attributes as the reference and once with the
 * fetched attributes as the reference. CompareRelationJson then checks the start and end
 * crosswalks. The comparison methods share state only through static collections, which main
 * clears for each record, so the calls depend on main's order; totals and collected errors are
 * written after the last input line.
 */
package brivibex.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCompareRelation {
	/**
	 * Maps each leaf's full path plus value, such as Address:City:X, to its short key:value form,
	 * City:X. createMapKey fills it, and main searches it to turn an unmatched short key back into
	 * its paths.
	 */
	static Map<String, String> newList4 = new HashMap<String, String>();
	/**
	 * Short key:value entries that found a match in CompareJson. main skips any unmatched entry
	 * also listed here, because the same value can fail against one counterpart element and still
	 * match another.
	 */
	static Map<String, String> newList2 = new HashMap<String, String>();
	/**
	 * Short key:value entries that CompareJson could not match, each mapped to a counterpart value
	 * seen while searching, or empty when none was seen.
	 */
	static Map<String, String> newList3 = new HashMap<String, String>();
	/**
	 * Attribute names from the IgnoreAttribute property; CompareJson skips any array-valued key
	 * found in this list.
	 */
	static ArrayList<String> newList1 = new ArrayList<String>();
	 /**
	  * Entries of the form name:count that AttribCount adds for each level where the conditional
	  * attribute has a nonzero number of values; main uses it only to decide whether to compare
	  * the record.
	  */
	 static List<String> newList5 = new ArrayList<String>();
	/**
	 * Path prefix shared by every recursion level of createMapKey.
	 */
	static String keyActual;
	/**
	 * recordCount counts every input line. errorRecord and errorRecord1 count compared records
	 * with mismatches in the source-to-fetched and fetched-to-source passes;
	 * errorRecordConsolidated counts records with mismatches in either pass.
	 */
	static int recordCount = 0, errorRecord = 0, errorRecord1 = 0,
			errorRecordConsolidated = 0;
	/**
	 * Error messages gathered from parsing, from comparing and from top-level failures; they are
	 * written to fileError at the end.
	 */
	static List badRecords = new LinkedList();
	/**
	 * Opened inside main but outside the try-with-resources, so the outer catch can still write to
	 * it and the finally block closes it.
	 */
	static FileWriter fileError;
	/**
	 * Crosswalk value of the record being compared, used to tag error messages; it keeps the last
	 * value that parsed successfully.
	 */
	static String errorCrosswalk;

	public static void main(String[] args) throws IOException {

		try {
			Properties prop = new Properties();
			String ConfigFilePath = null;
			ConfigFilePath = "C:\\Users\\jdoe\\D\\config.properties";
			// A command-line argument replaces the built-in path; without one, the message is
			// printed and the built-in path is still tried.
			if (args.length != 0)
				ConfigFilePath = args[0];
			else
				System.out.println("Congig File path not provided!!!!");
			try (FileInputStream configStream = new FileInputStream(ConfigFilePath)) {
				prop.load(configStream);
			}
			String strReltioUser = prop.getProperty("strReltioUser");
			String strReltioPassword = prop.getProperty("strReltioPassword");
			String strReltioBasicAuth = prop.getProperty("strReltioBasicAuth");
			String strReltioAuthUrl = prop.getProperty("strReltioAuthUrl");
			String strProxyServer = prop.getProperty("strProxyServer");
			// The proxy port is fixed at 8080; only the proxy host comes from the properties.
			int nProxyPort = 8080;
			String strTenantUrl = prop.getProperty("strTenantUrl");
			String NullAttribute = prop.getProperty("NullAttribute");
			String JsonPosition = prop.getProperty("JsonPosition");
			String SourceFilePath = null;
			String CompareSourceToReltioPath = null;
			String CompareReltioToSourcePath = null;
			String Statistics = null;
			String ConsolidatedFile = null;
			String Condition = null;
			String ConditionalAttribute = prop.getProperty("ConditionalAttribute");
			int mismatchCount = 0;
			int nullCount = 0;
			// A / separator selects the properties whose names end in Unix, and any other
			// separator selects the plain names.
			if (System.getProperty("file.separator").equals("/")) {
				System.out.println("UNIX--");
				SourceFilePath = prop.getProperty("SourceFilePathUnix");
				CompareSourceToReltioPath = prop.getProperty("CompareSourceToReltioPathUnix");
				CompareReltioToSourcePath = prop.getProperty("CompareReltioToSourcePathUnix");
				Statistics = prop.getProperty("StatisticsUnix");
				ConsolidatedFile = prop.getProperty("ConsolidatedFileUnix");
				Condition = prop.getProperty("ConditionUnix");
			} else {
				System.out.println("Windows--");
				SourceFilePath = prop.getProperty("SourceFilePath");
				CompareSourceToReltioPath = prop.getProperty("CompareSourceToReltioPath");
				CompareReltioToSourcePath = prop.getProperty("CompareReltioToSourcePath");
				Statistics = prop.getProperty("Statistics");
				ConsolidatedFile = prop.getProperty("ConsolidatedFile");
				Condition = prop.getProperty("Condition");
			}
			
			// All report writers opened here are closed when this block ends, including after an
			// exception.
			try (FileReader fr = new FileReader(SourceFilePath);
					BufferedReader br = new BufferedReader(fr);
					FileWriter file = new FileWriter(CompareSourceToReltioPath);
					FileWriter file2 = new FileWriter(CompareReltioToSourcePath);
					FileWriter file3 = new FileWriter(Statistics);
					FileWriter file4Consolidate = new FileWriter(ConsolidatedFile);
					FileWriter file5Condition = new FileWriter(Condition)) {
			fileError = new FileWriter(prop.getProperty("fileError"));
			String sCurrentLine = null;

			while ((sCurrentLine = br.readLine()) != null) {
				// The counts are per record and restart for every line.
				mismatchCount=0;
				nullCount=0;
				recordCount++;
				// The pipe is escaped because split takes a regular expression, and a bare | would
				// split between every character.
				String[] sourceIn = sCurrentLine.split("\\|");
				String cwValue = null;
				String cwSourceTable=null;
				String[] cwSourceName = null;
				JSONObject startObjectIn=null;
				JSONObject endObjectIn=null;
				JSONObject objIN =null;
			
				try {
					// the JSON document sits in the pipe-separated column given by JsonPosition (1-based)
					 objIN = new JSONObject(
							sourceIn[Integer.parseInt(JsonPosition) - 1]);
					// Only the first crosswalk is used. A record without crosswalks, value or type
					// throws and is logged below without being compared.
					cwValue = objIN.getJSONArray("crosswalks").getJSONObject(0).getString("value");
					if(objIN.getJSONArray("crosswalks").getJSONObject(0).has("sourceTable"))
						cwSourceTable = objIN.getJSONArray("crosswalks").getJSONObject(0).getString("sourceTable");
					else
						cwSourceTable = "";	
					// startObjectIn and endObjectIn stay null when the record has no start or end
					// object, and CompareRelationJson treats null as absent.
					if(objIN.has("startObject")){
						startObjectIn = objIN.getJSONObject("startObject").getJSONArray("crosswalks").getJSONObject(0);}
					if(objIN.has("endObject")){
						endObjectIn=objIN.getJSONObject("endObject").getJSONArray("crosswalks").getJSONObject(0);}
					cwSourceName = objIN.getJSONArray("crosswalks").getJSONObject(0).getString("type").split("/");
				} catch (Exception e) {
					System.out.println("Exception: " + e.toString());
					badRecords.add("Exception: " + e.toString()+"-->"+sCurrentLine+"\n");
					// The bad line is recorded in full and the next line is read; recordCount
					// already includes it.
					continue;
				}
				errorCrosswalk=cwValue;
				// cwSourceName[2] is the third segment of the crosswalk type split on "/". A
				// shorter type fails only this record, which is logged in badRecords.
				try {
				SourceData objSourceData = new SourceData(strReltioUser,
						strReltioPassword, strReltioBasicAuth, strReltioAuthUrl,
						strTenantUrl, strProxyServer, nProxyPort,
						cwSourceName[2], cwValue,cwSourceTable);
				JSONObject jObjEntSrcData = objSourceData
						.GetReltioRelationSourceAttibutes();
				// IgnoreAttribute is read again for every compared record, and its names are
				// appended to newList1.
				String[] IgnoreAttrib = prop.getProperty("IgnoreAttribute").split(",");
				for (int x = 0; x < IgnoreAttrib.length; x++)
					newList1.add(IgnoreAttrib[x]);

				// The maps are static, so they must be emptied before each record, or the previous
				// record's results would be reported again.
				newList4.clear();
				newList3.clear();
				newList2.clear();
				// These header lines are written before the conditional filter, so they appear
				// even for records that are not compared.
				file.write("---------------------------------------- Source to Reltio Check -----"+cwValue+",\n");
				file4Consolidate.write("-----------Profile Crosswalk ID--->"+cwValue+"\n");
				JSONObject obj=objIN.getJSONObject("attributes");
				AttribCount(obj,ConditionalAttribute);
				  
				 // The record is compared only if the conditional attribute has values somewhere
				 // in it, or if no conditional attribute is set, in which case every record
				 // passes. Skipped records still count in recordCount but in none of the error
				 // counters.
				 if(newList5.size()>0 || ConditionalAttribute.isEmpty()) 
				 { 
					 file5Condition.write(ConditionalAttribute+"--"+cwValue+"\n");
					 newList5.clear();
				
				// Source attributes are the reference in this pass: their paths go into newList4,
				// and each source value is looked for in the fetched attributes.
				createMapKey(objIN.getJSONObject("attributes"),new String());
				CompareJson(objIN.getJSONObject("attributes"), jObjEntSrcData,
						new JSONArray());
				// Example: source FirstName Ann against fetched Anne leaves FirstName:Ann in
				// newList3. newList4 maps FirstName:Ann to itself, so one Mismatch line with that
				// path is written and mismatchCount becomes 1.
				Iterator it2 = newList3.entrySet().iterator();
				while (it2.hasNext()) {
					Map.Entry<String, String> pairs = (Map.Entry<String, String>) it2
							.next();
					String key = (String) pairs.getKey();
					if (newList2.containsKey(key))
						continue;
					
					// Every path whose short form equals the unmatched key is reported, so one
					// value found under several parents gives several lines.
					Iterator it3 = newList4.entrySet().iterator();
					boolean print = false;

					while (it3.hasNext()) {
						Map.Entry<String, String> pairs1 = (Map.Entry<String, String>) it3
								.next();
						String key2 = (String) pairs1.getValue();
						if (key2.equals(key)) {

							print = true;
							// A value whose text is null, which is how a JSON null prints, is
							// reported as a null attribute rather than a mismatch.
							String[] nullCheck = pairs1.getKey().split(":");
							if (!nullCheck[nullCheck.length - 1].trim().equals(
									"null")) {
								{
									file.write(" Mismatch Attributes :-"
											+ pairs1.getKey() + ",\n");
									file4Consolidate.write(" Source2ReltioCheck-->Mismatch Attributes :-"
											+ pairs1.getKey()+ ",\n");
									mismatchCount++;}
							} else {
								// When NullAttribute is 1, null reporting is suppressed, and such
								// values are neither written nor counted.
								if (!NullAttribute.equals("1")) {
									file.write(" Null Attributes :-"
											+ pairs1.getKey()+ ",\n");
									file4Consolidate.write(" Source2ReltioCheck-->Null Attributes :-"
											+ pairs1.getKey()+ ",\n");
									nullCount++;
								}
							}
						}
					}
					// No path entry exists for keys that createMapKey never visits, such as those
					// reached through refRelation, so the bare short key is reported instead.
					if (print == false) {
						{
							file.write(" Mismatch Attributes : " + key+ "\n");
							file4Consolidate.write(" Source2ReltioCheck-->Mismatch Attributes :-"+key+"\n");
							mismatchCount++;}
					}
				}
				JSONObject startObjectSource=null;
				JSONObject endObjectSource=null;
				// The relation's own start and end crosswalks come from a second call on the same
				// SourceData.
				JSONObject objRelation = objSourceData
						.GetReltioRelationSource();
				if(objRelation.has("startObject")){
					startObjectSource = objRelation.getJSONObject("startObject").getJSONArray("crosswalks").getJSONObject(0);}
				if(objRelation.has("endObject")){
					endObjectSource=objRelation.getJSONObject("endObject").getJSONArray("crosswalks").getJSONObject(0);}
				StringBuilder sb = new StringBuilder();
				CompareRelationJson(startObjectIn,startObjectSource,"startObject",sb);
				CompareRelationJson(endObjectIn,endObjectSource,"endObject",sb);
				// Each relation mismatch is one newline-terminated line, so two differing fields
				// add 2 to mismatchCount; these lines go only to the consolidated file.
				if (sb.length() > 0)
					mismatchCount += sb.toString().split("\n").length;
				file4Consolidate.write(sb.toString());
				file.write(" Mismatch Attributes Count:- " + mismatchCount+ ",\n");
				file.write(" Null Attributes Count:- " + nullCount+ ",\n");
				
				// isError marks the record if either pass finds a mismatch. The first pass's
				// counts are saved for the consolidated totals before the counters are reset.
				boolean isError = false;
				int ConsolidatedMismatchCount = 0;
				int ConsolidatednullCount =nullCount;
				if (mismatchCount != 0) {
					errorRecord++;
					isError = true;
					ConsolidatedMismatchCount =mismatchCount;
				}
				mismatchCount=0;
				nullCount=0;
// Reltio to Source check
				file2.write("---------------------------------------- Reltio to Source Check -----"+cwValue+"\n");
				newList4.clear();
				newList3.clear();
				newList2.clear();
				// In this second pass the roles are swapped: fetched attributes supply the paths
				// and are looked for in the source, so a value present only in the fetched data is
				// reported here.
				createMapKey(jObjEntSrcData, new String());
				CompareJson(jObjEntSrcData, objIN.getJSONObject("attributes"), new JSONArray());

				it2 = newList3.entrySet().iterator();
				while (it2.hasNext()) {
					Map.Entry<String, String> pairs = (Map.Entry<String, String>) it2.next();
					String key = (String) pairs.getKey();
					if (newList2.containsKey(key))
						continue;
					Iterator it3 = newList4.entrySet().iterator();
					boolean print = false;
					while (it3.hasNext()) {
						Map.Entry<String, String> pairs1 = (Map.Entry<String, String>) it3.next();
						String key2 = (String) pairs1.getValue();
						if (key2.equals(key)) {
							print = true;
							String[] nullCheck = pairs1.getKey().split(":");

							if (!nullCheck[nullCheck.length - 1].trim()
									.equals("null")) {
								{
									file2.write(" Mismatch Attributes :-"
											+ pairs1.getKey() + ",\n");
									file4Consolidate.write(" Reltio2SourceCheck-->Mismatch Attributes :-"
											+ pairs1.getKey()+ ",\n");
									mismatchCount++;}
							} else {
								if (!NullAttribute.equals("1")) {
									file2.write(" Null Attributes :-"
											+ pairs1.getKey()+ ",\n");
									file4Consolidate.write(" Reltio2SourceCheck-->Null Attributes :-"
											+ pairs1.getKey()+ ",\n");
									nullCount++;
								}
							}
						}
					}
					// As in the first pass, keys without a path entry are written bare.
					if (print == false) {
						{
							file2.write(" Mismatch Attributes : " + key+ ",\n");
							file4Consolidate.write(" Reltio2SourceCheck-->Mismatch Attributes :-"+key+",\n");
							mismatchCount++;}
					}
				}
				file2.write(" Mismatch Attributes Count:- " + mismatchCount+ ",\n");
				file2.write(" Null Attributes Count:- " + nullCount+ ",\n");
				
				// The consolidated file gets the sum of both passes; the relation-field mismatches
				// are included through the first pass's count.
				file4Consolidate.write(" Mismatch Attributes Count:- " + (ConsolidatedMismatchCount + mismatchCount)+ ",\n");
				file4Consolidate.write(" Null Attributes Count:- " + (ConsolidatednullCount + nullCount)+ ",\n");

				// errorRecord1 counts only this pass, while isError carries the first pass's
				// result into errorRecordConsolidated.
				if ( mismatchCount != 0) {
					errorRecord1++;
					isError = true;
				}
				if(isError)
				{errorRecordConsolidated++;}
			}
				} catch (Exception e) {
					// A failure in SourceData or in the comparison ends only this record; lines
					// already written for it stay in the reports.
					System.out.println("Exception: " + e.toString());
					badRecords.add("Exception: " + e.toString()+"--Profile Crosswalk ID-->"+errorCrosswalk+"\n");
				}
			}
			// Statistics are written once, after the last input line.
			file3.write(" Number of records processed : " + recordCount+ ",\n");
			file3.write(" SourceToReltio Check : Number of records mismatching : " + errorRecord+ ",\n");
			file3.write(" ReltioToSource Check : Number of records mismatching : " + errorRecord1+ ",\n");
			file3.write(" Consolidated number of records mismatching for Source2ReltioCheck and Reltio2SourceCheck : " + errorRecordConsolidated+ ",\n");
			System.out.println(" Number of records processed : " + recordCount);
			System.out.println(" SourceToReltio Check : Number of records mismatching : " + errorRecord);
			System.out.println(" ReltioToSource Check : Number of records mismatching : " + errorRecord1);
			System.out.println( " Consolidated number of records mismatching for Source2ReltioCheck and Reltio2SourceCheck : "+ errorRecordConsolidated+ ",\n");
			file.flush();
			file2.flush();
			file3.flush();
			file4Consolidate.flush();
			file5Condition.flush();
			if (badRecords.size() > 0)
			{
				fileError.write(" Total Error Records(can be either or both of SourceToReltioCheck and ReltioToSourceCheck)-->"+ badRecords.size() + ",\n");
				// The list prints in brackets with comma-separated entries, each of which ends in
				// a newline.
				fileError.write(" Error Records-->"+ badRecords + ",\n");
			}	
			fileError.flush();
			}
		} catch (Exception e) {
			// Reached for failures outside the per-line handling, such as an unreadable config or
			// input file; fileError is still null if the failure came before it was opened.
			System.out.println("Exception: " + e.toString());
			badRecords.add("Exception: " + e.toString());
			if (fileError != null) {
				fileError.write("Error Processing" + badRecords + ",\n");
				fileError.flush();
			}

		} finally {
			if (fileError != null)
				fileError.close();
		}

	}

	/**
	 * Appends one line to sb for each differing field of the two crosswalk objects.
	 */
	public static void CompareRelationJson(JSONObject objIN, JSONObject objOUT, String startEndObject, StringBuilder sb) throws IOException {
		try {			
			// If only one side has the start or end object, that is reported as a mismatch. A
			// field missing on one side only is reported as a mismatch of that field.
			if (objIN == null || objOUT == null) {
				if (objIN != objOUT)
					sb.append("Mismatch Attribute:- "+startEndObject+": "+objIN+", "+objOUT+",\n");
				return;
			}
			// opt gives null for a missing field, so a field absent on both sides counts as equal,
			// while values of different JSON types, such as a number and a string, count as
			// different.
			if(!Objects.equals(objIN.opt("type"), objOUT.opt("type")))
			{
				sb.append("Mismatch Attribute:- "+startEndObject+" type"+": "+objIN.optString("type")+", "+objOUT.optString("type")+",\n");
			}
			if(!Objects.equals(objIN.opt("sourceTable"), objOUT.opt("sourceTable")))
			{
				sb.append("Mismatch Attribute:- "+startEndObject+" sourceTable"+": "+objIN.optString("sourceTable")+", "+objOUT.optString("sourceTable")+",\n");
			}
			if(!Objects.equals(objIN.opt("value"), objOUT.opt("value")))
			{
				sb.append("Mismatch Attribute:- "+startEndObject+" value"+": "+objIN.optString("value")+", "+objOUT.optString("value")+",\n");
			}			
		} catch (Exception e) {
			// An error is only printed, and lines already appended to sb are kept.
			System.out.println(e.toString());
			
		}

	}
	/**
	 * Looks for every scalar value under objIN's array-valued keys in objOUT, recording hits in
	 * newList2 and misses in newList3. arrTemp is the counterpart array of the parent level and is
	 * empty at the top.
	 */
	public static void CompareJson(JSONObject objIN, JSONObject objOUT,
			JSONArray arrTemp) throws IOException {
		try {
			Iterator<?> keys = objIN.keys();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object oKey = objIN.get(key);
				// Only array-valued keys are compared. A non-object array element throws, and the
				// catch below ends this call and records the crosswalk in badRecords.
				if (oKey instanceof JSONArray && !newList1.contains(key)) {

					JSONArray arr = objIN.getJSONArray(key);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						if (obj.has("value")) {
							Object item = obj.get("value");

							// A nested value is compared against each counterpart element in turn,
							// so it counts as found if it matches any of them.
							if (item instanceof JSONObject) {
								JSONObject item1 = obj.getJSONObject("value");

								if (objOUT.has(key)) {
									Object Keyexist = objOUT.get(key);
									if (Keyexist instanceof JSONArray) {
										for (int m = 0; m < objOUT.getJSONArray(key).length(); m++) {
											// When a counterpart element has refRelation, the
											// source element's refRelation is compared too; a
											// source element without one throws and ends this
											// call.
											if (objOUT
													.getJSONArray(key)
													.getJSONObject(m)
													.has("refRelation")) {
												CompareJson(
														obj.getJSONObject("refRelation"),
														objOUT.getJSONArray(key)
																.getJSONObject(m)
																.getJSONObject(
																		"refRelation"),
														objOUT.getJSONArray(key));
											}
											if (objOUT.getJSONArray(key)
													.getJSONObject(m)
													.has("value")
													&& objOUT
															.getJSONArray(key)
															.getJSONObject(m)
															.get("value") instanceof JSONObject) {
												CompareJson(
														item1,
														objOUT.getJSONArray(
																key)
																.getJSONObject(m)
																.getJSONObject(
																		"value"),
														objOUT.getJSONArray(key));

											}
										}
									}
								}
							} else {
								if (objOUT.has(key)) {
									String matchValueReltio = "";
									boolean match = false;

									// During the sibling search, matchValueReltio keeps the last
									// first-value seen for this key; for example, siblings holding
									// Phone 1 and 2 leave 2 when neither equals the source value.
									for (int k = 0; k < arrTemp.length(); k++) {
										match = false;
										JSONObject objTemp = arrTemp.getJSONObject(k);
										if (objTemp.has("value")) {
											JSONObject item2 = objTemp.getJSONObject("value");
											if (item2.has(key)) {
												if (item2.getJSONArray(key).length() != 0) {
													matchValueReltio = item2.getJSONArray(key).getJSONObject(0).get("value").toString();
													if (item.toString().equals(item2.getJSONArray(key).getJSONObject(0).get("value").toString())) {
														match = true;
														break;
													}
												} else
													continue;
											}
										}
									}

									if (objOUT.has(key)&& objOUT.getJSONArray(key).length() != 0) {
										// Every element of the counterpart array at this level is
										// compared. In nested calls, arrTemp (the whole parent
										// array) lets a value match the first entry of that key in
										// any sibling element.
										for (int n = 0; n < objOUT.getJSONArray(key).length() && !match; n++) {
											if (item.toString().equals(objOUT.getJSONArray(key).getJSONObject(n).get("value").toString())) {
												match = true;
											}
										}
									}

									// The entry may already be in newList3 from an earlier failed
									// comparison against another element, so it is removed. The
									// two-argument remove acts only when the stored value matches,
									// and the plain remove after it drops the key if it is still
									// present.
									if (match) {
										newList2.put(key + ":" + item.toString(),match ? "True" : "False");
										newList3.remove(key + ":" + item.toString(),matchValueReltio);
										newList3.remove(key + ":" + item.toString());
									} else
										newList3.put(key + ":" + item.toString(),matchValueReltio);
								} else
									newList3.put(key + ":" + item.toString(), "");

							}
						}
					}

				}
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			System.out.println("Error----Profile Crosswalk ID-->"+errorCrosswalk);
			badRecords.add("Exception: " + e.toString()+"--Profile Crosswalk ID-->"+errorCrosswalk+"\n");
		}

	}

	/**
	 * Adds a full-path entry to newList4 for every scalar value under objIN, descending into
	 * nested value objects; keyA is the path so far and is empty at the top.
	 */
	public static void createMapKey(JSONObject objIN, String keyA) {
		try {
			Iterator<?> keys = objIN.keys();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object oKey = objIN.get(key);

				if (oKey instanceof JSONArray) {
					if (keyA.length() != 0)
						keyActual = keyA + ":" + key;
					else
						keyActual = key;
					JSONArray arr = objIN.getJSONArray(key);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);

						// An element without value throws; the error is only printed, and the rest
						// of this object is skipped.
						Object item = obj.get("value");
						// keyActual is shared by every recursion level. A nested call leaves its
						// own deeper path in it, so for later elements it is set back to this
						// level's path before it is reused as the prefix.
						if (i > 0 && keyActual.split(":").length > 1)
							keyActual = keyA.length() != 0 ? keyA + ":" + key : key;
						if (item instanceof JSONObject) {

							createMapKey(obj.getJSONObject("value"),
									keyActual);

						} else {
							// Leaf entries are built from keyA, not keyActual, so the stored path
							// is this level's prefix plus the key.
							if (keyA.length() != 0)
								newList4.put(keyA + ":" + key + ":" + item,
										key + ":" + item.toString());
							else
								newList4.put(key + ":" + item, key + ":"
										+ item.toString());
						}

					}

				}
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Walks the colon-separated path in search and adds name:count to newList5 for each object
	 * where the last segment has values.
	 */
	public static void AttribCount(JSONObject obj,String search) throws JSONException{
		String[] arr = search.split(":");
		String arrNew="";
		arrNew="";
		// drop the first path segment; the rest is searched one level deeper
		if(arr.length>1){
			for(int j=0;j<arr.length;j++){
				// For Address:City, the first pass takes arr[1] and advances j, so arrNew becomes
				// City; any later segments are appended with colons.
				arrNew=arrNew=="" ?arr[++j] :arrNew+":"+arr[j];
				}
		}
		int Count = 0;
		// The first segment is looked up directly on obj, and each element of its array is
		// searched for the rest of the path.
		if (arr.length > 1 && obj.has(arr[0])) {
			for (int i = 0; i < obj.getJSONArray(arr[0]).length(); i++) {
				AttribCount(obj.getJSONArray(arr[0]).getJSONObject(i),arrNew);
			}				
			}
		else if(arr.length > 1 && obj.has("value") && obj.get("value") instanceof JSONObject		&& obj.getJSONObject("value").has(arr[0])	
				&& obj.getJSONObject("value").getJSONArray(arr[0]).length()>0) {
			for (int k = 0; k < obj.getJSONObject("value").getJSONArray(arr[0]).length(); k++) {
				AttribCount(obj.getJSONObject("value").getJSONArray(arr[0]).getJSONObject(k),arrNew);
				}
		}
		else {
			// At the last segment, the count is the length of the matching array, found either
			// directly or inside value.
			if (obj.has(search))
				Count = obj.getJSONArray(search).length();	
			else if (	obj.has("value") && obj.get("value") instanceof JSONObject		&& obj.getJSONObject("value").has(search))
				Count=obj.getJSONObject("value").getJSONArray(search).length();	}
		// Only nonzero counts are added, named by the last segment, so Address:City with two
		// values in one address adds City:2.
		if(Count!=0) 
			  newList5.add(search+":"+Count);
	}}
