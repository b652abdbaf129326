/*
 * Each test builds DCRs through DcrFixture on a StandInFixture connection, loads each DCR as a
 * Task, and gives it to a RouterHelper read fresh from routing-config.json. The router then
 * answers a route string of the form "route|vendor" from getDCRoutingPath. For routeDCR the tests
 * also check the effects: the task's new type, the Dcr's extra info, one log entry and the stage
 * written to a StringBuilder. The tests also cover the back-link to a DCR being fixed, stage
 * errors, a required country, and relation DCRs. Each test uses its own crosswalk values, so DCRs
 * made by other tests do not match its lookups.
 */
package brivibex.dcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.StandInFixture;

/**
 * RouterHelper routing of DCRs by the routing config in src/test/resources/dcr, against the
 * Reltio stand-in.
 */
public class RouterTest {

	/**
	 * Builds a new RouterHelper on each call, so no routing state carries over between tests.
	 * ReadConfigFile is given a file-system path, so the classpath resource URL goes through toURI
	 * and File, which decodes characters such as spaces.
	 */
	private static RouterHelper router() throws Exception {
		RouterHelper rh = new RouterHelper();
		rh.ReadConfigFile(new File(RouterTest.class.getResource("/dcr/routing-config.json").toURI()).getPath());
		return rh;
	}

	@Test
	public void routesADcrByTheConfigMovesItsTaskAndLogsTheStage() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strTenantUrl = DcrFixture.tenantUrl();
		// The older DCR is created first so the new one can name it in linkToDcrToFix. Its
		// "Rejected" stage is later expected to survive under the key "stage-<old id>".
		String oldDcr = DcrFixture.insertDcr(conn, DcrFixture.hcp("rt-j28-0", "Gus", "GP", "FR"), new JSONObject().put("CreatedBy", "Dataload").put("stage", "Rejected"));
		// In this config, specialty ONCOLOGY with country FR routes External to vendor OK. The
		// next test shows that GP with FR stays Internal.
		String dcr = DcrFixture.insertDcr(conn, DcrFixture.hcp("rt-j28-1", "Gus", "ONCOLOGY", "FR"),
				new JSONObject().put("CreatedBy", "Dataload").put("Country", "FR").put("linkToDcrToFix", "changeRequests/" + oldDcr));
		// The task id is read before routing because routeDCR takes it and echoes it into the
		// record it returns.
		Task t = DcrFixture.load(conn, dcr).get(0);
		String taskId = t.task.getString("taskId");
		RouterHelper rh = router();

		assertTrue(rh.isMoveToExternalStep(conn, strTenantUrl, t));
		RouterHelper.RoutingInfo ri = rh.getDCRoutingPath(conn, strTenantUrl, t);
		// The expected value is route and vendor joined by "|", here "External" and "OK".
		assertEquals("External|OK", ri.toString());
		// The part after "|" equals the DCR's CreatedBy value "Dataload".
		assertEquals("MDM Dataload|Dataload", rh.getDCRSystemUserInfo(conn, strTenantUrl, t, "", rh));

		Dcr dcrInfo = new Dcr(conn, strTenantUrl, dcr);
		JSONArray arrLogging = new JSONArray();
		StringBuilder sbStage = new StringBuilder();
		// routeDCR is given the route string built above, a Workflow, the Dcr and the task id. It
		// adds one entry to arrLogging and writes "<stage>|<vendor>" into sbStage. It returns a
		// "|"-delimited record that contains the DCR id and task id and ends with
		// "|EXTERNAL-ONEKEY|".
		String record = rh.routeDCR(rh, dcr, ri.toString(), new Workflow(conn, strTenantUrl, DcrFixture.workflowUrl(), DcrFixture.ENV), dcrInfo, taskId,
				arrLogging, "SRC", "HCP", sbStage);
		assertEquals("ExternalQueue|OK", sbStage.toString());
		assertTrue(record, record.contains("|" + dcr + "|" + taskId + "|") && record.endsWith("|EXTERNAL-ONEKEY|"));
		assertEquals(1, arrLogging.length());
		// After routing, the task on the server has type External. The Dcr object reads back stage
		// ExternalQueue, and DCR_Type comes from the "HCP" argument.
		assertEquals("External", DcrFixture.task(conn, dcr).getString("taskType"));
		assertEquals("ExternalQueue", dcrInfo.extraInfoGetValue("stage"));
		assertEquals("HCP", dcrInfo.extraInfoGetValue("DCR_Type"));

