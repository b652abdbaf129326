package brivibex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reltio and RDM connection settings are per instance, but the tokens and first-connection flags
 * are static. They are shared by all instances in the JVM, and all reads and writes of them in the
 * token methods hold LOCK_AUTH.
 */
public class ReltioConnect extends MdmConnect {
    // global static - in jvm memory for rest calls
    final static Object LOCK_AUTH = new Object();
    static String m_authToken = "";  // static global variable
    static String m_authRefreshToken = "";
    static Boolean m_firstTimeConnection = true; // Start with true
    static Boolean m_firstTimeConnectionRDM = true;
    static String m_authTokenRDM = "";
    static String m_authRefreshTokenRDM = "";
    private String m_strReltioUser = null;
    private String m_strTenantUrl = null;
    private String m_strReltioBasicAuth = null;
    private String m_strReltioAuthUrl = null;
    private String m_strApplicationUrl = null;
    private String m_strRDMUser = null;
    private String m_strRDMPassword = null;
    private String m_strRDMTenantUrl = null;
    private String m_strRDMBasicAuth = null;
    private String m_strRDMAuthUrl = null;
    private String m_strRDMTenantID = null;
    private String m_strRDMConfig = null;
    private ArrayList<String> m_lstRDMHeaders = null;
    private ArrayList<String> m_lstRDMSources = null;

    private String m_strProxyHost = null; 
    /**
     * The port is only used when m_strProxyHost is non-null.
     */
    private int m_nProxyPort = 0;    //Value when there is No Proxy Configured
    private RequestLog log = new RequestLog();
    /**
     * These retry limits are per instance, unlike the static tokens, and can be changed through
     * the setters below.
     */
    private int NBR_MAX_RETRY_ERROR_503 = 20;
    private int NBR_MAX_RETRY_ERROR_502 = 10;
    private int NBR_MAX_RETRY_ERROR_504 = 5;
    private int NBR_MAX_RETRY_ERROR_401 = 4;
    private int NBR_MAX_RETRY_ERROR_500 = 1;
    private int NBR_MAX_RETRY_ERROR_TIMEOUT = 1;

    void cacheRDMConfig() throws Exception {
        // The fetch happens only when nothing is cached. The header and source lists must already
        // be non-null, and each fetch appends to them without checking for duplicates.
        if (m_strRDMConfig == null || m_strRDMConfig.isEmpty()) {
            RequestLog log = new RequestLog();
            ArrayList<String> mediaObjectCacheKeys = new ArrayList<>();
            StringBuilder sbError = new StringBuilder("");
            String strOutput = this.SendRequestRDM(log, m_strRDMTenantUrl + "/configuration/" + m_strRDMTenantID + "/", "GET", null, sbError);
            if (!log.getErrorsString().isEmpty()) {
                throw new Exception(log.getErrorsString());
            }
            // A body reported through sbError replaces the output and is then parsed as the
            // configuration.
            if(sbError.toString().length() > 0 ) {
                strOutput  = sbError.toString();
            }
            m_strRDMConfig = strOutput;
            JSONObject objRDMConfig = new JSONObject(m_strRDMConfig);
            JSONArray arrRDMHeaders = objRDMConfig.getJSONArray("lookupTypes");
            for (int i = 0; i < arrRDMHeaders.length(); i++) {
                JSONObject objHeader = arrRDMHeaders.getJSONObject(i);
                // The prefix is stripped so the lists hold bare names, e.g.
                // "rdm/lookupTypes/Country" becomes "Country". This is the same form that
                // addRDMHeader and addRDMSource check against.
                String strHeader = objHeader.getString("uri").replace("rdm/lookupTypes/","");
                m_lstRDMHeaders.add(strHeader);
            }
            JSONArray arrRDMSources = objRDMConfig.getJSONArray("sources");
            for (int i = 0; i < arrRDMSources.length(); i++) {
                JSONObject objSource = arrRDMSources.getJSONObject(i);
                String strSource = objSource.getString("uri").replace("rdm/sources/", "");
                m_lstRDMSources.add(strSource);
            }
        }
    }

