package brivibex;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import brivibex.config.Logger;
import brivibex.dcr.RestServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connector that loads Reltio RDM lookups into static caches and writes them back as RDM entities.
 * The caches are shared by all instances.
 *
 * Builds a JSON entity template from a line-based config in which each data field becomes a __fN__
 * placeholder, then fills the template from one pipe-separated row at a time. The config must be
 * parsed before any row is filled. The maps are fields and are never cleared, so parsing a second
 * config adds to the first.
 *
 * Holds the Reltio and RDM connection settings. Constructor arguments come first, and blank fields
 * are then filled from the common connection file.
 *
 * Reltio and RDM connection settings are per instance, but the tokens and first-connection flags
 * are static. They are shared by all instances in the JVM, and all reads and writes of them in the
 * token methods hold LOCK_AUTH.
 *
 * Sends JSON requests with a bearer token and retries per status code, with a separate token for
 * RDM requests.
 *
 * The retry loop at the top of the file and the transaction helpers below all funnel through
 * SendRequestWF and processTransactionHelper, which match batch results to records by position.
 *
 * Client for the MDM REST API built on MdmConnect; every call is a blocking HTTP request, and
 * problems are written to a RequestLog rather than thrown, except in
 * getCrosswalkValueByReltioIdAndSourceName.
 */
public class ReltioConnect extends MdmConnect {

    /**
     * Guards the static tokens, which every instance in the process shares.
     */
    // global static - in jvm memory for rest calls
    /**
     * Token and first-connection state are static, so one value is shared by every instance of
     * this class.
     */
    static final Object LOCK_AUTH = new Object();
    /**
	 * Static, so one bearer token is shared by every instance in the process; a refresh by one
	 * instance changes the header sent by all later requests.
	 */
    // static global variable
    static String m_authToken = "";
    static String m_authRefreshToken = "";
    // Start with true
    //access token related fields
    static Boolean m_firstTimeConnection = true;
    static Boolean m_firstTimeConnectionRDM = true;
    static final Object LOCK_AUTH_RDM = new Object();
    static final Object LOCK_LOAD_RDM = new Object();
    static String m_authTokenRDM = "";
    static String m_authRefreshTokenRDM = "";
    //Reltio specific
    private String m_strReltioUser = null;
    private String m_strReltioPassword = null;
    private String m_strTenantUrl = null;
    private String m_strReltioBasicAuth = null;
    private String m_strReltioAuthUrl = null;
    private String m_strTenantID = null;
    private String m_strApplicationUrl = null;
    private String m_strCommonConnectionFilePath = null;
    private String m_strLocaleCountryFilePath = null;
    private String m_strCWConfigFilePath = null;
    //RDM specific
    private String m_strRDMUser = null;
    private String m_strRDMPassword = null;
    // RDM
    // SYSTEM PARAMETERS
    private String m_strRDMTenantUrl = null;
    private String m_strRDMBasicAuth = null;
    private String m_strRDMAuthUrl = null;
    private String m_strRDMTenantID = null;
    private String m_strRDMRetry = null;
    private String m_strRDMConfig = null;
    private ArrayList<String> m_lstRDMHeaders = null;
    private ArrayList<String> m_lstRDMSources = null;
    /**
	 * Page size sent as the dbscan limit.
	 *
     * Page size for each _dbscan request; e.g. "500" asks for up to 500 lookups per page.
     *
     * Held as a string and parsed wherever it is used.
     */
    private String m_strDBScanLimit = "500";
    private String m_strSourceSystem = null;
    private boolean m_RemoveReltioCodeFromVal = false;
    private String m_excludeHeaders = null;
    /**
	 * These static lists and maps are shared by every instance.
	 */
    public static ArrayList<String> m_arrayexcludeheaders = new ArrayList<String>();
    //country parent handling
    private boolean m_bOverrideExistingParents = false;
    private boolean m_bAddCountryAsParent = true;
    private String m_strCountryParentHeader = null;
    private String m_strDoNotAddCountryParentForHeaders = null;
    private boolean m_bDoNotMaintainSourceCodeToCountryMapping = false;
    public static ArrayList<String> m_arrayDoNotAddCountryParentForHeaders = new ArrayList<String>();
    private String m_strCanonicalSource = null;
    private boolean m_strCanonicalValueOverride = false;
    private boolean m_strAppendSourceCodeWithCountryForSourceMappings = false;
    private boolean m_strEnableInactiveReasonCodeInXref = false;
    private boolean m_strUseParentCountryAsCountry = false;
    public static ArrayList<String> m_arrayCountryParentHeadersList = new ArrayList<String>();

    //JSON structure variable of the dynamic configuration
    String m_str_SimpleConfigJSON = null;
    //Map holding placeholders from configuration to respective attribute names
    private LinkedHashMap<String, String> map_CFG_TO_ATTR_Simple = new LinkedHashMap<>();
    //Map holding placeholders from configuration to respective configuration lines
    private LinkedHashMap<String, String> map_CFG_TO_ATTR = new LinkedHashMap<>();
    //Map holding attributes to respective placeholders from configuration
    private LinkedHashMap<String, String> map_ATTR_TO_CFG = new LinkedHashMap<>();
    //Map holding ref entity information
    private LinkedHashMap<String, String> map_REF_ENTITY = new LinkedHashMap<>();
    //Map holding ref relation information
    private LinkedHashMap<String, String> map_REF_RELATION = new LinkedHashMap<>();
    //Map holding crosswalks
    private LinkedHashMap<String, String> map_CW = new LinkedHashMap<>();
    //Map holding default values
    private LinkedHashMap<String, String> map_DEFAULT_VAL = new LinkedHashMap<>();

    public void setRDMTenantId(String tenantId) {
        m_strRDMTenantID = tenantId;
    }

    public void setRDMTenantUrl(String tenantUrl) {
        m_strRDMTenantUrl = tenantUrl;
    }

    public void setCommonConnectionFilePath(String strCommonConnectionFilePath) {
        m_strCommonConnectionFilePath = strCommonConnectionFilePath;
    }

    public void setLocaleCountryFilePath(String strLocaleCountryFilePath) {
        m_strLocaleCountryFilePath = strLocaleCountryFilePath;
    }

    public void setCWConfigFilePath(String strCWConfigFilePath) {
        m_strCWConfigFilePath = strCWConfigFilePath;
    }

    /**
     * Returns the live map, so callers' changes affect this instance.
     */
    public LinkedHashMap<String, String> getConfigToAttribute() {
        return map_CFG_TO_ATTR;
    }

    public LinkedHashMap<String, String> getAttributeToConfig() {
        return map_ATTR_TO_CFG;
    }

    public LinkedHashMap<String, String> getDefaultValueConfig() {
        return map_DEFAULT_VAL;
    }

    public boolean getParamEnableInactiveReasonCodeInXref(){
        return m_strEnableInactiveReasonCodeInXref;
    }

    public String SimpleConfigJSON() {
        return m_str_SimpleConfigJSON;
    }

    //proxy
    private String m_strProxyHost = null;
    /**
     * The port is only used when m_strProxyHost is non-null.
     */
    //Value when there is No Proxy Configured
    private int m_nProxyPort = 0;

    /**
     * Default log for the overloads that take no RequestLog.
     *
     * Default log for the overloads that take no RequestLog; the log parameter of the other
     * methods hides this field.
     */
    // This object will be used to log error.
    private RequestLog log = new RequestLog();

    /**
	 * Each limit caps how many responses with that status are taken before giving up; 20 means at
	 * most 20 requests answered with 503 and 19 waits between them.
	 *
     * A counter reaching its cap ends the retry loop, and the sleep is skipped on that step. A cap
     * of 1 means a single 500 or timeout in SendRequest ends the loop without waiting.
     *
     * These retry limits are per instance, unlike the static tokens, and can be changed through
     * the setters below.
     */
    private int NBR_MAX_RETRY_ERROR_503 = 20;
    private int NBR_MAX_RETRY_ERROR_502 = 10;
    private int NBR_MAX_RETRY_ERROR_504 = 5;
    private int NBR_MAX_RETRY_ERROR_401 = 4;
    private int NBR_MAX_RETRY_ERROR_500 = 1;

    private int NBR_MAX_RDM_RETRY_ERROR_500 = 10;
    private int NBR_MAX_RETRY_ERROR_TIMEOUT = 1;
    public final static String DATE_FORMAT_NOW = "MM-dd-yyyy";
    /**
	 * Keys are "Header:Code", and the map is shared by all instances.
	 */
    // RDM cache to store the code
    // RDM code cache
    /**
	 * Keys are fields joined with ":". An empty field still leaves its separator in the key.
	 */
    //LookupHeader:ReltioCode
    /**
     * Shared by all instances. m_objRDMCode is keyed "header:reltioCode". Ext3 is keyed
     * "header:source:country:sourceHeader:sourceCode:Y|N", Ext2 drops the source header and Ext1
     * also drops the country.
     */
    public static HashMap<String, CodeManagement> m_objRDMCode = new HashMap<>();
    /**
     * Keys are "header:source:externalCode", ending in ":Y" or ":N".
     */
    //LookupHeader:SourceName:SourceCode:DefaultvalueFlag
    public static HashMap<String, CodeManagement> m_objRDMExt1 = new HashMap<>();
    /**
     * Keys are "header:source:country:externalCode", ending in ":Y" or ":N".
     */
    //LookupHeader:SourceName:SourceCountry:SourceCode:DefaultvalueFlag
    public static HashMap<String, CodeManagement> m_objRDMExt2 = new HashMap<>();
    /**
     * Keys are "header:source:country:sourceHeader:externalCode", ending in ":Y" or ":N".
     */
    //LookupHeader:SourceName:SourceCountry:SourceHeader:SourceCode:DefaultvalueFlag
    public static HashMap<String, CodeManagement> m_objRDMExt3 = new HashMap<>();
    // LookUps
    //Simple lookup: header -> (code -> value)
    /**
     * Stays null until a lookup method first loads it. If loading returns null, every later call
     * tries again.
     */
    public static HashMap<String, HashMap<String, String>> m_objLookups = null;
    public static ArrayList<String> m_lstLocaleCountryList = new ArrayList<String>();

    /**
		 * Keyed header:code like m_objRDMCode. Every value is the same fixed specialty type URI.
		 */
    private static HashMap<String,String> m_RegularSpecialty=new HashMap<String,String>();

    private static LinkedHashMap<String, JSONArray> map_CW_Config = new LinkedHashMap<>();
    private static LinkedHashMap<String, List<String>> map_CW_ConfigET = new LinkedHashMap<>();

    /**
     * Returns "" when lookups can't be loaded, the header is unknown or no value matches.
     */
    public String getCodeFromValue(String strHeader, String strValue) {
        String strRetVal = "";
        // The map is static, so the first instance to call this loads it with its own tenant URL,
        // and every other instance reuses that result.
        if (m_objLookups == null) {
            m_objLookups = GetLookups(m_strTenantUrl);
        }
        if (m_objLookups == null) {
            return strRetVal;
        }

        if (m_objLookups.containsKey(strHeader)) {
            HashMap<String, String> objCodes = m_objLookups.get(strHeader);

            // first code whose value contains the given text
            for (Map.Entry<String, String> map : objCodes.entrySet()) {
                // Matches by substring, so an empty strValue matches the first value visited. If
                // several values match, which code is returned depends on the map's iteration
                // order.
                if (map.getValue().contains(strValue)) {
                    strRetVal = map.getKey();
                    break;
                }
            }
        }

        return strRetVal;
    }

    /**
     * Returns "" unless both the header and the code are present.
     */
    public String getValueFromCode(String strHeader, String strCode) {

        String strRetVal = "";

        if (m_objLookups == null) {
            m_objLookups = GetLookups(m_strTenantUrl);
        }

        if (m_objLookups != null) {
            if (m_objLookups.containsKey(strHeader)) {
                if (m_objLookups.get(strHeader).containsKey(strCode)) {
                    strRetVal = m_objLookups.get(strHeader).get(strCode);
                }
            }
        }

        return strRetVal;
    }

    /**
     * Returns "" when the country-to-region lookup or the country is absent.
     */
    public String getRegionFromCountry(String strCountry) {

        String strRegion = "";

        if (m_objLookups == null) {
            m_objLookups = GetLookups(m_strTenantUrl);
        }

        if (m_objLookups != null) {
            if (m_objLookups.get("LKUP_IMS_COUNTRY_TO_REGION_XREF") != null) {
                if (m_objLookups.get("LKUP_IMS_COUNTRY_TO_REGION_XREF").containsKey(strCountry)) {
                    strRegion = m_objLookups.get("LKUP_IMS_COUNTRY_TO_REGION_XREF").get(strCountry);
                }
            }
        }

        return strRegion;
    }

    /**
     * A null value gives an empty array rather than an array holding a null value.
     */
    static JSONArray CreateSingleAttributeVal(Object objSingleValue) throws JSONException {

        JSONArray arrValue = new JSONArray();

        if (objSingleValue != null) {
            JSONObject objValue = new JSONObject();
            objValue.put("value", objSingleValue);
            arrValue.put(objValue);
        }
        return arrValue;
    }

    /**
     * Always a one-element array. deleteDate is added only for a non-empty end date, so null and
     * "" both leave the crosswalk without one.
     */
    public static JSONArray CreateCrosswalk(String strSourceNm, String strSourceVal, String dtEndDate) throws JSONException {
        JSONObject objSource = new JSONObject();
        objSource.put("type", strSourceNm);
        objSource.put("value", strSourceVal);
        if (dtEndDate != null && !dtEndDate.isEmpty()) {
            objSource.put("deleteDate", dtEndDate);
        }

        JSONArray arrValue = new JSONArray();
        arrValue.put(objSource);
        return arrValue;
    }

