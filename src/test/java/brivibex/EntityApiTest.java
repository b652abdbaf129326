package brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.reltio.ReltioStandIn;

/**
 * The entity API calls of ReltioConnect (the threaded data load through ManageThread) against the
 * Reltio stand-in.
 */
public class EntityApiTest {

	/** Unique per run, so the crosswalks of these tests are their own in the shared stand-in. */
	private static final String P = "EA" + Long.toString(System.nanoTime(), 36) + "-";
	/**
	 * Entity type uri used by every entity built here and in the filter of the lookup test.
	 */
	private static final String HCP = "configuration/entityTypes/HCP";

	/**
	 * With strLast null the entity has no LastName attribute at all, which the partial-update and
	 * merge tests rely on to see what survives.
	 */
	private static String entity(String strId, String strFirst, String strLast) {
		JSONObject attributes = new JSONObject().put("FirstName", new JSONArray().put(new JSONObject().put("value", strFirst)));
		if (strLast != null)
			attributes.put("LastName", new JSONArray().put(new JSONObject().put("value", strLast)));
		return new JSONObject().put("type", HCP).put("attributes", attributes)
				.put("crosswalks", new JSONArray().put(new JSONObject().put("type", "configuration/sources/SRC").put("value", strId))).toString();
	}

	/** Creates the entities through ProcessTransaction and returns their uris. */
	private static List<String> create(ReltioConnect conn, String... jsons) throws Exception {
		// The id of each record is the value of its first crosswalk, in the order given, so the
		// ids line up with the JSON array ProcessTransaction receives.
		List<String> ids = new ArrayList<>();
		for (String strJson : jsons)
			ids.add(new JSONObject(strJson).getJSONArray("crosswalks").getJSONObject(0).getString("value"));
		RequestLog log = new RequestLog();
		conn.ProcessTransaction(log, StandInFixture.tenantUrl(), "entities", "0", ids, "[" + String.join(",", jsons) + "]", jsons.length);
		// Every record must come back good; on failure the message is the bad-records text.
		assertEquals(log.getBadRecordsString(), jsons.length, log.getGoodRecords().size());
		List<String> uris = new ArrayList<>();
		// One crosswalk lookup per id, so the returned uris keep the order of the arguments.
		for (String strId : ids)
			uris.add(conn.GetUriByCrosswalk(log, StandInFixture.tenantUrl(), "entities", "SRC", strId));
		return uris;
	}

	private static JSONObject stored(String strUri) throws Exception {
		return StandInFixture.standIn().objects.get(strUri);
	}

	/**
	 * First value of the attribute; throws if the attribute is missing.
	 */
	private static String value(JSONObject obj, String strAttr) {
		return obj.getJSONObject("attributes").getJSONArray(strAttr).getJSONObject(0).getString("value");
	}

	@Test
	public void bulkCreateStoresEveryRecordAndLogsItGood() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		RequestLog log = new RequestLog();
		// The id list is parallel to the JSON array: the second id names the second record in the
		// log.
		conn.ProcessTransaction(log, StandInFixture.tenantUrl(), "entities", "0", Arrays.asList(P + "c1", P + "c2"),
				"[" + entity(P + "c1", "Ann", "Lee") + "," + entity(P + "c2", "Bob", "Ray") + "]", 2);
		assertEquals(2, log.getGoodRecords().size());
		assertEquals(0, log.getBadRecords().size());
		// The fourth pipe-separated field of a good record is the new object's uri.
		String strUri = log.getGoodRecords().get(1).split("\\|")[3];
		assertTrue(log.getGoodRecords().get(1).contains("|" + P + "c2|R|"));
		assertEquals("Bob", value(stored(strUri), "FirstName"));

