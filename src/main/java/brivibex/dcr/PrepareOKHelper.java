/*
 * Maps the identifiers in a change or insert request to vendor IDs, and checks entities against a
 * per-country required-fields configuration. CheckRequestType picks a workplace ("W") or activity
 * ("A") path. Each ID is replaced by the crosswalk value for the vendor source, looked up in
 * qiEntity.xArray or, as a fallback, through m_connRel. The finished row is then written to the VR
 * builder. readReqFieldsConfig loads a base JSON config, merges an optional custom one into it
 * through recursiveReplaceConfig, and stores the result in a static array. hasRequiredFields reads
 * that array, so the config must be loaded before any check runs.
 */
package brivibex.dcr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.config.Logger;
import brivibex.entities.QiDcr;
import brivibex.entities.QiDcrExport;
import brivibex.entities.VrExportAttribute;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the superclass's CheckAndCondition to evaluate AndCondition arrays. The country remap,
 * the ignore flag and the connection belong to each instance, while the loaded configuration
 * arrays are static and shared by every instance.
 */
public class PrepareOKHelper extends PrepareExternalHelper {
    
    /**
     * Merged required-fields config, an array of objects with Name, Country and OrCondition keys.
     * It is null until readReqFieldsConfig runs, so hasRequiredFields must not be called before
     * that. A later load replaces it for every instance.
     */
    static JSONArray m_jArrOKReqFieldsConfig = null;
    /**
     * Parsed custom config, assigned only when a custom file name is given. It is the source
     * merged into m_jArrOKReqFieldsConfig.
     */
    static JSONArray m_jArrOKReqFieldsConfigCustom = null;
    /**
     * Request country to config country, filled by setCountryOverwrite and consulted at the start
     * of hasRequiredFields.
     */
    Map<String, String> m_mapCountryOverwrite = new HashMap<>();
    /**
     * When true, hasRequiredFields accepts the last OrCondition alternative even if its
     * AndCondition test fails.
     */
    public Boolean m_bIgnoreRequiredFields = false;
    /**
     * Used only by the activity change-request path, when no HCO crosswalk value is found locally,
     * so it must be set before such a request is processed.
     */
    public ReltioConnect m_connRel = null;
    
