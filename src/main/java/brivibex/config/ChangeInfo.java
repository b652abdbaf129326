package brivibex.config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ChangeInfo.
 */
public class ChangeInfo {

	/**
	 * The Enum UPDATE_TYPE.
	 */
	public static enum UPDATE_TYPE {
		
		/** The INSERT. */
		INSERT, 
 /** The UPDATE. */
 UPDATE, 
 /** The DELETE. */
 DELETE, 
 /** The IGNORE. */
 IGNORE
	}

	/** The update type. */
	public UPDATE_TYPE updateType;
	
	/** The name. */
	public String name;

	/** The values. */
	public Map<String, String> values = new HashMap<String, String>();

	/** The entity def. */
	public JSONObject entityDef;
	
	public JSONObject entityChangeNode;

	/** The flat file record. */
	public FlatFileRecord flatFileRecord = null;

	/** The update uri. */
	public String updateUri;
	
	/** The template type read from the entity field def (retioTemplateType). */
	public int reltioTemplateType;
	
	/**
	 * Among the factories in this class, only ForceInsertChange sets this to true; every other
	 * change keeps false.
	 */
	public boolean ForceChange = false;
	
	public String crossWalkType;
	public String crossWalkValue;
	
	/** the field path to the reltio Entity */
	public JSONObject fieldReltio = null;
	
	/** Indicates if the calling code is to ignore all records */
	public boolean alwaysIgnore = false;
	
	/**
	 * Creates the insert change and sets its Reltio field.
	 *
	 * @param entityFieldDef
	 *            the entity field def
	 * @param flatFileValues
	 *            the values
	 * @param ffRecord
	 *            the flat file record
	 * @param updateUri
	 *            the update uri
	 * @param fieldReltio
	 *            the Reltio field
	 * @return the change info
	 * @throws JSONException
	 *             the JSON exception
	 */
	protected static ChangeInfo createInsertChange2(
			JSONObject entityFieldDef, 
			Map<String,String> flatFileValues, 
			FlatFileRecord ffRecord, 
			String updateUri, 
			JSONObject fieldReltio) throws JSONException {
		
		// Builds the insert exactly as createInsertChange does, then attaches the Reltio field.
		// Without this wrapper fieldReltio stays null.
		ChangeInfo changeInfo = createInsertChange(entityFieldDef, flatFileValues, ffRecord, updateUri);
		changeInfo.fieldReltio = fieldReltio;
		return changeInfo;
	}
	
	
	/**
	 * Creates the insert change.
	 *
	 * @param entityFieldDef
	 *            the entity field def
	 * @param flatFileValues
	 *            the values
	 * @param ffRecord
	 *            the flat file record
	 * @param updateUri
	 *            the update uri
	 * @return the change info
	 * @throws JSONException 
	 */
	protected static ChangeInfo createInsertChange(JSONObject entityFieldDef, Map<String,String> flatFileValues, FlatFileRecord ffRecord, String updateUri) throws JSONException {
		ChangeInfo delta = new ChangeInfo();

		delta.updateType = ChangeInfo.UPDATE_TYPE.INSERT;
		// getString throws JSONException when the def has no "name", so no change is built for an
		// unnamed def.
		delta.name = entityFieldDef.getString("name");
		delta.entityDef = entityFieldDef;
		// This stores the caller's map itself, not a copy, so later edits on either side show in
		// both. A null argument replaces the default empty HashMap with null.
		delta.values = flatFileValues;
		delta.flatFileRecord = ffRecord;
		delta.updateUri = updateUri;
		
		delta.reltioTemplateType = 0;
		// The key read is exactly "retioTemplateType", so a def must use that spelling. Without
		// the key the type stays 0. A non-numeric value makes getInt throw JSONException.
		if (entityFieldDef.has("retioTemplateType")) {
			delta.reltioTemplateType = entityFieldDef.getInt("retioTemplateType");			
		}
		
		return delta;
	}

	/**
	 * Creates a forced insert change.
	 *
	 * @param entityFieldDef
	 *            the entity field def
	 * @param flatFileValues
	 *            the values
	 * @param ffRecord
	 *            the flat file record
	 * @param updateUri
	 *            the update uri
	 * @return the change info
	 * @throws JSONException 
	 */
	protected static ChangeInfo ForceInsertChange(JSONObject entityFieldDef, Map<String,String> flatFileValues, FlatFileRecord ffRecord, String updateUri) throws JSONException {
		// Same fields and template-type rule as createInsertChange. The only difference is that
		// ForceChange is set.
		ChangeInfo delta = new ChangeInfo();

		delta.updateType = ChangeInfo.UPDATE_TYPE.INSERT;
		delta.name = entityFieldDef.getString("name");
		delta.entityDef = entityFieldDef;
		delta.values = flatFileValues;
		delta.flatFileRecord = ffRecord;
		delta.updateUri = updateUri;
		
		delta.reltioTemplateType = 0;
		if (entityFieldDef.has("retioTemplateType")) {
			delta.reltioTemplateType = entityFieldDef.getInt("retioTemplateType");			
		}
		
		delta.ForceChange = true;
		return delta;
	}

	
	/**
	 * Creates the update change and sets its Reltio field.
	 *
	 * @param entityFieldDef
	 *            the entity field def
	 * @param changeInfo
	 *            the values
	 * @param ffRecord
	 *            the flat file record
	 * @param updateUri
	 *            the update uri
	 * @param fieldReltio
	 *            the Reltio field
	 * @return the change info
	 * @throws JSONException 
	 */
	protected static ChangeInfo createUpdateChange2(JSONObject entityFieldDef, Map<String,String> changeInfo, FlatFileRecord ffRecord, String updateUri, JSONObject fieldReltio) throws JSONException {
		// Same as createUpdateChange, with fieldReltio added afterwards.
		ChangeInfo delta = createUpdateChange(entityFieldDef, changeInfo, ffRecord, updateUri);
		delta.fieldReltio = fieldReltio;
		return delta;
	}

