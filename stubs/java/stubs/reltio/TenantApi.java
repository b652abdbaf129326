package stubs.reltio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.reltio.ReltioStandIn.Request;
import stubs.reltio.ReltioStandIn.Response;

/**
 * Part of the Reltio stand-in (see ReltioStandIn): the tenant API under /reltio/api/{tenant}/ for
 * entities and relations, kept in standIn.objects by uri ("entities/ID", "relations/ID").
 *
 * A stored object: {uri, type, createdTime, updatedTime, attributes:{Name:[value]}, crosswalks:[crosswalk],
 * startObject/endObject:{objectURI, crosswalks} for relations, endDate?}; a value is
 * {type, ov, value, uri, lookupCode?, refEntity?, ignored?} where a nested value's "value" holds
 * attributes again; a crosswalk is {type, value, sourceTable?, uri, deleteDate?, attributes:[uris of
 * the top-level values it gave]}. Nested and reference values are returned with a label.
 *
 * Calls: POST {entities|relations}[?options=partialOverride][&returnObjects=false][&maxObjectsToUpdate=N]
 * (create, or update the object a crosswalk finds; N > 0 lets at most N records update);
 * POST entities?changeRequestId=ID (new objects go into the change request);
 * GET {type}/_byCrosswalk/{value}?type=S[&sourceTable=T][&returnUriOnly=true]; GET {type}?filter=;
 * POST {type}/_scan (cursor); POST entities/_matches; POST entities/cleanse;
 * POST {type}/crosswalks/_delete; GET {uri}[?options=ovOnly][?time=ms]; GET {uri}/_withChangeRequests;
 * GET {uri}/_crosswalkTree; POST {uri}/_update[?changeRequestId=ID]; POST {uri}/crosswalks;
 * POST {uri}/_sameAs?uri=L&explicitWinner=W; POST {uri}/_treeUnmerge?contributorURI=L;
 * PUT {crosswalkUri}/deleteDate; DELETE {crosswalkUri}; DELETE {uri}.
 */
public class TenantApi {

	private static final String SOURCES = "configuration/sources/";

	private final ReltioStandIn standIn;
	/** Every stored state of each object, oldest first: {time, json}. */
	private final Map<String, List<Object[]>> history = new HashMap<>();
	/** Merged-away losers: loser uri -> winner uri. */
	private final Map<String, String> mergedInto = new HashMap<>();
	/** The losers of each winner as they were when merged. */
	private final Map<String, List<JSONObject>> merges = new HashMap<>();
	/** Open scans: id -> uris found. */
	private final Map<String, List<String>> scans = new HashMap<>();

	public TenantApi(ReltioStandIn standIn) {
		this.standIn = standIn;
	}

	/** Entities and relations of a data file are put in standIn.objects by ReltioStandIn.load as stored. */
	public void load(JSONObject data) {
	}

	public Response handle(Request request) throws Exception {
		List<String> p = request.path;
		String strKind = p.get(0);
		String m = request.method;
		if (!strKind.equals("entities") && !strKind.equals("relations"))
			return notFound(p);
		try {
			if (p.size() == 1) {
				if (m.equals("POST"))
					return request.param("changeRequestId") != null ? createInChangeRequest(request) : createOrUpdate(strKind, request);
				if (m.equals("GET"))
					return find(strKind, request);
				return notFound(p);
			}
			switch (p.get(1)) {
			case "_byCrosswalk":
				return m.equals("GET") && p.size() > 2 ? byCrosswalk(strKind, String.join("/", p.subList(2, p.size())), request) : notFound(p);
			case "_scan":
				return m.equals("POST") ? scan(strKind, request) : notFound(p);
			case "_matches":
				return m.equals("POST") ? matches(strKind, request) : notFound(p);
			case "cleanse":
				return m.equals("POST") ? cleanse(request) : notFound(p);
			case "crosswalks":
				return m.equals("POST") && p.size() == 3 && p.get(2).equals("_delete") ? deleteCrosswalks(strKind, request) : notFound(p);
			}
			String strUri = strKind + "/" + p.get(1);
			if (p.size() == 2 && m.equals("GET"))
				return get(strUri, request);
			if (p.size() == 2 && m.equals("DELETE"))
				return delete(strUri);
			String strOp = p.get(2);
			if (p.size() == 3) {
				if (m.equals("GET") && strOp.equals("_withChangeRequests"))
					return withChangeRequests(strUri, request);
				if (m.equals("GET") && strOp.equals("_crosswalkTree"))
					return crosswalkTree(strUri);
				if (m.equals("POST") && strOp.equals("_update"))
					return update(strUri, request);
				if (m.equals("POST") && strOp.equals("crosswalks"))
					return addCrosswalks(strUri, request);
				if (m.equals("POST") && strOp.equals("_sameAs"))
					return sameAs(strUri, request);
				if (m.equals("POST") && strOp.equals("_treeUnmerge"))
					return treeUnmerge(strUri, request);
			}
			if (strOp.equals("crosswalks") && p.size() == 4 && m.equals("DELETE"))
				return deleteCrosswalk(strUri + "/crosswalks/" + p.get(3));
			if (strOp.equals("crosswalks") && p.size() == 5 && p.get(4).equals("deleteDate") && m.equals("PUT"))
				return endDateCrosswalk(strUri + "/crosswalks/" + p.get(3), (JSONObject) request.json());
			return notFound(p);
		} catch (IllegalArgumentException e) {
			return Response.error(400, e.getMessage());
		}
	}

	private static Response notFound(List<String> p) {
		return Response.error(404, "Not found: " + String.join("/", p));
	}

	// ---- objects

	/** The object by uri, following merges; null when there is none. */
	public JSONObject resolve(String strUri) {
		while (mergedInto.containsKey(strUri))
			strUri = mergedInto.get(strUri);
		return shape(standIn.objects.get(strUri));
	}

	/**
	 * Gives an object that was put in standIn.objects as it is (by a data file or a test) the stored
	 * shape: uris and types of values and crosswalks; its values count as given by its first crosswalk.
	 */
	private JSONObject shape(JSONObject obj) {
		if (obj == null)
			return null;
		String strUri = obj.getString("uri");
		if (!obj.has("attributes"))
			obj.put("attributes", new JSONObject());
		if (!obj.has("crosswalks"))
			obj.put("crosswalks", new JSONArray());
		JSONObject attributes = obj.getJSONObject("attributes");
		List<Object> valueUris = new ArrayList<>();
		for (String strName : attributes.keySet()) {
			attributes.put(strName, asArray(attributes.get(strName)));
			shapeValues(attributes.getJSONArray(strName), obj.optString("type") + "/attributes/" + strName, strUri + "/attributes/" + strName);
			for (int i = 0; i < attributes.getJSONArray(strName).length(); i++)
				valueUris.add(attributes.getJSONArray(strName).getJSONObject(i).getString("uri"));
		}
		JSONArray crosswalks = obj.getJSONArray("crosswalks");
		boolean bListed = false;
		for (int i = 0; i < crosswalks.length(); i++) {
			JSONObject xw = crosswalks.getJSONObject(i);
			if (!xw.has("uri"))
				xw.put("uri", strUri + "/crosswalks/" + standIn.newId());
			bListed |= xw.has("attributes");
		}
		for (int i = 0; !bListed && i < crosswalks.length(); i++)
			crosswalks.getJSONObject(i).put("attributes", i == 0 ? new JSONArray(valueUris) : new JSONArray());
		return obj;
	}

