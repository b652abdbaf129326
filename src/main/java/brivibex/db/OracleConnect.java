/*
 * Connects to an Oracle database through the thin JDBC driver and runs queries on workflow run
 * tables, printing rows and errors to standard output instead of throwing. The constructor opens
 * one shared connection that PrepareQuery and both TestQuery methods reuse. If that connection
 * fails, it stays null, and those methods then return null or print nothing. TestConnect instead
 * opens and closes its own connection from the stored settings.
 */
package brivibex.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OracleConnect
{
	String m_dbUser = "DB_USER"; //TODO Set your DB Username
	String m_dbPasword = "DB_PASSWORD"; //TODO Set Your DB Password
	String m_dbHost = "db-host.example"; //TODO - Set your DB Host/computer name
	Integer m_dbPort = 1521; //TODO - Set your DB Port
	String m_dbServiceName = "MDMDB"; //TODO - Set your DB service name
	/**
	 * Stays null when the constructor's connection attempt fails, which makes the query methods do
	 * nothing.
	 */
	Connection m_dbConnection = null;
	Boolean m_bDebug = false;
	
	public OracleConnect(String DbUser, String DbPassword, String DbHost, Integer DbPort, String DbServName)
	{
		m_dbUser = DbUser;
		m_dbPasword = DbPassword;
		m_dbHost = DbHost;
		m_dbPort = DbPort;
		m_dbServiceName = DbServName;
		
		// Builds a URL of the form jdbc:oracle:thin:@//host:port/service; for example,
		// db-host.example, 1521 and MDMDB give jdbc:oracle:thin:@//db-host.example:1521/MDMDB.
		String strDbUrl = String.format("jdbc:oracle:thin:@//%s:%s/%s", m_dbHost , m_dbPort.toString(), m_dbServiceName);				
		// A SQLException here is printed and swallowed, so a failed login does not abort
		// construction, and callers should check getM_dbConnection for null.
		try {m_dbConnection = DriverManager.getConnection(strDbUrl, m_dbUser, m_dbPasword);} 
		catch (SQLException excSQL) { System.out.println("Error Connecting to Oracle: " + excSQL.toString());}
	}
	
	public Connection getM_dbConnection() {return m_dbConnection;}
	
	/**
	 * Returns the ResultSet of strQuery, or null when there is no connection or the query fails;
	 * the statement stays open because closing it would close the returned ResultSet, so the
	 * caller owns both.
	 */
	public ResultSet PrepareQuery(String strQuery)
	{
		ResultSet rs = null;
		if (m_dbConnection != null)
		{
			try
			{
				if (m_bDebug) System.out.println("Connected");							
				PreparedStatement preparedStatement = m_dbConnection.prepareStatement(strQuery);				
				rs = preparedStatement.executeQuery();				
				if (m_bDebug) System.out.println("Done");
			}
			catch (SQLException excSQL) { System.out.println("Error Connecting to Oracle: " + excSQL.toString());}			
		}
		return rs;
	}

	/**
	 * Prints every task run row for one workflow run id in start-time order; nWorkflowRunID must
	 * be non-null, since its toString is spliced into the IN clause.
	 */
	public void TestQuery(Integer nWorkflowRunID)
	{
		if (m_dbConnection != null)
		{
			try
			{
				if (m_bDebug) System.out.println("Connected");
				// decode maps status 1 to Succeeded, 0 to Failed and any other value, null
				// included, to Running; the times come back as text in DD-MON-YYYY HH24:MI:SS
				// form.
				String strQuery = "select task_id, worklet_run_id, decode(RUN_STATUS_CODE,1,'Succeeded', 0, 'Failed', 'Running') RUN_STATUS_CODE, instance_name, task_name, \n" +
									"task_type_name || '(' || task_type || ')' task_type_name,\n" +
									"to_char(start_time,'DD-MON-YYYY HH24:MI:SS') start_time, \n" +
									"to_char(end_time,'DD-MON-YYYY HH24:MI:SS') end_time \n" +
									"from rep_task_inst_run \n" +
									"where workflow_run_id in (\n" +
										nWorkflowRunID.toString() + "\t)\n" +						
									"order by start_time";
				
				if (m_bDebug) System.out.println(strQuery);
				
				// Try-with-resources closes the statement and result set even if reading a row
				// fails; columns are read by their SQL aliases, so renaming one means changing the
				// matching getString.
				try (PreparedStatement preparedStatement = m_dbConnection.prepareStatement(strQuery);
					ResultSet rs = preparedStatement.executeQuery())
				{
					while (rs.next())
					{
						String strTaskID = rs.getString("TASK_ID");
						String strWorkletRunId = rs.getString("WORKLET_RUN_ID");
						String strRunStatusCd = rs.getString("RUN_STATUS_CODE");
						String strInstanceName = rs.getString("INSTANCE_NAME");
						String strTaskName = rs.getString("TASK_NAME");
						String strStartTime = rs.getString("START_TIME");
						String strEndTime = rs.getString("END_TIME");
				
						System.out.println(String.format("Task ID: %s, Worklet Run Id: %s, Run Status Cd: %s, Instance Name: %s, Task Name: %s:, Start Time: %s, End Time: %s", 
						strTaskID, strWorkletRunId, strRunStatusCd, strInstanceName, strTaskName, strStartTime, strEndTime));
					}
				}
				System.out.println("Done");
			}
			catch (SQLException excSQL) { System.out.println("Error Connecting to Oracle: " + excSQL.toString());}
		}
	}
	
	/**
	 * Prints the same report as TestQuery(Integer), but the SQL itself picks the highest
	 * workflow_run_id for the named workflow and subject, and any other status shows as Unknown.
	 */
	public void TestQuery()
	{
		if (m_dbConnection != null)
		{
			try
			{
				System.out.println("Connected");				
				String strQuery = "select task_id, worklet_run_id, decode(RUN_STATUS_CODE,1,'Succeeded', 0, 'Failed', 'Unknown') RUN_STATUS_CODE, instance_name, task_name, \n" +
									"task_type_name || '(' || task_type || ')' task_type_name,\n" +
									"to_char(start_time,'DD-MON-YYYY HH24:MI:SS') start_time, \n" +
									"to_char(end_time,'DD-MON-YYYY HH24:MI:SS') end_time \n" +
									"from rep_task_inst_run \n" +
									"where workflow_run_id in (\n" +
										"\tselect max(workflow_run_id)    from rep_wflow_run    where workflow_name = 'wf_MDM_VR_OK_Dataload' \n" +
										"\tand subject_id in (select subj_id from opb_subject where subj_name = 'devuser')\n" +
										"\t)\n" +
									"order by start_time";
				
				try (PreparedStatement preparedStatement = m_dbConnection.prepareStatement(strQuery);
					ResultSet rs = preparedStatement.executeQuery())
				{
					while (rs.next())
					{
						String strTaskID = rs.getString("TASK_ID");
						String strWorkletRunId = rs.getString("WORKLET_RUN_ID");
						String strRunStatusCd = rs.getString("RUN_STATUS_CODE");
						String strInstanceName = rs.getString("INSTANCE_NAME");
						String strTaskName = rs.getString("TASK_NAME");
						String strStartTime = rs.getString("START_TIME");
						String strEndTime = rs.getString("END_TIME");
				
						System.out.println(String.format("Task ID: %s, Worklet Run Id: %s, Run Status Cd: %s, Instance Name: %s, Task Name: %s:, Start Time: %s, End Time: %s", 
						strTaskID, strWorkletRunId, strRunStatusCd, strInstanceName, strTaskName, strStartTime, strEndTime));
					}
				}
				System.out.println("Done");
			}
			catch (SQLException excSQL) { System.out.println("Error Connecting to Oracle: " + excSQL.toString());}
		}
	}

	
	/**
	 * Opens a separate connection from the stored fields, prints the latest run id for the named
	 * workflow and subject, and closes that connection on exit without touching m_dbConnection.
	 */
	public void TestConnect()
	{
		  String strDbUrl = String.format("jdbc:oracle:thin:@//%s:%s/%s", m_dbHost , m_dbPort.toString(), m_dbServiceName);		  
		 
		  try (Connection dbConnection = DriverManager.getConnection(strDbUrl, m_dbUser, m_dbPasword))
		  {
			  if (dbConnection != null)
			  {
				  System.out.println("Connected");
				  String strQuery = "select max(workflow_run_id) WORKFLOWRUNID from rep_wflow_run where workflow_name = 'wf_MDM_VR_OK_Dataload' \n" +
							  		"\tand subject_id in (select subj_id from opb_subject where subj_name = 'devuser')";
				  
				  PreparedStatement preparedStatement = dbConnection.prepareStatement(strQuery);				
				  ResultSet rs = preparedStatement.executeQuery();
				  // Because of max(), the query yields one row, and its value is null when no run
				  // matches.
				  while (rs.next())
				  {
					String workPlaceRunID = rs.getString("WORKFLOWRUNID");
					System.out.println("workPlaceRunID : " + workPlaceRunID);						  
				  }
				  System.out.println("Done"); 
			  }			  
		  }
		  catch (SQLException excSQL) { System.out.println("Error Connecting to Oracle: " + excSQL.toString());}

	}
}
