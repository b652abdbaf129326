/*
 * Sends JSON POST requests to a remote HTTP service with Basic credentials, an optional HTTP proxy
 * and a shared per-60-second request budget, and turns the replies into log entries or
 * pipe-delimited code records. PrepareConnection opens a connection and writes the body, and
 * SendRequest wraps it with throttling, 429 retries and error text. SubmitVR checks a verification
 * reply's response.success and response.status before logging through LogBadID. OK_to_CEF parses a
 * code listing into per-country and per-country-language sets that the getCEFCode getters hand
 * out. The throttle counter, window start, limit and debug flag are static, so all instances share
 * them, and each constructor call resets the limit for all.
 */
package brivibex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneKeyConnect extends MdmConnect {

    /**
     * Static, so setDebug on any instance switches console tracing on or off for every instance.
     */
    static boolean m_bDebug = false;
    private String m_strOneKeyUser = null;
    private String m_strOneKeyPassword = null;
    /**
     * PrepareConnection uses this as the HTTP proxy host, whatever its name says; null or empty
     * means a direct connection.
     */
    private String m_strOneKeyHost = null;
    private int m_nOneKeyPort = 0;	

    /**
     * Start, in epoch milliseconds, of the current throttle window; 0 means no throttled request
     * has run yet, and SendRequest sets it on first use.
     */
    private static long m_lStartTimeRequestPeriod = 0;//a timestamp

    //User specified, if your One Key system permit you O calls per Y time frame.    
    private static int m_nMaxNumRequestPeriod = 5;//default to 5 request per 60 seconds
    /**
     * Requests counted in the current window; only non-429 replies add to it, and it returns to 0
     * whenever a window is closed. The limit above is overwritten by every constructor, so its
     * initial 5 holds only until the first instance is built.
     */
    private static int m_nNumRequestPeriod = 0;
    /**
     * Code records built by OK_to_CEF, keyed by upper-cased country.
     */
    private HashMap<String, HashSet<String>> m_map_setCode = new HashMap<String, HashSet<String>>();
    /**
     * Description records keyed by upper-cased country and language joined with "-", e.g. country
     * "fr" and language "en" give "FR-EN".
     */
    private HashMap<String, HashSet<String>> m_map_setDesc = new HashMap<String, HashSet<String>>();

    /**
     * Returns the live map, not a copy, so later OK_to_CEF calls show through to callers that hold
     * it.
     */
    public HashMap<String, HashSet<String>> getCEFCode() {
        return m_map_setCode;
    }

    /**
     * Upper-cases the country to match the keys OK_to_CEF stores, so "fr" finds "FR"; returns null
     * when no listing was loaded for that country.
     */
    public HashSet<String> getCEFCode(String strCountry) {
        return m_map_setCode.get(strCountry.toUpperCase());
    }

    public HashMap<String, HashSet<String>> getCEFCodeDesc() {
        return m_map_setDesc;
    }

    /**
     * Builds the same country-language key OK_to_CEF uses; a listing stored for "FR-EN" is not
     * found with another language.
     */
    public HashSet<String> getCEFCodeDesc(String strCountry, String strLang) {
        return m_map_setDesc.get((strCountry + "-" + strLang).toUpperCase());
    }

    /**
     * Fills in user and password from a key=value parameter file only where the constructor left
     * them null or empty, so credentials passed to the constructor take precedence. The file path
     * is derived from the code source location of the jar that holds this package.
     */
    public void initializeConnections() {

        // Any IOException, including a missing file, is swallowed, and the credentials stay as
        // they were.
        try {
            String connFile = ReltioConnect.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // If the location does not contain that jar path, replace changes nothing and the
            // reader is pointed at the unchanged location.
            connFile = connFile.replace("jar/BriviBex.jar", "parameter/common_connections.par");
            
                       

            
            FileReader fr = new FileReader(connFile);
            BufferedReader br = new BufferedReader(fr);
            String strLine = null;

            while ((strLine = br.readLine()) != null) {

                // Skips blank lines, lines starting with "#", and lines without "=".
                if(strLine != null && !strLine.isEmpty() && !strLine.startsWith("#") 
                        && strLine.contains("=") 
                        ) {

                    // Splits at the first "=", so a value may itself contain "="; e.g. "k = a=b"
                    // gives key "k" and value "a=b".
                    String key = strLine.substring(0, strLine.indexOf("=")).trim();
                    String val = strLine.substring(strLine.indexOf("=") + 1).trim();

                    if (key.equals("$$OnekeyUser")) {

                        // The first non-empty value in the file wins, and none is taken if the
                        // constructor already supplied one.
                        if (m_strOneKeyUser == null || m_strOneKeyUser.isEmpty()) {
                            m_strOneKeyUser = val;
                        }

                    } else if (key.equals("$$OnekeyPassword")) {

                        if (m_strOneKeyPassword == null || m_strOneKeyPassword.isEmpty()) {
                            m_strOneKeyPassword = val;
                        }

                    } 

                }

            }
            fr.close();
        } catch (IOException e) {
        }

    }

    /**
     * Delegates with a limit of 0, which, because the limit is static, turns off throttling and
     * 429 retries for every instance.
     */
    public OneKeyConnect(String strUser, String strPassword, String strProxyHost, int nProxyPort) {

        this(strUser, strPassword, strProxyHost, nProxyPort, 0);
        
        m_map_setCode.clear();
        m_map_setDesc.clear();

    }

    /**
     * Direct connection with no proxy; like the proxy-only constructor it sets the shared limit to
     * 0.
     */
    public OneKeyConnect(String strUser, String strPassword) {

        this(strUser, strPassword, null, 0, 0);
        
       m_map_setCode.clear();
        m_map_setDesc.clear();


    }

    /**
     * Direct connection with a caller-chosen limit per 60 seconds; 0 or less disables throttling
     * and 429 retries.
     */
    public OneKeyConnect(String strUser, String strPassword, int nMaxNumCalls) {

        this(strUser, strPassword, null, 0, nMaxNumCalls);
        
        m_map_setCode.clear();
        m_map_setDesc.clear();

    }

    /**
     * The call limit goes into the static field, replacing whatever limit earlier instances set.
     */
    public OneKeyConnect(String strUser, String strPassword, String strProxyHost, int nProxyPort, int nMaxNumCalls) {

        this.m_strOneKeyUser = strUser;
        this.m_strOneKeyPassword = strPassword;
        this.m_strOneKeyHost = strProxyHost;
        this.m_nOneKeyPort = nProxyPort;
        m_nMaxNumRequestPeriod = nMaxNumCalls;
        
        m_map_setCode.clear();
        m_map_setDesc.clear();

    }

    public boolean getDebug() {
        return m_bDebug;
    }

    public void setDebug(boolean bDebug) {
        m_bDebug = bDebug;
    }

    /**
     * Opens a connection to strUrl, through the proxy when one is set, with a JSON content type,
     * Basic credentials and the inherited connect and read timeouts, then writes strJsonBody as
     * the POST body. It returns with the body sent but no response read, so the caller's
     * getResponseCode completes the exchange. Only "POST" in any letter case is accepted; any
     * other method, including null, throws IOException after the connection object is created but
     * before anything is written.
     */
    public HttpURLConnection PrepareConnection(String strUrl, String strRequestHttpMethod, String strJsonBody) throws IOException {
        HttpURLConnection conn = null;
        Proxy objProxy = null;
        URL url = new URL(strUrl);

        if(m_bDebug){System.out.println(("URL:: "+url.toString()));}
        
        if (m_strOneKeyHost != null && !m_strOneKeyHost.isEmpty()) {
            // With the two- and three-argument constructors the port is 0, but those leave the
            // host null, so this branch is not taken.
            objProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_strOneKeyHost, m_nOneKeyPort));

            if(m_bDebug){System.out.println(("Proxy:: "+objProxy.toString()));}
            conn = (HttpURLConnection) url.openConnection(objProxy);
            
            if(m_bDebug){System.out.println("Conn:: "+conn.toString());}
            
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        // Joins user and password as user:password in UTF-8, then Base64; e.g. user "u" and
        // password "p" give "dTpw". A null field enters as the text "null".
        String asB64 = Base64.getEncoder().encodeToString((m_strOneKeyUser + ":" + m_strOneKeyPassword).getBytes("utf-8"));
        // The request method is POST regardless of strRequestHttpMethod; the check below rejects
        // any other requested method.
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

        conn.setRequestProperty("Authorization", "Basic " + asB64);

        conn.setConnectTimeout(getConnectionTimeout() /* miliseconds */);
        conn.setReadTimeout(getConnReadTimeout());//miliseconds

        if (strRequestHttpMethod != null && strRequestHttpMethod.toUpperCase().equals("POST")) {
            // setDoOutput must precede getOutputStream, which otherwise refuses to hand out a body
            // stream.
            conn.setDoOutput(true);
            if(m_bDebug){System.out.println("Conn stream output:: " + conn.getOutputStream().toString());}
            // A null strJsonBody makes write throw NullPointerException, which reaches the catch
            // in SendRequest.
            try (OutputStreamWriter writerPut = new OutputStreamWriter(conn.getOutputStream())) {
                writerPut.write(strJsonBody);
                writerPut.flush();
                writerPut.close();
            }
        } else {
            throw new IOException("Not supported Request Http method '" + strRequestHttpMethod + "'");
        }
        return conn;
    }

    //Send the prepared request - returns json string
    public String SendRequest(String strUrl, String strRequestHttpMethod, String strJsonBody, StringBuilder sbError) {
        String output = null;

        String strError = null;
        try {
            //Throttle to at most m_nMaxNumRequestPeriod requests per 60 seconds
            if (m_nMaxNumRequestPeriod > 0) {
                if (m_lStartTimeRequestPeriod == 0) {
                    m_lStartTimeRequestPeriod = System.currentTimeMillis();
                }

                if (m_nNumRequestPeriod >= m_nMaxNumRequestPeriod) {
                    long m_lTimeNow = System.currentTimeMillis();
                    long lElapsedTime = m_lTimeNow - m_lStartTimeRequestPeriod;

                    if (lElapsedTime >= 60000) {
                        m_nNumRequestPeriod = 0;
                        m_lStartTimeRequestPeriod = m_lTimeNow;
                    } else {
                        if(m_bDebug){System.out.println("Sleeping for: " + (60000 - lElapsedTime) + " millisecons");}
                        
                        // Blocks the calling thread; an interruption ends in the catch below with
                        // no request sent.
                        Thread.sleep(60000 - lElapsedTime);
                        m_nNumRequestPeriod = 0;
                        m_lStartTimeRequestPeriod = System.currentTimeMillis();
                    }
                }
            }

            // Counts 429 replies; the third one ends the loop.
            int nRetry429 = 0;

            int responseCode = 0;
            HttpURLConnection conn = null;
            do {
                // Each attempt opens a fresh connection and resends the body, since an
                // HttpURLConnection carries only one request.
                conn = PrepareConnection(strUrl, strRequestHttpMethod, strJsonBody);

                responseCode = conn.getResponseCode();

                // Every non-429 reply, error statuses included, uses up the throttle budget.
                if (responseCode != 429) {
                    m_nNumRequestPeriod++;
                } else {
                    // Retries on 429 only when throttling is on: three 429 replies give three
                    // attempts with a 1000 ms pause after each, then the 429 falls through to the
                    // error branch. With throttling off the first 429 ends the loop.
                    if (m_nMaxNumRequestPeriod > 0) {
                        Thread.sleep(1000);
                        nRetry429++;
                        if(m_bDebug){System.out.println("Error 429");}

                    } else {
                        nRetry429 = 3;
                    }
                }
            }
            while ((nRetry429 < 3) && ((responseCode == 429)));//Retry on error 429

            // Any status outside 200, 201 and 202 counts as failure, and output stays null.
            if (200 != responseCode && 201 != responseCode && 202 != responseCode) {
                String strErrorStream = readStream(conn.getErrorStream());

                StringBuilder sbErrorCodes = new StringBuilder();
                
                // For 400 the body is read as JSON with response.errors[].id, each id becoming a
                // prefix such as "Error#12."; the response object is printed to standard output
                // whatever the debug flag says.
                if(400 == responseCode ) {                
                try{
                          JSONObject jsonErrors = new JSONObject(strErrorStream);  
                    System.out.println("jsonErrors: "+jsonErrors.getJSONObject("response").toString());
                   
                   JSONArray arrayErrors = new JSONArray();
                 
                    arrayErrors = jsonErrors.getJSONObject("response").getJSONArray("errors");
                    for (int errorCount = 0; arrayErrors.length() > errorCount; errorCount++) {
                    JSONObject error = (JSONObject)arrayErrors.get(errorCount);
                    sbErrorCodes.append("Error#").append(error.get("id").toString()).append(".");
                    }
                }
                    catch(Exception e){
                        // A body that lacks that JSON shape adds the exception text instead; the
                        // raw body still follows in the message below.
                        sbErrorCodes.append("Exception reading json response: ").append(e.toString()).append(". ");                        
                    }
                
                }
                
                // E.g. a 400 with error ids 12 and 34 gives "Error#12.Error#34.Error '400'
                // connection not established. " followed by the raw body.
                strError = sbErrorCodes.toString()+"Error '" + responseCode + "' connection not established. " + strErrorStream;
                if(m_bDebug){System.out.println("Error: " + strError);}
            } else {
                output = readStream(conn.getInputStream());
            }
        } catch (Exception e) {
            // Exceptions from connecting, reading, parsing or sleeping are appended after any
            // status text already built, separated by ".  ".
            strError = (strError == null ? "" : strError + ".  ") + "Error Request - " + e.toString();
        }
        if(m_bDebug){System.out.println("OUTPUT: " + output);}

        // An empty error string counts as no error, so nothing is appended.
        if (strError != null && !strError.equals("")) {
            if (sbError == null) {
                System.out.println("SendRequest: sbError not initialized.  Error: " + strError);
            } else {
                sbError.append(strError);
            }
        }
        return output;
    }
    // OneKey Verification Request
    public void SubmitVR(RequestLog log, String strRequestID, String strUrl, String strRequestHttpMethod, String strJsonBody, Boolean logJson) {
        String strLogAction = "VS";
        StringBuilder sbError = new StringBuilder("");
        String strOutput = SendRequest(strUrl, strRequestHttpMethod, strJsonBody, sbError);
        if(m_bDebug){System.out.println("One Key Response:"+ strOutput);}  

        // Transport and HTTP errors are logged as they come, without the request body even when
        // logJson is set.
        if (sbError.length() > 0) {
            LogBadID(log, strRequestID, strLogAction, sbError.toString());
        }
        else {

            // Missing keys are turned into exceptions so that the catch below logs them together
            // with the raw output.
            try {
                //now get the output information
                JSONObject jsonObjOutput = new JSONObject(strOutput);

                //if Object doesn't contain {"response": {"status": "SUCCESS","success": true,"errors": []}} then error

                if (!jsonObjOutput.has("response")) {
                    throw new Exception("response key not found in the json response");
                }

                JSONObject jsonObjResponse = jsonObjOutput.getJSONObject("response");
                if (!jsonObjResponse.has("success") || !jsonObjResponse.has("status")) {
                    throw new Exception("success or status keys not found in the json response");
                }

                // Requires both success true and status exactly "SUCCESS"; otherwise the errors
                // array is logged, or "Unknown" when it is absent.
                if (!jsonObjResponse.getBoolean("success") || !jsonObjResponse.getString("status").equals("SUCCESS")) {                    
                    String strError = "Unknown";
                    if (jsonObjResponse.has("errors")) {
                        strError = jsonObjResponse.getJSONArray("errors").toString();
                    }                      
                    if(logJson) {
                        // With logJson the failure entry passes 1 as the extra argument; without
                        // it the four-argument form is used.
                        LogBadID(log, strRequestID, strLogAction, "OneKey Failure.  Output: " + strOutput + ".  Error: " + strError + "|JsonEntity:  " + strJsonBody, 1);    
                    }
                    else{
                        LogBadID(log, strRequestID, strLogAction, "OneKey Failure.  Output: " + strOutput + ".  Error: " + strError);    
                    }
                    
                } else {

                    String strValReqID = "";
                    // The request id is response.validation.cegedimRequestEid; when absent, the logged id is empty.
                    if (jsonObjResponse.has("validation") && jsonObjResponse.getJSONObject("validation").has("cegedimRequestEid")) {
                        strValReqID = jsonObjResponse.getJSONObject("validation").getString("cegedimRequestEid");
                    }                    
                    // Success entries pass 0 as the extra argument in both forms.
                    if(logJson) {
                        LogBadID(log, strRequestID, strLogAction, strValReqID + "|JsonEntity:  " + strJsonBody, 0);   
                    }
                    else{
                        LogBadID(log, strRequestID, strLogAction, strValReqID, 0);
                    }
                   

                }

            } catch (Exception e) {
                // A reply that is not JSON, or whose success or status has the wrong type, lands
                // here with the raw output in the message.
                if(logJson) {
                    LogBadID(log, strRequestID, strLogAction, "Error reading output from OneKey.  Output: " + strOutput + ".  Exception: " + e.toString() + "|JsonEntity:  " + strJsonBody, 1);   
                }
                else{
                    LogBadID(log, strRequestID, strLogAction, "Error reading output from OneKey.  Output: " + strOutput + ".  Exception: " + e.toString());   
                }
            }
        }
    }

    // OneKey_to_CEF
    public void OK_to_CEF(String strOKJSON, String strCountry, String strLang, String strDataSource) {

        try {

            // Identical records collapse in these sets, so a code repeated across results is
            // stored once.
            Set setCode = new HashSet();
            Set setCodeDesc = new HashSet();
            JSONObject objRes = new JSONObject(strOKJSON);
            // A missing response or results throws into the outer catch, which prints the error
            // and leaves both maps as they were.
            JSONObject objOKCodes = objRes.getJSONObject("response").getJSONObject("results");
            Iterator<?> iter = objOKCodes.keys();
            while (iter.hasNext()) {
                String sKey = (String) iter.next();
                JSONObject objHeader = objOKCodes.getJSONObject(sKey);
                // A missing externalId also throws into the outer catch, discarding the whole
                // listing, because this read sits outside the per-result try.
                String strHeader = objHeader.getString("externalId");
                JSONObject objCodes = objHeader.getJSONObject("codes");
                Iterator<?> iterC = objCodes.keys();
                String sCode = "";
                String sDesc = "";
                String sCodeMI = "";
                String sDescMI = "";
                // A failure inside one result's codes is printed and skips that result's remaining
                // codes; records already added, from this result or others, are kept.
                try {
                    // For DPT the ninth field of a code record holds longLocalizedLabel; for any
                    // other header it repeats uid.
                    if (strHeader.equals("DPT")) { //Special logic for DPT: CEFExtractCode carries longLocalizedLabel
                        while (iterC.hasNext()) {
                            String sExtCodeKey = (String) iterC.next();
                            JSONObject objExtCodeObj = objCodes.getJSONObject(sExtCodeKey);
                            String sDelim = "|";
                            String strStatus = "ACTV";
                            // A missing or non-boolean isValid throws and ends this result's
                            // codes; false marks the record INAC, otherwise it is ACTV.
                            if (objExtCodeObj.getBoolean("isValid") == false) {
                                strStatus = "INAC";
                            } //Create CEFExtractCode
                            // E.g. country "FR", header DPT, uid "X1", label "Lbl", valid, source
                            // "DS" give "R|FR|DPT|X1||||ACTV|Lbl|DS"; a missing uid or
                            // longLocalizedLabel throws here, before anything is added for this
                            // code.
                            sCode = "R" + sDelim + strCountry + sDelim + strHeader + sDelim + objExtCodeObj.getString("uid") + sDelim + sDelim + sDelim + sDelim + strStatus + sDelim + objExtCodeObj.getString("longLocalizedLabel") + sDelim + strDataSource;
                            //Create CEFExtractCodeDesc  
                            sDesc = "R" + sDelim + strCountry + sDelim + strHeader + sDelim;
                            // Description fields follow as uid, isoLanguage, longLocalizedLabel
                            // and shortLocalizedLabel; a missing, empty or unreadable field leaves
                            // its slot empty, e.g. "R|FR|DPT|X1|fr||ab" when only the long label
                            // is absent.
                            if (objExtCodeObj.has("uid")) {
                                try {
                                    if (objExtCodeObj.getString("uid").length() > 0) {
                                        sDesc += objExtCodeObj.getString("uid") + sDelim;
                                    } else {
                                        sDesc += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDesc += sDelim;
                                }
                            } else {
                                sDesc += sDelim;
                            }
                            if (objExtCodeObj.has("isoLanguage")) {
                                try {
                                    if (objExtCodeObj.getString("isoLanguage").length() > 0) {
                                        sDesc += objExtCodeObj.getString("isoLanguage") + sDelim;
                                    } else {
                                        sDesc += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDesc += sDelim;
                                }
                            } else {
                                sDesc += sDelim;
                            }
                            if (objExtCodeObj.has("longLocalizedLabel")) {
                                try {
                                    if (objExtCodeObj.getString("longLocalizedLabel").length() > 0) {
                                        sDesc += objExtCodeObj.getString("longLocalizedLabel") + sDelim;
                                    } else {
                                        sDesc += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDesc += sDelim;
                                }
                            } else {
                                sDesc += sDelim;
                            }
                            // The last field gets no trailing delimiter.
                            if (objExtCodeObj.has("shortLocalizedLabel")) {
                                try {
                                    if (objExtCodeObj.getString("shortLocalizedLabel").length() > 0) {
                                        sDesc += objExtCodeObj.getString("shortLocalizedLabel");
                                    } else {
                                        sDesc += "";
                                    }
                                } catch (Exception e) {
                                    sDesc += "";
                                }
                            } else {
                                sDesc += "";
                            }
                            // The uid pair is added before miCode is read, so a code lacking
                            // miCode keeps its uid records and loses only its MI pair and the
                            // result's later codes.
                            setCode.add(sCode);
                            setCodeDesc.add(sDesc);
                            //MI codes
                            sCodeMI = "R" + sDelim + strCountry + sDelim + strHeader + sDelim + objExtCodeObj.getString("miCode") + sDelim + sDelim + sDelim + sDelim + strStatus + sDelim + objExtCodeObj.getString("longLocalizedLabel") + sDelim + "CRMMI";
                            //Create CEFExtractCodeDesc
                            sDescMI = "R" + sDelim + strCountry + sDelim + strHeader + sDelim;
                            // The MI description matches the uid one except that miCode fills the
                            // fourth field.
                            if (objExtCodeObj.has("miCode")) {
                                try {
                                    if (objExtCodeObj.getString("miCode").length() > 0) {
                                        sDescMI += objExtCodeObj.getString("miCode") + sDelim;
                                    } else {
                                        sDescMI += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDescMI += sDelim;
                                }
                            } else {
                                sDescMI += sDelim;
                            }
                            if (objExtCodeObj.has("isoLanguage")) {
                                try {
                                    if (objExtCodeObj.getString("isoLanguage").length() > 0) {
                                        sDescMI += objExtCodeObj.getString("isoLanguage") + sDelim;
                                    } else {
                                        sDescMI += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDescMI += sDelim;
                                }
                            } else {
                                sDescMI += sDelim;
                            }
                            if (objExtCodeObj.has("longLocalizedLabel")) {
                                try {
                                    if (objExtCodeObj.getString("longLocalizedLabel").length() > 0) {
                                        sDescMI += objExtCodeObj.getString("longLocalizedLabel") + sDelim;
                                    } else {
                                        sDescMI += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDescMI += sDelim;
                                }
                            } else {
                                sDescMI += sDelim;
                            }
                            if (objExtCodeObj.has("shortLocalizedLabel")) {
                                try {
                                    if (objExtCodeObj.getString("shortLocalizedLabel").length() > 0) {
                                        sDescMI += objExtCodeObj.getString("shortLocalizedLabel");
                                    } else {
                                        sDescMI += "";
                                    }
                                } catch (Exception e) {
                                    sDescMI += "";
                                }
                            } else {
                                sDescMI += "";
                            }
                            setCode.add(sCodeMI);
                            setCodeDesc.add(sDescMI);
                        }
                    } else { //Regular logic for CefExtractCode
                        while (iterC.hasNext()) {
                            String sExtCodeKey = (String) iterC.next();
                            JSONObject objExtCodeObj = objCodes.getJSONObject(sExtCodeKey);
                            String sDelim = "|";
                            String strStatus = "ACTV";
                            if (objExtCodeObj.getBoolean("isValid") == false) {
                                strStatus = "INAC";
                            } //Create CEFExtractCode
                            // Same layout as the DPT branch except that uid also fills the ninth
                            // field, e.g. "R|FR|SP|X1||||ACTV|X1|DS" for header "SP".
                            sCode = "R" + sDelim + strCountry + sDelim + strHeader + sDelim + objExtCodeObj.getString("uid") + sDelim + sDelim + sDelim + sDelim + strStatus + sDelim + objExtCodeObj.getString("uid") + sDelim + strDataSource;
                            //Create CEFExtractCodeDesc  
                            sDesc = "R" + sDelim + strCountry + sDelim + strHeader + sDelim;
                            if (objExtCodeObj.has("uid")) {
                                try {
                                    if (objExtCodeObj.getString("uid").length() > 0) {
                                        sDesc += objExtCodeObj.getString("uid") + sDelim;
                                    } else {
                                        sDesc += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDesc += sDelim;
                                }
                            } else {
                                sDesc += sDelim;
                            }
                            if (objExtCodeObj.has("isoLanguage")) {
                                try {
                                    if (objExtCodeObj.getString("isoLanguage").length() > 0) {
                                        sDesc += objExtCodeObj.getString("isoLanguage") + sDelim;
                                    } else {
                                        sDesc += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDesc += sDelim;
                                }
                            } else {
                                sDesc += sDelim;
                            }
                            if (objExtCodeObj.has("longLocalizedLabel")) {
                                try {
                                    if (objExtCodeObj.getString("longLocalizedLabel").length() > 0) {
                                        sDesc += objExtCodeObj.getString("longLocalizedLabel") + sDelim;
                                    } else {
                                        sDesc += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDesc += sDelim;
                                }
                            } else {
                                sDesc += sDelim;
                            }
                            if (objExtCodeObj.has("shortLocalizedLabel")) {
                                try {
                                    if (objExtCodeObj.getString("shortLocalizedLabel").length() > 0) {
                                        sDesc += objExtCodeObj.getString("shortLocalizedLabel");
                                    } else {
                                        sDesc += "";
                                    }
                                } catch (Exception e) {
                                    sDesc += "";
                                }
                            } else {
                                sDesc += "";
                            }
                            // Added before miCode is read, with the same effect as in the DPT
                            // branch when miCode is missing.
                            setCode.add(sCode);
                            setCodeDesc.add(sDesc);
                            //MI codes
                            sCodeMI = "R" + sDelim + strCountry + sDelim + strHeader + sDelim + objExtCodeObj.getString("miCode") + sDelim + sDelim + sDelim + sDelim + strStatus + sDelim + objExtCodeObj.getString("uid") + sDelim + "CRMMI";
                            //Create CEFExtractCodeDesc
                            sDescMI = "R" + sDelim + strCountry + sDelim + strHeader + sDelim;
                            if (objExtCodeObj.has("miCode")) {
                                try {
                                    if (objExtCodeObj.getString("miCode").length() > 0) {
                                        sDescMI += objExtCodeObj.getString("miCode") + sDelim;
                                    } else {
                                        sDescMI += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDescMI += sDelim;
                                }
                            } else {
                                sDescMI += sDelim;
                            }
                            if (objExtCodeObj.has("isoLanguage")) {
                                try {
                                    if (objExtCodeObj.getString("isoLanguage").length() > 0) {
                                        sDescMI += objExtCodeObj.getString("isoLanguage") + sDelim;
                                    } else {
                                        sDescMI += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDescMI += sDelim;
                                }
                            } else {
                                sDescMI += sDelim;
                            }
                            if (objExtCodeObj.has("longLocalizedLabel")) {
                                try {
                                    if (objExtCodeObj.getString("longLocalizedLabel").length() > 0) {
                                        sDescMI += objExtCodeObj.getString("longLocalizedLabel") + sDelim;
                                    } else {
                                        sDescMI += sDelim;
                                    }
                                } catch (Exception e) {
                                    sDescMI += sDelim;
                                }
                            } else {
                                sDescMI += sDelim;
                            }
                            if (objExtCodeObj.has("shortLocalizedLabel")) {
                                try {
                                    if (objExtCodeObj.getString("shortLocalizedLabel").length() > 0) {
                                        sDescMI += objExtCodeObj.getString("shortLocalizedLabel");
                                    } else {
                                        sDescMI += "";
                                    }
                                } catch (Exception e) {
                                    sDescMI += "";
                                }
                            } else {
                                sDescMI += "";
                            }
                            setCode.add(sCodeMI);
                            setCodeDesc.add(sDescMI);
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
            // Map keys are upper-cased but the records keep strCountry as passed, so "fr" is
            // stored under "FR" with records starting "R|fr|".
            String sKeyC = strCountry.toUpperCase();
            if (m_map_setCode.containsKey(sKeyC) == true) {
                m_map_setCode.remove(sKeyC);
            }
            // Replaces any earlier set for this country outright, so codes missing from this
            // listing disappear.
            m_map_setCode.put(sKeyC, (HashSet)setCode);
            String sKeyD = (strCountry + "-" + strLang).toUpperCase();
            if (m_map_setDesc.containsKey(sKeyD) == true) {
                m_map_setDesc.remove(sKeyD);
            }
            // The code set is keyed by country alone and the description set by country and
            // language, so loading a second language for a country replaces the country's code set
            // but keeps the first language's descriptions.
            m_map_setDesc.put(sKeyD, (HashSet)setCodeDesc);
        } catch (Exception e) {
            // Reached for errors outside a single result's codes, such as bad JSON, a missing
            // externalId or a null country; the maps are then left unchanged.
            System.out.println(e.toString());
        }
    }
}
