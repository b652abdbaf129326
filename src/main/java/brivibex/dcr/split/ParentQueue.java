/*
 * Tracks a parent change request that has been split into child requests, and decides from the
 * children's states how the parent's workflow task should move. Each public process overload reads
 * the parent's external info from the task and finds the child URIs under SplitInfo.childDcrUris.
 * It fetches every child through RestServices and classifies it as approved, rejected or still
 * open. Once every child is finished, it reassigns the task and sends an Approve, Reject or
 * PartiallyApprove action. The parent's external info, with selected child keys merged in, is then
 * written back. The configurable overload passes childrenStatusMap from getChildDcrStatus to
 * getDCRStatus, and sbError collects error text across all calls.
 */
package brivibex.dcr.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.config.Compare;
import brivibex.config.Logger;
import brivibex.dcr.ChangeRequestLogEntity;
import brivibex.dcr.Dcr;
import brivibex.dcr.RestServices;
import brivibex.dcr.RouterHelper;
import brivibex.dcr.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Parent DCR workflow queue: watches a Parent DCR that was split into Children DCR's.
public class ParentQueue {

    // Enumerate stages of how Parent DCR is split up, or not.
    public enum CHILD_DCR_STATUS {NOT_SPLIT, IN_PROCESS, PARTIALLY_APPROVED, REJECTED, APPROVED};

    /**
     * Configurable variant: the parent's status text comes from statusConfigMap via
     * resolveParentStatus, and statusConfigSecondaryLst can limit which children count. It returns
     * the enum name on success or the exception message on failure, and appends the derived status
     * to customStatusSb. For NOT_SPLIT the derived status stays null, so StringBuilder.append adds
     * the text null.
     */
    public static String process(Task t, String userName, ReltioConnect connRel, String tenantUrl, String workflowURL, String environmentURL,
        StringBuilder sbError, Map<String, String> statusConfigMap, List<String> statusConfigSecondaryLst, StringBuilder customStatusSb) {
        try {
            ParentQueue parentQueue = new ParentQueue();
            RequestLog log = new RequestLog();
            // getString throws if taskId is absent. The throw lands in the catch below, so the
            // call returns the exception message instead of a status name.
            String taskId = t.task.getString("taskId");
            Logger.info("Processing task:  " + taskId);
            // The raw string is kept for the child lookups. The parsed copy is the one that gets
            // changed and written back to the parent.
            String extraInfo = SplitHelper.getExtraInfoFromTask(t);
            JSONObject joExtraInfoNew = new JSONObject(extraInfo);
            // Serialized before copyChildExtInfoToParent runs, so getChildDcrIdsOnly below reads
            // the parent's own SplitInfo and none of the keys copied from children.
            String extraInfoNew = joExtraInfoNew.toString();
            JSONArray arrObjectURIs = t.task.getJSONArray("objectURIs");
            // The first object URI is taken as the parent request. getString(0) throws on an empty
            // array, which ends in the catch block.
            String dcrUri = arrObjectURIs.getString(0);
            Logger.info("DCR URI:  " + dcrUri);
            String dcrId = RouterHelper.getDcrIdOnly(dcrUri);

            // Each child is fetched here so that whitelisted external-info keys can be merged into
            // the parent JSON. When two children hold the same key, the child listed later wins.
            ArrayList<String> childDcrs = parentQueue.getChildDcrs(extraInfo, connRel, tenantUrl, sbError);
            parentQueue.copyChildExtInfoToParent(joExtraInfoNew, childDcrs);
            List<String> childDcrIds = parentQueue.getChildDcrIdsOnly(extraInfoNew, connRel, tenantUrl, sbError);
            // Filled by getChildDcrStatus with approveFlagStr, rejectFlagStr and pendingFlagStr.
            // getDCRStatus reads it only when statusConfigSecondaryLst is null.
            Map<String, Boolean> childrenStatusMap = new HashMap<>();
            // The children are fetched again here, so the classification reflects their state at
            // this call and not at the earlier fetch.
            CHILD_DCR_STATUS status = parentQueue.getChildDcrStatus(extraInfo, connRel, tenantUrl, sbError, childrenStatusMap);
            String derivedDCRStatus = null;
            // NOT_SPLIT falls through without writing anything, so the child keys copied above are
            // not saved for an unsplit parent.
            switch (status) {

              case NOT_SPLIT:
                Logger.info("DCR Status:  NOT_SPLIT");
                break;

              case IN_PROCESS:
                Logger.info("DCR Status:  IN_PROCESS");
                // IN_PROCESS only records the derived status. The task is not routed and stays
                // where it is until a later run finds every child finished.
                derivedDCRStatus = parentQueue.getDCRStatus(childDcrIds, connRel, tenantUrl, sbError, statusConfigMap, statusConfigSecondaryLst, childrenStatusMap);
                	// A null status leaves Status and stage untouched and adds a timestamped
                	// stageError instead, so the last good status remains visible.
                	if(derivedDCRStatus==null){
                		joExtraInfoNew.put("stageError", RouterHelper.GetCurrentDateTimeInStringFormat2() + ": Parent DCR status is returned null!! ");
                	}else{
                		joExtraInfoNew.put("Status", derivedDCRStatus);
                   		joExtraInfoNew.put("stage", derivedDCRStatus);
                	}

                    //Write DCR Status value as a separate key in DCR External Info
                    if (derivedDCRStatus != null) {
                        joExtraInfoNew.put("DCRStatus",  derivedDCRStatus);
                    } else {
                        Logger.info("No new status update now.");
                    }
                    extraInfoNew = joExtraInfoNew.toString();
    		        // The whole JSON object replaces the parent's external info. Any failure is
    		        // only added to sbError, and this method does not check it.
    		        RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, extraInfoNew, log, sbError);
                break;

              case PARTIALLY_APPROVED:
                Logger.info("DCR Status:  PARTIALLY_APPROVED");
                derivedDCRStatus = parentQueue.getDCRStatus(childDcrIds, connRel, tenantUrl, sbError, statusConfigMap, statusConfigSecondaryLst, childrenStatusMap);
                // Routing runs before the write-back. If routeTaskTo throws, control jumps to the
                // catch block and the parent's external info is not updated for this run.
                parentQueue.routeTaskTo("PartiallyApprove", userName, t, connRel, tenantUrl, workflowURL, environmentURL, sbError);
                if(derivedDCRStatus==null){
            		joExtraInfoNew.put("stageError", RouterHelper.GetCurrentDateTimeInStringFormat2() + ": Parent DCR status is returned null!! ");
            	}else{
            		joExtraInfoNew.put("Status", derivedDCRStatus);
               		joExtraInfoNew.put("stage", derivedDCRStatus);
               		 joExtraInfoNew.put("DCRStatus", derivedDCRStatus);
            	}
                extraInfoNew = joExtraInfoNew.toString();
                RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, extraInfoNew, log, sbError);
                break;

              case REJECTED:
                Logger.info("DCR Status:  REJECTED");
                derivedDCRStatus = parentQueue.getDCRStatus(childDcrIds, connRel, tenantUrl, sbError, statusConfigMap, statusConfigSecondaryLst, childrenStatusMap);
                parentQueue.routeTaskTo("Reject", userName, t, connRel, tenantUrl, workflowURL, environmentURL, sbError);
                if(derivedDCRStatus==null){
            		joExtraInfoNew.put("stageError", RouterHelper.GetCurrentDateTimeInStringFormat2() + ": Parent DCR status is returned null!! ");
                }else{
            		joExtraInfoNew.put("Status", derivedDCRStatus);
               		joExtraInfoNew.put("stage", derivedDCRStatus);
               		 joExtraInfoNew.put("DCRStatus", derivedDCRStatus);
            	}
                extraInfoNew = joExtraInfoNew.toString();
                RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, extraInfoNew, log, sbError);
                break;

