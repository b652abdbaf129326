package brivibex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

import brivibex.config.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends JSON requests with a bearer token and retries per status code, with a separate token for
 * RDM requests.
 */
public class ReltioConnect extends MdmConnect
{
    /**
     * Guards the static tokens, which every instance in the process shares.
     */
    static final Object LOCK_AUTH = new Object();
	static String m_authToken = "";
	static String m_authRefreshToken = "";
    static String m_authTokenRDM = "";

	private String m_strReltioUser = null;
	private String m_strReltioPassword = null;
	private String m_strReltioBasicAuth = null;
	private String m_strReltioAuthUrl = null;
	private String m_strProxyHost = null;
    private int m_nProxyPort = 0;

	private RequestLog log = new RequestLog();
    
    /**
     * A counter reaching its cap ends the retry loop, and the sleep is skipped on that step. A cap
     * of 1 means a single 500 or timeout in SendRequest ends the loop without waiting.
     */
    private int NBR_MAX_RETRY_ERROR_503 = 20;
    private int NBR_MAX_RETRY_ERROR_502 = 10;
    private int NBR_MAX_RETRY_ERROR_504 = 5;
    private int NBR_MAX_RETRY_ERROR_401 = 4;
    private int NBR_MAX_RETRY_ERROR_500 = 1; 
    private int NBR_MAX_RDM_RETRY_ERROR_500 = 10;
    private int NBR_MAX_RETRY_ERROR_TIMEOUT = 1; 
    
