/*
 * Decides where a data change request is routed and records that decision through RestServices,
 * the Workflow and the log array. ReadConfigFile loads a JSON array of routing rules into
 * jArrRoutingConfig, which the rule-evaluating methods read, so it must run first. For a Task,
 * element 0 of dcrEntity is the entity JSON and element 1 is its extra info. getDCRoutingPath
 * validates both, copies extra info into the DCR's server-side external info and evaluates rules
 * with getRoutingPathInternal2, whose value tests go through matchRouteValue. routeDCR turns the
 * resulting RoutingInfo into a workflow route action, a pipe-delimited record, a stage string and
 * a log entry, while the static helpers read or patch a DCR's external info.
 */
package brivibex.dcr;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.config.Compare;
import brivibex.config.Logger;
import brivibex.dcr.split.RouterInternalExternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No per-task state is kept between calls; only the rules array and the dry-run flag live on the
 * instance.
 */
public class RouterHelper {
    /**
     * Routing rules parsed by ReadConfigFile, null until then. Each element is an object keyed by
     * "Name" (an entity type, "relations", or a DCR_Type for isCountryRequiredForEntity) with
     * optional "AndCondition", "RouteTo", "Vendor", "AssignTo" and "CountryRequired".
     */
    public JSONArray jArrRoutingConfig = null;
    /**
     * When true, the merge of UI-created extra info into the server's external info is skipped,
     * and getDCRoutingPath also skips writing DCR_Type back.
     */
    boolean bDryRun = false;
    
    /**
     * Defaults to a live run in which external-info writes are sent.
     */
    public RouterHelper() {
        this(false);
    }
    
    public RouterHelper(boolean bDryRun) {
        this.bDryRun = bDryRun;
    }
    
    /**
     * Reads the whole file as one token, because the "\\Z" delimiter stops only at end of input;
     * an empty file makes next() throw. The Scanner is closed in finally even if reading fails.
     * The text must be a JSON array; if the JSONArray constructor throws, the field is never
     * assigned and the previous rules stay in place.
     */
    public void ReadConfigFile(String RouteConfigFile) throws Exception {
        Scanner scanner = new Scanner(new File(RouteConfigFile));
        String jsonConfigString;
        try {
            jsonConfigString = scanner.useDelimiter("\\Z").next();
        } finally {
            scanner.close();
        }
        jArrRoutingConfig = new JSONArray(jsonConfigString);
    }
    
    /**
     * Tests one node value against one pattern, choosing the mode in this order: regular
     * expression when bMatchRegularExp is set, then wildcard when the pattern contains '*', else
     * case-insensitive equality. For example "us" equals "US" in the last mode, but the regex
     * "US|CA" rejects "us" because regex mode keeps case. Each outcome is logged at debug level.
     */
    public boolean matchRouteValue(JSONObject node, String nodeValueField, boolean bMatchRegularExp, String value, String strMatchValue) throws JSONException {
        boolean bMatchedValue = false;
        // An empty lookupCode falls back to the node's "value" field, so such a node is compared
        // by that field instead; if it is also absent, the empty string is compared.
        if (value.equals("") && nodeValueField.equals("lookupCode")) {
            value = node.has("value") ? node.getString("value") : "";                                                            
        } else { bMatchedValue = false; }
        
        if (bMatchRegularExp) {
            // String.matches anchors the pattern at both ends, so "US" does not match "USA"; a
            // malformed pattern throws PatternSyntaxException to the caller.
            if (value.matches(strMatchValue)) {
                Logger.debug("\t\tEQUAL:  " + value + " AND " +  strMatchValue);
                bMatchedValue = true;
            }                                                                                
            else {
                Logger.debug ("\t\tNOT EQUAL:  " + value + " AND " +  strMatchValue);
                bMatchedValue = false;
            }
        } else if (strMatchValue.contains("*")) {
            // Wildcard '*' matches any run of word characters
            String queryStr= strMatchValue.toUpperCase();                                                                                
            // Both sides are upper-cased first. For example, "AB*" becomes "\QAB\E\w*\Q\E", which
            // matches "ab12" but not "ab-1", since '-' is not a word character. Characters other
            // than '*' match literally.
            queryStr= Pattern.quote(queryStr).replace("*", "\\E\\w*\\Q");
            if (value.toUpperCase().matches(queryStr)) {
                Logger.debug("\t\tEQUAL:  " + value + " AND " +  queryStr);
                bMatchedValue = true;
            }
            else {
                Logger.debug ("\t\tNOT EQUAL:  " + value + " AND " +  queryStr);
                bMatchedValue = false;
            }
        }
        else if (value.toUpperCase().equals(strMatchValue.toUpperCase())) {
            Logger.debug("\t\tEQUAL:  " + value + " AND " +  strMatchValue);
            bMatchedValue = true;
        }
        else {
            Logger.debug ("\t\tNOT EQUAL:  " + value + " AND " +  strMatchValue);
            bMatchedValue = false;
        }
        
        return bMatchedValue;
    }        
        
    /**
     * Returns true when some rule whose Name equals the entity type has every AndCondition
     * satisfied; RouteTo and AssignTo are not read here. Before evaluating, it validates the task
     * and may write external info to the server, so calling it has side effects even when it
     * returns false.
     */
    public boolean isMoveToExternalStep(ReltioConnect connRel, String tenantUrl, Task tsk) throws Exception, JSONException {
        String dcr = null;
        Logger.info("objectURIs:");
        dcr = tsk.dcrId;            
        
        // tsk.dcrId is expected as "<type>/<id>"; only the part after the first '/' is sent to
        // RestServices, and an id without '/' makes the split index throw.
        if (dcr == null) {
            throw new Exception("Error:  ObjectURIs invalid");
        }
        StringBuilder sbError = new StringBuilder();
        
        String dcrId = dcr.split("/")[1];

        JSONArray arrayJson = tsk.dcrEntity;
        
        JSONObject entityJson = null;
        JSONObject entityAddInfo = null;
        // dcrEntity needs at least two elements: 0 is the entity JSON that rules query, and 1 is
        // the extra info holding Country, CreatedBy and DCR_Type. Exactly one country is required
        // here: a missing or empty one throws, and a comma such as "US,CA" is read as several
        // countries and also throws.
        if (arrayJson.length() > 1) {
            entityJson = (JSONObject) arrayJson.getJSONObject(0);
            entityAddInfo = (JSONObject) arrayJson.getJSONObject(1);
            String strCountry = null;
            if (arrayJson.getJSONObject(1).has("Country")) {
                strCountry = arrayJson.getJSONObject(1).getString("Country");
            } else {
                strCountry = "";
            }
            System.out.println("Country: " + strCountry);
            if (strCountry.isEmpty()) {
                throw new Exception("Country not found.");
            }else if (strCountry.contains(",")) {
                throw new Exception("Multiple countries found: " + strCountry);
            }
        } else {
            throw new Exception("DCR extra info not found.");
        }
        
        // For UI-created requests, every extra-info key is copied into the DCR's current external
        // info: it is fetched, keys are overwritten one by one, and the merged object is written
        // back, so server keys absent from the extra info survive. An empty server reply starts
        // from an empty object.
        if (!bDryRun && entityAddInfo.has("CreatedBy") && entityAddInfo.getString("CreatedBy").equals("UI")) {
            Iterator<?> keys = entityAddInfo.keys();
            RequestLog log = new RequestLog();
            String extraInfo = RestServices.dcrGetExternalInfo(connRel, tenantUrl, dcrId, log, sbError);
            JSONObject jsonExtraInfo = null;
            if (extraInfo.isEmpty()) {
                jsonExtraInfo = new JSONObject();
            } else {    
                jsonExtraInfo = new JSONObject(extraInfo);
            }
            
            while(  keys.hasNext() ) {
                String key = (String) keys.next();
                Logger.debug("Setting " + key + entityAddInfo.getString(key));
                jsonExtraInfo.put(key, entityAddInfo.getString(key));                
            }
            RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, jsonExtraInfo.toString(), log, sbError);

        }
                
