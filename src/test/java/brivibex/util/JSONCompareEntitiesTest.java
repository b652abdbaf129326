/*
 * Runs JSONCompareEntities once per class with a ProgramRun config and reads its statistics,
 * per-direction, consolidated and error files. Static counters and badRecords are reset
 * beforehand, because main accumulates into statics that persist across runs in the same JVM.
 */
package brivibex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSONCompareEntitiesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static ProgramRun run;

	@BeforeClass
	public static void compareTheShippedSourceFile() throws Exception {
		run = new ProgramRun("JSONCompareEntities", tmp.getRoot());
		JSONCompareEntities.recordCount = JSONCompareEntities.errorRecord = JSONCompareEntities.errorRecord1 = JSONCompareEntities.errorRecordConsolidated = 0;
		JSONCompareEntities.badRecords = new LinkedList();
		JSONCompareEntities.main(new String[] { run.strConfig });
	}

	@Test
	public void countsTheRecordsThatMismatchInEachDirection() throws Exception {
		// Of three records, one mismatches in each direction and the consolidated count is 1, so a
		// record that mismatches both ways is counted once.
		assertEquals("Number of records processed : 3\n"
				+ "SourceToReltio Check : Number of records mismatching : 1\n"
				+ "ReltioToSource Check : Number of records mismatching : 1\n"
				+ "Consolidated number of records mismatching for Source2ReltioCheck and Reltio2SourceCheck : 1\n",
				run.out("JSONCompareEntities_Statistics.txt"));
		String strS2R = run.out("JSONCompareEntities_SourceToReltio.txt");
		// The first record matches fully, so its section reports zero mismatches and zero nulls.
		assertTrue(strS2R, strS2R.startsWith("---------------------------------------- Source to Reltio Check -----CMP-HCP-1\n"
				+ "Mismatch Attributes Count:- 0\nNull Attributes Count:- 0\n"));
	}

	@Test
	public void aMismatchIsReportedBothWaysAndANullValueAsNullAttribute() throws Exception {
		String strS2R = run.out("JSONCompareEntities_SourceToReltio.txt");
		assertTrue(strS2R, strS2R.contains("Source to Reltio Check -----CMP-HCP-2\n"));
		// Source holds Smith where Reltio holds Smyth; a null MiddleName is listed separately as a
		// null attribute, not as a mismatch.
		assertTrue(strS2R, strS2R.contains("Mismatch Attributes :-LastName:Smith\n"));
		assertTrue(strS2R, strS2R.contains("Null Attributes :-MiddleName:null\n"));
		assertTrue(strS2R, strS2R.endsWith("Mismatch Attributes Count:- 1\nNull Attributes Count:- 1\n"));
		String strR2S = run.out("JSONCompareEntities_ReltioToSource.txt");
		assertTrue(strR2S, strR2S.contains("Mismatch Attributes :-LastName:Smyth\n"));
		// FirstName agrees in both directions, so it never appears in the Reltio-to-source report.
		assertFalse(strR2S, strR2S.contains("FirstName"));
		String strAll = run.out("JSONCompareEntities_Consolidated.txt");
		assertTrue(strAll, strAll.contains("Source2ReltioCheck-->Mismatch Attributes :-LastName:Smith\n"));
		// The consolidated count adds both directions' mismatches (1 + 1 = 2) and keeps the single
		// null.
		assertTrue(strAll, strAll.endsWith("Mismatch Attributes Count:- 2\nNull Attributes Count:- 1\n"));
	}

	@Test
	public void aRecordWhoseJsonDoesNotParseGoesToTheErrorFile() throws Exception {
		String strErrors = run.out("JSONCompareEntities_Errors.txt");
		assertTrue(strErrors, strErrors.startsWith("Total Error Records(can be either or both of SourceToReltioCheck and ReltioToSourceCheck)-->1\n"));
		// An error entry holds the entity type, crosswalk id and the raw JSON that failed to
		// parse.
		assertTrue(strErrors, strErrors.contains("-->HCP|CMP-HCP-3|{\"type\""));
	}

	@Test
	public void missingArgumentIsReported() throws Exception {
		// fileError is reset to null before the no-argument run, so that run does not start with
		// the error file left by the class-level run.
		JSONCompareEntities.fileError = null;
		String out = StdOut.of(() -> JSONCompareEntities.main(new String[0]));
		assertTrue(out, out.startsWith("Congig File path not provided!!!!\nException: java.io.FileNotFoundException"));
	}
}
