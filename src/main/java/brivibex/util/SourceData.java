package brivibex.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import brivibex.ReltioConnect;
import brivibex.RequestLog;

/**
 * Fetches the Reltio entity or relation that a source record's crosswalk points at, so the compare
 * programs can check the source record against it. The attributes are given in the source
 * record's shape: a lookup value holds its lookupRawValue, as the source sent it.
 */
public class SourceData {

	private ReltioConnect m_objReltioConnect = null;
	private String m_strTenantUrl = null;
	private String m_strSourceName = null;
	private String m_strCrosswalkValue = null;
	private String m_strSourceTable = null;
	private RequestLog log = new RequestLog();

	public SourceData(String strReltioUser, String strReltioPassword, String strReltioBasicAuth, String strReltioAuthUrl,
			String strTenantUrl, String strProxyHost, int nProxyPort, String strSourceName, String strCrosswalkValue,
			String strSourceTable) {
		m_objReltioConnect = new ReltioConnect(strReltioUser, strReltioPassword, strReltioBasicAuth, strReltioAuthUrl,
				strTenantUrl, strProxyHost, nProxyPort);
		m_strTenantUrl = strTenantUrl;
		m_strSourceName = strSourceName;
		m_strCrosswalkValue = strCrosswalkValue;
		m_strSourceTable = strSourceTable;
	}

	/**
	 * The attributes of the entity found by the crosswalk; an empty object when none is found.
	 */
	public JSONObject GetReltioEntitySource() {
		return getAttributes(getObject("entities"));
	}

	public JSONObject GetReltioRelationSourceAttibutes() {
		return getAttributes(getObject("relations"));
	}

	/**
	 * The whole relation found by the crosswalk, with its startObject and endObject; an empty object
	 * when none is found.
	 */
	public JSONObject GetReltioRelationSource() {
		return getObject("relations");
	}

	private JSONObject getObject(String strObjectType) {
		if (strObjectType.equals("entities"))
			return m_objReltioConnect.GetObjectByCrosswalk(log, m_strTenantUrl, strObjectType, m_strSourceName,
					m_strCrosswalkValue, m_strSourceTable);
		// A relation found by crosswalk comes back as the relation itself, not in an array (as
		// ReltioConnect.HardDeleteEntity and GetCrosswalkUriByCrosswalk read it).
		String strRequestUrl = m_strTenantUrl + "/" + strObjectType + "/_byCrosswalk/" + m_strCrosswalkValue + "?type="
				+ m_strSourceName;
		if (m_strSourceTable != null && !m_strSourceTable.isEmpty())
			strRequestUrl += "&sourceTable=" + m_strSourceTable.replace(" ", "%20");
		StringBuilder sbError = new StringBuilder();
		String strOutput = m_objReltioConnect.SendRequest(log, strRequestUrl, "GET", null, sbError);
		if (sbError.length() > 0) {
			log.logError(sbError.toString());
			return new JSONObject();
		}
		return new JSONObject(strOutput);
	}

	private static JSONObject getAttributes(JSONObject jObj) {
		if (jObj == null || !jObj.has("attributes"))
			return new JSONObject();
		JSONObject jObjAttributes = jObj.getJSONObject("attributes");
		useRawLookupValues(jObjAttributes);
		return jObjAttributes;
	}

	/**
	 * Puts each lookup's lookupRawValue in its value, at every nesting level.
	 */
	private static void useRawLookupValues(JSONObject jObjAttributes) {
		Iterator<String> keys = jObjAttributes.keys();
		while (keys.hasNext()) {
			Object oValues = jObjAttributes.get(keys.next());
			if (!(oValues instanceof JSONArray))
				continue;
			JSONArray arrValues = (JSONArray) oValues;
			for (int i = 0; i < arrValues.length(); i++) {
				JSONObject jObjValue = arrValues.optJSONObject(i);
				if (jObjValue == null || !jObjValue.has("value"))
					continue;
				if (jObjValue.get("value") instanceof JSONObject)
					useRawLookupValues(jObjValue.getJSONObject("value"));
				else if (jObjValue.has("lookupRawValue"))
					jObjValue.put("value", jObjValue.get("lookupRawValue"));
			}
		}
	}
}
