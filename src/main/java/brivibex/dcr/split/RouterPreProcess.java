/*
 * Splits one parent data change request (DCR) into child DCRs, one per configured route, according
 * to which attribute types its update entity changes. splitChildDcrs reads the "split-def" config
 * and fetches the parent DCR. It wraps each changed entity in a DcrEntity kept in mapEntities,
 * then gathers each route's matching changes, plus a default bucket of unrouted changes, into
 * CREATE_CHILD_DCR_INFO plans. When more than one plan results, each is posted as a new DCR:
 * referenced new entities are added children first, the update follows, extra info is written and
 * a workflow process is started. SetExtraInfo and getSingleChildDcrInfo read the child count and
 * single-route fields that splitChildDcrs sets, so they must be called after it on the same
 * instance.
 */
package brivibex.dcr.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.config.Logger;
import brivibex.dcr.RestServices;
import brivibex.dcr.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep per-run state: parent ID, entity map, plan list and single-route result.
 * mapEntities is only ever added to, so each instance is meant for one task.
 */
public class RouterPreProcess {
	
    /**
     * Plan for one child DCR: the destination and vendor written into its extra info, the parent's
     * changes it carries, the entity URI those changes apply to, and up to five optional labels
     * read from config.
     */
    private class CREATE_CHILD_DCR_INFO {
    	public String routeTo;
    	public String vendor;
    	public List<JSONObject> updateChanges;
    	public String originalEntityUriToUpdate;
    	
    	//Split Lables
		private String splitLabel1;
		private String splitLabel2;
		private String splitLabel3;
		private String splitLabel4;
		private String splitLabel5;
    };
    
    /**
     * Bare parent DCR ID, taken from the text after the last slash of the task's first object URI;
     * it is written into each child's SplitInfo as parentDcrUri.
     */
    private String parentDcrId = null;
    private ReltioConnect connRel = null;
    private String tenantUrl = null;
    private String workflowURL;
    private String environmentURL;

    /**
     * When false (set by splitChildDcrsTest), plans are built but nothing is posted and
     * childDcrCount is left unchanged.
     */
    private boolean doPost = true;
    
    private JSONObject joOriginalDcr = null;
    /**
     * Keyed by entity URI as it appears in the parent DCR's "changes" object; filled by
     * BuildInternalEntitiesMap.
     */
    private Map<String, DcrEntity> mapEntities = new HashMap<>();
    private List<CREATE_CHILD_DCR_INFO> listChildDcrsToCreate;
    /**
     * Set only when posting. It is the number of plans, not the number of DCRs posted, and
     * getSingleChildDcrInfo reacts only when it is 1.
     */
    private int childDcrCount = 0;
    /**
     * Filled only on the single-plan, no-post branch; otherwise left empty, and
     * getSingleChildDcrInfo then substitutes the fallback constants.
     */
    private String oneDcrRoutePath = "";
    private String oneDcrRouteVendor = "";

    /**
     * Fallback route and vendor, used by SetExtraInfo when there is not exactly one plan, and when
     * a single plan has a blank route or vendor.
     */
    private static String ROUTE_TO_PARENT_QUEUE = "ParentQueue";
    private static String ROUTE_TO_PARENT_QUEUE_VENDOR = "Reltio";
    
