/*
 * Maps one record, already split into a list of strings, onto flat public string fields that
 * describe a request. The constructor picks a layout from the list length alone: 63 values form a
 * workplace request, 117 form an activity request, and any other length leaves every field at its
 * default. Each Initialize helper reads fixed absolute indexes, so the helpers for one layout can
 * run in any order, but each must get a list of that layout's length. Fields that neither layout
 * covers start as empty strings (the JSON array starts as null) for other code to set.
 */
package brivibex.entities;

import java.util.List;

import org.json.JSONArray;

public class QiVr {
	/**
	 * Leaves every field at its declared default, so RequestType stays empty and every string
	 * field reads as "" rather than null.
	 */
	public QiVr() { }	
	
	/**
	 * Fills the fields from one record; which fields are set depends only on how many values the
	 * list holds.
	 */
	public QiVr(List<String> lstFields)
	{
		// A null list throws NullPointerException here. A length such as 62 or 118 matches neither
		// branch, so no exception is thrown and the object keeps an empty RequestType and default
		// fields.
		if (lstFields.size() == 63)
		{
			// RequestType is the only sign of which layout was applied; callers can test it
			// against "WORKPLACE" or "ACTIVITY".
			RequestType = "WORKPLACE";

			// Workplace layout: indexes 0-19 are request values, 20-46 workplace values and 47-62
			// address values, so 20 + 27 + 16 = 63 matches the length checked above.
			InitializeRequestFields(lstFields);
			InitializeWorkplaceFieldsForWorkPlace(lstFields);
			InitializeAddressFieldsForWorkplace(lstFields);

		}
		else if (lstFields.size() == 117)
		{
			RequestType = "ACTIVITY";

			// Activity layout: 0-19 request, 20-64 individual, 65-75 activity, 76-101 workplace
			// and 102-116 address, so 20 + 45 + 11 + 26 + 15 = 117.
			InitializeRequestFields(lstFields);
			InitializeIndividualFieldsForActivity(lstFields);
			InitializeActivityFieldsForActivity(lstFields);
			InitializeWorkPlaceFieldsForActivty(lstFields);
			InitializeAddressFieldsForActivty(lstFields);			
		}
	}
	
	/**
	 * Neither layout reads these crosswalk values or the JSON array; they keep "" and null until
	 * other code assigns them.
	 */
	public String XwalkValue = "";
	public String XwalkType = "";
	public JSONArray xArray = null;
	
	public String XwalkSourceTable = "";
	public String RequestType = "";
	/**
	 * Neither constructor sets Status; it stays "" unless assigned from outside.
	 */
	public String Status = "";
	public String Process = "";
	public String RequestDate = "";
	public String CallDate = "";
	public String Line = "";
	public String User = "";
	public String Territory = "";
	public String VisitTypeCod = "";
	public String Product_1 = "";
	public String Product_2 = "";
	public String Product_3 = "";
	public String Product_4 = "";
	public String Product_5 = "";
	public String Replacement = "";
	public String Appointment = "";
	public String Effective = "";
	public String AM_PM = "";
	public String RequestID_Client = "";
	public String RequestProcess = "";
	public String RequestComment = "";
	public String CallerConnerctorID = "";
	/**
	 * Neither constructor sets OKRequestID; it stays "" unless assigned from outside.
	 */
	public String OKRequestID = "";
	
	/**
	 * Only the activity layout fills Source, from index 20. The workplace layout puts its source
	 * value into Workplace_Source (index 44) instead, so Source stays "" for workplace records.
	 */
	public String Source = "";
	
