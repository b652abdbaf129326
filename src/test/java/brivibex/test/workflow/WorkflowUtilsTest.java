package brivibex.test.workflow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;
import brivibex.dcr.Workflow;
import stubs.reltio.ReltioStandIn;

/**
 * Every task of a queue moved with one action, against the Reltio stand-in's workflow API.
 */
public class WorkflowUtilsTest {

	/** Puts n tasks in a queue of the stand-in (as started processes do) and returns their ids. */
	private static List<String> queue(ReltioStandIn standIn, String strQueue, int n) {
		// addTask answers a JSON object whose taskId is collected, so the test can later check
		// that the moved tasks are the same ones.
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < n; i++)
			ids.add(standIn.workflowApi.addTask(strQueue, new JSONArray().put("changeRequests/" + standIn.newId()), "ds1").getString("taskId"));
		return ids;
	}

	private static Workflow workflow(ReltioConnect conn) throws Exception {
		return new Workflow(conn, StandInFixture.tenantUrl(), StandInFixture.workflowUrl(), StandInFixture.standIn().url());
	}

	@Test
	public void moveAllToMovesEveryTaskOfTheQueue() throws Exception {
		ReltioStandIn standIn = StandInFixture.standIn();
		String strQueue = "wfuMoveQueue" + standIn.newId();
		String strTarget = "wfuMovedTo" + standIn.newId();
		List<String> ids = queue(standIn, strQueue, 3);
		ReltioConnect conn = StandInFixture.connect();
		Workflow wflow = workflow(conn);

		new WorkflowUtils().moveAllTo(conn, wflow, strQueue, strTarget);

		// After the move the source queue must be empty and the target must hold exactly the three
		// original task ids.
		Assert.assertEquals(0, wflow.getTasks(strQueue).getInt("size"));
		JSONObject moved = wflow.getTasks(strTarget);
		Assert.assertEquals(3, moved.getInt("size"));
		for (int i = 0; i < 3; i++)
			Assert.assertTrue(ids.contains(moved.getJSONArray("data").getJSONObject(i).getString("taskId")));
	}

	@Test
	public void moveAllFromQueueWithThreadsMovesEveryTask() throws Exception {
		ReltioStandIn standIn = StandInFixture.standIn();
		String strQueue = "wfuThreadQueue" + standIn.newId();
		String strTarget = "wfuThreadTo" + standIn.newId();
		queue(standIn, strQueue, 7);
		ReltioConnect conn = StandInFixture.connect();
		Workflow wflow = workflow(conn);

		// Three threads share seven tasks, so at least one thread must move more than two.
		new WorkflowUtils().moveAllFromQueueWithThreads(conn, wflow, strQueue, strTarget, 3);

		// The workers are not joined: wait (at most 10 s) until they have moved the queue.
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms; if the deadline passes first, the assertions below still run and fail
		// with the counts they see.
		while (wflow.getTasks(strTarget).getInt("size") < 7 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Assert.assertEquals(7, wflow.getTasks(strTarget).getInt("size"));
		Assert.assertEquals(0, wflow.getTasks(strQueue).getInt("size"));
	}
}