    /**
     * Returns the IDs of the posted child DCRs in route order, with the default child last. The
     * list is empty when config lacks "split-def" or "route-to", when zero or one plan results,
     * when doPost is false, or on any exception. In the exception case the message is logged with
     * a stack trace and appended to sbError. An entry is null when a child's update body came back
     * empty.
     */
    public List<String> splitChildDcrs(Task t, ReltioConnect connRel, String tenantUrl, String workflowURL, String environmentURL, JSONObject joConfigFile, StringBuilder sbError) {    	
    	try {
	    	this.connRel = connRel;
    		this.tenantUrl = tenantUrl;
    		this.workflowURL = workflowURL;
    		this.environmentURL = environmentURL;

    		String taskId = t.task.getString("taskId");
    		Logger.info("\nProcessing  TaskId: " + taskId + " ....");
        		    		    		
    		if (!joConfigFile.has("split-def")) {
    			Logger.info("Config file is not set up to montior splits.  Missing node:  split-def");
        		return new ArrayList<>();
        	}
    		
    		JSONObject joSplitDef = joConfigFile.getJSONObject("split-def");
    		
    		if (!joSplitDef.has("route-to")) {
    			Logger.info("Config file is not set up to montior splits.  Missing node:  route-to");
        		return new ArrayList<>(); 			
    		}     		
    		JSONArray arrRouteTo = joSplitDef.getJSONArray("route-to");
    		
    		
    		//object uri for task is root dcr 
    	    JSONArray arrObjectURIs = t.task.getJSONArray("objectURIs");
    	    // The task's first object URI names the parent DCR; for example "changeRequests/abc"
    	    // yields "abc".
    	    String dcrUri = arrObjectURIs.getString(0);
    	    this.parentDcrId = dcrUri.substring(dcrUri.lastIndexOf("/") + 1);
    		    
    	    StringBuilder sbErrorGetDcr = new StringBuilder();
    	    RequestLog log = new RequestLog(); 
    	    // A response that is not a JSON object, or one without "changes", ends the run in the
    	    // catch below.
    	    String originalDcr = RestServices.getDCR(connRel, tenantUrl, this.parentDcrId, log, sbErrorGetDcr);
			joOriginalDcr = new JSONObject(originalDcr);
			
			if (!joOriginalDcr.has("changes"))
				throw new Exception("changes not found in DCR"); 
    	     		
    		// Must run before the route loop, because createJSONForRoute and createJSONForDefault
    		// read mapEntities.
    		BuildInternalEntitiesMap();
    		
    		listChildDcrsToCreate = new ArrayList<>();

    		Logger.info("Processing DCR for splits.  Parent DCR:  " + parentDcrId);
    		
    		//for each route - process accordingly
    		for (int i = 0; i < arrRouteTo.length(); i++) {
    			JSONObject routeTo = arrRouteTo.getJSONObject(i);
    			
    			// This fallback only affects the log line; createJSONForRoute reads "destination"
    			// with getString, so a route without it throws and ends the whole split.
    			String dest = "Unknonw Destination";
    			if (routeTo.has("destination"))
    				dest = routeTo.getString("destination");
    			
    			Logger.info("\nCreating child Dcr for route " + dest);
    			
    			// Null when the route matches no changes, so routes with nothing to do produce no
    			// plan.
    			CREATE_CHILD_DCR_INFO newChildDcr = createJSONForRoute(routeTo);
    			if (newChildDcr != null)
    				listChildDcrsToCreate.add(newChildDcr);    			
    		}
    		
    		//if there is a default - set up this one too
    		Logger.info("\nCreating default Route Dcr ...");
    		// Built even when default routing is off, because the null test on it below decides
    		// whether a single route plan is posted or only recorded.
    		CREATE_CHILD_DCR_INFO newDefaultRouteChildDcr = createJSONForDefault(arrRouteTo);
    		
    		// The default plan joins the list only when config names "route-to-default" and there
    		// are unrouted changes; its "TBD" route and vendor are replaced here.
    		boolean isDefaultRouteEnabled = joSplitDef.has("route-to-default");
    		if (isDefaultRouteEnabled && newDefaultRouteChildDcr != null) {
    			String routeToDefault = joSplitDef.getString("route-to-default");
        		String routeToDefaultVendor = joSplitDef.has("route-to-default-vendor") ? joSplitDef.getString("route-to-default-vendor") : "MissingDefaultVendor";
        		
        		Logger.info("DEFAULT Split Route:  " + routeToDefault + ", Vendor: " + routeToDefaultVendor);
        			
        		//hang on to this info until later
        		newDefaultRouteChildDcr.vendor = routeToDefaultVendor;
        		newDefaultRouteChildDcr.routeTo = routeToDefault;
        		
        		//read in split labels, if any (from config file)
        		Map<String, String> splitLabelMap = getSplitLabels(joSplitDef);
        		// Labels for the default child come from the split-def object itself, not from any
        		// route entry.
        		if (!splitLabelMap.isEmpty()) {
        			if (splitLabelMap.containsKey("splitLabel1"))
        				newDefaultRouteChildDcr.splitLabel1 = splitLabelMap.get("splitLabel1");		    		
        			if (splitLabelMap.containsKey("splitLabel2"))
        				newDefaultRouteChildDcr.splitLabel2 = splitLabelMap.get("splitLabel2");		    		
        			if (splitLabelMap.containsKey("splitLabel3"))
        				newDefaultRouteChildDcr.splitLabel3 = splitLabelMap.get("splitLabel3");		    		
        			if (splitLabelMap.containsKey("splitLabel4"))
        				newDefaultRouteChildDcr.splitLabel4 = splitLabelMap.get("splitLabel4");		    		
        			if (splitLabelMap.containsKey("splitLabel5"))
        				newDefaultRouteChildDcr.splitLabel5 = splitLabelMap.get("splitLabel5");	    			
        		}
    			
    			listChildDcrsToCreate.add(newDefaultRouteChildDcr);    			
    		}
    		
    		List<String> listChildDcrs = new ArrayList<>();
    		
    		//put the DCRs into Reltio
    		if (doPost) {
    			Logger.info("\nPOSTing child Dcrs ...\n ");
    			// Counts plans, including the default plan when it was added above.
    			childDcrCount = listChildDcrsToCreate.size();
    			oneDcrRoutePath = "";
    			oneDcrRouteVendor = "";
    					
    			if (childDcrCount == 0) {
    				Logger.info("No split is necessary. NO child dcrs would be created");
    			}
    			else if (childDcrCount == 1 && isDefaultRouteEnabled || childDcrCount == 1 && !isDefaultRouteEnabled && newDefaultRouteChildDcr == null) {
    				Logger.info("No split is necessary. Only ONE child DCR needs to be created");
    				CREATE_CHILD_DCR_INFO childDcr = listChildDcrsToCreate.get(0);
    				oneDcrRoutePath = childDcr.routeTo;
    				oneDcrRouteVendor = childDcr.vendor;	
        		}
        		else {			    
        			// The parent's extra info, taken from the task, is copied into every child
        			// except its SplitInfo key.
        			String parentExtraInfo = SplitHelper.getExtraInfoFromTask(t);
        			JSONObject joParentExtraInfo = new JSONObject(parentExtraInfo);
        			
        			//loop through each one previously set up ... and POST
        			for (CREATE_CHILD_DCR_INFO childDcr : listChildDcrsToCreate) {
		    			String newChildDcrUri = postSplitDcrsToReltio(childDcr, joParentExtraInfo);
		    			listChildDcrs.add(newChildDcrUri);
		    		}
        		}

    			// Logging only; the joined string it returns is not used.
    			LogSummary(t, listChildDcrs);    		
    		}

    		return listChildDcrs;       		    		
    	}
    	catch (Exception ex) {
        	Logger.error("Unhandled Exception ...");
        	Logger.error("Message:  " + ex.getMessage());

        	StringWriter sw = new StringWriter();
    	    PrintWriter pw = new PrintWriter(sw);
    	    ex.printStackTrace(pw);
    	    String sStackTrace = sw.toString(); // stack trace as a string  	    
        	Logger.error("Stack Trace:  " + sStackTrace);

        	sbError.append("SplitUpdateDcr.execute ERROR: " + ex.getMessage());    		
        	return new ArrayList<>();
    	}    	
    }
    
    /**
     * Builds the plans without posting anything. doPost stays false on this instance afterwards,
     * so later splitChildDcrs calls on it do not post either.
     */
    public List<String> splitChildDcrsTest(Task t, ReltioConnect connRel, String tenantUrl, String workflowURL, String environmentURL, JSONObject joConfigFile, StringBuilder sbError) {    	
    	doPost = false;
    	return splitChildDcrs(t, connRel, tenantUrl, workflowURL, environmentURL, joConfigFile, sbError);
    }
    
