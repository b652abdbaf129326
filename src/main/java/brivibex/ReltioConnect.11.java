package brivibex;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import brivibex.config.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The retry loop at the top of the file and the transaction helpers below all funnel through
 * SendRequestWF and processTransactionHelper, which match batch results to records by position.
 */
public class ReltioConnect extends MdmConnect {

	/**
	 * Static, so one bearer token is shared by every instance in the process; a refresh by one
	 * instance changes the header sent by all later requests.
	 */
	static String m_authToken = "";
	private String m_strProxyHost = null;
	private int m_nProxyPort = 0;

	private RequestLog log = new RequestLog();

	/**
	 * Each limit caps how many responses with that status are taken before giving up; 20 means at
	 * most 20 requests answered with 503 and 19 waits between them.
	 */
	private int NBR_MAX_RETRY_ERROR_503 = 20;
	private int NBR_MAX_RETRY_ERROR_502 = 10;
	private int NBR_MAX_RETRY_ERROR_504 = 5;
	private int NBR_MAX_RETRY_ERROR_401 = 4;




	public String SendRequestWF(String strPutUrl, String strEnvironmentUrl,
			String strRequestHttpType, String strJsonPutBody,
			StringBuilder sbError) {
		return SendRequestWF(this.log, strPutUrl, strEnvironmentUrl,
				strRequestHttpType, strJsonPutBody, sbError);
	}