	public String Individual_IndID = "";
	public String Individual_GenderCode = "";
	public String Individual_PrefixNameCode = "";
	public String Individual_TitleCode = "";
	public String Individual_AcademicTitle = "";
	public String Individual_StdOpening = "";
	public String Individual_FirstName = "";
	public String Individual_FirstName2 = "";
	public String Individual_MiddleName = "";
	public String Individual_LastName = "";
	public String Individual_LastName2 = "";
	public String Individual_MaidenName = "";
	public String Individual_MaidenName2 = "";
	public String Individual_ThesYear = "";
	public String Individual_BirthYear = "";
	public String Individual_BirthDay = "";
	public String Individual_FirstSetDate = "";
	public String Individual_TypeCode = "";
	public String Individual_ClassCode = "";
	public String Individual_StatusCode = "";
	public String Individual_StateCode = "";
	public String Individual_Privacy = "";
	public String Individual_NoCall = "";
	public String Individual_NoVisit = "";
	public String Individual_NoMail = "";
	public String Individual_NoEmail = "";
	public String Individual_OriginUniversity = "";
	public String Individual_Email1 = "";
	public String Individual_Url = "";
	public String Individual_TelephoneMobile = "";
	public String Individual_LngEid = "";
	public String Individual_Speciality1 = "";
	public String Individual_Speciality2 = "";
	public String Individual_Speciality3 = "";
	public String Individual_Education1 = "";
	public String Individual_Education2 = "";
	public String Individual_Education3 = "";
	public String Individual_Tendancy1 = "";
	public String Individual_Tendancy2 = "";
	public String Individual_Tendancy3 = "";
	public String Individual_Qualification1 = "";
	public String Individual_Qualification2 = "";
	public String Individual_Qualification3 = "";
	public String Individual_ExternalCodeID1 = "";
	public String Individual_ExternalCodeID2 = "";
	public String Activity_ID = "";
	public String Activity_WorkingStatusMode = "";
	public String Activity_Role1 = "";
	public String Activity_StartDate = "";
	public String Activity_EndDate = "";
	public String Activity_StatusCode = "";
	public String Activity_StateCode = "";
	public String Activity_Email = "";
	public String Activity_Url = "";
	public String Activity_Phone = "";
	public String Activity_ExternalCodeID1 = "";
	public String Workplace_UsualName = "";
	public String Workplace_UsualName2 = "";
	public String Workplace_ParentUsualName = "";
	public String Workplace_ParentUsualName2 = "";
	public String Workplace_TypeCode = "";
	public String Workplace_ClassCode = "";
	public String Workplace_OfficialName = "";
	public String Workplace_OfficialName2 = "";
	public String Workplace_LocationCode = "";
	public String Workplace_State = "";
	public String Workplace_NumBeds = "";
	public String Workplace_NumPatients = "";
	public String Workplace_NumMedicalEmployees = "";
	public String Workplace_Email = "";
	public String Workplace_Url = "";
	public String Workplace_TelephonePhone = "";
	public String Workplace_TelephoneFax = "";
	public String Workplace_Speciality1 = "";
	public String Workplace_Speciality2 = "";
	public String Workplace_Speciality3 = "";
	public String Workplace_ExternalCodeID1 = "";
	public String Workplace_ID = "";
	public String Workplace_ParentID = "";
	public String Workplace_Parent_OfficialName = "";
	public String Workplace_Parent_OfficialName2 = "";
	public String Workplace_StatusCode = "";
	/**
	 * Only the workplace layout sets this field (index 44); for activity records it stays "".
	 */
	public String Workplace_Source = "";
	public String Address_Building = "";
	public String Address_PObox = "";
	public String Address_Country = "";
	public String Address_Address1 = "";
	public String Address_Address2 = "";
	public String Address_ExtendedAddress = "";
	public String Address_Village = "";
	public String Address_Village2 = "";
	public String Address_LgPostCode = "";
	public String Address_Dispatch = "";
	public String Address_Dispatch2 = "";
	public String Address_SubdivisionCode3 = "";
	public String Address_SubdivisionCode2 = "";
	public String Address_Brick = "";
	public String Address_AddressID = "";
	/**
	 * Only the workplace layout sets this field (index 61). The activity address block has no such
	 * column, so it stays "" for activity records.
	 */
	public String Address_WorkplaceManagerName = "";
	
