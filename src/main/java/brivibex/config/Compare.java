/*
 * Compares one pipe-delimited flat-file record with an entity JSON object and returns a list of
 * ChangeInfo items (inserts, updates, ignores and deletes) that would bring the entity in line
 * with the record. A JSON config drives the comparison: its "entityFieldDefs" array lists the
 * fields, and each field's "entityType" decides which compare method compareField dispatches to.
 * execute parses the record and then calls init and compareRecord in that order; compareRecord
 * walks every field definition and, when "compareAfterEnable" is set, hands the result to
 * afterCompare to split nested collection updates into per-attribute changes. All comparison
 * methods share the config, the entity and the record stored by init, plus the error buffer that
 * compareRecordInternal stores. queryJSONObject resolves the dotted paths in the config into
 * arrays of entity nodes.
 */
package brivibex.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Compare {
	/**
	 * Whole comparison config; besides the field definitions it supplies data-source keys, the
	 * entity-id index and flags such as "compareAfterEnable".
	 */
	private JSONObject m_joConfig;
	/**
	 * Field definitions from the config's "entityFieldDefs"; each gives a name, an entityType, a
	 * "reltoQuery" path into the entity and an "attributes" array mapping flat-file indexes to
	 * entity paths.
	 */
	private JSONArray m_arrEntityFieldDefs;

	/**
	 * Entity being compared; its top-level "uri" is the base of every insert and update path built
	 * here.
	 */
	private JSONObject m_jsonReltioEntity;
	private FlatFileRecord m_flatFileRecord;
	/**
	 * Shared error buffer, assigned by compareRecordInternal; helpers that pass it to the record's
	 * value getters depend on compareRecord having run first.
	 */
	private StringBuilder m_sbError;
	/**
	 * Stored trimmed by init; when non-empty it takes precedence over any data source name found
	 * in the record or the config.
	 */
	private String m_dataSourceNameOverride;
	/**
	 * When true, an update targets the matched value's own "uri" through createUpdateChange2; when
	 * false, the update is built with createInsertChange2 on the field path under the entity URI.
	 * execute sets it to true.
	 */
	public Boolean m_bDoUpdates = false;
	public Boolean nestedAttrSplTreatment = false;

	public static final int DELETE_TEMPLATE = 99999;
	/**
	 * Template codes written into reltioTemplateType: the expand code marks insert and update
	 * changes produced by afterCompareAttribCompare, and the ignore code marks changes produced
	 * for the null marker.
	 */
	public static final int EXPAND_NESTED_TEMPLATE = 100;
	public static final int SIMPLE_IGNORE_TEMPLATE = 101;
	/**
	 * Flat-file marker meaning the value should be cleared; afterCompareAttribCompare tests for it
	 * after trimming, and isSetNullSetOnReqField tests whether the value contains it.
	 */
	private static final String SETNULL = "+++SETNULL+++";
	private final boolean UPDATE_IF_VALUE_EMPTY = false;


	/**
	 * Resolves the name in precedence order: the override, then the raw record column at
	 * "flatFileDataSourceNameIndex", then the constant "flatFileDataSourceName". For example, with
	 * an empty override and a blank column 5, the config constant is returned; with none of these
	 * present the result is "". init must already have run, because the override is dereferenced
	 * without a null check.
	 */
	public String getDataSourceName() throws JSONException 
	{
		String dataSourceName = "";
		if (m_dataSourceNameOverride.length()>0)
		{
			dataSourceName = m_dataSourceNameOverride;
		}
		else
		{
			if (m_joConfig.has("flatFileDataSourceNameIndex"))
			{
				int Ind = m_joConfig.getInt("flatFileDataSourceNameIndex");
				dataSourceName = m_flatFileRecord.getValueRaw(Ind);
			}
			
			if ((dataSourceName==null) || (dataSourceName.isEmpty()))
			{
				if (m_joConfig.has("flatFileDataSourceName"))
				{
					dataSourceName = m_joConfig.getString("flatFileDataSourceName");
				}
			}
		}
		
		return dataSourceName; 
	}
	
	public String getDataSourceValue() throws JSONException 
	{
		FlatFileRecord rec = m_flatFileRecord;
		String value = rec.get_dataSourceValue();
		return value; 
	}

	/**
	 * getInt throws JSONException when the config lacks "flatFileReltioIdIndex", so this method
	 * must only be used with configs that define it.
	 */
	private String getReltioEntityId() throws JSONException 
	{
		int reltioIdIndex = m_joConfig.getInt( "flatFileReltioIdIndex" );
		String value = m_flatFileRecord.getValueRaw(reltioIdIndex);
		return value;
	}

	/**
	 * Static entry point: parses the raw record with a regex-escaped pipe as the delimiter and a
	 * single quote as the text qualifier, then compares it. The parse error buffer is handed on to
	 * compareRecord, so parse and compare messages collect in one StringBuilder.
	 */
	public static List<ChangeInfo> execute(JSONObject jsonConfig, JSONObject reltioJsonEntity, String strFlatFileRecord, boolean expandNested) throws Exception
	{

		//Load the flat file record json object for flat file value processing.
		StringBuilder sbError = new StringBuilder();

		String countryOverride = "";		

		String textQualifer = "'";
		FlatFileRecord flatFileEntityRecord = FlatFileRecord.load2(strFlatFileRecord, jsonConfig, "\\|", textQualifer, countryOverride, sbError);

		Compare comp = new Compare();
		// An empty override makes getDataSourceName fall back to the record column or the config
		// constant.
		comp.init(jsonConfig, reltioJsonEntity, flatFileEntityRecord, "");
		// Set after init so updates address the existing value URIs instead of the field path.
		comp.m_bDoUpdates = true;

		return comp.compareRecord(sbError);
	}

	/**
	 * Captures the shared state every compare method reads. getJSONArray throws if
	 * "entityFieldDefs" is missing, and because the override is trimmed, an override made only of
	 * spaces counts as no override.
	 */
	public void init(JSONObject jsonConfig, JSONObject entity, FlatFileRecord ffRec, String dataSourceNameOverride) throws JSONException, Exception 
	{
		m_joConfig = jsonConfig;
		m_arrEntityFieldDefs = jsonConfig.getJSONArray("entityFieldDefs");
		this.m_jsonReltioEntity = entity;
		this.m_flatFileRecord = ffRec;				
		m_dataSourceNameOverride = dataSourceNameOverride.trim();
		nestedAttrSplTreatment = true;	
	}

	/**
	 * Runs the field-by-field comparison, then the nested expansion only if "compareAfterEnable"
	 * is true; it defaults to false, so without the key the raw change list is returned.
	 */
	public List<ChangeInfo> compareRecord(StringBuilder sbError) throws JSONException, Exception
	{
		List<ChangeInfo> listChanges = compareRecordInternal(sbError);

		if (m_joConfig.optBoolean("compareAfterEnable", false)) {
			listChanges = afterCompare(listChanges);
		}

		return listChanges;
	}

	/**
	 * Visits every field definition in config order and concatenates the changes from
	 * compareField. A definition is skipped when it has "enable": false, or, for every type except
	 * 7, when any column in "requiredFlatFileIndexes" is blank after trimming. For example, with
	 * required indexes [3, 4] and column 4 holding " ", the field yields no changes.
	 */
	private List<ChangeInfo> compareRecordInternal(StringBuilder sbError) throws JSONException
	{
		m_sbError = sbError;
		List<ChangeInfo> listChanges = new ArrayList<ChangeInfo>();

			for (int i=0; i<m_arrEntityFieldDefs.length(); i++)
			{
				JSONObject entityFieldDef = m_arrEntityFieldDefs.getJSONObject(i);

				if (entityFieldDef.has("enable") && (!entityFieldDef.getBoolean("enable")))
				{
					//comparision disabled: Skip this attribute
					continue;
				}

				String entityFieldName = entityFieldDef.getString("name");
				Logger.info("Comparing field:  " + entityFieldName + " ...");

				// Top-level definitions must carry "entityType": getInt throws here, whereas
				// compareField would default a missing type to 0.
				int entityType = entityFieldDef.getInt("entityType");

				// Type 7 skips this gate because getFieldChangesForRefEntityReplace does its own
				// required-index check, and only when all of its values are empty.
				if (entityType != 7) //Not a RefEntity Replace method 
				{
					if (entityFieldDef.has("requiredFlatFileIndexes"))
					{
						boolean bSkip = false;
						JSONArray arrReqIndexes = entityFieldDef.getJSONArray("requiredFlatFileIndexes");
						for (int j=0; j<arrReqIndexes.length(); j++)
						{
							int indx = arrReqIndexes.getInt(j);
							String val= m_flatFileRecord.getValueRaw(indx).trim();
							if (val.length()==0)
								bSkip = true;
						}
						if (bSkip)
						{
							String comment = "";
							if (entityFieldDef.has("comment"))
								comment = entityFieldDef.getString("comment") + " ";
							Logger.info("\tNO CHANGE,  " + comment + "Skip - Record does not have all requiredFlatFileIndexes fields populated");
							continue;
						}
					}
				}

				// Passing false makes compareFieldCollection throw when a key-replacement value is
				// supplied but no matching collection item exists.
				List<ChangeInfo> list = compareField(entityFieldDef, false);
				list.forEach( change -> listChanges.add(change));
			}

		return listChanges;
	}
	/**
	 * Rebuilds the list in its original order. A change is expanded only when its definition is
	 * type 2, has "nestedExpand" true and carries a matched entity node (fieldReltio non-null);
	 * expansion replaces the whole-item change with per-attribute changes. When a required
	 * attribute holds the null marker, the original change is kept unexpanded, and every other
	 * change passes through untouched.
	 */
	public List<ChangeInfo> afterCompare(List<ChangeInfo> origChanges) throws Exception
	{
		Logger.info("\nExpanding Nested Attributes ...");

		ArrayList<ChangeInfo> listNew = new ArrayList<ChangeInfo>();
		
		for (ChangeInfo change : origChanges)
		{
			int entityType = change.entityDef.getInt("entityType");
			boolean isNestedExpand = change.entityDef.has("nestedExpand") && change.entityDef.getBoolean("nestedExpand");
			if (entityType == 2 && isNestedExpand && change.fieldReltio != null)
			{
				String nestedAttribDesc = (change.entityDef.has("comment")) ? 
						change.entityDef.getString("comment") + "." + change.entityDef.getString("name") :
							change.entityDef.getString("name");
				Logger.info("\tComparing attrib: " + nestedAttribDesc);

				JSONArray attribs = change.entityDef.getJSONArray("attributes");
				//Check if template has +++SETNULL+++ for a required field. Stop expanding and ignore.
				if(isSetNullSetOnReqField(attribs,change))
				{
				    listNew.add(change);
				    continue;
				}
				
				afterCompareAttribCompare(attribs, change, listNew);
			}
			else
			{
				listNew.add(change);
			}
		}
		return listNew;
	}

	
	/**
	 * Compares each attribute of a nested definition with the first node its "reltioFieldPath"
	 * finds inside the matched item. A missing node with a non-empty flat value gives an insert
	 * under the parent change's URI; a present node whose cleansed value differs
	 * case-insensitively gives either an ignore change (null marker) or an update flagged
	 * alwaysIgnore. Equal values and values missing on both sides produce nothing.
	 */
	private void afterCompareAttribCompare(JSONArray attribs, ChangeInfo change, ArrayList<ChangeInfo> listNew) throws JSONException
	{
		for (int i=0; i<attribs.length(); i++)
		{
			JSONObject attribDef = attribs.getJSONObject(i);

			String fieldDesc = (attribDef.has("comment")) ? 
					attribDef.getString("comment") + "." + attribDef.getString("name") :
						attribDef.getString("name");

					String reltioRelativeFieldPath = attribDef.getString("reltioFieldPath");
					JSONArray arr = queryJSONObject(change.fieldReltio, reltioRelativeFieldPath);
					if(arr == null || arr.length() == 0 ) {
						//no value in Reltio to compare aginst.
						HashMap<String, String> newChanges = new HashMap<String, String>();
						StringBuilder sbError = new StringBuilder();
						String flatFileValue = m_flatFileRecord.getValueCleansed(attribDef, sbError);
						// Both sides are empty, so there is nothing to insert.
						if (flatFileValue.length() == 0)	
						{
							Logger.debug("\t\tNo value in Flat File or in reltio Entity for field :  ???");
						}
						else {
							newChanges.put(attribDef.getString("name"), flatFileValue);
							// The insert goes beneath the parent item's update URI, with the
							// attribute name appended as the last path segment.
							String insertUri = change.updateUri + "/" + attribDef.getString("name");
							ChangeInfo newChange =  ChangeInfo.createInsertChange(attribDef, newChanges, m_flatFileRecord, insertUri);
							newChange.reltioTemplateType = EXPAND_NESTED_TEMPLATE;
							listNew.add(newChange);
							Logger.info("\t\tINSERT CHANGE FOUND, " + fieldDesc + ", Flat File Value: " + flatFileValue);
						}
						continue;
					}
					// Only the first node the path returns is compared; any further nodes for the
					// same attribute are not examined.
					JSONObject field = arr.getJSONObject(0);

					String updateUri = field.getString("uri");
					String reltioVal = getCleansedReltioValue(attribDef, field);
					StringBuilder sbError = new StringBuilder();
					String flatFileValue = m_flatFileRecord.getValueCleansed(attribDef, sbError);
					
					boolean isReltioValEqualFlatFileVal = flatFileValue.equalsIgnoreCase(reltioVal);
					
					if (isReltioValEqualFlatFileVal == false ) 
					{
						Logger.info("\t\tCHANGE FOUND, " + fieldDesc + ":  Reltio Value: " + reltioVal + ", Flat File Value: " + flatFileValue);
						
						HashMap<String, String> newChanges = new HashMap<String, String>();
						// Trimming lets a padded marker still count as the null marker, so the
						// value is ignored rather than written literally.
						if(flatFileValue.trim().equals(SETNULL)) {
							ChangeInfo newChange =  ChangeInfo.createIgnoreChange(attribDef, updateUri, null);
							newChange.reltioTemplateType = SIMPLE_IGNORE_TEMPLATE;
							listNew.add(newChange);
						}else {
								newChanges.put(attribDef.getString("name"), flatFileValue);
								ChangeInfo newChange =  ChangeInfo.createUpdateChange(attribDef, newChanges, m_flatFileRecord, updateUri);
								newChange.alwaysIgnore = true;
								newChange.reltioTemplateType = EXPAND_NESTED_TEMPLATE;
								listNew.add(newChange);
							}
					}
					else {
						Logger.debug("\t\tEQUAL, " + fieldDesc + ":  Reltio Value: " + reltioVal + ", Flat File Value: " + flatFileValue);
						
						}

		}

	}
	
	/**
	 * An attribute counts as required when its "flatFileIndex" (defaulting to -1) appears in the
	 * parent's "requiredFlatFileIndexes". The method returns true if any required attribute's
	 * cleansed value contains the null marker. For example, with required indexes [7, 9] and the
	 * attribute at index 9 cleansed to "+++SETNULL+++", the result is true. An attribute without
	 * an index gets -1 and matches only if -1 is listed.
	 */
	private boolean isSetNullSetOnReqField(JSONArray attribs, ChangeInfo change) throws JSONException
	{
		boolean result = false;
		JSONArray reqFields = change.entityDef.getJSONArray("requiredFlatFileIndexes");
		
		for (int i=0; i<attribs.length(); i++) {
			JSONObject attribDef = attribs.getJSONObject(i);
			//Check if the attribute is required
			boolean isRequiredField = false;
			int flatFileIndex = attribDef.optInt("flatFileIndex", -1);			
			for (int x =0; x<reqFields.length(); x++){
				int reqFieldIndx = reqFields.getInt(x);
				if(flatFileIndex == reqFieldIndx){
					isRequiredField = true;
				}
			}
			
			//Check if flatfile has SET NULL value for required field. 
			if(isRequiredField)
			{
				StringBuilder sbError = new StringBuilder();
				String flatFileValue = m_flatFileRecord.getValueCleansed(attribDef, sbError);
				if(flatFileValue.contains(SETNULL)){
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Always returns a fresh list filled by the handler for the type: 0 and 1 go to the simple
	 * compare, 2 to the collection compare, 3 to ref entity, 6 to ref relation (which recurses), 7
	 * to ref entity replace and 8 to delete. A missing type is treated as 0, and an unknown type
	 * is logged and yields an empty list.
	 */
	private List<ChangeInfo> compareField(JSONObject fieldDef, boolean bAllowInsertWithoutIgnore) throws JSONException
	{
		List<ChangeInfo> listChanges = new ArrayList<ChangeInfo>();

		int entityType = (fieldDef.has("entityType")) ? fieldDef.getInt("entityType") : 0;

		switch (entityType)
		{
		case 0:
			compareFieldSimple(fieldDef, listChanges);
			break;
		case 1:
			compareFieldSimple(fieldDef, listChanges);
			break;			
		case 2:
			compareFieldCollection(fieldDef, listChanges, bAllowInsertWithoutIgnore);
			break;
		case 3:
			compareFieldRefEntity(fieldDef, listChanges);
			break;
		case 6:
			compareRefRelation(fieldDef, listChanges);
			break;
		case 7:
			compareFieldRefEntityReplace(fieldDef, listChanges);
			break;
		case 8:
			createEntitydDeleteChange(fieldDef, listChanges);
			break;
		default:
			Logger.error("UNKNOWN entity type found: (" + entityType + ")");
		}

		return listChanges;
	}

	/**
	 * Picks the entity node whose refEntity.objectURI equals the raw record value at
	 * "refEntityFlatFileIndex"; the loop does not stop early, so the last matching node wins.
	 * Every node must carry refEntity.objectURI or getJSONObject throws. With no match the node
	 * stays null, which getFieldChangesForRefEntity turns into an insert.
	 */
	protected void compareFieldRefEntity(JSONObject fieldDef, List<ChangeInfo> listChanges) throws JSONException 
	{
		Integer ffIndex = fieldDef.getInt("refEntityFlatFileIndex");
		String objectURIFlatFile = m_flatFileRecord.getValueRaw(ffIndex);
		String query = fieldDef.getString("reltoQuery");
		JSONObject fieldEntity = null;
		//get json array form the entity using query path. it can be array of reftype for example headquarters
		JSONArray arrReltioNodes = queryJSONObject(m_jsonReltioEntity, query);		
		if (arrReltioNodes != null)
		{
			for (int j=0; j<arrReltioNodes.length(); j++)
			{
				JSONObject entityReltio  = arrReltioNodes.getJSONObject(j);				
				String objectURI = entityReltio.getJSONObject("refEntity").getString("objectURI");
				//compare reference objectURI with what we got from ffrecord. if same take that refobj Entity
				if (objectURIFlatFile.equals(objectURI))
				{
					fieldEntity = entityReltio;
				}
			}
		}
		if (fieldEntity == null)
			Logger.debug("\tRefEntity Not Found: " +  objectURIFlatFile);
		else
			Logger.debug("\tRefEntity Found: " +  objectURIFlatFile);

		getFieldChangesForRefEntity(fieldEntity, fieldDef, query, listChanges);
	}

	/**
	 * Uses the same URI matching as compareFieldRefEntity, but hands off to the replace logic,
	 * which may emit update, ignore or insert-typed changes.
	 */
	protected void compareFieldRefEntityReplace(JSONObject fieldDef, List<ChangeInfo> listChanges) throws JSONException 
	{
		Integer ffIndex = fieldDef.getInt("refEntityFlatFileIndex");
		String objectURIFlatFile = m_flatFileRecord.getValueRaw(ffIndex);
		String query = fieldDef.getString("reltoQuery");
		JSONObject fieldEntity = null;

		JSONArray arrReltioNodes = queryJSONObject(m_jsonReltioEntity, query);		

		if (arrReltioNodes != null)
		{
			for (int j=0; j<arrReltioNodes.length(); j++)
			{
				JSONObject entityReltio  = arrReltioNodes.getJSONObject(j);
				String objectURI = entityReltio.getJSONObject("refEntity").getString("objectURI");

				if (objectURIFlatFile.equals(objectURI))
				{
					fieldEntity = entityReltio;
				}
			}
		}

		if (fieldEntity == null)
			Logger.debug("\tRefEntity Not Found: " +  objectURIFlatFile);
		else
			Logger.debug("\tRefEntity Found: " +  objectURIFlatFile);

		getFieldChangesForRefEntityReplace(fieldEntity, fieldDef, query, listChanges);
	}
	
	/**
	 * Delete changes depend only on the flat-file values; the entity is not consulted.
	 */
	protected void createEntitydDeleteChange(JSONObject fieldDef, List<ChangeInfo> listChanges) throws JSONException 
	{
		getFieldChangesForEntityDelete(fieldDef, listChanges);
	}
	
	/**
	 * Looks for the collection item whose key attributes match the record. When no item matches,
	 * any attribute that has a non-empty "newflatFileIndex" value and a "flatFileIndex" means an
	 * existing key value was expected to be replaced. In that case the method throws unless
	 * inserts are allowed, as they are when called through compareRefRelation. If the query finds
	 * no collection at all, the item stays null and the field is treated as an insert.
	 */
	protected void compareFieldCollection(JSONObject fieldDef, List<ChangeInfo> listChanges, boolean bAllowInsertWithoutIgnore) throws JSONException 
	{
		String query = fieldDef.getString("reltoQuery");
		JSONObject fieldEntity = null;

		JSONArray arrReltioNodes = queryJSONObject(m_jsonReltioEntity, query);		

		if (arrReltioNodes != null)
		{
			fieldEntity = findMatchingEntityInCollection(fieldDef, arrReltioNodes, false);
			if (fieldEntity == null)
			{
				boolean isReplaceValue = false;
				StringBuilder ReplaceMessage = new StringBuilder();	
				if (fieldDef.has("attributes"))
				{
					JSONArray  jARR = fieldDef.getJSONArray("attributes");
					for (int i=0; i<jARR.length(); i++)
					{
						JSONObject Attdef  = jARR.getJSONObject(i);
						if (Attdef.has("newflatFileIndex"))
						{
							int newffIndex = Attdef.getInt("newflatFileIndex");
							String newflatFileValue = m_flatFileRecord.getValueRaw(newffIndex);
							//if newflatFileValue value is empty then both value and value newvalue will be processed together
							if ((!newflatFileValue.isEmpty()) && (newflatFileValue != null))
							{
								if(Attdef.has("flatFileIndex"))
								{
									int ffIndexkey = Attdef.getInt("flatFileIndex");							
									String ffvaluekey = m_flatFileRecord.getValueRaw(ffIndexkey);
									// Pairs are appended with no separator, for example "12->ABC"
									// followed directly by "14->XYZ".
									ReplaceMessage = ReplaceMessage.append(ffIndexkey + "->"+ ffvaluekey);
									isReplaceValue = true;
								}
							}
						}
					} 
				}

				if(isReplaceValue)
				{
					if (bAllowInsertWithoutIgnore)
					{
						fieldEntity=null;
					}
					else
						throw(new JSONException("\tERROR: FlatfileValue key->value is not found in the tenant " + ReplaceMessage)) ;
				}	

				Logger.debug("\tNot Found in Collection: " +  arrReltioNodes.toString());
			}
		}
		getFieldChangesForEntity(fieldEntity, fieldDef, query, listChanges);
	}
	/**
	 * Treats each attribute of a relation definition as a field definition of its own and
	 * dispatches it with inserts allowed, so attributes without an "entityType" take the simple
	 * compare.
	 */
	protected void compareRefRelation(JSONObject fieldDef, List<ChangeInfo> listChanges) throws JSONException 
	{
		JSONArray  jARR = fieldDef.getJSONArray("attributes");
		for (int i=0; i<jARR.length(); i++)
		{
			JSONObject Attdef  = jARR.getJSONObject(i);
			List<ChangeInfo> changes = compareField(Attdef, true);
			listChanges.addAll(changes);
		}
	}

	/**
	 * Compares the record against each entity value flagged "ov" and collects the changes in a
	 * temporary list. If any "ov" value produces no change, it counts as an exact match: the loop
	 * stops and every collected change is discarded. For example, with two "ov" values where the
	 * first differs (one update collected) and the second is equal, nothing is emitted. Values
	 * without the flag are never compared, and getBoolean throws if a node lacks "ov".
	 */
	protected void compareFieldSimple(JSONObject fieldDef, List<ChangeInfo> listChanges) throws JSONException 
	{
		boolean bExactMatchFound = false;
		List<ChangeInfo> listChangesFound = new ArrayList<ChangeInfo>();

		String query = fieldDef.getString("reltoQuery");
		JSONObject fieldEntity = null;
		JSONArray arrReltioNodes = queryJSONObject(m_jsonReltioEntity, query);
		boolean bNoOvValueFound = true;
		if (arrReltioNodes != null)
		{
			for (int i=0; i<arrReltioNodes.length(); i++)
			{
				JSONObject jo = arrReltioNodes.getJSONObject(i);

				if (jo.getBoolean("ov") == true)
				{
					fieldEntity = jo;
					bNoOvValueFound = false;
					int changesBefore = listChangesFound.size();
					getFieldChangesForEntity(fieldEntity, fieldDef, query, listChangesFound);
	
					if (listChangesFound.size() == changesBefore)
					{
						bExactMatchFound = true;
						break;
					}
				}
			}
		}
		// With no "ov" value at all, comparing against null yields an insert when the record has
		// values for the field.
		if (bNoOvValueFound)
		{
			getFieldChangesForEntity(fieldEntity, fieldDef, query, listChangesFound);

			if (listChangesFound.size() >0)
				Logger.info("\tCHANGE FOUND - Insert: " + query);
		}

		if (!bExactMatchFound)
		{
			for (int i=0; i<listChangesFound.size(); i++)
				listChanges.add(listChangesFound.get(i));
		}

	}

	/**
	 * Decides between insert and update for one entity node. A null node means insert. Otherwise
	 * the node is updated when its attributes differ, or when they match but the first attribute's
	 * old and new raw columns differ. Either change is emitted only when the record supplies at
	 * least one value for the field, and the first "attributes" entry must exist because it is
	 * read unconditionally.
	 */
	protected void getFieldChangesForEntity(JSONObject fieldReltio, JSONObject entityFieldDef, String query, List<ChangeInfo> listChanges) throws JSONException 
	{
		boolean doInsert = false;
		boolean doUpdate = false;
		boolean bignoreComparision = false;
		
		JSONObject jattributes = (JSONObject) entityFieldDef.getJSONArray("attributes").getJSONObject(0);
		// Comparison results are disregarded (equal still means update) when the config has both
		// the ref-entity and reset-value indexes and the first field definition is type 6.
		if (m_joConfig.has("flatFileRefEntityIndex") && m_joConfig.has("flatFileResetValueIndex") && ((m_arrEntityFieldDefs.getJSONObject(0).has("entityType"))))
		{
			int entityType = m_arrEntityFieldDefs.getJSONObject(0).getInt("entityType");

			if (entityType  == 6)
			{
				bignoreComparision = true;
			}
		}

		if (fieldReltio == null)
		{
			doInsert = true;
		}
		else
		{
			boolean areEqual = compareEnitityField(entityFieldDef, fieldReltio);

			if (areEqual && !bignoreComparision)
			{
				// The values match, but a differing replacement column still means the stored
				// value must change; equal old and new columns leave it as is.
				if (jattributes.has("newflatFileIndex"))
				{
					//check here for flatfile value and flatfile new value, if same don't change it 
					String ffValue = m_flatFileRecord.getValueRaw(jattributes.getInt("flatFileIndex"));
					String newffValue= m_flatFileRecord.getValueRaw(jattributes.getInt("newflatFileIndex"));
					if (!ffValue.equals(newffValue))
					{
						doUpdate = true;
					}
				}
			}
			else
			{
				doUpdate = true;
			}
		}
	
		//check isFlatFileFieldPopulated default false and the flag will be true if flatfileValue is populated.
		boolean isFlatFileFieldPopulated = false;
		Map<String, String> flatFileValues =  m_flatFileRecord.getFlatFileValues(entityFieldDef, false, m_sbError);
		
		if (!flatFileValues.isEmpty()) 
		{

			isFlatFileFieldPopulated =true;
		}

		if (doInsert && isFlatFileFieldPopulated)
		{
			String entityUri = m_jsonReltioEntity.getString("uri");
			// Dots in the query become path separators under the entity URI; for example,
			// "attributes.Phone" becomes "<entity uri>/attributes/Phone".
			String path = entityUri + "/" + query.replaceAll("\\.", "/");
            		String updateUri = path;
			
			ChangeInfo delta = ChangeInfo.createInsertChange(entityFieldDef, flatFileValues, m_flatFileRecord, updateUri);
			listChanges.add(delta);

		}
		if (doUpdate && isFlatFileFieldPopulated)
		{
			String updateUri = null;
			ChangeInfo delta = null;

			if (m_bDoUpdates)
			{
				updateUri = fieldReltio.getString("uri");
				delta = ChangeInfo.createUpdateChange2(entityFieldDef, flatFileValues, m_flatFileRecord, updateUri, fieldReltio);
			}
			else
			{
				String entityUri = m_jsonReltioEntity.getString("uri");
				String path = entityUri + "/" + query.replaceAll("\\.", "/");
                		updateUri = path;
				delta = ChangeInfo.createInsertChange2(entityFieldDef, flatFileValues, m_flatFileRecord, updateUri, fieldReltio);
			}

			listChanges.add(delta);// VALUE CHANGE
		}

	}

	/**
	 * Emits an insert unless a matched reference node compares equal, so a missing node always
	 * produces an insert. When the record supplies no values, ForceChange is set on the insert so
	 * the change is still flagged despite its empty value map.
	 */
	protected void getFieldChangesForRefEntity(JSONObject reltioFieldEntity, JSONObject entityFieldDef, String query, List<ChangeInfo> listChanges) throws JSONException
	{
		boolean doUpdate = true;

		if (reltioFieldEntity != null)
		{
			boolean areEqual = compareEnitityField(entityFieldDef, reltioFieldEntity);

			if (areEqual)
				doUpdate = false;
		}

		if (doUpdate)
		{
			StringBuilder sbError = new StringBuilder();
			Map<String, String> ffValues =  m_flatFileRecord.getFlatFileValues(entityFieldDef, false, sbError);
		
			String entityUri = m_jsonReltioEntity.getString("uri");
			String path = entityUri + "/" + query.replaceAll("\\.", "/");
            		String updateUri = path;
			ChangeInfo insert = ChangeInfo.createInsertChange(entityFieldDef, ffValues, m_flatFileRecord, updateUri);
			if (insert.values.size() == 0)
			{
				insert.ForceChange=true;
			}
			listChanges.add(insert);// VALUE CHANGE

			Logger.debug("Insert " +  query);
		}
	} 

	/**
	 * Reads the values with nulls substituted, and treats the field as empty when every value is
	 * null or empty (an empty map also counts). An empty field with any blank required column
	 * produces no change. The entity is compared only when some value is present, so an empty
	 * field always goes on to produce a change. An existing relation gives an update, or an ignore
	 * when empty, at the field path plus the relation's last URI segment; with no existing
	 * relation an update retyped as INSERT is built at the bare field path.
	 */
	protected void getFieldChangesForRefEntityReplace(JSONObject reltioFieldEntity, JSONObject entityFieldDef, String query, List<ChangeInfo> listChanges) throws JSONException
	{
		boolean doUpdate = true;
		boolean areAllffValuesNull = true;
		
		StringBuilder sbError = new StringBuilder();
		boolean bReplaceWithNulls = true;

		Map<String, String> ffValues =  m_flatFileRecord.getFlatFileValues(entityFieldDef, false, sbError, bReplaceWithNulls);

		//Check if any of the value to be updated is not null(if it is not null, areAllffValuesNull will false)
		for (Map.Entry<String, String> entry : ffValues.entrySet())
		{
			if ((entry.getValue()!=null) && (!entry.getValue().isEmpty()))
			{
				areAllffValuesNull = false;
				break;
			}
		}

		//This is to check if all the required values(which are populated for any refentity) to call insert are there or not populated
		if (areAllffValuesNull && entityFieldDef.has("requiredFlatFileIndexes"))
		{
			JSONArray arrReqIndexes = entityFieldDef.getJSONArray("requiredFlatFileIndexes");
			for (int j=0; j<arrReqIndexes.length(); j++)
			{
				int indx = arrReqIndexes.getInt(j);
				String val= m_flatFileRecord.getValueRaw(indx).trim();
				if (val.length()==0)
				{
					return;
				}
			}
		}

		// Skipping the comparison when all values are empty forces the ignore branch below for an
		// existing relation.
		if (reltioFieldEntity != null && areAllffValuesNull ==false)
		{
			boolean areEqual = compareEnitityField(entityFieldDef, reltioFieldEntity);

			if (areEqual)
				doUpdate = false;
		}

		ChangeInfo insert = null;

		if (doUpdate)
		{
			String updateUri;
			String entityUri = m_jsonReltioEntity.getString("uri");
			String path = "";
			String refRelationUri = "";
			path = entityUri + "/" + query.replaceAll("\\.", "/");

			String refEntityUri = null;
			if (entityFieldDef != null)
			{
				if (entityFieldDef.has("refEntity"))
				{
					JSONObject refEntity = entityFieldDef.getJSONObject("refEntity");
					if(refEntity.has("objectURIIndex"))
					{
						int indxEntityUri = refEntity.optInt("objectURIIndex", -1);
						if (indxEntityUri >=0)
							refEntityUri = m_flatFileRecord.getValueRaw(indxEntityUri).trim();					
					}
				}
			}

			if (reltioFieldEntity != null && reltioFieldEntity.has("refRelation"))
			{
				JSONObject refRelation = reltioFieldEntity.getJSONObject("refRelation");
				if (refRelation.has("objectURI"))
				{
					//get updateuri
					refRelationUri = refRelation.getString("objectURI");
					// Keeps the leading slash, so an objectURI ending in "relations/abc"
					// contributes "/abc" to the update URI.
					refRelationUri = refRelationUri.substring(refRelationUri.lastIndexOf("/"), refRelationUri.length());
				}

				updateUri = path + refRelationUri;

				if (areAllffValuesNull)
				{ 
					insert = ChangeInfo.createIgnoreChange(entityFieldDef, updateUri, ffValues);
				}
				else
				{
					if (refEntityUri != null && !refEntityUri.isEmpty() || !areAllffValuesNull)
					{
						// Values are re-read without null substitution so the update carries only
						// the values actually present in the record.
						ffValues = m_flatFileRecord.getFlatFileValues(entityFieldDef, false, sbError);
					}

					insert = ChangeInfo.createUpdateChange(entityFieldDef, ffValues, m_flatFileRecord, updateUri);
				}
			}
			else
			{
				updateUri = path + refRelationUri;

				if (refEntityUri != null && !refEntityUri.isEmpty() || !areAllffValuesNull)
				{
					ffValues = m_flatFileRecord.getFlatFileValues(entityFieldDef, false, sbError);
				}
				
				insert = ChangeInfo.createUpdateChange(entityFieldDef, ffValues, m_flatFileRecord, updateUri);
				insert.updateType = ChangeInfo.UPDATE_TYPE.INSERT;				
			}
			listChanges.add(insert);// VALUE CHANGE

			Logger.debug("Insert " +  query);

		}
	} 
	
	/**
	 * Emits a delete change whenever the record has values for the field, and nothing when the
	 * value map is empty.
	 */
	protected void getFieldChangesForEntityDelete(JSONObject entityFieldDef, List<ChangeInfo> listChanges) throws JSONException
	{		
		//check isFlatFileFieldPopulated default false and the flag will be true if flatfileValue is populated.
		boolean isFlatFileFieldPopulated = false;
		Map<String, String> flatFileValues =  m_flatFileRecord.getFlatFileValues(entityFieldDef, false, m_sbError);
		if (!flatFileValues.isEmpty()) 
		{	
			isFlatFileFieldPopulated =true;
		}

		ChangeInfo insert = null;

		if (isFlatFileFieldPopulated)
		{
			insert = ChangeInfo.createDeleteChange1(entityFieldDef, flatFileValues, m_flatFileRecord);
			listChanges.add(insert);// VALUE CHANGE
		}		
	} 
	
		
	private boolean compareEnitityField(JSONObject entityFieldDef, JSONObject reltioFieldEntity) throws JSONException
	{
		boolean doAllFieldsMatch = true;

		JSONArray entityDefAttribs = entityFieldDef.getJSONArray("attributes");

		doAllFieldsMatch = compareEntityFieldsInner(entityDefAttribs, reltioFieldEntity, doAllFieldsMatch);
		return doAllFieldsMatch;
	}

	/**
	 * Returns false if any compared attribute differs; the flag is threaded through the recursion
	 * and can only move from true to false. An attribute is skipped when it is disabled, when a
	 * required column is blank, when its own column is blank (checked only if no required list
	 * exists), or when none of its "requiredFlatFileIndexesOr" columns is populated. A skipped
	 * attribute never affects the result, so a blank record value is not reported as a difference.
	 */
	protected boolean compareEntityFieldsInner(JSONArray attribs, JSONObject reltioFieldEntity, boolean doAllFieldsMatch) throws JSONException {

		for (int i=0; i<attribs.length(); i++)
		{
			JSONObject entityDefAttrib = attribs.getJSONObject(i);

			if (entityDefAttrib.has("enable") && (!entityDefAttrib.getBoolean("enable")))
			{
				//comparision disabled: Skip this attribute
				continue;
			}
			boolean bSkip = false;

			if (entityDefAttrib.has("requiredFlatFileIndexes"))
			{
				JSONArray arrReqIndexes = entityDefAttrib.getJSONArray("requiredFlatFileIndexes");
				for (int j=0; j<arrReqIndexes.length(); j++)
				{
					int indx = arrReqIndexes.getInt(j);
					String val= m_flatFileRecord.getValueRaw(indx).trim();
					if (val.length()==0)
						bSkip = true;
				}

			}
			else if (entityDefAttrib.has("flatFileIndex"))
			{

				int index = entityDefAttrib.getInt("flatFileIndex");
				String val = m_flatFileRecord.getValueRaw(index).trim();
				if (val.length()==0)
					bSkip = true;
			}

			if (entityDefAttrib.has("requiredFlatFileIndexesOr"))
			{
				JSONArray arrReqIndexes = entityDefAttrib.getJSONArray("requiredFlatFileIndexesOr");
				boolean doesAnyExist = false;
				for (int j=0; j<arrReqIndexes.length(); j++)
				{
					int indx = arrReqIndexes.getInt(j);
					String val= m_flatFileRecord.getValueRaw(indx).trim();
					if (val.length()!=0)
						doesAnyExist = true;
				}

				if (doesAnyExist == false)
					bSkip = true;
			}

			if(bSkip)
			{
				String comment = "";
				if (entityDefAttrib.has("comment"))
					comment = entityDefAttrib.getString("comment") + " ";
				Logger.info("\tNO CHANGE,  " + comment + "Skip - Record does not have all requiredFlatFileIndexes fields populated");
				continue;
			}
			String reltioRelativeFieldPath = entityDefAttrib.getString("reltioFieldPath");
			// An attribute with its own "attributes" is a nested object. Type 2 picks the matching
			// collection item by key, other types take the first node, and the sub-attributes are
			// then compared against that node recursively.
			if (entityDefAttrib.has("attributes"))
			{
				JSONArray subEntityDefAttribs = entityDefAttrib.getJSONArray("attributes");

				JSONArray arr = queryJSONObject(reltioFieldEntity, reltioRelativeFieldPath);
				if (arr == null)
				{
					Logger.debug("\tQuery returned no results:  " + reltioRelativeFieldPath );
					doAllFieldsMatch = false;
				}
				else
				{
					JSONObject subEntity = null;
					if (entityDefAttrib.has("entityType") && entityDefAttrib.getInt("entityType") == 2)
					{
						String comment = (entityDefAttrib.has("comment")) ? entityDefAttrib.getString("comment") : reltioRelativeFieldPath;
						subEntity = findMatchingEntityInCollection(entityDefAttrib, arr, false);
						if (subEntity == null)
						{
							Logger.debug("\tItem not found in collection:  " + comment );
							doAllFieldsMatch = false;
							// No item in the collection matches the keys, so its sub-attributes
							// are not compared and the result is already false.
							continue;
						}
					}
					else
					{
						subEntity= arr.getJSONObject(0);
					}

					// compare the nested attributes against the sub entity
					doAllFieldsMatch = compareEntityFieldsInner(subEntityDefAttribs, subEntity, doAllFieldsMatch);
				}			
			}
			else
			{
				JSONObject jsonReltioVal = reltioFieldEntity;

				// An empty path compares the current node itself; otherwise the node is found by
				// query and reduced to its "ov"-flagged values.
				if (reltioRelativeFieldPath.length() >0)
				{
					JSONArray jarr = queryJSONObject(reltioFieldEntity, reltioRelativeFieldPath);					

					// A missing entity value counts as a difference only when the raw record value
					// is non-empty.
					if (jarr == null)
					{
						if (entityDefAttrib.has("flatFileIndex") == false)
							System.out.println("DEBUG:MDM5325 " + entityDefAttrib.toString());
						// getInt throws when the attribute has no "flatFileIndex", so leaf
						// attributes with a non-empty path need one.
						int index = entityDefAttrib.getInt("flatFileIndex");
						String rawVal = m_flatFileRecord.getValueRaw(index);
						if (rawVal.length()>0)
						{
							String fieldDesc = (entityDefAttrib.has("comment")) ? 
									entityDefAttrib.getString("comment") + "." + entityDefAttrib.getString("name") :
										entityDefAttrib.getString("name");
									Logger.info("\tCHANGE FOUND, " + fieldDesc + ", SubEntity query returned no results.  query: " + reltioRelativeFieldPath);
									doAllFieldsMatch = false;
						}
						
						continue;
					}

					JSONArray jarrFiltered = filterRetlioValuesArrByOv(jarr);
					if (jarrFiltered.length() == 0)
					{
						String fieldDesc = (entityDefAttrib.has("comment")) ?entityDefAttrib.getString("comment") + "." + entityDefAttrib.getString("name") :entityDefAttrib.getString("name");
						Logger.info("\tCHANGE FOUND, " + fieldDesc + ", SubEntity OV Filter returned no results.  query: " + reltioRelativeFieldPath);
						doAllFieldsMatch = false;
						continue;
					}
					else
					{
						jarr = jarrFiltered;
						// Only the first "ov" value is compared; the comparison is
						// case-insensitive on cleansed values.
						jsonReltioVal = jarr.getJSONObject(0);					}
				}			

				String reltioVal =  getCleansedReltioValue(entityDefAttrib, jsonReltioVal);
				String flatFileValue = m_flatFileRecord.getValueCleansed(entityDefAttrib, m_sbError);
				boolean isReltioValEqualFlatFileVal = flatFileValue.equalsIgnoreCase(reltioVal);

				String fieldDesc = (entityDefAttrib.has("comment")) ? 
						entityDefAttrib.getString("comment") + "." + entityDefAttrib.getString("name") :
							entityDefAttrib.getString("name");

						if (!isReltioValEqualFlatFileVal) 
						{
							Logger.info("\tCHANGE FOUND, " + fieldDesc + ":  Reltio Value: " + reltioVal + ", Flat File Value: " + flatFileValue);

							doAllFieldsMatch = false;
						}
						else
						{
							Logger.debug("\tEQUAL, " + fieldDesc + ":  Reltio Value: " + reltioVal + ", Flat File Value: " + flatFileValue);
						}
			}
		}
		return doAllFieldsMatch;
	}

	/**
	 * Normalizes an entity value by the attribute's "dataType" so it can be compared with the
	 * cleansed flat value. Types 0 and 3 return "value" unchanged. Type 1 parses a date, or a
	 * timestamp when longer than 10 characters, and reformats it with milliseconds in the JVM
	 * default time zone, appending a literal "Z". Type 2 prefers "lookupCode". Type 4 converts a
	 * timestamp with zone offset to epoch milliseconds as text. A parse failure leaves the raw
	 * value in place, and an unrecognized dataType returns "".
	 */
	protected String getCleansedReltioValue(JSONObject entityDefAttrib, JSONObject jsonReltioVal) throws JSONException {
		String reltioVal = "";
		int entityType = entityDefAttrib.getInt("dataType");
		switch (entityType)
		{
		case 0:  //string
			reltioVal = jsonReltioVal.getString("value");
			break;
		case 1:  //DATE
			try 
		{
			reltioVal = jsonReltioVal.getString("value");
			SimpleDateFormat reltioDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Date-only values parse to midnight, so a 10-character value comes back ending in
			// "T00:00:00.000Z".
			if (reltioVal.length() > 10)
				reltioDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			Date date = reltioDateFormat.parse(reltioVal);
			SimpleDateFormat formatFFDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			reltioVal = formatFFDate.format(date) + "Z";
		}
		catch (ParseException ex) 
		{
			Logger.error("\tERROR: Date Parse Error");
		}
		break;
		case 2://Lookup
			//value will be display value OVValue will be code Value
			reltioVal = jsonReltioVal.getString("value");

			if (jsonReltioVal.has("lookupCode"))
			{
				reltioVal = jsonReltioVal.getString("lookupCode");
			}
			else if (jsonReltioVal.has("lookupError"))
			{
				Logger.error("\tlookupError:  " + jsonReltioVal.getString("lookupError"));
			}
			else
			{
				Logger.error("\tVERIFY, Is this is a lookup?");
			}

			break;
		case 3: //reference entity
			reltioVal = jsonReltioVal.getString("value");
			break;
		case 4://datetime
			try 
		{
			reltioVal = jsonReltioVal.getString("value");
			SimpleDateFormat reltioTimeStampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Date dateTS = reltioTimeStampFormat.parse(reltioVal);
			Calendar c = Calendar.getInstance();
			c.setTime(dateTS);
			long time = c.getTimeInMillis();
			reltioVal = Long.toString(time);
		}
		catch (ParseException ex) 
		{
			Logger.error("\tERROR: Date Parse Error");
		}
		break;
		}
		return reltioVal;
	}

	/**
	 * True when any crosswalk that lists the attribute URL has type "configuration/sources/" plus
	 * the resolved data source name and a value equal to the record's data source value; both
	 * comparisons ignore case.
	 */
	private boolean crossWalkExistsForFlatFileDataSource(String attributeUrl) throws JSONException 
	{
		boolean xWalkExists = false;
		ArrayList<JSONObject> xwalks = getReltioEntityCrosswalks(attributeUrl);
		for (int i=0; i<xwalks.size(); i++)
		{
			JSONObject xWalk = xwalks.get(i);
			String flatFileDataSourceName = "configuration/sources/" + getDataSourceName();
			String flatFileDataSourceValue= getDataSourceValue();
			String xWalkDataSourceName = xWalk.getString("type");
			String xWalkDataSourceValue= xWalk.getString("value");
			if (xWalkDataSourceName.equalsIgnoreCase(flatFileDataSourceName) && (xWalkDataSourceValue.equalsIgnoreCase(flatFileDataSourceValue)))
			{
				xWalkExists = true;

			}
		}
		return xWalkExists;
	}

	/**
	 * Collects crosswalks whose "attributes" list contains the URL (case-insensitive); the break
	 * adds each crosswalk at most once. getJSONArray throws if the entity has no "crosswalks".
	 */
	private ArrayList<JSONObject> getReltioEntityCrosswalks(String attributeUrl) throws JSONException 
	{
		ArrayList<JSONObject> listXWalks = new ArrayList<JSONObject>();
		JSONArray arrXWalks = m_jsonReltioEntity.getJSONArray("crosswalks");
		for (int i=0; i<arrXWalks.length(); i++)
		{
			JSONObject xwalk = arrXWalks.getJSONObject(i);
			JSONArray arrAttribs = xwalk.getJSONArray("attributes");
			for (int j=0; j<arrAttribs.length(); j++)
			{
				String attrib = arrAttribs.getString(j);

				if (attributeUrl.equalsIgnoreCase(attrib))
				{
					listXWalks.add(xwalk);
					break;
				}
			}	
		}

		return listXWalks;
	}

	/**
	 * Keeps, in their original order, only the nodes whose "ov" flag is true; a node without the
	 * flag makes getBoolean throw.
	 */
	private JSONArray filterRetlioValuesArrByOv(JSONArray arrReltioValues) throws JSONException 
	{
		JSONArray arrReltioNodesNew = new JSONArray();
		for (int i=0; i<arrReltioValues.length(); i++)
		{
			JSONObject jo = arrReltioValues.getJSONObject(i);

			if (jo.getBoolean("ov") == true)
			{
				arrReltioNodesNew.put(jo);
			}
		}

		return arrReltioNodesNew;
	}

	/**
	 * Keeps the nodes whose cleansed value equals the record's cleansed value for the same
	 * definition, ignoring case.
	 */
	private JSONArray filterRelioValuesArrForExactMatches(JSONArray arrReltioValues, JSONObject fieldDef) throws JSONException 
	{
		JSONArray arrReltioNodesNew = new JSONArray();
		for (int i=0; i<arrReltioValues.length(); i++)
		{
			JSONObject jo = arrReltioValues.getJSONObject(i);

			String reltioVal =  getCleansedReltioValue(fieldDef, jo);
			String flatFileValue = m_flatFileRecord.getValueCleansed(fieldDef, m_sbError);
			boolean isReltioValEqualFlatFileVal = flatFileValue.equalsIgnoreCase(reltioVal);
			if (isReltioValEqualFlatFileVal)
				arrReltioNodesNew.put(jo);
		}

		return arrReltioNodesNew;
	}


	/**
	 * Resolves a dot-separated path and returns the result as an array, or null when a key is
	 * missing. Each segment may be a plain key, "key|*" for every array element, "key|field=value"
	 * for the first element with a matching field, or "key|n" for index n. Example:
	 * "attributes.Phone|*.value.Number" reads "attributes", takes every Phone element, queries
	 * "value.Number" inside each, and flattens all hits into one array.
	 */
	public static JSONArray queryJSONObject(JSONObject joRootNode, String query) throws JSONException 
	{
		String[] arrParts = query.split("\\.");
		Object joCurrentLevel = joRootNode;
		Object joNextLevel = null;

		for (int i=0; i<arrParts.length; i++)
		{
			String key = arrParts[i];

			String [] arr = key.split("\\|");
			String arrKey = arr[0];
			if (arr.length > 1)
			{
				if (arr[1]!=null && arr[1].equals("*")  )
				{ 
					//Do this long iteration if you want to pick up all items from an array.
					// on the last element in array, the pick up from array
					if (! ((JSONObject) joCurrentLevel).has(arrKey))
						return null;
					
					JSONArray arrVals = ((JSONObject) joCurrentLevel).getJSONArray(arrKey);

					// The rest of the path is rejoined and queried inside each element; elements
					// where it finds nothing are skipped, and objects and plain values are both
					// collected.
					if (i < arrParts.length - 1)
					{
						String[] qryParts = Arrays.copyOfRange(arrParts, i + 1, arrParts.length);
						StringJoiner joiner = new StringJoiner(".");
						for (int j=0; j<qryParts.length; j++)
							joiner.add(qryParts[j]);
						String qryNew = joiner.toString();
						JSONArray arrValsResult = new JSONArray();

						for (int k=0; k<arrVals.length(); k++)
						{
							JSONObject joNewRootNode = arrVals.getJSONObject(k);
							JSONArray arrQry = queryJSONObject(joNewRootNode, qryNew);
							if (arrQry == null)
								continue;

							for (int index=0; index<arrQry.length(); index++)
							{
								Object item = arrQry.get(index);
								String name;
								switch (name = item.getClass().getName()) {
								case "org.json.JSONObject":
								{
									JSONObject joVal = arrQry.getJSONObject(index);
									arrValsResult.put(joVal);
								}
								break;
								default:
								{
									String val = arrQry.getString(index);
									arrValsResult.put(val);
								}
								break;
								}
							}
						}
						arrVals = arrValsResult;
						// Setting i to the part count ends the outer loop once the assignment
						// below runs, because the recursion has already consumed the remaining
						// segments.
						i = arrParts.length;
					}

					joNextLevel = arrVals;			
				}
				else if (arr[1].contains("="))
				{
					String[] arrCrit = arr[1].split("=");
					//find distinct node in array based on criteria
					if (! ((JSONObject) joCurrentLevel).has(arrKey))
						return null;
					
					JSONArray ja = ((JSONObject) joCurrentLevel).getJSONArray(arrKey);
					boolean bFound = false;
					for (int nItm=0; nItm<ja.length(); nItm++)  
					{
						JSONObject joItem = ja.getJSONObject(nItm);
						// The item's field is compared through toString, so non-string fields
						// match by their text form, for example "ov=true" matches a boolean true.
						if (joItem.has(arrCrit[0]) && joItem.get(arrCrit[0]).toString().equals(arrCrit[1]))
						{
							joNextLevel = joItem;
							bFound = true;
							break;
						}
					}
					if (!bFound)
						return null;
				}
				else //array
				{
					// A non-numeric selector throws NumberFormatException, and an index past the
					// end makes ja.get throw JSONException.
					int arrIndex = Integer.parseInt(arr[1]);
					if (! ((JSONObject) joCurrentLevel).has(arrKey))
						return null;
					
					JSONArray ja = ((JSONObject) joCurrentLevel).getJSONArray(arrKey);
					joNextLevel = ja.get(arrIndex);	
				}
			}
			else
			{
				//check if joCurrentLevel is array..  if it is an array, go through each object in the array and get key
				//else just get key

				if (joCurrentLevel.getClass().getName().equals("org.json.JSONArray"))
				{
					JSONArray jArrNext = new JSONArray();
					JSONArray jArrItems = (JSONArray) joCurrentLevel;

					for (int nItm=0; nItm<jArrItems.length(); nItm++)  
					{
						if (jArrItems.get(nItm).getClass().getName().equals("org.json.JSONObject"))
						{
							if (jArrItems.getJSONObject(nItm).has(key))
							{
								//check if the key is a json object or the key is a json array
								if (jArrItems.getJSONObject(nItm).get(key).getClass().getName().equals("org.json.JSONArray")) {
									JSONArray jArrInnerItm = jArrItems.getJSONObject(nItm).getJSONArray(key);
									for (int nInnerItm=0; nInnerItm<jArrInnerItm.length(); nInnerItm++) { 
										jArrNext.put(jArrInnerItm.get(nInnerItm));									
									}
								}
								else
								{
									jArrNext.put(jArrItems.getJSONObject(nItm).get(key));
								}
							}
						}
					}

					if (jArrNext.length() == 0)
						return null;

					joNextLevel = jArrNext;
				}
				else
				{
					if (! ((JSONObject) joCurrentLevel).has(key))
						return null;
					
					joNextLevel = ((JSONObject) joCurrentLevel).get(key);

				}				
			}
			joCurrentLevel = joNextLevel;
		}

		// A single object or value found at the end is wrapped in a one-element array, so callers
		// always receive an array or null.
		JSONArray retVal = null;
		if (joCurrentLevel.equals(null))
		{
		}
		else if (joCurrentLevel.getClass().getName().equals("org.json.JSONArray"))
		{
			retVal = (JSONArray) joCurrentLevel;
		}
		else
		{
			retVal = new JSONArray();
			retVal.put(joCurrentLevel);
		}
		
		return retVal;
	}

	/**
	 * Returns the first node whose every key attribute ("isKey" true) matches, or null. The
	 * expected value is the attribute's constant "keyValue" or else the raw record column. The
	 * node's value is the first hit of the relative path (or the node itself when the path is
	 * empty), with "lookupCode" preferred for dataType 2. It must be flagged "ov", and the two
	 * values are compared trimmed and case-insensitively. A definition with no key attributes
	 * matches the first node.
	 */
	private JSONObject findMatchingEntityInCollection(JSONObject entityDef, JSONArray arrReltioNodes, boolean isDataSourceVerifed ) throws JSONException 
	{	
		JSONArray arrEntityDefAttribs = entityDef.getJSONArray("attributes");
		JSONObject retObject = null;

		for (int j=0; j<arrReltioNodes.length(); j++)
		{
			boolean isSameEntity = true;
			JSONObject reltioEntity = (JSONObject) arrReltioNodes.get(j);
			// When set, nodes without a crosswalk for the record's data source are skipped before
			// their keys are checked.
			if (isDataSourceVerifed)
			{
				String attribUri = reltioEntity.getString("uri");
				boolean dataSourceMatch = crossWalkExistsForFlatFileDataSource(attribUri);
				if (dataSourceMatch == false)
					continue;
			}

			for(int i = 0; i < arrEntityDefAttribs.length(); i++)
			{
				JSONObject entityDefAttrib = arrEntityDefAttribs.getJSONObject(i);
				boolean isKey = (entityDefAttrib.has("isKey")) ? entityDefAttrib.getBoolean("isKey") : false;

				if (isKey)
				{
					String reltioRelativeFieldPath = entityDefAttrib.getString("reltioFieldPath");
					String flatFileValue = "";
					if (entityDefAttrib.has("keyValue"))
					{
						flatFileValue = entityDefAttrib.getString("keyValue");
					}
					else
					{
						Integer flatFileIndex = entityDefAttrib.getInt("flatFileIndex");
						flatFileValue = m_flatFileRecord.getValueRaw(flatFileIndex);
					}

					//get reltioValue
					JSONObject valueEntity = reltioEntity;
					if (reltioRelativeFieldPath.length()>0)
					{
						JSONArray arr = queryJSONObject(reltioEntity, reltioRelativeFieldPath);
						if (arr == null)
						{
							isSameEntity = false;
							// The node is already rejected; continue only moves on to the next key
							// attribute, which cannot restore the match.
							continue;
						}

						valueEntity = arr.getJSONObject(0);
					}

					String value = valueEntity.getString("value");

					int dataType = entityDefAttrib.getInt("dataType");
					if (dataType == 2)
					{
						if (valueEntity.has("lookupCode"))
							value = valueEntity.getString("lookupCode");
					}

					boolean isOV = ((JSONObject) valueEntity).getBoolean("ov");
					if (isOV == false)
						isSameEntity = false; 

					if (flatFileValue.trim().equalsIgnoreCase(value.trim()) == false)
						isSameEntity = false;
				}
			}

			if (isSameEntity)	
			{
				retObject = reltioEntity;
				break;
			}
		}

		return retObject;
	}

	/**
	 * For each field definition of type 3 with "isRefEntity" true whose name is absent from the
	 * given changes, appends a forced insert at "<entity uri>/attributes/<name>". Names are
	 * matched exactly against change.name. Any exception is written to sbError, printed and
	 * rethrown, so changes added before the failure remain in the list.
	 */
	public void propogateRefEntityChanges(List<ChangeInfo> listChanges, StringBuilder sbError) throws JSONException,Exception
	{
		System.out.println("Inside propogateRefEntityChanges");	
		try
		{
			if(m_joConfig.has("entityFieldDefs"))
			{
				JSONArray  jaEntityFields = m_joConfig.getJSONArray("entityFieldDefs");
				for (int i=0; i<jaEntityFields.length(); i++)
				{
					JSONObject EntityFields  = jaEntityFields.getJSONObject(i);
					String AttrName = EntityFields.getString("name");
					if(EntityFields.has("entityType") && EntityFields.has("isRefEntity") && EntityFields.getInt("entityType") == 3 && EntityFields.getBoolean("isRefEntity") == true){

						boolean bRefAttrFound = false;
						for (ChangeInfo change : listChanges)
						{
							if (change.name.equals(AttrName)) {
								bRefAttrFound= true;  
								break;
							}
						}
						
						if(!bRefAttrFound)
						{
							String entityUri = m_jsonReltioEntity.getString("uri");
							String path= entityUri + "/attributes/" + AttrName;
				             		String updateUri = path;
							ChangeInfo newChange = new ChangeInfo();
							newChange = ChangeInfo.ForceInsertChange(EntityFields, null, m_flatFileRecord, updateUri);
							listChanges.add(newChange);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			String errorMessage="ERROR: " + ex.toString();
			sbError.append(errorMessage);
			ex.printStackTrace();
			throw ex;
		} 	

	}
}