    /**
     * Marks the parent's extra info with PreRouteStatus "Complete" and adds no SplitInfo. The
     * parent ID is derived from the task's first object URI, as in splitChildDcrs. Failures are
     * logged and appended to sbError.
     */
    public void SetExtraInfoNoAction(Task t, String extraInfoOriginal, ReltioConnect connRel, String tenantUrl, StringBuilder sbError) {
    	try {
    		JSONArray arrObjectURIs = t.task.getJSONArray("objectURIs");
    		
    		// extraInfoOriginal must be a JSON object string; any other text lands in the catch.
    		JSONObject joUpdatedExtraInfo = new JSONObject(extraInfoOriginal); 
    		joUpdatedExtraInfo.put("PreRouteStatus", "Complete");
    		
    		String dcrUri = arrObjectURIs.getString(0);
    		String parentDcrId = dcrUri.substring(dcrUri.lastIndexOf("/") + 1);

    		String updatedExtraInfo = joUpdatedExtraInfo.toString();

        	//set it in Reltio	    		    		   		    		
    		RequestLog log = new RequestLog();
    		RestServices.dcrSetExternalInfo(connRel, tenantUrl, parentDcrId, updatedExtraInfo, log, sbError);    		

    	}
    	catch (Exception ex) {
        	Logger.error("SetExtraInfoNoAction - Unhandled Exception ...");
        	Logger.error("Message:  " + ex.getMessage());
        	sbError.append("SetExtraInfoNoAction ERROR: " + ex.getMessage());

        	StringWriter sw = new StringWriter();
    	    PrintWriter pw = new PrintWriter(sw);
    	    ex.printStackTrace(pw);
    	    String sStackTrace = sw.toString(); // stack trace as a string  	    
        	Logger.error("Stack Trace:  " + sStackTrace);

    	}
    }
    
    /**
     * Rewrites the parent's extra info with PreRouteStatus "Complete" and, where a split or a
     * single named route resulted, a SplitInfo object holding childDcrUris, routeTo and vendor.
     * The route comes from the state of the last splitChildDcrs run on this instance.
     */
    public void SetExtraInfo(Task t, String extraInfoOriginal, List<String> listChildDcrUris, ReltioConnect connRel, String tenantUrl, StringBuilder sbError) {
    	try {
    		JSONArray arrObjectURIs = t.task.getJSONArray("objectURIs");
    		
    		JSONObject joUpdatedExtraInfo = new JSONObject(extraInfoOriginal); 
    		joUpdatedExtraInfo.put("PreRouteStatus", "Complete");
    		
    		String dcrUri = arrObjectURIs.getString(0);
    		String parentDcrId = dcrUri.substring(dcrUri.lastIndexOf("/") + 1);
    		
    		//add childuris to extraInfo
    		JSONObject joSplitInfo = new JSONObject();
    		
    		//add childuris
    		if (listChildDcrUris.size() > 0) {
    			JSONArray arrChildDcrUris = new JSONArray();
	    		for (String childDcrUri : listChildDcrUris) {
	    			arrChildDcrUris.put(childDcrUri);
	    		}
    			joSplitInfo.put("childDcrUris", arrChildDcrUris);
    		}
    		
    		String routeTo = ROUTE_TO_PARENT_QUEUE;
    		String vendor = ROUTE_TO_PARENT_QUEUE_VENDOR;
    		// Non-null only when exactly one plan was counted. For example "QueueA|VendorB" splits
    		// on the pipe into routeTo "QueueA" and vendor "VendorB".
    		String singleDcrInfo = getSingleChildDcrInfo();
    		if (singleDcrInfo != null) {
    			Logger.info("SetExtraInfo - Single DCR Info: " + singleDcrInfo);
    			String[] arrRouteInfo = singleDcrInfo.split("\\|");
    			
    			routeTo = arrRouteInfo[0];
    			vendor = arrRouteInfo[1];
    		}
    		
			joSplitInfo.put("routeTo", routeTo);
			joSplitInfo.put("vendor", vendor);

			// SplitInfo is left out when no child was posted and the route is still the parent
			// queue, for example with zero plans, or a single plan whose route was blank.
			if (listChildDcrUris.size() > 0 || !routeTo.equals(ROUTE_TO_PARENT_QUEUE)) 
				joUpdatedExtraInfo.put("SplitInfo", joSplitInfo);    		
    		
    		String updatedExtraInfo = joUpdatedExtraInfo.toString();

        	//set it in Reltio	    		    		   		    		
    		RequestLog log = new RequestLog();
    		RestServices.dcrSetExternalInfo(connRel, tenantUrl, parentDcrId, updatedExtraInfo, log, sbError);    		

    	}
    	catch (Exception ex) {
        	Logger.error("SetExtraInfo - Unhandled Exception ...");
        	Logger.error("Message:  " + ex.getMessage());

        	StringWriter sw = new StringWriter();
    	    PrintWriter pw = new PrintWriter(sw);
    	    ex.printStackTrace(pw);
    	    String sStackTrace = sw.toString(); // stack trace as a string  	    
        	Logger.error("Stack Trace:  " + sStackTrace);

        	sbError.append("SetExtraInfo ERROR: " + ex.getMessage());
    	}
    }

