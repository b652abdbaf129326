/*
 * Command-line entry that passes two file paths to FileCompareUtil.isMatchFound and prints whether
 * a match was found.
 */
package brivibex.util;

public class TestCompareFile {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args){
        // Any count other than exactly two arguments prints usage instead of comparing.
        if (args.length == 2) {
            String sourceFile = args[0];
            String targetFile = args[1];
            if(FileCompareUtil.isMatchFound(sourceFile, targetFile))
                System.out.println("Match found");
            else
                System.out.println("No Match found");        
        } else {
            System.out.println("ERROR: Incorrect parameters!");
            System.out.println("USAGE: TestCompareFile <SOURCE_FILE> <TARGET_FILE>");
        }  
    }
    
}