    /**
     * Parses pairs of the form "FROM:TO|FROM2:TO2" into m_mapCountryOverwrite. Null or empty input
     * leaves the map unchanged. Entries add to what earlier calls stored, and a repeated FROM
     * keeps the last TO.
     */
    public void setCountryOverwrite(String strCountryOverwrite) {
        Logger.info("Country Overwrite: " + strCountryOverwrite);
        if (strCountryOverwrite == null || strCountryOverwrite.isEmpty())
            return;
        else {
            // The bar is regex-escaped because String.split takes a pattern, and a bare "|" would
            // split between every character.
            String[] arrCountryPair = strCountryOverwrite.split("\\|");
            for (int i = 0; i < arrCountryPair.length; i++) {
                String[] arrCountry = arrCountryPair[i].split(":");
                // A piece without a colon, such as "XA", is logged and skipped. With "XA:XB:XC",
                // only XA→XB is stored and the extra part is ignored.
                if (arrCountry.length > 1) {
                    Logger.info("   From dcr country: " + arrCountry[0] + ", to OK country" + arrCountry[1]);
                    m_mapCountryOverwrite.put(arrCountry[0], arrCountry[1]);
                }
                else
                    Logger.info("   Overwrite country pair error: " + arrCountryPair[i]);
            }
        }
    }
    
    
    /**
     * Returns "W" for a Workplace request type (compared case-insensitively) and "A" for anything
     * else. Along the way it rewrites qiEntity's ID fields to vendor-source values and appends one
     * VR row to sbVR. Lookup problems go to sbErrorCheckReqType rather than being thrown.
     */
    public String CheckRequestType(Dcr dcr, QiDcr qiEntity, QiDcrExport objQiDcrExport,
            String strValVendorSourceByCountry, StringBuilder sbErrorCheckReqType, StringBuilder sbVR) 
            throws Exception {
        
        String ValidationType = null;
        // A RequestProcess of "U" marks a change request. Its IDs must match an existing entity,
        // and if they don't, AdjustRequestType switches the request to "I".
        if ( (qiEntity.RequestProcess != null) && qiEntity.RequestProcess.equals("U")) { // for change requests
            Logger.debug ("IN qiEntity " + qiEntity.RequestProcess);
            if (qiEntity.RequestType.toUpperCase().equals("WORKPLACE"))  {// for Workplace request type
                ValidationType = "W";
                
                // For a workplace change, the HCO ID must match an entity by objectURI. If it has
                // no vendor crosswalk, the request becomes an insert and the ID is emptied.
                qiEntity.Workplace_ID = AdjustRequestType (strValVendorSourceByCountry, qiEntity, "HCO", 
                        qiEntity.Workplace_ID, sbErrorCheckReqType);
                objQiDcrExport.WriteRowWkpVRToStringBuilder(sbVR, qiEntity);   // Write to VR
            }
            else {    // Activity
                ValidationType = "A";
                // IDs in the DCR's extra info take precedence. The values already on qiEntity are
                // used only when the extra-info value is null or empty.
                String activity_ID = dcr.extraInfoGetValue("ACT_ID");
                if(activity_ID == null || activity_ID.isEmpty())
                    activity_ID = qiEntity.Activity_ID;

                String Individual_ID = dcr.extraInfoGetValue("IND_ID");
                if (Individual_ID == null || Individual_ID.isEmpty())
                    Individual_ID = qiEntity.Individual_IndID;

                String Workplace_ID = dcr.extraInfoGetValue("WKP_ID");
                if (Workplace_ID == null || Workplace_ID.isEmpty())
                    Workplace_ID = qiEntity.Workplace_ID;

                // Only the activity ID can turn the change into an insert. The HCP and HCO IDs
                // below go through GetVendorID, which never changes RequestProcess.
                qiEntity.Activity_ID = AdjustRequestType (strValVendorSourceByCountry, qiEntity, "Activity", activity_ID, 
                    sbErrorCheckReqType);

                // GetVendorID matches on entity type alone, so this takes the vendor crosswalk of
                // the first HCP entity in xArray, whatever its URI.
                qiEntity.Individual_IndID = GetVendorID (strValVendorSourceByCountry, qiEntity, "HCP", Individual_ID, 
                    sbErrorCheckReqType);       
                
                qiEntity.Workplace_ID = GetVendorID (strValVendorSourceByCountry, qiEntity, "HCO", Workplace_ID, 
                    sbErrorCheckReqType);
                
                // An empty result means no local HCO crosswalk was found. Passing the original
                // Workplace_ID (not the emptied field) lets the remote lookup try again by that
                // ID.
                if ( (qiEntity.Workplace_ID==null) || qiEntity.Workplace_ID.isEmpty() ) {
                    StringBuilder sbOldWorkplaceError = new StringBuilder();
                    qiEntity.Workplace_ID = GetVendorIDOld (m_connRel, m_connRel.getTenantUrl(), strValVendorSourceByCountry, 
                            qiEntity, "Workplace_ID", Workplace_ID, sbOldWorkplaceError);
              
                    // The fallback's errors are only logged at debug level and are not added to
                    // sbErrorCheckReqType.
                    Logger.debug ("IN GetVendorIDOld :" + sbOldWorkplaceError);
                }
                
                objQiDcrExport.WriteRowActVRToStringBuilder(sbVR, qiEntity);   // Write to VR            
            }
        }
        else {                     
            // Non-change requests never switch process type. Each ID becomes its vendor crosswalk
            // value, or "" when none is found.
            Logger.debug ("IN Else " + qiEntity.RequestType);
            if (qiEntity.RequestType.toUpperCase().equals("WORKPLACE"))  {// for Workplace request type
                ValidationType = "W";
                qiEntity.Workplace_ID = GetVendorID (strValVendorSourceByCountry, qiEntity, "HCO", 
                        qiEntity.Workplace_ID, sbErrorCheckReqType);
                
                objQiDcrExport.WriteRowWkpVRToStringBuilder(sbVR, qiEntity);   // Write to VR
            }
            else {    // Activity
                ValidationType = "A";
                qiEntity.Individual_IndID = GetVendorID (strValVendorSourceByCountry, qiEntity, "HCP", 
                        qiEntity.Individual_IndID , sbErrorCheckReqType);
                
                qiEntity.Workplace_ID = GetVendorID (strValVendorSourceByCountry, qiEntity, "HCO", 
                        qiEntity.Workplace_ID, sbErrorCheckReqType);
                objQiDcrExport.WriteRowActVRToStringBuilder(sbVR, qiEntity);   // Write to VR
            }
        }
        return ValidationType;
    }