    /**
     * Expects a JSON array of RDM records and writes into the static maps shared by all instances.
     * This method takes no lock itself.
     */
    private void parseRDMResponse(String strOutput) throws Exception {
        try {
            JSONArray jsonArrayRDM = new JSONArray(strOutput);

            for (int i = 0; i < jsonArrayRDM.length(); i++) {
                try {
                    JSONObject jsonObjectRDM = jsonArrayRDM.getJSONObject(i);
                    String strLookupHeader = "";
                    String strReltioCode = "";
                    String strCodeStatus = "";
                    // For lookup-typed attributes the lookupCode is preferred over the display
                    // value. Only the first array element is read, and an empty array throws.
                    if (jsonObjectRDM.getJSONObject("attributes").has("LookupHeader")) {
                        if (jsonObjectRDM.getJSONObject("attributes").getJSONArray("LookupHeader").getJSONObject(0).has("lookupCode")) {
                            strLookupHeader = jsonObjectRDM.getJSONObject("attributes").getJSONArray("LookupHeader").getJSONObject(0).getString("lookupCode");
                        } else {
                            strLookupHeader = jsonObjectRDM.getJSONObject("attributes").getJSONArray("LookupHeader").getJSONObject(0).getString("value");
                        }
                    }
                    if (jsonObjectRDM.getJSONObject("attributes").has("ReltioCode")) {
                        strReltioCode = jsonObjectRDM.getJSONObject("attributes").getJSONArray("ReltioCode").getJSONObject(0).getString("value");
                    }
                    if (jsonObjectRDM.getJSONObject("attributes").has("Status")) {
                        if (jsonObjectRDM.getJSONObject("attributes").getJSONArray("Status").getJSONObject(0).has("lookupCode")) {
                            strCodeStatus = jsonObjectRDM.getJSONObject("attributes").getJSONArray("Status").getJSONObject(0).getString("lookupCode");
                        } else {
                            strCodeStatus = jsonObjectRDM.getJSONObject("attributes").getJSONArray("Status").getJSONObject(0).getString("value");
                        }
                    }
                    // This pre-scan only decides replace or keep. A malformed external code here
                    // is skipped, but the same entry is read again below, where only the listed
                    // fields are tolerated.
                    Boolean bChangeDesc = false;
                    if (jsonObjectRDM.getJSONObject("attributes").has("ExternalCode")) {
                        JSONArray jsonArrExtCode = jsonObjectRDM.getJSONObject("attributes").getJSONArray("ExternalCode");
                        for (int k = 0; k < jsonArrExtCode.length(); k++) {
                            if (jsonArrExtCode.getJSONObject(k).has("value")) {
                                String strSrcCode = "";
                                try {
                                    if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").has("SourceCode")) {
                                        strSrcCode = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceCode").getJSONObject(0).getString("value");
                                    }
                                    if (strSrcCode != null && strSrcCode.equals(strReltioCode)) {
                                        bChangeDesc = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                    strSrcCode = "";
                                }
                            }
                        }
                    }

                    // A missing LookupHeader or ReltioCode leaves "" in the key, e.g. ":01" for
                    // code 01 with no header.
                    String sKey = strLookupHeader + ":" + strReltioCode;

                    CodeManagement objCdMgmt = new CodeManagement(strLookupHeader, strReltioCode, strCodeStatus);
                    // When sKey is already present, its external codes, descriptions and parents
                    // are carried into the new object first, so a replacing put at 302 keeps them.
                    // The same element objects are shared, not copied.
                    if (m_objRDMCode.containsKey(sKey)) {
                        ArrayList<ExternalCode> m_ExternalCode = m_objRDMCode.get(sKey).getExternalCode();
                        if (m_ExternalCode != null && m_ExternalCode.size() > 0) {
                            for (int s = 0; s < m_ExternalCode.size(); s++) {
                                objCdMgmt.AddExternalCode(m_ExternalCode.get(s));
                            }
                        }

                        ArrayList<ReltioDescription> m_ReltioDesc = m_objRDMCode.get(sKey).getReltioDescription();
                        if (m_ReltioDesc != null && m_ReltioDesc.size() > 0) {
                            for (int s = 0; s < m_ReltioDesc.size(); s++) {
                                objCdMgmt.AddReltioDescription(m_ReltioDesc.get(s));
                            }
                        }

                        Set<String> m_Parents = m_objRDMCode.get(sKey).getParents();
                        if (m_Parents != null && m_Parents.size() > 0) {
                            Iterator parIterator = m_Parents.iterator();
                            while (parIterator.hasNext()) {
                                objCdMgmt.addParent(parIterator.next().toString());

                            }
                        }

                    }
                    // An external code whose SourceCode equals this record's ReltioCode makes this
                    // record replace any entry already stored under sKey, so its status wins.
                    // Otherwise the first record seen for a key stays, and later records with the
                    // same key only add descriptions, external codes and parents to it.
                    if(bChangeDesc){
                        m_objRDMCode.put(sKey, objCdMgmt);
                    }
                    else{
                        m_objRDMCode.putIfAbsent(sKey, objCdMgmt);
                    }

                    if (jsonObjectRDM.getJSONObject("attributes").has("ReltioDescription")) {
                        JSONArray jsonArrRelDesc = jsonObjectRDM.getJSONObject("attributes").getJSONArray("ReltioDescription");
                        for (int j = 0; j < jsonArrRelDesc.length(); j++) {
                            String strCountry = "";
                            String strLanguage = "";
                            String strDescription = "";
                            String strStatus = "";
                            if (jsonArrRelDesc.getJSONObject(j).has("value")) {
                                if (jsonArrRelDesc.getJSONObject(j).getJSONObject("value").has("Country")) {
                                    if (jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Country").getJSONObject(0).has("lookupCode")) {
                                        strCountry = jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Country").getJSONObject(0).getString("lookupCode");
                                    } else {
                                        strCountry = jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Country").getJSONObject(0).getString("value");
                                    }
                                }
                                if (jsonArrRelDesc.getJSONObject(j).getJSONObject("value").has("Language")) {
                                    if (jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Language").getJSONObject(0).has("lookupCode")) {
                                        strLanguage = jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Language").getJSONObject(0).getString("lookupCode");
                                    } else {
                                        strLanguage = jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Language").getJSONObject(0).getString("value");
                                    }
                                }
                                // Only Description, SourceHeader, SourceCode, SourceDescription,
                                // SourceStatus and DefaultValue fall back to defaults on bad data.
                                // Bad Country, Language, Status or SourceName fields propagate and
                                // abort the load.
                                try {
                                    if (jsonArrRelDesc.getJSONObject(j).getJSONObject("value").has("Description")) {
                                        strDescription = jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Description").getJSONObject(0).getString("value");
                                    }
                                } catch (Exception e) {
                                    strDescription = "";
                                }
                                if (jsonArrRelDesc.getJSONObject(j).getJSONObject("value").has("Status")) {
                                    if (jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Status").getJSONObject(0).has("lookupCode")) {
                                        strStatus = jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Status").getJSONObject(0).getString("lookupCode");
                                    } else {
                                        strStatus = jsonArrRelDesc.getJSONObject(j).getJSONObject("value").getJSONArray("Status").getJSONObject(0).getString("value");
                                    }
                                }

                                ReltioDescription RelDesc = new ReltioDescription(strCountry, strLanguage, strDescription, strDescription, strStatus);
                                // After put or putIfAbsent the key is always present, so this adds
                                // to whichever object is now stored, which may be an older one.
                                m_objRDMCode.get(sKey).AddReltioDescription(RelDesc);
                            }
                        }

                    }

                    if (jsonObjectRDM.getJSONObject("attributes").has("ExternalCode")) {
                        JSONArray jsonArrExtCode = jsonObjectRDM.getJSONObject("attributes").getJSONArray("ExternalCode");
                        for (int k = 0; k < jsonArrExtCode.length(); k++) {
                            String strSourceName = "";
                            String strSourceCountry = "";
                            String strSourceHeader = "";
                            String strSourceCode = "";
                            String strSourceDescription = "";
                            boolean strSourceStatus = true;
                            boolean bDefaultValue = false;
                            if (jsonArrExtCode.getJSONObject(k).has("value")) {
                                if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").has("SourceName")) {
                                    if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceName").getJSONObject(0).has("lookupCode")) {
                                        strSourceName = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceName").getJSONObject(0).getString("lookupCode");
                                    } else {
                                        strSourceName = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceName").getJSONObject(0).getString("value");
                                    }
                                }
                                if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").has("SourceCountry")) {
                                    if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceCountry").getJSONObject(0).has("lookupCode")) {
                                        strSourceCountry = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceCountry").getJSONObject(0).getString("lookupCode");
                                    } else {
                                        strSourceCountry = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceCountry").getJSONObject(0).getString("value");
                                    }
                                }
                                try {
                                    if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").has("SourceHeader")) {
                                        strSourceHeader = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceHeader").getJSONObject(0).getString("value");
                                    }
                                } catch (Exception e) {
                                    strSourceHeader = "";
                                }
                                try {
                                    if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").has("SourceCode")) {
                                        strSourceCode = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceCode").getJSONObject(0).getString("value");
                                    }
                                } catch (Exception e) {
                                    strSourceCode = "";
                                }
                                try {
                                    if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").has("SourceDescription")) {
                                        strSourceDescription = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceDescription").getJSONObject(0).getString("value");
                                    }
                                } catch (Exception e) {
                                    strSourceDescription = "";
                                }
                                try {
                                    if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").has("SourceStatus")) {
                                        String SourceStatus = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("SourceStatus").getJSONObject(0).getString("value");
                                        // Only the exact string "INAC" marks the source inactive.
                                        // Any other value, a missing field or a read error leaves
                                        // it active.
                                        if (SourceStatus != null && SourceStatus.equals("INAC")) {
                                            strSourceStatus = false;
                                        } else {
                                            strSourceStatus = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    strSourceStatus = true;
                                }
                                try {
                                    if (jsonArrExtCode.getJSONObject(k).getJSONObject("value").has("DefaultValue")) {
                                        // A value that org.json cannot read as a boolean counts as
                                        // not default.
                                        bDefaultValue = jsonArrExtCode.getJSONObject(k).getJSONObject("value").getJSONArray("DefaultValue").getJSONObject(0).getBoolean("value");
                                    }
                                } catch (Exception e) {
                                    bDefaultValue = false;
                                }
                                ExternalCode ExtCode = new ExternalCode(strSourceName, strSourceCountry, strSourceHeader, strSourceCode, strSourceDescription, strSourceStatus, bDefaultValue);
                                m_objRDMCode.get(sKey).AddExternalCode(ExtCode);
                                String strDefaultValue = "N";
                                if (bDefaultValue) {
                                    strDefaultValue = "Y";
                                } else {
                                    strDefaultValue = "N";
                                }
                                // Three indexes over the same CodeManagement, from most to least
                                // specific. For header H, source S, country US, source header X,
                                // code 01 and DefaultValue true the keys are "H:S:US:X:01:Y",
                                // "H:S:US:01:Y" and "H:S:01:Y". Plain put means a later external
                                // code with an equal key takes over that slot.
                                String sExtKey3 = strLookupHeader + ":" + strSourceName + ":" + strSourceCountry + ":" + strSourceHeader + ":" + strSourceCode + ":" + strDefaultValue;
                                m_objRDMExt3.put(sExtKey3, m_objRDMCode.get(sKey));
                                String sExtKey2 = strLookupHeader + ":" + strSourceName + ":" + strSourceCountry + ":" + strSourceCode + ":" + strDefaultValue;
                                m_objRDMExt2.put(sExtKey2, m_objRDMCode.get(sKey));
                                String sExtKey1 = strLookupHeader + ":" + strSourceName + ":" + strSourceCode + ":" + strDefaultValue;
                                m_objRDMExt1.put(sExtKey1, m_objRDMCode.get(sKey));
                            }
                        }

                    }

                    // Runs after the merge at 292, so with the override flag only the parents
                    // listed in this record remain. Without it, parents from every record sharing
                    // sKey accumulate.
                    if (m_bOverrideExistingParents) {
                        m_objRDMCode.get(sKey).clearParents();
                    }

                    if (jsonObjectRDM.getJSONObject("attributes").has("Parents")) {
                        JSONArray arrParents = jsonObjectRDM.getJSONObject("attributes").getJSONArray("Parents");
                        for (int c = 0; c < arrParents.length(); c++) {
                            m_objRDMCode.get(sKey).addParent(arrParents.getString(c));
                        }
                    }
                } catch (Exception e) {
                    log.logError("Error loading RDM in ParseRDMResponse: " + e.toString() + jsonArrayRDM.getJSONObject(i).toString());
                    throw new Exception("Error loading RDM: " + e.toString() + jsonArrayRDM.getJSONObject(i).toString());
                }
            }

        } catch (Exception e) {
            log.logError("Error reading lookup: " + e.toString());
            throw new Exception("Error reading lookup: " + e.toString());
        }
    }

	
	/*
	 * Parse reltio response to data structures RDM and SrcLookups
	 * @param String strOutput - Reltio response body
	 * @throws Exception
	 */
	private void parseReltioRDMResponse(String strOutput) throws Exception
	{
		try
		{
			// Only m_objLookups is created lazily. None of the maps are cleared, so repeated
			// parses add to what is already cached.
			if (m_objLookups == null)
				m_objLookups = new HashMap<String, HashMap<String, String>>();
			String strLookupHeader;
			String strReltioCode;
			String strCodeStatus;
			JSONArray jsonArrayRDM = new JSONArray(strOutput);
			for(int i=0; i < jsonArrayRDM.length(); i++)
			{

				try
				{
					JSONObject jsonObjectRDM = jsonArrayRDM.getJSONObject(i);
					strLookupHeader = "";
					strReltioCode = "";
					strCodeStatus = "";
					if(jsonObjectRDM.has("type"))
					{
						// The header is segment 2 of the type path, so "rdm/lookupTypes/X" gives
						// "X". A path with fewer than three segments throws, and the whole record
						// fails.
						String[] strArr = jsonObjectRDM.getString("type").split("/");
						strLookupHeader = strArr[2];
					}
					if(jsonObjectRDM.has("code"))
					{
						strReltioCode = jsonObjectRDM.getString("code");
					}
					if(jsonObjectRDM.has("enabled"))
					{
						if (jsonObjectRDM.getBoolean("enabled"))
						{
							strCodeStatus = "ACTV";
						}
						else
						{
							strCodeStatus = "INAC";
						}
					}
					String sKey = strLookupHeader + ":" + strReltioCode;

					// The first record for a header:code key wins. Later records with the same key
					// add their descriptions, parents and external codes to that same object
					// through get(sKey).
					m_objRDMCode.putIfAbsent(sKey, new CodeManagement(strLookupHeader, strReltioCode, strCodeStatus));

					/*
					 * Get Parent details and collect the codes of parents whose header is a country parent header
					 */
					Set setParent = new HashSet();
					if (jsonObjectRDM.has("parents"))
					{
						JSONArray jsonArrParents = jsonObjectRDM.getJSONArray("parents");
						for(int p = 0; p < jsonArrParents.length(); p++)
						{
							String strParent = jsonArrParents.getString(p);
							m_objRDMCode.get(sKey).addParent(strParent);
							// Parent paths are split on "/": segment 2 is the header and segment 3
							// is the code. For example, "rdm/lookupTypes/H/C" gives header H and
							// code C. Only codes of parents whose header is in
							// m_arrayCountryParentHeadersList are collected as countries.
							if (m_arrayCountryParentHeadersList != null && m_arrayCountryParentHeadersList.contains(strParent.split("/")[2]))
							{
								strParent =strParent.split("/")[3];	//Get parent code for matching country headers
								if (strParent == null)
									strParent = "";
								if (!strParent.isEmpty())
									setParent.add(strParent);
							}
						}
					}
				
					/*
					 * Get Description details
					 */
					
					if (jsonObjectRDM.has("localizations"))
					{
						JSONArray jsonArrRelDesc = jsonObjectRDM.getJSONArray("localizations");
						for(int j=0; j < jsonArrRelDesc.length(); j++)
						{
							String strCountry = "";
							String strLanguage = "";
							String strDescription = "";
							String strShortDescription = "";
							String strStatus = "";
							
							
							if (jsonArrRelDesc.getJSONObject(j).has("languageCode"))
							{
								// The language code is split on "-". One part gives a lowercased
								// language and no country. "en-us" gives language "en-US" and
								// country "US". "zh-hant-tw" gives "zh-HANT" and "TW". Four or
								// more parts leave both language and country empty.
								String[] strArr = jsonArrRelDesc.getJSONObject(j).getString("languageCode").split("-");
								if(strArr.length < 2)		//Count less than 2
									strLanguage= strArr[0].toLowerCase();
								
								
								if(strArr.length == 3)	//Count is 3
								{
									strLanguage = strArr[0] + "-" + strArr[1].toUpperCase();
									strCountry = strArr[2].toUpperCase();
								}
								else if(strArr.length == 2)	//Count is 2
								{
									strLanguage = strArr[0] + "-" + strArr[1].toUpperCase();
									strCountry = strArr[1].toUpperCase();
								}
								
							
								// getString throws if "value" or "description" is missing.
								// Localizations without a languageCode are skipped entirely.
								strDescription = jsonArrRelDesc.getJSONObject(j).getString("value");
								strShortDescription = jsonArrRelDesc.getJSONObject(j).getString("description");
								strStatus = "ACTV";
															
								// Descriptions are built before sourceMappings is read. So source
								// countries added to setParent further down never produce
								// descriptions for this record.
								if (m_strUseParentCountryAsCountry)
								{
									for (Iterator iter1 = setParent.iterator(); iter1.hasNext();) 
									{
										String strParentCountry = iter1.next().toString();
										ReltioDescription RelDesc = new ReltioDescription(strParentCountry, strLanguage, strDescription, strShortDescription, strStatus);
										m_objRDMCode.get(sKey).AddReltioDescription(RelDesc);
									}
									// A code whose own header is a country parent header, and that
									// has no country parents, uses its own code as the country.
									// Any other code with no country parents gets no description
									// in this mode.
									if (m_arrayCountryParentHeadersList != null && m_arrayCountryParentHeadersList.contains(strLookupHeader))
									{
										if (setParent.size() <= 0)
										{
											String strParentCountry = strReltioCode;
											ReltioDescription RelDesc = new ReltioDescription(strParentCountry, strLanguage, strDescription, strShortDescription, strStatus);
											m_objRDMCode.get(sKey).AddReltioDescription(RelDesc);
										}
									}
								}
								else
								{	//Use the country taken from the language code

									ReltioDescription RelDesc = new ReltioDescription(strCountry, strLanguage, strDescription, strShortDescription, strStatus);
									m_objRDMCode.get(sKey).AddReltioDescription(RelDesc);
									
								}
							}
						}
					}
			
					/* 
					 * Get External Codes details
					 */
					if (jsonObjectRDM.has("sourceMappings"))
					{
						
						JSONArray jsonArrExtCodes = jsonObjectRDM.getJSONArray("sourceMappings");
						for(int k=0; k < jsonArrExtCodes.length(); k++)
						{
							String strSourceName = "";
							String strSourceCountry = "";
							String strSourceHeader = "";
							String strSourceCode = "";
							String strSourceDescription = "";
							boolean bSourceEnabled = true;
							boolean bDefaultValue = false;
							
						    JSONObject jsonObjExtCode = jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k);
						    JSONArray jsonArrExtCode = jsonObjExtCode.getJSONArray("values");
						    
						    // Mappings from the canonical source feed m_objLookups and
						    // country-less external codes. All other sources feed the
						    // reverse-lookup maps. If m_strCanonicalSource is null, every mapping
						    // takes the second branch.
						    if(jsonObjExtCode.getString("source").equals(m_strCanonicalSource))
							{
						    	String strCode = "";
								String strValue = "";
								for(int l=0; l < jsonArrExtCode.length(); l++)
								{
									
									JSONObject obj = jsonArrExtCode.getJSONObject(l);
									strCode = obj.getString("code");
									String strValue1 = obj.getString("value");
									// The text after the first "-" is kept and trimmed, so "A -
									// Foo" becomes "Foo". If nothing follows the dash, the full
									// value is used.
									if (strValue1.contains("-"))
									{
										strValue1 = strValue1.substring(strValue1.indexOf("-") + 1).trim();
									}
									if ((strValue1 == null) || strValue1.isEmpty())
									{
										strValue1 = obj.getString("value");
									}
									
									// Multiple values are joined with ":", for example "Foo:Bar".
									if (strValue.isEmpty())
										strValue = strValue1;
									else
										strValue = strValue + ":" +  strValue1;
									strSourceName = jsonObjExtCode.getString("source");
									strSourceCode = obj.getString("code");
									strSourceDescription = obj.getString("value");
									bDefaultValue = obj.getBoolean("downStreamDefaultValue");
									
									ExternalCode ExtCode = new ExternalCode(strSourceName, "", "", strSourceCode, strSourceDescription, bDefaultValue);
									m_objRDMCode.get(sKey).AddExternalCode(ExtCode);
			
								}
								// The lookup is keyed by the code of the last value only. With an
								// empty values array, "" maps to "". When the header and code
								// already exist, putIfAbsent keeps the first mapping seen.
								if (m_objLookups.containsKey(strLookupHeader))
								{
									m_objLookups.get(strLookupHeader).putIfAbsent(strCode, strValue);
								}
								else
								{
									HashMap<String, String> objLookUp = new HashMap<String, String>();
									objLookUp.put(strCode, strValue);
									m_objLookups.put(strLookupHeader, objLookUp);
								}
							}
							else
							{
							
							 	for (int n = 0; n < jsonArrExtCode.length(); n++)
								{
							 		
									JSONObject obj = jsonArrExtCode.getJSONObject(n);
								    
								    strSourceName = jsonObjExtCode.getString("source");
									strSourceCode = obj.getString("code");
									strSourceDescription = obj.getString("value");
									// getBoolean throws when "enabled" or "downStreamDefaultValue"
									// is absent, which rejects the whole record.
									bSourceEnabled = obj.getBoolean("enabled");
									bDefaultValue = obj.getBoolean("downStreamDefaultValue");
									
									// A value with ":" supplies the country and the source header.
									// "US:HDR:x" gives US and HDR. "US:" splits to one part and
									// gives country US with an empty header. Country and header
									// are declared per mapping, so a later value without ":" keeps
									// the ones set by an earlier value.
									if (obj.getString("value").contains(":"))
									{
									
										String[] strArr = obj.getString("value").split(":");
										if(strArr.length == 1)		//Count less than 2
										{
											strSourceCountry= strArr[0];
											strSourceHeader = "";
											setParent.add(strSourceCountry);
										}
										
										
										else if(strArr.length >= 2)	//Count is 2 or more
										{
											strSourceCountry = strArr[0];
											strSourceHeader = strArr[1];
											setParent.add(strSourceCountry);
										}
									}
									if (strSourceName == null)
										strSourceName = "";
									if (strSourceCode == null)
										strSourceCode = "";
									// Mappings with an empty source name or code are not stored or
									// indexed.
									if(!strSourceName.isEmpty() && !strSourceCode.isEmpty())//Add for not null
									{
									  	
										ExternalCode ExtCode = new ExternalCode(strSourceName, strSourceCountry, strSourceHeader, strSourceCode, strSourceDescription, bSourceEnabled, bDefaultValue);
										m_objRDMCode.get(sKey).AddExternalCode(ExtCode);
															
										/*
										 * Reverse lookup keys also include the default value flag.
										 */
										String strDefaultValue = "N";
										if (bDefaultValue)
										{
											strDefaultValue = "Y";
										}
										else
										{
											strDefaultValue = "N";
										}
										// Three reverse keys, from most to least specific, for
										// example "H:SRC:US:HDR:C:Y". putIfAbsent means the first
										// code registered under a key keeps it.
										String sExtKey3 = strLookupHeader + ":" + strSourceName + ":" + strSourceCountry + ":" + strSourceHeader + ":" + strSourceCode + ":" + strDefaultValue;
										m_objRDMExt3.putIfAbsent(sExtKey3, m_objRDMCode.get(sKey));
										String sExtKey2 = strLookupHeader + ":" + strSourceName + ":" + strSourceCountry + ":" + strSourceCode + ":" + strDefaultValue;
										m_objRDMExt2.putIfAbsent(sExtKey2, m_objRDMCode.get(sKey));
										String sExtKey1 = strLookupHeader + ":" + strSourceName + ":" + strSourceCode + ":" + strDefaultValue;
										m_objRDMExt1.putIfAbsent(sExtKey1, m_objRDMCode.get(sKey));
									}	  
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					
					// One bad record aborts the whole parse. Entries already added to the static
					// maps stay there. The outer catch wraps the message a second time.
					log.logError("Error loading RDM In ParseReltioRDMRespone: " + e.toString() + jsonArrayRDM.getJSONObject(i).toString());
					throw new Exception("Error loading RDM: " +e.toString() + jsonArrayRDM.getJSONObject(i).toString());
				}
			}
		}
		catch(Exception e)
		{
			log.logError("Error reading RDM: " + e.toString());
			throw new Exception("Error reading RDM: " +e.toString());
		}
	}
	
	/**
	 * Reloads the cache through CacheCodes before serializing every cached code.
	 */
	public ArrayList<String> getCodesInJsonFormat() throws Exception
	 {
		CacheCodes();
		ArrayList<String> arrRDM = getCodesInJsonFormat(m_objRDMCode);
		 return arrRDM;	
	 }
	
	/*
	 * Convert RDM to JSON format so it can be used to either create or update RDM directly in Reltio
	 */
	private ArrayList<String> getCodesInJsonFormat(HashMap<String, CodeManagement> mapRDM) throws Exception 
	{
	
		ArrayList<String> arrRDM = new ArrayList<String>();
		try
		 {
			 for ( Map.Entry<String, CodeManagement> objRDM : mapRDM.entrySet() ) 
			 {
	
				 String sKey = objRDM.getKey();
				 CodeManagement objCode = objRDM.getValue();
			
				JSONObject objRDMJson = new JSONObject();
				
				JSONObject objCodesJson = new JSONObject();
				
				// Entries without a header or code are logged and skipped rather than thrown.
				if (objCode.getLookupHeader() != null && objCode.getReltioCode() != null && !objCode.getLookupHeader().isEmpty()  && !objCode.getReltioCode().isEmpty() )
					
		     {objCodesJson.put("LookupHeader", CreateSingleAttributeVal(objCode.getLookupHeader()));
              objCodesJson.put("ReltioCode", CreateSingleAttributeVal(objCode.getReltioCode()));
					 
				 if (objCode.getStatus() != null && !objCode.getStatus().isEmpty())
					 objCodesJson.put("Status", CreateSingleAttributeVal(objCode.getStatus()));
					 
				 ArrayList<ReltioDescription> arrDesc = objCode.getReltioDescription();
				 JSONArray arrDescJson = new JSONArray();
				 JSONObject obj;
				 // ReltioDescription is written only when the list is non-empty. Invalid items are
				 // skipped one by one, so the array can still end up empty.
				 if (arrDesc != null && arrDesc.size() > 0)
				 {
					 for (int i=0; i < arrDesc.size(); i++)
					 {
						 if (arrDesc.get(i).getCountry() != null && arrDesc.get(i).getLanguage() != null && arrDesc.get(i).getStringDescription() != null && !arrDesc.get(i).getCountry().isEmpty()  && !arrDesc.get(i).getLanguage().isEmpty() && !arrDesc.get(i).getStringDescription().isEmpty())
						 {	
					    obj = new JSONObject();
			    							
					    obj.put("Country", CreateSingleAttributeVal(arrDesc.get(i).getCountry()));
					    obj.put("Language", CreateSingleAttributeVal(arrDesc.get(i).getLanguage()));
					    obj.put("Description", CreateSingleAttributeVal(arrDesc.get(i).getStringDescription()));
					 
					    if (arrDesc.get(i).getStringStatus() != null && !arrDesc.get(i).getStringStatus().isEmpty())
						    obj.put("Status", CreateSingleAttributeVal(arrDesc.get(i).getStringStatus()));
					    
					    if (arrDesc.get(i).getStringCreateDate() != null && !arrDesc.get(i).getStringCreateDate().isEmpty())
						 
						    obj.put("CreateDate", CreateSingleAttributeVal(arrDesc.get(i).getStringCreateDate()));
					    

						if (arrDesc.get(i).getStringUpdateDate() != null && !arrDesc.get(i).getStringUpdateDate().isEmpty())
							obj.put("UpdateDate", CreateSingleAttributeVal(arrDesc.get(i).getStringUpdateDate()));
					   
					    JSONObject obj1 = new JSONObject();		    
					    obj1.put("value", obj);
					    arrDescJson.put(obj1);	
					    
						 }
						 else
						 {
							 log.logError("Country, Language and Description are required.");
						 }
						 
					 }

					 objCodesJson.put("ReltioDescription", arrDescJson);

				 }	
			
				 ArrayList<ExternalCode> arrExtCode = objCode.getExternalCode();
				 JSONArray arrExtJson = new JSONArray();
				 if (arrExtCode != null && arrExtCode.size() > 0)
				 {
				     for (int i=0; i < arrExtCode.size(); i++)
					 {
						 if (arrExtCode.get(i).getSourceName() != null && arrExtCode.get(i).getSourceCode() != null && !arrExtCode.get(i).getSourceName().isEmpty()  && !arrExtCode.get(i).getSourceCode().isEmpty() )
						 {
							 obj = new JSONObject();		    
							 obj.put("SourceName", CreateSingleAttributeVal(arrExtCode.get(i).getSourceName()));
							 obj.put("SourceCode", CreateSingleAttributeVal(arrExtCode.get(i).getSourceCode()));
							 if (arrExtCode.get(i).getSourceCountry() != null && !arrExtCode.get(i).getSourceCountry().isEmpty())
								 obj.put("SourceCountry", CreateSingleAttributeVal(arrExtCode.get(i).getSourceCountry()));
				 
							 if (arrExtCode.get(i).getSourceHeader() != null && !arrExtCode.get(i).getSourceHeader().isEmpty())
								 obj.put("SourceHeader", CreateSingleAttributeVal(arrExtCode.get(i).getSourceHeader()));
					 
							 if (arrExtCode.get(i).getSourceDescription() != null && !arrExtCode.get(i).getSourceDescription().isEmpty())
								 obj.put("SourceDescription", CreateSingleAttributeVal(arrExtCode.get(i).getSourceDescription()));
				 
							 if (!arrExtCode.get(i).getSourceEnabled())
								 obj.put("SourceStatus", CreateSingleAttributeVal("INAC"));
							 else
								 obj.put("SourceStatus", CreateSingleAttributeVal("ACTV"));
				 
							 if (arrExtCode.get(i).isDefaultvalue())
								 obj.put("DefaultValue", CreateSingleAttributeVal("Y"));
							 else
								 obj.put("DefaultValue", CreateSingleAttributeVal("N"));
				 
							 JSONObject obj1 = new JSONObject();		    
							 obj1.put("value", obj);
							 arrExtJson.put(obj1);
						 }
						 else
						 {
							 log.logError("Source Name and Source Code are required.");
						 }
					 }
				
					 objCodesJson.put("ExternalCode", arrExtJson);

				 }	
			
				 Set<String> setParentsJson = objCode.getParents();
				 Iterator objParentIter = setParentsJson.iterator();
				 JSONArray	arrParentsJson  = new JSONArray();
				 while (objParentIter.hasNext())
				 {
					 arrParentsJson.put(objParentIter.next().toString());
					 
				 }
				 objCodesJson.put("parents", arrParentsJson);
				 
				 objRDMJson.put("type", "configuration/entityTypes/RDM");
				 // The crosswalk value is the header:code key, so the same code always maps to the
				 // same crosswalk.
				 objRDMJson.put("crosswalks", CreateCrosswalk("configuration/sources/QIMSRDM", sKey, ""));
				 objRDMJson.put("attributes", objCodesJson);

				 arrRDM.add(objRDMJson.toString());	
		     }
			 else
			 {
				log.logError("LookUpHeader and ReltioCode both are required."); 
			 }
		  }
		  return arrRDM;
		 } 
		  catch(Exception e)  
		 {  
			log.logError("Error in convert code to json: " + e.toString());
			throw new Exception("Error in convert code to json: " + e.toString());
		 } 
	}
	/*
	 * Re-type the qualification, education and tender specialty codes as LKUP_IMS_SPECIALTY,
	 * send them in bulk and then disable source codes for duplicate canonical codes.
	 */
	public void syncSpecialty() throws Exception
	{
		if (m_objRDMCode.isEmpty())
		{
			// Do code caching if not done already
			CacheCodes();
		}
	
		HashMap<String, CodeManagement> mapSPEC = new HashMap<String, CodeManagement>();
		HashMap<String, CodeManagement> mapQUAL = new HashMap<String, CodeManagement>();
		HashMap<String, CodeManagement> mapEDUC = new HashMap<String, CodeManagement>();
		HashMap<String, CodeManagement> mapTEND = new HashMap<String, CodeManagement>();
		HashMap<String, JSONArray> mapSPECRDM = new HashMap<String, JSONArray>();
		HashMap<String, JSONArray> mapQUALRDM = new HashMap<String, JSONArray>();
		HashMap<String, JSONArray> mapEDUCRDM = new HashMap<String, JSONArray>();
		HashMap<String, JSONArray> mapTENDRDM = new HashMap<String, JSONArray>();
		HashMap<String, HashMap<String, String>> m_objLookupsLocal = new HashMap<String, HashMap<String, String>>();
		for ( Map.Entry<String, CodeManagement> objRDM : m_objRDMCode.entrySet() ) 
		{
			String sKey = objRDM.getKey();
			// The header is the part of the key before the first ":".
			String strHeader = sKey.split(":")[0];
			if (strHeader.equals("LKUP_IMS_SPECIALTY"))
			{
				mapSPEC.put(objRDM.getKey(), objRDM.getValue());
			}
			else if (strHeader.equals("LKUP_IMS_QUAL_SPECIALTY"))
			{
				mapQUAL.put(objRDM.getKey(), objRDM.getValue());
			}
			else if (strHeader.equals("LKUP_IMS_EDUC_SPECIALTY"))
			{
				mapEDUC.put(objRDM.getKey(), objRDM.getValue());
			}
			else if (strHeader.equals("LKUP_IMS_TEND_SPECIALTY"))
			{
				mapTEND.put(objRDM.getKey(), objRDM.getValue());
			}
		}

		// Convert get lookup details and JSON format.
		mapSPECRDM = getCodesInJsonFormatRDM(mapSPEC);
		mapQUALRDM = getCodesInJsonFormatRDM(mapQUAL);
		mapEDUCRDM = getCodesInJsonFormatRDM(mapEDUC);
		mapTENDRDM = getCodesInJsonFormatRDM(mapTEND);
		
		// Each result map is keyed by lookup header. A header with no codes gives null.
		JSONArray arrSPEC = mapSPECRDM.get("LKUP_IMS_SPECIALTY");
		JSONArray arrQUAL = mapQUALRDM.get("LKUP_IMS_QUAL_SPECIALTY");
		JSONArray arrEDUC = mapEDUCRDM.get("LKUP_IMS_EDUC_SPECIALTY");
		JSONArray arrTEND = mapTENDRDM.get("LKUP_IMS_TEND_SPECIALTY");

		JSONObject obj;
		String strSPEC;
		ArrayList<String> arrJSONSPEC = new ArrayList<String>();
		
		if (arrQUAL != null)
		{		
			for (int i = 0; i < arrQUAL.length(); i++)
			{
				// The cached JSON objects are retyped in place as LKUP_IMS_SPECIALTY. Each payload
				// is the header, "|", and a one-element JSON array.
				obj = arrQUAL.getJSONObject(i);
				obj.remove("type");
				obj.put("type", "rdm/lookupTypes/LKUP_IMS_SPECIALTY");
				JSONArray arr = new JSONArray();
				strSPEC = "LKUP_IMS_SPECIALTY|" + arr.put(obj).toString();
				arrJSONSPEC.add(strSPEC);
			}
		}
		if (arrEDUC != null)
		{		
			for (int i = 0; i < arrEDUC.length(); i++)
			{
				obj = arrEDUC.getJSONObject(i);
				obj.remove("type");
				obj.put("type", "rdm/lookupTypes/LKUP_IMS_SPECIALTY");
				JSONArray arr = new JSONArray();
				strSPEC = "LKUP_IMS_SPECIALTY|" + arr.put(obj).toString();
				arrJSONSPEC.add(strSPEC);
			}
		}
		if (arrTEND != null)
		{		
			for (int i = 0; i < arrTEND.length(); i++)
			{
				obj = arrTEND.getJSONObject(i);
				obj.remove("type");
				obj.put("type", "rdm/lookupTypes/LKUP_IMS_SPECIALTY");
				JSONArray arr = new JSONArray();
				strSPEC = "LKUP_IMS_SPECIALTY|" + arr.put(obj).toString();
				arrJSONSPEC.add(strSPEC);
			}
		}
		
		//Bulk call once list reaches 50 entries
		ArrayList<String> arrJSONSPECTemp = new ArrayList<String>();
		// Codes are sent in batches of 50. For example, 120 entries go out as 50, 50 and 20.
		for (int n = 0; n < arrJSONSPEC.size(); n++)
		{
			arrJSONSPECTemp.add(arrJSONSPEC.get(n));
			if  (arrJSONSPECTemp.size() >= 50)
			{
				applyCacheBulk(arrJSONSPECTemp);
				arrJSONSPECTemp.clear();
			}
		}
		if (arrJSONSPECTemp.size() > 0)
		{
			applyCacheBulk(arrJSONSPECTemp);
		}
		
		//Disable Source Code for duplicate Canonical codes
		DisableSrcCodeForDuplicateCanonicals();
	
	}
	
	/**
	 * Reloads the cache before grouping all codes by header.
	 */
	public HashMap<String, JSONArray> getCodesInJsonFormatRDM() throws Exception
	{
		CacheCodes();
		HashMap<String, JSONArray> mapRDM = getCodesInJsonFormatRDM(m_objRDMCode);
		
		return mapRDM;
	}

	/**
	 * Converts RDM lookup codes into the JSON layout Reltio expects, grouped by lookup header.
	 * A code that fails to convert is reported and skipped.
	 */
	private HashMap<String,JSONArray> getCodesInJsonFormatRDM(HashMap<String, CodeManagement> mapRDM) throws Exception {
		String sKey; 
		HashMap<String, JSONArray> mapReltioRDM = new HashMap<>();
		String strHeader="";
		CodeManagement objCode;
		JSONObject objCodesJson;
		try {
			for (Map.Entry<String,CodeManagement> objRDM : mapRDM.entrySet()) {
				boolean	bAddReltioCodeAndDesc = true;
				sKey= objRDM.getKey();
				objCode =objRDM.getValue();
				objCodesJson =new JSONObject();
				{
					try {						
					//add mandatory fields 
						if (objCode.getLookupHeader()==null || objCode.getReltioCode()==null || objCode.getLookupHeader().isEmpty() || objCode.getReltioCode().isEmpty()) {
							log.logError("LookUpHeader and ReltioCode both are required.");
							continue;
						}
						
						strHeader = objCode.getLookupHeader();
						// Removing the code prefix from values applies only when the flag is on
						// and the header is not in m_arrayexcludeheaders; excluded headers keep
						// the "code-description" form.
						if((m_RemoveReltioCodeFromVal &&  m_arrayexcludeheaders ==null) || (m_RemoveReltioCodeFromVal &&  m_arrayexcludeheaders !=null && !m_arrayexcludeheaders.contains(strHeader)))
						 bAddReltioCodeAndDesc = false;
						
						objCodesJson.put("type", "rdm/lookupTypes/" + objCode.getLookupHeader());
						objCodesJson.put("tenantId", "__RDM_TENANT__");
						objCodesJson.put("code", objCode.getReltioCode());
						// Only status "INAC" disables a code; a null or empty status counts as
						// enabled.
						if(objCode.getStatus()!=null && !objCode.getStatus().isEmpty())
							if(objCode.getStatus().equals("INAC"))
								objCodesJson.put("enabled", false);
							else
								objCodesJson.put("enabled", true);
						else
								objCodesJson.put("enabled", true);
					
					//description
					ArrayList<ReltioDescription> arrDesc = objCode.getReltioDescription();
					JSONArray arrDescJson = new JSONArray();
					JSONArray arrParentCountry = new JSONArray();
					// Parents are seeded from the static m_objRDMCode, not from mapRDM, so every
					// key in mapRDM must also be in m_objRDMCode; a missing key throws and the
					// inner catch skips that code.
					Iterator<String> itr=m_objRDMCode.get(sKey).getParents().iterator();
					while(itr.hasNext())
					{
						arrParentCountry.put(itr.next());
					}
					String strReltioDesc = "";
				if(arrDesc!=null && arrDesc.size()>0)	{
					for(int i =0; i<arrDesc.size(); i++) {
						
						if ((arrDesc.get(i).getLanguage()==null || arrDesc.get(i).getStringDescription()==null || arrDesc.get(i).getLanguage().isEmpty() || arrDesc.get(i).getStringDescription().isEmpty())) {
							log.logError("Language and Description are required.");
							continue;
						}
						//add languagecode
						JSONObject obj = new JSONObject();
						// Only the first two dash parts are used, for example "EN-us" becomes
						// "en-US".
						if(arrDesc.get(i).getLanguage().contains("-")) {
							 obj.put("languageCode", arrDesc.get(i).getLanguage().split("-")[0].toLowerCase() + "-" + arrDesc.get(i).getLanguage().split("-")[1].toUpperCase());
						}else if(arrDesc.get(i).getCountry()!=null && !arrDesc.get(i).getCountry().isEmpty()) {
							 obj.put("languageCode", arrDesc.get(i).getLanguage().toLowerCase() + "-" + arrDesc.get(i).getCountry().toUpperCase());
						}else {					
							 obj.put("languageCode", arrDesc.get(i).getLanguage().toLowerCase());
						}
						//add value 
						obj.put("value", arrDesc.get(i).getStringDescription());
						//add description
						obj.put("description", arrDesc.get(i).getShortDescription());
						// An empty locale list keeps every localization; otherwise lowercase
						// "language-country" must be listed, for example "en-us".
						if(m_lstLocaleCountryList ==null || m_lstLocaleCountryList.size()==0 || (arrDesc.get(i).getCountry()!=null && !arrDesc.get(i).getCountry().isEmpty() && m_lstLocaleCountryList.contains(arrDesc.get(i).getLanguage().toLowerCase() + "-" +arrDesc.get(i).getCountry().toLowerCase()))){
						
							arrDescJson.put(obj);
							if(m_bAddCountryAsParent && !m_arrayDoNotAddCountryParentForHeaders.contains(strHeader) && arrDesc.get(i).getCountry()!=null && !arrDesc.get(i).getCountry().isEmpty())
							{
								// A country parent is added only for localizations that passed the
								// locale filter.
								arrParentCountry.put("rdm/lookupTypes/"+m_strCountryParentHeader+"/"+arrDesc.get(i).getCountry());
							}
						}
						// The first description is kept unless a later language contains "en"
						// anywhere, in which case the last such description wins.
						if(strReltioDesc!=null && !strReltioDesc.isEmpty())
						{
							if(arrDesc.get(i).getLanguage().toLowerCase().contains("en"))
							{
								strReltioDesc = arrDesc.get(i).getStringDescription();
							}
						}
						else
						{
							strReltioDesc = arrDesc.get(i).getStringDescription();
						}
						
						// Second variant keyed by language alone; it is filtered against the list
						// by the bare lowercase language.
						JSONObject obj1 = new JSONObject(obj.toString());
						obj1.remove("languageCode");
						String [] strArrLocale = arrDesc.get(i).getLanguage().split("-");
						if(strArrLocale.length==2)
						{
							obj1.put("languageCode", strArrLocale[0].toLowerCase()+"-"+strArrLocale[1].toUpperCase());
						}
						else
						{
							obj1.put("languageCode", arrDesc.get(i).getLanguage().toLowerCase());
						}
						
						if((m_lstLocaleCountryList ==null || m_lstLocaleCountryList.size() ==0) || m_lstLocaleCountryList.contains(arrDesc.get(i).getLanguage().toLowerCase()))
						arrDescJson.put(obj1);
					}
					for(int i=0;i<arrDesc.size();i++)
					{
						// Joins the language with the country, so "en-gb" plus "GB" splits into
						// three parts; the region carried inside the language string ("GB") is
						// then taken out of the parents.
						String[] strLangCountry = (arrDesc.get(i).getLanguage().toLowerCase()+"-"+arrDesc.get(i).getCountry()).split("-");
						if(strLangCountry.length==3)
						{
							for(int j=0;j<arrParentCountry.length();j++)
							{
								if(("rdm/lookupTypes/"+m_strCountryParentHeader+"/"+strLangCountry[1].toUpperCase()).equals(arrParentCountry.get(j)))
									{
										arrParentCountry.remove(j);
									}
							}
						}
					}
					// Removes duplicates by languageCode, keeping the first entry for each code;
					// HashSet iteration does not preserve the original order.
					Set setDesc = new HashSet();
					Set setLang = new HashSet<>();
					for(int n=0;n<arrDescJson.length();n++)
					{		
						if(!setLang.contains(arrDescJson.getJSONObject(n).getString("languageCode")))
							setDesc.add(arrDescJson.get(n).toString());
						setLang.add(arrDescJson.getJSONObject(n).getString("languageCode"));
					}
					arrDescJson = new JSONArray();
					Iterator iter = setDesc.iterator();
					{
						while(iter.hasNext())
						{
							JSONObject obj = new JSONObject(iter.next().toString());
							arrDescJson.put(obj);
						}
					}
					objCodesJson.put("localizations", arrDescJson);
				}
					//external code 
					ArrayList<ExternalCode> arrExtCode = objCode.getExternalCode();
					JSONArray arrExtJson = new JSONArray();
					if(arrExtCode==null)
						arrExtCode = new ArrayList<>();
					Set<String> objUniqueSrcCode = new HashSet<String>(); 
					for(int i =0; i<arrExtCode.size(); i++) {						
						if ((arrExtCode.get(i).getSourceName()==null || arrExtCode.get(i).getSourceCode()==null || arrExtCode.get(i).getSourceName().isEmpty() || arrExtCode.get(i).getSourceCode().isEmpty())) {
							log.logError("Source Name and Source Code are required.");
							continue;
						}
						String strUniqueSrcCode = arrExtCode.get(i).getSourceName() + ":" + arrExtCode.get(i).getSourceCode();
						// Repeated source:code pairs are dropped only when source-to-country
						// mapping is off; otherwise each is kept, and exact JSON duplicates are
						// removed later by the merge set.
						if(!m_bDoNotMaintainSourceCodeToCountryMapping || !objUniqueSrcCode.contains(strUniqueSrcCode)) {
							objUniqueSrcCode.add(strUniqueSrcCode);
							JSONObject objSrc = new JSONObject(); 
							JSONObject obj = new JSONObject(); 							
							obj.put("code", arrExtCode.get(i).getSourceCode());
							//add value
							String strCountryAndHeader = "";
							if(arrExtCode.get(i).getSourceCountry()!=null && !arrExtCode.get(i).getSourceCountry().isEmpty()) {		
								strCountryAndHeader = arrExtCode.get(i).getSourceCountry() + ":";
								if(m_bAddCountryAsParent && !m_arrayDoNotAddCountryParentForHeaders.contains(strHeader))
								{
									arrParentCountry.put("rdm/lookupTypes/"+m_strCountryParentHeader+"/"+arrExtCode.get(i).getSourceCountry());
								}
							}
								if(arrExtCode.get(i).getSourceHeader()!=null && !arrExtCode.get(i).getSourceHeader().isEmpty()) {
									if(strCountryAndHeader!=null && !strCountryAndHeader.isEmpty())
										strCountryAndHeader += arrExtCode.get(i).getSourceHeader();
									else
										strCountryAndHeader = ":" + arrExtCode.get(i).getSourceHeader();
								}
								if(strCountryAndHeader==null || strCountryAndHeader.isEmpty())
									strCountryAndHeader = arrExtCode.get(i).getSourceDescription();
								if(strCountryAndHeader==null || strCountryAndHeader.isEmpty())
									strCountryAndHeader = arrExtCode.get(i).getSourceCode();
								if(m_strAppendSourceCodeWithCountryForSourceMappings)
								{
									strCountryAndHeader+=":"+arrExtCode.get(i).getSourceCode(); 
								}
							if(m_bDoNotMaintainSourceCodeToCountryMapping) {
								obj.put("value", arrExtCode.get(i).getSourceCode());
							} else {
								obj.put("value", strCountryAndHeader);
							}
							boolean bSourceEnabled = arrExtCode.get(i).getSourceEnabled();
							obj.put("enabled", bSourceEnabled);
							obj.put("canonicalValue",false );
							obj.put("downStreamDefaultValue",false );
							JSONArray objArr = new JSONArray();
							objArr.put(obj);
							objSrc.put("source", arrExtCode.get(i).getSourceName());
							objSrc.put("values", objArr);
							arrExtJson.put(objSrc);
						}
					}
					
						boolean bReltioSource = false;
					
						for(int i=0;i<arrExtJson.length();i++)
						{
							JSONObject obj = arrExtJson.getJSONObject(i);
							// For canonical-source values, the text after the first "-" (unless
							// m_RemoveReltioCodeFromVal) and before the first ":" is kept. For
							// example, "01-Cardiology:US" becomes "Cardiology", and the value is
							// written back as reltioCode + "-Cardiology".
							if(obj.getString("source").equals(m_strCanonicalSource)){
								bReltioSource = true;
									for(int k=0;k<arrExtJson.getJSONObject(i).getJSONArray("values").length();k++)
									{
										String strReltioDesc1 = "";
										String strValue = obj.getJSONArray("values").getJSONObject(k).getString("value");
										if(!m_RemoveReltioCodeFromVal && strValue.contains("-"))
											strValue = strValue.substring(strValue.indexOf("-")+1).trim();
										
										if(strValue.contains(":"))
											strValue = strValue.substring(0,strValue.indexOf(":")).trim();
										if(strValue==null || strValue.isEmpty())
											{
												strValue = obj.getJSONArray("values").getJSONObject(k).getString("value");
											}
										if(strValue.contains(":"))
											strValue = strValue.substring(0,strValue.indexOf(":")).trim();
											
										if(!m_strCanonicalValueOverride)
											strReltioDesc1 = strValue;
										// With m_strCanonicalValueOverride set, strReltioDesc1
										// stays empty, so the chosen localization description is
										// used instead.
										if(strReltioDesc1==null || strReltioDesc1.isEmpty()) strReltioDesc1 = strReltioDesc;
											if(m_RemoveReltioCodeFromVal && !bAddReltioCodeAndDesc)
												arrExtJson.getJSONObject(i).getJSONArray("values").getJSONObject(k).put("value", strReltioDesc1);
											else
												arrExtJson.getJSONObject(i).getJSONArray("values").getJSONObject(k).put("value", objCode.getReltioCode()+"-"+ strReltioDesc1);
										
									}
							}
						}
						// With no entry for the canonical source, one is built from the Reltio
						// code and marked canonical.
						if(!bReltioSource)
						{
							String strCodeDesc = "";
							if(objCode.getReltioCode().contains("."))
								strCodeDesc = objCode.getReltioCode().substring(objCode.getReltioCode().lastIndexOf(".")+1);
							JSONObject objR = new JSONObject();
							objR.put("code", objCode.getReltioCode());
							if ((m_RemoveReltioCodeFromVal && !bAddReltioCodeAndDesc))
								objR.put("value", strReltioDesc);
							else
								objR.put("value", objCode.getReltioCode()+"-"+strReltioDesc);
							objR.put("enabled", true);
							objR.put("canonicalValue",true );
							objR.put("downStreamDefaultValue",true );
							JSONArray objArrR = new JSONArray();
							objArrR.put(objR);
							JSONObject objSrcR = new JSONObject();
							objSrcR.put("source", m_strCanonicalSource);
							objSrcR.put("values",objArrR );
							arrExtJson.put(objSrcR);
						}
					

					//sources code merge 
					Set setSrc = new HashSet();
					for(int n=0;n<arrExtJson.length();n++)
					{
						setSrc.add(arrExtJson.get(n).toString());
					}
					arrExtJson = new JSONArray();
					Iterator iter = setSrc.iterator();
					HashMap<String, JSONObject> mapExt = new HashMap<>(); 
					{
						while(iter.hasNext())
						{
							JSONObject obj = new JSONObject(iter.next().toString());
							if(mapExt.containsKey(obj.getString("source"))) {
								mapExt.get(obj.getString("source")).getJSONArray("values").put(obj.getJSONArray("values").get(0));
							} else {
								mapExt.put(obj.getString("source"), obj );
							}
						}
					}
					for(Map.Entry<String, JSONObject> mapE : mapExt.entrySet()) {
							arrExtJson.put(mapE.getValue());
					}
					objCodesJson.put("sourceMappings", arrExtJson);

					String strCanonicalValue = "";					
					if(objCodesJson.has("localizations")) {
						for(int c=0; c<objCodesJson.getJSONArray("localizations").length(); c++) {
							// Only the exact code "en" counts; "en-US" does not.
							if(objCodesJson.getJSONArray("localizations").getJSONObject(c).getString("languageCode").equals("en")) {
								strCanonicalValue = objCodesJson.getJSONArray("localizations").getJSONObject(c).getString("value");
								break;
							}
						}	
					}
					for(int a=0; a<objCodesJson.getJSONArray("sourceMappings").length(); a++) {
						if(objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getString("source").equals(m_strCanonicalSource)) {
							boolean bCanonical = false;
							for(int b=0; b<objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").length(); b++) {
								objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).remove("canonicalValue");
								objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).remove("downStreamDefaultValue");
								// When no exact "en" localization exists, strCanonicalValue stays
								// empty, so the first value of the canonical source matches and
								// becomes the canonical and downstream default; later matches are
								// forced to false.
								if(objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).getString("value").contains(strCanonicalValue) && !bCanonical) {
									objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).put("canonicalValue",true);
									objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).put("downStreamDefaultValue",true);
									bCanonical = true;
								} else {
									objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).put("canonicalValue",false);
									objCodesJson.getJSONArray("sourceMappings").getJSONObject(a).getJSONArray("values").getJSONObject(b).put("downStreamDefaultValue",false);
								}
							}
							// Only one canonical-source entry exists after the merge, so the loop
							// stops at it.
							break;
						}
					}
					
					if(strHeader.equals("LKUP_IMS_QUAL_SPECIALTY")) {
						 arrParentCountry.put("rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/QUAL");
					} else if(strHeader.equals("LKUP_IMS_EDUC_SPECIALTY")) {
						 arrParentCountry.put("rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/EDUC");
					} else if(strHeader.equals("LKUP_IMS_TEND_SPECIALTY")) {
						 arrParentCountry.put("rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/TEND");
					}
					// m_RegularSpecialty is keyed as "header:reltioCode".
					if(m_RegularSpecialty.containsKey(strHeader + ":" + objCode.getReltioCode())) {
						arrParentCountry.put("rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/SPEC");
					}
					Set objParent = objCode.getParents();
					Iterator objiter1 = objParent.iterator();
					while(objiter1.hasNext())
						arrParentCountry.put(objiter1.next().toString());
					// Duplicate parents collapse here, since the same country can come from
					// several descriptions and sources.
					Set setParent = new HashSet();
					for(int n=0;n<arrParentCountry.length();n++)
					{
						setParent.add(arrParentCountry.get(n).toString());
					}
					arrParentCountry = new JSONArray();
					Iterator iter1 = setParent.iterator();
					while(iter1.hasNext())
					{
						arrParentCountry.put(iter1.next().toString());
					}
					// Codes of the country header itself never get parents.
					if(!strHeader.equals(m_strCountryParentHeader))
						objCodesJson.put("parents",arrParentCountry);
					//grouping based on header 
				if(mapReltioRDM.containsKey(strHeader)) {
					mapReltioRDM.get(strHeader).put(objCodesJson);
				} else {
					JSONArray arrJSON1 = new JSONArray();
					arrJSON1.put(objCodesJson);
					mapReltioRDM.put(strHeader, arrJSON1);
				}
					} catch (Exception e) {
						System.out.println(e.toString() + "Key:" + sKey);
					} //endtry
				}				
			}
		} catch (Exception e) {
			log.logError("Error in convert code to json: " + e.toString());
			throw new Exception("Error in convert code to json: " + e.toString());
		}
		return mapReltioRDM;
	}
		
		public String applySourceCodeBulk(String InCodeJSON, boolean bCreateReltioCode, boolean bReturnJSON) throws Exception {
			/**
			 * Function to apply Reltio Source Code
			 */
			try {
				JSONArray arrIN = new JSONArray(InCodeJSON);
				String strHeader = "";
				String strReltioCode = "";
				ArrayList<String> arrObjCode = new ArrayList<String>();
		        String sRetVal = "";

				// Iterate the Input
				for (int i=0; i<arrIN.length(); i++)
				{
					JSONObject objCode = arrIN.getJSONObject(i);
					// Only the first value of LookupHeader and of ReltioCode is used. A missing
					// attribute throws, and the catch block rethrows it with the whole input
					// appended.
					strHeader = ((JSONObject)(objCode.getJSONObject("attributes").getJSONArray("LookupHeader").getJSONObject(0))).getString("value");
					strReltioCode = ((JSONObject)(objCode.getJSONObject("attributes").getJSONArray("ReltioCode").getJSONObject(0))).getString("value");

					if(m_objRDMCode.isEmpty())
			            CacheCodes();
					
					// Cache keys have the form header:code. The cleanup methods split them on ":"
					// to recover the two parts.
					String sKey = strHeader + ":" + strReltioCode;

					if(strHeader.equals("LKUP_IMS_SPECIALTY")) {
						m_RegularSpecialty.put(sKey, "rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/SPEC");
					}
					
					if (!m_objRDMCode.containsKey(sKey)) {
						if(bCreateReltioCode) {
							parseRDMResponse("[" + objCode.toString() + "]");
							HashMap<String,CodeManagement> objRDM = new HashMap<String,CodeManagement>();
							objRDM.put(sKey, m_objRDMCode.get(sKey));
							String strJSON = strHeader + "|" + getCodesInJsonFormatRDM(objRDM).get(strHeader).toString();
							arrObjCode.add(strJSON);
							if(bReturnJSON) {
								sRetVal = sRetVal + "|Success-Create|" + strJSON;							
							}
							else
							{
								sRetVal = sRetVal + "|Success-Create|";
							}
						}
					}
					else if (m_objRDMCode.containsKey(sKey)) {
						parseRDMResponse("[" + objCode.toString() + "]");
						HashMap<String,CodeManagement> objRDM = new HashMap<String,CodeManagement>();
						objRDM.put(sKey, m_objRDMCode.get(sKey));
						String strJSON = strHeader + "|" + getCodesInJsonFormatRDM(objRDM).get(strHeader).toString();
						arrObjCode.add(strJSON);												
						if(bReturnJSON) {
							sRetVal = sRetVal + "|Success-Update|" + strJSON;							
						}
						else
						{
							sRetVal = sRetVal + "|Success-Update|";
						}

					}
				}
				
				// Whenever any entry was collected, the returned text becomes applyCacheBulk's
				// output, and the per-entry status text built above is dropped.
				if(arrObjCode.size() > 0) {
					sRetVal = applyCacheBulk(arrObjCode);
				}
				
				// Without bReturnJSON the caller always receives an empty string, even after
				// changes were applied.
				if(bReturnJSON) {
					return sRetVal;
				}
				else
				{
					return "";
				}
				
			}
			catch (Exception e) {
				log.logError("Error in convert code to json: " + e.toString());
				// The full input JSON is appended to the rethrown message.
				throw new Exception("Error creating source code: " + e.toString() + InCodeJSON);
			}
		}
		
		public String applySourceCode(String InCodeJSON, String strHeader, String strReltioCode, boolean bCreateReltioCode, boolean bReturnJSON) throws Exception {
			/**
			 * Function to apply Reltio Source Code
			 */
			try {
				// When the code is not cached and bCreateReltioCode is false, only "header:code"
				// is returned and nothing is sent.
				String sRetVal = strHeader + ":" + strReltioCode;
				
				if(m_objRDMCode.isEmpty())
		            CacheCodes();

				ArrayList<String> arrObjCode = new ArrayList<String>();
				
				// Validate the input JSON
				new JSONObject(InCodeJSON);

				String sKey = strHeader + ":" + strReltioCode;

				if (!m_objRDMCode.containsKey(sKey)) {
					if(bCreateReltioCode) {
						
						parseRDMResponse("[" + InCodeJSON + "]");
						HashMap<String,CodeManagement> objRDM = new HashMap<String,CodeManagement>();
						objRDM.putIfAbsent(sKey, m_objRDMCode.get(sKey));
						
						String strJSON = strHeader + "|" + getCodesInJsonFormatRDM(objRDM).get(strHeader).toString();
						arrObjCode.add(strJSON);
						
						if(bReturnJSON) {
							sRetVal = sRetVal + "|Success-Create|" + strJSON;							
						}
						else
						{
							sRetVal = sRetVal + "|Success-Create|";
						}
					}
				}
				else if (m_objRDMCode.containsKey(sKey)) {
					
					parseRDMResponse("[" + InCodeJSON + "]");
					HashMap<String,CodeManagement> objRDM = new HashMap<String,CodeManagement>();
					objRDM.putIfAbsent(sKey, m_objRDMCode.get(sKey));

					String strJSON = strHeader + "|" + getCodesInJsonFormatRDM(objRDM).get(strHeader).toString();
					arrObjCode.add(strJSON);

					if(bReturnJSON) {
						sRetVal = sRetVal + "|Success-Update|" + strJSON;							
					}
					else
					{
						sRetVal = sRetVal + "|Success-Update|";
					}
				}
				
				if(arrObjCode.size() > 0) {
					// Each entry is applied on its own. Its header is a lookup header, so
					// applyCacheReltioRDM takes the per-header POST path.
					applyCache(arrObjCode);
				}
				
				// The return value always starts with "header:code", even when bReturnJSON is
				// false.
				return sRetVal;
			}
			catch (Exception e) {
				log.logError("Error in convert code to json: " + e.toString());
				throw new Exception("Error creating source code: " + e.toString() + InCodeJSON);
			}
		}
		
		public void createSourceCode(String strSourceName, String strSourceHeaderXref) throws Exception
		{
			
		}
		/**
		 * Only mode 0 does anything here: it sends a DELETE for every cached header:code key.
		 */
		public void cleanupRDMNew(int nMode) throws Exception {
			int nCleanUpFULL = 0;
			int nCleanUpOK = 1;
			try {
				if(m_objRDMCode.isEmpty())
		            CacheCodes();
				
				if(nMode == nCleanUpFULL) {
					Iterator<String> keySetIterator = m_objRDMCode.keySet().iterator();
					 
					while(keySetIterator.hasNext()){
					  String key = keySetIterator.next();
					  String strHdrCode[] = key.split(":");
					  String strHeader =  strHdrCode[0];
					  String strRDMCode = strHdrCode[1];
					  cleanupRDM(strHeader, strRDMCode);
					}
				}
			}
			catch(Exception e){
				throw new Exception("cleanupRDM failed!" + e.toString());
			}
		}
		/**
		 * Mode 0 clears every header in m_objLookups. Mode 1 clears only the headers listed as
		 * values of LKUP_IMS_CEF_TO_RELTIO_HEADER_XREF.
		 */
		public void cleanupRDM(int nMode) throws Exception {
			int nCleanUpFULL = 0;
			int nCleanUpOK = 1;
			try {
				if(m_objRDMCode.isEmpty())
		            CacheCodes();
				
				HashMap<String, String> mapHeaders = new HashMap<String, String>();
				
				if(nMode == nCleanUpFULL) {
					for (Map.Entry<String, HashMap<String, String>> obj : m_objLookups.entrySet()) {
						cleanupRDM(obj.getKey());
					}
				}
				if(nMode == nCleanUpOK) {
					String strOKHeaderXref = "LKUP_IMS_CEF_TO_RELTIO_HEADER_XREF";
					if(m_objLookups.containsKey(strOKHeaderXref)) {
						HashMap<String, String> mapOKHeaders = m_objLookups.get(strOKHeaderXref);
					
						for (Map.Entry<String, String> obj : mapOKHeaders.entrySet()) {
							cleanupRDM(obj.getValue());
						}
					
					}
				}
			}
			catch(Exception e){
				throw new Exception("cleanupRDM failed!" + e.toString());
			}
		}

		/**
		 * Deletes only the cached codes whose header part equals strHeaderIN.
		 */
		public void cleanupRDMNew(String strHeaderIN) throws Exception {
			try {
				if(m_objRDMCode.isEmpty())
		            CacheCodes();
				
				Iterator<String> keySetIterator = m_objRDMCode.keySet().iterator();
				 
				while(keySetIterator.hasNext()){
				  String key = keySetIterator.next();
				  String strHdrCode[] = key.split(":");
				  String strHeader =  strHdrCode[0];
				  String strRDMCode = strHdrCode[1];
				  if(strHeader.equals(strHeaderIN))
				  {
					  cleanupRDM(strHeader, strRDMCode);
				  }
				}

			}
			catch(Exception e){
				throw new Exception("cleanupRDM failed for header " + strHeaderIN + e.toString());
			}
		}

		/**
		 * Deletes each code that m_objLookups holds under this header. An unknown header does
		 * nothing, and a null code map only prints a message.
		 */
		public void cleanupRDM(String strHeader) throws Exception {
			try {
				if(m_objRDMCode.isEmpty())
		            CacheCodes();
				
				HashMap<String, String> mapCodes = new HashMap<String, String>();
				if(m_objLookups.containsKey(strHeader)) {
					mapCodes = m_objLookups.get(strHeader);
					if(mapCodes != null) {
			    		 for (Map.Entry<String, String> obj : mapCodes.entrySet()) {
			    			 cleanupRDM(strHeader,obj.getKey());
			    		 }
					}
					else
					{
						System.out.println(strHeader + " Header is Empty");
					}
				}
			}
			catch(Exception e){
				throw new Exception("cleanupRDM failed!" + e.toString());
			}
		}
		public String cleanupRDM(String strHeader, String strCode) throws Exception {
			try {
				
				StringBuilder sbError = new StringBuilder("");
				// Spaces and slashes are escaped so the code stays one URL path segment, e.g. "A/B
				// C" becomes "A%2FB%20C". No other characters are escaped.
				String strCodeTemp = strCode.replace(" ", "%20");
				strCodeTemp = strCodeTemp.replace("/","%2F");
				
				String strOutput = SendRequestRDM(log, m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/"+ strHeader + "/"+ strCodeTemp +"/", "DELETE", "", sbError);
				
				// Failure is detected through sbError, which SendRequestRDM fills for this
				// request.
				if (sbError.length() > 0) {
					throw new Exception(sbError.toString());
				}
				System.out.println(strOutput + " Code Removed:" + strHeader + "/"+ strCodeTemp);
				return strOutput;
			}
			catch(Exception e){
				throw new Exception("Code CleanUp failed for " + strHeader + ":" + strCode + e.toString());
			}
			
		}
		
		public String applyCacheReltioRDM(String INstrReltioRDM) throws Exception {
			// Rejects input with no "|" and input whose header before the first "|" is empty.
			if(INstrReltioRDM.indexOf("|") <= 0)
			{
				throw new Exception("Input Not a valid format:" + INstrReltioRDM);
			}
			String strLookupType = INstrReltioRDM.substring(0, INstrReltioRDM.indexOf("|"));
			// The body is everything after the first "|", with the __RDM_TENANT__ placeholder
			// replaced by the tenant ID.
			String strReltioRDM = INstrReltioRDM.substring(INstrReltioRDM.indexOf("|") + 1).replace("__RDM_TENANT__", m_strRDMTenantID);

			try {
				
        		// The code cache is rebuilt on every call, not only when it is null.
        		CacheCodes();
        	
	        	if(strLookupType.equals("LOOKUP_TYPE_CONFIGURATION"))
	    		{
    				// This local log hides the instance field, so the error check below sees only
    				// this call's requests. The catch block at the end still writes to the
    				// instance log.
    				RequestLog log = new RequestLog();
    				ArrayList<String> arrDummy = new ArrayList<String>();
    				// An input such as "X|" passes the format check but has an empty body and is
    				// rejected here.
    				if((strLookupType != null) && (!strLookupType.isEmpty()) && (strReltioRDM != null) && (!strReltioRDM.isEmpty())) {
    					JSONArray arr = new JSONArray(strReltioRDM);
    					// Only the first element of the input array is merged into the tenant
    					// configuration. Any further configuration objects that applyCacheBulk
    					// gathered into the array are not read.
    					JSONObject temp = arr.getJSONObject(0);
    					StringBuilder sbError = new StringBuilder("");
    					List<String> ReltioAllURIs = new ArrayList<String>();
    					List<String> ReltioAllSourceURIs = new ArrayList<String>();
    					String strReltioConfig = SendRequestRDM(log, m_strRDMTenantUrl + "/configuration/" + m_strRDMTenantID + "/", "GET", null, sbError);
    					JSONObject objoutput= new JSONObject(strReltioConfig);
    					// The current tenant configuration is fetched so that only lookup types
    					// and sources whose uri is not already present get appended. The whole
    					// merged object is then sent back.
    					for(int i=0;i<objoutput.getJSONArray("lookupTypes").length();i++) {
    						ReltioAllURIs.add(objoutput.getJSONArray("lookupTypes").getJSONObject(i).getString("uri")); 
    					}	
    					for(int i=0;i<objoutput.getJSONArray("sources").length();i++) {
    						ReltioAllSourceURIs.add(objoutput.getJSONArray("sources").getJSONObject(i).getString("uri")); 
    					}	
    					
    					for(int j=0;j<arr.getJSONObject(0).getJSONArray("lookupTypes").length();j++) {
    						if(!ReltioAllURIs.contains(arr.getJSONObject(0).getJSONArray("lookupTypes").getJSONObject(j).getString("uri"))) {
    	    					objoutput.append("lookupTypes", arr.getJSONObject(0).getJSONArray("lookupTypes").getJSONObject(j));
    						}
    					}	
    					for(int j=0;j<arr.getJSONObject(0).getJSONArray("sources").length();j++) {
    						if(!ReltioAllSourceURIs.contains(arr.getJSONObject(0).getJSONArray("sources").getJSONObject(j).getString("uri"))) {
    	    					objoutput.append("sources", arr.getJSONObject(0).getJSONArray("sources").getJSONObject(j));
    						}
    					}	
    					String strOutput = SendRequestRDM(log, m_strRDMTenantUrl + "/configuration/" + m_strRDMTenantID + "/", "PUT", objoutput.toString(), sbError);
    					 // The full configuration is PUT twice, each followed by a 60-second
    					 // sleep, so this branch blocks for at least two minutes. Only the second
    					 // PUT's response is kept.
    					 TimeUnit.SECONDS.sleep(60);
    					        strOutput = SendRequestRDM(log, m_strRDMTenantUrl + "/configuration/" + m_strRDMTenantID + "/", "PUT", objoutput.toString(), sbError);
    					        TimeUnit.SECONDS.sleep(60);
    					
    					if (!log.getErrorsString().isEmpty()) {
    						throw new Exception(log.getErrorsString());
    					}
    				
    					// Text collected in sbError replaces the response as the return value.
    					if(sbError.toString().length() > 0)
    					strOutput = sbError.toString();
	    				return strOutput;
    				}
	    		else {
	    			throw new Exception("LookUp Type or LookUp body cannot be null.");
	    		}
	    		}
        		else if(strLookupType.equals("APPLY_RDM_DIRECT"))
				{
    				RequestLog log = new RequestLog();
    				ArrayList<String> arrDummy = new ArrayList<String>();
    				if((strLookupType != null) && (!strLookupType.isEmpty()) && (strReltioRDM != null) && (!strReltioRDM.isEmpty())) {

	    				addRDMSourceAndHeader(strReltioRDM);
	    				StringBuilder sbError = new StringBuilder("");
	    				String strReltioRDM_temp = "";
	    				parseReltioRDMResponse(strReltioRDM);

	    				String strOutput = SendRequestRDM(log, m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/", "POST", strReltioRDM, sbError);
    				
	    				if (!log.getErrorsString().isEmpty()) {
	    					throw new Exception(log.getErrorsString());
	    				}
	    				if(sbError.toString().length() > 0)
	    				{
	    					strOutput = sbError.toString();
	    				}
	    				return strOutput;
    				}
    				else {
    					throw new Exception("LookUp Type or LookUp body cannot be null.");
    				}
				}
        		else
        		{
    				RequestLog log = new RequestLog();
    				ArrayList<String> arrDummy = new ArrayList<String>();
    				if((strLookupType != null) && (!strLookupType.isEmpty()) && (strReltioRDM != null) && (!strReltioRDM.isEmpty())) {

	    				addRDMSourceAndHeader(strReltioRDM);
	    				StringBuilder sbError = new StringBuilder("");
	    				String strReltioRDM_temp = "";
	    				parseReltioRDMResponse(strReltioRDM);

	    				HashMap<String, CodeManagement> objRDM = new HashMap<String,CodeManagement>();
	    				JSONArray arrRDM_temp = new JSONArray(strReltioRDM);
	    				HashMap<String, JSONArray> arrRDM = new HashMap<String,JSONArray>();
	    				HashMap<String,CodeManagement> objRDM_temp = new HashMap<String,CodeManagement>();
	    				
	    				for(int i=0; i < arrRDM_temp.length();i++) {
	    					JSONObject objTemp = arrRDM_temp.getJSONObject(i);
	    					
	    					// The header is the last segment of the type URI, e.g.
	    					// "rdm/lookupTypes/LKUP_X" gives "LKUP_X". This matches the
	    					// header:code keys of m_objRDMCode.
	    					String sHeader = objTemp.getString("type").split("/")[objTemp.getString("type").split("/").length-1];
	    					String sCode = objTemp.getString("code");
	    					String sKey = sHeader + ":" + sCode;
	    					objRDM_temp.put(sKey,  m_objRDMCode.get(sKey));
	    					
	    				}
	    				
	    				// Codes are regrouped by header, and one POST is sent per header.
	    				arrRDM = getCodesInJsonFormatRDM(objRDM_temp);
	    				
	    				String strOutput = "";
	    				String strTempPostBody = "";
	    				for (Map.Entry<String, JSONArray> map : arrRDM.entrySet()) {
	    					strTempPostBody = map.getValue().toString();
	    					
	    					// The regenerated JSON can contain the tenant placeholder again, so it
	    					// is replaced once more.
	    					strTempPostBody = strTempPostBody.replace("__RDM_TENANT__", m_strRDMTenantID);
	    					strOutput = strOutput + SendRequestRDM(log, m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/", "POST", strTempPostBody, sbError);
	    				}
    				
	    				// Responses are JSON arrays joined end to end, so "[a][b]" becomes
	    				// "[a,b]". Only an exact "][" join is merged.
	    				strOutput=strOutput.replace("][", ",");
	    				
	    				if (!log.getErrorsString().isEmpty()) {
	    					throw new Exception(log.getErrorsString());
	    				}
	    				if(sbError.toString().length() > 0)
	    				{
	    					strOutput = sbError.toString();
	    				}
	    				return strOutput;
    				}
    				else {
    					throw new Exception("LookUp Type or LookUp body cannot be null.");
    				}
        		}
			}
			catch (Exception e) {
				log.logError("Error in applyCache: " + e.toString());
				throw new Exception("Error in applyCache: " + e.toString());
			}
		}
		
		public String applyCacheBulk(ArrayList<String> InarrRDM) throws Exception {
			ArrayList<String> arrRDM = InarrRDM;
			
			try {
				String strOutput = "";
				String strJSON = "";
				String strHeader = "";
				
				if(arrRDM.size() > 0) {
					JSONArray arrJSONBulk = new JSONArray();
					JSONArray arrJSONConfig = new JSONArray();
					JSONArray arrJSONDirect = new JSONArray();
					JSONArray arrJSON1;
					JSONObject objJSON;
					// Iterate the entries
					for (int i=0; i<arrRDM.size(); i++)
					{
						strJSON = arrRDM.get(i);
						if(strJSON.contains("|")) {
							strHeader = strJSON.substring(0, strJSON.indexOf("|"));
							if(strHeader.equals("LOOKUP_TYPE_CONFIGURATION"))
							{
								// Only the first object of each entry's array is kept. Entries
								// without "|" are skipped.
								arrJSON1 = new JSONArray(strJSON.substring(strJSON.indexOf("|") + 1));
								objJSON = arrJSON1.getJSONObject(0);
								arrJSONConfig.put(objJSON);
								objJSON = null;
								arrJSON1 = null;
							}
							else if(strHeader.contains("DIRECT_APPLY"))
							{
								arrJSON1 = new JSONArray(strJSON.substring(strJSON.indexOf("|") + 1));
								objJSON = arrJSON1.getJSONObject(0);
								arrJSONDirect.put(objJSON);
								objJSON = null;
								arrJSON1 = null;
							}
							else
							{
								arrJSON1 = new JSONArray(strJSON.substring(strJSON.indexOf("|") + 1));
								objJSON = arrJSON1.getJSONObject(0);
								arrJSONBulk.put(objJSON);
								objJSON = null;
								arrJSON1 = null;
							}
						}
					}
							
					// Configuration is applied first, then direct entries, then all remaining
					// entries, each as one call to applyCacheReltioRDM with their outputs
					// concatenated.
					if(arrJSONConfig.length() > 0)
						strOutput = applyCacheReltioRDM("LOOKUP_TYPE_CONFIGURATION|" + arrJSONConfig.toString());
					if(arrJSONDirect.length() > 0)
						strOutput = strOutput + applyCacheReltioRDM("APPLY_RDM_DIRECT|" + arrJSONDirect.toString());
					if(arrJSONBulk.length() > 0)
						strOutput = strOutput + applyCacheReltioRDM("APPLY_RDM_BULK|" + arrJSONBulk.toString());
				}
				return strOutput;
			}
			catch (Exception e) {
				log.logError("Error in applyCache: " + e.toString());
				throw new Exception("Error in applyCache: " + e.toString());
			}
		}
		
		/**
		 * Entries are applied in order. A failure stops the loop, and the entries already applied
		 * stay applied.
		 */
		public String applyCache(ArrayList<String> InarrRDM) throws Exception {
			ArrayList<String> arrRDM = InarrRDM;
			try {
				String strOutput = "";
				if(arrRDM.size() > 0) {
					// Iterate the entries
					for (int i = 0; i<arrRDM.size(); i++) {
						strOutput = strOutput + applyCacheReltioRDM(arrRDM.get(i));
					}
				}
				return strOutput;
			}
			catch (Exception e) {
				log.logError("Error in applyCache: " + e.toString());
				throw new Exception("Error in applyCache: " + e.toString());
			}
		}
		
		/**
		 * Sends one applyCacheReltioRDM call per header, with the header as the "|" prefix.
		 */
		private String applyCache(HashMap<String,CodeManagement> mapRDM) throws Exception {
			HashMap<String, JSONArray> arrRDM = getCodesInJsonFormatRDM(mapRDM);
			try {
				String strOutput = "";
				for (Map.Entry<String, JSONArray> map : arrRDM.entrySet()) {
					strOutput = strOutput + applyCacheReltioRDM(map.getKey() + "|" + map.getValue().toString());
				}
			
				return strOutput;
			}
			catch (Exception e) {
				log.logError("Error in applyCache: " + e.toString());
				throw new Exception("Error in applyCache: " + e.toString());
			}
		}

    // Adds each row's base code to every RDM source mapping lacking it, using the canonical source's entry as template.
    // Returns "OUT" with all rows and "DIRTY" with only the changed rows.
    public HashMap<String,String> createBaseCodeForAllSources (String inStrCodesArray) throws Exception { 
        
    HashMap<String, String> mapOutPut    = new HashMap<String, String>();
    String                  outStrCodesArray = "";
    String                  toApplyStrCodesArray = "";
    
    try
    {
      cacheRDMConfig ();
      
      outStrCodesArray="";
      toApplyStrCodesArray="";
      JSONArray arrIN = new JSONArray(inStrCodesArray);
      JSONArray arrDirty= new JSONArray();
      
      for (int rowIdx=0; rowIdx < arrIN.length(); rowIdx++)
      {
          boolean bIsDirty = false;
          JSONObject objJson = arrIN.getJSONObject(rowIdx);
          JSONArray  arrSrcMapping=objJson.getJSONArray("sourceMappings");
          
          String strBaseCode=objJson.getString("code");
          JSONObject objReltio=new JSONObject();
          for (String strSource : m_lstRDMSources) {
              // ReltioCleanser never receives added mappings.
              if (strSource.equals("ReltioCleanser"))
                  continue;
              boolean bSrcFound = false;
              boolean bCodeFound = false;
              for (int mapIdx=0;mapIdx<arrSrcMapping.length();mapIdx++)
              {
                  JSONObject objTemp=arrSrcMapping.getJSONObject(mapIdx);
                  if (objTemp.getString("source").equals(strSource))
                  {
                      bSrcFound = true;
                      JSONArray arrS = objTemp.getJSONArray("values");
                      for (int j = 0; j< arrS.length(); j++)
                      {
                          JSONObject objS = arrS.getJSONObject(j);
                          if (objS.getString("code").equals(strBaseCode))
                          {
                            bCodeFound = true;
                          }
                      }
                      
                  }
                  if (objTemp.getString("source").equals(m_strCanonicalSource))
                  {
                      // The canonical mapping is deep-copied through a string round trip, so later
                      // edits to the template never touch the row's own canonical entry. If
                      // several mappings carry the canonical source, the last one wins.
                      objReltio=new JSONObject(objTemp.toString());
                  }
                  
              }
              
              if (bCodeFound == false)
              {
                  JSONObject objNew = new JSONObject(objReltio.toString());
                  objNew.put("source", strSource);
                  
                  // Only the template's first value is used. Its flags are cleared so the added
                  // entry is neither canonical nor the downstream default.
                  objNew.getJSONArray("values").getJSONObject(0).put("canonicalValue",false);
                   objNew.getJSONArray("values").getJSONObject(0).put("downStreamDefaultValue",false);
                  if (bSrcFound==false)
                      arrIN.getJSONObject(rowIdx).getJSONArray("sourceMappings").put(objNew);
                  else
                      for (int k = 0;k<arrSrcMapping.length();k++)
                      {
                          JSONObject objTemp=arrSrcMapping.getJSONObject(k);
                          if (objTemp.getString("source").equals(strSource))
                          {
                               // The source already exists but lacks the base code, so only the
                               // new value is appended to its existing values list.
                               arrSrcMapping.getJSONObject(k).getJSONArray("values").put(objNew.getJSONArray("values").getJSONObject(0));
                          }      
                      }
                  bIsDirty = true;
              }
          }
          
          // A row is listed once, however many sources changed. DIRTY and OUT share the same row
          // objects.
          if (bIsDirty==true)
              arrDirty.put(arrIN.getJSONObject(rowIdx));
      
      }
      outStrCodesArray= arrIN.toString();
      toApplyStrCodesArray= arrDirty.toString();
      mapOutPut.put ("OUT", outStrCodesArray);
      mapOutPut.put ("DIRTY", toApplyStrCodesArray);
      
      return mapOutPut;
    }   
    catch (Exception ex)
    {
        throw new Exception (ex.toString());
    }  
  }
    
    /*
    Config File specific function
    */
    //Reading dynamic CONFIG, iterating through it line by line
    //Parsing each line into Map
    //Following components are parsed and stored as Map
    //Map will contain the following,
    //1. Fields in the actual data file
    //2. Nested and simple attributes for dynamic reading purpose
    //3. Reference entities
    //4. Reference relations
    //5. Crosswalks types and values
    //6. Default values
    public void parseSimpleDynamiConfig(final LinkedHashMap<String,String> mapConfig) throws Exception
    {
        // Any failure, such as an index error from a malformed line, is rethrown as a plain
        // Exception that carries only the original's text.
        try
        {
            // 1-based, matching the field number in the flat row.
            int nPos=1; //Counter for data field attribute position
            String strEntityType=""; //ENTITY placeholder for the entity type
            
            String strCWSource=""; //Crosswalk source type used for reference crosswalks
            
            for (final Map.Entry<String,String> map:mapConfig.entrySet())
            {
                // Lines are read in the map's order. Only a # in the first column marks a comment.
                // Keyword tests ignore case and match by prefix, so any line beginning with
                // ENTITY, an attribute such as EntityId included, is taken as the entity type
                // line. Its value is the part after the first colon, and a later ENTITY line
                // replaces an earlier one.
                final String strLine=map.getValue();
                
                //No empty or commented lines
                if(strLine==null||strLine.trim().isEmpty()||strLine.startsWith("#")){continue;}
                
                //Parsing lines starting with keyword ENTITY
                if(strLine.toUpperCase().startsWith("ENTITY")){strEntityType=strLine.split(":")[1].trim();continue;}
                
                //Parsing lines starting with keyword REFENTITY (key from parts 1 and 3, crosswalk value from part 2)
                if(strLine.toUpperCase().startsWith("REFENTITY"))
                {
                    final String[] arrREF=strLine.split(":"); //Splitting by :
                    // The form is REFENTITY:Root:Value:Suffix, and the key joins root and suffix.
                    // For example, REFENTITY:Address:Street+City:A1 gives the key AddressA1, which
                    // matches the nested line whose last part is A1. putIfAbsent keeps the first
                    // line for a key, and a line with fewer than four parts throws.
                    map_REF_ENTITY.putIfAbsent(arrREF[1].trim()+arrREF[3].trim(),arrREF[2].trim());
                    continue;
                }

                //Parsing lines starting with keyword REFRELATION (key from parts 1 and 3, crosswalk value from part 2)
                if(strLine.toUpperCase().startsWith("REFRELATION"))
                {
                    final String[] arrREF=strLine.split(":"); //Splitting by :
                    // Same form and key as REFENTITY. The first line for a key wins.
                    map_REF_RELATION.putIfAbsent(arrREF[1].trim()+arrREF[3].trim(),arrREF[2].trim());
                    continue;
                }
                
                //Parsing lines starting with keyword DEFAULT (1.attribute name, 2.default value)
                if(strLine.toUpperCase().startsWith("DEFAULT:"))
                {
                    final String[] arrDEF=strLine.split(":"); //Splitting by :
                    // The keyword needs the colon right after DEFAULT. The name must equal the
                    // attribute text before the first colon of its field line, e.g. Name.Number,
                    // because the lookup goes through map_CFG_TO_ATTR_Simple.
                    map_DEFAULT_VAL.putIfAbsent(arrDEF[1].trim(),arrDEF[2].trim());
                    continue;
                }
                
                //If contain : means the attribute has further parts, e.g. nested index or crosswalk
                if(strLine.contains(":"))
                {
                    // A field line with a colon must have a second part, since arrS[1] is read;
                    // "Name:" alone throws.
                    final String[] arrS=strLine.split(":"); //Splitting by :, arrS[0]-attribute name
                    // Only data-field lines reach this point, so nPos counts the columns of the
                    // flat row. With the lines "ENTITY:Person", "#note", "FirstName",
                    // "DEFAULT:LastName:X" and "LastName", FirstName gets __f1__ and LastName gets
                    // __f2__.
                    final String strPos="__f"+Integer.toString(nPos)+"__";
                    map_CFG_TO_ATTR.put(strPos, strLine);
                    map_CFG_TO_ATTR_Simple.put(strPos, arrS[0]); //arrS[0] is the attribute name
                    // A repeated attribute name points to its latest placeholder, and crosswalk
                    // and reference values resolve to that one.
                    map_ATTR_TO_CFG.put(arrS[0], strPos);
                    
                    //If this line is crosswalk (arrS[1] is CW)
                    if(arrS[1].equals("CW"))
                    {
                        // The form is Attr:CW:Type. A repeated attribute keeps its first position
                        // in the map but takes the latest type.
                        map_CW.put(arrS[0], arrS[2]);
                    }
                }
                //Lines without : hold the attribute name only
                else
                {
                    final String strPos="__f"+Integer.toString(nPos)+"__";
                    map_CFG_TO_ATTR.put(strPos, strLine);
                    map_CFG_TO_ATTR_Simple.put(strPos, strLine);
                    map_ATTR_TO_CFG.put(strLine, strPos);
                }
                // This runs for every field line, FILLER ones included, so skipping them later
                // never shifts the columns.
                nPos++;
            }
        
            //Creating entity JSON structure
            final JSONObject objEntity=new JSONObject();
            
            //Crosswalks
            final JSONArray arrCW=new JSONArray();
            //Going through the crosswalks in the CONFIG and adding them to the array arrCW
            for (final Map.Entry<String,String> obj:map_CW.entrySet())
            {
                JSONObject objCW=new JSONObject();
                objCW.put("sourceTable", strEntityType);
                //If the crosswalk type names a configured attribute its placeholder is used, otherwise the type itself
                if(map_ATTR_TO_CFG.containsKey(obj.getValue()))
                {
                    // The source type then comes from that column of each row, not from the config
                    // text.
                    objCW.put("type", "configuration/sources/"+map_ATTR_TO_CFG.get(obj.getValue()));
                    
                    //The first crosswalk type is kept as the source for reference crosswalks
                    if(strCWSource==null||strCWSource.isEmpty())
                    {
                        // map_CW keeps config order, so strCWSource is the type of the first CW
                        // line. It is used for every reference crosswalk and stays empty when no
                        // CW line exists.
                        strCWSource="configuration/sources/"+map_ATTR_TO_CFG.get(obj.getValue());
                    }
                }
                else
                {
                    objCW.put("type", "configuration/sources/"+obj.getValue());
                    
                    //The first crosswalk type is kept as the source for reference crosswalks
                    if(strCWSource==null||strCWSource.isEmpty())
                    {
                        strCWSource="configuration/sources/"+obj.getValue();
                    }
                }
                // The value is always the placeholder of the crosswalk's own attribute. It is
                // present because every CW line is also registered as a field.
                objCW.put("value", map_ATTR_TO_CFG.get(obj.getKey()));
                objCW.put("deleteDate", "");
                arrCW.put(objCW);
            }
            
            //Attributes
            final JSONObject objAttributes=new JSONObject();
            
            //Temp LinkedHashMap for holding tracking of names and the respective array index e.g. Name, PhoneNumber etc
            final LinkedHashMap<String,String> map_NESTED=new LinkedHashMap<>();
            //Other temp LinkedHashMap for keeping track of e.g. the index of Number within Name,PhoneNumber
            final LinkedHashMap<String,String> map_NESTED_NESTED=new LinkedHashMap<>();
            // Placeholders are visited in column order, and the nested index tracking relies on
            // this.
            for (final Map.Entry<String,String> obj:map_CFG_TO_ATTR.entrySet())
            {
                String strKey=obj.getKey();
                String strVal=obj.getValue(); //strVal will contain attribute name
                
                //If the line has further parts then should take only attribute name
                if(obj.getValue().contains(":"))
                {
                    strVal=obj.getValue().split(":")[0];
                }
                else{strVal=obj.getValue();}
                
                //If nested for example Name.Number
                if(strVal.contains("."))
                {
                    String[] arrNested=strVal.split("\\.");
                    
                    //Nested once
                    if(arrNested.length==2)
                    {
                        //If root nested array exists e.g. Name exists
                        if(objAttributes.has(arrNested[0]))
                        {
                            //Always check if nested before
                            if(map_NESTED.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                            {
                                // The suffix is the last colon part of the line, and the index is
                                // its text after the first character, 1-based. "Name.Number:N2" is
                                // keyed NameN2 and looked up as array element 1. Elements are
                                // appended, so the suffixes of one root must first appear in the
                                // order 1, 2, 3 for the index to reach the element they created.
                                int iIndex=Integer.parseInt(map_NESTED.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))-1;
                                JSONObject objO=objAttributes.getJSONArray(arrNested[0]).getJSONObject(iIndex);
                                JSONObject objI=objO.getJSONObject("value");
                                objI.put(arrNested[1], CreateSingleAttributeVal(strKey));
                            }
                            //This portion will then be reached if objAttributes has e.g. Name but it is now for e.g. Name2
                            else
                            {
                                //Recording the array index taken from the suffix in map_NESTED
                                map_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                                
                                JSONObject objO=new JSONObject();
                                JSONObject objI=new JSONObject();
                                objI.put(arrNested[1], CreateSingleAttributeVal(strKey));
                                objO.put("value", objI);
                                JSONArray arrN=new JSONArray();
                                
                                //REFERENCE ENTITIES
                                if(map_REF_ENTITY.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                                {
                                    String strCWValFinal="";
                                    String strCWVal=map_REF_ENTITY.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]);
                                    
                                    JSONObject objRE=new JSONObject();
                                    
                                    JSONArray arrREFE_CW=new JSONArray(); //Reference entity crosswalks
                                    JSONObject objREFE_CW=new JSONObject(); //Map for one crosswalk
                                    objREFE_CW.put("type", strCWSource);
                                    
                                    // For a composite value, each part becomes its column
                                    // placeholder if it names an attribute and is otherwise kept
                                    // as text, with a colon before each part. Street+City with
                                    // those fields at columns 3 and 4 gives ":__f3__:__f4__".
                                    if(strCWVal.contains("+"))
                                    {
                                        final String[] sArr=strCWVal.split("\\+");
                                        for(int i=0;i<sArr.length;i++)
                                        {
                                            if(map_ATTR_TO_CFG.containsKey(sArr[i]))
                                            {
                                                strCWValFinal+=":"+map_ATTR_TO_CFG.get(sArr[i]);
                                            }
                                            else
                                            {
                                                strCWValFinal+=":"+sArr[i];
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if(map_ATTR_TO_CFG.containsKey(strCWVal))
                                        {
                                            strCWValFinal=":"+map_ATTR_TO_CFG.get(strCWVal);
                                        }
                                        else
                                        {
                                            strCWValFinal=":"+strCWVal;
                                        }
                                    }
                                    // Cuts the colon placed before the first part, e.g.
                                    // ":__f3__:__f4__" becomes "__f3__:__f4__".
                                    objREFE_CW.put("value", strCWValFinal.substring(1));
                                    
                                    //Address reference entities also get a surrogate crosswalk
                                    if(arrNested[0].equals("Address"))
                                    {
                                        objREFE_CW.put("sourceTable", "Location");
                                        arrREFE_CW.put(objREFE_CW);
                                        
                                        JSONObject objSUR=new JSONObject();
                                        objSUR.put("type", "configuration/sources/GENERIC-SURROGATE-SOURCE");
                                        objSUR.put("value", "Surrogate");
                                        arrREFE_CW.put(objSUR);
                                    }
                                    else
                                    {
                                        objREFE_CW.put("sourceTable", "Location");
                                        arrREFE_CW.put(objREFE_CW);
                                    }
                                    
                                    objRE.put("crosswalks",arrREFE_CW);
                                    objO.put("refEntity", objRE);
                                }
                                
                                //REFERENCE RELATION
                                if(map_REF_RELATION.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                                {
                                    String strCWValFinal="";
                                    String strCWVal=map_REF_RELATION.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]);
                                    
                                    JSONObject objRE=new JSONObject();
                                    
                                    JSONArray arrREFE_CW=new JSONArray(); //Reference relation crosswalks
                                    JSONObject objREFE_CW=new JSONObject(); //Map for one crosswalk
                                    objREFE_CW.put("type", strCWSource);
                                    
                                    // Same composite rule as for reference entities. A relation
                                    // gets a single crosswalk with no sourceTable.
                                    if(strCWVal.contains("+"))
                                    {
                                        final String[] sArr=strCWVal.split("\\+");
                                        for(int i=0;i<sArr.length;i++)
                                        {
                                            if(map_ATTR_TO_CFG.containsKey(sArr[i]))
                                            {
                                                strCWValFinal+=":"+map_ATTR_TO_CFG.get(sArr[i]);
                                            }
                                            else
                                            {
                                                strCWValFinal+=":"+sArr[i];
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if(map_ATTR_TO_CFG.containsKey(strCWVal))
                                        {
                                            strCWValFinal=":"+map_ATTR_TO_CFG.get(strCWVal);
                                        }
                                        else
                                        {
                                            strCWValFinal=":"+strCWVal;
                                        }
                                    }
                                    objREFE_CW.put("value", strCWValFinal.substring(1));
                                    
                                    arrREFE_CW.put(objREFE_CW);
                                    objRE.put("crosswalks",arrREFE_CW);
                                    objO.put("refRelation", objRE);
                                }
                                
                                // The new element is appended, so its array position follows first
                                // appearance rather than the suffix value.
                                objAttributes.getJSONArray(arrNested[0]).put(objO);
                            }
                        }
                        //getting here means this is the first time encountered e.g. Address and it is nested once only 
                        else
                        {
                            //Recording the array index taken from the suffix in map_NESTED
                            map_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                            
                            JSONObject objO=new JSONObject();
                            JSONObject objI=new JSONObject();
                            objI.put(arrNested[1], CreateSingleAttributeVal(strKey));
                            objO.put("value", objI);

                            JSONArray arrN=new JSONArray(); //Array holding the values of this nested attribute
                            
                            //REFERENCE ENTITIES
                            if(map_REF_ENTITY.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                            {
                                String strCWValFinal="";
                                String strCWVal=map_REF_ENTITY.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]);
                                
                                JSONObject objRE=new JSONObject();
                                
                                JSONArray arrREFE_CW=new JSONArray(); //Reference entity crosswalks
                                JSONObject objREFE_CW=new JSONObject(); //Map for one crosswalk
                                objREFE_CW.put("type", strCWSource);
                                
                                if(strCWVal.contains("+"))
                                {
                                    final String[] sArr=strCWVal.split("\\+");
                                    for(int i=0;i<sArr.length;i++)
                                    {
                                        if(map_ATTR_TO_CFG.containsKey(sArr[i]))
                                        {
                                            strCWValFinal+=":"+map_ATTR_TO_CFG.get(sArr[i]);
                                        }
                                        else
                                        {
                                            strCWValFinal+=":"+sArr[i];
                                        }
                                    }
                                }
                                else
                                {
                                    if(map_ATTR_TO_CFG.containsKey(strCWVal))
                                    {
                                        strCWValFinal=":"+map_ATTR_TO_CFG.get(strCWVal);
                                    }
                                    else
                                    {
                                        strCWValFinal=":"+strCWVal;
                                    }
                                }
                                objREFE_CW.put("value", strCWValFinal.substring(1));
                                
                                //Address reference entities also get a surrogate crosswalk
                                if(arrNested[0].equals("Address"))
                                {
                                    objREFE_CW.put("sourceTable", "Location");
                                    arrREFE_CW.put(objREFE_CW);
                                    
                                    JSONObject objSUR=new JSONObject();
                                    objSUR.put("type", "configuration/sources/GENERIC-SURROGATE-SOURCE");
                                    objSUR.put("value", "Surrogate");
                                    arrREFE_CW.put(objSUR);
                                }
                                else
                                {
                                    objREFE_CW.put("sourceTable", "Location");
                                    arrREFE_CW.put(objREFE_CW);
                                }
                                
                                objRE.put("crosswalks",arrREFE_CW);
                                objO.put("refEntity", objRE);
                            }
                            
                            //REFERENCE RELATION
                            if(map_REF_RELATION.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                            {
                                String strCWValFinal="";
                                String strCWVal=map_REF_RELATION.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]);
                                
                                JSONObject objRE=new JSONObject();
                                
                                JSONArray arrREFE_CW=new JSONArray(); //Reference relation crosswalks
                                JSONObject objREFE_CW=new JSONObject(); //Map for one crosswalk
                                objREFE_CW.put("type", strCWSource);
                                
                                if(strCWVal.contains("+"))
                                {
                                    final String[] sArr=strCWVal.split("\\+");
                                    for(int i=0;i<sArr.length;i++)
                                    {
                                        if(map_ATTR_TO_CFG.containsKey(sArr[i]))
                                        {
                                            strCWValFinal+=":"+map_ATTR_TO_CFG.get(sArr[i]);
                                        }
                                        else
                                        {
                                            strCWValFinal+=":"+sArr[i];
                                        }
                                    }
                                }
                                else
                                {
                                    if(map_ATTR_TO_CFG.containsKey(strCWVal))
                                    {
                                        strCWValFinal=":"+map_ATTR_TO_CFG.get(strCWVal);
                                    }
                                    else
                                    {
                                        strCWValFinal=":"+strCWVal;
                                    }
                                }
                                objREFE_CW.put("value", strCWValFinal.substring(1));
                                
                                arrREFE_CW.put(objREFE_CW);
                                objRE.put("crosswalks",arrREFE_CW);
                                objO.put("refRelation", objRE);
                            }
                            
                            arrN.put(objO);
                            objAttributes.put(arrNested[0],arrN);
                        }
                    }
                    
                    //Nested twice
                    if(arrNested.length==3)
                    {
                        //If root nested array exists e.g. Address exists
                        if(objAttributes.has(arrNested[0]))
                        {
                            //If the root index taken from the second-last part is already tracked
                            if(map_NESTED.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]))
                            {
                                //If the inner index is tracked as well, the inner object already exists
                                if(map_NESTED_NESTED.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                                {
                                    //Index of the root element
                                    int iIndex=Integer.parseInt(map_NESTED.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]))-1;
                                    
                                    //Index of the inner element within the root element
                                    int iiIndex=Integer.parseInt(map_NESTED_NESTED.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))-1;

                                    // In lines nested twice, the checks take the root suffix from
                                    // the second-last colon part and the inner suffix from the
                                    // last.
                                    JSONObject objO=objAttributes.getJSONArray(arrNested[0]).getJSONObject(iIndex);
                                    JSONObject objI=objO.getJSONObject("value");
                                    JSONObject objII=objI.getJSONArray(arrNested[1]).getJSONObject(iiIndex);
                                    objII.getJSONObject("value").put(arrNested[2], CreateSingleAttributeVal(strKey));
                                }
                                //getting here if the root element exists but the inner one does not yet
                                else
                                {
                                    //Index of the root element
                                    int iIndex=Integer.parseInt(map_NESTED.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]))-1;
                                    
                                    //Recording the inner index in map_NESTED_NESTED
                                    map_NESTED_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                                    
                                    // The root element must already sit at the position given by
                                    // its suffix, as for lines nested once.
                                    JSONObject objO=objAttributes.getJSONArray(arrNested[0]).getJSONObject(iIndex);
                                    JSONObject objI=objO.getJSONObject("value");
                                    JSONObject objII=new JSONObject();
                                    objII.put(arrNested[2], CreateSingleAttributeVal(strKey));
                                    objI.append(arrNested[1], CreateSingleAttributeVal(new JSONObject(objII.toString())).get(0));
                                }
                            }
                            //getting here if the root array exists but this root index is not tracked yet
                            else
                            {
                                //Recording the root index in map_NESTED
                                map_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2], obj.getValue().split(":")[obj.getValue().split(":").length-2].substring(1));
                                
                                //Recording the inner index in map_NESTED_NESTED
                                map_NESTED_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                                
                                JSONObject objO=new JSONObject();
                                JSONObject objI=new JSONObject();
                                JSONObject objII=new JSONObject();
                                objII.put(arrNested[2], CreateSingleAttributeVal(strKey));
                                objI.put(arrNested[1], CreateSingleAttributeVal(new JSONObject(objII.toString())));
                                objO.put("value", objI);
                                
                                //Added as another element of the existing root array
                                objAttributes.getJSONArray(arrNested[0]).put(objO);
                            }
                        }
                        //First time this root attribute is encountered
                        else
                        {
                            //Recording the root index in map_NESTED
                            map_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2], obj.getValue().split(":")[obj.getValue().split(":").length-2].substring(1));
                            
                            //Recording the inner index in map_NESTED_NESTED
                            map_NESTED_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                            
                            JSONObject objO=new JSONObject();
                            JSONObject objI=new JSONObject();
                            JSONObject objII=new JSONObject();
                            objII.put(arrNested[2], CreateSingleAttributeVal(strKey));
                            objI.put(arrNested[1], CreateSingleAttributeVal(new JSONObject(objII.toString())));
                            objO.put("value", objI);
                            
                            JSONArray arrN=new JSONArray();
                            arrN.put(objO);
                            objAttributes.put(arrNested[0],arrN);
                        }
                    }
                }
                //An attribute that starts with Filler will be skipped
                else
                {
                    // A FILLER field still holds its column number but yields no attribute, so
                    // that column is read and discarded.
                    if(strVal.toUpperCase().startsWith("FILLER")){continue;}
                    //Simple attribute will be added to objAttributes
                    objAttributes.put(strVal, CreateSingleAttributeVal(strKey));
                }
            }
            
            objEntity.put("crosswalks",arrCW);
            objEntity.put("type", "configuration/entityTypes/"+strEntityType);
            objEntity.put("attributes", objAttributes);
            
            m_str_SimpleConfigJSON =objEntity.toString();
        }
        catch(Exception e){throw new Exception(e.toString());}
    }
    
    //Function using simple config JSON from parseSimpleDynamiConfig, filling it with the fields of a flat file line
    public String getSimpleDynamicJSON(final String strFlatRow) throws Exception
    {
        // Failures are rethrown as a plain Exception that carries only the original's text.
        try
        {
            // This needs a prior successful parseSimpleDynamiConfig; until then the template is
            // null and the call fails.
            String strJsonBody=m_str_SimpleConfigJSON;
                
            // The pipe is escaped because split takes a regex. The limit of -1 keeps trailing
            // empty fields, so for the row "A|B||" __f3__ and __f4__ are also visited as empty
            // fields and get their defaults.
            String[] sArrRead=strFlatRow.split("\\|", -1); //Fields are split with |
            
            //Going through all fields from file and putting in body
            for (int i=0;i<sArrRead.length;i++)
            {
                // The placeholder for field i is __f(i+1)__, matching the 1-based nPos of the
                // parse. The trailing double underscore keeps __f1__ from matching inside __f10__.
                // replace fills every occurrence, so a field used both as an attribute and as a
                // crosswalk value is filled in both places.
                final String sKey="__f"+Integer.toString(i+1)+"__";
                String sVal=sArrRead[i];

                // A default replaces only an empty field, and only when the default is non-empty.
                // Otherwise the empty string stays and is turned into null below.
                if(sVal==null||sVal.isEmpty())
                {
                    String sAttr="";
                    if(map_CFG_TO_ATTR_Simple.containsKey(sKey))
                    {
                        sAttr=map_CFG_TO_ATTR_Simple.get(sKey);
                    }                    
                    String sDefaultVal="";
                    if(map_DEFAULT_VAL.containsKey(sAttr))
                    {
                        sDefaultVal=map_DEFAULT_VAL.get(sAttr);
                    }
                    if(sDefaultVal!=null&&!sDefaultVal.isEmpty())
                    {
                        sVal=sDefaultVal;
                    }
                }
                //Placeholders sit inside JSON strings, so the value is escaped without its quotes
                String sEscaped=JSONObject.quote(sVal);
                // quote escapes quotes, backslashes and control characters and adds surrounding
                // quotes. Those quotes are cut because the placeholder already sits inside a JSON
                // string, so He said "hi" becomes He said \"hi\".
                sEscaped=sEscaped.substring(1, sEscaped.length()-1);
                strJsonBody=strJsonBody.replace(sKey, sEscaped);                
            }

            //Empty values become null
            strJsonBody=strJsonBody.replace("\"value\":\"\"", "\"value\":null");
            
            // Every "value" left as an empty string, in attributes and crosswalks alike, has
            // already become null. The match works because org.json toString writes "value":""
            // with no spaces.
            return strJsonBody;
        }
        catch(Exception e){throw new Exception(e.toString());}
    }
    
    //Caches the reference data codes
    public void CacheCodes() throws Exception
    {
        // Failures are rethrown as a plain Exception that carries only the original's text.
        try
        {
            //Reference data codes
            CacheCodesRDM();
        }
        catch(Exception e){throw new Exception(e.toString());}
    }

    public void CacheCodesRDM() throws Exception {
        // Runs on every call, outside the lock, even when the cache is already loaded.
        getLocaleCountryList();
        // Caches and lock are static, so one load serves every instance; the emptiness check
        // inside the lock lets later callers wait for the first load and then skip it.
        synchronized (LOCK_LOAD_RDM) {
            int nOffSet = 0;
            // The first request goes out with no scroll id; each later request sends the one
            // returned by the previous page.
            String strScrollId = "";

            if (m_objRDMCode.isEmpty()) {
                HashMap<String, String> mapOutPut = new HashMap<>();
                String strRequestUrl = m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/_dbscan?limit=" + m_strDBScanLimit;

                StringBuilder sbError = new StringBuilder("");
                String strOutput = SendRequestRDM(log, strRequestUrl, "POST", strScrollId, sbError);

                // SendRequestRDM reports failure through sbError rather than by throwing; any text
                // there aborts the load.
                if (sbError.toString().length() > 0) {
                    log.logError(sbError.toString());
                    throw new Exception(sbError.toString());
                }

                //Add the query dirty records           
                JSONArray arrDirtyCodes = new JSONArray();
                String strApply = "";

                if (mapOutPut != null && mapOutPut.size() > 0) {
                    strOutput = mapOutPut.get("OUT");
                    strApply = mapOutPut.get("DIRTY");
                }

                if (strApply != null && !strApply.isEmpty()) {
                    JSONArray arrTemp = new JSONArray(strApply);

                    for (int i = 0; i < arrTemp.length(); i++) {
                        arrDirtyCodes.put(arrTemp.getJSONObject(i));
                    }                    
                }
                
                //End of Query DIrty records

                if (strOutput == null) {
                    strOutput = "";
                }

                // A null response becomes "", which org.json rejects with an exception here.
                JSONObject objRootRDM = new JSONObject(strOutput);
                // If a page carries no scrollId, the previous one is reused for the next request.
                if (strOutput != null && objRootRDM.has("scrollId")) {
                    strScrollId = objRootRDM.getString("scrollId");
                }

                // getJSONArray throws if "values" is missing; an empty array ends the scan.
                JSONArray arrRDM = objRootRDM.getJSONArray("values");
                // Each pass stores the current page, then fetches the next, so the final empty
                // page is never parsed.
                while (arrRDM.length() > 0) {
                    try {
                        //put cache
                        parseReltioRDMResponse(arrRDM.toString());

                        //refill next loop
                        strRequestUrl = m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/_dbscan?limit=" + m_strDBScanLimit;
                        strOutput = SendRequestRDM(log, strRequestUrl, "POST", strScrollId, sbError);

                        if (sbError.toString().length() > 0) {
                            log.logError(sbError.toString());
                            throw new Exception(sbError.toString());
                        }

                        //Add the query dirty records
                        if (mapOutPut != null && mapOutPut.size() > 0) {
                            strOutput = mapOutPut.get("OUT");
                            strApply = mapOutPut.get("DIRTY");
                        }

                        if (strApply != null && !strApply.isEmpty()) {
                            JSONArray arrTemp = new JSONArray(strApply);

                            for (int i = 0; i < arrTemp.length(); i++) {
                                arrDirtyCodes.put(arrTemp.getJSONObject(i));
                            }
                        }
                        //End of Query Dirty Records
                        
                        objRootRDM = new JSONObject(strOutput);

                        if (strOutput != null && objRootRDM.has("scrollId")) {
                            strScrollId = objRootRDM.getString("scrollId");
                        }

                        arrRDM = objRootRDM.getJSONArray("values");
                    } catch (Exception e) {
                        log.logError(new StringBuilder("Reltio RDM fetch failed. ").append(e.toString()).toString());
                        throw new Exception(new StringBuilder("Reltio RDM fetch failed. ").append(e.toString()).toString());
                    }
                }

                //Apply Dirty Codes
                if (arrDirtyCodes.length() > 0) {
                    // Dirty codes are parsed after the full scan, so they are processed after
                    // every scanned page.
                    parseReltioRDMResponse(arrDirtyCodes.toString());
                    
                    ArrayList<String> arrJSONTemp = new ArrayList<>();

                    // Each dirty code is sent alone in a one-element array, tagged
                    // "APPLY_RDM_BULK|", in batches of 50; e.g. 120 codes go out as 50, 50 and 20.
                    for (int n = 0; n < arrDirtyCodes.length(); n++) {
                        JSONArray arrTemp = new JSONArray();
                        arrTemp.put(arrDirtyCodes.get(n));
                        arrJSONTemp.add("APPLY_RDM_BULK|" + arrTemp.toString());

                        if (arrJSONTemp.size() >= 50) {
                            applyCacheBulk(arrJSONTemp);
                            arrJSONTemp.clear();
                        }
                    }

                    // Flushes the last partial batch left by the loop.
                    if (arrJSONTemp.size() > 0) {
                        applyCacheBulk(arrJSONTemp);
                    }
                }
                //End of Apply DIrty Codes
            }
        }
    }

    /**
     * CacheCodesRDM skips loading while m_objRDMCode holds entries, so the call after
     * syncSpecialty reloads only if the cache is empty by then.
     */
    public void syncReltioCodeLookupToRdm() throws Exception {
        try {
            CacheCodesRDM();
            syncSpecialty();    
            CacheCodesRDM();

        } catch (Exception e) {
            // Rethrows with only the message text, so the original exception's stack trace is not
            // carried along.
            throw new Exception(e.toString());
        }
    }

    /**
     * Key is "header:code", e.g. "Gender" and "M" give "Gender:M". Returns the first description
     * whose language equals strLanguage exactly, or "" when there is none.
     */
    public String getDescriptionFromReltioCode(String strLookupHeader, String strReltioCode, String strLanguage) throws Exception {
        try {
            String sRetVal = "";
            String sKey = "";
            ArrayList<ReltioDescription> arrDesc;

            // An empty cache is filled through CacheCodes before the lookup.
            if ((m_objRDMCode == null) || (m_objRDMCode.size() == 0)) {
                CacheCodes();
            }
            sKey = strLookupHeader + ":" + strReltioCode;
            arrDesc = new ArrayList<ReltioDescription>();

            if (m_objRDMCode.containsKey(sKey)) {
                arrDesc = m_objRDMCode.get(sKey).getReltioDescription();
            }

            if ((arrDesc != null)) {
                for (int i = 0; i < arrDesc.size(); i++) {
                    ReltioDescription objDesc = arrDesc.get(i);

                    if (objDesc.getLanguage().equals(strLanguage)) {
                        return objDesc.getStringDescription();
                    }
                }
            } else {
                return sRetVal;
            }
        } catch (Exception e) {
            log.logError(new StringBuilder("Error in getDescriptionFromReltioCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strReltioCode).append("strLanguage: ").append(strLanguage).toString());
            throw new Exception(new StringBuilder("Error in getExternalCodeFromReltioCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strReltioCode).append("strLanguage: ").append(strLanguage).toString());
        }
        // Reached when the code is cached but no description has the requested language.
        return "";

    }

    /**
     * Tries eight passes, each looser than the last, and returns the first match in list order.
     * Passes 1-4 want a blank source country, passes 5-6 a blank source header, and passes 7-8
     * only the source name; within each pair, default values come first. If nothing matches, the
     * Reltio code itself is returned when the key is cached and bLookUpReltioCode is set, else "".
     */
    public String getExternalCodeFromReltioCode(String strLookupHeader, String strReltioCode, String strSourceName, boolean bLookUpReltioCode) throws Exception {
        try {
            String sRetVal = "";
            String sKey = "";
            ArrayList<ExternalCode> arrExtCode;

            if ((m_objRDMCode == null) || (m_objRDMCode.size() == 0)) {
                CacheCodes();
            }
            sKey = strLookupHeader + ":" + strReltioCode;
            arrExtCode = new ArrayList<ExternalCode>();

            if (m_objRDMCode.containsKey(sKey)) {
                arrExtCode = m_objRDMCode.get(sKey).getExternalCode();
            }

            if ((arrExtCode != null)) {
                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals("") && objExtCode.getSourceHeader().equals("") && objExtCode.isDefaultvalue()) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals("") && objExtCode.getSourceHeader().equals("")) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals("") && objExtCode.isDefaultvalue()) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals("")) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceHeader().equals("") && objExtCode.isDefaultvalue()) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceHeader().equals("")) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.isDefaultvalue()) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName)) {
                        return objExtCode.getSourceCode();
                    }
                }
            }

            if (m_objRDMCode.containsKey(sKey) && bLookUpReltioCode) {
                return strReltioCode;
            } else {
                return sRetVal;
            }
        } catch (Exception e) {
            log.logError(new StringBuilder("Error in getExternalCodeFromReltioCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strReltioCode).append("strSourceName: ").append(strSourceName).toString());
            throw new Exception(new StringBuilder("Error in getExternalCodeFromReltioCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strReltioCode).append("strSourceName: ").append(strSourceName).toString());
        }
    }

    /**
     * Needs an exact source country match; a null country matches no entry. Only a null or empty
     * country falls back to the country-free overload, so a given country with no match never
     * widens to countryless entries.
     */
    public String getExternalCodeFromReltioCode(String strLookupHeader, String strReltioCode, String strSourceName, String strSourceCountry, boolean bLookUpReltioCode) throws Exception {
        try {
            String sRetVal = "";
            String sKey = "";
            ArrayList<ExternalCode> arrExtCode;

            if ((m_objRDMCode == null) || (m_objRDMCode.size() == 0)) {
                CacheCodes();
            }
            sKey = strLookupHeader + ":" + strReltioCode;
            arrExtCode = new ArrayList<ExternalCode>();

            if (m_objRDMCode.containsKey(sKey)) {
                arrExtCode = m_objRDMCode.get(sKey).getExternalCode();
            }

            if ((arrExtCode != null)) {
                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals(strSourceCountry) && objExtCode.getSourceHeader().equals("") && objExtCode.isDefaultvalue()) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals(strSourceCountry) && objExtCode.getSourceHeader().equals("")) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals(strSourceCountry) && objExtCode.isDefaultvalue()) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals(strSourceCountry)) {
                        return objExtCode.getSourceCode();
                    }
                }
            }

            if (strSourceCountry == null || strSourceCountry.isEmpty()) {
                sRetVal = getExternalCodeFromReltioCode(strLookupHeader, strReltioCode, strSourceName, bLookUpReltioCode);
            }

            if (m_objRDMCode.containsKey(sKey) && bLookUpReltioCode && sRetVal.isEmpty()) {
                return strReltioCode;
            } else {
                return sRetVal;
            }
        } catch (Exception e) {
            log.logError(new StringBuilder("Error in getExternalCodeFromReltioCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strReltioCode).append("strSourceName: ").append(strSourceName).append("strSourceCountry").append(strSourceCountry).toString());
            throw new Exception(new StringBuilder("Error in getExternalCodeFromReltioCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strReltioCode).append("strSourceName: ").append(strSourceName).append("strSourceCountry").append(strSourceCountry).toString());
        }
    }

    /**
     * Needs an exact source header match; only a null or empty header falls back to the
     * country-level overload.
     */
    public String getExternalCodeFromReltioCode(String strLookupHeader, String strReltioCode, String strSourceName, String strSourceCountry, String strSourceHeader, boolean bLookUpReltioCode) throws Exception {
        try {
            String sRetVal = "";
            String sKey = "";
            ArrayList<ExternalCode> arrExtCode;

            if ((m_objRDMCode == null) || (m_objRDMCode.size() == 0)) {
                CacheCodes();
            }
            sKey = strLookupHeader + ":" + strReltioCode;
            arrExtCode = new ArrayList<ExternalCode>();

            if (m_objRDMCode.containsKey(sKey)) {
                arrExtCode = m_objRDMCode.get(sKey).getExternalCode();
            }

            if ((arrExtCode != null)) {
                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals(strSourceCountry) && objExtCode.getSourceHeader().equals(strSourceHeader) && objExtCode.isDefaultvalue()) {
                        return objExtCode.getSourceCode();
                    }
                }

                for (int i = 0; i < arrExtCode.size(); i++) {
                    ExternalCode objExtCode = arrExtCode.get(i);

                    if (objExtCode.getSourceName().equals(strSourceName) && objExtCode.getSourceCountry().equals(strSourceCountry) && objExtCode.getSourceHeader().equals(strSourceHeader)) {
                        return objExtCode.getSourceCode();
                    }
                }
            }

            if (strSourceHeader == null || strSourceHeader.isEmpty()) {
                sRetVal = getExternalCodeFromReltioCode(strLookupHeader, strReltioCode, strSourceName, strSourceCountry, bLookUpReltioCode);
            }

            if (m_objRDMCode.containsKey(sKey) && bLookUpReltioCode && sRetVal.isEmpty()) {
                return strReltioCode;
            } else {
                return sRetVal;
            }
        } catch (Exception e) {
            log.logError(new StringBuilder("Error in getExternalCodeFromReltioCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strReltioCode).append("strSourceName: ").append(strSourceName).append("strSourceCountry").append(strSourceCountry).append("strSourceHeader").append(strSourceHeader).toString());
            throw new Exception(new StringBuilder("Error in getExternalCodeFromReltioCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strReltioCode).append("strSourceName: ").append(strSourceName).append("strSourceCountry").append(strSourceCountry).append("strSourceHeader").append(strSourceHeader).toString());
        }
    }

    /**
     * Passes a blank country and source header, so only Ext3, Ext2 and Ext1 with blank parts can
     * match.
     */
    public String getReltioCodeFromExternalCode(String strLookupHeader, String strExternalCode, String strSourceName, boolean bLookUpReltioCode) throws Exception {
        String sRetVal = "";

        String strSourceHeader = "";
        String strSourceCountry = "";

        sRetVal = getReltioCodeFromExternalCode(strLookupHeader, strExternalCode, strSourceName, strSourceCountry, strSourceHeader, bLookUpReltioCode);

        return sRetVal;
    }

    /**
     * Passes a blank source header, so Ext3 and then Ext2 are tried.
     */
    public String getReltioCodeFromExternalCode(String strLookupHeader, String strExternalCode, String strSourceName, String strSourceCountry, boolean bLookUpReltioCode) throws Exception {
        String sRetVal = "";

        String strSourceHeader = "";

        sRetVal = getReltioCodeFromExternalCode(strLookupHeader, strExternalCode, strSourceName, strSourceCountry, strSourceHeader, bLookUpReltioCode);

        return sRetVal;
    }

    /**
     * Returns the input unchanged when the forward lookup maps it to itself. Otherwise it tries
     * Ext3, then Ext2 when the source header is blank, then Ext1 when the source country is blank.
     * Last comes the input itself, if bLookUpReltioCode is set and it is a cached Reltio code.
     * Example: header "Gender", source "SRC", country "US", blank source header, code "1" tries
     * "Gender:SRC:US::1:Y", then "Gender:SRC:US:1:Y".
     */
    public String getReltioCodeFromExternalCode(String strLookupHeader, String strExternalCode, String strSourceName, String strSourceCountry, String strSourceHeader, boolean bLookUpReltioCode) throws Exception {
        try {
            String sRetVal = "";
            String sReltioCode = "";
            String sExtKey1 = "";
            String sExtKey2 = "";
            String sExtKey3 = "";

            sReltioCode = getExternalCodeFromReltioCode(strLookupHeader, strExternalCode, strSourceName, strSourceCountry, strSourceHeader, false);

            // A null external code throws here and is rethrown wrapped with the inputs.
            if (!strExternalCode.equals(sReltioCode)) {
                //Retrieve the cache object for 3rd lookup

                if ((m_objRDMExt3 == null) || (m_objRDMExt3.size() == 0)) {
                    CacheCodes();
                }

                sExtKey3 = strLookupHeader + ":" + strSourceName + ":" + strSourceCountry + ":" + strSourceHeader + ":" + strExternalCode;

                // The ":Y" entry wins over the ":N" entry for the same key; the same order holds
                // for Ext2 and Ext1.
                if (m_objRDMExt3.containsKey(sExtKey3 + ":Y")) {
                    sRetVal = m_objRDMExt3.get(sExtKey3 + ":Y").getReltioCode();
                } else if (m_objRDMExt3.containsKey(sExtKey3 + ":N")) {
                    sRetVal = m_objRDMExt3.get(sExtKey3 + ":N").getReltioCode();
                } else {
                    sRetVal = "";
                }

                // Ext2 has no source header part, so it is consulted only when none was given.
                if ((sRetVal == null || sRetVal.isEmpty()) && (strSourceHeader == null || strSourceHeader.isEmpty())) {
                    sExtKey2 = strLookupHeader + ":" + strSourceName + ":" + strSourceCountry + ":" + strExternalCode;

                    if (m_objRDMExt2.containsKey(sExtKey2 + ":Y")) {
                        sRetVal = m_objRDMExt2.get(sExtKey2 + ":Y").getReltioCode();
                    } else if (m_objRDMExt2.containsKey(sExtKey2 + ":N")) {
                        sRetVal = m_objRDMExt2.get(sExtKey2 + ":N").getReltioCode();
                    } else {
                        sRetVal = "";
                    }
                }

                // Ext1 has neither country nor header, and is consulted only when no country was
                // given.
                if ((sRetVal == null || sRetVal.isEmpty()) && (strSourceCountry == null || strSourceCountry.isEmpty())) {
                    sExtKey1 = strLookupHeader + ":" + strSourceName + ":" + strExternalCode;

                    if (m_objRDMExt1.containsKey(sExtKey1 + ":Y")) {
                        sRetVal = m_objRDMExt1.get(sExtKey1 + ":Y").getReltioCode();
                    } else if (m_objRDMExt1.containsKey(sExtKey1 + ":N")) {
                        sRetVal = m_objRDMExt1.get(sExtKey1 + ":N").getReltioCode();
                    } else {
                        sRetVal = "";
                    }
                }

                if (sRetVal == null || sRetVal.isEmpty()) {
                    // The external code itself is accepted only if it is already a Reltio code
                    // under this lookup header.
                    if (bLookUpReltioCode && m_objRDMCode.containsKey(strLookupHeader + ":" + strExternalCode)) {
                        sRetVal = strExternalCode;
                    } else {
                        sRetVal = "";
                    }
                }

                // Normalises a null code read from the cache to "".
                if (sRetVal == null || sRetVal.isEmpty()) {
                    sRetVal = "";
                }

                return sRetVal;
            } else {
                sRetVal = strExternalCode;
                return sRetVal;
            }
        } catch (Exception e) {
            log.logError(new StringBuilder("Error in getReltioCodeFromExternalCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strExternalCode).append("strSourceName: ").append(strSourceName).append("strSourceCountry").append(strSourceCountry).append("strSourceHeader").append(strSourceHeader).toString());
            throw new Exception(new StringBuilder("Error in getExternalCodeFromReltioCode(): ").append(e.toString()).append("strLookupHeader: ").append(strLookupHeader).append("strReltioCode: ").append(strExternalCode).append("strSourceName: ").append(strSourceName).append("strSourceCountry").append(strSourceCountry).append("strSourceHeader").append(strSourceHeader).toString());
        }
    }

    public RequestLog getLog() {
        return this.log;
    }

	/**
	 * Reads only the Reltio and RDM credential and URL keys from the given file. If the file
	 * cannot be read, the fields keep whatever they already hold.
	 */
	public void initializeConnections(String connFile )
	{
		try 
		{
			@SuppressWarnings("resource")
			FileReader fr = new FileReader(connFile);
			BufferedReader br = new BufferedReader(fr);
			String strLine;
			while((strLine = br.readLine()) != null)
			{
				//entry line 
				if (strLine != null && !strLine.isEmpty() && !strLine.startsWith("#") && (strLine.contains("=")))
				{
					// The line is split at the first "=", so a value may contain "=". For example,
					// "$$ReltioBasicAuth = abc==" gives the key "$$ReltioBasicAuth" and the value
					// "abc==".
					String key= strLine.substring(0, strLine.indexOf("=")).trim() ;
					String val= strLine.substring(strLine.indexOf("=")+1).trim();

					//reltio
					if (key.equals("$$ReltioUser")) 
					{
						// A value from the file fills a field only when that field is null or
						// empty. Values set earlier, such as constructor arguments, take
						// precedence, and the first non-empty line wins.
						if(m_strReltioUser == null || m_strReltioUser.isEmpty())
							m_strReltioUser = val;
					}
					else if (key.equals("$$ReltioPassword")) 
					{
							if(m_strReltioPassword == null || m_strReltioPassword.isEmpty())
								m_strReltioPassword = val;
					}
					else if (key.equals("$$ReltioTenantUrl")) 
					{
						if(m_strTenantUrl == null || m_strTenantUrl.isEmpty())
							m_strTenantUrl = val;
					}
					else if (key.equals("$$ReltioBasicAuth")) 
					{
						if(m_strReltioBasicAuth == null || m_strReltioBasicAuth.isEmpty())
							m_strReltioBasicAuth = val;
					}
					else if (key.equals("$$ReltioAuthUrl")) 
					{
						if(m_strReltioAuthUrl == null || m_strReltioAuthUrl.isEmpty())
							m_strReltioAuthUrl = val;
					}
					
					//rdm
					
					if (key.equals("$$RDMUser")) 
					{
						if(m_strRDMUser == null || m_strRDMUser.isEmpty())
							m_strRDMUser = val;
					}
					else if (key.equals("$$RDMPassword")) 
					{
							if(m_strRDMPassword == null || m_strRDMPassword.isEmpty())
								m_strRDMPassword = val;
					}
					else if (key.equals("$$RDMTenantUrl")) 
					{
						if(m_strRDMTenantUrl == null || m_strRDMTenantUrl.isEmpty()) 
							m_strRDMTenantUrl = val;
					}
					else if (key.equals("$$RDMBasicAuth")) 
					{
						if(m_strRDMBasicAuth == null || m_strRDMBasicAuth.isEmpty())
							m_strRDMBasicAuth = val;
					}
					else if (key.equals("$$RDMAuthUrl")) 
					{
						if(m_strRDMAuthUrl == null || m_strRDMAuthUrl.isEmpty())
							m_strRDMAuthUrl  = val;
					}
				}
			}//end of reading file 
			fr.close();
		}  //end of try
		catch (IOException e) 
		{
			//no specific handling is required as exception means file was not found and we have default values
		}

	}//end of initializeConnections


	public void initializeConnections() 
	{
		
		try {
			// The path of the running jar is turned into the connection file path. For example,
			// ".../app/jar/BriviBex.jar" becomes
			// ".../app/parameter/common_connections.par". If the path does not contain
			// "jar/BriviBex.jar", nothing is replaced and the jar path itself is opened.
			String connFile = ReltioConnect.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			if (m_strCommonConnectionFilePath!= null && !m_strCommonConnectionFilePath.isEmpty())
			{
				connFile = connFile.replace("jar/BriviBex.jar",m_strCommonConnectionFilePath);
			}
			else
			{
			connFile = connFile.replace("jar/BriviBex.jar","parameter/common_connections.par");
			}
			FileReader fr = new FileReader(connFile);
			BufferedReader br = new BufferedReader(fr);
			String strLine;
			while((strLine = br.readLine()) != null)
			{
				//entry line 
				if (strLine != null && !strLine.isEmpty() && !strLine.startsWith("#") && (strLine.contains("=")))
				{
					String key= strLine.substring(0, strLine.indexOf("=")).trim() ;
					String val= strLine.substring(strLine.indexOf("=")+1).trim();

					//reltio
					if (key.equals("$$ReltioUser")) 
					{
						if(m_strReltioUser == null || m_strReltioUser.isEmpty())
							m_strReltioUser = val;
					}
					else if (key.equals("$$ReltioPassword")) 
					{
						if(m_strReltioPassword == null || m_strReltioPassword.isEmpty())
							m_strReltioPassword = val;
					}
					else if (key.equals("$$ReltioTenantUrl")) 
					{
						if(m_strTenantUrl == null || m_strTenantUrl.isEmpty())
							m_strTenantUrl = val;
					}
					else if (key.equals("$$ReltioBasicAuth")) 
					{
						if(m_strReltioBasicAuth == null || m_strReltioBasicAuth.isEmpty())
							m_strReltioBasicAuth = val;
					}
					else if (key.equals("$$ReltioAuthUrl")) 
					{
						if(m_strReltioAuthUrl == null || m_strReltioAuthUrl.isEmpty())
							m_strReltioAuthUrl = val;
					}
					
					//rdm
					
					if (key.equals("$$RDMUser")) 
					{
						if(m_strRDMUser == null || m_strRDMUser.isEmpty())
							m_strRDMUser = val;
					}
					else if (key.equals("$$RDMPassword")) 
					{
							if(m_strRDMPassword == null || m_strRDMPassword.isEmpty())
								m_strRDMPassword = val;
					}
					else if (key.equals("$$RDMTenantUrl")) 
					{
						if(m_strRDMTenantUrl == null || m_strRDMTenantUrl.isEmpty()) 
							m_strRDMTenantUrl = val;
					}
					else if (key.equals("$$RDMBasicAuth")) 
					{
						if(m_strRDMBasicAuth == null || m_strRDMBasicAuth.isEmpty())
							m_strRDMBasicAuth = val;
					}
					else if (key.equals("$$RDMAuthUrl")) 
					{
						if(m_strRDMAuthUrl == null || m_strRDMAuthUrl.isEmpty())
							m_strRDMAuthUrl  = val;
					}
					
					else if (key.equals("$$DisableRevokeToken")) 
					{
						// An empty value or "YES" clears the shared flag. Any other value leaves
						// it as it is, and nothing here sets it back to true.
						if(val == null || val.isEmpty())
							m_firstTimeConnection = false;
						else if(val.toUpperCase().equals("YES"))
							m_firstTimeConnection = false;								
					}
					
					else if (key.equals("$$DisableRDMRevokeToken")) 
					{
						if(val == null || val.isEmpty())
							m_firstTimeConnectionRDM = false;	
						else if(val.toUpperCase().equals("YES"))
							m_firstTimeConnectionRDM = false;								
					}
					
					else if (key.equals("$$RDMDBScanLimit")) 
					{
						// Unlike the credential keys, this value and the flag values below are
						// overwritten by every matching line, so the last line in the file wins.
						if(val == null || val.isEmpty())
							m_strDBScanLimit = "500";
						else
							m_strDBScanLimit = val;
					}
					
					else if (key.equals("$$SourceSystem")) 
					{
						if(m_strSourceSystem == null || m_strSourceSystem.isEmpty())
							m_strSourceSystem = val;
					}
					else if (key.equals("$$RemoveReltioCodeFromVal")) 
					{
						if(val == null || val.isEmpty())
							m_RemoveReltioCodeFromVal = false;	
						else if(val.toUpperCase().equals("TRUE"))
							m_RemoveReltioCodeFromVal = true;								
					}
					else if (key.equals("$$ExcludeHeaders")) 
					{
						
					  // An empty value clears only the string. The shared static list keeps
					  // whatever it held before.
					  if(val == null || val.isEmpty())
							m_excludeHeaders = null;
					
					else
						m_excludeHeaders = val;
						if (m_excludeHeaders != null && !m_excludeHeaders.isEmpty())
						{
							// Splits on commas with optional surrounding spaces and collapses
							// repeated commas. For example, "A , B,,C" gives [A, B, C].
							String[] arrHeaders = m_excludeHeaders.split("\\s*,+\\s*,*\\s*");
							m_arrayexcludeheaders =  new ArrayList<String>(Arrays.asList(arrHeaders)) ;
						}		
					}
					
					else if (key.equals("$$DoNotMaintainSourceCodeToCountryMapping")) 
					{
						if (val == null || val.trim().isEmpty())
							m_bDoNotMaintainSourceCodeToCountryMapping = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_bDoNotMaintainSourceCodeToCountryMapping = true;
					
						else
							m_bDoNotMaintainSourceCodeToCountryMapping = false;
					}
					
					else if(key.equals("$$AddCountryAsParent"))
					{
						// Only "FALSE", in any case, turns this off. Empty or any other value
						// keeps it on.
						if(val==null || val.trim().isEmpty())
							m_bAddCountryAsParent = true;
						else if (val.trim().toUpperCase().equals("FALSE"))
							m_bAddCountryAsParent = false;
						else 
							m_bAddCountryAsParent = true;
					}
					else if(key.equals("$$OverrideExistingParents"))
					{
						if(val==null || val.trim().isEmpty())
							m_bOverrideExistingParents = false;
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_bOverrideExistingParents = true;
						else 
							m_bOverrideExistingParents = false;
					}
					else if(key.equals("$$CountryParentHeader"))
					{
						// An empty value falls back to "LKUP_IMS_COUNTRY_CODE".
						if(val==null || val.trim().isEmpty())
							m_strCountryParentHeader = "LKUP_IMS_COUNTRY_CODE";
						else 
							m_strCountryParentHeader = val.trim();
						// If the skip-headers line came earlier in the file, the list is rebuilt
						// here from that stored value. The branch below builds it when that line
						// comes later, so the file order does not matter.
						if (m_strDoNotAddCountryParentForHeaders!= null && !m_strDoNotAddCountryParentForHeaders.isEmpty())
							{
						String[] arrSkipHeaders = m_strDoNotAddCountryParentForHeaders.split("\\s*,+\\s*,*\\s*"); 
						m_arrayDoNotAddCountryParentForHeaders = new ArrayList<String>(Arrays.asList(arrSkipHeaders));
							}
					}
					else if(key.equals("$$DoNotAddCountryParentForHeaders"))
					{
						if(val==null || val.trim().isEmpty())
							m_strDoNotAddCountryParentForHeaders = null;
						else 
							m_strDoNotAddCountryParentForHeaders = val;
						if (m_strDoNotAddCountryParentForHeaders != null && !m_strDoNotAddCountryParentForHeaders.isEmpty())
						{
							String[] arrSkipHeaders = m_strDoNotAddCountryParentForHeaders.split("\\s*,+\\s*,*\\s*");
							m_arrayDoNotAddCountryParentForHeaders =  new ArrayList<String>(Arrays.asList(arrSkipHeaders)) ;
						}		
					}
					else if (key.equals("$$CanonicalSource")) 
					{
					  // An empty value falls back to "Reltio".
					  if(val == null || val.trim().isEmpty())
							m_strCanonicalSource = "Reltio";
						else
							m_strCanonicalSource = val;
					}
					else if (key.equals("$$CanonicalValueOverride")) 
					{
						if (val == null || val.trim().isEmpty())
							m_strCanonicalValueOverride = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_strCanonicalValueOverride = true;
					
						else
							m_strCanonicalValueOverride = false;
					}
					else if (key.equals("$$AppendSourceCodeWithCountryForSourceMappings")) 
					{
						if (val == null || val.trim().isEmpty())
							m_strAppendSourceCodeWithCountryForSourceMappings = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_strAppendSourceCodeWithCountryForSourceMappings = true;
					
						else
							m_strAppendSourceCodeWithCountryForSourceMappings = false;
					}
					else if (key.equals("$$EnableInactiveReasonCodeInXref")) 
					{
						if (val == null || val.trim().isEmpty())
							m_strEnableInactiveReasonCodeInXref = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_strEnableInactiveReasonCodeInXref = true;
					
						else
							m_strEnableInactiveReasonCodeInXref = false;
					}
					
					else if (key.equals("$$UseParentCountryAsCountry")) 
					{
						if (val == null || val.trim().isEmpty())
							m_strUseParentCountryAsCountry = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_strUseParentCountryAsCountry = true;
					
						else
							m_strUseParentCountryAsCountry = false;
					}
					else if (key.equals("$$CountryParentHeadersList")) 
					{
					  // An empty value sets this shared static list to null rather than to an
					  // empty list, so readers must allow for null.
					  if(val == null || val.trim().isEmpty())
							m_arrayCountryParentHeadersList  = null;
						else
						{
							String[] arrCountryHeadersList = val.trim().split("\\s*,+\\s*,*\\s*");
							m_arrayCountryParentHeadersList =  new ArrayList<String>(Arrays.asList(arrCountryHeadersList));
						}
					}
				}
			}//end of reading file 
			fr.close();
		}   //end of try
		 catch (IOException e) 
		{
			//no specific handling is required as exception means file was not found and we have default values
		}
	}//end of initializeConnections


	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl,Boolean doNotRevokeToken)
	{
		this(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl, null, 0,doNotRevokeToken);
	}

	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl)
	{
		this(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl, null, 0,false);
	}
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strProxyHost, int nProxyPort)
	{
		this(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl, strProxyHost, nProxyPort,false);
	}

	/**
	 * doNotRevokeToken is unboxed, so passing null throws a NullPointerException. When it is true,
	 * the static flags are cleared for every instance, not just this one.
	 */
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strProxyHost, int nProxyPort,Boolean doNotRevokeToken) 
	{
		if (doNotRevokeToken)
		{
			m_firstTimeConnection = false;
			m_firstTimeConnectionRDM = false;
		}

		m_strReltioUser = strReltioUser;
		m_strReltioPassword = strReltioPassword;
		m_strReltioBasicAuth = strReltioBasicAuth;
		m_strReltioAuthUrl = strReltioAuthUrl;
		m_strProxyHost = strProxyHost;
		m_nProxyPort = nProxyPort;
		// The fields must be assigned before this call, because the file only fills fields that
		// are still null or empty.
		initializeConnections();

		if (m_strTenantUrl != null)
		{
			// The tenant ID is the text after the last "/". For example, ".../reltio/api/T1" gives
			// the ID "T1" and the application URL ".../jobs/T1".
			m_strTenantID = m_strTenantUrl.substring(m_strTenantUrl.lastIndexOf("/") +1);
			m_strApplicationUrl = m_strTenantUrl.replace("/reltio/api/","/jobs/");
		}

		if (m_strRDMTenantUrl != null)
		{
			// For example, ".../rdm/T1" gives the ID "T1". The replace below then strips every
			// occurrence of "/T1", leaving ".../rdm".
			m_strRDMTenantID = m_strRDMTenantUrl.substring(m_strRDMTenantUrl.lastIndexOf("/") +1);
		}
		if (m_strRDMTenantID != null)
			m_strRDMTenantUrl = m_strRDMTenantUrl.replace("/"+m_strRDMTenantID,"");
		// The lists are created before cacheRDMConfig runs, so they are empty rather than null
		// even if caching fails.
		m_lstRDMHeaders = new ArrayList<String>();
		m_lstRDMSources = new ArrayList<String>();
		// Any exception from caching is discarded, so the object is still built.
		try
		{
			cacheRDMConfig();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}



	/**
	 * The proxy is not set by this constructor, so it stays null with port 0.
	 */
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl) 
	{
		this(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl, strTenantUrl,false);
	}

	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl,Boolean doNotRevokeToken) 
	{
		if (doNotRevokeToken)
		{
			m_firstTimeConnection = false;
			m_firstTimeConnectionRDM = false;
		}

		m_strReltioUser = strReltioUser;
		m_strReltioPassword = strReltioPassword;
		m_strReltioBasicAuth = strReltioBasicAuth;
		m_strReltioAuthUrl = strReltioAuthUrl;
		m_strTenantUrl = strTenantUrl;
		initializeConnections();

		if (m_strTenantUrl != null)
		{
			m_strTenantID = m_strTenantUrl.substring(m_strTenantUrl.lastIndexOf("/") +1);
			m_strApplicationUrl = m_strTenantUrl.replace("/reltio/api/","/jobs/");
		}

		if (m_strRDMTenantUrl != null)
		{
			m_strRDMTenantID = m_strRDMTenantUrl.substring(m_strRDMTenantUrl.lastIndexOf("/") +1);
		}

		if (m_strRDMTenantUrl != null)
			m_strRDMTenantUrl = m_strRDMTenantUrl.replace("/"+m_strRDMTenantID,"");
		
		m_lstRDMHeaders = new ArrayList<String>();
		m_lstRDMSources = new ArrayList<String>();
		
		try
		{
			cacheRDMConfig();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}

	
	
	/**
	 * This constructor never changes the static revoke-token flags, so they keep their current
	 * values across instances.
	 */
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl, String strProxyHost, int nProxyPort) 
	{ 
		m_strReltioUser = strReltioUser;
		m_strReltioPassword = strReltioPassword;
		m_strReltioBasicAuth = strReltioBasicAuth;
		m_strReltioAuthUrl = strReltioAuthUrl;
		m_strProxyHost = strProxyHost;
		m_nProxyPort = nProxyPort;
		m_strTenantUrl = strTenantUrl;
		initializeConnections();

		if (m_strTenantUrl != null)
		{
			m_strTenantID = m_strTenantUrl.substring(m_strTenantUrl.lastIndexOf("/") +1);
			m_strApplicationUrl = m_strTenantUrl.replace("/reltio/api/","/jobs/");
		}

		if (m_strRDMTenantUrl != null)
		{
			m_strRDMTenantID = m_strRDMTenantUrl.substring(m_strRDMTenantUrl.lastIndexOf("/") +1);
		}

		if (m_strRDMTenantUrl != null)
			m_strRDMTenantUrl = m_strRDMTenantUrl.replace("/"+m_strRDMTenantID,"");

		m_lstRDMHeaders = new ArrayList<String>();
		m_lstRDMSources = new ArrayList<String>();
		try
		{
			cacheRDMConfig();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}



	
	//Constructor when reltio and rdm as on separate tenants
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl,Boolean doNotRevokeToken,String strRDMUser, String strRDMPassword, String strRDMTenantURL, String strRDMAuthURL ,  String strRDMBasicAuth) 
	{
		if (doNotRevokeToken)
		{
			m_firstTimeConnection = false;
			m_firstTimeConnectionRDM = false;
		}
		
		m_strReltioUser = strReltioUser;
		m_strReltioPassword = strReltioPassword;
		m_strReltioBasicAuth = strReltioBasicAuth;
		m_strReltioAuthUrl = strReltioAuthUrl;
		m_strTenantUrl = strTenantUrl;
		m_strRDMTenantUrl = strRDMTenantURL;
		m_strRDMUser = strRDMUser;
		m_strRDMPassword = strRDMPassword;
		m_strRDMBasicAuth = strRDMBasicAuth;
		m_strRDMAuthUrl = strRDMAuthURL;
		
		initializeConnections();

		if (m_strTenantUrl != null)
		{
			m_strTenantID = m_strTenantUrl.substring(m_strTenantUrl.lastIndexOf("/") +1);
			m_strApplicationUrl = m_strTenantUrl.replace("/reltio/api/","/jobs/");
		}

		if (m_strRDMTenantUrl != null)
		{
			m_strRDMTenantID = m_strRDMTenantUrl.substring(m_strRDMTenantUrl.lastIndexOf("/") +1);
		}
		
		if (m_strRDMTenantUrl != null)
			m_strRDMTenantUrl = m_strRDMTenantUrl.replace("/"+m_strRDMTenantID,"");
		System.out.println("m_strRDMTenantID----"+m_strRDMTenantID);
		m_lstRDMHeaders = new ArrayList<String>();
		m_lstRDMSources = new ArrayList<String>();
		
		try
		{
			cacheRDMConfig();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}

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
                    strVal = obj.getJSONObject(arrKey[0].toString()).get(arrKey[1].toString()).toString();
                } else if (arrKey.length == 3) {
                    strVal = obj.getJSONObject(arrKey[0].toString()).getJSONObject(arrKey[1].toString()).get(arrKey[2].toString()).toString();
                } else {
                    strVal = obj.get(strKey).toString();
                }
            } else {
                strVal = obj.get(strKey).toString();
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
                    urlAuth = new URL(strAuthUrl + "token?username=" + URLEncoder.encode(strAuthUserNm, "UTF-8") + "&password=" + URLEncoder.encode(strAuthPassword, "UTF-8") + "&grant_type=password");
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
            if (!m_authRefreshTokenRDM.equals("") && m_authRefreshTokenRDM.equals(refreshToken) && !m_authRefreshTokenRDM.equals(m_authRefreshToken) && m_strRDMAuthUrl != null && !m_strRDMAuthUrl.isEmpty()) {
                strAuthUrl = m_strRDMAuthUrl;
                basicAuth = m_strRDMBasicAuth;
            }
            String Status = "";
            String strAuthResponse = "";
            try {
                URL urlAuth = null;
                // The RDM auth URL and basic auth are used for an RDM-only refresh token, and
                // the Reltio ones otherwise.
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
	            	  urlAuth = new URL(strAuthUrl+"token?username="+URLEncoder.encode(strAuthUserNm, "UTF-8")+"&password="+URLEncoder.encode(strAuthPassword, "UTF-8")+"&grant_type=password");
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
     * Delay in milliseconds is 2^retryCount * 100, at most 60,000, e.g. 1 → 200, 4 → 1,600, 9 → 51,200.
     * With the caps above, 502 and RDM 500 sleep at counts 1..9, about 102 s in all. 504 sleeps at
     * counts 1..4, 3 s in all. 503 sleeps at counts 1..19, the last ten a minute each.
     */
    private long getWaitTimeExp(int retryCount){
        long waitTime = Math.min((long)Math.pow(2, retryCount) * 100L, 60000L);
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




	public String SendRequestWF(String strPutUrl, String strEnvironmentUrl,
			String strRequestHttpType, String strJsonPutBody,
			StringBuilder sbError) {
		return SendRequestWF(this.log, strPutUrl, strEnvironmentUrl,
				strRequestHttpType, strJsonPutBody, sbError);
	}

	public String SendRequestWF(RequestLog log, String strPutUrl,
			String strEnvironmentUrl, String strRequestHttpType,
			String strJsonPutBody, StringBuilder sbError) {
		String strError = "";
		String strOutput = "";

		if ((m_authToken == null) || (m_authToken.equals(""))) {
			getAuthToken(sbError, m_authToken);
		}

		if ((m_authToken != null) && (!m_authToken.equals(""))
				&& (sbError.length() == 0)) {
			try {
				URL urlPut = new URL(replaceDubleForwardSlashsinUrl(strPutUrl));
				Logger.info("URL urlPut: " + urlPut.toString());
				HttpURLConnection connPut = null;

				int responseCode = 0;
				int nRetry401 = 0;
				int nRetry503 = 0;
				int nRetry502 = 0;
				int nRetry504 = 0;
				boolean bBreakRetry = false;
				// Retry on 401 (after refreshing the token) and on 502/503/504 with an exponential wait
				do {
					bBreakRetry = false;

					connPut = PrepareConnectionWF(urlPut, strEnvironmentUrl,
							strRequestHttpType, strJsonPutBody);

					responseCode = connPut.getResponseCode();

					switch (responseCode) {
					case 400:
						log.logInfo(" --------------------------- Error 400  --------------------------- ");
						log.logInfo(strJsonPutBody);
						break;
					case 401:
						// The token is refreshed only while another attempt remains. With a limit
						// of 4, refreshes happen after the first, second and third 401, and the
						// fourth 401 ends the loop.
						if (nRetry401 + 1 < this.NBR_MAX_RETRY_ERROR_401) {
							sbError.setLength(0);
							getAuthToken(sbError, m_authToken);
							if ((m_authToken == null)
									|| (m_authToken.equals(""))) {
								sbError.setLength(0);
								getAuthToken(sbError, m_authToken);
								// If the second token fetch also leaves the token empty, this
								// counts as an extra attempt, so the 401 budget runs out faster.
								nRetry401++;
							}
						}
						nRetry401++;
						break;
					case 502:
						// A gateway or availability error resets the 401 budget, so later 401s get
						// the full number of refreshes again.
						nRetry401 = 0;
						nRetry502++;
						log.logInfo("Error 502 - Retry " + nRetry502);
						// The wait is skipped on the last allowed attempt because the loop
						// condition ends the loop right after it.
						if (nRetry502 < this.NBR_MAX_RETRY_ERROR_502) {
							Thread.sleep(getWaitTimeExp(nRetry502));
						}
						break;
					case 503:
						nRetry401 = 0;
						nRetry503++;
						log.logInfo("Error 503 - Retry " + nRetry503);
						if (nRetry503 < this.NBR_MAX_RETRY_ERROR_503) {
							Thread.sleep(getWaitTimeExp(nRetry503));
						}
						break;
					case 504:
						nRetry401 = 0;
						nRetry504++;
						log.logInfo("Error 504 - Retry " + nRetry504);
						if (nRetry504 < this.NBR_MAX_RETRY_ERROR_504) {
							Thread.sleep(getWaitTimeExp(nRetry504));
						}
						break;
					default:
						bBreakRetry = true;
					}
				} while ((nRetry401 < this.NBR_MAX_RETRY_ERROR_401)
						&& (nRetry503 < this.NBR_MAX_RETRY_ERROR_503)
						&& (nRetry502 < this.NBR_MAX_RETRY_ERROR_502)
						&& (nRetry504 < this.NBR_MAX_RETRY_ERROR_504)
						&& ((nRetry401 > 0) || (nRetry503 > 0)
								|| (nRetry502 > 0) || (nRetry504 > 0))
						&& (200 != responseCode) && (!bBreakRetry));

				strOutput = null;
				if (200 != responseCode) {
					
					// A 201 or 202 with an empty error stream counts as success and its body is
					// returned. Any other non-200 status becomes an error message, and strOutput
					// stays null.
					String strErrorStream = readStream(connPut.getErrorStream());
					if ((strErrorStream.equals((""))) && (responseCode == 202)
							|| (strErrorStream.equals((""))) && (responseCode == 201))
					{
						strOutput = readStream(connPut.getInputStream());
					} else {
						strError = strError
								+ ".  "
								+ "Error '"
								+ responseCode
								+ "' connection not established. "
								+ strErrorStream;
					}
				} else {
					
					strOutput = readStream(connPut.getInputStream());
				}
			} catch (Exception e) {
				strError = strError + ".  " + "Error Request - "
						+ e.toString();
			}
		} else {
			strError = strError + ".  " + "No authentication Token "
					+ sbError.toString();
		}
		// Only an array body is scanned: each element carrying error.errorMessage adds that
		// message to sbError. Object bodies, null output and parse failures are ignored here.
		try {
			JSONArray arr = new JSONArray(strOutput);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				JSONObject objE = arr.getJSONObject(i);
				if (obj.has("error")) {
					objE = obj.getJSONObject("error");
					if (objE.has("errorMessage")) {
						String strE = objE.getString("errorMessage");
						if ((strE != null) && (!strE.equals(""))) {
							sbError.append(strE);
						}
					}
				}
			}
		} catch (Exception ex) {
			
		}
		
		// Transport and status errors are appended after any per-element messages added above.
		if (!strError.equals("")) {
			sbError.append(strError);
		}
		return strOutput;
	}

	private HttpURLConnection PrepareConnectionWF(URL url,
			String strEnvironmentURL, String strRequestHttpType,
			String strJsonBody) throws IOException {
		try {
			Proxy objProxy = null;
			HttpURLConnection conn = null;
			if (this.m_strProxyHost != null) {
				objProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						this.m_strProxyHost, this.m_nProxyPort));
				conn = (HttpURLConnection) url.openConnection(objProxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(getConnectionTimeout());
			conn.setReadTimeout(getConnReadTimeout());
			// The token is read on every call, so a retry after a 401 refresh sends the new token.
			String tokenAuth = "Bearer " + m_authToken;
			conn.setRequestMethod(strRequestHttpType);
			conn.setRequestProperty("Content-Type",
					"application/json");
			conn.setRequestProperty("Authorization", tokenAuth);
			conn.setRequestProperty("EnvironmentURL", strEnvironmentURL);
			conn.setDoInput(true);
			// Only methods other than GET and DELETE write a body; opening the output stream here
			// sends the request before getResponseCode is called.
			if ((strRequestHttpType != null)
					&& ((strRequestHttpType.equals("GET")) || (strRequestHttpType
							.equals("DELETE")))) {
				conn.setDoOutput(false);
			} else {
				conn.setDoOutput(true);
				try (OutputStreamWriter writerPut = new OutputStreamWriter(
						conn.getOutputStream())) {
					writerPut.write(strJsonBody);
					writerPut.flush();
					writerPut.close();
				}
			}

			return conn;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Throws the given throwable unchanged, checked or not; the return type lets callers write
	 * "throw rethrow$(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}

	

	/**
	 * Defaults the operation type to "R" for logging.
	 */
	public void ProcessTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, String DataLoadMaxObjectsToUpdate,
			List<String> lstPendingID, String strJsonRequestBody, int nBatchCnt) {

		ProcessTransaction(log, strTenantUrl, strPostObjectType,
				DataLoadMaxObjectsToUpdate, lstPendingID, strJsonRequestBody,
				nBatchCnt, "R");
	}

	public void ProcessTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, String DataLoadMaxObjectsToUpdate,
			List<String> lstPendingID, String strJsonRequestBody, int nBatchCnt,
			String strOperationType) {

		List<ProcessTransactionRecord> lstProcTransRec = new ArrayList<ProcessTransactionRecord>();
		if (lstPendingID != null) {
			for (String ID : lstPendingID) {
				lstProcTransRec.add(new ProcessTransactionRecord(ID));
			}
		}
		ProcessTransaction(log, strTenantUrl, strPostObjectType,
				DataLoadMaxObjectsToUpdate, lstProcTransRec,
				strJsonRequestBody, strOperationType);

	}

	public void ProcessTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, String DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody, String strOperationType) {

		String strRequestUrl = strTenantUrl + "/" + strPostObjectType
				+ "?returnObjects=false";

		// null, empty or "0" sends maxObjectsToUpdate=0. A positive number is passed through, so
		// "25" gives "...?returnObjects=false&maxObjectsToUpdate=25". A negative number adds no
		// parameter. Non-numeric text makes Integer.parseInt throw NumberFormatException to the
		// caller.
		if ((DataLoadMaxObjectsToUpdate != null)
				&& (!DataLoadMaxObjectsToUpdate.isEmpty())
				&& (!DataLoadMaxObjectsToUpdate.equals("0"))) {
			if ((DataLoadMaxObjectsToUpdate != "-1")
					&& (Integer.parseInt(DataLoadMaxObjectsToUpdate) > 0)) {
				strRequestUrl = strRequestUrl + "&maxObjectsToUpdate="
						+ DataLoadMaxObjectsToUpdate;
			}
		} else {
			strRequestUrl = strRequestUrl + "&maxObjectsToUpdate=0";
		}

		processTransactionHelper(log, lstPendProcTransRec, strJsonRequestBody,
				strRequestUrl, strOperationType);
	}

	public void ProcessUpdateTransaction(RequestLog log, String strTenantUrl,
			boolean DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody) {
		// true maps to "0", which puts maxObjectsToUpdate=0 on the URL; false maps to "1".
		if (DataLoadMaxObjectsToUpdate) {
			ProcessUpdateTransaction(log, strTenantUrl, "entities", "0",
					lstPendProcTransRec, strJsonRequestBody);
		} else
			ProcessUpdateTransaction(log, strTenantUrl, "entities", "1",
					lstPendProcTransRec, strJsonRequestBody);
	}

	public void ProcessTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, boolean DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody, String strOperationType) {
		// Same mapping as the update overload: true sends "0", false sends "1".
		if (DataLoadMaxObjectsToUpdate) {

			ProcessTransaction(log, strTenantUrl, strPostObjectType, "0",
					lstPendProcTransRec, strJsonRequestBody, strOperationType);
		} else
			ProcessTransaction(log, strTenantUrl, strPostObjectType, "1",
					lstPendProcTransRec, strJsonRequestBody, strOperationType);
	}

	public void ProcessUpdateTransaction(RequestLog log, String strTenantUrl,
			String DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody) {

		ProcessUpdateTransaction(log, strTenantUrl, "entities",
				DataLoadMaxObjectsToUpdate, lstPendProcTransRec,
				strJsonRequestBody);
	}

	public void ProcessUpdateTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, String DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody) {

		// partialOverride is what sets update requests apart from the plain create URL built in
		// ProcessTransaction.
		String strRequestUrl = strTenantUrl + "/" + strPostObjectType
				+ "?options=partialOverride&returnObjects=false";

		if ((DataLoadMaxObjectsToUpdate != null)
				&& (!DataLoadMaxObjectsToUpdate.isEmpty())
				&& (!DataLoadMaxObjectsToUpdate.equals("0"))) {
			if ((DataLoadMaxObjectsToUpdate != "-1")
					&& (Integer.parseInt(DataLoadMaxObjectsToUpdate) > 0)) {
				strRequestUrl = strRequestUrl + "&maxObjectsToUpdate="
						+ DataLoadMaxObjectsToUpdate;
			}
		} else {
			strRequestUrl = strRequestUrl + "&maxObjectsToUpdate=0";
		}

		processTransactionHelper(log, lstPendProcTransRec, strJsonRequestBody,
				strRequestUrl, "U");
	}

	private void processTransactionHelper(RequestLog log,
			List<ProcessTransactionRecord> lstPendingID,
			String strJsonRequestBody, String strRequestUrl,
			String strOperationType) {
		String strLogAction = "R";

		if ((strOperationType != null) && (!strOperationType.isEmpty()))
			strLogAction = strOperationType;

		String strRequestHttpType = "POST";

		StringBuilder sbError = new StringBuilder("");
		String strOutput = SendRequest(log, strRequestUrl, strRequestHttpType,
				strJsonRequestBody, sbError);

		// A request-level error rejects every pending record with the same message, and no
		// per-record result is read.
		if (sbError.toString().length() > 0) {
			log.logError(lstPendingID.size() + " records rejected. "
					+ sbError.toString());
			for (ProcessTransactionRecord rec : lstPendingID) {
				if ((!rec.LogJson) || (rec.Json == null))
					LogBadID(log, rec.ID, strLogAction, sbError.toString());
				else {
					LogBadID(log, rec.ID, strLogAction, sbError.toString()
							+ "|" + rec.Json);
				}

			}
			return;
		}

		
		try {
			// Response elements are matched to pending records by index, so the request body must
			// list records in the same order as the list.
			JSONArray jsonArrReqReturn = new JSONArray(strOutput);
			for (int i = 0; i < lstPendingID.size(); i++) {
				String strLogID = lstPendingID.get(i).ID;
				JSONObject jsonObjRecReturn = null;

				if (jsonArrReqReturn.length() > i) {
					jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);

					if ((jsonObjRecReturn.isNull("successful"))
							|| (!jsonObjRecReturn.getBoolean("successful"))) {

						String strLogError = null;
						if (jsonObjRecReturn.isNull("errors")) {
							strLogError = "Error object not found in the return";
						} else {
							strLogError = jsonObjRecReturn
									.getJSONObject("errors").toString();
						}
						if (!lstPendingID.get(i).LogJson
								|| (lstPendingID.get(i).Json == null))
							LogBadID(log, strLogID, strLogAction, strLogError);
						else {
							LogBadID(log, strLogID, strLogAction, strLogError
									+ "|" + lstPendingID.get(i).Json);
						}
					} else {
						String strURI = "";
						if (!jsonObjRecReturn.isNull("uri")) {
							strURI = jsonObjRecReturn.getString("uri")
									.toString();
						}
						if (!lstPendingID.get(i).LogJson
								|| (lstPendingID.get(i).Json == null))
							LogBadID(log, strLogID, strLogAction, strURI, 0);
						else {
							LogBadID(log, strLogID, strLogAction, strURI + "|"
									+ lstPendingID.get(i).Json, 0);
						}
					}
				} else if (!lstPendingID.get(i).LogJson
						|| (lstPendingID.get(i).Json == null))
					LogBadID(log, strLogID, strLogAction,
							"Record not found in the response");
				else {
					LogBadID(log, strLogID, strLogAction,
							"Record not found in the response" + "|"
									+ lstPendingID.get(i).Json);
				}

			}
		} catch (Exception ex) {
			// A parse failure stops processing. Records already handled stay logged, and the rest
			// get no entry.
			log.logError("Error reading request output: " + ex.toString());
		}
	}

	public void Append(RequestLog log, String strTenantUrl,
			String strJsonRequestBody, String ObjectType, String SourceName,
			String SourceID, String sourceTable) {

		String strXWalkUri = GetUriByCrosswalk(log, strTenantUrl, ObjectType,
				SourceName, SourceID, sourceTable);

		if ((strXWalkUri == null) || (new String("").equals(strXWalkUri))) {
			LogBadID(log, SourceID, "UA", "Crosswalk uri not found");
		} else {

			// The body is expected to contain the literal placeholder "<uri>", which is replaced
			// by the crosswalk uri before sending.
			String strJsonRequestBodyWithUri = strJsonRequestBody.replace(
					"<uri>", strXWalkUri);

			StringBuilder sbErrorRequest = new StringBuilder("");

			String strUrlPutEndDateXWalk = strTenantUrl + "/" + strXWalkUri
					+ "/_update";

			String strOutput = SendRequest(log, strUrlPutEndDateXWalk, "POST",
					strJsonRequestBodyWithUri, sbErrorRequest);

			ReadResponseEntity(log, sbErrorRequest, strOutput, SourceID, "UA",
					"Error sending Crosswalk End Delete: ");
		}
	}

	public void CumulativeUpdate(RequestLog log, String strTenantUrl,
			String strJsonRequestBody, String ObjectType, String ID) {

		// ID is split on "++++" and the first piece is taken as the entity uri; an ID with no
		// separator is used whole. An empty ID, or one starting with the separator, yields "" and
		// is logged as not found.
		String strEntityUri = ID.split("\\+\\+\\+\\+")[0];

		if ((strEntityUri == null) || (new String("").equals(strEntityUri))) {
			LogBadID(log, ID, "CU", "Crosswalk uri not found");
		} else {

			StringBuilder sbErrorRequest = new StringBuilder("");

			String strUrlPutEndDateXWalk = strTenantUrl + "/" + strEntityUri
					+ "/_update";

			String strOutput = SendRequest(log, strUrlPutEndDateXWalk, "POST",
					strJsonRequestBody, sbErrorRequest);

			ReadResponseEntity(log, sbErrorRequest, strOutput, ID, "CU",
					"Error sending Crosswalk End Delete: ");
		}
	}

	public void InsertUpdate(RequestLog log, String strTenantUrl,
			String strJsonRequestBody, String ObjectType, String SourceName,
			String SourceID, String sourceTable) {
		String strXWalkUri = GetUriByCrosswalk(log, strTenantUrl, ObjectType,
				SourceName, SourceID, sourceTable);

		List<ProcessTransactionRecord> lstPendingID = new ArrayList<ProcessTransactionRecord>();
		lstPendingID.add(new ProcessTransactionRecord(SourceID.toString()));

		// Wrapped as a one-element array because processTransactionHelper reads the response as an
		// array matched by position.
		String strJsonArrayRequestBody = "[" + strJsonRequestBody + "]";

		log.Clear();

		// If a crosswalk uri is found, the record is sent with partialOverride; otherwise it is
		// sent as a plain create. Both are logged as "RU".
		if ((strXWalkUri != null)
				&& (!new String("").equals(strXWalkUri))) {
			String strRequestUrl = strTenantUrl
					+ "/"
					+ ObjectType
					+ "?options=partialOverride&returnObjects=false";

			processTransactionHelper(log, lstPendingID, strJsonArrayRequestBody,
					strRequestUrl, "RU");
		} else {
			String strRequestUrl = strTenantUrl + "/" + ObjectType
					+ "?returnObjects=false";

			processTransactionHelper(log, lstPendingID, strJsonArrayRequestBody,
					strRequestUrl, "RU");
		}
	}

	private void ReadResponseEntity(RequestLog log,
			StringBuilder sbErrorRequest, String strOutput, String RecordID,
			String OperationType, String strGenricError) {
		if (sbErrorRequest.toString().length() > 0) {
			LogBadID(log, RecordID, OperationType, sbErrorRequest.toString());
		} else {
			try {
				// The response is read as a single object. errorMessage takes precedence over uri,
				// and a body that is not a JSON object is logged with strGenricError as prefix.
				JSONObject objJsonResponse = new JSONObject(strOutput);

				if (objJsonResponse.isNull("errorMessage")) {
					if (objJsonResponse.isNull("uri"))
						LogBadID(log, RecordID, OperationType,
								"Uri not found");
					else {
						String strURI = objJsonResponse.getString("uri");
						LogBadID(log, RecordID, OperationType, strURI, 0);
					}
				} else {
					LogBadID(log, RecordID, OperationType,
							objJsonResponse.getString("errorMessage"));
				}
			} catch (Exception ex) {
				LogBadID(log, RecordID, OperationType, strGenricError
						+ ex.toString());
			}
		}
	}

	
	
	public String GetUriByCrosswalk(String strTenantUrl, String ObjectType,
			String SourceName, String SourceID) {
		return GetUriByCrosswalk(this.log, strTenantUrl, ObjectType,
				SourceName, SourceID, null);
	}

	public String GetUriByCrosswalk(RequestLog log, String strTenantUrl,
			String ObjectType, String SourceName, String SourceID) {

		return GetUriByCrosswalk(log, strTenantUrl, ObjectType, SourceName,
				SourceID, null);
	}

	public String GetUriByCrosswalk(RequestLog log, String strTenantUrl,
			String ObjectType, String SourceName, String SourceID,
			String sourceTable) {

		String uri = "";

		String strUrlSourceTable = "";
		// Only spaces in sourceTable are encoded; SourceID and SourceName are placed into the URL
		// as given.
		if ((sourceTable != null) && (!new String("").equals(sourceTable))) {
			strUrlSourceTable = "&sourceTable=" + sourceTable.replace(" ", "%20");
		}


		String strRequestUrl = strTenantUrl + "/" + ObjectType
				+ "/_byCrosswalk/" + SourceID + "?type=" + SourceName
				+ strUrlSourceTable + "&returnUriOnly=true";
		StringBuilder sbError = new StringBuilder("");
		String strOutput = SendRequest(log, strRequestUrl, "GET", null, sbError);

		if (sbError.toString().length() > 0) {
			log.logError(sbError.toString());
		} else {
			try {
				JSONArray jsonArrReqReturn = new JSONArray(strOutput);

				// When several elements succeed, the last uri wins. The result is "" on a request
				// error, a parse error or no successful element.
				for (int i = 0; i < jsonArrReqReturn.length(); i++) {
					JSONObject jsonObjRecReturn = jsonArrReqReturn
							.getJSONObject(i);

					if ((jsonObjRecReturn.isNull("successful"))
							|| (!jsonObjRecReturn.getBoolean("successful"))) {
						log.logError("Not Found");
					} else {
						if (jsonObjRecReturn.isNull("uri"))
							log.logError("uri not in the response");
						else {
							uri = jsonObjRecReturn.getString("uri");
						}
					}

				}

			} catch (Exception ex) {
				uri = "";

				log.logError("Error getting record: " + ex.toString());
			}

		}

		return uri;
	}

    /**
     * Looks up a record by source crosswalk and returns its "object" node, or null when the
     * request fails, nothing is successful, or parsing throws.
     */
    public JSONObject GetObjectByCrosswalk(RequestLog log, String strTenantUrl, String ObjectType , String SourceName, String SourceID,String sourceTable){
        JSONObject jObj = null;
        String strUrlSourceTable = "";
        // A null or empty sourceTable leaves the parameter out; only spaces are encoded, so "My
        // Table" becomes "My%20Table" and other characters go into the URL as they are.
        if (sourceTable != null && (!new String("").equals(sourceTable))) strUrlSourceTable=  "&sourceTable=" + sourceTable.replace(" ", "%20"); 
        // <tenant>/<objectType>/_byCrosswalk/<sourceId>?type=<sourceName>[&sourceTable=<table>]
        String strRequestUrl = strTenantUrl + "/" + ObjectType + "/_byCrosswalk/" + SourceID + "?type=" + SourceName 
                + strUrlSourceTable ;

        StringBuilder sbError = new StringBuilder("");

        String strOutput = this.SendRequest(log, strRequestUrl, "GET",null, sbError);

        if (sbError.toString().length() > 0)
        {
            log.logError(sbError.toString());
        }else {
            try {
                JSONArray jsonArrReqReturn = new JSONArray(strOutput);

                // Every successful entry overwrites jObj, so if the array holds several, the last
                // successful one is returned.
                for (int i =0;i < jsonArrReqReturn.length();i++){
                    JSONObject jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);
                    if (!jsonObjRecReturn.isNull("successful") && (jsonObjRecReturn.getBoolean("successful") == true)){

                        if (jsonObjRecReturn.isNull("object")) {
                            log.logError("object not in the response");

                        } else{
                            jObj = jsonObjRecReturn.getJSONObject("object");
                        }

                    }
                    else{
                        log.logError("Not Found");

                    }
                }

            }catch (Exception e){
                log.logError("Error getting record: " + e.toString());
            }
        }
        return jObj;
    }
    /**
     * Overloads that leave out the log or sourceTable fall back to the field log and to no
     * sourceTable filter.
     */
    public String GetCrosswalkUriByCrosswalk(String strTenantUrl, String ObjectType , String SourceName, String SourceID){
        return GetCrosswalkUriByCrosswalk(log,strTenantUrl,ObjectType,SourceName,SourceID,null);
    }
    public String GetCrosswalkUriByCrosswalk(RequestLog log,String strTenantUrl, String ObjectType , String SourceName, String SourceID){
        return GetCrosswalkUriByCrosswalk(log,strTenantUrl,ObjectType,SourceName,SourceID,null);
    }
    /**
     * Returns the URI of the crosswalk whose value equals SourceID and whose type ends in the
     * source name, or "" when none is found or anything fails.
     */
    public String GetCrosswalkUriByCrosswalk(RequestLog log,String strTenantUrl, String ObjectType , String SourceName, String SourceID,String sourceTable){
        String uri = "";
        String strSourceTableUrl = "";
        if (sourceTable != null && (!new String("").equals(sourceTable))) strSourceTableUrl=  "&sourceTable=" + sourceTable.replace(" ", "%20"); 
        String strRequestUrl = strTenantUrl + "/" + ObjectType + "/_byCrosswalk/" + SourceID + "?type=" + SourceName
                + strSourceTableUrl ;

        StringBuilder sbError = new StringBuilder("");

        String strOutput = this.SendRequest(log, strRequestUrl, "GET",null, sbError);

        if (sbError.toString().length() > 0)
        {
            log.logError(sbError.toString());
        }else {
            try {
                JSONArray jsonArrReqReturn = null;
                // get xwalk by Entity
                boolean bCrossWlakForEntities = new String("entities").equals(ObjectType);
                if (bCrossWlakForEntities){
                    jsonArrReqReturn = new JSONArray(strOutput);
                }else{
                    // A single object is wrapped in brackets so that both shapes go through the
                    // same loop.
                    jsonArrReqReturn = new JSONArray("[" + strOutput  + "]");
                }

                for (int i =0;i < jsonArrReqReturn.length();i++){
                    JSONObject jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);
                    if (bCrossWlakForEntities && (jsonObjRecReturn.isNull("successful") || (jsonObjRecReturn.getBoolean("successful") == false)))
                    {
                        log.logError("Not Found");
                    }
                    else if (!bCrossWlakForEntities && (!jsonObjRecReturn.isNull("errorMessage")))
                    {
                        if (jsonObjRecReturn.isNull("errorDetailMessage")){                            
                            log.logError(jsonObjRecReturn.getString("errorMessage"));
                        }else{
                            log.logError(jsonObjRecReturn.getString("errorMessage") + ". " + jsonObjRecReturn.getString("errorDetailMessage"));
                        }
                    }else{
                        JSONObject jsonGetObj = null;
                        if (bCrossWlakForEntities ){
                            if(jsonObjRecReturn.isNull("object")){
                                log.logError("json object 'object' not in the response");
                            }else    {
                                jsonGetObj = jsonObjRecReturn.getJSONObject("object");
                            }
                        }else{
                            jsonGetObj = jsonObjRecReturn;
                        }
                        if (jsonGetObj != null)
                        {
                            if (jsonGetObj.isNull("crosswalks")){
                                log.logError("json object object\\crosswalks not in the response");
                            }
                            else
                            {

                                JSONArray jsonArrXwalk = jsonGetObj.getJSONArray("crosswalks");

                                for (int k = 0; k < jsonArrXwalk.length(); k++){
                                    JSONObject jsonObjXwalk = jsonArrXwalk.getJSONObject(k);

                                    if (!jsonObjXwalk.isNull("uri")&&!jsonObjXwalk.isNull("value")&&!jsonObjXwalk.isNull("type"))
                                    {
                                        // The type is matched by its suffix, so SourceName "SAP"
                                        // matches "configuration/sources/SAP"; the value must
                                        // equal SourceID exactly.
                                        if (jsonObjXwalk.getString("value").equals(SourceID) 
                                                && jsonObjXwalk.getString("type").endsWith("/" + SourceName)){
                                            uri = jsonObjXwalk.getString("uri");
                                            // This only leaves the crosswalk loop, so a later
                                            // entry in the outer array can still overwrite uri.
                                            break;

                                        }

                                    }

                                }
                            }
                        }
                    }
                }

            }catch (Exception e){
                // Cleared so that a value found before the exception is not returned.
                uri = "";
                log.logError("Error getting record: " + e.toString());
            }
        }
        return uri;
    }
    
    /**
     * Unlike the other lookups, JSON errors are not caught here and reach the caller; "" is
     * returned on a request error or when no crosswalk matches.
     */
    public String getCrosswalkValueByReltioIdAndSourceName(RequestLog log, String tenantUrl, String entityId, String sourceName) throws JSONException {
        String retVal = "";
        String strRequestUrl = tenantUrl + "/" + entityId;
        
        StringBuilder sbError = new StringBuilder("");
        // This SendRequest overload takes no log and gets an empty body rather than null.
        String output = this.SendRequest(strRequestUrl, "GET", "", sbError);
        if (sbError.toString().length() > 0) {
            log.logError(sbError.toString());
        }else{
            JSONObject jsonEntity = new JSONObject(output);            
            JSONArray arrXWalks = jsonEntity.getJSONArray("crosswalks");
            for (int i = 0; i < arrXWalks.length(); i++) {
                JSONObject xWalk = (JSONObject)arrXWalks.get(i);
                String type = xWalk.getString("type");
                // The full type is compared here, not just its suffix, so sourceName must be the
                // bare source name.
                if (type.equals("configuration/sources/" + sourceName)) {
                    retVal = xWalk.getString("value");
                    break;
                }
            }
        }
        return retVal;
    }

    public String GetUriLooserByTree(String strTenantUrl, String WinnerUri, String SourceIDLooser){
        return GetUriLooserByTree(log,strTenantUrl, WinnerUri, SourceIDLooser);
    }

    /**
     * Walks merges[].losers[].crosswalks[] of the winner's crosswalk tree and returns the URI of
     * the first loser holding a crosswalk valued SourceIDLooser, or "".
     */
    public String GetUriLooserByTree(RequestLog log,String strTenantUrl, String WinnerUri, String SourceIDLooser){
        String uri = "";

        String strRequestUrl = strTenantUrl + "/" + WinnerUri  + "/" + "_crosswalkTree" ;

        StringBuilder sbError = new StringBuilder("");

        String strOutput = this.SendRequest(log, strRequestUrl, "GET",null, sbError);

        if (sbError.toString().length() > 0)
        {
            log.logError(sbError.toString());
        }else
        {
            try {
                JSONObject jsonObjReq = new JSONObject(strOutput);
                boolean bFound = false;
                if(!jsonObjReq.isNull("merges"))
                {
                    JSONArray jsonArrMerges = jsonObjReq.getJSONArray("merges");

                    for (int i =0;i < jsonArrMerges.length();i++)
                    {
                        JSONObject jsonObjMerge = jsonArrMerges.getJSONObject(i);

                        if(!jsonObjMerge.isNull("losers"))
                        {
                            JSONArray jsonArrLoosers = jsonObjMerge.getJSONArray("losers");

                            for (int j =0;j < jsonArrLoosers.length();j++)
                            {
                                JSONObject jsonObjLooser = jsonArrLoosers.getJSONObject(j);
                                if (!jsonObjLooser.isNull("crosswalks") && !jsonObjLooser.isNull("uri"))
                                {
                                    JSONArray jsonArrXwalk = jsonObjLooser.getJSONArray("crosswalks");
                                    for (int k = 0; k < jsonArrXwalk.length(); k++){
                                        JSONObject jsonObjXWalk = jsonArrXwalk.getJSONObject(k);
                                        // check that value and type are set and value equals SourceIDLooser
                                        if (!jsonObjXWalk.isNull("value") && !jsonObjXWalk.isNull("type")&&
                                                (jsonObjXWalk.getString("value").equals(SourceIDLooser)) 
                                                )
                                        {
                                            // Only the value is compared; the crosswalk type just
                                            // has to be present, so a loser from any source with
                                            // the same value matches.
                                            bFound = true;
                                        }

                                        // bFound ends the crosswalk, loser and merge loops in
                                        // turn, so the first match in tree order wins.
                                        if (bFound) break;                                        
                                    }

                                    if(bFound)//if matching uri found set it and break
                                    {
                                        uri = jsonObjLooser.getString("uri");
                                        break;
                                    }
                                }

                            }
                            if(bFound) break;//if found then break

                        }
                    }
                }else{
                    log.logError("Error retrieving crosswalk tree.  Merges object not found.");
                }

                // Also logged after the missing-merges message, so that case writes two entries.
                if (!bFound){
                    log.logError("Merge uri not found");
                }
            }catch (Exception e){
                uri = "";
                log.logError("Error getting record: " + e.toString());
            }
        }
        return uri;
    }


    public void Merge(String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser){
        Merge(log,strTenantUrl, ObjectType , SourceNameWinner,
                SourceIDWinner,SourceNameLooser, SourceIDLooser,null);
    }
    public void Merge(RequestLog log, String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser){
        Merge(log,strTenantUrl, ObjectType , SourceNameWinner,
                SourceIDWinner,SourceNameLooser, SourceIDLooser,null);
    }

    /**
     * Merges the looser into the winner, with the winner given as explicitWinner; both URIs are
     * looked up before either is checked.
     */
    public void Merge(RequestLog log,String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser,String sourceTable)
    {
        String OperationType = "M";
        String uriWinner    = GetUriByCrosswalk(log,strTenantUrl, ObjectType , SourceNameWinner, SourceIDWinner,sourceTable);
        String uriLooser    = GetUriByCrosswalk(log,strTenantUrl, ObjectType , SourceNameLooser, SourceIDLooser,sourceTable);
        if(uriWinner != null && !(new String("").equals(uriWinner)) )
        {
            if(uriLooser != null && !(new String("").equals(uriLooser)) )
            {
                // Equal URIs mean both crosswalks already resolve to one record, so no request is
                // sent.
                if(!uriLooser.equals(uriWinner) )
                {
                    StringBuilder sbErrorRequest = new StringBuilder("");        
                    String urlMerge = strTenantUrl + "/" + uriWinner + "/_sameAs?uri="+uriLooser+"&explicitWinner="+uriWinner;
                    String strOutput = this.SendRequest(log, urlMerge, "POST","", sbErrorRequest);
                    ReadResponseMerge(log, sbErrorRequest, strOutput, SourceIDLooser,"M", "Error sending Merge: ");
                }
                else
                {

                    LogBadID(log,SourceIDLooser, "M", "Records are already merged");
                }
            }else
            {
                LogBadID(log,SourceIDLooser, "M", "Crosswalk uri not found for the looser");
            }
        }else
        {
            LogBadID(log,SourceIDLooser, "M", "Crosswalk uri not found for the winner");
        }                        
    } 

    public void UnMerge(String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser){
        UnMerge(log,strTenantUrl, ObjectType , SourceNameWinner,
                SourceIDWinner,SourceNameLooser, SourceIDLooser);
    }

    public void UnMerge(RequestLog log,String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser){
        UnMerge(log,strTenantUrl, ObjectType , SourceNameWinner,
                SourceIDWinner,SourceNameLooser, SourceIDLooser,null);
    }

    /**
     * Unmerges one contributor from the winner; the looser's URI comes from the winner's crosswalk
     * tree, not from a crosswalk lookup of its own.
     */
    public void UnMerge(RequestLog log,String strTenantUrl, String ObjectType , String SourceNameWinner,
            String SourceIDWinner,String SourceNameLooser, String SourceIDLooser,String sourceTable)
    {
        String OperationType = "S";
        String uriWinner = GetUriByCrosswalk(log,strTenantUrl, ObjectType , SourceNameWinner, SourceIDWinner,sourceTable);
        // This request runs even when uriWinner is empty, because the checks below come after it.
        String uriLooser = GetUriLooserByTree(log,strTenantUrl, uriWinner, SourceIDLooser);
        if (uriWinner != null && !uriWinner.isEmpty() )
        {
            if (uriLooser != null && !uriLooser.isEmpty() )
            {

                StringBuilder sbErrorRequest = new StringBuilder("");
                // send urlUnmerge
                String urlMerge = strTenantUrl + "/" + uriWinner + "/_treeUnmerge" + "?contributorURI=" + uriLooser;

                String strOutput = this.SendRequest(log, urlMerge, "POST","", sbErrorRequest);

                ReadResponseMerge(log, sbErrorRequest, strOutput, SourceIDLooser,"S", "Error UnMerge: ");

            }else
            {
                LogBadID(log,SourceIDLooser, "S", "Crosswalk uri not found for the looser");
            }
        }else
        {
            LogBadID(log,SourceIDLooser, "S", "Crosswalk uri not found for the winner");
        }                        
    }

    /**
     * Parses a response array and makes one LogBadID call per entry: with the errors text when
     * successful is missing or false, and without text otherwise.
     */
    private void ReadResponse(RequestLog log, StringBuilder sbErrorRequest,String strOutput, String RecordID, String OperationType, String strGenricError)
    {
        if (sbErrorRequest.toString().length() > 0)
        {
            LogBadID(log,RecordID, OperationType, sbErrorRequest.toString());
        }else
        {
            try{
                    JSONArray jsonArrReqReturn = new JSONArray(strOutput);               
                    for (int i =0;i < jsonArrReqReturn.length();i++){
                        JSONObject jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);
                        // A missing "successful" counts as a failure.
                        if(jsonObjRecReturn.isNull("successful") || (jsonObjRecReturn.getBoolean("successful") == false))
                        {
                            String strErrorResponse = "";
                            if (!jsonObjRecReturn.isNull("errors"))
                            {
                                strErrorResponse = jsonObjRecReturn.getJSONObject("errors").toString();
                            }
                            LogBadID(log,RecordID, OperationType, strErrorResponse);

                        }else
                        {
                            LogBadID(log,RecordID, OperationType);
                        }
                        
                    }
            }catch(Exception e)
            {
                LogBadID(log,RecordID, OperationType, strGenricError + e.toString());
            }
        }
    }
    /**
     * Merge and unmerge responses are a single object rather than an array; a missing or null
     * errorMessage counts as success.
     */
    private void ReadResponseMerge(RequestLog log,StringBuilder sbErrorRequest,String strOutput, String RecordID, String OperationType, String strGenricError)
    {
        if (sbErrorRequest.toString().length() > 0)
        {
            LogBadID(log,RecordID, OperationType, sbErrorRequest.toString());
        }else
        {
            try{
               JSONObject jsonObjRecReturn = new JSONObject(strOutput);
               // Any parse or access exception goes to the catch block and is logged with
               // strGenricError in front.
               if(jsonObjRecReturn.isNull("errorMessage"))
               {
                   LogBadID(log,RecordID, OperationType);
               }else
               {
                    String strErrorResponse = "";
                    if (!jsonObjRecReturn.isNull("errorMessage"))
                    {
                        strErrorResponse = jsonObjRecReturn.getString("errorMessage");
                    }
                    LogBadID(log,RecordID, OperationType, strErrorResponse);
               }
            }catch(Exception e)
            {
                LogBadID(log,RecordID, OperationType, strGenricError + e.toString());
            }
        }
    }


 
  public void SoftDeleteEntity(String strTenantUrl, String ObjectType, String SourceName, String SourceID){
        SoftDeleteEntity(log, strTenantUrl, ObjectType, SourceName, SourceID,null);
    }
    public void SoftDeleteEntity(RequestLog log, String strTenantUrl, String ObjectType, String SourceName, String SourceID){
        SoftDeleteEntity(log,strTenantUrl,ObjectType,SourceName,SourceID,null);
    }
    /**
     * Soft-deletes by setting deleteDate on the matching crosswalk rather than deleting the
     * entity; results are logged with operation type "I".
     */
    public void SoftDeleteEntity(RequestLog log,String strTenantUrl, String ObjectType, String SourceName, String SourceID,String sourceTable)
    {
        String strXWalkUri = GetCrosswalkUriByCrosswalk(log, strTenantUrl, ObjectType, SourceName, SourceID,sourceTable);
        if (strXWalkUri != null && !(new String("").equals(strXWalkUri)) )
        {
            StringBuilder sbErrorRequest = new StringBuilder(""); 

            String strUrlPutEndDateXWalk = strTenantUrl + "/" + strXWalkUri + "/deleteDate";
            // get current date time
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();
            // The space between date and time becomes "T" and "Z" is appended, giving the form
            // yyyy-MM-ddTHH:mm:ss.SSSZ; a new formatter is made on each call, so no instance is
            // shared between threads.
            String strBody = "{ \"value\" : \"" + dateFormat.format(date).replace(" ", "T") + "Z" + "\" }";
            String strOutput = this.SendRequest(log, strUrlPutEndDateXWalk, "PUT",strBody, sbErrorRequest);
            ReadResponse(log, sbErrorRequest, strOutput,SourceID, "I", "Error sending Crosswalk End Delete: ");

        }else{
            LogBadID(log,SourceID, "I", "Crosswalk uri not found");
        }
    }


 /**
  * Same deleteDate update as SoftDeleteEntity, but for a crosswalk URI the caller already has,
  * with the caller's ID and operation type.
  */
 public void SoftDeleteCrosswalk(RequestLog log,String strTenantUrl,String strID,String strXWalkUri,String strOperationType)
    {        
        if (strXWalkUri != null && !(new String("").equals(strXWalkUri)) )
        {
            StringBuilder sbErrorRequest = new StringBuilder(""); 
        
            String strUrlPutEndDateXWalk = strTenantUrl + "/" + strXWalkUri + "/deleteDate";
            // get current date time
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();
            String strBody = "{ \"value\" : \"" + dateFormat.format(date).replace(" ", "T") + "Z" + "\" }";
            String strOutput = this.SendRequest(log, strUrlPutEndDateXWalk, "PUT",strBody, sbErrorRequest);
            ReadResponse(log,sbErrorRequest, strOutput,strID, strOperationType, "Error sending Crosswalk End Delete: ");
            
        }else{
            LogBadID(log,strID, strOperationType, "Crosswalk uri not found");
        }
    }
  
   /**
    * Removes the crosswalk with a DELETE on its URI; every outcome, including success, goes
    * through LogBadID.
    */
   public void HardDeleteCrosswalk(RequestLog log,String strTenantUrl,String strID,String strXWalkUri,String strOperationType)
    {        
        if (strXWalkUri != null && !(new String("").equals(strXWalkUri)) )
        {
            StringBuilder sbErrorRequest = new StringBuilder(""); 
        
            String strUrlPutEndDateXWalk = strTenantUrl + "/" + strXWalkUri;
            String strOutput = this.SendRequest(log, strUrlPutEndDateXWalk, "DELETE",null, sbErrorRequest);
            
            try{
                if (sbErrorRequest.length() > 0)
                {
                     LogBadID(log,strID, strOperationType, sbErrorRequest.toString());
                 }else
                 {
                     JSONObject jsonObjRecReturn = new JSONObject(strOutput);
                     // Success needs a "status" key, no errorMessage, and status equal to
                     // "success"; any other status is logged as "Unknown error".
                     if(!jsonObjRecReturn.has("status") || !jsonObjRecReturn.isNull("errorMessage"))
                     {
                         // This first entry is always written, and the branch below adds a second
                         // one with the error detail when there is any.
                         LogBadID(log,strID, strOperationType, "Response not Found");

                         if(jsonObjRecReturn.isNull("errorMessage"))                             
                         {
                             LogBadID(log,strID, strOperationType, "Response not Found");
                         }else if(jsonObjRecReturn.isNull("errorDetailMessage"))
                         {
                             LogBadID(log,strID, strOperationType, jsonObjRecReturn.getString("errorMessage"));
                         }else{
                             LogBadID(log,strID, strOperationType, jsonObjRecReturn.getString("errorMessage") + ". " +
                                                                   jsonObjRecReturn.getString("errorDetailMessage"));
                         }
                     }else 
                     {
                         if(jsonObjRecReturn.getString("status").equals("success")){
                             LogBadID(log,strID, strOperationType);
                         }else
                         {
                             LogBadID(log,strID, strOperationType, "Unknown error");
                         }
                     }
                }
            }
            catch (Exception e)
                {
                    LogBadID(log,strID, strOperationType, "Error reading response. " + e.toString());
                }
        }else{
            LogBadID(log,strID, strOperationType, "Crosswalk uri not found");                
            }
    }
    
    
    /**
     * Deletes crosswalks for a whole batch in one request. Every record in lstPendingID gets the
     * same outcome: all rejected or all accepted.
     */
    public void HardDeleteCrosswalkBulk(RequestLog log, String strTenantUrl, String strPostObjectType, String DataLoadMaxObjectsToUpdate, List<ProcessTransactionRecord> lstPendingID, String strJsonRequestBody, String strOperationType){
        //POST {{url}}/entities/crosswalks/_delete?maxObjectsToUpdate=500
        String strLogAction="CB";
        // Records are logged with action "CB" unless an operation type is given.
        if (strOperationType!=null&&!strOperationType.isEmpty()){
            strLogAction = strOperationType;
        }
        
        String strRequestUrl = strTenantUrl + "/" + strPostObjectType + "/crosswalks/_delete";
        // Null, empty or "0" sends maxObjectsToUpdate=0, and a positive value such as "500" is
        // passed through. A negative value adds no parameter. Any text that is not a number throws
        // from parseInt before a request is sent.
        if (DataLoadMaxObjectsToUpdate!=null&&!DataLoadMaxObjectsToUpdate.isEmpty()&&!DataLoadMaxObjectsToUpdate.equals("0")){
            if (DataLoadMaxObjectsToUpdate!="-1"&&Integer.parseInt(DataLoadMaxObjectsToUpdate)>0){
                strRequestUrl += "?maxObjectsToUpdate=" + DataLoadMaxObjectsToUpdate;
            }
        } else {
            strRequestUrl += "?maxObjectsToUpdate=0";
        }
        
        String strRequestHttpType = "POST";
        
        StringBuilder sbError = new StringBuilder("");
        // SendRequest reports failure through sbError. Any text there rejects every record in the
        // batch.
        String strOutput = this.SendRequest(log, strRequestUrl, strRequestHttpType, strJsonRequestBody, sbError);
        if (sbError.toString().length()>0){
            log.logError(lstPendingID.size() + " records rejected. " + sbError.toString());
            for(ProcessTransactionRecord rec:lstPendingID){
                if (rec.LogJson && rec.Json!=null){
                    LogBadID(log,rec.ID,strLogAction,sbError.toString() + "|" + rec.Json);
                } else {
                    LogBadID(log,rec.ID,strLogAction,sbError.toString());
                }
            }
            return;
        } else {
            try {
                JSONObject jsonObjReqReturn = new JSONObject(strOutput);
                
                // A missing status, or any status other than "success", marks every record bad
                // with the full response text.
                if (jsonObjReqReturn.isNull("status") || !jsonObjReqReturn.getString("status").equals("success")){
                    String strLogError = strOutput;
                    for(ProcessTransactionRecord rec:lstPendingID){
                        if (rec.LogJson && rec.Json!=null){
                            LogBadID(log,rec.ID,strLogAction,strLogError + "|" + rec.Json);
                        } else {
                            LogBadID(log,rec.ID,strLogAction,strLogError);
                        }
                    }
                    return;
                } else {
                    for(ProcessTransactionRecord rec:lstPendingID){
                        if (rec.LogJson && rec.Json!=null){
                            // Accepted records go through the overload with a trailing 0, as the
                            // success paths elsewhere in this class do. The message is the record
                            // ID.
                            LogBadID(log,rec.ID,strLogAction,rec.ID + "|" + rec.Json,0);
                        } else {
                            LogBadID(log,rec.ID,strLogAction,rec.ID,0);
                        }
                    }
                    return;
                }

            } catch (Exception e){
                // A response that is not JSON is only written to the log, and no per-record entry
                // is made.
                log.logError("Error reading request output: " + e.toString());
            }
        }        
    }

    /**
     * Uses this instance's own log.
     */
    public void HardDeleteEntity(String strTenantUrl, String ObjectType, String SourceName, String SourceID) {
        this.HardDeleteEntity(log, strTenantUrl, ObjectType, SourceName, SourceID);
    }
    
    /**
     * Done in two steps: look up the object by crosswalk, then DELETE the uri the lookup returns.
     */
    public void HardDeleteEntity(RequestLog log, String strTenantUrl, String ObjectType, String SourceName, String SourceID){
        //Delete: GET entity
        //{{url}}/entities/_byCrosswalk/1080?type=configuration/sources/CPM           
        String strRequestUrl = strTenantUrl + "/" + ObjectType + "/_byCrosswalk/" + SourceID + "?type=" + SourceName;
        
        String strEntityUri = null;
        
        StringBuilder sbErrorRequest = new StringBuilder("");
        String strOutput = this.SendRequest(log, strRequestUrl, "GET", null, sbErrorRequest);
        if (sbErrorRequest.toString().length()>0){
            log.logError(sbErrorRequest.toString());
            LogBadID(log, SourceID, "D", sbErrorRequest.toString());
        } else {
            try {
                JSONObject jsonObjRecReturn = null;
                JSONObject jsonGetObj = null; //json of Entity from GET
                // Entity lookups return an array of results, while relations return one object.
                if (!ObjectType.equals("relations")){
                    JSONArray jsonArrReqReturn = new JSONArray(strOutput);
                    // If several rows succeed, the object from the last one is deleted.
                    for (int i=0; i<jsonArrReqReturn.length(); i++){
                        jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);
                        if (jsonObjRecReturn.isNull("successful") || !jsonObjRecReturn.getBoolean("successful")){
                            String strErrorResponse = "";
                            if (!jsonObjRecReturn.isNull("errors")){
                                strErrorResponse = jsonObjRecReturn.getJSONObject("errors").toString();
                            }

                            // no break, so a bad ID is logged for each row
                            LogBadID(log, SourceID,"D", strErrorResponse);
                        } else if (jsonObjRecReturn.isNull("object")){
                            //OBJECT NOT FOUND IN GET
                            LogBadID(log, SourceID,"D", "Object not found in GET");                        
                        } else {
                            jsonGetObj = jsonObjRecReturn.getJSONObject("object");                   
                        }
                    }                    
                } else {
                    //no arrays for relations api
                    jsonGetObj = new JSONObject(strOutput);
                }
                
                if (jsonGetObj.isNull("uri")){
                    //OBJECT NOT FOUND IN GET
                    LogBadID(log, SourceID,"D", "Object.uri not found in GET");
                } else {
                    strEntityUri = jsonGetObj.getString("uri");
                    // The returned uri is relative, such as "entities/x", and is joined to the
                    // tenant URL.
                    String strDelUrl = strTenantUrl + "/" + strEntityUri;
                    String strOutputDel = this.SendRequest(log, strDelUrl, "DELETE", null, sbErrorRequest);
                                    
                    if (sbErrorRequest.toString().length()>0){                        
                        LogBadID(log, SourceID,"D", sbErrorRequest.toString());                        
                    } else {
                        JSONObject objOutputDel = new JSONObject(strOutputDel);
                        if (objOutputDel.isNull("status") || !objOutputDel.getString("status").equals("success")){
                            LogBadID(log, SourceID,"D", strOutputDel);
                        } else {
                            // The overload without a message is used when the delete succeeded.
                            LogBadID(log, SourceID,"D");
                        }
                    }
                }
            } catch (Exception e){
                log.logError("Error sending Delete: " + e.toString());
            }
        }
    }
    
    public HashMap<String, HashMap<String, String>> GetLookups(String strTenantUrl){
        
        // The lookups are a static cache shared by all instances. They are loaded when missing or
        // empty. If loading fails, the error is only printed, and null or the old empty map is
        // returned.
        if (m_objLookups == null || m_objLookups.size() <= 0) {
            try {
                CacheCodesRDM();
            } catch (Exception e) {
                System.out.println(e.toString());
            }            
        }        
        return m_objLookups;
    }
    
    public boolean CheckLookup(HashMap<String, HashMap<String, String>> objLookups, String strLookupName, String strItemKey){
        return this.CheckLookup(log, objLookups, strLookupName, strItemKey);
    }
    
    /**
     * A null or empty item key is valid, but only when the lookups map itself is non-empty. An
     * unknown lookup name or key returns false and logs LKUP_FAILURE.
     */
    public boolean CheckLookup(RequestLog log, HashMap<String, HashMap<String, String>> objLookups, String strLookupName, String strItemKey){        
        boolean IsValid = false;
                 
        if (objLookups != null && !objLookups.isEmpty()){                     
            HashMap<String, String> objLookupVals = new HashMap<String, String>();
            if (strItemKey != null && !strItemKey.isEmpty()){  //null allowed
                objLookupVals = objLookups.get(strLookupName);
                if (objLookupVals == null){
                    log.logError("LKUP_FAILURE: Lookup Name '" + strLookupName + "' not found");
                }
                else {
                    if (objLookupVals.containsKey(strItemKey))
                        IsValid = true;
                    else 
                        log.logError("LKUP_FAILURE: '" + strLookupName + "'.'" + strItemKey + "'");
                }
            }
            else {
                //Item Key is null or empty.
                IsValid = true;
            }        
        } else {
            //no lookup object found for tenant/object
            log.logError("LKUP_FAILURE: Lookup object is null or empty");
        }
        
        return IsValid;
    }
    
    /**
     * The order is fixed: create an empty DCR, attach the external info, add the entity (which
     * starts the workflow), log, then add the optional comment. Any step that throws lands in the
     * catch, which deletes the DCR if one was created.
     */
    public boolean dcrCreateInsert(RequestLog log,
            String strTenantUrl, String strWorkflowUrl, String strEnvironmentUrl, String jsonEntities, String jsonAddlInfo, String ID, Boolean logJson) {
        boolean bSuccess = false;
        String dcr = "";
        StringBuilder sbError = new StringBuilder();       
        try {
            dcr = dcrCreateEmpty(log, strTenantUrl, sbError);
            dcrAddAdditionalInfo(log, strTenantUrl, dcr, jsonAddlInfo, sbError);
            // throws if the entities are not a JSON array
            new JSONArray(jsonEntities);
            dcrAddEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, jsonEntities, sbError);
            // The record is logged as accepted before the comment step. If adding the comment
            // throws, the same ID also gets a failure entry, and the change request is deleted.
            if (logJson)
                LogBadID(log, ID, "VI", dcr + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo, 0);
            else
                LogBadID(log, ID, "VI", dcr, 0);
            String requestComment = "";
            JSONObject addlInfoJson =  new JSONObject(jsonAddlInfo);
            if (addlInfoJson.has("RequestComment") && !addlInfoJson.getString("RequestComment").isEmpty())
            {
                // The comment goes on the workflow task found by DCR ID. That task exists only
                // after dcrAddEntity has started the review process.
                String taskID = RestServices.workflowGetTaskIDByDCR(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, dcr);
                RestServices.workflowUpdateTaskAddComment(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, taskID, addlInfoJson.getString("RequestComment"));
            }
            bSuccess = true;           
        } catch (Exception e) {
            bSuccess = false;
            String dcrMessage = null;
            dcrMessage = dcr + " DCR failed with Exception.";
            // dcr is still empty only when creating it failed, so there is nothing to delete.
            if (dcr != null && dcr != "")
            {
                String strRequestUrl = strTenantUrl + "/changeRequests/" + dcr;
                StringBuilder sbDelete = new StringBuilder();
                String strOutput = this.SendRequest(log, strRequestUrl, "DELETE", "", sbDelete);
                System.out.println("dcrAddAdditionalInfo Response:  " + dcr + strOutput);
                if (sbDelete.length() > 0) {
                    dcrMessage = dcr +" Deleted DCR failed.";
                } else {
                    dcrMessage = dcr+" Deleted DCR Successfully.";
                }
            }
            if (logJson)
                LogBadID(log, ID, "VI", e.getMessage() + dcrMessage + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo);
            else
                LogBadID(log, ID, "VI", e.getMessage() + dcrMessage );
        }
        return bSuccess;
    }
    
    /**
     * Same flow as the insert above, but it also handles several entities.
     */
    public boolean dcrCreateInsert(RequestLog log,
            String strTenantUrl, String strWorkflowUrl, String strEnvironmentUrl, String entityUri, String jsonEntities, String jsonAddlInfo, String ID, Boolean logJson) {
        boolean bSuccess = false;
        String dcr = "";
        StringBuilder sbError = new StringBuilder();
        
        try {
            dcr = dcrCreateEmpty(log, strTenantUrl, sbError);
            dcrAddAdditionalInfo(log, strTenantUrl, dcr, jsonAddlInfo, sbError);
            JSONArray jsonEntitiesArray = new JSONArray(jsonEntities);
            // A single entity is posted with the original body string. Two or more, and also an
            // empty array, go through dcrAddMultipleEntity against entityUri.
            if (jsonEntitiesArray.length() == 1) {
                dcrAddEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, jsonEntities, sbError);
            } else {
                dcrAddMultipleEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, entityUri, jsonEntitiesArray, sbError);
            }
            if (logJson)
                LogBadID(log, ID, "VI", dcr + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo, 0);
            else
                LogBadID(log, ID, "VI", dcr, 0);
            
            String requestComment = "";
            JSONObject addlInfoJson =  new JSONObject(jsonAddlInfo);
            if (addlInfoJson.has("RequestComment") && !addlInfoJson.getString("RequestComment").isEmpty())
            {
                String taskID = RestServices.workflowGetTaskIDByDCR(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, dcr);
                RestServices.workflowUpdateTaskAddComment(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, taskID, addlInfoJson.getString("RequestComment"));
            }
            bSuccess = true;
        } catch (Exception e) {
            bSuccess = false;
            String dcrMessage = null;
            dcrMessage = dcr + " DCR failed with Exception.";
            if (dcr != null && dcr != "")
            {
                String strRequestUrl = strTenantUrl + "/changeRequests/" + dcr;
                StringBuilder sbDelete = new StringBuilder();
                String strOutput = this.SendRequest(log, strRequestUrl, "DELETE", "", sbDelete);
                System.out.println("Delete DCR Response:  " + dcr + strOutput);
                if (sbDelete.length() > 0) {
                    dcrMessage = dcr +" Deleted DCR failed. " + sbDelete.toString();
                } else {
                    dcrMessage = dcr+" Deleted DCR Successfully.";
                }
            }
            if (logJson)
                LogBadID(log, ID, "VI", e.getMessage() + dcrMessage + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo);
            else
                LogBadID(log, ID, "VI", e.getMessage() + dcrMessage);            
        }
        return bSuccess;
    }

    /**
     * Same flow as insert, but logged with action "VU" and routed to the update call for a single
     * entity.
     */
    public boolean dcrCreateUpdate(RequestLog log,
    		String strTenantUrl, String strWorkflowUrl, String strEnvironmentUrl, String entityUri, String jsonEntities, String jsonAddlInfo, String ID, Boolean logJson) {
    	boolean bSuccess = false;
    	String dcr = "";
    	StringBuilder sbError = new StringBuilder();
    	
    	try {
            dcr = dcrCreateEmpty(log, strTenantUrl, sbError);
            dcrAddAdditionalInfo(log, strTenantUrl, dcr, jsonAddlInfo, sbError);
            JSONArray jsonEntitiesArray = new JSONArray(jsonEntities);
            if (jsonEntitiesArray.length() == 1) {
                // For a single entity the update path uses dcrUpdateEntity with entityUri instead
                // of adding a new entity.
                dcrUpdateEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, entityUri, jsonEntities, sbError);
            } else {
                dcrAddMultipleEntity(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dcr, entityUri, jsonEntitiesArray, sbError);
            }
            if (logJson)
                LogBadID(log, ID, "VU", dcr + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo, 0);
            else
                LogBadID(log, ID, "VU", dcr, 0);
            
            String requestComment = "";
            JSONObject addlInfoJson =  new JSONObject(jsonAddlInfo);
            if (addlInfoJson.has("RequestComment") && !addlInfoJson.getString("RequestComment").isEmpty())
            {
                String taskID = RestServices.workflowGetTaskIDByDCR(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, dcr);
                RestServices.workflowUpdateTaskAddComment(this, this.m_strTenantID, strWorkflowUrl, strEnvironmentUrl, taskID, addlInfoJson.getString("RequestComment"));
            }
            bSuccess = true;
        } catch (Exception e) {
            bSuccess = false;
            String dcrMessage = null;
            dcrMessage = dcr + " DCR failed with Exception.";
            if (dcr != null && dcr != "")
            {
                String strRequestUrl = strTenantUrl + "/changeRequests/" + dcr;
                StringBuilder sbDelete = new StringBuilder();
                String strOutput = this.SendRequest(log, strRequestUrl, "DELETE", "", sbDelete);
                System.out.println("Delete DCR Response:  " + dcr + strOutput);
                if (sbDelete.length() > 0) {
                    dcrMessage = dcr +" Deleted DCR failed. " + sbDelete.toString();
                } else {
                    dcrMessage = dcr+" Deleted DCR Successfully.";
                }
            }
            if (logJson)
                LogBadID(log, ID, "VU", e.getMessage() + dcrMessage + "|JsonEntity:  "+ jsonEntities + " JsonAddlInfo: " + jsonAddlInfo);
            else
                LogBadID(log, ID, "VU", e.getMessage() + dcrMessage);            
        }
        return bSuccess;
    }
    
    /**
     * Posts an empty body and returns the ID part of the returned uri. For example,
     * "changeRequests/abc" gives "abc". A uri with no slash throws.
     */
    private String dcrCreateEmpty(RequestLog log, String strTenantUrl, StringBuilder sbError) throws Exception {
        String strRequestUrl = strTenantUrl + "/changeRequests";
        String strOutput = this.SendRequest(log, strRequestUrl, "POST", "", sbError);
        if (sbError.length() > 0) {
        	throw new Exception("Error Create Empty DCR:  " + sbError.toString());
        }
        JSONObject obj = new JSONObject(strOutput);
        String dcrURI = obj.getString("uri");
        // The first slash separates the type from the ID.
        int index = dcrURI.indexOf("/");
        if (index == -1) {
        	throw new Exception("Error Create Empty DCR:  Bad return code");
        }
        String dcr = dcrURI.substring(index + 1);
    	return dcr;
    }
    
    /**
     * The response is printed before the error check, so failed calls are printed too.
     */
    private void dcrAddAdditionalInfo(RequestLog log,
    		String strTenantUrl, String dcr, String addlInfo, StringBuilder sbError) throws Exception {
        String strRequestUrl = strTenantUrl + "/changeRequests/" + dcr + "/_externalInfo";
        String strOutput = this.SendRequest(log, strRequestUrl, "POST", addlInfo, sbError);
        System.out.println("dcrAddAdditionalInfo Response:  " + strOutput);
        if (sbError.length() > 0) {
        	throw new Exception("Error Add Additional Info to DCR:  " + sbError.toString());
        }

    }    
    
    private void dcrAddEntity(RequestLog log,
                          String strTenantUrl, String strWorkflowUrl, String strEnvironmentUrl, String dcr, String body, StringBuilder sbError) throws Exception {
           // The change request ID is passed so the entity is added to that DCR.
           String strRequestUrl = strTenantUrl + "/entities?changeRequestId=" + dcr;
           String strOutput = this.SendRequest(log, strRequestUrl, "POST", body, sbError);
           if (sbError.length() > 0) {
        	   throw new Exception("Error Add Entity to DCR:  " + sbError.toString());
           }
           JSONObject obj = new JSONObject(strOutput);
           String dcrURI = obj.getString("uri");
           int index = dcrURI.indexOf("/");
           if (index == -1) {
        	   throw new Exception();
           }
           String dcrResponse = dcrURI.substring(index + 1);
           // The entity response must point back to the same change request, otherwise the whole
           // DCR is treated as failed.
           if (!dcr.equals(dcrResponse)) {
        	   throw new Exception("Error Add Entity to DCR:  Invalid response");
           }           
           
           // start the review workflow for the change request and its changed objects
           String strStartProcessRequestUrl = strWorkflowUrl + "/workflow/" + strTenantUrl.split("/api/")[1] + "/processInstances";
           // The body is built as text. For DCR "abc" with one change key "entities/e1" it becomes
           // {"processType":"dataChangeRequestReview","objectURIs":["changeRequests/abc",
           // "entities/e1"]}.
           String bodyProcessRequest = "{\"processType\":\"dataChangeRequestReview\",\"objectURIs\":[\"changeRequests/" + dcr + "\"";
           
           // Every key of "changes" is added as an object URI after the change request itself.
           if (obj.has("changes")) {
               JSONObject jObjChanges = obj.getJSONObject("changes");
               Iterator<?> keys = jObjChanges.keys();
               while( keys.hasNext() ) {
                   String key = (String)keys.next();
                   bodyProcessRequest = bodyProcessRequest + ", " + "\"" + key + "\"";
               }
           }
           bodyProcessRequest = bodyProcessRequest + "]}";
           // A workflow error goes into the same sbError, so any earlier text in it also counts as
           // a workflow failure.
           this.SendRequestWF(log, strStartProcessRequestUrl, strEnvironmentUrl, "POST", bodyProcessRequest, sbError);
           
           if (sbError.length() > 0) {
        	   throw new Exception("Error Start Workflow Process for DCR:  " + sbError.toString());
           }

           System.out.println("\n DCR Posted -> " +strOutput);
    }

	/**
	 * The function adds multiple Reltio missing entities to existing DCR from last
	 * step of DCR.
	 * 
	 * @param log              -- logger
	 * @param strTenantUrl     -- url API for the tenant
	 * @param strWorkflowUrl   -- url API for the workflow
	 * @param strEnvironmentUrl -- environment url for the workflow
	 * @param dcr              -- the dcr of the Entity
	 * @param entityUri        -- the uri of the entity that will be added to DCR
	 * @param JArraybody       -- JsonArray containing entities to be added to DCR
	 * @param sbError          -- error to be logged onto
	 * @exception Exception
	 */
	private void dcrAddMultipleEntity(RequestLog log, String strTenantUrl ,String strWorkflowUrl , String strEnvironmentUrl , String dcr, String entityUri,
			JSONArray JArraybody, StringBuilder sbError) throws Exception {
		String[] URIArray = entityUri.split("\\|");
		HashMap<String, String> hEntitiesUri = new HashMap<String, String>();
		String strOutput = "";
		// This is a live view of the map, so each new iterator also sees placeholders added by
		// earlier elements. An element can only use the uri of one posted before it.
		Set EntitiesUriset = hEntitiesUri.entrySet();
		String strDCRMainEntityUri = null;
		for (int i = 0; i < JArraybody.length(); i++) {
			String strRequestUrl = "";
			JSONArray PostJson = new JSONArray();
			PostJson.put(JArraybody.get(i));
			String PostString = PostJson.toString();
			// entityUri must have at least as many '|' parts as JArraybody has elements, in the
			// same order, or this index throws.
			String UriString = URIArray[i].toString();
			// The pattern is a literal plus followed by a possessive "one or more", so it splits
			// on any run of '+' signs. "Type+++uri" gives ["Type", "uri"], and a '+' inside the
			// type or uri would split it further.
			String[] URIArray1 = UriString.split("\\+++");
			String strUriType = "+++" + URIArray1[0] + "+++";
			String strUri = URIArray1[1];
			Iterator iterator = EntitiesUriset.iterator();
			// A JSON null element posts nothing. Its uri part is recorded for its "+++type+++"
			// placeholder so later bodies can reference an existing entity.
			if (!JArraybody.get(i).toString().equals("null")) {
				// "-1" creates a new entity from the one-element array. Any other uri updates that
				// entity with the bare object and makes it the main entity for the workflow.
				if (strUri.equals("-1")) {
					strRequestUrl = strTenantUrl + "/entities" + "?changeRequestId=" + dcr;
				} else {
					strRequestUrl = strTenantUrl + "/" + strUri + "/_update" + "?changeRequestId=" + dcr;
					PostString = JArraybody.get(i).toString();
					strDCRMainEntityUri = strUri;
				}

				// replace the type placeholders with the uris already known
				while (iterator.hasNext()) {
					Map.Entry EntitiesUritry = (Map.Entry) iterator.next();
					PostString = PostString.replace(EntitiesUritry.getKey().toString(),
							EntitiesUritry.getValue().toString());
				}
				strOutput = SendRequest(log, strRequestUrl, "POST", PostString, sbError);

				// sbError is shared by every request made here, so any text already in it aborts
				// the call.
				if (sbError.length() > 0) {
					throw new Exception("Error Adding Entity to DCR:  " + sbError.toString());
				}

				JSONObject objReturn = new JSONObject(strOutput);
				if (objReturn.has("changes")) {
					JSONObject jObjChanges = objReturn.getJSONObject("changes");
					Iterator<?> keys = jObjChanges.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						JSONArray jkeysArray = jObjChanges.getJSONArray(key);
						JSONObject jkeysObject = jkeysArray.getJSONObject(0);

						String uri = key;
						String type = "";

						// check if it from the new value object
						JSONObject newValueObj = jkeysObject.optJSONObject("newValue");
						if (newValueObj != null && newValueObj.has("type")) {
							type = "+++" + newValueObj.getString("type") + "+++";
						} else if (jkeysObject.has("attributeType")) {
							// Ex: "attributeType":"member/attributes/member",
							String strattributeType = jkeysObject.getString("attributeType");
							// Keeps the text before "/attributes", so "member/attributes/member"
							// gives "+++member+++". The value must contain "attributes" after at
							// least one character, or substring throws.
							type = "+++" + strattributeType.substring(0, strattributeType.indexOf("attributes") - 1)
									+ "+++";
						}
						// otherwise the type comes from the crosswalk source table
						else if (jkeysObject.has("crosswalk")) {
							JSONObject jcrosswalks = jkeysObject.getJSONObject("crosswalk");
							type = "+++configuration/entityTypes/" + jcrosswalks.getString("sourceTable") + "+++";
						} else
							throw new Exception("Error Adding getting type from changes for key  " + key + "Errmsg "
									+ sbError.toString());

						// The first uri seen for a type wins, and later entities of the same type
						// never replace it.
						if (!hEntitiesUri.containsKey(type)) {
							hEntitiesUri.put(type, uri);
						}
					}
				} else if (objReturn.has("uri")) {
					// find an existing Location through the match rules
					try {
						JSONArray jArrDCREntity = new JSONArray(PostString);
						String strType = "configuration/entityTypes/Location";
						// Only an array body whose first element has type Location is matched. Any
						// failure in this block is only printed, and the loop goes on without a
						// Location uri.
						if (jArrDCREntity.length() > 0
								&& strType.equals(jArrDCREntity.getJSONObject(0).optString("type", null))) {
							strRequestUrl = strTenantUrl + "/entities/_matches?max=1";
							strOutput = SendRequest(log, strRequestUrl, "POST", PostString, sbError);

							if (sbError.length() > 0)
								throw new Exception("Error Adding Entity to DCR:  " + sbError.toString());
							JSONArray jArrReturn = new JSONArray(strOutput);
							if (jArrReturn != null && jArrReturn.length() > 0) {
								JSONObject jObjObject = jArrReturn.getJSONObject(0);
								if (jObjObject != null && jObjObject.has("object")) {
									JSONArray jArrMatchRulesNm = jObjObject.getJSONObject("object").names();
									if (jArrMatchRulesNm != null) {
										for (int k = 0; k < jArrMatchRulesNm.length(); k++) {
											String strMatchRulesNm = jArrMatchRulesNm.getString(k);
											JSONArray jArrEntity = jObjObject.getJSONObject("object")
													.getJSONArray(strMatchRulesNm);
											// The first match rule that has a uri supplies it, and
											// the remaining rules are not read.
											if (jArrEntity.length() > 0 && jArrEntity.getJSONObject(0).has("uri")) {
												String uri = jArrEntity.getJSONObject(0).getString("uri");
												if (!hEntitiesUri.containsKey("+++" + strType + "+++")) {
													hEntitiesUri.put("+++" + strType + "+++", uri);
												}
												break;
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						System.out.println("Error finding a match for the location: " + e.toString());
					}

				}
			} else {
				if (!hEntitiesUri.containsKey(strUriType)) {
					hEntitiesUri.put(strUriType, strUri);
				}
			}
		}

		System.out.println("\n DCR Posted -> " + strOutput);
		// strOutput holds only the last response, so at least one non-null element is required. If
		// every element is null it is "" and parsing throws.
		JSONObject obj = new JSONObject(strOutput);

		// Validate the dcr is the one created now
		String dcrURI = obj.getString("uri");
		int index = dcrURI.indexOf("/");
		if (index == -1) {
			throw new Exception();
		}
		// A uri such as "changeRequests/abc" gives "abc", which must equal the dcr passed in.
		String dcrResponse = dcrURI.substring(index + 1);
		if (!dcr.equals(dcrResponse)) {
			throw new Exception("Error Add Entity to DCR:  Invalid response");
		}

		// Start the Workflow onto the DCR
		String strStartProcessRequestUrl = strWorkflowUrl + "/workflow/" + strTenantUrl.split("/api/")[1]
				+ "/processInstances";
		String bodyProcessRequest = "{\"processType\":\"dataChangeRequestReview\",\"objectURIs\":[\"changeRequests/"
				+ dcr + "\"";
		// objectURIs lists the change request, then every changed entity uri. When the response
		// has no changes, only the main updated entity follows it.
		if (obj.has("changes")) {
			JSONObject jObjChanges = obj.getJSONObject("changes");
			Iterator<?> keys = jObjChanges.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				bodyProcessRequest = bodyProcessRequest + ", \"" + key + "\"";
			}
		} else if (strDCRMainEntityUri != null){
			bodyProcessRequest = bodyProcessRequest + ", \"" + strDCRMainEntityUri + "\"";
		}
		bodyProcessRequest = bodyProcessRequest + "]}";
		SendRequestWF(log, strStartProcessRequestUrl, strEnvironmentUrl, "POST", bodyProcessRequest , sbError);

		if (sbError.length() > 0)
			throw new Exception("Error Start Workflow Process for DCR:  " + sbError.toString());
	}

	/**
	 * This function updates Reltio entities and start Reltio workflow onto the
	 * entities:
	 * 
	 * @param log              -- logger
	 * @param strTenantUrl     -- url API for the tenant
	 * @param strWorkflowUrl   -- url API for the workflow
	 * @param strEnvironmentUrl -- environment url for the workflow
	 * @param dcr              -- the dcr of the Entity
	 * @param entityUri        -- the uri of the Entity that will be updated by the
	 *                         DCR
	 * @param body             -- the updatedJson of the Entity
	 * @param sbError          -- error to be logged onto
	 * @exception Exception
	 */
	private void dcrUpdateEntity(RequestLog log, String strTenantUrl,String strWorkflowUrl,String strEnvironmentUrl, String dcr, String entityUri,
			String body, StringBuilder sbError) throws Exception {
		// Only the first uri and the first body element are used, and the body must be a JSON
		// array.
		String[] URIArray = entityUri.split("\\|");
		String UriString = URIArray[0].toString();
		String[] URIArray1 = UriString.split("\\+++");
		String strRequestUrl = strTenantUrl + "/" + URIArray1[1] + "/_update" + "?changeRequestId=" + dcr;
		JSONArray jabody = new JSONArray(body);
		String postString = jabody.get(0).toString();
		String strOutput = SendRequest(log, strRequestUrl, "POST", postString, sbError);
		if (sbError.length() > 0)
			throw new Exception("Error Update Entity to DCR:  " + sbError.toString());
		JSONObject obj = new JSONObject(strOutput);

		// Validate the dcr is the one created now
		String dcrURI = obj.getString("uri");
		int index = dcrURI.indexOf("/");
		if (index == -1) {
			throw new Exception();
		}
		String dcrResponse = dcrURI.substring(index + 1);
		if (!dcr.equals(dcrResponse))
			throw new Exception("Error Update Entity to DCR:  Invalid response");

		// Start the Workflow onto the DCR
		String strStartProcessRequestUrl = strWorkflowUrl + "/workflow/" + strTenantUrl.split("/api/")[1]
				+ "/processInstances";
		String bodyProcessRequest = "{\"processType\":\"dataChangeRequestReview\",\"objectURIs\":[\"changeRequests/"
				+ dcr + "\"";
		if (obj.has("changes")) {
			JSONObject jObjChanges = obj.getJSONObject("changes");
			Iterator<?> keys = jObjChanges.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				bodyProcessRequest = bodyProcessRequest + ", \"" + key + "\"";
			}
		} else
			bodyProcessRequest = bodyProcessRequest + ", \"" + URIArray1[1] + "\"";
		bodyProcessRequest = bodyProcessRequest + "]}";

		SendRequestWF(log, strStartProcessRequestUrl, strEnvironmentUrl, "POST", bodyProcessRequest, sbError);

		if (sbError.length() > 0)
			throw new Exception("Error Start Workflow Process for DCR:  " + sbError.toString());
		System.out.println("\n DCR Posted -> " + strOutput);
	}

	/**
	 * This function searches though the documents in Tenant URL using cursor.
	 * 
	 * @param strTenantUrl -- url API for the tenant
	 * @param filter       -- query parameters appended to the scan request
	 * @param sbError          -- error to be logged onto
	 * @exception Exception
	 * @return JSONarray consisting of the Entities matching the filter condition
	 */
	public JSONArray searchWithCursor(String strTenantUrl, String filter, StringBuilder sbError) throws Exception {
		String strRequestUrl = strTenantUrl + "/entities/_scan?fileFormat=json" + "&" + filter;
		String strRequestHttpType = "POST";
		String strCursorBody = "";
		JSONArray result = new JSONArray();
		// getting all documents from tenant in batches
		// throw exception if error recieved getting documents

		while (true) {
			// calling the http request
			String output = SendRequest(strRequestUrl, strRequestHttpType, strCursorBody, sbError);

			if (sbError.length() != 0)
				throw new Exception(sbError.toString());

			JSONObject jsonOutput = new JSONObject(output);

			strCursorBody = getCursorFromOutput(jsonOutput);

			// Get Objects JsonArray from the output
			JSONObject jObj = new JSONObject();
			JSONArray jobjectsArrary = new JSONArray();

			// a response without an "objects" array ends the scan
			try {
				// A missing "objects" key raises JSONException and stops the loop, and an empty
				// array also ends the scan.
				jobjectsArrary = (JSONArray) jsonOutput.get("objects");
				if (jobjectsArrary.length() == 0)
					break;
				for (int i = 0; i < jobjectsArrary.length(); i++) {
					jObj = (JSONObject) jobjectsArrary.get(i);
					result.put(jObj);
				}
			} catch (JSONException ex) {
				break;
			}
		}

		return result;
	}

	/**
	 * This function builds the cursor request body from a scan response.
	 * 
	 * @param jsonOutput -- The JSONObject containing the output of the Reltio
	 *                   request
	 * @exception JSONException
	 * @return String of a JSONObject holding the cursor value
	 */
	public String getCursorFromOutput(JSONObject jsonOutput) throws JSONException {
		JSONObject objCursor = new JSONObject();
		JSONObject objCursor1 = new JSONObject();
		try {
			// A response without a cursor yields "{}" after printing the error, so the next scan
			// request is sent with an empty object.
			objCursor = (JSONObject) jsonOutput.get("cursor");
			objCursor1.put("cursor", (JSONObject) objCursor);

		} catch (Exception ex) {
			System.out.println("getCursorFromOutput ERROR:" + ex);
		}
		return objCursor1.toString();

	}

	/**
	 * This function parses a Reltio date string.
	 * 
	 * @param log -- logger
	 * @param strDate -- String representation of the ISO8601 date component
	 * @return Date representation of the date component, or null if it can not be parsed
	 */
	private Date GetDateReltioFormat(RequestLog log, String strDate) {
		Date date = null;
		try {
			// SimpleDateFormat holds mutable parse state, so one is built per call rather than
			// shared.
			DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
			date = iso8601.parse(strDate);
		} catch (Exception e) {
			log.logError("Date '" + strDate + "' can not parsed");
		}
		return date;
	}

	/**
	 * This function pages through all Reltio RDM lookup codes with dbscan and
	 * returns them as "header:DIRECT_APPLY|[code json]" entries.
	 * 
	 * @exception Exception
	 * @return JSONArray of the RDM codes
	 */
	public JSONArray getReltioRDMCodes() throws Exception {

		String strScrollId = "";
		StringBuilder sbError = new StringBuilder("");
		JSONArray arrAllRDMCodes = new JSONArray();
		JSONArray arrRDM = new JSONArray();
		do {

			try {

				String strRequestUrl = m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/_dbscan" + "?limit="
						+ m_strDBScanLimit;
				// The scroll id from the previous page is the request body, and the first page
				// goes out with an empty body.
				String output = SendRequestRDM(log, strRequestUrl, "POST", strScrollId, sbError);

				if (sbError.toString().length() > 0) {
					log.logError(sbError.toString());
					throw new Exception(sbError.toString());
				}
				if (output == null)
					output = "";
				JSONObject objRootRDM = new JSONObject(output);

				if (output != null && objRootRDM.has("scrollId")) {
					strScrollId = objRootRDM.getString("scrollId");
				}

				if (output != null && objRootRDM.has("values")) {
					arrRDM = objRootRDM.getJSONArray("values");
				}

				for (int i = 0; i < arrRDM.length(); i++) {

					JSONObject jsonObjectRDM = arrRDM.getJSONObject(i);
					String strLookupHeader = "";

					if (jsonObjectRDM.has("type")) {
						String[] strArr = jsonObjectRDM.getString("type").split("/");
						// The third "/" segment of the type is the header, so "a/b/Header" gives
						// "Header". A type with fewer segments throws, and a missing type leaves
						// the header empty.
						strLookupHeader = strArr[2];
					}
					// A new request structure to post codes - TenantID to
					// "__RDM_TENANT__"
					jsonObjectRDM.remove("tenantId");
					jsonObjectRDM.put("tenantId", "__RDM_TENANT__");

					// Each entry has the form "Header:DIRECT_APPLY|[code json]", the same form
					// built for updates below.
					arrAllRDMCodes.put(strLookupHeader + ":DIRECT_APPLY|[" + jsonObjectRDM.toString() + "]");

				}

			} catch (Exception e) {
				// Any failure discards the codes gathered so far and is rethrown.
				log.logError("Reltio RDM fetch failed to get all RDM Codes. " + e.toString());
				throw new Exception("Reltio RDM fetch failed to get all RDM Codes. " + e.toString());
			}
		}

		// Keep calling dbscan till array length is 0
		while (arrRDM.length() > 0);
		return arrAllRDMCodes;
	}
	
	/**
	 * Runs DisableSrcCodeForDuplicateCanonicals for each configured source system.
	 */
	public void DisableSrcCodeForDuplicateCanonicals(){
		if(m_strSourceSystem != null && !m_strSourceSystem.isEmpty()){
			// Names are split on ',' without trimming, so surrounding spaces stay part of each
			// name.
			String[] strSrcSystem = m_strSourceSystem.split(",");
			for (int i=0;i<strSrcSystem.length;i++){
				try{
					// A failure for one source is printed, and the next source is still processed.
					DisableSrcCodeForDuplicateCanonicals(strSrcSystem[i]);
				}catch(Exception ex){
					System.out.println("Exception for Source : " +strSrcSystem[i] +" -- "+ ex);
				}	
			}
		}
	}

	/**
	 * Disables the source mapping of an RDM code for the source system when its source code
	 * equals another RDM code whose source code matches that RDM code.
	 */
	public void DisableSrcCodeForDuplicateCanonicals(String SourceSystem) throws Exception{

		HashMap<String, String> NotMatchedRdmNSrcCode = new HashMap<String, String>();
		HashMap<String, String> MatchedRdmNSrcCode = new HashMap<String, String>();
		HashMap<String, String> mapToBeUptdSrcCodeStatus = new HashMap<String, String>();
		ArrayList<String> arrUpdatedRdms=new ArrayList<String>();
		String strUpdateOutPut=null;
		// Check For the Source Code
		Iterator<String> keySetIterator = m_objRDMCode.keySet().iterator();
		while (keySetIterator.hasNext()) {
			String key = keySetIterator.next();
			// ":" separation is to get the Header and RDMCode
			String[] strHdrCode = key.split(":");
			String strHeader = strHdrCode[0];
			String strRDMCode = strHdrCode[1];

			String SourceCode = getExternalCodeFromReltioCode(strHeader, strRDMCode, SourceSystem, false);
			// A code is canonical for the source when its source code equals the RDM code itself.
			// A null source code counts as not matched.
			if (SourceCode != null && SourceCode.equals(strRDMCode)){
				MatchedRdmNSrcCode.put(key,SourceCode);
			}else{
				NotMatchedRdmNSrcCode.put(key,SourceCode);
			}
		}
		// From the match Code Validate the Source Code And if its equal update the
		// enabled to false in rdm
		for (Map.Entry<String, String> NotMatHdrNCode : NotMatchedRdmNSrcCode.entrySet()) { 

			if(MatchedRdmNSrcCode!= null){
				String[] strHrdNRdmCode=NotMatHdrNCode.getKey().split(":");
				String strNotMatchSrcCode=NotMatHdrNCode.getValue();
				StringBuilder sbError = new StringBuilder("");
				// For example, "H:A" with source code "B" is a duplicate when "H:B" exists with
				// source code "B". The mapping of "B" under "H:A" is then disabled.
				String searchKey = strHrdNRdmCode[0] + ":" + strNotMatchSrcCode;
				String strMatchSourceCode = MatchedRdmNSrcCode.get(searchKey);
				// Check with the matched map if the same Source Code exist then call Reltio to update the Enabled to false
				if (strMatchSourceCode != null && strNotMatchSrcCode != null && strMatchSourceCode.equals(strNotMatchSrcCode) ){

					try {
						String strUrl = m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID  + "/" + strHrdNRdmCode[0]+"/" + strHrdNRdmCode[1];
						String strOutput = SendRequestRDM(log, strUrl, "GET", "", sbError);
						if (strOutput != null && !strOutput.isEmpty()) {
							JSONObject jsonObjectRDM = new JSONObject(strOutput);
							
							// check if this code has the Source values
							if(jsonObjectRDM.has("sourceMappings")){
								
								for(int k=0;k<jsonObjectRDM.getJSONArray("sourceMappings").length();k++){
									if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).has("source") && jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).get("source").equals(SourceSystem)){
										// source for the replaced code exists
										if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).has("values")){
											
											for(int i=0;i<jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").length();i++){
												if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").getJSONObject(i).has("code")){
													if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").getJSONObject(i).get("code").equals(strNotMatchSrcCode)){
														// Only values that already carry an "enabled" flag
														// are switched off and counted.
														if(jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").getJSONObject(i).has("enabled")){
															
															// Add the not Matching Code to be updated to Reltio to another map and display in end
															mapToBeUptdSrcCodeStatus.put(NotMatHdrNCode.getKey(),NotMatHdrNCode.getValue());  
															jsonObjectRDM.getJSONArray("sourceMappings").getJSONObject(k).getJSONArray("values").getJSONObject(i).put("enabled", false);															
														}	
													}	
												}
											}
										}
									}
								}
							}

							// The code is queued for update whenever the lookup returned a body,
							// even if no value was switched off.
							String strRDMJson = strHrdNRdmCode[0] + ":DIRECT_APPLY|[" + jsonObjectRDM.toString() + "]";
							System.out.println("RDM to be updated for Source-"+SourceSystem+"-"+strRDMJson);
							arrUpdatedRdms.add(strRDMJson);
							// Flushes once the batch reaches 51 entries, and the rest are sent
							// after the loop.
							if(arrUpdatedRdms.size()>50){
								strUpdateOutPut = applyCacheBulk(arrUpdatedRdms);
								arrUpdatedRdms.clear();
							}
						}

					} catch (Exception e) {
						// A failure for one code is printed, and that code is skipped.
						System.out.println("Error geting and updating the Rdm code from Reltio--"+e);
					}
				}	
			}
		}
		// Post all the Rdm to Reltio in bulk
		if (arrUpdatedRdms.size() != 0) {	
			strUpdateOutPut = applyCacheBulk(arrUpdatedRdms);
			System.out.println("RDM's UPDATED ---" + strUpdateOutPut);
			arrUpdatedRdms.clear();
		}
		
		// summary of the updated codes
		System.out.println("Total # of RDM's Updated for Source-"+SourceSystem+"-"+mapToBeUptdSrcCodeStatus.size());
		
	}

	/**
	 * This function loads the locale_country_list values in the array
	 * @exception Exception
	 */
	public void getLocaleCountryList() throws Exception {
		try {

			// if the array list is empty then only populate the array else use the loaded array elements
			if (m_lstLocaleCountryList == null  || m_lstLocaleCountryList.size() == 0) {
				String LocCountryFile = ReltioConnect.class.getProtectionDomain().getCodeSource().getLocation().getPath();
				if(m_strLocaleCountryFilePath!=null && !m_strLocaleCountryFilePath.isEmpty()){
					LocCountryFile = m_strLocaleCountryFilePath;
				}else{
					// Without a configured path, the file is looked for by replacing
					// "jar/BriviBex.jar" in the jar location with
					// "configuration/locale_country_list.cfg".
					LocCountryFile = LocCountryFile.replace("jar/BriviBex.jar", "configuration/locale_country_list.cfg");
				}
				File fileLocCountry = new File(LocCountryFile);
				if (fileLocCountry.exists()) {
					FileReader fr = new FileReader(fileLocCountry);
					BufferedReader br = new BufferedReader(fr);
					String sCurrentLine = "";
					int nCounter = 0;
					// the first line is skipped
					while ((sCurrentLine = br.readLine()) != null) {
						if (nCounter == 0) {
							nCounter++;
							continue;
						}
						// Entries are stored lower-cased.
						m_lstLocaleCountryList.add(sCurrentLine.toLowerCase());
					}
					fr.close();
				}
			}
		} catch (IOException e) {
			throw new Exception("Error Reading file configuration/locale_country_list.cfg");
		}
	}
	
