package stubs.reltio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.reltio.ReltioStandIn.Request;
import stubs.reltio.ReltioStandIn.Response;

/**
 * Part of the Reltio stand-in (see ReltioStandIn): the tenant's change requests (DCRs) under
 * /reltio/api/{tenant}/changeRequests, kept in standIn.changeRequests by uri "changeRequests/ID".
 *
 * A stored change request:
 *   {uri:"changeRequests/ID", type, state, createdBy, createdTime, updatedTime, externalInfo?,
 *    changes:{"entities/E":[change, ...], "relations/R":[...]}}
 * state is "AWAITING_REVIEW" when created; the workflow part (WorkflowApi) may set "REJECTED", or
 * call apply(), which applies the changes to the tenant's objects and sets "APPLIED".
 * A change is {id, type, createdTime, createdBy, ...}:
 *   CREATE_ENTITY / CREATE_RELATIONSHIP: newValue = the whole new object (uri, type, attributes, crosswalks)
 *   INSERT_ATTRIBUTE: attributePath "Name/ID" (nested "Address/ID/Street/ID"), attributeType, newValue {value,...}, crosswalk?
 *   UPDATE_ATTRIBUTE: attributePath of the value, attributeType, newValue, oldValue, crosswalk?
 *   DELETE_ATTRIBUTE: attributePath, attributeType, oldValue
 *   IGNORE_ATTRIBUTE: attributePath, attributeType, newValue {value:true|false}
 *   UPDATE_END_DATE: newValue (ms)
 * TenantApi turns POST entities?changeRequestId= and _update?changeRequestId= into such changes
 * (addChanges) and shows an object with them (applyTo) for _withChangeRequests.
 */
public class ChangeRequestApi {

	public static final String PREFIX = "changeRequests/";

	private final ReltioStandIn standIn;

	public ChangeRequestApi(ReltioStandIn standIn) {
		this.standIn = standIn;
	}

	/** Requests whose path starts with "changeRequests". */
	public Response handle(Request request) throws Exception {
		List<String> path = request.path;
		String strMethod = request.method;
		if (path.size() == 1 && strMethod.equals("POST"))
			return Response.ok(create());
		if (path.size() < 2)
			return Response.error(404, "Not found: " + String.join("/", path));
		JSONObject dcr = get(path.get(1));
		if (dcr == null)
			return Response.error(404, "Change request not found: " + path.get(1));
		if (path.size() == 2 && strMethod.equals("GET"))
			return Response.ok(dcr);
		if (path.size() == 2 && strMethod.equals("DELETE")) {
			standIn.changeRequests.remove(dcr.getString("uri"));
			return Response.ok(new JSONObject().put("status", "success"));
		}
		if (path.size() == 3 && path.get(2).equals("_externalInfo")) {
			if (strMethod.equals("GET"))
				return Response.ok(dcr.has("externalInfo") ? dcr.getJSONObject("externalInfo") : "");
			if (strMethod.equals("POST")) {
				dcr.put("externalInfo", (JSONObject) request.json());
				dcr.put("updatedTime", System.currentTimeMillis());
				return Response.ok(dcr);
			}
		}
		if (path.size() > 3 && path.get(2).equals("changes") && strMethod.equals("GET")) {
			String strObjectUri = String.join("/", path.subList(3, path.size()));
			JSONArray changes = dcr.getJSONObject("changes").optJSONArray(strObjectUri);
			if (changes == null)
				return Response.error(404, "No changes for " + strObjectUri + " in " + dcr.getString("uri"));
			return Response.ok(changes);
		}
		return Response.error(404, "Not found: " + String.join("/", path));
	}

	/** The change request by id ("ID" or "changeRequests/ID"), or null. */
	public JSONObject get(String strId) {
		return standIn.changeRequests.get(strId.startsWith(PREFIX) ? strId : PREFIX + strId);
	}

	private JSONObject create() {
		long now = System.currentTimeMillis();
		JSONObject dcr = new JSONObject();
		dcr.put("uri", PREFIX + standIn.newId());
		dcr.put("type", "configuration/changeRequestTypes/default");
		dcr.put("state", "AWAITING_REVIEW");
		dcr.put("createdBy", ReltioStandIn.USER);
		dcr.put("createdTime", now);
		dcr.put("updatedTime", now);
		dcr.put("changes", new JSONObject());
		standIn.changeRequests.put(dcr.getString("uri"), dcr);
		return dcr;
	}

	/** Records changes to an object in a change request instead of applying them (TenantApi calls this for ?changeRequestId=). */
	public void addChanges(String strChangeRequestId, String strObjectUri, JSONArray changes) {
		JSONObject dcr = get(strChangeRequestId);
		JSONObject all = dcr.getJSONObject("changes");
		if (!all.has(strObjectUri))
			all.put(strObjectUri, new JSONArray());
		for (int i = 0; i < changes.length(); i++)
			all.getJSONArray(strObjectUri).put(changes.get(i));
		dcr.put("updatedTime", System.currentTimeMillis());
	}

	/**
	 * The object as it would be with the given change requests' changes applied (for
	 * _withChangeRequests). The object may hold only its uri when a change request creates it; the
	 * result then has no type unless one of the change requests creates it. Changes that no longer
	 * fit the object are left out.
	 */
	public JSONObject applyTo(JSONObject object, List<String> changeRequestIds) {
		JSONObject result = new JSONObject(object.toString());
		String strUri = object.getString("uri");
		for (String strId : changeRequestIds) {
			JSONObject dcr = get(strId);
			JSONArray changes = dcr == null ? null : dcr.getJSONObject("changes").optJSONArray(strUri);
			for (int i = 0; changes != null && i < changes.length(); i++) {
				JSONObject change = changes.getJSONObject(i);
				if (change.getString("type").startsWith("CREATE_"))
					result = new JSONObject(change.getJSONObject("newValue").toString());
				else if (result.has("type")) {
					try {
						standIn.tenantApi.applyChange(result, change);
					} catch (IllegalArgumentException e) {
						// a conflicting change is left out
					}
				}
			}
		}
		return result;
	}
	/** Applies a change request's changes to the tenant's objects and marks it APPLIED (WorkflowApi calls this on approval). */
	public void apply(String strChangeRequestId) {
		JSONObject dcr = get(strChangeRequestId);
		List<String> ids = new ArrayList<>();
		ids.add(dcr.getString("uri"));
		for (String strObjectUri : dcr.getJSONObject("changes").keySet()) {
			JSONObject current = standIn.tenantApi.resolve(strObjectUri);
			JSONObject result = applyTo(current != null ? current : new JSONObject().put("uri", strObjectUri), ids);
			if (result.has("type"))
				standIn.tenantApi.store(result);
		}
		dcr.put("state", "APPLIED");
		dcr.put("updatedTime", System.currentTimeMillis());
	}
}