    /**
     * Used only for change requests; for any other RequestProcess the input value is returned
     * unchanged. An empty input, or a matching entity with no usable crosswalk, switches
     * qiEntity.RequestProcess to "I" and returns "". An exception leaves the original value, with
     * the error appended to sbError.
     */
    private String AdjustRequestType ( String strValVendorSourceName, QiDcr qiEntity, 
            String strEntityName, String strFieldValue, StringBuilder sbError ) 
    {
        String strNewFieldVal = strFieldValue;
        if ( (qiEntity.RequestProcess != null) && qiEntity.RequestProcess.equals("U") ) { // for change requests
            
            if ( (strFieldValue == null) || strFieldValue.isEmpty() )
            {
                qiEntity.RequestProcess = "I";
                strNewFieldVal = "";                
            }
            else
            {            
                // get cross walk value
                try {
        // Null means no matching entity or crosswalk was found. The "" set when a crosswalk has no
        // value is treated the same way at the check below.
        String strXWalkValue = null;        
        if (qiEntity.xArray != null) {                  
            for (int k = 0; k < qiEntity.xArray.length(); k++) {

                JSONObject jObjXwalkEntity = qiEntity.xArray.getJSONObject(k);
                // Entities missing any of the three keys are skipped, not treated as errors.
                if ( !jObjXwalkEntity.has("entityType") || !jObjXwalkEntity.has("crosswalk")
                        || !jObjXwalkEntity.has("objectURI") )
                    
                    continue;

                // JSONObject.get returns an Object, so the comparison matches only when the stored
                // entityType and objectURI are strings equal to the arguments.
                if ( strEntityName.equals (jObjXwalkEntity.get("entityType")) &&
                        strFieldValue.equals (jObjXwalkEntity.get("objectURI")) )
                {
                    JSONArray jArrXWalkEntity = jObjXwalkEntity.getJSONArray("crosswalk");
                    // For a source name "SRC" the crosswalk type to match is
                    // "configuration/sources/SRC". The first crosswalk of that type wins.
                    String strFullDatSourceNm = "configuration/sources/" + strValVendorSourceName;

                    for (int n = 0; n < jArrXWalkEntity.length(); n++) {

                        JSONObject jObjXwalk = jArrXWalkEntity.getJSONObject(n);
                        if (!jObjXwalk.has("type"))
                            continue;
                        if ( strFullDatSourceNm.equals(jObjXwalk.getString("type")) ) {
                            if (jObjXwalk.has("value")) {
                                strXWalkValue = jObjXwalk.getString("value");
                            } else {
                                strXWalkValue = "";
                            }
                            break;
                        }
                    }
                    // The search stops at the first entity whose type and URI match, even if none
                    // of its crosswalks came from the vendor source.
                    break; // found the Entity
                }
            }
        }

        // If no match was found, a change cannot be applied, so the request is converted to an
        // insert with an empty ID.
        if (strXWalkValue != null && !strXWalkValue.isEmpty() )
            strNewFieldVal = strXWalkValue;
        else {
            qiEntity.RequestProcess = "I";
            strNewFieldVal = "";
        }                  
    } catch (Exception e) {
                    // The earlier "I" switch happens only after the search, so on an exception
                    // RequestProcess stays unchanged and strNewFieldVal still holds the original
                    // value.
                    sbError.append("Request " + qiEntity.RequestID_Client + ", " + strEntityName + ": " + strFieldValue + " Exception: " + e.toString());
                }
            }
        }
        return strNewFieldVal;
    }

    /**
     * Returns the vendor-source crosswalk value of the first xArray entity of the given type,
     * ignoring the passed value except to require that it is non-empty. The result is "" for empty
     * input, when nothing is found, or on an exception. Unlike AdjustRequestType, it never touches
     * RequestProcess.
     */
    private String GetVendorID (String strValVendorSourceName, QiDcr qiEntity, 
            String strEntityName, String strFieldValue, StringBuilder sbError ) 
    {
        String strNewFieldVal = "";
        if ( (strFieldValue != null) && !strFieldValue.isEmpty() )
        {            
            // get cross walk value
            try {
                String strXWalkValue = null;        
                if (qiEntity.xArray != null) {                  
                    for (int k = 0; k < qiEntity.xArray.length(); k++) {
                        JSONObject jObjXwalkEntity = qiEntity.xArray.getJSONObject(k);
                        if ( !jObjXwalkEntity.has("entityType") || !jObjXwalkEntity.has("crosswalk"))
                            continue;

                        if ( strEntityName.equals (jObjXwalkEntity.get("entityType")) )
                        {
                            JSONArray jArrXWalkEntity = jObjXwalkEntity.getJSONArray("crosswalk");
                            String strFullDatSourceNm = "configuration/sources/" + strValVendorSourceName;

                            for (int n = 0; n < jArrXWalkEntity.length(); n++) {

                                JSONObject jObjXwalk = jArrXWalkEntity.getJSONObject(n);
                                if (!jObjXwalk.has("type") )
                                    continue;
                                if (strFullDatSourceNm.equals(jObjXwalk.getString("type"))) {
                                   if (jObjXwalk.has("value")) {
                                       strXWalkValue = jObjXwalk.getString("value");
                                   } else {
                                       strXWalkValue = "";
                                   }
                                   break;
                                }
                            }
                            // Only the first entity of this type is examined. Later entities of
                            // the same type are not searched, even if this one has no crosswalk
                            // from the source.
                            break; // found the Entity
                        }
                    }                    
                }

                if (strXWalkValue != null && !strXWalkValue.isEmpty() )
                    strNewFieldVal = strXWalkValue;
            } 
            catch (Exception e) {
                sbError.append("Request " + qiEntity.RequestID_Client + ", " + strEntityName 
                        + ": " + strFieldValue + " Exception: " + e.toString());
            }
        }
        
        return strNewFieldVal;
    }

