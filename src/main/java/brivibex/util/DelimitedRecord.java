/*
 * Formats and splits delimited text: formatField wraps a field in a text qualifier and escapes the
 * qualifiers inside it, while readInformaticRow and GetFields split rows on a pipe or on a given
 * delimiter, honouring escapes or quotes.
 */
package brivibex.util;

import java.util.ArrayList;
import java.util.List;

public class DelimitedRecord
{

	public static String formatField (String fieldText)
	{
		return formatField(fieldText,"\"","\\");
	}
	
	/**
	 * A null field stays null; a"b becomes "a\"b", wrapped in quotes, with the defaults.
	 */
	public static String formatField (String fieldText, String TextQualifier, String EscapeChar)
	{
		String retVal = fieldText;
		
		if (retVal != null)
		{
			retVal = retVal.replace(TextQualifier, EscapeChar+TextQualifier);

			retVal = TextQualifier+retVal+TextQualifier;
		}
		
		return (retVal);
	}
	
	private static String REPLKEY = "$#*B";
	public static ArrayList<String> readInformaticRow (String rowText)
	{
		ArrayList<String> fields = new ArrayList<String>();
		// Backslash-pipe pairs are hidden behind REPLKEY while splitting, so a\|b|c yields "a\|b"
		// and "c".
		String tempRow = rowText.replace("\\|", REPLKEY);
		String[] tempFields = tempRow.split("\\|");
		
		for (String tempField : tempFields)
		{
			tempField = tempField.replace(REPLKEY, "\\|");
			fields.add(tempField);
		}
		
		return (fields);
	}
	
	public static List<String> GetFields(String input, char delimiter, char textQualifier) 
	{ 
	    List<String> elements = new ArrayList<>(); 
	    StringBuilder elementBuilder = new StringBuilder(); 
	    boolean isQuoted = false; 
	    char lastChar = '\0'; 
		boolean bTrimTextQualifier = false;
	  
	    for (char c : input.toCharArray()) { 
	        // A qualifier after a backslash does not toggle quoting. A field that toggled quoting
	        // loses its first and last characters, so "a,b",c yields a,b and c.
	        if (c == textQualifier && lastChar != '\\') { 
	            isQuoted = !isQuoted;
				bTrimTextQualifier = true;
	        } 
	        if (c == delimiter && !isQuoted) { 
				if (bTrimTextQualifier)
					elements.add(elementBuilder.toString().substring(1, elementBuilder.toString().length()-1));                 
				else elements.add(elementBuilder.toString()); 
                elementBuilder = new StringBuilder(); 
	            lastChar = '\0'; 
				bTrimTextQualifier = false;
	        } else { 
	            elementBuilder.append(c); 
	            lastChar = c; 
	        } 
	    } 
		if (bTrimTextQualifier)
			elements.add(elementBuilder.toString().substring(1, elementBuilder.toString().length()-1)); 
		else elements.add(elementBuilder.toString()); 
		
	    return elements; 
	}
}