    public String getTaskResponse(String strTaskId) throws Exception {
        RequestLog log = new RequestLog();
        StringBuilder sbError = new StringBuilder("");
        String strOutput = this.SendRequest(log, m_strApplicationUrl + "/tasks/" + strTaskId, "GET", "", sbError);
        if (!log.getErrorsString().isEmpty()) {
            throw new Exception(log.getErrorsString());
        }

        if (sbError.toString().length() > 0) {
            strOutput = sbError.toString();
        }

        return strOutput;
    }

    public String getTaskValue(String strTaskId, String strKey) throws Exception {
        String strVal = "";

        RequestLog log = new RequestLog();
        StringBuilder sbError = new StringBuilder("");
        String strOutput = this.SendRequest(log, m_strApplicationUrl + "/tasks/" + strTaskId, "GET", "", sbError);
        if (!log.getErrorsString().isEmpty()) {
            throw new Exception(log.getErrorsString());
        }

        if (sbError.toString().length() > 0) {
            throw new Exception(sbError.toString());
        }

        try {
            JSONObject obj = new JSONObject(strOutput);
            // One dot walks two levels ("a.b" reads obj.a.b) and two dots walk three. Any other
            // dotted key is looked up as a single literal name.
            if (strKey.contains(".")) {
                String[] arrKey = strKey.split("\\.");
                if (arrKey.length == 2) {
                    strVal = obj.getJSONObject(arrKey[0].toString()).getString(arrKey[1].toString());
                } else if (arrKey.length == 3) {
                    strVal = obj.getJSONObject(arrKey[0].toString()).getJSONObject(arrKey[1].toString()).getString(arrKey[2].toString());
                } else {
                    strVal = obj.getString(strKey);
                }
            } else {
                strVal = obj.getString(strKey);
            }
        } catch (Exception ex) {
            strVal = ex.getMessage();
        }

        return strVal;
    }

    String applyRDMConfig(String strRDMConfig) throws Exception {
        // The cached configuration is replaced before the PUT, so it holds the new text even if
        // the request fails.
        m_strRDMConfig = strRDMConfig;
        RequestLog log = new RequestLog();
        ArrayList<String> mediaObjectCacheKeys = new ArrayList<>();
        StringBuilder sbError = new StringBuilder("");
        String strOutput = this.SendRequestRDM(log, m_strRDMTenantUrl + "/configuration/" + m_strRDMTenantID + "/", "PUT", m_strRDMConfig, sbError);
        if (!log.getErrorsString().isEmpty()) {
            throw new Exception(log.getErrorsString());
        }
        // Any error body takes the place of the response, so callers cannot tell a returned error
        // from a successful reply by type.
        if(sbError.toString().length() > 0 ) {
            strOutput  = sbError.toString();
        }
        return strOutput;
    }

