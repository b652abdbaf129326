/*
 * Drives the comment-feedback cycle for data change requests held in Reltio workflow queues. Each
 * flow builds a Tasks pager for one queue and pulls blocks until it stops. It reduces each task's
 * DCR to a bare id with RouterHelper, then calls RestServices to post comments, move tasks among
 * internalPendingInfo, InternalResponded and dcrInternalReview, update the waitingfeedback and
 * stage fields of the DCR external info, and reassign tasks. Comment text and authors are read
 * from the task's processInstanceComments, skipping reassign entries. Change-log records from
 * ChangeRequestLogEntity are appended as pipe-delimited UA/U line pairs. Each flow catches
 * exceptions once around its whole loop, so one failing task ends the rest of the run.
 */
package brivibex.dcr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.config.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold one DCR's requested feedback. The queue-processing methods read only their
 * arguments and the list passed to them, never the receiver's own fields, so any instance can run
 * them.
 */
public class DcrFeedback {
	
	/**
	 * Compared with the id that RouterHelper.getDcrIdOnly extracts from each task. getSelectObject
	 * calls equals on it, so it must not be null in any list element.
	 */
	private String dcrId;
	/**
	 * Text that applyDCRCommentFeedback posts to the task through RestServices.AddCommentInDCR.
	 */
	private String dcrCommentFeedback;
	/**
	 * Assignee that completeDCRCommentFeedbackOLD gives the DCR task in its second,
	 * dcrInternalReview pass; the other flows take the assignee from the task's comments instead.
	 */
	private String dcrOwner;
	
	/**
	 * @return the dcrId
	 */
	public String getDcrId() {
		return dcrId;
	}
	/**
	 * @param dcrId the dcrId to set
	 */
	public void setDcrId(String dcrId) {
		this.dcrId = dcrId;
	}
	/**
	 * @return the dcrCommentFeedback
	 */
	public String getDcrCommentFeedback() {
		return dcrCommentFeedback;
	}
	/**
	 * @param dcrCommentFeedback the dcrCommentFeedback to set
	 */
	public void setDcrCommentFeedback(String dcrCommentFeedback) {
		this.dcrCommentFeedback = dcrCommentFeedback;
	}
	/**
	 * @return the dcrOwner
	 */
	public String getDcrOwner() {
		return dcrOwner;
	}
	/**
	 * @param dcrOwner the dcrOwner to set
	 */
	public void setDcrOwner(String dcrOwner) {
		this.dcrOwner = dcrOwner;
	}
	
	/**
	 * Scans the whole list without stopping at a hit, so with duplicate ids the last matching
	 * element wins. An empty list or no match yields null, which every caller treats as a reason
	 * to skip the task.
	 */
	public DcrFeedback getSelectObject(List<DcrFeedback> objLst, String dcrId ) {
		DcrFeedback dcrObj = null;
		for(DcrFeedback e : objLst) {
			if(e.getDcrId().equals(dcrId)) {
				dcrObj = e;
			}
		}
		
		return dcrObj;
	}
	
	/**
	 * Handles tasks in internalPendingInfo whose DCR appears in dcrLst. It posts the stored
	 * feedback as a comment, moves the task to InternalResponded, then clears waitingfeedback in
	 * the external info. Tasks not in dcrLst are left untouched, nothing is returned and failures
	 * are only printed.
	 */
	public void applyDCRCommentFeedback(List<DcrFeedback> dcrLst,
			ReltioConnect connRel,
			String strTenantUrl,
			String workflowURL, 
			String environmentURL,
			String strReltioUser) {	
		try {
			// Initialize Workflow object
			Workflow wf= new Workflow(connRel,
					strTenantUrl,
					workflowURL,
					environmentURL);
			
			System.out.println("GET Tasks - internalPendingInfo");
			
			// Queue names are passed to Tasks and workflowSetActionOnTask exactly as written,
			// including case. This flow reads internalPendingInfo and hands matched tasks on to
			// InternalResponded.
			String strQueueName="internalPendingInfo";
			// Both sizes go straight to Tasks; the same pair, 20 and 10, is used by every flow in
			// this class.
			int nBlockSize=20;
			int nMaxThreadCount=10;
			
			// Tenant id is the last segment of the tenant URL
			String strTenantId = strTenantUrl.split("/")[strTenantUrl.split("/").length-1];				
			
			//Get Object
			System.out.println("Getting all the tasks..");
			// Receives both the tenant URL and the id taken from its last path segment just above.
			// For example, "a/api/T1" gives "T1", and a trailing slash still gives "T1" because
			// String.split drops trailing empty strings.
			Tasks qTasks=new Tasks(connRel,
					strTenantUrl,
					workflowURL,
					strTenantId,
					environmentURL,
					strQueueName,
					nBlockSize,
					nMaxThreadCount,
					strReltioUser);
			System.out.println("Got all the tasks successfully..");
			// Each pass asks Tasks for the next block and then walks getListofTask. The loop ends
			// when getContinue turns false or a block fetch sets a nonzero status.
			while (qTasks.getContinue())
			{
				// Get Search data
				qTasks.getTasksByBlock();
				// A nonzero status leaves the loop at once, so tasks in the failed block and in
				// every later block are not processed in this run.
				if (qTasks.getStatus()!=0) { break; }
				
				for(Task tsk : qTasks.getListofTask())
				{				
					System.out.println("Process Task ... " );
					
					JSONObject taskJson= tsk.task;
					// taskId stays null when the task JSON has no taskId key, and that null is
					// passed on to the REST calls below.
					String taskId = null;
					String clientId = null;
					if (taskJson.has("taskId"))
						taskId = taskJson.getString("taskId");
					StringBuilder sbError=new StringBuilder();
					RequestLog log=new RequestLog();
	
					String dcr = tsk.dcrId;
					System.out.println("DCR is: "+dcr);
					// tsk.dcrId holds a path-like value. The bare id from RouterHelper is what
					// dcrLst entries and the external-info calls are keyed on.
					String dcrIdOnly = RouterHelper.getDcrIdOnly(dcr);
					// The Dcr helper gets the segment after the first slash of tsk.dcrId, so
					// "x/ABC" gives "ABC". A value with no slash makes the [1] index throw, which
					// the outer catch turns into the end of the run.
					Dcr dcrExtraInfo=new Dcr(connRel,strTenantUrl,dcr.split("\\/")[1]);
					// A null result means this DCR was not in the caller's list, and the task is
					// skipped with no API calls.
					DcrFeedback dcrObject = getSelectObject(dcrLst, dcrIdOnly);					
					if(dcrObject != null) {
						System.out.println("Updating the DCR Comment feedback for DCR: " + dcrIdOnly);
						System.out.println("DEBUG: " + dcrObject.toString());
	
						// Run API Call AddCommentInDCR to save the commentFeedback and then move to queue InternalResponded
						System.out.println("API call to update the comment feedback.. ");
						// The comment is added while the task still sits in internalPendingInfo
						// and before the queue action, so it attaches to this taskId. Error text
						// from the call is appended to sbError.
						String output = RestServices.AddCommentInDCR(connRel, workflowURL, strTenantId,
								environmentURL, taskId, dcrObject.getDcrCommentFeedback(), sbError);
						System.out.println("API call output for AddCommentInDCR: " + output);
						String reltioQueue = "InternalResponded";
						System.out.println("API call to update the queue to - " + reltioQueue);
						
						// Moves the task to InternalResponded, where completeDCRCommentFeedback
						// and completeDCRCommentFeedbackNonMDM later pick it up.
						JSONObject res = RestServices.workflowSetActionOnTask(connRel, strTenantId,
								workflowURL, environmentURL, taskId, reltioQueue); 
						System.out.println("API call to update the queue called - " + res.toString());
						
						// Change waitingfeedback in ExternalInfo to false
						System.out.println("Gettingh DCRs external info: ");
						// Reads the DCR's external info as a JSON string. The same RequestLog and
						// sbError collect diagnostics for this call and for the set call below.
						String extraInfo=RestServices.dcrGetExternalInfo(connRel,
								strTenantUrl,
								dcrIdOnly,
								log,
								sbError);	
						
						JSONObject jsonExtraInfo = null;
						
						// An empty reply becomes an empty object, which has no waitingfeedback
						// key, so no update is written in that case.
						if(extraInfo.isEmpty()) {
							jsonExtraInfo = new JSONObject();	
						} else {
							jsonExtraInfo = new JSONObject(extraInfo);
						}
						
						// Only a stored true is rewritten; a missing or false flag leaves the
						// external info unchanged, so repeating this on one DCR writes at most
						// once. getBoolean also accepts the strings "true" and "false" and throws
						// for other values, which ends the run.
						if(jsonExtraInfo.has("waitingfeedback")) {
							if(jsonExtraInfo.getBoolean("waitingfeedback")) {
								jsonExtraInfo.put("waitingfeedback", false);								
								jsonExtraInfo.put("stage", "Internal Responded");
								System.out.println("DEBUG: API call to set the externalInfo.waitingfeedback to false..");
								RestServices.dcrSetExternalInfo(connRel, strTenantUrl, dcrIdOnly, jsonExtraInfo.toString(), log, sbError);
								System.out.println("API call to set the externalInfo.waitingfeedback to false completed..");
							}
						}
						
							// Checked after all updates for this task are sent. A nonzero
							// StatusInd throws, and the outer catch prints it and skips the
							// remaining tasks and blocks. The FATALERROR or OTHEREXCEPTION prefix
							// depends on whether StatusDesc starts with "FATAL.".
							if (tsk.StatusInd !=0)
							{
								clientId=dcrExtraInfo.extraInfoGetValue("RequestClientID");
								System.out.println("-----------------------clientId:"+clientId);
								if (tsk.StatusDesc!=null && tsk.StatusDesc.toString().startsWith("FATAL."))
								throw new Exception("FATALERROR"+tsk.StatusDesc);
								else
								throw new Exception("OTHEREXCEPTION"+tsk.StatusDesc);
								}
							
						
					Logger.loggerlevel = 3;
					}
									
								
				}
				
				
			}		
		} catch(Exception e) {
			// Every failure, including the status exceptions thrown above, lands here and is only
			// printed; the caller gets no signal.
			e.printStackTrace();
		}
	}

