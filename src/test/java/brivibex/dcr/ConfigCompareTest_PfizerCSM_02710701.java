/*
 * A JUnit test class whose only test always passes and whose per-test and per-class hooks are
 * empty, plus static helpers that rewrite a JSON array of change objects. Entries whose type is
 * not INSERT_ATTRIBUTE are copied unchanged. INSERT_ATTRIBUTE entries are rebuilt from the keys of
 * each newValue element's value object, with Compare.queryJSONObject collecting the values under
 * each key. getChangeDetails and getIgnoreAttrUri supply the URI parts used in those rebuilt
 * entries.
 */
package brivibex.dcr;

import java.util.Iterator;
import java.util.List;

import brivibex.config.ChangeInfo;
import brivibex.config.Compare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

public class ConfigCompareTest_PfizerCSM_02710701 {
	
	@Test
	public void testNothing(){
		Assert.assertTrue(true);
	}	
	
	@After
	public void afterMethodCall(){
		
	}
	
	@AfterClass
	public static void cleanup() {
		
	}
	
	
	
	
	// Splits INSERT_ATTRIBUTE changes of nested entity attributes (entityType 2) into one change per sub-attribute.
	public static JSONArray modifyJsonBodyWithEntityDef(JSONArray jArr, List<ChangeInfo> listChanges) throws JSONException {
		JSONArray jArrEdited =  new JSONArray();

		for (int i = 0; i < jArr.length(); i++) {

			JSONObject jobjEdited = new JSONObject();
			JSONObject jObj = jArr.getJSONObject(i);
			if (jObj.has("type") && (jObj.getString("type").equals("INSERT_ATTRIBUTE"))) {
				String uri = jObj.getString("uri");
				// Takes the text after the last slash, so ".../attributes/Address" gives
				// "Address"; a URI with no slash yields the whole string.
				String changeAttrName = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
				ChangeInfo changeInfo =  getChangeDetails(changeAttrName, listChanges);
				JSONObject jAttrConfig = changeInfo.entityDef;
				int entityType = jAttrConfig.getInt("entityType");
				// Only entity type 2 is split; INSERT_ATTRIBUTE changes of any other type go into
				// the result as they are.
				if(entityType == 2){
				JSONArray jArrValue = jObj.getJSONArray("newValue");
				String attrUri = changeInfo.updateUri.substring(changeInfo.updateUri.lastIndexOf("/") + 1, changeInfo.updateUri.length());
				for (int j = 0; j < jArrValue.length(); j++) {
					JSONObject jobjVal = jArrValue.getJSONObject(j);
					JSONObject jObjAttrVal = jobjVal.getJSONObject("value");
					Iterator<?> itr = jObjAttrVal.keys();
					while(itr.hasNext()){
						JSONObject jobjEditedNested = new JSONObject();
						jobjEditedNested.put("type", jObj.getString("type"));
						String attrStr =  (String) itr.next();
						String compareStr = "newValue.value." + attrStr;
						// Passes the dotted path "newValue.value.<key>", run against the whole
						// change object.
						JSONArray valArr = Compare.queryJSONObject(jObj, compareStr);
						jobjEditedNested.put("newValue", valArr);
						// With uri ".../Address", an updateUri ending in "/x" and key "City", the
						// result is ".../Address/x/City".
						jobjEditedNested.put("uri", jObj.getString("uri") + "/" + attrUri + "/" + attrStr);
						jArrEdited.put(jobjEditedNested);
					}
				}
			}  else{
				jobjEdited = jObj;
				jArrEdited.put(jobjEdited);
			}
			}else {

				jobjEdited = jObj;
				jArrEdited.put(jobjEdited);
			}

		}

		return jArrEdited;
	}
	
	
	/**
	 * Scans in list order and returns the first ChangeInfo whose name equals the given name, or
	 * null if none match.
	 */
	private static ChangeInfo getChangeDetails(String attributeName, List<ChangeInfo> lstChanges){
		for(ChangeInfo changeInfo : lstChanges){
			if(changeInfo.name.equals(attributeName)){
				return changeInfo;
			}	
		}
		return null;
	}
	
	public static JSONArray modifyJsonBodySpl(JSONArray jArr) throws JSONException {
		JSONArray jArrEdited =  new JSONArray();
		String insertAttrUri = null;

		for (int i = 0; i < jArr.length(); i++) {

			JSONObject jobjEdited = new JSONObject();
			JSONObject jObj = jArr.getJSONObject(i);
			if (jObj.has("type") && (jObj.getString("type").equals("INSERT_ATTRIBUTE"))) {
				jobjEdited.put("type", jObj.getString("type"));
				JSONArray jArrValue = jObj.getJSONArray("newValue");

				for (int j = 0; j < jArrValue.length(); j++) {


					JSONObject jobjVal = jArrValue.getJSONObject(j);
					JSONObject jObjAttrVal = jobjVal.getJSONObject("value");

					Iterator itr = jObjAttrVal.keys();
					
					while(itr.hasNext()){
						
						String attrStr =  (String) itr.next();
						
						// Set only once per call, from the first key seen, and then reused as the
						// URI of every later INSERT_ATTRIBUTE entry in the array.
						if(insertAttrUri == null){
							insertAttrUri = getIgnoreAttrUri(jArr)+ "/" + attrStr ;
						}

                        String compareStr = "newValue.value." + attrStr;
						JSONArray valArr = Compare.queryJSONObject(jObj, compareStr);
						// Each key overwrites newValue, so only the values of the last key
						// iterated remain.
						jobjEdited.put("newValue", valArr);
					}
				}
				jobjEdited.put("uri", insertAttrUri);
			}  else{
				jobjEdited = jObj;
			}
			jArrEdited.put(jobjEdited);
		}
		
		return jArrEdited;
	}

	public static String getIgnoreAttrUri(JSONArray dcrJsonArr) throws JSONException{
		for (int i = 0; i < dcrJsonArr.length(); i++) {

			JSONObject jObj = dcrJsonArr.getJSONObject(i);
			if (jObj.has("type") && (jObj.getString("type").equals("IGNORE_ATTRIBUTE"))) {
				return jObj.getString("uri");
			}}
		return null;
	}
}