		// The call returns the linkToDcrToFix value from the new DCR's extra info. It writes
		// linkedDcr and the new stage onto the old DCR and keeps the old DCR's previous stage. For
		// example, stage goes from "Rejected" to "ExternalQueue" while "stage-<old id>" holds
		// "Rejected".
		assertEquals("changeRequests/" + oldDcr, RouterHelper.LinkExtInfoWithOldDcr(conn, new JSONObject(dcrInfo.getExtraInfo()), dcr, "ExternalQueue"));
		JSONObject oldInfo = new JSONObject(DcrFixture.externalInfo(conn, oldDcr));
		assertEquals(dcr, oldInfo.getString("linkedDcr"));
		assertEquals("ExternalQueue", oldInfo.getString("stage"));
		assertEquals("Rejected", oldInfo.getString("stage-" + oldDcr));

		// The stored stageError carries a prefix before ": no vendor answer". Removing it deletes
		// the key, so the lookup then returns null.
		rh.addStageErrorExtraInfo(dcr, conn, strTenantUrl, dcrInfo, new RequestLog(), new StringBuilder(), "no vendor answer");
		assertTrue(dcrInfo.extraInfoGetValue("stageError").endsWith(": no vendor answer"));
		RouterHelper.removeStageErrorExtraInfo(dcr, conn, strTenantUrl, dcrInfo, new RequestLog(), new StringBuilder());
		assertNull(dcrInfo.extraInfoGetValue("stageError"));
	}

	@Test
	public void aDcrMatchingNoRouteStaysInternalAndAMatchCarriesItsRoles() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		// Both DCRs have specialty GP and differ only in country. Both route "Internal|" with an
		// empty vendor, yet only the DE one picks up ROLE_DE_STEWARD. So a config match can add
		// roles without changing the route.
		String dcrFr = DcrFixture.insertDcr(conn, DcrFixture.hcp("rt-nomatch-1", "Hal", "GP", "FR"), new JSONObject().put("CreatedBy", "Dataload").put("Country", "FR"));
		String dcrDe = DcrFixture.insertDcr(conn, DcrFixture.hcp("rt-nomatch-2", "Ida", "GP", "DE"), new JSONObject().put("CreatedBy", "Dataload").put("Country", "DE"));
		RouterHelper rh = router();

		RouterHelper.RoutingInfo ri = rh.getDCRoutingPath(conn, DcrFixture.tenantUrl(), DcrFixture.load(conn, dcrFr).get(0));
		assertEquals("Internal|", ri.toString());
		assertTrue(ri.routeToRoles.isEmpty());

		ri = rh.getDCRoutingPath(conn, DcrFixture.tenantUrl(), DcrFixture.load(conn, dcrDe).get(0));
		assertEquals("Internal|", ri.toString());
		assertEquals("[ROLE_DE_STEWARD]", ri.routeToRoles.toString());
	}

	@Test
	public void aRouteNeedingACountryFailsWithoutOneWhereAnEntityTypeWithoutThatNeedRoutes() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		// The HCP DCR has specialty ONCOLOGY and no country, which makes routing throw "Country
		// not found.". The HCO below also has no Country, yet it routes "Internal|", so whether a
		// country is needed depends on the entity type's entry.
		String dcrHcp = DcrFixture.insertDcr(conn, DcrFixture.hcp("rt-country-1", "Jon", "ONCOLOGY", null), new JSONObject().put("CreatedBy", "Dataload"));
		JSONObject hco = new JSONObject().put("type", "configuration/entityTypes/HCO")
				.put("attributes", new JSONObject().put("Name", new JSONArray().put(new JSONObject().put("value", "Clinic"))))
				.put("crosswalks", new JSONArray().put(new JSONObject().put("type", "configuration/sources/SRC").put("value", "rt-country-2")));
		String dcrHco = DcrFixture.insertDcr(conn, hco, new JSONObject().put("CreatedBy", "Dataload"));
		RouterHelper rh = router();

		try {
			rh.getDCRoutingPath(conn, DcrFixture.tenantUrl(), DcrFixture.load(conn, dcrHcp).get(0));
			fail("routed without a country");
		} catch (Exception e) {
			assertEquals("Country not found.", e.getMessage());
		}
		assertEquals("Internal|", rh.getDCRoutingPath(conn, DcrFixture.tenantUrl(), DcrFixture.load(conn, dcrHco).get(0)).toString());
	}

	@Test
	public void aRelationDcrIsRoutedByTheRelationsEntryWithoutACountry() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		// Both ends of the relation are posted directly rather than through DCRs. Only the
		// relation itself is changed by a DCR.
		String strStart = DcrFixture.post(conn, "entities", DcrFixture.hcp("rt-rel-1", "Kim", "GP", null));
		String strEnd = DcrFixture.post(conn, "entities", DcrFixture.hcp("rt-rel-2", "Lea", "GP", null));
		JSONObject relation = new JSONObject().put("type", "configuration/relationTypes/WorksWith")
				.put("startObject", new JSONObject().put("objectURI", strStart)).put("endObject", new JSONObject().put("objectURI", strEnd))
				.put("attributes", new JSONObject().put("Role", new JSONArray().put(new JSONObject().put("value", "MEMBER"))))
				.put("crosswalks", new JSONArray().put(new JSONObject().put("type", "configuration/sources/SRC").put("value", "rt-rel-3")));
		String strRelUri = DcrFixture.post(conn, "relations", relation);
		String dcr = DcrFixture.updateDcr(conn, "configuration/relationTypes/WorksWith", strRelUri,
				new JSONArray().put(DcrFixture.change("INSERT_ATTRIBUTE", strRelUri + "/attributes/Role", "OWNER")), new JSONObject());

		Task t = DcrFixture.load(conn, dcr).get(0);
		// A loaded relation DCR has StatusInd 0 and isCustomer false. Its dcrEntity[0] is the
		// relation, with the start entity's attributes copied under startObjectEntityAttributes;
		// "Kim" here comes from strStart.
		assertEquals(t.StatusDesc, 0, t.StatusInd);
		assertEquals(false, t.isCustomer);
		JSONObject rel = t.dcrEntity.getJSONObject(0);
		assertEquals(strStart, rel.getJSONObject("startObject").getString("objectURI"));
		assertEquals("Kim", rel.getJSONObject("startObjectEntityAttributes").getJSONArray("FirstName").getJSONObject(0).getString("value"));
		// With no country on either entity, the relation DCR still routes "Local|L1".
		assertEquals("Local|L1", router().getDCRoutingPath(conn, DcrFixture.tenantUrl(), t).toString());

		// Once the relation is gone, its preview fails, and so does the load.
		StringBuilder sbError = new StringBuilder();
		conn.SendRequest(DcrFixture.tenantUrl() + "/" + strRelUri, "DELETE", "", sbError);
		// An empty sbError means the DELETE succeeded, which the failure that follows depends on.
		assertEquals("", sbError.toString());
		// This Tasks is given an explicit list holding only this DCR, so the block it loads
		// contains just that DCR. The load then sets status 1, and the description names the
		// missing relation's URI.
		Tasks tasks = new Tasks(conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), StandInFixture.TENANT, DcrFixture.ENV, "", 10, 2, null, false,
				new java.util.ArrayList<>(java.util.List.of(dcr)));
		tasks.getTasksByBlock();
		assertEquals(1, tasks.getStatus());
		assertTrue(tasks.getStatusDesc(), tasks.getStatusDesc().contains(strRelUri));
	}
}
