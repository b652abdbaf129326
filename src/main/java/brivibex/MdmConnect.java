/*
 * Shared base for connection classes. It holds the connect and read timeouts and a flag for
 * elapsed-time logging. It reads an input stream into one string and writes per-record result
 * lines into a RequestLog. All LogBadID overloads end in the five-argument form, which picks the
 * good or bad list by Status.
 */
package brivibex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MdmConnect {
	private int m_nConnTimeout = 5 * 60 * 1000;			// timeout in milliseconds (5 minutes)
	private int m_nConnReadTimeout = 5 * 60 * 1000;		// timeout in milliseconds (5 minutes)
	private boolean m_logElapsedTime = false;
	/**
	 * Static, so every instance shares it; a new SimpleDateFormat is built from it on each call.
	 */
	private static String m_sLogDateFormat = "yyyy/MM/dd HH:mm:ss";
	public static String getLogDateFormat()
	{
		return m_sLogDateFormat;
	}
	public void setConnectionTimeout(int nConnTimeout)
	{
		m_nConnTimeout = nConnTimeout;
	}
	public void setConnReadTimeout(int nConnReadTimeout)
	{
		m_nConnReadTimeout = nConnReadTimeout;
	}
	public int getConnectionTimeout()
	{
		return m_nConnTimeout;
	}
	public int getConnReadTimeout()
	{
		return m_nConnReadTimeout;
	}
	public void setLogElapsedTime(boolean bLogElapsedTime)
	{
		m_logElapsedTime = bLogElapsedTime;
	}
	public boolean getLogElapsedTime()
	{
		return m_logElapsedTime;
	}
	protected void LogBadID(RequestLog log, String ID,String OperationType)
	{
		// Status 0 with no error text, so this overload records a good line despite its name.
		LogBadID(log, ID, OperationType, "", 0);
	}							

	protected void LogBadID(RequestLog log, String ID,String OperationType, String Error)
	{
		// Status 1, so the ID goes to the bad list along with the given error text.
		LogBadID(log, ID, OperationType, Error, 1);
	}						
		
	protected void LogBadID(RequestLog log, String ID,String OperationType, String Error, int Status)
	{
		DateFormat dateFormat = new SimpleDateFormat(MdmConnect.getLogDateFormat()); 
		Date date = new Date();
		String strOperationTypeLocal = null;
		long lElapsedTime = 0;
		long lElapsedTime2 = 0;
	  		
		// An operation type already set on the log takes precedence over the argument.
		if (log.OperationType != null)
			strOperationTypeLocal = log.OperationType;
		else
			strOperationTypeLocal = OperationType;
  		
  	if (m_logElapsedTime)
  	{
  		if (log.getStartDate() != null && log.getEndDate() != null)
  			lElapsedTime = log.getEndDate().getTime() - log.getStartDate().getTime();
  		if (log.getStartDate() != null && log.getEndDate2() != null)
  			lElapsedTime2 = log.getEndDate2().getTime() - log.getStartDate().getTime();
  	}
  	
  	// Elapsed time appears only when the flag is on, both dates exist and the difference is
  	// positive; the Error text follows it with no separator, e.g. "...|42|UPDATE|Elapsed time:
  	// 250msTimeout".
  	if (lElapsedTime > 0)
  	{
  		String strElapsedTime = "Elapsed time: " + lElapsedTime + "ms";
  		if (lElapsedTime2 > 0)
  			strElapsedTime += "|Elapsed time2: " + lElapsedTime2 + "ms";
  			
			// Status 0 means good; any other value goes to the bad list.
			if (Status == 0)
				log.logGoodRecords(dateFormat.format(date) + "|" + ID + "|" + strOperationTypeLocal + "|" + strElapsedTime + Error);
			else
				log.logBadRecords(dateFormat.format(date) + "|" + ID + "|" + strOperationTypeLocal + "|" + strElapsedTime + Error);
  	} else
  	{
			if (Status == 0)
				log.logGoodRecords(dateFormat.format(date) + "|" + ID + "|" + strOperationTypeLocal + "|" + Error);
			else
				log.logBadRecords(dateFormat.format(date) + "|" + ID + "|" + strOperationTypeLocal + "|" + Error);
  	}
	}
	
	public String readStream(InputStream stream)
	{
		StringBuilder bufferStream = new StringBuilder();
		try
		{
			// A null stream yields an empty string.
			if (stream != null) // Only if there is anything to read
			{
				// No charset is passed, so bytes are decoded with the platform default.
				BufferedReader readerBuffer = new BufferedReader(new InputStreamReader(stream));
				try
				{
				if (readerBuffer != null)
				{
					String strStreamLine="";
					
					while ((strStreamLine = readerBuffer.readLine()) != null)
					{
						// Lines are joined without separators, so line breaks in the input are
						// dropped.
						bufferStream.append(strStreamLine);
					}			
				}
				} finally
				{
				readerBuffer.close();
				}
			}
		} catch (Exception e) {
			// On failure the message is appended after whatever was already read, so callers get
			// partial content plus the error text instead of an exception.
			bufferStream.append("Error reading InputStream. " + e.toString());
		} 
		return bufferStream.toString();
	}	
}
