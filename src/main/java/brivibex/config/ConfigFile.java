/*
 * Loads a JSON configuration, fills in default values and checks that the required arrays exist.
 * loadConfigFileJSON reads a file once per path and caches the result, while loadConfigFile parses
 * a string without caching. Both pass the parsed object to initializeConfigFile, which walks every
 * entity def and field def and then every attribute level, filling in missing keys in place. The
 * two public static flags are shared by all loads, and this code only ever sets them to true.
 */
package brivibex.config;

import java.io.File;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFile {
	
	public static boolean enableStrictDateConversions = false;
	public static boolean enableHardCodedLookupConversions = false;
	/**
	 * Cache keyed by the exact path string given, so two different spellings of one file are
	 * loaded separately. Callers get the cached object itself, so any change they make to it is
	 * seen by later loads of that path.
	 */
	private static HashMap<String, JSONObject> m_mapConfigFilesToJSONObjects = new HashMap<String, JSONObject>();
		
	public static JSONObject loadConfigFileJSON(String strConfigFilePath) throws JSONException, Exception {
	
		JSONObject jsonConfig = null;
		if (m_mapConfigFilesToJSONObjects.containsKey(strConfigFilePath)) {
			jsonConfig = m_mapConfigFilesToJSONObjects.get(strConfigFilePath);
		} else {
			String jsonConfigString;
			try (Scanner scanner = new Scanner(new File(strConfigFilePath))) {
				// The "\\Z" delimiter makes the whole file a single token. An empty file makes
				// next() throw NoSuchElementException.
				jsonConfigString = scanner.useDelimiter("\\Z").next();
			}
			jsonConfig = new JSONObject(jsonConfigString);
			jsonConfig = initializeConfigFile(jsonConfig);
			// Caching happens only after parsing and initialization succeed, so a file that fails
			// is read again on the next call.
			m_mapConfigFilesToJSONObjects.put(strConfigFilePath, jsonConfig);
		}
		
		return jsonConfig;
		
	}
	
	public static JSONObject loadConfigFile(String jsonConfigString) throws JSONException, Exception {
		JSONObject jsonConfig = new JSONObject(jsonConfigString);
		jsonConfig = initializeConfigFile(jsonConfig);
		return jsonConfig;
	}
	
	/**
	 * Mutates the given object in place and returns that same object. Missing entityDefs or
	 * entityFieldDefs raises an Exception before the flags are read.
	 */
	public static JSONObject initializeConfigFile(JSONObject jsonConfig) throws JSONException, Exception {
		// Ensure the loggingLevel has been set
		if (!jsonConfig.has("loggingLevel")) {
			jsonConfig.put("loggingLevel", 1);
		}
		
		// Ensure a value for inputFileHeaderRow has been set
		if (!jsonConfig.has("inputFileHeaderRow")) {
			jsonConfig.put("inputFileHeaderRow", false);
		}
		
		// Ensure the entityDefs array has been set
		if (!jsonConfig.has("entityDefs")) {
			throw new Exception("Error: config file missing entityDefs array");
		}
		
		// Process each entityDef
		JSONArray entityDefs = jsonConfig.getJSONArray("entityDefs");
		for (int i=0; i<entityDefs.length(); i++) {
			JSONObject entityDef = entityDefs.getJSONObject(i);
			
			// Ensure the entityFieldDefs array has been set
			if (!entityDef.has("entityFieldDefs")) {
				throw new Exception("Error: config file missing entityFieldDefs array");
			}
			
			JSONArray fieldDefs = entityDef.getJSONArray("entityFieldDefs");
			initializeEntityDef(fieldDefs);
		}
		
		// Enable strict date conversions?
		if (jsonConfig.has("enableStrictDateConversions") && jsonConfig.getBoolean("enableStrictDateConversions")) {
			// Once set, this flag is not cleared by a later config that lacks the key or sets it
			// false.
			enableStrictDateConversions = true;
		}
		
		// Enable hard-coded lookup conversions?
		if (jsonConfig.has("enableHardCodedLookupConversions") && jsonConfig.getBoolean("enableHardCodedLookupConversions")) {
			enableHardCodedLookupConversions = true;
		}
		
		return jsonConfig;
	}
		
	/**
	 * Fills in defaults for each field def. A missing "name" or "attributes" key throws. For
	 * example, a field named "Address" with no "reltoQuery" gets "attributes.Address".
	 */
	private static void initializeEntityDef(JSONArray fieldDefs) throws Exception {
		
		for (int i=0; i<fieldDefs.length(); i++) {
			JSONObject fieldDef = fieldDefs.getJSONObject(i);
			
			if (!fieldDef.has("entityType")) {
				fieldDef.put("entityType", 0);
			}
			int entityType = fieldDef.getInt("entityType");
			
			if (!fieldDef.has("name")) {
				throw new Exception("Config file is missing name field");
			}
			String nameTopLevel = fieldDef.getString("name");
			
			if (!fieldDef.has("reltoQuery")) {
				fieldDef.put("reltoQuery", "attributes." + nameTopLevel);
			} 
			
			if (!fieldDef.has("attributes")) {
				throw new Exception("Config file is missing attributes");
			}
			
			// Process for multiple possible attributes
			JSONArray attribsArr = fieldDef.getJSONArray("attributes");
			for (int j=0; j<attribsArr.length(); j++) {
				JSONObject attribs = attribsArr.getJSONObject(j);
				
				if (!attribs.has("name")) {
					attribs.put("name", nameTopLevel);
				}
				
				String name = attribs.getString("name");
				
				if (!attribs.has("dataType")) {
					attribs.put("dataType", 0);
				}
				
				// At this top attribute level the default path depends on entityType. Type 0 gets
				// an empty path, and any other type gets "value.<name>|0", e.g. "value.Street|0".
				if (!attribs.has("reltioFieldPath")) {
					if (entityType == 0) {
						attribs.put("reltioFieldPath", "");
					} else {
						String reltioFieldPath = "value." + name+"|0";
						attribs.put("reltioFieldPath", reltioFieldPath);
					}
				}
				
				if (attribs.has("attributes")) {
		    		String nameChild = attribs.getString("name"); 
		    		JSONArray attribsChild = attribs.getJSONArray("attributes"); 
		    		// Child attributes that lack a name inherit this attribute's name.
		    		innerInitializeEntityDef(nameChild, attribsChild);
		    	}
		    	
			}
		}
		
	}

	/**
	 * Unlike the top level, every nested level gets the default path "value.<name>|0" whatever the
	 * entityType.
	 */
	private static void innerInitializeEntityDef(String nameTopLevel, JSONArray attribsArray) throws JSONException {

		for (int i=0; i<attribsArray.length(); i++) {
			JSONObject attribs = attribsArray.getJSONObject(i);
			
			if (!attribs.has("name")) {
				attribs.put("name", nameTopLevel);
			}
			
			String name = attribs.getString("name");
			
			if (!attribs.has("dataType")) {
				attribs.put("dataType", 0);
			}
			
			if (!attribs.has("reltioFieldPath")) {
				String reltioFieldPath = "value." + name + "|0";
				attribs.put("reltioFieldPath", reltioFieldPath);
			}
			
			if (attribs.has("attributes")) {
		
				// Nested attributes default their name to the first nested attribute's name
				JSONArray innerAttribs = attribs.getJSONArray("attributes");
				JSONObject innerAttrib = innerAttribs.getJSONObject(0);
				
				// An empty nested array or a first entry without "name" makes getJSONObject or
				// getString throw JSONException.
				String nameChild = innerAttrib.getString("name"); 
		
				innerInitializeEntityDef(nameChild, innerAttribs);
			}
		}
	}
	
}
