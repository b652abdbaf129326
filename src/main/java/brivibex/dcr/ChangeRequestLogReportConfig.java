/*
 * Holds one report column definition read from a JSON object, with an optional regex and, for date
 * columns, a formatter.
 */
package brivibex.dcr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeRequestLogReportConfig
{
    public String HeaderName = null;
    public String Path = null;
    public String Type = null;
    public String Format = null;
    public DateFormat df = null;
    public Pattern matchPattern = null;
    public String stringPattern = null;
    
    /**
     * Each key is optional, and a missing key leaves its field null; an invalid Pattern throws
     * PatternSyntaxException, and an empty one leaves matchPattern null.
     */
    public ChangeRequestLogReportConfig(JSONObject jObjConfig) throws JSONException
    {
    	if (jObjConfig.has("HeaderName")) HeaderName = jObjConfig.getString("HeaderName");
		if (jObjConfig.has("Path")) Path = jObjConfig.getString("Path");	
		if (jObjConfig.has("Type")) Type = jObjConfig.getString("Type");
		if (jObjConfig.has("Format")) Format = jObjConfig.getString("Format");
		if (jObjConfig.has("Pattern")) 
		{
			stringPattern = jObjConfig.getString("Pattern");	
			if (stringPattern != null && !stringPattern.isEmpty()) matchPattern = Pattern.compile(stringPattern);
		}
		// A formatter is built only when Type is exactly Date and Format is present, and it uses
		// the JVM's default time zone.
		if (Format != null && Type != null && Type.equals("Date"))
		{
			// Format dates in the local time zone
			String strTimeZone = Calendar.getInstance().getTimeZone().getID();
			df = new SimpleDateFormat(Format);	
			df.setTimeZone(TimeZone.getTimeZone(strTimeZone));
		}	
    }

}
