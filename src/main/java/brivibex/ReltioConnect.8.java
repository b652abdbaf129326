package brivibex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the Reltio and RDM connection settings. Constructor arguments come first, and blank fields
 * are then filled from the common connection file.
 */
public class ReltioConnect extends MdmConnect
{
	//access token related fields

	static Boolean m_firstTimeConnection = true;
	static Boolean m_firstTimeConnectionRDM = true;

	//Reltio specific

	private String m_strReltioUser = null, m_strReltioPassword = null, m_strTenantUrl = null, m_strReltioBasicAuth = null, m_strReltioAuthUrl = null, m_strTenantID = null, m_strApplicationUrl = null,m_strCommonConnectionFilePath = null; 

	//RDM specific

	private String m_strRDMUser = null, m_strRDMPassword = null, m_strRDMTenantUrl = null, m_strRDMBasicAuth = null, m_strRDMAuthUrl = null, m_strRDMTenantID = null;
	private ArrayList<String> m_lstRDMHeaders = null, m_lstRDMSources = null;
	private String m_strDBScanLimit = "500";
	private String m_strSourceSystem = null;
	private boolean m_RemoveReltioCodeFromVal = false;
	private String m_excludeHeaders = null;
	public static ArrayList<String> m_arrayexcludeheaders = new ArrayList<String>();

	//country parent handling

	private boolean m_bOverrideExistingParents = false;
	private boolean m_bAddCountryAsParent = true;
	private String m_strCountryParentHeader = null;
	private String m_strDoNotAddCountryParentForHeaders = null;
	private boolean m_bDoNotMaintainSourceCodeToCountryMapping = false;
	public static ArrayList<String> m_arrayDoNotAddCountryParentForHeaders = new ArrayList<String>();
	private String m_strCanonicalSource = null;
	private boolean m_strCanonicalValueOverride = false;
	private boolean m_strAppendSourceCodeWithCountryForSourceMappings = false;
	private boolean m_strEnableInactiveReasonCodeInXref = false;
	private boolean m_strUseParentCountryAsCountry = false;
	public static ArrayList<String> m_arrayCountryParentHeadersList = new ArrayList<String>();

	//proxy

	private String m_strProxyHost = null;
	private int m_nProxyPort = 0;

	/**
	 * Reads only the Reltio and RDM credential and URL keys from the given file. If the file
	 * cannot be read, the fields keep whatever they already hold.
	 */
	public void initializeConnections(String connFile )
	{
		try 
		{
			@SuppressWarnings("resource")
			FileReader fr = new FileReader(connFile);
			BufferedReader br = new BufferedReader(fr);
			String strLine;
			while((strLine = br.readLine()) != null)
			{
				//entry line 
				if (strLine != null && !strLine.isEmpty() && !strLine.startsWith("#") && (strLine.contains("=")))
				{
					// The line is split at the first "=", so a value may contain "=". For example,
					// "$$ReltioBasicAuth = abc==" gives the key "$$ReltioBasicAuth" and the value
					// "abc==".
					String key= strLine.substring(0, strLine.indexOf("=")).trim() ;
					String val= strLine.substring(strLine.indexOf("=")+1).trim();

					//reltio
					if (key.equals("$$ReltioUser")) 
					{
						// A value from the file fills a field only when that field is null or
						// empty. Values set earlier, such as constructor arguments, take
						// precedence, and the first non-empty line wins.
						if(m_strReltioUser == null || m_strReltioUser.isEmpty())
							m_strReltioUser = val;
					}
					else if (key.equals("$$ReltioPassword")) 
					{
							if(m_strReltioPassword == null || m_strReltioPassword.isEmpty())
								m_strReltioPassword = val;
					}
					else if (key.equals("$$ReltioTenantUrl")) 
					{
						if(m_strTenantUrl == null || m_strTenantUrl.isEmpty())
							m_strTenantUrl = val;
					}
					else if (key.equals("$$ReltioBasicAuth")) 
					{
						if(m_strReltioBasicAuth == null || m_strReltioBasicAuth.isEmpty())
							m_strReltioBasicAuth = val;
					}
					else if (key.equals("$$ReltioAuthUrl")) 
					{
						if(m_strReltioAuthUrl == null || m_strReltioAuthUrl.isEmpty())
							m_strReltioAuthUrl = val;
					}
					
					//rdm
					
					if (key.equals("$$RDMUser")) 
					{
						if(m_strRDMUser == null || m_strRDMUser.isEmpty())
							m_strRDMUser = val;
					}
					else if (key.equals("$$RDMPassword")) 
					{
							if(m_strRDMPassword == null || m_strRDMPassword.isEmpty())
								m_strRDMPassword = val;
					}
					else if (key.equals("$$RDMTenantUrl")) 
					{
						if(m_strRDMTenantUrl == null || m_strRDMTenantUrl.isEmpty()) 
							m_strRDMTenantUrl = val;
					}
					else if (key.equals("$$RDMBasicAuth")) 
					{
						if(m_strRDMBasicAuth == null || m_strRDMBasicAuth.isEmpty())
							m_strRDMBasicAuth = val;
					}
					else if (key.equals("$$RDMAuthUrl")) 
					{
						if(m_strRDMAuthUrl == null || m_strRDMAuthUrl.isEmpty())
							m_strRDMAuthUrl  = val;
					}
				}
			}//end of reading file 
			fr.close();
		}  //end of try
		catch (IOException e) 
		{
			//no specific handling is required as exception means file was not found and we have default values
		}

	}//end of initializeConnections


