package stubs.reltio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.reltio.ReltioStandIn.Request;
import stubs.reltio.ReltioStandIn.Response;

/**
 * Part of the Reltio stand-in (see ReltioStandIn): the workflow API under /workflow/{tenant}/.
 * Tasks are kept in memory by taskId (digits, as the callers read it as a number too); a task's
 * taskType is the queue it stands in. Starting a dataChangeRequestReview process puts a task in the
 * review queue "dcrReview"; an action moves the task to the queue named by the action, or to the
 * queue actionQueues maps it to ("Internal" -> "dcrInternalReview", the queue that assign and
 * DcrFeedback read). "Approve" applies the task's change request (APPLIED), "Reject" sets it REJECTED.
 * The data file may hold "tasks" and "actionQueues" ({action: queue}).
 */
public class WorkflowApi {

	/** The queue a new review process puts its task in. */
	public static final String REVIEW_QUEUE = "dcrReview";
	public static final String APPROVE = "Approve";
	public static final String REJECT = "Reject";

	private final ReltioStandIn standIn;
	/** Tasks by taskId, in creation order. */
	public final Map<String, JSONObject> tasks = new LinkedHashMap<>();
	/** The queue an action moves a task to, where it is not the action's own name. */
	public final Map<String, String> actionQueues = new LinkedHashMap<>(Map.of("Internal", "dcrInternalReview"));
	private long lastTaskId = 1000000 + System.currentTimeMillis() % 100000;

	public WorkflowApi(ReltioStandIn standIn) {
		this.standIn = standIn;
	}

