/*
 * Turns one parsed flat-file record plus a JSON configuration into JSON request bodies: a
 * one-entity insert array, a list of INSERT_ATTRIBUTE and IGNORE_ATTRIBUTE operations built from
 * ChangeInfo entries, or a flat external-info object. Insert building walks the entity
 * definition's field definitions, asks FlatFileRecord for each field's values, and turns them into
 * value objects with buildEnityJson, which recurses into child attributes. Crosswalk arrays come
 * from CreateCrosswalk2 or CreateCrossWalkArr. The update builders reuse buildEnityJson for each
 * change and resolve SETNULL markers against the existing entity JSON through
 * Compare.queryJSONObject, using a per-call URI map to skip repeated updates. The instance keeps
 * the last entity definition given to the insert builder in m_configEntityDef, which
 * nested-collection building reads, and the public DCRWithIgnore flag adds ignore operations to
 * updates.
 */
package brivibex.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder
{
	/**
	 * Entity definition most recently passed to the main insert builder. buildEnityJson and
	 * buildEnityJsonMDM5297 hand it to getNestedCollectionValues, so a nested collection
	 * (entityType 5) only sees a definition after an insert has been built on this same instance;
	 * until then it is null.
	 */
	private JSONObject m_configEntityDef = null;
	/**
	 * When true, each UPDATE change in both cumulative builders also emits an IGNORE_ATTRIBUTE for
	 * the old value's full URI. The first builder does the same for a change with alwaysIgnore set
	 * even when this is false. The JsonBuilder instances created inside those loops start with it
	 * false, but they are only used for createJsonSimple, which does not read it.
	 */
	public boolean DCRWithIgnore = false;
		
	public JsonBuilder()
	{
		
		
	}	
	
	/**
	 * Convenience insert entry point: it reads the optional flatFileSourceTableName from the
	 * entity definition and builds one crosswalk from dataSourceName and dataSourceValue with an
	 * empty delete date. dataSourceName is used exactly as passed, with no configuration/sources/
	 * prefix added, unlike the crosswalk the update builders attach.
	 */
	public JSONArray BuildEntityInsertMessage(FlatFileRecord record, JSONObject configEntityDef, String dataSourceValue, String dataSourceName, StringBuilder sbError) throws JSONException
	{
		Logger.debug("Building Entity Insert JSON");
		String strSourceTable = "";
		if (configEntityDef.has("flatFileSourceTableName"))
		{
			strSourceTable = configEntityDef.getString("flatFileSourceTableName");
		}
		
		JSONArray crossWalksArr = CreateCrosswalk2(dataSourceName, dataSourceValue,  "", strSourceTable);
		JSONArray body = BuildEntityInsertMessage(configEntityDef, record, sbError, crossWalksArr);

		return body;
	}

	/**
	 * Insert entry point for callers that have already built the entity's crosswalk array, for
	 * example with CreateCrossWalkArr; the array is placed on the entity unchanged.
	 */
	public JSONArray BuildEntityInsertMessage2(FlatFileRecord record, JSONObject configEntityDef, JSONArray crossWalksArr, StringBuilder sbError) throws JSONException
	{
		Logger.debug("Building Entity Insert JSON");
		
		JSONArray body = BuildEntityInsertMessage(configEntityDef, record, sbError, crossWalksArr);
		return body;
	}
	
	/**
	 * Builds a one-element array holding the entity insert: attributes from each enabled field
	 * definition, optional start/end objects and dates, the given crosswalks and the entity type.
	 * Errors from field value extraction are appended to sbError rather than thrown. A missing
	 * entity type configuration throws JSONException, but only after all attributes have been
	 * built.
	 */
	public JSONArray BuildEntityInsertMessage(JSONObject configEntityDef, FlatFileRecord record, StringBuilder sbError, JSONArray crossWalksArr) throws JSONException
	{		
		// Must happen before any buildEnityJson call below, since that method's nested-collection
		// branch reads this field.
		m_configEntityDef = configEntityDef;
		System.out.println("INPUT: " + Arrays.toString(record.get_arrFlatFileFields()));
		JSONObject attribs = new JSONObject();
		// parse all expected fields and values
		JSONArray configFieldDefsArray = configEntityDef.getJSONArray("entityFieldDefs");
		
		// Passed to getFlatFileValues for every field; an absent key means false.
		boolean outputNullValues = configEntityDef.has("outputNullValues")
				? configEntityDef.getBoolean("outputNullValues") : false;
				
		// check for requiredFlatFileIndexesOr here
		boolean bHasRequiredFields = true;
		if (configEntityDef.has("requiredFlatFileIndexesOr"))
		{			
			// Each inner array is one group of record indexes, and the record qualifies if every
			// index in at least one group holds a non-blank value after trim. Example: [[1,2],[5]]
			// with field 1 = "A", field 2 = "" and field 5 = "X" fails the first group and passes
			// the second, so attributes are built. When no group passes, attributes stay empty but
			// the entity is still emitted with its type and crosswalks.
			JSONArray arrReqIndexes = configEntityDef.getJSONArray("requiredFlatFileIndexesOr");
			bHasRequiredFields = false;
			requiredIndexes:for (int j = 0; j < arrReqIndexes.length(); j++)
			{
				boolean bAllValHaveData = true;
				JSONArray jArrIndx = arrReqIndexes.getJSONArray(j);
				for (int k = 0; k < jArrIndx.length(); k++)
				{	
					int indx = jArrIndx.getInt(k);
					String val = record.getValueRaw(indx).trim();				
					if (val.length() == 0)
						bAllValHaveData = false;
				}
				if (bAllValHaveData)
				{					
					bHasRequiredFields = true;
						// The labelled break leaves the outer group loop at the first satisfied
						// group; later groups are not checked.
						break requiredIndexes;
				}
			}
		}
		
		if (bHasRequiredFields)
		{
			for (int i = 0; i < configFieldDefsArray.length(); i++)
			{
				JSONObject configFieldDef = configFieldDefsArray.getJSONObject(i);
				
				// A field definition without an enable key counts as enabled.
				if (!configFieldDef.has("enable") || configFieldDef.getBoolean("enable"))
				{					
					// A fresh buffer per field, so this field's extraction errors can be logged on
					// their own before being added to the caller's sbError.
					StringBuilder sbErrorGetFlatFileValues = new StringBuilder();
					Map<String, String> values = record.getFlatFileValues(configFieldDef, outputNullValues, sbErrorGetFlatFileValues);
					 
					if (sbErrorGetFlatFileValues.length() > 0)
					{
						Logger.error("record.getFlatFileValues: " + sbErrorGetFlatFileValues);
						sbError.append(sbErrorGetFlatFileValues);
					}
					// Fields with no extracted values fall through to the else-if below, which
					// only handles child relations whose refEntity has a fixed objectURI.
					if (values.size() > 0)
					{					
						// buildEnityJson returns null when a required index is blank or nothing
						// was produced; such fields add nothing to the attributes.
						JSONObject field = buildEnityJson(configFieldDef, values, record);
						
						if (field != null)
						{					
							JSONObject value = field.getJSONObject("value");
							String name = configFieldDef.getString("name");
							
							int entityType = configFieldDef.getInt("entityType");		
							// Types 0 and 5 put the whole value array under the field name,
							// replacing any earlier field definition with the same name. All other
							// types append one wrapper object per definition to a shared array
							// under that name.
							if (entityType == 0)
							{
								// getJSONArray throws JSONException if the built value has no
								// top-level key equal to the field name, so the definition's
								// attribute names must include it.
								JSONArray arr = value.getJSONArray(name);
								Logger.debug(name + ": " + arr.getJSONObject(0));
								attribs.put(name, arr);
							}
							else if (entityType == 5) // Nested Collection
							{
								JSONArray arr = value.getJSONArray(name);
								Logger.debug(name + ": " + arr.getJSONObject(0));
								attribs.put(name, arr);
							}
							else // reference attribute, relation, or child relation
							{					
								// Reference attributes and relations are wrapped as {"value": ...,
								// "refEntity": ..., "refRelation": ...}; the two ref parts are
								// added only when the definition configures them.
								JSONObject valueTagObj = new JSONObject();
											
								valueTagObj.put("value", value);			
											
								if (configFieldDef.has("refEntity"))
								{						
									JSONObject configFieldRefEntity = configFieldDef.getJSONObject("refEntity");
									JSONObject retEnttity = new JSONObject();
						
									// refEntity carries crosswalks when configured, plus an
									// objectURI. A fixed objectURI takes precedence over
									// objectURIIndex, and the record value at objectURIIndex is
									// used only when it is non-empty, so the objectURI key may be
									// absent.
									if (configFieldRefEntity.has("crossWalks"))
									{							
										JSONArray arrRefEntityXWalk = new JSONArray();
										arrRefEntityXWalk = CreateCrossWalkArr(configFieldRefEntity, record);
										retEnttity.put("crosswalks", arrRefEntityXWalk);
									} 
									if (configFieldRefEntity.has("objectURI"))
									{
										String objectURI = configFieldRefEntity.getString("objectURI");
										retEnttity.put("objectURI", objectURI);
									}
									else if (configFieldRefEntity.has("objectURIIndex"))
									{
										int Index = configFieldRefEntity.getInt("objectURIIndex");
										String value1 = record.getValueRaw(Index);
										if (value1 != null && !value1.isEmpty())
										{
											retEnttity.put("objectURI", record.getValueRaw(Index)); 	
										}
									}
									valueTagObj.put("refEntity", retEnttity);
								}			
											
								// refRelation always gets a crosswalks array, which is empty when
								// the relation definition has no crossWalks key.
								if (configFieldDef.has("refRelation"))
								{						
									JSONObject configFieldRefRelation = configFieldDef.getJSONObject("refRelation");
									JSONArray arrRefRelationXWalk = CreateCrossWalkArr(configFieldRefRelation, record);
									JSONObject refRelationXWalk = new JSONObject();
									refRelationXWalk.put("crosswalks", arrRefRelationXWalk);						
							
									valueTagObj.put("refRelation", refRelationXWalk);
								}
											
								Logger.debug(name + ": " + valueTagObj);
								
								// Repeated definitions of the same reference field accumulate as
								// separate entries in one array instead of overwriting each other.
								if (attribs.has(name))
								{
									JSONArray arrValues = attribs.getJSONArray(name);
									arrValues.put(valueTagObj);
								}
								else
								{
									JSONArray valuesArr = new JSONArray();
									valuesArr.put(valueTagObj);
									attribs.put(name, valuesArr);
								}
							}	
						}
					}
					// if we do not find a lookup for entityType=3 i.e reltio child relations, check if we have an objectURI value 
					// and add the relation without looking up the reltioID
					else if (configFieldDef.getInt("entityType") == 3 && configFieldDef.has("refEntity") && configFieldDef.getJSONObject("refEntity").has("objectURI"))
					{
						// Builds the child relation with an empty value array. The branch
						// condition already requires refEntity.objectURI, so objectURI is set here
						// every time; objectURIIndex is not consulted in this branch.
						JSONObject valueTagObj = new JSONObject();
						String name = configFieldDef.getString("name");
						if (configFieldDef.has("refEntity"))
						{						
							JSONObject configFieldRefEntity = configFieldDef.getJSONObject("refEntity");
							JSONObject retEnttity = new JSONObject();
				
							if (configFieldRefEntity.has("crossWalks"))
							{							
								JSONArray arrRefEntityXWalk = new JSONArray();
								arrRefEntityXWalk = CreateCrossWalkArr(configFieldRefEntity, record);
								retEnttity.put("crosswalks", arrRefEntityXWalk);
							} 
							if (configFieldRefEntity.has("objectURI"))
							{
								String objectURI = configFieldRefEntity.getString("objectURI");
								retEnttity.put("objectURI", objectURI);
							}
							
							
							valueTagObj.put("refEntity", retEnttity);
							valueTagObj.put("value", new JSONArray());
						}			
									
						if (configFieldDef.has("refRelation"))
						{						
							JSONObject configFieldRefRelation = configFieldDef.getJSONObject("refRelation");
							JSONArray arrRefRelationXWalk = CreateCrossWalkArr(configFieldRefRelation, record);
							JSONObject refRelationXWalk = new JSONObject();
							refRelationXWalk.put("crosswalks", arrRefRelationXWalk);						
					
							valueTagObj.put("refRelation", refRelationXWalk);
						}
									
											
						if (attribs.has(name))
						{
							JSONArray arrValues = attribs.getJSONArray(name);
							arrValues.put(valueTagObj);
						}
						else
						{
							JSONArray valuesArr = new JSONArray();
							valuesArr.put(valueTagObj);
							attribs.put(name, valuesArr);
						}
					
					}
				}
			}
		}
		// The entity object is assembled after the attribute loop, so the attribute map is
		// complete when it is attached at the end.
		JSONObject insertEntity = new JSONObject();
		//add start and end objects
		if (configEntityDef.has("startObject"))
		{			
			// startObject and endObject are relation endpoints identified only by crosswalks built
			// from the record, each as {"crosswalks": [...]}.
			JSONObject configFieldRefEntity = configEntityDef.getJSONObject("startObject");
			JSONArray arrStartObjXWalk = CreateCrossWalkArr(configFieldRefEntity, record);
			JSONObject startObjXWalk = new JSONObject();
			startObjXWalk.put("crosswalks", arrStartObjXWalk); 	
			insertEntity.put("startObject" , startObjXWalk);
		} 		
		
		if (configEntityDef.has("endObject"))
		{			
			JSONObject configFieldRefEntity = configEntityDef.getJSONObject("endObject");
			JSONArray arrEndObjXWalk = CreateCrossWalkArr(configFieldRefEntity, record);
			JSONObject endObjXWalk = new JSONObject();
			endObjXWalk.put("crosswalks", arrEndObjXWalk); 	
			insertEntity.put("endObject" , endObjXWalk);
		}
				
		// add start/end dates		
		if (configEntityDef.has("startDate"))
		{
			JSONObject attribStartDate = configEntityDef.getJSONObject("startDate");
			// Dates go through getValueCleansed, which may append to sbError; the resulting string
			// is stored as it is.
			String startDateValue = record.getValueCleansed(attribStartDate, sbError);
			insertEntity.put("startDate", startDateValue);
		}
		if (configEntityDef.has("endDate"))
		{
			JSONObject attribdEndDate = configEntityDef.getJSONObject("endDate");
			String endDateValue = record.getValueCleansed(attribdEndDate, sbError);
			insertEntity.put("endDate", endDateValue);
		}		
		
		// add the crosswalks object to the entity
		insertEntity.put("crosswalks", crossWalksArr);
		
		String type = null;
		Object objReltioType = null;
		if (configEntityDef.has("reltioEntityType"))
		{
			// The fixed type config may be a plain string or an array of value definitions. For an
			// array, each element is resolved with getValueCleansed and the pieces are joined in
			// order, with no separator, onto an empty string. Example: two parts resolving to "A"
			// and "B" give the type "AB".
			objReltioType = configEntityDef.get("reltioEntityType");
			// if the reltioEntityType value is a String, use it
			if (!objReltioType.getClass().equals(String.class))
			{
				// start with an empty type
				type = "";
				JSONArray arrJsonReltioType = configEntityDef.getJSONArray("reltioEntityType");
				for (int nTyp = 0; nTyp < arrJsonReltioType.length(); nTyp++)
				{
					// loop through building up the type values
					JSONObject objJsonReltioType = arrJsonReltioType.getJSONObject(nTyp);
					type += record.getValueCleansed(objJsonReltioType, sbError);					
				}
			}
			else
				type = configEntityDef.getString("reltioEntityType");
		} 
		else if (configEntityDef.has("flatFileReltioEntityTypeValueIndex"))
		{
			// Used only when no fixed type is configured. A string value is a format pattern
			// filled from the record's string array through Preprocessor.applyFormatting, and a
			// number is a record index whose raw value becomes the type.
			Object obj = configEntityDef.get("flatFileReltioEntityTypeValueIndex");
			
			//If "value" is rule drived or Concatination
			if (obj.getClass().equals(String.class))
			{
				type = configEntityDef.getString("flatFileReltioEntityTypeValueIndex");
				type = Preprocessor.applyFormatting(type, record.getStringArray());
			}
			//The "value" is simple index
			else
			{
				int idxSourceVal = configEntityDef.getInt("flatFileReltioEntityTypeValueIndex");
				type = record.getValueRaw(idxSourceVal);
			}
		}		
		else
			throw new JSONException("EntityType configuration missing (reltioEntityType or flatFileReltioEntityTypeValueIndex required)");

		insertEntity.put("type", type);
		insertEntity.put("attributes", attribs);
		
		// The result is an array with exactly one entity in it.
		JSONArray body = new JSONArray();
		body.put(insertEntity);
		
		System.out.println("JSON: " + insertEntity.toString());
		return body;
	}	
		
	/**
	 * Overload with no source table, so the crosswalk attached to each operation has no
	 * sourceTable key.
	 */
	public JSONArray BuildCumulativeUpdateMessage(List<ChangeInfo> listChanges, JSONObject joEntity, FlatFileRecord ffRecord, String dataSourceName, String dataSourceValue) throws JSONException, Exception
	{

		return BuildCumulativeUpdateMessage(listChanges, joEntity, ffRecord, dataSourceName, dataSourceValue, "");
	}
	
	
	/**
	 * Turns each ChangeInfo into zero or more operations, appended to one array in list order: an
	 * INSERT_ATTRIBUTE whose newValue comes from the change's template type, and optionally an
	 * IGNORE_ATTRIBUTE. Values containing the +++SETNULL+++ marker are not sent as they are;
	 * depending on entity type and required fields, the marker is stripped or replaced by ignores
	 * of the matching attributes found in joEntity. The passed ChangeInfo objects may be modified:
	 * a nested-expand INSERT that matches an existing entry is switched to UPDATE with that
	 * entry's URI.
	 */
	public JSONArray BuildCumulativeUpdateMessage(List<ChangeInfo> listChanges, JSONObject joEntity, FlatFileRecord ffRecord, String dataSourceName, String dataSourceValue, String sourceTable) throws JSONException, Exception
	{
		JSONArray body = new JSONArray();

		// URIs already emitted in this call. An UPDATE whose URI is present skips its insert
		// operation but still runs its ignore handling. INSERT and UPDATE changes both record
		// their updateUri here once emitted.
		HashMap<String, String> mapUpdatedUris = new HashMap<String, String>();
		for (ChangeInfo change : listChanges)
		{
			JSONObject joUpdate = new JSONObject();
			JSONObject joUpdateIgnore = new JSONObject();
			boolean duplicateAttribute = false;
			// A null updateType gives the operation neither a type nor a uri, and builds no
			// ignore.
			if(change.updateType != null)
			{
				switch(change.updateType)
				{
				case INSERT:
					// add new value
					joUpdate.put("type", "INSERT_ATTRIBUTE");
					joUpdate.put("uri", change.updateUri);
					break;
				case UPDATE:
					// create ignore statement followed by new value
					int index = change.updateUri.lastIndexOf('/');
					String attributeURI = change.updateUri.substring(0, index);
					if (mapUpdatedUris.containsKey(change.updateUri))
					{
						duplicateAttribute = true;
					}
					joUpdate.put("type", "INSERT_ATTRIBUTE");
					joUpdate.put("uri", attributeURI);

					// If site default for DCR with IGNORE is set, OR specially called out, add IGNORE statement
					if (DCRWithIgnore || change.alwaysIgnore)
					{
						joUpdateIgnore.put("type", "IGNORE_ATTRIBUTE");
						joUpdateIgnore.put("uri", change.updateUri);
											
						JSONObject joUpdateIgnoreNewValue = new JSONObject();
						joUpdateIgnoreNewValue.put("value", true);								
						joUpdateIgnore.put("newValue", joUpdateIgnoreNewValue);
					}
					break;			
				case IGNORE:
					// add ignore statement
					joUpdateIgnore.put("type", "IGNORE_ATTRIBUTE");
					joUpdateIgnore.put("uri", change.updateUri);
					
					JSONObject joUpdateIgnoreNewValue = new JSONObject();
					joUpdateIgnoreNewValue.put("value", true);								
					joUpdateIgnore.put("newValue", joUpdateIgnoreNewValue);
					break;
				default:
					break;
				}
			}
				
			
			JSONObject newValue = null;
			boolean bAddedCrosswalk = false;
			// Only used for createJsonSimple. buildEnityJson below runs on this instance, so it
			// reads this builder's m_configEntityDef.
			JsonBuilder jsonBuilder = new JsonBuilder();
			JSONArray newValuesArray = new JSONArray();
			
			// The template type picks the newValue shape. Types 0 and 100 give [{"value": v}], 1
			// gives a built complex value, 99999 rewrites the operation type and sets a single
			// object, and 101 leaves newValue empty so no insert is emitted; any other number
			// throws.
			switch(change.reltioTemplateType)
			{
			// simple type
			case 0:
				String name = change.entityDef.getString("name");
				
				JSONArray attribs = change.entityDef.getJSONArray("attributes");
				JSONObject attrib = attribs.getJSONObject(0);	//only one node for simple type should exist
				// The value map is keyed by getNameKey of the single sub-attribute, not by the
				// field name.
				String nameKey = FlatFileRecord.getNameKey(attrib);
				
				newValuesArray = jsonBuilder.createJsonSimple(change.values.get(nameKey));
				joUpdate.put("newValue", newValuesArray);
				break;
				
				// complex type
			case 1:					
				boolean isRefentity = true;
				boolean isbodyNull = false;
				// Starts as an empty object so a change without values can still take the
				// ForceChange path below.
				newValue = new JSONObject();
				//special case to handle relations without parent entities.  new function built from buildEnityJson
				if (change.values != null && change.values.size() > 0)
				{
					newValue = buildEnityJson(change.entityDef, change.values, change.flatFileRecord);
				}
				// buildEnityJson returns null when nothing was built; replacing it with an empty
				// object keeps the length checks below valid.
				if(newValue == null)
				{
					System.out.println("Do I get here?");
					newValue = new JSONObject();
				}
				// Without values and without ForceChange, the newValue array stays empty and no
				// insert is emitted for this change.
				if((newValue != null && newValue.length() != 0) || change.ForceChange) 
				{
					// The reference-entity path applies to an INSERT of entity type 3 or 7 and to
					// an UPDATE of type 7, and only when the definition has both entityType and an
					// isRefEntity that is true.
					if ((change.updateType == ChangeInfo.UPDATE_TYPE.INSERT 
						|| (change.updateType == ChangeInfo.UPDATE_TYPE.UPDATE && 7 == change.entityDef.getInt("entityType")))
						&& change.entityDef.has("entityType") && change.entityDef.has("isRefEntity")
						&&(3 == change.entityDef.getInt("entityType") || 7 == change.entityDef.getInt("entityType"))
						&& change.entityDef.getBoolean("isRefEntity"))
						{	
							// An empty value is sent as an empty array when the change only links
							// a reference entity.
							if (newValue.length()==0)
							{
								newValue.put("value", new JSONArray());
								isbodyNull = true;
							}
							
							if (change.entityDef.has("refEntity"))
							{						
								JSONObject configFieldRefEntity = change.entityDef.getJSONObject("refEntity");
								JSONArray arrRefEntityXWalk = CreateCrossWalkArr(configFieldRefEntity, change.flatFileRecord);								
								JSONObject objRefEntity =  new JSONObject();
								// Reference entity identity is chosen in this order: a fixed
								// objectURI, then a non-empty record value at objectURIIndex, then
								// the crosswalks. Only the fixed objectURI keeps isRefentity true.
								if (configFieldRefEntity.has("objectURI"))
								{
									objRefEntity.put("objectURI", (configFieldRefEntity.getString("objectURI"))); 	
								}
								else if (configFieldRefEntity.has("objectURIIndex"))
								{
									int Index = configFieldRefEntity.getInt("objectURIIndex");
									String value = change.flatFileRecord.getValueRaw(Index);
									if (value != null && !value.isEmpty())
									{
										objRefEntity.put("objectURI", change.flatFileRecord.getValueRaw(Index)); 	
									}
								}
								else
								{	
									objRefEntity.put("crosswalks", arrRefEntityXWalk);
								}
								newValue.put("refEntity", objRefEntity);
								if (configFieldRefEntity.has("objectURI"))
								{
									isRefentity = true;
								} else
									isRefentity = false;
								bAddedCrosswalk = true;
							}
							else
							{
								isRefentity = false; //there is no reference entity, do not add new entity.
							}

							if (change.entityDef.has("refRelation"))
							{						
								JSONObject configFieldRefEntity = change.entityDef.getJSONObject("refRelation");
								JSONArray arrRefEntityXWalk = CreateCrossWalkArr(configFieldRefEntity, change.flatFileRecord);
								JSONObject retEnttityXWalk =  new JSONObject();
								retEnttityXWalk.put("crosswalks", arrRefEntityXWalk);

								newValue.put("refRelation", retEnttityXWalk);
								bAddedCrosswalk = true;
							}
						}
					// Decides whether the value is appended. Trace: a forced INSERT of type 3 with
					// no values and a refEntity that has only crossWalks sets isbodyNull true and
					// isRefentity false, so nothing is appended and no insert is emitted. With a
					// fixed objectURI, the value is appended. Outside the reference path
					// isbodyNull stays false, so a non-empty value is appended.
					if (!isbodyNull || isRefentity)
					{
						newValuesArray.put(newValue);
					}
				}
				joUpdate.put("newValue", newValuesArray);								
				break;
				
				// reference attribute
			case 100:
				// Reference attributes look their value up by the field name itself, unlike case
				// 0, which uses the sub-attribute's name key.
				String name2 = change.entityDef.getString("name");
			
				newValuesArray = jsonBuilder.createJsonSimple(change.values.get(name2));
				joUpdate.put("newValue", newValuesArray);
				break;	
				
			// reference relation
			case 101:
			// Reference relations contribute no newValue, so only the change's ignore, if one was
			// built, can be emitted.
			break;

			// special internal nodes
			case 99999:
				// update the name to the specified type
				name = change.entityDef.getString("name");
				joUpdate.put("type", name);

				// name, attribs, attrib and nameKey reuse the variables declared under case 0,
				// which share the scope of this switch block; moving or removing case 0 would
				// break these assignments.
				attribs = change.entityDef.getJSONArray("attributes");
				attrib = attribs.getJSONObject(0);	//only one node for simple type should exist
				nameKey = FlatFileRecord.getNameKey(attrib);	
				
				// newValue is set to the single object, not the array. With no values the
				// operation has no newValue and is not emitted, because newValuesArray stays
				// empty.
				if(change.values.size() != 0)
				{
					newValuesArray = jsonBuilder.createJsonSimple(change.values.get(nameKey));
					joUpdate.put("newValue", newValuesArray.getJSONObject(0));
				}				
				
				break;
				
			default:
				String errMessage = "Unsupported reltioTemplateType was used - " + Integer.toString(change.reltioTemplateType);
				throw new Exception(errMessage);
			}
			
			// add crosswalk source table 
			String sourceName = "configuration/sources/" + dataSourceName;
			String sourceValue = dataSourceValue;
			// Every operation gets one crosswalk, with the configuration/sources/ prefix added to
			// dataSourceName and an empty delete date; only the first element of the one-element
			// array is used.
			JSONArray crosswalkArr = CreateCrosswalk2(sourceName, sourceValue, "", sourceTable);
			JSONObject crosswalk = crosswalkArr.getJSONObject(0);	
			joUpdate.put("crosswalk", crosswalk);		

			boolean isSetNullFound = false;
			String keyName = "isKey";
			// Duplicate UPDATEs and changes with no new value skip the insert operation entirely,
			// but still reach the ignore step.
			if (newValuesArray.length() > 0 && !duplicateAttribute)
			{
				String tmpString = newValuesArray.toString();
				// The marker is searched for in the serialized array, so it matches anywhere in
				// nested values.
				if (tmpString.contains("+++SETNULL+++"))
				{
					// If we have INSERT, the entity may already exist - check for this.
					if (change.updateType == ChangeInfo.UPDATE_TYPE.INSERT && change.entityDef.optBoolean("nestedExpand", false))
					{
						// Switches the key flag used for matching, here and in the ignore step
						// below, to isKeySetNull.
						keyName = "isKeySetNull";
						String qry = change.entityDef.getString("reltoQuery");
						// Existing entries of this attribute in the current entity, selected by
						// the definition's query path.
						JSONArray collSubAttribs = Compare.queryJSONObject(joEntity, qry);
						if (entityDefHasKey(change.entityDef, collSubAttribs, keyName))
						{
							// This is INSERT and Entity has key with SetNull, we may have already inserted this
							// entity so we need to check for this.
							JSONArray matches =  findMatchingEntitiesInCollectionInternal(change.entityDef, ffRecord, collSubAttribs, keyName);

							if (matches.length() > 0)
							{
								// really update
								JSONObject match = matches.getJSONObject(0);
								// This changes the caller's ChangeInfo, so its type and URI stay
								// changed after this call returns.
								change.updateType = ChangeInfo.UPDATE_TYPE.UPDATE;
								String uri = match.getString("uri");
								change.updateUri = uri;
								
								// mark joUpdateIgnore so the ignore handling below runs for this change
								joUpdateIgnore.put("SetNull", "SETNULL");
							}
						}
					}
				
					// null attribute processing logic
					int entityType = change.entityDef.optInt("entityType", 0);
					// Only entity type 2 can still send a value that held the marker. When every
					// required record index is present and none holds the marker, the marker text
					// is removed from the serialized operation and the result is re-parsed; for
					// example "value":"+++SETNULL+++" becomes "value":"". Every other case sets
					// isSetNullFound, and no insert is sent.
					if (entityType == 2)
					{
						if (HasRequiredFields(change.entityDef, change.flatFileRecord))
						{
							// we now have complete object, we can use the object as is 
							// only filter out NULL
							body.put(new JSONObject(joUpdate.toString().replaceAll("\\+\\+\\+SETNULL\\+\\+\\+","")));
						
							// Records the URI so a later UPDATE of it in this list counts as a
							// duplicate.
							mapUpdatedUris.put(change.updateUri, change.updateUri);
						}
						else
							isSetNullFound = true;
					} else
						isSetNullFound = true;
				}
				else
				{
					body.put(joUpdate);
					mapUpdatedUris.put(change.updateUri, change.updateUri);
				}				
			}
			
			// With isSetNullFound set and no ignore built for this change, nothing at all is
			// emitted for it. Otherwise the SetNull marker is dropped, so only a real ignore is sent.
			if (!isSetNullFound)
				joUpdateIgnore.remove("SetNull");
			if (joUpdateIgnore != null && joUpdateIgnore.length() > 0)
			{
				// handle SETNULL here..
				// check if "SETNULL"
				if (isSetNullFound)
				{
					// IGNORE all other attrs associated with this change
					int entityType = change.entityDef.optInt("entityType", 0);

					// Types 0 and 1 ignore every existing entry the query returns. Type 2 ignores
					// only entries whose key attributes match the record, using keyName. Other
					// types ignore nothing, so the change emits no operation at all. The prepared
					// joUpdateIgnore itself is not sent on this path.
					JSONArray allToIgnore = new JSONArray();
					// find each attr and explicitly IGNORE
					if (entityType == 0 || entityType == 1)
					{
						String qry = change.entityDef.getString("reltoQuery");
						allToIgnore = Compare.queryJSONObject(joEntity, qry);
					} else if (entityType == 2)
					{
						// gather up and do matches here
						String qry = change.entityDef.getString("reltoQuery");
						JSONArray allToIgnoreUnfiltered = Compare.queryJSONObject(joEntity, qry);

						allToIgnore = findMatchingEntitiesInCollectionInternal(change.entityDef, ffRecord, allToIgnoreUnfiltered, keyName );
					}

					// Each entry found must carry a uri; getString throws otherwise.
					for (int i=0; i < allToIgnore.length(); i++)
					{
						JSONObject joIgnore = allToIgnore.getJSONObject(i);

						String uri = joIgnore.getString("uri");
						JSONObject ignore = new JSONObject();
						ignore.put("type", "IGNORE_ATTRIBUTE");
						ignore.put("uri", uri);
						
						JSONObject joIgnoreNewVal = new JSONObject();
						joIgnoreNewVal.put("value", true);
						ignore.put("newValue", joIgnoreNewVal);
						
						body.put(ignore);
					}
				} else
				{
					body.put(joUpdateIgnore);
				}
			}
			
		}
		return body;
	}
	
	/**
	 * Variant of the cumulative update builder with these differences: INSERT operations get
	 * newInsert true once any change so far in the list had entityType 2, since specialCaseFlag is
	 * not cleared within the call. Only DCRWithIgnore adds ignores to UPDATEs. UPDATE changes of
	 * template type 1 use buildEnityJsonMDM5297. Template types 100 and 101 throw. There is no
	 * nested-expand SETNULL lookup, and type-2 ignore matching uses isKey.
	 */
	public JSONArray BuildCumulativeUpdateMessageMDM5297(List<ChangeInfo> listChanges, JSONObject joEntity, FlatFileRecord ffRecord, String dataSourceName, String dataSourceValue, String sourceTable) throws JSONException, Exception
	{	
		JSONArray body = new JSONArray();

		HashMap<String, String> mapUpdatedUris = new HashMap<String, String>();
		boolean specialCaseFlag = false;
		
		for (ChangeInfo change : listChanges)
		{
			JSONObject joUpdate = new JSONObject();
			JSONObject joUpdateIgnore = new JSONObject();
			boolean duplicateAttribute = false;
			
			// Read with getInt, so every change's definition must have entityType or this throws
			// before anything is built for it.
			if(change.entityDef.getInt("entityType") == 2)	// special case to support newInsert for nested relations
			{
				specialCaseFlag = true;
			}
			
			if(change.updateType != null)
			{
				switch(change.updateType)
				{
				case INSERT:
					// add new value
					joUpdate.put("type", "INSERT_ATTRIBUTE");
					joUpdate.put("uri", change.updateUri);
					if (specialCaseFlag)
					 {
					// newInsert is only set for nested relations
						 joUpdate.put("newInsert", true);
					 }
					break;
				case UPDATE:
					// create ignore statement followed by new value
					int index = change.updateUri.lastIndexOf('/');
					String attributeURI = change.updateUri.substring(0, index);
					if (mapUpdatedUris.containsKey(change.updateUri))
					{
						duplicateAttribute = true;
					}
					joUpdate.put("type", "INSERT_ATTRIBUTE");
					joUpdate.put("uri", attributeURI);

					// If site default for DCR with IGNORE is set, add IGNORE statement
					if (DCRWithIgnore)
					{
						joUpdateIgnore.put("type", "IGNORE_ATTRIBUTE");
						joUpdateIgnore.put("uri", change.updateUri);
											
						JSONObject joUpdateIgnoreNewValue = new JSONObject();
						joUpdateIgnoreNewValue.put("value", true);								
						joUpdateIgnore.put("newValue", joUpdateIgnoreNewValue);
					}
					break;			
				case IGNORE:
					// add ignore statement
					joUpdateIgnore.put("type", "IGNORE_ATTRIBUTE");
					joUpdateIgnore.put("uri", change.updateUri);
					
					JSONObject joUpdateIgnoreNewValue = new JSONObject();
					joUpdateIgnoreNewValue.put("value", true);								
					joUpdateIgnore.put("newValue", joUpdateIgnoreNewValue);
					break;
				default:
					break;
				}
			}
				
			
			JSONObject newValue = null;
			boolean bAddedCrosswalk = false;
			JsonBuilder jsonBuilder = new JsonBuilder();
			JSONArray newValuesArray = new JSONArray();
			
			switch(change.reltioTemplateType)
			{
			// simple type
			case 0:
				String name = change.entityDef.getString("name");
				
				JSONArray attribs = change.entityDef.getJSONArray("attributes");
				JSONObject attrib = attribs.getJSONObject(0);	//only one node for simple type should exist
				String nameKey = FlatFileRecord.getNameKey(attrib);
				
				newValuesArray = jsonBuilder.createJsonSimple(change.values.get(nameKey));
				joUpdate.put("newValue", newValuesArray);
				break;
				
				// complex type
			case 1:					
				boolean isRefentity = true;
				boolean isbodyNull = false;
				newValue = new JSONObject();
				//special case to handle relations without parent entities.  new function built from buildEnityJson
				if (change.values != null && change.values.size() > 0)
				{
					System.out.println("DCH: value of updateType: |" + change.updateType + "|");
					// updateType is dereferenced here, so a template type 1 change with values
					// needs a non-null updateType.
					if (change.updateType.toString().equals("UPDATE"))
					{
						// New function for UPDATE/DCR cases.  The two code sections have slightly different logic
						// (hack), so keep the code distinct.
						newValue = buildEnityJsonMDM5297(change.entityDef, change.values, change.flatFileRecord);
					}
					else
					{
						newValue = buildEnityJson(change.entityDef, change.values, change.flatFileRecord);
					}
				}
				if(newValue == null)
				{
					System.out.println("Do I get here?");
					newValue = new JSONObject();
				}
				if((newValue != null && newValue.length() != 0) || change.ForceChange) 
				{
					if ((change.updateType == ChangeInfo.UPDATE_TYPE.INSERT 
						|| (change.updateType == ChangeInfo.UPDATE_TYPE.UPDATE && 7 == change.entityDef.getInt("entityType")))
						&& change.entityDef.has("entityType") && change.entityDef.has("isRefEntity")
						&&(3 == change.entityDef.getInt("entityType") || 7 == change.entityDef.getInt("entityType"))
						&& change.entityDef.getBoolean("isRefEntity"))
						{	
							if (newValue.length()==0)
							{
								newValue.put("value", new JSONArray());
								isbodyNull = true;
							}
							
							if (change.entityDef.has("refEntity"))
							{						
								JSONObject configFieldRefEntity = change.entityDef.getJSONObject("refEntity");
								JSONArray arrRefEntityXWalk = CreateCrossWalkArr(configFieldRefEntity, change.flatFileRecord);								
								JSONObject objRefEntity =  new JSONObject();
								if (configFieldRefEntity.has("objectURI"))
								{
									objRefEntity.put("objectURI", (configFieldRefEntity.getString("objectURI"))); 	
								}
								else if (configFieldRefEntity.has("objectURIIndex"))
								{
									int Index = configFieldRefEntity.getInt("objectURIIndex");
									String value = change.flatFileRecord.getValueRaw(Index);
									if (value != null && !value.isEmpty())
									{
										objRefEntity.put("objectURI", change.flatFileRecord.getValueRaw(Index)); 	
									}
								}
								else
								{
									objRefEntity.put("crosswalks", arrRefEntityXWalk);
								}
								newValue.put("refEntity", objRefEntity);
								if (configFieldRefEntity.has("objectURI"))
								{
									isRefentity = true;
								} else
									isRefentity = false;
								bAddedCrosswalk = true;
							}
							else
							{
								isRefentity = false; //there is no reference entity, do not add new entity.
							}

							if (change.entityDef.has("refRelation"))
							{						
								JSONObject configFieldRefEntity = change.entityDef.getJSONObject("refRelation");
								JSONArray arrRefEntityXWalk = CreateCrossWalkArr(configFieldRefEntity, change.flatFileRecord);
								JSONObject retEnttityXWalk =  new JSONObject();
								retEnttityXWalk.put("crosswalks", arrRefEntityXWalk);

								newValue.put("refRelation", retEnttityXWalk);
								bAddedCrosswalk = true;
							}
						}
					if (!isbodyNull || isRefentity)
					{
						newValuesArray.put(newValue);
					}
				}
				joUpdate.put("newValue", newValuesArray);								
				break;

			// special internal nodes
			case 99999:
				// update the name to the specified type
				name = change.entityDef.getString("name");
				joUpdate.put("type", name);
					
				attribs = change.entityDef.getJSONArray("attributes");
				attrib = attribs.getJSONObject(0);	//only one node for simple type should exist
				nameKey = FlatFileRecord.getNameKey(attrib);	
				
				if(change.values.size() != 0)
				{
					newValuesArray = jsonBuilder.createJsonSimple(change.values.get(nameKey));
					joUpdate.put("newValue", newValuesArray.getJSONObject(0));
				}				
				
				break;
				
			default:
				String errMessage = "Unsupported reltioTemplateType was used - " + Integer.toString(change.reltioTemplateType);
				throw new Exception(errMessage);
			}
			
			// add crosswalk source table 
			String sourceName = "configuration/sources/" + dataSourceName;
			String sourceValue = dataSourceValue;
			JSONArray crosswalkArr = CreateCrosswalk2(sourceName, sourceValue, "", sourceTable);
			JSONObject crosswalk = crosswalkArr.getJSONObject(0);	
			joUpdate.put("crosswalk", crosswalk);		

			boolean isSetNullFound = false;
			// Same emission rules as the first builder: the insert is skipped for duplicates or an
			// empty new value, and SETNULL is resolved by entity type and required fields.
			if (newValuesArray.length() > 0 && !duplicateAttribute)
			{
				String tmpString = newValuesArray.toString();
				if (tmpString.contains("+++SETNULL+++"))
				{
					// null attribute processing logic
					int entityType = change.entityDef.optInt("entityType", 0);
					if (entityType == 2)
					{
						if (HasRequiredFields(change.entityDef, change.flatFileRecord))
						{
							// we now have complete object, we can use the object as is 
							// only filter out NULL
							body.put(new JSONObject(joUpdate.toString().replaceAll("\\+\\+\\+SETNULL\\+\\+\\+","")));
						
							mapUpdatedUris.put(change.updateUri, change.updateUri);
						}
						else
							isSetNullFound = true;
					} else
						isSetNullFound = true;
				}
				else
				{
					body.put(joUpdate);
					mapUpdatedUris.put(change.updateUri, change.updateUri);
				}				
			}
			
			// There is no SetNull marker here, so the SETNULL ignore path runs only when the
			// update type already built an ignore.
			if (joUpdateIgnore != null && joUpdateIgnore.length() > 0)
			{
				// handle SETNULL here..
				// check if "SETNULL"
				if (isSetNullFound)
				{
					// IGNORE all other attrs associated with this change
					int entityType = change.entityDef.optInt("entityType", 0);

					JSONArray allToIgnore = new JSONArray();
					// find each attr and explicitly IGNORE
					if (entityType == 0 || entityType == 1)
					{
						String qry = change.entityDef.getString("reltoQuery");
						allToIgnore = Compare.queryJSONObject(joEntity, qry);
					} else if (entityType == 2)
					{
						// gather up and do matches here
						String qry = change.entityDef.getString("reltoQuery");
						JSONArray allToIgnoreUnfiltered = Compare.queryJSONObject(joEntity, qry);

						// Type-2 ignores are filtered by the ordinary isKey flags.
						allToIgnore = findMatchingEntitiesInCollection(change.entityDef, ffRecord, allToIgnoreUnfiltered);
					}

					for (int i=0; i < allToIgnore.length(); i++)
					{
						JSONObject joIgnore = allToIgnore.getJSONObject(i);

						String uri = joIgnore.getString("uri");
						JSONObject ignore = new JSONObject();
						ignore.put("type", "IGNORE_ATTRIBUTE");
						ignore.put("uri", uri);
						
						JSONObject joIgnoreNewVal = new JSONObject();
						joIgnoreNewVal.put("value", true);
						ignore.put("newValue", joIgnoreNewVal);
						
						body.put(ignore);
					}
				} else
				{
					body.put(joUpdateIgnore);
				}
			}
			
		}
		return body;
	}


	// See if entityDef has key requested
	private boolean entityDefHasKey(JSONObject entityDef, JSONArray collSubAttribs, String keyName) throws JSONException
	{			
		// Returns true if any attribute definition carries keyName, whatever its boolean value.
		boolean hasKey = false;

		JSONArray arrEntityDefAttribs = entityDef.getJSONArray("attributes");
		for (int i = 0; i < arrEntityDefAttribs.length(); i++)
		{
			JSONObject attrib = arrEntityDefAttribs.getJSONObject(i);
			if (attrib.has(keyName))
			{
				hasKey = true;
			}
		}

		return hasKey;
	}


	/**
	 * Key matching with the ordinary isKey flags.
	 */
	private JSONArray findMatchingEntitiesInCollection(JSONObject entityDef, FlatFileRecord ffRecord, JSONArray arrReltioNodes) throws JSONException
	{			
		String keyString = "isKey";
		
		JSONArray matches = findMatchingEntitiesInCollectionInternal(entityDef, ffRecord, arrReltioNodes, keyString );

		return matches;
	}

	// Only difference between key and setNull is which key we use to compare results - so keyString comes in
	private JSONArray findMatchingEntitiesInCollectionInternal(JSONObject entityDef, FlatFileRecord ffRecord, JSONArray arrReltioNodes, String keyString)
				throws JSONException 
	{
		// An existing node matches when, for every attribute definition whose keyString flag is
		// true, the node's value equals the record's value after trim and ignoring case. The
		// record value is a fixed keyValue when configured, else the raw field at flatFileIndex. A
		// definition with no key attributes matches every node.
		JSONArray arrEntityDefAttribs = entityDef.getJSONArray("attributes");
		JSONArray matches = new JSONArray();

		for (int j = 0; j < arrReltioNodes.length(); j++)
		{
			boolean isSameEntity = true;
			JSONObject reltioEntity = (JSONObject)arrReltioNodes.get(j);

			for (int i = 0; i < arrEntityDefAttribs.length(); i++)
			{
				JSONObject entityDefAttrib = arrEntityDefAttribs.getJSONObject(i);
				boolean isKey;
				if (entityDefAttrib.has(keyString))
					isKey = entityDefAttrib.getBoolean(keyString);
				else
					isKey = false;

				if (isKey)
				{
					String reltioRelativeFieldPath = entityDefAttrib.getString("reltioFieldPath");
					String flatFileValue = "";
					if (entityDefAttrib.has("keyValue"))
					{
						flatFileValue = entityDefAttrib.getString("keyValue");						
					} else 
					{
						Integer flatFileIndex = entityDefAttrib.getInt("flatFileIndex");
						flatFileValue = ffRecord.getValueRaw(flatFileIndex);
					}
					
					// Parse the reltioRelativeFieldPath to get the URI for the attribute's value
					JSONObject valueEntity = reltioEntity;
					// An empty relative field path compares the node's own value; otherwise the
					// first result of the path query is used, and a null result marks the node as
					// not matching.
					if (reltioRelativeFieldPath.length() > 0)
					{
						JSONArray arr = Compare.queryJSONObject(reltioEntity, reltioRelativeFieldPath);
						if (arr == null)
						{
							isSameEntity = false;
							continue;
						}
						// An empty query result makes getJSONObject(0) throw JSONException to the
						// caller.
						valueEntity = arr.getJSONObject(0);
					}

					// Resolve the value depending on what kind if UDT it is
					// by default its just the value
					String value = valueEntity.getString("value");

					// If its a lookup, use the lookup code not value
					int dataType = entityDefAttrib.getInt("dataType");
					// For dataType 2, the lookupCode is compared instead of the display value when
					// present. Example: the record value "us " matches a node with lookupCode
					// "US".
					if (2 == dataType && valueEntity.has("lookupCode"))
					{
						value = valueEntity.getString("lookupCode");
					}
					if (!flatFileValue.trim().equalsIgnoreCase(value.trim()))
						isSameEntity = false;
				}
			}

			if(isSameEntity)
			{
				matches.put(reltioEntity);
			}
		}

		return matches;
	}
	
	/**
	 * Builds a flat name-to-value object from the first entity definition only. For each field
	 * definition, the value is read from the map returned by getFlatFileValues under the name key
	 * of its first sub-attribute. Extraction errors go to sbError. org.json drops keys put with
	 * null, so a field with no value leaves no key.
	 */
	public static JSONObject buildExternalInfoJson(FlatFileRecord ffRec, JSONObject configRootExtInfo, StringBuilder sbError) throws JSONException
	{
		JSONObject extInfoBody = new JSONObject();
		JSONArray arrEntityDefs = configRootExtInfo.getJSONArray("entityDefs");
		JSONObject entityDef = arrEntityDefs.getJSONObject(0);	//assume single entityDef for now
		// parse all expected fields and values
		JSONArray arrEntityFieldDefs = entityDef.getJSONArray("entityFieldDefs");
		
		for (int i = 0; i < arrEntityFieldDefs.length(); i++)
		{
			JSONObject attribDef = arrEntityFieldDefs.getJSONObject(i);

			Map<String, String> ffValues = ffRec.getFlatFileValues(attribDef, false, sbError);
			
			JSONArray subAttribArr = attribDef.getJSONArray("attributes");
			JSONObject subAttrDef = subAttribArr.getJSONObject(0);
			String fieldName = attribDef.getString("name");
			String nameKey = FlatFileRecord.getNameKey(subAttrDef);
			String fieldVal = ffValues.get(nameKey);
			
			extInfoBody.put(fieldName, fieldVal);
		}
		
		return extInfoBody;
	}	
	
	/**
	 * Build a JSON object for the specified Reltio field.
	 * Attributes with child attributes are handled recursively.
	 * 
	 * @param entityDef
	 * @param values
	 * @param record
	 * @return the value object, or null if nothing was built
	 * @throws JSONException 
	 */
	public JSONObject buildEnityJson(JSONObject entityDef, Map<String, String> values, FlatFileRecord record) throws JSONException
	{	
		JSONObject valueTop = new JSONObject();
		if (entityDef.has("entityType") && entityDef.getInt("entityType") == 5) // Nested Collection we do NOT handle the same as other fields...
		{
			StringBuilder sbError = new StringBuilder();
			// Nested collections ignore the values map and read every row from the record via the
			// stored m_configEntityDef. Each row map becomes {"value": {field: [{"value": v}]}},
			// and all rows go into one array under the collection's name.
			List<Map<String,String>> collection = record.getNestedCollectionValues(m_configEntityDef, entityDef, sbError);
			
			// Outer level should be a type, we use the name
			String nameCollection = entityDef.getString("name");
			
			// Now add the values below this
			JSONArray arrEntities = new JSONArray();
			for (Map<String,String> entity : collection)
			{				
				// the entity
				JSONObject joEntityOuter = new JSONObject();
				JSONObject joEntity = new JSONObject();
				
				// Add property/values
				for (Map.Entry<String, String> prop : entity.entrySet())
				{
					String fieldName = prop.getKey();
					String value = prop.getValue();
					
					JSONArray arrProp = new JSONArray();
					JSONObject joProp = new JSONObject();
	
					// In a collection row, blank values are kept as given; only the NULL_VALUE
					// marker is converted.
					if (value.equals("*** NULL_VALUE ***"))
					{
						// This sets the JSON value to null so it does a setNull
						joProp.put("value", JSONObject.NULL);
					} else
					{
						joProp.put("value", value);
					}
					
					arrProp.put(joProp);
					
					// Add property to entity with name . ( valueJsonArr )
					joEntity.put(fieldName, arrProp);
				}
								
				// Add internal object to outer object
				joEntityOuter.put("value", joEntity);
				// Add to main collection
				arrEntities.put(joEntityOuter);
			}
							
			valueTop.put(nameCollection, arrEntities);
		}
		else
		{	
			JSONArray arrAttribs = entityDef.getJSONArray("attributes");
			// check for requiredFlatFileIndexes here
			if (entityDef.has("requiredFlatFileIndexes"))
			{
				// Every listed record index must be non-blank after trim; a single blank index
				// makes the whole definition return null, unlike the OR groups in the insert
				// builder.
				boolean bSkip = false;
				JSONArray arrReqIndexes = entityDef.getJSONArray("requiredFlatFileIndexes");
				for (int j = 0; j < arrReqIndexes.length(); j++)
				{
					int indx = arrReqIndexes.getInt(j);
					String val = record.getValueRaw(indx).trim();				
					if (val.length() == 0)
					{
						bSkip = true;
					}
				}
				if (bSkip)
					return null;
			}
			
			for (int i = 0; i < arrAttribs.length(); i++)
			{			
				JSONObject entityAttrib = arrAttribs.getJSONObject(i);
			
				if (!entityAttrib.has("enable") || entityAttrib.getBoolean("enable"))
				{
					String fieldName = entityAttrib.getString("name");
					String nameKey = FlatFileRecord.getNameKey(entityAttrib);
					
					// Child definitions recurse with the same values map, and their results
					// accumulate in one array when several children share a name.
					if (entityAttrib.has("attributes"))	// recursively handle child attributes / attributes with metadata
					{
						JSONObject joInner = buildEnityJson(entityAttrib, values, record);
						
						if (joInner != null)
						{
							if (valueTop.has(fieldName)) // attribute was already added - in this case, it will be JSONArray and we want to add to the same array
							{
								JSONArray arr = valueTop.getJSONArray(fieldName);
								arr.put(joInner);
							} 
							else
							{
								JSONArray arrValue = new JSONArray();
								arrValue.put(joInner);
								valueTop.put(fieldName, arrValue);
							}
						}
						
					}
					else 	// simply add attribute value
					{
						JSONObject joValue = new JSONObject();			
						// Values are looked up by getNameKey. Null or blank values add nothing,
						// and a later simple attribute with the same name replaces the earlier
						// array.
						String value = values.get(nameKey);
						if (value != null && value.trim().length() > 0 )
						{
							if (value.equals("*** NULL_VALUE ***"))
							{
								// This sets the JSON value to null so it does a setNull
								joValue.put("value", JSONObject.NULL);
							} else
							{
								joValue.put("value", value);
							}
							
							JSONArray arrValue = new JSONArray();
							arrValue.put(joValue);
							valueTop.put(fieldName, arrValue);
						}
					}				
				}
			}
		}		
		JSONObject newValue = null;
		// Example: a definition whose only attribute has a blank value gives an empty valueTop and
		// so null, which callers treat as nothing to send.
		if(valueTop.length() > 0)
		{
			newValue = new JSONObject();
			newValue.put("value", valueTop);
		}
		return newValue;
	}
	
	
	/**
	 * Build a JSON object for the specified Reltio field, leaving out
	 * attributes whose value equals the configured "value".
	 * Attributes with child attributes are handled recursively.
	 * 
	 * @param entityDef
	 * @param values
	 * @param record
	 * @return the value object, or null if nothing was built
	 * @throws JSONException 
	 */
	public JSONObject buildEnityJsonMDM5297(JSONObject entityDef, Map<String, String> values, FlatFileRecord record) throws JSONException
	{	
		JSONObject valueTop = new JSONObject();
		if (entityDef.has("entityType") && entityDef.getInt("entityType") == 5) // Nested Collection we do NOT handle the same as other fields...
		{
			StringBuilder sbError = new StringBuilder();
			List<Map<String,String>> collection = record.getNestedCollectionValues(m_configEntityDef, entityDef, sbError);
			
			// Outer level should be a type, we use the name
			String nameCollection = entityDef.getString("name");
			
			// Now add the values below this
			JSONArray arrEntities = new JSONArray();
			for (Map<String,String> entity : collection)
			{				
				// the entity
				JSONObject joEntityOuter = new JSONObject();
				JSONObject joEntity = new JSONObject();
				
				// Add property/values
				for (Map.Entry<String, String> prop : entity.entrySet())
				{
					String fieldName = prop.getKey();
					String value = prop.getValue();
					
					JSONArray arrProp = new JSONArray();
					JSONObject joProp = new JSONObject();
	
					if (value.equals("*** NULL_VALUE ***"))
					{
						// This sets the JSON value to null so it does a setNull
						joProp.put("value", JSONObject.NULL);
					} else
					{
						joProp.put("value", value);
					}
					
					arrProp.put(joProp);
					
					// Add property to entity with name . ( valueJsonArr )
					joEntity.put(fieldName, arrProp);
				}
								
				// Add internal object to outer object
				joEntityOuter.put("value", joEntity);
				// Add to main collection
				arrEntities.put(joEntityOuter);
			}
							
			valueTop.put(nameCollection, arrEntities);
		}
		else
		{	
			JSONArray arrAttribs = entityDef.getJSONArray("attributes");
			// check for requiredFlatFileIndexes here
			if (entityDef.has("requiredFlatFileIndexes"))
			{
				boolean bSkip = false;
				JSONArray arrReqIndexes = entityDef.getJSONArray("requiredFlatFileIndexes");
				for (int j = 0; j < arrReqIndexes.length(); j++)
				{
					int indx = arrReqIndexes.getInt(j);
					String val = record.getValueRaw(indx).trim();				
					if (val.length() == 0)
					{
						bSkip = true;
					}
				}
				if (bSkip)
					return null;
			}
			
			for (int i = 0; i < arrAttribs.length(); i++)
			{			
				JSONObject entityAttrib = arrAttribs.getJSONObject(i);
			
				if (!entityAttrib.has("enable") || entityAttrib.getBoolean("enable"))
				{
					String fieldName = entityAttrib.getString("name");
					String nameKey = FlatFileRecord.getNameKey(entityAttrib);
					
					if (entityAttrib.has("attributes"))	// recursively handle child attributes / attributes with metadata
					{
						// Child attributes are built by buildEnityJson, so the configured-value
						// filter applies only to this level's simple attributes.
						JSONObject joInner = buildEnityJson(entityAttrib, values, record);
						
						if (joInner != null)
						{
							if (valueTop.has(fieldName)) // attribute was already added - in this case, it will be JSONArray and we want to add to the same array
							{
								JSONArray arr = valueTop.getJSONArray(fieldName);
								arr.put(joInner);
							} 
							else
							{
								JSONArray arrValue = new JSONArray();
								arrValue.put(joInner);
								valueTop.put(fieldName, arrValue);
							}
						}
						
					}
					else 	// simply add attribute value
					{
						JSONObject joValue = new JSONObject();			
						String value = values.get(nameKey);
						// skip the field when its value equals the configured value
						boolean addField = true;
						// When the attribute definition has a value key, a record value exactly
						// equal to it (case-sensitive) is left out. Example: a configured "N"
						// drops "N" but keeps "Y". A null record value is not equal, and the null
						// check below then drops it.
						if (entityAttrib.has("value"))
						{
							String valueFromConfig = entityAttrib.getString("value");
							if (!valueFromConfig.equals(value))
							{
								addField = true;
							}
							else
							{
								addField = false;
							}
						}
						if (addField && value != null && value.trim().length() > 0 )
						{
							if (value.equals("*** NULL_VALUE ***"))
							{
								// This sets the JSON value to null so it does a setNull
								joValue.put("value", JSONObject.NULL);
							} else
							{
								joValue.put("value", value);
							}
							
							JSONArray arrValue = new JSONArray();
							arrValue.put(joValue);
							valueTop.put(fieldName, arrValue);
						}
					}				
				}
			}
		}		
		JSONObject newValue = null;
		if(valueTop.length() > 0)
		{
			newValue = new JSONObject();
			newValue.put("value", valueTop);
		}
		return newValue;
	}
	
	/**
	 * Wraps one value as [{"value": newValue}]; a null value yields [{}], because org.json removes
	 * keys put with null.
	 */
	public JSONArray createJsonSimple(String newValue) throws JSONException
	{
		JSONObject joNewValue= new JSONObject();
		joNewValue.put("value", newValue);
		JSONArray newValuesArray = new JSONArray();
		newValuesArray.put(joNewValue);
		return newValuesArray;
	}
	
	/**
	 * 
	 * Returns a JSONArray with a JSONObject as its only element that has strSourceNm and strSourceVal
	 * 
	 * @param strSourceNm
	 * @param strSourceVal
	 * @param dtEndDate
	 * @return
	 * @throws JSONException
	 */
	public JSONArray CreateCrosswalk1(String strSourceNm, String strSourceVal, String dtEndDate) throws JSONException
	{
		JSONObject objSource = new JSONObject();
		objSource.put("type", strSourceNm);
		objSource.put("value", strSourceVal);
		// A null or empty end date still writes an empty deleteDate, so the key is always present.
		if (dtEndDate != null && !dtEndDate.isEmpty())
			objSource.put("deleteDate", dtEndDate);
		else
			objSource.put("deleteDate", "");			
		JSONArray arrValue = new JSONArray();
		arrValue.put(objSource);		
		return arrValue;
	}
	
	/**
	 * Same as CreateCrosswalk1, plus a sourceTable key that is added only for a non-empty table
	 * name. Example: ("configuration/sources/X", "123", "", "") gives [{"type":
	 * "configuration/sources/X", "value": "123", "deleteDate": ""}].
	 */
	public JSONArray CreateCrosswalk2(String strSourceNm, String strSourceVal, String dtEndDate, String strSourceTable) throws JSONException
	{
		JSONObject objSource = new JSONObject();
		objSource.put("type", strSourceNm);
		objSource.put("value", strSourceVal);

		if (dtEndDate != null && !dtEndDate.isEmpty())
			objSource.put("deleteDate", dtEndDate);
		else
			objSource.put("deleteDate", "");
		
		if (strSourceTable != null && !strSourceTable.isEmpty())
		{
			objSource.put("sourceTable", strSourceTable);
		}
		
		JSONArray arrValue = new JSONArray();
		arrValue.put(objSource);		
		return arrValue;
	}
	
	/**
	 * Checks requiredFlatFileIndexes against the record, counting a blank value or a trimmed value
	 * of exactly +++SETNULL+++ as missing, and returns false at the first such index. Without the
	 * key it returns true. If reading the config or the record throws, the error is logged and the
	 * method returns true.
	 */
	private boolean HasRequiredFields(JSONObject objEntityDef, FlatFileRecord record)
	{			
		boolean hasRequiredFields = true;
		try
		{						
			// check for requiredFlatFileIndexes here
			if (objEntityDef.has("requiredFlatFileIndexes"))
			{			
				JSONArray arrReqIndexes = objEntityDef.getJSONArray("requiredFlatFileIndexes");
				for (int j = 0; j < arrReqIndexes.length(); j++)
				{
					int indx = arrReqIndexes.getInt(j);
					String val = record.getValueRaw(indx).trim();				
					if (val.length() == 0 || "+++SETNULL+++".equals(val))
					{					
						hasRequiredFields = false;
						return hasRequiredFields;
					}
				}
			}
		} catch (Exception e)
		{					
			Logger.error("HasRequiredFields error: " + e.toString());
    		e.printStackTrace();
		}
		
		return hasRequiredFields;
	}
	
	/**
	 * Builds one crosswalk per entry of the definition's crossWalks array, so a definition without
	 * that key gives an empty array. The value is chosen in this order:
	 * flatFileDataSourceValueConcat formatted against the raw field array; then
	 * flatFileDataSourceValueIndex, where a string is a pattern formatted against getStringArray
	 * and a number is a raw index; then a fixed flatFileDataSourceValue; otherwise an empty
	 * string.
	 */
	public static JSONArray CreateCrossWalkArr(JSONObject configEntityDef, FlatFileRecord ffRecord) throws JSONException
	{
		JSONArray configArrXwalk = new JSONArray();
		if (configEntityDef.has("crossWalks"))
		{
			configArrXwalk = configEntityDef.getJSONArray("crossWalks");
		}
		
		JSONArray arrXWalkResult = new JSONArray();
		
		for (int i = 0; i < configArrXwalk.length(); i++)
		{
			JSONObject xWalkConfig = configArrXwalk.getJSONObject(i);

			String strSourceVal = "";
			
			if (xWalkConfig.has("flatFileDataSourceValueConcat"))
			{
				String flatFileDataSourceValueConcat = xWalkConfig.getString("flatFileDataSourceValueConcat");
				strSourceVal = Preprocessor.applyFormatting(flatFileDataSourceValueConcat, ffRecord.get_arrFlatFileFields());
			}
			else if (xWalkConfig.has("flatFileDataSourceValueIndex"))
			{
				Object obj = xWalkConfig.get("flatFileDataSourceValueIndex");
				if (obj.getClass().equals(String.class))
				{
					strSourceVal = xWalkConfig.getString("flatFileDataSourceValueIndex");
					strSourceVal = Preprocessor.applyFormatting(strSourceVal, ffRecord.getStringArray());
				}
				else
				{
					int idxSourceVal = xWalkConfig.getInt("flatFileDataSourceValueIndex");
					// The raw record value is used as it is, without trimming.
					strSourceVal = ffRecord.getValueRaw(idxSourceVal);
				}
			}
			else if (xWalkConfig.has("flatFileDataSourceValue"))
			{
				strSourceVal = xWalkConfig.getString("flatFileDataSourceValue");
			}			
		
			String strSourceNm = ""; 
						
			// The source name is chosen in this order: flatFileDataSourceNameIndex, then
			// flatFileDataSourceName, then the record's data source name, each with the
			// configuration/sources/ prefix. The prefix is added before the emptiness checks, so
			// an index entry whose field is blank gives just the prefix, and the fallbacks are
			// skipped.
			if (xWalkConfig.has("flatFileDataSourceNameIndex"))
			{
				int idxSourceName = xWalkConfig.getInt("flatFileDataSourceNameIndex");
				strSourceNm = "configuration/sources/" + ffRecord.getValueRaw(idxSourceName);					
			} 
							
			if ((strSourceNm == null || strSourceNm.isEmpty()) && xWalkConfig.has("flatFileDataSourceName"))
			{					
				strSourceNm = "configuration/sources/" + xWalkConfig.getString("flatFileDataSourceName");
			}		
			if (strSourceNm == null || strSourceNm.isEmpty())
			{
				strSourceNm = "configuration/sources/" + ffRecord.get_dataSourceName();
			}
						
			String strTableName = "";
			
			// A table index takes precedence over a fixed table name; with neither, the crosswalk
			// has no sourceTable key.
			if (xWalkConfig.has("flatFileSourceTableIndex"))
			{
				int idxSourceName = xWalkConfig.getInt("flatFileSourceTableIndex");
				strTableName = ffRecord.getValueRaw(idxSourceName);
			}
			else if (xWalkConfig.has("flatFileSourceTableName"))
			{
				strTableName = xWalkConfig.getString("flatFileSourceTableName");
			}
			
			JSONObject xWalk = CreateCrosswalkValue(strSourceNm, strSourceVal, strTableName);
			
			arrXWalkResult.put(xWalk);
		}
		
		return arrXWalkResult;
	}
	
	/**
	 * deleteDate is always written as an empty string, and sourceTable only for a non-empty name.
	 * strSourceTable must be non-null, since its length is read directly.
	 */
	public static JSONObject CreateCrosswalkValue(String strSourceNm, String strSourceVal, String strSourceTable) throws JSONException
	{
		JSONObject objSource = new JSONObject();
		objSource.put("type", strSourceNm);
		objSource.put("value", strSourceVal);

		if (strSourceTable.length() > 0)
		{
			objSource.put("sourceTable", strSourceTable);		
		}
		objSource.put("deleteDate", "");						
						
		return objSource;
	}
	
	/**
	 * Reads the uri of the object in the first element of a JSON array response; for example
	 * [{"object": {"uri": "entities/1"}}] gives "entities/1". Parse errors, an empty array or
	 * missing keys are logged and turned into an empty string, so the body itself does not throw
	 * JSONException.
	 */
	protected static String getEntityUriFromResponse(String response) throws JSONException
	{
		try
		{
			JSONArray responseArr = new JSONArray(response);
			JSONObject responseObj = responseArr.getJSONObject(0);
			JSONObject newHco = responseObj.getJSONObject("object");
	
			String entityUri = newHco.getString("uri");
	
			return entityUri;
		} catch (JSONException ex)
		{
			Logger.error("ERROR: getEntityUriFromResponse");
		}
		return "";
	}	
}
