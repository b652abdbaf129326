package brivibex.Extract;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brivibex.ReltioConnect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one Reltio entity or relation JSON record into pipe-delimited rows. The columns are
 * defined by the sections of the config file.
 */
public class Extract_Main {
	
	/**
	 * The connection and config are static and shared by every instance. Per-record state lives in
	 * instance fields.
	 */
	static volatile ReltioConnect m_connRel = null;
	static Map<String, List<String>> m_configMap = new HashMap<>();
	String strType = "";
	String strId_Value = "";
	String strAddressType = "";
	String strtemp = "";
	String Entity_Sub_Type; 
	String entityCurrentValue;	
	String m_strOperationType;
	String CountryCode;
	String io_sub_operationType;
	String RefreshMode = "1";
	
	String m_strReltioSource;
	String m_strHeaderIdentifiers;
	String m_strPhone;
	String m_strEducation;
	String m_strSpecialties;
	String m_strPrivacyPreferences;
	String m_strAdditionalAttributes;
	String m_strAffiliationRoles;
	String m_strBusinessHours;
	String m_strSanctions;

	static String m_strConfigFile;
	String m_strInputRecord;
	static Object m_objLockInit = new Object();
	/**
	 * This is static, so every instance builds crosswalk lookup URLs against the last tenant URL
	 * set.
	 */
	private static String ReltioTenantUrl;

	
	public void initialize(String ReltioUser, String strReltioPassword, 
			String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl, String strConfigFile, 
			boolean bDoNotRevokeToken) throws Exception
	{
		try
		{
			System.out.println("Extract Object Initialization Started");
			
			// The first check avoids the lock once a connection exists. The second check ensures
			// only one thread builds the connection and loads the config.
			if (m_connRel == null)
			{
				synchronized (m_objLockInit) 
				{
					if (m_connRel == null)
					{
						ReltioConnect conn = new ReltioConnect(ReltioUser, strReltioPassword,
								strReltioBasicAuth, strReltioAuthUrl, strTenantUrl, 
								bDoNotRevokeToken);
						// Codes are cached before any lookup runs. setConfig must run before
						// generateHeader, which reads m_configMap.
						conn.CacheCodes();
						m_strConfigFile = strConfigFile;
						setConfig();
						
						// These header strings are instance fields set only inside the guarded
						// block, so only the instance whose call creates the connection holds
						// them.
						m_strHeaderIdentifiers = generateHeader("Identifiers");
						m_strPhone = generateHeader("Phone");
						m_strEducation = generateHeader("Education");
						m_strSpecialties = generateHeader("Specialities");
						m_strPrivacyPreferences = generateHeader("PrivacyPreferences");
						m_strAdditionalAttributes = generateHeader("AdditionalAttributes");
						m_strAffiliationRoles = generateHeader("AffiliationRole");
						m_strBusinessHours = generateHeader("BusinessHours");
						m_strSanctions = generateHeader("Sanctions");
						System.out.println("Extract Object Initialization Successful");
						SetReltioTenantUrl(strTenantUrl);
						m_connRel = conn;
					}
				}
			}
			
		}
		catch (Exception ex)
		{
			// Only the message is kept, and the original exception type and stack trace are lost.
			throw new Exception(ex.getMessage());
		}
	}
	
	public void SetReltioTenantUrl(String val)
	{
		ReltioTenantUrl = val;
	}
	
	public String GetReltioTenantUrl()
	{ 
		return ReltioTenantUrl;
	}