	/**
	 * Creates the update change.
	 *
	 * @param entityFieldDef
	 *            the entity field def
	 * @param flatFileValues
	 *            the values
	 * @param ffRecord
	 *            the flat file record
	 * @param updateUri
	 *            the update uri
	 * @return the change info
	 * @throws JSONException 
	 */
	protected static ChangeInfo createUpdateChange(JSONObject entityFieldDef, Map<String,String> flatFileValues, FlatFileRecord ffRecord, String updateUri) throws JSONException {
		ChangeInfo delta = new ChangeInfo();

		delta.updateType = ChangeInfo.UPDATE_TYPE.UPDATE;
		delta.name = entityFieldDef.getString("name");
		delta.entityDef = entityFieldDef;
		
		delta.flatFileRecord = ffRecord;
		delta.updateUri = updateUri;
		delta.values = flatFileValues;
		
		delta.reltioTemplateType = 0;
		if (entityFieldDef.has("retioTemplateType")) {
			delta.reltioTemplateType = entityFieldDef.getInt("retioTemplateType");			
		}
		
		return delta;
	}
	
	/**
	 * Creates the update change without a flat file record.
	 *
	 * @param entityFieldDef the entity field def
	 * @param flatFileValues the values
	 * @param updateUri the update uri
	 * @return the change info
	 * @throws JSONException the JSON exception
	 */
	protected static ChangeInfo createUpdateChange(JSONObject entityFieldDef, Map<String,String> flatFileValues, String updateUri) throws JSONException {
		// The resulting change has a null flatFileRecord.
		return createUpdateChange(entityFieldDef, flatFileValues, null, updateUri);
	}

	/**
	 * Creates a IGNORE Change.
	 *
	 * @param entityFieldDef
	 *            the entity field def
	 * @param uri
	 *            the update uri
	 * @param ffValues
	 *            the values
	 * @return the change info
	 * @throws JSONException 
	 */
	protected static ChangeInfo createIgnoreChange(JSONObject entityFieldDef, String uri, Map<String,String> ffValues) throws JSONException {
		// An ignore change carries no flat file record and does not read the def's template type.
		ChangeInfo delta = new ChangeInfo();

		delta.updateType = ChangeInfo.UPDATE_TYPE.IGNORE;
		
		delta.name = entityFieldDef.getString("name");
		delta.entityDef = entityFieldDef;
		delta.values = ffValues;

		// Ignore and delete changes always carry 99999, whatever the def holds.
		delta.reltioTemplateType = 99999;
		delta.updateUri = uri;
		
		return delta;
	}

	
	/**
	 * Creates a DELETE Change.
	 *
	 * @param entityFieldDef
	 *            the entity field def
	 * @param reltioFieldEntity
	 *            the Reltio entity whose uri is deleted
	 * @param ffValues
	 *            the values
	 * @return the change info
	 * @throws JSONException 
	 */
	protected static ChangeInfo createDeleteChange(JSONObject entityFieldDef, JSONObject reltioFieldEntity, Map<String,String> ffValues) throws JSONException {
		ChangeInfo delta = new ChangeInfo();

		delta.updateType = ChangeInfo.UPDATE_TYPE.DELETE;
		
		delta.name = entityFieldDef.getString("name");
		delta.entityDef = entityFieldDef;
		delta.values = ffValues;

		delta.reltioTemplateType = 99999;
		// The target uri comes from the Reltio entity. A missing "uri" throws JSONException before
		// the change is returned.
		delta.updateUri = reltioFieldEntity.getString("uri");
		
		return delta;
	}

	/**
	 * Creates a DELETE Change.
	 *
	 * @param entityFieldDef
	 *            the entity field def
	 * @param ffValues
	 *            the values
	 * @param ffRecord
	 *            the flat file record
	 * @return the change info
	 * @throws JSONException 
	 */
	protected static ChangeInfo createDeleteChange1(JSONObject entityFieldDef, Map<String,String> ffValues, FlatFileRecord ffRecord) throws JSONException {
		// Unlike createDeleteChange, this leaves updateUri null and keeps the flat file record
		// instead.
		ChangeInfo delta = new ChangeInfo();

		delta.updateType = ChangeInfo.UPDATE_TYPE.DELETE;
		
		delta.name = entityFieldDef.getString("name");
		delta.entityDef = entityFieldDef;
		
		delta.flatFileRecord = ffRecord;
		delta.values = ffValues;

		delta.reltioTemplateType = 99999;
		
		return delta;
	}

	
}
