/*
 * Checks that TestCompareFile reads the first line of a pattern file as a regex and prints "Match
 * found" only when some target line matches it as a whole. With fewer than two arguments it prints
 * its usage.
 */
package brivibex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestCompareFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void shippedPatternMatchesALineOfTheShippedTarget() throws Exception {
		String out = StdOut.of(() -> TestCompareFile.main(new String[] { "programs/TestCompareFile/pattern.txt", "programs/TestCompareFile/target.txt" }));
		assertEquals("Match found", out.trim());
	}

	@Test
	public void aPatternMatchingOnlyPartOfALineIsNoMatch() throws Exception {
		File pattern = tmp.newFile();
		// The second pattern line ".*" would match any line, so "No Match found" shows that only
		// the first line is used. ORD-0042|Aspirin fails because the first pattern covers only
		// part of that line.
		Files.write(pattern.toPath(), "ORD-[0-9]{4}\nignored second line .*\n".getBytes());
		File target = tmp.newFile();
		Files.write(target.toPath(), "ORD-0042|Aspirin\nTRL|1\n".getBytes());
		String out = StdOut.of(() -> TestCompareFile.main(new String[] { pattern.getPath(), target.getPath() }));
		assertEquals("No Match found", out.trim());
	}

	@Test
	public void missingArgumentPrintsTheUsage() throws Exception {
		// A single argument is too few and produces the usage text.
		String out = StdOut.of(() -> TestCompareFile.main(new String[] { "programs/TestCompareFile/pattern.txt" }));
		assertTrue(out, out.contains("USAGE: TestCompareFile <SOURCE_FILE> <TARGET_FILE>"));
	}
}
