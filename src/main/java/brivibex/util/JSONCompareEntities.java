/*
 * Reads a pipe-delimited source file where one column holds a JSON entity, fetches a second entity
 * for the record's first crosswalk through SourceData, and compares their attribute values in both
 * directions. For each record it writes two per-direction reports, a consolidated report, a line
 * in the condition file, and at the end run totals and an error log. The methods share state
 * through the static maps: createMapKey fills newList4 with full paths, CompareJson fills newList2
 * (matched) and newList3 (unmatched), and main reads them after each pass. Because of this, the
 * maps must be cleared before each pass, and createMapKey must run over the same side that
 * CompareJson then walks. AttribCount fills newList5, which decides whether a record is compared
 * at all.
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
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared between the methods, so records are processed strictly one after
 * another.
 */
public class JSONCompareEntities {

	/**
	 * Maps each leaf's full path, such as "Address:City:Paris", to its leaf key "City:Paris", so
	 * that an unmatched leaf key can be reported with its full path.
	 */
	static Map<String, String> newList4 = new HashMap<String, String>();
	/**
	 * Leaf keys ("attr:value") that found an equal value on the other side; a key here suppresses
	 * reporting even when another occurrence of it went unmatched.
	 */
	static Map<String, String> newList2 = new HashMap<String, String>();
	/**
	 * Leaf keys that found no equal value on the other side during the current pass.
	 */
	static Map<String, String> newList3 = new HashMap<String, String>();
	/**
	 * Attribute names that CompareJson skips at every nesting level; filled from the
	 * IgnoreAttribute property.
	 */
	static ArrayList<String> newList1 = new ArrayList<String>();
	/**
	 * Holds "attr:count" entries from AttribCount; a non-empty list means the conditional
	 * attribute occurs in the record.
	 */
	static List<String> newList5 = new ArrayList<String>();
	/**
	 * Path being built by createMapKey, shared across its recursion levels.
	 */
	static String keyActual;
	/**
	 * Incremented before parsing, so lines that fail to parse are counted as processed too.
	 */
	static int recordCount = 0;
	/**
	 * errorRecord and errorRecord1 count records with at least one mismatch in the first and
	 * second direction; nulls alone don't count.
	 */
	static int errorRecord = 0;
	static int errorRecord1 = 0;
	static int errorRecordConsolidated = 0;
	/**
	 * Collects exception messages from every method; can hold several entries for one record.
	 */
	static List badRecords = new LinkedList();
	/**
	 * Stays null if setup fails before it is opened, which the outer catch checks.
	 */
	static FileWriter fileError;
	/**
	 * Crosswalk value of the record in progress, used only to tag exceptions caught in
	 * CompareJson.
	 */
	static String errorCrosswalk;

	/*************************************************************************
	 * Description: Main methods to Extract,compare and write to files
	 *
	 *************************************************************************/

