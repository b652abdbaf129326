/*
 * Loads workflow tasks into memory, either every task of a queue or the tasks of a given list of
 * change request ids, and can reassign each task to a given user while loading. getTasksByBlock
 * then takes the next window of up to blockSize * maxThreadCount tasks and starts worker threads
 * that pull tasks one at a time through a synchronized cursor, then joins them. Each worker finds
 * the task's changeRequests URI, fetches the change request details through Workflow, expands
 * relation changes with processRelation, can append process comments, and records the outcome on
 * the Task through setTaskStatusForDcrEntities. getContinue turns false once the last window has
 * been taken or loading failed, so it can drive a loop over getTasksByBlock. getStatus and
 * getStatusDesc report the last failure recorded by a window or a worker.
 */
package brivibex.dcr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import brivibex.ReltioConnect;
import brivibex.RequestLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task list is filled once, by a constructor, and both cursors only move forward, so each
 * instance walks its tasks a single time.
 */
public class Tasks {

    private ReltioConnect connRel;
    private String workflowURL;
    private String environmentURL;
    private String queueName;
    /**
     * Multiplied by maxThreadCount to size a window: blockSize 10 and maxThreadCount 4 give
     * windows of 40 tasks.
     */
    private int blockSize;
    private String tenantId;
    /**
     * Upper bound on the threads per window. startThreads starts fewer when the window holds fewer
     * tasks than this.
     */
    private int maxThreadCount;

    //This may have thousands of records, we might get out of memory error on bigger tenants
    // TODO rewrite to cache tasks into file/db
    private List<Task> lstTask = new ArrayList<Task>(); //All tasks

    /**
     * The same list object is cleared and refilled on every getListofTask call, so a list returned
     * earlier changes when the method is called again.
     */
    private List<Task> lstTaskRange = new ArrayList<Task>(); //Tasks of the current block
    private int offset = 0;
    /**
     * Workers advance it only through the synchronized getNextTask, so each task of a window is
     * handed to exactly one thread.
     */
    private int currentRecIndex = 0; //Index of the next Task to process
    private int currentRecIndexOnGetTasksByBlack = 0; //Index of the first Task of the current block, initialized in getTasksByBlock
    /**
     * Exclusive end of the current window, set by getTasksByBlock and never larger than
     * lstTask.size().
     */
    private int untilRecIndex = 0;
    /**
     * Starts true. It becomes false when the last window is taken, when no tasks remain, or when a
     * constructor's loading throws.
     */
    private boolean Continue = true;
    /**
     * Stays 0 until a failure. A worker exception or a failure in getTasksByBlock sets it to 1,
     * and nothing here sets it back to 0.
     */
    private int Status = 0;
    private String StatusDesc = null;
    /**
     * When true, workers append the task's process-instance comments to the DCR details.
     */
    private boolean addComment = false;

    /**
     * Entity GET requests are built as this URL + "/" + objectURI.
     */
    private String m_strTenantUrl;

    /**
     * Queue loading with no reassignment user, comments off and an empty cleanse config.
     */
    public Tasks(ReltioConnect connRel, String strTenantUrl, String workflowURL, String tenantId, String environmentURL, String queueName, int blockSize, int maxThreadCount) {
        this(connRel, strTenantUrl, workflowURL, tenantId, environmentURL, queueName, blockSize, maxThreadCount, null, false, "");
    }

    /**
     * Queue loading that reassigns tasks to user, with comments off and an empty cleanse config.
     */
    public Tasks(ReltioConnect connRel, String strTenantUrl, String workflowURL, String tenantId, String environmentURL, String queueName, int blockSize, int maxThreadCount, String user) {
        this(connRel, strTenantUrl, workflowURL, tenantId, environmentURL, queueName, blockSize, maxThreadCount, user, false, "");
    }

