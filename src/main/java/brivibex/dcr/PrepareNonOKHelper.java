/*
 * Builds per vendor, country and entity export configurations from JSON files and turns one
 * record's attribute values into a pipe-delimited line. readConfig parses the core file and any
 * custom file into one array and walks each vendor's entities in order. For each entity it looks
 * up an earlier stored entry as template, merges the entity onto a copy of it through
 * mergeJSONObjects and mergeInnerJSONObjects, and stores the result under a buildKey key along
 * with maxFlatFileIndex from getMaxFileIndex. pickConfig later chooses an entry from that map with
 * wildcard fallbacks, and buildExtractString fills field positions up to that maximum, translating
 * coded values through the connection.
 */
package brivibex.dcr;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import brivibex.ReltioConnect;
import brivibex.entities.VrExportAttribute;
import brivibex.util.HelperJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here is static except pickConfig and buildExtractString, and those two read no
 * instance state.
 */
public class PrepareNonOKHelper extends PrepareExternalHelper
{
    /**
     * Returns a deep copy of the template with the target merged in. The copy comes from reparsing
     * the template's text, so the template itself is never changed; a null template throws.
     */
    public static JSONObject mergeJSONObjects(JSONObject jsonTemplate, JSONObject jsonTarget) throws JSONException
    {
        JSONObject jObjMergedJSON = null;
        jObjMergedJSON = new JSONObject(jsonTemplate.toString());
        mergeInnerJSONObjects(jObjMergedJSON, jsonTarget);
        return jObjMergedJSON;
    }

    /**
     * Merges target into jsonMerge in place. Scalar members of the target overwrite those of
     * jsonMerge, while nested objects and arrays are not copied directly; only the one condition
     * array is merged, element by element. A null or empty target changes nothing.
     */
    public static void mergeInnerJSONObjects(JSONObject jsonMerge, JSONObject jsonTarget) throws JSONException
    {
        if (jsonTarget == null || jsonTarget.length() == 0)
        {
            return;
        }
        JSONArray jArrMergeAndCondition = null;
        JSONArray jArrTargetAndCondition = null;

        String strConditionTypeAdd = null;
        String strConditionTypeDel = null;

        if (jsonTarget.has("AndCondition"))
        {
            strConditionTypeAdd = "AndCondition";
            strConditionTypeDel = "OrCondition";
        }
        // When the target has both arrays, this check runs last and wins, so AndCondition is then
        // removed from the merged object.
        if (jsonTarget.has("OrCondition"))
        {
            strConditionTypeAdd = "OrCondition";
            strConditionTypeDel = "AndCondition";
        }

        JSONArray keys = jsonTarget.names();

        for (int k = 0; k < keys.length(); k++)
        {
            String key = keys.getString(k);
            // Object and array values are skipped here, so only scalar values such as
            // flatFileIndex or flatFieldName replace the template's; the condition array is
            // handled below.
            if (jsonTarget.get(key).getClass().getName().equals("org.json.JSONObject"))
            {
                continue;
            }
            if (jsonTarget.get(key).getClass().getName().equals("org.json.JSONArray"))
            {
                continue;
            } else
            {
                jsonMerge.put(key, jsonTarget.get(key));
            }
        }

        // Without a condition array in the target, only the scalar copy applies and the template's
        // conditions stay as they were.
        if (strConditionTypeAdd == null || strConditionTypeDel == null)
        {
            return;
        }

        // Switching condition type drops the template's other array entirely. For example, a
        // template with OrCondition merged with a target using AndCondition keeps only the
        // target's AndCondition elements.
        if (jsonMerge.has(strConditionTypeDel))
        {
            jsonMerge.remove(strConditionTypeDel);
        }
        if (jsonMerge.has(strConditionTypeAdd))
        {
            jArrMergeAndCondition = jsonMerge.getJSONArray(strConditionTypeAdd);
        } else
        {
            jArrMergeAndCondition = new JSONArray();
            jsonMerge.put(strConditionTypeAdd, jArrMergeAndCondition);
        }

        jArrTargetAndCondition = jsonTarget.getJSONArray(strConditionTypeAdd);

        for (int i = 0; i < jArrTargetAndCondition.length(); i++)
        {
            JSONObject jTargetAttr = jArrTargetAndCondition.getJSONObject(i);
            // Elements are matched by flatFieldName, or by groupPath when that is absent; the
            // chosen key name is also the one read from merge elements below.
            String strKeyFiledNm = "flatFieldName";
            String strTargetAttrName = HelperJson.GetSimpleString(jTargetAttr, strKeyFiledNm, null);
            if (strTargetAttrName == null)
            {
                strKeyFiledNm = "groupPath";
                strTargetAttrName = HelperJson.GetSimpleString(jTargetAttr, strKeyFiledNm, null);
            }

            // Elements with neither name are merged by position: target element i merges into
            // merge element i if one exists, otherwise a copy is appended.
            if (strTargetAttrName == null)
            {
                if (jArrMergeAndCondition.length() > i)
                {
                    mergeInnerJSONObjects(jArrMergeAndCondition.getJSONObject(i), jTargetAttr);
                } else
                {
                    jArrMergeAndCondition.put(new JSONObject(jTargetAttr.toString()));
                }
            }

            // An element whose name is the empty string fits neither branch and is not carried
            // into the result.
            if (strTargetAttrName != null && strTargetAttrName.isEmpty() == false)
            {
                // Find field in merge array and merge in add mode
                boolean bFound = false;
                // Linear search for the first merge element with the same name under the same key.
                // A match is merged recursively, so its nested conditions combine too; otherwise a
                // copy is appended, so later edits to the result never touch the target.
                for (int j = 0; j < jArrMergeAndCondition.length(); j++)
                {
                    String strMergeAttrName = HelperJson.GetSimpleString(jArrMergeAndCondition.getJSONObject(j), strKeyFiledNm, "");
                    if (strMergeAttrName.equals(strTargetAttrName))
                    {
                        mergeInnerJSONObjects(jArrMergeAndCondition.getJSONObject(j), jTargetAttr);
                        bFound = true;
                        break;
                    }
                }
                if (bFound == false)
                {
                    jArrMergeAndCondition.put(new JSONObject(jTargetAttr.toString()));
                }
            }
        }
    }

