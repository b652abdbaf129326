/*
 * Compares each line of a pipe-delimited source file against the entity fetched for the same DCR
 * id, and reports source attribute values that have no equal on the fetched side. main reads paths
 * and connection settings from a properties file and asks Workflow whether the DCR is for a new
 * record. Only for new records does it fetch the DCR with RestServices.getDCR, narrow a single
 * change to its new attributes and turn lookup values into raw codes with getSourceData.
 * createMapKey then fills newList4 with full paths, and CompareJson fills newList3 with unmatched
 * and newList2 with matched "key:value" entries. main joins the three maps to print mismatches, so
 * these static maps must be cleared before each record and filled in that order.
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

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.dcr.RestServices;
import brivibex.dcr.Workflow;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCRCompareChanges {
	/**
	 * Maps a colon-joined path plus value, such as "Address:City:X", to its short "City:X" form,
	 * so an unmatched short entry can be traced to where it sits.
	 */
	static Map<String,String> newList4 = new HashMap<String,String>();
	/**
	 * Short "key:value" entries that matched somewhere on the fetched side; main ignores any
	 * newList3 entry also listed here.
	 */
	static Map<String,String> newList2 = new HashMap<String,String>();
	/**
	 * Short "key:value" entries not matched, each mapped to the last fetched value seen for that
	 * key, or "" when the fetched object lacks the key.
	 */
	static Map<String,String> newList3 = new HashMap<String,String>();
	static ArrayList<String> newList1=new ArrayList<String>();	
	static List<String> newList5 = new ArrayList<String>();
	static String keyActual;
	static int recordCount = 0;
	static int errorRecord = 0;
	static int errorRecord1 = 0;
	static int errorRecordConsolidated = 0;
	/**
	 * Gets one "Exception: ... --> line" entry per source line whose processing threw.
	 */
	static List badRecords = new LinkedList();
	static FileWriter fileError;
	static String errorCrosswalk;

	public static void main(String[] args) throws java.io.IOException {
		
		try {

			Properties prop = new Properties();
			String ConfigFilePath = null;
			ConfigFilePath = "C:\\Users\\exampleuser\\D\\config.properties";
			// A first argument replaces the built-in config path; without one a message is printed
			// and the built-in path is tried.
			if ((args.length != 0)) {
				ConfigFilePath = args[0];
			} else {
				System.out.println("Congig File path not provided!!!!");
			}
			try (FileInputStream configIn = new FileInputStream(ConfigFilePath)) {
				prop.load(configIn);
			}
			String strReltioUser = prop.getProperty("strReltioUser");
			String strReltioPassword = prop.getProperty("strReltioPassword");
			String strReltioBasicAuth = prop.getProperty("strReltioBasicAuth");
			String strReltioAuthUrl = prop.getProperty("strReltioAuthUrl");
			String strProxyServer = prop.getProperty("strProxyServer");
			int nProxyPort = 8080;
			String strTenantUrl = prop.getProperty("strTenantUrl");

			String strWorkflowUrl = prop.getProperty("strWorkflowUrl");
			String strEnvironmentUrl = prop.getProperty("strEnvironmentUrl");
			String NullAttribute = prop.getProperty("NullAttribute");
			String JsonPosition = prop.getProperty("JsonPosition");
			String IDPosition = prop.getProperty("IDPosition");

			String SourceFilePath=null;
			String CompareSourceToReltioPath=null;
			String CompareReltioToSourcePath=null;
			String Statistics=null;
			String ConsolidatedFile=null;
			String Condition=null;
			String ConditionalAttribute = prop.getProperty("ConditionalAttribute");
		
			int mismatchCount = 0;
			int nullCount = 0;

			// A "/" separator selects the *Unix property keys and any other separator selects the
			// plain keys.
			if(System.getProperty("file.separator").equals("/")){
				System.out.println("UNIX--");
				SourceFilePath=prop.getProperty("SourceFilePathUnix");
				CompareSourceToReltioPath=prop.getProperty("CompareSourceToReltioPathUnix");
				CompareReltioToSourcePath=prop.getProperty("CompareReltioToSourcePathUnix");
				Statistics=prop.getProperty("StatisticsUnix");
				ConsolidatedFile = prop.getProperty("ConsolidatedFileUnix");
				Condition=prop.getProperty("ConditionUnix");
			}else{
				System.out.println("Windows--");
				SourceFilePath=prop.getProperty("SourceFilePath");
				CompareSourceToReltioPath=prop.getProperty("CompareSourceToReltioPath");
				CompareReltioToSourcePath=prop.getProperty("CompareReltioToSourcePath");
				Statistics=prop.getProperty("Statistics");
				ConsolidatedFile = prop.getProperty("ConsolidatedFile");
				Condition=prop.getProperty("Condition");
				}

			FileReader fr = new FileReader(SourceFilePath);
				
			BufferedReader br = new BufferedReader(fr);
			FileWriter fileSourceReltioResult = new FileWriter(CompareSourceToReltioPath);
			FileWriter fileReltioSourceResult = new FileWriter(CompareReltioToSourcePath);
			FileWriter fileStatistics = new FileWriter(Statistics);
			FileWriter fileConsolidatedResult = new FileWriter(ConsolidatedFile);
			FileWriter fileConditionResult = new FileWriter(Condition);
			fileError = new FileWriter(prop.getProperty("fileError"));
			
			ReltioConnect connRel = new ReltioConnect(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl,
					strTenantUrl, strProxyServer, nProxyPort);
			RequestLog log = new RequestLog();
			
			StringBuilder sbError = new StringBuilder();
			StringBuilder objWARN=new StringBuilder();


			String sCurrentLine = null;
			String in = "{\"activitywith\":[{\"value\":{\"OfficialName\":[{\"value\":\"Official Name\"}],\"ParentSatellite\":[{\"value\":\"CH VN GAIA UNID 1 - SANTOS SILVA\"}],\"Name\":[{\"value\":\"SERVICO OFTALMOLOGIA\"}]}}],\"PrivacyPreferences\":[{\"value\":{\"MailOptOut\":[{\"value\":\"N\"}],\"PhoneOptOut\":[{\"value\":\"N\"}]}}],\"Address\":[{\"value\":{\"Zip\":[{\"value\":{\"Zip5\":[{\"value\":\"9713\"}]}}],\"AddressLine1\":[{\"value\":\"Hanzeplein 1\"}],\"PostalCity\":[{\"value\":\"GRONINGEN\"}],\"Country\":[{\"value\":\"NL\"}],\"City\":[{\"value\":\"Groningen\"}]}}],\"FirstName\":[{\"value\":\"Samuel mÃ©dical\"}],\"PreferredLanguage\":[{\"value\":\"PT\"}],\"Gender\":[{\"value\":\"WNL.GEN.M\"}],\"LastName\":[{\"value\":\"Rockwood \\\"NA PEKARSKE\\\"\"}],\"Specialities\":[{\"value\":{\"Specialty\":[{\"value\":\"WNL.SP.08\"}],\"SpecialtyType\":[{\"value\":\"SPEC\"}],\"Rank\":[{\"value\":\"1\"}]}},{\"value\":{\"Specialty\":[{\"value\":\"WNL.SP.07\"}],\"SpecialtyType\":[{\"value\":\"SPEC\"}],\"Rank\":[{\"value\":\"2\"}]}}]},\"type\":\"configuration/entityTypes/HCP\",\"crosswalks\":[{\"sourceTable\":\"HCP\",\"type\":\"configuration/sources/OK\",\"value\":\"DCR_New_1\",\"deleteDate\":\"\"}]}";
			String reltioIn = "{\"Specialities\":[{\"value\":{\"SpecialtyType\":[{\"value\":\"Specialty\",\"lookupCode\":\"SPEC\",\"lookupRawValue\":\"SPEC\"}],\"Specialty\":[{\"value\":\"WNL.SP.08-Cardiology\",\"lookupCode\":\"WNL.SP.08\",\"lookupRawValue\":\"WNL.SP.08\"}],\"Rank\":[{\"value\":\"1\"}]}},{\"value\":{\"SpecialtyType\":[{\"value\":\"Specialty\",\"lookupCode\":\"SPEC\",\"lookupRawValue\":\"SPEC\"}],\"Specialty\":[{\"value\":\"WNL.SP.07-Biochemistry\",\"lookupCode\":\"WNL.SP.07\",\"lookupRawValue\":\"WNL.SP.07\"}],\"Rank\":[{\"value\":\"2\"}]}}],\"PrivacyPreferences\":[{\"value\":{\"PhoneOptOut\":[{\"value\":\"N\"}],\"MailOptOut\":[{\"value\":\"N\"}]}}],\"FirstName\":[{\"value\":\"Samuel mÃ©dical\"}],\"LastName\":[{\"value\":\"Rockwood \\\"NA PEKARSKE\\\"\"}],\"Gender\":[{\"value\":\"WNL.GEN.M-Male\",\"lookupCode\":\"WNL.GEN.M\",\"lookupRawValue\":\"WNL.GEN.M\"}],\"PreferredLanguage\":[{\"value\":\"PT\"}],\"Address\":[{\"value\":{\"AddressLine1\":[{\"value\":\"Hanzeplein 1\"}],\"City\":[{\"value\":\"Groningen\"}],\"Zip\":[{\"value\":{\"Zip5\":[{\"value\":\"9713\"}]}}],\"Country\":[{\"value\":\"NL-Netherlands\",\"lookupCode\":\"NL\",\"lookupRawValue\":\"NL\"}],\"PostalCity\":[{\"value\":\"GRONINGEN\"}]},\"refEntity\":{\"objectURI\":\"entities/1XAJflpT\"},\"refRelation\":{\"startRefPinned\":false,\"endRefPinned\":false,\"startRefIgnored\":false,\"endRefIgnored\":false}}],\"activitywith\":[{\"value\":{\"Name\":[{\"value\":\"SERVICO OFTALMOLOGIA\"}],\"OfficialName\":[{\"value\":\"Official Name\"}]},\"refEntity\":{\"objectURI\":\"entities/1XAJfhZD\"},\"refRelation\":{\"startRefPinned\":false,\"endRefPinned\":false,\"startRefIgnored\":false,\"endRefIgnored\":false}}]}";

			JSONObject objIN = new JSONObject();
		
			JSONObject startObjectIn = null;
			JSONObject endObjectIn = null;
			JSONArray arrDCR	=	null;

			// sbError is emptied per line so that error text left by the previous record cannot
			// trigger the throw after getDCR.
			while ((sCurrentLine = br.readLine()) != null) {

				mismatchCount = 0;
				nullCount = 0;
				recordCount++;
				sbError.setLength(0);
				
				// The escaped regex splits on a literal pipe. IDPosition and JsonPosition are
				// 1-based, so IDPosition=1 reads sourceIn[0]; a bad number or a short line throws
				// into the per-record catch.
				String[] sourceIn = sCurrentLine.split("\\|");
				
				try
				{
					ArrayList<String> lstAttributeURIs = new ArrayList<String>();
					Workflow wf = null;
					JSONObject jObjDcrEntity = null;
					
					JSONObject objReltioIn = null;
					String dcrId = sourceIn[Integer.parseInt(IDPosition) - 1];
					String dcrJsonColumn = sourceIn[Integer.parseInt(JsonPosition) - 1];
					String dcrJson = null;
					String strDCREntity = "";
					Boolean bCreateNewRecord = false;
					
					wf = new Workflow(connRel, strTenantUrl, strWorkflowUrl, strEnvironmentUrl);
					
					// The first returned element must carry a boolean "newRecord", because
					// getBoolean throws when it is absent.
					JSONArray jArrRet = wf.getAllEntityAdditionalInfoInDcr(dcrId, sbError);
					jObjDcrEntity = jArrRet.getJSONObject(0);
					
					if (jObjDcrEntity.getBoolean("newRecord")) {
							bCreateNewRecord = true;
						}
					
					if(bCreateNewRecord){
					
					// New-record JSON is the text between "JsonEntity:  [" (two spaces) and "]
					// JsonAddlInfo:".
					dcrJson = getBetweenStrings(sourceIn[Integer.parseInt(JsonPosition) - 1],"JsonEntity:  [","] JsonAddlInfo:");
					
					//Call Rest API for New record 
					strDCREntity = RestServices.getDCR(connRel, strTenantUrl, dcrId, log, sbError);
					// getDCR reports failure through sbError, and the throw turns it into a
					// badRecords entry for this line.
					if (sbError.length() > 0) {
						throw (new Exception(sbError.toString()));
					}

				// Extract data from the dcr request response
					if (strDCREntity == null) {
						throw (new Exception("dcrID: " + dcrId + "Empty response getting entity by crosswalk"));
					}

					if (strDCREntity != null) {
						objReltioIn = new JSONObject(strDCREntity);
					}
				}else{
				dcrJson = getBetweenStrings(sourceIn[Integer.parseInt(JsonPosition) - 1],"JsonEntity:  [[","]] JsonAddlInfo:");
					// Only new records are compared
					continue;
				}

					JSONObject newValue= null;
					JSONArray arr =null;
				JSONObject objChanges = null;
					int changesCount = 0;
					String key = "";
					
					// newValue keeps only the last key's first newValue.attributes. With exactly
					// one key those attributes replace the response; otherwise the full response,
					// "changes" included, is compared, and an empty "changes" leaves it unchanged.
					if(objReltioIn.has("changes")){
						objChanges = objReltioIn.getJSONObject("changes");
							Iterator<?> keys = objChanges.keys();

							while( keys.hasNext() ){
								key = (String)keys.next();
								arr = objChanges.getJSONArray(key);
								changesCount++;
								newValue = arr.getJSONObject(0).getJSONObject("newValue").getJSONObject("attributes");
							} 
							
							// A single change replaces the entity with its new attributes
							if (changesCount == 1) 
								objReltioIn = newValue;
							}

				// Passing one object as both input and output rewrites lookups in place:
				// {"value":"M-Male","lookupCode":"M","lookupRawValue":"M"} becomes
				// [{"value":"M"}], so it can equal a coded source value.
				getSourceData(objReltioIn, objReltioIn, lstAttributeURIs);
				objIN = new JSONObject(dcrJson);
				objIN = objIN.getJSONObject("attributes");
				
				// The maps collect entries across recursive calls, so they are emptied per record
				// before being refilled.
				newList4.clear();
				newList3.clear();
				newList2.clear();
				createMapKey(objIN,new String());
				CompareJson(objIN,objReltioIn,new JSONArray());
				
				// The newList2 check is needed because CompareJson may re-add an entry after
				// another array element matched it. Each newList4 path whose short form equals the
				// entry is printed, so "City:X" prints "Address:City:X", and paths ending in the
				// text "null" are not counted. If no path is found, the short entry is printed.
				boolean print=false;
				for (Map.Entry<String,String> entry3 : newList3.entrySet()){
					if(!(newList2.containsKey(entry3.getKey())))
					{
						print=false;

						for (Map.Entry<String,String> entry4 : newList4.entrySet()){
							if(entry4.getValue().equals(entry3.getKey())){
								print=true;
								String [] splititem=entry4.getKey().split(":"); 
								if(!(splititem[splititem.length-1].trim().equals("null")))
								{
									System.out.println(" Mismatch Attributes :-"+entry4.getKey()+",\n");
									System.out.println(" Source2ReltioCheck-->Mismatch Attributes :-"+entry4.getKey()+",\n");
									++mismatchCount;
								}
					
							}	
							
						}	
			
						if(print==false)
						{
							System.out.println(" Mismatch Attributes : "+entry3.getKey()+"\n");
							System.out.println(" Source2ReltioCheck-->Mismatch Attributes :-"+entry3.getKey()+"\n");
							++mismatchCount;
						}
					
					}
				}

				System.out.println(newList3.toString());
			
			} catch (Exception e) {
				System.out.println("Exception: " + e.toString());

				badRecords.add("Exception: " + e.toString() + "-->" + sCurrentLine + "\n");
			}
		
			}
	
		}
 catch (Exception e) {
		System.out.println(e.toString());
	}

}