	private void shapeValues(JSONArray values, String strType, String strPrefix) {
		for (int i = 0; i < values.length(); i++) {
			if (!(values.get(i) instanceof JSONObject))
				values.put(i, new JSONObject().put("value", values.get(i)));
			JSONObject v = values.getJSONObject(i);
			if (!v.has("uri"))
				v.put("uri", strPrefix + "/" + standIn.newId());
			if (!v.has("type"))
				v.put("type", strType);
			// Every value is made ov here; the real tenant sets ov through the survivorship rules
			// of its configuration, so two values of one single-valued attribute can both be ov in
			// this stub.
			if (!v.has("ov"))
				v.put("ov", true);
			if (v.opt("value") instanceof JSONObject) {
				JSONObject nested = v.getJSONObject("value");
				for (String strSub : nested.keySet()) {
					nested.put(strSub, asArray(nested.get(strSub)));
					shapeValues(nested.getJSONArray(strSub), strType + "/attributes/" + strSub, v.getString("uri") + "/" + strSub);
				}
			}
		}
	}

	/** Stores the object (new or changed) and keeps its state for ?time=. */
	public void store(JSONObject obj) {
		long now = System.currentTimeMillis();
		obj.put("updatedTime", now);
		standIn.objects.put(obj.getString("uri"), obj);
		history.computeIfAbsent(obj.getString("uri"), k -> new ArrayList<>()).add(new Object[] { now, obj.toString() });
	}