    /**
     * Remote counterpart of AdjustRequestType: it asks the connection for the crosswalk of the
     * given ID and source instead of scanning xArray. It acts only on change requests with a
     * non-empty value.
     */
    private String AdjustRequestTypeOld (ReltioConnect connRel, String strTenantUrl,
            String strValVendorSourceName, QiDcr qiEntity, String strFieldName, String strFieldValue, StringBuilder sbError) {
        
        String strNewFieldVal = strFieldValue;
        if ( (qiEntity.RequestProcess != null) && qiEntity.RequestProcess.equals("U")
                && (strFieldValue != null) && !strFieldValue.isEmpty() ) { // for change requests with a value
            // get cross walk value
            try {
                RequestLog log = new RequestLog();
                String strXwalkVal = connRel.getCrosswalkValueByReltioIdAndSourceName (log,
                    strTenantUrl, strFieldValue, strValVendorSourceName);

                // Errors recorded in the RequestLog keep the original value and leave
                // RequestProcess as it was. Only a clean lookup with no value converts the request
                // to "I".
                if ( log.getErrors().size()> 0 )
                {
                    sbError.append("Request " + qiEntity.RequestID_Client + ", " + strFieldName + ": " + strFieldValue + " Error: " + log.getErrors().toString());
                }
                else
                {         
                    if (strXwalkVal != null && !strXwalkVal.isEmpty() )
                        strNewFieldVal = strXwalkVal;
                    else {
                        qiEntity.RequestProcess = "I";
                        strNewFieldVal = "";
                    }
                }
            } catch (Exception e) {
                sbError.append("Request " + qiEntity.RequestID_Client + ", " + strFieldName + ": " + strFieldValue + " Exception: " + e.toString());
            }
        }
        return strNewFieldVal;        
    }
    
    
    /**
     * Remote lookup that never changes RequestProcess. Empty input is returned as is, and a failed
     * lookup (logged error or exception) also returns the original value. Only a clean lookup that
     * finds nothing returns "".
     */
    private String GetVendorIDOld (ReltioConnect connRel, String strTenantUrl,
            String strValVendorSourceName, QiDcr qiEntity, String strFieldName, String strFieldValue, StringBuilder sbError) {
        
        String strNewFieldVal = strFieldValue;                        // do not change
        if ( (strFieldValue == null) || strFieldValue.isEmpty() )
            return strNewFieldVal;                                    // if no value - return
        else
        {
            // get cross walk value
            try {
                RequestLog log = new RequestLog();
                String strXwalkVal = connRel.getCrosswalkValueByReltioIdAndSourceName (log,
                        strTenantUrl, strFieldValue, strValVendorSourceName);

                // The log is checked before the result, so a value returned together with logged
                // errors is discarded.
                if ( log.getErrors().size()> 0 )
                {
                    sbError.append("Request " + qiEntity.RequestID_Client + ", " + strFieldName + ": " + strFieldValue + " Error: " + log.getErrors().toString());
                }
                else
                {         
                    if (strXwalkVal != null && !strXwalkVal.isEmpty() )
                        strNewFieldVal = strXwalkVal;
                    else 
                        strNewFieldVal = "";  // not found vendor id
                      
                }
            } catch (Exception e) {
                sbError.append("Request " + qiEntity.RequestID_Client + ", " + strFieldName + ": " + strFieldValue + " Exception: " + e.toString());
            }
        }
        return strNewFieldVal;        
    }

    /**
     * Country to source map, shared by all instances and rebuilt by readConfig.
     */
    private static HashMap<String, String> m_map_CountrySource = new HashMap<String, String>();