    /**
     * Joins the three parts with hyphens, e.g. V1, US, HCP gives "V1-US-HCP"; a "*" part marks a
     * wildcard entry.
     */
    public static String buildKey(String Vendor, String Country, String Entity)
    {
        return Vendor + "-" + Country + "-" + Entity;
    }

    /**
     * Returns the largest flatFileIndex found in the object and, recursively, in every element of
     * its condition array, starting from nMaxFlatFileIndex. Example: start -1, top level without
     * an index, and an AndCondition holding {flatFileIndex 3} and {OrCondition [{flatFileIndex
     * 7}]} gives 7. An object with no indexes returns the start value, and only the OrCondition
     * array is walked when both arrays exist.
     */
    public static Integer getMaxFileIndex(JSONObject jsonConfig, int nMaxFlatFileIndex) throws JSONException
    {
        Integer nFlatFileIndexNew = nMaxFlatFileIndex;
        if (jsonConfig == null || jsonConfig.length() == 0)
        {
            return nFlatFileIndexNew;
        }
        JSONArray jArrConfigAndCondition = null;
        String strConditionType = null;

        if (jsonConfig.has("AndCondition"))
        {
            strConditionType = "AndCondition";
        }
        if (jsonConfig.has("OrCondition"))
        {
            strConditionType = "OrCondition";
        }

        Integer nFlatFileIndex = HelperJson.GetSimpleInteger(jsonConfig, "flatFileIndex", null);
        if (nFlatFileIndex != null)
        {
            if (nFlatFileIndexNew < nFlatFileIndex)
            {
                nFlatFileIndexNew = nFlatFileIndex;
            }
        }

        if (strConditionType == null)
        {
            return nFlatFileIndexNew;
        }

        jArrConfigAndCondition = jsonConfig.getJSONArray(strConditionType);

        for (int i = 0; i < jArrConfigAndCondition.length(); i++)
        {
            JSONObject jConfigtAttr = jArrConfigAndCondition.getJSONObject(i);
            nFlatFileIndexNew = getMaxFileIndex(jConfigtAttr, nFlatFileIndexNew);
        }
        return nFlatFileIndexNew;
    }

