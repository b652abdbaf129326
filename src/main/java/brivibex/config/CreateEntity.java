/*
 * Turns each data row of a pipe-delimited flat file into JSON entity insert messages and posts
 * them. processFlatFile loads the cached config, sets the logging level and reads the file line by
 * line. It hands each row to processFlatFileRecord, which builds and posts one body per entity def
 * and logs the returned URI. Failures for a row are appended to the caller's sbError together with
 * the raw record, and the next row is still processed. The other two builders work from an already
 * loaded FlatFileRecord instead of a raw line.
 */
package brivibex.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import brivibex.ReltioConnect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateEntity {
	
	public static void processFlatFile(String configFilePath, String flatFilePath, StringBuilder sbError, String dataSourceName, String country, ReltioConnect connRel, String strTenantUrl) throws FileNotFoundException, JSONException, Exception  {
		
		// Load config file
		JSONObject jsonConfig = ConfigFile.loadConfigFileJSON(configFilePath);
		
		// Set logging level
		Logger.loggerlevel = jsonConfig.getInt("loggingLevel");
		
		// Open file
        Scanner ffScanner = new Scanner(new File(flatFilePath));
        // The finally block closes the scanner even when an exception escapes the row loop.
        try {
        String ffRecord = "";
        
        // Check for header row
        if (jsonConfig.getBoolean("inputFileHeaderRow")) {
        	// The header line is read and discarded. On an empty file nextLine throws
        	// NoSuchElementException.
        	ffRecord = ffScanner.nextLine();
        }

        // Process all data rows
        while (ffScanner.hasNextLine()) {
        	
        	// Get next row and process it
        	ffRecord = ffScanner.nextLine();
        	
        	// initializeConfigFile has already checked that entityDefs exists, so this lookup does
        	// not fail for a loaded config.
        	JSONArray configEntityDefs = jsonConfig.getJSONArray("entityDefs");
        	processFlatFileRecord(ffRecord, dataSourceName, country, configEntityDefs, connRel, strTenantUrl, sbError);

        }
        } finally {
        	ffScanner.close();
        }
        
	}
		
	protected static void processFlatFileRecord(String ffRecord, String dataSourceName, String country, JSONArray configEntityDefs, ReltioConnect connRel, String strTenantUrl, StringBuilder sbError) throws JSONException, Exception {
			// A single try wraps the whole loop. An exception for one entity def skips the
			// remaining defs for this record but is not rethrown, so the file loop continues with
			// the next row.
			try	{
				for (int i=0; i<configEntityDefs.length(); i++) {
					JSONObject configEntityDef = configEntityDefs.getJSONObject(i);
					
					// Process the flat file record
	            	JSONArray body = buildJsonFromFlatFlieRecord(ffRecord, configEntityDef, dataSourceName, country, connRel, sbError);
		
	              	String strBody = body.toString();
	              	String response = RestServices.postCreateEntity(connRel, strTenantUrl, strBody);
	            	
	            	String entityUri = JsonBuilder.getEntityUriFromResponse(response);
	            	
	            	// An empty URI from the response is treated as a failure rather than thrown.
	            	if(entityUri.length()>0){
	          			Logger.info("New\\Updated Entity URI:  " + entityUri);
	            	}
	            	else{
	           			// A missing URI is logged and added to sbError.
	           			Logger.error("Error:  URI Not found");
	           			sbError.append("ERROR: URI Not found|" + ffRecord);
	            	}
	            	Logger.info("");
				}
			} catch (Exception ex) {
				
				// Error entries have the form "ERROR: <message>|<raw record>", so the failing row
				// can be found from sbError.
				String errorMessage = "ERROR: " + ex.getMessage() + "|" + ffRecord;
				Logger.error(errorMessage);
				sbError.append(errorMessage);
				ex.printStackTrace();
				Logger.info("");

			}
	}

	/**
	 * Builds the entity insert message for a flat file record.
	 * @param ffRecord
	 * @param configEntityDef
	 * @param dataSourceNameOverride
	 * @param countryOverride
	 * @param connRel
	 * @param sbError
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray buildJsonFromFlatFlieRecord(String ffRecord, JSONObject configEntityDef, String dataSourceNameOverride, String countryOverride, ReltioConnect connRel, StringBuilder sbError) throws JSONException {

		// Instantiate the JSON Builder
		JsonBuilder builder = new JsonBuilder();
		StringBuilder sbErrorLoad = new StringBuilder();
		// Splits the record on the pipe character, a regex escape, with a double quote as the
		// quote character. Load errors go to a local buffer first so that only this record's
		// errors are logged.
		FlatFileRecord record = FlatFileRecord.load(ffRecord, "\\|", "\"", configEntityDef, dataSourceNameOverride, countryOverride, connRel, sbErrorLoad);

		if(sbErrorLoad.length()>0){
			Logger.error("FlatFileRecord.load"+sbErrorLoad);
			sbError.append(sbErrorLoad);
		}

		String dataSourceValue = record.get_dataSourceValue();
		// The crosswalk type is built from the data source name the record resolved (the override
		// when given, else the config's index or fixed name), e.g. "configuration/sources/XYZ".
		dataSourceNameOverride = "configuration/sources/" + record.get_dataSourceName();
		StringBuilder sbInsertError = new StringBuilder();
        // Insert errors also go to a separate buffer before being copied to the caller's.
        JSONArray body = builder.BuildEntityInsertMessage(record, configEntityDef, dataSourceValue, dataSourceNameOverride, sbInsertError);
		if(sbInsertError.length()>0){
			Logger.error("builder.BuildEntityInsertMessage"+sbInsertError);
			sbError.append(sbInsertError);
		}
		
     	// sbError is the caller's running buffer, so only this record's errors are logged here.
     	if(sbErrorLoad.length()>0 || sbInsertError.length()>0) {
     		String error = "Build JSON ERROR:  " + sbErrorLoad.toString() + sbInsertError.toString();
     		Logger.error("");
     		Logger.error(error);
     	}
     	return body;
	}
	
	/**
	 * Unlike buildJsonFromFlatFlieRecord, this check covers the whole caller buffer, so errors
	 * appended before this call are logged again.
	 */
	public static JSONArray buildJsonFromFlatFlieRecord2(FlatFileRecord record, JSONObject configEntityDef, JSONArray configXWalk, String countryOverride, StringBuilder sbError) throws JSONException {

		// Instantiate the JSON Builder
		JsonBuilder builder = new JsonBuilder();
		StringBuilder sbInsertError = new StringBuilder();
        JSONArray body = builder.BuildEntityInsertMessage2(record, configEntityDef, configXWalk, sbInsertError);
		if(sbInsertError.length()>0){
			Logger.error("builder.BuildEntityInsertMessage"+sbInsertError);
			sbError.append(sbInsertError);
		}
		
     	if(sbError.length()>0) {
     		String error = "Build JSON ERROR:  " + sbError.toString();
     		Logger.error("");
     		Logger.error(error);
     	}
     	return body;
	}

	/**
	 * The caller's sbError is passed straight to the builder, and the buffer is always printed to
	 * standard output, even when it is empty.
	 */
	public static JSONArray buildJsonFromRecord(FlatFileRecord ffRecord, JSONObject configEntityDef, String dataSourceNameOverride, String countryOverride, ReltioConnect connRel, StringBuilder sbError) throws JSONException {
		// Instantiate the JSON Builder
		JsonBuilder builder = new JsonBuilder();
		String dataSourceValue = ffRecord.get_dataSourceValue();
		dataSourceNameOverride = "configuration/sources/" + ffRecord.get_dataSourceName();		
        JSONArray body = builder.BuildEntityInsertMessage(ffRecord, configEntityDef, dataSourceValue, dataSourceNameOverride, sbError);
        
		System.out.println("builder.BuildEntityInsertMessage"+sbError);
     	if(sbError.length()>0) {
     		String error = "Build JSON ERROR:  " + sbError.toString();
     		Logger.error("");
     		Logger.error(error);
     	}
     	return body;
 	}

}
