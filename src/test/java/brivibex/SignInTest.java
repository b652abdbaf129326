/*
 * Checks that when sign-in fails because of a wrong password, SendRequest returns an empty string
 * and writes the 401 error into the StringBuilder passed by the caller.
 */
package brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.reltio.ReltioStandIn;

public class SignInTest {

	@Test
	public void wrongPasswordPutsTheErrorInTheCallersBuilder() throws Exception {
		ReltioStandIn s = StandInFixture.standIn();
		ReltioConnect conn = new ReltioConnect(ReltioStandIn.USER, "wrong", StandInFixture.BASIC_AUTH, s.authUrl(), s.tenantUrl(StandInFixture.TENANT));
		// The tokens are static and shared, so they are cleared here; otherwise a token from
		// another test would skip the sign-in.
		ReltioConnect.m_authToken = "";
		ReltioConnect.m_authRefreshToken = "";
		StringBuilder sbError = new StringBuilder();
		String strOut = conn.SendRequest(s.tenantUrl(StandInFixture.TENANT) + "/entities/_byCrosswalk/x?type=SRC", "GET", null, sbError);
		assertEquals("", strOut);
		assertTrue(sbError.toString(), sbError.toString().contains("Error '401'"));
	}
}