    /**
     * Loads a bar-separated file into m_map_CountrySource. The first line is skipped as a header,
     * and each following line "A|B" maps A to B. A later line with no bar makes index 1 fail and
     * ends the load, keeping the entries read so far.
     */
    private static void readConfig(String sFileName) throws Exception {
        
        try (FileReader fr = new FileReader(sFileName);
                BufferedReader br = new BufferedReader(fr))
        {
            String sCurrentLine = "";        
            
            // Cleared inside the try-with-resources, so a file that cannot be opened leaves the
            // previous map untouched.
            m_map_CountrySource.clear();
            int nCounter = 0;
            while ((sCurrentLine = br.readLine()) != null)
            {
                if ( nCounter == 0) {
                    nCounter++;
                    continue;
                }
                m_map_CountrySource.put(sCurrentLine.split("\\|")[0], sCurrentLine.split("\\|")[1]);
            }
        }
        catch(IOException e) {
            throw e;
        }        
    }
    
    
    /**
     * Reads the base JSON array file and, when sCustomConfigFileName is non-empty, a custom array
     * file merged into it. The result becomes the shared m_jArrOKReqFieldsConfig and is logged.
     */
    public void readReqFieldsConfig(String sConfigFileName, String sCustomConfigFileName) throws Exception {

        try {
            
            String jsonConfigString;
            try (Scanner scConfig = new Scanner(new File(sConfigFileName))) {
                // With "\\Z" (end of input) as the delimiter, next() returns the whole file in one
                // token. An empty file has no token and makes next() throw.
                jsonConfigString = scConfig.useDelimiter("\\Z").next();
            }
            
            if (!sCustomConfigFileName.isEmpty()) {
                String jsonCustomConfigString;
                try (Scanner scCustomConfig = new Scanner(new File(sCustomConfigFileName))) {
                    jsonCustomConfigString = scCustomConfig.useDelimiter("\\Z").next();
                }
                m_jArrOKReqFieldsConfig = new JSONArray(jsonConfigString);
                m_jArrOKReqFieldsConfigCustom = new JSONArray(jsonCustomConfigString);                

                // Every custom entry is compared with every base entry. Each base entry must have
                // an OrCondition whose first element has an AndCondition, or getJSONArray throws
                // and the whole load fails.
                for (int k=0; k < m_jArrOKReqFieldsConfigCustom.length(); k++) {
                    JSONObject jsonCustomConfig = m_jArrOKReqFieldsConfigCustom.getJSONObject(k);
                    boolean customCountryExists = false;
                    for (int j=0; j < m_jArrOKReqFieldsConfig.length(); j++) {
                        JSONObject jsonConfig = m_jArrOKReqFieldsConfig.getJSONObject(j); 

                        JSONArray orConditionsBase = jsonConfig.getJSONArray("OrCondition");
                        // Only the first OrCondition alternative of a base entry receives custom
                        // changes. Any other alternatives stay as loaded.
                        JSONArray andConditionsBase = orConditionsBase.getJSONObject(0).getJSONArray("AndCondition");

                        // Country alone decides whether the custom entry is new, so a custom entry
                        // with an unknown Name but a known Country is neither merged nor appended.
                        if (jsonConfig.has("Country") && jsonCustomConfig.getString("Country").equals(jsonConfig.getString("Country"))) {
                            customCountryExists=true;
                        }

                        // Because && binds tighter than ||, this matches either the same Name and
                        // Country, or a custom Country of "*" with the same Name. A wildcard entry
                        // is therefore merged into that Name's entry for every country.
                        if (jsonConfig.has("Name") && jsonConfig.has("Country")  && jsonCustomConfig.getString("Name").equals(jsonConfig.getString("Name"))
                            && jsonCustomConfig.getString("Country").equals(jsonConfig.getString("Country")) || 
                            (jsonCustomConfig.has("Country") && jsonCustomConfig.has("Name") && jsonCustomConfig.getString("Country").equals("*")
                            && jsonCustomConfig.getString("Name").equals(jsonConfig.getString("Name")))) {
                            if (jsonCustomConfig.has("OrCondition")) {
                                JSONArray orConditions = jsonCustomConfig.getJSONArray("OrCondition");
                                JSONObject orCondition = orConditions.getJSONObject(0);
                                if (orCondition.has("AndCondition")) {
                                    JSONArray andConditions = orCondition.getJSONArray("AndCondition");
                                    // pass the basejsonobjects
                                    recursiveReplaceConfig(andConditionsBase, andConditions);
                                }
                                else {
                                    System.out.println("Custom Configuration does not have root AndCondition for Country " + jsonCustomConfig.getString("Country") + orCondition.toString());
                                }
                            } else {
                                System.out.println("Custom Configuration does not have root OrCondition for Country " + jsonCustomConfig.getString("Country"));
                            } 
                        }
                    } 
                    // A custom entry whose country appears nowhere in the base is added whole.
                    // Wildcard entries are never added, since they only modify existing entries.
                    if (customCountryExists==false && jsonCustomConfig.has("Country") && !jsonCustomConfig.getString("Country").equals("*")) {
                        m_jArrOKReqFieldsConfig.put(jsonCustomConfig);
                    }
                }
            } else
                m_jArrOKReqFieldsConfig = new JSONArray(jsonConfigString);
            
            Logger.info ("CONFIG: " + m_jArrOKReqFieldsConfig.toString());
        }
        catch(IOException e) {
            throw e;
        }        
    }
    
