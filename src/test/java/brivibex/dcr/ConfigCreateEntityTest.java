/*
 * Drives the JSON-configured mapping from one delimited record to an entity insert message for two
 * entity layouts, HCP and HCO, and writes each resulting message to the log. The only state shared
 * between test methods is the static Logger.loggerlevel set in setUp. Each test creates its own
 * parsed config, builder, error buffer and loaded record. Within a test the order is fixed: the
 * config is parsed and initialized before its first entity definition is taken, and the record is
 * loaded before BuildEntityInsertMessage receives it with that definition. A test passes when the
 * chain runs to the end without an exception, and the message content is checked by reading the
 * log.
 */
package brivibex.dcr;

import brivibex.config.ConfigFile;
import brivibex.config.FlatFileRecord;
import brivibex.config.JsonBuilder;
import brivibex.config.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test parses a JSON mapping config and initializes it. It then loads one pipe-delimited
 * flat-file record and has JsonBuilder build an insert message for the first entity definition. In
 * every config, flatFileIndex and the other index values are positions in that record counted from
 * zero. For example, position 16 of the sample record holds AUTOHCPINSERT_20451, which is where
 * flatFileDataSourceValueIndex 16 points.
 */
public class ConfigCreateEntityTest {

  /**
   * Mapping config for the HCP entity. The comment_ keys hold the code tables that the numeric
   * fields use. For entityType, 1 nests attributes under one field, 2 makes a collection entry and
   * 3 a reference entity. For dataType, 1 is a date read with dateFormat, 2 a lookup named by
   * lookupHeader, 3 a boolean and 4 a timestamp. IndId stays disabled, as its own comment_2 says;
   * it reads position 21, the same position as flatFileReltioIdIndex. The nine Specialities
   * entries share one name and one lookupHeader and differ only in their isKey attributes
   * (SpecialtyType SPEC, EDUC, TEND or QUAL, and Rank 1 to 3), so those key values must stay
   * distinct for each entry. Any change to a flatFileIndex has to match the column layout of the
   * record the config is used with.
   */
  private String configHcp = "{\"comment_entityType\": \"0: Simple, 1:Nested, 2:Collection, 3:RefEntity, 4;ExternalInfo 5:RefEntitySingle, 6:compareRefRelation,7:compareFieldRefEntityReplace\"," 
      + "  \"comment_dataType\": \"0: String, 1: Date, 2: lookup, 3: boolean, 4: timestamp\"," 
      + "  \"comment_loggingLevel\":\"0: No logs, 1: error logs, 2: info, 3: debug\"," 
      + "  \"loggingLevel\":   3," 
      + "  \"inputFileHeaderRow\" : true," 
      + "  \"enableLookups\" : true," 
      + "  \"idTypesByCountry\":[" 
      + "    {\"country\":\"NL\",\"new_fields\":[{\"field_value\":\"WNL.REX.AP\"},{\"field_value\":\"WNL.REX.E7\"},{\"field_value\":\"WNL.REX.E0\"}]}," 
      + "    {\"country\":\"US\",\"new_fields\":[{\"field_value\":\"WUS.REX.AP\"},{\"field_value\":\"WUS.REX.E7\"},{\"field_value\":\"WUS.REX.E0\"}]}" 
      + "   ]," 
      + "  \"entityDefs\":[" 
      + "      {" 
      + "          \"comment\": \"HCP\"," 
      + "          \"reltioEntityType\": \"configuration/entityTypes/HCP\"," 
      + "          \"flatFileDataSourceName\": \"VALREQ\"," 
      + "          \"flatFileDataSourceValueIndex\": 16," 
      + "          \"flatFileSourceTableName\": \"HCP\"," 
      + "          \"flatFileCountryIndex\": 104," 
      + "          \"flatFileReltioIdIndex\": 21," 
      + "          \"entityFieldDefs\": [" 
      + "               {\"comment\":\"IND_ID\", \"comment_2\":\"DO NOT Enable this\", \"name\":\"IndId\",\"enable\":false,\"attributes\":[{\"flatFileIndex\":21}]}," 
      + "               {\"comment\":\"IND_GENDER_COD\", \"name\":\"Gender\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":22,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_GENDER\"}]}," 
      + "               {\"comment\":\"IND_PREFIXNAME_COD\", \"name\":\"Prefix\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":23,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_PREFIX\"}]}," 
      + "               {\"comment\":\"IND_TITLE_COD\", \"name\":\"Title\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":24,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_PROF_TITLE\"}]}," 
      + "               {\"comment\":\"IND_ACADEMIC_TITLE\", \"name\":\"DegreeCode\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":25,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_DEGREE\"}]}," 
      + "               {\"comment\":\"IND_STDOPENING\", \"name\":\"SalutationName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":26}]}," 
      + "               {\"comment\":\"IND_FIRSTNAME\", \"name\":\"FirstName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":27}]}," 
      + "               {\"comment\":\"IND_MIDDLENAME\", \"name\":\"MiddleName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":29}]}," 
      + "               {\"comment\":\"IND_LASTNAME\", \"name\":\"LastName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":30}]}," 
      + "               {\"comment\":\"MAIDENNAME\", \"name\":\"FormerLastName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":32}]}," 
      + "               {\"name\":\"Education\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1,\"attributes\":[" 
      + "                    {\"comment\":\"IND_THESYEAR\", \"name\":\"YearOfGraduation\",\"flatFileIndex\":34}," 
      + "                    {\"comment\":\"IND_ORIGIN_UNIVERSITY\", \"name\":\"SchoolName\",\"lookupHeader\":\"LKUP_IMS_SCHOOL_CODE\",\"flatFileIndex\":46,\"dataType\":2}" 
      + "                ]}," 
      + "               {\"comment\":\"IND_BIRTH_YEAR\", \"name\":\"YoB\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":35}]}," 
      + "               {\"comment\":\"IND_BIRTH_DAY\", \"name\":\"DoB\",\"enable\":true,\"attributes\":[{\"dataType\":1, \"preprocess_concat\": \"[35][36]\",\"preprocess_concat_allFieldsRequired\": true,\"dateFormat\":\"yyyy--MM-dd\",\"flatFileIndex\":36}]}," 
      + "               {\"comment\":\"IND_FIRSTSETDATE\", \"name\":\"FirstSetDate\",\"enable\":true,\"attributes\":[{\"dataType\":1, \"dateFormat_comment\":\"yyyy-MM-dd\'T\'HH:mm:ss\",\"dateFormat\":\"yyyy-MM-dd\",\"flatFileIndex\":37}]}," 
      + "               {\"comment\":\"IND_INDTYPE_COD\", \"name\":\"SubTypeCode\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":38,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_HCP_SUBTYPE\"}]}," 
      + "               {\"comment\":\"IND_STATUS_COD\", \"name\":\"ValidationStatus\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":40,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\"}]}," 
      + "               {\"comment\":\"Nested Privacy\", \"name\":\"PrivacyPreferences\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1,\"attributes\":[" 
      + "                    {\"comment\":\"IND_NO_CALL\", \"name\":\"PhoneOptOut\",\"dataType\":3,\"flatFileIndex\":42}," 
      + "                    {\"comment\":\"IND_NO_VISIT\", \"name\":\"VisitOptOut\",\"dataType\":3,\"flatFileIndex\":43}," 
      + "                    {\"comment\":\"IND_NO_EMAIL\", \"name\":\"EmailOptOut\",\"dataType\":3,\"flatFileIndex\":44}," 
      + "                    {\"comment\":\"IND_NO_MAIL\", \"name\":\"MailOptOut\",\"dataType\":3,\"flatFileIndex\":45}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_EMAIL_1\", \"name\":\"Email\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1,\"attributes\":[" 
      + "                    {\"name\":\"Email\",\"flatFileIndex\":47}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_URL\", \"name\":\"WebsiteURL\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":48}]}," 
      + "               {\"comment\":\"IND_TELEPHONE_MOBILE\", \"name\":\"Phone\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[49],\"attributes\":[" 
      + "                    {\"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":49}," 
      + "                    {\"name\":\"TypeIMS\",\"isKey\":true,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"keyValue\":\"CE\", \"value\": \"CE\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_LNG_EID\", \"name\":\"PreferredLanguage\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":50}]}," 
      + "               {\"comment\":\"IND_SPECIALITY_1\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[51], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":51,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"dataType\":2,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_SPECIALITY_2\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[52], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":52,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"dataType\":2,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_SPECIALITY_3\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[53], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":53,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"dataType\":2,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_EDUCATION_1\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[54], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":54,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"EDUC\",\"value\":\"EDUC\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_EDUCATION_2\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[55], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":55,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"EDUC\",\"value\":\"EDUC\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_EDUCATION_3\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[56], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":56,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"EDUC\",\"value\":\"EDUC\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_TENDENCY_1\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[57], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":57,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"TEND\",\"value\":\"TEND\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_TENDENCY_2\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[58], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":58,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"TEND\",\"value\":\"TEND\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_TENDENCY_3\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[59], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":59,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"TEND\",\"value\":\"TEND\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_QUALIFICATION_1\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[60], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":60,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"QUAL\",\"value\":\"QUAL\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_QUALIFICATION_2\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[61], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":61,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"QUAL\",\"value\":\"QUAL\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_QUALIFICATION_3\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[62], \"attributes\":[" 
      + "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":62,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"QUAL\",\"value\":\"QUAL\",\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_EXTERNAL_COD_I1\", \"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[63], \"attributes\":[" 
      + "                    {\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":63}," 
      + "                    {\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"1\"}," 
      + "                    {\"name\":\"Type\",\"isKey\":true,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_HCP_IDENTIFIER_TYPE\", \"flatFileIndex\":117}" 
      + "               ]}," 
      + "               {\"comment\":\"IND_EXTERNAL_COD_I2\", \"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[64], \"attributes\":[" 
      + "                    {\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":64}," 
      + "                    {\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"2\"}," 
      + "                    {\"name\":\"Type\",\"isKey\":true,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_HCP_IDENTIFIER_TYPE\", \"flatFileIndex\":118}" 
      + "               ]}," 
      + "               {\"name\":\"activitywith\",\"enable\":true,\"entityType\":3,\"retioTemplateType\":1,\"isRefEntity\":true, \"refEntityFlatFileIndex\":65, \"comment_id\":\"ACT_ID\",\"attributes\":[" 
      + "                    {\"comment\":\"ACT_WORKINGSTATUS_COD\", \"name\":\"WorkingStatus\",\"flatFileIndex\":66,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_WORKING_STATUS\"}," 
      + "                    {\"comment\":\"ACT_ROLE_1\", \"comment_TODO\":\"verify this\", \"name\":\"AffiliationRole\",\"reltioFieldPath\":\"value.AffiliationRole\", \"requiredFlatFileIndexes\":[67], \"attributes\":[" 
      + "                        {\"name\":\"RoleName\",\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_ROLE\",\"isKey\":false, \"flatFileIndex\":67}" 
      + "                    ]}," 
      + "                    {\"comment\":\"ACT_START_DAT\", \"comment_TODO\":\"verify this\", \"name\":\"startDate\",\"flatFileIndex\":68,\"dataType\":4,\"dateFormat\":\"yyyy-MM-dd\"}," 
      + "                    {\"comment\":\"ACT_END_DAT\", \"comment_TODO\":\"verify this\", \"name\":\"endDate\",\"flatFileIndex\":69,\"dataType\":4,\"dateFormat\":\"yyyy-MM-dd\"}," 
      + "                    {\"comment\":\"ACT_STATUS_COD\",  \"name\":\"ActValidationStatus\",\"flatFileIndex\":70,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\"}," 
      + "                    {\"comment\":\"ACT_EMAIL_1\", \"name\":\"ActEmail\",\"reltioFieldPath\":\"value.ActEmail\", \"requiredFlatFileIndexes\":[72], \"attributes\":[" 
      + "                        {\"name\":\"Email\",\"flatFileIndex\":72}" 
      + "                    ]}," 
      + "                    {\"comment\":\"ACT_URL\", \"name\":\"ActWebsiteURL\",\"flatFileIndex\":73}," 
      + "                    {\"comment\":\"ACT_TELEPHONE_PHONE\", \"comment_TODO\":\"Verify This\", \"name\":\"ActPhone\",\"isCollection\":true,\"requiredFlatFileIndexes\":[74], \"attributes\":[" 
      + "                        {\"name\":\"Number\",\"flatFileIndex\":74}," 
      + "                        {\"name\":\"TypeIMS\",\"dataType\":2,\"isKey\":true, \"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"keyValue\":\"PH\"}" 
      + "                    ]}," 
      + "                    {\"comment\":\"WKP_USUAL_NAME\", \"name\":\"Name\",\"flatFileIndex\":76}," 
      + "                    {\"comment\":\"WKP_PARENT_USUAL_NAME\", \"name\":\"ParentSatellite\",\"flatFileIndex\":78}," 
      + "                    {\"comment\":\"WKP_OFFICIAL_NAME\", \"name\":\"OfficialName\",\"flatFileIndex\":82}," 
      + "                    {\"comment\":\"WKP_STATUS_COD\",  \"name\":\"ValidationStatus\",\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\",\"flatFileIndex\":87}," 
      + "                    {\"comment\":\"WKP_NUM_BEDS\", \"name\":\"TotalStaffedBeds\",\"flatFileIndex\":89}," 
      + "                    {\"comment\":\"WKP_NUM_PATIENTS\", \"name\":\"NumPatients\",\"flatFileIndex\":90}," 
      + "                    {\"comment\":\"WKP_NUM_MEDICAL_EMPLOYEES\", \"name\":\"NumEmployees\",\"flatFileIndex\":91}," 
      + "                    {\"comment\":\"ClassofTradeN\", \"name\":\"ClassofTradeN\",\"entityType\":1,\"retioTemplateType\":1,\"attributes\":[" 
      + "                        {\"comment\":\"WKP_ACTIVITYLOC_COD\", \"name\":\"Classification\",\"flatFileIndex\":86,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_HCO_CLASSOFTRADEN_CLASSIFICATION\"}," 
      + "                        {\"comment\":\"WKP_WKPTYPE_COD\", \"name\":\"FacilityType\",\"lookupHeader\":\"LKUP_IMS_HCO_CLASSOFTRADEN_FACILITYTYPE\",\"dataType\":2,\"flatFileIndex\":80}" 
      + "                    ]}," 
      + "                    {\"comment\":\"WKP_EMAIL_1\", \"comment_TODO\":\"verify this\",\"name\":\"Email\",\"entityType\":1,\"requiredFlatFileIndexes\":[92],\"retioTemplateType\":1,\"attributes\":[" 
      + "                        {\"name\":\"Email\",\"flatFileIndex\":92}" 
      + "                    ]}," 
      + "                    {\"comment\":\"WKP_URL\", \"name\":\"WebsiteURL\",\"flatFileIndex\":93}," 
      + "                    {\"comment\":\"WKP_TELEPHONE_PHONE\", \"name\":\"Phone\",\"entityType\":2,\"reltioFieldPath\":\"value.Phone\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[94], \"attributes\":[" 
      + "                        {\"comment\":\"WKP_TELEPHONE_PHONE\", \"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":94}," 
      + "                        {\"comment\":\"WKP_TELEPHONE_PHONE\", \"name\":\"TypeIMS\",\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"isKey\":true,\"keyValue\":\"PH\", \"value\":\"PH\"}" 
      + "                    ]}," 
      + "                    {\"comment\":\"WKP_TELEPHONE_FAX\", \"name\":\"Phone\",\"entityType\":2,\"reltioFieldPath\":\"value.Phone\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[95], \"attributes\":[" 
      + "                        {\"comment\":\"WKP_TELEPHONE_FAX\", \"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":95}," 
      + "                        {\"comment\":\"WKP_TELEPHONE_FAX\", \"name\":\"TypeIMS\",\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"isKey\":true,\"keyValue\":\"FX\", \"value\":\"FX\"}" 
      + "                    ]}," 
      + "                    {\"comment\":\"WKP_SPECIALITY_1\", \"name\":\"Specialities\",\"entityType\":2,\"reltioFieldPath\":\"value.Specialities\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[96], \"attributes\":[" 
      + "                        {\"comment\":\"WKP_SPECIALITY_1\", \"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":96,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                        {\"comment\":\"WKP_SPECIALITY_1\", \"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"dataType\":2,\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                        {\"comment\":\"WKP_SPECIALITY_1\", \"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" 
      + "                    ]}," 
      + "                    {\"comment\":\"WKP_SPECIALITY_2\", \"name\":\"Specialities\",\"entityType\":2,\"reltioFieldPath\":\"value.Specialities\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[97], \"attributes\":[" 
      + "                        {\"comment\":\"WKP_SPECIALITY_2\", \"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":97,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                        {\"comment\":\"WKP_SPECIALITY_2\", \"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"dataType\":2,\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                        {\"comment\":\"WKP_SPECIALITY_2\", \"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" 
      + "                    ]}," 
      + "                    {\"comment\":\"WKP_SPECIALITY_3\", \"name\":\"Specialities\",\"entityType\":2,\"reltioFieldPath\":\"value.Specialities\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[98], \"attributes\":[" 
      + "                        {\"comment\":\"WKP_SPECIALITY_3\", \"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":98,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," 
      + "                        {\"comment\":\"WKP_SPECIALITY_3\", \"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"dataType\":2,\"lookupHeader\":\"SPEC_TYPE\"}," 
      + "                        {\"comment\":\"WKP_SPECIALITY_3\", \"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" 
      + "                    ]}," 
      + "                   {\"comment\":\"WKP_EXTERNAL_COD_E1\", \"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[99, 119], \"attributes\":[" 
      + "                       {\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":99}," 
      + "                       {\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"1\"}," 
      + "                       {\"name\":\"Type\",\"isKey\":true,\"flatFileIndex\":119}" 
      + "                    ]}," 
      + "                   {\"comment\":\"WKP_ID\", \"name\":\"Identifiers\",\"enable\":false,\"entityType\":2,\"retioTemplateType\":1, \"attributes\":[" 
      + "                       {\"name\":\"ID\",\"isKey\":false, \"flatFileIndex\":100}" 
      + "                    ]}" 
      + "                ]" 
      + "            }," 
      + "          {\"name\":\"Address\",\"enable\":true,\"entityType\":3,\"retioTemplateType\":1,\"refEntityFlatFileIndex\":116, \"comment_id\":\"ADR_ID\",\"attributes\":[" 
      + "                    {\"comment\":\"WKP_ADR1_BUILDING_LABEL\", \"enable\":true,\"name\":\"BuildLabel\",\"flatFileIndex\":102}," 
      + "                    {\"comment\":\"WKP_ADR1_PO_BOX_LBL\", \"enable\":true,\"name\":\"POBox\",\"flatFileIndex\":103}," 
      + "                    {\"comment\":\"ADR1_COUNTRY\", \"name\":\"Country\",\"flatFileIndex\":104,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_COUNTRY_CODE\"}," 
      + "                    {\"comment\":\"ADR1_ADDRESS_LBL\", \"name\":\"AddressLine1\",\"flatFileIndex\":105}," 
      + "                    {\"comment\":\"ADR1_ADDRESS_LBL_2\", \"name\":\"AddressLine2\",\"flatFileIndex\":106}," 
      + "                    {\"comment\":\"ADR1_VILLAGE_LBL\", \"name\":\"City\",\"flatFileIndex\":108}," 
      + "                    {\"comment\":\"Nested Zip\", \"name\":\"Zip\",\"entityType\":1,\"attributes\":[" 
      + "                        {\"comment\":\"ADR1_LGPOSTCODE\", \"name\":\"Zip5\",\"flatFileIndex\":110}" 
      + "                    ]}," 
      + "                    {\"comment\":\"ADR1_DISPATCH_LBL\", \"name\":\"PostalCity\",\"flatFileIndex\":111}," 
      + "                    {\"comment\":\"ADR1_SUBDIVISION_COD_3\", \"name\":\"StateProvinceCode\",\"flatFileIndex\":113,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_STATE_CODE\"}," 
      + "                    {\"comment\":\"Unit\", \"name\":\"Unit\",\"enable\":true,\"entityType\":2,\"requiredFlatFileIndexes\":[114],\"attributes\":[" 
      + "                        {\"comment\":\"Must equal ETA\", \"name\":\"UnitName\",\"isKey\":true,\"keyValue\":\"ETA\"}," 
      + "                        {\"comment\":\"ADR1_SUBDIVISION_COD_2\", \"name\":\"UnitValue\",\"isKey\":false,\"flatFileIndex\":114}" 
      + "                    ]}," 
      + "                    {\"comment\":\"BRICK\",  \"comment_TODO\":\"verify this\", \"name\":\"Brick\",\"enable\":true, \"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[115], \"attributes\":[" 
      + "                        {\"name\":\"BrickValue\",\"isKey\":false, \"dataType\":2, \"lookupHeader\":\"LKUP_IMS_BRICK_VALUE\",\"flatFileIndex\":115}," 
      + "                        {\"name\":\"Type\",\"isKey\":true,\"keyValue\":\"GEO1\"}]}" 
      + "                ]}" 
      + "            ]" 
      + "      }" 
      + "  ]" 
      + "}";
  /**
   * HCP config that testCreateHcpOct2020 uses. It has the same entity layout and positions as
   * configHcp, except for some target names in the activitywith reference entity:
   * RelationshipStartDate and RelationshipEndDate replace startDate and endDate, and ParentCompany
   * replaces ParentSatellite. Worked example for DoB: preprocess_concat "[35][36]" names positions
   * 35 and 36, which hold 1970 and --06-26 in the sample record. Joined, they give 1970--06-26,
   * the shape of its dateFormat yyyy--MM-dd. The two individual Identifiers entries require
   * positions 63 and 64 and take their Type from 117 and 118. Those two positions lie beyond the
   * 117 quoted fields of the sample record and exist only through the empty fields appended to it.
   * Address takes its reference id from position 116, the last quoted field.
   */
  private String configOct2020Hcp = "{  "
      + "  \"comment_entityType\": \"0: Simple, 1:Nested, 2:Collection, 3:RefEntity, 4;ExternalInfo 5:RefEntitySingle, 6:compareRefRelation,7:compareFieldRefEntityReplace\"," + 
      "  \"comment_dataType\": \"0: String, 1: Date, 2: lookup, 3: boolean, 4: timestamp\"," + 
      "  \"comment_loggingLevel\":\"0: No logs, 1: error logs, 2: info, 3: debug\"," + 
      "  \"loggingLevel\":   3," + 
      "  \"inputFileHeaderRow\" : true," + 
      "  \"enableLookups\" : true," + 
      "  \"idTypesByCountry\":[" + 
      "    {\"country\":\"NL\",\"new_fields\":[{\"field_value\":\"WNL.REX.AP\"},{\"field_value\":\"WNL.REX.E7\"},{\"field_value\":\"WNL.REX.E0\"}]}," + 
      "    {\"country\":\"US\",\"new_fields\":[{\"field_value\":\"WUS.REX.AP\"},{\"field_value\":\"WUS.REX.E7\"},{\"field_value\":\"WUS.REX.E0\"}]}" + 
      "   ]," + 
      "  \"entityDefs\":[" + 
      "      {" + 
      "          \"comment\": \"HCP\"," + 
      "          \"reltioEntityType\": \"configuration/entityTypes/HCP\"," + 
      "          \"flatFileDataSourceName\": \"VALREQ\"," + 
      "          \"flatFileDataSourceValueIndex\": 16," + 
      "          \"flatFileSourceTableName\": \"HCP\"," + 
      "          \"flatFileCountryIndex\": 104," + 
      "          \"flatFileReltioIdIndex\": 21," + 
      "          \"entityFieldDefs\": [" + 
      "               {\"comment\":\"IND_ID\", \"comment_2\":\"DO NOT Enable this\", \"name\":\"IndId\",\"enable\":false,\"attributes\":[{\"flatFileIndex\":21}]}," + 
      "               {\"comment\":\"IND_GENDER_COD\", \"name\":\"Gender\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":22,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_GENDER\"}]}," + 
      "               {\"comment\":\"IND_PREFIXNAME_COD\", \"name\":\"Prefix\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":23,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_PREFIX\"}]}," + 
      "               {\"comment\":\"IND_TITLE_COD\", \"name\":\"Title\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":24,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_PROF_TITLE\"}]}," + 
      "               {\"comment\":\"IND_ACADEMIC_TITLE\", \"name\":\"DegreeCode\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":25,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_DEGREE\"}]}," + 
      "               {\"comment\":\"IND_STDOPENING\", \"name\":\"SalutationName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":26}]}," + 
      "               {\"comment\":\"IND_FIRSTNAME\", \"name\":\"FirstName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":27}]}," + 
      "               {\"comment\":\"IND_MIDDLENAME\", \"name\":\"MiddleName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":29}]}," + 
      "               {\"comment\":\"IND_LASTNAME\", \"name\":\"LastName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":30}]}," + 
      "               {\"comment\":\"MAIDENNAME\", \"name\":\"FormerLastName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":32}]}," + 
      "               {\"name\":\"Education\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1,\"attributes\":[" + 
      "                    {\"comment\":\"IND_THESYEAR\", \"name\":\"YearOfGraduation\",\"flatFileIndex\":34}," + 
      "                    {\"comment\":\"IND_ORIGIN_UNIVERSITY\", \"name\":\"SchoolName\",\"lookupHeader\":\"LKUP_IMS_SCHOOL_CODE\",\"dataType\":2,\"flatFileIndex\":46}" + 
      "                ]}," + 
      "               {\"comment\":\"IND_BIRTH_YEAR\", \"name\":\"YoB\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":35}]}," + 
      "               {\"comment\":\"IND_BIRTH_DAY\", \"name\":\"DoB\",\"enable\":true,\"attributes\":[{\"dataType\":1, \"preprocess_concat\": \"[35][36]\",\"preprocess_concat_allFieldsRequired\": true,\"dateFormat\":\"yyyy--MM-dd\",\"flatFileIndex\":36}]}," + 
      "               {\"comment\":\"IND_FIRSTSETDATE\", \"name\":\"FirstSetDate\",\"enable\":true,\"attributes\":[{\"dataType\":1, \"dateFormat_comment\":\"yyyy-MM-dd\'T\'HH:mm:ss\",\"dateFormat\":\"yyyy-MM-dd\",\"flatFileIndex\":37}]}," + 
      "               {\"comment\":\"IND_INDTYPE_COD\", \"name\":\"SubTypeCode\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":38,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_HCP_SUBTYPE\"}]}," + 
      "               {\"comment\":\"IND_STATUS_COD\", \"name\":\"ValidationStatus\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":40,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\"}]}," + 
      "               {\"comment\":\"Nested Privacy\", \"name\":\"PrivacyPreferences\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1,\"attributes\":[" + 
      "                    {\"comment\":\"IND_NO_CALL\", \"name\":\"PhoneOptOut\",\"dataType\":3,\"flatFileIndex\":42}," + 
      "                    {\"comment\":\"IND_NO_VISIT\", \"name\":\"VisitOptOut\",\"dataType\":3,\"flatFileIndex\":43}," + 
      "                    {\"comment\":\"IND_NO_EMAIL\", \"name\":\"EmailOptOut\",\"dataType\":3,\"flatFileIndex\":44}," + 
      "                    {\"comment\":\"IND_NO_MAIL\", \"name\":\"MailOptOut\",\"dataType\":3,\"flatFileIndex\":45}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_EMAIL_1\", \"name\":\"Email\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1,\"attributes\":[" + 
      "                    {\"name\":\"Email\",\"flatFileIndex\":47}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_URL\", \"name\":\"WebsiteURL\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":48}]}," + 
      "               {\"comment\":\"IND_TELEPHONE_MOBILE\", \"name\":\"Phone\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[49],\"attributes\":[" + 
      "                    {\"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":49}," + 
      "                    {\"name\":\"TypeIMS\",\"isKey\":true,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"keyValue\":\"CE\", \"value\": \"CE\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_LNG_EID\", \"name\":\"PreferredLanguage\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":50}]}," + 
      "               {\"comment\":\"IND_SPECIALITY_1\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[51], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":51,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"dataType\":2,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_SPECIALITY_2\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[52], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":52,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"dataType\":2,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_SPECIALITY_3\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[53], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":53,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"dataType\":2,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_EDUCATION_1\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[54], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":54,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"EDUC\",\"value\":\"EDUC\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_EDUCATION_2\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[55], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":55,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"EDUC\",\"value\":\"EDUC\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_EDUCATION_3\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[56], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":56,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"EDUC\",\"value\":\"EDUC\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_TENDENCY_1\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[57], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":57,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"TEND\",\"value\":\"TEND\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_TENDENCY_2\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[58], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":58,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"TEND\",\"value\":\"TEND\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_TENDENCY_3\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[59], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":59,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"TEND\",\"value\":\"TEND\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_QUALIFICATION_1\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[60], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":60,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"QUAL\",\"value\":\"QUAL\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_QUALIFICATION_2\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[61], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":61,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"QUAL\",\"value\":\"QUAL\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_QUALIFICATION_3\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[62], \"attributes\":[" + 
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":62,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"QUAL\",\"value\":\"QUAL\",\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_EXTERNAL_COD_I1\", \"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[63], \"attributes\":[" + 
      "                    {\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":63}," + 
      "                    {\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"1\"}," + 
      "                    {\"name\":\"Type\",\"isKey\":true,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_HCP_IDENTIFIER_TYPE\", \"flatFileIndex\":117}" + 
      "               ]}," + 
      "               {\"comment\":\"IND_EXTERNAL_COD_I2\", \"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[64], \"attributes\":[" + 
      "                    {\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":64}," + 
      "                    {\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"2\"}," + 
      "                    {\"name\":\"Type\",\"isKey\":true,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_HCP_IDENTIFIER_TYPE\", \"flatFileIndex\":118}" + 
      "               ]}," + 
      "               {\"name\":\"activitywith\",\"enable\":true,\"entityType\":3,\"retioTemplateType\":1,\"isRefEntity\":true, \"refEntityFlatFileIndex\":65, \"comment_id\":\"ACT_ID\",\"attributes\":[" + 
      "                    {\"comment\":\"ACT_WORKINGSTATUS_COD\", \"name\":\"WorkingStatus\",\"flatFileIndex\":66,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_WORKING_STATUS\"}," + 
      "                    {\"comment\":\"ACT_ROLE_1\", \"comment_TODO\":\"verify this\", \"name\":\"AffiliationRole\",\"reltioFieldPath\":\"value.AffiliationRole\", \"requiredFlatFileIndexes\":[67], \"attributes\":[" + 
      "                        {\"name\":\"RoleName\",\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_ROLE\",\"isKey\":false, \"flatFileIndex\":67}" + 
      "                    ]}," + 
      "                    {\"comment\":\"ACT_START_DAT\", \"comment_TODO\":\"verify this\", \"name\":\"RelationshipStartDate\",\"flatFileIndex\":68,\"dataType\":4,\"dateFormat\":\"yyyy-MM-dd\"}," + 
      "                    {\"comment\":\"ACT_END_DAT\", \"comment_TODO\":\"verify this\", \"name\":\"RelationshipEndDate\",\"flatFileIndex\":69,\"dataType\":4,\"dateFormat\":\"yyyy-MM-dd\"}," + 
      "                    {\"comment\":\"ACT_STATUS_COD\",  \"name\":\"ActValidationStatus\",\"flatFileIndex\":70,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\"}," + 
      "                    {\"comment\":\"ACT_EMAIL_1\", \"name\":\"ActEmail\",\"reltioFieldPath\":\"value.ActEmail\", \"requiredFlatFileIndexes\":[72], \"attributes\":[" + 
      "                        {\"name\":\"Email\",\"flatFileIndex\":72}" + 
      "                    ]}," + 
      "                    {\"comment\":\"ACT_URL\", \"name\":\"ActWebsiteURL\",\"flatFileIndex\":73}," + 
      "                    {\"comment\":\"ACT_TELEPHONE_PHONE\", \"comment_TODO\":\"Verify This\", \"name\":\"ActPhone\",\"isCollection\":true,\"requiredFlatFileIndexes\":[74], \"attributes\":[" + 
      "                        {\"name\":\"Number\",\"flatFileIndex\":74}," + 
      "                        {\"name\":\"TypeIMS\",\"dataType\":2,\"isKey\":true, \"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"keyValue\":\"PH\"}" + 
      "                    ]}," + 
      "                    {\"comment\":\"WKP_USUAL_NAME\", \"name\":\"Name\",\"flatFileIndex\":76}," + 
      "                    {\"comment\":\"WKP_PARENT_USUAL_NAME\", \"name\":\"ParentCompany\",\"flatFileIndex\":78}," + 
      "                    {\"comment\":\"WKP_OFFICIAL_NAME\", \"name\":\"OfficialName\",\"flatFileIndex\":82}," + 
      "                    {\"comment\":\"WKP_STATUS_COD\",  \"name\":\"ValidationStatus\",\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\",\"flatFileIndex\":87}," + 
      "                    {\"comment\":\"WKP_NUM_BEDS\", \"name\":\"TotalStaffedBeds\",\"flatFileIndex\":89}," + 
      "                    {\"comment\":\"WKP_NUM_PATIENTS\", \"name\":\"NumPatients\",\"flatFileIndex\":90}," + 
      "                    {\"comment\":\"WKP_NUM_MEDICAL_EMPLOYEES\", \"name\":\"NumEmployees\",\"flatFileIndex\":91}," + 
      "                    {\"comment\":\"ClassofTradeN\", \"name\":\"ClassofTradeN\",\"entityType\":1,\"retioTemplateType\":1,\"attributes\":[" + 
      "                        {\"comment\":\"WKP_ACTIVITYLOC_COD\", \"name\":\"Classification\",\"flatFileIndex\":86,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_HCO_CLASSOFTRADEN_CLASSIFICATION\"}," + 
      "                        {\"comment\":\"WKP_WKPTYPE_COD\", \"name\":\"FacilityType\",\"lookupHeader\":\"LKUP_IMS_HCO_CLASSOFTRADEN_FACILITYTYPE\",\"dataType\":2,\"flatFileIndex\":80}" + 
      "                    ]}," + 
      "                    {\"comment\":\"WKP_EMAIL_1\", \"comment_TODO\":\"verify this\",\"name\":\"Email\",\"entityType\":1,\"requiredFlatFileIndexes\":[92],\"retioTemplateType\":1,\"attributes\":[" + 
      "                        {\"name\":\"Email\",\"flatFileIndex\":92}" + 
      "                    ]}," + 
      "                    {\"comment\":\"WKP_URL\", \"name\":\"WebsiteURL\",\"flatFileIndex\":93}," + 
      "                    {\"comment\":\"WKP_TELEPHONE_PHONE\", \"name\":\"Phone\",\"entityType\":2,\"reltioFieldPath\":\"value.Phone\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[94], \"attributes\":[" + 
      "                        {\"comment\":\"WKP_TELEPHONE_PHONE\", \"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":94}," + 
      "                        {\"comment\":\"WKP_TELEPHONE_PHONE\", \"name\":\"TypeIMS\",\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"isKey\":true,\"keyValue\":\"PH\", \"value\":\"PH\"}" + 
      "                    ]}," + 
      "                    {\"comment\":\"WKP_TELEPHONE_FAX\", \"name\":\"Phone\",\"entityType\":2,\"reltioFieldPath\":\"value.Phone\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[95], \"attributes\":[" + 
      "                        {\"comment\":\"WKP_TELEPHONE_FAX\", \"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":95}," + 
      "                        {\"comment\":\"WKP_TELEPHONE_FAX\", \"name\":\"TypeIMS\",\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"isKey\":true,\"keyValue\":\"FX\", \"value\":\"FX\"}" + 
      "                    ]}," + 
      "                    {\"comment\":\"WKP_SPECIALITY_1\", \"name\":\"Specialities\",\"entityType\":2,\"reltioFieldPath\":\"value.Specialities\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[96], \"attributes\":[" + 
      "                        {\"comment\":\"WKP_SPECIALITY_1\", \"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":96,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                        {\"comment\":\"WKP_SPECIALITY_1\", \"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"dataType\":2,\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                        {\"comment\":\"WKP_SPECIALITY_1\", \"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" + 
      "                    ]}," + 
      "                    {\"comment\":\"WKP_SPECIALITY_2\", \"name\":\"Specialities\",\"entityType\":2,\"reltioFieldPath\":\"value.Specialities\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[97], \"attributes\":[" + 
      "                        {\"comment\":\"WKP_SPECIALITY_2\", \"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":97,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                        {\"comment\":\"WKP_SPECIALITY_2\", \"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"dataType\":2,\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                        {\"comment\":\"WKP_SPECIALITY_2\", \"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" + 
      "                    ]}," + 
      "                    {\"comment\":\"WKP_SPECIALITY_3\", \"name\":\"Specialities\",\"entityType\":2,\"reltioFieldPath\":\"value.Specialities\",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[98], \"attributes\":[" + 
      "                        {\"comment\":\"WKP_SPECIALITY_3\", \"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":98,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," + 
      "                        {\"comment\":\"WKP_SPECIALITY_3\", \"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"dataType\":2,\"lookupHeader\":\"SPEC_TYPE\"}," + 
      "                        {\"comment\":\"WKP_SPECIALITY_3\", \"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" + 
      "                    ]}," + 
      "                   {\"comment\":\"WKP_EXTERNAL_COD_E1\", \"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[99, 119], \"attributes\":[" + 
      "                       {\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":99}," + 
      "                       {\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"1\"}," + 
      "                       {\"name\":\"Type\",\"isKey\":true,\"flatFileIndex\":119}" + 
      "                    ]}," + 
      "                   {\"comment\":\"WKP_ID\", \"name\":\"Identifiers\",\"enable\":false,\"entityType\":2,\"retioTemplateType\":1, \"attributes\":[" + 
      "                       {\"name\":\"ID\",\"isKey\":false, \"flatFileIndex\":100}" + 
      "                    ]}" + 
      "                ]" + 
      "            }," + 
      "          {\"name\":\"Address\",\"enable\":true,\"entityType\":3,\"retioTemplateType\":1,\"refEntityFlatFileIndex\":116, \"comment_id\":\"ADR_ID\",\"attributes\":[" + 
      "                    {\"comment\":\"WKP_ADR1_BUILDING_LABEL\", \"enable\":true,\"name\":\"BuildLabel\",\"flatFileIndex\":102}," + 
      "                    {\"comment\":\"WKP_ADR1_PO_BOX_LBL\", \"enable\":true,\"name\":\"POBox\",\"flatFileIndex\":103}," + 
      "                    {\"comment\":\"ADR1_COUNTRY\", \"name\":\"Country\",\"flatFileIndex\":104,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_COUNTRY_CODE\"}," + 
      "                    {\"comment\":\"ADR1_ADDRESS_LBL\", \"name\":\"AddressLine1\",\"flatFileIndex\":105}," + 
      "                    {\"comment\":\"ADR1_ADDRESS_LBL_2\", \"name\":\"AddressLine2\",\"flatFileIndex\":106}," + 
      "                    {\"comment\":\"ADR1_VILLAGE_LBL\", \"name\":\"City\",\"flatFileIndex\":108}," + 
      "                    {\"comment\":\"Nested Zip\", \"name\":\"Zip\",\"entityType\":1,\"attributes\":[" + 
      "                        {\"comment\":\"ADR1_LGPOSTCODE\", \"name\":\"Zip5\",\"flatFileIndex\":110}" + 
      "                    ]}," + 
      "                    {\"comment\":\"ADR1_DISPATCH_LBL\", \"name\":\"PostalCity\",\"flatFileIndex\":111}," + 
      "                    {\"comment\":\"ADR1_SUBDIVISION_COD_3\", \"name\":\"StateProvinceCode\",\"flatFileIndex\":113,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_STATE_CODE\"}," + 
      "                    {\"comment\":\"Unit\", \"name\":\"Unit\",\"enable\":true,\"entityType\":2,\"requiredFlatFileIndexes\":[114],\"attributes\":[" + 
      "                        {\"comment\":\"Must equal ETA\", \"name\":\"UnitName\",\"isKey\":true,\"keyValue\":\"ETA\"}," + 
      "                        {\"comment\":\"ADR1_SUBDIVISION_COD_2\", \"name\":\"UnitValue\",\"isKey\":false,\"flatFileIndex\":114}" + 
      "                    ]}," + 
      "                    {\"comment\":\"BRICK\",  \"comment_TODO\":\"verify this\", \"name\":\"Brick\",\"enable\":true, \"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[115], \"attributes\":[" + 
      "                        {\"name\":\"BrickValue\",\"isKey\":false, \"dataType\":2, \"lookupHeader\":\"LKUP_IMS_BRICK_VALUE\",\"flatFileIndex\":115}," + 
      "                        {\"name\":\"Type\",\"isKey\":true,\"keyValue\":\"GEO1\"}]}" + 
      "                ]}" + 
      "            ]" + 
      "      }" + 
      "  ]" + 
      "}";
  /**
   * Mapping config for the HCO entity, with its own column layout: country at 49,
   * flatFileReltioIdIndex at 45, and the address reference id at 62. Position 62 is also mapped as
   * the SourceAddressID attribute, so that one position feeds both the reference key and an
   * attribute. Zip here has no entityType and names reltioFieldPath value.Zip|0 instead. The Phone
   * TypeIMS keys and the SpecialtyType keys carry no lookupHeader here, unlike in the HCP configs.
   * idTypesByCountry lists different new_fields per country than the HCP configs do. The highest
   * position this config reads is 63.
   */
  private String configOct2020Hco = "{  "
      + "  \"comment_entityType\": \"0: Simple, 1:Nested, 2:Collection, 3:RefEntity, 4;ExternalInfo 5:RefEntitySingle, 6:compareRefRelation,7:compareFieldRefEntityReplace\"," +
      "  \"comment_dataType\": \"0: String, 1: Date, 2: lookup, 3: boolean, 4: timestamp\"," +
      "  \"comment_loggingLevel\":\"0: No logs, 1: error logs, 2: info, 3: debug\"," +
      "  \"loggingLevel\":   3," +
      "  \"inputFileHeaderRow\" : true," +
      "  \"enableLookups\" : true," +
      "  \"idTypesByCountry\":[" +
      "     {\"country\":\"NL\",\"new_fields\":[{\"field_value\":\"WNL.REX.E0\"},{\"field_value\":\"WNL.REX.I0\"}]}," +
      "     {\"country\":\"US\",\"new_fields\":[{\"field_value\":\"WUS.REX.E0\"}]}" +
      "   ]," +
      "  \"entityDefs\":[" +
      "      {" +
      "          \"comment\": \"HCO\"," +
      "          \"reltioEntityType\": \"configuration/entityTypes/HCO\"," +
      "          \"flatFileDataSourceName\": \"VALREQ\"," +
      "          \"flatFileDataSourceValueIndex\": 16," +
      "          \"flatFileSourceTableName\": \"HCO\"," +
      "          \"flatFileCountryIndex\": 49," +
      "          \"flatFileReltioIdIndex\": 45," +
      "          \"entityFieldDefs\": [ " +
      "               {\"comment\":\"WKP_USUAL_NAME\", \"name\":\"Name\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":20}]}," +
      "               {\"comment\":\"WKP_PARENT_USUAL_NAME\", \"name\":\"ParentCompany\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":22}]}," +
      "               {\"comment\":\"WKP_OFFICIAL_NAME\", \"name\":\"OfficialName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":24}]}," +
      "               {\"comment\":\"WKP_STATUS_COD\",  \"name\":\"ValidationStatus\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":31,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\"}]}," +
      "               {\"comment\":\"WKP_NUM_BEDS\", \"name\":\"TotalStaffedBeds\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":33}]}," +
      "               {\"comment\":\"WKP_NUM_PATIENTS\", \"name\":\"NumPatients\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":34}]}," +
      "               {\"comment\":\"WKP_NUM_MEDICAL_EMPLOYEES\", \"name\":\"NumEmployees\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":35}]}," +
      "               {\"name\":\"ClassofTradeN\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1,\"attributes\":[" +
      "                    {\"comment\":\"WKP_TYPE_COD\", \"name\":\"FacilityType\",\"lookupHeader\":\"LKUP_IMS_HCO_CLASSOFTRADEN_FACILITYTYPE\",\"dataType\":2,\"flatFileIndex\":28}," +
      "                    {\"comment\":\"WKP_ACTIVITYLOC_COD\", \"name\":\"Classification\",\"flatFileIndex\":30,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_HCO_CLASSOFTRADEN_CLASSIFICATION\"}" +
      "                ]}," +
      "               {\"comment_TODO\":\"verify this\",\"name\":\"Email\",\"entityType\":1,\"retioTemplateType\":1,\"enable\":true,\"attributes\":[" +
      "                    {\"comment\":\"WKP_EMAIL_1\", \"name\":\"Email\",\"flatFileIndex\":36}" +
      "                ]}," +
      "               {\"comment\":\"WKP_URL\", \"name\":\"WebsiteURL\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":37}]}," +
      "               {\"comment\":\"WKP_TELEPHONE_PHONE\", \"name\":\"Phone\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[38],\"attributes\":[" +
      "                    {\"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":38}," +
      "                    {\"name\":\"TypeIMS\",\"isKey\":true,\"keyValue\":\"PH\"}" +
      "               ]}," +
      "               {\"comment\":\"WKP_TELEPHONE_FAX\", \"name\":\"Phone\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[39],\"attributes\":[" +
      "                    {\"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":39}," +
      "                    {\"name\":\"TypeIMS\",\"isKey\":true,\"keyValue\":\"FX\"}" +
      "               ]}," +
      "               {\"comment\":\"WKP_SPECIALITY_1\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[40], \"attributes\":[" +
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":40,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," +
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\"}," +
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}" +
      "               ]}," +
      "               {\"comment\":\"WKP_SPECIALITY_2\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[41], \"attributes\":[" +
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":41,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," +
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\"}," +
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}" +
      "               ]}," +
      "               {\"comment\":\"WKP_SPECIALITY_3\", \"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[42], \"attributes\":[" +
      "                    {\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":42,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}," +
      "                    {\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\"}," +
      "                    {\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}" +
      "               ]}," +
      "               {\"comment\":\"WKP_EXTERNAL_COD_E1\", \"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[43], \"attributes\":[" +
      "                   {\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":43}," +
      "                   {\"name\":\"Type\",\"isKey\":true,\"dataType\":2, \"lookupHeader\":\"LKUP_IMS_HCO_IDENTIFIER_TYPE\", \"flatFileIndex\":63}," +
      "                   {\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"1\"}" +
      "                ]}," +
      "                {\"name\":\"Address\",\"enable\":true,\"entityType\":3,\"retioTemplateType\":1,\"refEntityFlatFileIndex\":62, \"comment_id\":\"ADR_ID\",\"attributes\":[" +
      "                          {\"comment\":\"WKP_ADR1_BUILDING_LABEL\", \"name\":\"BuildLabel\",\"flatFileIndex\":47}," +
      "                          {\"comment\":\"WKP_ADR1_PO_BOX_LBL\", \"name\":\"POBox\",\"flatFileIndex\":48}," +
      "                          {\"comment\":\"ADR1_COUNTRY\", \"name\":\"Country\",\"flatFileIndex\":49,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_COUNTRY_CODE\"}," +
      "                          {\"comment\":\"ADR1_ADDRESS_LBL\", \"name\":\"AddressLine1\",\"flatFileIndex\":50}," +
      "                          {\"comment\":\"ADR1_ADDRESS_LBL_2\", \"name\":\"AddressLine2\",\"flatFileIndex\":51}," +
      "                          {\"comment\":\"ADR1_VILLAGE_LBL\", \"name\":\"City\",\"flatFileIndex\":53}," +
      "                          {\"comment\":\"Nested Zip\", \"comment_2\":\"TODO: verifyt query\", \"name\":\"Zip\",\"reltioFieldPath\":\"value.Zip|0\",\"attributes\":[" +
      "                              {\"comment\":\"ADR1_LGPOSTCODE\", \"name\":\"Zip5\",\"flatFileIndex\":55}" +
      "                          ]}," +
      "                          {\"comment\":\"ADR1_DISPATCH_LBL\", \"comment_2\":\"TODO: Verify this\", \"name\":\"PostalCity\",\"flatFileIndex\":56}," +
      "                          {\"comment\":\"ADR1_SUBDIVISION_COD_3\", \"name\":\"StateProvinceCode\",\"flatFileIndex\":58,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_STATE_CODE\"}," +
      "                          {\"comment\":\"Unit\", \"name\":\"Unit\",\"enable\":true,\"entityType\":2,\"requiredFlatFileIndexes\":[59],\"attributes\":[" +
      "                              {\"comment\":\"Must equal ETA\", \"name\":\"UnitName\",\"isKey\":true,\"keyValue\":\"ETA\"}," +
      "                              {\"comment\":\"ADR1_SUBDIVISION_COD_2\", \"name\":\"UnitValue\",\"isKey\":false,\"flatFileIndex\":59}" +
      "                          ]}," +
      "                          {\"comment\":\"BRICK\", \"name\":\"Brick\",\"enable\":true, \"entityType\":2,\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[60], \"attributes\":[" +
      "                              {\"name\":\"BrickValue\",\"isKey\":false, \"dataType\":2, \"lookupHeader\":\"LKUP_IMS_BRICK_VALUE\",\"flatFileIndex\":60}," +
      "                              {\"name\":\"Type\",\"isKey\":true,\"keyValue\":\"GEO1\"}]}," +
      "                          {\"comment\":\"ADR_ID\", \"name\":\"SourceAddressID\",\"enable\":true,\"flatFileIndex\":62}" +
      "                       ]" +
      "                 }" +
      "             ]" +
      "      }" +
      "  ]" +
      "}";

  /**
   * JUnit runs setUp ahead of every test method in this class. Logger.loggerlevel is a static
   * field, so the value set here stays in force for all later code in the same run.
   */
  @Before
  /**
   * Initializes the test by setting the logging level.
   */
  public void setUp() throws JSONException, Exception {
    // Level 3 is debug in the configs' comment_loggingLevel table (0 no logs, 1 error, 2 info, 3
    // debug), which matches their loggingLevel of 3. Each test calls Logger.info before its config
    // is initialized, so the level has to be set here already.
    Logger.loggerlevel = 3;
  }

  /**
   * Builds an HCP insert message from configOct2020Hcp and the sample record and writes it to the
   * log.
   */
  @Test
  public void testCreateHcpOct2020() throws Exception {

    // The banner goes to the log before anything is parsed, so if a later step throws, the last
    // banner in the log names the test that was running. JUnit 4 does not promise to run test
    // methods in declaration order. The banner, not the position in the log, is what tells the HCP
    // output apart from the HCO output.
    Logger.info("\n***** Test Create HCP*****");
    // Pointing this reference at configHcp runs the same steps against the other HCP layout, whose
    // activitywith attributes use different target names. All positions stay the same, so the
    // record needs no change. Traced against the sample record, the Phone entry's required
    // position 49 holds 9876543210. The Specialities entries at 51, 52 and 53 read 0006, 001R and
    // 002W, and positions 54 to 62, required by the other Specialities entries, are empty. The
    // activitywith reference id at position 65 is empty as well.
    String config = configOct2020Hcp;
    // new JSONObject throws JSONException on malformed text. A stray quote or comma in the config
    // literal therefore fails the test at this line, before any mapping runs.
    JSONObject jsonConfig = new JSONObject(config);
    // Later steps read the object this call returns, so entityDef is taken from it and not from
    // jsonConfig.
    JSONObject jsonConfigInitialized = ConfigFile.initializeConfigFile(jsonConfig);
    // Each config holds exactly one entity definition. getJSONArray and getJSONObject throw
    // JSONException if entityDefs is missing or empty.
    JSONObject entityDef = jsonConfigInitialized.getJSONArray("entityDefs").getJSONObject(0);

    // Sample record with 117 double-quoted fields separated by |, at positions 0 to 116. Its
    // positions line up with the HCP config: 27 is Testfirst, 30 is Testlast, 104 is CH for
    // flatFileCountryIndex and 110 is 1424 for Zip5. Position 21 (flatFileReltioIdIndex) is empty.
    // So are 63 and 64, the requiredFlatFileIndexes of the two individual Identifiers entries, and
    // 99, one of the two required positions of WKP_EXTERNAL_COD_E1.
    String strFlatFileRecord = "\"Q\"|\"2017-10-12T12:40:12\"|\"2017-10-12T12:40:12\"|\"LINE\"|\"Dataload\"|\"TERRITORY\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"AUTOHCPINSERT_20451\"|\"I\"|\"Data change request for insert HCP\"|\"1082\"|\"MI\"|\"\"|\"0001\"|\"000X\"|\"000A\"|\"002F\"|\"Mr\"|\"Testfirst\"|\"\"|\"Testmiddle\"|\"Testlast\"|\"\"|\"\"|\"\"|\"1989\"|\"1970\"|\"--06-26\"|\"2007-06-26\"|\"0001\"|\"\"|\"0001\"|\"\"|\"Y\"|\"Y\"|\"Y\"|\"Y\"|\"0001\"|\"email@company.example\"|\"https://test.reltio.com/ui/TENANT_ID\"|\"9876543210\"|\"fr\"|\"0006\"|\"001R\"|\"002W\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"2012-10-08\"|\"9999-12-31\"|\"0001\"|\"\"|\"email@company.example\"|\"https://test.reltio.com/ui/TENANT_ID\"|\"9876543210\"|\"\"|\"Cabinet mÃ©dical\"|\"\"|\"Cabinet\"|\"\"|\"005H\"|\"\"|\"Cabinet mÃ©dical off\"|\"\"|\"\"|\"\"|\"000Z\"|\"0001\"|\"\"|\"500\"|\"400\"|\"50\"|\"email@company.example\"|\"https://test.reltio.com/ui/TENANT_ID\"|\"+41 00 000 00 01\"|\"+41 00 000 00 02\"|\"0006\"|\"001R\"|\"002W\"|\"\"|\"\"|\"\"|\"Building1\"|\"PO1\"|\"CH\"|\"Rue Exemple 1\"|\"\"|\"\"|\"Champagne\"|\"\"|\"1424\"|\"Champagne\"|\"\"|\"\"|\"\"|\"\"|\"\"";
    // Adds five unquoted empty fields after position 116, so the record runs to position 121. The
    // Identifiers Type attributes read 117 and 118, and WKP_EXTERNAL_COD_E1 requires 119. Without
    // these fields those indexes would point past the end of the record.
    strFlatFileRecord += "|||||";

    // A new builder in each test, so a field set on one builder does not carry over into the other
    // test.
    JsonBuilder builder = new JsonBuilder();
    // DCRWithIgnore is a builder field and only reaches BuildEntityInsertMessage. load2 is static
    // and never receives the builder.
    builder.DCRWithIgnore = true;
    // The data source name and value are passed in here. The record's own data source value at
    // position 16 stays in ffRec.
    String dataSourceName = "IMSHCRS";
    // The value sits in a local together with the name above, so both can be changed in one place
    // for this test. The HCO test repeats the same two literals in its own locals, so a change
    // made here does not reach it.
    String dataSourceValue = "Test-v6GyR5V";
    // One buffer collects error text from both load2 and BuildEntityInsertMessage, so messages
    // from the two steps end up together in it.
    StringBuilder sbError = new StringBuilder();
    // The delimiter is written as the escaped regex \| because a bare | in a regex matches the
    // empty string. The double quote is passed as the field quote character, and US as the country
    // argument.
    FlatFileRecord ffRec = FlatFileRecord.load2(strFlatFileRecord, null, "\\|", "\"", "US", sbError);
    // The value comes before the name in the argument list. Both are Strings, so swapping them
    // still compiles and only shows up in the output.
    JSONArray body = builder.BuildEntityInsertMessage(ffRec, entityDef, dataSourceValue, dataSourceName, sbError);
    // JSONArray.toString gives compact JSON with no line breaks or indentation.
    String result = body.toString();

    // A fixed label printed just before the message, so the single line of JSON after it can be
    // found among the debug output that loggingLevel 3 allows. Both tests print the same label,
    // and the banner at the start of each test tells the two messages apart.
    Logger.info("\nInsert Message");
    // Printed through Logger.info, which the config table places at level 2. setUp has already
    // raised the level to 3.
    Logger.info(result);

    // The assertion compares the constant 1 with itself, so it holds on every run. The test fails
    // only when a step above throws, which JUnit reports through the declared throws Exception.
    // The contents of the message are read from the log line above.
    Assert.assertEquals(1, 1);
  }

  /**
   * Builds an HCO insert message from configOct2020Hco, reusing the record from the HCP test.
   */
  @Test
  public void testCreateHcoOct2020() throws Exception {

    // The banner is written before the config string is parsed, so a parse error in
    // configOct2020Hco appears in the log right after this line and not after the HCP banner.
    Logger.info("\n***** Test Create HCO *****");
    // Traced against the shared record, this layout reads different values than the HCP one.
    // Country position 49 holds 9876543210, flatFileReltioIdIndex 45 holds Y, Name at 20 holds MI
    // and the identifier ID at 43 holds Y. Some required positions are empty: 39 for the fax Phone
    // entry, 41 for the second Specialities entry, 59 for Unit and 60 for Brick. Positions 38
    // (0001), 40 (0001) and 42 (Y) hold values, and the address reference id at 62 is empty.
    String config = configOct2020Hco;
    // Each run builds a new JSONObject from the immutable field string. Initializing that object
    // below cannot change what another test parses from the same field.
    JSONObject jsonConfig = new JSONObject(config);
    // Same step as in the HCP test; a malformed literal fails at the JSONObject constructor above,
    // not here.
    JSONObject jsonConfigInitialized = ConfigFile.initializeConfigFile(jsonConfig);
    // configOct2020Hco also holds a single entity definition, so index 0 is the HCO definition.
    JSONObject entityDef = jsonConfigInitialized.getJSONArray("entityDefs").getJSONObject(0);

    // The same record as in testCreateHcpOct2020. configOct2020Hco reads it at its own positions,
    // for example 20 for Name, 43 for the identifier ID and 62 for the address reference id.
    String strFlatFileRecord = "\"Q\"|\"2017-10-12T12:40:12\"|\"2017-10-12T12:40:12\"|\"LINE\"|\"Dataload\"|\"TERRITORY\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"AUTOHCPINSERT_20451\"|\"I\"|\"Data change request for insert HCP\"|\"1082\"|\"MI\"|\"\"|\"0001\"|\"000X\"|\"000A\"|\"002F\"|\"Mr\"|\"Testfirst\"|\"\"|\"Testmiddle\"|\"Testlast\"|\"\"|\"\"|\"\"|\"1989\"|\"1970\"|\"--06-26\"|\"2007-06-26\"|\"0001\"|\"\"|\"0001\"|\"\"|\"Y\"|\"Y\"|\"Y\"|\"Y\"|\"0001\"|\"email@company.example\"|\"https://test.reltio.com/ui/TENANT_ID\"|\"9876543210\"|\"fr\"|\"0006\"|\"001R\"|\"002W\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"\"|\"2012-10-08\"|\"9999-12-31\"|\"0001\"|\"\"|\"email@company.example\"|\"https://test.reltio.com/ui/TENANT_ID\"|\"9876543210\"|\"\"|\"Cabinet mÃ©dical\"|\"\"|\"Cabinet\"|\"\"|\"005H\"|\"\"|\"Cabinet mÃ©dical off\"|\"\"|\"\"|\"\"|\"000Z\"|\"0001\"|\"\"|\"500\"|\"400\"|\"50\"|\"email@company.example\"|\"https://test.reltio.com/ui/TENANT_ID\"|\"+41 00 000 00 01\"|\"+41 00 000 00 02\"|\"0006\"|\"001R\"|\"002W\"|\"\"|\"\"|\"\"|\"Building1\"|\"PO1\"|\"CH\"|\"Rue Exemple 1\"|\"\"|\"\"|\"Champagne\"|\"\"|\"1424\"|\"Champagne\"|\"\"|\"\"|\"\"|\"\"|\"\"";
    // The same five-field padding as in the HCP test. The HCO config reads no position above 63,
    // so here the padding only keeps the record identical between the two tests.
    strFlatFileRecord += "|||||";

    // The only builder state this test sets is DCRWithIgnore on the next line. The record, the
    // entity definition, the data source pair and the error buffer all reach the build through its
    // arguments.
    JsonBuilder builder = new JsonBuilder();
    // Set before the build call, as in the HCP test. The flag lives on this builder instance only.
    builder.DCRWithIgnore = true;
    // Both configs name VALREQ as flatFileDataSourceName, while this argument passes IMSHCRS, so
    // the logged message shows which of the two names the builder writes.
    String dataSourceName = "IMSHCRS";
    // The same value as in the HCP test. Both configs point flatFileDataSourceValueIndex at 16,
    // which holds AUTOHCPINSERT_20451 in the shared record. Because the two differ, the output
    // shows whether the passed value or the record's value was used.
    String dataSourceValue = "Test-v6GyR5V";
    // The buffer starts empty in this test. Any text it holds after the build comes only from this
    // test's load2 and BuildEntityInsertMessage calls, with nothing carried over from the HCP
    // test.
    StringBuilder sbError = new StringBuilder();
    // The same delimiter, quote character and country arguments as in the HCP test, so any
    // difference in output comes from the config alone.
    FlatFileRecord ffRec = FlatFileRecord.load2(strFlatFileRecord, null, "\\|", "\"", "US", sbError);
    // Same argument order as in the HCP test: value, then name.
    JSONArray body = builder.BuildEntityInsertMessage(ffRec, entityDef, dataSourceValue, dataSourceName, sbError);
    // The whole insert message is this one JSONArray. Converting it to a string once gives the
    // single value that the second log call below writes.
    String result = body.toString();

    // The same label as in the HCP test, written just before the message so the JSON line can be
    // found in the debug output.
    Logger.info("\nInsert Message");
    // The compact message is written as one log line. Its values come from the HCO positions
    // traced above, such as MI for Name from position 20.
    Logger.info(result);

    // As in the HCP test, the constant comparison always holds. A failure in this method can come
    // only from an exception thrown by an earlier step.
    Assert.assertEquals(1, 1);
  }
}