	private List<JSONObject> objectsOf(String strKind) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject obj : standIn.objects.values())
			if (obj.getString("uri").startsWith(strKind + "/"))
				found.add(shape(obj));
		return found;
	}

	/**
	 * A copy of the object as asked for: with options=ovOnly, without the values that are not ov;
	 * its nested and reference values carry labels.
	 */
	private JSONObject view(JSONObject obj, Request request) {
		JSONObject copy = new JSONObject(obj.toString());
		String strOptions = request.param("options");
		if (strOptions != null && strOptions.contains("ovOnly") && copy.has("attributes"))
			ovOnly(copy.getJSONObject("attributes"));
		if (copy.has("attributes"))
			label(copy.getJSONObject("attributes"));
		return copy;
	}

	/**
	 * Labels the values as the tenant does: a nested value by its sub-attribute values, a reference
	 * value by the label of the entity that its refEntity crosswalks find.
	 */
	private void label(JSONObject attributes) {
		for (String strName : attributes.keySet()) {
			JSONArray values = attributes.getJSONArray(strName);
			for (int i = 0; i < values.length(); i++) {
				JSONObject v = values.getJSONObject(i);
				JSONObject ref = v.has("refEntity") ? findByCrosswalks("entities", v.getJSONObject("refEntity").optJSONArray("crosswalks")) : null;
				if (ref != null)
					v.put("label", labelOf(ref.getJSONObject("attributes")));
				if (v.opt("value") instanceof JSONObject) {
					label(v.getJSONObject("value"));
					if (ref == null)
						v.put("label", labelOf(v.getJSONObject("value")));
				}
			}
		}
	}

	/** A label: the ov values of the simple attributes, by attribute name, joined by a space. */
	private static String labelOf(JSONObject attributes) {
		List<String> parts = new ArrayList<>();
		for (String strName : new TreeSet<>(attributes.keySet())) {
			JSONArray values = attributes.getJSONArray(strName);
			for (int i = 0; i < values.length(); i++)
				if (values.getJSONObject(i).optBoolean("ov", true) && !(values.getJSONObject(i).opt("value") instanceof JSONObject))
					parts.add(String.valueOf(values.getJSONObject(i).opt("value")));
		}
		return String.join(" ", parts);
	}

	private static void ovOnly(JSONObject attributes) {
		for (String strName : new ArrayList<>(attributes.keySet())) {
			JSONArray values = attributes.getJSONArray(strName);
			JSONArray kept = new JSONArray();
			for (int i = 0; i < values.length(); i++) {
				JSONObject v = values.getJSONObject(i);
				if (!v.optBoolean("ov", true))
					continue;
				if (v.opt("value") instanceof JSONObject)
					ovOnly(v.getJSONObject("value"));
				kept.put(v);
			}
			if (kept.length() == 0)
				attributes.remove(strName);
			else
				attributes.put(strName, kept);
		}
	}

	private Response get(String strUri, Request request) {
		JSONObject obj = resolve(strUri);
		String strTime = request.param("time");
		// with ?time= the state stored last by then; an object never stored through this API has only its state now
		List<Object[]> states = strTime == null ? null : history.containsKey(strUri) ? history.get(strUri) : obj == null ? null : history.get(obj.getString("uri"));
		if (states != null) {
			obj = null;
			for (int i = 0; i < states.size(); i++)
				if ((Long) states.get(i)[0] <= Long.parseLong(strTime))
					obj = new JSONObject((String) states.get(i)[1]);
		}
		if (obj == null)
			return Response.error(404, "Object not found: " + strUri);
		return Response.ok(view(obj, request));
	}

	/** DELETE {uri}: removes the object and the relations that start or end at it. */
	private Response delete(String strUri) {
		JSONObject obj = resolve(strUri);
		if (obj == null)
			return Response.error(404, "Object not found: " + strUri);
		remove(obj);
		return Response.ok(new JSONObject().put("status", "success"));
	}

	private void remove(JSONObject obj) {
		String strUri = obj.getString("uri");
		standIn.objects.remove(strUri);
		for (JSONObject rel : objectsOf("relations"))
			if (strUri.equals(endUri(rel, "startObject")) || strUri.equals(endUri(rel, "endObject")))
				standIn.objects.remove(rel.getString("uri"));
	}

	private static String endUri(JSONObject rel, String strEnd) {
		JSONObject end = rel.optJSONObject(strEnd);
		return end == null ? null : end.optString("objectURI", null);
	}

	// ---- create and update by crosswalk

	private static String sourceType(String strType) {
		return strType == null || strType.contains("/") ? strType : SOURCES + strType;
	}

	private static boolean sameCrosswalk(JSONObject a, JSONObject b) {
		return sourceType(a.optString("type")).equals(sourceType(b.optString("type"))) && a.optString("value").equals(b.optString("value"))
				&& a.optString("sourceTable").equals(b.optString("sourceTable"));
	}

	/** The object's crosswalk that is the same as the given one, or null. */
	private static JSONObject crosswalkOf(JSONObject obj, JSONObject xw) {
		JSONArray crosswalks = obj.getJSONArray("crosswalks");
		for (int i = 0; i < crosswalks.length(); i++)
			if (sameCrosswalk(crosswalks.getJSONObject(i), xw))
				return crosswalks.getJSONObject(i);
		return null;
	}

	/** The object's crosswalk that is the same as the given one; added when it has none. */
	private JSONObject ownCrosswalk(JSONObject obj, JSONObject xw) {
		JSONObject own = crosswalkOf(obj, xw);
		if (own == null) {
			own = new JSONObject();
			for (String strKey : xw.keySet())
				if (!strKey.equals("uri") && !strKey.equals("attributes"))
					own.put(strKey, xw.get(strKey));
			own.put("type", sourceType(xw.getString("type")));
			own.put("uri", obj.getString("uri") + "/crosswalks/" + standIn.newId());
			own.put("attributes", new JSONArray());
			obj.getJSONArray("crosswalks").put(own);
		} else if (xw.has("deleteDate"))
			own.put("deleteDate", xw.get("deleteDate"));
		return own;
	}

	/** The stored object of the kind that holds any of the crosswalks, or null. */
	private JSONObject findByCrosswalks(String strKind, JSONArray crosswalks) {
		for (JSONObject obj : objectsOf(strKind))
			for (int i = 0; crosswalks != null && i < crosswalks.length(); i++)
				if (crosswalkOf(obj, crosswalks.getJSONObject(i)) != null)
					return obj;
		return null;
	}

	/** What is wrong with a posted object, or null. */
	private static String check(String strKind, Object item) {
		if (!(item instanceof JSONObject))
			return "An object is expected";
		JSONObject obj = (JSONObject) item;
		String strTypePrefix = strKind.equals("entities") ? "configuration/entityTypes/" : "configuration/relationTypes/";
		if (!obj.optString("type").startsWith(strTypePrefix) || obj.optString("type").length() == strTypePrefix.length())
			return "Type '" + obj.optString("type") + "' is not a type of " + strKind;
		JSONArray crosswalks = obj.optJSONArray("crosswalks");
		for (int i = 0; crosswalks != null && i < crosswalks.length(); i++) {
			JSONObject xw = crosswalks.optJSONObject(i);
			if (xw == null || xw.optString("type").isEmpty() || xw.optString("value").isEmpty())
				return "Crosswalk " + crosswalks.get(i) + " needs a type and a value";
		}
		if (obj.has("attributes") && obj.optJSONObject("attributes") == null)
			return "attributes must be an object";
		if (strKind.equals("relations") && (obj.optJSONObject("startObject") == null || obj.optJSONObject("endObject") == null))
			return "A relation needs startObject and endObject";
		return null;
	}

	private static JSONObject errors(String strMessage) {
		return new JSONObject().put("errorType", "INCORRECT_INPUT").put("errorCode", 400).put("errorMessage", strMessage);
	}

	/** POST {entities|relations}: each record creates an object or updates the one its crosswalk finds. */
	private Response createOrUpdate(String strKind, Request request) {
		Object body = request.json();
		if (!(body instanceof JSONArray))
			return Response.error(400, "A JSON array of objects is expected");
		JSONArray in = (JSONArray) body;
		boolean bPartial = "partialOverride".equals(request.param("options"));
		boolean bReturnObjects = !"false".equals(request.param("returnObjects"));
		int nMaxUpdates = request.param("maxObjectsToUpdate") == null ? 0 : Integer.parseInt(request.param("maxObjectsToUpdate"));
		int nUpdates = 0;
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject result = new JSONObject().put("index", i);
			String strError = check(strKind, in.get(i));
			JSONObject existing = null;
			if (strError == null) {
				existing = findByCrosswalks(strKind, in.getJSONObject(i).optJSONArray("crosswalks"));
				if (existing != null && nMaxUpdates > 0 && ++nUpdates > nMaxUpdates)
					strError = "maxObjectsToUpdate " + nMaxUpdates + " exceeded: " + existing.getString("uri") + " would be updated";
			}
			if (strError == null) {
				try {
					JSONObject obj = existing != null ? existing : newObject(strKind, in.getJSONObject(i).getString("type"));
					fill(strKind, obj, in.getJSONObject(i), bPartial, true);
					store(obj);
					result.put("successful", true).put("uri", obj.getString("uri"));
					if (bReturnObjects)
						result.put("object", new JSONObject(obj.toString()));
				} catch (IllegalArgumentException e) {
					strError = e.getMessage();
				}
			}
			if (strError != null)
				result.put("successful", false).put("errors", errors(strError));
			out.put(result);
		}
		return Response.ok(out);
	}

	private JSONObject newObject(String strKind, String strType) {
		long now = System.currentTimeMillis();
		return new JSONObject().put("uri", strKind + "/" + standIn.newId()).put("type", strType).put("attributes", new JSONObject())
				.put("crosswalks", new JSONArray()).put("createdTime", now).put("createdBy", ReltioStandIn.USER);
	}

	/**
	 * Puts a posted object into a stored one. The first posted crosswalk gives the attributes: what
	 * it gave before is replaced, all of it or, with partialOverride, only the attributes posted.
	 */
	private void fill(String strKind, JSONObject obj, JSONObject in, boolean bPartial, boolean bEndsMustExist) {
		if (strKind.equals("relations")) {
			for (String strEnd : new String[] { "startObject", "endObject" })
				if (in.has(strEnd))
					obj.put(strEnd, relationEnd(in.getJSONObject(strEnd), bEndsMustExist));
		}
		JSONArray crosswalks = in.optJSONArray("crosswalks");
		if (crosswalks == null || crosswalks.length() == 0)
			crosswalks = new JSONArray().put(new JSONObject().put("type", SOURCES + "Reltio").put("value", obj.getString("uri").substring(obj.getString("uri").indexOf('/') + 1)));
		JSONObject source = null;
		for (int i = 0; i < crosswalks.length(); i++) {
			JSONObject own = ownCrosswalk(obj, crosswalks.getJSONObject(i));
			if (source == null)
				source = own;
		}
		JSONObject attributes = in.optJSONObject("attributes");
		if (attributes == null)
			attributes = new JSONObject();
		removeContributions(obj, source, bPartial ? attributes.keySet() : null);
		for (String strName : attributes.keySet()) {
			JSONArray values = asArray(attributes.get(strName));
			JSONArray stored = obj.getJSONObject("attributes").optJSONArray(strName);
			if (stored == null)
				obj.getJSONObject("attributes").put(strName, stored = new JSONArray());
			for (int i = 0; i < values.length(); i++) {
				JSONObject v = newValue(obj.getString("type") + "/attributes/" + strName,
						obj.getString("uri") + "/attributes/" + strName + "/" + standIn.newId(), values.get(i));
				stored.put(v);
				source.getJSONArray("attributes").put(v.getString("uri"));
			}
		}
	}

	/** Removes the values the crosswalk gave (of the named attributes only, unless names is null). */
	private static void removeContributions(JSONObject obj, JSONObject xw, Set<String> names) {
		JSONArray given = xw.getJSONArray("attributes");
		List<Object> kept = new ArrayList<>();
		for (int i = 0; i < given.length(); i++) {
			String strValueUri = given.getString(i);
			String strName = strValueUri.substring(strValueUri.indexOf("/attributes/") + 12).split("/")[0];
			if (names == null || names.contains(strName))
				removeValue(obj, strValueUri);
			else
				kept.add(strValueUri);
		}
		xw.put("attributes", new JSONArray(kept));
	}

	private static void removeValue(JSONObject obj, String strValueUri) {
		JSONObject attributes = obj.getJSONObject("attributes");
		for (String strName : new ArrayList<>(attributes.keySet())) {
			JSONArray values = attributes.getJSONArray(strName);
			for (int i = values.length() - 1; i >= 0; i--)
				if (values.getJSONObject(i).optString("uri").equals(strValueUri))
					values.remove(i);
			if (values.length() == 0)
				attributes.remove(strName);
		}
	}

	private static JSONArray asArray(Object o) {
		return o instanceof JSONArray ? (JSONArray) o : new JSONArray().put(o);
	}

	/** A stored value from a posted one ({value,...} or a plain value); nested values get uris too. */
	private JSONObject newValue(String strAttrType, String strUri, Object item) {
		JSONObject v = new JSONObject();
		if (item instanceof JSONObject) {
			for (String strKey : ((JSONObject) item).keySet())
				if (!strKey.equals("uri") && !strKey.equals("type"))
					v.put(strKey, ((JSONObject) item).get(strKey));
		} else
			v.put("value", item);
		v.put("type", strAttrType).put("uri", strUri);
		// As in shape, a posted value is ov unless it says otherwise; no survivorship rule picks
		// among the values.
		if (!v.has("ov"))
			v.put("ov", true);
		if (v.opt("value") instanceof JSONObject) {
			JSONObject nested = v.getJSONObject("value");
			JSONObject out = new JSONObject();
			for (String strSub : nested.keySet()) {
				JSONArray values = asArray(nested.get(strSub));
				JSONArray stored = new JSONArray();
				for (int i = 0; i < values.length(); i++)
					stored.put(newValue(strAttrType + "/attributes/" + strSub, strUri + "/" + strSub + "/" + standIn.newId(), values.get(i)));
				out.put(strSub, stored);
			}
			v.put("value", out);
		}
		return v;
	}

	/** A relation's start or end: objectURI of the entity it names (by objectURI or crosswalks). */
	private JSONObject relationEnd(JSONObject in, boolean bMustExist) {
		JSONObject end = new JSONObject(in.toString());
		JSONObject entity = in.has("objectURI") ? resolve(in.getString("objectURI")) : findByCrosswalks("entities", in.optJSONArray("crosswalks"));
		if (entity == null) {
			if (bMustExist)
				throw new IllegalArgumentException("Relation end not found: " + in);
			return end;
		}
		end.put("objectURI", entity.getString("uri"));
		end.put("type", entity.getString("type"));
		if (!end.has("crosswalks"))
			end.put("crosswalks", stripped(entity.getJSONArray("crosswalks")));
		return end;
	}

	private static JSONArray stripped(JSONArray crosswalks) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < crosswalks.length(); i++) {
			JSONObject xw = new JSONObject(crosswalks.getJSONObject(i).toString());
			xw.remove("attributes");
			out.put(xw);
		}
		return out;
	}

	/** POST entities?changeRequestId=ID: the new objects go into the change request, not the tenant. */
	private Response createInChangeRequest(Request request) {
		String strDcr = request.param("changeRequestId");
		JSONObject dcr = standIn.changeRequestApi.get(strDcr);
		if (dcr == null)
			return Response.error(404, "Change request not found: " + strDcr);
		JSONArray in = asArray(request.json());
		for (int i = 0; i < in.length(); i++) {
			Object item = in.get(i);
			String strKind = item instanceof JSONObject && ((JSONObject) item).optString("type").startsWith("configuration/relationTypes/") ? "relations" : "entities";
			String strError = check(strKind, item);
			if (strError != null)
				return Response.error(400, strError);
			JSONObject obj = newObject(strKind, ((JSONObject) item).getString("type"));
			fill(strKind, obj, (JSONObject) item, false, false);
			JSONObject change = change(strKind.equals("entities") ? "CREATE_ENTITY" : "CREATE_RELATIONSHIP").put("newValue", obj);
			standIn.changeRequestApi.addChanges(strDcr, obj.getString("uri"), new JSONArray().put(change));
		}
		return Response.ok(dcr);
	}

	// ---- attribute changes (_update and change requests)

	private JSONObject change(String strType) {
		return new JSONObject().put("id", standIn.newId()).put("type", strType).put("createdTime", System.currentTimeMillis())
				.put("createdBy", ReltioStandIn.USER);
	}

	private static String attributeType(String strObjectType, String[] seg, int nNameIdx) {
		StringBuilder sb = new StringBuilder(strObjectType);
		for (int i = 0; i <= nNameIdx; i += 2)
			sb.append("/attributes/").append(seg[i]);
		return sb.toString();
	}

	/** The attributes object that holds seg[nNameIdx], walking "Name/ID/Sub/ID..."; null when a value on the way is missing. */
	private static JSONObject container(JSONObject obj, String[] seg, int nNameIdx) {
		if (!obj.has("attributes"))
			obj.put("attributes", new JSONObject());
		JSONObject map = obj.getJSONObject("attributes");
		for (int i = 0; i < nNameIdx; i += 2) {
			JSONObject v = findValue(map.optJSONArray(seg[i]), seg[i + 1]);
			if (v == null || !(v.opt("value") instanceof JSONObject))
				return null;
			map = v.getJSONObject("value");
		}
		return map;
	}

	private static JSONObject findValue(JSONArray values, String strId) {
		for (int i = 0; values != null && i < values.length(); i++) {
			String strUri = values.getJSONObject(i).optString("uri");
			if (strUri.substring(strUri.lastIndexOf('/') + 1).equals(strId))
				return values.getJSONObject(i);
		}
		return null;
	}

	/** The value an attribute path ("Name/ID", "Address/ID/Street/ID") points at, or null. */
	private static JSONObject valueAt(JSONObject obj, String[] seg) {
		if (seg.length % 2 != 0)
			return null;
		JSONObject map = container(obj, seg, seg.length - 2);
		return map == null ? null : findValue(map.optJSONArray(seg[seg.length - 2]), seg[seg.length - 1]);
	}

	/** Turns an _update body ([{type, uri, newValue?, crosswalk?}]) into changes against the object. */
	private JSONArray toChanges(JSONObject obj, JSONArray body) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < body.length(); i++) {
			JSONObject item = body.getJSONObject(i);
			String strType = item.getString("type");
			if (strType.equals("UPDATE_END_DATE")) {
				out.put(change(strType).put("newValue", item.get("newValue")));
				continue;
			}
			if (!Arrays.asList("INSERT_ATTRIBUTE", "UPDATE_ATTRIBUTE", "DELETE_ATTRIBUTE", "IGNORE_ATTRIBUTE").contains(strType))
				throw new IllegalArgumentException("Unsupported change type " + strType);
			String strUri = item.getString("uri");
			int n = strUri.indexOf("/attributes/");
			if (n < 0)
				throw new IllegalArgumentException("Not an attribute uri: " + strUri);
			String strPath = strUri.substring(n + 12);
			String[] seg = strPath.split("/");
			if (strType.equals("INSERT_ATTRIBUTE")) {
				// the uri names the attribute, or one of its values
				int nNameIdx = seg.length % 2 == 1 ? seg.length - 1 : seg.length - 2;
				if (container(obj, seg, nNameIdx) == null)
					throw new IllegalArgumentException("Attribute not found: " + strUri);
				String strContainer = String.join("/", Arrays.copyOf(seg, nNameIdx + 1));
				JSONArray values = asArray(item.opt("newValue"));
				for (int k = 0; k < values.length(); k++) {
					JSONObject c = change(strType).put("attributePath", strContainer + "/" + standIn.newId())
							.put("attributeType", attributeType(obj.getString("type"), seg, nNameIdx)).put("newValue", values.get(k));
					if (item.has("crosswalk"))
						c.put("crosswalk", item.get("crosswalk"));
					out.put(c);
				}
				continue;
			}
			if (seg.length % 2 == 1) {
				// the uri names the attribute: its first value is meant
				JSONObject map = container(obj, seg, seg.length - 1);
				JSONObject first = map == null ? null : map.optJSONArray(seg[seg.length - 1]) == null ? null : map.getJSONArray(seg[seg.length - 1]).optJSONObject(0);
				if (first != null) {
					strPath = strPath + first.getString("uri").substring(first.getString("uri").lastIndexOf('/'));
					seg = strPath.split("/");
				}
			}
			JSONObject v = valueAt(obj, seg);
			if (v == null)
				throw new IllegalArgumentException("Attribute value not found: " + strUri);
			JSONObject c = change(strType).put("attributePath", strPath).put("attributeType", attributeType(obj.getString("type"), seg, seg.length - 2));
			if (item.has("crosswalk"))
				c.put("crosswalk", item.get("crosswalk"));
			if (!strType.equals("INSERT_ATTRIBUTE") && !strType.equals("IGNORE_ATTRIBUTE"))
				c.put("oldValue", oldValue(v));
			if (strType.equals("UPDATE_ATTRIBUTE"))
				c.put("newValue", asArray(item.get("newValue")).get(0));
			if (strType.equals("IGNORE_ATTRIBUTE"))
				c.put("newValue", item.has("newValue") ? item.get("newValue") : new JSONObject().put("value", true));
			out.put(c);
		}
		return out;
	}

	private static JSONObject oldValue(JSONObject v) {
		JSONObject old = new JSONObject();
		for (String strKey : v.keySet())
			if (!strKey.equals("uri") && !strKey.equals("type") && !strKey.equals("ov"))
				old.put(strKey, v.get(strKey));
		return old;
	}

	/** Applies one change (see ChangeRequestApi) to the object; IllegalArgumentException when it does not fit. */
	public void applyChange(JSONObject obj, JSONObject change) {
		String strType = change.getString("type");
		if (strType.equals("UPDATE_END_DATE")) {
			obj.put("endDate", change.get("newValue"));
			return;
		}
		String strPath = change.getString("attributePath");
		String[] seg = strPath.split("/");
		String strValueUri = obj.getString("uri") + "/attributes/" + strPath;
		JSONObject map = container(obj, seg, seg.length - 2);
		if (map == null)
			throw new IllegalArgumentException("Attribute not found: " + strValueUri);
		String strName = seg[seg.length - 2];
		if (strType.equals("INSERT_ATTRIBUTE")) {
			if (!map.has(strName))
				map.put(strName, new JSONArray());
			map.getJSONArray(strName).put(newValue(change.getString("attributeType"), strValueUri, change.opt("newValue")));
			if (change.has("crosswalk")) {
				JSONObject own = ownCrosswalk(obj, change.getJSONObject("crosswalk"));
				if (seg.length == 2)
					own.getJSONArray("attributes").put(strValueUri);
			}
			return;
		}
		JSONObject v = findValue(map.optJSONArray(strName), seg[seg.length - 1]);
		if (v == null)
			throw new IllegalArgumentException("Attribute value not found: " + strValueUri);
		switch (strType) {
		case "UPDATE_ATTRIBUTE":
			JSONObject nv = newValue(v.getString("type"), strValueUri, change.get("newValue"));
			for (String strKey : nv.keySet())
				v.put(strKey, nv.get(strKey));
			break;
		case "DELETE_ATTRIBUTE":
			JSONArray values = map.getJSONArray(strName);
			for (int i = values.length() - 1; i >= 0; i--)
				if (values.getJSONObject(i) == v)
					values.remove(i);
			if (values.length() == 0)
				map.remove(strName);
			break;
		case "IGNORE_ATTRIBUTE":
			boolean bIgnored = change.getJSONObject("newValue").optBoolean("value", true);
			v.put("ignored", bIgnored).put("ov", !bIgnored);
			break;
		default:
			throw new IllegalArgumentException("Unsupported change type " + strType);
		}
	}

	/** POST {uri}/_update: applies the changes, or with ?changeRequestId= records them in the change request. */
	private Response update(String strUri, Request request) {
		JSONObject obj = resolve(strUri);
		String strDcr = request.param("changeRequestId");
		JSONObject base = obj;
		JSONObject dcr = null;
		if (strDcr != null) {
			dcr = standIn.changeRequestApi.get(strDcr);
			if (dcr == null)
				return Response.error(404, "Change request not found: " + strDcr);
			base = standIn.changeRequestApi.applyTo(obj != null ? obj : new JSONObject().put("uri", strUri), List.of(strDcr));
			if (!base.has("type"))
				base = null;
		}
		if (base == null)
			return Response.error(404, "Object not found: " + strUri);
		JSONArray changes = toChanges(base, asArray(request.json()));
		if (dcr != null) {
			standIn.changeRequestApi.addChanges(strDcr, base.getString("uri"), changes);
			return Response.ok(dcr);
		}
		for (int i = 0; i < changes.length(); i++)
			applyChange(obj, changes.getJSONObject(i));
		store(obj);
		return Response.ok(view(obj, request));
	}

	private Response withChangeRequests(String strUri, Request request) {
		JSONObject obj = resolve(strUri);
		List<String> ids = new ArrayList<>();
		for (String strIds : request.query.getOrDefault("changeRequestIds", List.of()))
			ids.addAll(Arrays.asList(strIds.split(",")));
		JSONObject result = standIn.changeRequestApi.applyTo(obj != null ? obj : new JSONObject().put("uri", strUri), ids);
		if (!result.has("type"))
			return Response.error(404, "Object not found: " + strUri);
		return Response.ok(view(result, request));
	}

	// ---- crosswalks

	/** POST {uri}/crosswalks body [crosswalk]: adds the crosswalks the object lacks. */
	private Response addCrosswalks(String strUri, Request request) {
		JSONObject obj = resolve(strUri);
		if (obj == null)
			return Response.error(404, "Object not found: " + strUri);
		JSONArray in = asArray(request.json());
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject xw = in.getJSONObject(i);
			if (xw.optString("type").isEmpty() || xw.optString("value").isEmpty())
				return Response.error(400, "Crosswalk " + xw + " needs a type and a value");
		}
		for (int i = 0; i < in.length(); i++)
			out.put(ownCrosswalk(obj, in.getJSONObject(i)));
		store(obj);
		return Response.ok(out);
	}

	/** The object holding the crosswalk with this uri, or null. */
	private JSONObject ownerOfCrosswalk(String strXwUri) {
		for (JSONObject obj : standIn.objects.values()) {
			JSONArray crosswalks = shape(obj).getJSONArray("crosswalks");
			for (int i = 0; i < crosswalks.length(); i++)
				if (crosswalks.getJSONObject(i).getString("uri").equals(strXwUri))
					return obj;
		}
		return null;
	}

	private static int crosswalkIndex(JSONObject obj, String strXwUri) {
		JSONArray crosswalks = obj.getJSONArray("crosswalks");
		for (int i = 0; i < crosswalks.length(); i++)
			if (crosswalks.getJSONObject(i).getString("uri").equals(strXwUri))
				return i;
		return -1;
	}

	/** PUT {crosswalkUri}/deleteDate {"value":date}: end-dates the crosswalk; with all end-dated, the object too. */
	private Response endDateCrosswalk(String strXwUri, JSONObject body) {
		JSONObject obj = ownerOfCrosswalk(strXwUri);
		if (obj == null)
			return Response.error(404, "Crosswalk not found: " + strXwUri);
		JSONArray crosswalks = obj.getJSONArray("crosswalks");
		crosswalks.getJSONObject(crosswalkIndex(obj, strXwUri)).put("deleteDate", body.get("value"));
		boolean bAllEnded = true;
		for (int i = 0; i < crosswalks.length(); i++)
			bAllEnded &= crosswalks.getJSONObject(i).has("deleteDate");
		if (bAllEnded)
			obj.put("endDate", body.get("value"));
		store(obj);
		return Response.ok(new JSONArray().put(new JSONObject().put("successful", true).put("uri", strXwUri)));
	}

	/** DELETE {crosswalkUri}: removes the crosswalk and what it gave; the object goes with its last crosswalk. */
	private Response deleteCrosswalk(String strXwUri) {
		JSONObject obj = ownerOfCrosswalk(strXwUri);
		if (obj == null)
			return Response.error(404, "Crosswalk not found: " + strXwUri);
		removeCrosswalk(obj, crosswalkIndex(obj, strXwUri));
		return Response.ok(new JSONObject().put("status", "success"));
	}

	private void removeCrosswalk(JSONObject obj, int nIndex) {
		JSONObject xw = obj.getJSONArray("crosswalks").getJSONObject(nIndex);
		removeContributions(obj, xw, null);
		obj.getJSONArray("crosswalks").remove(nIndex);
		if (obj.getJSONArray("crosswalks").length() == 0)
			remove(obj);
		else
			store(obj);
	}

	/** POST {type}/crosswalks/_delete body [{type, value, sourceTable?}]: all or nothing. */
	private Response deleteCrosswalks(String strKind, Request request) {
		JSONArray in = asArray(request.json());
		int nMax = request.param("maxObjectsToUpdate") == null ? 0 : Integer.parseInt(request.param("maxObjectsToUpdate"));
		List<JSONObject> owners = new ArrayList<>();
		for (int i = 0; i < in.length(); i++) {
			JSONObject owner = findByCrosswalks(strKind, new JSONArray().put(in.getJSONObject(i)));
			if (owner == null)
				return Response.ok(new JSONObject().put("status", "failed").put("errorMessage", "Crosswalk not found: " + in.get(i)));
			owners.add(owner);
		}
		if (nMax > 0 && new java.util.HashSet<>(owners).size() > nMax)
			return Response.ok(new JSONObject().put("status", "failed").put("errorMessage", "maxObjectsToUpdate " + nMax + " exceeded"));
		for (int i = 0; i < in.length(); i++) {
			JSONObject owner = owners.get(i);
			JSONObject xw = crosswalkOf(owner, in.getJSONObject(i));
			if (xw != null)
				removeCrosswalk(owner, crosswalkIndex(owner, xw.getString("uri")));
		}
		return Response.ok(new JSONObject().put("status", "success"));
	}

	/** GET {type}/_byCrosswalk/{value}?type=S: entities as [{successful, uri, object}]; a relation as itself unless returnUriOnly. */
	private Response byCrosswalk(String strKind, String strValue, Request request) {
		JSONObject wanted = new JSONObject().put("type", sourceType(request.param("type"))).put("value", strValue);
		String strTable = request.param("sourceTable");
		boolean bUriOnly = "true".equals(request.param("returnUriOnly"));
		JSONObject found = null;
		for (JSONObject obj : objectsOf(strKind)) {
			JSONArray crosswalks = obj.getJSONArray("crosswalks");
			for (int i = 0; i < crosswalks.length() && found == null; i++) {
				JSONObject xw = crosswalks.getJSONObject(i);
				if (sourceType(xw.getString("type")).equals(wanted.getString("type")) && xw.getString("value").equals(strValue)
						&& (strTable == null || strTable.equals(xw.optString("sourceTable"))))
					found = obj;
			}
		}
		if (strKind.equals("relations") && !bUriOnly)
			return found == null ? Response.error(404, "No relation found by crosswalk " + wanted) : Response.ok(view(found, request));
		JSONObject result = new JSONObject();
		if (found == null)
			result.put("successful", false).put("errors", new JSONObject().put("errorType", "OBJECT_NOT_FOUND").put("errorCode", 404)
					.put("errorMessage", "No object found by crosswalk " + wanted));
		else {
			result.put("successful", true).put("uri", found.getString("uri"));
			if (!bUriOnly)
				result.put("object", view(found, request));
		}
		return Response.ok(new JSONArray().put(result));
	}

	// ---- merge

	/** POST {winner}/_sameAs?uri={loser}&explicitWinner={winner}: the loser's crosswalks and values go to the winner. */
	private Response sameAs(String strUri, Request request) {
		JSONObject winner = resolve(strUri);
		JSONObject loser = request.param("uri") == null ? null : resolve(request.param("uri"));
		if (winner == null || loser == null)
			return Response.error(404, "Object not found: " + (winner == null ? strUri : request.param("uri")));
		if (request.param("explicitWinner") != null && resolve(request.param("explicitWinner")) == loser) {
			loser = winner;
			winner = resolve(request.param("explicitWinner"));
		}
		if (winner == loser)
			return Response.error(400, "Objects are already merged: " + winner.getString("uri"));
		String strWinner = winner.getString("uri");
		String strLoser = loser.getString("uri");
		// Unlike a real merge, the loser's crosswalks and values are only appended to the winner,
		// with no survivorship. Relations whose startObject or endObject name the loser keep its
		// uri and reach the winner only through mergedInto in resolve.
		merges.computeIfAbsent(strWinner, k -> new ArrayList<>()).add(new JSONObject(loser.toString()));
		for (Map.Entry<String, String> e : mergedInto.entrySet())
			if (e.getValue().equals(strLoser))
				e.setValue(strWinner);
		mergedInto.put(strLoser, strWinner);
		JSONArray crosswalks = loser.getJSONArray("crosswalks");
		for (int i = 0; i < crosswalks.length(); i++)
			winner.getJSONArray("crosswalks").put(crosswalks.get(i));
		JSONObject attributes = loser.optJSONObject("attributes");
		for (String strName : attributes == null ? new ArrayList<String>() : attributes.keySet()) {
			if (!winner.getJSONObject("attributes").has(strName))
				winner.getJSONObject("attributes").put(strName, new JSONArray());
			JSONArray values = attributes.getJSONArray(strName);
			for (int i = 0; i < values.length(); i++)
				winner.getJSONObject("attributes").getJSONArray(strName).put(values.get(i));
		}
		standIn.objects.remove(strLoser);
		store(winner);
		return Response.ok(view(winner, request));
	}

	/** POST {winner}/_treeUnmerge?contributorURI={loser}: the loser comes back with its crosswalks and values. */
	private Response treeUnmerge(String strUri, Request request) {
		JSONObject winner = resolve(strUri);
		String strLoser = request.param("contributorURI");
		List<JSONObject> losers = winner == null ? null : merges.get(winner.getString("uri"));
		JSONObject loser = null;
		for (int i = 0; losers != null && i < losers.size(); i++)
			if (losers.get(i).getString("uri").equals(strLoser))
				loser = losers.remove(i);
		if (loser == null)
			return Response.error(404, "No contributor " + strLoser + " merged into " + strUri);
		mergedInto.remove(strLoser);
		JSONArray crosswalks = loser.getJSONArray("crosswalks");
		for (int i = 0; i < crosswalks.length(); i++) {
			int n = crosswalkIndex(winner, crosswalks.getJSONObject(i).getString("uri"));
			if (n >= 0) {
				JSONObject xw = winner.getJSONArray("crosswalks").getJSONObject(n);
				removeContributions(winner, new JSONObject(xw.toString()), null);
				winner.getJSONArray("crosswalks").remove(n);
				crosswalks.put(i, xw);
			}
		}
		for (String strName : new ArrayList<>(winner.getJSONObject("attributes").keySet()))
			for (int i = winner.getJSONObject("attributes").getJSONArray(strName).length() - 1; i >= 0; i--)
				if (winner.getJSONObject("attributes").getJSONArray(strName).getJSONObject(i).optString("uri").startsWith(strLoser + "/"))
					removeValue(winner, winner.getJSONObject("attributes").getJSONArray(strName).getJSONObject(i).getString("uri"));
		store(loser);
		store(winner);
		return Response.ok(new JSONObject().put("a", view(winner, request)).put("b", view(loser, request)));
	}

	/** GET {uri}/_crosswalkTree: {uri, crosswalks, merges:[{losers:[{uri, crosswalks}]}]}. */
	private Response crosswalkTree(String strUri) {
		JSONObject obj = resolve(strUri);
		if (obj == null)
			return Response.error(404, "Object not found: " + strUri);
		JSONArray arrMerges = new JSONArray();
		for (JSONObject loser : merges.getOrDefault(obj.getString("uri"), List.of()))
			arrMerges.put(new JSONObject().put("mergeReason", "Merge by hand").put("losers",
					new JSONArray().put(new JSONObject().put("uri", loser.getString("uri")).put("crosswalks", loser.getJSONArray("crosswalks")))));
		return Response.ok(new JSONObject().put("uri", obj.getString("uri")).put("crosswalks", obj.getJSONArray("crosswalks")).put("merges", arrMerges));
	}

	// ---- search

	/** GET {type}?filter=...[&offset=N][&max=N]: the objects that pass the filter. */
	private Response find(String strKind, Request request) {
		List<JSONObject> found = search(strKind, request.param("filter"));
		int nOffset = request.param("offset") == null ? 0 : Integer.parseInt(request.param("offset"));
		int nMax = request.param("max") == null ? found.size() : Integer.parseInt(request.param("max"));
		JSONArray out = new JSONArray();
		for (int i = nOffset; i < found.size() && out.length() < nMax; i++)
			out.put(view(found.get(i), request));
		return Response.ok(out);
	}

	private List<JSONObject> search(String strKind, String strFilter) {
		Predicate<JSONObject> filter = new Filter(strFilter).parse();
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject obj : objectsOf(strKind))
			if (filter.test(obj))
				found.add(obj);
		return found;
	}

	/** POST {type}/_scan?filter=&max=N, body "" and then {"cursor":{value}}: {cursor, objects}; no objects when done. */
	private Response scan(String strKind, Request request) {
		JSONObject body = (JSONObject) request.json();
		int nMax = request.param("max") == null ? 100 : Integer.parseInt(request.param("max"));
		String strScan;
		int nPos = 0;
		if (body.has("cursor")) {
			String[] cursor = body.getJSONObject("cursor").getString("value").split(":");
			strScan = cursor[0];
			nPos = Integer.parseInt(cursor[1]);
			if (!scans.containsKey(strScan))
				return Response.error(404, "Cursor not found: " + body);
		} else {
			strScan = standIn.newId();
			List<String> uris = new ArrayList<>();
			for (JSONObject obj : search(strKind, request.param("filter")))
				uris.add(obj.getString("uri"));
			scans.put(strScan, uris);
		}
		List<String> uris = scans.get(strScan);
		JSONObject out = new JSONObject().put("cursor", new JSONObject().put("value", strScan + ":" + (nPos + nMax)));
		if (nPos >= uris.size()) {
			scans.remove(strScan);
			return Response.ok(out);
		}
		JSONArray objects = new JSONArray();
		for (int i = nPos; i < uris.size() && i < nPos + nMax; i++)
			if (standIn.objects.containsKey(uris.get(i)))
				objects.put(view(standIn.objects.get(uris.get(i)), request));
		return Response.ok(out.put("objects", objects));
	}

	/**
	 * POST entities/_matches?max=N body [entity]: per entity {object:{rule:[match]}}; a match is a
	 * stored entity of the same type holding every posted value (case and spaces aside).
	 */
	private Response matches(String strKind, Request request) {
		JSONArray in = asArray(request.json());
		int nMax = request.param("max") == null ? 10 : Integer.parseInt(request.param("max"));
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject entity = in.getJSONObject(i);
			JSONArray found = new JSONArray();
			for (JSONObject obj : objectsOf(strKind)) {
				if (found.length() >= nMax || !obj.getString("type").equals(entity.optString("type")) || obj.getString("uri").equals(entity.optString("uri")))
					continue;
				boolean bAll = true;
				JSONObject attributes = entity.optJSONObject("attributes");
				for (String strName : attributes == null ? new ArrayList<String>() : attributes.keySet()) {
					List<String> have = new ArrayList<>();
					leaves(obj.getJSONObject("attributes").opt(strName), have);
					List<String> want = new ArrayList<>();
					leaves(attributes.get(strName), want);
					bAll &= have.containsAll(want);
				}
				if (bAll)
					found.put(view(obj, request));
			}
			JSONObject rules = new JSONObject();
			if (found.length() > 0)
				rules.put(entity.optString("type") + "/matchGroups/exact", found);
			out.put(new JSONObject().put("object", rules));
		}
		return Response.ok(out);
	}

	/** The plain values under an attribute, normalised (case, spaces). */
	private static void leaves(Object o, List<String> out) {
		if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				leaves(((JSONArray) o).get(i), out);
		} else if (o instanceof JSONObject) {
			JSONObject obj = (JSONObject) o;
			if (obj.has("value"))
				leaves(obj.get("value"), out);
			else
				for (String strKey : obj.keySet())
					leaves(obj.get(strKey), out);
		} else if (o != null && o != JSONObject.NULL)
			out.add(cleansed(o.toString()).toUpperCase());
	}

	private static String cleansed(String s) {
		return s.trim().replaceAll("\\s+", " ");
	}

	/** POST entities/cleanse?type=... body {attributes, type}: the attributes with every text value trimmed and its spaces collapsed. */
	private Response cleanse(Request request) {
		JSONObject body = (JSONObject) request.json();
		JSONObject attributes = new JSONObject(body.optJSONObject("attributes") == null ? "{}" : body.getJSONObject("attributes").toString());
		cleanse(attributes);
		return Response.ok(new JSONObject().put("attributes", attributes));
	}

	private static void cleanse(Object o) {
		if (o instanceof JSONArray) {
			JSONArray arr = (JSONArray) o;
			for (int i = 0; i < arr.length(); i++)
				if (arr.get(i) instanceof String)
					arr.put(i, cleansed(arr.getString(i)));
				else
					cleanse(arr.get(i));
		} else if (o instanceof JSONObject) {
			JSONObject obj = (JSONObject) o;
			for (String strKey : obj.keySet())
				if (strKey.equals("value") && obj.get(strKey) instanceof String)
					obj.put(strKey, cleansed(obj.getString(strKey)));
				else
					cleanse(obj.get(strKey));
		}
	}

	/**
	 * The search filter: equals, startsWith, containsWordStartingWith, contains, exists, missing
	 * of a path ("type", "uri", "attributes.Name", "attributes.Address.City", "crosswalks.value"),
	 * joined by and/or (left to right), with not and parentheses.
	 */
	private static class Filter {
		private final String s;
		private int pos;

		Filter(String s) {
			this.s = s == null ? "" : s;
		}

		Predicate<JSONObject> parse() {
			if (s.isBlank())
				return obj -> true;
			Predicate<JSONObject> p = expr();
			skip();
			if (pos < s.length())
				throw new IllegalArgumentException("Bad filter at " + pos + ": " + s);
			return p;
		}

		private void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		private boolean word(String w) {
			skip();
			if (s.regionMatches(true, pos, w, 0, w.length()) && (pos + w.length() == s.length() || !Character.isLetter(s.charAt(pos + w.length())))) {
				pos += w.length();
				return true;
			}
			return false;
		}

		private void expect(char c) {
			skip();
			if (pos >= s.length() || s.charAt(pos) != c)
				throw new IllegalArgumentException("Bad filter, '" + c + "' expected at " + pos + ": " + s);
			pos++;
		}

		private Predicate<JSONObject> expr() {
			Predicate<JSONObject> p = term();
			while (true) {
				if (word("and"))
					p = p.and(term());
				else if (word("or"))
					p = p.or(term());
				else
					return p;
			}
		}

		private Predicate<JSONObject> term() {
			if (word("not"))
				return term().negate();
			skip();
			if (pos < s.length() && s.charAt(pos) == '(') {
				pos++;
				Predicate<JSONObject> p = expr();
				expect(')');
				return p;
			}
			int start = pos;
			while (pos < s.length() && Character.isLetter(s.charAt(pos)))
				pos++;
			String strFunc = s.substring(start, pos);
			expect('(');
			List<String> args = new ArrayList<>();
			while (true) {
				skip();
				StringBuilder sb = new StringBuilder();
				if (pos < s.length() && s.charAt(pos) == '\'') {
					int end = s.indexOf('\'', pos + 1);
					if (end < 0)
						throw new IllegalArgumentException("Bad filter, unclosed quote: " + s);
					sb.append(s, pos + 1, end);
					pos = end + 1;
				} else {
					while (pos < s.length() && s.charAt(pos) != ',' && s.charAt(pos) != ')')
						sb.append(s.charAt(pos++));
				}
				args.add(sb.toString().trim());
				skip();
				if (pos < s.length() && s.charAt(pos) == ',') {
					pos++;
					continue;
				}
				expect(')');
				break;
			}
			List<String> path = Arrays.asList(args.get(0).split("\\."));
			String strArg = args.size() > 1 ? args.get(1) : "";
			String a = strArg.toUpperCase();
			switch (strFunc) {
			case "equals":
				return obj -> values(obj, path).stream().anyMatch(v -> v.equalsIgnoreCase(strArg));
			case "startsWith":
				return obj -> values(obj, path).stream().anyMatch(v -> v.toUpperCase().startsWith(a));
			case "containsWordStartingWith":
				return obj -> values(obj, path).stream().anyMatch(v -> Arrays.stream(v.toUpperCase().split("\\s+")).anyMatch(w -> w.startsWith(a)));
			case "contains":
				// Every * is dropped and what is left must appear as one substring, so 'jo*n'
				// finds 'JON' but not 'JOHN', which a wildcard match would find.
				return obj -> values(obj, path).stream().anyMatch(v -> v.toUpperCase().contains(a.replace("*", "")));
			case "exists":
				return obj -> !values(obj, path).isEmpty();
			case "missing":
				return obj -> values(obj, path).isEmpty();
			default:
				throw new IllegalArgumentException("Unsupported filter function " + strFunc + ": " + s);
			}
		}

		private static List<String> values(JSONObject obj, List<String> path) {
			List<String> out = new ArrayList<>();
			collect(obj, path, out);
			return out;
		}

		private static void collect(Object node, List<String> path, List<String> out) {
			if (node instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) node).length(); i++)
					collect(((JSONArray) node).get(i), path, out);
				return;
			}
			if (path.isEmpty()) {
				if (node instanceof JSONObject && ((JSONObject) node).has("value"))
					collect(((JSONObject) node).get("value"), path, out);
				else if (node != null && node != JSONObject.NULL && !(node instanceof JSONObject))
					out.add(node.toString());
				return;
			}
			if (!(node instanceof JSONObject))
				return;
			JSONObject obj = (JSONObject) node;
			if (!obj.has(path.get(0)) && obj.opt("value") instanceof JSONObject)
				obj = obj.getJSONObject("value");
			collect(obj.opt(path.get(0)), path.subList(1, path.size()), out);
		}
	}
}