		// The start object is named only by crosswalk and the end object by uri, so one call
		// covers both ways of resolving a relation's ends.
		String strRelation = new JSONObject().put("type", "configuration/relationTypes/Colleague")
				.put("startObject", new JSONObject().put("crosswalks", new JSONArray().put(new JSONObject().put("type", "configuration/sources/SRC").put("value", P + "c1"))))
				.put("endObject", new JSONObject().put("objectURI", strUri))
				.put("crosswalks", new JSONArray().put(new JSONObject().put("type", "configuration/sources/SRC").put("value", P + "rel1"))).toString();
		conn.ProcessTransaction(log, StandInFixture.tenantUrl(), "relations", "0", Arrays.asList(P + "rel1"), "[" + strRelation + "]", 1);
		assertEquals(3, log.getGoodRecords().size());
		JSONObject relation = stored(log.getGoodRecords().get(2).split("\\|")[3]);
		// The crosswalk given for startObject must have been resolved to the uri of the first
		// entity.
		assertEquals(conn.GetUriByCrosswalk(StandInFixture.tenantUrl(), "entities", "SRC", P + "c1"), relation.getJSONObject("startObject").getString("objectURI"));
		assertEquals(strUri, relation.getJSONObject("endObject").getString("objectURI"));
	}

	@Test
	public void aRecordTheStandInRejectsIsLoggedBadAtItsPosition() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		RequestLog log = new RequestLog();
		String strBad = entity(P + "r2", "No", "Type").replace(HCP, "configuration/entityTypes/");
		conn.ProcessTransaction(log, StandInFixture.tenantUrl(), "entities", "0", Arrays.asList(P + "r1", P + "r2", P + "r3"),
				"[" + entity(P + "r1", "A", null) + "," + strBad + "," + entity(P + "r3", "C", null) + "]", 3);
		// The rejected record in the middle leaves the records on either side good and in their
		// order.
		assertEquals(2, log.getGoodRecords().size());
		assertTrue(log.getGoodRecords().get(0).contains("|" + P + "r1|"));
		assertTrue(log.getGoodRecords().get(1).contains("|" + P + "r3|"));
		assertEquals(1, log.getBadRecords().size());
		// The bad record names the rejected id with the R code, followed by the record JSON.
		assertTrue(log.getBadRecords().get(0), log.getBadRecords().get(0).contains("|" + P + "r2|R|{"));
		// The lookup gives an empty string when no object has the crosswalk.
		assertEquals("", conn.GetUriByCrosswalk(new RequestLog(), StandInFixture.tenantUrl(), "entities", "SRC", P + "r2"));
	}

	@Test
	public void aRequestTheStandInRefusesRejectsEveryRecordOfTheBatch() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		RequestLog log = new RequestLog();
		// A single object instead of an array fails the whole request with 400, so both ids of the
		// batch are logged bad even though only one record was sent.
		conn.ProcessTransaction(log, StandInFixture.tenantUrl(), "entities", "0", Arrays.asList(P + "q1", P + "q2"), entity(P + "q1", "NotAn", "Array"), 2);
		assertEquals(0, log.getGoodRecords().size());
		assertEquals(2, log.getBadRecords().size());
		// The error text starts with the count of rejected records.
		assertTrue(log.getErrorsString(), log.getErrorsString().startsWith("2 records rejected. ") && log.getErrorsString().contains("Error '400'"));
	}

	@Test
	public void maxObjectsToUpdateRejectsTheUpdatesPastTheLimit() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		create(conn, entity(P + "m1", "A", null), entity(P + "m2", "B", null));
		RequestLog log = new RequestLog();
		// Passing 1 as the limit lets only one of the two existing entities be updated; the second
		// is rejected.
		conn.ProcessTransaction(log, StandInFixture.tenantUrl(), "entities", "1", Arrays.asList(P + "m1", P + "m2"),
				"[" + entity(P + "m1", "A2", null) + "," + entity(P + "m2", "B2", null) + "]", 2);
		assertEquals(1, log.getGoodRecords().size());
		assertEquals(1, log.getBadRecords().size());
		// The rejection names maxObjectsToUpdate and the id past the limit.
		assertTrue(log.getBadRecords().get(0), log.getBadRecords().get(0).contains("|" + P + "m2|R|") && log.getBadRecords().get(0).contains("maxObjectsToUpdate"));
	}

	@Test
	public void partialOverrideUpdateKeepsTheAttributesNotSent() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strUri = create(conn, entity(P + "u1", "Old", "Keep")).get(0);
		RequestLog log = new RequestLog();
		// The update sends FirstName only; LastName is left out on purpose.
		String strUpdate = new JSONObject(entity(P + "u1", "New", null)).toString();
		// ProcessUpdateTransaction takes one ProcessTransactionRecord per record, here with the
		// flag set to true, alongside the same JSON as an array.
		conn.ProcessUpdateTransaction(log, StandInFixture.tenantUrl(), "entities", "0",
				Arrays.asList(new ProcessTransactionRecord(P + "u1", true, strUpdate)), "[" + strUpdate + "]");
		assertEquals(1, log.getGoodRecords().size());
		// The good record carries the U code, the existing uri and then the JSON sent.
		assertTrue(log.getGoodRecords().get(0).contains("|" + P + "u1|U|" + strUri + "|{"));
		assertEquals("New", value(stored(strUri), "FirstName"));
		// The new value replaces the old one instead of being added beside it.
		assertEquals(1, stored(strUri).getJSONObject("attributes").getJSONArray("FirstName").length());
		// An attribute absent from the update stays as stored.
		assertEquals("Keep", value(stored(strUri), "LastName"));
	}

	@Test
	public void manageThreadLoadsBatchesInParallel() throws Exception {
		ReltioStandIn s = StandInFixture.standIn();
		// Two worker threads, no proxy host and port 0.
		ManageThread mt = new ManageThread(2, ReltioStandIn.USER, ReltioStandIn.PASSWORD, StandInFixture.BASIC_AUTH, s.authUrl(), null, 0);
		mt.Process(StandInFixture.tenantUrl(), "entities", "0", "[" + entity(P + "t1", "T1", null) + "," + entity(P + "t2", "T2", null) + "]", 2,
				Arrays.asList(P + "t1", P + "t2"));
		mt.Process(StandInFixture.tenantUrl(), "entities", "0", "[" + entity(P + "t3", "T3", null) + "]", 1, Arrays.asList(P + "t3"));
		// Waits for both batches, since the counters below are only complete once every thread has
		// finished.
		mt.waitForFinih();
		// Counters add up over both Process calls: two records plus one.
		assertEquals(3, mt.m_TotalRecProcc);
		assertEquals(3, mt.m_TotalRecGood);
		assertEquals(0, mt.m_TotalRecFailed);
		ReltioConnect conn = StandInFixture.connect();
		// Read back by crosswalk to prove the batch on the other thread was stored too.
		assertEquals("T3", value(conn.GetObjectByCrosswalk(new RequestLog(), StandInFixture.tenantUrl(), "entities", "SRC", P + "t3", null), "FirstName"));
	}

	@Test
	public void upsertAppendAndCumulativeUpdateOneRecord() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strTenant = StandInFixture.tenantUrl();
		RequestLog log = new RequestLog();
		// Two InsertUpdate calls on one crosswalk: the first creates, the second updates the same
		// object.
		conn.InsertUpdate(log, strTenant, entity(P + "i1", "First", "Last"), "entities", "SRC", P + "i1", null);
		String strUri = conn.GetUriByCrosswalk(new RequestLog(), strTenant, "entities", "SRC", P + "i1");
		conn.InsertUpdate(log, strTenant, entity(P + "i1", "Second", null), "entities", "SRC", P + "i1", null);
		// The log ends with a single good record, marked RU and carrying the uri found between the
		// two calls.
		assertEquals(1, log.getGoodRecords().size());
		assertTrue(log.getGoodRecords().get(0).contains("|" + P + "i1|RU|" + strUri));
		assertEquals("Second", value(stored(strUri), "FirstName"));
		// LastName, absent from the second call, survives it.
		assertEquals("Last", value(stored(strUri), "LastName"));

		log = new RequestLog();
		// The change uri holds the literal <uri> placeholder with the crosswalk beside it; the
		// stored Phone afterwards shows the insert reached the entity found by that crosswalk.
		conn.Append(log, strTenant, "[{\"type\":\"INSERT_ATTRIBUTE\",\"uri\":\"<uri>/attributes/Phone\",\"newValue\":[{\"value\":\"555\"}],"
				+ "\"crosswalk\":{\"type\":\"configuration/sources/SRC\",\"value\":\"" + P + "i1\"}}]", "entities", "SRC", P + "i1", null);
		assertEquals("555", value(stored(strUri), "Phone"));
		// The new Phone value's own uri, needed to update that single value.
		String strPhoneUri = stored(strUri).getJSONObject("attributes").getJSONArray("Phone").getJSONObject(0).getString("uri");
		// The last argument joins the entity uri and the crosswalk value with four plus signs.
		conn.CumulativeUpdate(log, strTenant, "[{\"type\":\"UPDATE_ATTRIBUTE\",\"uri\":\"" + strPhoneUri + "\",\"newValue\":[{\"value\":\"666\"}]}]",
				"entities", strUri + "++++" + P + "i1");
		assertEquals("666", value(stored(strUri), "Phone"));
		assertEquals(2, log.getGoodRecords().size());
		assertTrue(log.getGoodRecords().get(0).contains("|" + P + "i1|UA|" + strUri));
		// A cumulative update's good record carries CU and the entity uri.
		assertTrue(log.getGoodRecords().get(1).contains("|CU|" + strUri));

		// A DELETE_ATTRIBUTE aimed at a value uri that does not exist is logged bad, not thrown.
		conn.CumulativeUpdate(log, strTenant, "[{\"type\":\"DELETE_ATTRIBUTE\",\"uri\":\"" + strUri + "/attributes/Phone/none\"}]", "entities", strUri);
		assertEquals(1, log.getBadRecords().size());
		assertTrue(log.getBadRecords().get(0), log.getBadRecords().get(0).contains("Attribute value not found"));
	}

	@Test
	public void resolvesRecordsByCrosswalkAndFilter() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strTenant = StandInFixture.tenantUrl();
		// Two crosswalks, only the SRC one with a sourceTable, so both the filter by table and the
		// lookup through a second source can be tested.
		String strJson = new JSONObject(entity(P + "f1", P + "Fay", null)).put("crosswalks", new JSONArray()
				.put(new JSONObject().put("type", "configuration/sources/SRC").put("value", P + "f1").put("sourceTable", "HCP"))
				.put(new JSONObject().put("type", "configuration/sources/OTHER").put("value", P + "o1"))).toString();
		RequestLog log = new RequestLog();
		conn.ProcessTransaction(log, strTenant, "entities", "0", Arrays.asList(P + "f1"), "[" + strJson + "]", 1);
		// Matches because the sourceTable given equals the one stored on the crosswalk.
		String strUri = conn.GetUriByCrosswalk(log, strTenant, "entities", "SRC", P + "f1", "HCP");
		assertTrue(strUri.startsWith("entities/"));
		// Same crosswalk with another sourceTable finds nothing and gives an empty string.
		assertEquals("", conn.GetUriByCrosswalk(log, strTenant, "entities", "SRC", P + "f1", "HCO"));
		assertEquals(strUri, conn.GetObjectByCrosswalk(log, strTenant, "entities", "OTHER", P + "o1", null).getString("uri"));
		String strXwUri = conn.GetCrosswalkUriByCrosswalk(log, strTenant, "entities", "OTHER", P + "o1");
		// The crosswalk uri returned is that of the second crosswalk on the stored entity.
		assertEquals(strXwUri, stored(strUri).getJSONArray("crosswalks").getJSONObject(1).getString("uri"));
		assertEquals(P + "o1", conn.getCrosswalkValueByReltioIdAndSourceName(log, strTenant, strUri, "OTHER"));
		// Spaces in the filter are sent encoded as %20; max=1 keeps a single result.
		JSONObject found = conn.GetObjectByFilterCondition(log, strTenant, "entities",
				"filter=(equals(type,'" + HCP + "')%20and%20equals(attributes.FirstName,'" + P + "Fay'))&max=1");
		assertEquals(strUri, found.getString("uri"));
		// No match gives null and logs Not Found as an error.
		assertNull(conn.GetObjectByFilterCondition(log, strTenant, "entities", "filter=equals(attributes.FirstName,'" + P + "Nobody')"));
		// The successful lookups above logged no error; only the failed filter did.
		assertEquals(1, log.getErrors().size());
		assertEquals("Not Found", log.getErrors().get(0));
	}

	@Test
	public void mergesWithAnExplicitWinnerAndUnmergesTheContributor() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strTenant = StandInFixture.tenantUrl();
		List<String> uris = create(conn, entity(P + "w", "Win", null), entity(P + "l", "Lose", "Loser"));
		RequestLog log = new RequestLog();
		// The first crosswalk names the winner, the second the entity merged into it.
		conn.Merge(log, strTenant, "entities", "SRC", P + "w", "SRC", P + "l", null);
		assertEquals(log.getBadRecordsString(), 1, log.getGoodRecords().size());
		// After the merge the loser's crosswalk resolves to the winner's uri.
		assertEquals(uris.get(0), conn.GetUriByCrosswalk(log, strTenant, "entities", "SRC", P + "l"));
		// The loser's object is gone from storage.
		assertNull(stored(uris.get(1)));
		// The loser's LastName is carried into the winner.
		assertEquals("Loser", value(stored(uris.get(0)), "LastName"));
		// The merge tree still knows the loser's former uri.
		assertEquals(uris.get(1), conn.GetUriLooserByTree(log, strTenant, uris.get(0), P + "l"));

		conn.Merge(log, strTenant, "entities", "SRC", P + "w", "SRC", P + "l", null);
		// A second merge of the same pair is logged bad rather than repeated.
		assertTrue(log.getBadRecords().get(0).endsWith("Records are already merged"));

		// UnMerge splits the loser's crosswalk back out of the winner.
		conn.UnMerge(log, strTenant, "entities", "SRC", P + "w", "SRC", P + "l", null);
		assertEquals(2, log.getGoodRecords().size());
		// The unmerge good record is the second in the log and carries the S code.
		assertTrue(log.getGoodRecords().get(1).contains("|" + P + "l|S|"));
		// The loser gets back its original uri, not a new one.
		assertEquals(uris.get(1), conn.GetUriByCrosswalk(log, strTenant, "entities", "SRC", P + "l"));
		// The attribute that came from the loser leaves the winner again.
		assertFalse(stored(uris.get(0)).getJSONObject("attributes").has("LastName"));
		assertEquals("Lose", value(stored(uris.get(1)), "FirstName"));
		// With the pair apart the tree no longer yields a loser uri.
		assertEquals("", conn.GetUriLooserByTree(log, strTenant, uris.get(0), P + "l"));
	}

	@Test
	public void softDeleteEndDatesTheCrosswalk() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strTenant = StandInFixture.tenantUrl();
		String strUri = create(conn, entity(P + "s1", "Soft", null)).get(0);
		RequestLog log = new RequestLog();
		// Soft delete keeps the entity but marks it ended.
		conn.SoftDeleteEntity(log, strTenant, "entities", "SRC", P + "s1");
		assertEquals(log.getBadRecordsString(), 1, log.getGoodRecords().size());
		assertTrue(log.getGoodRecords().get(0).contains("|" + P + "s1|I|"));
		JSONObject xw = stored(strUri).getJSONArray("crosswalks").getJSONObject(0);
		// The crosswalk gets a UTC deleteDate, and the entity gains an endDate.
		assertTrue(xw.getString("deleteDate").endsWith("Z"));
		assertTrue(stored(strUri).has("endDate"));

		// An unknown crosswalk uri gives 404; the bad record carries the id and code passed in.
		conn.SoftDeleteCrosswalk(log, strTenant, "X1", strUri + "/crosswalks/none", "SX");
		assertTrue(log.getBadRecords().get(0), log.getBadRecords().get(0).contains("|X1|SX|") && log.getBadRecords().get(0).contains("Error '404'"));
		conn.SoftDeleteCrosswalk(log, strTenant, "X2", xw.getString("uri"), "SX");
		// The real crosswalk uri succeeds under the same code.
		assertTrue(log.getGoodRecords().get(1).contains("|X2|SX|"));
	}

	@Test
	public void hardDeletesCrosswalksAndEntities() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strTenant = StandInFixture.tenantUrl();
		// Two crosswalks on one entity, so deleting one leaves the entity in place.
		String strTwo = new JSONObject(entity(P + "h1", "Hard", null)).put("crosswalks", new JSONArray()
				.put(new JSONObject().put("type", "configuration/sources/SRC").put("value", P + "h1"))
				.put(new JSONObject().put("type", "configuration/sources/OTHER").put("value", P + "h1o"))).toString();
		List<String> uris = create(conn, strTwo, entity(P + "h2", "B", null), entity(P + "h3", "C", null), entity(P + "h4", "D", null));
		RequestLog log = new RequestLog();
		String strXwUri = conn.GetCrosswalkUriByCrosswalk(log, strTenant, "entities", "OTHER", P + "h1o");
		conn.HardDeleteCrosswalk(log, strTenant, P + "h1o", strXwUri, "CD");
		assertTrue(log.getGoodRecords().get(0).contains("|" + P + "h1o|CD|"));
		// Only the OTHER crosswalk was removed; the SRC one remains.
		assertEquals(1, stored(uris.get(0)).getJSONArray("crosswalks").length());

		List<ProcessTransactionRecord> recs = Arrays.asList(new ProcessTransactionRecord(P + "h2"), new ProcessTransactionRecord(P + "h3"));
		// The records list and the crosswalk array name the same two ids; each entity had only
		// that crosswalk, so both entities go.
		conn.HardDeleteCrosswalkBulk(log, strTenant, "entities", "0", recs, "[{\"type\":\"configuration/sources/SRC\",\"value\":\"" + P + "h2\"},"
				+ "{\"type\":\"configuration/sources/SRC\",\"value\":\"" + P + "h3\"}]", null);
		assertEquals(3, log.getGoodRecords().size());
		// Bulk-delete good records carry CB followed by the crosswalk value.
		assertTrue(log.getGoodRecords().get(2).contains("|" + P + "h3|CB|" + P + "h3"));
		assertNull(stored(uris.get(1)));
		assertNull(stored(uris.get(2)));
		// Both records named in the list are logged bad, since their crosswalks no longer exist,
		// even though the payload names only one.
		conn.HardDeleteCrosswalkBulk(log, strTenant, "entities", "0", recs, "[{\"type\":\"configuration/sources/SRC\",\"value\":\"" + P + "h2\"}]", null);
		assertEquals(2, log.getBadRecords().size());

		// Here the source is given as its full configuration uri.
		conn.HardDeleteEntity(log, strTenant, "entities", "configuration/sources/SRC", P + "h4");
		assertTrue(log.getGoodRecords().get(3).contains("|" + P + "h4|D|"));
		assertNull(stored(uris.get(3)));
		conn.HardDeleteEntity(log, strTenant, "entities", "configuration/sources/SRC", P + "h4");
		// Deleting again finds nothing and logs No object found under the D code.
		assertTrue(log.getBadRecords().get(2), log.getBadRecords().get(2).contains("|" + P + "h4|D|") && log.getBadRecords().get(2).contains("No object found"));
	}

	@Test
	public void scansAllMatchingEntitiesPageByPage() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		create(conn, entity(P + "sc1", P + "Scan", null), entity(P + "sc2", P + "Scan", null), entity(P + "sc3", P + "Scan", null),
				entity(P + "sc4", "Other", null));
		StringBuilder sbError = new StringBuilder();
		// max=2 is the page size; the cursor keeps fetching until all matches are read.
		JSONArray found = conn.searchWithCursor(StandInFixture.tenantUrl(), "filter=equals(attributes.FirstName,'" + P + "Scan')&max=2", sbError);
		assertEquals("", sbError.toString());
		// Three matches across two pages; the fourth entity has another first name and is left
		// out.
		assertEquals(3, found.length());
		assertEquals(P + "Scan", value(found.getJSONObject(2), "FirstName"));
	}

	@Test
	public void readsAJobsTaskStatusAndOneValue() throws Exception {
		String strJob = P + "job";
		StandInFixture.standIn().jobs.put(strJob, new JSONObject().put("id", strJob).put("status", "COMPLETED")
				.put("currentState", new JSONObject().put("processedObjects", 40))
				.put("result", new JSONObject().put("counts", new JSONObject().put("processed", 7))));
		ReltioConnect conn = StandInFixture.connect();
		assertEquals("COMPLETED", new JSONObject(conn.getTaskResponse(strJob)).getString("status"));
		assertEquals("COMPLETED", conn.getTaskValue(strJob, "status"));
		// A dotted path walks nested objects, and numbers come back as strings.
		assertEquals("40", conn.getTaskValue(strJob, "currentState.processedObjects"));
		assertEquals("7", conn.getTaskValue(strJob, "result.counts.processed"));
		// A path that does not exist still gives a non-null value.
		assertNotNull(conn.getTaskValue(strJob, "result.missing"));
		// An unknown job's response holds the 404 error text instead of throwing.
		assertTrue(conn.getTaskResponse(P + "nojob").contains("Error '404'"));
	}
}