	public String SendRequestWF(RequestLog log, String strPutUrl,
			String strEnvironmentUrl, String strRequestHttpType,
			String strJsonPutBody, StringBuilder sbError) {
		String strError = "";
		String strOutput = "";

		if ((m_authToken == null) || (m_authToken.equals(""))) {
			getAuthToken(sbError, m_authToken);
		}

		if ((m_authToken != null) && (!m_authToken.equals(""))
				&& (sbError.length() == 0)) {
			try {
				URL urlPut = new URL(replaceDubleForwardSlashsinUrl(strPutUrl));
				Logger.info("URL urlPut: " + urlPut.toString());
				HttpURLConnection connPut = null;

				int responseCode = 0;
				int nRetry401 = 0;
				int nRetry503 = 0;
				int nRetry502 = 0;
				int nRetry504 = 0;
				boolean bBreakRetry = false;
				// Retry on 401 (after refreshing the token) and on 502/503/504 with an exponential wait
				do {
					bBreakRetry = false;

					connPut = PrepareConnectionWF(urlPut, strEnvironmentUrl,
							strRequestHttpType, strJsonPutBody);

					responseCode = connPut.getResponseCode();

					switch (responseCode) {
					case 400:
						log.logInfo(" --------------------------- Error 400  --------------------------- ");
						log.logInfo(strJsonPutBody);
						break;
					case 401:
						// The token is refreshed only while another attempt remains. With a limit
						// of 4, refreshes happen after the first, second and third 401, and the
						// fourth 401 ends the loop.
						if (nRetry401 + 1 < this.NBR_MAX_RETRY_ERROR_401) {
							sbError.setLength(0);
							getAuthToken(sbError, m_authToken);
							if ((m_authToken == null)
									|| (m_authToken.equals(""))) {
								sbError.setLength(0);
								getAuthToken(sbError, m_authToken);
								// If the second token fetch also leaves the token empty, this
								// counts as an extra attempt, so the 401 budget runs out faster.
								nRetry401++;
							}
						}
						nRetry401++;
						break;
					case 502:
						// A gateway or availability error resets the 401 budget, so later 401s get
						// the full number of refreshes again.
						nRetry401 = 0;
						nRetry502++;
						log.logInfo("Error 502 - Retry " + nRetry502);
						// The wait is skipped on the last allowed attempt because the loop
						// condition ends the loop right after it.
						if (nRetry502 < this.NBR_MAX_RETRY_ERROR_502) {
							Thread.sleep(getWaitTimeExp(nRetry502));
						}
						break;
					case 503:
						nRetry401 = 0;
						nRetry503++;
						log.logInfo("Error 503 - Retry " + nRetry503);
						if (nRetry503 < this.NBR_MAX_RETRY_ERROR_503) {
							Thread.sleep(getWaitTimeExp(nRetry503));
						}
						break;
					case 504:
						nRetry401 = 0;
						nRetry504++;
						log.logInfo("Error 504 - Retry " + nRetry504);
						if (nRetry504 < this.NBR_MAX_RETRY_ERROR_504) {
							Thread.sleep(getWaitTimeExp(nRetry504));
						}
						break;
					default:
						bBreakRetry = true;
					}
				} while ((nRetry401 < this.NBR_MAX_RETRY_ERROR_401)
						&& (nRetry503 < this.NBR_MAX_RETRY_ERROR_503)
						&& (nRetry502 < this.NBR_MAX_RETRY_ERROR_502)
						&& (nRetry504 < this.NBR_MAX_RETRY_ERROR_504)
						&& ((nRetry401 > 0) || (nRetry503 > 0)
								|| (nRetry502 > 0) || (nRetry504 > 0))
						&& (200 != responseCode) && (!bBreakRetry));

				strOutput = null;
				if (200 != responseCode) {
					
					// A 201 or 202 with an empty error stream counts as success and its body is
					// returned. Any other non-200 status becomes an error message, and strOutput
					// stays null.
					String strErrorStream = readStream(connPut.getErrorStream());
					if ((strErrorStream.equals((""))) && (responseCode == 202)
							|| (strErrorStream.equals((""))) && (responseCode == 201))
					{
						strOutput = readStream(connPut.getInputStream());
					} else {
						strError = strError
								+ ".  "
								+ "Error '"
								+ responseCode
								+ "' connection not established. "
								+ strErrorStream;
					}
				} else {
					
					strOutput = readStream(connPut.getInputStream());
				}
			} catch (Exception e) {
				strError = strError + ".  " + "Error Request - "
						+ e.toString();
			}
		} else {
			strError = strError + ".  " + "No authentication Token "
					+ sbError.toString();
		}
		// Only an array body is scanned: each element carrying error.errorMessage adds that
		// message to sbError. Object bodies, null output and parse failures are ignored here.
		try {
			JSONArray arr = new JSONArray(strOutput);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				JSONObject objE = arr.getJSONObject(i);
				if (obj.has("error")) {
					objE = obj.getJSONObject("error");
					if (objE.has("errorMessage")) {
						String strE = objE.getString("errorMessage");
						if ((strE != null) && (!strE.equals(""))) {
							sbError.append(strE);
						}
					}
				}
			}
		} catch (Exception ex) {
			
		}
		
