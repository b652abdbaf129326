/*
 * Spreads batches of record IDs over a fixed pool of worker threads and reports their results. The
 * constructor starts every worker. Process then polls the pool every 100 ms until it finds an idle
 * worker and hands it the batch. On the same scans it passes finished workers to LogThread, which
 * adds their logs to running totals and clears them. The manager and the workers coordinate only
 * through each worker's volatile Status field, and waitForFinih is meant to follow the last
 * Process call to collect leftover results and stop the workers.
 */
package brivibex;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManageThread {
	List<ProcessThread> m_arrThreadProcess = null;
	/**
	 * Running totals across all batches, updated only in LogThread; m_TotalRecProcc adds whole
	 * batch sizes, so it counts good and failed records together.
	 */
	int m_TotalRecProcc = 0;
	int m_TotalRecFailed = 0;
	int m_TotalRecGood = 0;
	Date m_nStartTime = new Date();
	Date m_nLastLog = new Date();
	/**
	 * Minimum number of seconds between two throughput summaries.
	 */
	int m_nIntervalSecPrintThroughput = 60;
	public ManageThread(int nThreadCnt, String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strProxyServer, int nProxyPort)
	{
		m_arrThreadProcess = new ArrayList<ProcessThread>();
		for (int t=0; t<nThreadCnt; t++)
		{
	    // Each worker gets its own connection object, so the threads do not share a connection.
	    ReltioConnect connRelThread = new ReltioConnect(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl, strProxyServer, nProxyPort);
			ProcessThread pt = new ProcessThread("Thread " + t, connRelThread);
			// Started before being added to the pool; the worker sits at Status 0 and polls until
			// it is assigned a batch.
			pt.start();
			m_arrThreadProcess.add(pt);
		}
	}
	private void LogThread(ProcessThread pt)
	{
		m_TotalRecProcc += pt.m_nBatchCnt;
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
		Date dateNow = new Date();
		// Any thread-level error counts the whole batch as failed: a batch of 500 with one error
		// adds 500 to failed and nothing to good.
		if (pt.Log.getErrors().size() > 0)
		{
			m_TotalRecFailed += pt.m_nBatchCnt;
		  System.err.println(dateFormat.format(dateNow) + " - " + pt.Log.getErrorsString());
		} else
		{
			m_TotalRecFailed += pt.Log.getBadRecords().size();
			m_TotalRecGood += pt.Log.getGoodRecords().size();
			
			long nElapsedSec = (pt.dtEndTime.getTime() - pt.dtStartTime.getTime()) / 1000;
		  System.out.println(dateFormat.format(dateNow) + " - " + pt.getName() +" - Response received (" + nElapsedSec +
		  		" sec), Good: " + pt.Log.getGoodRecords().size() + ", Bad: " + pt.Log.getBadRecords().size());
		}		

	  long secSinceLastLog = (dateNow.getTime() - m_nLastLog.getTime()) / 1000;
	  // Throughput is records per second since construction: 1200 records after 120 s prints
	  // "10.00", with elapsed time "2.00min".
	  if (secSinceLastLog >= m_nIntervalSecPrintThroughput)
	  {
		  long m_TotalTimeProcc = (dateNow.getTime() - m_nStartTime.getTime()) / 1000;
		  DecimalFormat decimalFormat = new DecimalFormat("0.00");
		  System.out.println("*** Throughput: " + decimalFormat.format((double) m_TotalRecProcc / m_TotalTimeProcc) + " ***");
		  System.out.println("    Elapsed Time: " + decimalFormat.format(m_TotalTimeProcc / 60.0) + "min");		  
		  System.out.println("    Total Recs: " + m_TotalRecProcc + ", Good: " + m_TotalRecGood + ", Bad: " + m_TotalRecFailed);
	  	m_nLastLog = dateNow;
	  }
	  // Clearing here lets the worker's next batch start with empty lists, so it has to happen
	  // before Status goes back to 0.
	  pt.Log.Clear();
	}
	public void Process(String TenantUrl, String DataLoadPostObjectType, String DataLoadMaxObjectsToUpdate, String strJsonRequestBody, int nBatchCnt, List<String> lstPendingID)
	{
		boolean bFound = false;
		while (!bFound)
		{
			for (int i=0; i<m_arrThreadProcess.size(); i++)
			{
				ProcessThread pt = m_arrThreadProcess.get(i);
				if (pt.Status == 0 && !bFound)
				{
					// Status 3 holds the worker while its fields are filled; setting 1 afterwards
					// through the volatile field makes those writes visible to the worker before
					// it starts.
					pt.Status = 3;
					DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
					Date date = new Date();
					System.out.println(dateFormat.format(date) + " - " + pt.getName() +" - Starting");
					pt.setTransaction("R", TenantUrl, DataLoadPostObjectType, DataLoadMaxObjectsToUpdate, lstPendingID, strJsonRequestBody, nBatchCnt);
					pt.Status = 1;
					bFound = true;
				} else if (pt.Status == 2)
				{
					LogThread(pt);
					pt.Status = 0;
				}
			}
			if (!bFound)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					System.out.println("Error while waiting ... " + ex.toString());
				}
			}
		}
	}
	public void waitForFinih()
	{
		boolean bDone = false;
		while (!bDone)
		{
			bDone = true;
			for (int i=0; i<m_arrThreadProcess.size(); i++)
			{
				ProcessThread pt = m_arrThreadProcess.get(i);
				// Idle and finished workers are told to stop; only running ones (Status 1) keep
				// the loop waiting.
				if (pt.Status == 0)
				{
					pt.Status = -1;
				} else if (pt.Status == 2)
				{
					LogThread(pt);
					pt.Status = -1;
				} else if (pt.Status == 1)
				{
					bDone = false;
				}
			}
			if (!bDone)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					System.out.println("Error while waiting ... " + ex.toString());
				}
			}
		}
	}
}
