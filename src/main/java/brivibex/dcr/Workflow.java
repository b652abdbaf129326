/*
 * Wraps one tenant connection to inspect DCRs and drive their workflow tasks. The largest path,
 * getAllEntityAdditionalInfoInDcr1, reads a DCR and rebuilds its changes as entity-shaped JSON
 * through CopyDCRchangesAsEntity and two maps of touched entities. It then walks reference links
 * up to the main entity and, for an existing entity, flags preview values with "dcr" through the
 * Mark methods before adding default additional info. Other methods test task routing rules
 * against DCR content, page through workflow task queues in fixed-size blocks (optionally
 * reassigning tasks), and forward actions on tasks. All remote calls go through RestServices with
 * the connection and URLs stored by the constructor, and many methods report errors by appending
 * to a caller-supplied StringBuilder instead of throwing.
 */
package brivibex.dcr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.config.Compare;
import brivibex.config.Logger;
import brivibex.util.HelperEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state beyond the connection, the URLs and the task block size.
 */
public class Workflow 
{
	private ReltioConnect connRel;
	
	private String strTenantUrl;
	private String tenantId;
	private String workflowURL;
	private String environmentURL;
	
	/**
	 * Number of tasks requested per page by the getTasks methods; SetDefaultBlockSizeGetTasks
	 * replaces it for later calls.
	 */
	private int defaultBlockSizeGetTasks = 1000; 
	
	public Workflow(ReltioConnect connRel, String strTenantUrl, String workflowURL, String environmentURL )
	{
		this.connRel = connRel;
		this.strTenantUrl = strTenantUrl;
		this.workflowURL = workflowURL;
		this.environmentURL = environmentURL;
		
	    // tenantId is the text after the last slash of the tenant URL, e.g. "a/b/T1" gives "T1";
	    // workflow calls use this id while entity and DCR calls use the full URL.
	    int lastIndex = strTenantUrl.lastIndexOf("/");
	    this.tenantId = strTenantUrl.substring(lastIndex + 1);
	}
	
	/**
	 * Decides whether a task's DCR passes every routing test, where each test names a field of the
	 * DCR additional info ("ExtraInfoFieldName") and a value it must equal, ignoring case. The
	 * result starts true only for a non-empty test list, and any missing info, missing field or
	 * differing value turns it false, so an empty list yields false. For tests
	 * [{ExtraInfoFieldName:"Country",matchValue:"us"}] and info {"Country":"US"} the answer is
	 * true.
	 */
	public boolean isMoveToExternalStep2( JSONObject taskJson, JSONArray toExternalWfStepTests ) throws Exception, JSONException
	{
		ArrayList<String> entities = new ArrayList<String>();
		String dcr = null;
		
		JSONArray objectURIs = taskJson.getJSONArray("objectURIs");
		Logger.info("objectURIs:");
		// Sorts the task's object URIs: each one starting with "entities" is kept as an entity,
		// and any other is taken as the DCR, the last such URI winning.
		for( int j=0; j< objectURIs.length(); j++ )
		{
			String uri = objectURIs.getString(j);
			Logger.info("\t" + uri );
			if( uri.startsWith("entities") )
			{
				entities.add( uri );
			} else {
				dcr = uri;
			}
		}

		// A task without an entity URI or without a DCR URI is rejected with an exception before
		// any remote call is made.
		if( entities.isEmpty() || dcr==null )
			throw new Exception(  "Error:  ObjectURIs invalid" );

		StringBuilder sbError = new StringBuilder();

		String entityId = entities.get(0);
		// The DCR id is the second slash-separated part of its URI, e.g. "changeRequests/C9" gives
		// "C9".
		String dcrId = dcr.split("/")[1];

		RequestLog log = new RequestLog();
		
		// A null result is handled in the loop below as a failed test for every entry.
		JSONObject addlInfo = RestServices.dcrGetAdditionalInfo( connRel, strTenantUrl, dcrId, log, sbError );
		
		boolean toExternalStep = toExternalWfStepTests.length() != 0;

// Every test is evaluated even after one fails, so each mismatch gets logged.
for( int j=0; j< toExternalWfStepTests.length(); j++ )
{
JSONObject test = toExternalWfStepTests.getJSONObject(j);
String nodeValueField = test.getString("ExtraInfoFieldName");
String matchValue = test.getString("matchValue");

if( addlInfo == null || !addlInfo.has(nodeValueField))
{
	Logger.debug( "Additional Info Field Not Found:  " + nodeValueField );
	toExternalStep = false;
} else {
	String value = addlInfo.getString(nodeValueField);
	if( !value.toUpperCase().equals(matchValue.toUpperCase()))
	{
		Logger.debug( "NOT EQUAL:  " + value + " AND " + matchValue );
		toExternalStep = false;
	} 
}
}

return toExternalStep;
	}
	
	
	/**
	 * Decides whether a task's DCR passes every routing test against the entity as shown in the
	 * DCR, read by getEntityInDcr. Each test gives a nodePath queried with
	 * Compare.queryJSONObject, a nodeValueField read from the first node found, and a matchValue
	 * that may list alternatives separated by "|". A test passes when any alternative equals the
	 * field value ignoring case; a missing node fails it, while a missing field is read as an
	 * empty value. All tests must pass, and an empty list gives false.
	 */
	public boolean isMoveToExternalStep( JSONObject taskJson, JSONArray toExternalWfStepTests ) throws Exception, JSONException
	{
		ArrayList<String> entities = new ArrayList<String>();
		String dcr = null;
		
		JSONArray objectURIs = taskJson.getJSONArray("objectURIs");
		Logger.info("objectURIs:");
		for( int j=0; j< objectURIs.length(); j++ )
		{
			String uri = objectURIs.getString(j);
			Logger.info("\t" + uri );
			if( uri.startsWith("entities") )
			{
				entities.add( uri );
			} else {
				dcr = uri;
			}
		}

		if( entities.isEmpty() || dcr==null )
			throw new Exception(  "Error:  ObjectURIs invalid" );

		StringBuilder sbError = new StringBuilder();

		// Only the first entity URI of the task is tested; any further entities are ignored.
		String entityId = entities.get(0);
		String dcrId = dcr.split("/")[1];

		JSONObject entityJson = getEntityInDcr( entityId, dcrId, sbError );

Logger.info( "\tEntity JSON:" + entityJson.toString() );
		
		boolean toExternalStep = toExternalWfStepTests.length() != 0;

for( int j=0; j< toExternalWfStepTests.length(); j++ )
{
	JSONObject test = toExternalWfStepTests.getJSONObject(j);
	String nodePath = test.getString("nodePath");
	String nodeValueField = test.getString("nodeValueField");

	JSONArray nodeArr = Compare.queryJSONObject( entityJson, nodePath );
	if( nodeArr != null )
	{
		// Only the first node of a multi-node match is tested.
		JSONObject node = nodeArr.getJSONObject(0);
		String value = node.has( nodeValueField ) ?
				node.getString(nodeValueField) : "";

		String matchValuesRaw  = test.getString("matchValue");
		// Example: matchValue "US|CA" against the value "ca" compares "CA" with "US", then with
		// "CA", and the second comparison sets matchFound.
		String[] arrMatchValue = matchValuesRaw.split("\\|");
		boolean matchFound = false;
		for (String matchValue : arrMatchValue) 
		{
			if( !value.toUpperCase().equals(matchValue.toUpperCase()))
			{
				Logger.debug( "\tNOT EQUAL:  " + value + " AND " + matchValue );
			} else {
				Logger.debug( "\tEQUAL:  " + value + " AND " + matchValue );
				matchFound = true;
			}
		}
		
		if( !matchFound )
			toExternalStep = false;
		
	} else {
		Logger.debug( "\tNode not found:  " + nodePath );
		toExternalStep = false;
	}
}

return toExternalStep;
	}

	/** Get an entity from a DCR - will be a preview if one exists.  Otherwise return the 
	 * new value of the first change of the entity in the DCR */
	public JSONObject getEntityInDcr( String entityId, String dcrId, StringBuilder sbError  ) throws Exception
	{
		JSONObject entityJson = null;
		// Each source gets its own error buffer so both messages can be handed back in order,
		// preview error first.
		StringBuilder sbError1 = new StringBuilder();
		StringBuilder sbError2 = new StringBuilder();

		String entity = RestServices.getEntityWithChangeRequests( connRel, strTenantUrl, entityId, dcrId, sbError1 );
		if( entity != null )
		{
			entityJson = new JSONObject( entity );
		} else {
	
			RequestLog log = new RequestLog();

			entity = RestServices.dcrGetEntity( connRel, strTenantUrl, dcrId, entityId, log, sbError2 );

			JSONArray dcrEntityArr = new JSONArray(entity);

			JSONObject dcrJson = dcrEntityArr.getJSONObject(0);

			entityJson = dcrJson.getJSONObject("newValue");
		}
		
		// A null sbError drops the errors of both calls.
		if( sbError != null )
			sbError.append( sbError1 ).append( sbError2 );

		return entityJson;
	}