	/** Takes "tasks" from the data file; a task without taskId, objectURIs, comments or times gets them. */
	public void load(JSONObject data) {
		JSONArray arr = data.optJSONArray("tasks");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject task = arr.getJSONObject(i);
			if (!task.has("taskId"))
				task.put("taskId", Long.toString(++lastTaskId));
			if (!task.has("objectURIs"))
				task.put("objectURIs", new JSONArray());
			if (!task.has("processInstanceComments"))
				task.put("processInstanceComments", new JSONArray());
			if (!task.has("createTime"))
				task.put("createTime", System.currentTimeMillis());
			tasks.put(task.getString("taskId"), task);
		}
		JSONObject queues = data.optJSONObject("actionQueues");
		for (String strAction : queues == null ? new JSONObject().keySet() : queues.keySet())
			actionQueues.put(strAction, queues.getString(strAction));
	}

	/** Creates a task in the queue for the objects, as a started process does. */
	public synchronized JSONObject addTask(String strTaskType, JSONArray objectURIs, String strAssignee) {
		long now = System.currentTimeMillis();
		JSONObject task = new JSONObject();
		task.put("taskId", Long.toString(++lastTaskId));
		task.put("taskType", strTaskType);
		task.put("processInstanceId", standIn.newId());
		task.put("objectURIs", objectURIs);
		task.put("processInstanceComments", new JSONArray());
		task.put("createTime", now);
		task.put("updateTime", now);
		task.put("createdBy", ReltioStandIn.USER);
		if (strAssignee != null)
			task.put("assignee", strAssignee);
		tasks.put(task.getString("taskId"), task);
		return task;
	}

	public Response handle(Request request) throws Exception {
		List<String> path = request.path;
		String strMethod = request.method;
		switch (path.get(0)) {
		case "processInstances":
			if (path.size() == 1 && strMethod.equals("POST"))
				return startProcess((JSONObject) request.json());
			break;
		case "tasks":
			if (path.size() == 1 && strMethod.equals("POST"))
				return findTasks((JSONObject) request.json());
			if (path.size() == 1 && strMethod.equals("GET"))
				return findTasks(new JSONObject().put("objectURIs", new JSONArray().put(request.param("objectURI"))));
			JSONObject task = path.size() > 1 ? tasks.get(path.get(1)) : null;
			if (task == null)
				return Response.error(404, "Task not found: " + String.join("/", path));
			if (path.size() == 2 && strMethod.equals("GET"))
				return Response.ok(withActions(task));
			if (path.size() == 2 && strMethod.equals("PUT"))
				return updateTask(task, (JSONObject) request.json());
			if (path.size() == 3 && path.get(2).equals("_action") && strMethod.equals("POST"))
				return action(task, ((JSONObject) request.json()).getString("action"));
			break;
		}
		return Response.error(404, "Not found: " + String.join("/", path));
	}

	/** {"processType":"dataChangeRequestReview","objectURIs":[...]} -> {processInstanceId} and a review task, assigned to the signed-in user. */
	private Response startProcess(JSONObject body) {
		JSONArray objectURIs = body.getJSONArray("objectURIs");
		String strDcr = objectURIs.getString(0);
		if (!"dataChangeRequestReview".equals(body.optString("processType")))
			return Response.error(400, "Cannot start process " + body.optString("processType") + " for " + strDcr);
		JSONObject task = addTask(REVIEW_QUEUE, objectURIs, ReltioStandIn.USER);
		return Response.ok(new JSONObject().put("processInstanceId", task.getString("processInstanceId")).put("status", "OK"));
	}

	/** Filters taskType, assignee, objectURIs (any of them), createdBefore; pages by offset and max. */
	private Response findTasks(JSONObject filter) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject task : tasks.values()) {
			if (filter.has("taskType") && !filter.getString("taskType").equals(task.optString("taskType")))
				continue;
			if (filter.has("assignee") && !filter.getString("assignee").equals(task.optString("assignee")))
				continue;
			if (filter.has("createdBefore") && task.getLong("createTime") >= filter.getLong("createdBefore"))
				continue;
			if (filter.has("objectURIs") && !sharesAny(filter.getJSONArray("objectURIs"), task.getJSONArray("objectURIs")))
				continue;
			found.add(task);
		}
		int offset = filter.optInt("offset", 0);
		int max = filter.optInt("max", Integer.MAX_VALUE);
		JSONArray data = new JSONArray();
		for (int i = offset; i < found.size() && data.length() < max; i++)
			data.put(withActions(found.get(i)));
		return Response.ok(new JSONObject().put("status", "OK").put("data", data).put("size", data.length()).put("total", found.size()));
	}

	private static boolean sharesAny(JSONArray a, JSONArray b) {
		for (int i = 0; i < a.length(); i++)
			for (int j = 0; j < b.length(); j++)
				if (a.getString(i).equals(b.getString(j)))
					return true;
		return false;
	}

	/** PUT assignee and/or processInstanceComment (added newest first). */
	private Response updateTask(JSONObject task, JSONObject body) {
		if (body.has("assignee"))
			task.put("assignee", body.get("assignee"));
		if (body.has("processInstanceComment")) {
			JSONArray comments = task.getJSONArray("processInstanceComments");
			JSONObject comment = new JSONObject().put("id", standIn.newId()).put("message", body.getString("processInstanceComment"))
					.put("author", ReltioStandIn.USER).put("time", System.currentTimeMillis());
			JSONArray newest = new JSONArray().put(comment);
			for (int i = 0; i < comments.length(); i++)
				newest.put(comments.get(i));
			task.put("processInstanceComments", newest);
		}
		task.put("updateTime", System.currentTimeMillis());
		return Response.ok(new JSONObject(withActions(task).toString()).put("status", "OK"));
	}

	/** Moves the task to the queue named by the action; Approve/Reject also settle the change request. */
	private Response action(JSONObject task, String strAction) {
		String strDcr = task.getJSONArray("objectURIs").optString(0);
		JSONObject dcr = standIn.changeRequests.get(strDcr);
		if (strAction.equals(APPROVE) && dcr != null)
			standIn.changeRequestApi.apply(strDcr);
		else if (strAction.equals(REJECT) && dcr != null)
			dcr.put("state", "REJECTED");
		task.put("taskType", actionQueues.getOrDefault(strAction, strAction));
		task.put("updateTime", System.currentTimeMillis());
		return Response.ok(new JSONObject().put("status", "OK"));
	}

	/** The task with the actions it can take: Approve, Reject and the actions of actionQueues (any other name also moves it). */
	private JSONObject withActions(JSONObject task) {
		List<String> actions = new ArrayList<>(List.of(APPROVE, REJECT));
		actions.addAll(actionQueues.keySet());
		JSONArray possible = new JSONArray();
		for (String a : actions)
			possible.put(new JSONObject().put("action", a).put("label", a));
		task.put("possibleActions", possible);
		return task;
	}
}
