package brivibex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * File Comparison Utility class
 *
 */
public class FileCompareUtil{

	//Set debugMode to true for debug traces
	private static boolean debugMode=false;
	
	/**
	 * This Method checks whether any line in Target file matches the pattern in the first line of source file
	 * @param String source file path 
	 * @param String target file path 
	 * @return boolean true if at least one line of target file matches the source pattern and false if none.
	 */
	public static boolean isMatchFound(String sourceFile, String targetFile) {
		boolean retStatus=false;
		String matchPatternString = readMatchPatternFile(sourceFile);
		if(debugMode){System.out.println("DEBUG: Source: "+matchPatternString);}
		BufferedReader br = null;
		String line=null;
		try{
			br = new BufferedReader(new FileReader(new File(targetFile)));
			while ((line = br.readLine()) != null) {	
				// Pattern.matches requires the whole line to match, not a substring. The loop
				// keeps reading after a hit, so the result is true if any line matched.
				if(matchPatternString!=null && Pattern.matches(matchPatternString,line)){
					retStatus=true;
				}
			}
		}catch(IOException io){
			// The error is only printed; a missing or unreadable target file returns whatever was
			// matched so far, usually false.
			io.printStackTrace();
		}finally{
			if(br!=null){
				try{
					br.close();
				}catch(IOException ce){
					ce.printStackTrace();
				}
			}
		}
		return retStatus;
	}

	/**
	 * This Method escape special chars   
	 * @param String source string  
	 * @return String with special char escaped  
	 */
	
	public static String escapeSpecialRegexChars(String str) {
	    final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");
	    // Each metacharacter is prefixed with one backslash ($0 is the matched character), so
	    // "a.b" becomes "a\.b" and matches only the literal text.
	    return SPECIAL_REGEX_CHARS.matcher(str).replaceAll("\\\\$0");
	}
	

	/**
	 * This Method reads the regular exp string from the first line of the pattern file   
	 * @param String File name that includes the regular exp pattern string 
	 * @return String of regular pattern, or null if the file is empty
	 */
	
	public static String readMatchPatternFile(String fileName) {
		String patterString=null;
		BufferedReader br = null;
		try{
			String line=null;
			br = new BufferedReader(new FileReader(new File(fileName)));
			// Only the first line is kept; later lines are read and ignored. An empty file gives
			// null, and so does an IOException before the first line.
			while ((line = br.readLine()) != null) {	
				if(patterString==null){
					patterString=line;
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(br!=null){
				try{
					br.close();
				}catch(IOException ce){
					ce.printStackTrace();
				}
			}
		}
		return patterString;
	}
	
	/**
	 * This Method checks whether given string matches the regular exp 
	 * @param String given string  
	 * @param String regular exp to validate 
	 * @return boolean true if the given string matches the regular exp  
	 */
	public static boolean validRegExForString(String givenString,String regularExp) throws PatternSyntaxException {
		boolean retStatus=false;
		// The whole string must match. A malformed expression throws PatternSyntaxException to the
		// caller.
		if(Pattern.matches(regularExp,givenString)){
			retStatus=true;
		}else{
			retStatus=false;
		}
		return retStatus;
	}
	
	/**
	 * This Method reads the pattern file and escapes the special regex chars of its first line   
	 * @param String File name that includes the pattern string 
	 * @return String of pattern with special char escaped
	 */
	public static String getValidRegExFile(String fileName) {
		// Passing this result to Pattern.matches tests for a line exactly equal to the first line
		// of the file.
		return escapeSpecialRegexChars(readMatchPatternFile(fileName));
	}
}
