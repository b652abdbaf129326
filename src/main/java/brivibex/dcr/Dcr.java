package brivibex.dcr;

import brivibex.ReltioConnect;
import brivibex.RequestLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dcr {
    /**
     * Key of the array that holds the comments inside the external info JSON.
     */
    static final String COMMENTS = "comments";  

	private ReltioConnect connRel;
	private String strTenantUrl;
	private String tenantId;
	private String dcrId;
	
	public Dcr(ReltioConnect connRel, String strTenantUrl, String dcrId)
	{
		this.connRel = connRel;
		this.strTenantUrl = strTenantUrl;
		// The tenant id is the text after the last slash, so a URL ending in /api/T1 gives T1.
		// Without a slash the whole string is used, and a trailing slash gives an empty id.
		int lastIndex = strTenantUrl.lastIndexOf("/");
		this.tenantId = strTenantUrl.substring(lastIndex+1);
		this.dcrId = dcrId;	
	}
		
	/**
	 * Reads a single value from the DCR's external info.
	 * 
	 * @param key key to look up
	 * @return the value, or null if there is no external info or no such key
	 * @throws Exception
	 */
	public String extraInfoGetValue(String key) throws Exception
	{
		String extraInfo = getExtraInfo();
		
		String value = null;
		
		if(extraInfo != null)
		{
			JSONObject json = new JSONObject(extraInfo);
			if (json.has(key))
			{
				value = json.getString(key);
			}
		}
		
		return value;
	}
	

	/**
	 * Sets a value in the DCR's external info and stores it.
	 * 
	 * @param key key to set
	 * @param value value to store
	 * @return the updated external info
	 * @throws Exception
	 */
	public JSONObject extraInfoSetValue(String key, String value) throws Exception
	{

		// Reads the whole external info and writes it back with key added or replaced, so the
		// other keys are kept.
		String extraInfo = getExtraInfo();
		
		JSONObject jsonExtraInfo=null;
		
		if(extraInfo != null)
			jsonExtraInfo = new JSONObject(extraInfo);
		else
			jsonExtraInfo = new JSONObject();
		
		jsonExtraInfo.put(key, value);
		
		RequestLog log = new RequestLog();
		StringBuilder sbError = new StringBuilder();
		RestServices.dcrSetExternalInfo(connRel, strTenantUrl, dcrId, jsonExtraInfo.toString(), log, sbError);
		
		// Failures arrive either in sbError or in the request log, so both are checked.
		if(sbError.length() != 0)
			throw new Exception(sbError.toString());
		
		if(!log.getErrors().isEmpty())
			throw new Exception(log.getErrorsString());
		
		return jsonExtraInfo;
		
	}
	
	/**
	 * Fetches the DCR's external info.
	 * 
	 * @return the external info, or null if it is empty
	 * @throws Exception
	 */
	public String getExtraInfo() throws Exception
	{
		RequestLog log = new RequestLog();
		StringBuilder sbError = new StringBuilder();
		String extraInfo = RestServices.dcrGetExternalInfo(connRel, strTenantUrl, dcrId, log, sbError);

		if(sbError.length() != 0)
			throw new Exception(sbError.toString());
		
		if(!log.getErrors().isEmpty())
			throw new Exception(log.getErrorsString());
		
		
		// An empty response is turned into null, so callers only need a null check.
		if(extraInfo.length() == 0)
			extraInfo = null;
		return extraInfo;
	}
	
	
	// Comments	
	/**
	 * Appends a comment to the DCR's external info.
	 * 
	 * @param comment comment text
	 * @throws Exception
	 */
	public void extraInfoAddComment(String comment) throws Exception
	{
		String extraInfo = getExtraInfo();
		
		JSONObject jsonExtraInfo=null;
		
		if(extraInfo != null)
			jsonExtraInfo = new JSONObject(extraInfo);
		else
			jsonExtraInfo = new JSONObject();

		// The new comment is appended after any existing ones. The array is created when the key
		// is absent.
		JSONArray arrComments = new JSONArray();
		
		if (jsonExtraInfo.has(COMMENTS))
			arrComments = jsonExtraInfo.getJSONArray(COMMENTS);
	
		arrComments.put(comment);
	
		jsonExtraInfo.put(COMMENTS, arrComments);
		
		RequestLog log = new RequestLog();
		StringBuilder sbError = new StringBuilder();
		RestServices.dcrSetExternalInfo(connRel, strTenantUrl, dcrId, jsonExtraInfo.toString(), log, sbError);
	}
	
	/**
	 * Reads the comments stored in the DCR's external info.
	 * 
	 * @return the comments, or null if there are none
	 * @throws Exception
	 */
	public JSONArray extraInfoGetComments() throws Exception
	{
		String extraInfo = getExtraInfo();
		
		JSONArray value = null;
		
		if(extraInfo != null)
		{
			JSONObject json = new JSONObject(extraInfo);
			if (json.has(COMMENTS))
			{
				value = json.getJSONArray(COMMENTS);
			}
		}
		
		return value;
	}

	public ReltioConnect getConnRel() {
		return connRel;
	}

	public String getStrTenantUrl() {
		return strTenantUrl;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getDcrId() {
		return dcrId;
	}

}