        // Only DCR_Type is changed in this read-modify-write; the rest of the fetched external
        // info is written back as it came.
        if (entityAddInfo.has("DCR_Type")) {
            RequestLog log = new RequestLog();
            String extraInfo = RestServices.dcrGetExternalInfo(connRel, tenantUrl, dcrId, log, sbError);
            JSONObject jsonExtraInfo = null;
            if (extraInfo.isEmpty()) {
                jsonExtraInfo = new JSONObject();
            } else {    
                jsonExtraInfo = new JSONObject(extraInfo);
            }
            jsonExtraInfo.put("DCR_Type", entityAddInfo.getString("DCR_Type"));
            RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, jsonExtraInfo.toString(), log, sbError);
            
        }
        
        String entityName = null;
        // A type URI such as "configuration/entityTypes/HCP" yields "HCP"; a type without that
        // segment leaves no element 1, and the split index throws.
        if (entityJson != null && entityJson.has("type")) {
            entityName = entityJson.getString("type").split("configuration/entityTypes/")[1];
            Logger.info(" ..., " + " entityName got from DCR: " + entityName);
        }
        else {
            throw new Exception("No Entity type found:");
        }

        boolean attributeFound = false;
        
        boolean isMoveToExternalStep = false;
        // Rules are scanned in file order, and only those named after the entity type are tried;
        // the first rule whose conditions all pass stops the scan with true.
        for (int i=0; i <jArrRoutingConfig.length(); i++) {
            
            JSONObject jsonConfig = jArrRoutingConfig.getJSONObject(i);
            if (jsonConfig.getString("Name").equals(entityName) && jsonConfig != null) {                    
                Logger.info("Current Config Used:" + jsonConfig.toString());                        
                JSONArray andConditions = jsonConfig.getJSONArray("AndCondition");
                Logger.debug("\tAND TEST ....");
                Map<String, String> map = new HashMap<String, String>();
                Boolean bConditionMatched = false;
                // AndCondition entries are ANDed, and the loop stops at the first failing one.
                // Within one entry the matchValue alternatives are ORed, and map records each
                // entry's value under its nodePath so that later alternatives can refer to it as
                // "{nodePath}".
                for (int nAndIdx=0; nAndIdx <andConditions.length(); nAndIdx++) {
                    JSONObject andCondition = (JSONObject) andConditions.getJSONObject(nAndIdx);
                    String nodePath = andCondition.getString("nodePath");
                    String nodeValueField = andCondition.getString("nodeValueField");
                    JSONArray matchValueArray = andCondition.getJSONArray("matchValue");
                    
                    String value = null;
                    
                    JSONArray nodeArr = null;
                    // A path such as "externalInfo.Country" is read from the extra info instead of
                    // the entity, but only when the key after the first dot exists there. The
                    // first result is turned into a string and wrapped as {"value": ...}, so such
                    // conditions must use nodeValueField "value". Otherwise the whole path,
                    // including any externalInfo prefix, is queried on the entity JSON.
                    if (nodePath.startsWith("externalInfo") && entityAddInfo.has(nodePath.split("\\.")[1])) {
                        nodeArr = Compare.queryJSONObject(entityAddInfo, nodePath.split("\\.")[1]);
                        JSONObject nodeArrValue = new JSONObject();
                        nodeArrValue.put("value", nodeArr.get(0).toString());
                        nodeArr.put(0, nodeArrValue);
                    }
                    else {
                        nodeArr = Compare.queryJSONObject(entityJson, nodePath);                        
                    }
                    
                    // A null query result means the path is absent, which fails this condition and
                    // with it the whole rule.
                    if (nodeArr != null) {
                        Boolean bMatchedValue = false;
                        for (int j=0; j <matchValueArray.length(); j++) {
                            String strMatchValue = matchValueArray.getString(j);
                            // Placeholders are filled from values recorded by earlier conditions
                            // of the same rule. For example, if the first condition on
                            // "attributes.Country" recorded "US", the pattern
                            // "{attributes.Country}" becomes "US". A placeholder naming a path not
                            // yet seen stays as written.
                            if (strMatchValue.contains("{"))
                            { 
                                for (String key : map.keySet()) {
                                    String replaceString = "{" + key + "}";
                                    strMatchValue = strMatchValue.replace(replaceString, map.get(key));
                                }                                
                            }
                            
                            Boolean hasDCR= false;
                            // Two passes: pass 0 tests only nodes flagged "dcr": true, and pass 1
                            // tests every node unless a flagged node already matched. The result
                            // is therefore true when any node matches, but a matching flagged node
                            // is preferred, and that choice decides the value recorded into map.
                            for (int nDcrCheckFirstLoop = 0; nDcrCheckFirstLoop < 2 && (hasDCR == false || bMatchedValue == false); nDcrCheckFirstLoop++) {
                                
                                for (int nEntValArrIdx = 0; nEntValArrIdx < nodeArr.length(); nEntValArrIdx++) {
                                    JSONObject node = (JSONObject) nodeArr.getJSONObject(nEntValArrIdx);
                                    // A node without the value field compares as the empty string,
                                    // which matchRouteValue may replace for lookupCode.
                                    value = node.has(nodeValueField) ? node.getString(nodeValueField) : "";
                                    if (nDcrCheckFirstLoop == 0) {
                                        
                                        if (node.has("dcr") && node.getBoolean("dcr")) {
                                            hasDCR = true;
                                            // Regular-expression mode is never used in this
                                            // method, so a rule's matchRegularExp flag has no
                                            // effect here.
                                            bMatchedValue = matchRouteValue(node, nodeValueField, false, value, strMatchValue);
                                            if (bMatchedValue) { break; }
                                        }
                                    }
                                    else {
                                        bMatchedValue = matchRouteValue(node, nodeValueField, false, value, strMatchValue);
                                        if (bMatchedValue) { break; }
                                    }
                                }
                            }
                            // Once any alternative matches, the rest are skipped; value then holds
                            // the node that matched, otherwise the last node tested.
                            if (bMatchedValue == true) { break; }
                        }
                        bConditionMatched = bMatchedValue;
                        
                        // Recorded for "{nodePath}" substitution by later conditions of this rule;
                        // map is rebuilt for each rule, so values never leak between rules.
                        map.put(nodePath, value);
                    }
                    else {
                        Logger.debug("\t\tNode not found:  " + nodePath);
                        bConditionMatched = false;
                    }
                    
                    if (bConditionMatched== false) { break;}
                    
                }
                
                // A rule with an empty AndCondition array never passes, since bConditionMatched
                // starts false and the loop body never runs.
                if (bConditionMatched) {
                    isMoveToExternalStep = true;
                    break;
                }
                
            }
        }
        
        return isMoveToExternalStep;
    }

    /**
     * Result of rule evaluation: routeTo names the route, vendor may be empty, and routeToRoles
     * lists AssignTo role names. As a non-static inner class, each instance belongs to a
     * RouterHelper.
     */
    public class RoutingInfo {
        public String routeTo = "";
        public String vendor = "";
        public ArrayList<String> routeToRoles = new ArrayList<String>();
        
        /**
         * Produces "routeTo|vendor", the form that the String overload of routeDCR splits back
         * apart; routeToRoles is not included.
         */
        @Override
        public String toString() {
            return String.format( routeTo + "|" + vendor);
        }
    }
    
    /**
     * Decides the route for a task. A route already recorded for a child DCR by
     * RouterInternalExternal wins; otherwise the extra info is validated and copied to the server,
     * and the rules are evaluated. Throws when the DCR id, extra info, a required country or the
     * entity type is missing.
     */
    public RoutingInfo getDCRoutingPath(ReltioConnect connRel, String tenantUrl, Task tsk) throws Exception, JSONException {
        String dcr = null;
        Logger.info("objectURIs:");
        dcr = tsk.dcrId;            
        
        if (dcr == null) {
            throw new Exception("Error:  ObjectURIs invalid");
        }
        // A non-null child route is returned without the validation and external-info writes
        // further down.
        RoutingInfo routingPath = RouterInternalExternal.getChildDcrRoute(connRel, tenantUrl, dcr);
        if (routingPath != null) {
            Logger.info("RouteHelper.getDCRRoutingPath - Child DCR routeTo|vendo): " + routingPath.toString());
            // For an Internal child route the rules are still evaluated, but only their AssignTo
            // roles are taken, and only when the rules also route Internal with at least one role;
            // routeTo and vendor stay as the child route gave them.
            if (routingPath.routeTo.equals("Internal")) {
                JSONArray arrayJson = tsk.dcrEntity;
                // When the extra info is missing, the child route is returned without roles
                // instead of throwing.
                if (arrayJson.length() > 1) {
                    JSONObject entityJson = (JSONObject) arrayJson.getJSONObject(0);
                    JSONObject entityAddInfo = (JSONObject) arrayJson.getJSONObject(1);
                    String entityName = entityJson.getString("type").split("configuration/entityTypes/")[1];

                    RoutingInfo ri = this.getRoutingPathInternal2(jArrRoutingConfig, entityName, 
                                                entityAddInfo, entityJson);
                    if (ri.routeTo.equals("Internal") && ri.routeToRoles.size() > 0 ) {
                        Logger.info("Child DCR (Internal) Using routeToRoles");
                        routingPath.routeToRoles = ri.routeToRoles;
                    } else {
                        Logger.info("Child DCR (Internal) NOT Using routeToRoles");
                    }
                }
            }
            return routingPath;
        } else{
            Logger.info("RouteHelper.getDCRRoutingPath - No Child DCR Route Found ");
            
        }            
        
        
        StringBuilder sbError = new StringBuilder(); 
        // Extracted only after the child-route check, as the bare id for the external-info reads
        // and writes below.
        String dcrId = dcr.split("/")[1];
        JSONArray arrayJson = tsk.dcrEntity;        
        JSONObject entityJson = null;   
        JSONObject entityAddInfo = null;
        // Same layout as in isMoveToExternalStep: element 0 is the entity JSON and element 1 the
        // extra info.
        if (arrayJson.length() > 1) {
            entityJson = (JSONObject) arrayJson.getJSONObject(0);
            entityAddInfo = (JSONObject) arrayJson.getJSONObject(1);
            String strCountry = null;
            if (arrayJson.getJSONObject(1).has("Country")) {
                strCountry = arrayJson.getJSONObject(1).getString("Country");
            } else {
                strCountry = "";
            }
            System.out.println("Country: " + strCountry);
            
            // An entity carrying DummyCountry is routed Internal with no vendor or roles, before
            // any country check or external-info write.
            if (arrayJson.getJSONObject(0).has("DummyCountry")) {
                strCountry = arrayJson.getJSONObject(0).getString("DummyCountry");
                System.out.println("DummyCountry: " + strCountry);
                RoutingInfo rpath = new RoutingInfo();
                rpath.routeTo = "Internal";
                return rpath;
            }
            else {
                String entityType = null;
                // The country rule is looked up by DCR_Type, not by entity name. A missing
                // DCR_Type passes null, which matches no rule and so counts as country required.
                if (entityAddInfo.has("DCR_Type")) {
                    entityType = entityAddInfo.getString("DCR_Type");                    
                } else {
                    System.out.println("Potential Issue: Entity type is not known..");
                }
                
                boolean countryRequired = isCountryRequiredForEntity(jArrRoutingConfig, entityType);
                System.out.println("CountryRequired: " + countryRequired);
                // An empty country fails only for customer tasks, while a comma-separated list
                // such as "US,CA" fails for any task.
                if ( countryRequired ) {
                    if (strCountry.isEmpty() && tsk.isCustomer) {
                        throw new Exception("Country not found.");                    
                    } else if (strCountry.contains(",")) {
                        throw new Exception("Multiple countries found: " + strCountry);
                    }
                }
            }
        } else {
            throw new Exception("DCR extra info not found.");
        }
        
        // Unlike isMoveToExternalStep, values are copied with get, so numbers, booleans and nested
        // objects keep their JSON types on the server.
        if (!bDryRun && entityAddInfo.has("CreatedBy") && entityAddInfo.getString("CreatedBy").equals("UI")) {
            Iterator<?> keys = entityAddInfo.keys();
            RequestLog log = new RequestLog();
            String extraInfo = RestServices.dcrGetExternalInfo(connRel, tenantUrl, dcrId, log, sbError);
            JSONObject jsonExtraInfo = null;
            if (extraInfo.isEmpty()) {
                jsonExtraInfo = new JSONObject();
            }else {    
                jsonExtraInfo = new JSONObject(extraInfo);
            }
            
            while(  keys.hasNext() ) {
                String key = (String) keys.next();
                Logger.debug("Setting " + key + entityAddInfo.get(key).toString());
                jsonExtraInfo.put(key, entityAddInfo.get(key));                
            }
            RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, jsonExtraInfo.toString(), log, sbError);

        }
                
        // DCR_InsertUpdate is added only when the server copy lacks it, so an existing value is
        // kept; in that case the extra info must contain it, or getString throws JSONException.
        if (entityAddInfo.has("DCR_Type")) {
            RequestLog log = new RequestLog();
            String extraInfo = RestServices.dcrGetExternalInfo(connRel, tenantUrl, dcrId, log, sbError);
            JSONObject jsonExtraInfo = null;
            if (extraInfo.isEmpty()) {
                jsonExtraInfo = new JSONObject();
            } else {    
                jsonExtraInfo = new JSONObject(extraInfo);
            }
            jsonExtraInfo.put("DCR_Type", entityAddInfo.getString("DCR_Type"));                
            if (!jsonExtraInfo.has("DCR_InsertUpdate")){
                jsonExtraInfo.put("DCR_InsertUpdate", entityAddInfo.getString("DCR_InsertUpdate"));                
            }
            if (!bDryRun) {
                RestServices.dcrSetExternalInfo(connRel, tenantUrl, dcrId, jsonExtraInfo.toString(), log, sbError);
            }
        }
        
        String entityName = null;  
        // Customer tasks are routed by entity type; all other tasks use rules named "relations".
        if ( tsk.isCustomer ) {
            if (entityJson != null && entityJson.has("type")) {
                entityName = entityJson.getString("type").split("configuration/entityTypes/")[1];
                Logger.info(" ..., " + " entityName got from DCR: " + entityName);
            }
            else {
                throw new Exception("No Entity type found:");
            }            
        } else { entityName = "relations"; }
        
        boolean attributeFound = false;
        // With no matching or default rule, this is Internal with an empty vendor and no roles.
        RoutingInfo routePath = this.getRoutingPathInternal2(jArrRoutingConfig, entityName, entityAddInfo, entityJson);
        
        return routePath;
        
    }
    
    /**
     * Evaluates rules for one entity name and returns the route of the first rule that fully
     * matches. Every rule named after the entity must contain an AndCondition array, or
     * getJSONArray throws JSONException. With no match the result is Internal with an empty vendor
     * and no roles.
     */
    public RoutingInfo getRoutingPathInternal(JSONArray arrRoutingConfig, String entityName, 
            JSONObject entityAddInfo, JSONObject entityJson) throws JSONException {
        RoutingInfo routingInfo = new RoutingInfo();
        routingInfo.routeTo = "Internal";
        
        boolean isMoveToExternalStep = false;
        for (int i=0; i <arrRoutingConfig.length(); i++) {
            
            JSONObject jsonConfig = arrRoutingConfig.getJSONObject(i);
            if (jsonConfig != null && jsonConfig.getString("Name").equals(entityName)) {                    
                Logger.info("Current Config Used:" + jsonConfig.toString());                        
                JSONArray andConditions = jsonConfig.getJSONArray("AndCondition");
                Logger.debug("\tAND TEST ....");
                Map<String, String> map = new HashMap<String, String>();
                Boolean bConditionMatched = false;
                for (int nAndIdx=0; nAndIdx <andConditions.length(); nAndIdx++) {
                    JSONObject andCondition = andConditions.getJSONObject(nAndIdx);
                    String nodePath = andCondition.getString("nodePath");
                    String nodeValueField = andCondition.getString("nodeValueField");
                    JSONArray matchValueArray = andCondition.getJSONArray("matchValue");
                    // Regular-expression mode is set per condition and is off when the key is
                    // absent.
                    boolean bMatchRegularExp = andCondition.has("matchRegularExp") && andCondition.getBoolean("matchRegularExp");
                    
                    String value = null;
                    
                    JSONArray nodeArr = null;
                    // Checked before the plain externalInfo case because both paths share that
                    // prefix. Here the remaining path is queried inside the extra info and the
                    // results are kept as returned, so nodeValueField names a field of those
                    // results; the "externalInfo.<key>" form below is wrapped as {"value": ...}.
                    if (nodePath.startsWith("externalInfo.json.")) {
                        String strExtInfoPath = nodePath.replace("externalInfo.json.", "");
                        nodeArr = Compare.queryJSONObject(entityAddInfo, strExtInfoPath);
                    } else if (nodePath.startsWith("externalInfo") && entityAddInfo.has(nodePath.split("\\.")[1])) {
                        nodeArr = Compare.queryJSONObject(entityAddInfo, nodePath.split("\\.")[1]);
                        JSONObject nodeArrValue = new JSONObject();
                        nodeArrValue.put("value", nodeArr.get(0).toString());
                        nodeArr.put(0, nodeArrValue);
                    }
                    else {
                        nodeArr = Compare.queryJSONObject(entityJson, nodePath);                        
                    }
                    
                    if (nodeArr != null) {
                        // Special nodeValueField values reshape the results before matching.
                        // "<count>" replaces them with their count as a string, so a matchValue of
                        // "2" tests for exactly two results. "String" keeps only the first result
                        // under key "String", and an empty result makes get(0) throw
                        // JSONException. "Array" wraps every result under "String" and then
                        // switches nodeValueField to "String" so the loop below can read it.
                        if ("<count>".equals(nodeValueField)) {
                            JSONObject nodeArrValue = new JSONObject();
                            nodeArrValue.put("<count>", Integer.toString(nodeArr.length()));
                            nodeArr = new JSONArray();
                            nodeArr.put(0, nodeArrValue);
                            
                        } else if (nodeValueField.equals("String")) {
                            JSONObject nodeArrValue = new JSONObject();
                            nodeArrValue.put(nodeValueField, nodeArr.get(0));
                            nodeArr = new JSONArray();
                            nodeArr.put(0, nodeArrValue);
                            
                        }
                        else if (nodeValueField.equals("Array")) {
                            JSONArray nodeArrNew= new JSONArray();
                            for(int k=0; k < nodeArr.length(); k++ ) {
                                JSONObject nodeArrValue = new JSONObject();
                                String strNodeVal = nodeArr.get(k).toString();
                                nodeArrValue.put("String", strNodeVal);
                                nodeArrNew.put(nodeArrValue);
                            }
                            nodeArr = nodeArrNew;
                            nodeValueField = "String";
                        }
                        
                        Boolean bMatchedValue = false;
                        for (int j=0; j <matchValueArray.length(); j++) {
                            String strMatchValue = matchValueArray.getString(j);
                            if (strMatchValue.contains("{"))
                            { 
                                for (String key : map.keySet()) {
                                    String replaceString = "{" + key + "}";
                                    strMatchValue = strMatchValue.replace(replaceString, map.get(key));
                                }                                
                            }
                            
                            Boolean hasDCR= false;
                            // As in isMoveToExternalStep, nodes flagged "dcr": true are tried
                            // first, and every node is tried on the second pass unless a flagged
                            // one matched.
                            for (int nDcrCheckFirstLoop = 0; nDcrCheckFirstLoop < 2 && (hasDCR == false || bMatchedValue == false); nDcrCheckFirstLoop++) {
                                
                                for (int nEntValArrIdx = 0; nEntValArrIdx < nodeArr.length(); nEntValArrIdx++) {                                    
                                    JSONObject node = (JSONObject) nodeArr.getJSONObject(nEntValArrIdx);
                                    
                                    if (node.has(nodeValueField)) {
                                        // Non-string values are compared by their JSON text, so
                                        // boolean true compares as "true" and the number 3 as "3".
                                        if (node.get(nodeValueField).getClass().getName().equals("java.lang.String")) {                                        
                                            value = (String)node.getString(nodeValueField);
                                        } else {
                                            value = node.get(nodeValueField).toString();
                                        }
                                    } else {
                                        value = "";
                                    }                                        
                                    if (nDcrCheckFirstLoop == 0) {
                                        
                                        if (node.has("dcr") && node.getBoolean("dcr")) {
                                            hasDCR = true;
                                            bMatchedValue = matchRouteValue(node, nodeValueField, bMatchRegularExp, value, strMatchValue);
                                            if (bMatchedValue) { break; }
                                        }
                                    }
                                    else {
                                        bMatchedValue = matchRouteValue(node, nodeValueField, bMatchRegularExp, value, strMatchValue);
                                        if (bMatchedValue) { break; }
                                    }
                                }
                            }
                            if (bMatchedValue == true) { break; }
                        }
                        bConditionMatched = bMatchedValue;
                        
                        map.put(nodePath, value);
                    }
                    else {
                        Logger.debug("\t\tNode not found:  " + nodePath);
                        bConditionMatched = false;
                    }
                    
                    if (bConditionMatched== false) { break;}
                    
                }
                
                // On the first full match, AssignTo roles are added. A rule without RouteTo means
                // External with vendor "OK"; otherwise RouteTo and Vendor (empty by default) are
                // copied, and the scan stops.
                if (bConditionMatched) {
                    if (jsonConfig.has("AssignTo")) {
                        JSONArray arrAssignTo = jsonConfig.getJSONArray("AssignTo");
                        for (int k= 0; k < arrAssignTo.length(); k++) {
                            String roleName = arrAssignTo.getString(k);
                            routingInfo.routeToRoles.add(roleName);
                        }
                    }
                    isMoveToExternalStep = true;
                    String routePath = jsonConfig.has("RouteTo") ? jsonConfig.getString("RouteTo") : null;
                    if (routePath == null) {
                        routingInfo.routeTo = "External";
                        routingInfo.vendor = "OK";
                        return routingInfo;
                    }
                    String vendor = jsonConfig.has("Vendor") ? jsonConfig.getString("Vendor") : "";
                    routingInfo.routeTo = routePath;
                    routingInfo.vendor = vendor;
                    return routingInfo;
                }
                
            }
        }
        
        return routingInfo;
    }
    
    /**
     * Same evaluation as getRoutingPathInternal, plus default rules. A rule named after the entity
     * but without AndCondition sets routeTo and vendor, and the scan continues, so a later
     * matching conditional rule still overrides it and a later default replaces it. Without a
     * match the result is the last default, or Internal with an empty vendor.
     */
    public RoutingInfo getRoutingPathInternal2(JSONArray arrRoutingConfig, String entityName, 
            JSONObject entityAddInfo, JSONObject entityJson) throws JSONException {
        RoutingInfo routingInfo = new RoutingInfo();
        routingInfo.routeTo = "Internal";
        
        boolean isMoveToExternalStep = false;
        for (int i=0; i <arrRoutingConfig.length(); i++) {
            JSONObject jsonConfig = arrRoutingConfig.getJSONObject(i);
            if (jsonConfig != null && jsonConfig.getString("Name").equals(entityName)) {                    
                Logger.info("Current Config Used:" + jsonConfig.toString());                        
                if (!jsonConfig.has("AndCondition")) {
                    // Both keys are optional, so a default rule can set only the vendor and keep
                    // the current routeTo.
                    if (jsonConfig.has("RouteTo")) routingInfo.routeTo = jsonConfig.getString("RouteTo");
                    if (jsonConfig.has("Vendor")) routingInfo.vendor = jsonConfig.getString("Vendor");
                    continue;
                }
                
                JSONArray andConditions = jsonConfig.getJSONArray("AndCondition");
                Logger.debug("\tAND TEST ....");
                Map<String, String> map = new HashMap<String, String>();
                Boolean bConditionMatched = false;
                for (int nAndIdx=0; nAndIdx <andConditions.length(); nAndIdx++) {
                    JSONObject andCondition = andConditions.getJSONObject(nAndIdx);
                    String nodePath = andCondition.getString("nodePath");
                    String nodeValueField = andCondition.getString("nodeValueField");
                    JSONArray matchValueArray = andCondition.getJSONArray("matchValue");
                    boolean bMatchRegularExp = andCondition.has("matchRegularExp") && andCondition.getBoolean("matchRegularExp");
                    
                    String value = null;
                    
                    JSONArray nodeArr = null;
                    // Must be tested before the plain externalInfo branch, which would otherwise
                    // catch these paths by their shared prefix.
                    if (nodePath.startsWith("externalInfo.json.")) {
                        String strExtInfoPath = nodePath.replace("externalInfo.json.", "");
                        nodeArr = Compare.queryJSONObject(entityAddInfo, strExtInfoPath);
                    } else if (nodePath.startsWith("externalInfo") && entityAddInfo.has(nodePath.split("\\.")[1])) {
                        nodeArr = Compare.queryJSONObject(entityAddInfo, nodePath.split("\\.")[1]);
                        JSONObject nodeArrValue = new JSONObject();
                        nodeArrValue.put("value", nodeArr.get(0).toString());
                        nodeArr.put(0, nodeArrValue);
                    }
                    else {
                        nodeArr = Compare.queryJSONObject(entityJson, nodePath);                        
                    }
                    
                    if (nodeArr != null) {
                        if ("<count>".equals(nodeValueField)) {
                            JSONObject nodeArrValue = new JSONObject();
                            nodeArrValue.put("<count>", Integer.toString(nodeArr.length()));
                            nodeArr = new JSONArray();
                            nodeArr.put(0, nodeArrValue);
                            
                        } else if (nodeValueField.equals("String")) {
                            JSONObject nodeArrValue = new JSONObject();
                            nodeArrValue.put(nodeValueField, nodeArr.get(0));
                            nodeArr = new JSONArray();
                            nodeArr.put(0, nodeArrValue);
                            
                        }
                        else if (nodeValueField.equals("Array")) {
                            JSONArray nodeArrNew= new JSONArray();
                            for(int k=0; k < nodeArr.length(); k++ ) {
                                JSONObject nodeArrValue = new JSONObject();
                                String strNodeVal = nodeArr.get(k).toString();
                                nodeArrValue.put("String", strNodeVal);
                                nodeArrNew.put(nodeArrValue);
                            }
                            nodeArr = nodeArrNew;
                            nodeValueField = "String";
                        }
                        
                        Boolean bMatchedValue = false;
                        for (int j=0; j <matchValueArray.length(); j++) {
                            String strMatchValue = matchValueArray.getString(j);
                            if (strMatchValue.contains("{"))
                            { 
                                for (String key : map.keySet()) {
                                    String replaceString = "{" + key + "}";
                                    strMatchValue = strMatchValue.replace(replaceString, map.get(key));
                                }                                
                            }
                            
                            Boolean hasDCR= false;
                            for (int nDcrCheckFirstLoop = 0; nDcrCheckFirstLoop < 2 && (hasDCR == false || bMatchedValue == false); nDcrCheckFirstLoop++) {
                                
                                for (int nEntValArrIdx = 0; nEntValArrIdx < nodeArr.length(); nEntValArrIdx++) {                                    
                                    JSONObject node = (JSONObject) nodeArr.getJSONObject(nEntValArrIdx);
                                    
                                    if (node.has(nodeValueField)) {
                                        if (node.get(nodeValueField).getClass().getName().equals("java.lang.String")) {                                        
                                            value = (String)node.getString(nodeValueField);
                                        } else {
                                            value = node.get(nodeValueField).toString();
                                        }
                                    } else {
                                        value = "";
                                    }                                        
                                    if (nDcrCheckFirstLoop == 0) {
                                        
                                        if (node.has("dcr") && node.getBoolean("dcr")) {
                                            hasDCR = true;
                                            bMatchedValue = matchRouteValue(node, nodeValueField, bMatchRegularExp, value, strMatchValue);
                                            if (bMatchedValue) { break; }
                                        }
                                    }
                                    else {
                                        bMatchedValue = matchRouteValue(node, nodeValueField, bMatchRegularExp, value, strMatchValue);
                                        if (bMatchedValue) { break; }
                                    }
                                }
                            }
                            if (bMatchedValue == true) { break; }
                        }
                        bConditionMatched = bMatchedValue;
                        
                        map.put(nodePath, value);
                    }
                    else {
                        Logger.debug("\t\tNode not found:  " + nodePath);
                        bConditionMatched = false;
                    }
                    
                    if (bConditionMatched== false) { break;}
                    
                }
                
                // Roles are appended to routingInfo, which starts empty on each call, so only the
                // matching rule's roles end up in the result.
                if (bConditionMatched) {
                    if (jsonConfig.has("AssignTo")) {
                        JSONArray arrAssignTo = jsonConfig.getJSONArray("AssignTo");
                        for (int k= 0; k < arrAssignTo.length(); k++) {
                            String roleName = arrAssignTo.getString(k);
                            routingInfo.routeToRoles.add(roleName);
                        }
                    }
                    isMoveToExternalStep = true;
                    String routePath = jsonConfig.has("RouteTo") ? jsonConfig.getString("RouteTo") : null;
                    if (routePath == null) {
                        routingInfo.routeTo = "External";
                        routingInfo.vendor = "OK";
                        return routingInfo;
                    }
                    String vendor = jsonConfig.has("Vendor") ? jsonConfig.getString("Vendor") : "";
                    routingInfo.routeTo = routePath;
                    routingInfo.vendor = vendor;
                    return routingInfo;
                }                
            }
        }
        
        return routingInfo;
    }
    
    /**
     * Accepts the "routeTo|vendor" string from RoutingInfo.toString. The split keeps at most two
     * parts, so "External|OK" gives External and OK, and "Local|A|B" gives vendor "A|B". A string
     * without '|' has no token[1] and throws. Roles are not carried in this form.
     */
    public String routeDCR(RouterHelper routerHelper, String dcrId, String routeNVendor, Workflow wf, Dcr dcrExternalInfo, 
            String taskId, JSONArray arrLogging, String strChangeReqEntSourceNm, String strChangeReqEntSourceTable, StringBuilder sbStage) throws Exception, JSONException {
        String[] token = routeNVendor.split("\\|", 2);
        String routeTo = token[0];
        String vendor = token[1];
        
        RoutingInfo routingInfo = new RoutingInfo();
        routingInfo.routeTo = routeTo;
        routingInfo.vendor = vendor;
        
        return routeDCR(routerHelper, dcrId, routingInfo, wf, dcrExternalInfo, 
            taskId, arrLogging, strChangeReqEntSourceNm, strChangeReqEntSourceTable, sbStage);        
    }
    
    /**
     * Maps the route to a validation type and queue stage, records it on the workflow task, builds
     * the output record, stores a non-empty vendor in the DCR's extra info, appends the stage to
     * sbStage and adds a success entry to arrLogging. The record comes from routerHelper, not from
     * this instance.
     */
    public String routeDCR(RouterHelper routerHelper, String dcrId, RoutingInfo routingInfo, Workflow wf, Dcr dcrExternalInfo, 
            String taskId, JSONArray arrLogging, String strChangeReqEntSourceNm, String strChangeReqEntSourceTable, StringBuilder sbStage) throws Exception, JSONException {
        
        String record = null;
        
        String routeTo = routingInfo.routeTo;
        String vendor = routingInfo.vendor;
        
        String validationType = null;
        String strStage = null;
        // The three known routes get fixed names; any other RouteTo, for example "Local", becomes
        // validation type "LOCAL" and stage "LocalQueue". A null routeTo makes the switch throw
        // NullPointerException.
        switch(routeTo) {
            case "ExternalGeneric" :
                Logger.debug("To External - Generic Vendor ..., DCR ID Task ID: " + taskId);                    
                validationType = "EXTERNAL-GENERIC-VENDOR";
                strStage = "ExternalGenericQueue";
                break;
            case "External" :
                Logger.debug("To External - OneKey ..., DCR ID Task ID: " + taskId);
                validationType = "EXTERNAL-ONEKEY";
                strStage = "ExternalQueue";
                break;
            case "Internal" :
                Logger.debug("To Internal ..., DCR ID Task ID: " + taskId);
                validationType = "INTERNAL";
                strStage = "InternalQueue";
                break;
            default:
                Logger.debug("To Client Specific routing..., DCR ID Task ID: " + taskId);                
                validationType = routeTo.toUpperCase();
                strStage = routeTo + "Queue";
                break;
        }
        
        // The workflow receives the stage without the vendor suffix; only the stage text that is
        // appended and logged gets it.
        wf.setRouteActionOnTask(taskId, routeTo, dcrExternalInfo, strStage, vendor);
        // The record puts the validation type in its message field and leaves status, client
        // request date and JSON empty; it is built before the vendor step and never includes the
        // vendor.
        record = routerHelper.BuildOutputMessage("", dcrId, taskId, 
            dcrExternalInfo.extraInfoGetValue("RequestClientID"), "", validationType, "");
        
        // A vendor such as "OK" turns "ExternalQueue" into "ExternalQueue|OK" in sbStage and in
        // the log entry.
        if (vendor != null && vendor.length() > 0) {
            dcrExternalInfo.extraInfoSetValue("Vendor", vendor);
            strStage = strStage + "|" + vendor;
        }
        
        // sbStage belongs to the caller and is appended to, not cleared, so repeated calls
        // concatenate stages.
        sbStage.append(strStage);
        
        ChangeRequestLogEntity.createMessageLoggingJArray2(arrLogging, 
            dcrId, "Info", strStage, "Routed successfully", 
            strChangeReqEntSourceNm, strChangeReqEntSourceTable);

        return record;
    }
    
    /**
     * Joins eight fields with '|' in a fixed order: current time, status, DCR, task id, client
     * request id, client request date, message and JSON. Values are not escaped, and a null one
     * appears as "null".
     */
    public String BuildOutputMessage(String status, String dcr, String taskId, 
        String clientRequestId, String clientRequestDate, String msg, String json)
    {
        String sNow = GetCurrentDateTimeInStringFormat();
        String out = sNow + "|" +status + "|" + dcr + "|" + taskId + "|" + clientRequestId + 
                "|" + clientRequestDate + "|" + msg + "|" + json;
        return out;
    }

    /**
     * Formats local time to milliseconds with no zone suffix. A new SimpleDateFormat is made on
     * each call because that class is not thread-safe to share.
     */
    protected String GetCurrentDateTimeInStringFormat(){
        SimpleDateFormat reltioDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        Date dtNow = new Date();
        String sNow = reltioDateFormat.format(dtNow);
        return sNow;
    }
    
        
    /**
     * Static form of the same format, for callers without an instance.
     */
    public static String GetCurrentDateTimeInStringFormat2(){
        SimpleDateFormat reltioDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        Date dtNow = new Date();
        String sNow = reltioDateFormat.format(dtNow);
        return sNow;
    }
    
    /**
     * Strips a type prefix: "type/abc" gives "abc", an id without '/' is returned unchanged, and
     * null gives null. For "a/b/c" the middle part "b" is returned.
     */
    public static String getDcrIdOnly(String dcrID) 
    {
        String strDcrId=null;
        if(dcrID==null)
        {
            return dcrID;
        } 
        else if (dcrID.contains("/")) {
            strDcrId = dcrID.split("/")[1];
        }else if (dcrID.contains("\\/")) {
            strDcrId = dcrID.split("\\/")[1];
        }
        else 
        strDcrId = dcrID;
        return strDcrId;
    }
    
    
    // If the key exists, then rename it by appending - dcrid and set this new key and old value. Then set new value. 
    public static void ExtraInfoBkupAndSetNewValue(JSONObject jObjLinkedDcrExtInfo, String OldDcrId, String key, String newValue) throws Exception{
    
        // Example: with "stage" holding "Review" and OldDcrId "123", "stage-123" receives "Review"
        // before "stage" is replaced. A null newValue leaves the current value in place after the
        // backup is made.
        String strOldValue;
        if (jObjLinkedDcrExtInfo.has(key)) {
            strOldValue = jObjLinkedDcrExtInfo.getString(key);
            jObjLinkedDcrExtInfo.put(key+ "-" + OldDcrId, strOldValue);
        }
        
        if (newValue != null) {
            jObjLinkedDcrExtInfo.put(key, newValue);
        }        
    }
    
    // Links the DCR named in "linkToDcrToFix" back to this DCR: the old "linkedDcr" and "stage"
    // values are kept under "<key>-<oldDcrId>" before the new values are written.
    public static String LinkExtInfoWithOldDcr(ReltioConnect connRel, JSONObject jObjExternalInfo, String DcrId, String stage) throws Exception
    {
        // The link target is returned whether or not the update succeeded, because every exception
        // is caught and logged; null means no link was set.
        String strLinkedDcr=null;
        try {
            if (jObjExternalInfo != null && jObjExternalInfo.has("linkToDcrToFix")) {
            // Get the linked DCR 
            strLinkedDcr = jObjExternalInfo.getString("linkToDcrToFix");
            
            if (strLinkedDcr != null && !strLinkedDcr.isEmpty()) {
                
            RequestLog log = new RequestLog();
                StringBuilder sbError = new StringBuilder();
                // Call URI to get the ext info:
                JSONObject jObjLinkedDcrExtInfo = (JSONObject)RestServices.dcrGetAdditionalInfo((ReltioConnect)connRel, connRel.getTenantUrl(), RouterHelper.getDcrIdOnly(strLinkedDcr), log, sbError);
                String strOldDcrId = RouterHelper.getDcrIdOnly(strLinkedDcr);
                
                // Same backup step as ExtraInfoBkupAndSetNewValue, done inline for "linkedDcr".
                if (jObjLinkedDcrExtInfo.has("linkedDcr")) {
                    String strOldValue;
                    strOldValue = jObjLinkedDcrExtInfo.getString("linkedDcr");
                    jObjLinkedDcrExtInfo.put("linkedDcr"+ "-" + strOldDcrId, strOldValue);
                }
                
                jObjLinkedDcrExtInfo.put("linkedDcr", RouterHelper.getDcrIdOnly(DcrId));
                ExtraInfoBkupAndSetNewValue(jObjLinkedDcrExtInfo, strOldDcrId, "stage", stage);
    
                RestServices.dcrSetExternalInfo((ReltioConnect)connRel, (String)connRel.getTenantUrl(), RouterHelper.getDcrIdOnly(strLinkedDcr), jObjLinkedDcrExtInfo.toString(), log, sbError);
                }
            }
        } catch(Exception e) {
            Logger.error("LinkWithOldDcr Exception - " + e.toString());
        }
        return strLinkedDcr;
    }
    
    /**
     * Collects the "action" string from each element of "possibleActions", skipping elements
     * without one; e.g. [{"action":"accept"},{"x":1}] gives [accept]. Errors are printed, and the
     * list built so far is returned, never null.
     */
    public static List<String> getPossibleActionsList(JSONObject jsonDcrTask) {
        List<String> dcrActionLst = new ArrayList<String>();
        
        try {
            if(jsonDcrTask.has("possibleActions")){
                
                JSONArray jsonArr = jsonDcrTask.getJSONArray("possibleActions");
                
                for(int i=0;jsonArr.length()>i;i++){
                    
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    if(jsonObj.has("action")){
                        dcrActionLst.add(jsonObj.get("action").toString()) ;                        
                    }
                }
            }

        } catch (Exception e) {            
            e.printStackTrace();
        }
        
        System.out.println("Possible Actions are: "+dcrActionLst.toString());
        return dcrActionLst;
        
    }
    
    /**
     * Returns "MDM Dataload|<CreatedBy>" when the originator is MDM, or otherwise the "key|value"
     * pair from systemUserInfoStr whose value equals the originator. CreatedBy "Dataload" means
     * MDM; any other CreatedBy asks the server's external info for the user. The result is null
     * when CreatedBy is absent or nothing matches, and a fixed data-issue marker when the
     * extra-info element is missing.
     */
    public String getDCRSystemUserInfo(ReltioConnect connRel,String strTenantUrl,Task tsk, String systemUserInfoStr, RouterHelper routerHelper) throws Exception {
        String dcrSystemUserInfo = null;
        String dcrOriginator = null;
        
        JSONArray jsonTskArr = tsk.dcrEntity;
        
        JSONArray arrayJson = tsk.dcrEntity;
        
        // jsonTskArr and arrayJson are the same array, so the null check guards the length call.
        if(jsonTskArr!=null && arrayJson.length() > 1){
            
            JSONObject jsonDcrExtraInfo = (JSONObject) arrayJson.getJSONObject(1);
            
            if(jsonDcrExtraInfo.has("CreatedBy")){
                
                String createdBy = jsonDcrExtraInfo.getString("CreatedBy");
                if(createdBy.equals("Dataload")){
                    dcrOriginator = "MDM";
                }else{
                    dcrOriginator = dcrUserInfoFromExternalInfo(connRel, strTenantUrl, tsk.dcrId);
                    
                }
            }
        
            if(dcrOriginator!=null){
                if(dcrOriginator.equals("MDM")){
                    dcrSystemUserInfo = "MDM Dataload"+"|"+getDCRCreatedBy(jsonTskArr);
                } else {
                    dcrSystemUserInfo = getConnectorSystemUserInfo(systemUserInfoStr, dcrOriginator);
                }
            }
        } else {
          dcrSystemUserInfo = "POTENTIAL_RELTIO_DATA_ISSUE";
        }
        return dcrSystemUserInfo;
    }
    
    //Get value of user from DCR External Info 
    public String dcrUserInfoFromExternalInfo(ReltioConnect connRel,String strTenantUrl,String dcrId) throws Exception  {
        // dcrId must be "<type>/<id>"; the bare id is used to fetch the DCR. A non-empty
        // externalInfo.User wins, and createdBy is read only when the DCR has no externalInfo at
        // all; otherwise the result can be null.
        RequestLog log = new RequestLog();
        StringBuilder sbError = new StringBuilder(); 
        String dcrCreatorUser = null;
        
        String dcrIdOnly = dcrId.split("\\/")[1];
        
        String strDCR = RestServices.getDCR(connRel, strTenantUrl, dcrIdOnly, log,sbError);
        
        JSONObject jsonObjDcr = new JSONObject(strDCR);
        if(jsonObjDcr.has("externalInfo")){
            
            JSONObject jsonObjExtInfo = jsonObjDcr.getJSONObject("externalInfo");
            if(jsonObjExtInfo.has("User") && jsonObjExtInfo.getString("User").length()>0){
                dcrCreatorUser = jsonObjExtInfo.getString("User");
            }
        }else if(jsonObjDcr.has("createdBy")){
            dcrCreatorUser = jsonObjDcr.getString("createdBy");
        }
        return dcrCreatorUser;
    }
    
    /**
     * Reads CreatedBy from element 1 of the task's entity array; the result is null when the array
     * has fewer than two elements or the key is absent.
     */
    public String getDCRCreatedBy(JSONArray dcrTsk) throws JSONException{
        String createByStr=null;
        if(dcrTsk.length() > 1){            
            JSONObject jsonDcrExtraInfo = (JSONObject) dcrTsk.getJSONObject(1);
            
            if(jsonDcrExtraInfo.has("CreatedBy")){                
                createByStr = jsonDcrExtraInfo.getString("CreatedBy");                
            }            
        }
        return createByStr;
    }
    
    //Get the list of Connector System User name and their corresponding MDM System User name.
    public String getConnectorSystemUserInfo(String parameterStr, String dcrCreator){
        
        // Parses "k1:v1|k2:v2" into a map and returns "key|value" for an entry whose value equals
        // dcrCreator; e.g. "c1:u1|c2:u2" with "u2" gives "c2|u2". Pairs that do not split into
        // exactly two parts, such as "a:b:c", are ignored. With several keys sharing that value,
        // the last in HashMap iteration order wins. Null or empty input, or no match, gives null.
        String dcrSystemUserInfoStr = null;                    
        Map<String,String> dcrSystemUserMap = new HashMap<String,String>();
        
        
        if(parameterStr!=null && parameterStr.length() > 0){
            String[] token = parameterStr.split("\\|",-1);

            //Iterate over array to store MDM and Connector System Users in Map 
            for(int i=0;i<token.length;i++){
                String systemNuser = token[i];
                String[] tokenInner = systemNuser.split("\\:",-1);
                
                if(tokenInner.length==2){
                    dcrSystemUserMap.put(tokenInner[0], tokenInner[1]);                    
                }
            }            
            System.out.println("map: "+dcrSystemUserMap.toString());

            //Compare both user value and get the User Name.
            Set<String> keys = dcrSystemUserMap.keySet();   // It will return key of system users
            for(String key: keys){                          // And loop for each key
                String keyValue = dcrSystemUserMap.get(key); 
                
                if(keyValue.equals(dcrCreator)){
                    dcrSystemUserInfoStr = key+"|"+keyValue;
                }
            }
            return dcrSystemUserInfoStr ;
        }else {
            return null;
        }
    }
    
    /**
     * Returns true unless some rule named entityType has CountryRequired and all such rules say
     * false, because the first true stops further overrides. Example: rules with false then true
     * give true, and a single false gives false. No matching rule, an empty config or a null
     * entityType gives true.
     */
    public boolean isCountryRequiredForEntity(JSONArray jArrConfig, String entityType) throws JSONException {
        boolean isCountryRequired = true;
        boolean isCountryRequiredPrev = false; 
        
        if (jArrConfig.length() > 0) {
            for (int configIndex = 0; configIndex < jArrConfig.length(); ++configIndex) {
                JSONObject jObjConfig = jArrConfig.getJSONObject(configIndex);
                if (jObjConfig.has("Name") && jObjConfig.getString("Name").equals(entityType) && jObjConfig.has("CountryRequired") && !isCountryRequiredPrev) {
                        isCountryRequired = jObjConfig.getBoolean("CountryRequired");
                        isCountryRequiredPrev = isCountryRequired; 
                    }
                }
            } else {
                    return isCountryRequired;
                }

                    return isCountryRequired;
                }
    
    /**
     * Sets "stageError" to "<timestamp>: <message>" on the Dcr's cached extra info, replacing any
     * earlier value, and writes the whole object to dcrUri. Any exception, including extra info
     * that is not valid JSON, is logged and not thrown.
     */
    public void addStageErrorExtraInfo(String dcrUri, ReltioConnect connRel, String strTenantUrl, Dcr dcr, RequestLog log, StringBuilder sbError, String stageErrMsg)
          {
            try
            {
              String extraInfoCurr = dcr.getExtraInfo();
              JSONObject jExtraInfoCurr = new JSONObject(extraInfoCurr);
              
              String stageErrorMsg = GetCurrentDateTimeInStringFormat() + ": " + stageErrMsg;
              
                jExtraInfoCurr.put("stageError", stageErrorMsg);
              RestServices.dcrSetExternalInfo(connRel, strTenantUrl, dcrUri, jExtraInfoCurr.toString(), log, sbError);
            }
            catch (Exception e)
            {
              Logger.logAlways("ERROR: Error adding stageError to the dcr:  " + dcr.getDcrId() + "Exception: " + e.getMessage());
            }
          }
    
    /**
     * Overlays every map entry on the Dcr's extra info (a null value starts from an empty object),
     * replacing existing keys, and writes it back with the Dcr's own connection, tenant and id.
     * Example: {"stage":"A"} plus {"stage":"B","k":"v"} gives {"stage":"B","k":"v"}. Failures are
     * logged, not thrown.
     */
    public static void appendDCRExternalInfo(Dcr dcr, Map<String, String> extraInfoMap, RequestLog log, StringBuilder sbError) {
        try {
                
            String extraInfoDcrCurr = dcr.getExtraInfo();
                JSONObject jobjExtraInfo = null;
                if (extraInfoDcrCurr != null) {
                        jobjExtraInfo = new JSONObject(extraInfoDcrCurr);
                } else { jobjExtraInfo = new JSONObject(); }
                
                Set<String> keySet = extraInfoMap.keySet();
                Iterator<String> itr = keySet.iterator();
                while (itr.hasNext()) { 
                        String key = itr.next(); 
                        jobjExtraInfo.put(key, extraInfoMap.get(key));
                }
                    RestServices.dcrSetExternalInfo(dcr.getConnRel(), dcr.getStrTenantUrl(), dcr.getDcrId(), jobjExtraInfo.toString(), log, sbError);
            
        } catch (Exception e) {
                Logger.logAlways("ERROR: Error appending stageError to the dcr:  " + dcr.getDcrId() + "Exception: " + e.getMessage());
        }
           
    }

    /**
     * Writes back only when the cached extra info exists and has "stageError", so a DCR without
     * one causes no server call. Errors are logged, not thrown.
     */
    public static void removeStageErrorExtraInfo(String dcrUri, ReltioConnect connRel, String strTenantUrl, Dcr dcr, RequestLog log, StringBuilder sbError)
          {
            try
            {
              String extraInfoCurr = dcr.getExtraInfo();
              JSONObject jExtraInfoCurr = null;
              if (extraInfoCurr != null) {
                jExtraInfoCurr = new JSONObject(extraInfoCurr);
                if (jExtraInfoCurr.has("stageError")) {
                  jExtraInfoCurr.remove("stageError");
                  Logger.info("DEBUG: 'stageError' attribute removed from the dcr's externalInfo: " + dcrUri);
                  RestServices.dcrSetExternalInfo(connRel, strTenantUrl, dcrUri, jExtraInfoCurr.toString(), log, sbError);
                } else {
                  Logger.info("DEBUG: The dcr " + dcrUri + " does not contain 'stageError'");
                }
              }
            } catch (Exception e) {
              Logger.logAlways("ERROR: Error removing previous stageError: " + e.getMessage());
            }
          }

}
