/*
 * Runs JavaApplicationTest.main in-process and reads the files it writes. One run uses a config
 * that ProgramRun prepares in a temporary folder, and the test checks the statistics, consolidated
 * and error outputs. The other run gives no arguments and captures standard output.
 */
package brivibex;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brivibex.util.ProgramRun;

public class JavaApplicationTestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void comparesTheShippedSourceFileBothWays() throws Exception {
		ProgramRun run = new ProgramRun("JavaApplicationTest", tmp.getRoot());
		// main keeps its counters and bad-record list in static fields, so they are reset here;
		// otherwise counts from an earlier run would add to the expected 3.
		JavaApplicationTest.recordCount = JavaApplicationTest.errorRecord = JavaApplicationTest.errorRecord1 = JavaApplicationTest.errorRecordConsolidated = 0;
		JavaApplicationTest.badRecords = new LinkedList();
		JavaApplicationTest.main(new String[] { run.strConfig });
		String strStats = run.out("JavaApplicationTest_Statistics.txt");
		assertTrue(strStats, strStats.startsWith("Number of records processed : 3\nSourceToReltio Check : Number of records mismatching : 1\n"));
		String strAll = run.out("JavaApplicationTest_Consolidated.txt");
		assertTrue(strAll, strAll.contains("Source2ReltioCheck-->Mismatch Attributes :-LastName:Smith\n")
				&& strAll.contains("Source2ReltioCheck-->Null Attributes :-MiddleName:null\n")
				&& strAll.contains("Reltio2SourceCheck-->Mismatch Attributes :-LastName:Smyth\n"));
		assertTrue(run.out("JavaApplicationTest_Errors.txt").contains("-->HCP|CMP-HCP-3|"));
	}

	@Test
	public void missingArgumentIsReported() throws Exception {
		JavaApplicationTest.fileError = null;
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output is restored in finally, so an exception from main cannot leave later
		// tests writing into this buffer.
		System.setOut(new PrintStream(out, true));
		try {
			JavaApplicationTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// The expected text has to match what main prints, character for character.
		assertTrue(out.toString(), out.toString().startsWith("Congig File path not provided!!!!\nException: java.io.FileNotFoundException"));
	}
}
