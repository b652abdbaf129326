/*
 * Writes a template file (a header, one record and an extra line) and checks that
 * StressTestData.create with a count of 3 writes the header plus three copies of the record. In
 * each copy only the ID column is replaced by a generated id, and the template's third line never
 * reaches the output.
 */
package brivibex.test.workflow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stress-test data files written from a template record.
 */
public class StressTestDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createWritesHeaderAndOneRecordPerIdFromTheTemplate() throws Exception {
		File template = tmp.newFile("template.txt");
		String strHeader = "F0|F1|F2|F3|F4|F5|F6|F7|F8|F9|F10|F11|F12|F13|F14|F15|ID|F17|";
		String strRecord = "\"A\"|\"B\"||||||||||||||\"P\"|\"OLD\"|\"R\"|";
		Files.write(template.toPath(), List.of(strHeader, strRecord, "\"ignored\""), StandardCharsets.UTF_8);
		File target = new File(tmp.getRoot(), "stress.txt");

		StressTestData.create(template.getPath(), true, target.getPath(), 3);

		List<String> lines = Files.readAllLines(target.toPath(), StandardCharsets.UTF_8);
		Assert.assertEquals(4, lines.size());
		Assert.assertEquals(strHeader, lines.get(0));
		for (int i = 0; i < 3; i++) {
			String[] fields = lines.get(i + 1).split("\\|", -1);
			// The header names 18 fields and ends with a pipe, so splitting with limit -1 gives 19
			// pieces, the last one empty.
			Assert.assertEquals(19, fields.length);
			// Field 16 is the ID column; each generated id is quoted and has the form ID_, four
			// digits, _, four digits, _, followed by the record's 0-based index.
			Assert.assertTrue(fields[16], fields[16].matches("\"ID_\\d{4}_\\d{4}_" + i + "\""));
			// Apart from the ID, every record must equal the template record byte for byte.
			Assert.assertEquals(strRecord.replace("\"OLD\"", fields[16]), lines.get(i + 1));
		}
	}
}
