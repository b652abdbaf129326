/*
 * Runs JSONCompareRelation once per class with a ProgramRun config, after resetting its static
 * counters and badRecords, and checks the statistics, source-to-Reltio, consolidated and error
 * files. The no-argument test tolerates a NullPointerException from main and asserts only on what
 * was printed before it.
 */
package brivibex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSONCompareRelationTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static ProgramRun run;

	@BeforeClass
	public static void compareTheShippedSourceFile() throws Exception {
		run = new ProgramRun("JSONCompareRelation", tmp.getRoot());
		JSONCompareRelation.recordCount = JSONCompareRelation.errorRecord = JSONCompareRelation.errorRecord1 = JSONCompareRelation.errorRecordConsolidated = 0;
		JSONCompareRelation.badRecords = new LinkedList();
		JSONCompareRelation.main(new String[] { run.strConfig });
	}

	@Test
	public void countsTheRelationsThatMismatch() throws Exception {
		// Four relations are processed: two mismatch from source to Reltio and one from Reltio to
		// source, and the consolidated count is 2 because one relation mismatches in both
		// directions.
		assertEquals(" Number of records processed : 4,\n"
				+ " SourceToReltio Check : Number of records mismatching : 2,\n"
				+ " ReltioToSource Check : Number of records mismatching : 1,\n"
				+ " Consolidated number of records mismatching for Source2ReltioCheck and Reltio2SourceCheck : 2,\n",
				run.out("JSONCompareRelation_Statistics.txt"));
	}

	@Test
	public void aMismatchedAttributeAndEndObjectAndANullAttributeAreReported() throws Exception {
		String strS2R = run.out("JSONCompareRelation_SourceToReltio.txt");
		assertTrue(strS2R, strS2R.contains(" Mismatch Attributes :-Status:Inactive,\n"));
		assertTrue(strS2R, strS2R.contains(" Null Attributes :-Role:null,\n"));
		String strAll = run.out("JSONCompareRelation_Consolidated.txt");
		// An endObject mismatch lists both crosswalk ids, the source's CMP-HCO-1 and Reltio's
		// CMP-HCO-2.
		assertTrue(strAll, strAll.contains("Mismatch Attribute:- endObject value: CMP-HCO-1, CMP-HCO-2,\n"));
		assertTrue(strAll, strAll.contains(" Reltio2SourceCheck-->Mismatch Attributes :-Status:Active,\n"));
		// the last record's relation is not in Reltio
		assertTrue(strAll, strAll.contains("-----------Profile Crosswalk ID--->CMP-AFF-9\n Source2ReltioCheck-->Mismatch Attributes :-Status:Active,\n"));
		// The first relation matches, so the consolidated file opens with its section showing zero
		// counts.
		assertTrue(strAll, strAll.startsWith("-----------Profile Crosswalk ID--->CMP-AFF-1\n"
				+ " Mismatch Attributes Count:- 0,\n Null Attributes Count:- 0,\n"));
	}

	@Test
	public void aRecordWhoseJsonDoesNotParseGoesToTheErrorFile() throws Exception {
		String strErrors = run.out("JSONCompareRelation_Errors.txt");
		// The error file's total of 1 counts the one relation whose JSON does not parse.
		assertTrue(strErrors, strErrors.contains("-->1,\n"));
		assertTrue(strErrors, strErrors.contains("-->Affiliation|CMP-AFF-3|"));
	}

	@Test
	public void missingArgumentIsReported() throws Exception {
		JSONCompareRelation.fileError = null;
		// Output printed before the exception is still captured, because StdOut restores
		// System.out in a finally block.
		String out = StdOut.of(() -> {
			try {
				JSONCompareRelation.main(new String[0]);
			} catch (NullPointerException e) {
				// its catch writes to the error file, which is not open yet
			}
		});
		assertTrue(out, out.startsWith("Congig File path not provided!!!!\nException: java.io.FileNotFoundException"));
	}
}
