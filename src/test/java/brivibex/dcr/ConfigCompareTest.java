/*
 * Holds one placeholder test plus static helpers that rewrite an array of change entries into
 * per-attribute entries. modifyJsonBodyWithEntityDef walks the array in order, using
 * getChangeDetails to find each inserted attribute's ChangeInfo and, for an entityType of 2,
 * splitting its value object into one INSERT_ATTRIBUTE entry per key; a later IGNORE_ATTRIBUTE
 * entry reuses the attribute name and last key remembered from that split, so it must come after
 * the insert. modifyJsonBodySpl instead gives every INSERT_ATTRIBUTE entry a URI built from the
 * first IGNORE_ATTRIBUTE entry's URI, found by getIgnoreAttrUri.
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
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigCompareTest {

	@BeforeClass
	public static void setUp() {
	}
	
	@Before
	public void setUpPerMethod() throws Exception {
		
	}

	@Test
	public void testNothing() {
		Assert.assertTrue(true);
	}

	
	@After
	public void afterMethodCall() {
		
	}
	
	@AfterClass
	public static void cleanup() {
		
	}
	
	/**
	 * Returns a new array built in input order; entries passed through are the same objects as in
	 * jArr, and the newInsert branch removes that key from the input object itself. Each
	 * INSERT_ATTRIBUTE entry's last URI segment must name an entry in listChanges.
	 */
	public static JSONArray modifyJsonBodyWithEntityDef(JSONArray jArr, List<ChangeInfo> listChanges) throws JSONException {
		
		JSONArray jArrEdited = new JSONArray();
		String uri;
		String changeAttrName;
		// Carry state across iterations: prevChangeAttribute is the last value key split out,
		// parentPrevChangeAttr the name from the latest INSERT_ATTRIBUTE entry.
		String prevChangeAttribute = null;
		String parentPrevChangeAttr = null;
		
		for (int i=0; i<jArr.length(); i++) {
			JSONObject jobjEdited = new JSONObject();
			JSONObject jObj = jArr.getJSONObject(i);
			// Entries flagged newInsert go out as they are, minus the flag, and skip the type
			// checks even if their type is INSERT_ATTRIBUTE.
			if (jObj.has("newInsert") && jObj.getBoolean("newInsert")) {
				JSONObject jObjAddOnly = jObj;
				jObjAddOnly.remove("newInsert");
				jObj = jObjAddOnly;
				jobjEdited = jObj;
				
				jArrEdited.put(jobjEdited);
			}
			else if (jObj.has("type") && jObj.getString("type").equals("INSERT_ATTRIBUTE")) {
				uri = jObj.getString("uri");
				// The attribute name is the text after the last slash, e.g. a uri ending in
				// /attributes/Address gives Address; a uri with no slash gives the whole string.
				changeAttrName = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
				parentPrevChangeAttr = changeAttrName;
				ChangeInfo changeInfo = getChangeDetails(changeAttrName, listChanges);
				JSONObject jAttrConfig = changeInfo.entityDef;
				int entityType = jAttrConfig.getInt("entityType");
				
				// Only entityType 2 is split; entries of other types are copied through unchanged.
				if (entityType == 2) {
					JSONArray jArrValue = jObj.getJSONArray("newValue");
					String attrUri = changeInfo.updateUri.substring(changeInfo.updateUri.lastIndexOf("/") + 1, changeInfo.updateUri.length());
					
					for (int j=0; j<jArrValue.length(); j++) {
						JSONObject jobjVal = jArrValue.getJSONObject(j);
						JSONObject jObjAttrVal = jobjVal.getJSONObject("value");
						
						Iterator<?> itr = jObjAttrVal.keys();

						while (itr.hasNext()) {
							JSONObject jobjEditedNested = new JSONObject();
							jobjEditedNested.put("type", jObj.getString("type"));
							// Each key of the value object becomes its own entry whose uri is the
							// original uri, then the last segment of updateUri, then the key: for
							// uri .../Address, updateUri ending in /ab12 and key City, the result
							// is .../Address/ab12/City.
							String attrStr = (String) itr.next();
							
							String compareStr = "newValue.value." + attrStr.toString();
							JSONArray valArr = Compare.queryJSONObject(jObj, compareStr);
							jobjEditedNested.put("newValue", valArr);
							jobjEditedNested.put("uri", jObj.getString("uri") +"/"+ attrUri + "/" + attrStr);
							jArrEdited.put(jobjEditedNested);
							// Overwritten per key, so after the loop it holds the last key
							// iterated, which the IGNORE_ATTRIBUTE branch builds on.
							prevChangeAttribute = attrStr;
						}
						
					}
				}
				else {
					jobjEdited = jObj;					
					jArrEdited.put(jobjEdited);
				}
			}
			else if (jObj.has("type") && jObj.getString("type").equals("IGNORE_ATTRIBUTE")) {
				if (jObj.has("newValue"))
					jobjEdited.put("newValue", jObj.getJSONObject("newValue"));
				jobjEdited.put("type", jObj.getString("type"));
				
				// Looks up the attribute from the latest INSERT_ATTRIBUTE entry, not from this
				// entry's own uri; the new uri is this uri, then the remembered key, then the
				// segment getUpdateAttributeUri finds for that key in the change node.
				ChangeInfo changeInfo = getChangeDetails(parentPrevChangeAttr, listChanges);
				String updatedAttrUri = getUpdateAttributeUri(changeInfo.entityChangeNode, prevChangeAttribute);
				
				String updatedUri = jObj.getString("uri") + "/" + prevChangeAttribute + "/" + updatedAttrUri;
				jobjEdited.put("uri", updatedUri);
				
				jArrEdited.put(jobjEdited);
								
			}
			else {
				jobjEdited = jObj;
				jArrEdited.put(jobjEdited);
			}
		}

		return jArrEdited;
	}
	
	/**
	 * Same walk as modifyJsonBodyWithEntityDef without the newInsert check: a flagged entry is
	 * handled by its type and keeps its newInsert key.
	 */
	public static JSONArray modifyJsonBodyWithEntityDefOLD(JSONArray jArr, List<ChangeInfo> listChanges) throws JSONException {
		
		JSONArray jArrEdited = new JSONArray();
		String uri;
		String changeAttrName;
		String prevChangeAttribute = null;
		String parentPrevChangeAttr = null;
		
		for (int i=0; i<jArr.length(); i++) {
			JSONObject jobjEdited = new JSONObject();
			JSONObject jObj = jArr.getJSONObject(i);
			if (jObj.has("type") && jObj.getString("type").equals("INSERT_ATTRIBUTE")) {
				uri = jObj.getString("uri");
				changeAttrName = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
				parentPrevChangeAttr = changeAttrName;
				ChangeInfo changeInfo = getChangeDetails(changeAttrName, listChanges);
				JSONObject jAttrConfig = changeInfo.entityDef;
				int entityType = jAttrConfig.getInt("entityType");
				
				if (entityType == 2) {
					JSONArray jArrValue = jObj.getJSONArray("newValue");
					String attrUri = changeInfo.updateUri.substring(changeInfo.updateUri.lastIndexOf("/") + 1, changeInfo.updateUri.length());
					
					for (int j=0; j<jArrValue.length(); j++) {
						JSONObject jobjVal = jArrValue.getJSONObject(j);
						JSONObject jObjAttrVal = jobjVal.getJSONObject("value");
						
						Iterator<?> itr = jObjAttrVal.keys();

						while (itr.hasNext()) {
							JSONObject jobjEditedNested = new JSONObject();
							jobjEditedNested.put("type", jObj.getString("type"));
							String attrStr = (String) itr.next();
							
							String compareStr = "newValue.value." + attrStr.toString();
							JSONArray valArr = Compare.queryJSONObject(jObj, compareStr);
							jobjEditedNested.put("newValue", valArr);
							jobjEditedNested.put("uri", jObj.getString("uri") +"/"+ attrUri + "/" + attrStr);
							jArrEdited.put(jobjEditedNested);
							prevChangeAttribute = attrStr;
						}
						
					}
				}
				else {
					jobjEdited = jObj;					
					jArrEdited.put(jobjEdited);
				}
			}
			else if (jObj.has("type") && jObj.getString("type").equals("IGNORE_ATTRIBUTE")) {
				if (jObj.has("newValue"))
					jobjEdited.put("newValue", jObj.getJSONObject("newValue"));
				jobjEdited.put("type", jObj.getString("type"));
				
				ChangeInfo changeInfo = getChangeDetails(parentPrevChangeAttr, listChanges);
				String updatedAttrUri = getUpdateAttributeUri(changeInfo.entityChangeNode, prevChangeAttribute);
				
				String updatedUri = jObj.getString("uri") + "/" + prevChangeAttribute + "/" + updatedAttrUri;
				jobjEdited.put("uri", updatedUri);
				
				jArrEdited.put(jobjEdited);
								
			}
			else {
				jobjEdited = jObj;
				jArrEdited.put(jobjEdited);
			}
		}

		return jArrEdited;
	}
	
	/**
	 * Linear search returning the first ChangeInfo whose name equals attributeName, so duplicates
	 * resolve to the earliest; returns null when none match, including when attributeName is null.
	 */
	private static ChangeInfo getChangeDetails(String attributeName, List<ChangeInfo> lstChanges) {
		for (ChangeInfo change: lstChanges) {
			if (change.name.equals(attributeName)) {
				return change;
			}
		}
		return null;
	}
	
	/**
	 * Queries the node at value.<prevAttribute>, takes the first result, and returns the text
	 * after the last slash of its uri, or null when that result has no uri.
	 */
	private static String getUpdateAttributeUri(JSONObject jObjAttrNode, String prevAttribute) throws JSONException {
		String upAttrUri = null;
		
		JSONArray updAttrJson = Compare.queryJSONObject(jObjAttrNode, "value." + prevAttribute);
		
		JSONObject jObjUpdAttr = updAttrJson.optJSONObject(0);
		if (jObjUpdAttr.has("uri")) {
			String attrUri = jObjUpdAttr.getString("uri");
			upAttrUri = attrUri.substring(attrUri.lastIndexOf("/") + 1, attrUri.length());
		}
		
		return upAttrUri;
	}
	
	/**
	 * Rewrites each INSERT_ATTRIBUTE entry into a fresh entry with its type, a newValue and one
	 * shared uri; other entries pass through, so the output has as many entries as the input.
	 */
	public static JSONArray modifyJsonBodySpl(JSONArray jArr) throws JSONException {
		
		JSONArray jArrEdited = new JSONArray();
		// Set once, from the first key of the first INSERT_ATTRIBUTE entry, then reused for every
		// later INSERT_ATTRIBUTE entry in the array.
		String insertAttrUri = null;
		
		for (int i=0; i<jArr.length(); i++) {
			JSONObject jobjEdited = new JSONObject();
			JSONObject jObj = jArr.getJSONObject(i);
			if (jObj.has("type") && jObj.getString("type").equals("INSERT_ATTRIBUTE")) {
				
				jobjEdited.put("type", jObj.getString("type"));
				JSONArray jArrValue = jObj.getJSONArray("newValue");
				for (int j=0; j<jArrValue.length(); j++) {
					JSONObject jobjVal = jArrValue.getJSONObject(j);
					JSONObject jObjAttrVal = jobjVal.getJSONObject("value");
					
					Iterator itr = jObjAttrVal.keys();

					while (itr.hasNext()) {
						String attrStr = (String) itr.next();
						if (insertAttrUri == null)
							insertAttrUri = getIgnoreAttrUri(jArr) + "/" + attrStr;
						String compareStr = "newValue.value." + attrStr.toString();
						JSONArray valArr = Compare.queryJSONObject(jObj, compareStr);
						// Replaced on each key, so the entry keeps the values queried for the last
						// key of the last element.
						jobjEdited.put("newValue", valArr);
					}
					
				}
				jobjEdited.put("uri", insertAttrUri);
			}
			else {
				jobjEdited = jObj;
			}

			jArrEdited.put(jobjEdited);
		}

		return jArrEdited;
	}
	
	/**
	 * Returns the uri of the first IGNORE_ATTRIBUTE entry, or null if the array has none.
	 */
	public static String getIgnoreAttrUri(JSONArray dcrJsonArr) throws JSONException {
		for (int i=0; i<dcrJsonArr.length(); i++) {
			JSONObject jObj = dcrJsonArr.getJSONObject(i);
			if (jObj.has("type") && jObj.getString("type").equals("IGNORE_ATTRIBUTE")) {
				return jObj.getString("uri");
			}
		}
		return null;
	}
	
}
