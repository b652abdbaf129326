/*
 * Tests that DcrFeedback picks the expected comment author and comment text from the
 * processInstanceComments of a workflow task, using fixed task JSON. The first test unwraps a
 * response whose data array holds the task; the second passes the task object directly. The class
 * also carries its own author picker, which sorts comments newest first by their time field
 * through sortJsonArray and then skips entries whose message is the reassign text. Setup and
 * cleanup hooks are empty; only the after-each hook prints a line.
 */
package brivibex.dcr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommentFeedbackTest {

	@BeforeClass
	public static void setUp() throws Exception {
	}
	
	@Before
	public void setUpPerMethod() throws Exception {
		
	}

	@Test
	public void dcrCommentTest() throws JSONException {
		
		// A task list response whose data holds one task; its processInstanceComments run newest
		// first, with reassign entries mixed among the real comments. Every comment has the same
		// author, so the assertion below holds whichever comment is picked.
		String dcrTask = "{\"status\":\"OK\",\"data\":[{\"assignee\":\"ETL_User\",\"processInstanceId\":\"37604253\",\"processType\":\"dataChangeRequestReview\",\"objectURIs\":[\"changeRequests/2uwTAiMd\",\"entities/1IFOKJTP\"],\"suspended\":false,\"createdBy\":\"ETL_User\",\"priorityClass\":\"Medium\",\"taskType\":\"internalPendingInfo\",\"createTime\":1581438203175,\"dueDate\":1581611003175,\"processInstanceComments\":[{\"id\":\"37604364\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1581438221236},{\"id\":\"37604357\",\"message\":\"Test Comment - Feedback needed.\",\"author\":\"ETL_User\",\"time\":1581438203121},{\"id\":\"37602671\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1581436816103},{\"id\":\"37604314\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1581436814748},{\"id\":\"37604312\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1581436810202},{\"id\":\"37602641\",\"message\":\"Test feedback - ALEX\",\"author\":\"ETL_User\",\"time\":1581436444027},{\"id\":\"37604270\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1581435054613},{\"id\":\"37600438\",\"message\":\"Test comment - provide feedback!\",\"author\":\"ETL_User\",\"time\":1581434998346}],\"taskId\":\"37604361\",\"displayName\":\"Internal Pending Info\",\"processDefinitionDisplayName\":\"Data Change Request Review\",\"possibleActions\":[{\"action\":\"CommentResponded\",\"label\":\"Comment Responded\"},{\"action\":\"Approve\",\"label\":\"Approve\"},{\"action\":\"Reject\",\"label\":\"Reject\"}],\"priority\":50,\"preferredAction\":{\"action\":\"CommentResponded\",\"label\":\"Comment Responded\"},\"repeatingTask\":false,\"valid\":true}],\"offset\":0,\"size\":1}";
		
		JSONArray jArrComments;
		String commentAuthor = null;
		String dcrComment = null;
		DcrFeedback dcrFeedback = new DcrFeedback();
		JSONObject dcrTaskObj = new JSONObject(dcrTask);
		if (dcrTaskObj.has("data")) {
			JSONArray jArr = dcrTaskObj.getJSONArray("data");
			// Only the first task in data is examined; a task without comments leaves
			// commentAuthor null.
			if (jArr.getJSONObject(0).has("processInstanceComments")) {
				jArrComments = jArr.getJSONObject(0).getJSONArray("processInstanceComments");
				
				commentAuthor = dcrFeedback.getDCRCommentAuthor(jArrComments);
			}
		}
		else {
			System.out.println("ERROR: DCR task does not have any data");
		}

		Assert.assertTrue(commentAuthor.equals("ETL_User"));

	}
	
	@Test
	public void dcrCommentFromTaskTest() throws JSONException {
		
		// A bare task object, not wrapped in data; its newest comment whose message isn't the
		// reassign text is the third entry, and that message is what the assertion expects.
		String dcrTask = "{\"assignee\":\"ETL_User\",\"processInstanceId\":\"37502287\",\"processType\":\"dataChangeRequestReview\",\"objectURIs\":[\"changeRequests/4JVRRUYg\",\"entities/1RKUDZO1\"],\"suspended\":false,\"createdBy\":\"ETL_User\",\"priorityClass\":\"Medium\",\"taskType\":\"internalPendingInfo\",\"createTime\":1580316217648,\"dueDate\":1580489017648,\"processInstanceComments\":[{\"id\":\"37543362\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1580320660707},{\"id\":\"37544955\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1580320658769},{\"id\":\"37543310\",\"message\":\"Comment needs a feedback - Alex\",\"author\":\"ETL_User\",\"time\":1580316217600},{\"id\":\"37536343\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1580160035304},{\"id\":\"37506383\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1579709719734},{\"id\":\"37502302\",\"message\":\"New Location comment\",\"author\":\"ETL_User\",\"time\":1579639986146},{\"id\":\"37504798\",\"message\":\"Reassign Task by method\",\"author\":\"ETL_User\",\"time\":1579639986109}],\"taskId\":\"37543314\",\"displayName\":\"Internal Pending Info\",\"processDefinitionDisplayName\":\"Data Change Request Review\",\"possibleActions\":[{\"action\":\"CommentResponded\",\"label\":\"Comment Responded\"},{\"action\":\"Approve\",\"label\":\"Approve\"},{\"action\":\"Reject\",\"label\":\"Reject\"}],\"priority\":50,\"preferredAction\":{\"action\":\"CommentResponded\",\"label\":\"Comment Responded\"},\"repeatingTask\":false,\"valid\":true}";
		DcrFeedback dcrFeedback = new DcrFeedback();
		String dcrComment = null;
		JSONObject dcrTaskObj = new JSONObject(dcrTask);
		dcrComment = dcrFeedback.getDCRCommentFeedbackFromTask(dcrTaskObj);
		// Wraps the returned message in quotes so the assertion compares the full sentence; a null
		// result would appear as the text null.
		String commentString = "DCR Comment Feedback provided (\"" + dcrComment + "\")";

		Assert.assertTrue(commentString.equals("DCR Comment Feedback provided (\"Comment needs a feedback - Alex\")"));

	}
	
	@Test
	public void testNothing() {
		Assert.assertTrue(true);
	}

	
	@After
	public void afterMethodCall() {
		// Runs after every test method and prints the same fixed line whichever test ran.
		System.out.println("After method call testValidateConfigFileMethod()");
	}
	
	@AfterClass
	public static void cleanup() {
		
	}
	
	/**
	 * Finds the author of the second most recent real comment. After sorting newest first it skips
	 * leading reassign entries, steps past the first real comment, skips any reassign entries
	 * after it, and returns that entry's author, or null if the array runs out. Traced on the
	 * first test's comments: index 0 is reassign, index 1 is the newest real comment, the step
	 * moves to 2, indexes 2 to 4 are reassign, so index 5 is chosen. Entries lacking a message or
	 * author string make getString throw.
	 */
	public String getDCRCommentAuthor(JSONArray taskArray) throws JSONException {
		
		String commentOwner = null;
		
		JSONArray taskArraySorted = sortJsonArray(taskArray, "DES");
		
		int i=0;
		
		if (taskArraySorted.length() > 0) {
			while (i < taskArraySorted.length() && taskArraySorted.getJSONObject(i).getString("message").equals("Reassign Task by method")) {
				i++;
			}
			
			// Steps over the newest non-reassign comment so the search continues with the one
			// before it.
			i++;
			
			String message = i < taskArraySorted.length() ? taskArraySorted.getJSONObject(i).getString("message") : null;
			
			while (i < taskArraySorted.length() && taskArraySorted.getJSONObject(i).getString("message").equals("Reassign Task by method")) {
				i++;
			}

			if (i < taskArraySorted.length()) {
				commentOwner = taskArraySorted.getJSONObject(i).getString("author");
			}
			
		}
		
		
		return commentOwner;
		
	}
	
	/**
	 * Returns a new array of the input's objects ordered by their long time field: ASC ascending,
	 * DES descending, case-insensitive, and any other order text ascending. Collections.sort is
	 * stable, so entries with equal times keep their input order.
	 */
	private static JSONArray sortJsonArray(JSONArray jsonArr, String order) {
		 List<JSONObject> jsonObjLst = new ArrayList<JSONObject>();
		 JSONArray jsonSortedArr = new JSONArray();
		 try {
			    JSONObject jsonLogObj = new JSONObject();
			 
			    // An element that isn't an object throws here, which skips the sort, so the result
			    // holds only the objects before it, unsorted.
			    for (int i = 0; i < jsonArr.length(); i++) {
			        jsonObjLst.add(jsonArr.getJSONObject(i));
			    }
			 
			    Collections.sort(jsonObjLst, new Comparator<JSONObject>() {
			        private static final String keyName = "time";
			        @Override
			        public int compare(JSONObject jsonObj1, JSONObject jsonObj2) {
			            // If reading the first time fails, both stay 0 and the pair compares
			            // equal; if only the second fails, it counts as 0 and so as oldest.
			            Long epochTimeA = new Long(0);
			            Long epochTimeB = new Long(0);
			 
			            try {
			            	epochTimeA = jsonObj1.getLong(keyName);
			            	epochTimeB = jsonObj2.getLong(keyName);
			            } catch (JSONException e) {
			                e.printStackTrace();
			            }
			 
			            if (order.equalsIgnoreCase("ASC")) {
			                return epochTimeA.compareTo(epochTimeB);
			            }
			            else if (order.equalsIgnoreCase("DES")) {
			                return epochTimeB.compareTo(epochTimeA);
			            }
			 
			            return epochTimeA.compareTo(epochTimeB);
			        }
			    });
			 
			} catch (JSONException jsone) {
			    jsone.printStackTrace();
			}//Store sorted jsonArr elements to JSONArray
			 
			// Copies the sorted list into the returned array; the input array itself is not
			// reordered.
			for (int i = 0; i < jsonObjLst.size(); i++) {
			    jsonSortedArr.put(jsonObjLst.get(i));
			}
		 
		return jsonSortedArr;
	}

}