	public static void main(String[] args) throws IOException {
		try {
			Properties prop = new Properties();
			String ConfigFilePath = null;
			
			// Fallback path, used only when no argument is given; processing continues with it
			// after the message below.
			ConfigFilePath = "C:\\Users\\jdoe\\Desktop\\Newfolder\\hcrs\\phase2\\config.properties";
			
			if (args.length != 0) {
				ConfigFilePath = args[0];
				
			} else {
				System.out.println("Congig File path not provided!!!!");
			

			}
			// Try-with-resources closes the stream as soon as the properties are loaded.
			try (FileInputStream configIn = new FileInputStream(ConfigFilePath)) {
				prop.load(configIn);
			}
			
			String strReltioUser = prop.getProperty("strReltioUser");
			String strReltioPassword = prop.getProperty("strReltioPassword");
			String strReltioBasicAuth = prop.getProperty("strReltioBasicAuth");
			String strReltioAuthUrl = prop.getProperty("strReltioAuthUrl");
			String strProxyServer = prop.getProperty("strProxyServer");
			// The proxy port is fixed here rather than read from the properties.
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
			// A "/" separator selects the *Unix property keys; any other separator selects the
			// plain keys.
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

			// Reading the source file line by line
			FileReader fr = new FileReader(SourceFilePath);
			BufferedReader br = new BufferedReader(fr);

			// Output files for the comparison results
			FileWriter file = new FileWriter(CompareSourceToReltioPath);
			FileWriter file2 = new FileWriter(CompareReltioToSourcePath);
			FileWriter file3 = new FileWriter(Statistics);
			FileWriter file4Consolidate = new FileWriter(ConsolidatedFile);
			FileWriter file5Condition = new FileWriter(Condition);
			// The error log path comes from the "fileError" property under both operating systems.
			fileError = new FileWriter(prop.getProperty("fileError"));
			String sCurrentLine;
			// Each line is one record; a failure inside a record is caught below, so the loop
			// moves on to the next line.
			while ((sCurrentLine = br.readLine()) != null) {
				try {
					// Reset per record because both counts are reused for each direction.
					mismatchCount=0;
					nullCount=0;
					recordCount++;
					// The pipe is a regex metacharacter, so it has to be escaped to split on the
					// literal character.
					String[] sourceIn = sCurrentLine.split("\\|");
					JSONObject objIN;
					String cwValue = null;
					String cwSourceTable = null;
					String[] cwSourceName=null;
					try{
						// JsonPosition is 1-based: a value of "3" parses sourceIn[2] as the entity
						// JSON.
						objIN = new JSONObject(sourceIn[Integer.parseInt(JsonPosition) - 1]);
						// Only the first crosswalk of the entity is used.
						cwValue = objIN.getJSONArray("crosswalks").getJSONObject(0).getString("value");
						if(objIN.getJSONArray("crosswalks").getJSONObject(0).has("sourceTable")){
							 cwSourceTable = objIN.getJSONArray("crosswalks").getJSONObject(0).getString("sourceTable");
						}else{
							 cwSourceTable=""; 
						}
						 // cwSourceName[2] is the third "/"-separated segment of the type, e.g.
						 // "a/b/c" gives "c".
						 cwSourceName = objIN.getJSONArray("crosswalks").getJSONObject(0)
								.getString("type").split("/");
					}
					catch(Exception e)
					{
						System.out.println("Exception: "+e.toString());
						badRecords.add("Exception: "+e.toString()+"-->"+sCurrentLine+"\n");
						// A record that fails to parse is skipped, still counted in recordCount,
						// and logged only in badRecords.
						continue;
					}
					errorCrosswalk=cwValue;
					SourceData objSourceData = new SourceData(strReltioUser, strReltioPassword, strReltioBasicAuth,
							strReltioAuthUrl, strTenantUrl, strProxyServer, nProxyPort, cwSourceName[2], cwValue,cwSourceTable);
					JSONObject jObjEntSrcData = objSourceData.GetReltioEntitySource();
					// Re-read and appended for every record.
					String[] IgnoreAttrib = prop.getProperty("IgnoreAttribute").split(",");
					for (int x = 0; x < IgnoreAttrib.length; x++)
						newList1.add(IgnoreAttrib[x]);

					// Clearing before the first direction removes the previous record's results.
					newList4.clear();
					newList3.clear();
					newList2.clear();

					file.write("---------------------------------------- Source to Reltio Check -----" + cwValue + "\n");
					file4Consolidate
							.write("-----------Profile Crosswalk ID--->" + cwValue + "\n");
					// A record is compared only if the conditional attribute occurs with a
					// non-zero count, or if ConditionalAttribute is empty.
					AttribCount(objIN.getJSONObject("attributes"), ConditionalAttribute);
					if (newList5.size() > 0 || ConditionalAttribute.isEmpty()) {

						file5Condition.write(ConditionalAttribute + "--" + cwValue + "\n");
						// Cleared so the next record's AttribCount starts from an empty list.
						newList5.clear();

						// Full paths must exist before reporting, because reporting looks up
						// unmatched leaf keys in newList4.
						createMapKey(objIN.getJSONObject("attributes"), new String());
						CompareJson(objIN.getJSONObject("attributes"), jObjEntSrcData, new JSONArray());

						// For each unmatched leaf key with no match elsewhere, every full path
						// mapping to it is reported. Example: source Address[0].value.City =
						// "Paris" missing on the other side gives newList3 "City:Paris" and
						// newList4 "Address:City:Paris", reported as "Mismatch Attributes
						// :-Address:City:Paris".
						for (Map.Entry<String, String> entry : newList3.entrySet()) {
							if (!newList2.containsKey(entry.getKey())) {
								boolean print = false;

								for (Map.Entry<String, String> entry1 : newList4.entrySet()) {
									if (entry1.getValue().equals(entry.getKey())) {
										print = true;
										String nullCheck[] = entry1.getKey().split(":");
										// A last path segment of "null" (e.g. "Address:City:null")
										// counts as a null attribute, which is reported only when
										// NullAttribute isn't "1".
										if (!nullCheck[nullCheck.length - 1].trim().equals("null")) {
											file.write("Mismatch Attributes :-" + entry1.getKey() + "\n");
											file4Consolidate.write("Source2ReltioCheck-->Mismatch Attributes :-" + entry1.getKey()
													+ "\n");
											mismatchCount++;
										} else if (!NullAttribute.equals("1")) {
											file.write("Null Attributes :-" + entry1.getKey() + "\n");
											file4Consolidate
													.write("Source2ReltioCheck-->Null Attributes :-" + entry1.getKey() + "\n");
											nullCount++;
										}
									}
								}
								// A leaf key with no full path in newList4 is reported bare as a
								// mismatch.
								if (!print) {
									file.write("Mismatch Attributes : " + entry.getKey() + "\n");
									file4Consolidate
											.write("Source2ReltioCheck-->Mismatch Attributes :-" + entry.getKey() + "\n");
									mismatchCount++;
								}
							}

						}

						file.write("Mismatch Attributes Count:- " + mismatchCount + "\n");
						file.write("Null Attributes Count:- " + nullCount + "\n");
						boolean isError = false;
						// First-direction counts are kept here because mismatchCount and nullCount
						// are reset before the second direction.
						int ConsolidatedMismatchCount=0;
						int ConsolidatednullCount = nullCount;
						if (mismatchCount != 0) {
							errorRecord++;
							isError = true;
							ConsolidatedMismatchCount=mismatchCount;
						}
						mismatchCount = 0;
						 nullCount = 0;

						file2.write("---------------------------------------- Reltio to Source Check -----" + cwValue + "\n");

						// The second direction swaps roles: the fetched entity is walked and
						// looked up in the source attributes.
						newList4.clear();
						newList3.clear();
						newList2.clear();
						createMapKey(jObjEntSrcData, new String());
						CompareJson(jObjEntSrcData, objIN.getJSONObject("attributes"), new JSONArray());

						for (Map.Entry<String, String> entry : newList3.entrySet()) {
							if (!newList2.containsKey(entry.getKey())) {
								boolean print = false;

								for (Map.Entry<String, String> entry1 : newList4.entrySet()) {
									if (entry1.getValue().equals(entry.getKey())) {
										print = true;
										String nullCheck[] = entry1.getKey().split(":");
										if (!nullCheck[nullCheck.length - 1].trim().equals("null")) {
											file2.write("Mismatch Attributes :-" + entry1.getKey() + "\n");
											file4Consolidate.write("Reltio2SourceCheck-->Mismatch Attributes :-" + entry1.getKey()
													+ "\n");
											mismatchCount++;
										} else if (!NullAttribute.equals("1")) {
											file2.write("Null Attributes :-" + entry1.getKey() + "\n");
											file4Consolidate
													.write("Reltio2SourceCheck-->Null Attributes :-" + entry1.getKey() + "\n");
											nullCount++;
										}
									}
								}
								if (!print) {
									file2.write("Mismatch Attributes : " + entry.getKey() + "\n");
									file4Consolidate
											.write("Reltio2SourceCheck-->Mismatch Attributes :-" + entry.getKey() + "\n");
									mismatchCount++;
								}
							}
						}

						file2.write("Mismatch Attributes Count:- " + mismatchCount + "\n");
						file2.write("Null Attributes Count:- " + nullCount + "\n");
						// The consolidated file gets the sum of both directions for the record.
						file4Consolidate.write("Mismatch Attributes Count:- " + (ConsolidatedMismatchCount+mismatchCount) + "\n");
						file4Consolidate.write("Null Attributes Count:- " + (ConsolidatednullCount+nullCount) + "\n");
						if (mismatchCount != 0) {
							errorRecord1++;
							isError = true;
						}
						// A record with mismatches in both directions is still counted once here.
						if (isError)
							errorRecordConsolidated++;
					}
				} catch (Exception e) {
					// The whole accumulated badRecords list is written each time, so earlier
					// entries appear again in the error file.
					System.out.println("Exception: "+e.toString());
					badRecords.add("Exception: "+e.toString());
					fileError.write("Error Processing"+badRecords+"\n");
				}

			}
			// Totals are written once, after every line has been read.
			file3.write("Number of records processed : " + recordCount + "\n");
			file3.write("SourceToReltio Check : " + "Number of records mismatching : " + errorRecord + "\n");
			file3.write("ReltioToSource Check : " + "Number of records mismatching : " + errorRecord1 + "\n");
			file3.write(
					"Consolidated number of records mismatching for Source2ReltioCheck and Reltio2SourceCheck : " + errorRecordConsolidated + "\n");
			
			System.out.println("Number of records processed : " + recordCount);
			System.out.println("SourceToReltio Check : " + "Number of records mismatching : " + errorRecord);
			System.out.println("ReltioToSource Check : " + "Number of records mismatching : " + errorRecord1);
			System.out.println(
					"Consolidated number of records mismatching for Source2ReltioCheck and Reltio2SourceCheck : "
							+ errorRecordConsolidated + "\n");
			
			file.flush();
			file2.flush();
			file3.flush();
			file4Consolidate.flush();
			file5Condition.flush();

			if (badRecords.size() > 0) {
				// This counts badRecords entries, which can exceed the number of failing records.
				fileError.write("Total Error Records(can be either or both of SourceToReltioCheck and ReltioToSourceCheck)-->" + badRecords.size()+"\n");
				fileError.write("Error Records-->"+badRecords+"\n");
			}
			fileError.flush();

		} catch (Exception e) {
			// Covers setup failures, such as a missing config file or an output path that can't be
			// opened.
			System.out.println("Exception: "+e.toString());
			badRecords.add("Exception: "+e.toString());
			// The error file is not open yet if the failure happened during setup
			if (fileError != null) {
				fileError.write("Error Processing"+badRecords+"\n");
				fileError.flush();
			}
		}
	}

