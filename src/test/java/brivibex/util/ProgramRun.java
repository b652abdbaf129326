package brivibex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.json.JSONObject;

import brivibex.StandInFixture;

/**
 * A compare program's shipped properties (programs/NAME/config.properties) pointed at the in-process
 * stand-in, which holds stubs/data/programs.json, with the outputs in a folder of the test's own.
 */
public class ProgramRun {

	public final File dir;
	public final String strConfig;

	public ProgramRun(String strName, File dir) throws Exception {
		this.dir = dir;
		StandInFixture.standIn().load(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/programs.json")), StandardCharsets.UTF_8)));
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream("programs/" + strName + "/config.properties")) {
			prop.load(in);
		}
		prop.setProperty("strReltioAuthUrl", StandInFixture.standIn().authUrl());
		prop.setProperty("strTenantUrl", StandInFixture.tenantUrl());
		for (String strKey : prop.stringPropertyNames())
			if (prop.getProperty(strKey).startsWith("target/"))
				prop.setProperty(strKey, new File(dir, prop.getProperty(strKey).substring(7)).getPath());
		strConfig = new File(dir, "config.properties").getPath();
		try (FileOutputStream out = new FileOutputStream(strConfig)) {
			prop.store(out, null);
		}
	}

	/** The text of an output file, by its name in target/. */
	public String out(String strFile) throws Exception {
		return new String(Files.readAllBytes(new File(dir, strFile).toPath()), StandardCharsets.UTF_8);
	}
}
