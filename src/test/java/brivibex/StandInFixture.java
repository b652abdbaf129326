package brivibex;

import stubs.reltio.ReltioStandIn;

/**
 * One Reltio stand-in per test JVM, on a free port, and ReltioConnects pointed at it. ReltioConnect
 * keeps its tokens and caches in static fields, so every test shares the one stand-in and uses its
 * own crosswalk values.
 */
public class StandInFixture {

	public static final String TENANT = "tenant1";
	public static final String RDM_TENANT = "rdm1";
	public static final String BASIC_AUTH = "Basic c3RhbmRpbjpzdGFuZGlu";
	private static ReltioStandIn standIn;

	public static synchronized ReltioStandIn standIn() throws Exception {
		if (standIn == null)
			standIn = ReltioStandIn.start(0, null);
		return standIn;
	}

	public static String tenantUrl() throws Exception {
		return standIn().tenantUrl(TENANT);
	}

	/** Workflow URL as the callers take it: they add "/workflow/<tenant>". */
	public static String workflowUrl() throws Exception {
		return standIn().url();
	}

	/**
	 * A ReltioConnect for the tenant and the RDM tenant of the stand-in; it reads the shipped locale
	 * list, as it would beside the jar.
	 */
	public static ReltioConnect connect() throws Exception {
		ReltioStandIn s = standIn();
		ReltioConnect conn = new ReltioConnect(ReltioStandIn.USER, ReltioStandIn.PASSWORD, BASIC_AUTH, s.authUrl(), s.tenantUrl(TENANT), false,
				ReltioStandIn.USER, ReltioStandIn.PASSWORD, s.rdmUrl(RDM_TENANT), s.authUrl(), BASIC_AUTH);
		conn.setLocaleCountryFilePath("configuration/locale_country_list.cfg");
		return conn;
	}

	/**
	 * Empties ReltioConnect's static RDM code caches, which load once per JVM, so the next lookup
	 * loads them again from the stand-in.
	 */
	public static void clearCodes() {
		ReltioConnect.m_objRDMCode.clear();
		ReltioConnect.m_objRDMExt1.clear();
		ReltioConnect.m_objRDMExt2.clear();
		ReltioConnect.m_objRDMExt3.clear();
	}
}