    /**
     * With no template, the entity object from the parsed array itself is stored and gains the
     * added members; otherwise a merged copy is stored. The key uses the given country, which the
     * wildcard-country path sets to the template's country. An existing entry under the same key
     * is replaced.
     */
    private static JSONObject appendMergedConfig(String strVendor, String strCountry, String strEntity, Map<String, JSONObject> mapConfig, JSONObject jsonTemplate, JSONObject jsonBaseConfig)
            throws JSONException
    {
        JSONObject jObjConfig = null;
        if (jsonTemplate == null)
        {
            jObjConfig = jsonBaseConfig;
        } else
        {
            jObjConfig = mergeJSONObjects(jsonTemplate, jsonBaseConfig);
        }
        Integer nMaxFileIndex = getMaxFileIndex(jObjConfig, -1);
        jObjConfig.put("maxFlatFileIndex", nMaxFileIndex);
        jObjConfig.put("VendorName", strVendor);
        mapConfig.put(buildKey(strVendor, strCountry, strEntity), jObjConfig);
        return jObjConfig;
    }

    /**
     * Scans every stored entry and returns the first whose Name and VendorName match, or null.
     * With several matches, the one returned depends on HashMap iteration order. Each entry must
     * hold Name, Country and VendorName, or getString throws.
     */
    private static JSONObject getConfigByEntityAndVendor(Map<String, JSONObject> mapConfig, String strEntity, String strVendor) throws JSONException
    {
        for (Map.Entry<String, JSONObject> entry : mapConfig.entrySet())
        {
            JSONObject jObjTemplate = entry.getValue();
            String strEntity2 = jObjTemplate.getString("Name");
            String strCountry2 = jObjTemplate.getString("Country");
            String strVendor2 = jObjTemplate.getString("VendorName");
            if (strEntity.equals(strEntity2) && strVendor2.equals(strVendor))
            {
                return jObjTemplate;
            }
        }
        return null;
    }

    /**
     * Reads only the core file, with no custom additions.
     */
    public static Map<String, JSONObject> readConfig(String sFileName) throws Exception
    {
        return readConfig(sFileName, null);
    }

