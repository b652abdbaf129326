/*
 * Matches JSON string values against a list of patterns, case-insensitively. Each pattern is
 * either an exact string or contains '*' wildcards. The array overload tries each value through
 * the single-value overload and stops at the first success. Failure notes go both to the logger
 * and into the caller's StringBuilder.
 */
package brivibex.util;

import brivibex.config.Logger;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonCompare {
    
    /**
     * Returns true as soon as any element of jArrValue matches any pattern. An empty value array
     * returns false. Notes from elements that fail before the match still stay in sbError.
     */
    public static boolean isMatch(JSONArray jArrMatchValue, JSONArray jArrValue, String valNodePath, StringBuilder sbError)
    {
        boolean bMatchedValue = false;
        try
        {
            for (int j=0; j < jArrValue.length(); j++) {
                String strValue = jArrValue.getString(j);    
                // The inner call catches its own JSONException, so this catch only covers reading
                // jArrValue itself.
                if (isMatch(jArrMatchValue, strValue, valNodePath, sbError))
                {
                    bMatchedValue = true;
                    break;
                }
            }
        }
        catch(JSONException jExc)
        {
            // A read error ends the scan and returns false, since a match would already have
            // broken out of the loop.
            Logger.error("isMatch Exception: "+jExc.toString());
            
        }
        return bMatchedValue;
    }
    
    /**
     * Tries each pattern in order and returns true on the first hit. Every miss before that hit
     * appends a note to sbError, so a true result can still leave text in the builder.
     */
    public static boolean isMatch(JSONArray jArrMatchValue, String value, String valNodePath, StringBuilder sbError)
    {
        boolean bMatchedValue = false;
        try
        {
            for (int j = 0; j < jArrMatchValue.length(); j++) {
                String strMatchValue =  jArrMatchValue.getString(j);
                // A null pattern is not compared. It only adds a missing-data note when the value
                // is null or empty.
                if (strMatchValue != null) {
                    if (strMatchValue.contains("*")) {
                        // Both sides are upper-cased, so "a*" and "Abc" compare as "A*" and "ABC".
                        String queryStr = strMatchValue.toUpperCase();
                        
                        // Turn the '*' wildcard into a regex matching any run of word characters
                        // and match every other character literally
                        queryStr = Pattern.quote(queryStr).replace("*", "\\E\\w*\\Q");
                        // matches() needs the whole value to fit, e.g. "ab*" becomes "\QAB\E\w*\Q\E",
                        // which accepts "abc12" but not "ab-1".
                        if(value.toUpperCase().matches(queryStr))
                        {
                            bMatchedValue = true;
                            break;
                        }
                        else
                        {
                            // The message shows the built regex, not the pattern as given.
                            Logger.debug("\t\tNOT EQUAL:  "+value+" AND "+queryStr);
                            sbError.append("\t\tNOT EQUAL:  "+value+" AND "+queryStr);
                        }
                     } else {
                        // Patterns without '*' must equal the value exactly, ignoring case.
                        if(value.toUpperCase().equals(strMatchValue.toUpperCase()))
                        { 
                            bMatchedValue = true;
                            break;
                        }
                        else
                        {
                            Logger.debug("\t\tNode: '"+valNodePath+"' NOT EQUAL:  "+value+" AND "+strMatchValue);
                            sbError.append("     Node: '"+valNodePath+"' NOT EQUAL:  "+value+" AND "+strMatchValue+".  ");
                            
                        }
                    }
                }
                else if (null == value || 0 == value.length())
                {
                    Logger.debug("\t\tNode: '"+valNodePath+"' missing data");
                    sbError.append("  Node: '"+valNodePath+"' missing data.  ");
                }
            }   
        }
         catch(JSONException jExc)
        {
            Logger.error("isMatch Exception: "+jExc.toString());
            
        }
        return bMatchedValue;
    }
}
