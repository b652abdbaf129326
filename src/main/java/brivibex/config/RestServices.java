/*
 * Wraps REST calls made through ReltioConnect.SendRequest: each method appends a path to the
 * tenant URL, sends the request and returns the response text, while SendRequest reports error
 * text through a StringBuilder.
 */
package brivibex.config;

import brivibex.ReltioConnect;

import org.json.JSONException;

/**
 * Class to hold some of the helper code to call RestServices in  simple way
 *
 */
public class RestServices
{	
	/**
	 * Sends a GET to tenantUrl/entityId and returns the output even when error text was added, so
	 * the caller must check its own sbError afterwards.
	 */
	public static String getEntity(ReltioConnect connRel, String tenantUrl, String entityId, 
			StringBuilder sbError) throws JSONException, Exception  
	{
		String strRequestUrl = tenantUrl + "/"+ entityId;	
		// Call Get Response
		String output = connRel.SendRequest(strRequestUrl, "GET", "", sbError);
		if (sbError.length() > 0)
		{
			String errorMessage = "getEntity error: " + sbError.toString();
		}		
		return output;
	}
	
	/**
	 * POSTs body to tenantUrl/entityId/_update, logs the URL, request and response, then throws
	 * with the collected error text if SendRequest reported any.
	 */
	public static String postCumulativeUpdate(ReltioConnect connRel, String tenantUrl, String entityId, String body) throws JSONException, Exception 
	{
		String strRequestUrl = tenantUrl + "/"+ entityId + "/_update";		
		
		StringBuilder sbError = new StringBuilder();
		Logger.info("URL:  " + strRequestUrl);
		Logger.info("Reqeust:");
		Logger.info(body);
		
		// Post the cumulative update for the entity
		String output = "";
		output = connRel.SendRequest(strRequestUrl, "POST", body, sbError);
				
		Logger.info("Response:");
		Logger.info(output);
		if (sbError.length() > 0)
		{
			String errorMessage = "Cumulative Update Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		
		return output;
	}
	
	/**
	 * POSTs body to tenantUrl/entities; the response is logged before the error check, so it is
	 * recorded even when an exception follows.
	 */
	public static String postCreateEntity(ReltioConnect connRel, String tenantUrl, String body) throws JSONException, Exception 
	{
		String strRequestUrl = tenantUrl + "/entities";	
		
		StringBuilder sbError = new StringBuilder();
		Logger.info("");
		Logger.info("Reqeust:");
		Logger.info("URL:  " + strRequestUrl);
		Logger.info(body);
		
		// Call Create Entity Post
		String output = "";
		output = connRel.SendRequest(strRequestUrl, "POST", body, sbError);
		
		// If error, then throw an exception
		Logger.info("Response:");
		Logger.info(output);
		if (sbError.length() > 0)
		{
			String errorMessage = "Create Entity Error: " + sbError.toString();
			Logger.error(errorMessage);
			throw new Exception(errorMessage);
		}
		return output;
	}	
}
