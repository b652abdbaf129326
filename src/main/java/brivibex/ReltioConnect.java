package brivibex;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReltioConnect extends MdmConnect {

    /**
     * Token and first-connection state are static, so one value is shared by every instance of
     * this class.
     */
    static final Object LOCK_AUTH = new Object();
    static String m_authToken = "";
    static String m_authRefreshToken = "";
    static Boolean m_firstTimeConnection = true;
    static Boolean m_firstTimeConnectionRDM = true;
    static final Object LOCK_AUTH_RDM = new Object();
    static final Object LOCK_LOAD_RDM = new Object();
    static String m_authTokenRDM = "";
    static String m_authRefreshTokenRDM = "";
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
    private String m_strRDMUser = null;
    private String m_strRDMPassword = null;
    private String m_strRDMTenantUrl = null;
    private String m_strRDMBasicAuth = null;
    private String m_strRDMAuthUrl = null;
    private String m_strRDMTenantID = null;
    private String m_strRDMRetry = null;
    private String m_strRDMConfig = null;
    private ArrayList<String> m_lstRDMHeaders = null;
    private ArrayList<String> m_lstRDMSources = null;
    /**
     * Held as a string and parsed wherever it is used.
     */
    private String m_strDBScanLimit = "500";
    private String m_strSourceSystem = null;
    private boolean m_RemoveReltioCodeFromVal = false;
    private String m_excludeHeaders = null;
    public static ArrayList<String> m_arrayexcludeheaders = new ArrayList<String>();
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

    String m_str_SimpleConfigJSON = null;
    private LinkedHashMap<String, String> map_CFG_TO_ATTR_Simple = new LinkedHashMap<>();
    private LinkedHashMap<String, String> map_CFG_TO_ATTR = new LinkedHashMap<>();
    private LinkedHashMap<String, String> map_ATTR_TO_CFG = new LinkedHashMap<>();
    private LinkedHashMap<String, String> map_REF_ENTITY = new LinkedHashMap<>();
    private LinkedHashMap<String, String> map_REF_RELATION = new LinkedHashMap<>();
    private LinkedHashMap<String, String> map_CW = new LinkedHashMap<>();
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

    private String m_strProxyHost = null;
    private int m_nProxyPort = 0;

    private RequestLog log = new RequestLog();

    private int NBR_MAX_RETRY_ERROR_503 = 20;
    private int NBR_MAX_RETRY_ERROR_502 = 10;
    private int NBR_MAX_RETRY_ERROR_504 = 5;
    private int NBR_MAX_RETRY_ERROR_401 = 4;
    private int NBR_MAX_RETRY_ERROR_500 = 1;

    private int NBR_MAX_RDM_RETRY_ERROR_500 = 10;
    private int NBR_MAX_RETRY_ERROR_TIMEOUT = 1;
    public final static String DATE_FORMAT_NOW = "MM-dd-yyyy";
    /**
     * Shared by all instances. m_objRDMCode is keyed "header:reltioCode". Ext3 is keyed
     * "header:source:country:sourceHeader:sourceCode:Y|N", Ext2 drops the source header and Ext1
     * also drops the country.
     */
    public static HashMap<String, CodeManagement> m_objRDMCode = new HashMap<>();
    public static HashMap<String, CodeManagement> m_objRDMExt1 = new HashMap<>();
    public static HashMap<String, CodeManagement> m_objRDMExt2 = new HashMap<>();
    public static HashMap<String, CodeManagement> m_objRDMExt3 = new HashMap<>();
    /**
     * Stays null until a lookup method first loads it. If loading returns null, every later call
     * tries again.
     */
    public static HashMap<String, HashMap<String, String>> m_objLookups = null;
    public static ArrayList<String> m_lstLocaleCountryList = new ArrayList<String>();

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

}
