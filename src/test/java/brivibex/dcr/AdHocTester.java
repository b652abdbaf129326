/*
 * Signs in through StandInFixture.connect and sends one request down each of ReltioConnect's three
 * send paths: tenant entities, workflow tasks and RDM configuration. It then checks that a request
 * still succeeds after the server has expired its tokens. Each call reports failure only through
 * the StringBuilder passed to it, so every step asserts that the builder stayed empty before it
 * parses the reply.
 */
package brivibex.dcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;

/**
 * Calls against the Reltio stand-in: sign-in and the three send paths.
 */
public class AdHocTester {

	@Test
	public void signsInAndSendsToTenantWorkflowAndRdm() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		StringBuilder sbError = new StringBuilder();
		// Each posted entity yields one element in the reply array, and element 0 is read below
		// for its successful flag.
		String strOut = conn.SendRequest(StandInFixture.tenantUrl() + "/entities?returnObjects=false", "POST",
				"[{\"type\":\"configuration/entityTypes/HCP\",\"crosswalks\":[{\"type\":\"configuration/sources/SRC\",\"value\":\"J1-1\"}]}]", sbError);
		assertEquals("", sbError.toString());
		assertTrue(new JSONArray(strOut).getJSONObject(0).getBoolean("successful"));

		// SendRequestWF takes the environment name as its second argument, and the URL embeds the
		// tenant id, so the task query goes to the same tenant as the entity post.
		String strWf = conn.SendRequestWF(StandInFixture.workflowUrl() + "/workflow/" + StandInFixture.TENANT + "/tasks",
				"env", "POST", "{\"max\":1}", sbError);
		assertEquals("", sbError.toString());
		assertEquals("OK", new JSONObject(strWf).getString("status"));

		String strRdm = conn.SendRequestRDM(StandInFixture.standIn().url() + "/rdm/configuration/" + StandInFixture.RDM_TENANT + "/",
				"GET", null, sbError);
		assertEquals("", sbError.toString());
		assertTrue(new JSONObject(strRdm).has("lookupTypes"));
	}

	@Test
	public void refreshesAnExpiredTokenAndRetries() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		StringBuilder sbError = new StringBuilder();
		// The reply and any error of this call are discarded, and sbError is reset below so that
		// only the request sent after expiry is judged.
		conn.SendRequest(StandInFixture.tenantUrl() + "/entities/_byCrosswalk/none?type=SRC", "GET", null, sbError);
		// Once the server's tokens are expired, the next SendRequest meets a rejected token, so
		// this test passes only if ReltioConnect signs in again and retries on its own.
		StandInFixture.standIn().expireTokens();
		sbError.setLength(0);
		String strOut = conn.SendRequest(StandInFixture.tenantUrl() + "/entities?returnObjects=false", "POST",
				"[{\"type\":\"configuration/entityTypes/HCP\",\"crosswalks\":[{\"type\":\"configuration/sources/SRC\",\"value\":\"J1-2\"}]}]", sbError);
		assertEquals("", sbError.toString());
		assertTrue(new JSONArray(strOut).getJSONObject(0).getBoolean("successful"));
	}
}
