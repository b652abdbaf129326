/*
 * Applies one action to every task in a workflow queue, either in a single loop or with several
 * threads. The threaded path stores the fetched task array, a shared cursor, the workflow and the
 * action in instance fields. It then starts threads that each pull tasks through the synchronized
 * getNextRow until the cursor passes the end. A failure on one task is printed and skipped, so the
 * remaining tasks still run.
 */
package brivibex.test.workflow;

import brivibex.ReltioConnect;
import brivibex.dcr.Workflow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowUtils {

    public void moveAllTo(ReltioConnect connRel, Workflow wflow, String queueName, String toAction) throws Exception {
        
        System.out.println("From Queue:  " + queueName);
        System.out.println("To Queue:  " + toAction);

        JSONObject obj = wflow.getTasks(queueName);
        // When "size" is zero, the "data" array is never read.
        int size = obj.getInt("size");
        if(size>0){
            JSONArray arr = obj.getJSONArray("data");
            for(int i=0; i<arr.length(); i++){
                JSONObject task = arr.getJSONObject(i);
                String taskId = task.getString("taskId");
                System.out.println(taskId);
                
                try {
                    wflow.setActionOnTask(taskId, toAction);
                }
                catch (Exception exc) {
                    System.out.println(exc.toString());
                }
            }       
        }
    }

    
    /** Tasks 
     * 
     *  
     * ACTIONS
     * 1. getTasks(String queueName)
     * 2. setActionOnTask(String taskId, String action) 
     * 
     * 
     * 
     */    
    
    
    
    private int currentTaskIndex = 0;
    private JSONArray tasksArray = null;
    private Workflow workflow = null;
    private String toAction;
    
    
    /**
     * Returns once the threads are started and does not wait for them to finish.
     */
    public void moveAllFromQueueWithThreads(ReltioConnect connRel, Workflow wflow, String queueName, String actionTo, int threadCount) throws Exception {
        
        System.out.println("From Queue:  " + queueName);
        System.out.println("To Queue:  " + actionTo);
        
        JSONObject obj = wflow.getTasks(queueName);
        int size = obj.getInt("size");

        if(size>0) {
           // These fields are set before startThreads because the workers read the workflow and
           // action, and getNextRow reads the array and cursor.
           this.tasksArray = obj.getJSONArray("data");
           this.currentTaskIndex = 0;
           this.workflow = wflow;
           this.toAction = actionTo;
           
           startThreads(threadCount);
        }
    }
    
    
    /**
     * Synchronized so that each index is handed to only one thread. The cursor keeps advancing
     * past the end, so with 3 tasks the calls return indexes 0, 1 and 2, and the fourth and later
     * calls get hasData false.
     */
    protected synchronized WorkfowUtilsTaskWrapper getNextRow() throws JSONException {
        
        WorkfowUtilsTaskWrapper rowData = new WorkfowUtilsTaskWrapper();
        int size = this.tasksArray.length();
        
        rowData.hasData = (this.currentTaskIndex < size);
        
        if(rowData.hasData) {
            rowData.task = this.tasksArray.getJSONObject(this.currentTaskIndex);
        }
        
        this.currentTaskIndex++;
        return rowData;
    }
    

    protected void startThreads(int threadCount) {

        for(int i=0;i<threadCount;i++) {
            
            Thread thread = new Thread("Thread: "+i) {
                @Override
                public void run() {
                    try {
                        moveTaskWorkerThread(workflow, toAction);
                    }
                    catch (Exception exc) {
                        System.out.println("ERROR:  " + exc.toString());
                    }
                }
              };

            thread.start();
        }
    }
    
    
    /**
     * Each thread loops until getNextRow reports no data. With two threads and five tasks, the two
     * threads split the five between them in whatever order they call.
     */
    protected void moveTaskWorkerThread(Workflow wflow, String toAction) throws JSONException {
    
        WorkfowUtilsTaskWrapper taskWrapper = getNextRow();
        
        while(taskWrapper.hasData) {
            String taskId = taskWrapper.task.getString("taskId");
            System.out.println(taskId);
            
            try {
                wflow.setActionOnTask(taskId, toAction);
            }
            catch (Exception exc) {
                System.out.println(exc.toString());
            }

            taskWrapper = getNextRow();
        }    
    }

}
