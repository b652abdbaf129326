/*
 * Holds one export attribute: a value, an optional lookup with an error-handling setting, a DCR
 * flag, and an optional flat-file column index and lookup header. Both constructors end in the
 * six-argument one, which uses -1 and null/empty as markers for "not set", and toString leaves out
 * those unset parts.
 */
package brivibex.entities;

public class VrExportAttribute {				
	public String Value = null;	
	public String Lookup = null;
	public String OnLookupTransformationError = null;
	public int flatFileIndex = -1;
	public boolean IsDcr = false;
	public String LookupHeader = null;
		
	public VrExportAttribute(String strVal, String strLookup, String strOnLookupTransformationError, boolean bIsDcr)
	{
		// Passes -1 and null so that flatFileIndex and LookupHeader keep their "not set" defaults.
		this(strVal, strLookup, strOnLookupTransformationError, bIsDcr, -1, null);
						
	}
	
	public VrExportAttribute(String strVal, String strLookup, String strOnLookupTransformationError, boolean bIsDcr, int index, String lookupHeader)
	{
		Value = strVal;			
		Lookup = strLookup;
		OnLookupTransformationError = strOnLookupTransformationError;
		IsDcr = bIsDcr;
		// The sentinel -1 is never stored over a default; any other index, including a negative
		// one, is kept.
		if (index != -1)
			flatFileIndex = index;
		if (lookupHeader != null && !lookupHeader.isEmpty())
			LookupHeader = lookupHeader;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sbReturn = new StringBuilder();
		sbReturn.append(new StringBuilder().append("Value: ").append(Value).toString());
		sbReturn.append(new StringBuilder().append(", IsDcr: ").append(IsDcr).toString());
		sbReturn.append(new StringBuilder().append(", Lookup: ").append(Lookup).toString());
		sbReturn.append(new StringBuilder().append(", OnLookupTransformationError: ").append(OnLookupTransformationError).toString());
		// Unset parts are left out. For example, ("A", null, null, false) prints "Value: A, IsDcr:
		// false, Lookup: null, OnLookupTransformationError: null".
		if (flatFileIndex != -1)
			sbReturn.append(new StringBuilder().append(", flatFileIndex: ").append(flatFileIndex).toString());
		if (LookupHeader != null && !LookupHeader.isEmpty())
			sbReturn.append(new StringBuilder().append(", LookupHeader: ").append(LookupHeader).toString());
			
		return sbReturn.toString();
	}
}