    /**
     * Queue loading with a reassignment user and a cleanse config, with comments off.
     */
    public Tasks(ReltioConnect connRel, String strTenantUrl, String workflowURL, String tenantId, String environmentURL, String queueName, int blockSize, int maxThreadCount, String user, String CleanseConfigs) {
        this(connRel, strTenantUrl, workflowURL, tenantId, environmentURL, queueName, blockSize, maxThreadCount, user, false, CleanseConfigs);
    }

    /**
     * Loads every task of queueName. If anything throws while loading or reassigning, the loop
     * stops, lstTask keeps the tasks added so far, and Continue is set to false.
     */
    public Tasks(ReltioConnect connRel, String strTenantUrl, String workflowURL, String tenantId, String environmentURL, String queueName, int blockSize, int maxThreadCount, String user, boolean addComments, String CleanseConfigs) {
        this.connRel = connRel;
        m_strTenantUrl = strTenantUrl;
        this.workflowURL = workflowURL;
        this.environmentURL = environmentURL;
        this.queueName = queueName;
        this.blockSize = blockSize;
        this.tenantId = tenantId;
        this.maxThreadCount = maxThreadCount;
        this.addComment = addComments;
        cleanseConfig = CleanseConfigs;
        try {
            Workflow wflow = new Workflow(connRel, strTenantUrl, workflowURL, environmentURL);
            JSONObject jo;
            jo = wflow.getTasks(queueName);
            // A size of 0 skips reading "data", which leaves lstTask empty.
            int size = jo.getInt("size");
            System.out.println("Records returned: " + size);

            if (size > 0) {
                JSONArray arrBlock = jo.getJSONArray("data");
                String status = "";
                for (int i = 0; i < arrBlock.length(); i++) {
                    Task tsk = new Task();
                    tsk.task = arrBlock.getJSONObject(i);
                    // The task is added before any reassignment, so it stays in the list even when
                    // the reassignment fails.
                    lstTask.add(tsk);
                    StringBuilder sbError = new StringBuilder();

                    // assignee stays null when the key is absent, and user.equals(null) is false,
                    // so a non-null user reassigns such a task.
                    String strTaskAssignee = null;
                    if (arrBlock.getJSONObject(i).has("assignee")) {
                        strTaskAssignee = arrBlock.getJSONObject(i).getString("assignee");
                    }

                    // getString("taskId") and getString(0) on objectURIs throw JSONException when
                    // those keys are missing or the array is empty. The outer catch then ends
                    // loading for all remaining tasks.
                    System.out.println("Record: " + strTaskAssignee + " - " + arrBlock.getJSONObject(i).getString("taskId") + " - " + arrBlock.getJSONObject(i).getJSONArray("objectURIs").getString(0));
                    // Reassigns only when a user was given and the task is not already assigned to
                    // that user.
                    if (user != null && !user.equals(strTaskAssignee)) {
                        status = RestServices.ReassignDCR(connRel, workflowURL, tenantId, environmentURL, arrBlock.getJSONObject(i).getString("taskId"), user, sbError);
                        // A non-empty sbError after the call counts as a failed reassignment.
                        if (sbError.length() > 0) {
                            // Code 1 is the failure code used throughout, and 0 is success. The
                            // message carries the target user and the raw task JSON.
                            tsk.setTaskStatusForDcrEntities(1, "Reassign DCR to: " + user + tsk.task.toString(), null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Loading failed, so Continue is false and getContinue reports no work.
            Continue = false;
            System.out.println("Start task:" + e.toString());
        }
    }

    /**
     * Id-list loading without a cleanse config, which leaves cleanseConfig null.
     */
    public Tasks(ReltioConnect connRel, String strTenantUrl, String workflowURL, String tenantId, String environmentURL, String queueName, int blockSize, int maxThreadCount, String user, boolean addComments, ArrayList<String> lstDcrsId) {
        this(connRel, strTenantUrl, workflowURL, tenantId, environmentURL, queueName, blockSize, maxThreadCount, user, addComments, lstDcrsId, null);
    }

    /**
     * With a non-empty lstDcrsId, this looks up the task of each change request id and does not
     * load from queueName. With an empty list it falls back to the whole queue. A null lstDcrsId
     * makes size() throw NullPointerException, which the outer catch turns into no tasks and
     * Continue false.
     */
    public Tasks(ReltioConnect connRel, String strTenantUrl, String workflowURL, String tenantId, String environmentURL, String queueName, int blockSize, int maxThreadCount, String user, boolean addComments, ArrayList<String> lstDcrsId, String CleanseConfigs) {
        this.connRel = connRel;
        m_strTenantUrl = strTenantUrl;
        this.workflowURL = workflowURL;
        this.environmentURL = environmentURL;
        this.queueName = queueName;
        this.blockSize = blockSize;
        this.tenantId = tenantId;
        this.maxThreadCount = maxThreadCount;
        this.addComment = addComments;
        this.cleanseConfig = CleanseConfigs;
        JSONObject jo = null;

        try {
            Workflow wflow = new Workflow(connRel, strTenantUrl, workflowURL, environmentURL);

            jo = null;
            // Builds an object in the same "data"/"size" shape as Workflow.getTasks, so the
            // loading loop below handles both sources.
            if (lstDcrsId.size() > 0) {
                jo = new JSONObject();
                JSONArray joData = new JSONArray();

                for (int i = 0; i < lstDcrsId.size(); i++) {
                    System.out.println("Getting task for change request: " + lstDcrsId.get(i));

                    // Queries
                    // <workflowURL>/workflow/<tenantId>/tasks?objectURI=changeRequests/<id> for
                    // the tasks attached to one change request.
                    String strUrl = workflowURL + "/workflow/" + tenantId + "/tasks?objectURI=changeRequests/" + lstDcrsId.get(i);
                    StringBuilder sbErrorGetTask = new StringBuilder();
                    RequestLog logGetTask = new RequestLog();
                    String strOut = connRel.SendRequestWF(logGetTask, strUrl, environmentURL, "GET", null, sbErrorGetTask);
                    // A failed lookup is logged and that id is skipped, so "size" can be smaller
                    // than the number of ids given.
                    if (sbErrorGetTask.length() > 0) {
                        System.out.println("Error getting change request: " + lstDcrsId.get(i) + ". " + sbErrorGetTask.toString());
                    } else {
                        try {
                            JSONObject jObjTask = new JSONObject(strOut);
                            JSONArray jObjTaskData = jObjTask.getJSONArray("data");
                            // Only the first task of each change request is kept. An empty "data"
                            // array makes get(0) throw, and the inner catch skips that id without
                            // stopping the others.
                            joData.put(jObjTaskData.get(0));
                        } catch (Exception e) {
                            System.out.println("Error parsing change request: " + lstDcrsId.get(i) + ". " + e.toString());
                        }
                    }
                }
                jo.put("data", joData);
                // size is the count of tasks actually found, not the count of ids requested.
                jo.put("size", joData.length());
            } else {
                jo = wflow.getTasks(queueName);
            }

            int size = jo.getInt("size");
            System.out.println("Records returned: " + size);

            if (size > 0) {
                JSONArray arrBlock = jo.getJSONArray("data");
                String status = "";

                for (int i = 0; i < arrBlock.length(); i++) {
                    Task tsk = new Task();
                    tsk.task = arrBlock.getJSONObject(i);
                    lstTask.add(tsk);
                    StringBuilder sbError = new StringBuilder();
                    // This reads "assignee" with optString. A task without an assignee gives an
                    // empty string, so loading continues and any non-null user reassigns it.
                    System.out.println("Record: " + arrBlock.getJSONObject(i).optString("assignee") + " - " + arrBlock.getJSONObject(i).getString("taskId") + " - " + arrBlock.getJSONObject(i).getJSONArray("objectURIs").getString(0));
                    if (user != null && !arrBlock.getJSONObject(i).optString("assignee").equals(user)) {
                        status = RestServices.ReassignDCR(connRel, workflowURL, tenantId, environmentURL, arrBlock.getJSONObject(i).getString("taskId"), user, sbError);
                        if (sbError.length() > 0) {
                            tsk.setTaskStatusForDcrEntities(1, "Reassign DCR to: " + user + tsk.task.toString(), null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // As in the queue constructor, any failure here ends loading and sets Continue to
            // false.
            Continue = false;
            System.out.println("Exception start task:" + e.toString());
        }
    }

    public boolean getContinue()
    {
        // Also false right after the final window has been started, even though its tasks are then
        // processed by that same getTasksByBlock call.
        return Continue;
    }

    public int getStatus()
    {
        // Worker threads write this. Read it after getTasksByBlock returns, when the joined
        // workers have finished.
        return Status;
    }

    public String getStatusDesc()
    {
        // Holds only the latest failure. When several workers fail, the last one to write wins.
        return StatusDesc;
    }

    //Returns the tasks of the current block
    public List<Task> getListofTask() {
        // Clearing before refilling makes the result hold only the current window.
        lstTaskRange.clear();
        int nTotalCnt = lstTask.size();
        System.out.println("getListofTask - from: " + currentRecIndexOnGetTasksByBlack + ", To: " + untilRecIndex);

        // Walks from the index saved at the start of the last getTasksByBlock to its
        // untilRecIndex. With 100 tasks, blockSize 10 and maxThreadCount 4, the second window
        // gives indexes 40..79. Before any block has run, both bounds are 0 and the list is empty.
        for (int i = currentRecIndexOnGetTasksByBlack; i < untilRecIndex; i++) {
            // untilRecIndex is already capped at the list size, so this check only guards against
            // the list being shorter than the window.
            if (i < nTotalCnt) {
                Task tsk = lstTask.get(i);
                lstTaskRange.add(tsk);
            }
        }
        System.out.println("getListofTask - done: " + lstTaskRange.size());
        return lstTaskRange;
    }

    /**
     * Synchronized so concurrent workers never read or increment the cursor at the same time, and
     * each index is returned once. A null return means the window is exhausted, and that ends the
     * worker's loop.
     */
    private synchronized Task getNextTask() throws JSONException {
        Task tsk = null;
        if (currentRecIndex < untilRecIndex) {
            tsk = lstTask.get(currentRecIndex);
            currentRecIndex++;
        }
        return tsk;
    }

    /**
     * Passed to getAllEntityAdditionalInfoInDcr1 for every task. It is empty from the shorter
     * queue constructors and null from the id-list constructor that does not take it.
     */
    private String cleanseConfig;

    /**
     * Starts min(maxThreadCount, tasks left in the window) threads and returns them without
     * joining. For a window 0..40 with maxThreadCount 4, that is 4 threads. For a final window of
     * 3 tasks, it is 3. Threads are not given fixed slices: each keeps pulling tasks until the
     * window is empty, so faster threads take more tasks.
     */
    private ArrayList<Thread> startThreads() {
        ArrayList<Thread> arrThreads = new ArrayList<Thread>();

        int threadCount = maxThreadCount;
        if (threadCount > untilRecIndex - currentRecIndex) {
            threadCount = untilRecIndex - currentRecIndex;
        }

        for (int i = 0; i < threadCount; i++) {
            // The thread name appears in StatusDesc and in the error log when the thread fails.
            Thread thread = new Thread("Thread: " + i) {
                public void run() {
                    // These counts are only printed when the thread finishes.
                    int nSuccess = 0;
                    int nFail = 0;
                    try {
                        Task tsk = getNextTask();
                        DCREntity dcrEntity;
                        while (tsk != null) {
                            StringBuilder sbErrorGetDetails = new StringBuilder("");
                            // A new Workflow is built for each task, so no Workflow object is
                            // shared between threads.
                            Workflow m_wf = new Workflow(connRel, m_strTenantUrl, workflowURL, environmentURL);
                            String dcr = null;

                            if (tsk.task.has("objectURIs")) {
                                JSONArray objectURIs = tsk.task.getJSONArray("objectURIs");
                                String uri;
                                // The first URI that starts with "changeRequests" is used, and any
                                // later ones are ignored.
                                for (int j = 0; j < objectURIs.length(); j++) {
                                    uri = objectURIs.getString(j);
                                    if (uri.startsWith("changeRequests")) {
                                        dcr = uri;
                                        break;
                                    }
                                }
                                tsk.dcrId = dcr;
                                if (dcr != null) {
                                    boolean isCustomer = true;
                                    // "changeRequests/abc".split("changeRequests/")[1] gives
                                    // "abc". A URI that starts with "changeRequests" but has no
                                    // following slash has no element 1, and the resulting
                                    // ArrayIndexOutOfBoundsException ends this worker.
                                    dcrEntity = m_wf.getAllEntityAdditionalInfoInDcr1(tsk.dcrId.split("changeRequests/")[1], cleanseConfig, sbErrorGetDetails);

                                    // For relation change requests, processRelation overwrites
                                    // details[0] with the built relation, and the task is reported
                                    // with isCustomer false.
                                    if (dcrEntity.hasRelations) {
                                        processRelation(dcrEntity, tsk.dcrId.split("changeRequests/")[1], m_wf);
                                        isCustomer = false;
                                    }
                                    // processRelation has already had its chance to put
                                    // externalInfo at index 1. If details still has one entry, an
                                    // empty object pads index 1, so comments appended below land
                                    // at index 2 or later.
                                    if (dcrEntity.dcrDetails.length() == 1) {
                                        dcrEntity.dcrDetails.put(new JSONObject());
                                    }

                                    if (addComment) {
                                        //Collect the process instance comments, skipping reassignment messages
                                        StringBuilder sbComments = new StringBuilder();
                                        String strTenanatId = m_strTenantUrl.split("/")[m_strTenantUrl.split("/").length - 1];
                                        if (tsk.task.has("processInstanceComments")) {
                                            JSONArray arrComments = tsk.task.getJSONArray("processInstanceComments");
                                            for (int comment = 0; comment < arrComments.length(); comment++) {
                                                // Skips entries with no "message" and the exact text
                                                // "Reassign Task by method".
                                                if (arrComments.getJSONObject(comment).has("message") && !arrComments.getJSONObject(comment).getString("message").equals("Reassign Task by method")) {
                                                    // A message with a period is appended as it is, and
                                                    // one without gets ". " added. For example,
                                                    // "Approved" then "Done." gives "Approved. Done.",
                                                    // while "Done." then "ok" gives "Done.ok. ".
                                                    if (arrComments.getJSONObject(comment).getString("message").contains(".")) {
                                                        sbComments.append(arrComments.getJSONObject(comment).getString("message"));
                                                    } else {
                                                        sbComments.append(arrComments.getJSONObject(comment).getString("message") + ". ");
                                                    }
                                                }
                                            }
                                            // Appended whenever the key exists, even as an empty
                                            // string when no message qualified.
                                            dcrEntity.dcrDetails.put(sbComments.toString());
                                        }
                                    }

                                    // An error while fetching details marks the task failed, and
                                    // the fetched details are not passed on.
                                    if (sbErrorGetDetails.length() > 0) {
                                        tsk.setTaskStatusForDcrEntities(1, sbErrorGetDetails.toString(), null);
                                        nFail++;

                                    } else {
                                        // Success carries the details array, the raw change
                                        // request and whether it is a customer (non-relation)
                                        // change.
                                        tsk.setTaskStatusForDcrEntities(0, null, dcrEntity.dcrDetails, dcrEntity.dcr, isCustomer);
                                        nSuccess++;
                                    }
                                } else {
                                    tsk.setTaskStatusForDcrEntities(1, "Error: objectURIs doesn't contain changeRequests: " + objectURIs.toString(), null);
                                    nFail++;
                                }
                            } else {
                                tsk.setTaskStatusForDcrEntities(1, "Error: objectURIs not found in the task: " + tsk.task.toString(), null);
                                nFail++;
                            }
                            // The next task is taken only after this one has a status, so tasks
                            // are finished in the order each thread takes them.
                            tsk = getNextTask();
                        }
                    } catch (Exception exc) {
                        // Shared across threads, so a later failure overwrites an earlier one.
                        Status = 1;
                        StatusDesc = getName() + " " + exc.toString();
                        System.out.println("ERROR:  " + getName() + " " + exc.toString());
                        exc.printStackTrace();
                    }
                    System.out.println("Thread run - Sucesss: " + nSuccess + ", Fail: "  + nFail);

                }

            };
            thread.start();
            arrThreads.add(thread);
        }
        return arrThreads;
    }

    /**
     * Only keys containing "relations/" whose value is a non-empty array are handled, and only the
     * first change in each array is used. CREATE_RELATIONSHIP builds the relation from newValue.
     * Other change types fetch the entity with the change request applied. A failed request throws.
     */
    public void processRelation(DCREntity dcrEntity, String dcrId, Workflow m_wf) throws Exception, JSONException {
        JSONObject jObjChanges = new JSONObject();
        // The placeholder object above is created even for a null entity. The check still runs
        // before any field is read.
        if (dcrEntity == null) {
            throw new Exception("Error:  DCREntity null");
        }

        if (dcrEntity.dcr.has("changes")) {
            jObjChanges = dcrEntity.dcr.getJSONObject("changes");

            Iterator<?> itEntityUri = jObjChanges.keys();
            itEntityUri = jObjChanges.keys();
            String strEntityUri;

            int relationsCount = 0;
            int changesCount = 0;
            while (itEntityUri.hasNext()) {
                changesCount++;
                strEntityUri = (String) itEntityUri.next();
                // A fresh error buffer is used for each key. It is checked at the end of that
                // key's iteration, so the first failing key aborts the keys after it.
                StringBuilder sbError = new StringBuilder();

                // A key such as "relations/r1" is handled. Entity keys fall through with no work
                // apart from the error check.
                if (strEntityUri.contains("relations/")) {
                    relationsCount++;
                    if (jObjChanges.get(strEntityUri) instanceof JSONArray) {
                        JSONArray jArrEntity = (JSONArray) jObjChanges.get(strEntityUri);

                        if (jArrEntity.length() > 0) {
                            JSONObject jObjEntityChanges = jArrEntity.getJSONObject(0);

                            // getString("type") throws JSONException when the change has no type,
                            // and that propagates to the caller.
                            if (jObjEntityChanges.getString("type").equals("CREATE_RELATIONSHIP")) {
                                JSONObject newValue = jObjEntityChanges.optJSONObject("newValue");
                                JSONObject attributes = null;
                                JSONObject startObject = null;
                                JSONObject endObject = null;
                                String relationType = "";
                                JSONObject relation = new JSONObject();

                                if (newValue != null) {
                                    attributes = newValue.optJSONObject("attributes");
                                    // The newValue attributes are marked as required before being
                                    // copied into the relation.
                                    m_wf.markAllAttributeAsRequired(attributes);
                                    startObject = newValue.optJSONObject("startObject");
                                    relationType = newValue.optString("type");

                                    String strStartObjectEntityJson;
                                    if (startObject != null) {
                                        String startObjectURI = startObject.getString("objectURI");
                                        RequestLog log = new RequestLog();
                                        // GETs the start entity so that its type can be copied
                                        // onto startObject and its attributes attached to the
                                        // relation.
                                        strStartObjectEntityJson = connRel.SendRequest(log, m_strTenantUrl + "/" + startObjectURI, "GET", "", sbError);
                                        // With a null or empty response, startObject gets no type
                                        // and the relation gets no start attributes. A request
                                        // error is still in sbError and throws after this key.
                                        if (strStartObjectEntityJson != null && !strStartObjectEntityJson.isEmpty()) {
                                            JSONObject jsonStratObject = new JSONObject(strStartObjectEntityJson);
                                            startObject.put("type", jsonStratObject.getString("type"));
                                            JSONObject jsonAttributes = null;
                                            if(jsonStratObject.has("attributes")) {
                                                jsonAttributes = jsonStratObject.optJSONObject("attributes");
                                            }
                                            // With org.json, putting a null value removes the key,
                                            // so an entity without attributes leaves
                                            // startObjectEntityAttributes absent.
                                            relation.put("startObjectEntityAttributes", jsonAttributes);
                                        }
                                    }

                                    endObject = newValue.optJSONObject("endObject");

                                    if (endObject != null) {
                                        // Holds the end object's URI, fetched the same way as the
                                        // start object.
                                        String startObjectURI = endObject.getString("objectURI");
                                        RequestLog log = new RequestLog();
                                        strStartObjectEntityJson = connRel.SendRequest(log, m_strTenantUrl + "/" + startObjectURI, "GET", "", sbError);
                                        if (strStartObjectEntityJson != null && !strStartObjectEntityJson.isEmpty()) {
                                            JSONObject jsonEndObject = new JSONObject(strStartObjectEntityJson);
                                            endObject.put("type", jsonEndObject.getString("type"));
                                            JSONObject jsonAttributes = null;
                                            if(jsonEndObject.has("attributes")) {
                                            	jsonAttributes = jsonEndObject.optJSONObject("attributes");
                                            }
                                            relation.put("endObjectEntityAttributes", jsonAttributes);
                                        }
                                    }

                                }
                                // relationType is "" when newValue is missing. In that case
                                // attributes, startObject and endObject are null, so org.json
                                // leaves those keys out.
                                relation.put("type", relationType);
                                relation.put("attributes", attributes);
                                relation.put("startObject", startObject);
                                relation.put("endObject", endObject);

                                // Replaces details[0]. With several relation keys, the last one
                                // iterated wins, and org.json key order is not guaranteed.
                                dcrEntity.dcrDetails.put(0, relation);
                            } else {
                                // Any other change type reads the relation as it would look with
                                // this change request applied.
                                String strEntityWithChanges = RestServices.getEntityWithChangeRequests(connRel, m_strTenantUrl, strEntityUri, dcrId, false, sbError);

                                if (strEntityWithChanges != null && !strEntityWithChanges.isEmpty()) {
                                    JSONObject jObjEntityWithChanges = new JSONObject();
                                    jObjEntityWithChanges = new JSONObject(strEntityWithChanges);

                                    JSONObject attributes = null;
                                    JSONObject startObject = null;
                                    JSONObject endObject = null;

                                    attributes = jObjEntityWithChanges.optJSONObject("attributes");
                                    JSONObject jObjEntityAttr = new JSONObject();
                                    // jObjEntityAttr is filled from this key's change array and
                                    // then used with each non-reference array attribute below.
                                    // attributes is the same object put into the relation later,
                                    // so changes those calls make to it carry over into the
                                    // relation.
                                    m_wf.CopyDCRchangesAsEntity(strEntityUri, jArrEntity, jObjEntityAttr, new HashMap<>());

                                    // If the fetched relation has no attributes object, attributes
                                    // is null here and keys() throws NullPointerException out of
                                    // processRelation.
                                    Iterator<?> keysAttrib = attributes.keys();
                                    String sKeyAttrNm;

                                    while (keysAttrib.hasNext()) {
                                        sKeyAttrNm = (String) keysAttrib.next();
                                        if (attributes.get(sKeyAttrNm) instanceof JSONArray) {
                                            JSONArray jArrEntWithChangesAttrValues = attributes.getJSONArray(sKeyAttrNm);
                                            if (!m_wf.IsEntityAttributeAReference(jArrEntWithChangesAttrValues)) {
                                                m_wf.MarkNonRefAttributesFromVR(sKeyAttrNm, jObjEntityAttr, jArrEntWithChangesAttrValues);
                                            }
                                        }
                                    }
                                    JSONObject relation = new JSONObject();
                                    startObject = jObjEntityWithChanges.optJSONObject("startObject");
                                    endObject = jObjEntityWithChanges.optJSONObject("endObject");

                                    // Unlike the create branch, both ends are required: a missing
                                    // startObject or endObject throws here.
                                    String startObjectURI = startObject.getString("objectURI");
                                    String endObjectURI = endObject.getString("objectURI");
                                    RequestLog log = new RequestLog();

                                    // The response is parsed without an empty check, so an empty
                                    // body throws JSONException rather than being skipped.
                                    String strStartObjectEntityJson = connRel.SendRequest(log, m_strTenantUrl + "/" + startObjectURI, "GET", "", sbError);
                            		JSONObject jsonStartObject = new JSONObject(strStartObjectEntityJson);
                            		JSONObject jsonStratEntityAttributes = null;
                            		if(jsonStartObject.has("attributes")) {
                            			jsonStratEntityAttributes = jsonStartObject.optJSONObject("attributes");
                            		}
                            		relation.put("startObjectEntityAttributes", jsonStratEntityAttributes);

                                    String strEndObjectEntityJson = connRel.SendRequest(log, m_strTenantUrl + "/" + endObjectURI, "GET", "", sbError);
                            		JSONObject jsonEndObject = new JSONObject(strEndObjectEntityJson);
                            		JSONObject jsonEndEntityAttributes = null;
                            		if(jsonEndObject.has("attributes")) {
                            			jsonEndEntityAttributes = jsonEndObject.optJSONObject("attributes");
                            		}
                            		relation.put("endObjectEntityAttributes", jsonEndEntityAttributes);


                                    // The relation type comes from the fetched relation, not from
                                    // the change entry.
                                    relation.put("type", jObjEntityWithChanges.getString("type"));
                                    relation.put("attributes", attributes);
                                    relation.put("startObject", startObject);
                                    relation.put("endObject", endObject);

                                    dcrEntity.dcrDetails.put(0, relation);
                                }
                            }
                        }
                    }
                }
                // A request error for this key aborts the remaining keys. The message names the
                // key.
                if (sbError.length() > 0) {
                    throw new Exception("Error:  " + strEntityUri + " " + sbError.toString());
                }
            }
        }
        
        // externalInfo goes to index 1 only when details holds exactly one entry, so it never
        // overwrites an existing element.
        if (dcrEntity.dcr.has("externalInfo") && dcrEntity.dcrDetails.length() == 1) {
            dcrEntity.dcrDetails.put(1, dcrEntity.dcr.get("externalInfo"));
        }
    }

    /**
     * Processes the next block of tasks (up to blockSize * maxThreadCount) with worker threads
     * and waits for them to finish.
     * @throws Exception
     */
    public void getTasksByBlock() throws Exception {
        // The window start is saved before the workers move currentRecIndex, so getListofTask can
        // list the whole window afterwards.
        currentRecIndexOnGetTasksByBlack = currentRecIndex;
        try {
            System.out.println("CurrentRecIndex: " + currentRecIndex);
            System.out.println("lstTask.size(): " + lstTask.size());
            if (lstTask.size() - currentRecIndex > 0) {
                // With 100 tasks, blockSize 10 and maxThreadCount 4, the windows end at 40, then
                // 80, then 100. On the third call, 100 <= 80 + 40 caps the window and clears
                // Continue. With exactly 80 tasks, the second call ends at 80 and clears Continue.
                if (lstTask.size() <= currentRecIndex + blockSize * maxThreadCount) {
                    untilRecIndex = lstTask.size();
                    Continue = false;
                } else {
                    untilRecIndex = currentRecIndex + blockSize * maxThreadCount;
                }
                System.out.println("UntilRecIndex: " + untilRecIndex);
                // Joining every thread means all task statuses in the window are set, apart from a
                // task in hand when its worker failed, before this returns.
                ArrayList<Thread> arrThreads = startThreads();
                for (int i = 0; i < arrThreads.size(); i++) {
                    arrThreads.get(i).join();
                }

            } else {
                // No tasks remain. untilRecIndex keeps its old value, so getListofTask returns an
                // empty window.
                Continue = false;
            }
        } catch (Exception e) {
            Status = 1;
            StatusDesc = "Error getting TasksByBlock " + e.toString();
        }
    }
}