	/**
	 * Both layouts call this helper because the request block sits at indexes 0-19 in each. Any
	 * list with fewer than 20 values would throw IndexOutOfBoundsException, but the constructor
	 * only calls it with 63 or 117 values.
	 */
	private void InitializeRequestFields(List<String> lstFields)
	{
		Process = lstFields.get(0);
		RequestDate = lstFields.get(1);
		CallDate = lstFields.get(2);
		Line = lstFields.get(3);
		User = lstFields.get(4);
		Territory = lstFields.get(5);
		VisitTypeCod = lstFields.get(6);
		Product_1 = lstFields.get(7);
		Product_2 = lstFields.get(8);
		Product_3 = lstFields.get(9);
		Product_4 = lstFields.get(10);
		Product_5 = lstFields.get(11);
		Replacement = lstFields.get(12);
		Appointment = lstFields.get(13);
		Effective = lstFields.get(14);
		AM_PM = lstFields.get(15);
		RequestID_Client = lstFields.get(16);
		RequestProcess = lstFields.get(17);
		RequestComment = lstFields.get(18);
		CallerConnerctorID = lstFields.get(19);
	}
	/**
	 * The column order differs from the activity workplace block: here the official names (24-27)
	 * come before the type and class codes (28-29), and the source (44) comes before the ID and
	 * parent ID (45-46). Index changes must follow the 63-value record, not the activity helper.
	 */
	private void InitializeWorkplaceFieldsForWorkPlace(List<String> lstFields)
	{
		Workplace_UsualName = lstFields.get(20);
		Workplace_UsualName2 = lstFields.get(21);
		Workplace_ParentUsualName = lstFields.get(22);
		Workplace_ParentUsualName2 = lstFields.get(23);
		Workplace_OfficialName = lstFields.get(24);
		Workplace_OfficialName2 = lstFields.get(25);
		Workplace_Parent_OfficialName = lstFields.get(26);
		Workplace_Parent_OfficialName2 = lstFields.get(27);
		Workplace_TypeCode = lstFields.get(28);
		Workplace_ClassCode = lstFields.get(29);
		Workplace_LocationCode = lstFields.get(30);
		Workplace_StatusCode = lstFields.get(31);
		Workplace_State = lstFields.get(32);
		Workplace_NumBeds = lstFields.get(33);
		Workplace_NumPatients = lstFields.get(34);
		Workplace_NumMedicalEmployees = lstFields.get(35);
		Workplace_Email = lstFields.get(36);
		Workplace_Url = lstFields.get(37);
		Workplace_TelephonePhone = lstFields.get(38);
		Workplace_TelephoneFax = lstFields.get(39);
		Workplace_Speciality1 = lstFields.get(40);
		Workplace_Speciality2 = lstFields.get(41);
		Workplace_Speciality3 = lstFields.get(42);
		Workplace_ExternalCodeID1 = lstFields.get(43);
		Workplace_Source = lstFields.get(44);
		Workplace_ID = lstFields.get(45);
		Workplace_ParentID = lstFields.get(46);
	}
	
	/**
	 * The activity block follows straight after the individual block. It is valid only for the
	 * 117-value layout; with a 63-value list, get(65) would throw IndexOutOfBoundsException.
	 */
	private void InitializeActivityFieldsForActivity(List<String> lstFields)
	{
		Activity_ID = lstFields.get(65);
		Activity_WorkingStatusMode = lstFields.get(66);
		Activity_Role1 = lstFields.get(67);
		Activity_StartDate = lstFields.get(68);
		Activity_EndDate = lstFields.get(69);
		Activity_StatusCode = lstFields.get(70);
		Activity_StateCode = lstFields.get(71);
		Activity_Email = lstFields.get(72);
		Activity_Url = lstFields.get(73);
		Activity_Phone = lstFields.get(74);
		Activity_ExternalCodeID1 = lstFields.get(75);
	}
	
	/**
	 * Starts at index 20, the same position where the workplace layout starts its workplace block,
	 * so the two layouts cannot share helpers past the request fields. NoEmail (44) is read before
	 * NoMail (45), the reverse of the order in which the fields are declared.
	 */
	private void InitializeIndividualFieldsForActivity(List<String> lstFields)
	{
		Source = lstFields.get(20);
		Individual_IndID = lstFields.get(21);
		Individual_GenderCode = lstFields.get(22);
		Individual_PrefixNameCode = lstFields.get(23);
		Individual_TitleCode = lstFields.get(24);
		Individual_AcademicTitle = lstFields.get(25);
		Individual_StdOpening = lstFields.get(26);
		Individual_FirstName = lstFields.get(27);
		Individual_FirstName2 = lstFields.get(28);
		Individual_MiddleName = lstFields.get(29);
		Individual_LastName = lstFields.get(30);
		Individual_LastName2 = lstFields.get(31);
		Individual_MaidenName = lstFields.get(32);
		Individual_MaidenName2 = lstFields.get(33);
		Individual_ThesYear = lstFields.get(34);
		Individual_BirthYear = lstFields.get(35);
		Individual_BirthDay = lstFields.get(36);
		Individual_FirstSetDate = lstFields.get(37);
		Individual_TypeCode = lstFields.get(38);
		Individual_ClassCode = lstFields.get(39);
		Individual_StatusCode = lstFields.get(40);
		Individual_StateCode = lstFields.get(41);
		Individual_NoCall = lstFields.get(42);
		Individual_NoVisit = lstFields.get(43);
		Individual_NoEmail = lstFields.get(44);
		Individual_NoMail = lstFields.get(45);
		Individual_OriginUniversity = lstFields.get(46);
		Individual_Email1 = lstFields.get(47);
		Individual_Url = lstFields.get(48);
		Individual_TelephoneMobile = lstFields.get(49);
		Individual_LngEid = lstFields.get(50);
		Individual_Speciality1 = lstFields.get(51);
		Individual_Speciality2 = lstFields.get(52);
		Individual_Speciality3 = lstFields.get(53);
		Individual_Education1 = lstFields.get(54);
		Individual_Education2 = lstFields.get(55);
		Individual_Education3 = lstFields.get(56);
		Individual_Tendancy1 = lstFields.get(57);
		Individual_Tendancy2 = lstFields.get(58);
		Individual_Tendancy3 = lstFields.get(59);
		Individual_Qualification1 = lstFields.get(60);
		Individual_Qualification2 = lstFields.get(61);
		Individual_Qualification3 = lstFields.get(62);
		Individual_ExternalCodeID1 = lstFields.get(63);
		Individual_ExternalCodeID2 = lstFields.get(64);
	}
	
