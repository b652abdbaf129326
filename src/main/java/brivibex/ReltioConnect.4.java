package brivibex;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReltioConnect extends MdmConnect {

		private String m_strRDMTenantUrl = null;
		private String m_strRDMTenantID = null;
		
		// This object will be used to log error.
		private RequestLog log = new RequestLog();;
		 
		// RDM code cache
		public static HashMap<String, CodeManagement> m_objRDMCode = new HashMap<String, CodeManagement>();
		// LookUps
		public static HashMap<String, HashMap<String, String>> m_objLookups = null;
		/**
		 * Keyed header:code like m_objRDMCode. Every value is the same fixed specialty type URI.
		 */
		private static HashMap<String, String> m_RegularSpecialty = new HashMap<String, String>();
		
		public String applySourceCodeBulk(String InCodeJSON, boolean bCreateReltioCode, boolean bReturnJSON) throws Exception {
			/**
			 * Function to apply Reltio Source Code
			 */
			try {
				JSONArray arrIN = new JSONArray(InCodeJSON);
				String strHeader = "";
				String strReltioCode = "";
				ArrayList<String> arrObjCode = new ArrayList<String>();
		        String sRetVal = "";

				// Iterate the Input
				for (int i=0; i<arrIN.length(); i++)
				{
					JSONObject objCode = arrIN.getJSONObject(i);
					// Only the first value of LookupHeader and of ReltioCode is used. A missing
					// attribute throws, and the catch block rethrows it with the whole input
					// appended.
					strHeader = ((JSONObject)(objCode.getJSONObject("attributes").getJSONArray("LookupHeader").getJSONObject(0))).getString("value");
					strReltioCode = ((JSONObject)(objCode.getJSONObject("attributes").getJSONArray("ReltioCode").getJSONObject(0))).getString("value");

					if(m_objRDMCode == null)
			            CacheCodes();
					
					// Cache keys have the form header:code. The cleanup methods split them on ":"
					// to recover the two parts.
					String sKey = strHeader + ":" + strReltioCode;

					if(strHeader.equals("LKUP_IMS_SPECIALTY")) {
						m_RegularSpecialty.put(sKey, "rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/SPEC");
					}
					
					if (!m_objRDMCode.containsKey(sKey)) {
						if(bCreateReltioCode) {
							parseRDMResponse("[" + objCode.toString() + "]");
							HashMap<String,CodeManagement> objRDM = new HashMap<String,CodeManagement>();
							objRDM.put(sKey, m_objRDMCode.get(sKey));
							String strJSON = strHeader + "|" + getCodesInJsonFormatRDM(objRDM).get(strHeader).toString();
							arrObjCode.add(strJSON);
							if(bReturnJSON) {
								sRetVal = sRetVal + "|Success-Create|" + strJSON;							
							}
							else
							{
								sRetVal = sRetVal + "|Success-Create|";
							}
						}
					}
					else if (m_objRDMCode.containsKey(sKey)) {
						parseRDMResponse("[" + objCode.toString() + "]");
						HashMap<String,CodeManagement> objRDM = new HashMap<String,CodeManagement>();
						objRDM.put(sKey, m_objRDMCode.get(sKey));
						String strJSON = strHeader + "|" + getCodesInJsonFormatRDM(objRDM).get(strHeader).toString();
						arrObjCode.add(strJSON);												
						if(bReturnJSON) {
							sRetVal = sRetVal + "|Success-Update|" + strJSON;							
						}
						else
						{
							sRetVal = sRetVal + "|Success-Update|";
						}

					}
				}
				
				// Whenever any entry was collected, the returned text becomes applyCacheBulk's
				// output, and the per-entry status text built above is dropped.
				if(arrObjCode.size() > 0) {
					sRetVal = applyCacheBulk(arrObjCode);
				}
				
				// Without bReturnJSON the caller always receives an empty string, even after
				// changes were applied.
				if(bReturnJSON) {
					return sRetVal;
				}
				else
				{
					return "";
				}
				
			}
			catch (Exception e) {
				log.logError("Error in convert code to json: " + e.toString());
				// The full input JSON is appended to the rethrown message.
				throw new Exception("Error creating source code: " + e.toString() + InCodeJSON);
			}
		}
		
		public String applySourceCode(String InCodeJSON, String strHeader, String strReltioCode, boolean bCreateReltioCode, boolean bReturnJSON) throws Exception {
			/**
			 * Function to apply Reltio Source Code
			 */
			try {
				// When the code is not cached and bCreateReltioCode is false, only "header:code"
				// is returned and nothing is sent.
				String sRetVal = strHeader + ":" + strReltioCode;
				
				if(m_objRDMCode == null)
		            CacheCodes();

				ArrayList<String> arrObjCode = new ArrayList<String>();
				
				// Validate the input JSON
				new JSONObject(InCodeJSON);

				String sKey = strHeader + ":" + strReltioCode;

				if (!m_objRDMCode.containsKey(sKey)) {
					if(bCreateReltioCode) {
						
						parseRDMResponse("[" + InCodeJSON + "]");
						HashMap<String,CodeManagement> objRDM = new HashMap<String,CodeManagement>();
						objRDM.putIfAbsent(sKey, m_objRDMCode.get(sKey));
						
						String strJSON = strHeader + "|" + getCodesInJsonFormatRDM(objRDM).get(strHeader).toString();
						arrObjCode.add(strJSON);
						
						if(bReturnJSON) {
							sRetVal = sRetVal + "|Success-Create|" + strJSON;							
						}
						else
						{
							sRetVal = sRetVal + "|Success-Create|";
						}
					}
				}
				else if (m_objRDMCode.containsKey(sKey)) {
					
					parseRDMResponse("[" + InCodeJSON + "]");
					HashMap<String,CodeManagement> objRDM = new HashMap<String,CodeManagement>();
					objRDM.putIfAbsent(sKey, m_objRDMCode.get(sKey));

					String strJSON = strHeader + "|" + getCodesInJsonFormatRDM(objRDM).get(strHeader).toString();
					arrObjCode.add(strJSON);

					if(bReturnJSON) {
						sRetVal = sRetVal + "|Success-Update|" + strJSON;							
					}
					else
					{
						sRetVal = sRetVal + "|Success-Update|";
					}
				}
				
				if(arrObjCode.size() > 0) {
					// Each entry is applied on its own. Its header is a lookup header, so
					// applyCacheReltioRDM takes the per-header POST path.
					applyCache(arrObjCode);
				}
				
				// The return value always starts with "header:code", even when bReturnJSON is
				// false.
				return sRetVal;
			}
			catch (Exception e) {
				log.logError("Error in convert code to json: " + e.toString());
				throw new Exception("Error creating source code: " + e.toString() + InCodeJSON);
			}
		}
		
		public void createSourceCode(String strSourceName, String strSourceHeaderXref) throws Exception
		{
			
		}
		/**
		 * Only mode 0 does anything here: it sends a DELETE for every cached header:code key.
		 */
		public void cleanupRDMNew(int nMode) throws Exception {
			int nCleanUpFULL = 0;
			int nCleanUpOK = 1;
			try {
				if(m_objRDMCode == null)
		            CacheCodes();
				
				if(nMode == nCleanUpFULL) {
					Iterator<String> keySetIterator = m_objRDMCode.keySet().iterator();
					 
					while(keySetIterator.hasNext()){
					  String key = keySetIterator.next();
					  String strHdrCode[] = key.split(":");
					  String strHeader =  strHdrCode[0];
					  String strRDMCode = strHdrCode[1];
					  cleanupRDM(strHeader, strRDMCode);
					}
				}
			}
			catch(Exception e){
				throw new Exception("cleanupRDM failed!" + e.toString());
			}
		}
		/**
		 * Mode 0 clears every header in m_objLookups. Mode 1 clears only the headers listed as
		 * values of LKUP_IMS_CEF_TO_RELTIO_HEADER_XREF.
		 */
		public void cleanupRDM(int nMode) throws Exception {
			int nCleanUpFULL = 0;
			int nCleanUpOK = 1;
			try {
				if(m_objRDMCode == null)
		            CacheCodes();
				
				HashMap<String, String> mapHeaders = new HashMap<String, String>();
				
				if(nMode == nCleanUpFULL) {
					for (Map.Entry<String, HashMap<String, String>> obj : m_objLookups.entrySet()) {
						cleanupRDM(obj.getKey());
					}
				}
				if(nMode == nCleanUpOK) {
					String strOKHeaderXref = "LKUP_IMS_CEF_TO_RELTIO_HEADER_XREF";
					if(m_objLookups.containsKey(strOKHeaderXref)) {
						HashMap<String, String> mapOKHeaders = m_objLookups.get(strOKHeaderXref);
					
						for (Map.Entry<String, String> obj : mapOKHeaders.entrySet()) {
							cleanupRDM(obj.getValue());
						}
					
					}
				}
			}
			catch(Exception e){
				throw new Exception("cleanupRDM failed!" + e.toString());
			}
		}

		/**
		 * Deletes only the cached codes whose header part equals strHeaderIN.
		 */
		public void cleanupRDMNew(String strHeaderIN) throws Exception {
			try {
				if(m_objRDMCode == null)
		            CacheCodes();
				
				Iterator<String> keySetIterator = m_objRDMCode.keySet().iterator();
				 
				while(keySetIterator.hasNext()){
				  String key = keySetIterator.next();
				  String strHdrCode[] = key.split(":");
				  String strHeader =  strHdrCode[0];
				  String strRDMCode = strHdrCode[1];
				  if(strHeader.equals(strHeaderIN))
				  {
					  cleanupRDM(strHeader, strRDMCode);
				  }
				}

			}
			catch(Exception e){
				throw new Exception("cleanupRDM failed for header " + strHeaderIN + e.toString());
			}
		}

		/**
		 * Deletes each code that m_objLookups holds under this header. An unknown header does
		 * nothing, and a null code map only prints a message.
		 */
		public void cleanupRDM(String strHeader) throws Exception {
			try {
				if(m_objRDMCode == null)
		            CacheCodes();
				
				HashMap<String, String> mapCodes = new HashMap<String, String>();
				if(m_objLookups.containsKey(strHeader)) {
					mapCodes = m_objLookups.get(strHeader);
					if(mapCodes != null) {
			    		 for (Map.Entry<String, String> obj : mapCodes.entrySet()) {
			    			 cleanupRDM(strHeader,obj.getKey());
			    		 }
					}
					else
					{
						System.out.println(strHeader + " Header is Empty");
					}
				}
			}
			catch(Exception e){
				throw new Exception("cleanupRDM failed!" + e.toString());
			}
		}
		public String cleanupRDM(String strHeader, String strCode) throws Exception {
			try {
				
				StringBuilder sbError = new StringBuilder("");
				// Spaces and slashes are escaped so the code stays one URL path segment, e.g. "A/B
				// C" becomes "A%2FB%20C". No other characters are escaped.
				String strCodeTemp = strCode.replace(" ", "%20");
				strCodeTemp = strCodeTemp.replace("/","%2F");
				
				String strOutput = SendRequestRDM(log, m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/"+ strHeader + "/"+ strCodeTemp +"/", "DELETE", "", sbError);
				System.out.println(strOutput + " Code Removed:" + strHeader + "/"+ strCodeTemp);
				
				// Failure is detected through the instance log, not through sbError or the
				// response.
				if (!log.getErrorsString().isEmpty()) {
					throw new Exception(log.getErrorsString());
				}
				return strOutput;
			}
			catch(Exception e){
				throw new Exception("Code CleanUp failed for " + strHeader + ":" + strCode + e.toString());
			}
			
		}
		
		public String applyCacheReltioRDM(String INstrReltioRDM) throws Exception {
			// Rejects input with no "|" and input whose header before the first "|" is empty.
			if(INstrReltioRDM.indexOf("|") <= 0)
			{
				throw new Exception("Input Not a valid format:" + INstrReltioRDM);
			}
			String strLookupType = INstrReltioRDM.substring(0, INstrReltioRDM.indexOf("|"));
			// The body is everything after the first "|", with the __RDM_TENANT__ placeholder
			// replaced by the tenant ID.
			String strReltioRDM = INstrReltioRDM.substring(INstrReltioRDM.indexOf("|") + 1).replace("__RDM_TENANT__", m_strRDMTenantID);

			try {
				
        		// The code cache is rebuilt on every call, not only when it is null.
        		CacheCodes();
        	
	        	if(strLookupType.equals("LOOKUP_TYPE_CONFIGURATION"))
	    		{
    				// This local log hides the instance field, so the error check below sees only
    				// this call's requests. The catch block at the end still writes to the
    				// instance log.
    				RequestLog log = new RequestLog();
    				ArrayList<String> arrDummy = new ArrayList<String>();
    				// An input such as "X|" passes the format check but has an empty body and is
    				// rejected here.
    				if((strLookupType != null) && (!strLookupType.isEmpty()) && (strReltioRDM != null) && (!strReltioRDM.isEmpty())) {
    					JSONArray arr = new JSONArray(strReltioRDM);
    					// Only the first element of the input array is merged into the tenant
    					// configuration. Any further configuration objects that applyCacheBulk
    					// gathered into the array are not read.
    					JSONObject temp = arr.getJSONObject(0);
    					StringBuilder sbError = new StringBuilder("");
    					List<String> ReltioAllURIs = new ArrayList<String>();
    					List<String> ReltioAllSourceURIs = new ArrayList<String>();
    					String strReltioConfig = SendRequestRDM(log, m_strRDMTenantUrl + "/configuration/" + m_strRDMTenantID + "/", "GET", null, sbError);
    					JSONObject objoutput= new JSONObject(strReltioConfig);
    					// The current tenant configuration is fetched so that only lookup types
    					// and sources whose uri is not already present get appended. The whole
    					// merged object is then sent back.
    					for(int i=0;i<objoutput.getJSONArray("lookupTypes").length();i++) {
    						ReltioAllURIs.add(objoutput.getJSONArray("lookupTypes").getJSONObject(i).getString("uri")); 
    					}	
    					for(int i=0;i<objoutput.getJSONArray("sources").length();i++) {
    						ReltioAllSourceURIs.add(objoutput.getJSONArray("sources").getJSONObject(i).getString("uri")); 
    					}	
    					
    					for(int j=0;j<arr.getJSONObject(0).getJSONArray("lookupTypes").length();j++) {
    						if(!ReltioAllURIs.contains(arr.getJSONObject(0).getJSONArray("lookupTypes").getJSONObject(j).getString("uri"))) {
    	    					objoutput.append("lookupTypes", arr.getJSONObject(0).getJSONArray("lookupTypes").getJSONObject(j));
    						}
    					}	
    					for(int j=0;j<arr.getJSONObject(0).getJSONArray("sources").length();j++) {
    						if(!ReltioAllSourceURIs.contains(arr.getJSONObject(0).getJSONArray("sources").getJSONObject(j).getString("uri"))) {
    	    					objoutput.append("sources", arr.getJSONObject(0).getJSONArray("sources").getJSONObject(j));
    						}
    					}	
    					String strOutput = SendRequestRDM(log, m_strRDMTenantUrl + "/configuration/" + m_strRDMTenantID + "/", "PUT", objoutput.toString(), sbError);
    					 // The full configuration is PUT twice, each followed by a 60-second
    					 // sleep, so this branch blocks for at least two minutes. Only the second
    					 // PUT's response is kept.
    					 TimeUnit.SECONDS.sleep(60);
    					        strOutput = SendRequestRDM(log, m_strRDMTenantUrl + "/configuration/" + m_strRDMTenantID + "/", "PUT", objoutput.toString(), sbError);
    					        TimeUnit.SECONDS.sleep(60);
    					
    					if (!log.getErrorsString().isEmpty()) {
    						throw new Exception(log.getErrorsString());
    					}
    				
    					// Text collected in sbError replaces the response as the return value.
    					if(sbError.toString().length() > 0)
    					strOutput = sbError.toString();
	    				return strOutput;
    				}
	    		else {
	    			throw new Exception("LookUp Type or LookUp body cannot be null.");
	    		}
	    		}
        		else if(strLookupType.equals("APPLY_RDM_DIRECT"))
				{
    				RequestLog log = new RequestLog();
    				ArrayList<String> arrDummy = new ArrayList<String>();
    				if((strLookupType != null) && (!strLookupType.isEmpty()) && (strReltioRDM != null) && (!strReltioRDM.isEmpty())) {

	    				addRDMSourceAndHeader(strReltioRDM);
	    				StringBuilder sbError = new StringBuilder("");
	    				String strReltioRDM_temp = "";
	    				parseReltioRDMResponse(strReltioRDM);

	    				String strOutput = SendRequestRDM(log, m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/", "POST", strReltioRDM, sbError);
    				
	    				if (!log.getErrorsString().isEmpty()) {
	    					throw new Exception(log.getErrorsString());
	    				}
	    				if(sbError.toString().length() > 0)
	    				{
	    					strOutput = sbError.toString();
	    				}
	    				return strOutput;
    				}
    				else {
    					throw new Exception("LookUp Type or LookUp body cannot be null.");
    				}
				}
        		else
        		{
    				RequestLog log = new RequestLog();
    				ArrayList<String> arrDummy = new ArrayList<String>();
    				if((strLookupType != null) && (!strLookupType.isEmpty()) && (strReltioRDM != null) && (!strReltioRDM.isEmpty())) {

	    				addRDMSourceAndHeader(strReltioRDM);
	    				StringBuilder sbError = new StringBuilder("");
	    				String strReltioRDM_temp = "";
	    				parseReltioRDMResponse(strReltioRDM);

	    				HashMap<String, CodeManagement> objRDM = new HashMap<String,CodeManagement>();
	    				JSONArray arrRDM_temp = new JSONArray(strReltioRDM);
	    				HashMap<String, JSONArray> arrRDM = new HashMap<String,JSONArray>();
	    				HashMap<String,CodeManagement> objRDM_temp = new HashMap<String,CodeManagement>();
	    				
	    				for(int i=0; i < arrRDM_temp.length();i++) {
	    					JSONObject objTemp = arrRDM_temp.getJSONObject(i);
	    					
	    					// The header is the last segment of the type URI, e.g.
	    					// "rdm/lookupTypes/LKUP_X" gives "LKUP_X". This matches the
	    					// header:code keys of m_objRDMCode.
	    					String sHeader = objTemp.getString("type").split("/")[objTemp.getString("type").split("/").length-1];
	    					String sCode = objTemp.getString("code");
	    					String sKey = sHeader + ":" + sCode;
	    					objRDM_temp.put(sKey,  m_objRDMCode.get(sKey));
	    					
	    				}
	    				
	    				// Codes are regrouped by header, and one POST is sent per header.
	    				arrRDM = getCodesInJsonFormatRDM(objRDM_temp);
	    				
	    				String strOutput = "";
	    				String strTempPostBody = "";
	    				for (Map.Entry<String, JSONArray> map : arrRDM.entrySet()) {
	    					strTempPostBody = map.getValue().toString();
	    					
	    					// The regenerated JSON can contain the tenant placeholder again, so it
	    					// is replaced once more.
	    					strTempPostBody = strTempPostBody.replace("__RDM_TENANT__", m_strRDMTenantID);
	    					strOutput = strOutput + SendRequestRDM(log, m_strRDMTenantUrl + "/lookups/" + m_strRDMTenantID + "/", "POST", strTempPostBody, sbError);
	    				}
    				
	    				// Responses are JSON arrays joined end to end, so "[a][b]" becomes
	    				// "[a,b]". Only an exact "][" join is merged.
	    				strOutput=strOutput.replace("][", ",");
	    				
	    				if (!log.getErrorsString().isEmpty()) {
	    					throw new Exception(log.getErrorsString());
	    				}
	    				if(sbError.toString().length() > 0)
	    				{
	    					strOutput = sbError.toString();
	    				}
	    				return strOutput;
    				}
    				else {
    					throw new Exception("LookUp Type or LookUp body cannot be null.");
    				}
        		}
			}
			catch (Exception e) {
				log.logError("Error in applyCache: " + e.toString());
				throw new Exception("Error in applyCache: " + e.toString());
			}
		}
		
		public String applyCacheBulk(ArrayList<String> InarrRDM) throws Exception {
			ArrayList<String> arrRDM = InarrRDM;
			
			try {
				String strOutput = "";
				String strJSON = "";
				String strHeader = "";
				
				if(arrRDM.size() > 0) {
					JSONArray arrJSONBulk = new JSONArray();
					JSONArray arrJSONConfig = new JSONArray();
					JSONArray arrJSONDirect = new JSONArray();
					JSONArray arrJSON1;
					JSONObject objJSON;
					// Iterate the entries
					for (int i=0; i<arrRDM.size(); i++)
					{
						strJSON = arrRDM.get(i);
						if(strJSON.contains("|")) {
							strHeader = strJSON.substring(0, strJSON.indexOf("|"));
							if(strHeader.equals("LOOKUP_TYPE_CONFIGURATION"))
							{
								// Only the first object of each entry's array is kept. Entries
								// without "|" are skipped.
								arrJSON1 = new JSONArray(strJSON.substring(strJSON.indexOf("|") + 1));
								objJSON = arrJSON1.getJSONObject(0);
								arrJSONConfig.put(objJSON);
								objJSON = null;
								arrJSON1 = null;
							}
							else if(strHeader.contains("DIRECT_APPLY"))
							{
								arrJSON1 = new JSONArray(strJSON.substring(strJSON.indexOf("|") + 1));
								objJSON = arrJSON1.getJSONObject(0);
								arrJSONDirect.put(objJSON);
								objJSON = null;
								arrJSON1 = null;
							}
							else
							{
								arrJSON1 = new JSONArray(strJSON.substring(strJSON.indexOf("|") + 1));
								objJSON = arrJSON1.getJSONObject(0);
								arrJSONBulk.put(objJSON);
								objJSON = null;
								arrJSON1 = null;
							}
						}
					}
							
					// Configuration is applied first, then direct entries, then all remaining
					// entries, each as one call to applyCacheReltioRDM with their outputs
					// concatenated.
					if(arrJSONConfig.length() > 0)
						strOutput = applyCacheReltioRDM("LOOKUP_TYPE_CONFIGURATION|" + arrJSONConfig.toString());
					if(arrJSONDirect.length() > 0)
						strOutput = strOutput + applyCacheReltioRDM("APPLY_RDM_DIRECT|" + arrJSONDirect.toString());
					if(arrJSONBulk.length() > 0)
						strOutput = strOutput + applyCacheReltioRDM("APPLY_RDM_BULK|" + arrJSONBulk.toString());
				}
				return strOutput;
			}
			catch (Exception e) {
				log.logError("Error in applyCache: " + e.toString());
				throw new Exception("Error in applyCache: " + e.toString());
			}
		}
		
		/**
		 * Entries are applied in order. A failure stops the loop, and the entries already applied
		 * stay applied.
		 */
		public String applyCache(ArrayList<String> InarrRDM) throws Exception {
			ArrayList<String> arrRDM = InarrRDM;
			try {
				String strOutput = "";
				if(arrRDM.size() > 0) {
					// Iterate the entries
					for (int i = 0; i<arrRDM.size(); i++) {
						strOutput = strOutput + applyCacheReltioRDM(arrRDM.get(i));
					}
				}
				return strOutput;
			}
			catch (Exception e) {
				log.logError("Error in applyCache: " + e.toString());
				throw new Exception("Error in applyCache: " + e.toString());
			}
		}
		
		/**
		 * Sends one applyCacheReltioRDM call per header, with the header as the "|" prefix.
		 */
		private String applyCache(HashMap<String,CodeManagement> mapRDM) throws Exception {
			HashMap<String, JSONArray> arrRDM = getCodesInJsonFormatRDM(mapRDM);
			try {
				String strOutput = "";
				for (Map.Entry<String, JSONArray> map : arrRDM.entrySet()) {
					strOutput = strOutput + applyCacheReltioRDM(map.getKey() + "|" + map.getValue().toString());
				}
			
				return strOutput;
			}
			catch (Exception e) {
				log.logError("Error in applyCache: " + e.toString());
				throw new Exception("Error in applyCache: " + e.toString());
			}
		}
		
		
}
