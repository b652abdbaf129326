/*
 * Checks that EscapeRegExChars prints the first line of a file with its regex metacharacters
 * escaped, so the output, used as a pattern, matches that exact line. Without an argument it
 * prints an error and a usage line.
 */
package brivibex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

public class EscapeRegExCharsTest {

	@Test
	public void escapesTheFirstLineSoItMatchesOnlyItself() throws Exception {
		String out = StdOut.of(() -> EscapeRegExChars.main(new String[] { "programs/EscapeRegExChars/line.txt" })).trim();
		assertEquals("ORD-0042\\|Aspirin \\(100mg\\) x1\\.5", out);
		assertTrue(Pattern.matches(out, "ORD-0042|Aspirin (100mg) x1.5"));
		// "x105" differs from the line only where it had '.', which an unescaped dot would still
		// match, so this proves the dot is escaped.
		assertTrue(!Pattern.matches(out, "ORD-0042|Aspirin (100mg) x105"));
	}

	@Test
	public void missingArgumentPrintsTheUsage() throws Exception {
		String out = StdOut.of(() -> EscapeRegExChars.main(new String[0]));
		assertTrue(out, out.contains("ERROR: Incorrect parameters!") && out.contains("USAGE: EscapseRegExChars <PARAM- FILENAME>"));
	}
}
