/*
 * Rewrites a delimited record before it is parsed, replacing each field whose attribute has
 * preprocess_concat with a template filled from other fields. ReplaceStringConcatsInRecord splits
 * and unqualifies the record, then walks every entity definition recursively. Each rewrite is
 * written into the shared field array in place. Finally every field is wrapped in the qualifier
 * again and the record is rejoined. Because rewrites land in the same array, a later template sees
 * fields that earlier attributes already rewrote.
 */
package brivibex.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preprocessor {


    public static String ReplaceStringConcatsInRecord(String ffRecord, String delimeter, String textQualifer, JSONObject configRoot, StringBuilder sbError) throws JSONException
    {
        JSONArray entityFieldDefs = configRoot.getJSONArray("entityFieldDefs");

        String[] fieldsArr = ffRecord.split(delimeter,-1);
        if (textQualifer.length()>0)
        {
            for (int i=0; i < fieldsArr.length; i++)
            {
                String field = fieldsArr[i];
                field = FlatFileRecord.removeDelimetersFromField(field, textQualifer);
                fieldsArr[i] = field;
            }
        }

        for (int j = 0; j < entityFieldDefs.length(); j++) {
            JSONObject entityFieldDef = entityFieldDefs.getJSONObject(j);
            walkConfigNodes(entityFieldDef, fieldsArr, sbError );
        }


        if (textQualifer.length()>0)
        {
            for (int i=0; i < fieldsArr.length; i++)
            {
                String field = fieldsArr[i];
                //add the text qualifiers again.
                fieldsArr[i] = textQualifer + field + textQualifer;
            }
        }

        // Fields are rejoined with a literal "|" whatever delimiter split them, and when a
        // qualifier is used, every field, empty ones included, is wrapped in it.
        String newFFRecord = String.join("|", fieldsArr);

        return newFFRecord;
    }

    private static void walkConfigNodes(JSONObject entityFieldDef, String[] fieldsArr, StringBuilder sbError) throws JSONException
    {
        JSONArray arrAttribs = entityFieldDef.getJSONArray("attributes");

        //Get the field value for this attribute item.
        for (int i=0; i< arrAttribs.length(); i++) {
            JSONObject entityAttrib = arrAttribs.getJSONObject(i);

            // An attribute with enable set to false is skipped together with all of its children.
            if (entityAttrib.has("enable")) {
                boolean enable = entityAttrib.getBoolean("enable");
                if (enable == false) {
                    continue;
                }
            }

            String fieldName = entityAttrib.getString("name");
            if (entityAttrib.has("attributes"))
            {
                //This is a parent node, so walk the child nodes.
                walkConfigNodes(entityAttrib, fieldsArr, sbError);
            }
            else
            {
                //this is a leaf, The actual field node.
                replaceConcatInField(entityAttrib, fieldName, sbError, fieldsArr);
            }
        }

    }

    public static void replaceConcatInField(JSONObject entityAttrib, String fieldName, StringBuilder sbError, String[] fieldsArr) throws JSONException {

        if (entityAttrib.has("preprocess_concat")) {


            String preprocess_concat = entityAttrib.getString("preprocess_concat");
            preprocess_concat = applyFormatting(preprocess_concat, fieldsArr);

            // flatFileIndex is required whenever preprocess_concat is present; getInt throws
            // without it.
            int flatFileIndex = entityAttrib.getInt("flatFileIndex");
            fieldsArr[flatFileIndex] = preprocess_concat;
        }
    }

    /**
     * Replaces each [n] token with fieldsArr[n]. For example, "[2]-[5]" with "A" at 2 and "B" at 5
     * gives "A-B". If any referenced field is empty, the whole result becomes "", so no partial
     * concatenation is produced. If a substituted value brings in +++SETNULL+++, the result
     * becomes that marker alone. An index past the array throws ArrayIndexOutOfBoundsException.
     */
    public static String applyFormatting(String preprocess_concat, String[] fieldsArr) throws NumberFormatException
    {
        //first, change the field.
        Pattern p = Pattern.compile("\\[\\d+\\]");
        Matcher m = p.matcher(preprocess_concat);
        while (m.find()) {
            String matchStirng = m.group();
            String number = matchStirng.replace("[","").replace("]","");
            int index = Integer.parseInt(number);
            String val = fieldsArr[index];
            if (val.length() == 0) {
                preprocess_concat = "";
                break;
            }
            // String.replace swaps every copy of the same token at once, so a repeated [n] is
            // filled in one pass.
            preprocess_concat = preprocess_concat.replace(matchStirng, val);
            if (findOccurances(preprocess_concat, "+++SETNULL+++") > 0) {

                //Replace the entire field to set the value to null.
                preprocess_concat = "+++SETNULL+++";

            }
        }
        return preprocess_concat;
    }

    /**
     * Advances one character past each hit, so overlapping matches are counted, and each position
     * found is printed.
     */
    public static Integer findOccurances(String source, String strFind){
        int fromIndex = 0;
        int count = 0;
        while((fromIndex = source.indexOf(strFind , fromIndex)) != -1 ){
            System.out.println("Found at index: " + fromIndex);
            fromIndex++;
            count++;
        }
        return count;
    }
}
