/*
 * Holds one entity's slice of a DCR change list and splits it for routing. init stores the URI and
 * a private copy of the change array, and every other method reads that copy, so init must run
 * first because changes starts as null. The attribute-based methods select changes by exact or
 * trailing-* prefix patterns, while getDcrType and getCreateEntityBody treat a single
 * CREATE_ENTITY change as a create request. getChildTempUris returns the live list that
 * initTempUriChildDependencies fills.
 */
package brivibex.dcr.split;

import java.util.ArrayList;
import java.util.List;

import brivibex.config.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DcrEntity {

	//this class contains the information about a DCR entity from JSON array
	enum DCR_ENTITY_TYPE{ 
		CREATE, 
		UPDATE
	}

    private String entityUri = "";
    private JSONArray changes = null;
    /**
     * Temp URIs of other entities that this entity's changes mention; appended to on every call of
     * initTempUriChildDependencies.
     */
    private ArrayList<String> childTempUris = new ArrayList<String>();

    public String getEntityUri() {
		return entityUri;
	}

	public List<String> getChildTempUris() {
		return childTempUris;
	}
    
    //initializes the entity with a copy of the given changes
    public void init(String entityUri, JSONArray changes) throws JSONException{
    	this.entityUri = entityUri;
    	
    	//JSON Array doesn't come with a clone function, so using the string argument constructor to implement cloning
        String sChanges = changes.toString();
        JSONArray arrChanges = new JSONArray(sChanges);
        
    	this.changes = arrChanges;
    }
    
    /**
     * Keeps every UPDATE_END_DATE change plus each other change whose attributeType matches none
     * of the routed patterns. A change lacking type, or a non-end-date change lacking
     * attributeType, is logged and aborts the whole call.
     */
    public List<JSONObject> getChangesForDefault(ArrayList<String> listRoutedAttribs) throws Exception{
        
        List<JSONObject> listDefaultChanges = new ArrayList<JSONObject>();
        
        for(int i=0;i<changes.length();i++){
            JSONObject change = changes.getJSONObject(i);
            
            if (!change.has("type")){
				Logger.error("getChangesForDefault - dcr type field missing");
				throw new Exception("getChangesForDefault - dcr type field missing");
            }
            if (change.getString("type").equals("UPDATE_END_DATE")){
              //end date changes always go to the default route
              listDefaultChanges.add(change);
            }
            else{
                
                if (!change.has("attributeType")){
                    Logger.error("getChangesForDefault - dcr attributeType field missing");
                    throw new Exception("getChangesForDefault - dcr attributeType field missing");
                }
                
                String attribType = change.getString("attributeType");
                boolean bContainsChange = containsChange(listRoutedAttribs, attribType);
                if (!bContainsChange){
                    listDefaultChanges.add(change);
                }
            }
            
            
        }
            
		return listDefaultChanges;
	}

	/**
	 * A pattern ending in * (after trimming) matches by prefix, so "attributes.Address*" matches
	 * "attributes.AddressLine1"; any other pattern must equal attribType exactly, untrimmed. The
	 * loop does not stop at a hit, and the result is true if any pattern matched.
	 */
	private boolean containsChange(ArrayList<String> listRoutedAttribs, String attribType) {
		boolean bContainsChange = false;
		for (int j=0;j<listRoutedAttribs.size();j++){
		    String routedAttrib = listRoutedAttribs.get(j);
		    if(routedAttrib.trim().endsWith("*")){
		        String routedAttribTemp = routedAttrib.trim();
		        String attribTypePathPrefix = routedAttribTemp.substring(0, routedAttribTemp.length()-1);
		        if (attribType.startsWith(attribTypePathPrefix)){
		            bContainsChange = true;
		        }
		    }
		    else if(routedAttrib.equals(attribType)){
		        bContainsChange = true;
		    }
		}
		return bContainsChange;
	}
	
	/**
	 * Copies the array's strings into a new list in order; no entity state is read.
	 */
	public List<String> getAttributeTypesForSplit(JSONArray arrAttribTypesForSplit) throws Exception{
        
        List<String> attributeTypesForSplit = new ArrayList<String>();
        for (int i=0;i<arrAttribTypesForSplit.length();i++){
            String attribType = arrAttribTypesForSplit.getString(i);
            attributeTypesForSplit.add(attribType);
        }
		return attributeTypesForSplit;
	}
	
	/**
	 * Matching is a substring test on each change's JSON text, so a URI anywhere in a change
	 * counts, and it is added once per change that mentions it. The entity's own URI is skipped so
	 * it never lists itself.
	 */
	void initTempUriChildDependencies(List<String> tempUrisInDcr) throws Exception{
	    
	    //loop on all the changes and look for any temp entities
	    for (int i=0;i<changes.length();i++){
	        JSONObject joChange = changes.getJSONObject(i);
	        String change = joChange.toString();
	        //search every change record for the temp URIs
	        for (String tempUri:tempUrisInDcr){
	            if (change.contains(tempUri) && !entityUri.equals(tempUri)){
	                //temp entity is present, this entity is a child of that entity
	                childTempUris.add(tempUri);
	            }
	        }
	    }
	}
	
    /**
     * CREATE only when there is exactly one change and its type is CREATE_ENTITY; two changes, or
     * one of another type, give UPDATE.
     */
    public DCR_ENTITY_TYPE getDcrType() throws JSONException{ 
        DCR_ENTITY_TYPE typ = DCR_ENTITY_TYPE.UPDATE;
        
        if (changes.length()==1){
            JSONObject change = changes.getJSONObject(0);
            String type = change.getString("type"); 
            if (type.equals("CREATE_ENTITY")){ 
            	typ = DCR_ENTITY_TYPE.CREATE;
            } 
        } 
        
        return typ;
        
    }

    /**
     * Same exact-or-trailing-* rule as containsChange, returning every matching change in order;
     * changes without attributeType are skipped, not rejected.
     */
    public List<JSONObject> getChangeByAttributeType(String attributeTypePath) throws JSONException{
    	
    	ArrayList<JSONObject> listChanges = new ArrayList<JSONObject>();
    	
        for (int i=0;i<changes.length();i++){
            JSONObject change = changes.getJSONObject(i);

			if (change.has("attributeType")){
				String attributeType = change.getString("attributeType"); 
				
				//if the config attribute ends with *, it is assumed to be a starts with match
				if (attributeTypePath.trim().endsWith("*")){
					String attributeTypePathTemp = attributeTypePath.trim();
					String attribTypePathPrefix = attributeTypePathTemp.substring(0, attributeTypePathTemp.length()-1);
					if (attributeType.startsWith(attribTypePathPrefix)){
						listChanges.add(change);
					}
				}
				else if (attributeType.equals(attributeTypePath)){
					listChanges.add(change);
				}
			}
        }
        
        return listChanges;
    }


    public String getCreateEntityBody() throws Exception{
        //a create entity has exactly 1 change, so the body is taken from the first one
        if (this.getDcrType() != DCR_ENTITY_TYPE.CREATE){
        	throw new Exception("getCreateEntityBody -This is an invalid entity type for this operation");
        }
        
        if (this.changes.length()==0){
        	throw new Exception("getCreateEntityBody - Changes can not be 0 ");
        }
        
        // The newValue object is wrapped in a one-element array, so {"a":1} comes back as the
        // string [{"a":1}].
        JSONObject joCreate = changes.getJSONObject(0);
        JSONObject joBody = joCreate.getJSONObject("newValue");
        JSONArray jaBody = new JSONArray();
        jaBody.put(joBody);
        
        return jaBody.toString();
        
    }


}
