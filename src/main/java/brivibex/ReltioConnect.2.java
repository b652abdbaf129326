package brivibex;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connector that loads Reltio RDM lookups into static caches and writes them back as RDM entities.
 * The caches are shared by all instances.
 */
public class ReltioConnect extends MdmConnect 
{
	private String m_strCanonicalSource = null;
	private boolean m_strUseParentCountryAsCountry = false;
	public static ArrayList<String> m_arrayCountryParentHeadersList = new ArrayList<String>();
	private RequestLog log = new RequestLog();
	
	/**
	 * Keys are fields joined with ":". An empty field still leaves its separator in the key.
	 */
	public static HashMap<String, CodeManagement> m_objRDMCode = new HashMap<String, CodeManagement>();//LookupHeader:ReltioCode
	public static HashMap<String, CodeManagement> m_objRDMExt1 = new HashMap<String, CodeManagement>();//LookupHeader:SourceName:SourceCode:DefaultvalueFlag
	public static HashMap<String, CodeManagement> m_objRDMExt2 = new HashMap<String, CodeManagement>();//LookupHeader:SourceName:SourceCountry:SourceCode:DefaultvalueFlag
	public static HashMap<String, CodeManagement> m_objRDMExt3 = new HashMap<String, CodeManagement>();//LookupHeader:SourceName:SourceCountry:SourceHeader:SourceCode:DefaultvalueFlag
	public static HashMap<String, HashMap<String, String>> m_objLookups = null; //Simple lookup: header -> (code -> value)
	