	/*************************************************************************
	 * Description: Compares the attributes of objIN against objOUT and
	 * records matches and mismatches
	 *
	 *************************************************************************/
	public static void CompareJson(JSONObject objIN, JSONObject objOUT, JSONArray arrTemp)
			throws IOException {

		// Only array-valued keys are compared; any other value type at a level is ignored.
		try {
			Iterator<?> keys = objIN.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object oKey = objIN.get(key);

				if (oKey instanceof JSONArray) {
					// The ignore list applies by name at every nesting level.
					if (!newList1.contains(key)) {
						JSONArray arr = objIN.getJSONArray(key);

						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							// Array elements without a "value" entry are skipped.
							if (obj.has("value")) {

								Object item = obj.get("value");
								// For an object value, the method recurses against the value of
								// each element of the same key on the other side, passing that
								// array as arrTemp. A match in any one element therefore lands in
								// newList2.
								if (item instanceof JSONObject) {
									JSONObject item1 = obj.getJSONObject("value");
									if (objOUT.has(key)) {
										Object Keyexist = objOUT.get(key);
										if (Keyexist instanceof JSONArray) {
											for (int m = 0; m < objOUT.getJSONArray(key).length(); m++) {
												// When the other element has a refRelation, obj's
												// refRelation is compared against it.
												if (objOUT.getJSONArray(key).getJSONObject(m).has("refRelation"))
													CompareJson(obj.getJSONObject("refRelation"),
															objOUT.getJSONArray(key).getJSONObject(m)
																	.getJSONObject("refRelation"),
															objOUT.getJSONArray(key));
												if (objOUT.getJSONArray(key).getJSONObject(m).has("value")) {
													Object item2 = objOUT.getJSONArray(key).getJSONObject(m).get("value");
													if (item2 instanceof JSONObject)
														CompareJson(item1,
																objOUT.getJSONArray(key).getJSONObject(m)
																		.getJSONObject("value"),
																objOUT.getJSONArray(key));
												}
											}
										}
									}

								} else {
									// Scalar value: values are compared as strings, so the number
									// 5 equals the string "5".
									if (objOUT.has(key)) {

										String matchValueReltio = "";
										boolean match = false;

										// Also searches the value objects of arrTemp's elements
										// for the same key and records the matched value.
										for (int k = 0; k < arrTemp.length(); k++) {
											JSONObject objTemp = arrTemp.getJSONObject(k);
											if (objTemp.has("value")) {
												JSONObject item2 = objTemp.getJSONObject("value");
												if (item2.has(key) && item2.getJSONArray(key).length() != 0) {
													for (int m = 0; m < item2.getJSONArray(key).length(); m++) {
														if (item.toString().equals(item2.getJSONArray(key).getJSONObject(m)
																.get("value").toString())) {
															matchValueReltio = item2.getJSONArray(key).getJSONObject(m)
																	.get("value").toString();
															match = true;
															break;
														}
													}
												}

											}
										}

										// Any element of the other side's array with an equal
										// value string sets match.
										if (objOUT.has(key) && objOUT.getJSONArray(key).length() != 0) {
											for (int m = 0; m < objOUT.getJSONArray(key).length(); m++) {
												if (item.toString().equals(objOUT.getJSONArray(key).getJSONObject(m)
														.get("value").toString())) {
													match = true;
												}
											}
										}

										if (match) {
											newList2.put(key + ":" + item.toString(), match ? "True" : "False");
											// The two-argument remove deletes the entry only when
											// it maps to matchValueReltio; the next line deletes
											// it unconditionally.
											newList3.remove(key + ":" + item.toString(), matchValueReltio);
											newList3.remove(key + ":" + item.toString());
										} else {
											newList3.put(key + ":" + item.toString(), matchValueReltio);
										}
									} else {
										// A key absent on the other side marks the value
										// unmatched.
										newList3.put(key + ":" + item.toString(), "");
									}

								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception abandons the remaining keys at this level; the caller continues with
			// its own loop.
			System.out.println(e.toString());
			System.out.println("Error----Profile Crosswalk ID-->" + errorCrosswalk);
			badRecords.add("Exception: " + e.toString() + "--Profile Crosswalk ID-->" + errorCrosswalk + "\n");
		}
	}

	/*************************************************************************
	 * Description: Creating MapKey
	 *
	 *************************************************************************/

	public static void createMapKey(JSONObject objIN, String keyA) {
		try {

			// Records a full-path entry for every scalar leaf reachable through arrays of elements
			// whose "value" is an object.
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
						// An element without "value" throws here, and the catch below abandons the
						// rest of this level.
						Object item = obj.get("value");
						if (i > 0) {
							// The recursive call for the previous element may have changed the
							// shared keyActual, so this level's path is rebuilt from keyA and key.
							keyActual = (keyA.length() != 0) ? keyA + ":" + key : key;
						}

						// An object value recurses, with the path extended by this key.
						if (item instanceof JSONObject)
							createMapKey(obj.getJSONObject("value"), keyActual);
						else {
							// A duplicate leaf path overwrites its earlier entry with the same
							// leaf key.
							if (keyA.length() != 0)
								newList4.put(keyA + ":" + key + ":" + item, key + ":" + item.toString());
							else
								newList4.put(key + ":" + item, key + ":" + item.toString());
						}
					}

				}
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	/*************************************************************************
	 * Description: Attribute Count with every tree
	 *
	 *************************************************************************/
	public static void AttribCount(JSONObject obj, String search) throws JSONException {

		// search is a colon-separated path, e.g. "Address:City".
		String arr[] = search.split(":");
		String arrNew = "";
		if (arr.length > 1) {
			// Joins every path segment after the first
			for (int j = 0; j < arr.length; j++) {
				// Trace for "a:b:c": at j=0 arr[++j] gives "b" and sets j=1, then j=2 appends to
				// make "b:c", and j=3 ends the loop.
				arrNew = (arrNew == "") ? arr[++j] : (arrNew + ":" + arr[j]);
			}
		}
		// Count is local to each call; only the innermost calls reach a leaf and set it.
		int Count = 0;

		// Example: on the attributes with search "Address:City", each Address element is visited
		// with "City". The value object of each element then gives City's length, e.g. "City:2".
		if (arr.length > 1 && obj.has(arr[0])) {
			for (int i = 0; i < obj.getJSONArray(arr[0]).length(); i++) {
				AttribCount(obj.getJSONArray(arr[0]).getJSONObject(i), arrNew);
			}
		} else if (arr.length > 1 && obj.has("value") && (obj.get("value") instanceof JSONObject)
				&& obj.getJSONObject("value").has(arr[0])
				&& obj.getJSONObject("value").getJSONArray(arr[0]).length() > 0) {
			// Used when obj is an array element whose first segment sits under its "value" object
			// rather than directly on obj.
			for (int i = 0; i < obj.getJSONObject("value").getJSONArray(arr[0]).length(); i++) {
				AttribCount(obj.getJSONObject("value").getJSONArray(arr[0]).getJSONObject(i), arrNew);
			}

		}

		else if (obj.has(search))
			Count = obj.getJSONArray(search).length();
		else if (obj.has("value") && (obj.get("value") instanceof JSONObject)
				&& obj.getJSONObject("value").has(search))

			Count = obj.getJSONObject("value").getJSONArray(search).length();

		// Count stays 0 when search is not found or its array is empty; each element with a
		// non-zero count adds its own entry.
		if (Count != 0)
			newList5.add(search + ":" + Count);

	}

}