	public void initializeConnections() 
	{
		
		try {
			// The path of the running jar is turned into the connection file path. For example,
			// ".../app/jar/BriviBex.jar" becomes
			// ".../app/parameter/common_connections.par". If the path does not contain
			// "jar/BriviBex.jar", nothing is replaced and the jar path itself is opened.
			String connFile = ReltioConnect.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			if (m_strCommonConnectionFilePath!= null && !m_strCommonConnectionFilePath.isEmpty())
			{
				connFile = connFile.replace("jar/BriviBex.jar",m_strCommonConnectionFilePath);
			}
			else
			{
			connFile = connFile.replace("jar/BriviBex.jar","parameter/common_connections.par");
			}
			FileReader fr = new FileReader(connFile);
			BufferedReader br = new BufferedReader(fr);
			String strLine;
			while((strLine = br.readLine()) != null)
			{
				//entry line 
				if (strLine != null && !strLine.isEmpty() && !strLine.startsWith("#") && (strLine.contains("=")))
				{
					String key= strLine.substring(0, strLine.indexOf("=")).trim() ;
					String val= strLine.substring(strLine.indexOf("=")+1).trim();

					//reltio
					if (key.equals("$$ReltioUser")) 
					{
						if(m_strReltioUser == null || m_strReltioUser.isEmpty())
							m_strReltioUser = val;
					}
					else if (key.equals("$$ReltioPassword")) 
					{
						if(m_strReltioPassword == null || m_strReltioPassword.isEmpty())
							m_strReltioPassword = val;
					}
					else if (key.equals("$$ReltioTenantUrl")) 
					{
						if(m_strTenantUrl == null || m_strTenantUrl.isEmpty())
							m_strTenantUrl = val;
					}
					else if (key.equals("$$ReltioBasicAuth")) 
					{
						if(m_strReltioBasicAuth == null || m_strReltioBasicAuth.isEmpty())
							m_strReltioBasicAuth = val;
					}
					else if (key.equals("$$ReltioAuthUrl")) 
					{
						if(m_strReltioAuthUrl == null || m_strReltioAuthUrl.isEmpty())
							m_strReltioAuthUrl = val;
					}
					
					//rdm
					
					if (key.equals("$$RDMUser")) 
					{
						if(m_strRDMUser == null || m_strRDMUser.isEmpty())
							m_strRDMUser = val;
					}
					else if (key.equals("$$RDMPassword")) 
					{
							if(m_strRDMPassword == null || m_strRDMPassword.isEmpty())
								m_strRDMPassword = val;
					}
					else if (key.equals("$$RDMTenantUrl")) 
					{
						if(m_strRDMTenantUrl == null || m_strRDMTenantUrl.isEmpty()) 
							m_strRDMTenantUrl = val;
					}
					else if (key.equals("$$RDMBasicAuth")) 
					{
						if(m_strRDMBasicAuth == null || m_strRDMBasicAuth.isEmpty())
							m_strRDMBasicAuth = val;
					}
					else if (key.equals("$$RDMAuthUrl")) 
					{
						if(m_strRDMAuthUrl == null || m_strRDMAuthUrl.isEmpty())
							m_strRDMAuthUrl  = val;
					}
					
					else if (key.equals("$$DisableRevokeToken")) 
					{
						// An empty value or "YES" clears the shared flag. Any other value leaves
						// it as it is, and nothing here sets it back to true.
						if(val == null || val.isEmpty())
							m_firstTimeConnection = false;
						else if(val.toUpperCase().equals("YES"))
							m_firstTimeConnection = false;								
					}
					
					else if (key.equals("$$DisableRDMRevokeToken")) 
					{
						if(val == null || val.isEmpty())
							m_firstTimeConnectionRDM = false;	
						else if(val.toUpperCase().equals("YES"))
							m_firstTimeConnectionRDM = false;								
					}
					
					else if (key.equals("$$RDMDBScanLimit")) 
					{
						// Unlike the credential keys, this value and the flag values below are
						// overwritten by every matching line, so the last line in the file wins.
						if(val == null || val.isEmpty())
							m_strDBScanLimit = "500";
						else
							m_strDBScanLimit = val;
					}
					
					else if (key.equals("$$SourceSystem")) 
					{
						if(m_strSourceSystem == null || m_strSourceSystem.isEmpty())
							m_strSourceSystem = val;
					}
					else if (key.equals("$$RemoveReltioCodeFromVal")) 
					{
						if(val == null || val.isEmpty())
							m_RemoveReltioCodeFromVal = false;	
						else if(val.toUpperCase().equals("TRUE"))
							m_RemoveReltioCodeFromVal = true;								
					}
					else if (key.equals("$$ExcludeHeaders")) 
					{
						
					  // An empty value clears only the string. The shared static list keeps
					  // whatever it held before.
					  if(val == null || val.isEmpty())
							m_excludeHeaders = null;
					
					else
						m_excludeHeaders = val;
						if (m_excludeHeaders != null && !m_excludeHeaders.isEmpty())
						{
							// Splits on commas with optional surrounding spaces and collapses
							// repeated commas. For example, "A , B,,C" gives [A, B, C].
							String[] arrHeaders = m_excludeHeaders.split("\\s*,+\\s*,*\\s*");
							m_arrayexcludeheaders =  new ArrayList<String>(Arrays.asList(arrHeaders)) ;
						}		
					}
					
					else if (key.equals("$$DoNotMaintainSourceCodeToCountryMapping")) 
					{
						if (val == null || val.trim().isEmpty())
							m_bDoNotMaintainSourceCodeToCountryMapping = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_bDoNotMaintainSourceCodeToCountryMapping = true;
					
						else
							m_bDoNotMaintainSourceCodeToCountryMapping = false;
					}
					
					else if(key.equals("$$AddCountryAsParent"))
					{
						// Only "FALSE", in any case, turns this off. Empty or any other value
						// keeps it on.
						if(val==null || val.trim().isEmpty())
							m_bAddCountryAsParent = true;
						else if (val.trim().toUpperCase().equals("FALSE"))
							m_bAddCountryAsParent = false;
						else 
							m_bAddCountryAsParent = true;
					}
					else if(key.equals("$$OverrideExistingParents"))
					{
						if(val==null || val.trim().isEmpty())
							m_bOverrideExistingParents = false;
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_bOverrideExistingParents = true;
						else 
							m_bOverrideExistingParents = false;
					}
					else if(key.equals("$$CountryParentHeader"))
					{
						// An empty value falls back to "LKUP_IMS_COUNTRY_CODE".
						if(val==null || val.trim().isEmpty())
							m_strCountryParentHeader = "LKUP_IMS_COUNTRY_CODE";
						else 
							m_strCountryParentHeader = val.trim();
						// If the skip-headers line came earlier in the file, the list is rebuilt
						// here from that stored value. The branch below builds it when that line
						// comes later, so the file order does not matter.
						if (m_strDoNotAddCountryParentForHeaders!= null && !m_strDoNotAddCountryParentForHeaders.isEmpty())
							{
						String[] arrSkipHeaders = m_strDoNotAddCountryParentForHeaders.split("\\s*,+\\s*,*\\s*"); 
						m_arrayDoNotAddCountryParentForHeaders = new ArrayList<String>(Arrays.asList(arrSkipHeaders));
							}
					}
					else if(key.equals("$$DoNotAddCountryParentForHeaders"))
					{
						if(val==null || val.trim().isEmpty())
							m_strDoNotAddCountryParentForHeaders = null;
						else 
							m_strDoNotAddCountryParentForHeaders = val;
						if (m_strDoNotAddCountryParentForHeaders != null && !m_strDoNotAddCountryParentForHeaders.isEmpty())
						{
							String[] arrSkipHeaders = m_strDoNotAddCountryParentForHeaders.split("\\s*,+\\s*,*\\s*");
							m_arrayDoNotAddCountryParentForHeaders =  new ArrayList<String>(Arrays.asList(arrSkipHeaders)) ;
						}		
					}
					else if (key.equals("$$CanonicalSource")) 
					{
					  // An empty value falls back to "Reltio".
					  if(val == null || val.trim().isEmpty())
							m_strCanonicalSource = "Reltio";
						else
							m_strCanonicalSource = val;
					}
					else if (key.equals("$$CanonicalValueOverride")) 
					{
						if (val == null || val.trim().isEmpty())
							m_strCanonicalValueOverride = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_strCanonicalValueOverride = true;
					
						else
							m_strCanonicalValueOverride = false;
					}
					else if (key.equals("$$AppendSourceCodeWithCountryForSourceMappings")) 
					{
						if (val == null || val.trim().isEmpty())
							m_strAppendSourceCodeWithCountryForSourceMappings = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_strAppendSourceCodeWithCountryForSourceMappings = true;
					
						else
							m_strAppendSourceCodeWithCountryForSourceMappings = false;
					}
					else if (key.equals("$$EnableInactiveReasonCodeInXref")) 
					{
						if (val == null || val.trim().isEmpty())
							m_strEnableInactiveReasonCodeInXref = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_strEnableInactiveReasonCodeInXref = true;
					
						else
							m_strEnableInactiveReasonCodeInXref = false;
					}
					
					else if (key.equals("$$UseParentCountryAsCountry")) 
					{
						if (val == null || val.trim().isEmpty())
							m_strUseParentCountryAsCountry = false;
						
						else if (val.trim().toUpperCase().equals("TRUE"))
							m_strUseParentCountryAsCountry = true;
					
						else
							m_strUseParentCountryAsCountry = false;
					}
					else if (key.equals("$$CountryParentHeadersList")) 
					{
					  // An empty value sets this shared static list to null rather than to an
					  // empty list, so readers must allow for null.
					  if(val == null || val.trim().isEmpty())
							m_arrayCountryParentHeadersList  = null;
						else
						{
							String[] arrCountryHeadersList = val.trim().split("\\s*,+\\s*,*\\s*");
							m_arrayCountryParentHeadersList =  new ArrayList<String>(Arrays.asList(arrCountryHeadersList));
						}
					}
				}
			}//end of reading file 
			fr.close();
		}   //end of try
		 catch (IOException e) 
		{
			//no specific handling is required as exception means file was not found and we have default values
		}
	}//end of initializeConnections


	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl,Boolean doNotRevokeToken)
	{
		this(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl, null, 0,doNotRevokeToken);
	}

	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl)
	{
		this(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl, null, 0,false);
	}
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strProxyHost, int nProxyPort)
	{
		this(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl, strProxyHost, nProxyPort,false);
	}

	/**
	 * doNotRevokeToken is unboxed, so passing null throws a NullPointerException. When it is true,
	 * the static flags are cleared for every instance, not just this one.
	 */
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strProxyHost, int nProxyPort,Boolean doNotRevokeToken) 
	{
		if (doNotRevokeToken)
		{
			m_firstTimeConnection = false;
			m_firstTimeConnectionRDM = false;
		}

		m_strReltioUser = strReltioUser;
		m_strReltioPassword = strReltioPassword;
		m_strReltioBasicAuth = strReltioBasicAuth;
		m_strReltioAuthUrl = strReltioAuthUrl;
		m_strProxyHost = strProxyHost;
		m_nProxyPort = nProxyPort;
		// The fields must be assigned before this call, because the file only fills fields that
		// are still null or empty.
		initializeConnections();

		if (m_strTenantUrl != null)
		{
			// The tenant ID is the text after the last "/". For example, ".../reltio/api/T1" gives
			// the ID "T1" and the application URL ".../jobs/T1".
			m_strTenantID = m_strTenantUrl.substring(m_strTenantUrl.lastIndexOf("/") +1);
			m_strApplicationUrl = m_strTenantUrl.replace("/reltio/api/","/jobs/");
		}

		if (m_strRDMTenantUrl != null)
		{
			// For example, ".../rdm/T1" gives the ID "T1". The replace below then strips every
			// occurrence of "/T1", leaving ".../rdm".
			m_strRDMTenantID = m_strRDMTenantUrl.substring(m_strRDMTenantUrl.lastIndexOf("/") +1);
		}
		if (m_strRDMTenantID != null)
			m_strRDMTenantUrl = m_strRDMTenantUrl.replace("/"+m_strRDMTenantID,"");
		// The lists are created before cacheRDMConfig runs, so they are empty rather than null
		// even if caching fails.
		m_lstRDMHeaders = new ArrayList<String>();
		m_lstRDMSources = new ArrayList<String>();
		// Any exception from caching is discarded, so the object is still built.
		try
		{
			cacheRDMConfig();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}



	/**
	 * The proxy is not set by this constructor, so it stays null with port 0.
	 */
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl) 
	{
		this(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl, strTenantUrl,false);
	}

	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl,Boolean doNotRevokeToken) 
	{
		if (doNotRevokeToken)
		{
			m_firstTimeConnection = false;
			m_firstTimeConnectionRDM = false;
		}

		m_strReltioUser = strReltioUser;
		m_strReltioPassword = strReltioPassword;
		m_strReltioBasicAuth = strReltioBasicAuth;
		m_strReltioAuthUrl = strReltioAuthUrl;
		m_strTenantUrl = strTenantUrl;
		initializeConnections();

		if (m_strTenantUrl != null)
		{
			m_strTenantID = m_strTenantUrl.substring(m_strTenantUrl.lastIndexOf("/") +1);
			m_strApplicationUrl = m_strTenantUrl.replace("/reltio/api/","/jobs/");
		}

		if (m_strRDMTenantUrl != null)
		{
			m_strRDMTenantID = m_strRDMTenantUrl.substring(m_strRDMTenantUrl.lastIndexOf("/") +1);
		}

		if (m_strRDMTenantUrl != null)
			m_strRDMTenantUrl = m_strRDMTenantUrl.replace("/"+m_strRDMTenantID,"");
		
		m_lstRDMHeaders = new ArrayList<String>();
		m_lstRDMSources = new ArrayList<String>();
		
		try
		{
			cacheRDMConfig();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}

	
	
	/**
	 * This constructor never changes the static revoke-token flags, so they keep their current
	 * values across instances.
	 */
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl, String strProxyHost, int nProxyPort) 
	{ 
		m_strReltioUser = strReltioUser;
		m_strReltioPassword = strReltioPassword;
		m_strReltioBasicAuth = strReltioBasicAuth;
		m_strReltioAuthUrl = strReltioAuthUrl;
		m_strProxyHost = strProxyHost;
		m_nProxyPort = nProxyPort;
		m_strTenantUrl = strTenantUrl;
		initializeConnections();

		if (m_strTenantUrl != null)
		{
			m_strTenantID = m_strTenantUrl.substring(m_strTenantUrl.lastIndexOf("/") +1);
			m_strApplicationUrl = m_strTenantUrl.replace("/reltio/api/","/jobs/");
		}

		if (m_strRDMTenantUrl != null)
		{
			m_strRDMTenantID = m_strRDMTenantUrl.substring(m_strRDMTenantUrl.lastIndexOf("/") +1);
		}

		if (m_strRDMTenantUrl != null)
			m_strRDMTenantUrl = m_strRDMTenantUrl.replace("/"+m_strRDMTenantID,"");

		m_lstRDMHeaders = new ArrayList<String>();
		m_lstRDMSources = new ArrayList<String>();
		try
		{
			cacheRDMConfig();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}



	
	//Constructor when reltio and rdm as on separate tenants
	public ReltioConnect(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl, String strTenantUrl,Boolean doNotRevokeToken,String strRDMUser, String strRDMPassword, String strRDMTenantURL, String strRDMAuthURL ,  String strRDMBasicAuth) 
	{
		if (doNotRevokeToken)
		{
			m_firstTimeConnection = false;
			m_firstTimeConnectionRDM = false;
		}
		
		m_strReltioUser = strReltioUser;
		m_strReltioPassword = strReltioPassword;
		m_strReltioBasicAuth = strReltioBasicAuth;
		m_strReltioAuthUrl = strReltioAuthUrl;
		m_strTenantUrl = strTenantUrl;
		m_strRDMTenantUrl = strRDMTenantURL;
		m_strRDMUser = strRDMUser;
		m_strRDMPassword = strRDMPassword;
		m_strRDMBasicAuth = strRDMBasicAuth;
		m_strRDMAuthUrl = strRDMAuthURL;
		
		initializeConnections();

		if (m_strTenantUrl != null)
		{
			m_strTenantID = m_strTenantUrl.substring(m_strTenantUrl.lastIndexOf("/") +1);
			m_strApplicationUrl = m_strTenantUrl.replace("/reltio/api/","/jobs/");
		}

		if (m_strRDMTenantUrl != null)
		{
			m_strRDMTenantID = m_strRDMTenantUrl.substring(m_strRDMTenantUrl.lastIndexOf("/") +1);
		}
		
		if (m_strRDMTenantUrl != null)
			m_strRDMTenantUrl = m_strRDMTenantUrl.replace("/"+m_strRDMTenantID,"");
		System.out.println("m_strRDMTenantID----"+m_strRDMTenantID);
		m_lstRDMHeaders = new ArrayList<String>();
		m_lstRDMSources = new ArrayList<String>();
		
		try
		{
			cacheRDMConfig();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}

	

}
