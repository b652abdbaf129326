package brivibex;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReltioConnect extends MdmConnect{
	
	private RequestLog log = new RequestLog();
	
	private static LinkedHashMap<String,JSONArray> map_CW_Config =new LinkedHashMap<String,JSONArray>();
	private static LinkedHashMap<String,List<String>> map_CW_ConfigET =new LinkedHashMap<String,List<String>>();
	
public void readCWConfig(String strTenantUrl,String strObjectType,String strFilterCondition)throws Exception
{
	try{
		// The maps are static, so the configuration is loaded once per JVM. Later calls are
		// ignored, even with a different tenant or filter, while either map holds entries.
		if(map_CW_Config==null || map_CW_Config.size()==0){
			RequestLog log = new RequestLog();
			JSONObject objCW = GetObjectByFilterCondition(log,strTenantUrl,strObjectType,strFilterCondition);
			if(objCW!=null)
			{
				boolean bActive = true;
				if(objCW.getJSONObject("attributes").has("Enabled") && get_element_value(objCW.getJSONObject("attributes"), "Enabled").equals("false"))
					bActive = false;
				if(bActive && objCW.getJSONObject("attributes").has("crosswalkSources"))
				{
					JSONArray arrSources = objCW.getJSONObject("attributes").getJSONArray("crosswalkSources");
					for(int i =0;i<arrSources.length();i++)
					{
						String strSourceName = get_element_value(arrSources.getJSONObject(i).getJSONObject("value"), "sourceName").substring(get_element_value(arrSources.getJSONObject(i).getJSONObject("value"), "SourceName").lastIndexOf("/")+1);
						if(strSourceName!=null && !strSourceName.isEmpty()){
							map_CW_Config.put(strSourceName, arrSources.getJSONObject(i).getJSONObject("value").getJSONArray("Crosswalks"));
						}
						if(arrSources.getJSONObject(i).getJSONObject("value").has("configuredEntityTypes"))
						{
							JSONArray arrET = arrSources.getJSONObject(i).getJSONObject("value").getJSONArray("configuredEntityTypes");
							List<String> lstET = new ArrayList<String>();
							for(int j=0;j<arrET.length();j++)
							{
								// get_element_value joins repeated values with "++", so the split
								// below recovers each entity type. For example, "A++B" gives A and
								// B. The regex "\\++" matches one or more '+'.
								String strTemp = get_element_value(arrET.getJSONObject(j).getJSONObject("value"), "EntityType").substring(get_element_value(arrET.getJSONObject(j).getJSONObject("value"), "EntityType").lastIndexOf("/")+1);
								if(strTemp.contains("++"))
								{
									String[] arrTemp = strTemp.split("\\++");
									for (int k=0;k<arrTemp.length;k++)
									{
									lstET.add(arrTemp[k]);
									}
								}
								else
									lstET.add(strTemp);
							}
							map_CW_ConfigET.put(strSourceName, lstET);
						}
					}
				}
			}
		}
	}
	catch(Exception e)
	{
		// The original exception is not attached. Entries stored before the failure stay in the
		// maps, so they count as loaded on the next call.
		throw new Exception("Error Reading file configuration/additional_crosswalk_add.cfg");
	}
}



public String addCrosswalk(String inJSON)throws Exception
{
	try{
		// Until readCWConfig has filled both maps, the input is returned unchanged.
		if(map_CW_ConfigET==null || map_CW_ConfigET.size()==0)
			return inJSON;
		if(map_CW_Config==null || map_CW_Config.size()==0)
			return inJSON;
		String outJSON = inJSON;
		JSONObject objOutJSON = new JSONObject(outJSON);
		if(objOutJSON.has("crosswalks"))
		{
			JSONArray arrCW = objOutJSON.getJSONArray("crosswalks");
			// Only the first crosswalk decides the source name, so the record needs at least one
			// crosswalk.
			String strInputSourceName = arrCW.getJSONObject(0).getString("type").substring(arrCW.getJSONObject(0).getString("type").lastIndexOf("/")+1);
			String strInputET = objOutJSON.getString("type").substring(objOutJSON.getString("type").lastIndexOf("/")+1);
			if(map_CW_ConfigET.containsKey(strInputSourceName) && map_CW_ConfigET.get(strInputSourceName).contains(strInputET))
			{
				JSONArray arrConfig = map_CW_Config.get(strInputSourceName);
				for(int i =0;i<arrConfig.length();i++)
				{
					JSONArray arrCWVal = arrConfig.getJSONObject(i).getJSONObject("value").getJSONArray("crosswalkValue");
					String strSelectAttribName = get_element_value(arrCWVal.getJSONObject(0).getJSONObject("value"), "selectAttributeName");
					String strFilterAttribName = get_element_value(arrCWVal.getJSONObject(0).getJSONObject("value"), "filterAttributeName");
					String strFilterAttribValue = get_element_value(arrCWVal.getJSONObject(0).getJSONObject("value"), "filterAttributeValue");
					// A two-part path such as "attributes.Name" reads a top-level attribute. A
					// three-part path reads a field inside each entry of a nested attribute. Any
					// other length leaves strCWVal empty, so no crosswalk is added. The select
					// name is split at the same depth.
					String[] strArrFilterAttribName = strFilterAttribName.split("\\.");
					String strRetrieveVal = "";
					String strCWVal ="";
					if(strArrFilterAttribName.length==2)
					{
						strRetrieveVal = get_element_value(objOutJSON.getJSONObject("attributes"), strArrFilterAttribName[1]);
						if(strRetrieveVal.equals(strFilterAttribValue))
						{
							String[] strArrSelectAttrib = strSelectAttribName.split("\\.");
							strCWVal = get_element_value(objOutJSON.getJSONObject("attributes"), strArrSelectAttrib[1]);
						}
					}else if(strArrFilterAttribName.length==3)
					{
						JSONArray arrNestedAttrib = objOutJSON.getJSONObject("attributes").getJSONArray(strArrFilterAttribName[1]);
						for(int j=0;j<arrNestedAttrib.length();j++)
						{
							JSONObject obj = arrNestedAttrib.getJSONObject(j);
							strRetrieveVal = get_element_value(obj.getJSONObject("value"),strArrFilterAttribName[2]);
							// If several nested entries match, the last match supplies the value.
							if(strRetrieveVal.equals(strFilterAttribValue))
							{
								String[] strArrSelectAttrib = strSelectAttribName.split("\\.");
								strCWVal = get_element_value(obj.getJSONObject("value"),strArrSelectAttrib[2]);
							}
						}
					}
					JSONObject objNewCW = new JSONObject();
					String strCWSource = get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkSourceName").substring(get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkSourceName").lastIndexOf("/")+1);
					// Only the name after the last "/" is kept, then the sources prefix is added
					// again. This makes strCWSource never empty.
					strCWSource = "configuration/sources/"+strCWSource;
					objNewCW.put("type", strCWSource);
					objNewCW.put("deleteDate", "");
					objNewCW.put("value",strCWVal);
					String strSrcTable = get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkSourceTable");
					if(strSrcTable!=null && !strSrcTable.isEmpty())
						objNewCW.put("sourceTable",strSrcTable);
					if(get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkContributorProvider").equals("true"))
					objNewCW.put("contributorProvider", true);
					else
					objNewCW.put("contributorProvider", false);
					if(get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkDataProvider").equals("true"))
					objNewCW.put("dataProvider", true);
					else
					objNewCW.put("dataProvider", false);	
					// A crosswalk is appended only when a value was selected.
					if(strCWVal !=null && !strCWVal.isEmpty() && strCWSource !=null && !strCWSource.isEmpty())
						objOutJSON.getJSONArray("crosswalks").put(objNewCW);
				}
			}
		}
		return objOutJSON.toString();
	}
	catch(Exception e)
	{
		throw new Exception("Error adding crosswalk");
	}
}


/**
 * Returns the attribute's values joined by "++", trimmed. For each entry, lookupCode is preferred
 * unless it is empty or says "mapping not found", in which case "value" is used.
 * [{lookupCode:"US"},{value:"CA"}] gives "US++CA". A missing attribute or any error gives "".
 */
public String get_element_value(JSONObject jsonAddobj, String attrib_name) throws JSONException {
	try{
		String attrib_value = "";
			String value = "";

			if (jsonAddobj.has(attrib_name)) {
				JSONArray AddDetail = jsonAddobj.getJSONArray((attrib_name));
				for (int j = 0; j < AddDetail.length(); j++) {
					if (AddDetail.getJSONObject(j).has("lookupCode"))
					{
						attrib_value = AddDetail.getJSONObject(j).getString("lookupCode");
						if(attrib_value.contains("mapping not found") || attrib_value.isEmpty()) {
							attrib_value = AddDetail.getJSONObject(j).getString("value");
						}
						if (!value.isEmpty() && value != "")
							value = value + "++" + attrib_value;
						else
							value = attrib_value;
					}
					else
					{
						if (!value.isEmpty() && value != "")
							value = value + "++" +AddDetail.getJSONObject(j).getString("value");
						else
							value =AddDetail.getJSONObject(j).getString("value");
					}
				}
			}
			
		return value.trim();
	}
	
	catch(Exception e)
	{
		System.out.print(e.getMessage()+" for attrib_name" +attrib_name);
		return "";
	}
}

	/**
	 * Returns null when the request reports an error, the response fails to parse, or the array is
	 * empty. Failures go to the given log.
	 */
	public JSONObject GetObjectByFilterCondition(RequestLog log,String strTenantUrl,String ObjectType,String FilterCondition)
	{
		JSONObject jObj = null;
		
			// The filter condition is appended as given, with no encoding.
			String strRequestUrl = strTenantUrl+"/"+ObjectType+"?"+FilterCondition;
			
			StringBuilder sbError = new StringBuilder("");
			
			String strOutput = SendRequest(log, strRequestUrl, "GET",null,sbError);
			
			if(sbError.toString().length() > 0)
			{
				log.logError(sbError.toString());
			}
			
			else
			{
				try{
					JSONArray jsonArrReqReturn = new JSONArray(strOutput);
						// only the first returned record is used
						if(jsonArrReqReturn.length() > 0)
						{
							jObj = jsonArrReqReturn.getJSONObject(0);
						}
					}
				catch(Exception e)
					{
						log.logError("Error getting record: " + e.toString());
						
					}
						
			}
		return jObj;
	}
	
	private String replaceDubleForwardSlashsinUrl(String url){
		if(url.startsWith("https://") || url.startsWith("http://")){
			url = url.replaceAll("\\//", "\\/");
			url = url.replaceFirst("\\/", "\\/\\/");
			}
		return url;
	
		
	}


}