    /**
     * Refreshes only when the caller's failed token is still the current one or no token is held.
     * Callers that all got a 401 on the same token therefore cause one token request, and the
     * others receive the token already fetched. Returns "" on any failure.
     */
    public String getAuthTokenNoRevoke(StringBuilder sbError, String strAuthToken) {
    	synchronized (LOCK_AUTH) {
	        StringBuilder sbErrorAuth = new StringBuilder();
	        // Only request a new token if requested old access token is the current used token
	        if(m_authToken.equals(strAuthToken) || m_authToken.equals(""))
	        {
	
	            String strAuthUrl = m_strReltioAuthUrl ;
	            String strAuthUserNm =  m_strReltioUser;
	            String strAuthPassword = m_strReltioPassword;
	            String basicAuth = m_strReltioBasicAuth;
	
	            URL urlAuth = null;
	            String strAccessToken = "";
	            String strAuthResponse = "";
	            try
	            {
	            	// An empty refresh token selects the password grant. Otherwise the stored
	            	// refresh token is exchanged.
	            	if(m_authRefreshToken.equals("")  && m_authRefreshToken.equals(""))  { 
	            	  urlAuth = new URL(strAuthUrl+"token?username="+strAuthUserNm+"&password="+strAuthPassword+"&grant_type=password");
	            	} else {
	            	  urlAuth = new URL(strAuthUrl+"token?grant_type=refresh_token&refresh_token=" + m_authRefreshToken);
	            	}
	            	
	            	// The query string carries credentials, so only the endpoint is printed
	            	System.out.println("urlAuth: " + strAuthUrl + "token");
	                HttpURLConnection connAuth = null;
	                
	                Proxy objProxy = null;
	                if(m_strProxyHost != null)
	                {
	                    objProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_strProxyHost, m_nProxyPort));
	                    connAuth = (HttpURLConnection) urlAuth.openConnection(objProxy);
	                }
	                else
	                    connAuth = (HttpURLConnection) urlAuth.openConnection();
	
	                connAuth.setRequestMethod("POST");
	                
	                connAuth.setConnectTimeout(getConnectionTimeout());
	                connAuth.setReadTimeout(getConnReadTimeout());
	
	
	                connAuth.setRequestProperty("Authorization", basicAuth);
	
	
	                StringBuilder response = new StringBuilder();
	                int responseCode = connAuth.getResponseCode();
	                // A 201 or 202 with an empty error stream is not treated as an error here.
	                if (200 != responseCode) {
	                    String strErrorStream = readStream(connAuth.getErrorStream());
	                    if(!strErrorStream.equals("") || ((responseCode != 202) && (responseCode != 201)))
	                    {
	                        sbErrorAuth.append(" Error '"+responseCode+"' connection not established. "+strErrorStream);
	                    }
	                }
	                // For codes of 400 and above getInputStream throws, and the outer catch
	                // records it.
	                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connAuth.getInputStream()))) {
	                    while( (strAuthResponse = reader.readLine()) != null) {
	                        response.append( strAuthResponse );
	                    }
	                    strAuthResponse = response.toString();
	                    System.out.println("strAuthResponse length: " + strAuthResponse.length());
	                    try{
	                        JSONObject jsonObjAuth = new JSONObject(strAuthResponse);
	                        // isNull is true both for a missing key and for a JSON null.
	                        if(!jsonObjAuth.isNull ("error"))
	                        {
	                            sbErrorAuth.append("Error reading authentication response: "+jsonObjAuth.getString("error"));
	                        }
	                        else
	                        {
	                        	if(!jsonObjAuth.isNull ("access_token")) {
	                                strAccessToken = jsonObjAuth.getString("access_token");
	                            } else {
	                                sbErrorAuth.append("Error extracting Access Token: "+strAuthResponse);
	                            }
	                        	if(!jsonObjAuth.isNull ("refresh_token")) {
	                        		m_authRefreshToken = jsonObjAuth.getString("refresh_token");
	                            } else {
	                                sbErrorAuth.append("Error extracting Refresh Token: "+strAuthResponse);
	                            }
	                        }
	
	                    }
	                    catch(Exception e)
	                    {
	                      sbErrorAuth.append("Error reading Authentication Response: "+e.toString());
	                    }
	                }
	            }
	            catch(Exception e)
	            {
	              sbErrorAuth.append("Error Authentication "+ e.toString());
	            }
	            // Any error clears both tokens, so the next call falls back to the password grant.
	            if(sbErrorAuth.length() > 0)
	            {
	            	m_authRefreshToken = "";
	            	strAccessToken = "";
	                sbError.append(sbErrorAuth.toString());
	            }
	            // Stored even when empty, so after a failure no current token is held and the next
	            // send requests one.
	            m_authToken = strAccessToken;
	            System.out.println(" --------------------------- Auth Token: "+(m_authToken.equals("") ? "" : "****")+" ---------------------------");
	            System.out.println(" --------------------------- Refresh Token: "+(m_authRefreshToken.equals("") ? "" : "****")+" ---------------------------");
	            System.out.println("Error: "+sbErrorAuth.toString());
	            return strAccessToken;
	        }
	        else{
	            return m_authToken;
	        }
    	}
    }
    
    /**
     * Same steps as PrepareConnection, but it authorizes with the RDM token.
     */
    private HttpURLConnection PrepareConnectionRDM(URL url, String strRequestHttpType, String strJsonBody) throws IOException {
    	HttpURLConnection conn = null;
        
        Proxy objProxy = null;
        if(m_strProxyHost != null)
        {
            objProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_strProxyHost, m_nProxyPort));
            conn = (HttpURLConnection) url.openConnection(objProxy);
        }
        else
            conn = (HttpURLConnection) url.openConnection();


        conn.setConnectTimeout(getConnectionTimeout());
        conn.setReadTimeout(getConnReadTimeout());

        String tokenAuth =  "Bearer " + m_authTokenRDM;

        conn.setRequestMethod(strRequestHttpType);

        conn.setRequestProperty( "Content-Type", "application/json" );

        conn.setRequestProperty("Authorization", tokenAuth);
        conn.setDoInput(true);

        // Any method other than GET or DELETE writes strJsonBody, so a body must be supplied for
        // those. Opening the output stream connects, so the method and headers must be set before
        // this step.
        if(strRequestHttpType == null || !(strRequestHttpType.equals("GET") || strRequestHttpType.equals("DELETE"))) 
        {
           conn.setDoOutput(true);
           try (OutputStreamWriter writerPut = new OutputStreamWriter(conn.getOutputStream())) {
                writerPut.write(strJsonBody);
                writerPut.flush();
            }
        }
        else
        {
          conn.setDoOutput(false);
        } 
        return conn;
    }

    
    /**
     * Goes through the proxy when a host is set. It returns with the body already sent, so the
     * caller only reads the response.
     */
    private HttpURLConnection PrepareConnection(URL url, String strRequestHttpType, String strJsonBody) throws IOException
	{
       	HttpURLConnection conn = null;
        
        Proxy objProxy = null;
        if(m_strProxyHost != null)
        {
            objProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_strProxyHost, m_nProxyPort));
            conn = (HttpURLConnection) url.openConnection(objProxy);
        }
        else
            conn = (HttpURLConnection) url.openConnection();


        conn.setConnectTimeout(getConnectionTimeout());
        conn.setReadTimeout(getConnReadTimeout());

        String tokenAuth =  "Bearer " + m_authToken;

        conn.setRequestMethod(strRequestHttpType);

        conn.setRequestProperty( "Content-Type", "application/json" );

        conn.setRequestProperty("Authorization", tokenAuth);
        conn.setDoInput(true);

        // Any method other than GET or DELETE writes strJsonBody, so a body must be supplied for
        // those. Opening the output stream connects, so the method and headers must be set before
        // this step.
        if(strRequestHttpType == null || !(strRequestHttpType.equals("GET") || strRequestHttpType.equals("DELETE"))) 
        {
           conn.setDoOutput(true);
           try (OutputStreamWriter writerPut = new OutputStreamWriter(conn.getOutputStream())) {
                writerPut.write(strJsonBody);
                writerPut.flush();
            }
        }
        else
        {
          conn.setDoOutput(false);
        } 
        return conn;
	}
    
    /**
     * Delay in milliseconds is 2^retryCount * 100, e.g. 1 → 200, 4 → 1,600, 9 → 51,200. With the
     * caps above, 502 and RDM 500 sleep at counts 1..9, about 102 s in all. 504 sleeps at counts
     * 1..4, 3 s in all. 503 sleeps at counts 1..19, where the last sleep alone is 52,428,800 ms.
     */
    private long getWaitTimeExp(int retryCount){
        long waitTime = ((long)Math.pow(2, retryCount) * 100L);
        return  waitTime;
    }
  
    /**
     * Uses this instance's log.
     */
    public String SendRequestRDM(String strPutUrl, String strRequestHttpType, String strJsonPutBody, StringBuilder sbError) {
        return  SendRequestRDM(log, strPutUrl, strRequestHttpType, strJsonPutBody, sbError);
    }
    
   
    public String SendRequestRDM(RequestLog log, String strPutUrl, String strRequestHttpType, String strJsonPutBody, StringBuilder sbError)
	{
		String strError = "";
		String strOutput = "";
 

        if(m_authTokenRDM == null || m_authTokenRDM.equals(""))
        {
            getAuthTokenRDM(sbError, m_authTokenRDM);
        }

		// The request is sent only with a non-empty token and an empty sbError. Callers must pass
		// an empty builder, or leftover text turns this into "No authentication Token".
		if(m_authTokenRDM != null && !m_authTokenRDM.equals("") && sbError.length() == 0)
		{

			try{
				URL urlPut = new URL(replaceDubleForwardSlashsinUrl(strPutUrl));
				Logger.info("URL urlPut: "+ urlPut.toString());
				
				HttpURLConnection connPut = null;
				 
				int responseCode = 0;
                int nRetry401 = 0, nRetry503 = 0,nRetry502 = 0, nRetry504 = 0; int nRetry500 = 0;
                boolean bBreakRetry = false;
				// The loop repeats only while every counter is under its cap, at least one counter
				// is non-zero, and the code is neither 200 nor 201 nor an unlisted one. A 400 on
				// the first pass ends the loop, but after an earlier retry the same body is sent
				// again.
				do{
				    bBreakRetry = false; 
		            // Each pass builds a new connection and writes the body again, because one
		            // HttpURLConnection carries one request.
		            connPut = PrepareConnectionRDM(urlPut, strRequestHttpType, strJsonPutBody);
					responseCode = connPut.getResponseCode();
					switch(responseCode){
					  case 401:
					    // Refreshes while nRetry401+1 < 4, that is at counts 0, 1 and 2. A refresh
					    // that still leaves no token counts twice. Other retryable codes reset
					    // nRetry401, so the budget covers consecutive 401s only.
					    if(nRetry401+1 < NBR_MAX_RETRY_ERROR_401){
					      // sbError is cleared so the refresh result alone decides whether an
					      // error is reported, and earlier text in the caller's builder is lost.
					      sbError.setLength(0);
					      getAuthTokenRDM(sbError, m_authTokenRDM);
		                  if(m_authTokenRDM == null || m_authTokenRDM.equals(""))
		                  {
		                      sbError.setLength(0);
		                      getAuthTokenRDM(sbError, m_authTokenRDM);
		                      nRetry401++;
		                  }
					    } 
						nRetry401++;
						break;
					  case 502:
					    nRetry401 = 0;
					    nRetry502++;
					    log.logInfo("Error 502 - Retry " + nRetry502);
					    if(nRetry502 < NBR_MAX_RETRY_ERROR_502) Thread.sleep(getWaitTimeExp(nRetry502));
					    break;
					  case 503:
					    nRetry401 = 0;
						nRetry503++;
						log.logInfo("Error 503 - Retry " + nRetry503);
						if(nRetry503 < NBR_MAX_RETRY_ERROR_503) Thread.sleep(getWaitTimeExp(nRetry503));
						break;
					  case 400:
						log.logInfo(" --------------------------- Error 400  --------------------------- ");
						log.logInfo(strJsonPutBody);
						break;
					  case 504:
					    nRetry401 = 0;
						nRetry504++;
					    log.logInfo("Error 504 - Retry " + nRetry504);
						if(nRetry504 < NBR_MAX_RETRY_ERROR_504) Thread.sleep(getWaitTimeExp(nRetry504));
						break;
					  case 500:
                        nRetry401 = 0;
                        nRetry500++;
                        log.logInfo("Error 500 - Retry " + nRetry500);
                        if(nRetry500 < NBR_MAX_RDM_RETRY_ERROR_500) Thread.sleep(getWaitTimeExp(nRetry500));
                        break;
					  default:
						bBreakRetry = true;
					}
				}while((nRetry401 < NBR_MAX_RETRY_ERROR_401 && nRetry503 < NBR_MAX_RETRY_ERROR_503 && nRetry502 < NBR_MAX_RETRY_ERROR_502 && nRetry504 < NBR_MAX_RETRY_ERROR_504 && nRetry500 < NBR_MAX_RDM_RETRY_ERROR_500) &&
			      (nRetry401 > 0 || nRetry503 > 0 || nRetry502 > 0  || nRetry504 > 0 || nRetry500 > 0)  && 
			      (200 != responseCode) && (201 != responseCode) &&
			      !bBreakRetry);

				strOutput = null;
				if (200 != responseCode) {
					String strErrorStream = readStream(connPut.getErrorStream());
					// A 201 or 202 with an empty error stream counts as success and its body is
					// returned. Any other non-200 code leaves strOutput null and records the code
					// with the error body.
					if((strErrorStream.equals("") && (responseCode == 202)) || ((strErrorStream.equals("") && (responseCode == 201)))) 
                    {
                        strOutput =readStream(connPut.getInputStream());
                    }
                    else
                    {
						strError+=".  "+"Error '"+responseCode+"' connection not established. "+strErrorStream;
					}
				}
				else
					strOutput =readStream(connPut.getInputStream());
			}
			catch(Exception e)
			{
				strError+=".  "+"Error Request - "+e.toString();
			}
		}
		else {
			strError+=".  "+"No authentication Token "+sbError.toString();
		}
		// An array response may carry per-item failures, and each item's error.errorMessage is
		// appended to sbError. Output that is null or not a JSON array is ignored.
		try{
            JSONArray arr = new JSONArray(strOutput);
            for(int i=0;i<arr.length();i++){

                JSONObject obj = arr.getJSONObject(i);
                JSONObject objE = arr.getJSONObject(i);
                if(obj.has("error")){
                    objE =obj.getJSONObject("error");
                    if(objE.has("errorMessage")){
                        String strE = objE.getString("errorMessage");
                        if(strE!=null && !strE.equals("")){
                            sbError.append(strE);
                        }
                    }
                }
            }
        }catch(Exception e){}
		if(!strError.equals("")) sbError.append(strError);
		// After any error text, the request body is appended after "|" so the failed payload can
		// be identified.
		if(sbError.toString().length()>0)
		{
            	  sbError.append("|"+strJsonPutBody);
		}
		return strOutput;
	}
    
    /**
     * Uses this instance's log.
     */
    public String SendRequest(String strPutUrl, String strRequestHttpType, String strJsonPutBody, StringBuilder sbError) {
        return  SendRequest(log, strPutUrl, strRequestHttpType, strJsonPutBody, sbError);
    }

    
    public String SendRequest(RequestLog log, String strPutUrl, String strRequestHttpType, String strJsonPutBody, StringBuilder sbError)
    {
        String strError = "";
        String strOutput = "";
 

        if(m_authToken == null || m_authToken.equals(""))
        {
            getAuthToken(sbError, m_authToken);
        }

        // Same precondition as the RDM path: a non-empty token and an empty sbError.
        if(m_authToken != null && !m_authToken.equals("") && sbError.length() == 0)
        {

            try{
                URL urlPut = new URL(replaceDubleForwardSlashsinUrl(strPutUrl));
                Logger.info("URL urlPut: "+ urlPut.toString());
                
                HttpURLConnection connPut = null;
                 
                int responseCode = 0;
                int nRetry401 = 0, nRetry503 = 0,nRetry502 = 0, nRetry504 = 0; int nRetry500 = 0; int nRetryTimedOut = 0; 
                boolean bBreakRetry = false;
                // Same loop rule as the RDM path, except 201 falls to default and ends the loop. A
                // timeout counts as its own code.
                do{
                    bBreakRetry = false; 
                    try{
                        // A timeout skips setEndDate for that pass.
                        if(getLogElapsedTime()) log.setStartDate();
                        connPut = PrepareConnection(urlPut, strRequestHttpType, strJsonPutBody);
                        responseCode = connPut.getResponseCode();
                        if(getLogElapsedTime()) log.setEndDate();
                        }catch(SocketTimeoutException exSte){
                            // a timed out request is handled as its own retry code
                            responseCode= -100;
                        }

                    switch(responseCode){
                  
                      case 401:
                        if(nRetry401+1 < NBR_MAX_RETRY_ERROR_401){
                          System.out.println(nRetry401+" - "+"Old Auth Token: " + (m_authToken == null || m_authToken.equals("") ? "" : "****"));
                          sbError.setLength(0);
                          getAuthToken(sbError, m_authToken);
                          if(m_authToken == null || m_authToken.equals(""))
                          {
                              sbError.setLength(0);
                              getAuthToken(sbError, m_authToken);
                              nRetry401++;
                          }
                          System.out.println(nRetry401+" - "+"New Auth Token: " + (m_authToken == null || m_authToken.equals("") ? "" : "****"));
                        } 
                        nRetry401++;
                        break;
                      case 502:
                        nRetry401 = 0;
                        nRetry502++;
                        log.logInfo("Error 502 - Retry " + nRetry502);
                        if(nRetry502 < NBR_MAX_RETRY_ERROR_502) Thread.sleep(getWaitTimeExp(nRetry502));
                        break;
                      case 503:
                        nRetry401 = 0;
                        nRetry503++;
                        log.logInfo("Error 503 - Retry " + nRetry503);
                        if(nRetry503 < NBR_MAX_RETRY_ERROR_503) Thread.sleep(getWaitTimeExp(nRetry503));
                        break;
                      case 400:
                        log.logInfo(" --------------------------- Error 400  --------------------------- ");
                        log.logInfo(strJsonPutBody);
                        nRetry401 = 0;
                        break;
                      case 504:
                        nRetry401 = 0;
                        nRetry504++;
                        log.logInfo("Error 504 - Retry " + nRetry504);
                        if(nRetry504 < NBR_MAX_RETRY_ERROR_504) Thread.sleep(getWaitTimeExp(nRetry504));
                        break;
                      case 500:
                        nRetry401 = 0;
                        nRetry500++;
                        log.logInfo("Error 500 - Retry " + nRetry500);
                        System.out.println(nRetryTimedOut+" - "+"Error 500") ;
                        if(nRetry500 < NBR_MAX_RETRY_ERROR_500) Thread.sleep(getWaitTimeExp(nRetry500));
                        break;
					  // A timeout is counted but not delayed. With a cap of 1 the first timeout
					  // ends the loop.
					  case -100:
                        System.out.println(nRetryTimedOut+" - "+"Timed out!") ;
                        nRetryTimedOut++;
						break;
                      default:
                        bBreakRetry = true;
                    }
                }while((nRetry401 < NBR_MAX_RETRY_ERROR_401 && nRetry503 < NBR_MAX_RETRY_ERROR_503 && nRetry502 < NBR_MAX_RETRY_ERROR_502 && nRetry504 < NBR_MAX_RETRY_ERROR_504 && nRetry500 < NBR_MAX_RETRY_ERROR_500 && nRetryTimedOut < NBR_MAX_RETRY_ERROR_TIMEOUT) &&
                  (nRetry401 > 0 || nRetry503 > 0 || nRetry502 > 0 || nRetry504 > 0 || nRetry500 > 0 || nRetryTimedOut > 0)  
                  && ( 200 != responseCode )
                  && !bBreakRetry );

                strOutput = null;
                if (200 != responseCode) {
                    String strErrorStream = readStream(connPut.getErrorStream());
                    if((strErrorStream.equals("") && (responseCode == 202)) || ((strErrorStream.equals("") && (responseCode == 201)))) 
                    {
                        strOutput =readStream(connPut.getInputStream());
                    }
                    else
                    {
                        strError+=".  "+"Error '"+responseCode+"' connection not established. "+strErrorStream;
                    }
                }
                else
                    strOutput =readStream(connPut.getInputStream());
                    
                 // Marks the end after the response body has been read, in contrast to setEndDate,
                 // which follows getResponseCode.
                 if(getLogElapsedTime()) log.setEndDate2();
            }
            catch(Exception e)
            {
                strError+=".  "+"Error Request - "+e.toString() ;
            }
        }
        else {
            strError+=".  "+"No authentication Token "+sbError.toString();
        }
        try{
            JSONArray arr = new JSONArray(strOutput);
            for(int i=0;i<arr.length();i++){

                JSONObject obj = arr.getJSONObject(i);
                JSONObject objE = arr.getJSONObject(i);
                if(obj.has("error")){
                    objE =obj.getJSONObject("error");
                    if(objE.has("errorMessage")){
                        String strE = objE.getString("errorMessage");
                        if(strE!=null && !strE.equals("")){
                            sbError.append(strE);
                        }
                    }
                }
            }
        }catch(Exception e){}
        if(!strError.equals("")) sbError.append(strError);
        return strOutput;
    }

}