    /**
     * Chooses the config entry for the entity's short type and the (possibly remapped) country,
     * then tries its OrCondition alternatives in order. On success mapFlatValues holds the
     * accepted alternative's values. It throws when the entity has no type or no config entry
     * matches.
     */
    public boolean hasRequiredFields(JSONObject jObjEntity, String strCountry, 
        HashMap<String, VrExportAttribute> mapFlatValues, StringBuilder sbErrorCheckReq) throws Exception {
        
        boolean bHasRequiredFields = false;
        
        // Remapping happens before the lookup, so the config is searched under the target country,
        // not the request's own.
        if (m_mapCountryOverwrite.containsKey(strCountry)) {
            Logger.info("Changing country from: " + strCountry + ", to country: " + m_mapCountryOverwrite.get(strCountry));    
            strCountry = m_mapCountryOverwrite.get(strCountry);
        }
        
        String strEntityTypeShort = null;
        
        if (jObjEntity.has("type")) {
            String strEntityTypeLong = jObjEntity.getString("type");
            String strEntityPrefix = "configuration/entityTypes/";
            
            if (strEntityTypeLong.contains(strEntityPrefix)) {
                // For a type "configuration/entityTypes/HCP", the text after the prefix gives
                // "HCP". A type without the prefix leaves the short name null, which throws below.
                strEntityTypeShort = strEntityTypeLong.substring(strEntityTypeLong.indexOf(strEntityPrefix) + strEntityPrefix.length());
            }
        }
        JSONObject jsonConfig = null;
        if (strEntityTypeShort == null)
            throw new Exception ("Enity type not found in the request.  ");
        // The first entry with matching Name and Country wins. jsonConfig is reset after each
        // miss, so a null after the loop means no match.
        for (int j=0; j < m_jArrOKReqFieldsConfig.length(); j++) {
            jsonConfig = m_jArrOKReqFieldsConfig.getJSONObject(j);            
            if (!jsonConfig.has("Name") || !jsonConfig.has("Country")) {
                jsonConfig = null;
                continue;
            }
            if ( strEntityTypeShort.equals(jsonConfig.getString("Name"))
                    && strCountry.equals(jsonConfig.getString("Country")))
                break;
            
            jsonConfig = null;
        }
        if (jsonConfig == null) 
            throw new Exception ("Configuration not found for entity type '" + strEntityTypeShort 
                + "' and country: '" + strCountry + "'  ");
        
        JSONArray orConditions = jsonConfig.getJSONArray("OrCondition");
        
        for (int j=0; j < orConditions.length(); j++) {
            JSONObject orCondition = orConditions.getJSONObject(j);
            
            if (orCondition.has("AndCondition")) {            
                JSONArray andConditions = orCondition.getJSONArray("AndCondition");  
                // Each alternative fills its own map, so values gathered by a failing alternative
                // never reach the caller's map.
                HashMap<String, VrExportAttribute> mapFlatValues2 = new HashMap<>();
                boolean andResult = super.CheckAndCondition (jObjEntity, andConditions, mapFlatValues2, sbErrorCheckReq);
                Logger.debug(andResult ? "\tAND TEST Result: TRUE" : "\tAND Test Result: FALSE");
                
                // With m_bIgnoreRequiredFields set, the last OrCondition is accepted even when it
                // fails. An accepted alternative gives true only when one of its values is a DCR
                // value; otherwise its values are dropped and the next alternative is tried.
                if ( andResult || (m_bIgnoreRequiredFields && (orConditions.length() - 1) == j) ) // get the last one result
                {                
                    boolean bHasDcr = false;
                    
                    mapFlatValues.clear();
                                            
                    for (String strFieldNm: mapFlatValues2.keySet()) {
                        VrExportAttribute objVal = mapFlatValues2.get(strFieldNm);
                        if (objVal.IsDcr) 
                            bHasDcr = true;
                        mapFlatValues.put(strFieldNm, objVal); 
                    }
                
                if (bHasDcr)
                {
                    bHasRequiredFields = true;
                    return bHasRequiredFields; // get the first one result
                }  
                else {
                    // The message is appended again for each accepted alternative without DCR
                    // values, so the builder can repeat it.
                    sbErrorCheckReq.append("Record without DCR data found. ");
                    mapFlatValues.clear();
                }
              }
            } 
        }
        // False when no alternative passed with DCR data. mapFlatValues is then left empty, except
        // when no alternative was accepted at all, in which case it keeps the caller's contents.
        return bHasRequiredFields;
    } // ----- hasRequiredFields
    