public void readCWConfig(String strTenantUrl,String strObjectType,String strFilterCondition)throws Exception
{
	try{
		// The maps are static, so the configuration is loaded once per JVM. Later calls are
		// ignored, even with a different tenant or filter, while either map holds entries.
		if(map_CW_Config==null || map_CW_Config.size()==0){
			RequestLog log = new RequestLog();
			JSONObject objCW = GetObjectByFilterCondition(log,strTenantUrl,strObjectType,strFilterCondition);
			if(objCW!=null)
			{
				boolean bActive = true;
				if(objCW.getJSONObject("attributes").has("Enabled") && get_element_value(objCW.getJSONObject("attributes"), "Enabled").equals("false"))
					bActive = false;
				if(bActive && objCW.getJSONObject("attributes").has("crosswalkSources"))
				{
					JSONArray arrSources = objCW.getJSONObject("attributes").getJSONArray("crosswalkSources");
					for(int i =0;i<arrSources.length();i++)
					{
						String strSourceName = get_element_value(arrSources.getJSONObject(i).getJSONObject("value"), "sourceName").substring(get_element_value(arrSources.getJSONObject(i).getJSONObject("value"), "sourceName").lastIndexOf("/")+1);
						if(strSourceName!=null && !strSourceName.isEmpty()){
							map_CW_Config.put(strSourceName, arrSources.getJSONObject(i).getJSONObject("value").getJSONArray("Crosswalks"));
						}
						if(arrSources.getJSONObject(i).getJSONObject("value").has("configuredEntityTypes"))
						{
							JSONArray arrET = arrSources.getJSONObject(i).getJSONObject("value").getJSONArray("configuredEntityTypes");
							List<String> lstET = new ArrayList<String>();
							for(int j=0;j<arrET.length();j++)
							{
								// get_element_value joins repeated values with "++", so the split
								// below recovers each entity type. For example, "A++B" gives A and
								// B. The regex "\\++" matches one or more '+'.
								String strTemp = get_element_value(arrET.getJSONObject(j).getJSONObject("value"), "EntityType").substring(get_element_value(arrET.getJSONObject(j).getJSONObject("value"), "EntityType").lastIndexOf("/")+1);
								if(strTemp.contains("++"))
								{
									String[] arrTemp = strTemp.split("\\++");
									for (int k=0;k<arrTemp.length;k++)
									{
									lstET.add(arrTemp[k]);
									}
								}
								else
									lstET.add(strTemp);
							}
							map_CW_ConfigET.put(strSourceName, lstET);
						}
					}
				}
			}
		}
	}
	catch(Exception e)
	{
		// The original exception is not attached. Entries stored before the failure stay in the
		// maps, so they count as loaded on the next call.
		throw new Exception("Error Reading file configuration/additional_crosswalk_add.cfg");
	}
}