	/** Get an entity from a DCR together with the DCR additional info.  Without additional info
	 * the preview entity is returned with default additional info */
	public JSONArray getEntityAdditionalInfoInDcr( String entityId, String dcrId, StringBuilder sbError  ) throws Exception
	{
		JSONObject entityJson = null;
		// Result layout: index 0 is the entity and index 1 the additional info; the array stays
		// empty when the DCR has no additional info and no preview could be read.
		JSONArray entityAddInfo = new JSONArray();
		StringBuilder sbError1 = new StringBuilder();
		StringBuilder sbError2 = new StringBuilder();
		JSONObject dcrAdditionalInfo = null;
		RequestLog log = new RequestLog();
		String entity = RestServices.getEntityWithChangeRequests( connRel, strTenantUrl, entityId, dcrId, sbError1 );
			// Both remote reads always run, even when the preview alone decides the branch below.
			dcrAdditionalInfo = RestServices.dcrGetAdditionalInfo( connRel, strTenantUrl, dcrId, log, sbError2 );
	
		if (dcrAdditionalInfo == null && (entity != null && !entity.isEmpty())) {
			System.out.println("------IN New AddInfo--------");
			JSONObject additionalInfo = new JSONObject();
			
			
			additionalInfo.put("RequestClientID", dcrId);
			// RequestDate uses the local clock formatted as yyyy-MM-dd HH:mm:ss with the space
			// swapped for "T", carrying no zone.
			additionalInfo.put("RequestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()).replace(" ", "T"));
			additionalInfo.put("User", "SUGGESTION");
			entityJson = new JSONObject( entity );
			
			
			entityAddInfo.put(entityJson);
			entityAddInfo.put(additionalInfo);
			
		 }
		else if (dcrAdditionalInfo != null) {
				// When additional info exists, the entity is taken from the newValue of the DCR's
				// first change rather than from the preview, so it holds only what the DCR
				// carries.
				entity = RestServices.dcrGetEntity( connRel, strTenantUrl, dcrId, entityId, log, sbError2 );

				JSONArray dcrEntityArr = new JSONArray(entity);

				JSONObject dcrJson = dcrEntityArr.getJSONObject(0);

				entityJson = dcrJson.getJSONObject("newValue");
				entityAddInfo.put(entityJson);
				entityAddInfo.put(dcrAdditionalInfo);
		
		}
		
		
		if( sbError != null )
			sbError.append( sbError1 ).append( sbError2 );
	
		return entityAddInfo;
	}

	/**
	 * Merges source into target and returns target: keys absent from target are added, nested
	 * objects present on both sides are merged recursively, and any other value, arrays included,
	 * replaces target's. Example: source {a:{x:1},b:[2]} into target {a:{y:0},b:[1]} gives
	 * {a:{y:0,x:1},b:[2]}. A source object under a key that holds a non-object in target makes
	 * getJSONObject throw JSONException.
	 */
	public static JSONObject deepMerge(JSONObject source, JSONObject target) throws JSONException {
	    for (String key: JSONObject.getNames(source)) {
	            Object value = source.get(key);
	            if (!target.has(key)) {
	                // new value for "key":
	                target.put(key, value);
	            } else {
	                // existing value for "key" - recursively deep merge:
	                if (value instanceof JSONObject) {
	                    JSONObject valueJson = (JSONObject)value;
	                    deepMerge(valueJson, target.getJSONObject(key));
	                } else {
	                    target.put(key, value);
	                }
	            }
	    }
	    return target;
	}
		

	
	/**
	 * Finds which entity in the map refers to strEntityUri; the map goes from entity URI to that
	 * entity's attributes object. An entity counts as the parent when the first value of some
	 * attribute has refEntity.objectURI equal to the URI, and the first such key found is
	 * returned, or null when none. Every attribute value must be a JSON array, since getJSONArray
	 * throws on anything else.
	 */
	private String getParentEntity(String strEntityUri, Map mapEntities)
			throws Exception {
		
		for (Object key : mapEntities.keySet()) {
			JSONObject jObjEnt = (JSONObject) mapEntities.get(key);
			Iterator<?> keysAttrib = jObjEnt.keys();
			while (keysAttrib.hasNext()) {
				String keyAttr = (String) keysAttrib.next();
				JSONArray jArrAttr = jObjEnt.getJSONArray(keyAttr);
				if (jArrAttr.length() > 0) {
					JSONObject objAttr = jArrAttr.getJSONObject(0);
					if (objAttr.has("refEntity")) {
						JSONObject jObjAttrRefEnt = objAttr
								.getJSONObject("refEntity");
						if (jObjAttrRefEnt.has("objectURI")) {
							String strObjectUri = jObjAttrRefEnt
									.getString("objectURI");
							if (strObjectUri.equals(strEntityUri)) {
								return key.toString();
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Classifies an attribute by its first value only: it is a reference when that value has
	 * refEntity or refRelation. An empty array, a non-object first element or any other exception
	 * gives false.
	 */
	public Boolean IsEntityAttributeAReference(JSONArray jArrAttr) {
		Boolean bIsEntityAttributeAReference = false;
		try {
			if (jArrAttr.length() > 0) {
				JSONObject objAttr = jArrAttr.getJSONObject(0);
				if (objAttr.has("refEntity") || objAttr.has("refRelation")) {
					bIsEntityAttributeAReference = true;
				}
			}
		} catch (Exception exc) {
		}
		return bIsEntityAttributeAReference;
	}

	/**
	 * For reference attribute sKeyAttrNm, matches each DCR value in jObjAttribDCR against the
	 * entity values in jArrAttr and flags each matched entity value with "dcr": true. Matching is
	 * tried by start-object crosswalk, then by URI against the DCR refEntity or refRelation URI.
	 * With bAddIfMissing set, an unmatched DCR value that is not a DELETE_ATTRIBUTE is flagged
	 * itself, passed to markAllAttributeAsRequired and appended to jArrAttr. Any exception is
	 * rethrown with a fixed message prefix.
	 */
	private void MarkAndAddRefEntityFromVR(Boolean bAddIfMissing,
			String sKeyAttrNm, JSONObject jObjAttribDCR, JSONArray jArrAttr)
			throws Exception {
		try {
			if (jObjAttribDCR.has(sKeyAttrNm)) {
				JSONArray jArrDcrAddr = jObjAttribDCR.getJSONArray(sKeyAttrNm);
				for (int k = 0; k < jArrDcrAddr.length(); k++) {
					boolean bFound = false;
					JSONObject objDcrAddr = jArrDcrAddr.getJSONObject(k);
					for (int n = 0; n < jArrAttr.length(); n++) {
						JSONObject objAttr = jArrAttr.getJSONObject(n);
						// DCR values that carry an oldValue skip both this crosswalk path and the
						// URI path below.
						if (objAttr.has("startObjectCrosswalks")
								&& objDcrAddr.has("crosswalk")
								&& !objDcrAddr.has("oldValue")) {
							JSONArray objArrAddrXwalk = objAttr
									.getJSONArray("startObjectCrosswalks");
							JSONObject objDcrAddrXwalk = objDcrAddr
									.getJSONObject("crosswalk");
							if (objDcrAddrXwalk.has("type")
									&& objDcrAddrXwalk.has("value")) {
								String strDcrXWalkType = objDcrAddrXwalk
										.getString("type");
								String strDcrXWalkValue = objDcrAddrXwalk
										.getString("value");
								for (int nXwalk = 0; nXwalk < objArrAddrXwalk
										.length(); nXwalk++) {
									JSONObject objAddrXwalk = objArrAddrXwalk
											.getJSONObject(nXwalk);
									if (objAddrXwalk.has("type")
											&& objAddrXwalk.has("value")) {
										if (strDcrXWalkType
												.equals(objAddrXwalk
														.getString("type"))
												&& strDcrXWalkValue
														.equals(objAddrXwalk
																.getString("value"))) {
											// Entity values whose "value" object is missing or
											// empty cannot match by crosswalk.
											if (objAttr.has("value")
													&& objAttr.getJSONObject(
															"value").length() != 0) {
												// Counts the entity values having a start crosswalk
												// with this value and type. Exactly one means the
												// crosswalk alone identifies the match; e.g. two
												// entity values with the same crosswalk give
												// nMatches 2 and force the refRelation check below.
												int nMatches = 0;
												for (int i = 0; i < jArrAttr
														.length(); i++) {
													JSONArray typeXwalkEntity = Compare
															.queryJSONObject(
																	jArrAttr
																			.getJSONObject(i),
																	"startObjectCrosswalks|value="
																			+ strDcrXWalkValue
																			+ ".type");

													if ((typeXwalkEntity != null)
															&& typeXwalkEntity
																	.length() > 0
															&& strDcrXWalkType
																	.equals(typeXwalkEntity
																			.getString(0))) {
														nMatches++;
													}
												}
												if (nMatches == 1)
													bFound = true;
												else {
													// Ambiguous crosswalks are settled by comparing the
													// first refRelation crosswalk of the DCR value, by
													// value and type, against each refRelation crosswalk
													// of the entity value.
													JSONArray valueRefRelEntity = Compare
															.queryJSONObject(
																	objAttr,
																	"refRelation.crosswalks|*.value");
													JSONArray typeRefRelEntity = Compare
															.queryJSONObject(
																	objAttr,
																	"refRelation.crosswalks|*.type");
													JSONArray valueRefRelDCR = Compare
															.queryJSONObject(
																	objDcrAddr,
																	"refRelation.crosswalks|0.value");
													JSONArray typeRefRelDCR = Compare
															.queryJSONObject(
																	objDcrAddr,
																	"refRelation.crosswalks|0.type");
													if ((valueRefRelEntity != null)
															&& (typeRefRelEntity != null)
															&& (valueRefRelDCR != null)
															&& (typeRefRelDCR != null)) {
														for (int j = 0; j < valueRefRelEntity
																.length(); j++) {
															if (valueRefRelEntity
																	.getString(
																			j)
																	.toString()
																	.equals(valueRefRelDCR
																			.optString(0))
																	&& typeRefRelEntity
																			.getString(
																					j)
																			.toString()
																			.equals(typeRefRelDCR
																					.optString(0))) {
																bFound = true;
															}
														}
													}
												}
												// On a match, keys of the DCR value's "value" object
												// that the entity value lacks are filled in without
												// overwriting, and the crosswalk loop stops.
												if (bFound) {
													objAttr.put("dcr", true);
													copyAttributes(objDcrAddr,
															objAttr.getJSONObject("value"),
															"value", false);
													break;
												}
											}
										}
									}
								}
							}
						}
						// URI path, tried only when the crosswalk path found nothing: an entity
						// value URI that extends the DCR refEntity URI plus a slash, e.g.
						// "entities/E/x" under "entities/E", matches, as does an entity refEntity
						// URI equal to it.
						if (!bFound && objAttr.has("uri")
								&& !objDcrAddr.has("oldValue")) {
							String strUri = objAttr.getString("uri");
							String strDcrLocEntityUri = null;
							if (objDcrAddr.has("refEntity")) {
								JSONObject objDcrAddrRefEntity = objDcrAddr
										.getJSONObject("refEntity");
								if (objDcrAddrRefEntity.has("objectURI")) {
									strDcrLocEntityUri = objDcrAddrRefEntity
											.getString("objectURI");
									if (strUri.startsWith(strDcrLocEntityUri
											+ "/")) {
										bFound = true;
										objAttr.put("dcr", true);
									} else if (objAttr.has("refEntity")
											&& objAttr.getJSONObject("refEntity")
													.has("objectURI")
											&& objAttr
													.getJSONObject("refEntity")
													.getString("objectURI")
													.equals(strDcrLocEntityUri)) {
										bFound = true;
										objAttr.put("dcr", true);
										if (objDcrAddr.has("value")
												&& objAttr.has("value")) {
											JSONObject objDcrRefEntity = objDcrAddr
													.getJSONObject("value");
											JSONObject objChangedEntity = objAttr
													.getJSONObject("value");

											// copy DCR attributes missing in the entity value
											Iterator<?> keysAttribDcr = objDcrRefEntity
													.keys();
											while (keysAttribDcr.hasNext()) {
												String sKeyAttrNmDcr = (String) keysAttribDcr
														.next();
												if (!objChangedEntity
														.has(sKeyAttrNmDcr))
													objChangedEntity
															.put(sKeyAttrNmDcr,
																	objDcrRefEntity
																			.get(sKeyAttrNmDcr));
											}
										}
									}
								}
							} else if (!bFound
									&& objDcrAddr.has("refRelation")
									&& objAttr.has("refRelation")) {
								// Without a DCR refEntity, a refRelation objectURI shared by both
								// values is the match.
								JSONObject objDcrAddrRefEntity = objDcrAddr
										.getJSONObject("refRelation");
								JSONObject objAddrRefEntity = objAttr
										.getJSONObject("refRelation");
								if (objDcrAddrRefEntity.has("objectURI")
										&& objAddrRefEntity.has("objectURI")) {
									strDcrLocEntityUri = objDcrAddrRefEntity
											.getString("objectURI");
									String strLocEntityUri = objAddrRefEntity
											.getString("objectURI");
									if (strDcrLocEntityUri
											.equals(strLocEntityUri)) {
										objAttr.put("dcr", true);
										bFound = true;
									}
								}
							}
						}
					}

					// Checked once per DCR value after all entity values were tried;
					// DELETE_ATTRIBUTE values are never appended.
					if (bAddIfMissing && !bFound) {
						String strAttrActionType = null;
						if (objDcrAddr.has("type"))
							strAttrActionType = objDcrAddr.getString("type");
						if (strAttrActionType == null
								|| !strAttrActionType
										.equals("DELETE_ATTRIBUTE")) {
							objDcrAddr.put("dcr", true);
							markAllAttributeAsRequired(objDcrAddr);
							jArrAttr.put(objDcrAddr);
						}
					}
				}

			}
		} catch (Exception exc) {
			throw new Exception("Error marking DCR in existing entity.  Exception: "
					+ exc.toString());
		}
	}

	/**
	 * Flags with "dcr": true every value of jArrAttr whose refEntity.objectURI equals strEntityID;
	 * a null or empty id flags nothing, and any exception is rethrown with a message prefix.
	 */
	private void MarkRefEntityIfIDMatchesVRids(JSONArray jArrAttr,
			String strEntityID) throws Exception {
		try {
			for (int n = 0; n < jArrAttr.length(); n++) {
				JSONObject objAttr = jArrAttr.getJSONObject(n);
				if (strEntityID != null && strEntityID.length() > 0
						&& objAttr.has("refEntity")
						&& objAttr.getJSONObject("refEntity").has("objectURI")
						&& objAttr.getJSONObject("refEntity")
								.getString("objectURI").equals(strEntityID)) {
					objAttr.put("dcr", true);
				}
			}
		} catch (Exception exc) {
			throw new Exception("Error setting dcr reference attribute. "
					+ exc.toString());
		}
	}

	/**
	 * Flags scalar entity values of attribute sKeyAttrNm that the DCR values in jObjAttribDCR
	 * touch. Each entity value is checked against each DCR value twice, once by URI and once by
	 * value, and either check alone can set "dcr": true. Nothing happens when jObjAttribDCR lacks
	 * the attribute.
	 */
	public void MarkNonRefAttributesFromVR(String sKeyAttrNm,
			JSONObject jObjAttribDCR, JSONArray jArrAttr) throws Exception {
		// ADDITIONALY FLAG SCALAR VALUE IF IT CONTAINS
		// POSSIBLE UPDATES FROM EXT_VAL
		for (int n = 0; n < jArrAttr.length(); n++) {
			JSONObject jObjAttr = jArrAttr.getJSONObject(n);
			if (jObjAttribDCR.has(sKeyAttrNm)) {
				JSONArray jArrDcrAttr = jObjAttribDCR
						.getJSONArray(sKeyAttrNm);
				for (int k = 0; k < jArrDcrAttr.length(); k++) {
					JSONObject jObjAttrDcr = jArrDcrAttr.getJSONObject(k);
					if (jObjAttrDcr.has("uri") && jObjAttr.has("uri")) {
						String strDcrUri = jObjAttrDcr.getString("uri");
						String strEntityUri = jObjAttr.getString("uri");
						// URI match: equal URIs, or a DCR URI containing the entity URI when the
						// entity URI has more than three slashes; e.g.
						// "entities/E/attributes/Name/v1" has four and qualifies, while
						// "entities/E/attributes" has two and needs an exact match.
						if (strDcrUri.equals(strEntityUri)
								|| (strDcrUri.contains(strEntityUri)
										&& strEntityUri
												.chars()
												.filter(ch -> ch == '/')
												.count() > 3)) {
							boolean bIsDcrValue = true;
							if (jObjAttrDcr.has("value")
									&& jObjAttrDcr.has("oldValue")
									&& jObjAttr.has("value")) {
								Object objOldValDcr = jObjAttrDcr
										.get("oldValue");
								Object objNewValDcr = jObjAttrDcr.get("value");
								Object objValEntityPreview = jObjAttr
										.get("value");
								// A string change the preview does not show is left out here: with
								// oldValue "A", value "B" and preview value "A", this check leaves
								// the entity value unflagged.
								if (objNewValDcr instanceof String
										&& objOldValDcr instanceof String
										&& objValEntityPreview instanceof String
										&& !objNewValDcr.equals(objOldValDcr)
										&& objOldValDcr
												.equals(objValEntityPreview)) {
									bIsDcrValue = false;
								}
							}
							if (bIsDcrValue) {
								jObjAttr.put("dcr", true);
							}
						}
					}
					// Value match: lookupCode is compared when both sides have one, otherwise
					// value; two strings must be equal, while other values go through
					// CompareReltioAttrValues.
					if (jObjAttrDcr.has("value") && jObjAttr.has("value")) {
						Object objValDcr = null;
						Object objValEntityPreview = null;
						if (jObjAttrDcr.has("lookupCode")
								&& jObjAttr.has("lookupCode")) {
							objValDcr = jObjAttrDcr.get("lookupCode");
							objValEntityPreview = jObjAttr.get("lookupCode");
						} else {
							objValDcr = jObjAttrDcr.get("value");
							objValEntityPreview = jObjAttr.get("value");
						}
						if (objValDcr instanceof String
								&& objValEntityPreview instanceof String) {
							if (objValDcr.equals(objValEntityPreview)) {
								jObjAttr.put("dcr", true);
								if (!((String) objValDcr)
										.equals((String) objValEntityPreview)) {
									jObjAttr = jObjAttrDcr;
								}
							}
						} else {
							if (CompareReltioAttrValues(objValDcr,
									objValEntityPreview)) {
								jObjAttr.put("dcr", true);
							}
						}
					}
				}
			}
		}

	}

	/*
	 * Compare reltio attributes based on default compare - dates are in
	 * context, otherwise need specific comparison functions
	 */

	private Boolean CompareReltioAttrValues(Object obj1, Object obj2) {
		// Strings compare by equality. For objects, every key of obj2 must exist in obj1, and
		// every key of obj1 must hold an array whose each element has a "value" equal, recursively
		// and preferring lookupCode, to that of some element under the same key in obj2. Example:
		// {City:[{value:"X"}]} against {City:[{value:"Y"},{value:"X"}]} gives true, and two empty
		// objects give true. Mixed types, a non-array key in obj1 or any exception give false.
		try {
			if (obj1 instanceof String && obj2 instanceof String) {
				if (((String) obj1).equals((String) obj2))
					return true;
				else
					return false;
			} else if (obj1 instanceof JSONObject && obj2 instanceof JSONObject) {
				JSONObject jObj1 = (JSONObject) obj1;
				JSONObject jObj2 = (JSONObject) obj2;
				Iterator<?> keys1 = jObj1.keys();
				Iterator<?> keys2 = jObj2.keys();
				// every attribute of object 2 must exist in object 1
				while (keys2.hasNext()) {
					String strKeyNm2 = (String) keys2.next();
					if (jObj1.has(strKeyNm2) == false)
						return false;
				}
				// compare values of object 1 against object 2
				while (keys1.hasNext()) {
					String strKeyNm1 = (String) keys1.next();
					if (jObj1.get(strKeyNm1) instanceof JSONArray) {
						JSONArray jArrObj1 = jObj1.getJSONArray(strKeyNm1);
						for (int n = 0; n < jArrObj1.length(); n++) {
							if (jArrObj1.getJSONObject(n).has("value")) {
								if (jObj2.has(strKeyNm1)) {
									JSONArray jArrObj2 = jObj2
											.getJSONArray(strKeyNm1);
									Boolean bFoundMatch = false;
									for (int k = 0; k < jArrObj2.length(); k++) {
										Object objValue1 = null;
										Object objValue2 = null;
										if (jArrObj1.getJSONObject(n).has(
												"lookupCode")) {
											objValue1 = jArrObj1
													.getJSONObject(n).get(
															"lookupCode");
										} else {
											objValue1 = jArrObj1
													.getJSONObject(n).get(
															"value");
										}
										if (jArrObj2.getJSONObject(k).has(
												"value")) {
											if (jArrObj2.getJSONObject(k).has(
													"lookupCode")) {
												objValue2 = jArrObj2
														.getJSONObject(k).get(
																"lookupCode");
											} else {
												objValue2 = jArrObj2
														.getJSONObject(k).get(
																"value");
											}
											if (CompareReltioAttrValues(
													objValue1, objValue2)) {
												bFoundMatch = true;
											}
										}
									}
									if (bFoundMatch == false)
										return false;
								} else {
									return false;
								}
							} else {
								return false;
							}
						}
					} else {
						return false;
					}
				}
			} else
				return false;
		} catch (Exception exc) {
			return false;
		}
		return true;
	}

	/*
	 * Look up referenced entity attributes - expect caller to copy value to
	 * referenced relation entity attributes
	 */
	private boolean GetRefAttributeValues(JSONObject jObjNewValue,
			JSONObject jObjRefEntityVal, Map mapAllEntites) throws JSONException {
		// When the value's refEntity.objectURI is a key of mapAllEntites, every key of that
		// entity's attributes is put into jObjRefEntityVal, replacing same-named keys, and true is
		// returned; a missing objectURI or unknown URI gives false.
		boolean bFound = false;

		if (jObjNewValue.has("refEntity")
				&& jObjNewValue.getJSONObject("refEntity")
						.has("objectURI")) {
			String strRefObjectUri = jObjNewValue.getJSONObject(
					"refEntity").getString("objectURI");
			for (Object key : mapAllEntites.keySet()) {
				if (strRefObjectUri.equals(key)) {
					JSONObject jObjEntLoc = (JSONObject) mapAllEntites
							.get(key);
					Iterator<?> keysAttrib = jObjEntLoc.keys();
					bFound = true;
					while (keysAttrib.hasNext()) {
						String keyAttr = (String) keysAttrib.next();
						jObjRefEntityVal.put(keyAttr,
								jObjEntLoc.get(keyAttr));
					}
					break;
				}
			}

			return bFound;
		}
		return bFound;
	}

	/*
	 * Copy DCR changes - DO NOT COPY DELETE ATTRIBUTES
	 */
		
	public void CopyDCRchangesAsEntity(String strEntityUri, JSONArray jArrEntityChanges,
			JSONObject jObjCopyChanges, Map mapAllEntites)
			throws JSONException {
		// CONVERT REF ATTRIBUTES TO RefRelation
		for (int n = 0; n < jArrEntityChanges.length(); n++) {
			// Each INSERT_ATTRIBUTE or UPDATE_ATTRIBUTE change becomes one attribute value
			// appended under its attribute name; every other change type is passed over. Reference
			// values are filled from mapAllEntites through GetRefAttributeValues.
			JSONObject jObjEntityAttr = jArrEntityChanges.getJSONObject(n);
			if (jObjEntityAttr.getString("type").equals("INSERT_ATTRIBUTE")
					|| jObjEntityAttr.getString("type").equals(
							"UPDATE_ATTRIBUTE")) {
				String strAttrName = jObjEntityAttr
						.getString("attributePath");
				JSONObject jObjAttr = new JSONObject();
				// A path with a slash names a specific value: "Address/v1" gives the URI
				// strEntityUri + "/attributes/Address/v1" and the attribute name "Address".
				if (strAttrName.contains("/")) {
					jObjAttr.put("uri", strEntityUri + "/attributes/"
							+ strAttrName);
					strAttrName = strAttrName.substring(0, strAttrName
							.indexOf('/'));
				}
				if (jObjEntityAttr.has("newValue")) {
					JSONObject jObjNewValue = jObjEntityAttr
							.getJSONObject("newValue");
					jObjAttr.put("value", jObjNewValue.get("value"));
					if (jObjNewValue.has("lookupCode")) {
						jObjAttr.put("lookupCode", jObjNewValue
								.get("lookupCode"));
					}
					if (jObjNewValue.has("lookupRawValue")) {
						jObjAttr.put("lookupRawValue", jObjNewValue
								.get("lookupRawValue"));
					}
					if (jObjNewValue.get("value").getClass().getName().equals(
							"org.json.JSONObject")) {
						// ITS A REF, LOOKUP ENTIRE REF AND COPY.
						JSONObject jObjRefEntityVal = jObjAttr
								.getJSONObject("value");
						GetRefAttributeValues(jObjNewValue, jObjRefEntityVal,
								mapAllEntites);
					}
				}

				// oldValue goes through the same steps as newValue, so an updated reference keeps
				// both versions filled from the map.
				if (jObjEntityAttr.has("oldValue")) {
					JSONObject jObjOldValue = jObjEntityAttr
							.getJSONObject("oldValue");
					jObjAttr.put("oldValue", jObjOldValue.get("value"));
					if (jObjOldValue.get("value").getClass().getName().equals(
							"org.json.JSONObject")) {
						// ITS A REF, LOOKUP ENTIRE REF AND COPY.
						JSONObject jObjRefEntityVal = jObjAttr
								.getJSONObject("oldValue");
						GetRefAttributeValues(jObjOldValue, jObjRefEntityVal,
								mapAllEntites);
					}
				}

				// jObjCopyChanges2 used in copying multiple relations
				JSONObject jObjCopyChanges2 = jObjCopyChanges;
				// jObjCopyRef used in copying multiple relations
				JSONObject jObjCopyRef = jObjAttr;

				// By default the value goes straight into jObjCopyChanges and reference fields
				// land on the value itself. A change to a sub-attribute of a reference
				// (refAttributeType containing "/attributes/") is redirected: the reference name
				// is taken from after the first "/attributes/" up to the next slash, e.g.
				// "configuration/entityTypes/HCP/attributes/Address/attributes/City" gives
				// "Address". A slash must follow that name, or substring throws.
				if (jObjEntityAttr.has("refAttributeType")) {
					String strRefAttributeType = jObjEntityAttr
							.getString("refAttributeType");
					if (strRefAttributeType.contains("/attributes/")) {
						Integer nIdxRefEntityStart = strRefAttributeType
								.indexOf("/attributes/")
								+ "/attributes/".length();
						Integer nIdxRefEntityEnd = strRefAttributeType
								.indexOf("/", nIdxRefEntityStart);
						String strRefEntityName = strRefAttributeType
								.substring(nIdxRefEntityStart, nIdxRefEntityEnd);
						// An existing reference value is reused when it carries the same refEntity
						// (the change's own or its newValue's, compared as JSON text) or a
						// refRelation objectURI equal to the change's refObjectURI; otherwise a
						// new empty value is appended. Several sub-attribute changes of one
						// reference thus collect in one value.
						if (jObjCopyChanges.has(strRefEntityName)) {
							JSONArray jArrRefEntity = jObjCopyChanges
									.getJSONArray(strRefEntityName);
							Boolean bFound = false;
							if (jArrRefEntity.length() > 0) {
								for (int j = 0; j < jArrRefEntity.length(); j++) {
									jObjCopyChanges2 = jArrRefEntity
											.getJSONObject(j);

									if (jObjEntityAttr.has("refEntity")
											&& jObjCopyChanges2
													.has("refEntity")) {
										if (jObjEntityAttr.get("refEntity")
												.toString().equals(
														jObjCopyChanges2.get(
																"refEntity")
																.toString())) {
											bFound = true;
											break;
										}
									}

									else if (jObjEntityAttr.getJSONObject(
											"newValue").has("refEntity")
											&& jObjCopyChanges2
													.has("refEntity")) {
										if (jObjEntityAttr.getJSONObject(
												"newValue").get("refEntity")
												.toString().equals(
														jObjCopyChanges2.get(
																"refEntity")
																.toString())) {
											bFound = true;
											break;

										}

									}

									if (jObjEntityAttr.has("refObjectURI")
											&& jObjCopyChanges2
													.has("refRelation")
											&& jObjCopyChanges2
													.getJSONObject("refRelation")
													.has("objectURI")) {
										if (jObjEntityAttr
												.getString("refObjectURI")
												.equals(
														jObjCopyChanges2
																.getJSONObject(
																		"refRelation")
																.getString(
																		"objectURI"))) {
											bFound = true;
											break;

										}

									}

								}

							}
							if (bFound == false) {
								jObjCopyChanges2 = new JSONObject();
								jArrRefEntity.put(jObjCopyChanges2);
							}
						} else {
							JSONArray jArrRefEntity = new JSONArray();
							jObjCopyChanges2 = new JSONObject();
							jArrRefEntity.put(jObjCopyChanges2);
							jObjCopyChanges.put(strRefEntityName,
									jArrRefEntity);
						}
						// From here, reference fields go on the reference value and the changed
						// sub-attribute goes into its "value" object, created when absent.
						jObjCopyRef = jObjCopyChanges2;
						jObjCopyChanges2 = getJsonObjectByNameOrCreate(
								jObjCopyChanges2, "value");
					}
				}

				if (jObjEntityAttr.has("crosswalk")) {
					jObjCopyRef.put("crosswalk", jObjEntityAttr
							.get("crosswalk"));
				}

				if (jObjEntityAttr.has("refEntity")) {
					jObjCopyRef.put("refEntity", jObjEntityAttr
							.get("refEntity"));
				} else if (jObjEntityAttr.getJSONObject("newValue").has(
						"refEntity")) {
					jObjCopyRef.put("refEntity", jObjEntityAttr.getJSONObject(
							"newValue").get("refEntity"));
				}
				if (jObjEntityAttr.has("refRelation")) {
					jObjCopyRef.put("refRelation", jObjEntityAttr
							.get("refRelation"));
				} else if (jObjEntityAttr.getJSONObject("newValue").has(
						"refRelation")) {
					jObjCopyRef.put("refRelation", jObjEntityAttr
							.getJSONObject("newValue").get("refRelation"));
				}
				// refObjectURI, when present, replaces any refRelation set just above with one
				// holding only that objectURI.
				if (jObjEntityAttr.has("refObjectURI")) {
					JSONObject jObjRelation = new JSONObject();
					jObjRelation.put("objectURI", jObjEntityAttr
							.getString("refObjectURI"));
					jObjCopyRef.put("refRelation", jObjRelation);
				}

				// A second change to the same attribute name appends to the existing array instead
				// of replacing it.
				if (jObjCopyChanges2.has(strAttrName)) {
					JSONArray jArrAttr = jObjCopyChanges2
							.getJSONArray(strAttrName);
					jArrAttr.put(jObjAttr);
				} else {
					JSONArray jArrAttr = new JSONArray();
					jArrAttr.put(jObjAttr);
					jObjCopyChanges2.put(strAttrName, jArrAttr);
				}
			}
		}

	}

	/**
	 * Copies each key of jObjFrom's nested object strCollectionAttrName into jObjTo; with
	 * bOverwrite false, keys already in jObjTo are kept, e.g. {value:{A:1,B:2}} into {A:9} gives
	 * {A:9,B:2}. Nothing happens when jObjFrom lacks that key.
	 */
	private void copyAttributes(JSONObject jObjFrom, JSONObject jObjTo,	String strCollectionAttrName, boolean bOverwrite ) throws JSONException 
	{
		if (jObjFrom.has(strCollectionAttrName)) {
			JSONObject jObjAttr = jObjFrom.getJSONObject(strCollectionAttrName);
			Iterator<?> keysAttrib = jObjAttr.keys();
			while (keysAttrib.hasNext()) {
				String keyAttr = (String) keysAttrib.next();
				if (bOverwrite || !jObjTo.has(keyAttr))
					jObjTo.put(keyAttr, jObjAttr.get(keyAttr));
			}
		}

	}

	/**
	 * For each array attribute of jObjMainEntity that IsEntityAttributeAReference accepts, fills
	 * the "value" objects of its reference values from the referenced entities. When the collected
	 * errors contain "Error '404'", they get a FATAL prefix, added only once because the prefix
	 * text is checked first.
	 */
	public void copyRefEntityAttributesIntoRefRelation(JSONObject jObjMainEntity, Map mapDcrEntities, StringBuilder sbError ) throws Exception
	{
		Iterator<?> keysAttrib = jObjMainEntity.keys();
		while (keysAttrib.hasNext()) 
		{
			String sKeyAttrNm = (String) keysAttrib.next();
			if (jObjMainEntity.get(sKeyAttrNm) instanceof JSONArray) 
			{
				JSONArray jArrAttr = jObjMainEntity.getJSONArray(sKeyAttrNm);
				if( IsEntityAttributeAReference( jArrAttr ) )
				{
					copyRefEntityAttributesIntoRefRelation( sKeyAttrNm, jObjMainEntity, mapDcrEntities, sbError );
					if( sbError != null && sbError.toString().contains( "Error '404'" )
							&& !sbError.toString().contains( "FATAL.  Error 404 trying to retrieve dependent entities. " ) )
					{
						sbError.insert(0, "FATAL.  Error 404 trying to retrieve dependent entities. " );
					}
				}
			}
		}
	}
	
	/**
	 * For each value of the reference attribute with a refEntity.objectURI, fills its "value"
	 * object. An entity found in mapDcrEntities (URI to entity JSON with an "attributes" object)
	 * first has its own references filled, with those errors discarded, and then all its
	 * attributes overwrite the value's keys. Otherwise the entity is read from the tenant without
	 * a DCR; its crosswalks go to refEntity when refEntity has none, and its attributes fill only
	 * missing keys.
	 */
	private void copyRefEntityAttributesIntoRefRelation(String strRefAttributeName, JSONObject jObjMainEntity, Map mapDcrEntities, StringBuilder sbError) throws Exception 
	{
		if( jObjMainEntity.has(strRefAttributeName )) 
		{
			JSONArray jArrRefAttr = jObjMainEntity.getJSONArray( strRefAttributeName );
			for (int n = 0; n < jArrRefAttr.length(); n++) 
			{
				JSONObject jObjRefAttr = jArrRefAttr.getJSONObject(n);
				if( jObjRefAttr.has( "refEntity" ) )
				{
					JSONObject jObjRefAttr_refEntity = jObjRefAttr.getJSONObject("refEntity");
					if( jObjRefAttr_refEntity.has("objectURI") )
					{
						Boolean bFound = false;
						String strjObjRefAttr_entityUri = jObjRefAttr_refEntity.getString("objectURI");
						JSONObject jObjRefAttr_value = getJsonObjectByNameOrCreate( jObjRefAttr, "value" );
						for( Object key : mapDcrEntities.keySet() )  
						{
							if ( strjObjRefAttr_entityUri.equals(key)  ) 
							{
								JSONObject jObjDcrRefEntity = (JSONObject) mapDcrEntities.get(key);
								StringBuilder sbErrorRecursive = new StringBuilder();
								copyRefEntityAttributesIntoRefRelation(  jObjDcrRefEntity.getJSONObject("attributes"), mapDcrEntities, sbErrorRecursive );
								copyAttributes( jObjDcrRefEntity, jObjRefAttr_value, "attributes", true );
								bFound = true;
								break;
							}
						}
						if( bFound == false )
						{
							StringBuilder sbError3 = new StringBuilder();
							String strEntityLoc = RestServices.getEntityWithChangeRequests(connRel, strTenantUrl, strjObjRefAttr_entityUri, null, sbError3);
							if( strEntityLoc != null && !strEntityLoc.isEmpty() )
							{
								JSONObject jObjLocEntity  = new JSONObject( strEntityLoc );
								//copy crosswalks to crosswalks
								if( jObjRefAttr_refEntity.has("crosswalks") == false && jObjLocEntity.has("crosswalks") )
								{
									jObjRefAttr_refEntity.put("crosswalks", jObjLocEntity.get("crosswalks"));
								}
								copyAttributes(  jObjLocEntity, jObjRefAttr_value, "attributes", false );
							}
							// A read error is kept out of sbError when the value object already
							// has keys, so only references left with no data are reported.
							if( sbError3.length() > 0 ) 
							{
								if(  jObjRefAttr.has( "value" ) )
								{
									JSONObject objRecVal = jObjRefAttr.getJSONObject("value");
									if( objRecVal.keys().hasNext() )
									{
										bFound = true;	
									}
								}
								if( bFound == false )
								{
									sbError.append( sbError3 );
								}
							}
						}
					}
				}
			}
		}
	}

	/*
	 * Helper functions
	 */

	private String GetEntityTypeFromAttributeType(String strAttributeType) {
		// Returns the attribute type up to the entity type name, e.g.
		// "configuration/entityTypes/HCP/attributes/Name" gives "configuration/entityTypes/HCP".
		// Null is returned for a null type, a type without "configuration/entityTypes/", or one
		// with no slash after the name.
		String strReturnEntityType = null;
		String strEntityKeyWord = "configuration/entityTypes/";
		if (strAttributeType == null || !strAttributeType.contains(strEntityKeyWord) ) {
			return strReturnEntityType;
		}
		int nStartIndex = strAttributeType.indexOf( strEntityKeyWord ) + strEntityKeyWord.length();
		int nEndIndex = strAttributeType.indexOf("/", nStartIndex);
		if (nEndIndex > nStartIndex) {
			strReturnEntityType = strAttributeType.substring(0, nEndIndex);
		}
		return strReturnEntityType;
	}

	/**
	 * Returns the object stored under "value", attaching a new empty one when absent; a "value"
	 * that is not an object makes getJSONObject throw, which is swallowed and yields null.
	 */
	private JSONObject getJsonObjectByNameOrCreate(JSONObject jObj,
			String strAttrName) {
		JSONObject jObjGet = null;
		try {
			if (jObj.has("value")) {
				jObjGet = jObj.getJSONObject("value");
			} else {
				JSONObject jObjValue = new JSONObject();
				jObj.put("value", jObjValue);
				jObjGet = jObjValue;
			}
		} catch (Exception exc) {
		}

		return jObjGet;
	}

	private String getDCRCountryInEntity(JSONObject jObjEntityDCR) {
		return HelperEntity.getCountryInEntity(jObjEntityDCR, false, true);
	}

	/**
	 * Sets "dcr": true on every element of every array attribute. For a reference attribute,
	 * judged by its first element, each element is also passed back into this method, so
	 * array-valued keys of that element are flagged too. Elements must be JSON objects, since
	 * getJSONObject throws otherwise.
	 */
	public void markAllAttributeAsRequired(JSONObject jArrAttributes)
			throws Exception {
		Iterator<?> keysAttrib = jArrAttributes.keys();
		while (keysAttrib.hasNext()) {
			String sKeyAttrNm = (String) keysAttrib.next();
			if (jArrAttributes.get(sKeyAttrNm) instanceof JSONArray) {
				JSONArray jArrAttr = jArrAttributes.getJSONArray(sKeyAttrNm);
				if (IsEntityAttributeAReference(jArrAttr)) {
					for (int n = 0; n < jArrAttr.length(); n++) {
						JSONObject jObjRefAttr = jArrAttr.getJSONObject(n);
						jObjRefAttr.put("dcr", true);
						markAllAttributeAsRequired(jObjRefAttr);
					}
				} else {
					for (int n = 0; n < jArrAttr.length(); n++) {
						JSONObject jObjRefAttr = jArrAttr.getJSONObject(n);
						jObjRefAttr.put("dcr", true);
					}
				}
			}
		}
	}

	/**
	 * Same as the three-argument form with no cleansing configuration.
	 */
	public JSONArray getAllEntityAdditionalInfoInDcr(String dcrId, StringBuilder sbError) throws Exception
	{
		return getAllEntityAdditionalInfoInDcr(dcrId, null, sbError);
	}

	/**
	 * Builds the DCR details list: the main entity (the DCR's new entity, or the tenant preview of
	 * an existing entity with DCR values flagged and ordered first) followed by an additional-info
	 * object. Both are wrapped in a DCREntity together with the raw DCR and a relations flag.
	 * sbError must be non-null, since its length is read unguarded, and any error text already in
	 * it stops the work. The DCREntity is returned even on failure, with errors left in sbError.
	 */
	public DCREntity getAllEntityAdditionalInfoInDcr1( String dcrId, String CleansingConfig, StringBuilder sbError  ) throws Exception
	{
		JSONArray jArrReturnDCRInfo = new JSONArray();

		RequestLog log = new RequestLog();
		DCREntity dcrEntity = new DCREntity();
		
		String strDCR = RestServices.getDCR(connRel, strTenantUrl, dcrId, log, sbError);
		String strMainEntityUri = null;
		String strMainEntityType = null;
		
	// Work starts only with a readable DCR and no earlier error; otherwise only a 404 prefix may
	// be added at the end.
	if( strDCR != null && !strDCR.isEmpty() && sbError.length()==0 )
		{
			/** Process in two loops
			 * 
			 * 1)  first loop to determine if its a new entity (CREATE_ENTITY) in which case the entity is returned
			 * 	and all field are marked as required
			 * 
			 * 	2)  second loop to only include attributes that have been changed
			 */

			JSONObject jObjDCR = new JSONObject(strDCR);
			// Starts true, and any entity whose first change is not CREATE_ENTITY clears it; it is
			// later reset from the main entity's own newRecord flag.
			Boolean bIsNewRecord = true;
			Boolean isDeleteTypeDcr = false;

			String strDCRCountry = null;
			
			dcrEntity.dcr = jObjDCR;
			if (jObjDCR.has("changes")) {

				JSONObject jObjAttribOverwrite = new JSONObject();	// use multiple times in first pass - just reset to new	object
				JSONObject jObjChanges = jObjDCR.getJSONObject("changes");
				Iterator<?> itEntityUri = jObjChanges.keys();
				// mapAll maps entity URI to its attributes object, and mapAllEntity maps the same
				// URI to the full entity JSON whose "attributes" is that same object, so changes
				// copied into one show in the other.
				Map mapAll = new HashMap();
				Map mapAllEntity = new HashMap();
				// Highest createdTime seen so far; the entry holding it becomes the candidate main
				// entity.
				long lLastUpdateTime = 0;
				
				final int nCREATE_ENTITY = 0;
				final int nUPDATE_ENTITY = 1;
				
				// Pass 0 records entities created by the DCR so they are in mapAll before pass 1
				// converts changes to existing entities, whose reference values look up those new
				// entities.
				for (int nTypeEntityLoop = nCREATE_ENTITY; nTypeEntityLoop < nUPDATE_ENTITY + 1; nTypeEntityLoop++) {
					
					itEntityUri = jObjChanges.keys();
			
					while (itEntityUri.hasNext()) {
						boolean bNewEntity = false;
						String strEntityUri = (String) itEntityUri.next();

						// Only array values under "changes" are processed; an entity with an empty
						// change list is passed over.
						if (jObjChanges.get(strEntityUri) instanceof JSONArray) {
							JSONArray jArrEntity = (JSONArray) jObjChanges
									.get(strEntityUri);

							if (jArrEntity.length() > 0) {

								/**
								 * get entity type - will need in order to scan
								 * for main entity because the main entity has
								 * the lowest level of child entity
								 **/
								JSONObject jObjEntityChanges = jArrEntity
										.getJSONObject(0); // get first entry
															// in entity

								if (jObjEntityChanges.has("type")) {
									// Only the first change of an entity decides its kind:
									// CREATE_ENTITY and "Update" count as new for pass 0, anything
									// else as existing for pass 1.
									if (jObjEntityChanges.getString("type")
											.equals("CREATE_ENTITY")) {
										bNewEntity = true;
									} else {
										bIsNewRecord = false;
									}
									if (jObjEntityChanges.getString("type")
											.equals("Update")) {
										bNewEntity = true;
									}
								}

								String strAttrType = null;
								String changeRequestType= null;
								// A new entity's newValue attributes are recorded and flagged
								// newRecord; strAttrType holds the URI only to enable the
								// createdTime check below. jObjAttribOverwrite keeps the last new
								// entity seen until the main entity is chosen.
								if (nTypeEntityLoop == nCREATE_ENTITY && bNewEntity) {
									if (jObjEntityChanges.has("newValue")) {
										JSONObject jObjNewValues = jObjEntityChanges
												.getJSONObject("newValue");
										if (jObjNewValues.has("attributes")) {
											jObjAttribOverwrite = jObjNewValues
													.getJSONObject("attributes");
											mapAll.put(strEntityUri,
													jObjNewValues
															.getJSONObject("attributes"));
											jObjNewValues.put("newRecord",
													true);
											mapAllEntity.put(strEntityUri,
													jObjNewValues);
											strAttrType = strEntityUri; // use
																		// strAttrType
																		// to
																		// determine
																		// if
																		// we
																		// are
																		// working
																		// on
																		// main
																		// entity
										}
									}
								} else if (nTypeEntityLoop == nUPDATE_ENTITY
										&& !bNewEntity) {
									
									if (jObjEntityChanges.has("type")) {
										changeRequestType = jObjEntityChanges.getString("type");
									}else {
										changeRequestType = "";
									}
									/**
									 * Pick up main entity from any child entity
									 * - not all children will have attributeType
									 * However, end dates do not have attribute types but they have refattributetype
									 **/
									if (jObjEntityChanges.has("attributeType") || jObjEntityChanges.has("refAttributeType") || changeRequestType.equals("UPDATE_END_DATE")) {
										if (jObjEntityChanges
												.has("attributeType")) {
											strAttrType = GetEntityTypeFromAttributeType(jObjEntityChanges
													.getString("attributeType"));
										}
										
										if (strAttrType== null && jObjEntityChanges
												.has("refAttributeType")) {
											strAttrType = GetEntityTypeFromAttributeType(jObjEntityChanges
													.getString("refAttributeType"));
										}
										
										if (strAttrType == null && !changeRequestType.equals("UPDATE_END_DATE")) {
											continue;
										}
										
										if(changeRequestType.equals("UPDATE_END_DATE")){
											isDeleteTypeDcr = true;
										}
										
										JSONObject jObjEntityAttr = null;
										// An existing entity seen for the first time gets a shell
										// {uri, type, attributes, newRecord:false} in
										// mapAllEntity, and CopyDCRchangesAsEntity fills its
										// attributes.
										if (mapAll.containsKey(strEntityUri)) {
											jObjEntityAttr = (JSONObject) mapAll
													.get(strEntityUri);
										} else {
											JSONObject jObjEntity = new JSONObject();
											jObjEntityAttr = new JSONObject();
											mapAll.put(strEntityUri,
													jObjEntityAttr);
											jObjEntity.put("uri", strEntityUri);
											jObjEntity.put("type",
													strAttrType);
											jObjEntity.put("attributes",
													jObjEntityAttr);
											jObjEntity.put("newRecord", false);
											mapAllEntity.put(strEntityUri,
													jObjEntity);
										}
										CopyDCRchangesAsEntity(strEntityUri, jArrEntity,
												jObjEntityAttr, mapAll);
									}
								}
								// Example: entities changed at createdTime 100 and 250 make the
								// second the candidate; an equal time does not replace the earlier
								// one.
								if ((strAttrType != null && jObjEntityChanges
										.has("createdTime")) || (changeRequestType!=null && changeRequestType.equals("UPDATE_END_DATE"))) {
									if (jObjEntityChanges.getLong("createdTime") > lLastUpdateTime) {
										lLastUpdateTime = jObjEntityChanges
												.getLong("createdTime");
										strMainEntityUri = strEntityUri;
									}
								}
							}
						}

					} // WHILE LOOP

					// After pass 0, reference values inside new entities are filled from other new
					// entities in mapAll, and each filled value object is flagged dcr.
					if (nTypeEntityLoop == nCREATE_ENTITY) 
					{ 
						for (Object keyEntity : mapAll.keySet()) {
							JSONObject jObjEnt = (JSONObject) mapAll
									.get(keyEntity);
							Iterator<?> keysAttrib = jObjEnt.keys();
							while (keysAttrib.hasNext()) {
								String keyAttr = (String) keysAttrib.next();
								JSONArray jArrAttr = jObjEnt.getJSONArray(keyAttr);
								for (int n = 0; n < jArrAttr.length(); n++) {
									JSONObject jObjAttr = jArrAttr.getJSONObject(n);
									if (jObjAttr.has("value")
											&& jObjAttr.get("value") instanceof JSONObject) {
										// ITS A REF MANAGE ENTIRE REF OBJ, NOT JUST AN OBJ
										JSONObject jObjRefEntityVal = jObjAttr
												.getJSONObject("value");
										if (GetRefAttributeValues(jObjAttr,
												jObjRefEntityVal, mapAll)) {
											// flag ref attribute as well as
											// updated attributes within refentity
											jObjRefEntityVal.put("dcr", true);
										}
									}
								}
							}
						}
					}
				}
						
				String strParentEntity = null;
				if (strMainEntityUri != null) {
					int nEntityIndex = 0;
					
					// Climbs from the candidate to the entity that references it, repeatedly: if B
					// references C and A references B, candidate C resolves to B and then A. The
					// limit of mapAll.size()+1 steps ends the loop even if references form a
					// cycle.
					do {
						strParentEntity = getParentEntity(strMainEntityUri,
								mapAll);
						if (strParentEntity != null) {
							strMainEntityUri = strParentEntity;
						}
						nEntityIndex++;
					} while (strParentEntity != null
							&& nEntityIndex <= mapAll.size());
				}

				// GET ENTITY AND JSON / JSON ARRAY

				if (strMainEntityUri != null) 
				{	
					if (mapAllEntity.containsKey(strMainEntityUri)) 
					{
						JSONObject jObjEntity = (JSONObject) mapAllEntity.get(strMainEntityUri);
						if(jObjEntity.has("type")){
							strMainEntityType = jObjEntity.getString("type");	
						}
						
						// The main entity's own newRecord flag now decides insert versus update.
						bIsNewRecord = jObjEntity.has("newRecord")
								&& jObjEntity.getBoolean("newRecord");

						// A new main entity is returned as the first element; an existing one is
						// represented by its preview, added later.
						if (bIsNewRecord){
							jArrReturnDCRInfo.put(jObjEntity);
							jObjAttribOverwrite = jObjEntity.getJSONObject("attributes");
						}
						else
							jObjAttribOverwrite = jObjEntity.getJSONObject("attributes");

					}
					
					// Each comma-separated CleansingConfig entry reads
					// path:cleanseType:entityTypeName, e.g. "attributes.Address:cfg1:HCO". The
					// path is queried on {attributes: ...}, its second dot part ("Address") names
					// the attribute, and the cleansed array replaces it only when the main type
					// equals "configuration/entityTypes/" plus the third part, ignoring case.
					if(jObjAttribOverwrite.length() != 0 && (CleansingConfig!=null && !CleansingConfig.isEmpty()))
					{
						String[] config = CleansingConfig.split(",");
						JSONObject cleansedData = new JSONObject();
						cleansedData.put("attributes", jObjAttribOverwrite);
						
						for(int i=0;i<config.length;i++)
						{
							if(config[i].contains(":")) {
								
								JSONArray subEnitity = Compare.queryJSONObject(cleansedData, config[i].split(":")[0]);
								
								if(subEnitity != null && (config[i].split(":").length == 3)) {
									
									if(strMainEntityType.equalsIgnoreCase("configuration/entityTypes/"+config[i].split(":")[2])) {
										JSONObject obj = new JSONObject();
										String subEntityName = config[i].split(":")[0].toString().split("\\.")[1];
										obj.put(subEntityName, subEnitity);
										JSONObject cleansedDataOutput = StandardizeData(config[i].split(":")[1], strMainEntityType, obj, sbError);
										// StandardizeData appends to sbError on failure, so a null
										// result is never read here; such an error also skips the
										// additional-info step below.
										if(sbError.length() == 0) {
											jObjAttribOverwrite.put(subEntityName, cleansedDataOutput.getJSONArray(subEntityName));
										}
										else
										{
											System.out.println("Cleansing Error"+sbError.toString());
										}
									}	
								}			
							}else {
								System.out.println("CleansingConfig is in incorrect format");
							}
						}
					}
					
					// Every attribute of an inserted entity is flagged as part of the DCR before
					// its references are filled.
					if( bIsNewRecord ) {
						
						System.out.println("Entity not found");
						// COPY refAttributes as relations to child entites
						this.markAllAttributeAsRequired(jObjAttribOverwrite);
						this.copyRefEntityAttributesIntoRefRelation(jObjAttribOverwrite, mapAllEntity, sbError);						
					}
					else {
						System.out.println("Entity found");
						// COPY refAttributes as relations to child entites
						this.copyRefEntityAttributesIntoRefRelation(jObjAttribOverwrite, mapAllEntity, sbError);

						// Values of the validation request stored in externalInfo are matched too,
						// but never added; a parse failure only prints a warning and leaves this
						// null.
						JSONObject jObjAttribVR = null;
						try {
							if (jObjDCR.has("externalInfo")) {
								JSONObject additionalInfo = jObjDCR.getJSONObject("externalInfo");
								if (additionalInfo.has("ValidationRequestJson")) {
									JSONArray jArr = additionalInfo.getJSONArray("ValidationRequestJson");
									if (jArr.length() > 0) {
										JSONObject jObjVREntity = jArr.getJSONObject(0);
										if (jObjVREntity.has("attributes")) {
											jObjAttribVR = jObjVREntity.getJSONObject("attributes");
										}
									}
								}
							}
						} catch (Exception exc) {
							System.out.println("WARNING getting VR json (ValidationRequestJson) from external info: "
									+ exc.toString());
						}

						/**
						 * RETRIEVE FULL ENTITY WITH PREVIEW CHANGES - CHANGES AS
						 * OVERWRITES TO INDICATE UPDATES THAT ARE PART OF DCR
						 *
						 **/

						StringBuilder sbError4 = new StringBuilder();

						// Reads the main entity as it would look with this DCR applied.
						String strEntityWithChanges = RestServices
								.getEntityWithChangeRequests(connRel, strTenantUrl, strMainEntityUri, dcrId, false, sbError4);
						if (strEntityWithChanges != null && !strEntityWithChanges.isEmpty()) {
							JSONObject jObjEntityWithChanges = new JSONObject();

							jObjEntityWithChanges = new JSONObject(strEntityWithChanges);
							
							if (strMainEntityType == null) {
								// main entity type not known from the DCR - take it from the preview
								if (jObjEntityWithChanges.has("type")) {
									strMainEntityType = jObjEntityWithChanges.getString("type");
								}
							}
							
							
							if (jObjEntityWithChanges.has("attributes")) 
							{
								// remove attributes that are not part of DCR UNLESS matching existing OVERWRITES
								JSONObject jObjEntityWithChangesNoOV = new JSONObject();
								
								// The preview is added before its attributes are rebuilt; the
								// later put on this same object gives the returned element the
								// rebuilt attributes.
								jArrReturnDCRInfo.put(jObjEntityWithChanges);
								
								JSONObject jObjEntWithChangesAttributes = jObjEntityWithChanges.getJSONObject("attributes");
								Iterator<?> keysAttrib = jObjEntWithChangesAttributes.keys();
								
								while (keysAttrib.hasNext()) 
								{
									String sKeyAttrNm = (String) keysAttrib.next();
									if (jObjEntWithChangesAttributes.get(sKeyAttrNm) instanceof JSONArray) 
									{
										JSONArray jArrEntWithChangesAttrValues = jObjEntWithChangesAttributes.getJSONArray(sKeyAttrNm);
										
										// Address and activitywith are always handled as
										// references, whatever their first value holds; DCR values
										// missing from the preview are appended, while
										// validation-request values only flag matches.
										if (sKeyAttrNm.equals("Address") || sKeyAttrNm.equals("activitywith") || IsEntityAttributeAReference(jArrEntWithChangesAttrValues)) 
										{
											// REFERENCE ATTRIBUTE, ADD VR
											// VALUES IF NOT MATCH ATTRIBUTES
											this.MarkAndAddRefEntityFromVR(true, sKeyAttrNm, jObjAttribOverwrite,
													jArrEntWithChangesAttrValues);
											if (jObjAttribVR != null)
												this.MarkAndAddRefEntityFromVR(false, sKeyAttrNm, jObjAttribVR,
														jArrEntWithChangesAttrValues);
										} 
										else 
										{
											this.MarkNonRefAttributesFromVR(sKeyAttrNm, jObjAttribOverwrite,
													jArrEntWithChangesAttrValues);
											if (jObjAttribVR != null)
												this.MarkNonRefAttributesFromVR(sKeyAttrNm,	jObjAttribVR, jArrEntWithChangesAttrValues);
										}
										/** ORDER VALUES: DCR VALUES, THEN OVERWRITES, THEN THE REST **/
										JSONArray jArrEntWithChangesAttrValuesNoOv = new JSONArray();
										// Example: values [A(ov true), B(dcr), C] become [B, A,
										// C].
										for (int n = 0; n < jArrEntWithChangesAttrValues.length(); n++) 
										{
											JSONObject jObjAttr = jArrEntWithChangesAttrValues.getJSONObject(n);
											if (jObjAttr.has("dcr")) 
											{
												jArrEntWithChangesAttrValuesNoOv.put(jObjAttr);
											}
										}
										for (int n = 0; n < jArrEntWithChangesAttrValues.length(); n++) 
										{
											JSONObject jObjAttr = jArrEntWithChangesAttrValues.getJSONObject(n);
											if (!jObjAttr.has("dcr")) 
											{
												if (jObjAttr.has("ov") && jObjAttr.getBoolean("ov") == true) 
												{
													jArrEntWithChangesAttrValuesNoOv.put(jObjAttr);
												}
											}
										}
										for (int n = 0; n < jArrEntWithChangesAttrValues.length(); n++) 
										{
											JSONObject jObjAttr = jArrEntWithChangesAttrValues.getJSONObject(n);
											if (!jObjAttr.has("dcr")
													&& !(jObjAttr.has("ov") && jObjAttr
															.getBoolean("ov") == true)) 
													{
												jArrEntWithChangesAttrValuesNoOv.put(jObjAttr);
											}
										}
										// Only array attributes are copied into the rebuilt
										// object, so non-array keys of the preview attributes are
										// dropped.
										jObjEntityWithChangesNoOV.put(
											sKeyAttrNm,	jArrEntWithChangesAttrValuesNoOv);
									}
								}
								jObjEntityWithChanges.put("attributes",
										jObjEntityWithChangesNoOV);
	
							} else 
							{
								// An error here also skips the additional-info step, since that
								// step needs an empty sbError.
								sbError.insert(0, "FATAL. entity preview doesn't have 'attributes' in json. ");
								sbError.append("Error getting entity (" + strMainEntityUri
												+ ") with preview for dcr (" + dcrId
												+ ").");
							}
						} else 
						{
							if( sbError4.toString().contains("Error '404'") )
							{
								sbError.insert(0, "FATAL. Error 404 entity or change request not found. ");
							}
							sbError.append( "Error getting entity (" + strMainEntityUri
									+ ") with preview for dcr (" + dcrId + "). "
									+ sbError4.toString() );
						}
					}
					
				}
				
				// Country is derived only for HCO, HCP and HCP2 main entities, from the first
				// returned element.
				if( jArrReturnDCRInfo.length() > 0 && 
						strMainEntityType  != null && (
								strMainEntityType.equals("configuration/entityTypes/HCO")
					 		|| 
					 		strMainEntityType.equals("configuration/entityTypes/HCP")
					 		||
					 		strMainEntityType.equals("configuration/entityTypes/HCP2")
					 	)
				) 
				{
					JSONObject jObjEntityDCR = jArrReturnDCRInfo.getJSONObject(0);
					
					strDCRCountry = getDCRCountryInEntity(jObjEntityDCR);

				}
			} else {
				// dcr has no changes - return a placeholder entry
				JSONObject jObjDummyChanges = new JSONObject();
				jObjDummyChanges.put("DummyCountry", "XX");
				jArrReturnDCRInfo.put(jObjDummyChanges);
			}

			/**
			 * Assign default values to the dcr additional info based on the
			 * top level entity.
			 */
	if( sbError.length() == 0 )
	{
	JSONObject additionalInfo = null;
	// An externalInfo that already has CreatedBy is returned as is, apart from the DCR_Type, id
	// and DCR_InsertUpdate keys put on that same object below.
	if( jObjDCR.has("externalInfo") == true && jObjDCR.getJSONObject("externalInfo").has("CreatedBy") )
	{
		additionalInfo = jObjDCR.getJSONObject("externalInfo");
		jArrReturnDCRInfo.put(additionalInfo);
	} else 
	{
			additionalInfo = new JSONObject();

			if( jObjDCR.has("externalInfo") == true && jObjDCR.getJSONObject("externalInfo").length() > 0 )
			{
				Iterator<?> keys = jObjDCR.getJSONObject("externalInfo").keys();
				while ( keys.hasNext()) {
					String key = (String) keys.next();
					additionalInfo.put( key, jObjDCR.getJSONObject("externalInfo").get(key) );
				}
			}
				
			additionalInfo.put("CreatedBy","UI");					

			additionalInfo.put("RequestClientID", dcrId);
			additionalInfo.put("RequestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()).replace(" ", "T"));
			if( jObjDCR.has("externalInfo") && jObjDCR.getJSONObject("externalInfo").has("User")==false )
			{
				additionalInfo.put("User", "SUGGESTION");
			}
			
			if( strMainEntityType  != null  )
			{
				if( bIsNewRecord )
				{
					additionalInfo.put("RequestProcess", "I");
				} else {
					additionalInfo.put("RequestProcess", "U");
				}
			}
			
			if( strDCRCountry == null )
				strDCRCountry = "";
			
			additionalInfo.put("Country", strDCRCountry);
			jArrReturnDCRInfo.put(additionalInfo);
	}

				// Id keys follow the main type: HCO fills WKP_ID and HCP fills IND_ID when absent,
				// while any other type gets DCR_Type from its last path part, e.g.
				// "configuration/entityTypes/HCP2" gives "HCP2", and ID set to the main entity
				// URI.
				if( strMainEntityType != null ) 
				{
					if( strMainEntityType.equals("configuration/entityTypes/HCO") )
					{
						if( additionalInfo.has("WKP_ID") == false )
						{
							additionalInfo.put("WKP_ID", strMainEntityUri );
						}
						additionalInfo.put("DCR_Type", "HCO");
					} else if( strMainEntityType.equals("configuration/entityTypes/HCP") )
					{
						if( additionalInfo.has("IND_ID") == false )
						{
							additionalInfo.put("IND_ID", strMainEntityUri );
						}
						additionalInfo.put("DCR_Type", "HCP");
					} else {
						String[] arrEntityType = strMainEntityType.split("\\/");
						additionalInfo.put("DCR_Type", arrEntityType[arrEntityType.length-1]);
						additionalInfo.put("ID", strMainEntityUri);
					}
					
					JSONObject jObjEntityDCR = jArrReturnDCRInfo.getJSONObject(0);
					jObjEntityDCR.put("newRecord", bIsNewRecord); //Passing bIsNewRecord to dcrtype
					
					if(bIsNewRecord) additionalInfo.put("DCR_InsertUpdate", "I");
					else if(isDeleteTypeDcr) additionalInfo.put("DCR_InsertUpdate", "D");
					else additionalInfo.put("DCR_InsertUpdate", "U");
				}
	}

		} else {
			if( sbError != null && sbError.toString().contains( "Error '404'") )
			{
				sbError.insert(0, "FATAL. Error 404 change request not found.  ");
			}
		}
		// Any exception while storing details or checking relations is printed, and the DCREntity
		// is still returned.
		try {
		dcrEntity.dcrDetails = jArrReturnDCRInfo;
		dcrEntity.hasRelations = IsRelation(dcrEntity);	
		}
		catch (Exception exc) {
			// no dcr was returned - could have an error or dcr is deleted
			System.out.println("Error DCR URI: "+dcrId);
		}
		return dcrEntity;
	}
	
	/**
	 * True only when the DCR has at least one changed object and every changed URI contains
	 * "relations/"; e.g. keys "relations/R1" and "entities/E1" give false.
	 */
	public boolean IsRelation(DCREntity dcrEntity) throws Exception,JSONException {
		if (dcrEntity.dcr.has("changes")) {
			JSONObject jObjChanges = dcrEntity.dcr.getJSONObject("changes");
			Iterator<?> itEntityUri = jObjChanges.keys();
			itEntityUri = jObjChanges.keys();

			int relationsCount = 0;
			int changesCount = 0;
			while (itEntityUri.hasNext()) {
				changesCount++;
				String strEntityUri = (String) itEntityUri.next();
				if (strEntityUri.contains("relations/"))
					relationsCount++;
			}
			if (changesCount == relationsCount && changesCount > 0)
				return true;
			else
				return false;
		}

		return false;
	}
	
	/**
	 * Returns only the details list built by getAllEntityAdditionalInfoInDcr1.
	 */
	public JSONArray getAllEntityAdditionalInfoInDcr( String dcrId, String CleansingConfig, StringBuilder sbError  ) throws Exception
	{
		DCREntity dcrEntity = getAllEntityAdditionalInfoInDcr1(dcrId, CleansingConfig, sbError);
		return dcrEntity.dcrDetails;
	}
	
	//Standardize JSON data using the Reltio cleanse endpoint.
		public JSONObject StandardizeData(String CleansingConfig, String strMainEntityUri, JSONObject jObjAttribOverwrite, StringBuilder sbError) {
			// Posts the attributes and entity type to the cleanse endpoint, with CleansingConfig
			// as the type parameter, and returns the cleansed attributes. Any failure is printed,
			// added to sbError and yields null.
			JSONObject cleanseBody = new JSONObject();
			try {
				cleanseBody.put("attributes", jObjAttribOverwrite);
				cleanseBody.put("type", strMainEntityUri);

				// CleansingConfig is appended as given as the type query parameter.
				String cleanseData = connRel.SendRequest(this.strTenantUrl + "/entities/cleanse?type=" + CleansingConfig, "POST", cleanseBody.toString(), sbError);
				return new JSONObject(cleanseData).getJSONObject("attributes");
			} catch (Exception exc) {
				System.out.println("ERROR:  " + exc.toString());
				if (sbError != null)
					sbError.append("ERROR:  " + exc.toString());
			}
			return null;
		}


	/**
	 * Reads every task of the "queue" queue, paged by defaultBlockSizeGetTasks, without
	 * reassignment.
	 */
	public JSONObject getTasks_queue() throws Exception
	{
		return getTasks("queue");
	}

	/**
	 * Reads every task of the "internalExternal" queue without reassignment.
	 */
	public JSONObject getTasks_internalExternal() throws Exception
	{
		return getTasks( "internalExternal" );
	}
	
	public JSONObject getTasks_dcr3rdPartyReview( long createdBefore )  throws Exception
	{
		return getTasks_dcr3rdPartyReview( createdBefore, null );
	}
	
	/**
	 * Reads dcr3rdPartyReview tasks created before the given time; with a non-null user, each task
	 * assigned to someone else is reassigned to that user while being read.
	 */
	public JSONObject getTasks_dcr3rdPartyReview( long createdBefore, String user )  throws Exception
	{
		return getTasks( "dcr3rdPartyReview", createdBefore, user );
	}
	
	public JSONObject getTasks( String queueName ) throws Exception
	{
		return getTasksByBlock( queueName, defaultBlockSizeGetTasks, null );
	}

	public JSONObject getTasks( String queueName, long createdBefore, String user ) throws Exception
	{
		return getTasksByBlock( queueName, defaultBlockSizeGetTasks, createdBefore, user );
	}
	
	/**
	 * Later getTasks calls request pages of blockSize tasks.
	 */
	public void SetDefaultBlockSizeGetTasks( int blockSize, long createdBefore )
	{
		defaultBlockSizeGetTasks = blockSize;
	}
	
	/**
	 * Collects all tasks of a queue by requesting pages at offsets 0, blockSize, 2*blockSize and
	 * so on until a page holds fewer than blockSize tasks. With blockSize 1000 and 2350 tasks the
	 * pages hold 1000, 1000 and 350; with exactly 2000 a fourth, empty page ends the loop. The
	 * result holds data, size and status "OK".
	 */
	public JSONObject getTasksByBlock( String queueName, int blockSize, String user ) throws Exception
	{
		JSONArray outputArr = new JSONArray();
		int offset = 0;
		boolean bContinue = true;

		while( bContinue )
		{
			JSONObject jo = RestServices.workflowGetTasks(connRel, tenantId, workflowURL, environmentURL, queueName, offset, blockSize);
			int size = jo.getInt("size");

			if (size > 0) 
			{
				JSONArray arrBlock = jo.getJSONArray("data");
				for( int i=0; i< arrBlock.length(); i++ ) 
				{
					outputArr.put( arrBlock.getJSONObject(i) );
					// Each task is added with its fetched assignee; reassignment to user is
					// attempted afterwards, and a failure is only printed, so the loop continues.
					if (user != null && arrBlock.getJSONObject(i).getString("assignee").equals(user) == false )
					{
						// If not assigned to the given user, reassign the task
						StringBuilder sbError = new StringBuilder();
						RestServices.ReassignDCR(connRel, this.workflowURL, this.tenantId, this.environmentURL,
								arrBlock.getJSONObject(i).getString("taskId"), user, sbError);
						if (sbError.length() > 0)
							System.out.println("Failed to Reassign DCR task: "+arrBlock.getJSONObject(i).getString("taskId")+" to "+user);
					}
				}
			} 

			if (size < blockSize)
				bContinue = false;
			
			offset += blockSize;
		}
	
		JSONObject retObj = new JSONObject();
		retObj.put("data", outputArr);
		retObj.put("size", outputArr.length());
		retObj.put("status", "OK");
		
		return retObj;
	}

	/**
	 * Same paging and reassignment as the overload above, with createdBefore passed to every
	 * workflowGetTasks call.
	 */
	public JSONObject getTasksByBlock( String queueName, int blockSize, long createdBefore, String user ) throws Exception
	{
		JSONArray outputArr = new JSONArray();
		int offset = 0;
		boolean bContinue = true;

		while( bContinue )
		{
			JSONObject jo = RestServices.workflowGetTasks(connRel, tenantId, workflowURL, environmentURL, queueName, offset, blockSize, createdBefore );
			int size = jo.getInt("size");

			if (size > 0) 
			{
				
				JSONArray arrBlock = jo.getJSONArray("data");
				for( int i=0; i< arrBlock.length(); i++ ) 
				{
					outputArr.put( arrBlock.getJSONObject(i) );
					if (user != null && arrBlock.getJSONObject(i).getString("assignee").equals(user) == false )
					{
						// If not assigned to the given user, reassign the task
						StringBuilder sbError = new StringBuilder();
						RestServices.ReassignDCR(connRel, this.workflowURL, this.tenantId, this.environmentURL,
								arrBlock.getJSONObject(i).getString("taskId"), user, sbError);
						if (sbError.length() > 0)
							System.out.println("Failed to Reassign DCR task: "+arrBlock.getJSONObject(i).getString("taskId")+" to "+user);
					}
				}
			} 

			if (size < blockSize)
				bContinue = false;
			
			offset += blockSize;
		}
	
		JSONObject retObj = new JSONObject();
		retObj.put("data", outputArr);
		retObj.put("size", outputArr.length());
		retObj.put("status", "OK");
		
		return retObj;
	}

	/**
	 * Applies an action through the call that also updates the crosswalk for the DCR and entity;
	 * no DCR info object is sent.
	 */
	public JSONObject setActionOnTask(String taskId, String action, String dcrId, String entityUri) throws Exception {
		// with Crosswalk to HUB suggestion
		return RestServices.workflowSetActionOnTaskUpdateCrosswalk(connRel,
				this.tenantId, this.workflowURL, this.environmentURL, dcrId,
				taskId, entityUri, action, null);
	}

	/**
	 * Applies an action to a task with no DCR info attached.
	 */
	public JSONObject setActionOnTask(String taskId, String action) throws Exception 
	{
		return RestServices.workflowSetActionOnTask(connRel, this.tenantId, workflowURL, environmentURL, taskId, action, null);
	}

	/**
	 * Applies an action to a task, passing dcrInfo along to the request.
	 */
	public JSONObject setActionOnTask(Dcr dcrInfo, String taskId, String action) throws Exception 
	{
		return RestServices.workflowSetActionOnTask(connRel, this.tenantId, workflowURL, environmentURL, taskId, action, dcrInfo);
	}

	/**
	 * Routes a task with the given action, stage and vendor, passing the DCR external info along.
	 */
	public JSONObject setRouteActionOnTask(String taskId, String action, Dcr dcrExternalInfo, String stageStr, String vendorStr) throws Exception
	{
		return RestServices.workflowSetRouteActionOnTask(connRel, this.tenantId, workflowURL, environmentURL, taskId, action, dcrExternalInfo, stageStr, vendorStr);
	}

}
