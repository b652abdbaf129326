/*
 * Builds and reads org.json objects in which an attribute is an array of objects holding a "value"
 * key, and builds crosswalks as one-element arrays carrying type, value and optional sourceTable
 * and deleteDate. The Put helpers skip null or empty input, so absent data adds no key at all. The
 * Get helpers return the caller's default when the key or its value is missing.
 */
package brivibex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperJson {
	// objSingleValue JsonObject or String or ...
	public static JSONArray CreateSingleAttributeVal(Object objSingleValue)throws JSONException{
		// A null value yields an empty array rather than an array holding a null value.
		JSONArray arrValue=new JSONArray();
		if(objSingleValue!=null){
			JSONObject objValue=new JSONObject();
			objValue.put("value",objSingleValue);
			arrValue.put(objValue);
		}
		return arrValue;
	}

	public static JSONArray CreateCrosswalk(String strSourceNm,String strSourceVal,String dtEndDate)throws JSONException{
		JSONObject objSource=new JSONObject();
		objSource.put("type",strSourceNm);
		objSource.put("value",strSourceVal);
		// deleteDate is added only when non-empty, so an empty string means no end date.
		if(dtEndDate!=null && !dtEndDate.isEmpty()){
			objSource.put("deleteDate",dtEndDate);
		}
		JSONArray arrValue=new JSONArray();
		arrValue.put(objSource);
		return arrValue;
	}
	
	public static JSONArray CreateCrosswalkwithSourceTable(String strSourceNm,String strSourceVal,String strSourceTable,String dtEndDate)throws JSONException{
		JSONObject objSource=new JSONObject();
		objSource.put("type",strSourceNm);
		objSource.put("value",strSourceVal);
		if(strSourceTable!=null && !strSourceTable.isEmpty()){
			objSource.put("sourceTable",strSourceTable);
		}
		if(dtEndDate!=null && !dtEndDate.isEmpty()){
			objSource.put("deleteDate",dtEndDate);
		}
		JSONArray arrValue=new JSONArray();
		arrValue.put(objSource);
		return arrValue;
	}
	
	public static void PutString(JSONObject jsonObj,String name,String value)throws JSONException{
		if(value!=null && !value.isEmpty()){
			jsonObj.put(name,CreateSingleAttributeVal(value));
		}
	}
	
	public static void PutStringOK(JSONObject jsonObj,String name,String value)throws JSONException{
		if(value!=null && !value.isEmpty()){
			// Each backslash-quote pair becomes a bare quote, for example a\"b becomes a"b, and
			// the plain string is stored without a value array.
			value = value.replaceAll("\\\\\"","\"");
			jsonObj.put(name,value);
		}
	}
	
	public static void PutInteger(JSONObject jsonObj,String name,String value)throws JSONException{
		if(value!=null && !value.isEmpty()){
			// Integer.parseInt throws NumberFormatException on text such as "1.5" or numbers
			// beyond int range, and it is not caught here.
			int numberValue=Integer.parseInt(value);
			jsonObj.put(name,CreateSingleAttributeVal(numberValue));
		}
	}
	
	public static void PutFloat(JSONObject jsonObj,String name,String value)throws JSONException{
		if(value!=null && !value.isEmpty()){
			float numberValue=Float.parseFloat(value);
			// Unlike PutInteger, the float is stored directly, not wrapped in a value array.
			jsonObj.put(name,numberValue);
		}
	}
	
	// reads the first value of a reltio attribute array
	public static String GetString(JSONObject jsonObjAttr,String name,String defaultValue)throws JSONException{
		String strValue=null;
		Boolean bFound=false;
		if (jsonObjAttr.has(name)) {
			JSONArray jsonArrValue=jsonObjAttr.getJSONArray(name);
			// Only the first element is read, and an empty array or a first element lacking
			// "value" falls back to defaultValue.
			if(jsonArrValue.length()>0 && jsonArrValue.getJSONObject(0).has("value")){
				strValue=jsonArrValue.getJSONObject(0).getString("value");
				bFound=true;
			}
		}
		if(!bFound){
			strValue=defaultValue;
		}
		return strValue;
	}
	
	public static String GetSimpleString(JSONObject jsonObjAttr,String name,String defaultValue)throws JSONException{
		String strValue=null;
		Boolean bFound=false;
		if (jsonObjAttr.has(name)) {
			// Reads a flat key rather than a value array, so a present key always wins over
			// defaultValue.
			strValue=jsonObjAttr.getString(name);
			bFound=true;
		}
		if(!bFound){
			strValue=defaultValue;
		}
		return strValue;
	}
	
	public static Integer GetSimpleInteger(JSONObject jsonObjAttr,String name,Integer defaultValue)throws JSONException{
		Integer nValue=null;
		Boolean bFound=false;
		if (jsonObjAttr.has(name)) {
			// org.json throws JSONException when the stored content cannot be read as an int.
			nValue=jsonObjAttr.getInt(name);
			bFound=true;
		}
		if(!bFound){
			nValue=defaultValue;
		}
		return nValue;
	}
	
	
}
