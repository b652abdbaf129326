/*
 * Plain holder for the OneKey trace response values, kept as public strings that all start null.
 * Callers set the fields directly, and nothing here checks, converts or formats them, so whatever
 * format a value carries comes from the code that sets it.
 */
package brivibex.dcr;

/**
 * The OneKey trace response fields that ChangeRequestLogEntity.createTraceOKJson writes under
 * OtherOKTraceInfo.
 */
public class OK_TRACE_RESPONSE {

	public String updateDate = null;
	public String trace1ClientRequestDate = null;
	public String trace5CegedimDboResponseDate = null;
	public String individualEidSource = null;
	public String individualEidValidated = null;
	public String workplaceEidSource = null;
	public String workplaceEidValidated = null;
	public String activityEidSource = null;
	public String activityEidValidated = null;
	public String addressEidSource = null;
	public String addressEidValidated = null;
	public String responseComment = null;
}