		// Transport and status errors are appended after any per-element messages added above.
		if (!strError.equals("")) {
			sbError.append(strError);
		}
		return strOutput;
	}

	private HttpURLConnection PrepareConnectionWF(URL url,
			String strEnvironmentURL, String strRequestHttpType,
			String strJsonBody) throws IOException {
		try {
			Proxy objProxy = null;
			HttpURLConnection conn = null;
			if (this.m_strProxyHost != null) {
				objProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						this.m_strProxyHost, this.m_nProxyPort));
				conn = (HttpURLConnection) url.openConnection(objProxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(getConnectionTimeout());
			conn.setReadTimeout(getConnReadTimeout());
			// The token is read on every call, so a retry after a 401 refresh sends the new token.
			String tokenAuth = "Bearer " + m_authToken;
			conn.setRequestMethod(strRequestHttpType);
			conn.setRequestProperty("Content-Type",
					"application/json");
			conn.setRequestProperty("Authorization", tokenAuth);
			conn.setRequestProperty("EnvironmentURL", strEnvironmentURL);
			conn.setDoInput(true);
			// Only methods other than GET and DELETE write a body; opening the output stream here
			// sends the request before getResponseCode is called.
			if ((strRequestHttpType != null)
					&& ((strRequestHttpType.equals("GET")) || (strRequestHttpType
							.equals("DELETE")))) {
				conn.setDoOutput(false);
			} else {
				conn.setDoOutput(true);
				try (OutputStreamWriter writerPut = new OutputStreamWriter(
						conn.getOutputStream())) {
					writerPut.write(strJsonBody);
					writerPut.flush();
					writerPut.close();
				}
			}

			return conn;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	

	/**
	 * Defaults the operation type to "R" for logging.
	 */
	public void ProcessTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, String DataLoadMaxObjectsToUpdate,
			List<String> lstPendingID, String strJsonRequestBody, int nBatchCnt) {

		ProcessTransaction(log, strTenantUrl, strPostObjectType,
				DataLoadMaxObjectsToUpdate, lstPendingID, strJsonRequestBody,
				nBatchCnt, "R");
	}

	public void ProcessTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, String DataLoadMaxObjectsToUpdate,
			List<String> lstPendingID, String strJsonRequestBody, int nBatchCnt,
			String strOperationType) {

		List<ProcessTransactionRecord> lstProcTransRec = new ArrayList<ProcessTransactionRecord>();
		if (lstPendingID != null) {
			for (String ID : lstPendingID) {
				lstProcTransRec.add(new ProcessTransactionRecord(ID));
			}
		}
		ProcessTransaction(log, strTenantUrl, strPostObjectType,
				DataLoadMaxObjectsToUpdate, lstProcTransRec,
				strJsonRequestBody, strOperationType);

	}

	public void ProcessTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, String DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody, String strOperationType) {

		String strRequestUrl = strTenantUrl + "/" + strPostObjectType
				+ "?returnObjects=false";

		// null, empty or "0" sends maxObjectsToUpdate=0. A positive number is passed through, so
		// "25" gives "...?returnObjects=false&maxObjectsToUpdate=25". A negative number adds no
		// parameter. Non-numeric text makes Integer.parseInt throw NumberFormatException to the
		// caller.
		if ((DataLoadMaxObjectsToUpdate != null)
				&& (!DataLoadMaxObjectsToUpdate.isEmpty())
				&& (!DataLoadMaxObjectsToUpdate.equals("0"))) {
			if ((DataLoadMaxObjectsToUpdate != "-1")
					&& (Integer.parseInt(DataLoadMaxObjectsToUpdate) > 0)) {
				strRequestUrl = strRequestUrl + "&maxObjectsToUpdate="
						+ DataLoadMaxObjectsToUpdate;
			}
		} else {
			strRequestUrl = strRequestUrl + "&maxObjectsToUpdate=0";
		}

		processTransactionHelper(log, lstPendProcTransRec, strJsonRequestBody,
				strRequestUrl, strOperationType);
	}

	public void ProcessUpdateTransaction(RequestLog log, String strTenantUrl,
			boolean DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody) {
		// true maps to "0", which puts maxObjectsToUpdate=0 on the URL; false maps to "1".
		if (DataLoadMaxObjectsToUpdate) {
			ProcessUpdateTransaction(log, strTenantUrl, "entities", "0",
					lstPendProcTransRec, strJsonRequestBody);
		} else
			ProcessUpdateTransaction(log, strTenantUrl, "entities", "1",
					lstPendProcTransRec, strJsonRequestBody);
	}

	public void ProcessTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, boolean DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody, String strOperationType) {
		// Same mapping as the update overload: true sends "0", false sends "1".
		if (DataLoadMaxObjectsToUpdate) {

			ProcessTransaction(log, strTenantUrl, strPostObjectType, "0",
					lstPendProcTransRec, strJsonRequestBody, strOperationType);
		} else
			ProcessTransaction(log, strTenantUrl, strPostObjectType, "1",
					lstPendProcTransRec, strJsonRequestBody, strOperationType);
	}

	public void ProcessUpdateTransaction(RequestLog log, String strTenantUrl,
			String DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody) {

		ProcessUpdateTransaction(log, strTenantUrl, "entities",
				DataLoadMaxObjectsToUpdate, lstPendProcTransRec,
				strJsonRequestBody);
	}

	public void ProcessUpdateTransaction(RequestLog log, String strTenantUrl,
			String strPostObjectType, String DataLoadMaxObjectsToUpdate,
			List<ProcessTransactionRecord> lstPendProcTransRec,
			String strJsonRequestBody) {

		// partialOverride is what sets update requests apart from the plain create URL built in
		// ProcessTransaction.
		String strRequestUrl = strTenantUrl + "/" + strPostObjectType
				+ "?options=partialOverride&returnObjects=false";

		if ((DataLoadMaxObjectsToUpdate != null)
				&& (!DataLoadMaxObjectsToUpdate.isEmpty())
				&& (!DataLoadMaxObjectsToUpdate.equals("0"))) {
			if ((DataLoadMaxObjectsToUpdate != "-1")
					&& (Integer.parseInt(DataLoadMaxObjectsToUpdate) > 0)) {
				strRequestUrl = strRequestUrl + "&maxObjectsToUpdate="
						+ DataLoadMaxObjectsToUpdate;
			}
		} else {
			strRequestUrl = strRequestUrl + "&maxObjectsToUpdate=0";
		}

		processTransactionHelper(log, lstPendProcTransRec, strJsonRequestBody,
				strRequestUrl, "U");
	}

	private void processTransactionHelper(RequestLog log,
			List<ProcessTransactionRecord> lstPendingID,
			String strJsonRequestBody, String strRequestUrl,
			String strOperationType) {
		String strLogAction = "R";

		if ((strOperationType != null) && (!strOperationType.isEmpty()))
			strLogAction = strOperationType;

		String strRequestHttpType = "POST";

		StringBuilder sbError = new StringBuilder("");
		String strOutput = SendRequest(log, strRequestUrl, strRequestHttpType,
				strJsonRequestBody, sbError);

		// A request-level error rejects every pending record with the same message, and no
		// per-record result is read.
		if (sbError.toString().length() > 0) {
			log.logError(lstPendingID.size() + " records rejected. "
					+ sbError.toString());
			for (ProcessTransactionRecord rec : lstPendingID) {
				if ((!rec.LogJson) || (rec.Json == null))
					LogBadID(log, rec.ID, strLogAction, sbError.toString());
				else {
					LogBadID(log, rec.ID, strLogAction, sbError.toString()
							+ "|" + rec.Json);
				}

			}
			return;
		}

		
		try {
			// Response elements are matched to pending records by index, so the request body must
			// list records in the same order as the list.
			JSONArray jsonArrReqReturn = new JSONArray(strOutput);
			for (int i = 0; i < lstPendingID.size(); i++) {
				String strLogID = lstPendingID.get(i).ID;
				JSONObject jsonObjRecReturn = null;

				if (jsonArrReqReturn.length() > i) {
					jsonObjRecReturn = jsonArrReqReturn.getJSONObject(i);

					if ((jsonObjRecReturn.isNull("successful"))
							|| (!jsonObjRecReturn.getBoolean("successful"))) {

						String strLogError = null;
						if (jsonObjRecReturn.isNull("errors")) {
							strLogError = "Error object not found in the return";
						} else {
							strLogError = jsonObjRecReturn
									.getJSONObject("errors").toString();
						}
						if (!lstPendingID.get(i).LogJson
								|| (lstPendingID.get(i).Json == null))
							LogBadID(log, strLogID, strLogAction, strLogError);
						else {
							LogBadID(log, strLogID, strLogAction, strLogError
									+ "|" + lstPendingID.get(i).Json);
						}
					} else {
						String strURI = "";
						if (!jsonObjRecReturn.isNull("uri")) {
							strURI = jsonObjRecReturn.getString("uri")
									.toString();
						}
						if (!lstPendingID.get(i).LogJson
								|| (lstPendingID.get(i).Json == null))
							LogBadID(log, strLogID, strLogAction, strURI, 0);
						else {
							LogBadID(log, strLogID, strLogAction, strURI + "|"
									+ lstPendingID.get(i).Json, 0);
						}
					}
				} else if (!lstPendingID.get(i).LogJson
						|| (lstPendingID.get(i).Json == null))
					LogBadID(log, strLogID, strLogAction,
							"Record not found in the response");
				else {
					LogBadID(log, strLogID, strLogAction,
							"Record not found in the response" + "|"
									+ lstPendingID.get(i).Json);
				}

			}
		} catch (Exception ex) {
			// A parse failure stops processing. Records already handled stay logged, and the rest
			// get no entry.
			log.logError("Error reading request output: " + ex.toString());
		}
	}

	public void Append(RequestLog log, String strTenantUrl,
			String strJsonRequestBody, String ObjectType, String SourceName,
			String SourceID, String sourceTable) {

		String strXWalkUri = GetUriByCrosswalk(log, strTenantUrl, ObjectType,
				SourceName, SourceID, sourceTable);

		if ((strXWalkUri == null) || (new String("").equals(strXWalkUri))) {
			LogBadID(log, SourceID, "UA", "Crosswalk uri not found");
		} else {

			// The body is expected to contain the literal placeholder "<uri>", which is replaced
			// by the crosswalk uri before sending.
			String strJsonRequestBodyWithUri = strJsonRequestBody.replace(
					"<uri>", strXWalkUri);

			StringBuilder sbErrorRequest = new StringBuilder("");

			String strUrlPutEndDateXWalk = strTenantUrl + "/" + strXWalkUri
					+ "/_update";

			String strOutput = SendRequest(log, strUrlPutEndDateXWalk, "POST",
					strJsonRequestBodyWithUri, sbErrorRequest);

			ReadResponseEntity(log, sbErrorRequest, strOutput, SourceID, "UA",
					"Error sending Crosswalk End Delete: ");
		}
	}

	public void CumulativeUpdate(RequestLog log, String strTenantUrl,
			String strJsonRequestBody, String ObjectType, String ID) {

		// ID is split on "++++" and the first piece is taken as the entity uri; an ID with no
		// separator is used whole. An empty ID, or one starting with the separator, yields "" and
		// is logged as not found.
		String strEntityUri = ID.split("\\+\\+\\+\\+")[0];

		if ((strEntityUri == null) || (new String("").equals(strEntityUri))) {
			LogBadID(log, ID, "CU", "Crosswalk uri not found");
		} else {

			StringBuilder sbErrorRequest = new StringBuilder("");

			String strUrlPutEndDateXWalk = strTenantUrl + "/" + strEntityUri
					+ "/_update";

			String strOutput = SendRequest(log, strUrlPutEndDateXWalk, "POST",
					strJsonRequestBody, sbErrorRequest);

			ReadResponseEntity(log, sbErrorRequest, strOutput, ID, "CU",
					"Error sending Crosswalk End Delete: ");
		}
	}

	public void InsertUpdate(RequestLog log, String strTenantUrl,
			String strJsonRequestBody, String ObjectType, String SourceName,
			String SourceID, String sourceTable) {
		String strXWalkUri = GetUriByCrosswalk(log, strTenantUrl, ObjectType,
				SourceName, SourceID, sourceTable);

		List<ProcessTransactionRecord> lstPendingID = new ArrayList<ProcessTransactionRecord>();
		lstPendingID.add(new ProcessTransactionRecord(SourceID.toString()));

		// Wrapped as a one-element array because processTransactionHelper reads the response as an
		// array matched by position.
		String strJsonArrayRequestBody = "[" + strJsonRequestBody + "]";

		log.Clear();

		// If a crosswalk uri is found, the record is sent with partialOverride; otherwise it is
		// sent as a plain create. Both are logged as "RU".
		if ((strXWalkUri != null)
				&& (!new String("").equals(strXWalkUri))) {
			String strRequestUrl = strTenantUrl
					+ "/"
					+ ObjectType
					+ "?options=partialOverride&returnObjects=false";

			processTransactionHelper(log, lstPendingID, strJsonArrayRequestBody,
					strRequestUrl, "RU");
		} else {
			String strRequestUrl = strTenantUrl + "/" + ObjectType
					+ "?returnObjects=false";

			processTransactionHelper(log, lstPendingID, strJsonArrayRequestBody,
					strRequestUrl, "RU");
		}
	}

	private void ReadResponseEntity(RequestLog log,
			StringBuilder sbErrorRequest, String strOutput, String RecordID,
			String OperationType, String strGenricError) {
		if (sbErrorRequest.toString().length() > 0) {
			LogBadID(log, RecordID, OperationType, sbErrorRequest.toString());
		} else {
			try {
				// The response is read as a single object. errorMessage takes precedence over uri,
				// and a body that is not a JSON object is logged with strGenricError as prefix.
				JSONObject objJsonResponse = new JSONObject(strOutput);

				if (objJsonResponse.isNull("errorMessage")) {
					if (objJsonResponse.isNull("uri"))
						LogBadID(log, RecordID, OperationType,
								"Uri not found");
					else {
						String strURI = objJsonResponse.getString("uri");
						LogBadID(log, RecordID, OperationType, strURI, 0);
					}
				} else {
					LogBadID(log, RecordID, OperationType,
							objJsonResponse.getString("errorMessage"));
				}
			} catch (Exception ex) {
				LogBadID(log, RecordID, OperationType, strGenricError
						+ ex.toString());
			}
		}
	}

	
	
	public String GetUriByCrosswalk(String strTenantUrl, String ObjectType,
			String SourceName, String SourceID) {
		return GetUriByCrosswalk(this.log, strTenantUrl, ObjectType,
				SourceName, SourceID, null);
	}

	public String GetUriByCrosswalk(RequestLog log, String strTenantUrl,
			String ObjectType, String SourceName, String SourceID) {

		return GetUriByCrosswalk(log, strTenantUrl, ObjectType, SourceName,
				SourceID, null);
	}

	public String GetUriByCrosswalk(RequestLog log, String strTenantUrl,
			String ObjectType, String SourceName, String SourceID,
			String sourceTable) {

		String uri = "";

		String strUrlSourceTable = "";
		// Only spaces in sourceTable are encoded; SourceID and SourceName are placed into the URL
		// as given.
		if ((sourceTable != null) && (!new String("").equals(sourceTable))) {
			strUrlSourceTable = "&sourceTable=" + sourceTable.replace(" ", "%20");
		}


		String strRequestUrl = strTenantUrl + "/" + ObjectType
				+ "/_byCrosswalk/" + SourceID + "?type=" + SourceName
				+ strUrlSourceTable + "&returnUriOnly=true";
		StringBuilder sbError = new StringBuilder("");
		String strOutput = SendRequest(log, strRequestUrl, "GET", null, sbError);

		if (sbError.toString().length() > 0) {
			log.logError(sbError.toString());
		} else {
			try {
				JSONArray jsonArrReqReturn = new JSONArray(strOutput);

				// When several elements succeed, the last uri wins. The result is "" on a request
				// error, a parse error or no successful element.
				for (int i = 0; i < jsonArrReqReturn.length(); i++) {
					JSONObject jsonObjRecReturn = jsonArrReqReturn
							.getJSONObject(i);

					if ((jsonObjRecReturn.isNull("successful"))
							|| (!jsonObjRecReturn.getBoolean("successful"))) {
						log.logError("Not Found");
					} else {
						if (jsonObjRecReturn.isNull("uri"))
							log.logError("uri not in the response");
						else {
							uri = jsonObjRecReturn.getString("uri");
						}
					}

				}

			} catch (Exception ex) {
				uri = "";

				log.logError("Error getting record: " + ex.toString());
			}

		}

		return uri;
	}
}