    /**
     * Differs from SetExtraInfo in two ways: SplitInfo is written unconditionally, even with no
     * children and the parent-queue route, and a failure is only logged, not appended to sbError.
     */
    public void SetExtraInfoOLD(Task t, String extraInfoOriginal, List<String> listChildDcrUris, ReltioConnect connRel, String tenantUrl, StringBuilder sbError) {
    	try {
    		JSONArray arrObjectURIs = t.task.getJSONArray("objectURIs");
    		
    		JSONObject joUpdatedExtraInfo = new JSONObject(extraInfoOriginal); 
    		joUpdatedExtraInfo.put("PreRouteStatus", "Complete");
    		
    		String dcrUri = arrObjectURIs.getString(0);
    		String parentDcrId = dcrUri.substring(dcrUri.lastIndexOf("/") + 1);
    		
    		//add childuris to extraInfo
    		JSONObject joSplitInfo = new JSONObject();
    		
    		//add childuris
    		if (listChildDcrUris.size() > 0) {
    			JSONArray arrChildDcrUris = new JSONArray();
	    		for (String childDcrUri : listChildDcrUris) {
	    			arrChildDcrUris.put(childDcrUri);
	    		}
    			joSplitInfo.put("childDcrUris", arrChildDcrUris);
    		}
    		
    		String routeTo = ROUTE_TO_PARENT_QUEUE;
    		String vendor = ROUTE_TO_PARENT_QUEUE_VENDOR;
    		String singleDcrInfo = getSingleChildDcrInfo();
    		if (singleDcrInfo != null) {
    			Logger.info("SetExtraInfo - Single DCR Info: " + singleDcrInfo);
    			String[] arrRouteInfo = singleDcrInfo.split("\\|");
    			
    			routeTo = arrRouteInfo[0];
    			vendor = arrRouteInfo[1];
    		}
    		
			joSplitInfo.put("routeTo", routeTo);
			joSplitInfo.put("vendor", vendor);
			
    		joUpdatedExtraInfo.put("SplitInfo", joSplitInfo);
    		
    		String updatedExtraInfo = joUpdatedExtraInfo.toString();

        	//set it in Reltio	    		    		   		    		
    		RequestLog log = new RequestLog();
    		RestServices.dcrSetExternalInfo(connRel, tenantUrl, parentDcrId, updatedExtraInfo, log, sbError);    		

    	}
    	catch (Exception ex) {
        	Logger.error("SetExtraInfo - Unhandled Exception ...");
        	Logger.error("Message:  " + ex.getMessage());

        	StringWriter sw = new StringWriter();
    	    PrintWriter pw = new PrintWriter(sw);
    	    ex.printStackTrace(pw);
    	    String sStackTrace = sw.toString(); // stack trace as a string  	    
        	Logger.error("Stack Trace:  " + sStackTrace);

    	}
    }

    /**
     * Returns "route|vendor" when childDcrCount is 1, otherwise null. A blank part is replaced by
     * its fallback constant and written back into the field. When the single plan was posted
     * rather than recorded, both fields are empty, so the result is the two fallback constants
     * joined by a pipe.
     */
    public String getSingleChildDcrInfo() {
    	String retVal = null;
    	
    	if (childDcrCount == 1) {
    		if (oneDcrRoutePath.trim().isEmpty())
    			oneDcrRoutePath = ROUTE_TO_PARENT_QUEUE;
    		if (oneDcrRouteVendor.trim().isEmpty())
    			oneDcrRouteVendor = ROUTE_TO_PARENT_QUEUE_VENDOR;
    		
    		retVal = oneDcrRoutePath + "|" + oneDcrRouteVendor;    		
    	}
    	
    	return retVal;    	
    }
        
    /**
     * Null until splitChildDcrs has run on this instance.
     */
    public List<CREATE_CHILD_DCR_INFO> getChildDcrsToCreate() {
    	return listChildDcrsToCreate;
    }
    
    /**
     * The first pass creates one DcrEntity per key of the parent's "changes" object. The second
     * pass needs the complete map, because getTempUrisFromDcr must see every create-type entity.
     * Only then can each entity record which of those temporary URIs it references.
     */
    private void BuildInternalEntitiesMap() throws JSONException, Exception {
    	JSONObject joChanges = joOriginalDcr.getJSONObject("changes");
		
    	for (@SuppressWarnings("rawtypes")
		Iterator keys=joChanges.keys();keys.hasNext();) {
    		String entityURI = (String)keys.next();

    		DcrEntity entity = new DcrEntity();
    		//initialize entity loads attributes for updated types indexed by attributetype
    		JSONArray joEntityChanges = joChanges.getJSONArray(entityURI);
    		entity.init(entityURI, joEntityChanges);
    		
    		mapEntities.put(entityURI, entity);
    	}   

    	List<String> tempUrisInDcr = getTempUrisFromDcr();
		
		//initialize temp uri lists (in order to resolve later)
		Set<String> setEntityUris = mapEntities.keySet();
		for (Iterator<String> iterator = setEntityUris.iterator(); iterator.hasNext();) {
			String entityURI = iterator.next();
			
			DcrEntity entity = mapEntities.get(entityURI);
			
			entity.initTempUriChildDependencies(tempUrisInDcr);
		}
    }
    
    //main routing switch
    private RouterPreProcess.CREATE_CHILD_DCR_INFO createJSONForRoute(JSONObject joRouteTo) throws Exception, JSONException {
    	// Collects, for one route, every change on the main update entity under the attribute
    	// types that getAttributeTypesForSplit selects from the route's "attributes" list. The
    	// result is null when nothing matches or there is no update entity. A route without
    	// "vendor" gets "unknown".
    	String routeTo = joRouteTo.getString("destination");
		String routeToVendor = joRouteTo.has("vendor") ? joRouteTo.getString("vendor") : "unknown";
		
		Map<String, String> splitLabelMap = getSplitLabels(joRouteTo);
		Logger.info("Split Route:  " + routeTo + ", Vendor: " + routeToVendor + " splitLabel map: " + splitLabelMap.toString());
		
		List<JSONObject> updateChanges = new ArrayList<>();
		
		//get the update entity
		DcrEntity entityDcr = getMainUpdateEntity();
		String originalEntityUriToUpdate = null;
		
		if (entityDcr != null) {
			if (entityDcr.getDcrType() == DcrEntity.DCR_ENTITY_TYPE.CREATE)
				throw new Exception("Invalid DCrType returned by getUpdateEntities()");			
		
			//for each attribute type specified for routing rule
			JSONArray arrarrAttribTypesForSplit = joRouteTo.getJSONArray("attributes");
			
			List<String> listSplitOnAttribs = entityDcr.getAttributeTypesForSplit(arrarrAttribTypesForSplit);
				
			//for each attribute type (for this route)
			for (String atribTypePath : listSplitOnAttribs) {
		        
				//check to see if requested change (in entity)
				List<JSONObject> listChanges = entityDcr.getChangeByAttributeType(atribTypePath);
				if (listChanges.size() > 0) {
					Logger.info("Change(s) Found:  " + atribTypePath);
					
					// Recorded only once some change matches, so it stays null exactly when
					// updateChanges stays empty, and no plan is built then.
					originalEntityUriToUpdate = entityDcr.getEntityUri();
				}
				
				for (JSONObject change : listChanges) {
					Logger.info("\t" + change.toString());

					updateChanges.add(change);
				}
			}
		}
		
		CREATE_CHILD_DCR_INFO createInfo = null;
		
		//only post if there are attribute changes for this entity!
		if (!updateChanges.isEmpty()) {
			createInfo = new CREATE_CHILD_DCR_INFO();
			
			createInfo.routeTo = routeTo;
			createInfo.vendor = routeToVendor;
			createInfo.updateChanges = updateChanges;
			createInfo.originalEntityUriToUpdate = originalEntityUriToUpdate;

    		if (!splitLabelMap.isEmpty()) {
    			if (splitLabelMap.containsKey("splitLabel1"))
    				createInfo.splitLabel1 = splitLabelMap.get("splitLabel1");		    		
    			if (splitLabelMap.containsKey("splitLabel2"))
    				createInfo.splitLabel2 = splitLabelMap.get("splitLabel2");		    		    			
    			if (splitLabelMap.containsKey("splitLabel3"))
    				createInfo.splitLabel3 = splitLabelMap.get("splitLabel3");		    		
    			if (splitLabelMap.containsKey("splitLabel4"))
    				createInfo.splitLabel4 = splitLabelMap.get("splitLabel4");		    		
    			if (splitLabelMap.containsKey("splitLabel5"))
    				createInfo.splitLabel5 = splitLabelMap.get("splitLabel5");	    			
    		}			
		}
				
		return createInfo;
    }
          
