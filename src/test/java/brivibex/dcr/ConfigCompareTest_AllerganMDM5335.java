/*
 * Test class with one placeholder test and empty JUnit hooks, plus static helpers that rewrite a
 * JSON array of change entries. Entries of type INSERT_ATTRIBUTE are either split into one entry
 * per key of their nested value objects or given a uri built from the first IGNORE_ATTRIBUTE
 * entry. All other entries pass through unchanged and in order. Values are read with
 * Compare.queryJSONObject using the dotted path "newValue.value.<key>".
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

public class ConfigCompareTest_AllerganMDM5335 {
	
	@Test
	public void testNothing(){
		Assert.assertTrue(true);
	}
	
	@After
    public void afterMethodCall()
    {
	}
	
	@AfterClass
    public static void cleanup()
    {
	}
	
	// Splits INSERT_ATTRIBUTE entries of nested attributes (entityType 2) into one entry per sub-attribute.
	public static JSONArray modifyJsonBodyWithEntityDef(JSONArray jArr,
			List<ChangeInfo> listChanges) throws JSONException {

		JSONArray jArrEdited = new JSONArray();
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject jobjEdited = new JSONObject();
			JSONObject jObj = jArr.getJSONObject(i);
			// Only INSERT_ATTRIBUTE entries are rewritten; any other entry is added as the same
			// object.
			if (jObj.has("type") && jObj.getString("type").equals("INSERT_ATTRIBUTE")) {
				String uri = jObj.getString("uri");
				// For example, a uri ending in "/Addr" gives "Addr", which must equal a ChangeInfo
				// name for changeInfo to be non-null.
				String changeAttrName = uri.substring(
						uri.lastIndexOf("/") + 1, uri.length());
				ChangeInfo changeInfo = getChangeDetails(changeAttrName,
						listChanges);
				JSONObject jAttrConfig = changeInfo.entityDef;
				int entityType = jAttrConfig.getInt("entityType");
				if (entityType == 2) {
					JSONArray jArrValue = jObj.getJSONArray("newValue");
					// attrUri is the last segment of the change's updateUri and sits between the
					// entry uri and each key.
					String attrUri = changeInfo.updateUri.substring(
							changeInfo.updateUri.lastIndexOf("/") + 1,
							changeInfo.updateUri.length());
					for (int j = 0; j < jArrValue.length(); j++) {
						JSONObject jobjVal = jArrValue.getJSONObject(j);
						JSONObject jObjAttrVal = jobjVal.getJSONObject("value");
						// Each key of each value object becomes its own output entry, so two
						// newValue elements that share a key produce two entries.
						Iterator<?> itr = jObjAttrVal.keys();
						while (itr.hasNext()) {
							JSONObject jobjEditedNested = new JSONObject();
							jobjEditedNested.put("type", jObj.getString("type"));
							String attrStr = (String) itr.next();
							String compareStr = "newValue.value." + attrStr;
							JSONArray valArr = Compare.queryJSONObject(jObj,
									compareStr);
							jobjEditedNested.put("newValue", valArr);
							// For example, entry uri ".../Addr", attrUri "Address" and key "City"
							// give ".../Addr/Address/City".
							jobjEditedNested.put("uri", jObj.getString("uri")
									+ "/" + attrUri + "/" + attrStr);
							jArrEdited.put(jobjEditedNested);
						}
					}
				} else {
					jobjEdited = jObj;
					jArrEdited.put(jobjEdited);
				}
			} else {
				jobjEdited = jObj;
				jArrEdited.put(jobjEdited);
			}

		}
		return jArrEdited;
	}
	
   private static ChangeInfo getChangeDetails(String changeAttrName,
			List<ChangeInfo> listChanges) {
		// The first name match wins; a list that is empty or has no match gives null.
		ChangeInfo change = null;
		for (ChangeInfo changeInfo : listChanges) {
			if (changeInfo.name.equals(changeAttrName)) {
				return changeInfo;
			}
		}
		return change;
	}
 
    // Rewrites INSERT_ATTRIBUTE entries to use the IGNORE_ATTRIBUTE uri extended by the inserted attribute name.
    public static JSONArray modifyJsonBodySpl(JSONArray jArr)
			throws JSONException {

		JSONArray jArrEdited = new JSONArray();
		String insertAttrUri = null;
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject jobjEdited = new JSONObject();
			JSONObject jObj = jArr.getJSONObject(i);
			if (jObj.has("type") && jObj.getString("type").equals("INSERT_ATTRIBUTE")) {
				jobjEdited.put("type", jObj.getString("type"));
				JSONArray jArrValue = jObj.getJSONArray("newValue");
				for (int j = 0; j < jArrValue.length(); j++) {
					JSONObject jobjVal = jArrValue.getJSONObject(j);
					JSONObject jObjAttrVal = jobjVal.getJSONObject("value");
					Iterator itr = jObjAttrVal.keys();
					while (itr.hasNext()) {
						String attrStr = (String) itr.next();
						// insertAttrUri is set only from the first key seen and is then reused for
						// every later INSERT_ATTRIBUTE entry; with no IGNORE_ATTRIBUTE entry, Java
						// string concatenation makes it start with "null/".
						if(insertAttrUri==null){
							insertAttrUri = getIgnoreAttrUri(jArr) + "/" + attrStr;
						}
						String compareStr = "newValue.value." + attrStr;
						JSONArray valArr = Compare.queryJSONObject(jObj,
								compareStr);
						// Each key overwrites newValue, so the entry keeps the values of the last
						// key iterated.
						jobjEdited.put("newValue", valArr);
					}
				}
				jobjEdited.put("uri", insertAttrUri);
			} else {
				jobjEdited = jObj;
			}
			jArrEdited.put(jobjEdited);
		}
		return jArrEdited;
	}

	public static String getIgnoreAttrUri(JSONArray dcrJsonArr)
			throws JSONException {
		for (int i = 0; i < dcrJsonArr.length(); i++) {
			JSONObject jObj = dcrJsonArr.getJSONObject(i);
			// Returns the uri of the first IGNORE_ATTRIBUTE entry, or null when the array has
			// none.
			if (jObj.has("type") && jObj.getString("type").equals("IGNORE_ATTRIBUTE")) {
				return jObj.getString("uri");
			}
		}
		return null;
	}
}
