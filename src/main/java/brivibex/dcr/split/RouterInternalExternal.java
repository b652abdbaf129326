/*
 * Reads the routing choice stored in a child DCR's external info and returns it as a
 * RouterHelper.RoutingInfo, or null when nothing usable is stored.
 */
package brivibex.dcr.split;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.dcr.RestServices;
import brivibex.dcr.RouterHelper;

import org.json.JSONObject;

public class RouterInternalExternal {

	public static RouterHelper.RoutingInfo getChildDcrRoute(ReltioConnect connRel, String tenantUrl, String dcr) throws Exception{
		
		RouterHelper.RoutingInfo routingInfo = null;
		
		//get the external info of the DCR to figure out the vendor
		StringBuilder sbError1 = new StringBuilder();
	
	    RequestLog log1 = new RequestLog();

	    // The DCR is a path such as "changeRequests/abc"; element 1 after splitting on / is the
	    // ID, here "abc", and a value without / throws.
	    String dcrId = dcr.split("/")[1];
	    
		String xtraInfo = RestServices.dcrGetExternalInfo(connRel, tenantUrl, dcrId, log1, sbError1);
		
		if (xtraInfo.length() > 0){
			
			//get the vendorName from the xtraInfo
			JSONObject joExtraInfo = new JSONObject(xtraInfo);
			if (joExtraInfo.has("SplitInfo")){
				
				JSONObject joSplitInfo = joExtraInfo.getJSONObject("SplitInfo");

				String vendor = "Unknown";
				if (joSplitInfo.has("vendor"))
					vendor = joSplitInfo.getString("vendor");
				
				// RoutingInfo is built only when routeTo is present and non-empty, with vendor
				// defaulting to Unknown; every other case returns null.
				if (joSplitInfo.has("routeTo") && (joSplitInfo.getString("routeTo").length()>0)){
					String routeTo = joSplitInfo.getString("routeTo");
					
					RouterHelper rh = new RouterHelper();
					routingInfo = rh.new RoutingInfo();
					routingInfo.routeTo = routeTo;
					routingInfo.vendor = vendor;
				}
								
			}
		}
		
		return routingInfo;
		
	}
	
}