	/**
	 * Keeps only non-empty label strings. For example {"splitLabel2":"East","splitLabel4":""}
	 * gives {splitLabel2=East}. Used on route entries and on the split-def object.
	 */
	private Map<String, String> getSplitLabels(JSONObject jObj) throws JSONException {
		Map<String,String> splitLabelMap = new HashMap<String,String>();
		
		String splitLabel1Str = (jObj.has("splitLabel1") ? jObj.getString("splitLabel1") : "");
		if (splitLabel1Str.length() > 0) 
			splitLabelMap.put("splitLabel1", splitLabel1Str);

		String splitLabel2Str = (jObj.has("splitLabel2") ? jObj.getString("splitLabel2") : "");
		if (splitLabel2Str.length() > 0) 
			splitLabelMap.put("splitLabel2", splitLabel2Str);

		String splitLabel3Str = (jObj.has("splitLabel3") ? jObj.getString("splitLabel3") : "");
		if (splitLabel3Str.length() > 0) 
			splitLabelMap.put("splitLabel3", splitLabel3Str);

		String splitLabel4Str = (jObj.has("splitLabel4") ? jObj.getString("splitLabel4") : "");
		if (splitLabel4Str.length() > 0) 
			splitLabelMap.put("splitLabel4", splitLabel4Str);

		String splitLabel5Str = (jObj.has("splitLabel5") ? jObj.getString("splitLabel5") : "");
		if (splitLabel5Str.length() > 0) 
			splitLabelMap.put("splitLabel5", splitLabel5Str);
		
		return splitLabelMap;
	}
    
    /**
     * Gathers every attribute type listed by any route, duplicates included, and asks the main
     * update entity for its changes outside that list. Unlike createJSONForRoute, the entity URI
     * is set whenever an update entity exists. The "TBD" route and vendor are overwritten only
     * when default routing is enabled.
     */
    private RouterPreProcess.CREATE_CHILD_DCR_INFO createJSONForDefault(JSONArray arrRouteTo) throws Exception {
    	//collect all attribute types from the split-defs above
    	//if there are any changes not in the list - then use this
    	
    	//list of all previously routed attribute types
		ArrayList<String> listPrevRoutedTypes = new ArrayList<String>();
		
		for (int i = 0; i < arrRouteTo.length(); i++) {
			JSONObject joRouteTo = arrRouteTo.getJSONObject(i);
			
			// Every route entry must have "attributes" here; a missing one throws and ends the
			// split in splitChildDcrs.
			JSONArray arrSplitTypes = joRouteTo.getJSONArray("attributes");
			for (int j = 0; j < arrSplitTypes.length(); j++) {
				String prevSplitType =  arrSplitTypes.getString(j);
				
				listPrevRoutedTypes.add(prevSplitType);
			}			
		}		

		List<JSONObject> updateChanges = new ArrayList<>();
		String originalEntityUriToUpdate = null;
		
		//get the update entity
		DcrEntity entityDcr = getMainUpdateEntity();

		if (entityDcr != null) {	
			if (entityDcr.getDcrType() == DcrEntity.DCR_ENTITY_TYPE.CREATE)
				throw new Exception("Invalid DCrType returned by getUpdateEntities()");			
			
			originalEntityUriToUpdate = entityDcr.getEntityUri();
			updateChanges = entityDcr.getChangesForDefault(listPrevRoutedTypes);
		}
		
		Logger.info("Default Route attribs");
		for (JSONObject chng : updateChanges) {
			// Changes without attributeType are still kept in the plan; they are just not logged.
			if (chng.has("attributeType")) {				
				String attributeType = chng.getString("attributeType");
				Logger.info("\t" + attributeType);
				Logger.info("\t" + chng.toString());
			}
		}

		CREATE_CHILD_DCR_INFO createInfo = null;
		
		//only post if there are attribute changes for this entity!
		if (!updateChanges.isEmpty()) {
			createInfo = new CREATE_CHILD_DCR_INFO();
			createInfo.routeTo = "TBD";
			createInfo.vendor = "TBD";
			createInfo.updateChanges = updateChanges;
			createInfo.originalEntityUriToUpdate = originalEntityUriToUpdate;
		}
		
		return createInfo;
    }
    	
