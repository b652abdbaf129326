package brivibex.dcr.assign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import brivibex.ReltioConnect;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps each role name to the users holding that role in the given tenant. The map is built from a
 * single GET of the users list.
 */
public class RolesToUserMap {

	/**
	 * This cache lives for the life of the class. After the first build, the tenantId and authUrl
	 * of later calls are ignored.
	 */
	private static HashMap<String, ArrayList<String>> roleToUsersMap = null;

	public static HashMap<String, ArrayList<String>> getRoleUsersCache(ReltioConnect connRel, String authUrl, String tenantId) 
			throws Exception
	{
		
		if(roleToUsersMap == null)
		{
			//potential users have not been calculated yet
			roleToUsersMap = getRoleUsers(connRel, authUrl, tenantId);
		}
		
		if(roleToUsersMap == null)
		{
			throw new Exception("ERROR:  getRoleUsersCache failed!");
		}
		
		return roleToUsersMap;
	}
	
	private static HashMap<String, ArrayList<String>> getRoleUsers(ReltioConnect connRel, String authUrl, String tenantId) 
			throws Exception
	{
		// Get the users with REST call - GET authUrl + "/users"
		// Convert the result into Json Array.

		StringBuilder sbError = new StringBuilder();
		String resultJson = RestServices.getReltioUsers(connRel, authUrl, sbError);
		JSONArray users = new JSONArray(resultJson);
		
		//Create map of roles to users for matching role to users
		HashMap<String, ArrayList<String>> mapRoleToUsers = new HashMap<String, ArrayList<String>>();
		
		for(int i = 0; i < users.length(); i++)
		{
			JSONObject user = users.getJSONObject(i);
			// A user without username, userPermissions or roles makes getString or getJSONObject
			// throw, which fails the whole build.
			String username = user.getString("username");
			
			JSONObject userPermissions = user.getJSONObject("userPermissions");
			
			JSONObject roles = userPermissions.getJSONObject("roles");
			
			//go through each role
			Iterator<?> keys = roles.keys();
			while(keys.hasNext())
			{
				String roleName = (String)keys.next();
				// Each role maps to an array of tenant ids, and the user is added only for roles
				// that list this tenant.
				JSONArray arrTenants = roles.getJSONArray(roleName);
				
				//check if user is in the right tenant.
				for(int j = 0; j < arrTenants.length(); j++)
				{
					String tenantIdFound = arrTenants.getString(j);
					// A tenant id repeated in the array adds the user twice. executeAssignment
					// collapses such duplicates.
					if(tenantId.equals(tenantIdFound))
					{
						//current user is in the same tenant.  So add them to the role map
						
						//get current list of users in role
						ArrayList<String> usersInRole = mapRoleToUsers.get(roleName);
						
						if(usersInRole == null)
						{
							//no users yet.  So create one
							usersInRole = new ArrayList<String>();
						}
	
						//add current user to list of users in role
						usersInRole.add(username);
						
						//set or reset user list for this role
						mapRoleToUsers.put(roleName, usersInRole);
	
					}
				}//end for j
				
			}//end while for each role
			
		}//end for i - each user

		return mapRoleToUsers;
	}//end getRoleUsers

}//end RolesToUserMap