public String addCrosswalk(String inJSON)throws Exception
{
	try{
		// Until readCWConfig has filled both maps, the input is returned unchanged.
		if(map_CW_ConfigET==null || map_CW_ConfigET.size()==0)
			return inJSON;
		if(map_CW_Config==null || map_CW_Config.size()==0)
			return inJSON;
		String outJSON = inJSON;
		JSONObject objOutJSON = new JSONObject(outJSON);
		if(objOutJSON.has("crosswalks"))
		{
			JSONArray arrCW = objOutJSON.getJSONArray("crosswalks");
			// Only the first crosswalk decides the source name, so the record needs at least one
			// crosswalk.
			String strInputSourceName = arrCW.getJSONObject(0).getString("type").substring(arrCW.getJSONObject(0).getString("type").lastIndexOf("/")+1);
			String strInputET = objOutJSON.getString("type").substring(objOutJSON.getString("type").lastIndexOf("/")+1);
			if(map_CW_ConfigET.containsKey(strInputSourceName) && map_CW_ConfigET.get(strInputSourceName).contains(strInputET))
			{
				JSONArray arrConfig = map_CW_Config.get(strInputSourceName);
				for(int i =0;i<arrConfig.length();i++)
				{
					JSONArray arrCWVal = arrConfig.getJSONObject(i).getJSONObject("value").getJSONArray("crosswalkValue");
					String strSelectAttribName = get_element_value(arrCWVal.getJSONObject(0).getJSONObject("value"), "selectAttributeName");
					String strFilterAttribName = get_element_value(arrCWVal.getJSONObject(0).getJSONObject("value"), "filterAttributeName");
					String strFilterAttribValue = get_element_value(arrCWVal.getJSONObject(0).getJSONObject("value"), "filterAttributeValue");
					// A two-part path such as "attributes.Name" reads a top-level attribute. A
					// three-part path reads a field inside each entry of a nested attribute. Any
					// other length leaves strCWVal empty, so no crosswalk is added. The select
					// name is split at the same depth.
					String[] strArrFilterAttribName = strFilterAttribName.split("\\.");
					String strRetrieveVal = "";
					String strCWVal ="";
					if(strArrFilterAttribName.length==2)
					{
						strRetrieveVal = get_element_value(objOutJSON.getJSONObject("attributes"), strArrFilterAttribName[1]);
						if(strRetrieveVal.equals(strFilterAttribValue))
						{
							String[] strArrSelectAttrib = strSelectAttribName.split("\\.");
							strCWVal = get_element_value(objOutJSON.getJSONObject("attributes"), strArrSelectAttrib[1]);
						}
					}else if(strArrFilterAttribName.length==3)
					{
						JSONArray arrNestedAttrib = objOutJSON.getJSONObject("attributes").getJSONArray(strArrFilterAttribName[1]);
						for(int j=0;j<arrNestedAttrib.length();j++)
						{
							JSONObject obj = arrNestedAttrib.getJSONObject(j);
							strRetrieveVal = get_element_value(obj.getJSONObject("value"),strArrFilterAttribName[2]);
							// If several nested entries match, the last match supplies the value.
							if(strRetrieveVal.equals(strFilterAttribValue))
							{
								String[] strArrSelectAttrib = strSelectAttribName.split("\\.");
								strCWVal = get_element_value(obj.getJSONObject("value"),strArrSelectAttrib[2]);
							}
						}
					}
					JSONObject objNewCW = new JSONObject();
					String strCWSource = get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkSourceName").substring(get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkSourceName").lastIndexOf("/")+1);
					// Only the name after the last "/" is kept, then the sources prefix is added
					// again. This makes strCWSource never empty.
					strCWSource = "configuration/sources/"+strCWSource;
					objNewCW.put("type", strCWSource);
					objNewCW.put("deleteDate", "");
					objNewCW.put("value",strCWVal);
					String strSrcTable = get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkSourceTable");
					if(strSrcTable!=null && !strSrcTable.isEmpty())
						objNewCW.put("sourceTable",strSrcTable);
					if(get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkContributorProvider").equals("true"))
					objNewCW.put("contributorProvider", true);
					else
					objNewCW.put("contributorProvider", false);
					if(get_element_value(arrConfig.getJSONObject(i).getJSONObject("value"), "crosswalkDataProvider").equals("true"))
					objNewCW.put("dataProvider", true);
					else
					objNewCW.put("dataProvider", false);	
					// A crosswalk is appended only when a value was selected.
					if(strCWVal !=null && !strCWVal.isEmpty() && strCWSource !=null && !strCWSource.isEmpty())
						objOutJSON.getJSONArray("crosswalks").put(objNewCW);
				}
			}
		}
		return objOutJSON.toString();
	}
	catch(Exception e)
	{
		throw new Exception("Error adding crosswalk");
	}
}