/**
 * Recursively matches the scalar values of objIN against objOUT. Each object-valued array element
 * is compared with every object-valued element of the same key in objOUT, passing that objOUT
 * array as arrTemp. A scalar matches when its string equals the first value of its key in any
 * arrTemp element, or the first value of objOUT's own array. So a Specialty that differs from one
 * fetched entry but equals the other ends in newList2.
 */
@SuppressWarnings("resource")
public static void CompareJson(JSONObject objIN, JSONObject objOUT,JSONArray arrTemp)throws IOException {
		try {
			Iterator<?> keys = objIN.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object oKey = objIN.get(key);
				if (oKey instanceof JSONArray) {
					if(!(newList1.contains(key))){
					JSONArray arr = objIN.getJSONArray(key);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						if (obj.has("value")) {
							Object item = obj.get("value");
							if (item instanceof JSONObject) {
								JSONObject item1 = obj.getJSONObject("value");
								if (objOUT.has(key)) {
									Object Keyexist = objOUT.get(key);
									if(Keyexist instanceof JSONArray){
										// First Level loop start
										for(int m=0;m< objOUT.getJSONArray(key).length();m++){
											if(objOUT.getJSONArray(key).getJSONObject(m).has("value") && objOUT.getJSONArray(key).getJSONObject(m).get("value") instanceof JSONObject){
													CompareJson(item1,objOUT.getJSONArray(key).getJSONObject(m).getJSONObject("value"),objOUT.getJSONArray(key));
											}
										}
									}
								}
							} else {
								if (objOUT.has(key)) {
									String matchValueReltio = "";
									boolean match = false;
									JSONObject item1 = null;
									// Checking siblings lets a value match the same key in another
									// element of the enclosing fetched array; matchValueReltio
									// ends as the last sibling value seen.
									for (int k=0;k < arrTemp.length();k++) {
										match = false;
										JSONObject objTemp = arrTemp.getJSONObject(k);
										if(objTemp.has("value")){
											item1 =objTemp.getJSONObject("value");
											if(item1.has(key) && item1.getJSONArray(key).length() !=0)
											{
											matchValueReltio = item1.getJSONArray(key).getJSONObject(0).get("value").toString();
											
											if (item.toString().equals(item1.getJSONArray(key).getJSONObject(0).get("value").toString())) {
											match = true;
											break;
									}
								}
								}
								}

									if (objOUT.has(key)){
											if(objOUT.getJSONArray(key).length() !=0){
										if(item.toString().equals(objOUT.getJSONArray(key).getJSONObject(0).get("value").toString())){
											match = true;
											}
										}
									}
									if(match){
										newList2.put(key+":"+item.toString(),match ? "True" : "False");				
										// remove(key, value) removes only when the value agrees,
										// so the plain remove that follows also clears an entry
										// left by an earlier element.
										newList3.remove(key+":"+item.toString(), matchValueReltio);
										newList3.remove(key+":"+item.toString());
									}	
									else{
										newList3.put(key+":"+item.toString(),matchValueReltio);
									}
									
								} else {
										// The fetched object lacks this key, so the value is
										// unmatched and has an empty fetched value.
										newList3.put(key+":"+item.toString(),"");						
								}
							}
						}
				}
	}
		}
		}
		}
		catch (Exception e) {
			System.out.println(e.toString());		
			
			System.out.println("Error----Profile Crosswalk ID-->" );
			
		}
			
	}

	/**
	 * Recursively stores in newList4 every scalar "value" under its colon-joined path, with keyA
	 * as the path so far ("" at the top). {"Address":[{"value":{"City":[{"value":"X"}]}}]} gives
	 * "Address:City:X" → "City:X", which is the short form CompareJson uses. An element without
	 * "value" throws and ends that level's walk.
	 */
	public static void createMapKey(JSONObject objIN, String keyA)
	{
		try
		{
			Iterator<?> keys = objIN.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object oKey = objIN.get(key);
				if (oKey instanceof JSONArray) {
					if(keyA.length() != 0)
						keyActual=keyA+":"+key;
					else
					keyActual=key;
					JSONArray arr = objIN.getJSONArray(key);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);	
						Object item = obj.get("value");
						// From the second entry of an array, the path is reset to this key's path,
						// since nested calls change keyActual.
						if(i>0)
						{
							if(keyA.length() != 0)
								keyActual=keyA+":"+key;
							else
								keyActual=key;
						}
						
						if (item instanceof JSONObject)
						{
							createMapKey(obj.getJSONObject("value"),keyActual);
						}
						else
						{
							if(keyA.length() != 0)
								newList4.put(keyA+":"+key+":"+item, key+":"+item.toString());
							else
								newList4.put(key+":"+item, key+":"+item.toString());
						}	
												
					}
				}

			}
			}
			catch (Exception e) {
				System.out.println(e.toString());
			}
	}

