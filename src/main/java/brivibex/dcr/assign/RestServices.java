/*
 * Wraps the REST calls used to assign DCR review tasks: listing users from the auth service,
 * counting a user's dcrInternalReview tasks, finding the task for a DCR URI, and reassigning a
 * task. Each method builds a URL from the given base and sends the request through ReltioConnect.
 * Workflow calls send a JSON body with the environment URL through SendRequestWF, while the user
 * list uses SendRequest. Any text left in the error StringBuilder is treated as failure and raised
 * as an Exception.
 */
package brivibex.dcr.assign;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.config.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestServices {

	public static String getReltioUsers(ReltioConnect connRel, String authUrl, StringBuilder sbError) 
			throws Exception
	{
		// GET authUrl + "/users"

		String strRequestUrl = authUrl + "/users";
		RequestLog log = new RequestLog();
		// The caller owns sbError, and any text in it after this call makes the method throw,
		// including text the caller had already put there.
		String strOutput = connRel.SendRequest(log, strRequestUrl, "GET", "", sbError);

		if(sbError.length()>0)
			 throw new Exception("Error getReltioUsers Info:  "+sbError.toString());
	
		return strOutput;
	}
	
	public static JSONObject workflowAssignToUser(ReltioConnect connRel, String tenantId, String workflowURL, String environmentURL, long taskId, String assignee) 
			throws JSONException, Exception
	{
		// PUT workflowURL + "/workflow/" + tenantId + "/tasks/" + taskId
		
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks/" + taskId;

		JSONObject jsonBody = new JSONObject();
		// The body sets the new assignee and a fixed reassignment comment for the task named in
		// the URL.
		jsonBody.put("assignee", assignee);
	    jsonBody.put("processInstanceComment", "Reassign task");
		String body = jsonBody.toString();

		StringBuilder sbError = new StringBuilder();
		
		Logger.info("Request:");
		Logger.info("URL:  " + strRequestUrl);
		Logger.info(body);

		// Initially set the value of output as empty
		String output = "";
		
		//Execute service call
 
		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "PUT", body, sbError);
			
		
		// A null output is also treated as failure, so the JSON parse below always receives a
		// string.
		if (sbError.length() > 0 || output == null) {
			String errorMessage = "workflowAssignToUser Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		else
		{	Logger.info("Response:");
			Logger.info(output);

			JSONObject jobj;
			jobj = new JSONObject(output);			

			return jobj;
		}		
		
	}
	
	public static int getDcrCountInInternalReviewByUser(ReltioConnect connRel, String tenantId, String workflowURL, String environmentURL, String assignee) 
			throws JSONException, Exception
	{
		// POST workflowURL + "/workflow/" + tenantId + "/tasks"
		
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks";

		JSONObject jsonBody = new JSONObject();
		// Filtering on both task type and assignee makes the returned size that user's count of
		// internal-review tasks.
		jsonBody.put("taskType", "dcrInternalReview");
		jsonBody.put("assignee", assignee);
		String body = jsonBody.toString();

		StringBuilder sbError = new StringBuilder();
		
		Logger.info("Request:");
		Logger.info("URL:  " + strRequestUrl);
		Logger.info(body);

		// Initially set the value of output as empty
		String output = "";
		
		//Execute service call

		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);
		
		Logger.info("Response:");
		Logger.info(output);
		
		if (sbError.length() > 0) {
			String errorMessage = "getDcrCountByUser Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
			}
		else
		{
			JSONObject joOutput = new JSONObject(output);
			
			int size = 0;
			// A response without a size field counts as zero, so the user ranks as least loaded.
			// For example, {"size":3} returns 3, while {} returns 0.
			if(joOutput.has("size"))
			{
				//Get the size
				size = joOutput.getInt("size");
			}
			else
			{
				//Assume zero
				size = 0;
			}

			
			return size;
		}		
		
	}
		
	static JSONObject getTaskInfoFromDcrId(ReltioConnect connRel, String tenantId, String workflowURL, String environmentURL,String dcrUri) 
			throws Exception
	{
		// POST workflowURL + "/workflow/" + tenantId + "/tasks"
		
		String strRequestUrl = workflowURL + "/workflow/" + tenantId + "/tasks";

		JSONObject jsonBody = new JSONObject();
		jsonBody.put("taskType", "dcrInternalReview");
		// The filter is a one-element array holding the DCR URI, so the search returns only
		// internal-review tasks bound to that object.
		JSONArray arrObjUris = new JSONArray();
		arrObjUris.put(dcrUri);
		jsonBody.put("objectURIs", arrObjUris);
		String body = jsonBody.toString();

		StringBuilder sbError = new StringBuilder();
		
		Logger.info("Request:");
		Logger.info("URL:  " + strRequestUrl);
		Logger.info(body);

		// Initially set the value of output as empty
		String output = "";
		
		//Execute service call

		output = connRel.SendRequestWF(strRequestUrl, environmentURL, "POST", body, sbError);
		
		Logger.info("Response:");
		Logger.info(output);
		
		if (sbError.length() > 0) {
			String errorMessage = "getTaskIdFromDcrId Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
			}
		else
		{
			JSONObject joResult = new JSONObject(output);

			//Get the data from response
			JSONArray arrTasks = joResult.getJSONArray("data");
			// An empty data array throws instead of returning null, so callers never receive a
			// missing task object.
			if(arrTasks.length() == 0)
			{
				String errorMessage = "getTaskIdFromDcrId Error: No Dcrs found in tasks";
				Logger.error(errorMessage);
				throw new Exception(errorMessage);
			}
			// Only the first matching task is returned, and any further entries are ignored.
			JSONObject task = arrTasks.getJSONObject(0);
				
			return task;
		}		
		
	}

	
}