    /**
     * Steps run in this order: create an empty DCR, add the new entities the changes reference
     * (children before parents), add the update with temporary URIs replaced, write the child's
     * extra info, then start a workflow process. Returns the new child DCR ID, or null when the
     * update body is empty. In that case the empty DCR and any entities already added are left as
     * they are.
     */
    private String postSplitDcrsToReltio(CREATE_CHILD_DCR_INFO childDcrCreateInfo, JSONObject joParentExtraInfo) throws Exception {
    	List<JSONObject> updateChanges = childDcrCreateInfo.updateChanges;
    	String originalEntityUriToUpdate = childDcrCreateInfo.originalEntityUriToUpdate;
    	String routeTo = childDcrCreateInfo.routeTo;
    	String vendor = childDcrCreateInfo.vendor;
    		
    	String newChildDcrId = SplitHelper.dcrCreateEmpty(connRel, tenantUrl);    		
    	Logger.info("Created empty DCR.  DcrId: " + newChildDcrId);

		
    	//add new entities
		Map<String, String> mapRefEntitiesToResolve = getAllDescendants(updateChanges);
		Logger.info("Adding Ref Entities To DCR");
		Map<String, DcrEntity> mapCreateEntities = getCreateEntities();
		// Each pick is an unresolved temporary URI whose child temporary URIs are all resolved.
		// For example, if the update references temp A and A references temp B, B is added first,
		// then A, and then the loop ends with null. The loop also stops when no unresolved entry
		// has all its children resolved.
		String nextTempUriToResolve = getNextTempRefEntityUriToPost(mapRefEntitiesToResolve);

		//outer loop (as long as there are temp entities to resolve
		while (nextTempUriToResolve != null) {
			DcrEntity dcrEntity = mapCreateEntities.get(nextTempUriToResolve);
			String body = dcrEntity.getCreateEntityBody();
			
			Logger.info("\tOriginal Temp Entity URI: " +  nextTempUriToResolve);

			String resposne = SplitHelper.dcrAddEntity(connRel, tenantUrl, newChildDcrId, body);
			
			//get the new entity uri
			String newEntityUrl = getNewEntityUrlFromResponse(resposne, mapRefEntitiesToResolve);
			Logger.info("\tNew Entity URI: " +  newEntityUrl);
			
			// A non-empty value marks this URI as resolved, which lets its parents be picked next.
			mapRefEntitiesToResolve.put(nextTempUriToResolve, newEntityUrl);
			
			nextTempUriToResolve = getNextTempRefEntityUriToPost(mapRefEntitiesToResolve);
		}

		Logger.info("Adding Update Entity To DCR");
		
		// Checked only after the referenced entities have already been added to the new DCR.
		if (originalEntityUriToUpdate == null)
			throw new Exception("OriginalEntityUri is missing");
		
		String body = SplitHelper.dcrCreateUpdateMessage(connRel, tenantUrl, newChildDcrId, originalEntityUriToUpdate, updateChanges);    			
		if (body.length() == 0) {
			Logger.info("createSplitDcr - Empty Update DCR returned");
			return null;
		}
		
		//replace any tempuris with dcruris
		Set<String> setTempUris = mapRefEntitiesToResolve.keySet();
		// Each temporary URI in the update body text is replaced by its new URI. Entries for
		// existing entities replace a URI with itself, leaving the text unchanged.
		for(Iterator<String> iterator = setTempUris.iterator(); iterator.hasNext(); ) {
			String tempUri = iterator.next();
			String newUri = mapRefEntitiesToResolve.get(tempUri);
			
			body = body.replaceAll(tempUri, newUri);			
		}			

		Logger.info("New DCR Body: " + body);	    			

		SplitHelper.dcrUpdateEntity(connRel, tenantUrl, newChildDcrId, originalEntityUriToUpdate, body);    			

		//create JSON object with parent dcr id in the extra info
		JSONObject joChildDcrExtraInfo = new JSONObject();
		joChildDcrExtraInfo.put("parentDcrUri", this.parentDcrId);
		joChildDcrExtraInfo.put("routeTo", routeTo);
		joChildDcrExtraInfo.put("vendor", vendor);
		
		//add split lables (ok if they don't exist)
		if (childDcrCreateInfo.splitLabel1 != null && !(childDcrCreateInfo.splitLabel1.length()==0))
			joChildDcrExtraInfo.put("splitLabel1", childDcrCreateInfo.splitLabel1);
		if (childDcrCreateInfo.splitLabel2 != null && !(childDcrCreateInfo.splitLabel2.length()==0))
			joChildDcrExtraInfo.put("splitLabel2", childDcrCreateInfo.splitLabel2);
		if (childDcrCreateInfo.splitLabel3 != null && !(childDcrCreateInfo.splitLabel3.length()==0))
			joChildDcrExtraInfo.put("splitLabel3", childDcrCreateInfo.splitLabel3);		
		
		if (childDcrCreateInfo.splitLabel4 != null && !(childDcrCreateInfo.splitLabel4.length()==0))
			joChildDcrExtraInfo.put("splitLabel4", childDcrCreateInfo.splitLabel4);
		if (childDcrCreateInfo.splitLabel5 != null && !(childDcrCreateInfo.splitLabel5.length()==0))
			joChildDcrExtraInfo.put("splitLabel5", childDcrCreateInfo.splitLabel5);
		
		// The child gets every parent key except SplitInfo. PreRouteStatus is then forced to
		// "Complete", and SplitInfo is replaced with this child's own routing data.
		JSONObject joNewXtraInfo = new JSONObject();
		String[] fieldsToSkip = {"SplitInfo"};
		copyAllParentExtInfoToChild(joParentExtraInfo, joNewXtraInfo, fieldsToSkip);
		
		joNewXtraInfo.put("PreRouteStatus", "Complete");		
		joNewXtraInfo.put("SplitInfo", joChildDcrExtraInfo);    		

		String newExtraInfo = joNewXtraInfo.toString();

		//set it in Reltio    		
    	RequestLog log = new RequestLog();
    	StringBuilder sbError = new StringBuilder();
    	RestServices.dcrSetExternalInfo(connRel, tenantUrl, newChildDcrId, newExtraInfo, log, sbError);    		

	//begin tasks for dcr    	
	final JSONArray objectURIs = new JSONArray();    		
	// The workflow receives the child DCR, the updated entity, and then every value in the map.
	// Those values include new entity URIs and existing entities referenced by the changes, in
	// HashMap iteration order.
	objectURIs.put("changeRequests/" + newChildDcrId);
	objectURIs.put(originalEntityUriToUpdate);

	if (mapRefEntitiesToResolve.size() > 0) {
		Set<String> setUpdatedUris = mapRefEntitiesToResolve.keySet();
		for(Iterator<String> iteratorUpdatedUris = setUpdatedUris.iterator(); iteratorUpdatedUris.hasNext(); ) {
			String tempUri = iteratorUpdatedUris.next();
			String newUri = mapRefEntitiesToResolve.get(tempUri);
			
			objectURIs.put(newUri);
		}			
    }
    	
	String processInstanceId = SplitHelper.StartDcrProcess(connRel, workflowURL, environmentURL, tenantUrl, objectURIs, log);
	Logger.info("Process Started.  Process Instance Id:  " + processInstanceId);

	//return the dcr id of the newly created DCR
	return newChildDcrId;    	
    }
    