	/**
	 * Handles tasks in InternalResponded whose DCR appears in dcrLst. It logs the feedback, moves
	 * the task to dcrInternalReview, reassigns it to the author of the comment before the latest
	 * one, and logs the new stage. Returns the accumulated change-log text, two lines per log
	 * event, even if an exception stopped the run midway.
	 */
	public String completeDCRCommentFeedback(List<DcrFeedback> dcrLst,
			ReltioConnect connRel, 
			String strTenantUrl, 
			String workflowURL, 
			String environmentURL, 
			String strReltioUser, 
			String changeReqEntSourceNm,
			String changeReqEntSourceTable,
			HashMap<String, JSONArray> hMapEntityLogLabelConfig) {	
		
		StringBuilder changeReqEntity = new StringBuilder();
		try {
			System.out.println("GET Tasks - InternalResponded");
			
			String strQueueName="InternalResponded";
			int nBlockSize=20;
			int nMaxThreadCount=10;
			
			// Tenant id is the last segment of the tenant URL
			String strTenantId = strTenantUrl.split("/")[strTenantUrl.split("/").length-1];				
			
			//Get Object
			System.out.println("Getting all the tasks..");
			Tasks qTasks=new Tasks(connRel,
					strTenantUrl,
					workflowURL,
					strTenantId,
					environmentURL,
					strQueueName,
					nBlockSize,
					nMaxThreadCount,
					strReltioUser);
			System.out.println("Got all the tasks successfully..");
			// Counts log events across all tasks and blocks so createLogEntityData knows whether
			// to start with a newline. It must be incremented after each call.
			int lineCnt = 0;
			while (qTasks.getContinue())
			{
				// Get Search data
				qTasks.getTasksByBlock();
				if (qTasks.getStatus()!=0) { break; }
				
				/**
				 * Starting to move to the next DCR back to the user who provide expected comment
				 */
				for(Task tsk : qTasks.getListofTask())
				{				
					System.out.println("Process Task ... " );
					
					StringBuilder sbError=new StringBuilder();
					RequestLog log=new RequestLog();
					
					JSONObject taskJson= tsk.task;
					String taskId = null;
					if (taskJson.has("taskId"))
						taskId = taskJson.getString("taskId");
					
					String dcr = tsk.dcrId;
					System.out.println("DCR is: "+dcr);
					String dcrIdOnly = RouterHelper.getDcrIdOnly(dcr);
					DcrFeedback dcrObject = getSelectObject(dcrLst, dcrIdOnly);
					// Read for every task before the dcrLst check, from the task's own comments
					// rather than from dcrLst. It is null when no real comment exists, and string
					// concatenation then logs the text (\"null\").
					String dcrComment = getDCRCommentFeedbackFromTask(tsk.task);
					
					if(dcrObject != null) {			
						// Get DCR comment feedback and log it the change request log entity 
						String strStage = "Internal Responded";
						String logComment = "DCR Comment Feedback provided (\"" + dcrComment + "\")";
						String logMsgType = "Info";
						// First of two log events per DCR: the feedback text under stage Internal
						// Responded, appended to changeReqEntity.
						createLogEntityData(strStage, 
								logMsgType,
								logComment, 
								changeReqEntity, 
								dcrIdOnly,
								lineCnt,
								changeReqEntSourceNm,
								changeReqEntSourceTable,
								hMapEntityLogLabelConfig,
								tsk);
						lineCnt = lineCnt + 1;
						Logger.debug("DEBUG: ChangeRequestLog entity record: " + changeReqEntity.toString());
						
						// Move the DCR back to the queue: INTERNAL DS REVIEW
						System.out.println("Updating the queue (to INTERNAL DS REVIEW) for DCR: " + dcrIdOnly);
						System.out.println("API call to move the DCR back to the queue - 'INTERNAL DS REVIEW'.. ");
						// Action name for the INTERNAL DS REVIEW queue; the same value is used by
						// every flow that returns a DCR to review.
						String reltioQueue = "dcrInternalReview";
						JSONObject res = RestServices.workflowSetActionOnTask(connRel, strTenantId,
								workflowURL, environmentURL, taskId, reltioQueue);
						System.out.println("API call to move the DCR back to the queue - 'INTERNAL DS REVIEW' completed - " + res);
						
						// Checked only after the queue move has been sent. A failing status
						// therefore leaves the task moved but ends the run before the reassignment
						// and the second log entry.
						if (tsk.StatusInd !=0)
						{
								if (tsk.StatusDesc!=null && tsk.StatusDesc.toString().startsWith("FATAL."))
									throw new Exception("FATALERROR"+tsk.StatusDesc);
								else
									throw new Exception("OTHEREXCEPTION"+tsk.StatusDesc);
						}
						
						
						/** 
						 * Re-assign back the DCR to the original DS and log this data in changeRequestLog entity 
						*/
						Logger.info("Assigning DCR back to the Comment owner, DCR ID:  " + dcrIdOnly );
						// Without processInstanceComments there is no author to reassign to. The
						// task keeps its current assignee, and only the first log event is written
						// for it.
						if (!tsk.task.has("processInstanceComments")) {
							Logger.error("No comments found to get the comment owner for DCR: " + dcrIdOnly);
							continue;
						}
						JSONArray taskArray = tsk.task.getJSONArray("processInstanceComments");
						Logger.debug("DEBUG: value in taskArray: " + taskArray.toString());
						// Picks the author of the second-latest comment that is not a reassign
						// entry; see getDCRCommentAuthor for a worked case. It is null when fewer
						// than two real comments exist.
						String dcrCommentOwner = getDCRCommentAuthor(taskArray);
						//Get taskIDId for the updated task 
						String taskIdUpdated = RestServices.workflowGetTaskIDByDCR(connRel, strTenantId, workflowURL, environmentURL, dcrIdOnly);
						if (taskIdUpdated == null)
							throw new Exception("Get Task ID error for DCR..." + dcrIdOnly);
						String status = RestServices.ReassignDCR(connRel, workflowURL, strTenantId, 
								environmentURL, taskIdUpdated, dcrCommentOwner,
								sbError);
						// Any text ReassignDCR wrote to sbError is treated as a failure and
						// thrown, which stops processing of all remaining tasks.
						if (sbError.length()>0) {
							String errorMessage = "Reassign Task Error: " + sbError.toString();
							Logger.error(errorMessage);
							throw new Exception(errorMessage);
						}
						Logger.info("Response from Reltio API call to reassign DCR: " + status);
						Logger.info("Done re-assignment back to the DS for the DCR: " + dcrIdOnly);
						
						// Inserting the new entry (for the DCR hitting new state) in change Request entity
						strStage = "Internal DS Review";
						// Second log event for the DCR, reached only after a successful reassign,
						// records the move to Internal DS Review.
						logComment = "DCR moved back to Internal DS Review";
						logMsgType = "Info";
						
						// Create entry in changeReqEntity as the DCRId only
						createLogEntityData(strStage, 
									logMsgType,
									logComment, 
									changeReqEntity, 
									dcrIdOnly,
									lineCnt,
									changeReqEntSourceNm,
									changeReqEntSourceTable,
									hMapEntityLogLabelConfig,
									tsk);
							lineCnt = lineCnt + 1;
					}	
				}
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}	
		System.out.println("DCH-DEBUG: ChangeRequestEntity: " + changeReqEntity.toString());
		// Returned after the catch, so records appended before a failure are still returned. An
		// empty string means no matched task was logged.
		return changeReqEntity.toString();		
	}
	
	/**
	 * Two-pass form. The first pass moves matched InternalResponded tasks to dcrInternalReview and
	 * logs both stages. The second rescans dcrInternalReview and reassigns matched tasks to the
	 * dcrOwner stored in dcrLst. Unlike completeDCRCommentFeedback, it reads no comment text or
	 * author from the task.
	 */
	public String completeDCRCommentFeedbackOLD(List<DcrFeedback> dcrLst,
			ReltioConnect connRel, 
			String strTenantUrl, 
			String workflowURL, 
			String environmentURL, 
			String strReltioUser, 
			String changeReqEntSourceNm,
			String changeReqEntSourceTable,
			HashMap<String, JSONArray> hMapEntityLogLabelConfig) {	
		
		StringBuilder changeReqEntity = new StringBuilder();
		try {
			System.out.println("GET Tasks - InternalResponded");
			
			String strQueueName="InternalResponded";
			int nBlockSize=20;
			int nMaxThreadCount=10;
			
			// Tenant id is the last segment of the tenant URL
			String strTenantId = strTenantUrl.split("/")[strTenantUrl.split("/").length-1];				
			
			//Get Object
			System.out.println("Getting all the tasks..");
			Tasks qTasks=new Tasks(connRel,
					strTenantUrl,
					workflowURL,
					strTenantId,
					environmentURL,
					strQueueName,
					nBlockSize,
					nMaxThreadCount,
					strReltioUser);
			System.out.println("Got all the tasks successfully..");
			while (qTasks.getContinue())
			{
				// Get Search data
				qTasks.getTasksByBlock();
				if (qTasks.getStatus()!=0) { break; }
				
				/**
				 * Starting to move to the next DCR back to the user who provide expected comment
				 */
				for(Task tsk : qTasks.getListofTask())
				{				
					System.out.println("Process Task ... " );
					
					JSONObject taskJson= tsk.task;
					String taskId = null;
					if (taskJson.has("taskId"))
						taskId = taskJson.getString("taskId");					
	
					String dcr = tsk.dcrId;
					System.out.println("DCR is: "+dcr);
					String dcrIdOnly = RouterHelper.getDcrIdOnly(dcr);
					DcrFeedback dcrObject = getSelectObject(dcrLst, dcrIdOnly);					
					int lineCnt = 0;
					if(dcrObject != null) {
						// Move the DCR back to the queue: INTERNAL DS REVIEW
						
						System.out.println("Updating the queue (to INTERNAL DS REVIEW) for DCR: " + dcrIdOnly);
						System.out.println("API call to move the DCR back to the queue - 'INTERNAL DS REVIEW'.. ");
						String reltioQueue = "dcrInternalReview";
						JSONObject res = RestServices.workflowSetActionOnTask(connRel, strTenantId,
								workflowURL, environmentURL, taskId, reltioQueue);
						System.out.println("API call to move the DCR back to the queue - 'INTERNAL DS REVIEW' completed - " + res);						
						
						if (tsk.StatusInd !=0)
						{
								if (tsk.StatusDesc!=null && tsk.StatusDesc.toString().startsWith("FATAL."))
									throw new Exception("FATALERROR"+tsk.StatusDesc);
								else
									throw new Exception("OTHEREXCEPTION"+tsk.StatusDesc);
						}
						
						String strStage = "Internal Responded";
						String logComment = "DCR Comment Feedback provided";
						// Builds the UA message-log array and the U route object for the Internal
						// Responded stage; both are written under the same DCR id.
						JSONArray arrLogging = ChangeRequestLogEntity.createMessageLoggingJson(dcrIdOnly , "Info",
								strStage, logComment,	
								changeReqEntSourceNm, changeReqEntSourceTable);
						System.out.println("DCH: arrLogging value: " + arrLogging.toString());
						JSONObject jsonChangeRequestLog =
							ChangeRequestLogEntity.createRouteJson(tsk, strStage,
									hMapEntityLogLabelConfig,
									null, changeReqEntSourceNm, changeReqEntSourceTable);
							System.out.println("DCH: jsonChangeRequestLog value: " + jsonChangeRequestLog.toString());
							
							if(lineCnt > 0) {
								changeReqEntity.append("\n");
								changeReqEntity.append(dcrIdOnly + "|UA|" + arrLogging.toString());
								changeReqEntity.append("\n");
								changeReqEntity.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
							} else {
								changeReqEntity.append(dcrIdOnly + "|UA|" + arrLogging.toString());
								changeReqEntity.append("\n");
								changeReqEntity.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
							}
							lineCnt = lineCnt + 1;
						
						strStage = "Internal DS Review";
						logComment = "DCR moved back to Internal DS Review";
						arrLogging = ChangeRequestLogEntity.createMessageLoggingJson(dcrIdOnly , "Info",
									strStage, logComment,	changeReqEntSourceNm, changeReqEntSourceTable);
						System.out.println("DCH: arrLogging value: " + arrLogging.toString());
						jsonChangeRequestLog =
								ChangeRequestLogEntity.createRouteJson(tsk, strStage,
										hMapEntityLogLabelConfig,
										null, changeReqEntSourceNm, changeReqEntSourceTable);
								System.out.println("DCH: jsonChangeRequestLog value: " + jsonChangeRequestLog.toString());
								
								if(lineCnt > 0) {
									changeReqEntity.append("\n");
									changeReqEntity.append(dcrIdOnly + "|UA|" + arrLogging.toString());
									changeReqEntity.append("\n");
									changeReqEntity.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
								} else {
									changeReqEntity.append(dcrIdOnly + "|UA|" + arrLogging.toString());
									changeReqEntity.append("\n");
									changeReqEntity.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
								}
						lineCnt = lineCnt + 1;
						// End of DCH creation for changeRequestEntity
					}	
				}
			}
			System.out.println("Getting all the tasks for the last time..");
			// Query the INTERNAL DS REVIEW queue and reassign the matched DCRs back to their owner
			strQueueName="dcrInternalReview";
			// The second pass rebuilds the pager over dcrInternalReview, so it sees the tasks
			// moved in the first pass along with any already there. Only those matching dcrLst are
			// reassigned.
			qTasks=new Tasks(connRel,
					strTenantUrl,
					workflowURL,
					strTenantId,
					environmentURL,
					strQueueName,
					nBlockSize,
					nMaxThreadCount,
					strReltioUser);
			System.out.println("Got all the tasks successfully..");
			while (qTasks.getContinue())
			{
				// Get Search data
				qTasks.getTasksByBlock();
				if (qTasks.getStatus()!=0) { break; }
				
				for(Task tsk : qTasks.getListofTask())
				{				
					System.out.println("Process Task ... " );
					
					JSONObject taskJson= tsk.task;
					String taskId = null;
					if (taskJson.has("taskId"))
						taskId = taskJson.getString("taskId");
					
					StringBuilder sbError=new StringBuilder();
					String dcr = tsk.dcrId;
					System.out.println("DCR is: "+dcr);
					String dcrIdOnly = RouterHelper.getDcrIdOnly(dcr);
					DcrFeedback dcrObject = getSelectObject(dcrLst, dcrIdOnly);
					if(dcrObject != null) {
						System.out.println("Reassigning the DCR back to Data Steward (Final Step) for DCR: " + dcrIdOnly);
						// Run Assign the DCR back to DS
						System.out.println("API call to reassign the DCR... ");
						// Uses the taskId listed in dcrInternalReview and the owner stored in
						// dcrLst; the result is only printed.
						String output = RestServices.ReassignDCR(connRel, workflowURL, strTenantId, 
								environmentURL, taskId, dcrObject.getDcrOwner(),
								sbError);
						System.out.println("API call to reassign the DCR completed - " + output);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}	
		System.out.println("DCH-DEBUG: ChangeRequestEntity: " + changeReqEntity.toString());
		return changeReqEntity.toString();		
	}
	
	/**
	 * Handles every task in InternalResponded, with no caller list to match. It logs the feedback,
	 * sets the external info stage to Internal DS Review with waitingfeedback false, moves the
	 * task to dcrInternalReview, reassigns it to the comment author and logs the new stage. Log
	 * lines go into the caller's logEntityRec, and the returned list holds each DCR id taken from
	 * the queue.
	 */
	public List<String> completeDCRCommentFeedbackNonMDM(ReltioConnect connRel, 
			String strTenantUrl, String workflowURL, 
			String environmentURL, String strReltioUser, StringBuilder logEntityRec,
			String changeReqEntSourceNm, String changeReqEntSourceTable, 
			HashMap<String, JSONArray> hMapEntityLogLabelConfig) {
		List<String> dcrIdLst = new ArrayList<String>();
		try {
			System.out.println("GET Tasks - InternalResponded");				
			String strQueueName="InternalResponded";
			int nBlockSize=20;
			int nMaxThreadCount=10;
			
			// Tenant id is the last segment of the tenant URL
			String strTenantId = strTenantUrl.split("/")[strTenantUrl.split("/").length-1];				
			//Get Object
			Tasks qTasks=new Tasks(connRel,
					strTenantUrl,
					workflowURL,
					strTenantId,
					environmentURL,
					strQueueName,
					nBlockSize,
					nMaxThreadCount,
					strReltioUser);
			// Counts log events across all tasks, so only pairs after the first one written here
			// begin with a newline.
			int lineCnt = 0;
			while (qTasks.getContinue())
			{
				// Get Search data
				qTasks.getTasksByBlock();
				if (qTasks.getStatus()!=0) { break; }
				
				/**
				 * Starting to move to the next DCR back to the user who provide expected comment
				 */
				for(Task tsk : qTasks.getListofTask())
				{				
					System.out.println("Process Task ... " );	
					StringBuilder sbError=new StringBuilder();
					RequestLog log=new RequestLog();					
					JSONObject taskJson= tsk.task;
					String taskId = null;
					if (taskJson.has("taskId"))
						taskId = taskJson.getString("taskId");					
	
					String dcr = tsk.dcrId;
					System.out.println("DCR is: "+dcr);
					String dcrIdOnly = RouterHelper.getDcrIdOnly(dcr);
					// Added before any API call, so the returned list still holds a DCR whose
					// processing later throws or is skipped for lacking comments.
					dcrIdLst.add(dcrIdOnly);
					
					// Log the DCRId and DCR comment feedback in change request change log entity				
					String dcrComment = getDCRCommentFeedbackFromTask(tsk.task);					
					String strStage  = "Internal Responded";
					String logComment = "DCR Comment Feedback provided (\"" + dcrComment + "\")";	
					String logMsgType = "Info";
					createLogEntityData(strStage, 
							logMsgType,
							logComment, 					
							logEntityRec, 
							dcrIdOnly,
							lineCnt,
							changeReqEntSourceNm,
							changeReqEntSourceTable,
							hMapEntityLogLabelConfig,
							tsk);
					lineCnt = lineCnt + 1;
					// End of update change request change log entity
					
					/**
					 * Call DCR GetExternalInfo for waitingfeedback attribute like true/false
					 * Set to false and Stage as "Internal DS Review"
					 */
					String extraInfo=RestServices.dcrGetExternalInfo(connRel,
							strTenantUrl,
							dcrIdOnly,
							log,
							sbError);
					JSONObject jsonExtraInfo = null;					
					// An empty reply starts a fresh object, which then receives only stage.
					if(extraInfo.isEmpty()) {
						jsonExtraInfo = new JSONObject();	
					} else {
						jsonExtraInfo = new JSONObject(extraInfo);
					}
					// stage is set unconditionally, while waitingfeedback is only rewritten when
					// present and true; a missing flag stays missing.
					jsonExtraInfo.put("stage", "Internal DS Review");					
					if(jsonExtraInfo.has("waitingfeedback")) {
						if(jsonExtraInfo.getBoolean("waitingfeedback") == true) {
							jsonExtraInfo.put("waitingfeedback", false);
						}
					}
					// Written before the queue move, so the external info already shows Internal
					// DS Review even if the later move or reassign fails.
					RestServices.dcrSetExternalInfo(connRel, strTenantUrl, dcrIdOnly, jsonExtraInfo.toString(), log, sbError);
					// Closing the comment/feedback loop for UI/Connector DCRs					
					System.out.println("Closing the comment/feedback loop for the UI/Connector DCR - " + dcrIdOnly);
					// Moves the task to dcrInternalReview using the taskId from the listing.
					String reltioQueue = "dcrInternalReview";
					RestServices.workflowSetActionOnTask(connRel, strTenantId,
							workflowURL, environmentURL, taskId, reltioQueue);
					System.out.println("Reltio Queue set to - INTERNAL DS REVIEW for the dcr - " + dcrIdOnly);
					/**
					 * End of closing the comment/feedback - UI/Connector DCRs
					 */	
					
					/**
					 * Reassigning the DCRs in Queue - INTERNAL DS REVIEW back to DS who initiated the comment
					 */
					Logger.info("Assigning DCR back to the Comment owner, DCR ID:  " + dcrIdOnly);
					// Skipping here leaves the DCR moved and updated but not reassigned, with only
					// the Internal Responded log pair written.
					if (!tsk.task.has("processInstanceComments")) {
						Logger.error("No comments found to get the comment owner for DCR: " + dcrIdOnly);
						continue;
					}
					JSONArray taskArray = tsk.task.getJSONArray("processInstanceComments");
					Logger.debug("DEBUG: value in taskArray: " + taskArray.toString());
					
					String dcrCommentOwner = getDCRCommentAuthor(taskArray);
					// Get taskIDId for the updated task
					String taskIdUpdated = RestServices.workflowGetTaskIDByDCR(connRel, strTenantId, workflowURL, environmentURL, dcrIdOnly);
					// As in completeDCRCommentFeedback, the reassign targets the id found again by
					// DCR after the move. A null id throws and ends the run.
					if (taskIdUpdated == null)
						throw new Exception("Get Task ID error for DCR..." + dcrIdOnly);
					String status = RestServices.ReassignDCR(connRel, workflowURL, strTenantId, 
							environmentURL, taskIdUpdated, dcrCommentOwner,
							sbError);
					// Reassign error text turns into an exception that stops all remaining tasks;
					// the DCR keeps the updates already sent.
					if (sbError.length()>0) {
						String errorMessage = "Reassign Task Error: " + sbError.toString();
						Logger.error(errorMessage);
						throw new Exception(errorMessage);
					}
					Logger.info("Response from Reltio API call to reassign DCR: " + status);
					Logger.info("Done re-assignment back to the DS for the DCR: " + dcrIdOnly);

					// Inserting the new entry (for the DCR hitting new state) in change Request entity
					strStage = "Internal DS Review";
					logComment = "DCR moved back to Internal DS Review";
					logMsgType = "Info";					
					// Create entry in changeReqEntity as the DCRId only
					createLogEntityData(strStage, 
								logMsgType,
								logComment, 
								logEntityRec, 
								dcrIdOnly,
								lineCnt,
								changeReqEntSourceNm,
								changeReqEntSourceTable,
								hMapEntityLogLabelConfig,
								tsk);
						lineCnt = lineCnt + 1;	
						Logger.debug("DEBUG: changeRequestLog entity created for nonMDM DCR: " + logEntityRec);
				}
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}			
		// Returned even after a failure, holding every id reached so far.
		return dcrIdLst;
	}
	
	/**
	 * Two-pass form of the non-MDM flow. The first pass updates external info, moves every
	 * InternalResponded task to dcrInternalReview and logs it. The second scans dcrInternalReview,
	 * reassigns only tasks whose id was collected in the first pass, then logs the new stage.
	 */
	public List<String> completeDCRCommentFeedbackNonMDMOLD(ReltioConnect connRel, 
			String strTenantUrl, String workflowURL, 
			String environmentURL, String strReltioUser, StringBuilder logEntityRec,
			String changeReqEntSourceNm, String changeReqEntSourceTable, 
			HashMap<String, JSONArray> hMapEntityLogLabelConfig) {
		List<String> dcrIdLst = new ArrayList<String>();
		try {
			System.out.println("GET Tasks - InternalResponded");				
			String strQueueName="InternalResponded";
			int nBlockSize=20;
			int nMaxThreadCount=10;
			
			// Tenant id is the last segment of the tenant URL
			String strTenantId = strTenantUrl.split("/")[strTenantUrl.split("/").length-1];				
			//Get Object
			Tasks qTasks=new Tasks(connRel,
					strTenantUrl,
					workflowURL,
					strTenantId,
					environmentURL,
					strQueueName,
					nBlockSize,
					nMaxThreadCount,
					strReltioUser);
			int lineCnt = 0;
			while (qTasks.getContinue())
			{
				// Get Search data
				qTasks.getTasksByBlock();
				if (qTasks.getStatus()!=0) { break; }
				
				/**
				 * Starting to move to the next DCR back to the user who provide expected comment
				 */
				for(Task tsk : qTasks.getListofTask())
				{				
					System.out.println("Process Task ... " );	
					StringBuilder sbError=new StringBuilder();
					RequestLog log=new RequestLog();					
					JSONObject taskJson= tsk.task;
					String taskId = null;
					if (taskJson.has("taskId"))
						taskId = taskJson.getString("taskId");					
	
					String dcr = tsk.dcrId;
					System.out.println("DCR is: "+dcr);
					String dcrIdOnly = RouterHelper.getDcrIdOnly(dcr);
					dcrIdLst.add(dcrIdOnly);
										
					/**
					 * Call DCR GetExternalInfo for waitingfeedback attribute like true/false
					 * Set to false and Stage as "Internal DS Review"
					 */
					String extraInfo=RestServices.dcrGetExternalInfo(connRel,
							strTenantUrl,
							dcrIdOnly,
							log,
							sbError);
					JSONObject jsonExtraInfo = null;					
					if(extraInfo.isEmpty()) {
						jsonExtraInfo = new JSONObject();	
					} else {
						jsonExtraInfo = new JSONObject(extraInfo);
					}
					// Same external-info rule as the newer non-MDM flow: stage is always set, and
					// waitingfeedback is cleared only when present and true.
					jsonExtraInfo.put("stage", "Internal DS Review");					
					if(jsonExtraInfo.has("waitingfeedback")) {
						if(jsonExtraInfo.getBoolean("waitingfeedback") == true) {
							jsonExtraInfo.put("waitingfeedback", false);
						}
					}
					RestServices.dcrSetExternalInfo(connRel, strTenantUrl, dcrIdOnly, jsonExtraInfo.toString(), log, sbError);
					// Closing the comment/feedback loop for UI/Connector DCRs					
					System.out.println("Closing the comment/feedback loop for the UI/Connector DCR - " + dcrIdOnly);
					String reltioQueue = "dcrInternalReview";
					RestServices.workflowSetActionOnTask(connRel, strTenantId,
							workflowURL, environmentURL, taskId, reltioQueue);
					System.out.println("Reltio Queue set to - INTERNAL DS REVIEW for the dcr - " + dcrIdOnly);
					/**
					 * End of closing the comment/feedback - UI/Connector DCRs
					 */
					
					// Log the DCRId and DCR comment feedback in change request change log entity 
					String strStage = "Internal Responded";
					String logComment = "DCR Comment Feedback provided";	
					String logMsgType = "Info";					
					// The Internal Responded log is written after the move and carries no comment
					// text, unlike completeDCRCommentFeedbackNonMDM.
					JSONArray arrLogging = ChangeRequestLogEntity.createMessageLoggingJson(dcrIdOnly , 
							logMsgType,	strStage, logComment,	changeReqEntSourceNm, changeReqEntSourceTable);
					System.out.println("DCH: arrLogging value: " + arrLogging.toString());
					JSONObject jsonChangeRequestLog =
						ChangeRequestLogEntity.createRouteJson(tsk, 
								strStage,
								hMapEntityLogLabelConfig, 
								null, 
								changeReqEntSourceNm, changeReqEntSourceTable);
						System.out.println("DCH: jsonChangeRequestLog value: " + jsonChangeRequestLog.toString());						
						if(lineCnt > 0) {
							logEntityRec.append("\n");
							logEntityRec.append(dcrIdOnly + "|UA|" + arrLogging.toString());
							logEntityRec.append("\n");
							logEntityRec.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
						} else {
							logEntityRec.append(dcrIdOnly + "|UA|" + arrLogging.toString());
							logEntityRec.append("\n");
							logEntityRec.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
						}
					lineCnt = lineCnt + 1;
					//End of change request log entity					
				}
				
			}
			System.out.println("Process start - assiging the DCRs back to the DS who initiated the comment for feedback.. - ");
			// Run query for tasks assigned to queue INTERNAL DS REVIEW and re-assigned the task
			strQueueName="dcrInternalReview";
			// Rebuilds the pager over dcrInternalReview; tasks found there that were not collected
			// above are passed over.
			qTasks=new Tasks(connRel,
					strTenantUrl,
					workflowURL,
					strTenantId,
					environmentURL,
					strQueueName,
					nBlockSize,
					nMaxThreadCount,
					strReltioUser);
			while (qTasks.getContinue())
			{
				// Get Search data
				qTasks.getTasksByBlock();
				if (qTasks.getStatus()!=0) { break; }
				
				/**
				 * Starting to move to the next DCR back to the user who provide expected comment
				 */
				for(Task tsk : qTasks.getListofTask())
				{				
					System.out.println("Process Task ... " );											
					JSONObject taskJson= tsk.task;
					String taskId = null;
					if (taskJson.has("taskId"))
						taskId = taskJson.getString("taskId");					
	
					StringBuilder sbError=new StringBuilder();
					String dcr = tsk.dcrId;
					String dcrIdOnly = RouterHelper.getDcrIdOnly(dcr);
					
					// List.contains is a linear scan, so this check costs time proportional to the
					// number of collected ids for each task.
					if(dcrIdLst.contains(dcrIdOnly)) {
						System.out.println("Assigning DCR back to the Comment owner, DCR ID:  " + dcrIdOnly);
						if (!tsk.task.has("processInstanceComments")) {
							Logger.error("No comments found to get the comment owner for DCR: " + dcrIdOnly);
							continue;
						}
						JSONArray taskArray = tsk.task.getJSONArray("processInstanceComments");
						System.out.println("DEBUG: value in taskArray: " + taskArray.toString());
						// The owner comes from the comments on the task as listed in
						// dcrInternalReview, and the reassign below uses that listing's taskId.
						String dcrCommentOwner = getDCRCommentAuthor(taskArray);
						System.out.println("DCR comment owner for the DCR- " + dcrIdOnly
								+ "is : " + dcrCommentOwner);
						String output = RestServices.ReassignDCR(connRel, workflowURL, strTenantId, 
								environmentURL, taskId, dcrCommentOwner,
								sbError);
						System.out.println("Response from Reltio API call to reassign DCR: " + output);
						System.out.println("Done assignment back to the DS for the DCR: " + dcrIdOnly);					
						
						System.out.println("DEBUG: Starting changeRequestLog entry\t stuff for the DCR -  " + dcrIdOnly);
						// Inserting the new entry (for the DCR hitting new state) in change Request entity 
						String strStage = "Internal DS Review";
						String logComment = "DCR moved back to Internal DS Review";	
						JSONArray arrLogging = ChangeRequestLogEntity.createMessageLoggingJson(dcrIdOnly , "Info",
								strStage, logComment,	changeReqEntSourceNm, changeReqEntSourceTable);
						System.out.println("DCH: arrLogging value: " + arrLogging.toString());
						JSONObject jsonChangeRequestLog =
								ChangeRequestLogEntity.createRouteJson(tsk, strStage,
										hMapEntityLogLabelConfig,
										null, changeReqEntSourceNm, changeReqEntSourceTable);
								System.out.println("DCH: jsonChangeRequestLog value: " + jsonChangeRequestLog.toString());								
								if(lineCnt > 0) {
									logEntityRec.append("\n");
									logEntityRec.append(dcrIdOnly + "|UA|" + arrLogging.toString());
									logEntityRec.append("\n");
									logEntityRec.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
								} else {
									logEntityRec.append(dcrIdOnly + "|UA|" + arrLogging.toString());
									logEntityRec.append("\n");
									logEntityRec.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
								}
						lineCnt = lineCnt + 1;
					}						
					System.out.println("DEBUG: changeRequestLog entity created for nonMDM DCR: " + logEntityRec);
				}
			}					
			
		} catch(Exception e) {
			e.printStackTrace();
		}			
		return dcrIdLst;
	}
	
	/**
	 * Builds one route object with the message-log array embedded, using
	 * createMessageLoggingJArray, instead of the separate UA and U lines that createLogEntityData
	 * writes. It appends nothing and returns the route object.
	 */
	private JSONObject getChangeReqEntityRecord(Task tsk, String dcrId,
			String logStype, String strStage,String message,
			String changeReqEntSourceNm, String changeReqEntSourceTable, 
			HashMap<String, JSONArray> hMapEntityLogLabelConfig) {
		
			JSONArray arrLogging = ChangeRequestLogEntity.createMessageLoggingJArray(dcrId , 					
					logStype, strStage,	message, changeReqEntSourceNm, changeReqEntSourceTable);
			System.out.println("DCH: arrLogging value: " + arrLogging.toString());					
			JSONObject jsonChangeRequestLog =
				ChangeRequestLogEntity.createRouteJson(tsk, strStage, hMapEntityLogLabelConfig,
						arrLogging, changeReqEntSourceNm, changeReqEntSourceTable);
				System.out.println("DCH: jsonChangeRequestLog value: " + jsonChangeRequestLog.toString());								
				return jsonChangeRequestLog;		
	}
	
	/**
	 * Returns null when taskArray holds fewer than two comments that are not reassign entries.
	 * Each comment needs "message" and "time", and the chosen one "author".
	 */
	public String getDCRCommentAuthor(JSONArray taskArray) throws JSONException {
		// Worked case, comments sorted newest first: [Reassign Task by method (t50), "fix" by A
		// (t40), Reassign Task by method (t30), "need info" by B (t20)]. The first loop stops at
		// index 1, i++ gives 2, and the second loop moves to 3, so B is returned.
		String commentOwner = null;
		
		// Sort the taskArray based on the created time
		JSONArray taskArraySorted = sortJsonArray(taskArray,"DES");
		
		int i = 0;
		if(taskArraySorted.length() > 0) {
			// Skip reassign entries and the latest comment, then take the author of the comment before it
			while(i < taskArraySorted.length() && taskArraySorted.getJSONObject(i).getString("message").equals("Reassign Task by method")) {
				i++;
			}
			// Steps past the latest real comment, the same one getDCRCommentFeedbackFromTask
			// returns as feedback text, so the author comes from the comment before it.
			i++;
			while(i < taskArraySorted.length() && taskArraySorted.getJSONObject(i).getString("message").equals("Reassign Task by method")) {
				i++;
			}
			// An array of only reassign entries, or one with a single real comment, runs i to the
			// end and leaves null.
			if(i < taskArraySorted.length())
				commentOwner = taskArraySorted.getJSONObject(i).getString("author");
						
		}
		return commentOwner;
	}
	
	/**
	 * Returns the message of the newest non-reassign comment by time, or null when
	 * processInstanceComments is missing or empty. Every comment needs a message key, or getString
	 * throws.
	 */
	public String getDCRCommentFeedbackFromTask(JSONObject jTaskObj) throws JSONException {
		String msgForFeedback = null;
		
		JSONArray jArrComments = null;		
		if (jTaskObj.has("processInstanceComments")) {
			jArrComments = jTaskObj.getJSONArray("processInstanceComments");
			if(jArrComments.length() > 0) {
				JSONArray commentsArraySorted = sortJsonArray(jArrComments,"DES");
				int i = 0;
				// Skips reassign entries to reach the latest real comment; if every comment is a
				// reassign entry, null is returned.
				while(i < commentsArraySorted.length() && commentsArraySorted.getJSONObject(i).getString("message").equals("Reassign Task by method")) {
					i++;
				}
				if(i < commentsArraySorted.length())
					msgForFeedback = commentsArraySorted.getJSONObject(i).getString("message");
							
			}
		}		
		
		return msgForFeedback;
	}
	
	/**
	 * Scans internalPendingInfo. For each DCR not yet flagged waitingfeedback, it sets the flag
	 * and stage and logs a waiting-for-feedback pair into changeReqEntity. For DCRs whose
	 * CreatedBy is Dataload, it also reassigns the task to strReltioUser and adds an extract line.
	 * Returns the extract lines, one per such DCR.
	 */
	public String extractCommentWaitingFeedbackDcrs(ReltioConnect connRel, String strTenantUrl, 
			String workflowURL, String environmentURL, String strReltioUser, 
			StringBuilder changeReqEntity, String changeReqEntSourceNm,
			String changeReqEntSourceTable, HashMap<String, JSONArray> hMapEntityLogLabelConfig) {
		
		/** 
		 * Retrieve all tasks in queue internalPendingInfo
		*/
		
		StringBuffer recordSb = new StringBuffer();		
		try {
			String strTenantId = strTenantUrl.split("/")[strTenantUrl.split("/").length-1];
			Logger.info("GET Tasks - internalPendingInfo");
			String strQueueName="internalPendingInfo";
			int nBlockSize=20;
			int nMaxThreadCount=10;			
					
			// Same value as strTenantId above; the pager gets this copy and the reassign call gets
			// the other.
			String strTenanatId = strTenantUrl.split("/")[strTenantUrl.split("/").length-1];				
			
			//Get Object
			Tasks qTasks=new Tasks(connRel,
					strTenantUrl,
					workflowURL,
					strTenanatId,
					environmentURL,
					strQueueName,
					nBlockSize,
					nMaxThreadCount,
					strReltioUser);
			
			Logger.info("");

			int nIteration=0;
			int nSuccessTsk=0;
			int nErrorTsk=0;
			
			StringBuilder committedList=new StringBuilder();
			int lineCnt = 0;
			while (qTasks.getContinue())
			{
				// Get Search data
				qTasks.getTasksByBlock();
				if (qTasks.getStatus()!=0) { break; }
				for(Task tsk : qTasks.getListofTask())
				{	
					String strStage = null;
					JSONArray arrLogging = new JSONArray();
					System.out.println("Process Task ... " );
							
					String dcr = tsk.dcrId;
					JSONObject taskJson= tsk.task;
					String taskId = null;
					String clientId = null;
					
					if (taskJson.has("taskId"))
					 taskId = taskJson.getString("taskId");
					
					String dcrIdOnly = RouterHelper.getDcrIdOnly(dcr);
					
					StringBuilder sbError=new StringBuilder();
					RequestLog log=new RequestLog();
					
					System.out.println("DCR is: "+dcr);
					Dcr dcrExtraInfo= new Dcr(connRel,strTenantUrl,dcr.split("\\/")[1]);					
					System.out.println("DCR in queue - 'Internal Pending Info' : " + dcrIdOnly);
					// A task without processInstanceComments gets an empty array and goes to the
					// no-comments branch below.
					JSONArray taskArray = tsk.task.has("processInstanceComments")
							? tsk.task.getJSONArray("processInstanceComments") : new JSONArray();
					int i = 0;
					if(taskArray.length() > 0) {
						//Get comment owner
						
						while(taskArray.getJSONObject(i).getString("message").equals("Reassign Task by method")) {
							i++;
						}
						// Message and author come from the first non-reassign entry in the order
						// received. Comments here are not sorted by time as they are in
						// getDCRCommentAuthor.
						String msgforFeedBack = taskArray.getJSONObject(i).getString("message");
						String commentOwner = taskArray.getJSONObject(i).getString("author");
						String commentDate = epochToLocalTimeStr(taskArray.getJSONObject(i).getLong("time"));
						String extraInfo=RestServices.dcrGetExternalInfo(connRel,
								strTenantUrl,
								dcrIdOnly,
								log,
								sbError);
						
						JSONObject jsonExtraInfo = null;
						
						if(extraInfo.isEmpty()) {
							jsonExtraInfo = new JSONObject();	
						} else {
							jsonExtraInfo = new JSONObject(extraInfo);
						}
						
						// A missing flag counts as false, so a DCR seen for the first time is
						// processed.
						boolean isTrue = false;
						if(jsonExtraInfo.has("waitingfeedback")) {
							isTrue = jsonExtraInfo.getBoolean("waitingfeedback");
						}
						
						// Only DCRs whose flag is absent or false get here, and the flag is then
						// set to true. Once that update is stored, a later run skips the same DCR
						// and writes no second log pair or extract line for it.
						if(isTrue == false) {							
							jsonExtraInfo.put("waitingfeedback", true);	
							// Stage and flag are written together, so the external info marks the
							// DCR as pending before any Dataload reassign happens.
							jsonExtraInfo.put("stage", "Internal Pending Info");
							RestServices.dcrSetExternalInfo(connRel, strTenantUrl, dcrIdOnly, jsonExtraInfo.toString(), log, sbError);
						
						
						/** 
						 * DCRs created by the Dataload process are extracted into the returned records
						 */
						if(jsonExtraInfo.has("CreatedBy") && jsonExtraInfo.get("CreatedBy").equals("Dataload")) {
								System.out.println("This DCR is created by the MDM Dataload process, extract this out into a file.. ");
								
								// Assign this DCR to the Reltio user
								String userToAssignTo = "ETL_User";
								// Reassigns the Dataload DCR's task to strReltioUser using the
								// taskId from the listing.
								RestServices.ReassignDCR(connRel, workflowURL, strTenantId, 
										environmentURL, taskId, strReltioUser,
										sbError);
								String field1 = jsonExtraInfo.has("RequestClientID")? jsonExtraInfo.getString("RequestClientID") : "";
								
								// Record format is RequestClientID|dcrId|message|author, for
								// example "C9|D1|please confirm|user1". A missing RequestClientID
								// gives an empty first field.
								recordSb.append(field1 + "|" + dcrIdOnly + "|" + msgforFeedBack + "|" + commentOwner);
								recordSb.append("\n");
						}
						
						 // The log pair for stage Internal Pending Info is written for every newly
						 // flagged DCR, Dataload or not.
						 strStage = "Internal Pending Info";
						String logComment = "DCR waiting for Comment Feedback (\"" + msgforFeedBack + "\")";						
						arrLogging = ChangeRequestLogEntity.createMessageLoggingJson(dcrIdOnly , "Info",
								strStage, logComment,	
								changeReqEntSourceNm, changeReqEntSourceTable);
						System.out.println("DCH: arrLogging value: " + arrLogging.toString());
						JSONObject jsonChangeRequestLog =
							ChangeRequestLogEntity.createRouteJson(tsk, strStage,
									hMapEntityLogLabelConfig, 
									null, changeReqEntSourceNm, changeReqEntSourceTable);
						System.out.println("DCH: jsonChangeRequestLog value: " + jsonChangeRequestLog.toString());
						
						// lineCnt spans all tasks, so only the first pair written by this call
						// starts without a newline.
						if(lineCnt > 0) {
							changeReqEntity.append("\n");
							changeReqEntity.append(dcrIdOnly + "|UA|" + arrLogging.toString());
							changeReqEntity.append("\n");
							changeReqEntity.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
						} else {
							changeReqEntity.append(dcrIdOnly + "|UA|" + arrLogging.toString());
							changeReqEntity.append("\n");
							changeReqEntity.append(dcrIdOnly + "|U|" + jsonChangeRequestLog.toString());
						}
						lineCnt = lineCnt + 1;
						}
					} else {
						// Tasks with no comments get no update, log or record; they are only
						// reported on the console.
						System.out.println("No comments are added, this DCR should be put back to the original queue");
					}
								
				}
			}
			
			System.out.println("DCH: Value of changeReqEntity: " + changeReqEntity.toString());
		
		} catch(Exception e) {
			e.printStackTrace();
		}
		/** 
		 * End of DCR queue scan for comment waiting feedback dcrs
		 */		
		return recordSb.toString();
	}
	
	/**
	 * Formats with the pattern yyyyMMdd HH:mm:ss in the America/New_York zone, so the wall-clock
	 * text follows that zone's daylight-saving rules. A new SimpleDateFormat per call means no
	 * formatter instance is shared between threads.
	 */
	private String epochToLocalTimeStr(Long epochSeconds) {
		Date date = new Date(epochSeconds);

		DateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		String formattedDate = format.format(date);		
		return formattedDate;
	}
	
	/**
	 * Returns a new array ordered by each element's time: "DES" gives newest first, and "ASC" or
	 * any other value gives oldest first. For example, times 100, 300, 200 with DES become 300,
	 * 200, 100. jsonArr itself is not reordered.
	 */
	private static JSONArray sortJsonArray(JSONArray jsonArr , String order) {
		List<JSONObject> jsonObjLst = new ArrayList<JSONObject>();
		JSONArray jsonSortedArr = new JSONArray();
		try {
			JSONObject jsonObj = new JSONObject();
			for (int i = 0; i < jsonArr.length(); i++) {
				jsonObjLst.add(jsonArr.getJSONObject(i));
			}    
			// Collections.sort is stable, so comments with equal times keep their input order.
			Collections.sort( jsonObjLst, new Comparator<JSONObject>() {
				private static final String keyName = "time";
				@Override
				public int compare(JSONObject jsonObj1, JSONObject jsonObj2) {
					// A missing or non-numeric time is printed and leaves 0 for that element. When
					// the first element fails, the second also stays 0 because its read is never
					// reached.
					Long epochTimeA = 0L;
					Long epochTimeB = 0L;
					try {
						epochTimeA = jsonObj1.getLong("time");
						epochTimeB = jsonObj2.getLong("time");
					} catch(JSONException e) {
						e.printStackTrace();
					}
					if( order.equalsIgnoreCase("ASC")) {
						return epochTimeA.compareTo(epochTimeB);
					} else if(order.equalsIgnoreCase("DES")){
						return epochTimeB.compareTo(epochTimeA);
					} else {
						return epochTimeA.compareTo(epochTimeB);
					}
				}
			});
		} catch(JSONException jsone) {
			// Reached when an element is not a JSON object. The list then holds the elements read
			// before it, unsorted, and those are returned.
			jsone.printStackTrace();
		}
	    
	    for (int i = 0; i < jsonObjLst.size(); i++) {
	        jsonSortedArr.put(jsonObjLst.get(i));
	    }
	    return jsonSortedArr;
	}
	
	@Override
	public String toString() {
		// Pipe-joined fields behind a fixed header; null fields print as "null".
		return "dcrId|dcrCommentFeedback|dcrOwner: " + dcrId + "|" + dcrCommentFeedback + "|" + dcrOwner;
	}
	
	/**
	 * Appends one log event as two lines, "<dcrId>|UA|<message-log array>" then "<dcrId>|U|<route
	 * object>". Callers pass a running lineCnt and increment it afterwards.
	 */
	private void createLogEntityData(String stage,  String logMsgType, String logComment, StringBuilder logEntityRec, 
			String dcrId, int lineCnt, String changeReqEntSourceNm, String changeReqEntSourceTable, 
			HashMap<String, JSONArray> hMapEntityLogLabelConfig, Task tsk) {
		
		JSONArray arrLogging = ChangeRequestLogEntity.createMessageLoggingJson(dcrId , logMsgType,
				stage, logComment,	changeReqEntSourceNm, changeReqEntSourceTable);
		System.out.println("DCH: arrLogging value: " + arrLogging.toString());
		JSONObject jsonChangeRequestLog =
			ChangeRequestLogEntity.createRouteJson(tsk, stage, hMapEntityLogLabelConfig,
					null, changeReqEntSourceNm, changeReqEntSourceTable);
			System.out.println("DCH: jsonChangeRequestLog value: " + jsonChangeRequestLog.toString());
			
			// Trace: a first call with lineCnt 0 writes "D1|UA|[..]\nD1|U|{..}", and the next with
			// lineCnt 1 adds "\nD2|UA|[..]\nD2|U|{..}". The text therefore never starts or ends
			// with a newline.
			if(lineCnt > 0) {
				logEntityRec.append("\n");
				logEntityRec.append(dcrId + "|UA|" + arrLogging.toString());
				logEntityRec.append("\n");
				logEntityRec.append(dcrId + "|U|" + jsonChangeRequestLog.toString());
			} else {
				logEntityRec.append(dcrId + "|UA|" + arrLogging.toString());
				logEntityRec.append("\n");
				logEntityRec.append(dcrId + "|U|" + jsonChangeRequestLog.toString());
			}
	}
}
