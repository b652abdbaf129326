/*
 * Converts external code values in a delimited flat-file record into internal codes, using the
 * "entityDefs" config and calls to connRel.getReltioCodeFromExternalCode. The string entry point
 * splits the record and strips text qualifiers. It then runs the array pass over every field
 * definition, re-wraps each field and rejoins them. Field definitions with entityType 5 hold a
 * two-level delimited cell and go to the nested-collection pass; all others go to a recursive
 * per-attribute pass. A failed or empty lookup does not stop the record: it is logged and appended
 * to the shared sbError buffer as an "ERROR: ... | " entry. Hard-coded attribute values are
 * converted inside the config JSON itself, so that state carries over to later records.
 */
package brivibex.config;

import java.util.Arrays;
import java.util.regex.Pattern;

import brivibex.ReltioConnect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternallCodes {

    /**
     * The delimiter is passed to String.split, so it is read as a regular expression. The result
     * is always joined with "|", whatever delimiter came in.
     */
    public static String UpdateRecordWithInternalCodes(String ffRecord, String delimeter, String textQualifer
            , JSONObject configRoot
            , ReltioConnect connRel, String dataSourceName, String country, StringBuilder sbError) throws JSONException {

        JSONArray entityDefs = configRoot.getJSONArray("entityDefs");

        // Limit -1 keeps trailing empty fields, so "a|b||" split on "\\|" gives 4 fields and field
        // indexes stay aligned with the config.
        String[] fieldsArr = ffRecord.split(delimeter, -1);
        if (textQualifer.length() > 0) {
            for (int i = 0; i < fieldsArr.length; i++) {
                String field = fieldsArr[i];
                // Qualifiers are removed first so lookups see the bare code rather than the quoted
                // text.
                field = FlatFileRecord.removeDelimetersFromField(field, textQualifer);
                fieldsArr[i] = field;
            }
        }
        // Converts fieldsArr in place; the qualifiers are added back afterwards.
        UpdateRecordWithInternalCodes(fieldsArr, entityDefs, connRel, dataSourceName, country, sbError);

        if (textQualifer.length() > 0) {
            for (int i = 0; i < fieldsArr.length; i++) {
                String field = fieldsArr[i];
                // Every field is wrapped again, including fields that were empty or had no
                // qualifier, so "" becomes the qualifier written twice.
                fieldsArr[i] = textQualifer + field + textQualifer;
            }
        }
        return String.join("|", fieldsArr);
    }

    /**
     * A JSONException from a missing "entityFieldDefs" or "entityType" key propagates to the
     * caller. The nested pass catches its own errors; the plain pass lets JSON errors escape.
     */
    public static void UpdateRecordWithInternalCodes(String[] fieldsArr, JSONArray entityDefs
            , ReltioConnect connRel, String dataSourceName, String country, StringBuilder sbError) throws JSONException {
        for (int i = 0; i < entityDefs.length(); i++) {
            JSONObject entityDef = entityDefs.getJSONObject(i);
            JSONArray entityFieldDefs = entityDef.getJSONArray("entityFieldDefs");
            for (int j = 0; j < entityFieldDefs.length(); j++) {
                JSONObject entityFieldDef = entityFieldDefs.getJSONObject(j);
                if (entityFieldDef.getInt("entityType") == 5) {
                    updateWithInternalCodesNestedCollection(entityFieldDef, fieldsArr, connRel, dataSourceName, country, sbError);
                } else {
                    updateWithInternalCodes(entityFieldDef, fieldsArr, connRel, dataSourceName, country, sbError);
                }
            }
        }

    }

    /**
     * The cell at flatFileIndex holds rows split by levelOneDelimeter (default "^"), each with
     * cells split by levelTwoDelimeter (default ","). For each dataType 2 attribute with a
     * lookupHeader, the cell at "offset" is converted in every row. Every exception is caught and
     * reported, and fieldsArr is only written at the end, so any failure leaves the field as it
     * was.
     */
    private static void updateWithInternalCodesNestedCollection(JSONObject entityFieldDef, String[] fieldsArr
            , ReltioConnect connRel, String dataSourceName, String country, StringBuilder sbError) {

        try {
            String levelOneDelimeter = "^";
            if (entityFieldDef.has("levelOneDelimeter")) {
                levelOneDelimeter = entityFieldDef.getString("levelOneDelimeter");
            }
            String levelTwoDelimeter = ",";
            if (entityFieldDef.has("levelTwoDelimeter")) {
                levelTwoDelimeter = entityFieldDef.getString("levelTwoDelimeter");
            }
            // Pattern.quote is needed because split takes a regex, and an unquoted "^" would match
            // the start of input instead of the character.
            String levelOneDelimeterSplit = Pattern.quote(levelOneDelimeter);
            String levelTwoDelimeterSplit = Pattern.quote(levelTwoDelimeter);
            String[][] data = null;
            int index = entityFieldDef.getInt("flatFileIndex");
            // An out-of-range flatFileIndex throws here and lands in the general catch below.
            String rawData = fieldsArr[index];
            if (rawData.trim().length() == 0) {
                return;
            }
            // With no limit, split drops trailing empty rows: "A,B^C^^" gives 2 rows. A cell of
            // only "^" gives 0 rows and returns on the next check.
            String[] rows = rawData.split(levelOneDelimeterSplit);
            if (rows.length == 0) {
                return;
            }
            // The column count is the widest row, with trailing empty cells kept. For example,
            // "A,B,," gives 4. Cells a shorter row lacks stay empty.
            int numColumns = 0;
            for (String r : rows) {
                numColumns = Math.max(numColumns, r.split(levelTwoDelimeterSplit, -1).length);
            }
            data = new String[rows.length][numColumns];
            for (int i = 0; i < rows.length; i++) {
                String rawRowData = rows[i];
                String[] props = rawRowData.split(levelTwoDelimeterSplit, -1);
                // Filling with "" first means cells that a shorter row lacks join as empty text
                // instead of "null".
                Arrays.fill(data[i], "");
                for (int j = 0; j < props.length; j++) {
                    data[i][j] = props[j];
                }
            }

            JSONArray attribs = entityFieldDef.getJSONArray("attributes");
            for (int j = 0; j < attribs.length(); j++) {
                JSONObject attrib = attribs.getJSONObject(j);
                if (attrib.has("lookupHeader")
                        && attrib.has("dataType")
                        && attrib.getInt("dataType") == 2) {
                    // lookupHeader is re-read for each row, but it comes from the same attribute,
                    // so it is the same for every row.
                    for (int row = 0; row < rows.length; row++) {
                        String lookupHeader = attrib.getString("lookupHeader");
                        if (attrib.has("offset")) {
                            int offset = attrib.getInt("offset");
                            String externCV = "";
                            // When offset is past the row width, externCV stays empty and is still
                            // passed to the lookup.
                            if (offset < data[row].length) {
                                externCV = data[row][offset];
                            }
                            String newVal = "";
                            // "+++SETNULL+++" is kept as it is instead of being looked up.
                            if (externCV.equals("+++SETNULL+++")) {
                                newVal = externCV;
                            } else {
                                // Unlike the plain pass, empty cells are not skipped here and go
                                // to the lookup with an empty code.
                                newVal = connRel.getReltioCodeFromExternalCode(lookupHeader, externCV, dataSourceName, country, false);
                            }
                            String msg = "lookupHeader:  " + lookupHeader
                                    + ", row: " + row
                                    + ", offset: " + offset
                                    + ", country:  " + country
                                    + ", external code value:  " + externCV;
                            // On an empty lookup result the original external code stays in the
                            // cell, and only an error is recorded.
                            if (newVal.length() > 0) {
                                data[row][offset] = newVal;
                            } else {
                                Logger.error("No lookup found.  " + msg);
                                sbError.append("ERROR:  No lookup found.  ").append(msg).append(" | ");
                            }
                        } else if (attrib.has("value") && ConfigFile.enableHardCodedLookupConversions
                                && !attrib.has("value-reltio-code")) {
                            // The converted value replaces "value" in the config attribute, and
                            // "value-reltio-code" is set even when it is empty. The guard above
                            // then skips this branch for later rows and records. If the lookup
                            // throws before the put, the next row tries again.
                            String hcValue = attrib.getString("value");
                            String msg = "lookupHeader:  " + lookupHeader
                                    + ", row: " + row
                                    + ", country:  " + country
                                    + ", HARD-CODED value:  " + hcValue;
                            try {
                                String newVal = "";
                                if (hcValue.equals("+++SETNULL+++")) {
                                    newVal = hcValue;
                                } else {
                                    newVal = connRel.getReltioCodeFromExternalCode(lookupHeader, hcValue, dataSourceName, country, false);
                                }
                                attrib.put("value-reltio-code", newVal);
                                if (newVal.length() > 0) {
                                    attrib.put("value", newVal);
                                    Logger.debug(msg + ", intern value:  " + newVal);
                                } else {
                                    Logger.error(msg + ",  No lookup found.  ");
                                    sbError.append("ERROR:  No lookup found.  ").append(msg).append(" | ");
                                }
                            } catch (Exception ex) {
                                Logger.error("updateWithInternalCodes FAILED,  Error Msg:  " + ex.getMessage());
                                sbError.append("ERROR:  ").append(msg).append(ex.getMessage()).append(" | ");
                            }
                        }
                    }
                }
            }

            // Each rebuilt row has numColumns cells, so short rows gain trailing delimiters. For
            // example, "A,B^C" comes back as "A,B^C,".
            String[] arrOuter = new String[rows.length];
            for (int i = 0; i < rows.length; i++) {
                String[] props = data[i];
                arrOuter[i] = String.join(levelTwoDelimeter, props);
            }
            String updatedRawData = String.join(levelOneDelimeter, arrOuter);
            // The only write to fieldsArr in this method, reached only when everything above
            // succeeded.
            fieldsArr[index] = updatedRawData;

        } catch (JSONException ex) {
            String msg = "updateWithInternalCodesNestedCollection FAILED,  Error Msg:  " + ex.getMessage();
            Logger.error(msg);
            sbError.append("ERROR:  ").append(msg).append(" | ");
        } catch (Exception ex) {
            String msg = "updateWithInternalCodesNestedCollection FAILED,  Error Msg:  " + ex.getMessage();
            Logger.error(msg);
            sbError.append("ERROR:  ").append(msg).append(" | ");
        }

    }

    /**
     * Walks an attribute list and recurses into any attribute that has its own "attributes" array.
     * Attributes with "enable" set to false are skipped. Only dataType 2 attributes are looked up;
     * the converted code goes back into fieldsArr at flatFileIndex and, when given, at
     * newflatFileIndex. Without flatFileIndex, a hard-coded "value" is converted in the config
     * instead.
     */
    private static void updateWithInternalCodes(JSONObject entityFieldDef, String[] fieldsArr
            , ReltioConnect connRel, String dataSourceName, String country, StringBuilder sbError) throws JSONException {

        JSONArray arrAttribs = entityFieldDef.getJSONArray("attributes");
        for (int i = 0; i < arrAttribs.length(); i++) {
            JSONObject entityAttrib = arrAttribs.getJSONObject(i);

            if (entityAttrib.has("enable")) {
                if (!entityAttrib.getBoolean("enable")) {
                    continue;
                }
            }
            // getInt and getString throw when dataType or name is missing. This happens before the
            // group check, so group attributes need both keys too, and the JSONException leaves
            // this method.
            boolean isLookup = (entityAttrib.getInt("dataType") == 2);
            String fieldName = entityAttrib.getString("name");

            // The group attribute is passed as the definition, so its own "attributes" array is
            // walked with the same rules.
            if (entityAttrib.has("attributes")) {
                updateWithInternalCodes(entityAttrib, fieldsArr, connRel, dataSourceName, country, sbError);
                continue;
            }
            // process lookup types
            if (isLookup) {

                String lookupHeader = (entityAttrib.has("lookupHeader")) ? entityAttrib.getString("lookupHeader") : "";
                // An empty or absent lookupHeader is recorded as an error, and this attribute is
                // skipped.
                if (lookupHeader.length() == 0) {
                    Logger.error("FieldName:  " + fieldName + " is missing lookupHeader");
                    sbError.append("ERROR:  ").append("Missing lookupHeader, FieldName:  ").append(fieldName).append(" | ");
                    continue;
                }

                if (entityAttrib.has("flatFileIndex")) {
                    int flatFileIndex = entityAttrib.getInt("flatFileIndex");
                    // An index at or past the record length is reported, and the attribute moves
                    // on to the newflatFileIndex check.
                    if (flatFileIndex >= fieldsArr.length) {
                        String errMsg = "FieldName:  " + fieldName
                                + ", flatFileIndex (" + flatFileIndex
                                + ") is to large.  File Size: " + fieldsArr.length;
                        Logger.error(errMsg);
                        sbError.append("ERROR:  ").append(errMsg).append(" | ");
                    } else {
                        String value = fieldsArr[flatFileIndex];
                        // Blank values are skipped, so empty fields are never looked up.
                        if (value.trim().length() == 0) {
                            Logger.info("FieldName:  " + fieldName + " not populated. No conversion required");
                        } else {
                            String msg = "FieldName:  " + fieldName
                                    + ",  lookupHeader:  " + lookupHeader
                                    + ", country:  " + country
                                    + ", extern value:  " + value;
                            try {
                                String retVal = "";
                                if (value.equals("+++SETNULL+++")) {
                                    retVal = value;
                                } else {
                                    retVal = connRel.getReltioCodeFromExternalCode(lookupHeader, value, dataSourceName, country, false);
                                }
                                // The field is overwritten even on an empty result. An unmapped
                                // code such as "XX" therefore becomes an empty field, and an error
                                // is recorded.
                                fieldsArr[flatFileIndex] = retVal;
                                if (retVal.length() > 0) {
                                    Logger.debug(msg + ", intern value:  " + retVal);
                                } else {
                                    Logger.error(msg + ",  No lookup found.  ");
                                    sbError.append("ERROR:  No lookup found.  ").append(msg).append(" | ");
                                }
                            } catch (Exception ex) {
                                Logger.error("updateWithInternalCodes FAILED,  Error Msg:  " + ex.getMessage());
                                sbError.append("ERROR:  ").append(msg).append(ex.getMessage()).append(" | ");
                            }
                        }
                    }
                    // A second column is converted independently with the same lookupHeader. It
                    // runs only when flatFileIndex is present, whatever happened to the first
                    // column.
                    if (entityAttrib.has("newflatFileIndex")) {
                        int newflatFileIndex = entityAttrib.getInt("newflatFileIndex");
                        if (newflatFileIndex >= fieldsArr.length) {
                            String errMsg = "FieldName:  " + fieldName + ", newflatFileIndex is to large";
                            Logger.error(errMsg);
                            sbError.append("ERROR:  ").append(errMsg).append(" | ");
                        } else {
                            String value = fieldsArr[newflatFileIndex];
                            if (value.trim().length() == 0) {
                                Logger.info("FieldName:  " + fieldName + " not populated. No conversion required");
                            } else {
                                String msg = "FieldName:  " + fieldName
                                        + ",  lookupHeader:  " + lookupHeader
                                        + ", country:  " + country
                                        + ", extern value:  " + value;
                                try {
                                    String retVal = "";
                                    if (value.equals("+++SETNULL+++")) {
                                        retVal = value;
                                    } else {
                                        retVal = connRel.getReltioCodeFromExternalCode(lookupHeader, value, dataSourceName, country, false);
                                    }
                                    fieldsArr[newflatFileIndex] = retVal;
                                    if (retVal.length() > 0) {
                                        Logger.debug(msg + ", intern value:  " + retVal);
                                    } else {
                                        Logger.error(msg + ",  No lookup found.  ");
                                        sbError.append("ERROR:  No lookup found.  ").append(msg).append(" | ");
                                    }
                                } catch (Exception ex) {
                                    Logger.error("updateWithInternalCodes FAILED,  Error Msg:  " + ex.getMessage());
                                    sbError.append("ERROR:  ").append(msg).append(ex.getMessage()).append(" | ");
                                }
                            }
                        }
                    }
                } else {
                    // Without flatFileIndex there is no record column to convert; only a
                    // hard-coded value can apply.
                    Logger.info("FieldName:  " + fieldName + ", flatFileIndex is missing (May not be a problem)");
                    if (entityAttrib.has("value") && ConfigFile.enableHardCodedLookupConversions
                            && !entityAttrib.has("value-reltio-code")) {
                        // Runs only when ConfigFile.enableHardCodedLookupConversions is on and the
                        // attribute has not been converted yet.
                        String hcValue = entityAttrib.getString("value");
                        String msg = "FieldName:  " + fieldName
                                + ",  lookupHeader:  " + lookupHeader
                                + ", country:  " + country
                                + ", hardcoded value:  " + hcValue;
                        try {
                            String newVal = "";
                            if (hcValue.equals("+++SETNULL+++")) {
                                newVal = hcValue;
                            } else {
                                newVal = connRel.getReltioCodeFromExternalCode(lookupHeader, hcValue, dataSourceName, country, false);
                            }
                            // The marker is set before checking the result, so a failed lookup is
                            // also not retried for later records.
                            entityAttrib.put("value-reltio-code", newVal);
                            if (newVal.length() > 0) {
                                entityAttrib.put("value", newVal);
                                Logger.debug(msg + ", intern value:  " + newVal);
                            } else {
                                Logger.error(msg + ",  No lookup found.  ");
                                sbError.append("ERROR:  No lookup found.  ").append(msg).append(" | ");
                            }
                        } catch (Exception ex) {
                            Logger.error("updateWithInternalCodes FAILED,  Error Msg:  " + ex.getMessage());
                            sbError.append("ERROR:  ").append(msg).append(ex.getMessage()).append(" | ");
                        }
                    }
                }

            }
        }

    }

}
