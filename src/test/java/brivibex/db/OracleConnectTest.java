package brivibex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;

import org.junit.Test;

/** Against the Oracle stand-in driver (stubs.oracle) holding the rows of stubs/oracle/repository.sql. */
public class OracleConnectTest {

	/**
	 * Swaps System.out for a buffer while the code runs and returns whatever it printed.
	 */
	private static String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is read.
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
		} finally {
			// Restored in finally, so output goes back to the console even when the code throws.
			System.setOut(out);
		}
		return bytes.toString();
	}

	// Rows of a query, the task runs of a run by id, of the latest devuser run, and that run's id.
	@Test
	public void queryAndPrintTaskRuns() throws Exception {
		OracleConnect conn = new OracleConnect("repo", "repo", "localhost", 1521, "REPO_J24");
		ResultSet rs = conn.PrepareQuery("select workflow_run_id from rep_wflow_run where workflow_name = 'wf_MDM_VR_OK_Dataload' order by workflow_run_id");
		rs.next();
		// Ordered by id, the first run of that workflow is 100.
		assertEquals(100, rs.getInt(1));

		String strById = printed(() -> conn.TestQuery(101));
		assertTrue(strById, strById.contains("Task ID: 11, Worklet Run Id: 0, Run Status Cd: Succeeded, Instance Name: s_m_Load_VR, Task Name: s_m_Load_VR:, Start Time: 02-MAR-2024 10:00:05, End Time: 02-MAR-2024 10:02:10"));
		// Task 12 must be printed after task 11.
		assertTrue(strById, strById.indexOf("Task ID: 12, Worklet Run Id: 0, Run Status Cd: Failed") > strById.indexOf("Task ID: 11"));
		// A task still running prints its end time as null.
		assertTrue(strById, strById.contains("Task ID: 13, Worklet Run Id: 0, Run Status Cd: Running, Instance Name: s_m_Read_Response, Task Name: s_m_Read_Response:, Start Time: 02-MAR-2024 10:03:05, End Time: null"));

		String strLatest = printed(() -> conn.TestQuery());
		// Splitting on the marker gives one more part than there are tasks, so three tasks were
		// printed.
		assertEquals(3, strLatest.split("Task ID: ").length - 1);
		assertTrue(strLatest, strLatest.contains("Task ID: 13, Worklet Run Id: 0, Run Status Cd: Unknown"));

		// The latest run's id is 101, the run whose tasks TestQuery(101) printed above.
		assertTrue(printed(() -> conn.TestConnect()).contains("workPlaceRunID : 101"));
	}

	// A failed connection prints its error; the query methods then return and print nothing.
	@Test
	public void failedConnection() {
		OracleConnect connOwner = new OracleConnect("repo", "repo", "localhost", 1521, "REPO_FAIL");
		// The right password on REPO_FAIL connects, so the failure below comes from the password
		// alone.
		assertTrue(connOwner.getM_dbConnection() != null);
		// A one-element array lets the lambda assign the object, since a captured local must be
		// effectively final.
		OracleConnect[] conn = new OracleConnect[1];

		// The constructor prints the error instead of throwing, so the object still exists
		// afterwards.
		String strOut = printed(() -> conn[0] = new OracleConnect("repo", "wrong", "localhost", 1521, "REPO_FAIL"));

		assertTrue(strOut, strOut.startsWith("Error Connecting to Oracle: "));
		assertNull(conn[0].getM_dbConnection());
		// With no connection, the query method returns null rather than throwing.
		assertNull(conn[0].PrepareQuery("select subj_id from opb_subject"));
		assertEquals("", printed(() -> conn[0].TestQuery(101)));
		assertFalse(printed(() -> conn[0].TestConnect()).contains("workPlaceRunID"));
	}
}
