/*
 * Splits one delimited text record into fields and turns configured attributes into cleansed
 * string values. load2 splits the line, strips text qualifiers and picks the country; load builds
 * on it to pick the data source name and value and to attach the connection used for lookups.
 * getValueCleansed reads a constant or a field by index, then doDataTypeSubstituations converts
 * dates, maps booleans and runs lookups. getFlatFileValues walks nested attribute lists into a map
 * keyed by name. getNestedCollectionValues splits one field into sub-records. Missing
 * configuration keys are logged and appended to the caller's StringBuilder.
 */
package brivibex.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import brivibex.ReltioConnect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlatFileRecord {

    /**
     * Fields after splitting and qualifier stripping; every index-based read uses this array, and
     * appendField replaces it with a longer copy.
     */
    private String[] m_arrFlatFileFields;
    /**
     * Set only by load and used only by doLookups, so a record built through load2 alone cannot
     * run lookups.
     */
    private ReltioConnect m_connRel;
    private String m_dataSourceName;
    private String m_dataSourceValue;
    private String m_country;
    /**
     * Static, so one switch covers every record; while false, dataType 2 values pass through
     * unchanged.
     */
    private static boolean m_enableLookups = false;

    public String[] get_arrFlatFileFields()
    {
        return m_arrFlatFileFields;
    }

    public String get_country() {
        return m_country;
    }

    public String get_dataSourceName() {
        return m_dataSourceName;
    }

    public String get_dataSourceValue() {
        return m_dataSourceValue;
    }

    public static void set_enableLookups(boolean enable)
    {
        m_enableLookups = enable;
    }

    /**
     * Returns the live array, the same one get_arrFlatFileFields returns.
     */
    public String[] getStringArray() {
        return m_arrFlatFileFields;
    }

    /**
     * Picks the data source name in this order: a non-blank override, then the field at
     * flatFileDataSourceNameIndex, then the fixed flatFileDataSourceName. The data source value
     * comes from flatFileDataSourceValue, else from the field at flatFileDataSourceValueIndex,
     * else stays "" after an error is recorded. The override must be non-null because it is
     * trimmed, and an index past the field count throws ArrayIndexOutOfBoundsException.
     */
    public static FlatFileRecord load(String record, String delimeter, String textQualifer, JSONObject entityDef, String dataSourceNameOverride, String countryOverride, ReltioConnect connRel, StringBuilder sbError ) throws JSONException {

        //Do the data source name and country
        FlatFileRecord rec = load2(record, entityDef, delimeter, textQualifer, countryOverride, sbError);

        String dataSourceName = dataSourceNameOverride;
        if (dataSourceNameOverride.trim().length()==0){
            if (entityDef.has("flatFileDataSourceNameIndex")) {
                int index = entityDef.getInt("flatFileDataSourceNameIndex");
                dataSourceName = rec.m_arrFlatFileFields[index];
            }
            // An empty indexed column also falls back to the fixed name, so a blank source column
            // still yields a name when flatFileDataSourceName is configured.
            if (dataSourceName == null || dataSourceName.isEmpty()) {
                if (entityDef.has("flatFileDataSourceName")) {
                    dataSourceName = entityDef.getString("flatFileDataSourceName");
                } else {
                    String errMsg = "ERROR: flatFileDataSourceName or flatFileDataSourceNameIndex is missing from the config file.";
                    Logger.error(errMsg);
                    sbError.append(errMsg);
                }
            }
        }
        rec.m_dataSourceName = dataSourceName;

        String dataSourceValue = "";
        if (entityDef.has("flatFileDataSourceValue")) {
            dataSourceValue = entityDef.getString("flatFileDataSourceValue");
            rec.m_dataSourceValue = dataSourceValue;
        } else {
            if (!entityDef.has("flatFileDataSourceValueIndex")) {
                String errMsg =  "ERROR: flatFileDataSourceValueIndex is missing from the config file.";
                Logger.error(errMsg);
                sbError.append(errMsg);
            } else {
                int index = entityDef.getInt("flatFileDataSourceValueIndex");
                dataSourceValue = rec.m_arrFlatFileFields[index];
            }
            rec.m_dataSourceValue = dataSourceValue;
        }
        rec.m_connRel = connRel;
        return rec;
    }

    public static FlatFileRecord load2(String record, JSONObject entityDef, String delimeter, String textQualifer, String countryOverride, StringBuilder sbError) throws JSONException {
        FlatFileRecord rec = new FlatFileRecord();
        // The delimiter is a regular expression, and the limit of -1 keeps trailing empty fields:
        // "a|b||" split on "\\|" gives four fields, not two, so later indexes stay aligned.
        rec.m_arrFlatFileFields = record.split(delimeter,-1);
        if (textQualifer.length()>0)
        {
            for (int i=0; i < rec.m_arrFlatFileFields.length; i++)
            {
                String field = rec.m_arrFlatFileFields[i];
                field = removeDelimetersFromField(field, textQualifer);
                rec.m_arrFlatFileFields[i] = field;
            }
        }
        //Do the working country.
        String countryTemp = countryOverride;
        // Country order is the non-blank override, then the field at flatFileCountryIndex, then
        // flatFileCountryId; if none applies, the blank override is kept and an error is recorded.
        if (countryOverride.trim().length()==0) {
            if (entityDef.has("flatFileCountryIndex")) {
                int index = entityDef.getInt("flatFileCountryIndex");
                countryTemp = rec.m_arrFlatFileFields[index];
            } else if (entityDef.has("flatFileCountryId")) {
                countryTemp = entityDef.getString("flatFileCountryId");
            } else {
                String errMsg = "ERROR: flatFileCountryIndex or flatFileCountryId is needed in the config file when an override country is not provided.";
                Logger.error(errMsg);
                sbError.append(errMsg);
            }
        }
        rec.m_country = countryTemp;
        return rec;
    }

    /**
     * Grows the array by one, so the new value is readable at the old length as an index; each
     * call copies the whole array.
     */
    public void appendField(String strNewItem)
    {
        int N = m_arrFlatFileFields.length;
        m_arrFlatFileFields = Arrays.copyOf(m_arrFlatFileFields, N+1);
        m_arrFlatFileFields[N] = strNewItem;
    }

    /**
     * Trims the field, then removes one character from each end only when the trimmed text is
     * longer than one character and starts and ends with the qualifier. For example, ` "abc" `
     * becomes abc. A lone `"` is returned unchanged. A field without qualifiers comes back
     * untrimmed.
     */
    public static String removeDelimetersFromField(String field, String textQualifer)
    {
        String tempField = field.trim();
        if (tempField.length() > 1 && tempField.startsWith(textQualifer)
                && tempField.endsWith(textQualifer)){
            tempField = tempField.substring(0, tempField.length()-1);
            tempField = tempField.substring(1);
            field = tempField;
        }
        return field;
    }

    /**
     * Private, so records are created only through load or load2.
     */
    private FlatFileRecord(){ }
    public String getValueRaw(int index) {
        return m_arrFlatFileFields[index];
    }

    public String getValueCleansed(JSONObject attrib, StringBuilder sbError) throws JSONException {
        return getValueCleansed(attrib, sbError, false);
    }

    /**
     * Stored in result maps in place of a blank value when outputNullValues is set, so a blank
     * field differs from an omitted one.
     */
    public static final String NULL_VALUE = "*** NULL_VALUE ***";

    /**
     * Sources are checked in this order: keyValue, value, newflatFileIndex, flatFileIndex. When
     * outputFlatFileValuesOnly is true, the two constant keys yield "". If none of the keys is
     * present, the result is "". Only non-blank values go through doDataTypeSubstituations, so
     * empty strings never reach date parsing or lookups.
     */
    public String getValueCleansed(JSONObject attrib, StringBuilder sbError, boolean outputFlatFileValuesOnly) throws JSONException {
        String flatFileValue = "";
        if (attrib.has("keyValue")) {
            if (!outputFlatFileValuesOnly) {
                flatFileValue = attrib.getString("keyValue");
            }
        } else if (attrib.has("value")) {
            if (!outputFlatFileValuesOnly) {
                flatFileValue = attrib.getString("value");
            }
        } else if (attrib.has("newflatFileIndex")) {
            Integer newflatFileIndex = attrib.getInt("newflatFileIndex");
            flatFileValue = m_arrFlatFileFields[newflatFileIndex];

            //Check if 'flatFileValue' is empty, if so, use attrib.getInt("flatFileIndex") value instead
            if (flatFileValue.isEmpty() || flatFileValue == null) {
                // The fallback needs a flatFileIndex key as well, or getInt throws JSONException.
                Integer flatFileIndex = attrib.getInt("flatFileIndex");
                flatFileValue = m_arrFlatFileFields[flatFileIndex];
            }
        } else if (attrib.has("flatFileIndex")) {
            Integer flatFileIndex = attrib.getInt("flatFileIndex");
            flatFileValue = m_arrFlatFileFields[flatFileIndex];
        }

        if (flatFileValue.trim().length() > 0) {
            flatFileValue = doDataTypeSubstituations(attrib, flatFileValue, sbError);
        }
        return flatFileValue;
    }

    /**
     * Like getValueCleansed, but "offset" reads from the given sub-record and yields "" when it is
     * past the end; for example, offset 3 on a two-element row gives "". flatFileIndex still reads
     * the whole record, and constants are never suppressed.
     */
    public String getValueCleansed2(JSONObject attrib, String[] record, StringBuilder sbError) throws JSONException {
        String flatFileValue = "";
        if (attrib.has("keyValue")) {
            flatFileValue = attrib.getString("keyValue");
        }
        else if (attrib.has("value")) {
            flatFileValue = attrib.getString("value");
        }
        else if (attrib.has("offset"))
        {
            Integer offset = attrib.getInt("offset");
            flatFileValue = "";
            if (offset < record.length)
            flatFileValue = record[offset];
        }
        else if (attrib.has("flatFileIndex")) {
            Integer flatFileIndex = attrib.getInt("flatFileIndex");
            flatFileValue = m_arrFlatFileFields[flatFileIndex];
        }

        if (flatFileValue.trim().length()>0) {
            flatFileValue = doDataTypeSubstituations(attrib, flatFileValue, sbError);
        }
        return flatFileValue;
    }

    public Map<String,String> getFlatFileValues(JSONObject fieldDef, boolean outputNullValues, StringBuilder sbError) throws JSONException {
        return getFlatFileValues(fieldDef, outputNullValues, sbError, false);
    }
    /**
     * Each call fills a fresh map, so results from separate calls never mix.
     */
    public Map<String,String> getFlatFileValues(JSONObject fieldDef, boolean outputNullValues, StringBuilder sbError, boolean ouputFlatFileValuesOnly) throws JSONException {

        Map<String,String> values = new HashMap<>();
        getFlatFileValuesInner(fieldDef, values, outputNullValues, sbError, ouputFlatFileValuesOnly);
        return values;
    }

    /**
     * An attribute with its own "attributes" is a group and is recursed into. A group is skipped
     * entirely when any field listed in requiredFlatFileIndexes is blank after trimming. Leaves
     * are keyed by getNameKey. Because one map is shared across the recursion, a later leaf with
     * the same key overwrites an earlier one.
     */
    private void getFlatFileValuesInner(JSONObject fieldDef, Map<String,String> values, boolean outputNullValues, StringBuilder sbError, boolean ouputFlatFileValuesOnly) throws JSONException {

        JSONArray Attributes = fieldDef.getJSONArray("attributes");

        for (int i = 0; i < Attributes.length(); i++) {
            JSONObject attrib = Attributes.getJSONObject(i);
            if (attrib.has("attributes")) {

                if (attrib.has("requiredFlatFileIndexes")) {
                    boolean bSkip = false;
                    JSONArray arrReqIndexes = attrib.getJSONArray("requiredFlatFileIndexes");
                    for (int j = 0; j < arrReqIndexes.length(); j++) {
                        int indx = arrReqIndexes.getInt(j);
                        // getValueRaw throws ArrayIndexOutOfBoundsException when a required index
                        // is past the record's fields.
                        String val = getValueRaw(indx).trim();
                        if (val.length() == 0) {
                            bSkip = true;
                        }
                    }

                    if (!bSkip) {
                        getFlatFileValuesInner(attrib, values, outputNullValues, sbError, ouputFlatFileValuesOnly);
                    }
                } else {
                    getFlatFileValuesInner(attrib, values, outputNullValues, sbError, ouputFlatFileValuesOnly);
                }
            }
            else {
                String flatFileValue = getValueCleansed(attrib, sbError, ouputFlatFileValuesOnly);

                //Don't include null values in the values to compare
                if (flatFileValue.trim().length() != 0 || outputNullValues) {
                    // A blank value reaches this branch only when outputNullValues is true, and it
                    // is stored as NULL_VALUE instead of "".
                    String nameKey = getNameKey(attrib);
                    if (flatFileValue.trim().length()==0) {
                        values.put(nameKey, NULL_VALUE);
                    }
                    else {
                        values.put(nameKey, flatFileValue);
                    }
                }
            }
        }
    }

    /**
     * dataType is required; getInt throws if it is missing. Case 1 formats dates as text, case 2
     * runs lookups when enabled, case 3 maps booleans and case 4 gives epoch milliseconds. Other
     * types pass through unchanged.
     */
    protected String doDataTypeSubstituations(JSONObject attribDef, String flatFileValue, StringBuilder sbError) throws JSONException {
        int dataType = attribDef.getInt("dataType");
        String newValue = flatFileValue;
        // The marker written by Preprocessor returns untouched, so no date parse or lookup runs on
        // it.
        if ("+++SETNULL+++".equals(newValue)) { return newValue; }

        switch (dataType) {
            case 1:
                newValue = convertDatesToReltioFormat(attribDef, flatFileValue, sbError);
                break;
            case 2:
                newValue = (m_enableLookups==false) ? newValue :  doLookups(attribDef, flatFileValue, sbError);
                break;
            case 3:
                // Matching ignores case and surrounding spaces, and any match gives "true",
                // otherwise "false". With trueValues ["Y","yes"], " y " becomes "true" and "N"
                // becomes "false".
                if (attribDef.has("trueValues"))
                {
                    newValue = "false";
                    JSONArray arrTrueValues = attribDef.getJSONArray("trueValues");
                    for (int i=0; i< arrTrueValues.length(); i++) {
                        String trueValue = arrTrueValues.getString(i);
                        String flatFileValueUpper = flatFileValue.toUpperCase().trim();
                        if (flatFileValueUpper.equals(trueValue.toUpperCase().trim()))
                            newValue = "true";
                    }
                }
                else {
                    newValue = flatFileValue;
                }
                break;
            case 4:
                newValue = convertDatesToTimestamp(attribDef, flatFileValue, sbError);
                break;
            default:
                break;
        }


        return newValue;
    }

    /**
     * SYSDATE becomes the current time in epoch milliseconds, not a formatted date. With
     * dateFormat, the value is parsed and reformatted as yyyy-MM-dd'T'HH:mm:ss.SSS in the JVM
     * default time zone, with a literal "Z" appended. Without dateFormat, the value is returned as
     * is. A parse failure is logged, appended when sbError is non-null, and gives "".
     */
    protected String convertDatesToReltioFormat(JSONObject attribDef, String flatFileValue, StringBuilder sbError) throws JSONException {

        String newValue = flatFileValue;
        try {
            if ("SYSDATE".equalsIgnoreCase(flatFileValue.trim())) {
                Date date = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                long time= c.getTimeInMillis();
                newValue = Long.toString(time);

            } else if (attribDef.has("dateFormat")) {
                String formatInputFile = attribDef.getString("dateFormat");
                SimpleDateFormat formatterFlatFile = new SimpleDateFormat(formatInputFile);

                // Without strict mode, SimpleDateFormat parses leniently, so an out-of-range month
                // rolls into the next year instead of failing.
                if (ConfigFile.enableStrictDateConversions) {
                    formatterFlatFile.setLenient(false);
                }

                Date date = formatterFlatFile.parse(flatFileValue);

                SimpleDateFormat outFormatter  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                newValue = outFormatter.format(date) + "Z";
            }
        }
        catch (ParseException ex)
        {
            String name = attribDef.getString("name");
            String errorMsg = "\tFailed to convert date field: " + " " + name + ", value: " + newValue + " | ";
            if (sbError != null) {
                sbError.append(errorMsg);
            }
            Logger.error(errorMsg);
            newValue = "";
        }

        return newValue;
    }

    /**
     * Same inputs as convertDatesToReltioFormat, but a parsed date becomes epoch milliseconds.
     * setLenient is never called here, so parsing stays lenient whatever the strict setting is.
     */
    protected String convertDatesToTimestamp(JSONObject attribDef, String flatFileValue, StringBuilder sbError) throws JSONException {

        String newValue = flatFileValue;
        try {
            if ("SYSDATE".equalsIgnoreCase(flatFileValue.trim())) {
                Date date = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                long time= c.getTimeInMillis();
                newValue = Long.toString(time);

            } else if (attribDef.has("dateFormat")) {
                String formatInputFile = attribDef.getString("dateFormat");
                SimpleDateFormat formatterFlatFile = new SimpleDateFormat(formatInputFile);

                Date date = formatterFlatFile.parse(flatFileValue);

                Calendar c = Calendar.getInstance();
                c.setTime(date);
                long time= c.getTimeInMillis();
                newValue = Long.toString(time);
            }
        }
        catch (ParseException ex)
        {
            String name = attribDef.getString("name");
            String errorMsg = "\tFailed to convert date field: " + " " + name + ", value: " + newValue + " | ";
            if (sbError != null) {
                sbError.append(errorMsg);
            }
            Logger.error(errorMsg);
            newValue = "";
        }

        return newValue;
    }


    /**
     * Translates the value with m_connRel, using lookupHeader and this record's data source name
     * and country. An empty result is logged and appended to sbError, and the original value is
     * kept. Any exception, such as a missing lookupHeader or a record without a connection, is
     * logged at SEVERE and gives "".
     */
    public String doLookups(JSONObject attribDef, String flatFileValue, StringBuilder sbError) throws JSONException {

        try {
            String newValue = flatFileValue;
            String lookupHeader = attribDef.getString("lookupHeader");
            String dataSourceName = get_dataSourceName();
            String country = get_country();

            String retVal = m_connRel.getReltioCodeFromExternalCode(lookupHeader, flatFileValue, dataSourceName, country, false);
            if (retVal.isEmpty()) {

                String lookupHeaderName = attribDef.has("lookupHeader") ? attribDef.getString("lookupHeader") : "Unknown Header";
                String name =  attribDef.has("name") ? attribDef.getString("name") : "Unknown name";
                int flatFileIndex = attribDef.has("flatFileIndex") ? attribDef.getInt("flatFileIndex") : -1;
                String errorMessage = "Name: " + name + ", Index: " + flatFileIndex + ", Value: " + flatFileValue + ", Country: " + m_country
                        + ", DataSource Name: " + dataSourceName + ", Not found in header: " + lookupHeaderName + " | ";
                System.out.println("LOOKUPERROR:  " + errorMessage);
                sbError.append(errorMessage);

                Logger.error("\tERROR:" + errorMessage );
                newValue = flatFileValue;
            } else {
                newValue = retVal;
            }
            return newValue;
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(FlatFileRecord.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }

    }

    /**
     * Concatenates name, flatFileIndex and value. For example, name "Phone" with index 7 gives
     * "Phone7", so attributes that share a name but read different columns get separate keys.
     */
    protected static String getNameKey(JSONObject entityAttrib ) throws JSONException {

        String fieldName = entityAttrib.getString("name");
        String flatFileIndex = entityAttrib.has("flatFileIndex") ? Integer.toString(entityAttrib.getInt("flatFileIndex")) : "";
        String val = entityAttrib.has("value") ? entityAttrib.getString("value") : "";
        String nameKey = fieldName + flatFileIndex + val;

        return nameKey;
    }

    /**
     * Splits the field at flatFileIndex into rows on levelOneDelimeter (default "^"), then each
     * row into values on levelTwoDelimeter (default ","). Pattern.quote makes both delimiters
     * literal. Each attribute is resolved with getValueCleansed2 against the row and keyed by its
     * plain name. For example, "a,b^c" gives rows "a,b" and "c". A JSONException is logged and
     * ends the walk, returning the rows collected so far.
     */
    public List<Map<String,String>> getNestedCollectionValues(JSONObject rootConfigDef, JSONObject entityDef, StringBuilder sbError)
    {
        List<Map<String, String>> nestedCollection = new ArrayList<>();

        try {
            String levelOneDelimeter = "^";
            if (entityDef.has("levelOneDelimeter"))
            {
                levelOneDelimeter = entityDef.getString("levelOneDelimeter");
            }

            String levelTwoDelimeter = ",";
            if (entityDef.has("levelTwoDelimeter"))
            {
                levelTwoDelimeter = entityDef.getString("levelTwoDelimeter");
            }

            String levelOneDelimeterSplit = Pattern.quote(levelOneDelimeter);
            String levelTwoDelimeterSplit = Pattern.quote(levelTwoDelimeter);


            int index = entityDef.getInt("flatFileIndex");
            String rawData = getValueRaw(index);

            String[] rows = rawData.split(levelOneDelimeterSplit);
            int numEntities = rows.length;
            for (int i = 0; i < numEntities; i++)
            {
                String rawRowData = rows[i];
                // This split has no limit, so trailing empty values are dropped: "a,," gives one
                // element, and later offsets read as "".
                String[] props = rawRowData.split(levelTwoDelimeterSplit);
                JSONArray attribs = entityDef.getJSONArray("attributes");
                Map<String, String> entity = new HashMap<>();
                for (int j = 0; j < attribs.length(); j++) {
                    JSONObject attrib = attribs.getJSONObject(j);
                    String name = attrib.getString("name");
                    String flatFileValue = this.getValueCleansed2(attrib, props, sbError);

                    // outputNullValues comes from the root configuration and defaults to false.
                    boolean outputNullValues = rootConfigDef.has("outputNullValues") ? rootConfigDef.getBoolean("outputNullValues") : false;
                    if (flatFileValue.trim().length()==0 && outputNullValues)
                    {
                        flatFileValue = NULL_VALUE;
                    }
                    entity.put(name, flatFileValue);
                }

                boolean requiredFieldsPopulated = true;

                if (entityDef.has("requiredFlatFileOffsets"))
                {
                    JSONArray arrReqIndexes = entityDef.getJSONArray("requiredFlatFileOffsets");
                    for (int j = 0; j < arrReqIndexes.length(); j++) {
                        int indx = arrReqIndexes.getInt(j);
                        // An offset past the row's end counts as blank, so the row is dropped
                        // instead of throwing.
                        String val = indx < props.length ? props[indx].trim() : "";
                        if (val.length() == 0) {
                            requiredFieldsPopulated = false;
                        }
                    }
                }

                if (requiredFieldsPopulated)
                {
                    nestedCollection.add(entity);
                }
            }
            return nestedCollection;
        } catch (JSONException ex) {
            java.util.logging.Logger.getLogger(JsonBuilder.class.getName()).log(Level.SEVERE, null, ex);
        }
        return nestedCollection;
    }

}