    public static Map<String, JSONObject> readConfig(String sCoreFileName, String sCustomClientFileName) throws Exception
    {
        try
        {
            Map<String, JSONObject> mapConfig = new HashMap<String, JSONObject>();

            String jsonConfigString;
            // The \Z delimiter makes next() return the whole file as one token; an empty file
            // makes next() throw.
            try (Scanner scanner = new Scanner(new File(sCoreFileName)))
            {
                jsonConfigString = scanner.useDelimiter("\\Z").next();
            }
            JSONArray jsonConfigarray = new JSONArray(jsonConfigString);

            // Custom entries are appended after the core ones, so they are processed later. They
            // can use core entries as templates, and one with an already used key merges onto that
            // entry and replaces it.
            if (sCustomClientFileName == null || sCustomClientFileName.isEmpty())
            {
            } else
            {
                String jsonCustomConfigString;
                try (Scanner scanner = new Scanner(new File(sCustomClientFileName)))
                {
                    jsonCustomConfigString = scanner.useDelimiter("\\Z").next();
                }
                JSONArray jArrCustomConfig = new JSONArray(jsonCustomConfigString);
                for (int k = 0; k < jArrCustomConfig.length(); k++)
                {
                    jsonConfigarray.put(jArrCustomConfig.getJSONObject(k));
                }
            }

            // Entities are processed in array order, and each one only sees templates stored by
            // earlier entities, so a wildcard entry must come before the specific entries that
            // build on it.
            for (int k = 0; k < jsonConfigarray.length(); k++)
            {
                String strVendor = jsonConfigarray.getJSONObject(k).getString("VendorName");
                JSONArray jsonArray = jsonConfigarray.getJSONObject(k).getJSONArray("entities");

                for (int m = 0; m < jsonArray.length(); m++)
                {
                    String strEntity = jsonArray.getJSONObject(m).getString("Name");
                    String strCountry = jsonArray.getJSONObject(m).getString("Country");
                    String ignoreLookupError = null;
                    if (jsonArray.getJSONObject(m).has("IgnoreLookupError"))
                    {
                        ignoreLookupError = jsonArray.getJSONObject(m).getString("IgnoreLookupError");
                    } else
                    {
                        ignoreLookupError = "false";
                    }
                    String dataSource = null;
                    // DataSource is required for every entity; only its presence is checked here.
                    if (jsonArray.getJSONObject(m).has("DataSource"))
                    {
                        dataSource = jsonArray.getJSONObject(m).getString("DataSource");
                    } else
                    {
                        throw new Exception("DataSource does not exists in configuration");
                    }

                    JSONObject jsonTemplate = null;

                    // An exact key match means an earlier entry with this vendor, country and
                    // entity exists, and it then acts as the template.
                    jsonTemplate = mapConfig.get(buildKey(strVendor, strCountry, strEntity));
                    if (jsonTemplate == null)
                    {
                        // For a concrete vendor the fallbacks run from most to least specific:
                        // this vendor with any country, any vendor with this country, then any
                        // vendor and country. Example: V1, US, HCP tries V1-*-HCP, *-US-HCP and
                        // *-*-HCP in turn.
                        if (strVendor.equals("*") == false)
                        {
                            jsonTemplate = mapConfig.get(buildKey(strVendor, "*", strEntity));

                            if (jsonTemplate == null)
                            {
                                jsonTemplate = mapConfig.get(buildKey("*", strCountry, strEntity));
                            }
                            if (jsonTemplate == null)
                            {
                                jsonTemplate = mapConfig.get(buildKey("*", "*", strEntity));
                            }

                            // A vendor entry with country "*" is also merged onto one "*" vendor
                            // entry for the entity, found by getConfigByEntityAndVendor. That
                            // result is stored under the found entry's country with this vendor
                            // name, in addition to the entity's own key below.
                            if (strCountry.equals("*"))
                            {
                                JSONObject jObjTemplate2 = getConfigByEntityAndVendor(mapConfig, strEntity, "*");
                                if (jObjTemplate2 != null)
                                {
                                    String strCountry2 = jObjTemplate2.getString("Country");
                                    JSONObject jObjConfig2 = appendMergedConfig(strVendor, strCountry2, strEntity, mapConfig, jObjTemplate2, jsonArray.getJSONObject(m));
                                    jObjConfig2.put("VendorName", strVendor);
                                }
                            }
                        }

                        if (strCountry.equals("*") == false)
                        {
                            // fall back to this vendor's wildcard-country entry for the entity
                            if (jsonTemplate == null)
                            {
                                // When the vendor is "*" this key is "*-*-entity", the only
                                // fallback a wildcard vendor gets.
                                jsonTemplate = mapConfig.get(buildKey(strVendor, "*", strEntity));
                            }
                        }
                    }
                    // Every entity is stored under its own key, merged onto the template found, or
                    // stored as is when none was found.
                    appendMergedConfig(strVendor, strCountry, strEntity, mapConfig, jsonTemplate, jsonArray.getJSONObject(m));
                }
            }
            return mapConfig;
        } catch (IOException e)
        {
            throw e;
        }
    }

