/*
 * Checks that ValidateRegExp prints "valid" only when the whole string matches the regex, reports
 * a regex that does not compile, and prints its usage when given fewer than two arguments.
 */
package brivibex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidateRegExpTest {

	@Test
	public void aStringWhollyMatchingThePatternIsValid() throws Exception {
		assertEquals("Regular Expression is valid.", StdOut.of(() -> ValidateRegExp.main(new String[] { "ORD-[0-9]{4}", "ORD-0042" })).trim());
	}

	@Test
	public void aStringMatchingOnlyInPartIsNotValid() throws Exception {
		// The string starts with a match, but the trailing "|x" is left over, so a whole-string
		// match fails; the pipe here is part of the string, not of the regex.
		assertEquals("Regular Expression is not valid.", StdOut.of(() -> ValidateRegExp.main(new String[] { "ORD-[0-9]{4}", "ORD-0042|x" })).trim());
	}

	@Test
	public void anInvalidRegexIsReported() throws Exception {
		// The unclosed character class fails to compile, and the program prints an error instead
		// of a result.
		assertEquals("ERROR: Invalid regular expression provided!", StdOut.of(() -> ValidateRegExp.main(new String[] { "ORD-[0-9", "ORD-0042" })).trim());
	}

	@Test
	public void missingArgumentPrintsTheUsage() throws Exception {
		String out = StdOut.of(() -> ValidateRegExp.main(new String[] { "ORD-[0-9]{4}" }));
		assertTrue(out, out.contains("USAGE: ValidateRegExp <REGULAR_EXP> <STRING_TO_VALIDATE>"));
	}
}