    /**
     * The input must be a JSON array of objects, each with a "sourceMappings" array whose entries
     * carry a "source" string. Only sources are added here.
     */
    void addRDMSourceAndHeader(String arrRDM) throws Exception {
        try {
            JSONArray arrRDMCurr = new JSONArray(arrRDM);
            for (int i = 0; i < arrRDMCurr.length(); i++) {
                JSONObject objRDM = arrRDMCurr.getJSONObject(i);
                JSONArray arrSources = objRDM.getJSONArray("sourceMappings");
                for (int j = 0; j < arrSources.length(); j++) {
                    JSONObject objSrc = arrSources.getJSONObject(j);
                    String strSource = objSrc.getString("source");
                    this.addRDMSource(strSource);
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as a plain Exception whose message is the original
            // exception's text.
            throw new Exception(e.toString());
        }
    }

    boolean addRDMSource(String strRDMSourceName) {
        boolean bRetVal = false;
        try {
            if(m_strRDMConfig == null || m_strRDMConfig.isEmpty()) {
                this.cacheRDMConfig();
            }
            // An already known source counts as success, so repeated calls do not send another
            // PUT.
            if (m_lstRDMSources.contains(strRDMSourceName)) {
                return true;
            }

            JSONObject objRDMConfig = new JSONObject(m_strRDMConfig);
            JSONObject objSource = new JSONObject();
            objSource.put("uri", "rdm/sources/" + strRDMSourceName);
            objSource.put("label", strRDMSourceName);
            objSource.put("abbreviation", strRDMSourceName);
            objRDMConfig.getJSONArray("sources").put(objSource);

            m_strRDMConfig = objRDMConfig.toString();
            this.applyRDMConfig(m_strRDMConfig);

            // The name is recorded locally only after the PUT returned without throwing. Any
            // exception along the way yields false.
            m_lstRDMSources.add(strRDMSourceName);
            bRetVal = true;
        } catch (Exception e) {
            bRetVal = false;
        }
        return bRetVal;
    }

    boolean addRDMHeader(String strRDMHeader) {
        boolean bRetVal = false;
        try {
            if(m_strRDMConfig == null || m_strRDMConfig.isEmpty()) {
                this.cacheRDMConfig();
            }
            // An already known header counts as success, so no PUT is sent for it.
            if (m_lstRDMHeaders.contains(strRDMHeader)) {
                return true;
            }

            JSONObject objRDMConfig = new JSONObject(m_strRDMConfig);
            JSONObject objHeader = new JSONObject();
            objHeader.put("uri", "rdm/lookupTypes/" + strRDMHeader);
            objHeader.put("label", strRDMHeader);
            objHeader.put("description", strRDMHeader);
            // New lookup types are added already enabled, with the name reused as label and
            // description.
            objHeader.put("enabled", true);
            objRDMConfig.getJSONArray("lookupTypes").put(objHeader);

            m_strRDMConfig = objRDMConfig.toString();
            this.applyRDMConfig(m_strRDMConfig);
            m_lstRDMHeaders.add(strRDMHeader);
            bRetVal = true;
        } catch (Exception e) {
            bRetVal = false;
        }
        return bRetVal;
    }

    public String getTenantUrl() {
        return m_strTenantUrl;
    }

    public String getReltioUser() {
        return this.m_strReltioUser;
    }

    public String getReltioBasicAuth() {
        return m_strReltioBasicAuth;
    }

    public String getReltioAuthUrl() {
        return m_strReltioAuthUrl;
    }

    public int getRetryError503() {
        return NBR_MAX_RETRY_ERROR_503;
    }

    public void setRetryError503(int nRetryError503) {
        this.NBR_MAX_RETRY_ERROR_503 = nRetryError503;
    }

    public int getRetryError502() {
        return NBR_MAX_RETRY_ERROR_502;
    }

    public void setRetryError502(int nRetryError502) {
        this.NBR_MAX_RETRY_ERROR_502 = nRetryError502;
    }

    public int getRetryError504() {
        return NBR_MAX_RETRY_ERROR_504;
    }

    public void setRetryError504(int nRetryError504) {
        this.NBR_MAX_RETRY_ERROR_504 = nRetryError504;
    }

    public int getRetryError401() {
        return NBR_MAX_RETRY_ERROR_401;
    }

    public void setRetryError401(int nRetryError401) {
        this.NBR_MAX_RETRY_ERROR_401 = nRetryError401;
    }

    public int getRetryError500() {
        return NBR_MAX_RETRY_ERROR_500;
    }

    public void setRetryError500(int nRetryError500) {
        this.NBR_MAX_RETRY_ERROR_500 = nRetryError500;
    }

    public int getRetryErrorTimeout() {
        return NBR_MAX_RETRY_ERROR_TIMEOUT;
    }

    public void setRetryErrorTimeout(int nRetryErrorTimeout) {
        this.NBR_MAX_RETRY_ERROR_TIMEOUT = nRetryErrorTimeout;
    }

    /**
     * The flags are static, so this turns off the first-connection revoke for every instance in
     * this JVM, not just this one.
     */
    public void setDoNotRevoke() {
        m_firstTimeConnectionRDM = false;
        m_firstTimeConnection = false;
    }

    public String getAuthTokenRDM(StringBuilder sbError, String strAuthToken) {
        synchronized (LOCK_AUTH) {
            String response = "";

            StringBuilder sbErrorAuth = sbError;
            if(sbErrorAuth == null) {
                sbErrorAuth = new StringBuilder();
                System.out.println("sbError passed in function getAuthTokenRDM is null");
            }

            response = getAuthTokenRDMNoRevoke(sbErrorAuth,strAuthToken);
            
            // On the first connection in this JVM, the refresh token just obtained is revoked and
            // both tokens are cleared. A second request then logs in again by password. The flag
            // is only cleared inside this branch, so a failed first attempt repeats the revoke
            // step on the next call.
            if(m_firstTimeConnectionRDM) {
                if(sbErrorAuth.length() == 0 && m_authRefreshTokenRDM != "") {
                    revokeRefreshToken(sbErrorAuth, m_authRefreshTokenRDM);
                    System.out.println("Revoking Token in getAuthTokenRDM for USERNAME "+m_strRDMUser);
                    // Clear the values so a new token is requested
                    m_authTokenRDM = "";
                    m_authRefreshTokenRDM = "";
                    m_firstTimeConnectionRDM = false;
                    // Same user for Reltio and RDM: clear the Reltio tokens too
                    if(m_strReltioUser != null && m_strReltioUser.equals(m_strRDMUser)) {
                        //Set this boolean to FALSE to avoid doing that same logic in GetAuthToken Function
                        m_firstTimeConnection = false;
                        m_authToken = "";
                        m_authRefreshToken = "";
                    }
                }
                // A revoke error left in sbErrorAuth skips this second request. The caller then
                // gets the token from before the revoke while the cache is empty.
                if(sbErrorAuth.length() == 0)
                    response = getAuthTokenRDMNoRevoke(sbErrorAuth,m_authTokenRDM);
            }

            // When both services use the same user, one token pair serves both. Whichever side
            // fetched last is copied to the other.
            if(m_strReltioUser != null && m_strReltioUser.equals(m_strRDMUser)) {
                m_authToken = m_authTokenRDM;
                m_authRefreshToken = m_authRefreshTokenRDM;
            }

            // If the caller passed no builder, errors are only printed and the caller sees just
            // the returned token, which is "" on failure.
            if(sbError == null && sbErrorAuth.length() > 0) {
                System.out.println("Error authentication token RDM: " + sbErrorAuth.toString());
            }
            return response;
        }
    }

    public String getAuthTokenRDMNoRevoke(StringBuilder sbError, String strAuthToken) {
        synchronized (LOCK_AUTH) {
            StringBuilder sbErrorAuth = new StringBuilder();
            //Do not create A New Token If you already have a token and dont provide a force Refresh Param
            if (!m_authTokenRDM.equals(strAuthToken) && !m_authTokenRDM.equals("")) {
                return m_authTokenRDM;
            }

            String strAuthUrl = m_strRDMAuthUrl;
            String strAuthUserNm = m_strRDMUser;
            String strAuthPassword = m_strRDMPassword;
            String basicAuth = m_strRDMBasicAuth;
            String strAccessToken = "";
            String strAuthResponse = "";
            try {
                URL urlAuth = null;
                // With no refresh token, a password grant is used; otherwise the refresh token is
                // exchanged. Clearing the refresh token is therefore how callers force a fresh
                // login.
                if (m_authRefreshTokenRDM.equals("") || m_authRefreshTokenRDM.equals(""))
                    urlAuth = new URL(strAuthUrl + "token?username=" + strAuthUserNm + "&password=" + strAuthPassword + "&grant_type=password");
                else
                    urlAuth = new URL(strAuthUrl + "token?grant_type=refresh_token&refresh_token=" + m_authRefreshTokenRDM);

                Proxy objProxy = null;
                HttpURLConnection connAuth = null;
                if(m_strProxyHost!=null)
                {
                    objProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_strProxyHost, m_nProxyPort));
                    connAuth = (HttpURLConnection) urlAuth.openConnection(objProxy);
                }
                else
                 connAuth = (HttpURLConnection) urlAuth.openConnection();
                
                connAuth.setRequestMethod("POST");
                connAuth.setConnectTimeout(this.getConnectionTimeout());
                connAuth.setReadTimeout(this.getConnReadTimeout());
                connAuth.setRequestProperty("Authorization", basicAuth);

                StringBuilder response = new StringBuilder();
                int responseCode = connAuth.getResponseCode();

                if (200 != responseCode) {
                    String strErrorStream = readStream(connAuth.getErrorStream());
                    // A 201 or 202 with an empty error body is not treated as a failure here. Any
                    // other non-200 code is recorded.
                    if(!strErrorStream.equals("") || (responseCode!=202 && responseCode!=201)) {
                        sbErrorAuth.append(" Error '" + responseCode + "' connection not established. " + strErrorStream);
                    }
                }
                // On an error status getInputStream throws, so the outer catch also records an
                // "Error Authentication" message.
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(connAuth.getInputStream()))) {

                    while ((strAuthResponse = reader.readLine()) != null) {
                        response.append(strAuthResponse);
                    }

                    strAuthResponse = response.toString();
                    try {
                        JSONObject jsonObjAuth = new JSONObject(strAuthResponse);
                        if (!jsonObjAuth.isNull("error")) {
                            sbErrorAuth.append("Error reading authentication response: " + jsonObjAuth.getString("error"));
                        } else {
                            if (!jsonObjAuth.isNull("access_token"))
                                strAccessToken = jsonObjAuth.getString("access_token");
                            else
                                sbErrorAuth.append("Error extracting Access Token: " + strAuthResponse);
                            if (!jsonObjAuth.isNull("refresh_token"))
                                m_authRefreshTokenRDM = jsonObjAuth.getString("refresh_token");
                            else
                                sbErrorAuth.append("Error extracting Refresh Token: " + strAuthResponse);
                        }
                    } catch (Exception e) {
                        sbErrorAuth.append("Error reading Authentication Response: " + e.toString());
                    }
                }
            } catch (Exception e) {
                sbErrorAuth.append("Error Authentication " + e.toString());
            }

