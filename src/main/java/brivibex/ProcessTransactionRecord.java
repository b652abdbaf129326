/*
 * Plain holder that pairs a record ID with an optional JSON body and a flag for whether to log
 * that JSON.
 */
package brivibex;

public class ProcessTransactionRecord {
	public ProcessTransactionRecord(String strID, boolean bLogJson, String strJson)
	{
		ID = strID;
		LogJson = bLogJson;
		Json = strJson;
	}
	public ProcessTransactionRecord(String strID)
	{
		// Defaults to no JSON logging and a null body.
		this(strID, false, null);
	}
	public String toString()
	{
		return "ID: '" + ID + "', LogJson: '" + LogJson + "', Json: '" + Json + "'";
	}
	public String ID = null;
	public boolean LogJson = false;
	public String Json = null;
}