	public void initialize(String ReltioUser, String strReltioPassword, 
			String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl, String strConfigFile, String strProxyHost,
			int nProxyPort, boolean bDoNotRevokeToken) throws Exception
	{
		try
		{
			if (m_connRel == null)
			{
				synchronized (m_objLockInit)
				{
					if (m_connRel == null)
					{
						ReltioConnect conn = new ReltioConnect(ReltioUser, strReltioPassword,
								strReltioBasicAuth, strReltioAuthUrl, strTenantUrl, strProxyHost,
								nProxyPort);
						conn.CacheCodes();
						m_strConfigFile = strConfigFile;
						setConfig();
						SetReltioTenantUrl(strTenantUrl);
						m_strHeaderIdentifiers = generateHeader("Identifiers");
						m_strPhone = generateHeader("Phone");
						m_strEducation = generateHeader("Education");
						m_strSpecialties = generateHeader("Specialities");
						m_strPrivacyPreferences = generateHeader("PrivacyPreferences");
						m_strAdditionalAttributes = generateHeader("AdditionalAttributes");
						m_strAffiliationRoles = generateHeader("AffiliationRole");
						m_strBusinessHours = generateHeader("BusinessHours");
						m_strSanctions = generateHeader("Sanctions");
						m_connRel = conn;
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
	}
	
	/**
	 * Fetch the current validation change reason from the source reltio tenant
	 * @param strEntityType Entity or Relation
	 * @param source Source
	 * @param crosswalkid Crosswalk ID of the entity
	 * @return THe validation change reason code
	 * @throws Exception
	 */
	public String get_inactive_reason(String strEntityType, String source, String crosswalkid) throws Exception
	{
		// Looks up the entity by crosswalk in the tenant from GetReltioTenantUrl. source goes into
		// the type parameter and strEntityType into sourceTable. A non-empty sbError gives "". An
		// empty result array throws at getJSONObject(0).
		try
		{
			String strInactiveReason = "";
			JSONObject jsonobject = null; 
			JSONObject jsonattr = null;
			StringBuilder sbError = new StringBuilder(); 
			String sbEntityUrl = GetReltioTenantUrl() + "/entities/_byCrosswalk/" + URLEncoder.encode(crosswalkid, "UTF-8").replace("+", "%20") + "?type=" + URLEncoder.encode(source, "UTF-8") + "&sourceTable=" + strEntityType;
			String output = m_connRel.SendRequest(sbEntityUrl, "GET", null, sbError);
			if (sbError.length() == 0) {
				JSONArray arrjsonOutput = new JSONArray(output);
				jsonobject = (JSONObject) arrjsonOutput.getJSONObject(0).get("object");
				jsonattr = (JSONObject) jsonobject.get("attributes");
				
				strInactiveReason = get_source_element_value(jsonobject, crosswalkid);
				
				// This side effect applies only when the source's last path segment is "OK", the
				// reason ends in ".L" and the operation is "D". The fetched entity's attributes
				// then replace m_objAttributes for the rest of this record.
				if(source.substring(source.lastIndexOf('/')+1).equals("OK") && strInactiveReason.endsWith(".L") && m_strOperationType.equals("D"))
				{
					m_objAttributes = jsonattr; 
				}
				
			} else {
				strInactiveReason = "";
			}
			return strInactiveReason; 
		}
		catch (Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
	}
	
	
	/**
	 * Get all the crosswalks of an entity or relation and add the pipe separated strings to the crosswalk list
	 * @param arrCW The JSON array of crosswalks
	 * @param strURI URI of the entity
	 * @param strEntityType Entity or Relation
	 * @throws Exception
	 */
	public void extract_Crosswalks(JSONArray arrCW, String strURI, String strEntityType) throws Exception
	{
		try
		{
			for (int i = 0; i < arrCW.length(); i++)
			{
		String Source = "";
		String InactiveReason = "";
		String SystemID = "";
		String createDate = "";
		String updateDate = "";
		String reltioLoadDate = "";
		String deleteDate = "";
		
				// The dates are cut to yyyy-MM-dd. parse reads only the leading
				// yyyy-MM-dd'T'HH:mm:ss part and ignores any trailing fraction or zone, so
				// "2021-03-04T10:11:12.345Z" gives "2021-03-04". createDate and updateDate are
				// required: if either is missing or unparseable, the whole call fails.
				SimpleDateFormat sd_in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat sd_out = new SimpleDateFormat("yyyy-MM-dd");
										
			 
				Source = arrCW.getJSONObject(i).get("type").toString();
				SystemID = arrCW.getJSONObject(i).get("value").toString();
				
				createDate = arrCW.getJSONObject(i).get("createDate").toString();				
				Date dtcreateDate = sd_in.parse(createDate);
				createDate = sd_out.format(dtcreateDate); 
				
				updateDate = arrCW.getJSONObject(i).get("updateDate").toString();			 
                Date dtupdateDate = sd_in.parse(updateDate);
				updateDate = sd_out.format(dtupdateDate); 
				
				
				try //if Reltio load date is null
				{
				// If the key is missing, the field stays "". If the key is present but
				// unparseable, the raw text is kept, because the assignment happens before parse
				// throws.
				reltioLoadDate = arrCW.getJSONObject(i).get("reltioLoadDate").toString();
				Date dtreltioLoadDate = sd_in.parse(reltioLoadDate);
				reltioLoadDate = sd_out.format(dtreltioLoadDate);
				}
				catch (Exception e) {}
				
				try //if delete date is null
				{
				deleteDate = arrCW.getJSONObject(i).get("deleteDate").toString();
				Date dtdeleteDate = sd_in.parse(deleteDate);
				deleteDate = sd_out.format(dtdeleteDate);
					// The reason is fetched only after deleteDate parses. A failing lookup leaves
					// the reason "" but keeps the formatted deleteDate. The type passed is the
					// last path segment, so "entities/HCP" becomes "HCP".
					if(m_connRel.getParamEnableInactiveReasonCodeInXref())
					{
						InactiveReason = get_inactive_reason(strEntityType.substring(strEntityType.lastIndexOf('/')+1), Source, SystemID);	
					}			
				}
				catch (Exception e) {}
		
		if (Source.contains("/")){Source = Source.substring(Source.lastIndexOf('/')+1);}		
		// Nine fields: type|uri|source|systemId|create|update|load|delete|reason. m_arrCrosswalks
		// is null until resetMemberValues has run, so parseCurrentInputRecord must come first.
		String strCW = strEntityType + "|" + strURI + "|" + Source + "|" + SystemID + "|" + createDate + "|"+ updateDate + "|"+ reltioLoadDate + "|"+ deleteDate + "|" + InactiveReason;
		m_arrCrosswalks.add(strCW);
			}
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
	}
	
	/**
	 * Fetch all the crosswalks of all Locations of a HCP or HCO that are related 
	 * @param arrCW
	 * @param strURI
	 * @param strEntityType
	 * @param arrSrcAddrInfo
	 * @throws Exception
	 */
	public void extract_Crosswalks_Location(JSONArray arrCW, String strURI, String strEntityType, JSONArray arrSrcAddrInfo) throws Exception
	{
		try
		{
			// Produces one row per SourceAddressInfo entry, not per crosswalk. Source and SystemID
			// come from that entry's SourceName and SourceLocationId.
			for (int n = 0; n < arrSrcAddrInfo.length(); n++)
			{
			String Source = get_element_value(arrSrcAddrInfo.getJSONObject(n).getJSONObject("value"), "SourceName");
			String SystemID = get_element_value(arrSrcAddrInfo.getJSONObject(n).getJSONObject("value"), "SourceLocationId");
			String createDate = "";
			String updateDate = "";
			String reltioLoadDate = "";
			String deleteDate = "";
			
			
				for (int i = 0; i < arrCW.length(); i++)
				{
					String SourceCW = arrCW.getJSONObject(i).get("type").toString();
					String SystemIDCW = arrCW.getJSONObject(i).get("value").toString();
					// Both tests are substring tests, not equality, and an empty Source matches
					// every crosswalk. A match on both fields takes its dates and stops the scan.
					if( SourceCW.contains(Source) && SystemIDCW.contains(SystemID))
					{
						SimpleDateFormat sd_in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						SimpleDateFormat sd_out = new SimpleDateFormat("yyyy-MM-dd");
						
						createDate = arrCW.getJSONObject(i).get("createDate").toString();				
						Date dtcreateDate = sd_in.parse(createDate);
						createDate = sd_out.format(dtcreateDate); 
						
						updateDate = arrCW.getJSONObject(i).get("updateDate").toString();			 
		                Date dtupdateDate = sd_in.parse(updateDate);
						updateDate = sd_out.format(dtupdateDate); 
						
						
						try //if Reltio load date is null
						{
						reltioLoadDate = arrCW.getJSONObject(i).get("reltioLoadDate").toString();
						Date dtreltioLoadDate = sd_in.parse(reltioLoadDate);
						reltioLoadDate = sd_out.format(dtreltioLoadDate);
						}
						catch (Exception e) {}
						
						try //if delete date is null
						{
						deleteDate = arrCW.getJSONObject(i).get("deleteDate").toString();
						Date dtdeleteDate = sd_in.parse(deleteDate);
						deleteDate = sd_out.format(dtdeleteDate);			
						}
						catch (Exception e) {}
						
						break;
					}
				    else
				    {
				    	// A crosswalk that matches Source alone also supplies dates but does not
				    	// stop the scan. The last such crosswalk wins unless a full match follows
				    	// it.
				    	if( SourceCW.contains(Source))
				    	{
				    		SimpleDateFormat sd_in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							SimpleDateFormat sd_out = new SimpleDateFormat("yyyy-MM-dd");
							
							createDate = arrCW.getJSONObject(i).get("createDate").toString();				
							Date dtcreateDate = sd_in.parse(createDate);
							createDate = sd_out.format(dtcreateDate); 
							
							updateDate = arrCW.getJSONObject(i).get("updateDate").toString();			 
			                Date dtupdateDate = sd_in.parse(updateDate);
							updateDate = sd_out.format(dtupdateDate); 
							
							
							try //if Reltio load date is null
							{
							reltioLoadDate = arrCW.getJSONObject(i).get("reltioLoadDate").toString();
							Date dtreltioLoadDate = sd_in.parse(reltioLoadDate);
							reltioLoadDate = sd_out.format(dtreltioLoadDate);
							}
							catch (Exception e) {}
							
							try //if delete date is null
							{
							deleteDate = arrCW.getJSONObject(i).get("deleteDate").toString();
							Date dtdeleteDate = sd_in.parse(deleteDate);
							deleteDate = sd_out.format(dtdeleteDate);			
							}
							catch (Exception e) {}
				    	}				    	
				    }
				}
				
				if (Source.contains("/")){Source = Source.substring(Source.lastIndexOf('/')+1);} //for source values that contain /			
				// The trailing "|" leaves the reason field empty, so these rows have the same nine
				// columns as extract_Crosswalks rows.
				String strCW = strEntityType + "|" + strURI + "|" + Source + "|" + SystemID + "|" + createDate + "|"+ updateDate + "|"+ reltioLoadDate + "|"+ deleteDate + "|";
				m_arrCrosswalks.add(strCW);
				
			}
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}		
	}

	/* *
	 * Extract the current input entity record
	 * @return The HCP,HCO,Account entity
	 * @throws Exception 
	 */
	
	public String extract_Entity() throws Exception
	{
		String strOutEntity = "";
		try
		{
			Entity_Sub_Type = m_strEntityType;
			// With RefreshMode "1", I, U and N are reported as "R" and "D" passes through. Every
			// extract_ method repeats this step on the record-level operation.
			if (RefreshMode.equals("1") && (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}	
			// Crosswalks are extracted before the attributes on purpose. get_inactive_reason can
			// replace m_objAttributes with the source tenant's attributes, and extractSimple must
			// read the replaced object.
			extract_Crosswalks(m_EntityCrosswalks, m_strEntityUri, "entities/" + m_strEntityType);
			strOutEntity = extractSimple(m_objAttributes, m_strEntityType);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return strOutEntity;
	}
		
	/* *
	 * Extract the current input relation record
	 * @return The Affiliation or the HasAddress relation
	 * @throws Exception 
	 */
	public String extract_Relation() throws Exception
	{
		String strOutEntity = "";
		try
		{
			Entity_Sub_Type = m_strEntityType;
			if (RefreshMode.equals("1") && (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}	
			// The relation row is built before its crosswalks, so any attribute swap in
			// get_inactive_reason does not affect it.
			strOutEntity = extract_Affilation_Simple(m_objInputRecord, "Affiliation");
			extract_Crosswalks(m_EntityCrosswalks, m_strRelationUri, "relations/" + m_strEntityType);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return strOutEntity;
	}

	/* *
	 * Extract the Locations and the HasAddress relation records 
	 * @return The hashmap of Locations and the HasAddress relations 
	 * @throws Exception 
	 */
	public HashMap<String, ArrayList<String>> extract_Address() throws Exception
	{
		HashMap<String, ArrayList<String>> mapAddress = new HashMap<String, ArrayList<String>>();
		ArrayList<String> arrOutAddress = new ArrayList<String>();
		ArrayList<String> arrOutHasAddress = new ArrayList<String>();
		ArrayList<String> arrOutAddressPhone = new ArrayList<String>();
		ArrayList<String> arrOutAddressDEA = new ArrayList<String>();
		
		String type;

		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N")))
			{
				m_strOperationType = "R";
			}
																																								
			type = null;
			if(m_objAddress!=null)
			{
				 for (int i = 0; i < m_objAddress.length(); i++)
				 {
					 // An element's own OperationType overrides the record's operation, and an
					 // element without one counts as "I".
					 if (m_objAddress.getJSONObject(i).has("OperationType")) 
						{			
							m_strOperationType = m_objAddress.getJSONObject(i).getString("OperationType");
						}
					 else
					 {
						 m_strOperationType = "I";
					 }
					
					
					m_strLocationUri = "";
					if (m_objAddress.getJSONObject(i).has("refEntity")) 
					{
						String AddrID = getEntityUri(m_objAddress.getJSONObject(i).getJSONObject("refEntity"));
						m_strLocationUri = AddrID.substring(AddrID.lastIndexOf('/')+1);
					}
					
					m_strHasAddressUri = "";
					// HasAddress and Location crosswalks are collected only in refresh mode for I,
					// U or N elements. Location crosswalks also require SourceAddressInfo.
					if (RefreshMode.equals("1") && (m_strOperationType.equals("I") || 
							m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
					{	
						if (m_objAddress.getJSONObject(i).has("refRelation")) 
						{
							String RelID = getEntityUri(m_objAddress.getJSONObject(i).getJSONObject("refRelation"));
							m_strHasAddressUri = RelID.substring(RelID.lastIndexOf('/')+1);
							extract_Crosswalks(m_objAddress.getJSONObject(i).getJSONObject("refRelation").getJSONArray("crosswalks"), m_strHasAddressUri, "relations/HasAddress");
							if (m_objAddress.getJSONObject(i).getJSONObject("value").has("SourceAddressInfo")) 
							{
								extract_Crosswalks_Location(m_objAddress.getJSONObject(i).getJSONObject("refEntity").getJSONArray("crosswalks"), m_strLocationUri, 
									"entities/Location", m_objAddress.getJSONObject(i).getJSONObject("value").getJSONArray("SourceAddressInfo"));
							}
							
						}
				    }
					
					type = "Location";
					String strLocation = extractNestedSimple(m_objAddress.getJSONObject(i).getJSONObject("value"), type);
					// Location and HasAddress are both built from the same address value with
					// different config sections. A "Skip" drops that row only.
					if (strLocation.equals("Skip"))
					{
						System.out.println("Record that skipped" + m_strLocationUri);
					}
					else
					{
						arrOutAddress.add(strLocation);
					}
					
					type = "HasAddress";
					String strHasAddress = extractNestedSimple(m_objAddress.getJSONObject(i).getJSONObject("value"), type);
					if (strHasAddress.equals("Skip"))
					{
						System.out.println("Record that skipped" + m_strHasAddressUri);
					}
					else
					{
						arrOutHasAddress.add(strHasAddress);
					}
					
				 	//Phone of Address
					type = "Phone";
					// Phone and DEA elements without their own OperationType inherit the operation
					// left by this address's rows.
					if (m_objAddress.getJSONObject(i).getJSONObject("value").has(type)) 
					{
						ArrayList<String> arrAddrPhone = extractNestedAttr(m_objAddress.getJSONObject(i).getJSONObject("value").getJSONArray(type), type);
						arrOutAddressPhone.addAll(arrAddrPhone);
					}
					//DEA of Address
					type = "DEA";
					if (m_objAddress.getJSONObject(i).getJSONObject("value").has(type)) 
					{
						ArrayList<String> arrAddrDEA = extractNestedAttr(m_objAddress.getJSONObject(i).getJSONObject("value").getJSONArray(type), type);
						arrOutAddressDEA.addAll(arrAddrDEA);
					}
					
			}
							
			
			mapAddress.put("Location", arrOutAddress);
			mapAddress.put("HasAddress", arrOutHasAddress);
			mapAddress.put("AddressPhone", arrOutAddressPhone);
			mapAddress.put("AddressDEA", arrOutAddressDEA);
				
		}
			// When the record has no Address attribute, the map has no keys at all, so
			// get("Location") returns null rather than an empty list.
			return mapAddress;
			}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
	}
	
	/* *
	 * Extract Specialty records
	 * @return The list of specialty records
	 * @throws Exception 
	 */
	public ArrayList<String> extract_Specialty() throws Exception
	{
		ArrayList<String> arrOutSpecialty = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutSpecialty = extractNestedAttr(m_objSpecialties, "Specialities");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return arrOutSpecialty;
	}
	
	/* *
	 * Extract Identifiers records
	 * @return The list of Identifier records
	 * @throws Exception 
	 */
	public ArrayList<String> extract_Identifiers() throws Exception
	{
		ArrayList<String> arrOutIdentifiers = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutIdentifiers = extractNestedAttr(m_objIdentifiers, "Identifiers");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}		
		return arrOutIdentifiers;		
	}

	/* *
	 * Extract Privacy Preferences records
	 * @return The list of Privacy Preferences records
	 * @throws Exception 
	 */
	public ArrayList<String> extract_PrivacyPreferences() throws Exception
	{
		ArrayList<String> arrOutPrivacyPreferences = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutPrivacyPreferences = extractNestedAttr(m_objPrivacyPreferences, "PrivacyPreferences");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}		
		return arrOutPrivacyPreferences;		
	}

	/**
	 * Extract License records
	 * @return The list of License records
	 * @throws Exception
	 */
	public ArrayList<String> extract_License() throws Exception
	{
		ArrayList<String> arrOutLicense = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutLicense = extractNestedAttr(m_objLicense, "License");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}	
		return arrOutLicense;
	}
	
	/**
	 * Extract DEA records
	 * @return The list of DEA records
	 * @throws Exception
	 */
	public ArrayList<String> extract_DEA() throws Exception
	{
		ArrayList<String> arrOutDEA = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutDEA = extractNestedAttr(m_objDEA, "DEA");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
		return arrOutDEA;
	}

	/* *
	 * Extract Phone records
	 * @return The list of Phone records
	 * @throws Exception 
	 */
	public ArrayList<String> extract_Phone() throws Exception
	{
		ArrayList<String> arrOutPhone = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutPhone = extractNestedAttr(m_objPhone, "Phone");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}		
		return arrOutPhone;		
	}

	/* *
	 * Extract Email records
	 * @return The list of Email records
	 * @throws Exception 
	 */
	public ArrayList<String> extract_Email() throws Exception
	{
		ArrayList<String> arrOutEmail = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutEmail = extractNestedAttr(m_objEmail, "Email");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}		
		return arrOutEmail;		
	}

	/* *
	 * Extract Education records
	 * @return The list of Education records
	 * @throws Exception 
	 */
	public ArrayList<String> extract_Education() throws Exception
	{
		ArrayList<String> arrOutEducation = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutEducation = extractNestedAttr(m_objEducation, "Education");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}		
		return arrOutEducation;		
	}
	

	/**
	 * Extract AdditionalAttributes records
	 * @return The list of AdditionalAttributes records
	 * @throws Exception
	 */
	public ArrayList<String> extract_AdditionalAttributes() throws Exception
	{
		ArrayList<String> arrOutAdditionalAttributes = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutAdditionalAttributes = extractNestedAttr(m_objAdditionalAttributes, "AdditionalAttributes");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}	
		return arrOutAdditionalAttributes;
	}
	
	/**
	 * Extract AffiliationRole records
	 * @return The list of AffiliationRole records
	 * @throws Exception
	 */
	public ArrayList<String> extract_AffiliationRole() throws Exception
	{
		ArrayList<String> arrOutAffiliationRole = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutAffiliationRole = extractNestedAttr(m_objAffiliationRoles, "AffiliationRole");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}	
		return arrOutAffiliationRole;
	}
	
	/**
	 * Extract BusinessHours records
	 * @return The list of BusinessHours records
	 * @throws Exception
	 */
	public ArrayList<String> extract_BusinessHours() throws Exception
	{
		ArrayList<String> arrOutBusinessHours = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutBusinessHours = extractNestedAttr(m_objBusinessHours, "BusinessHours");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}	
		return arrOutBusinessHours;
	}
	
	/**
	 * Extract objSanctions records
	 * @return The list of Sanctions records
	 * @throws Exception
	 */
	public ArrayList<String> extract_Sanctions() throws Exception
	{
		ArrayList<String> arrOutSanctions = new ArrayList<String>();
		try
		{
			if (RefreshMode.equals("1") &&  (m_strOperationType.equals("I") || 
					m_strOperationType.equals("U") || m_strOperationType.equals("N"))) 
			{
				m_strOperationType = "R";
			}
			arrOutSanctions = extractNestedAttr(m_objSanctions, "Sanctions");
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}	
		return arrOutSanctions;
	}

	//Member variables and methods
	
	private String m_strEntityType = null;
	private String m_strEntityUri = null;
	private String m_strRelationUri = null;
	private String m_strLocationUri = null;
	private String m_strHasAddressUri = null;
	private ArrayList<String> m_arrCrosswalks = null;

	private JSONObject m_objInputRecord = new JSONObject();
	private JSONObject m_objAttributes = new JSONObject();
	private JSONArray m_EntityCrosswalks = new JSONArray();
	private JSONArray m_LocationCrosswalks = new JSONArray();
	private JSONArray m_HasAddressCrosswalks = new JSONArray();
	
	//Carry forward records in memory
	private JSONArray m_objIdentifiers = new JSONArray();
	private JSONArray m_objLicense = new JSONArray(); 
	private JSONArray m_objDEA = new JSONArray();
	private JSONArray m_objPhone = new JSONArray();
	private JSONArray m_objEmail = new JSONArray();
	private JSONArray m_objEducation = new JSONArray();
	private JSONArray m_objSpecialties = new JSONArray();
	private JSONArray m_objPrivacyPreferences = new JSONArray();
	private JSONArray m_objAdditionalAttributes = new JSONArray();
	private JSONArray m_objAffiliationRoles = new JSONArray();
	private JSONArray m_objBusinessHours = new JSONArray();
	private JSONArray m_objAddress = new JSONArray(); 
	private JSONArray m_objSanctions = new JSONArray(); 
	
	/**
	 * Clears per-record state before each record. The section arrays become null, and
	 * extractNestedAttr treats null as empty. The crosswalk list is replaced, so rows from the
	 * previous record are dropped.
	 */
	public void resetMemberValues()
	{
		m_objInputRecord = null;
		m_EntityCrosswalks = null;
		m_LocationCrosswalks = null;
		m_HasAddressCrosswalks = null;
		m_objAttributes = null;
		// RefreshMode stays null until parseCurrentInputRecord sets it. The "1" default only holds
		// before the first parse.
		RefreshMode = null;

		m_strEntityType = "";
		m_strEntityUri = "";
		m_strRelationUri = "";
		m_strLocationUri = "";
		m_strHasAddressUri = "";

		m_objIdentifiers = null;
		m_objLicense = null; 
		m_objDEA = null;
		m_objPhone = null;
		m_objEmail = null;
		m_objEducation = null;
		m_objSpecialties = null;
		m_objPrivacyPreferences = null;
		m_objAdditionalAttributes = null;
		m_objAffiliationRoles = null;
		m_objBusinessHours = null;
		m_objAddress = null;
		m_strOperationType = null;
		m_objSanctions = null;
		CountryCode = "";
		
		m_arrCrosswalks = new ArrayList<String>();
	}
	
	/**
	 * Parse @strInputRecord into class members
	 * @param strInputRecord An entity or relation JSON record
	 * @param strReltioSource Cross reltio source code
	 * @param strRefreshMode Refresh mode - 0 or 1
	 * @param strEntityType HCP, HCO, Account, Affiliation or HasAddress
	 * @param strOperationType I, U or D
	 * @param strEntityUri Entity or relation URI
	 */
	public void parseCurrentInputRecord(String strInputRecord, String strReltioSource, String strRefreshMode, String strEntityType, String strOperationType, String strEntityUri) throws Exception
	{
		resetMemberValues();
		m_strReltioSource = strReltioSource;
		RefreshMode = strRefreshMode;
				
		
		m_strEntityType = strEntityType;
		m_strOperationType = strOperationType;
		// HCP, HCO and Account records set the entity URI. Every other type is treated as a
		// relation and sets the relation URI.
		if(strEntityType.equalsIgnoreCase("HCP") || strEntityType.equalsIgnoreCase("HCO") || strEntityType.equalsIgnoreCase("Account"))
		{
			m_strEntityUri = strEntityUri;
		}
		else
		{
			m_strRelationUri = strEntityUri;
		}
			
		try
		{
			//Replace pipes in values (e.g. sample|RA) so they do not break the pipe delimited output
			String new_strInputRecord = strInputRecord.replace("|", " ");
			m_objInputRecord = new JSONObject(new_strInputRecord);
			if (m_objInputRecord != null)
			{
				if(m_objInputRecord.has("crosswalks"))
				{
					m_EntityCrosswalks = m_objInputRecord.getJSONArray("crosswalks");
				}
				
				if (m_objInputRecord.has("attributes"))
				{
					m_objAttributes = m_objInputRecord.getJSONObject("attributes");
				}
				
				// If the record has no "attributes", m_objAttributes is still null from the reset,
				// and every section array stays null.
				if (m_objAttributes == null)
				{
					return;
				}
				if (m_objAttributes.has("CountryCode"))
				{
					CountryCode = get_element_value(m_objAttributes, "CountryCode");
					// Several values arrive joined by "++", and only the first is kept. The regex
					// "\\++" splits on one or more '+', so "US++CA" gives "US".
					if(CountryCode.contains("++")){CountryCode = CountryCode.split("\\++")[0];}
					if (!m_strReltioSource.isEmpty())
					{
						CountryCode = m_connRel.getExternalCodeFromReltioCode("LKUP_IMS_COUNTRY_CODE", CountryCode, m_strReltioSource, "US", false);
					}
				}
				else if (m_objAttributes.has("Country"))
				{
					CountryCode = get_element_value(m_objAttributes, "Country");
					if(CountryCode.contains("++")){CountryCode = CountryCode.split("\\++")[0];}
					if (!m_strReltioSource.isEmpty())
					{
						CountryCode = m_connRel.getExternalCodeFromReltioCode("LKUP_IMS_COUNTRY_CODE", CountryCode, m_strReltioSource, "US", false);
					}
				}
				
				// The plain attribute name is preferred, and the Act-prefixed name is read only
				// when the plain one is absent. The same applies to Phone, Email and Specialities.
				if(m_objAttributes.has("Identifiers"))
				{
					m_objIdentifiers = m_objAttributes.getJSONArray("Identifiers");
				}
				else if (m_objAttributes.has("ActIdentifiers"))
				{
					m_objIdentifiers = m_objAttributes.getJSONArray("ActIdentifiers");
				}
				
				if(m_objAttributes.has("License"))
				{
					m_objLicense = m_objAttributes.getJSONArray("License");
				}
				if(m_objAttributes.has("DEA"))
				{
					m_objDEA = m_objAttributes.getJSONArray("DEA");
				}
				if(m_objAttributes.has("Phone"))
				{
					m_objPhone = m_objAttributes.getJSONArray("Phone");
				}
				else if(m_objAttributes.has("ActPhone"))
				{
					m_objPhone = m_objAttributes.getJSONArray("ActPhone");
				}
				if(m_objAttributes.has("Email"))
				{
					m_objEmail = m_objAttributes.getJSONArray("Email");
				}
				else
				{
					if (m_objAttributes.has("ActEmail"))
					{
						m_objEmail = m_objAttributes.getJSONArray("ActEmail");
					}
				}
				
				if(m_objAttributes.has("Education"))
				{
					m_objEducation = m_objAttributes.getJSONArray("Education");
				}
				if(m_objAttributes.has("Specialities"))
				{
					m_objSpecialties = m_objAttributes.getJSONArray("Specialities");
				}
				else if (m_objAttributes.has("ActSpecialities"))
				{
					m_objSpecialties = m_objAttributes.getJSONArray("ActSpecialities");
				}
				
				if(m_objAttributes.has("PrivacyPreferences"))
				{
					m_objPrivacyPreferences = m_objAttributes.getJSONArray("PrivacyPreferences");
				}
				
				if(m_objAttributes.has("AdditionalAttributes"))
				{
					m_objAdditionalAttributes = m_objAttributes.getJSONArray("AdditionalAttributes");
				}
				if(m_objAttributes.has("AffiliationRole"))
				{
					m_objAffiliationRoles = m_objAttributes.getJSONArray("AffiliationRole");
				}
				if(m_objAttributes.has("BusinessHours"))
				{
					m_objBusinessHours = m_objAttributes.getJSONArray("BusinessHours");
				}
				if(m_objAttributes.has("Address"))
				{
					m_objAddress = m_objAttributes.getJSONArray("Address");
				}
				if(m_objAttributes.has("Sanctions"))
				{
					m_objSanctions = m_objAttributes.getJSONArray("Sanctions");
				}
				
			}
		}
		catch (Exception e)
		{
			// A parse or lookup failure is printed and thrown, so the record is not extracted half read.
			e.printStackTrace();
			throw e;
		}
		
		
	}

	/**
	 * Intentionally does nothing.
	 */
	public void generateRow()
	{
		
			
	}
	
	/**
	 * Retrieves the Address detail value from the address node
	 * @param jsonAddobj
	 * @param attrib_name
	 * @return The value associated with the attribute name.
	 * @throws JSONException
	 */
	public String get_element_value(JSONObject jsonAddobj, String attrib_name) throws JSONException
	{
		try
		{
			String attrib_value = "";
			String value = "";
			if (jsonAddobj.has(attrib_name)) 
			{
				JSONArray AddDetail = jsonAddobj.getJSONArray(attrib_name);  
				for (int j = 0; j < AddDetail.length(); j++) 
				{
					if (AddDetail.getJSONObject(j).has("lookupCode"))
					{
						attrib_value = AddDetail.getJSONObject(j).getString("lookupCode");
						// lookupCode is preferred, and value is used when the lookup is empty or
						// reports "mapping not found". Several entries are joined with "++", so
						// codes "A" then value "B" give "A++B".
						if (attrib_value.contains("mapping not found")||attrib_value.isEmpty())
						{
							attrib_value = AddDetail.getJSONObject(j).getString("value");
						}
						if (!value.isEmpty() && value != "")
						{
						   value = value + "++" + attrib_value;
						}
						else
						{
							value = attrib_value;
						}
					}
					else
					{
						if (!value.isEmpty() && value != "")
						{
							value = value + "++" + AddDetail.getJSONObject(j).getString("value");
						}
						else
						{
							value = AddDetail.getJSONObject(j).getString("value");
						}
					}
				}
			}
			return value.trim();			
		}
		catch (Exception e)
		{
			// Any exception, such as an entry without "value", is printed, and "" is returned even
			// if some values were already collected.
			System.out.print(e.getMessage() + " for attrib_name" + attrib_name);
		}
		
		return "";
	}
/**Get the validation change reason code from the source Reltio entity
 * 
 * @param jsonobject
 * @param crosswalkid
 * @return
 * @throws Exception
 */
	public String get_source_element_value(JSONObject jsonobject, String crosswalkid) throws Exception
	{
		try
		{
			String value = "";
			String strAbsoluteUri = "";
			JSONArray jsonarray = null;
			jsonarray = (JSONArray) jsonobject.get("crosswalks");
			String out = "";
			for (int j = 0; j < jsonarray.length(); j++) {
				// Only crosswalks that list attribute URIs are checked. The first URI containing
				// ValidationChangeReason is matched against the uri of the entity's
				// ValidationChangeReason values, and that entry's lookupCode is returned. A later
				// matching crosswalk overwrites an earlier result.
				if(jsonarray.getJSONObject(j).has("attributes")) {
				value = jsonarray.getJSONObject(j).getString("value");
				if (value.equals(crosswalkid)) 
				{
					JSONArray arr_cws = jsonarray.getJSONObject(j).getJSONArray("attributes");
					
					for (int i = 0; i < arr_cws.length(); i++)
					{
						if(arr_cws.getString(i).contains("ValidationChangeReason"))
						{
							strAbsoluteUri = arr_cws.getString(i);
							break;
						}
					}
					JSONObject jsonattr = (JSONObject) jsonobject.get("attributes");
					if(jsonattr.has("ValidationChangeReason") && !strAbsoluteUri.isEmpty())
					{
						JSONArray AddDetail = jsonattr.getJSONArray("ValidationChangeReason");
						for (int k = 0; k < AddDetail.length(); k++) 
						{	
							if(strAbsoluteUri.equals(AddDetail.getJSONObject(k).getString("uri")))
							{
								out = AddDetail.getJSONObject(k).getString("lookupCode");
								break;
							}
						}
					}
				}
			}
			}	
			return out;
		}
		catch (Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Retrieves the attribute value for the input nested attribute
	 * @param jsonTmpobj The nested attribute
	 * @param attrib_name The sub attribute under which the name value needs to be extracted
	 * @return The pipe delimited value for the requested attribute
	 * @throws JSONException
	 */
	public String get_nested_element_value(JSONObject jsonTmpobj, String attrib_name) throws JSONException
	{
		String attrib_value = "";
		JSONArray ziparr = jsonTmpobj.getJSONArray("NestedData");
		// Each iteration overwrites attrib_value, so only the last NestedData element's value is
		// returned.
		for (int k = 0; k < ziparr.length(); k++)
		{
			JSONObject jsonTmpzipobj = new JSONObject(ziparr.getJSONObject(k).get("value").toString());	
			attrib_value = get_element_value(jsonTmpzipobj, attrib_name);
			
		}
		return attrib_value;
	}
	
	/**
	 * Convert the input number to date in yyyy-MM-dd format
	 * @param DateTimeSecs
	 * @return Date in string format
	 */	
	public String Get_Date(String DateTimeSecs)
	{
	// DateTimeSecs is read as epoch milliseconds and formatted in the JVM default time zone, so
	// "0" gives "1970-01-01" under UTC. A non-numeric input throws NumberFormatException.
	long currentMillis = Long.parseLong(DateTimeSecs);
	Calendar calendar = Calendar.getInstance();
	calendar.getTimeInMillis();	
	Date date = new Date(currentMillis);
	calendar.setTime(date);
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	return sdf.format(date);
	}
	
	/**
	 * External method to read input configuration file and retain configuration information
	 * for reference when parsing input and generating output.
	 */
	static void setConfig()
	{
		try
		{
			List<String> list = null;
			String entityType = "";
			try (FileReader fr = new FileReader(m_strConfigFile);
					BufferedReader br = new BufferedReader(fr))
			{
			String line;
			while ((line = br.readLine()) != null)
			{
				if (line.isEmpty())
				{
					continue;
				}

				// A line starting "Entity:" or "SubEntity:" opens a section keyed by the untrimmed
				// text after the first ':', for example "Entity:HCP" gives "HCP". A repeated name
				// replaces the earlier list.
				if (line.startsWith("Entity:") || line.startsWith("SubEntity:"))
				{
					list = new ArrayList<>();
					entityType = line.substring(line.indexOf(':') + 1, line.length());
					m_configMap.put(entityType, list);

				}
				else
				{
					// Every other non-empty line is a trimmed column spec, appended in order.
					// Column order in the output follows this order. A spec line before any
					// section header hits a null list, and the catch then stops reading the rest
					// of the file.
					list.add(line.trim());
				}
			}
			}
				
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Retrieve the associated configuration list of attributes for the input key 
	 * @param key Entity or relation configuration section
	 * @return The list of attributes configured to be used in the pipe delimited output
	 */
	public static List<String> getConfigByKey(String key)
	{
		List<String> list = null;
		try
		{
			if (m_configMap == null)
			{
				setConfig();
			}
			list = m_configMap.get(key);
		}
		catch (Exception e)
		{
			System.out.print(e.getMessage());
		}
		return list;
	}

	/**
	 * Retrieve the complete configuration information
	 * @return The complete configuration map
	 */
	public static Map<String, List<String>> getConfig()
	{
		if (m_configMap == null)
		{
			setConfig();
		}
		return m_configMap;
	}
	
	/**
	 * Generic method to log errors to the console
	 * @param strError The error that needs to be logged
	 */
	public static void logError(String strError)
	{
		System.out.println(strError);
	}

	/**
	 * Performs crosswalk lookup and returns the equivalent code
	 * @param value Attribute
	 * @param lkpCode LookupCode 
	 * @param jsonobj JSON address object
	 * @param source source cross reference
	 * @param country Country cross reference
	 * @return Lookupcode
	 */
	public String getLookupCode(String value, String lkpCode, JSONObject jsonobj, String source, String country)
	{
		String lkp = "";
		try
		{
			// An absent attribute gives "". The lookup runs only when source is
			// non-empty, otherwise the raw "++"-joined value is returned. A failing lookup is
			// logged and returns "".
			if (jsonobj.has(value))
			{
				if (source != null && !source.isEmpty())
				{
					lkp = m_connRel.getExternalCodeFromReltioCode(lkpCode, get_element_value(jsonobj, value), source, country, true);
				}
				else
				{
					lkp = get_element_value(jsonobj, value);
				}
			}

		}
		catch (Exception e)
		{
			try
			{
				generateErrorRecord(value, lkpCode, jsonobj);
			}
			catch (Exception e1)
			{
			}
		}
		return lkp;
	}

	/**
	 * Generates error log for lookup table mapping error
	 * @param codeHeader
	 * @param attributeName
	 * @param jsonobj
	 */
	public void generateErrorRecord(String codeHeader, String attributeName, JSONObject jsonobj ) 
	{
		try
		{
			logError("Code Not Found: " + get_element_value(jsonobj, attributeName));
		}
		catch (Exception e)
		{
			logError("Error Occured: " + codeHeader + ":" + attributeName);
		} 
	}
	
	/**
	 * Generates column header row for each entity or relation type based on the configuration.
	 * Header row contains the name for each of the configured attributes by position.
	 * @param type The configured entity or relation type
	 * @return Pipe delimited row with header names
	 */
	public String generateHeader(String type)
	{

		// The columns are joined with "|" in config order so the header lines up with the rows
		// from extractSimple and extractNestedSimple. A missing section throws inside the try and
		// returns "".
		StringBuffer sb = new StringBuffer();

		try
		{
			List<String> attrList = m_configMap.get(type);
			int size = attrList.size();
			for (int i = 0; i < size; i++)
			{
				if (i == size - 1)
				{
					sb.append(getAttrHeader(attrList.get(i)));
				}
				else
				{
					sb.append(getAttrHeader(attrList.get(i)) + "|");
				}
			}
		}
		catch (Exception e)
		{
		}

		return sb.toString();
	}

	/**
	 * Retrieves the block header name configured for the input attribute 
	 * @param attr The configured entity or relation attribute
	 * @return Column header value
	 */
	public String getAttrHeader(String attr)
	{
		String[] attibute;
		String header = "";
		try
		{
			// Header name rules. "Name#" gives "Name", "Gender:LKP" gives "Gender", and
			// "nested.Phone.Number^Type:LKP" gives "Phone.Number^Type".
			if (attr.endsWith("#"))
			{
				header = attr.substring(0, attr.length() - 1);
			}
			else
			{
				if(attr.startsWith("nested.")) {
					String [] keys = attr.split("\\.",-1);
					String[] nattr = keys[2].split("\\^");
					
					for(String str:nattr) {
						if(str.contains(":")) {
							String[] attibute1 = str.split(":");
							if (!header.isEmpty() && header != "")
							{
								header = header+"^" + attibute1[0];
							}
							else
							{
								header = attibute1[0];
							}
						}
						else
						{
							if (!header.isEmpty() && header != "")
							{
								header = header +"^" +   str ;
							}
							else
							{
								header = str;
							}
					
						}
					
					}
					header =keys[1]+"."+ header;
					return header;
				}
					
				attibute = attr.split(":");				
				header = attibute[0];
				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return header;
	}

	
	/**Extract and generate the pipe delimited string for relations
	 * 
	 * @param jsonRel
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public String extract_Affilation_Simple(JSONObject jsonRel, String type) throws Exception
	{
		// Builds one relation row from the "Affiliation" config. Unlike extractSimple, a failing
		// column does not abort the row.
		StringBuffer aoutput = new StringBuffer();
		String relationType = "";

		try
		{
			JSONObject jsonobj;
			if (jsonRel.has("attributes"))
			{
				jsonobj = new JSONObject(jsonRel.get("attributes").toString());
			}
			else
			{
				jsonobj = new JSONObject("{}");
			}
			List<String> attrList = m_configMap.get(type);
			int COL = 0;
			String value = "";
			for (String attr : attrList)
			{
				try
				{

					value = "";

					if (attr.equalsIgnoreCase("OPERATION"))
					{
						value = m_strOperationType;
					}
					else if (attr.equalsIgnoreCase("Affiliation_ID"))
					{
						value = m_strRelationUri;
					}
					else if (attr.equalsIgnoreCase("Relation_Type"))
					{
						value = m_strEntityType;
						relationType = value;
					}
					else if (attr.equalsIgnoreCase("Source_Customer_ID"))
					{
						if (jsonRel.has("startObject"))
						{
							String SrcCustID = "";
							SrcCustID = getEntityUri((JSONObject) jsonRel.get("startObject"));
							value = SrcCustID.substring(SrcCustID.lastIndexOf('/') + 1);
							// Recording the start object's id as m_strEntityUri makes it the
							// Customer_ID used by nested rows extracted after this relation.
							m_strEntityUri = value;
						}
					}
					else if (attr.equalsIgnoreCase("Start_Object_Type"))
					{
					
						if (jsonRel.has("startObject"))
						{
							//Prefer the crosswalk source table (HCP/HCO) over the lookup value
							JSONObject jsonRelations = new JSONObject(jsonRel.get("startObject").toString());
				            // The first crosswalk carrying a sourceTable gives the type. The
				            // affiliation lookup in getEntityType is used only when none has one.
				            JSONArray arr = jsonRelations.getJSONArray("crosswalks");                     
				            for (int i = 0; i < arr.length(); i++){
				                if(arr.getJSONObject(i).has("sourceTable")){
				                	value = arr.getJSONObject(i).get("sourceTable").toString();
				    			    break;
				                }
				            }
				            if(value.isEmpty() || value == null)
							{
				            	value = getEntityType((JSONObject) jsonRel.get("startObject"), "START_OBJECT_TYPE", m_strEntityType);
							}
						}
					}
					else if (attr.equalsIgnoreCase("Target_Customer_ID"))
					{
						if (jsonRel.has("endObject"))
						{
							String TgtCustID = "";
							TgtCustID = getEntityUri((JSONObject) jsonRel.get("endObject"));
							value = TgtCustID.substring(TgtCustID.lastIndexOf('/') + 1);
						}
					}
					else if (attr.equalsIgnoreCase("End_Object_Type"))
					{
						if (jsonRel.has("endObject"))
						{
							//Prefer the crosswalk source table (HCP/HCO) over the lookup value
							JSONObject jsonRelations = new JSONObject(jsonRel.get("endObject").toString());
				            JSONArray arr = jsonRelations.getJSONArray("crosswalks");                     
				            for (int i = 0; i < arr.length(); i++){
				                if(arr.getJSONObject(i).has("sourceTable")){
				                	value = arr.getJSONObject(i).get("sourceTable").toString();
				    			    break;
				                }
				            }
				            if(value.isEmpty() || value == null)
							{
				            	value = getEntityType((JSONObject) jsonRel.get("endObject"), "END_OBJECT_TYPE", m_strEntityType);
							}
						}
					}
					
					else if (attr.startsWith("nested."))
					{
						value = getNestedAttribute(attr, jsonobj);
					}
					else
					{
						
						if (attr.contains(":"))
						{
							String[] attibute = attr.split(":");
							if(attr.toUpperCase().startsWith("COUNTRY")) {
								value = get_element_value(jsonobj,attibute[0]);
								if(value.isEmpty())
								{
									value = "<EMPTY>";
								}
							}
							// For a "Country..." spec with a lookup, the raw read above is
							// overwritten by the lookup result. The check below still turns an
							// empty result into "<EMPTY>".
							value = getLookupCode(attibute[0], attibute[1], jsonobj, m_strReltioSource, CountryCode);
			
						}
						else
						{
							
							value = get_element_value(jsonobj, attr.trim());
						}
						if(attr.toUpperCase().startsWith("COUNTRY") && value.isEmpty())
						{
							value = "<EMPTY>";
						}
					}

					if (COL == 0)
					{
						aoutput.append(value);
					}
					else if (COL != 0 && COL != attrList.size())
					{
						aoutput.append("|" + value);
					}
					COL = COL + 1;

				}
				catch (Exception e)
				{
					// A failing column appends an empty field and advances COL, so later fields
					// stay aligned with the header. Entity_Sub_Type is set to "Exception".
					Entity_Sub_Type = "Exception";
					if (COL != 0)
					{
						aoutput.append("|");
					}
					COL = COL + 1;
					
					System.out.println(attr + " value not found ");
				}
			}
		}
		catch (Exception e)
		{
			Entity_Sub_Type = "Exception";
			throw new Exception(e.getMessage());
		}
		
		return aoutput.toString();
	}
	
	/* *
	 * Extract and populate simple configured attributes
	 * @param jsonobj Entity input attributes
	 * @return The pipe delimited string of HCP,HCO,Account attributes alone
	 */
	public String extractSimple(JSONObject jsonobj, String type) throws Exception
	{
		StringBuffer output = new StringBuffer();
		// An unknown type gives a null list, so the loop throws NullPointerException. A failing
		// column rethrows and aborts the whole entity row.
		List<String> attrList = m_configMap.get(type);
		String Output = "";

		int COL = 0;
		String value = "";

				for (String attr : attrList)
				{
					try
					{
						value = "";
						if (attr.equalsIgnoreCase("OPERATION"))
						{
							value = m_strOperationType;
						}
						else if (attr.equalsIgnoreCase("Customer_ID"))
						{
							value = m_strEntityUri;
						}
						else if (attr.equalsIgnoreCase("CUSTOMER_TYPE"))
						{
							value = m_strEntityType;
						}
						else if (attr.startsWith("nested."))
						{
							value = getNestedAttribute(attr, jsonobj);
						}
						else
						{
							if (attr.contains(":"))
							{
								String[] attibute = attr.split(":");
								value = getLookupCode(attibute[0], attibute[1], jsonobj, m_strReltioSource, CountryCode);
							}
							else
							{
								value = get_element_value(jsonobj, attr.trim());
							}
						}
						
						// "Country:" columns keep only the first of several "++"-joined values.
						if(attr.startsWith("Country:") && value.contains("++"))
						{
							value=value.split("\\++")[0];
						}

						if (COL == 0)
						{
							output.append(value);
						}
						else if (COL != 0 && COL != attrList.size())
						{
							output.append("|" + value);
						}
						COL = COL + 1;
						
					}
					catch (Exception e)
					{
						throw new Exception(e.getMessage());
					}
				}
		return output.toString();
	}
	
	/**
	 * Retrieve the required attribute value from the nested attribute based on the configuration
	 * @param key Nested attribute configuration
	 * @param jsonobj JSON input attribute information
	 * @return Pipe separated nested attributes that is found for each instance of the nested attribute
	 */
	public String getNestedAttribute(String key, JSONObject jsonobj)
	{
		// Builds one column from a spec "nested.Parent.f1^f2:LKP". Each element of jsonobj[Parent]
		// becomes one group, groups are joined by "++", and fields within a group by "^". For
		// example, elements (Number "1", Type "M") and (Number "2", Type "") give "1^M++2^". A
		// missing Parent, or any exception, returns what was built so far.
		String value = "";
		try
		{

			String[] nestedconfig = key.trim().split("\\.", -1);
			String nestedAttr = nestedconfig[1];
			String[] attributes = nestedconfig[2].split("\\^");
			if (jsonobj.has(nestedAttr))
			{
				JSONArray nestedArr = jsonobj.getJSONArray(nestedAttr);
				for (int j = 0; j < nestedArr.length(); j++)
				{
					if (!value.isEmpty() || value != "")
					{
						value = value + "++";
					}
					JSONObject jsonTmpobj = new JSONObject(nestedArr.getJSONObject(j).get("value").toString());
					for (String str : attributes)
					{
						if (str.contains(":"))
						{
							String[] attr = str.split("\\:", -1);
							
							if (!value.isEmpty() && value != "")
							{
								if (value.endsWith("++"))
								{
									String strTmp = getLookupCode(attr[0], attr[1], jsonTmpobj, m_strReltioSource, CountryCode);
									if(strTmp.isEmpty() || strTmp=="")
									{
										// An empty first field of a group is held as " " so the
										// value is no longer empty and the next field still gets
										// its "^". The trim at the next field removes the space,
										// so a group with an empty Number and Type "X" ends up as
										// "++^X".
										strTmp = " ";
									}
									value = value + strTmp;
								}
								else
								{
									value = value.trim() + "^" + getLookupCode(attr[0], attr[1], jsonTmpobj, m_strReltioSource, CountryCode);
								}	
							}
							else
							{
								value = getLookupCode(attr[0], attr[1], jsonTmpobj, m_strReltioSource, CountryCode);
								if(value.isEmpty() || value=="")
								{
									// The same placeholder applies to the first group. With an
									// empty first field and a second field of "M", the group
									// becomes "^M", so field positions stay aligned.
									value=" ";
								}
							}
							
						}
						else
						{
							if (!value.isEmpty() && value != "")
							{
								if (value.endsWith("++"))
								{
									String strTmp = get_element_value(jsonTmpobj, str);
									if(strTmp.isEmpty() || strTmp=="")
									{
										strTmp = " ";
									}
									value = value + strTmp;
								}
								else
								{
									value = value.trim() + "^" + get_element_value(jsonTmpobj, str);
								}
								
							}
							else
							{
								value = get_element_value(jsonTmpobj, str);
								if(value.isEmpty() || value=="")
								{
									value=" ";
								}
							}
							
						}
						

					}
				}
				return value;
			}
		}
		catch (Exception e)
		{

		}
		return value;
	}
	
	/**
	 * Extract and populate nested attribute configuration
	 * @param jsonobjArray The nested attributes array JSON
	 * @param type The entity or relation configuration
	 * @return The extracted pipe delimited string values for all the nested attributes
	 * @throws Exception
	 */
	public ArrayList<String> extractNestedAttr(JSONArray jsonobjArray, String type) throws Exception
	{
		try
		{
			ArrayList<String> arrOutput = new ArrayList<String>(); //included to collect all the records
			if(jsonobjArray!=null)
			{
				for (int i = 0; i < jsonobjArray.length(); i++)
				{	
					// An element without OperationType keeps whatever m_strOperationType holds,
					// which is often the previous element's operation after rewriting.
					if (jsonobjArray.getJSONObject(i).has("OperationType")) 
					{			
						m_strOperationType = jsonobjArray.getJSONObject(i).getString("OperationType");
					}
					
					
					// Address ids are taken only for Location and HasAddress types. For other
					// types the Address_ID and Relation_ID columns keep the URIs set by an earlier
					// row.
					if (type.equalsIgnoreCase("Location") || type.equalsIgnoreCase("HasAddress"))
					{
						m_strLocationUri = "";
						if (jsonobjArray.getJSONObject(i).has("refEntity")) 
						{
							String AddrID = getEntityUri(jsonobjArray.getJSONObject(i).getJSONObject("refEntity"));
							m_strLocationUri = AddrID.substring(AddrID.lastIndexOf('/')+1);
						}
						
						m_strHasAddressUri = "";
						if (jsonobjArray.getJSONObject(i).has("refRelation")) 
						{
							String RelID = getEntityUri(jsonobjArray.getJSONObject(i).getJSONObject("refRelation"));
							m_strHasAddressUri = RelID.substring(RelID.lastIndexOf('/')+1);
						}
					}
					
					String strOutput =   extractNestedSimple(jsonobjArray.getJSONObject(i).getJSONObject("value"), type);
					
					// "Skip" rows are dropped. An empty string from a failed extractNestedSimple
					// is still added.
					if (strOutput.equals("Skip"))
					{
						System.out.println("Record that skipped" + m_strEntityUri);
					}
					else
					{
						arrOutput.add(strOutput);
					}						
			    }
		
				
			return arrOutput;
			}
			return arrOutput;
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Extract simple nested records
	 * @param jsonobj The nested array object
	 * @param type The entity or relation configuration type to identify nested records config
	 * @return The pipe delimited string for each of the nested configured attributes
	 */
	public String extractNestedSimple(JSONObject jsonobj, String type)
	{
		StringBuffer output = new StringBuffer();
		try
		{
			List<String> attrList = m_configMap.get(type);
			int COL = 0;
			String value = "";
			String operationValue = m_strOperationType;
			// Operation rules for every nested row. Empty becomes "I". With RefreshMode "1", "D"
			// is skipped and anything else becomes "R". With RefreshMode "0", "N" is skipped and
			// anything else passes unchanged. A null operation or RefreshMode throws, which the
			// outer catch turns into an empty row rather than "Skip".
			if (operationValue.isEmpty())
			{
				operationValue = "I";
				io_sub_operationType = operationValue;
			}
			else
			{
				io_sub_operationType = operationValue;
				if ((RefreshMode.equalsIgnoreCase("1") && (operationValue).equalsIgnoreCase("D")) || (RefreshMode.equalsIgnoreCase("0") && (operationValue).equalsIgnoreCase("N")))
				{
					return "Skip";
				}
			}

			if (RefreshMode.equalsIgnoreCase("1") && !(operationValue).equalsIgnoreCase("D"))
			{
				// Writing "R" back to m_strOperationType means a later element without its own
				// OperationType inherits "R", not its original operation.
				m_strOperationType = "R";
				io_sub_operationType = "R";
				operationValue = "R";
			}

			for (String attr : attrList)
			{
				try
				{

					value = "";
					if (attr.equalsIgnoreCase("OPERATION"))
					{
						value = operationValue;
					}
					else if (attr.equalsIgnoreCase("Customer_ID"))
					{
						value = m_strEntityUri;
					}
					else if (attr.equalsIgnoreCase("Address_ID"))
					{
						value = m_strLocationUri;
					}
					else if (attr.equalsIgnoreCase("Relation_ID"))
					{
						value = m_strHasAddressUri;
					}
					else if (attr.equalsIgnoreCase("Affiliation_ID"))
					{
						value = m_strRelationUri;
					}
					else if (attr.equalsIgnoreCase("Country") || attr.equalsIgnoreCase("CountryCode"))
					{
						value = CountryCode;
					}
					else if (attr.equalsIgnoreCase("ID_Type"))
					{
						if(type.equalsIgnoreCase("DEA")) {
							value = "DEA";
						}else if(type.equalsIgnoreCase("License")) {
							value = "LIC";
						}else {
							value = "ID";
						}
						
					}
					else if (attr.equalsIgnoreCase("CUSTOMER_TYPE") || attr.equalsIgnoreCase("Relation_Type"))
					{
						value = m_strEntityType;
					}
					else if (attr.startsWith("nested."))
					{
						value = getNestedAttribute(attr, jsonobj);
					}
					else if (attr.startsWith("OfficeInformation"))
					{
						if (jsonobj.has("OfficeInformation"))
						{
							
							// Drops the "OfficeInformation" prefix and the one separator character
							// after it, so "OfficeInformation.X" reads "X" from the office value.
							attr = attr.substring("OfficeInformation".length()+1, attr.length());
							value=getOfficeAttrValue(jsonobj, attr);
							
						}

					}
					else
					{
						if (attr.contains(":"))
						{
							String[] attibute = attr.split(":");
							value = getLookupCode(attibute[0], attibute[1], jsonobj, m_strReltioSource, CountryCode);
						}
						else
						{
							value = get_element_value(jsonobj, attr.trim());
							
						}
					}

					if (COL == 0)
					{
						output.append(value);
					}
					else if (COL != 0 && COL != attrList.size())
					{
						output.append("|" + value);
					}
					COL = COL + 1;

				}
				catch (Exception e)
				{
					// The failing column is printed and appends an empty field, so later fields
					// stay aligned with the header.
					if (COL != 0)
					{
						output.append("|");
					}
					COL = COL + 1;
					System.out.println(attr + " value not found ");
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
		return output.toString();

	}

	/**
	 * Retrieves the entity URI value from the JSON
	 * @param jsonObject The JSON node which contains the URI
	 * @return THe entity URI value from the JSON
	 */
	public String getEntityUri(JSONObject jsonObject)
	{
		String entityUri = "";
		try
		{
			if (jsonObject.has("objectURI"))
				entityUri = jsonObject.get("objectURI").toString();
		}
		catch (Exception e)
		{
			
		}	
		return entityUri;
	}
	
	
	public String getOfficeAttrValue(JSONObject jsonRel, String attr)
	{
		String value = "";
		try
		{
		JSONArray offArray = jsonRel.getJSONArray("OfficeInformation");
		// Only the first OfficeInformation element is read. An empty array throws, which is
		// caught, and "" is returned.
		JSONObject off1 =(JSONObject)  offArray.get(0);
		 JSONObject off =off1.getJSONObject("value");
		if (attr.contains(":"))
		{
			
			String[] attibute = attr.split(":");
			
			value = getLookupCode(attibute[0], attibute[1], off, "", CountryCode);
		}
		else
		{
			value = get_element_value(off, attr.trim());
		}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * Retrieves the entity type value from the JSON
	 * @param jsonObject The JSON node which contains the entity type information
	 * @param objectType Entity object type that needs to be requested for
	 * @param relationType The relation type for which entity type is being requested
	 * @return THe entity type value from the JSON
	 */
	public String getEntityType(JSONObject jsonObject, String objectType, String relationType)
	{
		String entityType = "";
		try
		{
			// The relation type is reduced to its last path segment before the lookup, so "a/b/X"
			// gives "X". Any failure returns "".
			entityType = m_connRel.getExternalCodeFromReltioCode("LKUP_IMS_AFFILIATION_TYPE_INFO", relationType.substring(relationType.lastIndexOf('/')+1), "CRMMI", "US", objectType, false);
		}
		catch (Exception e)
		{
		} 
		return entityType;

	}		

	
/**
 * Return the created crosswalk details
 * @return
 */	
	public ArrayList<String> getCrosswalks()
	{
		// Returns the live list, which holds all crosswalk rows added since the last
		// parseCurrentInputRecord.
		return m_arrCrosswalks;
	}
	
	
}
