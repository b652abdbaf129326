package stubs.reltio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.reltio.ReltioStandIn.Request;
import stubs.reltio.ReltioStandIn.Response;

/**
 * Part of the Reltio stand-in (see ReltioStandIn): the RDM API (reference data lookups), as
 * ReltioConnect calls it. Paths after /rdm/:
 * GET/PUT configuration/{rdmTenant}/ (lookupTypes and sources), POST lookups/{rdmTenant}/_dbscan?limit=N
 * with the scroll id as raw body ("" first; an empty values array ends the scan), POST lookups/{rdmTenant}/
 * body [lookup] (create or replace by type and code), GET and DELETE lookups/{rdmTenant}/{type}/{code}.
 * One RDM tenant: the tenant segment is required but not told apart. Data file keys: "lookups", "rdmConfig".
 */
public class RdmApi {

	private final ReltioStandIn standIn;
	/** Lookups by "{type}/{code}", type being the bare lookup type name. */
	public final Map<String, JSONObject> lookups = new LinkedHashMap<>();
	public JSONObject config = new JSONObject().put("lookupTypes", new JSONArray()).put("sources", new JSONArray());
	/** Open scans by scroll id: the lookups not yet returned. */
	private final Map<String, List<JSONObject>> scrolls = new LinkedHashMap<>();

	public RdmApi(ReltioStandIn standIn) {
		this.standIn = standIn;
	}

	public void load(JSONObject data) {
		if (data.has("rdmConfig"))
			config = data.getJSONObject("rdmConfig");
		JSONArray arr = data.optJSONArray("lookups");
		for (int i = 0; arr != null && i < arr.length(); i++)
			put(arr.getJSONObject(i));
	}

	private String put(JSONObject lookup) {
		String strType = lookup.getString("type");
		String strKey = strType.substring(strType.lastIndexOf('/') + 1) + "/" + lookup.getString("code");
		lookups.put(strKey, lookup);
		return strKey;
	}

	public Response handle(Request request) throws Exception {
		List<String> path = request.path;
		if (path.size() == 2 && path.get(0).equals("configuration")) {
			if (request.method.equals("PUT"))
				config = new JSONObject(request.body);
			return Response.ok(config);
		}
		if (path.size() < 2 || !path.get(0).equals("lookups"))
			return Response.error(404, "Not found: " + String.join("/", path));
		if (path.size() == 3 && path.get(2).equals("_dbscan") && request.method.equals("POST"))
			return scan(request);
		if (path.size() == 2 && request.method.equals("POST")) {
			JSONArray arrIn = new JSONArray(request.body);
			JSONArray arrOut = new JSONArray();
			for (int i = 0; i < arrIn.length(); i++) {
				if (!arrIn.getJSONObject(i).has("type") || !arrIn.getJSONObject(i).has("code")) {
					arrOut.put(new JSONObject().put("error", new JSONObject().put("errorMessage", "type and code are required")));
					continue;
				}
				put(arrIn.getJSONObject(i));
				arrOut.put(arrIn.getJSONObject(i));
			}
			return Response.ok(arrOut);
		}
		if (path.size() == 4) {
			String strKey = path.get(2) + "/" + path.get(3);
			JSONObject lookup = lookups.get(strKey);
			if (lookup == null)
				return Response.error(404, "Lookup not found: " + strKey);
			if (request.method.equals("DELETE")) {
				lookups.remove(strKey);
				return Response.ok(new JSONObject().put("status", "success"));
			}
			if (request.method.equals("GET"))
				return Response.ok(lookup);
		}
		return Response.error(404, "Not found: " + String.join("/", path));
	}

	/** One page of a scan; the first call (empty body) takes a snapshot of the lookups. */
	private Response scan(Request request) {
		String strScrollId = request.body == null ? "" : request.body.trim();
		int nLimit = request.param("limit") == null ? 100 : Integer.parseInt(request.param("limit"));
		if (strScrollId.isEmpty()) {
			strScrollId = standIn.newId();
			scrolls.put(strScrollId, new ArrayList<>(lookups.values()));
		}
		List<JSONObject> lstLeft = scrolls.get(strScrollId);
		if (lstLeft == null)
			return Response.error(400, "Unknown scrollId: " + strScrollId);
		JSONArray arrPage = new JSONArray();
		while (!lstLeft.isEmpty() && arrPage.length() < nLimit)
			arrPage.put(lstLeft.remove(0));
		if (arrPage.length() == 0)
			scrolls.remove(strScrollId);
		return Response.ok(new JSONObject().put("scrollId", strScrollId).put("values", arrPage));
	}
}