    /**
     * Logs the parent URI and each child entry, and returns them joined by commas with the
     * trailing comma removed; for example ["a","b"] gives "a,b". Any exception yields "".
     */
    private static String LogSummary(Task t, List<String> listChildDcrUris) {
    	try {
    		JSONArray arrObjectURIs = t.task.getJSONArray("objectURIs");

    		String dcrUri = arrObjectURIs.getString(0);
    		String parentDcrId = dcrUri.substring(dcrUri.lastIndexOf("/") + 1);

    		Logger.info("");
    		Logger.info("Summary ...");
    		
    		Logger.info("Parent DCR URI: " + dcrUri);
    		
    		Logger.info("Child DCRs: ");
    		String childDcrs = "";
    		for (String childDcrUri : listChildDcrUris) {
        		Logger.info(childDcrUri);
        		childDcrs += childDcrUri + ",";
    		}
    		childDcrs = childDcrs.replaceAll(",$", "");
    		return childDcrs;
    	}
    	catch (Exception ex) {
    		return "";    		
    	}
    }
    
    /**
     * Copies only these ten keys, and only those present in the parent, reading each as a string.
     * An exception on one key stops copying of the keys after it and is only logged.
     */
    public static void copyParentExtInfoToChild(JSONObject joExtraInfoParent, JSONObject joChildExtraInfo) {
		try {
			ArrayList<String> parentParamsToCopy = new ArrayList<String>();
			parentParamsToCopy.add("DCR_InsertUpdate");
			parentParamsToCopy.add("RequestProcess");
			parentParamsToCopy.add("RequestDate");
			parentParamsToCopy.add("WKP_ID");
			parentParamsToCopy.add("IND_ID");
			parentParamsToCopy.add("CreatedBy");
			parentParamsToCopy.add("User");
			parentParamsToCopy.add("DCR_Type");
			parentParamsToCopy.add("Country");
			parentParamsToCopy.add("RequestClientID");
					
			
			for (String copyParam : parentParamsToCopy) {
				if (joExtraInfoParent.has(copyParam)) {
					String copyValue = joExtraInfoParent.getString(copyParam);
					joChildExtraInfo.put(copyParam, copyValue);
				}				
			}
		}
		catch(Exception ex) {
			Logger.error("ERROR: copyParentExtInfoToChild,  Error Msg: " + ex.getMessage());
		}
	}
	
	/**
	 * Copies every parent key not named in fieldsToSkip, putting each value as stored.
	 */
	public static void copyAllParentExtInfoToChild(JSONObject joExtraInfoParent, JSONObject joChildExtraInfo, String[] fieldsToSkip) {		
		try {
			// binarySearch requires a sorted array, so the caller's fieldsToSkip array is sorted
			// in place first.
			Arrays.sort(fieldsToSkip, 0, fieldsToSkip.length);
			
			for (Iterator itr = joExtraInfoParent.keys(); itr.hasNext();) {
				String extrInfoKey = (String) itr.next();
	
				if (Arrays.binarySearch(fieldsToSkip, extrInfoKey) < 0) 
		            {
					// Each copied key is also printed to standard output, outside the Logger.
					System.out.println("Next JSONObject Key: " + extrInfoKey);
			    	joChildExtraInfo.put(extrInfoKey, joExtraInfoParent.get(extrInfoKey));
		            }
			}
		}
		catch(Exception ex) {
			Logger.error("ERROR: copyParentExtInfoToChild,  Error Msg: " + ex.getMessage());
		}
	}
    
    /**
     * Temporary URIs are the keys of entities whose DCR type is CREATE; they are new entities that
     * the update can reference.
     */
    private List<String> getTempUrisFromDcr() throws JSONException {
		List<String> tempUris = new ArrayList<String>();
			
		Set<String> setEntityUris = mapEntities.keySet();
		for (Iterator<String> iterator = setEntityUris.iterator(); iterator.hasNext();) {
			String entityURI = iterator.next();
			DcrEntity entity = mapEntities.get(entityURI);
			
			if (entity.getDcrType() == DcrEntity.DCR_ENTITY_TYPE.CREATE)
				tempUris.add(entityURI);
		}			

    	return tempUris;
    }
           
    /**
     * Returns the first UPDATE-type entity in HashMap iteration order, which need not match the
     * DCR's order when several exist. Zero or several matches are logged as errors, and null is
     * returned when there is none.
     */
    private DcrEntity getMainUpdateEntity() throws JSONException {
		List<DcrEntity> updateEntities = new ArrayList<>();

		//loop through each entity
		Set<String> setEntityUris = mapEntities.keySet();
		for (Iterator<String> iterator = setEntityUris.iterator(); iterator.hasNext();) {
			String entityURI = iterator.next();
			
			DcrEntity entity = mapEntities.get(entityURI);
			if (entity.getDcrType() == DcrEntity.DCR_ENTITY_TYPE.UPDATE)
				updateEntities.add(entity); 			
		}    

		DcrEntity returnVal = null;

		//only the first update entity is used
    	if (updateEntities.size() == 0)
    		Logger.error("getMainUpdateEntity:  no update entities were found");
    	if (updateEntities.size() > 1)
    		Logger.error("getMainUpdateEntity: Multipe update entites found.");
    	
    	if (updateEntities.size() > 0)
    		returnVal = updateEntities.get(0);
    	
    	return returnVal;
    }

