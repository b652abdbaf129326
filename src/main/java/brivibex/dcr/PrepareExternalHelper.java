/*
 * Decides whether a JSON entity satisfies a JSON array of AND conditions and returns false if any
 * required condition fails. Failure text is appended to a caller-supplied StringBuilder, and
 * matched values are collected into a map of VrExportAttribute keyed by flat field name. A
 * condition with groupPath queries a set of nodes and recursively applies inner AND conditions to
 * each node, counting matches against a target. Other conditions read one node's value and compare
 * it to matchValue or require it to be non-empty. Matching nodes are marked in place with
 * "dcrvalid".
 */
package brivibex.dcr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import brivibex.config.Compare;
import brivibex.config.Logger;
import brivibex.entities.VrExportAttribute;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrepareExternalHelper {
	/**
	 * Same evaluation with two passes over node lists: nodes having "dcr" first, then the rest.
	 */
	public boolean CheckAndCondition(JSONObject jObjEntity, JSONArray andConditions, HashMap<String, VrExportAttribute> mapFlatValues, StringBuilder sbError) throws Exception
	{
		return CheckAndCondition(jObjEntity, andConditions, mapFlatValues, true, sbError);
	}
	
	/**
	 * Every condition is evaluated even after one fails, so sbError collects all failures. With
	 * loopTwice false only the first pass runs, so only nodes that have a "dcr" key are
	 * candidates, unless the condition sets "dcrOnly".
	 */
	public boolean CheckAndCondition(JSONObject jObjEntity, JSONArray andConditions, HashMap<String, VrExportAttribute> mapFlatValues, boolean loopTwice, StringBuilder sbError) throws Exception
	{
		boolean andResult = true;
		Logger.debug("	AND TEST ....");
		for (int k = 0; k < andConditions.length(); k++) {
			JSONObject andCondition = andConditions.getJSONObject(k);
		
		
			int loopCount = 1;
			if (loopTwice) loopCount = 2;
			
			String groupPath = null;
			boolean bIsRequired = IsRequired(andCondition);
			String strFlatVal = null;
			if (andCondition.has("groupPath"))
				groupPath = andCondition.getString("groupPath");
			if (andCondition.has("flatFieldName"))
				strFlatVal = andCondition.getString("flatFieldName");
			if (andCondition.has("dcrOnly") && andCondition.getBoolean("dcrOnly"))
			{
				loopCount = 2;
			}
			// When set, a pass that finds any node of its kind suppresses the remaining pass.
			boolean bOnlyDcrIfPresent = this.getOnlyDcrIfPresent(andCondition);
			if (groupPath != null) 
			{
				//find all nodes in group that match the OR conditions, then apply the AND
				HashMap<String, VrExportAttribute> mapFlatValuesGroup = new HashMap<String, VrExportAttribute>();
				// A disabled group condition is skipped without error or flat values.
				if (IsConditionEnabled(andCondition)) {
					JSONArray nodeArr = Compare.queryJSONObject(jObjEntity, groupPath);
					// Computed before the null check; with "All" and no nodes, length() throws
					// inside the helper, which then returns its default of 1.
					int nNumRecToMeetCondition = GetNumRecToMeetCriteria(andCondition, nodeArr);
					if (nodeArr != null) {
						JSONArray jArrOrInnerConditions = null; 
						// Without OrCondition the group condition itself becomes the single
						// alternative, so it must carry its own AndCondition array to match
						// anything.
						if (andCondition.has("OrCondition")) {
							jArrOrInnerConditions = andCondition.getJSONArray("OrCondition");
						} else {
							jArrOrInnerConditions = new JSONArray();
							jArrOrInnerConditions.put(andCondition);
						}
						
						// Nodes already matched by one alternative are not tested or counted again
						// by later alternatives.
						Set<Integer> setMatchedIndex = new HashSet<Integer>();
						
						StringBuilder sbInnerOrConditionErr = new StringBuilder();
							
						for (int i = 0; i < jArrOrInnerConditions.length(); i++) {
							JSONObject jObjGroupCondition = jArrOrInnerConditions.getJSONObject(i);
							if (jObjGroupCondition.has("AndCondition")) {
								// Per-alternative quota that only stops this alternative's node
								// scan early; the group-level count still decides the required
								// check.
								int nNumRecToMeetCondition2 = GetNumRecToMeetCriteria(jObjGroupCondition, nodeArr);
								
								JSONArray andInnerConditions = jObjGroupCondition.getJSONArray("AndCondition");	
								for (int nDcr=0; nDcr < loopCount; nDcr++) {
									boolean bHasDcr = false;
									for (int n=0; n<nodeArr.length(); n++) {
										if (!setMatchedIndex.contains(n)) {
											JSONObject jObjNode = nodeArr.getJSONObject(n);
											if ((nDcr==0 && jObjNode.has("dcr")) || (nDcr==1 && !jObjNode.has("dcr"))) {
												bHasDcr = true;
												HashMap<String, VrExportAttribute> mapFlatValuesGroup2 = new HashMap<String, VrExportAttribute>();
												boolean bLoopTwiceInner = false;
												// Children of a "dcr" node, or of a two-pass caller,
												// are themselves checked in two passes.
												if (jObjNode.has("dcr") || loopTwice)
													bLoopTwiceInner = true;															
												// Each node gets a fresh flat-value map, so a node
												// that fails adds nothing. Its error text is
												// reported only if the whole group fails.
												if (CheckAndCondition(jObjNode, andInnerConditions, mapFlatValuesGroup2, bLoopTwiceInner, sbInnerOrConditionErr)) {
													jObjNode.put("dcrvalid", true);
													jObjNode.put("dcrruleindex", i);
													nNumRecToMeetCondition--;
													nNumRecToMeetCondition2--;
													setMatchedIndex.add(n);
													for (String strFieldNm : mapFlatValuesGroup2.keySet())
													{
														// On duplicate field names the first matching node's
														// value is kept and later ones only print a warning.
														if (mapFlatValuesGroup.containsKey(strFieldNm))
															System.out.println("Warning!  Check duplicate field name '" + strFieldNm +"' in flat values");
														else
														{
															VrExportAttribute objVal = mapFlatValuesGroup2.get(strFieldNm);
															mapFlatValuesGroup.put(strFieldNm, objVal);
														}
													}
													// Leaves only the node scan of the current pass; a
													// following pass can still match one more node
													// before breaking again.
													if (nNumRecToMeetCondition2 <= 0)
														break;
												}													
											}
										}	
									}
									if (bOnlyDcrIfPresent && bHasDcr)
										break;
								}
							}	
						}
						// Example: "All" over 3 nodes gives 3; two matches leave 1, so a required
						// group fails. An optional group, or one that met its count, merges its
						// values into the caller's map even if nothing matched.
						if (bIsRequired && nNumRecToMeetCondition > 0) {
							andResult = false;
							Logger.debug("Check: '" + groupPath + "' failed (" + sbInnerOrConditionErr + ").");
							sbError.append("Check: '" + groupPath + "' failed (" + sbInnerOrConditionErr + ")." );
						} else {
							for(String strFieldNm : mapFlatValuesGroup.keySet())
							{
								if (mapFlatValues.containsKey(strFieldNm))
									System.out.println("Warning!  Check duplicate field name '" + strFieldNm +"' in flat values");
								else
								{
									VrExportAttribute objVal = mapFlatValuesGroup.get(strFieldNm);
									mapFlatValues.put(strFieldNm, objVal);
								}
							}
						}
						// the group was found, so the not-found check below does not apply
						continue;
					}
					// Reached only when the group query returned null.
					if (bIsRequired && nNumRecToMeetCondition > 0) {
						andResult = false;
						Logger.debug("REQUIRED - Node " + groupPath
								+ " not found");
						sbError.append("REQUIRED - Node " + groupPath
								+ " not found.  ");	
					} else {
						Logger.debug("Optional - Node " + groupPath
								+ " not found");
					}
				}				
			}
			else if ((IsConditionEnabled(andCondition)))
			{	
				// A missing nodePath throws and aborts the whole evaluation, including any
				// recursive caller.
				String nodePath = "";
				if (andCondition.has("nodePath"))
					nodePath = andCondition.getString("nodePath");
				else
					throw new Exception("Compare configuration missing nodePath");
				String nodeValueField = "";
				if (andCondition.has("nodeValueField"))
					nodeValueField = andCondition.getString("nodeValueField");
				else
					nodeValueField = "value";
				String matchValue = null;
				if (andCondition.has("matchValue"))
					matchValue = andCondition.getString("matchValue");

				//get the value from that node
				JSONArray nodeArr = Compare.queryJSONObject(jObjEntity,
						nodePath);
				// An empty or absent node list fails only a required condition, then moves on.
				if(nodeArr == null || nodeArr.length() == 0)
				{
					Logger.debug("" + "		Node '" + nodePath
							+ "' not found");
					if (bIsRequired)
					{					
						Logger.debug("" + "		 REQUIRED Node '"
								+ nodePath + "' not found");
						sbError.append("   REQUIRED Node '" + nodePath +"' not found.  ");
						andResult = false;
					}
					else
					{
						Logger.debug("" + "		 Optional Node '"
								+ nodePath + "' not found");
					}
					
					continue;
				}
				
				JSONObject node = null;
				// For object results the first node having "dcr" is taken, else, in a second pass,
				// the first without it. If neither pass picks a node, node stays null and the
				// condition is skipped without changing the result.
				if (nodeArr.get(0).getClass().getName().equals("org.json.JSONObject"))
				{
					for (int nDcr=0; nDcr < loopCount; nDcr++) {
						boolean bHasDcr = false;
						for (int n=0; n<nodeArr.length(); n++) {
							JSONObject jObjNode = nodeArr.getJSONObject(n);
							if ((nDcr==0 && jObjNode.has("dcr")) || (nDcr==1 && !jObjNode.has("dcr"))) {
								bHasDcr = true;
								node = nodeArr.getJSONObject(n);
								break;
							}
						}
						if (bHasDcr)
							break;
					}

				}
				else
				{
					// Scalar results are wrapped under nodeValueField, so only the first scalar is
					// examined and such a node never counts as dcr.
					node = new JSONObject();
					node.put(nodeValueField, nodeArr.optString(0));
				}
				if(node == null)
					continue;

				String value = node.has(nodeValueField) ? node.getString(nodeValueField):"";
				// A node with no usable lookupCode falls back to its "value" field.
				if (value.equals("") && nodeValueField.equals("lookupCode"))
					value = node.has("value") ? node.getString("value") :"";				
				
				String strLookupCode = null;
				String strOnLookupTransformationError = null;
				if (andCondition.has("lookupCode"))
				{
					strLookupCode = andCondition.getString("lookupCode").trim();
				}
				else
				{
					// "-" is the lookup code stored when the condition names none.
					strLookupCode = "-";
				}
				// -1 marks a condition without a flat file index.
				int flatFileIndex = -1;
				if (andCondition.has("flatFileIndex"))
				{
					flatFileIndex = andCondition.getInt("flatFileIndex");
				}
				String lookupHeader = null;
				if (andCondition.has("lookupHeader"))
				{
					lookupHeader = andCondition.getString("lookupHeader");
				}

				strOnLookupTransformationError = andCondition.has("onLookupTransformationError") ? andCondition.getString("onLookupTransformationError") : "";
				
				if (matchValue != null) 
				{
					// The comparison ignores case: a value "yes" matches matchValue "YES".
					if (value.toUpperCase().equals(
							matchValue.toUpperCase()))
					{
						node.put("dcrvalid", true);
						if( strFlatVal!= null)
						{
							if(mapFlatValues.containsKey(strFlatVal))
							{
								System.out.println("Warning!  Check duplicate field name '" + strFlatVal +"' in flat values");
							}
							else
							{
								// Flagged as dcr when either the node or the enclosing entity has
								// "dcr" set to true.
								VrExportAttribute objVal = new VrExportAttribute(value, strLookupCode, strOnLookupTransformationError, IsDcr(node)||IsDcr(jObjEntity), flatFileIndex, lookupHeader);
								mapFlatValues.put(strFlatVal, objVal);
							}
						}
						Logger.debug("		Node: '" + nodePath
								+ "' EQUAL:  " + value + " AND "
								+ matchValue);
						
					}
					else
					{
						Logger.debug("		Node: '" + nodePath
								+ "' NOT EQUAL:  " + value + " AND "
								+ matchValue);
						if (bIsRequired)
						{
							andResult = false;
							Logger.debug("		REQUIRED Node: '"
									+ nodePath + "' NOT EQUAL:  "
									+ value + " AND " + matchValue);
							sbError.append("     REQUIRED Node: '"
									+ nodePath + "' NOT EQUAL:  "
									+ value + " AND " + matchValue + ".  ");
						}
						else
						{
							Logger.debug("		Optional Node: '"
									+ nodePath + "' NOT EQUAL:  "
									+ value + " AND " + matchValue);
						}
					}
				} 
				else if(value != null && value.length() != 0)
				{
					node.put("dcrvalid", true);
					Logger.debug("		Node: '" + nodePath
							+ "' has data");
					if(strFlatVal!=null) {
						if(mapFlatValues.containsKey(strFlatVal))
						{
							System.out.println("Warning!  Check duplicate field name '" + strFlatVal +"' in flat values");
						}
						else
						{
							VrExportAttribute objVal = new VrExportAttribute(value, strLookupCode, strOnLookupTransformationError, IsDcr(node)||IsDcr(jObjEntity), flatFileIndex, lookupHeader);
							mapFlatValues.put(strFlatVal, objVal);
						}
					}
				}
				else
				{
					// An empty value fails only required conditions.
					if (bIsRequired)
					{
						andResult = false;
						Logger.debug("		REQUIRED Node: '" + nodePath
								+ "' missing data");
						sbError.append("   REQUIRED Node: '" + nodePath
								+ "' missing data.  ");
					}
					else
					{
						Logger.debug("		Optional Node: '" + nodePath
								+ "' missing data");
					}
				}
			}
		}
		return andResult;
	}

	/**
	 * Conditions are required unless "required" is explicitly false; a non-boolean value throws,
	 * is printed, and leaves the condition required.
	 */
	private boolean IsRequired(JSONObject jObjAndCondition) 
	{
		boolean bIsRequired = true;
		try
		{
			if (jObjAndCondition.has("required"))
			{
				if (!jObjAndCondition.getBoolean("required"))
				{
					bIsRequired = false;
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("Error function 'IsRequired': " + e.toString());
		}
		
		return bIsRequired;
	}
	
	/**
	 * Enabled unless "enabled" is explicitly false; read errors are ignored and keep it enabled.
	 */
	private boolean IsConditionEnabled(JSONObject jObjAndCondition) 
	{
		boolean bIsConditionEnabled = true;
		try
		{
			if (jObjAndCondition.has("enabled"))
			{
				if (!jObjAndCondition.getBoolean("enabled"))
				{
					bIsConditionEnabled = false;
				}
			}
		}
		catch(Exception e) { }
		
		return bIsConditionEnabled;
	}
	
	/**
	 * Unlike the pass filters, which test only whether "dcr" is present, this needs "dcr" to be
	 * boolean true.
	 */
	private boolean IsDcr(JSONObject jObjAndCondition) 
	{
		boolean bIsDcr = false;
		try
		{
			if (jObjAndCondition.has("dcr"))
			{
				if (jObjAndCondition.getBoolean("dcr"))
				{
					bIsDcr = true;
				}
			}
		}
		catch(Exception e) { }
		
		return bIsDcr;
	}
	
	/**
	 * Off unless "dcrOnlyIfPresent" is explicitly true.
	 */
	private boolean getOnlyDcrIfPresent(JSONObject jObjAndCondition) 
	{
		boolean bDcrIfPresent = false;
		try
		{
			if (jObjAndCondition.has("dcrOnlyIfPresent"))
			{
				if (jObjAndCondition.getBoolean("dcrOnlyIfPresent"))
				{
					bDcrIfPresent = true;
				}
			}
		}
		catch(Exception e) { }
		
		return bDcrIfPresent;
	}
		
	/**
	 * Defaults to 1. "All" yields the node count, a numeric string such as "3" yields 3, and text
	 * that does not parse yields 1. A value of 0 or less lets the group pass its required check
	 * with no matches.
	 */
	private int GetNumRecToMeetCriteria(JSONObject jObjAndCondition, JSONArray jArrNode) 
	{
		int nNumRecToMeetCondition = 1;
		try
		{
			if (jObjAndCondition.has("numRecToMeetCondition"))
			{
				String strNumRecToMeetCondition = jObjAndCondition.getString("numRecToMeetCondition");
				if ("All".equals(strNumRecToMeetCondition))
				{
					nNumRecToMeetCondition = jArrNode.length();
				} 
				else
				{
					try
					{
						nNumRecToMeetCondition = Integer.parseInt(strNumRecToMeetCondition); 
					}
					catch (NumberFormatException e)
					{
						nNumRecToMeetCondition = 1;
					}
					
				}	
			}
		}
		catch(Exception e)
		{
			System.out.println("Error function 'GetNumRecToMeetCriteria': " + e.toString());
		}
		
		return nNumRecToMeetCondition;
	}
	
}
