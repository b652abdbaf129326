package brivibex.dcr.assign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import brivibex.ReltioConnect;
import brivibex.config.Logger;

/**
 * Holds per-user counts of internal review tasks, gathered once with one REST call per distinct
 * user.
 */
public class UserAllocations {

	/**
	 * This cache is reused whatever arguments later calls pass, and Assign increments it in place.
	 */
	private static HashMap<String, Integer> userAlloc = null;

	public static HashMap<String, Integer> getAllocationsCache(HashMap<String, ArrayList<String>> mapRolesToUsersAll,
			ReltioConnect connRel, String tenantId, String workflowURL, String environmentURL) 
			throws Exception 
	{
		
		if(userAlloc == null)
		{
			//User allocations have not been calculated yet
			userAlloc = getAllocations(mapRolesToUsersAll, connRel, tenantId, workflowURL, environmentURL);
		}
		
		return userAlloc;
	}

	private static HashMap<String, Integer> getAllocations(HashMap<String, ArrayList<String>> mapRolesToUsersAll, 
			ReltioConnect connRel, String tenantId, String workflowURL, String environmentURL) 
					throws Exception
	{
		HashMap<String, Integer> userAlloc = new HashMap<String, Integer>();
		int allocation = 0;
		
		//go through each role's users
		for(Map.Entry<String,ArrayList<String>> entry : mapRolesToUsersAll.entrySet())
		{
			//Get the users from the role
			ArrayList<String> userList = entry.getValue();
			
			//check if the user is already in the list
			for(String user : userList)
			{
				// A user who appears in several roles is queried only once.
				if(!userAlloc.containsKey(user))
				{
					//user not in user allocation map yet
	
					//GET assignee DCR count by using REST call
					allocation = RestServices.getDcrCountInInternalReviewByUser(connRel, tenantId, workflowURL, environmentURL, user);
					Logger.debug("User: " + user + " Allocation: " + allocation);
					
					userAlloc.put(user, allocation);
				}
				
			}
		
		}//end for Role to Users All
		
		return userAlloc;
		
	}//end getAllocations

}//end class
