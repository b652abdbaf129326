/*
 * Command-line entry that checks a string against a regular expression through
 * FileCompareUtil.validRegExForString. It prints whether the expression is valid, and a malformed
 * expression gets its own error message.
 */
package brivibex.util;

import java.util.regex.PatternSyntaxException;

public class ValidateRegExp {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args){
        if (args.length == 2) {
            String regExpStr = args[0];
            String strToValidate = args[1];
            try {
                // The arguments are read as regex first on the command line, but passed string
                // first here.
                if(FileCompareUtil.validRegExForString(strToValidate, regExpStr))
                    System.out.println("Regular Expression is valid.");
                else
                    System.out.println("Regular Expression is not valid.");  
            } catch(PatternSyntaxException e){
                System.out.println("ERROR: Invalid regular expression provided!");
            }
        } else {
            System.out.println("ERROR: Incorrect parameters!");
            System.out.println("USAGE: ValidateRegExp <REGULAR_EXP> <STRING_TO_VALIDATE>");
        }
        
    }
    
}
