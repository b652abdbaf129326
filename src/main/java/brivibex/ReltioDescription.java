/*
 * Read-only value for a description in one country and language. Besides the text it holds an
 * optional short form, a status code, and creation and update dates stored as strings. The three-,
 * four- and five-argument constructors stamp both dates with today's date, while the six-argument
 * form takes the dates as given. Fields are set only in constructors and exposed only through
 * getters.
 */
package brivibex;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReltioDescription {
    /**
     * Pattern for the stamped dates: two-digit month, two-digit day, then a four-digit year,
     * joined by hyphens.
     */
    public static final String DATE_FORMAT_NOW = "MM-dd-yyyy";

    private String m_Country = null;
	private String m_Language = null;
	private String m_StringDescription = null;
	private String m_ShortDescription = null;
	private String m_StringStatus = null;
	private String m_StringCreateDate = null;
	private String m_StringUpdateDate = null;
	public String getCountry()
	{
		return m_Country;
	}
	public String getLanguage()
	{
		return m_Language;
	}
	public String getStringDescription()
	{
		return m_StringDescription;
	}
	public String getShortDescription()
	{
		return m_ShortDescription;		
	}
	public String getStringStatus()
	{
		return m_StringStatus;	
	}
	public String getStringCreateDate()
	{
		return m_StringCreateDate;	
	}
	public String getStringUpdateDate()
	{
		return m_StringUpdateDate;	
	}		
 	/**
 	 * Copies every field, including the stored date strings, so the copy keeps the source's dates
 	 * rather than today's.
 	 */
 	public ReltioDescription(ReltioDescription obj)
 	{
		m_Country = obj.m_Country;
		m_Language = obj.m_Language;
		m_StringDescription = obj.m_StringDescription;
		m_ShortDescription = obj.m_ShortDescription;
		m_StringStatus = obj.m_StringStatus;
		m_StringCreateDate = obj.m_StringCreateDate;
		m_StringUpdateDate = obj.m_StringUpdateDate;
 	}
    public ReltioDescription (String Country, String Language, String StringDescription)
   {
    	m_Country = Country;
    	m_Language = Language;
    	m_StringDescription = StringDescription;
    	// Status defaults to "ACTV" in this constructor and the four-argument one; the short
    	// description stays null here.
    	m_StringStatus = "ACTV";
    	// Formatted once and used for both fields, so these constructors give equal creation and
    	// update dates.
    	String dateNow = (new SimpleDateFormat(DATE_FORMAT_NOW)).format(new Date());
      m_StringCreateDate = dateNow;
    	m_StringUpdateDate = dateNow;
    }
   public ReltioDescription (String Country, String Language, String StringDescription, String ShortDescription)
   {
    	m_Country = Country;
    	m_Language = Language;
    	m_StringDescription = StringDescription;
    	m_ShortDescription = ShortDescription;
    	m_StringStatus = "ACTV";
    	String dateNow = (new SimpleDateFormat(DATE_FORMAT_NOW)).format(new Date());
        m_StringCreateDate = dateNow;
    	m_StringUpdateDate = dateNow;
    }
    public ReltioDescription (String Country, String Language, String StringDescription, String ShortDescription, String StringStatus)
    {
        	m_Country = Country;
        	m_Language = Language;
        	m_StringDescription = StringDescription;
        	m_ShortDescription = ShortDescription;
        	// In this form the caller supplies the status.
        	m_StringStatus = StringStatus;
        	String dateNow = (new SimpleDateFormat(DATE_FORMAT_NOW)).format(new Date());
        	m_StringCreateDate = dateNow;
        	m_StringUpdateDate = dateNow;
    }
    public ReltioDescription (String Country, String Language, String StringDescription, 
    		String StringStatus, String StringCreateDate, String StringUpdateDate)
    {
            	m_Country = Country;
            	m_Language = Language;
            	m_StringDescription = StringDescription;
            	m_StringStatus = StringStatus;
            	String dateNow = (new SimpleDateFormat(DATE_FORMAT_NOW)).format(new Date());
            	// The dates are stored as given, without checking them against DATE_FORMAT_NOW;
            	// the short description stays null.
            	m_StringCreateDate = StringCreateDate;
            	m_StringUpdateDate = StringUpdateDate;
    }
}