	/*
	 * Parse reltio response to data structures RDM and SrcLookups
	 * @param String strOutput - Reltio response body
	 * @throws Exception
	 */
	private void parseReltioRDMResponse(String strOutput) throws Exception
	{
		try
		{
			// Only m_objLookups is created lazily. None of the maps are cleared, so repeated
			// parses add to what is already cached.
			if (m_objLookups == null)
				m_objLookups = new HashMap<String, HashMap<String, String>>();
			String strLookupHeader;
			String strReltioCode;
			String strCodeStatus;
			JSONArray jsonArrayRDM = new JSONArray(strOutput);
			for(int i=0; i < jsonArrayRDM.length(); i++)
			{

				try
				{
					JSONObject jsonObjectRDM = jsonArrayRDM.getJSONObject(i);
					strLookupHeader = "";
					strReltioCode = "";
					strCodeStatus = "";
					if(jsonObjectRDM.has("type"))
					{
						// The header is segment 2 of the type path, so "rdm/lookupTypes/X" gives
						// "X". A path with fewer than three segments throws, and the whole record
						// fails.
						String[] strArr = jsonObjectRDM.getString("type").split("/");
						strLookupHeader = strArr[2];
					}
					if(jsonObjectRDM.has("code"))
					{
						strReltioCode = jsonObjectRDM.getString("code");
					}
					if(jsonObjectRDM.has("enabled"))
					{
						if (jsonObjectRDM.getBoolean("enabled"))
						{
							strCodeStatus = "ACTV";
						}
						else
						{
							strCodeStatus = "INAC";
						}
					}
					String sKey = strLookupHeader + ":" + strReltioCode;

					// The first record for a header:code key wins. Later records with the same key
					// add their descriptions, parents and external codes to that same object
					// through get(sKey).
					m_objRDMCode.putIfAbsent(sKey, new CodeManagement(strLookupHeader, strReltioCode, strCodeStatus));

					/*
					 * Get Parent details and collect the codes of parents whose header is a country parent header
					 */
					Set setParent = new HashSet();
					if (jsonObjectRDM.has("parents"))
					{
						JSONArray jsonArrParents = jsonObjectRDM.getJSONArray("parents");
						for(int p = 0; p < jsonArrParents.length(); p++)
						{
							String strParent = jsonArrParents.getString(p);
							m_objRDMCode.get(sKey).addParent(strParent);
							// Parent paths are split on "/": segment 2 is the header and segment 3
							// is the code. For example, "rdm/lookupTypes/H/C" gives header H and
							// code C. Only codes of parents whose header is in
							// m_arrayCountryParentHeadersList are collected as countries.
							if (m_arrayCountryParentHeadersList.contains(strParent.split("/")[2]))
							{
								strParent =strParent.split("/")[3];	//Get parent code for matching country headers
								if (strParent == null)
									strParent = "";
								if (!strParent.isEmpty())
									setParent.add(strParent);
							}
						}
					}
				
					/*
					 * Get Description details
					 */
					
					if (jsonObjectRDM.has("localizations"))
					{
						JSONArray jsonArrRelDesc = jsonObjectRDM.getJSONArray("localizations");
						for(int j=0; j < jsonArrRelDesc.length(); j++)
						{
							String strCountry = "";
							String strLanguage = "";
							String strDescription = "";
							String strShortDescription = "";
							String strStatus = "";
							
							
							if (jsonArrRelDesc.getJSONObject(j).has("languageCode"))
							{
								// The language code is split on "-". One part gives a lowercased
								// language and no country. "en-us" gives language "en-US" and
								// country "US". "zh-hant-tw" gives "zh-HANT" and "TW". Four or
								// more parts leave both language and country empty.
								String[] strArr = jsonArrRelDesc.getJSONObject(j).getString("languageCode").split("-");
								if(strArr.length < 2)		//Count less than 2
									strLanguage= strArr[0].toLowerCase();
								
								
								if(strArr.length == 3)	//Count is 3
								{
									strLanguage = strArr[0] + "-" + strArr[1].toUpperCase();
									strCountry = strArr[2].toUpperCase();
								}
								else if(strArr.length == 2)	//Count is 2
								{
									strLanguage = strArr[0] + "-" + strArr[1].toUpperCase();
									strCountry = strArr[1].toUpperCase();
								}
								
							
								// getString throws if "value" or "description" is missing.
								// Localizations without a languageCode are skipped entirely.
								strDescription = jsonArrRelDesc.getJSONObject(j).getString("value");
								strShortDescription = jsonArrRelDesc.getJSONObject(j).getString("description");
								strStatus = "ACTV";
															
								// Descriptions are built before sourceMappings is read. So source
								// countries added to setParent further down never produce
								// descriptions for this record.
								if (m_strUseParentCountryAsCountry)
								{
									for (Iterator iter1 = setParent.iterator(); iter1.hasNext();) 
									{
										String strParentCountry = iter1.next().toString();
										ReltioDescription RelDesc = new ReltioDescription(strParentCountry, strLanguage, strDescription, strShortDescription, strStatus);
										m_objRDMCode.get(sKey).AddReltioDescription(RelDesc);
									}
									// A code whose own header is a country parent header, and that
									// has no country parents, uses its own code as the country.
									// Any other code with no country parents gets no description
									// in this mode.
									if (m_arrayCountryParentHeadersList.contains(strLookupHeader))
									{
										if (setParent.size() <= 0)
										{
											String strParentCountry = strReltioCode;
											ReltioDescription RelDesc = new ReltioDescription(strParentCountry, strLanguage, strDescription, strShortDescription, strStatus);
											m_objRDMCode.get(sKey).AddReltioDescription(RelDesc);
										}
									}
								}
								else
								{	//Use the country taken from the language code

									ReltioDescription RelDesc = new ReltioDescription(strCountry, strLanguage, strDescription, strShortDescription, strStatus);
									m_objRDMCode.get(sKey).AddReltioDescription(RelDesc);
									
								}
							}
						}
					}
			
					/* 
					 * Get External Codes details
					 */
					if (jsonObjectRDM.has("sourceMappings"))
					{
						
						JSONArray jsonArrExtCodes = jsonObjectRDM.getJSONArray("sourceMappings");
						for(int k=0; k < jsonArrExtCodes.length(); k++)
						{
							String strSourceName = "";
							String strSourceCountry = "";
							String strSourceHeader = "";
							String strSourceCode = "";
							String strSourceDescription = "";
							boolean bSourceEnabled = true;
							boolean bDefaultValue = false;
							
						    JSONObject jsonObjExtCode = jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k);
						    JSONArray jsonArrExtCode = jsonObjExtCode.getJSONArray("values");
						    
						    // Mappings from the canonical source feed m_objLookups and
						    // country-less external codes. All other sources feed the
						    // reverse-lookup maps. If m_strCanonicalSource is null, every mapping
						    // takes the second branch.
						    if(jsonObjExtCode.getString("source").equals(m_strCanonicalSource))
							{
						    	String strCode = "";
								String strValue = "";
								for(int l=0; l < jsonArrExtCode.length(); l++)
								{
									
									JSONObject obj = jsonArrExtCode.getJSONObject(l);
									strCode = obj.getString("code");
									String strValue1 = obj.getString("value");
									// The text after the first "-" is kept and trimmed, so "A -
									// Foo" becomes "Foo". If nothing follows the dash, the full
									// value is used.
									if (strValue1.contains("-"))
									{
										strValue1 = strValue1.substring(strValue1.indexOf("-") + 1).trim();
									}
									if ((strValue1 == null) || strValue1.isEmpty())
									{
										strValue1 = obj.getString("value");
									}
									
									// Multiple values are joined with ":", for example "Foo:Bar".
									if (strValue.isEmpty())
										strValue = strValue1;
									else
										strValue = strValue + ":" +  strValue1;
									strSourceName = jsonObjExtCode.getString("source");
									strSourceCode = obj.getString("code");
									strSourceDescription = obj.getString("value");
									bDefaultValue = obj.getBoolean("downStreamDefaultValue");
									
									ExternalCode ExtCode = new ExternalCode(strSourceName, "", "", strSourceCode, strSourceDescription, bDefaultValue);
									m_objRDMCode.get(sKey).AddExternalCode(ExtCode);
			
								}
								// The lookup is keyed by the code of the last value only. With an
								// empty values array, "" maps to "". When the header and code
								// already exist, putIfAbsent keeps the first mapping seen.
								if (m_objLookups.containsKey(strLookupHeader))
								{
									m_objLookups.get(strLookupHeader).putIfAbsent(strCode, strValue);
								}
								else
								{
									HashMap<String, String> objLookUp = new HashMap<String, String>();
									objLookUp.put(strCode, strValue);
									m_objLookups.put(strLookupHeader, objLookUp);
								}
							}
							else
							{
							
							 	for (int n = 0; n < jsonArrExtCode.length(); n++)
								{
							 		
									JSONObject obj = jsonArrExtCode.getJSONObject(n);
								    
								    strSourceName = jsonObjExtCode.getString("source");
									strSourceCode = obj.getString("code");
									strSourceDescription = obj.getString("value");
									// getBoolean throws when "enabled" or "downStreamDefaultValue"
									// is absent, which rejects the whole record.
									bSourceEnabled = obj.getBoolean("enabled");
									bDefaultValue = obj.getBoolean("downStreamDefaultValue");
									
									// A value with ":" supplies the country and the source header.
									// "US:HDR:x" gives US and HDR. "US:" splits to one part and
									// gives country US with an empty header. Country and header
									// are declared per mapping, so a later value without ":" keeps
									// the ones set by an earlier value.
									if (obj.getString("value").contains(":"))
									{
									
										String[] strArr = obj.getString("value").split(":");
										if(strArr.length == 1)		//Count less than 2
										{
											strSourceCountry= strArr[0];
											strSourceHeader = "";
											setParent.add(strSourceCountry);
										}
										
										
										else if(strArr.length >= 2)	//Count is 2 or more
										{
											strSourceCountry = strArr[0];
											strSourceHeader = strArr[1];
											setParent.add(strSourceCountry);
										}
									}
									if (strSourceName == null)
										strSourceName = "";
									if (strSourceCode == null)
										strSourceCode = "";
									// Mappings with an empty source name or code are not stored or
									// indexed.
									if(!strSourceName.isEmpty() && !strSourceCode.isEmpty())//Add for not null
									{
									  	
										ExternalCode ExtCode = new ExternalCode(strSourceName, strSourceCountry, strSourceHeader, strSourceCode, strSourceDescription, bSourceEnabled, bDefaultValue);
										m_objRDMCode.get(sKey).AddExternalCode(ExtCode);
															
										/*
										 * Reverse lookup keys also include the default value flag.
										 */
										String strDefaultValue = "N";
										if (bDefaultValue)
										{
											strDefaultValue = "Y";
										}
										else
										{
											strDefaultValue = "N";
										}
										// Three reverse keys, from most to least specific, for
										// example "H:SRC:US:HDR:C:Y". putIfAbsent means the first
										// code registered under a key keeps it.
										String sExtKey3 = strLookupHeader + ":" + strSourceName + ":" + strSourceCountry + ":" + strSourceHeader + ":" + strSourceCode + ":" + strDefaultValue;
										m_objRDMExt3.putIfAbsent(sExtKey3, m_objRDMCode.get(sKey));
										String sExtKey2 = strLookupHeader + ":" + strSourceName + ":" + strSourceCountry + ":" + strSourceCode + ":" + strDefaultValue;
										m_objRDMExt2.putIfAbsent(sExtKey2, m_objRDMCode.get(sKey));
										String sExtKey1 = strLookupHeader + ":" + strSourceName + ":" + strSourceCode + ":" + strDefaultValue;
										m_objRDMExt1.putIfAbsent(sExtKey1, m_objRDMCode.get(sKey));
									}	  
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					
					// One bad record aborts the whole parse. Entries already added to the static
					// maps stay there. The outer catch wraps the message a second time.
					log.logError("Error loading RDM In ParseReltioRDMRespone: " + e.toString() + jsonArrayRDM.getJSONObject(i).toString());
					throw new Exception("Error loading RDM: " +e.toString() + jsonArrayRDM.getJSONObject(i).toString());
				}
			}
		}
		catch(Exception e)
		{
			log.logError("Error reading RDM: " + e.toString());
			throw new Exception("Error reading RDM: " +e.toString());
		}
	}
	
	/**
	 * Reloads the cache through CacheCodes before serializing every cached code.
	 */
	public ArrayList<String> getCodesInJsonFormat() throws Exception
	 {
		CacheCodes();
		ArrayList<String> arrRDM = getCodesInJsonFormat(m_objRDMCode);
		 return arrRDM;	
	 }
	
	/*
	 * Convert RDM to JSON format so it can be used to either create or update RDM directly in Reltio
	 */
	private ArrayList<String> getCodesInJsonFormat(HashMap<String, CodeManagement> mapRDM) throws Exception 
	{
	
		ArrayList<String> arrRDM = new ArrayList<String>();
		try
		 {
			 for ( Map.Entry<String, CodeManagement> objRDM : mapRDM.entrySet() ) 
			 {
	
				 String sKey = objRDM.getKey();
				 CodeManagement objCode = objRDM.getValue();
			
				JSONObject objRDMJson = new JSONObject();
				
				JSONObject objCodesJson = new JSONObject();
				
				// Entries without a header or code are logged and skipped rather than thrown.
				if (objCode.getLookupHeader() != null && objCode.getReltioCode() != null && !objCode.getLookupHeader().isEmpty()  && !objCode.getReltioCode().isEmpty() )
					
		     {objCodesJson.put("LookupHeader", CreateSingleAttributeVal(objCode.getLookupHeader()));
              objCodesJson.put("ReltioCode", CreateSingleAttributeVal(objCode.getReltioCode()));
					 
				 if (objCode.getStatus() != null && !objCode.getStatus().isEmpty())
					 objCodesJson.put("Status", CreateSingleAttributeVal(objCode.getStatus()));
					 
				 ArrayList<ReltioDescription> arrDesc = objCode.getReltioDescription();
				 JSONArray arrDescJson = new JSONArray();
				 JSONObject obj;
				 // ReltioDescription is written only when the list is non-empty. Invalid items are
				 // skipped one by one, so the array can still end up empty.
				 if (arrDesc != null && arrDesc.size() > 0)
				 {
					 for (int i=0; i < arrDesc.size(); i++)
					 {
						 if (arrDesc.get(i).getCountry() != null && arrDesc.get(i).getLanguage() != null && arrDesc.get(i).getStringDescription() != null && !arrDesc.get(i).getCountry().isEmpty()  && !arrDesc.get(i).getLanguage().isEmpty() && !arrDesc.get(i).getStringDescription().isEmpty())
						 {	
					    obj = new JSONObject();
			    							
					    obj.put("Country", CreateSingleAttributeVal(arrDesc.get(i).getCountry()));
					    obj.put("Language", CreateSingleAttributeVal(arrDesc.get(i).getLanguage()));
					    obj.put("Description", CreateSingleAttributeVal(arrDesc.get(i).getStringDescription()));
					 
					    if (arrDesc.get(i).getStringStatus() != null && !arrDesc.get(i).getStringStatus().isEmpty())
						    obj.put("Status", CreateSingleAttributeVal(arrDesc.get(i).getStringStatus()));
					    
					    if (arrDesc.get(i).getStringCreateDate() != null && !arrDesc.get(i).getStringCreateDate().isEmpty())
						 
						    obj.put("CreateDate", CreateSingleAttributeVal(arrDesc.get(i).getStringCreateDate()));
					    

						if (arrDesc.get(i).getStringUpdateDate() != null && !arrDesc.get(i).getStringUpdateDate().isEmpty())
							obj.put("UpdateDate", CreateSingleAttributeVal(arrDesc.get(i).getStringUpdateDate()));
					   
					    JSONObject obj1 = new JSONObject();		    
					    obj1.put("value", obj);
					    arrDescJson.put(obj1);	
					    
						 }
						 else
						 {
							 log.logError("Country, Language and Description are required.");
						 }
						 
					 }

					 objCodesJson.put("ReltioDescription", arrDescJson);

				 }	
			
				 ArrayList<ExternalCode> arrExtCode = objCode.getExternalCode();
				 JSONArray arrExtJson = new JSONArray();
				 if (arrExtCode != null && arrExtCode.size() > 0)
				 {
				     for (int i=0; i < arrExtCode.size(); i++)
					 {
						 if (arrExtCode.get(i).getSourceName() != null && arrExtCode.get(i).getSourceCode() != null && !arrExtCode.get(i).getSourceName().isEmpty()  && !arrExtCode.get(i).getSourceCode().isEmpty() )
						 {
							 obj = new JSONObject();		    
							 obj.put("SourceName", CreateSingleAttributeVal(arrExtCode.get(i).getSourceName()));
							 obj.put("SourceCode", CreateSingleAttributeVal(arrExtCode.get(i).getSourceCode()));
							 if (arrExtCode.get(i).getSourceCountry() != null && !arrExtCode.get(i).getSourceCountry().isEmpty())
								 obj.put("SourceCountry", CreateSingleAttributeVal(arrExtCode.get(i).getSourceCountry()));
				 
							 if (arrExtCode.get(i).getSourceHeader() != null && !arrExtCode.get(i).getSourceHeader().isEmpty())
								 obj.put("SourceHeader", CreateSingleAttributeVal(arrExtCode.get(i).getSourceHeader()));
					 
							 if (arrExtCode.get(i).getSourceDescription() != null && !arrExtCode.get(i).getSourceDescription().isEmpty())
								 obj.put("SourceDescription", CreateSingleAttributeVal(arrExtCode.get(i).getSourceDescription()));
				 
							 if (!arrExtCode.get(i).getSourceEnabled())
								 obj.put("SourceStatus", CreateSingleAttributeVal("INAC"));
							 else
								 obj.put("SourceStatus", CreateSingleAttributeVal("ACTV"));
				 
							 if (arrExtCode.get(i).isDefaultvalue())
								 obj.put("DefaultValue", CreateSingleAttributeVal("Y"));
							 else
								 obj.put("DefaultValue", CreateSingleAttributeVal("N"));
				 
							 JSONObject obj1 = new JSONObject();		    
							 obj1.put("value", obj);
							 arrExtJson.put(obj1);
						 }
						 else
						 {
							 log.logError("Source Name and Source Code are required.");
						 }
					 }
				
					 objCodesJson.put("ExternalCode", arrExtJson);

				 }	
			
				 Set<String> setParentsJson = objCode.getParents();
				 Iterator objParentIter = setParentsJson.iterator();
				 JSONArray	arrParentsJson  = new JSONArray();
				 while (objParentIter.hasNext())
				 {
					 arrParentsJson.put(objParentIter.next().toString());
					 
				 }
				 objCodesJson.put("parents", arrParentsJson);
				 
				 objRDMJson.put("type", "configuration/entityTypes/RDM");
				 // The crosswalk value is the header:code key, so the same code always maps to the
				 // same crosswalk.
				 objRDMJson.put("crosswalks", CreateCrosswalk("configuration/sources/QIMSRDM", sKey, ""));
				 objRDMJson.put("attributes", objCodesJson);

				 arrRDM.add(objRDMJson.toString());	
		     }
			 else
			 {
				log.logError("LookUpHeader and ReltioCode both are required."); 
			 }
		  }
		  return arrRDM;
		 } 
		  catch(Exception e)  
		 {  
			log.logError("Error in convert code to json: " + e.toString());
			throw new Exception("Error in convert code to json: " + e.toString());
		 } 
	}
	/*
	 * Re-type the qualification, education and tender specialty codes as LKUP_IMS_SPECIALTY,
	 * send them in bulk and then disable source codes for duplicate canonical codes.
	 */
	public void syncSpecialty() throws Exception
	{
		// CacheCodes runs only when the map is null. An empty map is used as it is.
		if (m_objRDMCode == null)
		{
			// Do code caching if not done already
			CacheCodes();
		}
	
		HashMap<String, CodeManagement> mapSPEC = new HashMap<String, CodeManagement>();
		HashMap<String, CodeManagement> mapQUAL = new HashMap<String, CodeManagement>();
		HashMap<String, CodeManagement> mapEDUC = new HashMap<String, CodeManagement>();
		HashMap<String, CodeManagement> mapTEND = new HashMap<String, CodeManagement>();
		HashMap<String, JSONArray> mapSPECRDM = new HashMap<String, JSONArray>();
		HashMap<String, JSONArray> mapQUALRDM = new HashMap<String, JSONArray>();
		HashMap<String, JSONArray> mapEDUCRDM = new HashMap<String, JSONArray>();
		HashMap<String, JSONArray> mapTENDRDM = new HashMap<String, JSONArray>();
		HashMap<String, HashMap<String, String>> m_objLookupsLocal = new HashMap<String, HashMap<String, String>>();
		for ( Map.Entry<String, CodeManagement> objRDM : m_objRDMCode.entrySet() ) 
		{
			String sKey = objRDM.getKey();
			// The header is the part of the key before the first ":".
			String strHeader = sKey.split(":")[0];
			if (strHeader.equals("LKUP_IMS_SPECIALTY"))
			{
				mapSPEC.put(objRDM.getKey(), objRDM.getValue());
			}
			else if (strHeader.equals("LKUP_IMS_QUAL_SPECIALTY"))
			{
				mapQUAL.put(objRDM.getKey(), objRDM.getValue());
			}
			else if (strHeader.equals("LKUP_IMS_EDUC_SPECIALTY"))
			{
				mapEDUC.put(objRDM.getKey(), objRDM.getValue());
			}
			else if (strHeader.equals("LKUP_IMS_TEND_SPECIALTY"))
			{
				mapTEND.put(objRDM.getKey(), objRDM.getValue());
			}
		}

		// Convert get lookup details and JSON format.
		mapSPECRDM = getCodesInJsonFormatRDM(mapSPEC);
		mapQUALRDM = getCodesInJsonFormatRDM(mapQUAL);
		mapEDUCRDM = getCodesInJsonFormatRDM(mapEDUC);
		mapTENDRDM = getCodesInJsonFormatRDM(mapTEND);
		
		// Each result map is keyed by lookup header. A header with no codes gives null.
		JSONArray arrSPEC = mapSPECRDM.get("LKUP_IMS_SPECIALTY");
		JSONArray arrQUAL = mapQUALRDM.get("LKUP_IMS_QUAL_SPECIALTY");
		JSONArray arrEDUC = mapEDUCRDM.get("LKUP_IMS_EDUC_SPECIALTY");
		JSONArray arrTEND = mapTENDRDM.get("LKUP_IMS_TEND_SPECIALTY");

		JSONObject obj;
		String strSPEC;
		ArrayList<String> arrJSONSPEC = new ArrayList<String>();
		
		if (arrQUAL != null)
		{		
			for (int i = 0; i < arrQUAL.length(); i++)
			{
				// The cached JSON objects are retyped in place as LKUP_IMS_SPECIALTY. Each payload
				// is the header, "|", and a one-element JSON array.
				obj = arrQUAL.getJSONObject(i);
				obj.remove("type");
				obj.put("type", "rdm/lookupTypes/LKUP_IMS_SPECIALTY");
				JSONArray arr = new JSONArray();
				strSPEC = "LKUP_IMS_SPECIALTY|" + arr.put(obj).toString();
				arrJSONSPEC.add(strSPEC);
			}
		}
		if (arrEDUC != null)
		{		
			for (int i = 0; i < arrEDUC.length(); i++)
			{
				obj = arrEDUC.getJSONObject(i);
				obj.remove("type");
				obj.put("type", "rdm/lookupTypes/LKUP_IMS_SPECIALTY");
				JSONArray arr = new JSONArray();
				strSPEC = "LKUP_IMS_SPECIALTY|" + arr.put(obj).toString();
				arrJSONSPEC.add(strSPEC);
			}
		}
		if (arrTEND != null)
		{		
			for (int i = 0; i < arrTEND.length(); i++)
			{
				obj = arrTEND.getJSONObject(i);
				obj.remove("type");
				obj.put("type", "rdm/lookupTypes/LKUP_IMS_SPECIALTY");
				JSONArray arr = new JSONArray();
				strSPEC = "LKUP_IMS_SPECIALTY|" + arr.put(obj).toString();
				arrJSONSPEC.add(strSPEC);
			}
		}
		
		//Bulk call once list reaches 50 entries
		ArrayList<String> arrJSONSPECTemp = new ArrayList<String>();
		// Codes are sent in batches of 50. For example, 120 entries go out as 50, 50 and 20.
		for (int n = 0; n < arrJSONSPEC.size(); n++)
		{
			arrJSONSPECTemp.add(arrJSONSPEC.get(n));
			if  (arrJSONSPECTemp.size() >= 50)
			{
				applyCacheBulk(arrJSONSPECTemp);
				arrJSONSPECTemp.clear();
			}
		}
		if (arrJSONSPECTemp.size() > 0)
		{
			applyCacheBulk(arrJSONSPECTemp);
		}
		
		//Disable Source Code for duplicate Canonical codes
		DisableSrcCodeForDuplicateCanonicals();
	
	}
	
	/**
	 * Reloads the cache before grouping all codes by header.
	 */
	public HashMap<String, JSONArray> getCodesInJsonFormatRDM() throws Exception
	{
		CacheCodes();
		HashMap<String, JSONArray> mapRDM = getCodesInJsonFormatRDM(m_objRDMCode);
		
		return mapRDM;
	}
	
}
