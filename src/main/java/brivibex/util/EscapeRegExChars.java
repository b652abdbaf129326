/*
 * Prints FileCompareUtil.getValidRegExFile's result for the single file name given, or else usage
 * text.
 */
package brivibex.util;

public class EscapeRegExChars 
{

	public static void main(String[] args) {

		if (args.length == 1)
		{
			String sourceRecFile = args[0];
			System.out.println(FileCompareUtil.getValidRegExFile(sourceRecFile));
		}
		else 
		{
			System.out.println("ERROR: Incorrect parameters!");
			System.out.println("USAGE: EscapseRegExChars <PARAM- FILENAME>");
		}
	}
}
