/*
 * Collects one worker's output for a batch in four string lists (errors, info, good records and
 * bad records), plus start and end timestamps. The getters return the live lists, not copies, and
 * none of the methods are synchronized.
 */
package brivibex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RequestLog {
	private List<String> m_lstError = new ArrayList<String>();
	private List<String> m_lstInfo = new ArrayList<String>();
	private List<String> m_lstGoodRecords = new ArrayList<String>(); 
	private List<String> m_lstBadRecords = new ArrayList<String>();
	/**
	 * When set, this overrides the operation type passed to MdmConnect.LogBadID.
	 */
	public String OperationType = null;
	public Date m_StartDate = null;
	public Date m_EndDate = null;
	public Date m_EndDate2 = null;
	public void resetStartDate()
	{
  	m_StartDate = null;
	}
	/**
	 * Only the first call after construction or after resetStartDate records a time, so repeated
	 * calls keep the earliest start.
	 */
	public void setStartDate()
	{
  	if (m_StartDate == null)
  		m_StartDate = new Date();
	}
	public Date getStartDate()
	{
		return m_StartDate;
	}
	public void setEndDate()
	{
		m_EndDate = new Date();
	}
	public void setEndDate2()
	{
		m_EndDate2 = new Date();
	}
	public Date getEndDate()
	{
		return m_EndDate;
	}
	public Date getEndDate2()
	{
		return m_EndDate2;
	}	
	public List<String> getErrors()
	{
		return m_lstError;
	}
	/**
	 * Joins the entries with ", "; an empty list gives an empty string.
	 */
	public String getErrorsString()
	{
	  return String.join(", ", m_lstError);		
	}
	public List<String> getInfo()
	{
		return m_lstInfo;
	}
	public String getInfoString()
	{
	  return String.join(", ", m_lstInfo);		
	}	
	public List<String> getGoodRecords()
	{
		return m_lstGoodRecords;
	}
	public String getGoodRecordsString()
	{
	  return String.join(", ", m_lstGoodRecords);		
	}		
	public List<String> getBadRecords()
	{
		return m_lstBadRecords;
	}
	public String getBadRecordsString()
	{
	  return String.join(", ", m_lstBadRecords);		
	}	
	public void logError(String strError)
	{
		m_lstError.add(strError);
	}
	public void logInfo(String strInfo)
	{
		m_lstInfo.add(strInfo);
	}
	public void logGoodRecords(String strGoodRecords)
	{
		m_lstGoodRecords.add(strGoodRecords);
	}
	public void logBadRecords(String strBadRecords)
	{
		m_lstBadRecords.add(strBadRecords);
	}
	/**
	 * Empties only the four lists; the dates and OperationType keep their values.
	 */
	public void Clear()
	{
		m_lstError.clear();
		m_lstInfo.clear();
		m_lstGoodRecords.clear();
		m_lstBadRecords.clear();
	}
}
