package stubs.reltio;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.reltio.ReltioStandIn.Request;
import stubs.reltio.ReltioStandIn.Response;

/**
 * Part of the Reltio stand-in (see ReltioStandIn): the tenant's change requests (DCRs), kept in
 * standIn.changeRequests by uri "changeRequests/ID".
 */
public class ChangeRequestApi {

	private final ReltioStandIn standIn;

	public ChangeRequestApi(ReltioStandIn standIn) {
		this.standIn = standIn;
	}

	/** Requests whose path starts with "changeRequests". */
	public Response handle(Request request) throws Exception {
		return Response.error(404, "Not found: " + String.join("/", request.path));
	}

	/** Records changes to an object in a change request instead of applying them (TenantApi calls this for ?changeRequestId=). */
	public void addChanges(String strChangeRequestId, String strObjectUri, JSONArray changes) {
	}

	/** The object as it would be with the given change requests' changes applied (for _withChangeRequests). */
	public JSONObject applyTo(JSONObject object, List<String> changeRequestIds) {
		return object;
	}
}