              case APPROVED:
                Logger.info("DCR Status:  APPROVED");
                derivedDCRStatus = parentQueue.getDCRStatus(childDcrIds, connRel, tenantUrl, sbError, statusConfigMap, statusConfigSecondaryLst, childrenStatusMap);
                parentQueue.routeTaskTo("Approve", userName, t, connRel, tenantUrl, workflowURL, environmentURL, sbError);
                if(derivedDCRStatus==null){
            		joExtraInfoNew.put("stageError", RouterHelper.GetCurrentDateTimeInStringFormat2() + ": Parent DCR status is returned null!! ");
            	}else{
            		joExtraInfoNew.put("Status", derivedDCRStatus);
               		joExtraInfoNew.put("stage", derivedDCRStatus);
               		 joExtraInfoNew.put("DCRStatus", derivedDCRStatus);
            	}
                extraInfoNew = joExtraInfoNew.toString();
                RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, extraInfoNew, log, sbError);
                break;
            }
            
            // Appended even when derivedDCRStatus is null.
            customStatusSb.append(derivedDCRStatus);
            return status.toString();
        }
        catch (Exception ex)
        {
            // Every failure in the steps above ends here. The message is both appended to sbError
            // and returned, so the return value is an enum name only when no exception occurred.
            Logger.error("Unhandled Exception ...");
            Logger.error("Message:  " + ex.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            Logger.error("Stack Trace:  " + sStackTrace);
            sbError.append("ParentQueue.process ERROR: " + ex.getMessage());
            return ex.getMessage();
        }
    }

    /**
     * Fixed-label variant. IN_PROCESS records only "Partially Pending" when some child awaits
     * review. The finished states write hard-coded Status and stage texts, and their DCRStatus
     * comes from ChangeRequestLogEntity.DcrStatus.getDcrStatus.
     */
    public static String process(Task t, String userName, ReltioConnect connRel, String tenantUrl, String workflowURL, String environmentURL,
        StringBuilder sbError) {
        try {
            ParentQueue parentQueue = new ParentQueue();
            RequestLog log = new RequestLog();
            String taskId = t.task.getString("taskId");
            Logger.info("Processing task:  " + taskId);
            String extraInfo = SplitHelper.getExtraInfoFromTask(t);
            JSONObject joExtraInfoNew = new JSONObject(extraInfo);
            String extraInfoNew = joExtraInfoNew.toString();
            JSONArray arrObjectURIs = t.task.getJSONArray("objectURIs");
            String dcrUri = arrObjectURIs.getString(0);
            Logger.info("DCR URI:  " + dcrUri);
            String dcrId = RouterHelper.getDcrIdOnly(dcrUri);

            ArrayList<String> childDcrs = parentQueue.getChildDcrs(extraInfo, connRel, tenantUrl, sbError);
            parentQueue.copyChildExtInfoToParent(joExtraInfoNew, childDcrs);
            List<String> childDcrIds = parentQueue.getChildDcrIdsOnly(extraInfoNew, connRel, tenantUrl, sbError);

            // This overload fills no status map, because the four-argument getDCRStatus looks only
            // at child states.
            CHILD_DCR_STATUS status = parentQueue.getChildDcrStatus(extraInfo, connRel, tenantUrl, sbError);
            switch (status) {

              case NOT_SPLIT:
                Logger.info("DCR Status:  NOT_SPLIT");
                break;

              case IN_PROCESS:
                Logger.info("DCR Status:  IN_PROCESS");
                // This returns null unless at least one child is AWAITING_REVIEW, so in the other
                // in-process cases the write-back still happens but without DCRStatus.
                String DCRStatus = parentQueue.getDCRStatus(childDcrIds, connRel, tenantUrl, sbError);

                //Write DCR Status value as a separate key in DCR External Info
                if (DCRStatus != null) {
                    joExtraInfoNew.put("DCRStatus", DCRStatus);
                } else {
                    Logger.info("No new status update now.");
                }

                extraInfoNew = joExtraInfoNew.toString();
    		    RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, extraInfoNew, log, sbError);
                break;

              case PARTIALLY_APPROVED:
                Logger.info("DCR Status:  PARTIALLY_APPROVED");
                parentQueue.routeTaskTo("PartiallyApprove", userName, t, connRel, tenantUrl, workflowURL, environmentURL, sbError);
                joExtraInfoNew.put("Status", "Partially Approved");
                joExtraInfoNew.put("stage", "Partially Approved");
                // DCRStatus holds whatever getDcrStatus maps the label to, not the label itself.
                joExtraInfoNew.put("DCRStatus", ChangeRequestLogEntity.DcrStatus.getDcrStatus("Partially Approved"));
                extraInfoNew = joExtraInfoNew.toString();
                RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, extraInfoNew, log, sbError);
                break;

              case REJECTED:
                Logger.info("DCR Status:  REJECTED");
                parentQueue.routeTaskTo("Reject", userName, t, connRel, tenantUrl, workflowURL, environmentURL, sbError);
                joExtraInfoNew.put("Status", "Rejected");
                joExtraInfoNew.put("stage", "Rejected");
                joExtraInfoNew.put("DCRStatus", ChangeRequestLogEntity.DcrStatus.getDcrStatus("Rejected"));
                extraInfoNew = joExtraInfoNew.toString();
                RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, extraInfoNew, log, sbError);
                break;

              case APPROVED:
                Logger.info("DCR Status:  APPROVED");
                parentQueue.routeTaskTo("Approve", userName, t, connRel, tenantUrl, workflowURL, environmentURL, sbError);
                joExtraInfoNew.put("Status", "Approved");
                // For approval, stage is "Success" while Status is "Approved", and the DCRStatus
                // lookup uses "Success".
                joExtraInfoNew.put("stage", "Success");
                joExtraInfoNew.put("DCRStatus", ChangeRequestLogEntity.DcrStatus.getDcrStatus("Success"));
                extraInfoNew = joExtraInfoNew.toString();
                RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, extraInfoNew, log, sbError);
                break;
            }
            return status.toString();
        }
        catch (Exception ex)
        {
            Logger.error("Unhandled Exception ...");
            Logger.error("Message:  " + ex.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            Logger.error("Stack Trace:  " + sStackTrace);
            sbError.append("ParentQueue.process ERROR: " + ex.getMessage());
            return ex.getMessage();
        }
    }

    /**
     * The class has no fields, so each instance made by process carries no state between calls.
     */
    private ParentQueue() { }

    // Looks through all the Child DCR's and gets most advanced status.
    private CHILD_DCR_STATUS getChildDcrStatus(String extraInfo, ReltioConnect connRel, String tenantUrl, StringBuilder sbError) throws Exception {
        CHILD_DCR_STATUS result = CHILD_DCR_STATUS.NOT_SPLIT;
        RequestLog log = new RequestLog();
        JSONObject joExtraInfo = new JSONObject(extraInfo);

        if (joExtraInfo.has("SplitInfo")) {
            // SplitInfo exists.
            JSONObject joSplitInfo = joExtraInfo.getJSONObject("SplitInfo");

            if (joSplitInfo.has("childDcrUris")) {
                result = CHILD_DCR_STATUS.IN_PROCESS;
            }

            // getJSONArray throws when SplitInfo lacks childDcrUris, and the exception propagates
            // to the caller's catch block.
            JSONArray arrChildDcrUris = joSplitInfo.getJSONArray("childDcrUris");
            boolean allChildDcrsCompleted = false;
            boolean dcrWasRejcted = false;
            boolean dcrWasApproved = false;
            // With an empty array allChildDcrsCompleted stays false, so an empty split reports
            // IN_PROCESS.
            if (arrChildDcrUris.length() > 0) {
                allChildDcrsCompleted = true;
                for (int i = 0; i < arrChildDcrUris.length(); i++) {
                    String childDcrUri = arrChildDcrUris.getString(i);
                    // The id is the text after the last slash; for example "changeRequests/abc"
                    // gives "abc". A URI with no slash gives lastIndexOf -1, so the whole string
                    // is used.
                    String childDcrId = childDcrUri.substring(childDcrUri.lastIndexOf("/") + 1);
                    // One child that cannot be fetched aborts the whole evaluation by throwing,
                    // rather than counting as unfinished.
                    String childDcr = RestServices.getDCR(connRel, tenantUrl, childDcrId, log, sbError);
                    if (childDcr == null) {
                        throw new Exception("Error Retrieving Child DCR,  URI:  " + childDcr + ".  ERROR: " + sbError.toString());
                    }

                    JSONObject joChildDcr = new JSONObject(childDcr);
                    String state = joChildDcr.getString("state");
                    Logger.debug("Child DCR:  " + childDcrUri + ",  State: " + state);
                    // The applied test comes first, so a child that matches both the applied and
                    // the rejected markers counts as approved.
                    if (state.equals("APPLIED") || isAppliedFoundInExtraInfo2(joChildDcr)) {
                        dcrWasApproved = true;
                    }
                    else if (state.equals("REJECTED") || isRejectedFoundInExtraInfo2(joChildDcr)) {
                        dcrWasRejcted = true;
                    }
                    else {
                        allChildDcrsCompleted = false;
                    }
                }
            }

            // A completed run means the array is non-empty and every child set one of the two
            // flags, so exactly one of the branches below always matches.
            if (allChildDcrsCompleted) {
                if (dcrWasApproved && dcrWasRejcted) {
                    result = CHILD_DCR_STATUS.PARTIALLY_APPROVED;
                }
                else if (dcrWasApproved && (! dcrWasRejcted)) {
                    result = CHILD_DCR_STATUS.APPROVED;
                }
                else if ((! dcrWasApproved) && dcrWasRejcted) {
                    result = CHILD_DCR_STATUS.REJECTED;
                }
            }
        }

        return result;
    }
	
  // Looks through all the Child DCR's and gets most advanced status.
    private CHILD_DCR_STATUS getChildDcrStatus(String extraInfo, ReltioConnect connRel, String tenantUrl, StringBuilder sbError, Map<String, Boolean> childrenStatusMap) throws Exception {
        CHILD_DCR_STATUS result = CHILD_DCR_STATUS.NOT_SPLIT;
        RequestLog log = new RequestLog();
        JSONObject joExtraInfo = new JSONObject(extraInfo);

        if (joExtraInfo.has("SplitInfo")) {
            // SplitInfo exists.
            JSONObject joSplitInfo = joExtraInfo.getJSONObject("SplitInfo");

            if (joSplitInfo.has("childDcrUris")) {
                result = CHILD_DCR_STATUS.IN_PROCESS;
            }

            JSONArray arrChildDcrUris = joSplitInfo.getJSONArray("childDcrUris");
            boolean allChildDcrsCompleted = false;
            boolean dcrWasRejcted = false;
            boolean dcrWasApproved = false;
            if (arrChildDcrUris.length() > 0) {
                allChildDcrsCompleted = true;
                for (int i = 0; i < arrChildDcrUris.length(); i++) {
                    String childDcrUri = arrChildDcrUris.getString(i);
                    String childDcrId = childDcrUri.substring(childDcrUri.lastIndexOf("/") + 1);
                    String childDcr = RestServices.getDCR(connRel, tenantUrl, childDcrId, log, sbError);
                    if (childDcr == null) {
                        throw new Exception("Error Retrieving Child DCR,  URI:  " + childDcr + ".  ERROR: " + sbError.toString());
                    }

                    JSONObject joChildDcr = new JSONObject(childDcr);
                    String state = joChildDcr.getString("state");
                    Logger.debug("Child DCR:  " + childDcrUri + ",  State: " + state);
                    if (state.equals("APPLIED") || isAppliedFoundInExtraInfo2(joChildDcr)) {
                        dcrWasApproved = true;
                        childrenStatusMap.put("approveFlagStr", dcrWasApproved);
                    }
                    else if (state.equals("REJECTED") || isRejectedFoundInExtraInfo2(joChildDcr)) {
                        dcrWasRejcted = true;
                        childrenStatusMap.put("rejectFlagStr", dcrWasRejcted);
                    }
                    else {
                        allChildDcrsCompleted = false;
                    }
                }
            }

            if (allChildDcrsCompleted) {
                if (dcrWasApproved && dcrWasRejcted) {
                    result = CHILD_DCR_STATUS.PARTIALLY_APPROVED;
                }
                else if (dcrWasApproved && (! dcrWasRejcted)) {
                    result = CHILD_DCR_STATUS.APPROVED;
                }
                else if ((! dcrWasApproved) && dcrWasRejcted) {
                    result = CHILD_DCR_STATUS.REJECTED;
                }
        		// pendingFlagStr is false only when every child finished. It is set true for any
        		// unfinished child, and also for an empty childDcrUris array.
        		childrenStatusMap.put("pendingFlagStr", false);

            }
            else {
        		childrenStatusMap.put("pendingFlagStr", true);
        	}
        }

        return result;
    }
    /**
     * Reassigns the task to userName first and then applies the routeTo action. Both calls must
     * report status "OK", otherwise an exception is thrown.
     */
    private void routeTaskTo(String routeTo, String userName, Task t, ReltioConnect connRel, String tenantUrl,
                             String workflowURL, String environmentURL, StringBuilder sbError) throws Exception {

        String taskId = t.task.getString("taskId");
        // The tenant id is the last path segment of tenantUrl; for example ".../api/T1" gives
        // "T1".
        String tenantId = tenantUrl.substring(tenantUrl.lastIndexOf("/") + 1);
        String resultReassign = RestServices.ReassignDCR(connRel, workflowURL, tenantId, environmentURL, taskId, userName, sbError);
        // Any text already in sbError, including errors left by earlier child fetches, makes this
        // throw. sbError therefore has to be empty when this method is entered.
        if (sbError.length() != 0) {
            throw new Exception("ParentQueue.routeTaskTo Reassing DCR failed.  Error:  " + sbError.toString());
        }
        JSONObject joResultReassign = new JSONObject(resultReassign);
        // A response without a status key, or with any value other than "OK", counts as failure.
        if (! joResultReassign.has("status") || ! joResultReassign.getString("status").equals("OK")) {
            throw new Exception("ERROR:  Reassigning task to user failed");
        }

        // The parent id here comes from t.dcrId, not from the objectURIs entry that process used.
        // The resulting Dcr is only handed to workflowSetActionOnTask.
        String dcrIdOnly = RouterHelper.getDcrIdOnly(t.dcrId);
        Dcr dcrInfo = new Dcr(connRel, tenantUrl, dcrIdOnly);

        JSONObject jsResult = RestServices.workflowSetActionOnTask(connRel, tenantId, workflowURL, environmentURL, taskId, routeTo, dcrInfo);
        if (! jsResult.has("status") || ! jsResult.getString("status").equals("OK")) {
            throw new Exception("ERROR:  Set Action On Task to Internal Failed");
        }

        Logger.info("Task successfully moved to Internal queue");
    }

    // Obtain DCR's of all the Children from parent DCR's extra info.
    private ArrayList<String> getChildDcrs(String extraInfo, ReltioConnect connRel, String tenantUrl, StringBuilder sbError) {
        ArrayList<String> arrChildDcrs = new ArrayList<String>();
        try {
            RequestLog log = new RequestLog();
            JSONObject joExtraInfo = new JSONObject(extraInfo);

            if (joExtraInfo.has("SplitInfo")) {
                // SplitInfo exists.
                JSONObject joSplitInfo = joExtraInfo.getJSONObject("SplitInfo");
                if (joSplitInfo.has("childDcrUris")) {
                    JSONArray arrChildDcrUris = joSplitInfo.getJSONArray("childDcrUris");
                    if (arrChildDcrUris.length() > 0) {
                        for (int i = 0; i < arrChildDcrUris.length(); i++) {
                            String childDcrUri = arrChildDcrUris.getString(i);
                            String childDcrId = childDcrUri.substring(childDcrUri.lastIndexOf("/") + 1);
                            String childDcr = RestServices.getDCR(connRel, tenantUrl, childDcrId, log, sbError);
                            if (childDcr == null) {
                                Logger.info("Get Child DCR failed:  Child Dcr Id: " + childDcrUri);
                            }
                            else {
                                arrChildDcrs.add(childDcr);
                            }
                        }

                        return arrChildDcrs;
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.error("ERROR: getChildDcrs,  Error Msg: " + ex.getMessage());
        }

        return arrChildDcrs;
    }

    // Obtain DCR Ids only of all the Children from parent DCR's extra info.
    private List<String> getChildDcrIdsOnly(String extraInfo, ReltioConnect connRel, String tenantUrl, StringBuilder sbError) {
        List<String> arrChildDcrIds = new ArrayList<String>();
        try {
            RequestLog log = new RequestLog();
            JSONObject joExtraInfo = new JSONObject(extraInfo);

            if (joExtraInfo.has("SplitInfo")) {
                // SplitInfo exists.
                JSONObject joSplitInfo = joExtraInfo.getJSONObject("SplitInfo");
                if (joSplitInfo.has("childDcrUris")) {
                    JSONArray arrChildDcrUris = joSplitInfo.getJSONArray("childDcrUris");
                    if (arrChildDcrUris.length() > 0) {
                        for (int i = 0; i < arrChildDcrUris.length(); i++) {
                            String childDcrUri = arrChildDcrUris.getString(i);
                            arrChildDcrIds.add(RouterHelper.getDcrIdOnly(childDcrUri));
                        }

                        return arrChildDcrIds;
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.error("ERROR: getChildDcrs,  Error Msg: " + ex.getMessage());
        }

            return arrChildDcrIds;
    }

    /**
     * Mutates the caller's JSON object in place, copying only the listed keys from each child's
     * externalInfo. Children are processed in list order, so a later child's value overwrites an
     * earlier one. The try wraps the whole loop, so one exception stops all remaining copying.
     */
    private void copyChildExtInfoToParent(JSONObject joExtraInfoNew, ArrayList<String> childDcrs) {
        try {
            ArrayList<String> childParmsToCopy = new ArrayList<>();
            childParmsToCopy.add("OK-Trace-status");
            childParmsToCopy.add("OK-Trace-Run-Dt");
            childParmsToCopy.add("OK-Last-Update-Dt");
            childParmsToCopy.add("OK-Client-Request-Dt");
            childParmsToCopy.add("OK-Individual-EidSource");
            childParmsToCopy.add("OK-Individual-EidValidated");
            childParmsToCopy.add("OK-Workplace-EidSource");
            childParmsToCopy.add("OK-Workplace-EidValidated");
            childParmsToCopy.add("OK-Activity-EidSource");
            childParmsToCopy.add("OK-Activity-EidValidated");
            childParmsToCopy.add("OK-Address-EidSource");
            childParmsToCopy.add("OK-Address-EidValidated");
            childParmsToCopy.add("OK-Response-Comment");
            childParmsToCopy.add("OvUri");
            childParmsToCopy.add("OK_OvUri_Status");

            // Children without an externalInfo object contribute nothing.
            for (String dcr : childDcrs) {
                JSONObject joDcr = new JSONObject(dcr);
                if (joDcr.has("externalInfo")) {
                    JSONObject joExternalInfo = joDcr.getJSONObject("externalInfo");
                    for (String copyParam : childParmsToCopy) {
                        if (joExternalInfo.has(copyParam)) {
                            String childValue = joExternalInfo.getString(copyParam);
                            joExtraInfoNew.put(copyParam, childValue);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.error("ERROR: copyChildExtInfoToParent,  Error Msg: " + ex.getMessage());
        }
    }

    // Check extra Info for success.
    private boolean isAppliedFoundInExtraInfo(JSONObject joChildDcr) {
        boolean isApplied = false;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("OK-Trace-status", "VAS_FOUND");
            map.put("Response","Approve");
            map.put("DCRStatus", "Approved");
            if (joChildDcr.has("externalInfo")) {
                JSONObject joExtraInfo = joChildDcr.getJSONObject("externalInfo");
                Logger.info("isAppliedFoundInExtraInfo: ExtraInfo:" + joExtraInfo.toString());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String  value = entry.getValue();
                    if (joExtraInfo.has(key)) {
                        String xtraInfoVal = joExtraInfo.getString(key);
                        if (xtraInfoVal.equals(value)) {
                            isApplied = true;
                            Logger.info("Approve Found in DCR Extra Info.  Key: " + key + ", Value: " + value);
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
            Logger.error("isAppliedFoundInExtraInfo.  Error: " + ex.getMessage());
        }
        return isApplied;
    }

    // Check extra Info for "pipe" separated multiple vals for success.
    private boolean isAppliedFoundInExtraInfo2(JSONObject joChildDcr) {
        boolean isApplied = false;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("OK-Trace-status","VAS_FOUND");
            map.put("Response","Approve|Success");
            map.put("DCRStatus", "Approved");
            if (joChildDcr.has("externalInfo")) {
                JSONObject joExtraInfo = joChildDcr.getJSONObject("externalInfo");
                Logger.info("isAppliedFoundInExtraInfo: ExtraInfo:" + joExtraInfo.toString());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // split takes a regex, so the pipe is escaped. A bare "|" would split on the
                    // empty string between characters.
                    String[] vals = value.split("\\|");
                    for (int i=0;i<vals.length;i++) {
                        if (joExtraInfo.has(key)) {
                            String xtraInfoVal = joExtraInfo.getString(key);
                            if (xtraInfoVal.equals(vals[i])) {
                                isApplied = true;
                                Logger.info("Approve Found in DCR Extra Info.  Key: " + key + ", Value: " + value);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
            Logger.error("isAppliedFoundInExtraInfo.  Error: " + ex.getMessage());
        }
        return isApplied;
    }

    // Check extra Info for rejection.
    private boolean isRejectedFoundInExtraInfo(JSONObject joChildDcr) {
        boolean isRejected = false;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("OKSTATUS", "REJECT");
            map.put("OK-Trace-status", "VAS_NOT_FOUND");
            map.put("OK-Trace-status", "VAS_FOUND_BUT_INVALID");
            map.put("OK-Trace-status", "VAS_INCOHERENT_REQUEST");
            map.put("OK-Trace-status", "VAS_DUPLICATE_REQUEST");
            map.put("Response","Reject");
            map.put("DCRStatus", "Rejected");
            if (joChildDcr.has("externalInfo")) {
                JSONObject joExtraInfo = joChildDcr.getJSONObject("externalInfo");
                Logger.info("isAppliedFoundInExtraInfo: ExtraInfo:" + joExtraInfo.toString());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String  value = entry.getValue();
                    if (joExtraInfo.has(key)) {
                        String xtraInfoVal = joExtraInfo.getString(key);
                        if (xtraInfoVal.equals(value)) {
                            isRejected = true;
                            Logger.info("Reject Found in DCR Extra Info.  Key: " + key + ", Value: " + value);
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
            Logger.error("isAppliedFoundInExtraInfo.  Error: " + ex.getMessage());
        }
        return isRejected;
    }

    // Check extra Info for "pipe" separated multiple vals for failed.
    private boolean isRejectedFoundInExtraInfo2(JSONObject joChildDcr) {
        boolean isRejected = false;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("OKSTATUS", "REJECT");
            map.put("OK-Trace-status", "VAS_NOT_FOUND|VAS_FOUND_BUT_INVALID|VAS_INCOHERENT_REQUEST|VAS_DUPLICATE_REQUEST");
            map.put("Response","Reject|Fail");
            map.put("DCRStatus", "Rejected|Failed");
            map.put("OvUri_Status", "Rejected");
           
            if (joChildDcr.has("externalInfo")) {
                JSONObject joExtraInfo = joChildDcr.getJSONObject("externalInfo");
                Logger.info("isAppliedFoundInExtraInfo: ExtraInfo:" + joExtraInfo.toString());
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String[] vals = value.split("\\|");
                    for (int i=0;i<vals.length;i++) {
                        if (joExtraInfo.has(key)) {
                            String xtraInfoVal = joExtraInfo.getString(key);
                            if (xtraInfoVal.equals(vals[i])) {
                                isRejected = true;
                                Logger.info("Reject Found in DCR Extra Info.  Key: " + key + ", Value: " + value);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
            Logger.error("isAppliedFoundInExtraInfo.  Error: " + ex.getMessage());
        }
        return isRejected;
    }

    /**
     * Used by the fixed-label process. It returns "Partially Pending" if any child's state is
     * AWAITING_REVIEW, otherwise null. A child that cannot be fetched or parsed is printed and
     * skipped, so it never counts as pending.
     */
    private String getDCRStatus(List<String> childrenDCRs, ReltioConnect connRel, String tenantUrl, StringBuilder sbError) {
        String DCRStatus = null;
        boolean pendingFlag = false;
        RequestLog log = new RequestLog();

        for (String childDCR : childrenDCRs) {
            Logger.info("Child DCR being looked at: " + childDCR);
            String dcrChild = null;
            try {
                dcrChild = RestServices.getDCR(connRel, tenantUrl, childDCR, log, sbError);
                if (dcrChild == null) {
                    throw new Exception("Error Retrieving Child DCR,  URI:  " + dcrChild + ".  ERROR: " + sbError.toString());
                }
                JSONObject joChildDcr = new JSONObject(dcrChild);
                String state = joChildDcr.getString("state");
                Logger.debug("Child DCR:  " + childDCR + ",  State: " + state);
                
                if(state.equals("AWAITING_REVIEW")){
                	pendingFlag = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pendingFlag) {
            DCRStatus = "Partially Pending";
        }
        
        return DCRStatus;
    }
    
    
    /**
     * Classifies children only by the state field, without the external-info markers. The three
     * flags are then turned into a configured label by resolveParentStatus, and a failed fetch
     * leaves that child out of every flag.
     */
    private String getDCRStatus(List<String> childrenDCRs, ReltioConnect connRel, String tenantUrl, StringBuilder sbError, Map<String, String> statusConfigMap) {
            	String DCRStatus = null;
            	boolean pendingFlag = false;
	            boolean approveFlag = false;
	            boolean rejectFlag = false;
	            RequestLog log = new RequestLog();
	
	            for (String childDCR : childrenDCRs) {
	                Logger.info("Child DCR being looked at: " + childDCR);
	                String dcrChild = null;
	                try {
	                    dcrChild = RestServices.getDCR(connRel, tenantUrl, childDCR, log, sbError);
	                    if (dcrChild == null) {
	                        throw new Exception("Error Retrieving Child DCR,  URI:  " + dcrChild + ".  ERROR: " + sbError.toString());
	                    }
	                    JSONObject joChildDcr = new JSONObject(dcrChild);
	                    String state = joChildDcr.getString("state");
	                    Logger.debug("Child DCR:  " + childDCR + ",  State: " + state);
	                    
	                    if(state.equals("AWAITING_REVIEW")){
	                    	pendingFlag = true;
	                    }else if(state.equals("APPLIED")){
	                    	approveFlag = true;
	                    }else if(state.equals("REJECTED")){
	                    	rejectFlag = true;
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	            
	            DCRStatus = resolveParentStatus(pendingFlag, approveFlag, rejectFlag, statusConfigMap);
            
            return DCRStatus; 
    }
    
    
    // Parent DCR status resolution using extra info keys from the secondary configuration, or the collected children flags.
    private String getDCRStatus(List<String> childrenDCRs, ReltioConnect connRel, String tenantUrl, StringBuilder sbError, Map<String, String> statusConfigMap, List<String> configSecondaryLst,  Map<String, Boolean> childrenStatusMap) {
            	String DCRStatus = null;
            	boolean pendingFlag = false;
	            boolean approveFlag = false;
	            boolean rejectFlag = false;
	            RequestLog log = new RequestLog();
	            String nodePath = null;
	            String nodePathVal = null;
	            if(configSecondaryLst != null) {
	            	// Every child is fetched again here, independent of the fetches made in
	            	// getChildDcrStatus.
	            	for (String childDCR : childrenDCRs) {
	                    Logger.info("Child DCR being looked at: " + childDCR);
	                    String dcrChild = null;
	                    try {
	                        dcrChild = RestServices.getDCR(connRel, tenantUrl, childDCR, log, sbError);
	                        if (dcrChild == null) {
	                            throw new Exception("Error Retrieving Child DCR,  URI:  " + dcrChild + ".  ERROR: " + sbError.toString());
	                        }
	                        JSONObject joChildDcr = new JSONObject(dcrChild);
	                        JSONArray nodeArr = null;
	    	                String strExtInfoPath = null;
	    	                for(String secondaryConfig : configSecondaryLst ) {
	    	                	// The pattern matches a literal "->". For example,
	    	                	// "externalInfo.json.Type->X" gives path "externalInfo.json.Type"
	    	                	// and value "X". An entry without "->" throws at index 1, and the
	    	                	// catch then skips this child for all remaining entries.
	    	                	nodePath = secondaryConfig.split("\\->")[0];
	    	                	nodePathVal = secondaryConfig.split("\\->")[1];
	    	                	nodeArr = null;
	    	                	// Check if the node contains a path, is external info node found in extra info field 
	                            if (joChildDcr.has("externalInfo") && nodePath != null) {
	                                JSONObject dcrExternalInfo = joChildDcr.getJSONObject("externalInfo");
	                                // Only paths with this prefix are queried. After stripping,
	                                // "Type" is looked up inside externalInfo by
	                                // Compare.queryJSONObject, and other paths leave nodeArr null.
	                                if(nodePath.startsWith("externalInfo.json.")){
	                                	strExtInfoPath = nodePath.replace("externalInfo.json.", "");
	                                	nodeArr = Compare.queryJSONObject(dcrExternalInfo, strExtInfoPath);
	                                }
	                                if(nodeArr != null ) {
	                                	// Only the first query result is compared, and the
	                                	// comparison is exact. A child matching several entries is
	                                	// classified again for each one, which can only set the
	                                	// same flag again.
	                                	String childDcrKey = nodeArr.getString(0);
	                                	if(childDcrKey.equals(nodePathVal)) {
	                                		String state = joChildDcr.getString("state");
	   				                    	Logger.debug("Child DCR:  " + childDCR + ",  State: " + state);
	   				                    	// Order sets precedence: applied or the applied
	   				                    	// marker, then rejected or the rejected marker, then
	   				                    	// AWAITING_REVIEW. Any other state sets no flag.
	   				                    	if(state.equals("APPLIED") || isAppliedFoundInExtraInfo2(joChildDcr)){
	   				                    		approveFlag = true;
	   				                    	}else if(state.equals("REJECTED") || isRejectedFoundInExtraInfo2(joChildDcr)){
	   				                    		rejectFlag = true;
	   				                    	}else if(state.equals("AWAITING_REVIEW")){
	   				                    		pendingFlag = true;
	   				                    	}
	                                	}                                	
	                                } else {
	                                	Logger.debug("\t\tNode not found:  " + strExtInfoPath);
	                                }
	                            }	    	                	
	    	                }
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
			        }
	            }else {
	            	// A key absent from the map leaves its flag false. Each stored value is
	            	// unboxed from Boolean.
	            	Set<String> keys = childrenStatusMap.keySet();
	            	for(String key : keys) {
	        			if(key.equals("approveFlagStr"))
	        				approveFlag = childrenStatusMap.get(key);
	        			else if(key.equals("rejectFlagStr"))
	        				rejectFlag = childrenStatusMap.get(key);
	        			else if(key.equals("pendingFlagStr"))
	        				pendingFlag = childrenStatusMap.get(key);	        			
	        		}
	            }
	            DCRStatus =  resolveParentStatus(pendingFlag, approveFlag, rejectFlag, statusConfigMap) ; 
            
            return DCRStatus; 
    }
    
    /**
     * Maps the combination of the three flags to a list of category names, which
     * SplitHelper.getParentDCRStatus looks up in statusConfigMap. All eight combinations reach
     * exactly one branch. For example, approve and reject without pending asks for
     * ["Approved","Rejected"].
     */
    private String resolveParentStatus(boolean pendingFlag, boolean approveFlag, boolean rejectFlag, Map<String, String> statusConfigMap) {
        String DCRStatus = null;

    	if (pendingFlag && !approveFlag && !rejectFlag) {
            	DCRStatus = SplitHelper.getParentDCRStatus(statusConfigMap, Arrays.asList("Pending"));		            			
            }else if (approveFlag && !pendingFlag && !rejectFlag) {
            	DCRStatus = SplitHelper.getParentDCRStatus(statusConfigMap, Arrays.asList("Approved"));		            			
            }else if (rejectFlag && !approveFlag && !pendingFlag) {
            	DCRStatus = SplitHelper.getParentDCRStatus(statusConfigMap, Arrays.asList("Rejected"));		            			
            }else if (pendingFlag && approveFlag && rejectFlag) {
            	DCRStatus = SplitHelper.getParentDCRStatus(statusConfigMap, Arrays.asList("Pending","Approved","Rejected"));		            			
            } else if (approveFlag && rejectFlag) {
                DCRStatus = SplitHelper.getParentDCRStatus(statusConfigMap, Arrays.asList("Approved","Rejected"));		            			
            } else if (approveFlag && pendingFlag) {
                DCRStatus = SplitHelper.getParentDCRStatus(statusConfigMap, Arrays.asList("Approved","Pending"));		            			
            } else if (rejectFlag && pendingFlag) {
                DCRStatus = SplitHelper.getParentDCRStatus(statusConfigMap, Arrays.asList("Rejected","Pending"));
            }
            else if (!pendingFlag && !approveFlag && !rejectFlag) { // no child in a pending, approved or rejected state
            	DCRStatus = SplitHelper.getParentDCRStatus(statusConfigMap, Arrays.asList("Default"));
            }
    	// A null result from the lookup is only logged here. process then writes stageError
    	// instead of a status.
    	if(DCRStatus != null ) {
    		Logger.debug("DEBUG: Parent DCR status based on children status: " + DCRStatus);
    	}else {
    		Logger.error("ERROR: Parent DCR status is returning null, configuration may be wrong, please verify!");
    	}
            
    	return DCRStatus;
    }
}