    /**
     * Returns the entry for the exact key, else any vendor with this country, else any vendor and
     * country, else the generic "*-*-HCP" entry; it returns null when that is also absent. Unlike
     * readConfig, it never tries this vendor with a wildcard country.
     */
    public JSONObject pickConfig(Map<String, JSONObject> mapConfig, String Vendor, String Country, String Entity)
    {
        String key = buildKey(Vendor, Country, Entity);
        JSONObject aggConfig = null;
        if (mapConfig.containsKey(key))
        {
            aggConfig = mapConfig.get(key);
        } else if (mapConfig.containsKey(buildKey("*", Country, Entity)))
        {
            aggConfig = mapConfig.get(buildKey("*", Country, Entity));
        } else if (mapConfig.containsKey(buildKey("*", "*", Entity)))
        {
            aggConfig = mapConfig.get(buildKey("*", "*", Entity));
        } else
        {
            aggConfig = mapConfig.get(buildKey("*", "*", "HCP"));
        }
        return aggConfig;
    }

    /**
     * Builds one record line. Each attribute's value, translated through
     * getExternalCodeFromReltioCode when it has a LookupHeader, is placed at its flatFileIndex,
     * and every position from 1 to maxFlatFileIndex is present.
     */
    public String buildExtractString(HashMap<String, VrExportAttribute> mapVendorVrValues, int maxFlatFileIndex, String dataSource, String strCountry, ReltioConnect connRel) throws Exception
    {
        HashMap<Integer, String> hmap = new HashMap<Integer, String>();
        StringBuilder sbFullRecord = new StringBuilder();
        try
        {
            for (Map.Entry<String, VrExportAttribute> entry : mapVendorVrValues.entrySet())
            {
                VrExportAttribute attributes = entry.getValue();
                try
                {
                    if (attributes.LookupHeader == null || attributes.LookupHeader.isEmpty())
                    {
                        // Two attributes with the same flatFileIndex overwrite each other, and
                        // which one remains depends on HashMap iteration order.
                        hmap.put(attributes.flatFileIndex, attributes.Value);
                    } else
                    {
                        hmap.put(attributes.flatFileIndex,
                                connRel.getExternalCodeFromReltioCode(attributes.LookupHeader, attributes.Value, dataSource, strCountry, false));
                    }
                } catch (Exception e)
                {
                    // A failed lookup for any attribute aborts the whole record, with the cause's
                    // text added to the message.
                    String err = "Transformation stopped" + e.toString();
                    throw new Exception("Failed while code coversion ExternalVendorExtract.  Error:  " + err);
                }
            }
            HashMap<Integer, String> mapAllAttributes = new HashMap<Integer, String>();
            // Pads indexes 1 to maxFlatFileIndex with "" so unfilled positions still produce a
            // separator. Example: max 4 with values A at 1 and C at 3 gives "|A||C|".
            for (int i = 1; i <= maxFlatFileIndex; i++)
            {
                mapAllAttributes.put((int) i, "");
            }
            // The sorted copy only fixes the order of the puts below; the output order comes from
            // iterating mapAllAttributes.
            Map<Integer, String> map = new TreeMap<Integer, String>(hmap);
            Set set2 = map.entrySet();
            Iterator iterator2 = set2.iterator();

            while (iterator2.hasNext())
            {
                Map.Entry sortedMap = (Map.Entry) iterator2.next();
                // Indexes outside 1..maxFlatFileIndex, such as 0, are added as extra positions;
                // with maxFlatFileIndex 0 or -1, only filled indexes appear. A null Value makes
                // toString throw.
                mapAllAttributes.put((Integer) sortedMap.getKey(), sortedMap.getValue().toString());
            }

            // One "|" precedes each value, so a line has as many separators as positions.
            mapAllAttributes.entrySet().forEach(entry -> {
                sbFullRecord.append("|" + entry.getValue());
            });

        } catch (Exception e)
        {
            // Any failure, including a lookup error, is thrown, so no empty record is passed on.
            throw e;
        }
        return sbFullRecord.toString();
    }

}
