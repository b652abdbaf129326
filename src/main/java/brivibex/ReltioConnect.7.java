package brivibex;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReltioConnect extends MdmConnect {

    static final Object LOCK_LOAD_RDM = new Object();

    // SYSTEM PARAMETERS
    private String m_strRDMTenantUrl = null;
    private String m_strRDMTenantID = null;
    /**
     * Page size for each _dbscan request; e.g. "500" asks for up to 500 lookups per page.
     */
    private String m_strDBScanLimit = "500";
    private RequestLog log = new RequestLog();

    // RDM cache to store the code
    public static HashMap<String, CodeManagement> m_objRDMCode = new HashMap<>();
    /**
     * Keys are "header:source:externalCode", ending in ":Y" or ":N".
     */
    public static HashMap<String, CodeManagement> m_objRDMExt1 = new HashMap<>();
    /**
     * Keys are "header:source:country:externalCode", ending in ":Y" or ":N".
     */
    public static HashMap<String, CodeManagement> m_objRDMExt2 = new HashMap<>();
    /**
     * Keys are "header:source:country:sourceHeader:externalCode", ending in ":Y" or ":N".
     */
    public static HashMap<String, CodeManagement> m_objRDMExt3 = new HashMap<>();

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

}
