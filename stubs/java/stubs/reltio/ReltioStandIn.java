/*
 * Serves in-memory imitations of the sign-in, tenant, workflow, RDM and jobs endpoints from one
 * local HTTP server. Unlike the real service, nothing outlives the process and the tenant name in
 * a path is never used to pick data, so every tenant name reaches the same objects.
 */
package stubs.reltio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the Reltio MDM cloud (sign-in, tenant API, workflow API, RDM API and jobs API), which
 * cannot be reached from this machine. One HTTP server on localhost; it keeps everything in memory.
 * Sign-in is a plain stand-in: the one user and password it is started with get tokens.
 * Paths: /oauth/ (sign-in), /reltio/api/{tenant}/ (TenantApi; changeRequests/ in ChangeRequestApi),
 * /workflow/{tenant}/ (WorkflowApi),
 * /rdm/ (RdmApi), /jobs/{tenant}/tasks/{id} (job status).
 *
 * Start: java -cp "target/test-classes:target/stub-lib/*" stubs.reltio.ReltioStandIn PORT [data.json]
 * The data file may hold "entities", "relations", "changeRequests", "tasks", "actionQueues",
 * "lookups", "rdmConfig", "users" and "jobs" to hold at the start.
 */
public class ReltioStandIn {

	public static final String USER = "standin";
	public static final String PASSWORD = "standin";

	/** A request as the API classes see it; path holds the segments after the API's prefix. */
	public static class Request {
		public String method;
		public List<String> path;
		public Map<String, List<String>> query = new LinkedHashMap<>();
		public String body;
		public HttpExchange exchange;

		public String param(String name) {
			List<String> values = query.get(name);
			return values == null ? null : values.get(0);
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public Object json() {
			String strBody = body == null ? "" : body.trim();
			if (strBody.startsWith("["))
				return new JSONArray(strBody);
			return strBody.isEmpty() ? new JSONObject() : new JSONObject(strBody);
		}
	}

	public static class Response {
		public final int status;
		public final String body;

		public Response(int status, Object body) {
			this.status = status;
			this.body = body == null ? "" : body.toString();
		}

		public static Response ok(Object body) {
			return new Response(200, body);
		}

		public static Response error(int status, String message) {
			return new Response(status, new JSONObject().put("errorMessage", message).put("errorCode", status));
		}
	}

	/** Every object of the tenant by uri ("entities/ID", "relations/ID"). */
	public final Map<String, JSONObject> objects = new LinkedHashMap<>();
	/** Change requests by uri ("changeRequests/ID"). */
	public final Map<String, JSONObject> changeRequests = new LinkedHashMap<>();
	/** Background jobs by id, as GET jobs/{tenant}/tasks/{id} returns them. */
	public final Map<String, JSONObject> jobs = new LinkedHashMap<>();
	/** Users as GET oauth/users returns them. */
	public final JSONArray users = new JSONArray();

	public final TenantApi tenantApi = new TenantApi(this);
	public final ChangeRequestApi changeRequestApi = new ChangeRequestApi(this);
	public final WorkflowApi workflowApi = new WorkflowApi(this);
	public final RdmApi rdmApi = new RdmApi(this);

	private final Set<String> accessTokens = new HashSet<>();
	private final Set<String> refreshTokens = new HashSet<>();
	private final String m_strUser;
	private final String m_strPassword;
	private HttpServer server;
	private long lastId = System.currentTimeMillis() % 100000;

	public ReltioStandIn(String strUser, String strPassword) {
		m_strUser = strUser;
		m_strPassword = strPassword;
	}

