package stubs.reltio;

import org.json.JSONObject;

import stubs.reltio.ReltioStandIn.Request;
import stubs.reltio.ReltioStandIn.Response;

/**
 * Part of the Reltio stand-in (see ReltioStandIn).
 */
public class RdmApi {

	private final ReltioStandIn standIn;

	public RdmApi(ReltioStandIn standIn) {
		this.standIn = standIn;
	}

	public void load(JSONObject data) {
	}

	public Response handle(Request request) throws Exception {
		return Response.error(404, "Not found: " + String.join("/", request.path));
	}
}
