package brivibex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReltioConnect extends MdmConnect {

	private boolean m_RemoveReltioCodeFromVal = false;
	/**
	 * These static lists and maps are shared by every instance.
	 */
	public static ArrayList<String> m_arrayexcludeheaders = new ArrayList<>();
	private boolean m_bAddCountryAsParent = true;
	private String m_strCountryParentHeader = null;
	private boolean m_bDoNotMaintainSourceCodeToCountryMapping = false;
	public static ArrayList<String> m_arrayDoNotAddCountryParentForHeaders = new ArrayList<>();
	private String m_strCanonicalSource = null;
	private boolean m_strCanonicalValueOverride = false;
	private boolean m_strAppendSourceCodeWithCountryForSourceMappings = false;
	private RequestLog log = new RequestLog();
	public static HashMap<String,CodeManagement> m_objRDMCode = new HashMap<>();
	public static ArrayList<String> m_lstLocaleCountryList = new ArrayList<>();
	private static HashMap<String, String> m_RegularSpecialty = new HashMap<>();

	/**
	 * Converts RDM lookup codes into the JSON layout Reltio expects, grouped by lookup header.
	 * A code that fails to convert is reported and skipped.
	 */
	private HashMap<String,JSONArray> getCodesInJsonFormatRDM(HashMap<String, CodeManagement> mapRDM) throws Exception {
		String sKey; 
		HashMap<String, JSONArray> mapReltioRDM = new HashMap<>();
		String strHeader="";
		CodeManagement objCode;
		JSONObject objCodesJson;
		try {
			for (Map.Entry<String,CodeManagement> objRDM : mapRDM.entrySet()) {
				boolean	bAddReltioCodeAndDesc = true;
				sKey= objRDM.getKey();
				objCode =objRDM.getValue();
				objCodesJson =new JSONObject();
				{
					try {						
					//add mandatory fields 
						if (objCode.getLookupHeader()==null || objCode.getReltioCode()==null || objCode.getLookupHeader().isEmpty() || objCode.getReltioCode().isEmpty()) {
							log.logError("LookUpHeader and ReltioCode both are required.");
							continue;
						}
						
						strHeader = objCode.getLookupHeader();
						// Removing the code prefix from values applies only when the flag is on
						// and the header is not in m_arrayexcludeheaders; excluded headers keep
						// the "code-description" form.
						if((m_RemoveReltioCodeFromVal &&  m_arrayexcludeheaders ==null) || (m_RemoveReltioCodeFromVal &&  m_arrayexcludeheaders !=null && !m_arrayexcludeheaders.contains(strHeader)))
						 bAddReltioCodeAndDesc = false;
						
						objCodesJson.put("type", "rdm/lookupTypes/" + objCode.getLookupHeader());
						objCodesJson.put("tenantId", "__RDM_TENANT__");
						objCodesJson.put("code", objCode.getReltioCode());
						// Only status "INAC" disables a code; a null or empty status counts as
						// enabled.
						if(objCode.getStatus()!=null && !objCode.getStatus().isEmpty())
							if(objCode.getStatus().equals("INAC"))
								objCodesJson.put("enabled", false);
							else
								objCodesJson.put("enabled", true);
						else
								objCodesJson.put("enabled", true);
					
					//description
					ArrayList<ReltioDescription> arrDesc = objCode.getReltioDescription();
					JSONArray arrDescJson = new JSONArray();
					JSONArray arrParentCountry = new JSONArray();
					// Parents are seeded from the static m_objRDMCode, not from mapRDM, so every
					// key in mapRDM must also be in m_objRDMCode; a missing key throws and the
					// inner catch skips that code.
					Iterator<String> itr=m_objRDMCode.get(sKey).getParents().iterator();
					while(itr.hasNext())
					{
						arrParentCountry.put(itr.next());
					}
					String strReltioDesc = "";
				if(arrDesc!=null && arrDesc.size()>0)	{
					for(int i =0; i<arrDesc.size(); i++) {
						
						if ((arrDesc.get(i).getLanguage()==null || arrDesc.get(i).getStringDescription()==null || arrDesc.get(i).getLanguage().isEmpty() || arrDesc.get(i).getStringDescription().isEmpty())) {
							log.logError("Language and Description are required.");
							continue;
						}
						//add languagecode
						JSONObject obj = new JSONObject();
						// Only the first two dash parts are used, for example "EN-us" becomes
						// "en-US".
						if(arrDesc.get(i).getLanguage().contains("-")) {
							 obj.put("languageCode", arrDesc.get(i).getLanguage().split("-")[0].toLowerCase() + "-" + arrDesc.get(i).getLanguage().split("-")[1].toUpperCase());
						}else if(arrDesc.get(i).getCountry()!=null && !arrDesc.get(i).getCountry().isEmpty()) {
							 obj.put("languageCode", arrDesc.get(i).getLanguage().toLowerCase() + "-" + arrDesc.get(i).getCountry().toUpperCase());
						}else {					
							 obj.put("languageCode", arrDesc.get(i).getLanguage().toLowerCase());
						}
						//add value 
						obj.put("value", arrDesc.get(i).getStringDescription());
						//add description
						obj.put("description", arrDesc.get(i).getShortDescription());
						// An empty locale list keeps every localization; otherwise lowercase
						// "language-country" must be listed, for example "en-us".
						if(m_lstLocaleCountryList ==null || m_lstLocaleCountryList.size()==0 || (arrDesc.get(i).getCountry()!=null && !arrDesc.get(i).getCountry().isEmpty() && m_lstLocaleCountryList.contains(arrDesc.get(i).getLanguage().toLowerCase() + "-" +arrDesc.get(i).getCountry().toLowerCase()))){
						
							arrDescJson.put(obj);
							if(m_bAddCountryAsParent && !m_arrayDoNotAddCountryParentForHeaders.contains(strHeader) && arrDesc.get(i).getCountry()!=null && !arrDesc.get(i).getCountry().isEmpty())
							{
								// A country parent is added only for localizations that passed the
								// locale filter.
								arrParentCountry.put("rdm/lookupTypes/"+m_strCountryParentHeader+"/"+arrDesc.get(i).getCountry());
							}
						}
						// The first description is kept unless a later language contains "en"
						// anywhere, in which case the last such description wins.
						if(strReltioDesc!=null && !strReltioDesc.isEmpty())
						{
							if(arrDesc.get(i).getLanguage().toLowerCase().contains("en"))
							{
								strReltioDesc = arrDesc.get(i).getStringDescription();
							}
						}
						else
						{
							strReltioDesc = arrDesc.get(i).getStringDescription();
						}
						
						// Second variant keyed by language alone; it is filtered against the list
						// by the bare lowercase language.
						JSONObject obj1 = new JSONObject(obj.toString());
						obj1.remove("languageCode");
						String [] strArrLocale = arrDesc.get(i).getLanguage().split("-");
						if(strArrLocale.length==2)
						{
							obj1.put("languageCode", strArrLocale[0].toLowerCase()+"-"+strArrLocale[1].toUpperCase());
						}
						else
						{
							obj1.put("languageCode", arrDesc.get(i).getLanguage().toLowerCase());
						}
						
						if((m_lstLocaleCountryList ==null || m_lstLocaleCountryList.size() ==0) || m_lstLocaleCountryList.contains(arrDesc.get(i).getLanguage().toLowerCase()))
						arrDescJson.put(obj1);
					}
					for(int i=0;i<arrDesc.size();i++)
					{
						// Joins the language with the country, so "en-gb" plus "GB" splits into
						// three parts; the region carried inside the language string ("GB") is
						// then taken out of the parents.
						String[] strLangCountry = (arrDesc.get(i).getLanguage().toLowerCase()+"-"+arrDesc.get(i).getCountry()).split("-");
						if(strLangCountry.length==3)
						{
							for(int j=0;j<arrParentCountry.length();j++)
							{
								if(("rdm/lookupTypes/"+m_strCountryParentHeader+"/"+strLangCountry[1].toUpperCase()).equals(arrParentCountry.get(j)))
									{
										arrParentCountry.remove(j);
									}
							}
						}
					}
					// Removes duplicates by languageCode, keeping the first entry for each code;
					// HashSet iteration does not preserve the original order.
					Set setDesc = new HashSet();
					Set setLang = new HashSet<>();
					for(int n=0;n<arrDescJson.length();n++)
					{		
						if(!setLang.contains(arrDescJson.getJSONObject(n).getString("languageCode")))
							setDesc.add(arrDescJson.get(n).toString());
						setLang.add(arrDescJson.getJSONObject(n).getString("languageCode"));
					}
					arrDescJson = new JSONArray();
					Iterator iter = setDesc.iterator();
					{
						while(iter.hasNext())
						{
							JSONObject obj = new JSONObject(iter.next().toString());
							arrDescJson.put(obj);
						}
					}
					objCodesJson.put("localizations", arrDescJson);
				}
					//external code 
					ArrayList<ExternalCode> arrExtCode = objCode.getExternalCode();
					JSONArray arrExtJson = new JSONArray();
					if(arrExtCode==null)
						arrExtCode = new ArrayList<>();
					Set<String> objUniqueSrcCode = new HashSet<String>(); 
					for(int i =0; i<arrExtCode.size(); i++) {						
						if ((arrExtCode.get(i).getSourceName()==null || arrExtCode.get(i).getSourceCode()==null || arrExtCode.get(i).getSourceName().isEmpty() || arrExtCode.get(i).getSourceCode().isEmpty())) {
							log.logError("Source Name and Source Code are required.");
							continue;
						}
						String strUniqueSrcCode = arrExtCode.get(i).getSourceName() + ":" + arrExtCode.get(i).getSourceCode();
						// Repeated source:code pairs are dropped only when source-to-country
						// mapping is off; otherwise each is kept, and exact JSON duplicates are
						// removed later by the merge set.
						if(!m_bDoNotMaintainSourceCodeToCountryMapping || !objUniqueSrcCode.contains(strUniqueSrcCode)) {
							objUniqueSrcCode.add(strUniqueSrcCode);
							JSONObject objSrc = new JSONObject(); 
							JSONObject obj = new JSONObject(); 							
							obj.put("code", arrExtCode.get(i).getSourceCode());
							//add value
							String strCountryAndHeader = "";
							if(arrExtCode.get(i).getSourceCountry()!=null && !arrExtCode.get(i).getSourceCountry().isEmpty()) {		
								strCountryAndHeader = arrExtCode.get(i).getSourceCountry() + ":";
								if(m_bAddCountryAsParent && !m_arrayDoNotAddCountryParentForHeaders.contains(strHeader))
								{
									arrParentCountry.put("rdm/lookupTypes/"+m_strCountryParentHeader+"/"+arrExtCode.get(i).getSourceCountry());
								}
							}
								if(arrExtCode.get(i).getSourceHeader()!=null && !arrExtCode.get(i).getSourceHeader().isEmpty()) {
									if(strCountryAndHeader!=null && !strCountryAndHeader.isEmpty())
										strCountryAndHeader += arrExtCode.get(i).getSourceHeader();
									else
										strCountryAndHeader = ":" + arrExtCode.get(i).getSourceHeader();
								}
								if(strCountryAndHeader==null || strCountryAndHeader.isEmpty())
									strCountryAndHeader = arrExtCode.get(i).getSourceDescription();
								if(strCountryAndHeader==null || strCountryAndHeader.isEmpty())
									strCountryAndHeader = arrExtCode.get(i).getSourceCode();
								if(m_strAppendSourceCodeWithCountryForSourceMappings)
								{
									strCountryAndHeader+=":"+arrExtCode.get(i).getSourceCode(); 
								}
							if(m_bDoNotMaintainSourceCodeToCountryMapping) {
								obj.put("value", arrExtCode.get(i).getSourceCode());
							} else {
								obj.put("value", strCountryAndHeader);
							}
							boolean bSourceEnabled = arrExtCode.get(i).getSourceEnabled();
							obj.put("enabled", bSourceEnabled);
							obj.put("canonicalValue",false );
							obj.put("downStreamDefaultValue",false );
							JSONArray objArr = new JSONArray();
							objArr.put(obj);
							objSrc.put("source", arrExtCode.get(i).getSourceName());
							objSrc.put("values", objArr);
							arrExtJson.put(objSrc);
						}
					}
					
						boolean bReltioSource = false;
					
						for(int i=0;i<arrExtJson.length();i++)
						{
							JSONObject obj = arrExtJson.getJSONObject(i);
							// For canonical-source values, the text after the first "-" (unless
							// m_RemoveReltioCodeFromVal) and before the first ":" is kept. For
							// example, "01-Cardiology:US" becomes "Cardiology", and the value is
							// written back as reltioCode + "-Cardiology".
							if(obj.getString("source").equals(m_strCanonicalSource)){
								bReltioSource = true;
									for(int k=0;k<arrExtJson.getJSONObject(i).getJSONArray("values").length();k++)
									{
										String strReltioDesc1 = "";
										String strValue = obj.getJSONArray("values").getJSONObject(k).getString("value");
										if(!m_RemoveReltioCodeFromVal && strValue.contains("-"))
											strValue = strValue.substring(strValue.indexOf("-")+1).trim();
										
										if(strValue.contains(":"))
											strValue = strValue.substring(0,strValue.indexOf(":")).trim();
										if(strValue==null || strValue.isEmpty())
											{
												strValue = obj.getJSONArray("values").getJSONObject(k).getString("value");
											}
										if(strValue.contains(":"))
											strValue = strValue.substring(0,strValue.indexOf(":")).trim();
											
										if(!m_strCanonicalValueOverride)
											strReltioDesc1 = strValue;
										// With m_strCanonicalValueOverride set, strReltioDesc1
										// stays empty, so the chosen localization description is
										// used instead.
										if(strReltioDesc1==null || strReltioDesc1.isEmpty()) strReltioDesc1 = strReltioDesc;
											if(m_RemoveReltioCodeFromVal && !bAddReltioCodeAndDesc)
												arrExtJson.getJSONObject(i).getJSONArray("values").getJSONObject(k).put("value", strReltioDesc1);
											else
												arrExtJson.getJSONObject(i).getJSONArray("values").getJSONObject(k).put("value", objCode.getReltioCode()+"-"+ strReltioDesc1);
										
									}
							}
						}
						// With no entry for the canonical source, one is built from the Reltio
						// code and marked canonical.
						if(!bReltioSource)
						{
							String strCodeDesc = "";
							if(objCode.getReltioCode().contains("."))
								strCodeDesc = objCode.getReltioCode().substring(objCode.getReltioCode().lastIndexOf(".")+1);
							JSONObject objR = new JSONObject();
							objR.put("code", objCode.getReltioCode());
							if ((m_RemoveReltioCodeFromVal && !bAddReltioCodeAndDesc))
								objR.put("value", strReltioDesc);
							else
								objR.put("value", objCode.getReltioCode()+"-"+strReltioDesc);
							objR.put("enabled", true);
							objR.put("canonicalValue",true );
							objR.put("downStreamDefaultValue",true );
							JSONArray objArrR = new JSONArray();
							objArrR.put(objR);
							JSONObject objSrcR = new JSONObject();
							objSrcR.put("source", m_strCanonicalSource);
							objSrcR.put("values",objArrR );
							arrExtJson.put(objSrcR);
						}
					

					//sources code merge 
					Set setSrc = new HashSet();
					for(int n=0;n<arrExtJson.length();n++)
					{
						setSrc.add(arrExtJson.get(n).toString());
					}
					arrExtJson = new JSONArray();
					Iterator iter = setSrc.iterator();
					HashMap<String, JSONObject> mapExt = new HashMap<>(); 
					{
						while(iter.hasNext())
						{
							JSONObject obj = new JSONObject(iter.next().toString());
							if(mapExt.containsKey(obj.getString("source"))) {
								mapExt.get(obj.getString("source")).getJSONArray("values").put(obj.getJSONArray("values").get(0));
							} else {
								mapExt.put(obj.getString("source"), obj );
							}
						}
					}
					for(Map.Entry<String, JSONObject> mapE : mapExt.entrySet()) {
							arrExtJson.put(mapE.getValue());
					}
					objCodesJson.put("sourceMappings", arrExtJson);

					String strCanonicalValue = "";					
					if(objCodesJson.has("localizations")) {
						for(int c=0; c<objCodesJson.getJSONArray("localizations").length(); c++) {
							// Only the exact code "en" counts; "en-US" does not.
							if(objCodesJson.getJSONArray("localizations").getJSONObject(c).getString("languageCode").equals("en")) {
								strCanonicalValue = objCodesJson.getJSONArray("localizations").getJSONObject(c).getString("value");
								break;
							}
						}	
					}
					for(int a=0; a<objCodesJson.getJSONArray("sourceMappings").length(); a++) {
						if(objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getString("source").equals(m_strCanonicalSource)) {
							boolean bCanonical = false;
							for(int b=0; b<objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").length(); b++) {
								objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).remove("canonicalValue");
								objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).remove("downStreamDefaultValue");
								// When no exact "en" localization exists, strCanonicalValue stays
								// empty, so the first value of the canonical source matches and
								// becomes the canonical and downstream default; later matches are
								// forced to false.
								if(objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).getString("value").contains(strCanonicalValue) && !bCanonical) {
									objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).put("canonicalValue",true);
									objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).put("downStreamDefaultValue",true);
									bCanonical = true;
								} else {
									objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).put("canonicalValue",false);
									objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).put("downStreamDefaultValue",false);
								}
							}
							// Only one canonical-source entry exists after the merge, so the loop
							// stops at it.
							break;
						}
					}
					
					if(strHeader.equals("LKUP_IMS_QUAL_SPECIALTY")) {
						 arrParentCountry.put("rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/QUAL");
					} else if(strHeader.equals("LKUP_IMS_EDUC_SPECIALTY")) {
						 arrParentCountry.put("rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/EDUC");
					} else if(strHeader.equals("LKUP_IMS_TEND_SPECIALTY")) {
						 arrParentCountry.put("rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/TEND");
					}
					// m_RegularSpecialty is keyed as "header:reltioCode".
					if(m_RegularSpecialty.containsKey(strHeader + ":" + objCode.getReltioCode())) {
						arrParentCountry.put("rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/SPEC");
					}
					Set objParent = objCode.getParents();
					Iterator objiter1 = objParent.iterator();
					while(objiter1.hasNext())
						arrParentCountry.put(objiter1.next().toString());
					// Duplicate parents collapse here, since the same country can come from
					// several descriptions and sources.
					Set setParent = new HashSet();
					for(int n=0;n<arrParentCountry.length();n++)
					{
						setParent.add(arrParentCountry.get(n).toString());
					}
					arrParentCountry = new JSONArray();
					Iterator iter1 = setParent.iterator();
					while(iter1.hasNext())
					{
						arrParentCountry.put(iter1.next().toString());
					}
					// Codes of the country header itself never get parents.
					if(!strHeader.equals(m_strCountryParentHeader))
						objCodesJson.put("parents",arrParentCountry);
					//grouping based on header 
				if(mapReltioRDM.containsKey(strHeader)) {
					mapReltioRDM.get(strHeader).put(objCodesJson);
				} else {
					JSONArray arrJSON1 = new JSONArray();
					arrJSON1.put(objCodesJson);
					mapReltioRDM.put(strHeader, arrJSON1);
				}
					} catch (Exception e) {
						System.out.println(e.toString() + "Key:" + sKey);
					} //endtry
				}				
			}
		} catch (Exception e) {
			log.logError("Error in convert code to json: " + e.toString());
			throw new Exception("Error in convert code to json: " + e.toString());
		}
		return mapReltioRDM;
	}	
}
