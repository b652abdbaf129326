/*
 * Compares each record of a pipe-delimited input file, holding JSON entity data, with the entity
 * fetched for that record through SourceData, and reports attribute differences in both
 * directions. main reads a properties file for connection settings, paths and options. For each
 * line it takes the JSON column and its first crosswalk, fetches the matching entity and, when the
 * conditional attribute test passes, runs createMapKey and CompareJson once source-to-fetched and
 * once fetched-to-source. The helpers pass results back only through static maps, which main
 * clears before each direction and reads afterwards to write mismatch and null lines. Counters and
 * badRecords are also static and grow across the whole run, ending in a statistics file and an
 * error file.
 */
package brivibex;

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

import brivibex.util.SourceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaApplicationTest {

	/**
	 * Filled by createMapKey: full path plus value (e.g. "Address:City:Paris") mapped to the short
	 * key plus value ("City:Paris") that CompareJson uses.
	 */
	static Map<String, String> newList4 = new HashMap<String, String>();
	/**
	 * Short key:value pairs that CompareJson found on the other side, each mapped to "True"; main
	 * skips these when reporting.
	 */
	static Map<String, String> newList2 = new HashMap<String, String>();
	/**
	 * Short key:value pairs that CompareJson found no match for, mapped to "" or to the matched
	 * value.
	 */
	static Map<String, String> newList3 = new HashMap<String, String>();
	/**
	 * Attribute names from IgnoreAttribute; CompareJson skips any array attribute whose key is
	 * listed here.
	 */
	static ArrayList<String> newList1 = new ArrayList<String>();
	/**
	 * Hits from AttribCount as "path:count"; a non-empty list lets main compare the record.
	 */
	static List<String> newList5 = new ArrayList<String>();
	/**
	 * Scratch path shared by the recursive calls of createMapKey.
	 */
	static String keyActual;
	static int recordCount = 0;
	static int errorRecord = 0;
	static int errorRecord1 = 0;
	static int errorRecordConsolidated = 0;
	/**
	 * Holds exception texts, sometimes with the input line or crosswalk id; its size and contents
	 * go to the error file.
	 */
	static List badRecords = new LinkedList();
	static FileWriter fileError;
	/**
	 * Crosswalk value of the record being compared, read by CompareJson when it logs an exception.
	 */
	static String errorCrosswalk;

	public static void main(String[] args) throws IOException {
		try {

			Properties prop = new Properties();

			String ConfigFilePath = null;

             // Fallback config location; a first command-line argument replaces it.
             ConfigFilePath = "C:\\Users\\jdoe\\Desktop\\Newfolder\\hcrs\\phase2\\config.properties";

			if (args.length != 0) {
				ConfigFilePath = args[0];
			} else {
				System.out.println("Congig File path not provided!!!!");
			}
			try (FileInputStream configIn = new FileInputStream(ConfigFilePath)) {
				prop.load(configIn);
			}

			// Reltio Properties
			String strReltioUser = prop.getProperty("strReltioUser");
			String strReltioPassword = prop.getProperty("strReltioPassword");
			String strReltioBasicAuth = prop.getProperty("strReltioBasicAuth");
			String strReltioAuthUrl = prop.getProperty("strReltioAuthUrl");
			String strProxyServer = prop.getProperty("strProxyServer");
			// The proxy port is fixed here rather than read from the properties.
			int nProxyPort = 8080;
			String strTenantUrl = prop.getProperty("strTenantUrl");
			String NullAttribute = prop.getProperty("NullAttribute");
			
			//Input Properties
			String JsonPosition = prop.getProperty("JsonPosition");
			
			//File Properties
			String SourceFilePath = null;
			String CompareSourceToReltioPath = null;
			String CompareReltioToSourcePath = null;
			String Statistics = null;
			String ConsolidatedFile = null;
			String Condition = null;
			String ConditionalAttribute = prop.getProperty("ConditionalAttribute");
			int mismatchCount = 0;
			int nullCount = 0;

			// A "/" separator selects the keys ending in "Unix", any other separator the plain
			// keys, so one properties file can serve both systems.
			if (System.getProperty("file.separator").equals("/")) {
				System.out.println("UNIX--");
				SourceFilePath = prop.getProperty("SourceFilePathUnix");
				CompareSourceToReltioPath = prop.getProperty("CompareSourceToReltioPathUnix");
				CompareReltioToSourcePath = prop.getProperty("CompareReltioToSourcePathUnix");
				Statistics = prop.getProperty("StatisticsUnix");
				ConsolidatedFile = prop.getProperty("ConsolidatedFileUnix");
				Condition = prop.getProperty("ConditionUnix");
			}

			else {
				System.out.println("Windows--");
				SourceFilePath = prop.getProperty("SourceFilePath");
				CompareSourceToReltioPath = prop.getProperty("CompareSourceToReltioPath");
				CompareReltioToSourcePath = prop.getProperty("CompareReltioToSourcePath");
				Statistics = prop.getProperty("Statistics");
				ConsolidatedFile = prop.getProperty("ConsolidatedFile");
				Condition = prop.getProperty("Condition");
			}

			FileReader fr = new FileReader(SourceFilePath);
			BufferedReader br = new BufferedReader(fr);
			String sCurrentLine;
			FileWriter file = new FileWriter(CompareSourceToReltioPath);
			FileWriter file2 = new FileWriter(CompareReltioToSourcePath);
			FileWriter file3 = new FileWriter(Statistics);
			FileWriter file4Consolidate = new FileWriter(ConsolidatedFile);
			FileWriter file5Condition = new FileWriter(Condition);
			// fileError is static, so the catch blocks below can write to it once it is open.
			fileError = new FileWriter(prop.getProperty("fileError"));
			

			
			while ((sCurrentLine = br.readLine()) != null) 
			{
				mismatchCount = 0;
				nullCount = 0;
				// Counts every line read, including unparseable ones skipped below, so the total
				// can exceed the number of compared records.
				recordCount = recordCount + 1;

				// The pipe is escaped because split takes a regular expression.
				String[] sourceIn = sCurrentLine.split("\\|");

				JSONObject objIN;
				
				String cwValue = null;
				String cwSourceTable = null;
				String cwSourceName[] = null;

				//**************Get Crosswalk Details

				try {
					// JsonPosition is one-based: a value of 3 takes the third field. Too few
					// fields, invalid JSON or a missing crosswalks array all end in the catch
					// below.
					objIN = new JSONObject(sourceIn[Integer.parseInt(JsonPosition)-1]);
					cwValue = objIN.getJSONArray("crosswalks").getJSONObject(0).getString("value");
					
				   if(objIN.getJSONArray("crosswalks").getJSONObject(0).has("sourceTable"))
				    {
					    cwSourceTable =objIN.getJSONArray("crosswalks").getJSONObject(0).getString("sourceTable");
                    }else{
                    	cwSourceTable = "";
                    }
				    
				    // Only the third slash-separated part is used, as the source name passed to
				    // SourceData; e.g. "x/y/z" gives "z". Fewer parts fail there, inside the
				    // record's catch.
				    cwSourceName =objIN.getJSONArray("crosswalks").getJSONObject(0).getString("type").split("/");

				} catch (Exception e) {
					System.out.println("Exception: " + e.toString());
					// The line is logged with its text and skipped before any fetch.
					badRecords.add("Exception: " + e.toString() + "-->" + sCurrentLine+"\n");
					continue;
				}

				//**************Data from Reltio
				JSONObject jObjEntSrcData;
				// Set before the fetch so CompareJson's error log can name this record.
				errorCrosswalk = cwValue;
				
				try
				{
					SourceData objSourceData = new SourceData(strReltioUser, strReltioPassword, strReltioBasicAuth,
							strReltioAuthUrl, strTenantUrl, strProxyServer, nProxyPort, cwSourceName[2],
							cwValue,cwSourceTable);

					jObjEntSrcData = objSourceData.GetReltioEntitySource();
				//**************Get Ignore Attrib

					String[] IgnoreAttrib = prop.getProperty("IgnoreAttribute").split(",");
					 
					for (int x=0;x<IgnoreAttrib.length;x++){
					 

						newList1.add(IgnoreAttrib[x]);
					}

					// The maps are static and only ever added to by the helpers, so they must be
					// emptied here or the previous record's entries would be reported again.
					newList4.clear();
					newList3.clear();
					newList2.clear();
					
					file.write("---------------------------------------- Source to Reltio Check -----" + cwValue + "\n");
					file4Consolidate.write("-----------Profile Crosswalk ID--->" + cwValue + "\n");

					// Fills newList5 only if the configured path exists with at least one value in
					// the source attributes.
					AttribCount(objIN.getJSONObject("attributes"), ConditionalAttribute);
					// A record is compared only if the conditional attribute was found or none is
					// configured; otherwise it is counted but writes nothing except the two header
					// lines.
					if (newList5.size() > 0 || ConditionalAttribute.isEmpty()) 
					{

						file5Condition.write(ConditionalAttribute + "--" + cwValue + "\n");
						newList5.clear();
						// (a)********Source To Reltio*******************************
						createMapKey(objIN.getJSONObject("attributes"), new String());
						CompareJson(objIN.getJSONObject("attributes"), jObjEntSrcData,new JSONArray());

						// Each unmatched short key not later matched elsewhere is reported through
						// every full path in newList4 that produced it; e.g. "City:Paris" is
						// printed as "Address:City:Paris".
						for (Map.Entry<String, String> entry : newList3.entrySet()) 
						{
							if (!newList2.containsKey(entry.getKey())) {
								boolean print = false;
								for (Map.Entry<String, String> entry1 : newList4.entrySet()) 
								{
									if (entry1.getValue().equals(entry.getKey())) 
									{
										print = true;
										
										String[] nullCheck;
										
										nullCheck = entry1.getKey().split(":");
										
										// A JSON null value becomes the text "null", so a path
										// ending "…:null" is reported as a null attribute, not a
										// mismatch.
										if (!nullCheck[nullCheck.length-1].trim().equals("null")){
											
											file.write("Mismatch Attributes :-" + entry1.getKey() + "\n");
											file4Consolidate.write("Source2ReltioCheck-->Mismatch Attributes :-" + entry1.getKey() + "\n");
											mismatchCount += 1;
										}
										else{
											

											// A NullAttribute of "1" drops null attributes from
											// both the report and the null count.
											if (NullAttribute.equals("1"))
											{}
											else
											{
											file.write("Null Attributes :-" + entry1.getKey() + "\n");
											file4Consolidate.write("Source2ReltioCheck-->Null Attributes :-" + entry1.getKey() + "\n");
											nullCount += 1;	
											}
										}
									}
								}

								// With no full path on record, the short key itself is printed as
								// a mismatch.
								if (!print) 
								{
									file.write("Mismatch Attributes : " + entry.getKey() + "\n");
									file4Consolidate.write("Source2ReltioCheck-->Mismatch Attributes :-" + entry.getKey() + "\n");
									mismatchCount += 1;
								}

							}

						}
						
						file.write("Mismatch Attributes Count:- " + mismatchCount + "\n");
						file.write("Null Attributes Count:- " + nullCount + "\n");

						// A record counts towards errorRecord only on mismatches; null attributes
						// alone never mark it as an error.
						boolean isError = false;
						int ConsolidatedMismatchCount = 0;
						int ConsolidatednullCount = nullCount;

						if (mismatchCount != 0) {
							errorRecord = errorRecord + 1;
							isError = true;
							ConsolidatedMismatchCount = mismatchCount;
						}
						
						
					


						// (b)*********Reltio to Source*****************************
						mismatchCount = 0;
						nullCount = 0;
						
						
						file2.write("---------------------------------------- Reltio to Source Check -----" + cwValue + "\n");

						newList4.clear();
						newList3.clear();
						newList2.clear();
						// The fetched object is walked from its top level, so its attribute arrays
						// must sit directly in it.
						createMapKey(jObjEntSrcData, new String());
						
						CompareJson(jObjEntSrcData,objIN.getJSONObject("attributes"),new JSONArray());

						// Same reporting rules as above, with sides swapped and the
						// Reltio2SourceCheck prefix in the consolidated file.
						for (Map.Entry<String, String> entry : newList3.entrySet()) 
						{
							if (!newList2.containsKey(entry.getKey())) {
								boolean print = false;
								for (Map.Entry<String, String> entry1 : newList4.entrySet()) 
								{
									
									
									if (entry1.getValue().equals(entry.getKey())) 
									{
										print = true;
										
										String[] nullCheck;
										
										nullCheck = entry1.getKey().split(":");
										
										if (!nullCheck[nullCheck.length-1].trim().equals("null")){
											
										
  											file2.write("Mismatch Attributes :-" + entry1.getKey() + "\n");
											file4Consolidate.write("Reltio2SourceCheck-->Mismatch Attributes :-" + entry1.getKey() + "\n");
											mismatchCount += 1;
										}
										else{
											if (NullAttribute.equals("1"))
											{}
											else
											{
											file2.write("Null Attributes :-" + entry1.getKey() + "\n");
											file4Consolidate.write("Reltio2SourceCheck-->Null Attributes :-" + entry1.getKey() + "\n");
	  										nullCount += 1;	
											}
										}
									}
								}

								if (!print) {
  									file2.write("Mismatch Attributes : " + entry.getKey() + "\n");
  									
									file4Consolidate.write("Reltio2SourceCheck-->Mismatch Attributes :-" + entry.getKey() + "\n");
  									mismatchCount += 1;

								}

							}

						}
						
						
						file2.write("Mismatch Attributes Count:- " + mismatchCount + "\n");
						file2.write("Null Attributes Count:- " + nullCount + "\n");
						
						// The consolidated file gets the sum of both directions for this record.
						file4Consolidate.write("Mismatch Attributes Count:- " + (ConsolidatedMismatchCount + mismatchCount) + "\n");
						file4Consolidate.write("Null Attributes Count:- " + (ConsolidatednullCount + nullCount) + "\n");
						
						if (mismatchCount != 0) 
						{
							errorRecord1 = errorRecord1 + 1;
							isError = true;
						}
					

						// A record with mismatches in both directions is counted once here.
						if (isError) {
							errorRecordConsolidated = errorRecordConsolidated + 1;
						}
					}
				}
				catch(Exception e)  
				{
					System.out.println("Exception: " + e.toString());
	 				badRecords.add("Exception: " + e.toString());
					// Writes the whole accumulated list each time, so earlier failures appear
					// again in the error file.
					fileError.write("Error Processing" + badRecords + "\n");
	 
 				
				}
			}

			// Run totals, written after every line has been read.
			file3.write("Number of records processed : " + recordCount + "\n");
			file3.write("SourceToReltio Check : Number of records mismatching : " + errorRecord + "\n");
			file3.write("ReltioToSource Check : Number of records mismatching : " + errorRecord1 + "\n");
			file3.write("Consolidated number of records mismatching for Source2ReltioCheck and Reltio2SourceCheck : "
					+ errorRecordConsolidated + "\n");

			System.out.println("Number of records processed : " + recordCount);
			System.out.println("SourceToReltio Check : Number of records mismatching : " + errorRecord);
			System.out.println("ReltioToSource Check : Number of records mismatching : " + errorRecord1);
			System.out.println("Consolidated number of records mismatching for Source2ReltioCheck and Reltio2SourceCheck : "
					+ errorRecordConsolidated+ "\n");

			file.flush();
			file2.flush();
			file3.flush();
			file4Consolidate.flush();
			file5Condition.flush();
		
			 // The count covers every logged exception, which may include several from one record.
			 if (badRecords.size() > 0) {
			fileError.write("Total Error Records(can be either or both of SourceToReltioCheck and ReltioToSourceCheck)-->" + badRecords.size() + "\n");
            fileError.write("Error Records-->" + badRecords + "\n"); }

			fileError.flush();
			
		} catch (Exception e) {
			// Failures outside the per-record handlers, such as a missing config or input file,
			// end the run here before any statistics are written.
			System.out.println("Exception: " + e.toString());
			badRecords.add("Exception: " + e.toString());
			// The error file may not be open yet if setup failed early
			if (fileError != null) {
				fileError.write("Error Processing" + badRecords + "\n");
				fileError.flush();
			}
		}

	}

	/**
	 * For each scalar value under an array attribute of objIN not listed in newList1, looks for an
	 * equal value under the same key in objOUT or in arrTemp, the array holding objOUT's siblings.
	 * Matches go into newList2 and unmatched values into newList3, keyed "key:value". Nested
	 * "value" objects and "refRelation" objects are compared by recursion against every element of
	 * the same key in objOUT.
	 */
	public static void CompareJson(JSONObject objIN, JSONObject objOUT, JSONArray arrTemp) throws IOException {
		try{
		Iterator<?> keys = objIN.keys();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object oKey = objIN.get(key);
			if (oKey instanceof JSONArray) {
				
				
				if (!newList1.contains(key))
				{
					
				JSONArray arr = objIN.getJSONArray(key);
				for (int i = 0;i < arr.length(); i++) {

					JSONObject obj = arr.getJSONObject(i);
					if (obj.has("value")) {
						Object item = obj.get("value");
						// A nested object has no value of its own; only its inner attributes are
						// compared.
						if (item instanceof JSONObject) {

							JSONObject item1 = obj.getJSONObject("value");

							if (objOUT.has(key)) {

								Object Keyexist = objOUT.get(key);
								if (Keyexist instanceof JSONArray) {
									
									// Every element on the other side is tried, so nested values
									// match whatever their order.
									for (int m = 0; m < objOUT.getJSONArray(key).length(); m++) {
										
										if (obj.has("refRelation") && objOUT.getJSONArray(key).getJSONObject(m).has("refRelation")) 
										{
											// The other side's whole array is passed as arrTemp,
											// so inner values can match any sibling element.
											CompareJson(obj.getJSONObject("refRelation"),objOUT.getJSONArray(key).getJSONObject(m).getJSONObject("refRelation"),objOUT.getJSONArray(key));
										}
										
										
										if (objOUT.getJSONArray(key).getJSONObject(m).has("value") && objOUT.getJSONArray(key).getJSONObject(m).get("value") instanceof JSONObject) {
											
											CompareJson(item1,objOUT.getJSONArray(key).getJSONObject(m).getJSONObject("value"),objOUT.getJSONArray(key));
											
										}
											

									}

								}

							}
						}

						else {

							// A non-array value under this key in objOUT throws at the
							// getJSONArray calls, which ends this level through the catch below.
							if (objOUT.has(key)) 
							{
								boolean match = false;
								String matchValueReltio = "";

								// Searches the inner attributes of each sibling element; e.g.
								// "City:Paris" matches if any element's value holds a City entry
								// of "Paris".
								for (int k = 0;k < arrTemp.length(); k++) {
									
									JSONObject objTemp = arrTemp.getJSONObject(k);
									
									if (objTemp.has("value")) {
										
										JSONObject item2 = objTemp.getJSONObject("value");
										
										if (item2.has(key) && item2.getJSONArray(key).length() != 0) {
											
											for (int m = 0; m < item2.getJSONArray(key).length(); m++) {
												// Values are compared by their text, so 5 and "5"
												// are equal.
												if (item.toString()
														.equals(item2.getJSONArray(key).getJSONObject(m).get("value").toString())) {
													matchValueReltio = item2.getJSONArray(key).getJSONObject(m).get("value").toString();
													match = true;
													break;
												}
											}
										}
									}
								}
								
								if (objOUT.has(key) && objOUT.getJSONArray(key).length() != 0) 
								{
									for (int m = 0; m < objOUT.getJSONArray(key).length(); m++) 
									{

										if (item.toString()
												.equals(objOUT.getJSONArray(key).getJSONObject(m).get("value")
														.toString())) {
											match = true;

										}
									}
								}
								
								// newList2 keeps the pair matched even if a later pairing of
								// nested elements fails, since main ignores keys found there.
								if (match == true) {
									
									newList2.put(key + ":" 	+ item.toString(), (match == true) ? "True" : "False");
									// Clears a mismatch left by an earlier pairing that did not
									// match.
									newList3.remove(key + ":" + item.toString(), matchValueReltio);
									newList3.remove(key + ":" + item.toString());
									
									
								} else 
								{
									// matchValueReltio is still "" here, as it is set only on a
									// match.
									newList3.put(key + ":" + item.toString(), matchValueReltio);
								}
							} 
							else 
							{
								// Key absent on the other side: every value under it counts as
								// unmatched.
								newList3.put(key + ":" + item.toString(), "");
							}
						}

					}

				}
			}

		}

		}
	}

		catch (Exception e) {
			// Logs the exception with the current crosswalk; the rest of this level's keys are
			// skipped, while callers continue.
			System.out.println(e.toString());
			System.out.println("Error----Profile Crosswalk ID-->"+ errorCrosswalk);
 			badRecords.add("Exception: " + e.toString()+"--Profile Crosswalk ID-->"+errorCrosswalk+"\n");
		}
}

	// Collects every leaf attribute path into newList4, keyed by its full path
	public static void createMapKey(JSONObject objIN, String keyA) 
	{

		try 
		{

			Iterator<?> keys = objIN.keys();

			while (keys.hasNext()) 
			{
				String key = (String) keys.next();
				Object oKey = objIN.get(key);

				if (oKey instanceof JSONArray) {

					if ( keyA.length() != 0)
					{
						keyActual = keyA + ":" + key;
					} 
					else 
					{
						keyActual = key;
					}

					JSONArray arr = objIN.getJSONArray(key);
					for (int i = 0; i < arr.length(); i++) {

						JSONObject obj = arr.getJSONObject(i);

						// An element without "value" throws, which stops the rest of this level
						// through the catch below.
						Object item = obj.get("value");

						// keyActual is static and the recursive call below overwrites it with
						// deeper paths, so every element rebuilds it from keyA and key. For
						// example, after element 0 of Address leaves "Address:City", element 1
						// resets it to "Address", at any depth.
						keyActual = (keyA.length() != 0) ? keyA + ":" + key : key;
						if (item instanceof JSONObject) {
							createMapKey(obj.getJSONObject("value"), keyActual);

						}
						else 
						{
							// Top-level leaves get the same text as key and value, e.g. "Name:Ann"
							// maps to "Name:Ann".
							if (keyA.length() != 0) 
							{
								newList4.put(keyA + ":" + key + ":" + item, key + ":" + item.toString());
							} else {
								newList4.put(key + ":" + item, key + ":" + item.toString());
							}
						}

					}

				}
			}

		} catch (Exception e) {
			// Failures are only printed; they are not added to badRecords.
			System.out.println(e.toString());

		}
	}

	
		// Follows a colon-separated attribute path and records the value count of its last element in newList5
		public static void AttribCount(JSONObject obj, String search) throws JSONException {

		// Builds the path without its first part; e.g. "Address:City:Name" gives arr[0] "Address"
		// and arrNew "City:Name".
		String[] arr = search.split(":");
		String arrNew = "";
		if (arr.length > 1) {
			for (int j = 0; j < arr.length; j++) {
				int i;
				if (arrNew == "") {
					j = j + 1;
					i = j;
				} else
					i = j;
				arrNew = (arrNew == "") ? arr[j] : arrNew + ":" + arr[j];

			}
		}
		int Count = 0;

		// Descends into every element of the first part, carrying the shorter path.
		if (arr.length > 1 && obj.has(arr[0])) 
			
		{
			for (int i = 0; i < obj.getJSONArray(arr[0]).length(); i++) 
			{
			 	AttribCount(obj.getJSONArray(arr[0]).getJSONObject(i), arrNew);

			}
		}

		else  if (arr.length > 1 &&  obj.has("value") && obj.get("value") instanceof JSONObject && obj.getJSONObject("value").has(arr[0])&& obj.getJSONObject("value").getJSONArray(arr[0]).length() >0) 
		{
							// Entries reached by the recursion keep their attributes inside
							// "value", so the next part is looked up there.
							for (int k = 0; k < obj.getJSONObject("value").getJSONArray(arr[0]).length(); k++) 
			{
				AttribCount(obj.getJSONObject("value").getJSONArray(arr[0]).getJSONObject(k), arrNew);
			}
		}

		else if (obj.has(search)) 
		{
			// Single-part path found directly: the count is the number of values in its array.
			Count = obj.getJSONArray(search).length();
	
		}

		else if (  obj.has("value") && obj.get("value") instanceof JSONObject && obj.getJSONObject("value").has(search)) 
		{
		
			// The same count for an element whose attributes sit inside "value".
			Count = obj.getJSONObject("value").getJSONArray(search).length();
	
		}


		// Zero-length arrays add nothing, so a present but empty attribute fails main's condition.
		if (Count != 0) 
		{
			newList5.add(search + ":" + Count);
			 
		}

	}
	

}
