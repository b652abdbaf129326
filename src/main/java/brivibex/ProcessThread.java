/*
 * Runs one batch at a time on a background thread and reports through its public Log, Status and
 * timing fields. ManageThread fills in the batch with setTransaction and sets Status to 1. run
 * then calls the connection's ProcessTransaction, stamps the start and end times, and sets Status
 * to 2 for the manager to collect. Status -1 ends the loop.
 */
package brivibex;

import java.util.Date;
import java.util.List;

public class ProcessThread extends Thread {
	private Thread t;
	private String threadName;
   private String m_strReltioUser;
   private String m_strReltioPassword;
   private String m_strReltioBasicAuth;
   private String m_strReltioAuthUrl;
	
	private ReltioConnect m_connRel = null;
	private String m_strTransType					;
	public RequestLog Log = new RequestLog();

	private String m_strTenantUrl;
	private String m_strDataLoadPostObjectType;
	private String m_strDataLoadMaxObjectsToUpdate;
	private List<String> m_lstPendingID;
	private String m_strJsonRequestBody;
	public int m_nBatchCnt = 0;
	/**
	 * Both threads write this field; it is volatile so each side sees the other's changes.
	 */
	public volatile int Status = 0;		//-1: Stop, 0: Idle, 1: Ready to Start 2: Run Complete, 3: Being assigned
	public Date dtStartTime = new Date();;
	public Date dtEndTime = new Date();;
	
  ProcessThread( String name, ReltioConnect connRel) {
     threadName = name;
     m_connRel = connRel;
  }
  
  public void setTransaction(String TransType					,
														 String TenantUrl						,
														 String DataLoadPostObjectType,
														 String DataLoadMaxObjectsToUpdate,
												     List<String> lstPendingID						,
												     String strJsonRequestBody		,
												     int nBatchCnt
												     )
  {
  	m_strTransType = TransType;
  	m_strTenantUrl = TenantUrl;
  	m_strDataLoadPostObjectType = DataLoadPostObjectType;
  	m_strDataLoadMaxObjectsToUpdate = DataLoadMaxObjectsToUpdate;
  	m_lstPendingID = lstPendingID;
  	m_strJsonRequestBody = strJsonRequestBody;
  	m_nBatchCnt = nBatchCnt;
  }
  
  @Override
  public void run() {
  	Log.logInfo("Running " +  threadName );
     try {
    	 // Polls every 100 ms until stopped; only Status 1 triggers work, while 0, 2 and 3 just
    	 // wait.
    	 while (Status != -1)
    	 {
    		 if (Status == 1)
    		 {
 		        dtStartTime = new Date();
    			 
    			 try {
    				 m_connRel.ProcessTransaction(Log, m_strTenantUrl, m_strDataLoadPostObjectType, m_strDataLoadMaxObjectsToUpdate, m_lstPendingID, m_strJsonRequestBody, m_nBatchCnt);
    			 } catch (Exception e) {
    				 Log.logError("Thread " +  threadName + e.toString());
    			 }

 		        dtEndTime = new Date();
    			 Status = 2;
    		 } else
    		 {
    			 Thread.sleep(100);
    		 }
    	 }
     } catch (Exception e) {
			// Reached when sleep is interrupted; Status 2 lets the manager collect the error even
			// though this thread has ended.
			Log.logError("Thread " +  threadName + e.toString());
			Status = 2;
     }
  	Log.logInfo("Thread " +  threadName + " exiting.");
  }
  
  @Override
  public void start() {
  	Log.logInfo("Starting " +  threadName );
     if (t == null) {
        // Wraps this object in a new Thread so that run executes there; the null check stops a
        // repeated start from launching a second thread.
        t = new Thread (this, threadName);
        t.start ();
     }
  }
  
}
