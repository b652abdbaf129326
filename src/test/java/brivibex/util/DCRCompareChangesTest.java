/*
 * Runs DCRCompareChanges once per class against a config built by ProgramRun and captures
 * everything it prints. The tests then check the captured text and the static badRecords list.
 * Because badRecords is static, it is replaced with a fresh list before the run so that its
 * contents come from this run only.
 */
package brivibex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DCRCompareChangesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static String out;

	@BeforeClass
	public static void compareTheShippedRequestLog() throws Exception {
		ProgramRun run = new ProgramRun("DCRCompareChanges", tmp.getRoot());
		DCRCompareChanges.badRecords = new LinkedList();
		out = StdOut.of(() -> DCRCompareChanges.main(new String[] { run.strConfig }));
	}

	@Test
	public void reportsTheSourceValueTheNewRecordDcrDoesNotHold() throws Exception {
		// Only the LastName difference is reported; Gender, Country and City values that differ
		// only in form must not appear.
		assertTrue(out, out.contains(" Mismatch Attributes :-LastName:Kowalski,\n"));
		// lookups compare by their raw code, nested values by value
		assertFalse(out, out.contains("Gender:F") || out.contains("Country:PL") || out.contains("City:Krakow"));
	}

	@Test
	public void aDcrThatIsNotFoundDoesNotStopTheNextRecord() throws Exception {
		// The DCR that is not found is printed before the later record's mismatch and is the first
		// entry in badRecords, so processing went on past it.
		assertTrue(out, out.indexOf("0DcrNone") < out.indexOf("LastName:Kowalski"));
		assertTrue(out, DCRCompareChanges.badRecords.get(0).toString().contains("DCR-NEW-2|VI|0DcrNone"));
	}

	@Test
	public void aLaterRecordDoesNotRepeatAnEarlierRecordsMismatches() throws Exception {
		assertTrue(out, out.indexOf("Source2ReltioCheck-->Mismatch Attributes :-LastName:Kowalski") == out.lastIndexOf("Source2ReltioCheck-->Mismatch Attributes :-LastName:Kowalski"));
		// Each record prints its own mismatch map; the empty map printed for a later record shows
		// that the map is cleared between records.
		assertTrue(out, out.contains("{LastName:Kowalski=}\n") && out.contains("\n{}\n"));
	}

	@Test
	public void aRecordWhoseJsonDoesNotParseIsABadRecord() throws Exception {
		// Exactly two bad records: the missing DCR and a record whose JSON fails to parse.
		assertTrue(out, DCRCompareChanges.badRecords.size() == 2
				&& DCRCompareChanges.badRecords.get(1).toString().startsWith("Exception: org.json.JSONException"));
	}

	@Test
	public void missingArgumentIsReported() throws Exception {
		String strOut = StdOut.of(() -> DCRCompareChanges.main(new String[0]));
		// With no argument, the program prints its message (spelled as shown) followed by the
		// FileNotFoundException from opening the config.
		assertTrue(strOut, strOut.startsWith("Congig File path not provided!!!!\njava.io.FileNotFoundException"));
	}
}