    /**
     * Joins the current time and the arguments with "|" in a fixed order: now, status, dcr,
     * taskId, clientRequestId, clientRequestDate, msg, json. Null arguments appear as "null". A
     * bar inside an argument is not escaped.
     */
    protected String BuildOutputMessage(String status, String dcr, String taskId, String clientRequestId,
            String clientRequestDate, String msg, String json) {
        
        String sNow = GetCurrentDateTimeInStringFormat();
        
        // CR and LF are each replaced by a space, so "\r\n" becomes two spaces and every message
        // stays on one line.
        String out = sNow + "|" + status + "|" + dcr + "|" + taskId + "|" + clientRequestId + "|" + clientRequestDate + "|" + msg + "|" + json;
        
        // Remove all newline characters
        out = out.replaceAll("[\n\r]", " ");
        
        // this is one line output
        
        return out;
    }
    
    protected String GetCurrentDateTimeInStringFormat() {
        
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared. The
        // time uses the JVM default zone, with milliseconds and no zone suffix.
        SimpleDateFormat reltioDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        Date dtNow = new Date();
        String sNow = reltioDateFormat.format(dtNow);
        
        return sNow;
    }
    
    /**
     * Merges custom AndCondition nodes into the base array in place. flatFieldName nodes are
     * matched by name, and a node with no match is appended. groupPath nodes are matched by path,
     * their keys are copied over, and their nested OrCondition or AndCondition arrays are merged
     * recursively. Custom groupPath nodes with no base match are dropped.
     */
    static void recursiveReplaceConfig (JSONArray andConditionsBase, JSONArray andConditions) {
        
        // Any exception, such as a missing nested array, stops the merge at that point. Changes
        // already applied stay in the base array and the caller is not told.
        try     {                      
           

            for (int n = 0; n < andConditions.length(); n++) {
                JSONObject andCondition = andConditions.getJSONObject(n);
                String strFlatVal = null;
                String strGroupPath = null;
                
                // flatFieldName is checked first, so a node that has both keys is handled only as
                // a flatFieldName node.
                if (andCondition.has("flatFieldName")) { // If the condition field is flatFieldName
                    strFlatVal = andCondition.getString("flatFieldName");                           
                }
                else if (andCondition.has("groupPath")) { // If the condition field is groupPath                        
                    strGroupPath = andCondition.getString("groupPath");
                } 
                else {
                    System.out.println("Nodes without flatFieldName or groupPath in custom config: " + andCondition.toString());
                }

                if (strFlatVal != null) { // flatFieldName Custom Condition verification
                    
                    Iterator<?> keys = andCondition.keys();                            
                    JSONObject andConditionBase = null;
                    String strFlatValBase = null;
                    String strGroupPathBase = null;
                    boolean isNewNode = true ;

                    // strFlatValBase is not reset between base nodes, so a base node without
                    // flatFieldName keeps the name read from the previous node.
                    for (int p = 0; p < andConditionsBase.length(); p++) { // Custom andConditions Array Base node searched for flatFieldName node                   
                        andConditionBase = andConditionsBase.getJSONObject(p);
                        if (andConditionBase.has("flatFieldName")) {
                            strFlatValBase = andConditionBase.getString("flatFieldName");
                        }
                        // flatFieldName AND condition node either changed or added.
                        if (strFlatValBase != null && strFlatValBase.equals(strFlatVal)) {
                            isNewNode = false; // no need to add to base condition node, added nodes to the base node
                            // Every custom key is copied onto the base node, overwriting values
                            // with the same key. The pair whose value equals the field name is
                            // skipped, since it is already equal.
                            while (keys.hasNext()) { // replace all key-val pairs added to the base flatFieldName node except for when key value pair flatFieldName value are equal
                                String key = keys.next().toString();                        
                                if (strFlatValBase.equals(andCondition.get(key))) {                                        
                                    continue;
                                } else
                                    andConditionBase.put(key, andCondition.get(key));                                        
                            }
                            break;
                        }                                   
                    }
                    


                    // Custom flatFieldName nodes with no base match are added by reference to the
                    // end of the base array.
                    if (isNewNode) { // flatFieldName AND condition node added as a new flatFieldName AND condition else
                        
                        andConditionsBase.put(andCondition);
                    }                    
                } else if (strGroupPath != null) {  // groupPath Custom Condition verification

                    String strGroupPathBase = null;
                    JSONObject andConditionBase = null;

                    for (int p = 0; p < andConditionsBase.length(); p++) { // Custom andConditions Array Base node searched for groupPath node   
                        andConditionBase = andConditionsBase.getJSONObject(p);
                        
                        if (andConditionBase.has("groupPath")) {
                            strGroupPathBase = andConditionBase.getString("groupPath");                                       
                        }                            
                        // groupPath AND condition node found
                        if (strGroupPathBase != null && strGroupPathBase.equals(strGroupPath)) {                               
                            JSONArray orConditionBase = null;
                            JSONArray groupPathAndConditionBase = null;
                            Iterator<?> keys = andCondition.keys(); 
                            // Top-level keys are copied onto the base node, while nested
                            // AndCondition and OrCondition arrays are merged below instead of
                            // being replaced.
                            while (keys.hasNext()) { // replace all key-val pairs added to the base groupPath node except for when key value pair groupPath value are equal
                                String key = keys.next().toString();                        
                                if (strGroupPath.equals(andCondition.get(key))) {                                   
                                    continue;
                                } else if (key.equals("AndCondition") || key.equals("OrCondition")) {
                                    continue;                                
                                } else
                                    andConditionBase.put(key, andCondition.get(key));     
                            } // Replace OrCondition AND condition node                        
                            // When the custom node has an OrCondition, the break at the end of
                            // this block ends the search. The node's own AndCondition is then not
                            // merged, even if it has one.
                            if (andCondition.has("OrCondition")) {
                                orConditionBase = andConditionBase.getJSONArray("OrCondition");
                                if (orConditionBase.length() > 0) {
                                    for (int x = 0; x < andCondition.getJSONArray("OrCondition").length(); x++) {               
                                        boolean isNewGroupPath = true;     
                                        for (int y = 0; y < orConditionBase.length(); y++) {
                                            // Custom and base alternatives are paired by position:
                                            // custom alternative x merges into base alternative x.
                                            // For example, three custom alternatives against two
                                            // base ones merge the first two and append the third.
                                            if (x == y) {
                                                isNewGroupPath = false;                                      
                                                if (andCondition.getJSONArray("OrCondition").getJSONObject(x).has("AndCondition")){                                                        
                                                    Iterator<?> orKeys = andCondition.getJSONArray("OrCondition").getJSONObject(x).keys(); 
                                                    while (orKeys.hasNext()) {
                                                        String orKey = orKeys.next().toString();  
                                                        if (orKey.equals("AndCondition")) {                         
                                                            continue;
                                                        } else
                                                            orConditionBase.getJSONObject(y).put(orKey, andCondition.getJSONArray("OrCondition").getJSONObject(x).get(orKey));
                                                    }                   
                                                    // Scalar keys of the alternative are copied first,
                                                    // then its AndCondition is merged recursively. The
                                                    // base alternative must already have an
                                                    // AndCondition, or the exception ends the whole
                                                    // merge.
                                                    recursiveReplaceConfig (orConditionBase.getJSONObject(y).getJSONArray("AndCondition"), andCondition.getJSONArray("OrCondition").getJSONObject(x).getJSONArray("AndCondition")); 
                                                }
                                                break;
                                            }                                                    
                                        }                                            
                                        // Custom alternatives beyond the base count are appended.
                                        // Since the base array grows, a later custom alternative
                                        // at that index then pairs with the one just added.
                                        if (isNewGroupPath) {
                                            orConditionBase.put(andCondition.getJSONArray("OrCondition").getJSONObject(x));
                                            continue;
                                        }                      
                                    }
                                }
                                break;
                            }
                            // Reached only when the custom node has no OrCondition. The base node
                            // must then have an AndCondition array for the recursive merge.
                            if (andCondition.has("AndCondition")) { 
                                recursiveReplaceConfig(andConditionBase.getJSONArray("AndCondition"), andCondition.getJSONArray("AndCondition")); 
                            }
                            break; 
                        }                                           
                    }
                    
                } // Custom groupPath AND condition verification 
            } // AND condition Array loop               
        } catch (Exception e) {}             
    } // replace configurtion

    /**
     * Renders each entry as "key = value", one per line using the platform line separator. The
     * order follows HashMap iteration and is not fixed, and values are shown through their
     * toString.
     */
    public StringBuilder getDCRvalByConfig(HashMap<String, VrExportAttribute> objMapVal){
       
       StringBuilder out1 = new StringBuilder();
       
       //Adding the returned HashMap to the StringBuilder
       Iterator<?> it = objMapVal.entrySet().iterator();
       while(it.hasNext())
       {
           Map.Entry pair = (Map.Entry)it.next();
           out1.append(pair.getKey().toString()+" = "+pair.getValue().toString());
           out1.append(System.getProperty("line.separator"));//adds a newline
       }

       return out1;
   }
    
} // ---------- PrepareOKHelper
