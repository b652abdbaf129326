package stubs.onekey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the OneKey validation-request service that brivibex.OneKeyConnect (SendRequest,
 * SubmitVR) posts to, which cannot be reached from this machine. One HTTP server on localhost that
 * keeps the requests in memory.
 * - POST {url()} with header "Authorization: Basic base64(user:password)" and a JSON object: a
 *   request with every field of REQUIRED non-empty is stored under a new id and answered
 *   {response:{success:true, status:"SUCCESS", errors:[], validation:{cegedimRequestEid:id}}}.
 * - A body that is not a JSON object, or lacks a required field, gets 400
 *   {response:{success:false, status:"FAILURE", errors:[{id, field?, message}]}}.
 * - Wrong or missing credentials get 401; more accepted calls than the call rate allows within its
 *   window get 429.
 *
 * Start: java -cp "target/test-classes:target/stub-lib/*" stubs.onekey.OneKeyStandIn PORT [USER PASSWORD [CALLS_PER_MINUTE]]
 */
public class OneKeyStandIn {

	public static final String USER = "standin";
	public static final String PASSWORD = "standin";
	public static final String PATH = "/onekey/validation-requests";
	/** The fields a validation request must carry. */
	public static final String[] REQUIRED = { "entityType", "country" };

	/** The accepted validation requests by their id, in arrival order. */
	public final Map<String, JSONObject> requests = new LinkedHashMap<>();

	private final String m_strAuth;
	private final int m_nMaxCalls;
	private final long m_lWindowMs;
	private final Deque<Long> m_calls = new ArrayDeque<>();
	private HttpServer server;
	private long lastId = 0;

	public OneKeyStandIn(String strUser, String strPassword, int nMaxCalls, long lWindowMs) {
		m_strAuth = "Basic " + Base64.getEncoder().encodeToString((strUser + ":" + strPassword).getBytes(StandardCharsets.UTF_8));
		m_nMaxCalls = nMaxCalls;
		m_lWindowMs = lWindowMs;
	}

	/** Starts a stand-in on the port (0: a free one) allowing nMaxCalls accepted calls per lWindowMs. */
	public static OneKeyStandIn start(int port, String strUser, String strPassword, int nMaxCalls, long lWindowMs) throws IOException {
		OneKeyStandIn standIn = new OneKeyStandIn(strUser, strPassword, nMaxCalls, lWindowMs);
		standIn.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		standIn.server.createContext("/", standIn::serve);
		standIn.server.start();
		return standIn;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		String strUser = args.length > 2 ? args[1] : USER;
		String strPassword = args.length > 2 ? args[2] : PASSWORD;
		int nMaxCalls = args.length > 3 ? Integer.parseInt(args[3]) : 60;
		OneKeyStandIn standIn = start(port, strUser, strPassword, nMaxCalls, 60000);
		System.out.println("OneKey stand-in on " + standIn.url() + " (user " + strUser + ", " + nMaxCalls + " calls a minute)");
	}

	/** The URL a caller posts validation requests to. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		int nStatus;
		JSONObject body;
		String strRequest = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		synchronized (this) {
			if (!exchange.getRequestURI().getPath().equals(PATH)) {
				nStatus = 404;
				body = failure("NOT_FOUND", "No such path: " + exchange.getRequestURI().getPath());
			} else if (!exchange.getRequestMethod().equals("POST")) {
				nStatus = 405;
				body = failure("METHOD_NOT_ALLOWED", "Only POST is served");
			} else if (!m_strAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				nStatus = 401;
				body = failure("UNAUTHORIZED", "Wrong or missing credentials");
			} else if (!takeCall()) {
				nStatus = 429;
				body = failure("TOO_MANY_REQUESTS", "More than " + m_nMaxCalls + " calls in " + m_lWindowMs + " ms");
			} else {
				body = validate(strRequest);
				nStatus = body.getJSONObject("response").getBoolean("success") ? 200 : 400;
			}
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(nStatus, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Counts a call within the window; false once the window already holds m_nMaxCalls calls. */
	private boolean takeCall() {
		long lNow = System.currentTimeMillis();
		while (!m_calls.isEmpty() && lNow - m_calls.peekFirst() >= m_lWindowMs)
			m_calls.removeFirst();
		if (m_calls.size() >= m_nMaxCalls)
			return false;
		m_calls.addLast(lNow);
		return true;
	}

	/** Stores a good request under a new id and answers it, or answers its errors. */
	private JSONObject validate(String strRequest) {
		JSONObject request;
		try {
			request = new JSONObject(strRequest);
		} catch (Exception e) {
			return failure("INVALID_REQUEST", "The body is not a JSON object: " + e.getMessage());
		}
		JSONArray errors = new JSONArray();
		for (String strField : REQUIRED) {
			if (request.optString(strField, "").isEmpty())
				errors.put(new JSONObject().put("id", "MISSING_FIELD").put("field", strField).put("message", strField + " is required"));
		}
		if (errors.length() > 0)
			return new JSONObject().put("response", new JSONObject().put("success", false).put("status", "FAILURE").put("errors", errors));
		String strId = String.format("VR%08d", ++lastId);
		requests.put(strId, request);
		return new JSONObject().put("response", new JSONObject().put("success", true).put("status", "SUCCESS")
				.put("errors", new JSONArray()).put("validation", new JSONObject().put("cegedimRequestEid", strId)));
	}

	private static JSONObject failure(String strId, String strMessage) {
		JSONObject error = new JSONObject().put("id", strId).put("message", strMessage);
		return new JSONObject().put("response",
				new JSONObject().put("success", false).put("status", "FAILURE").put("errors", new JSONArray().put(error)));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
