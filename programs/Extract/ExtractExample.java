import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import brivibex.Extract.Extract_Main;

/**
 * The caller's part of Extract_Main (an ETL step): initialize once (connects to Reltio, loads the
 * RDM code cache and the extract config), then for each record parseCurrentInputRecord and the
 * extract_* methods, printing each row after the header of its config section.
 *
 * Run from the repository root, with the Reltio stand-in on localhost:8080:
 * java -cp "jar/BriviBex.jar:jar/lib/*" programs/Extract/ExtractExample.java programs/Extract/extract.cfg programs/Extract/records.txt
 * Each line of the records file: TYPE|OPERATION|record JSON (TYPE HCP, HCO or Account for an
 * entity, any other for a relation; OPERATION I, U, N or D).
 */
public class ExtractExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("USAGE: ExtractExample <EXTRACT_CONFIG> <RECORDS_FILE>");
			return;
		}
		Extract_Main ext = new Extract_Main();
		ext.initialize("standin", "standin", "Basic c3RhbmRpbjpzdGFuZGlu", "http://localhost:8080/oauth/",
				"http://localhost:8080/reltio/api/tenant1", args[0], false);
		for (String strLine : Files.readAllLines(Paths.get(args[1]))) {
			String[] parts = strLine.split("\\|", 3);
			String strUri = new JSONObject(parts[2]).getString("uri");
			// source ETL (the RDM source whose codes go out), refresh mode 1
			ext.parseCurrentInputRecord(parts[2], "ETL", "1", parts[0], parts[1], strUri.substring(strUri.lastIndexOf('/') + 1));
			if (strUri.startsWith("entities/")) {
				print(ext, parts[0], List.of(ext.extract_Entity()));
				HashMap<String, ArrayList<String>> mapAddress = ext.extract_Address();
				print(ext, "Location", mapAddress.get("Location"));
				print(ext, "HasAddress", mapAddress.get("HasAddress"));
				print(ext, "Phone", ext.extract_Phone());
				print(ext, "Specialities", ext.extract_Specialty());
			} else {
				print(ext, "Affiliation", List.of(ext.extract_Relation()));
			}
			print(null, "Crosswalks", ext.getCrosswalks());
		}
	}

	private static void print(Extract_Main ext, String strSection, List<String> rows) {
		if (rows == null || rows.isEmpty())
			return;
		System.out.println("== " + strSection + (ext == null ? "" : ": " + ext.generateHeader(strSection)));
		for (String strRow : rows)
			System.out.println(strRow);
	}
}