/**
 * Returns the attribute's values joined by "++", trimmed. For each entry, lookupCode is preferred
 * unless it is empty or says "mapping not found", in which case "value" is used.
 * [{lookupCode:"US"},{value:"CA"}] gives "US++CA". A missing attribute or any error gives "".
 */
public String get_element_value(JSONObject jsonAddobj, String attrib_name) throws JSONException {
	try{
		String attrib_value = "";
			String value = "";

			if (jsonAddobj.has(attrib_name)) {
				JSONArray AddDetail = jsonAddobj.getJSONArray((attrib_name));
				for (int j = 0; j < AddDetail.length(); j++) {
					if (AddDetail.getJSONObject(j).has("lookupCode"))
					{
						attrib_value = AddDetail.getJSONObject(j).getString("lookupCode");
						if(attrib_value.contains("mapping not found") || attrib_value.isEmpty()) {
							attrib_value = AddDetail.getJSONObject(j).getString("value");
						}
						if (!value.isEmpty() && value != "")
							value = value + "++" + attrib_value;
						else
							value = attrib_value;
					}
					else
					{
						if (!value.isEmpty() && value != "")
							value = value + "++" +AddDetail.getJSONObject(j).getString("value");
						else
							value =AddDetail.getJSONObject(j).getString("value");
					}
				}
			}
			
		return value.trim();
	}
	
	catch(Exception e)
	{
		System.out.print(e.getMessage()+" for attrib_name" +attrib_name);
		return "";
	}
}

	/**
	 * Returns null when the request reports an error, the response fails to parse, or the array is
	 * empty. Failures go to the given log.
	 */
	public JSONObject GetObjectByFilterCondition(RequestLog log,String strTenantUrl,String ObjectType,String FilterCondition)
	{
		JSONObject jObj = null;
		
			// The filter condition is appended as given, with no encoding.
			String strRequestUrl = strTenantUrl+"/"+ObjectType+"?"+FilterCondition;
			
			StringBuilder sbError = new StringBuilder("");
			
			String strOutput = SendRequest(log, strRequestUrl, "GET",null,sbError);
			
			if(sbError.toString().length() > 0)
			{
				log.logError(sbError.toString());
			}
			
			else
			{
				try{
					JSONArray jsonArrReqReturn = new JSONArray(strOutput);
						// only the first returned record is used
						if(jsonArrReqReturn.length() > 0)
						{
							jObj = jsonArrReqReturn.getJSONObject(0);
						}
					}
				catch(Exception e)
					{
						log.logError("Error getting record: " + e.toString());
						
					}
						
			}
		return jObj;
	}
	
	private String replaceDubleForwardSlashsinUrl(String url){
		if(url.startsWith("https://") || url.startsWith("http://")){
			url = url.replaceAll("\\//", "\\/");
			url = url.replaceFirst("\\/", "\\/\\/");
			}
		return url;
	
		
	}
}
