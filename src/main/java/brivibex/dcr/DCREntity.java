/*
 * Package-visible holder for a DCR's details array, its JSON object and a relations flag.
 */
package brivibex.dcr;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCREntity {

	JSONArray dcrDetails = null;
	JSONObject dcr = null;
	boolean hasRelations = false; 
}