    //returns map of temp urs to create entities
    private Map<String, DcrEntity> getCreateEntities() throws JSONException {
    	// Rebuilt from mapEntities on each post, giving the entity behind each temporary URI so
    	// that its create body can be added.
    	Map<String, DcrEntity> mapCreateEntities = new HashMap<>();
    	
		//loop through each entity
		Set<String> setEntityUris = mapEntities.keySet();
		for (Iterator<String> iterator = setEntityUris.iterator(); iterator.hasNext();) {
			String entityURI = iterator.next();
			
			DcrEntity entity = mapEntities.get(entityURI);
			if (entity.getDcrType() == DcrEntity.DCR_ENTITY_TYPE.CREATE)
				mapCreateEntities.put(entityURI, entity); 			
		}
    	
    	return mapCreateEntities;
    }

    //collects ref entity uris from the "newValue" of the changes and descends through their child temp uris
    //temp uris map to "" (still to resolve), uris of entities outside the DCR map to themselves
    private Map<String,String> getAllDescendants(List<JSONObject> updateChanges) throws Exception {
    	Map<String, String> mapDescendantTempUris = new HashMap<>();
    	
    	for (JSONObject change : updateChanges) {
    		// Only INSERT_ATTRIBUTE and UPDATE_ATTRIBUTE changes whose newValue holds a refEntity
    		// contribute. A change without a type is logged and skipped.
    		if (!change.has("type")) {
    			Logger.error("ERROR:  change is missing type");
    			continue;
    		}

    		String type = change.getString("type");
    		if (!type.equals("INSERT_ATTRIBUTE") && !type.equals("UPDATE_ATTRIBUTE"))
    			continue;

    		if (!change.has("newValue"))
    			continue;

    		JSONObject joNewValue = change.getJSONObject("newValue");

    		//if there is a ref entity - call recursive method
    		if (joNewValue.has("refEntity")) {
    			JSONObject joRefEntity = joNewValue.getJSONObject("refEntity");
    			
    			// A refEntity without objectURI throws, which ends the post of this child.
    			String objectURI = joRefEntity.getString("objectURI");
    			
    			DcrEntity entity = mapEntities.get(objectURI);

    			//if not found here - then this is a uri to an existing entity (so just add to the list)
    			if (entity == null) {
    				// Mapping an existing entity to itself keeps it out of
    				// getNextTempRefEntityUriToPost, which only picks empty values, and makes its
    				// replacement in the body a no-op.
    				mapDescendantTempUris.put(objectURI, objectURI);
    				
    				continue;
    			}
    			
    			//call recursive descend tree
    			getAllDescendantsInner(entity, mapDescendantTempUris);
    			
    			mapDescendantTempUris.put(objectURI, "");
    		}
    	}
			
    	return mapDescendantTempUris;
    }	
	    
    /**
     * Walks the child temporary URIs depth-first and marks each one, and each of its own
     * descendants, as still to resolve ("").
     */
    private void getAllDescendantsInner(DcrEntity dcrEntity, Map<String, String> mapDescendantTempUris) {
    	//get temp child uris
    	List<String> childTempUris = dcrEntity.getChildTempUris();
		for (String childTempUri : childTempUris) {
			DcrEntity childDcrEntity = mapEntities.get(childTempUri);
			
			getAllDescendantsInner(childDcrEntity, mapDescendantTempUris);
			mapDescendantTempUris.put(childTempUri, "");
		}	
    }

    /**
     * Scans the whole map on each call and returns the first unresolved URI whose child temporary
     * URIs all have non-empty values, or null when none qualifies. Entities with no children are
     * eligible at once.
     */
    private String getNextTempRefEntityUriToPost(Map<String, String> mapRefEntitiesToResolve) {
    	String nextTempUriToResolve = null;
    	
		Set<String> set = mapRefEntitiesToResolve.keySet();
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String tempUri = iterator.next();
			String newUri = mapRefEntitiesToResolve.get(tempUri);
			
			if (newUri.trim().isEmpty()) {
				DcrEntity dcrEntity = mapEntities.get(tempUri);
				
				List<String> listChildTempUris = dcrEntity.getChildTempUris();
				
				boolean allResolved = true;
				for (String childTempUri : listChildTempUris) {
					String newChildTempUri = mapRefEntitiesToResolve.get(childTempUri);
					
					if (newChildTempUri.trim().isEmpty())
						allResolved = false;						
				}
				
				if (allResolved) {
					nextTempUriToResolve = tempUri;
					break;
				}
	 		}
		}
    				
    	return nextTempUriToResolve;
    }

    /**
     * Reads the keys of the response's "changes" object and returns the first one not already a
     * value in the map. For example, with {B:"e1", A:""}, a response with keys e1 and e2 yields
     * e2. Throws when every key is already known.
     */
    private String getNewEntityUrlFromResponse(String resposne, Map<String, String> tempUrisToNewUris) throws Exception {
    	String newEntityUrl = null;
    	
    	JSONObject joResponse = new JSONObject(resposne);
		JSONObject joChangesReturned = joResponse.getJSONObject("changes");

		for (@SuppressWarnings("rawtypes")
		Iterator keys=joChangesReturned.keys();keys.hasNext();) {
			String respDcrEntityUri = (String)keys.next();

			boolean bIsNewUri = !tempUrisToNewUris.containsValue(respDcrEntityUri);
			if (bIsNewUri) {
				newEntityUrl = respDcrEntityUri;
				break;
			}
		}  		
		
		if (newEntityUrl == null)
			throw new Exception("getNewEnttyUriFromResponse - new entity uri not found in response");
		
    	return newEntityUrl;
    }    
}
