package brivibex.dcr.assign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import brivibex.ReltioConnect;
import brivibex.config.Logger;
import brivibex.dcr.RouterHelper;

import org.json.JSONObject;

public class Assign {

	/**
	 * Reassigns the DCR's internal review task to the least-loaded user in the routing roles. It
	 * does nothing unless routeTo is exactly "Internal" and at least one role is given.
	 */
	public static void AssignDcrByAttribs(RouterHelper.RoutingInfo routingInfo, ReltioConnect connRel, String workflowURL,
			String environmentURL, String strAuthUrl, String dcrUri, String userId) throws Exception
	{
		if(!routingInfo.routeTo.equals("Internal") || routingInfo.routeToRoles.size() == 0 )
		{
			Logger.logAlways("Attributes based assignment NOT used.");
		}
		else
		{
			Logger.logAlways("Attributes based assignment IS activated.");

			// For assigning user to DCR based on attributes
			// Decide who should be assigned the task based on the routing roles.
			// This assigns the task in Routing
			
			String strTenantUrl = connRel.getTenantUrl();
			// pull tenantId out of the url
			String tenantId = strTenantUrl.substring(strTenantUrl.lastIndexOf("/") + 1);
			
			//1. Get all the users for the given tenant, grouped by role.
			//2. For each user, get the allocated count.
			//3. Find the user with the min count among the routing roles and assign to that user.
			//*** Get all the   roles from Reltio.
			HashMap<String, ArrayList<String>> mapRolesToUsersAll = RolesToUserMap.getRoleUsersCache(connRel, strAuthUrl, tenantId);
			//*** Get allocated tasks count for users allowed by roles
			HashMap<String, Integer> mapAllocations = UserAllocations.getAllocationsCache(mapRolesToUsersAll, connRel, tenantId, workflowURL, environmentURL);
			
			Assign assign = new Assign();
			// executeAssignment is an instance method, so it needs an Assign object even though
			// the class has no state.
			String assignToUser = assign.executeAssignment(routingInfo.routeToRoles, mapRolesToUsersAll, mapAllocations);          
			
			// No role matched any user, so the task keeps whatever assignee it already has.
			if(assignToUser.trim().length() == 0)
			{
				Logger.info("AssignToUser is empty.  Use Default Assignment");
			}
			else
			{
				Logger.info("AssignToUser: " + assignToUser);
				
				// To assign the task to selected user first get the task id based on dcr uri
				JSONObject joTask = RestServices.getTaskInfoFromDcrId(connRel, tenantId, workflowURL, environmentURL, dcrUri);
					
				// The task id is read as an int and widened to the long that workflowAssignToUser
				// takes.
				long taskId = joTask.getInt("taskId");
				String assigneeOriginal = joTask.getString("assignee");
				Logger.info("Task Id (obtained from dcr id) : " + taskId);
			
				// Assign the task to user with less no of allocations
				RestServices.workflowAssignToUser(connRel, tenantId, workflowURL, environmentURL, taskId, assignToUser);
				
				//Add One to User allocations
				addOneToUserAllocation(mapAllocations, assignToUser);
				// The increment changes the shared cached map, so later assignments see this task
				// without asking the workflow for counts again.
				int newAllocation = mapAllocations.get(assignToUser);

				//Show results
				Logger.debug("Old Assigne: " + assigneeOriginal);
				Logger.debug("New Assigne: " + assignToUser);
				Logger.debug("New Allocation for " + assignToUser + " is " + newAllocation);
				
			}//end if assignToUser
			
		}//end if activated
		 
	}//end AssignDcrByAttribs()

	/**
	 * Adds one to the user's count in place, or enters the user with a count of 1 if absent.
	 */
	private static int addOneToUserAllocation(HashMap<String, Integer> userAllocation, String userName)
	{
		int newUserAllocation = 0;
		
		if(userAllocation.containsKey(userName))
		{
			//Add one to an existing user's allocation
			int newCount = userAllocation.get(userName) + 1;
			userAllocation.put(userName, newCount);
		}
		else
		{
			//Add new user with first allocation set to one
			userAllocation.put(userName, 1);
		}
		
		return newUserAllocation;
	}
	
	/**
	 * Picks the user with the fewest allocations among the distinct users of the given roles.
	 * Unknown roles are skipped, and users missing from mapAllocations count as 0. Example:
	 * A={x,y} and B={y,z} with x=3, y=1 gives z, at 0.
	 */
	public String executeAssignment(ArrayList<String> roles, HashMap<String, ArrayList<String>> mapRolesToUsersAll, HashMap<String, Integer> mapAllocations) throws Exception
	{
		// Pull the users in the roles passed in and determine the user to assign the DCR to
		// Return the selected user to assign the DCR to
		String assignToUser = "";
		
		// Get the roles in the request and find the potential users
		HashMap<String,String> possibleUserMap = new HashMap<String,String>();
		
		// loop through roles needed for this assignment
		for (String role : roles)
		{
			//if this role exists, then add all its users to possible users map
			if(mapRolesToUsersAll.containsKey(role))
			{
				ArrayList<String> usersInRole = mapRolesToUsersAll.get(role);

				//go through the possible users
				for(String possibleUser : usersInRole)
				{
					// A user in several roles is keyed once, so each user is compared only once.
					possibleUserMap.put(possibleUser, possibleUser);
				}
			}
		}

		//now have possible users for assignment based on rules
		Set<String> possibleUsers = possibleUserMap.keySet();

		// Logic for assignment of task.
		// Consider the allocations and find the user with min task and assign new task to this user
				
		// Find user with lowest allocation
		int currentMinAllocation = Integer.MAX_VALUE;
		for(String user : possibleUsers)
		{
			//get current allocation or default to zero
			int allocation = 0;
			if(mapAllocations.containsKey(user))
			{
				allocation = mapAllocations.get(user);
			}
			
			//check if this user has lower allocation
			if(allocation < currentMinAllocation)
			{
				// Strict less-than keeps the first user seen among equal counts, and HashMap key
				// order decides who that is.
				assignToUser = user;
				currentMinAllocation = allocation;
			}
			
		}//end for user

		// Return the username
		return assignToUser;
				
	}//end executeAssignment
	
}//end class
