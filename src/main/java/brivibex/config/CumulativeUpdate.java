/*
 * Reads a pipe-delimited flat file line by line and, for each entity definition in the
 * configuration, decides whether the line's entity must be created or updated. processFlatFile
 * loads the main and external-info configurations, sets the global logging level, skips an
 * optional header row and hands each line to processFlatFileRecordDcr. Every record method follows
 * the same path: FlatFileRecord.load parses the line, the id from the configured column drives a
 * RestServices.getEntity lookup, and then a missing entity yields a create body while a found one
 * is compared by Compare and turned into a cumulative update by JsonBuilder. The methods differ in
 * what they do with the body: post it through RestServices, send it through connRel's
 * dcrCreateInsert or dcrCreateUpdate, return it joined with the external info, or return only the
 * update JSON.
 */
package brivibex.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.List;
import java.util.Scanner;

import brivibex.ReltioConnect;
import brivibex.RequestLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CumulativeUpdate  {

	/**
	 * Exceptions from loading either configuration or opening the input or error file propagate to
	 * the caller. Exceptions from a single line are caught inside the loop, so later lines are
	 * still processed.
	 */
	public static void processFlatFile(
			String configFilePath,
			String configFilePathExternalInfo,
			String flatFilePath,
			String errorFilePath,			
			String dataSourceName,
			String country,
			ReltioConnect connRel,
			String strTenantUrl,
			String strWorkflowUrl,
			String strEnvironmentUrl ) throws FileNotFoundException, JSONException, Exception {
		
		JSONObject configRoot = ConfigFile.loadConfigFileJSON(configFilePath);
		JSONObject configRootExtInfo = ConfigFile.loadConfigFileJSON(configFilePathExternalInfo);
		// The level is set on Logger once, before any line is read, so it governs the logging of
		// every call made for this file.
		Logger.loggerlevel = configRoot.getInt("loggingLevel");
		
		Scanner ffScanner = new Scanner(new File(flatFilePath));

		String ffRecord = "";
		// When inputFileHeaderRow is true, the first line is read and discarded so that it is
		// never treated as data.
		if(configRoot.getBoolean("inputFileHeaderRow")) {
			ffRecord = ffScanner.nextLine();
		}
		
		// Building a PrintStream on a File creates or truncates that file, so the error file holds
		// only the failures of this run.
		PrintStream streamErrorFile = new PrintStream(new File(errorFilePath));
		
		// A single RequestLog is shared by all lines and passed down to the dcr calls made for
		// each of them.
		RequestLog log = new RequestLog();
		
		while(ffScanner.hasNextLine()) {			
			ffRecord = ffScanner.nextLine();			
			// Each record gets its own error buffer, so one bad record does not stop the requests of
			// the later ones.
			StringBuilder sbError = new StringBuilder();
			try {
				processFlatFileRecordDcr(configRoot, configRootExtInfo, ffRecord, connRel, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, dataSourceName, country, log, sbError);
			} catch (Exception ex) {
				// The error line is the message followed by the raw record: a message "Not found"
				// for the record "A|B" becomes "ERROR: Not found|A|B".
				String errorMessage = new StringBuilder("ERROR: ").append(ex.getMessage()).append("|").append(ffRecord).toString();
				Logger.error(errorMessage);
				streamErrorFile.println(errorMessage);
				ex.printStackTrace();
			}
			// A blank console line separates the output of consecutive records.
			System.out.println("");
		}
		streamErrorFile.close();
		ffScanner.close();
	}
	
	/**
	 * For each entity definition, looks the record's entity up by id and either posts a create
	 * request or compares the record with the stored entity and posts the changes as a cumulative
	 * update.
	 */
	public static void processFlatFileRecord(
			JSONObject configRoot,
			String ffRecord,
			ReltioConnect connRel,
			String strTenantUrl,
			String dataSourceNameOverride,
			String country,
			RequestLog log,
			StringBuilder sbError) throws JSONException, Exception {
		// Each definition parses the same line again with its own column mapping. The split
		// pattern is a regex for a literal pipe, and double quotes act as the quote character.
		JSONArray configEntityDefsArray = configRoot.getJSONArray("entityDefs");
		for(int i=0;i<configEntityDefsArray.length();i++) {		
		
			JSONObject configEntityDef = configEntityDefsArray.getJSONObject(i);
			FlatFileRecord ffRec = FlatFileRecord.load(ffRecord, "\\|", "\"", configEntityDef, dataSourceNameOverride, country, connRel, sbError);
								
			// flatFileReltioIdIndex gives the column that holds the id of an existing entity; the
			// raw value is used as it stands.
			int reltioIdIndex = configEntityDef.getInt("flatFileReltioIdIndex");
			String entityId = ffRec.getValueRaw(reltioIdIndex);							
			Logger.info(new StringBuilder("Searching for entity id:  ").append(entityId).toString());		
			StringBuilder sbGetEntityError = new StringBuilder();
			// Lookup errors go to a separate buffer and are only logged, never added to sbError.
			// Whatever the buffer holds, a null result leads to the create branch.
			String json = RestServices.getEntity(connRel, strTenantUrl, entityId, sbGetEntityError);
			if(sbGetEntityError.length()>0) {
				Logger.info(new StringBuilder("GetEntity Error:  ").append(sbGetEntityError.toString()).toString());
			}
			
			if(null == json) {
				Logger.info("Entity NOT Found.");
				Logger.info("Builing Create Entity Message ...");
				Logger.info(new StringBuilder("Crosswalk (Input Record):  ").append(configEntityDef.getString("flatFileDataSourceName")).append(", ").append(ffRec.get_dataSourceValue()).toString());
								
				// The create body is built from the raw line rather than from ffRec, so
				// CreateEntity does its own parsing of the record.
				JSONArray body = CreateEntity.buildJsonFromFlatFlieRecord(ffRecord, configEntityDef, dataSourceNameOverride, country, connRel, sbError);
				
				String jsonEntities = body.toString();
				RestServices.postCreateEntity(connRel, strTenantUrl, jsonEntities);							
					
			} else {
				Logger.info("Entity Found.");
				Logger.debug(json);
				Logger.info("\n");
				Logger.info("Comparing entity");
				Logger.info(new StringBuilder("Crosswalk (Input Record):  ").append(configEntityDef.getString("flatFileDataSourceName")).append(", ").append(ffRec.get_dataSourceValue()).toString());
								
				Compare delta = new Compare();
				JSONObject joEntity = new JSONObject(json);
								
				delta.init(configEntityDef, joEntity, ffRec, dataSourceNameOverride);
				// compareRecord returns the differences between the stored entity and the record.
				// An empty list skips building the update, so strBody stays empty.
				List<ChangeInfo> listChanges = delta.compareRecord(sbError);
				
				Logger.info("\n");
				
				String strBody = "";
				if(listChanges.size() > 0) 
				{
					JsonBuilder builder = new JsonBuilder();
					
					Logger.info("Builing Cumulative Update Message ...");
					
					// create update message
					JSONArray bodyUpdates = builder.BuildCumulativeUpdateMessage(listChanges, joEntity, ffRec, delta.getDataSourceName(), delta.getDataSourceValue());
					// The builder can return an empty array even when changes exist. strBody then
					// stays empty and nothing is posted for this entity.
					if(bodyUpdates.length() > 0) {
						strBody = bodyUpdates.toString();
						Logger.info(new StringBuilder("Cumulative Update Request:  ").append(strBody).toString());																		
					}
					
					Logger.info("\n");
					
				} //has list of changes
																																																					
				if(strBody.length() <= 0)
				{
					Logger.info("No Updates were found");
				}
				else
				{
					// The update is posted against the id that was looked up, not against the
					// crosswalk.
					RestServices.postCumulativeUpdate(connRel, strTenantUrl, entityId, strBody);
				}
			} //compared and create update
			
		}
		
	}
	
	/**
	 * Builds the same requests as processFlatFileRecordDcr but returns them as text instead of
	 * sending them. Because the first iteration always returns, only entityDefs[0] is ever used.
	 */
	public static String processFlatFileRecordDcrToJSON(
			JSONObject configRoot,
			JSONObject configRootExtInfo,
			String ffRecord,
			ReltioConnect connRel,
			String strTenantUrl,
			String dataSourceNameOverride,
			String country,
			RequestLog log,
			StringBuilder sbError) throws JSONException, Exception {
		
		JSONArray configEntityDefsArray = configRoot.getJSONArray("entityDefs");
		
		// only the first entity definition is processed; every branch returns
		for(int i=0;i<configEntityDefsArray.length();i++) {		
		
			JSONObject configEntityDef = configEntityDefsArray.getJSONObject(i);
			FlatFileRecord ffRec = FlatFileRecord.load(ffRecord, "\\|", "\"", configEntityDef, dataSourceNameOverride, country, connRel, sbError);
			
			//Create External Info
			JSONObject extInfoBody = JsonBuilder.buildExternalInfoJson(ffRec, configRootExtInfo, sbError);
			// The external info is built before the branch, so the same body accompanies either
			// the insert or the update.
			String strExtraInfoBody = extInfoBody.toString();
										
			int reltioIdIndex = configEntityDef.getInt("flatFileReltioIdIndex");
			
			String entityId = ffRec.getValueRaw(reltioIdIndex);							
			Logger.info(new StringBuilder("Searching for entity id:  ").append(entityId).toString());
			// the entity is not looked up here, so an insert request is always built
			String json = null;
												
			if(null == json || json.isEmpty()) {
				Logger.info("Entity NOT Found.");
				Logger.info("Builing Create Entity Message ...");
				Logger.info(new StringBuilder("Crosswalk (Input Record):  ").append(configEntityDef.getString("flatFileDataSourceName")).append(", ").append(ffRec.get_dataSourceValue()).toString());
				
				// Create Entity
				JSONArray body = CreateEntity.buildJsonFromFlatFlieRecord(ffRecord, configEntityDef, dataSourceNameOverride, country, connRel, sbError);
				String jsonEntities = body.toString();
				
				Logger.info(new StringBuilder("DCR Insert Request:  ").append(body).toString());
				Logger.info(new StringBuilder("Extra Info Request:  ").append(strExtraInfoBody).toString());
												
				// The result is the create JSON, then "|", then the external info JSON. For
				// example, a body [{...}] and external info {...} give "[{...}]|{...}".
				return new StringBuilder(jsonEntities).append("|").append(strExtraInfoBody).toString();
					
			} else {
				Logger.info("Entity Found.");
				Logger.debug(json);
				Logger.info("\n");
				Logger.info("Comparing entity");
				Logger.info(new StringBuilder("Crosswalk (Input Record):  ").append(configEntityDef.getString("flatFileDataSourceName")).append(", ").append(ffRec.get_dataSourceValue()).toString());
								
				Compare delta = new Compare();
				JSONObject joEntity = new JSONObject(json);
								
				delta.init(configEntityDef, joEntity, ffRec, dataSourceNameOverride);
				List<ChangeInfo> listChanges = delta.compareRecord(sbError);
				
				Logger.info("\n");
				
				String strBody = "";
				if(listChanges.size() > 0) 
				{
					JsonBuilder builder = new JsonBuilder();
					
					Logger.info("Builing Cumulative Update Message ...");
					
					// create update message
					JSONArray body = builder.BuildCumulativeUpdateMessage(listChanges, joEntity, ffRec, delta.getDataSourceName(), delta.getDataSourceValue());
					strBody = body.toString();
					Logger.info(new StringBuilder("Cumulative Update Request:  ").append(strBody).toString());
					Logger.info(new StringBuilder("Extra Info Request:  ").append(strExtraInfoBody).toString());		
					Logger.info("\n");
					
				} //has list of changes
				
				if(strBody.length() > 0)
				{
					return new StringBuilder(strBody).append("|").append(strExtraInfoBody).toString();
				} else {
					Logger.info("No Updates were found");
					// This fixed text is returned in place of a request body, so callers must
					// check for it before treating the result as JSON.
					return "No Updates were found";
				}				
				
			} //compared and create update
			
		}
		
		// Reached only when entityDefs is empty.
		return "FAILED";
	}
	
	/**
	 * Same lookup and compare flow as processFlatFileRecord, but the create or update is handed to
	 * connRel together with the external info and the workflow and environment URLs. Nothing is
	 * posted through RestServices here.
	 */
	public static void processFlatFileRecordDcr(
			JSONObject configRoot,
			JSONObject configRootExtInfo,
			String ffRecord,
			ReltioConnect connRel,
			String strTenantUrl,
			String strWorkflowUrl,
			String strEnvironmentUrl,
			String dataSourceNameOverride,
			String country,
			RequestLog log,
			StringBuilder sbError) throws JSONException, Exception {
		
		JSONArray configEntityDefsArray = configRoot.getJSONArray("entityDefs");
		
		for(int i=0;i<configEntityDefsArray.length();i++) {		
		
			JSONObject configEntityDef = configEntityDefsArray.getJSONObject(i);
			FlatFileRecord ffRec = FlatFileRecord.load(ffRecord, "\\|", "\"", configEntityDef, dataSourceNameOverride, country, connRel, sbError);
			
			//Create External Info
			JSONObject extInfoBody = JsonBuilder.buildExternalInfoJson(ffRec, configRootExtInfo, sbError);
			// The external info is serialised once and sent unchanged with whichever request this
			// definition produces.
			String strExtraInfoBody = extInfoBody.toString();
										
			int reltioIdIndex = configEntityDef.getInt("flatFileReltioIdIndex");
			
			String entityId = ffRec.getValueRaw(reltioIdIndex);							
			Logger.info(new StringBuilder("Searching for entity id:  ").append(entityId).toString());		
			String json = null;
			// An empty id skips the lookup, so a record without an id always becomes an insert
			// request.
			// A buffer of its own, since SendRequest sends nothing while the record's errors so far
			// (lookups, dates) are in sbError.
			if(entityId.length()>0) {
				json = RestServices.getEntity(connRel, strTenantUrl, entityId, new StringBuilder());
			}
												
			// An empty response is treated like a null one, so the line becomes an insert.
			if(null == json || json.isEmpty()) {
				Logger.info("Entity NOT Found.");
				Logger.info("Builing Create Entity Message ...");
				Logger.info(new StringBuilder("Crosswalk (Input Record):  ").append(configEntityDef.getString("flatFileDataSourceName")).append(", ").append(ffRec.get_dataSourceValue()).toString());
							
				// Create Entity
				JSONArray body = CreateEntity.buildJsonFromFlatFlieRecord(ffRecord, configEntityDef, dataSourceNameOverride, country, connRel, sbError);
				String jsonEntities = body.toString();
				
				Logger.info(new StringBuilder("DCR Insert Request:  ").append(body).toString());
				Logger.info(new StringBuilder("Extra Info Request:  ").append(strExtraInfoBody).toString());				
				// The create body and the external info travel as separate arguments, not joined
				// as in processFlatFileRecordDcrToJSON.
				connRel.dcrCreateInsert(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, jsonEntities, strExtraInfoBody, "", true);
											
			} else {
				Logger.info("Entity Found.");
				Logger.debug(json);
				Logger.info("\n");
				Logger.info("Comparing entity");
				Logger.info(new StringBuilder("Crosswalk (Input Record):  ").append(configEntityDef.getString("flatFileDataSourceName")).append(", ").append(ffRec.get_dataSourceValue()).toString());
								
				Compare delta = new Compare();
				JSONObject joEntity = new JSONObject(json);
								
				delta.init(configEntityDef, joEntity, ffRec, dataSourceNameOverride);
				// Errors raised while comparing are added to the record's sbError, so they can
				// affect the later SendRequest calls for this line.
				List<ChangeInfo> listChanges = delta.compareRecord(sbError);
				
				Logger.info("\n");
				
				String strBody = "";
				if(listChanges.size() > 0) 
				{
					JsonBuilder builder = new JsonBuilder();
					
					Logger.info("Builing Cumulative Update Message ...");
					
					// create update message
					JSONArray body = builder.BuildCumulativeUpdateMessage(listChanges, joEntity, ffRec, delta.getDataSourceName(), delta.getDataSourceValue());
					strBody = body.toString();
					Logger.info(new StringBuilder("Cumulative Update Request:  ").append(strBody).toString());
					Logger.info(new StringBuilder("Extra Info Request:  ").append(strExtraInfoBody).toString());														
					Logger.info("\n");
					
				} //has list of changes
						
																																					
				// When the entity is found but no changes are detected, no request is sent and the
				// definition ends with only a log line.
				if(strBody.length() > 0)
				{
					// Updates target the entity found, given as "Type+++entities/ID", with its change
					// list as the one element of the entities array.
					connRel.dcrCreateUpdate(log, strTenantUrl, strWorkflowUrl, strEnvironmentUrl, joEntity.getString("type") + "+++" + joEntity.getString("uri"), new JSONArray().put(new JSONArray(strBody)).toString(), strExtraInfoBody, "", true);
				} else {
					Logger.info("No Updates were found");
				}				
				
			} //compared and create update
			
		} //for entity definitions
		
	}
	
	/**
	 * Returns the cumulative update JSON for the first entity definition only, parsing with an
	 * empty country. It returns "" when the entity is not found or no changes are found; it never
	 * builds a create body.
	 */
	static public String getUpdateJsonForFfRecord(
			JSONObject configRoot,
			String ffRecord,
			ReltioConnect connRel,
			String strTenantUrl,
			String dataSourceNameOverride,
			RequestLog log,
			StringBuilder sbError) throws JSONException, Exception {
		String retJSON = "";
		JSONArray configEntityDefsArray = configRoot.getJSONArray("entityDefs");
		
		// getJSONObject(0) throws JSONException when entityDefs is empty, so at least one
		// definition is required.
		JSONObject configEntityDef = configEntityDefsArray.getJSONObject(0);
		String country = "";
		FlatFileRecord ffRec = FlatFileRecord.load(ffRecord, "\\|", "\"", configEntityDef, dataSourceNameOverride, country, connRel, sbError);
			
		int reltioIdIndex = configEntityDef.getInt("flatFileReltioIdIndex");
		
		String entityId = ffRec.getValueRaw(reltioIdIndex);							
		Logger.info(new StringBuilder("Searching for entity id:  ").append(entityId).toString());		
		// Unlike the other methods, lookup errors are appended to the caller's sbError here.
		String json = RestServices.getEntity(connRel, strTenantUrl, entityId, sbError);
											
		if(null != json) {
						
			Compare delta = new Compare();
			JSONObject joEntity = new JSONObject(json);
							
			delta.init(configEntityDef, joEntity, ffRec, dataSourceNameOverride);
			List<ChangeInfo> listChanges = delta.compareRecord(sbError);
								
			String strBody = "";
			if(listChanges.size() > 0) 
			{							
				JsonBuilder builder = new JsonBuilder();							
				// create update message
				JSONArray body = builder.BuildCumulativeUpdateMessage(listChanges, joEntity, ffRec, delta.getDataSourceName(), delta.getDataSourceValue());
				// The builder's array is returned as it is, so an empty array comes back as "[]"
				// rather than "".
				retJSON = body.toString();															
			} //has list of changes		
					
		} //compared and create update

		
		return retJSON;
	}

}