/**
 * Walks objIN and objOUT in parallel, pairing elements by index, and replaces objOUT's array for a
 * key with one {"value": lookupRawValue} when a scalar carries "lookupCode". objOUT must mirror
 * objIN's shape, and every member must be an array, or the exception skips the rest of the walk.
 * Returns objOUT.
 */
public static JSONObject getSourceData (JSONObject objIN,JSONObject objOUT, ArrayList<String> lstAttributeURIs) {
		
		JSONObject objValue = null;
		JSONArray arrValue = null;
		
		try {
		Iterator<?> keys = objIN.keys();
			
			while( keys.hasNext() ){
				
				String key = (String)keys.next();
				JSONArray arr = objIN.getJSONArray(key);
				
				int i = 0;
				int j = 0;
				while (i < arr.length()) {
						
						JSONObject obj = arr.getJSONObject(i);
						if(obj.has("value")){
							Object item = obj.get("value"); 
							if(item instanceof JSONObject) {
								JSONObject item1 = obj.getJSONObject("value");
								getSourceData (item1,objOUT.getJSONArray(key).getJSONObject(j).getJSONObject("value"),lstAttributeURIs);
							} else {
								if(obj.has("lookupCode")) {
									objValue = new JSONObject();
									arrValue = new JSONArray();
									objValue.put("value", obj.getString("lookupRawValue"));
									arrValue.put(objValue);
									objOUT.put(key, arrValue);
								}
							}
						}
					i++;
					j++;
				}	
		}
		}catch (Exception e) {
			System.out.println(e.toString());		
		
	}
		return objOUT;
	}

/**
 * Returns the text between the first textFrom and the first textTo after it. A missing textTo
 * makes substring throw, and a missing textFrom makes the cut start at textFrom.length()-1.
 */
public static String getBetweenStrings(
			String text, 
			String textFrom, 
			String textTo) {
			    
			String result = "";
			    
			// Cut the beginning of the text to not occasionally meet a 'textTo' value in it:
			result = text.substring(
			      text.indexOf(textFrom) + textFrom.length(),
			      text.length());
			    
			// Cut the excessive ending of the text:
			result = result.substring(
			      0,
			      result.indexOf(textTo));
			    
			return result;
			}
	}