            // Any error drops the refresh token and leaves the cached access token empty. The next
            // call then starts over with a password grant instead of reusing a refresh token the
            // server may have rejected.
            if(sbErrorAuth.length() > 0 ) {
                m_authRefreshTokenRDM = "";
                strAccessToken = "";
                sbError.append(sbErrorAuth.toString());
            }
            m_authTokenRDM = strAccessToken;
            // Token values are masked in the output
            System.out.println(" --------------------------- Auth Token RDM: " + ("".equals(m_authTokenRDM) ? "" : "****") + " ---------------------------");
            System.out.println(" --------------------------- Refresh Token RDM: " + ("".equals(m_authRefreshTokenRDM) ? "" : "****") + " ---------------------------");
            return strAccessToken;
        }
    }

    public String revokeRefreshToken(StringBuilder sbError, String refreshToken) {
        synchronized (LOCK_AUTH) {

            StringBuilder sbErrorAuth = new StringBuilder();
            String strAuthUrl = m_strReltioAuthUrl;
            String basicAuth = m_strReltioBasicAuth;
            String Status = "";
            String strAuthResponse = "";
            try {
                URL urlAuth = null;
                // The Reltio auth URL and basic auth are used here even when the token being
                // revoked is the RDM one.
                urlAuth = new URL(strAuthUrl + "revoke?token=" + refreshToken);
                System.out.println("Revoke Refresh Token url "+ strAuthUrl + "revoke?token=****");

                Proxy objProxy = null;
                HttpURLConnection connAuth = null;
                if(m_strProxyHost!=null)
                {
                    objProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_strProxyHost, m_nProxyPort));
                    connAuth = (HttpURLConnection) urlAuth.openConnection(objProxy);
                }
                else
                 connAuth = (HttpURLConnection) urlAuth.openConnection();
                connAuth.setRequestMethod("POST");
                connAuth.setConnectTimeout(this.getConnectionTimeout());
                connAuth.setReadTimeout(this.getConnReadTimeout());
                connAuth.setRequestProperty("Authorization", basicAuth);

                StringBuilder response = new StringBuilder();
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(connAuth.getInputStream()))) {

                    while ((strAuthResponse = reader.readLine()) != null) {
                        response.append(strAuthResponse);
                    }

                    strAuthResponse = response.toString();
                    System.out.println("strAuthResponse: " + strAuthResponse);
                    try {
                        JSONObject jsonObjAuth = new JSONObject(strAuthResponse);
                        if (!jsonObjAuth.isNull("error")) {
                            sbErrorAuth.append("Error reading authentication response: " + jsonObjAuth.getString("error"));
                        } else {
                            if (!jsonObjAuth.isNull("status"))
                                Status = jsonObjAuth.getString("status");
                            else {
                                sbErrorAuth.append("Error Revoking Refresh Token: " + strAuthResponse);
                            }
                        }
                    } catch (Exception e) {
                        sbErrorAuth.append("Error reading Revoking Refresh Token Response: " + e.toString());
                    }
                }
            } catch (Exception e) {
                sbErrorAuth.append("Error Authentication " + e.toString());
            }

            // Revoke failures are passed on to the caller but do not stop the caller's flow. The
            // returned status is "" on failure.
            if(sbErrorAuth.length() > 0 ) {
                //Error caught but who cares still function continues
                 sbError.append(sbErrorAuth.toString());
            }

            System.out.println(" ---------------------------Revoked Refresh Token: " + ("".equals(refreshToken) ? "" : "****") + " ---------------------------");
            System.out.println("Error: "+sbErrorAuth.toString());
            return Status;
        }
    }

    public String getRefreshToken() {
        return m_authRefreshToken;
    }

    /**
     * Only the Reltio tokens are cleared. The first-connection flags and the RDM tokens are left
     * as they are.
     */
    public void EmptyTokens() {
        // Clear the cached tokens so a new auth token is requested
        m_authToken = "";
        m_authRefreshToken = "";
    }

    public String getRDMRefreshToken() {
        return m_authRefreshTokenRDM;
    }

    /**
     * Only the RDM tokens are cleared, so the next RDM request falls back to a password grant.
     */
    public void EmptyRDMTokens() {
        // Clear the cached tokens so a new auth token is requested
        m_authTokenRDM = "";
        m_authRefreshTokenRDM = "";
    }

    public String getAuthToken(StringBuilder sbError, String strAuthToken) {
        synchronized (LOCK_AUTH) {
            String response = "";

            StringBuilder sbErrorAuth = sbError;
            if(sbErrorAuth == null) {
                sbErrorAuth = new StringBuilder();
                System.out.println("sbError passed in function getAuthToken is null");
            }

            response = getAuthTokenNoRevoke(sbErrorAuth,strAuthToken);

            if(m_firstTimeConnection) {
                if(sbErrorAuth.length() == 0 && m_authRefreshToken != "") {
                    revokeRefreshToken(sbErrorAuth, m_authRefreshToken);
                    // Clear the values so a new token is requested
                    m_authToken = "";
                    m_authRefreshToken = "";
                    System.out.println("Revoking Token in getAuthToken for USERNAME "+m_strReltioUser);
                    m_firstTimeConnection = false;
                    // Same user for both services: the RDM flag and tokens are cleared too, so
                    // getAuthTokenRDM neither revokes again nor reuses a revoked token.
                    if(m_strReltioUser.equals(m_strRDMUser)) {
                    //Turn off the RDM Flag as well and THIS FLAG if this is the RDM USER AS WELL
                    m_firstTimeConnectionRDM = false;
                    m_authTokenRDM = "";
                    m_authRefreshTokenRDM = "";
                    }
                }
                if(sbErrorAuth.length() == 0)
                    response = getAuthTokenNoRevoke(sbErrorAuth,m_authToken);
            }

            // Mirrors getAuthTokenRDM, so the RDM cache follows the Reltio token when the users
            // match.
            if(m_strReltioUser != null && m_strReltioUser.equals(m_strRDMUser)) {
                m_authTokenRDM = m_authToken;
                m_authRefreshTokenRDM = m_authRefreshToken;
            }

            if(sbError == null && sbErrorAuth.length() > 0) {
                System.out.println("Error authentication token: " + sbErrorAuth.toString());
            }
            return response;
        }
    }

}