	/** Starts a stand-in on the port (0: a free one) holding the data, which may be null. */
	public static ReltioStandIn start(int port, JSONObject data) throws IOException {
		ReltioStandIn standIn = new ReltioStandIn(USER, PASSWORD);
		if (data != null)
			standIn.load(data);
		standIn.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		standIn.server.createContext("/", standIn::serve);
		standIn.server.start();
		return standIn;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		JSONObject data = args.length > 1 ? new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)) : null;
		ReltioStandIn standIn = start(port, data);
		System.out.println("Reltio stand-in on " + standIn.url() + " (user " + USER + ", password " + PASSWORD + ")");
	}

	public synchronized void load(JSONObject data) {
		for (String strType : new String[] { "entities", "relations" }) {
			JSONArray arr = data.optJSONArray(strType);
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				if (!obj.has("uri"))
					obj.put("uri", strType + "/" + newId());
				objects.put(obj.getString("uri"), obj);
			}
		}
		JSONArray arr = data.optJSONArray("changeRequests");
		for (int i = 0; arr != null && i < arr.length(); i++)
			changeRequests.put(arr.getJSONObject(i).getString("uri"), arr.getJSONObject(i));
		arr = data.optJSONArray("users");
		for (int i = 0; arr != null && i < arr.length(); i++)
			users.put(arr.get(i));
		arr = data.optJSONArray("jobs");
		for (int i = 0; arr != null && i < arr.length(); i++)
			jobs.put(arr.getJSONObject(i).get("id").toString(), arr.getJSONObject(i));
		workflowApi.load(data);
		rdmApi.load(data);
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public String authUrl() {
		return url() + "/oauth/";
	}

	public String tenantUrl(String strTenant) {
		return url() + "/reltio/api/" + strTenant;
	}

	public String rdmUrl(String strRdmTenant) {
		return url() + "/rdm/" + strRdmTenant;
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes every access token given so far invalid, as when they expire: the next call gets 401. */
	public synchronized void expireTokens() {
		accessTokens.clear();
	}

	public synchronized String newId() {
		return Long.toString(++lastId, 36);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Response response;
		try {
			Request request = new Request();
			request.exchange = exchange;
			request.method = exchange.getRequestMethod();
			request.body = readBody(exchange.getRequestBody());
			String strQuery = exchange.getRequestURI().getRawQuery();
			if (strQuery != null) {
				for (String strPair : strQuery.split("&")) {
					int n = strPair.indexOf('=');
					String strKey = decode(n < 0 ? strPair : strPair.substring(0, n));
					request.query.computeIfAbsent(strKey, k -> new ArrayList<>()).add(n < 0 ? "" : decode(strPair.substring(n + 1)));
				}
			}
			List<String> segments = new ArrayList<>();
			for (String s : exchange.getRequestURI().getRawPath().split("/"))
				if (!s.isEmpty())
					segments.add(decode(s));
			synchronized (this) {
				response = route(request, segments);
			}
		} catch (Exception e) {
			response = Response.error(400, e.toString());
		}
		byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private Response route(Request request, List<String> segments) throws Exception {
		if (segments.isEmpty())
			return Response.error(404, "Not found");
		if (segments.get(0).equals("oauth"))
			return signIn(request, segments.size() > 1 ? segments.get(1) : "");
		String strAuth = request.header("Authorization");
		if (strAuth == null || !strAuth.startsWith("Bearer ") || !accessTokens.contains(strAuth.substring(7)))
			return new Response(401, new JSONObject().put("error", "invalid_token").put("error_description", "Access token expired or invalid"));
		switch (segments.get(0)) {
		case "reltio":
			if (segments.size() > 3 && segments.get(1).equals("api")) {
				// The tenant segment (segments.get(2)) is skipped here, and in the workflow and
				// jobs branches too, so all tenant names share one set of objects, unlike real
				// tenants, which are kept apart.
				request.path = segments.subList(3, segments.size());
				if (request.path.get(0).equals("changeRequests"))
					return changeRequestApi.handle(request);
				return tenantApi.handle(request);
			}
			break;
		case "workflow":
			if (segments.size() > 2) {
				request.path = segments.subList(2, segments.size());
				return workflowApi.handle(request);
			}
			break;
		case "rdm":
			request.path = segments.subList(1, segments.size());
			return rdmApi.handle(request);
		case "jobs":
			if (segments.size() == 4 && segments.get(2).equals("tasks") && jobs.containsKey(segments.get(3)))
				return Response.ok(jobs.get(segments.get(3)));
			break;
		}
		return Response.error(404, "Not found: " + String.join("/", segments));
	}

	/** POST token (password or refresh_token grant), POST revoke, GET users. */
	private Response signIn(Request request, String strAction) {
		switch (strAction) {
		case "token":
			String strGrant = request.param("grant_type");
			boolean bGranted = "password".equals(strGrant)
					? m_strUser.equals(request.param("username")) && m_strPassword.equals(request.param("password"))
					: "refresh_token".equals(strGrant) && refreshTokens.contains(request.param("refresh_token"));
			if (!bGranted)
				return new Response(401, new JSONObject().put("error", "invalid_grant").put("error_description", "Bad credentials"));
			String strAccess = UUID.randomUUID().toString();
			String strRefresh = UUID.randomUUID().toString();
			accessTokens.add(strAccess);
			refreshTokens.add(strRefresh);
			// expires_in reports 3600 seconds, but these access tokens never lapse with time as
			// real OAuth access tokens do; only expireTokens makes them invalid.
			return Response.ok(new JSONObject().put("access_token", strAccess).put("refresh_token", strRefresh)
					.put("token_type", "bearer").put("expires_in", 3600));
		case "revoke":
			refreshTokens.remove(request.param("token"));
			return Response.ok(new JSONObject().put("status", "success"));
		case "users":
			return Response.ok(users);
		default:
			return Response.error(404, "Not found: oauth/" + strAction);
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** Splits "a/b/c" into its segments. */
	public static List<String> split(String strPath) {
		return new ArrayList<>(Arrays.asList(strPath.split("/")));
	}
}