	/**
	 * The layout differs from the workplace-only record: the type and class codes (80-81) come
	 * before the official names (82-85), and there is no source column, so Workplace_Source keeps
	 * its prior value.
	 */
	private void InitializeWorkPlaceFieldsForActivty(List<String> lstFields)
	{
		Workplace_UsualName = lstFields.get(76);
		Workplace_UsualName2 = lstFields.get(77);
		Workplace_ParentUsualName = lstFields.get(78);
		Workplace_ParentUsualName2 = lstFields.get(79);
		Workplace_TypeCode = lstFields.get(80);
		Workplace_ClassCode = lstFields.get(81);
		Workplace_OfficialName = lstFields.get(82);
		Workplace_OfficialName2 = lstFields.get(83);
		Workplace_Parent_OfficialName = lstFields.get(84);
		Workplace_Parent_OfficialName2 = lstFields.get(85);
		Workplace_LocationCode = lstFields.get(86);
		Workplace_StatusCode = lstFields.get(87);
		Workplace_State = lstFields.get(88);
		Workplace_NumBeds = lstFields.get(89);
		Workplace_NumPatients = lstFields.get(90);
		Workplace_NumMedicalEmployees = lstFields.get(91);
		Workplace_Email = lstFields.get(92);
		Workplace_Url = lstFields.get(93);
		Workplace_TelephonePhone = lstFields.get(94);
		Workplace_TelephoneFax = lstFields.get(95);
		Workplace_Speciality1 = lstFields.get(96);
		Workplace_Speciality2 = lstFields.get(97);
		Workplace_Speciality3 = lstFields.get(98);
		Workplace_ExternalCodeID1 = lstFields.get(99);
		Workplace_ID = lstFields.get(100);
		Workplace_ParentID = lstFields.get(101);
	}
	
	/**
	 * Fifteen address values end at index 116, the last slot of a 117-value list. This block has
	 * no workplace-manager column, so the address ID follows Brick directly.
	 */
	private void InitializeAddressFieldsForActivty(List<String> lstFields)
	{
		Address_Building = lstFields.get(102);
		Address_PObox = lstFields.get(103);
		Address_Country = lstFields.get(104);
		Address_Address1 = lstFields.get(105);
		Address_Address2 = lstFields.get(106);
		Address_ExtendedAddress = lstFields.get(107);
		Address_Village = lstFields.get(108);
		Address_Village2 = lstFields.get(109);
		Address_LgPostCode = lstFields.get(110);
		Address_Dispatch = lstFields.get(111);
		Address_Dispatch2 = lstFields.get(112);
		Address_SubdivisionCode3 = lstFields.get(113);
		Address_SubdivisionCode2 = lstFields.get(114);
		Address_Brick = lstFields.get(115);
		Address_AddressID = lstFields.get(116);
	}

	/**
	 * Sixteen address values: the manager name at 61 comes before the address ID at 62, the last
	 * slot of a 63-value list.
	 */
	private void InitializeAddressFieldsForWorkplace(List<String> lstFields)
	{    
		Address_Building = lstFields.get(47);
		Address_PObox = lstFields.get(48);
		Address_Country = lstFields.get(49);
		Address_Address1 = lstFields.get(50);
		Address_Address2 = lstFields.get(51);
		Address_ExtendedAddress = lstFields.get(52);
		Address_Village = lstFields.get(53);
		Address_Village2 = lstFields.get(54);
		Address_LgPostCode = lstFields.get(55);
		Address_Dispatch = lstFields.get(56);
		Address_Dispatch2 = lstFields.get(57);
		Address_SubdivisionCode3 = lstFields.get(58);
		Address_SubdivisionCode2 = lstFields.get(59);
		Address_Brick = lstFields.get(60);
		Address_WorkplaceManagerName = lstFields.get(61);
		Address_AddressID = lstFields.get(62);
	}
}
