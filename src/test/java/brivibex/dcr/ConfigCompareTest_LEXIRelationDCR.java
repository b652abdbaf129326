/*
 * Runs one comparison of a relation JSON against a pipe-delimited input row under an HCP entity
 * definition, then prints the resulting change list and the update bodies built from it. The test
 * builds the config JSON and lets ConfigFile prepare it. It keeps only entityDefs[0] and hands
 * that, the relation and the row to Compare.execute. The returned ChangeInfo list and the first
 * change's FlatFileRecord then feed two JsonBuilder methods, and the second body is reshaped by
 * modifyJsonBodyWithEntityDef, which finds each change by name through getChangeDetails.
 * modifyJsonBodySpl and getIgnoreAttrUri are a separate pair that fold insert entries under the
 * uri of the first IGNORE_ATTRIBUTE entry, and the test method here does not call them.
 */
package brivibex.dcr;

import java.util.Iterator;
import java.util.List;

import brivibex.config.ChangeInfo;
import brivibex.config.Compare;
import brivibex.config.ConfigFile;
import brivibex.config.FlatFileRecord;
import brivibex.config.JsonBuilder;
import brivibex.config.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * this class contains unit tests
 */
public class ConfigCompareTest_LEXIRelationDCR {
    /**
     * Class-level hook that runs once before any test in the class; its body is empty, so no
     * shared state is prepared for the tests.
     */
    @BeforeClass
    public static void setUp() {
    }

    /**
     * Per-test hook with an empty body, so each test method builds all of its own inputs and
     * shares nothing through instance fields.
     */
    @Before
    public void setUpPerMethod() throws Exception {
    }

    /**
     * Has no assertions, so it passes as long as no exception escapes. It fails on a JSONException
     * while parsing any of the JSON strings, or on an IndexOutOfBoundsException when Compare
     * returns an empty change list.
     */
    @Test
    public void testComapre_MethodCompareRecord_RelationsLEXI() throws Exception {
        // loggerlevel is a static field, so this level also stays in force for any later test in
        // the same JVM; it is set before the config is parsed, even though the config carries its
        // own loggingLevel of 3.
        Logger.loggerlevel = 3;

        // 3: debug
        String configFlatFile = "{" +
                "\"comment_entityType\":\"0: Simple, 1:Nested, 2:Collection, 3:RefEntity, 4;ExternalInfo 5:RefEntitySingle, 6:compareRefRelation,7:compareFieldRefEntityReplace\"," +

                "\"comment_dataType\":\"0: String, 1: Date, 2: lookup, 3: boolean, 4: timestamp\"," +

                "\"comment_loggingLevel\":\"0: No logs, 1: error logs, 2: info, 3: debug\"," +

                "\"loggingLevel\":3," +
                "\"inputFileHeaderRow\":true," +
                "\"enableLookups\":true," +
                "\"idTypesByCountry\":" +
                "[" +
                "{\"country\":\"NL\",\"new_fields\":[{\"field_value\":\"WNL.REX.AP\"},{\"field_value\":\"WNL.REX.E7\"},{\"field_value\":\"WNL.REX.E0\"}]}," +
                "{\"country\":\"US\",\"new_fields\":[{\"field_value\":\"WUS.REX.AP\"},{\"field_value\":\"WUS.REX.E7\"},{\"field_value\":\"WUS.REX.E0\"}]}" +
                "]," +

                "\"entityDefs\":" +
                "[" +
                "{" +
                "\"comment\":\"HCP\"," +
                "\"reltioEntityType\":\"configuration/entityTypes/HCP\"," +
                "\"flatFileDataSourceName\":\"VALREQ\"," +
                "\"flatFileDataSourceValueIndex\":16," +
                "\"flatFileSourceTableName\":\"HCP\"," +
                "\"flatFileCountryIndex\":104," +
                "\"flatFileReltioIdIndex\":21," +
                "\"entityFieldDefs\":" +
                "[" +
                "{\"comment\":\"IND_ID\",\"comment_2\":\"DO NOT Enable this\",\"name\":\"IndId\",\"enable\":false,\"attributes\":[{\"flatFileIndex\":21}]},"
                +
                "{\"comment\":\"IND_GENDER_COD\",\"name\":\"Gender\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":22,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_GENDER\"}]},"
                +
                "{\"comment\":\"IND_PREFIXNAME_COD\",\"name\":\"Prefix\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":23,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_PREFIX\"}]},"
                +
                "{\"comment\":\"IND_TITLE_COD\",\"name\":\"Title\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":24,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_PROF_TITLE\"}]},"
                +
                "{\"comment\":\"IND_ACADEMIC_TITLE\",\"name\":\"DegreeCode\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":25,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_DEGREE\"}]},"
                +
                "{\"comment\":\"IND_STDOPENING\",\"name\":\"SalutationName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":26}]},"
                +
                "{\"comment\":\"IND_FIRSTNAME\",\"name\":\"FirstName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":27}]},"
                +
                "{\"comment\":\"IND_MIDDLENAME\",\"name\":\"Country\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":29}]},"
                +
                "{\"comment\":\"IND_LASTNAME\",\"name\":\"LastName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":30}]},"
                +
                "{\"comment\":\"MAIDENNAME\",\"name\":\"FormerLastName\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":32}]},"
                +

                "{\"name\":\"Education\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1," +
                "\"attributes\":[{\"comment\":\"IND_THESYEAR\",\"name\":\"YearOfGraduation\",\"flatFileIndex\":34},"
                +
                "{\"comment\":\"IND_ORIGIN_UNIVERSITY\",\"name\":\"SchoolName\",\"lookupHeader\":\"LKUP_IMS_SCHOOL_CODE\",\"dataType\":2,\"flatFileIndex\":46}]},"
                +
                "{\"comment\":\"IND_BIRTH_YEAR\",\"name\":\"YoB\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":35}]},"
                +
                "{\"comment\":\"IND_BIRTH_DAY\",\"name\":\"DoB\",\"enable\":true,\"attributes\":" +
                "[{\"dataType\":1" +
                ",\"preprocess_concat\":\"" + "[35][36]" + "\"" +
                ",\"preprocess_concat_allFieldsRequired\":true" +
                ",\"dateFormat\":\"yyyy--MM-dd" + "\"" +
                ",\"flatFileIndex\":36}]},"
                +
                "{\"comment\":\"IND_FIRSTSETDATE\",\"name\":\"FirstSetDate\",\"enable\":true,\"attributes\":[{\"dataType\":1,\"dateFormat_comment\":\"yyyy-MM-dd'T'HH:mm:ss\",\"dateFormat\":\"yyyy-MM-dd\",\"flatFileIndex\":37}]},"
                +
                "{\"comment\":\"IND_INDTYPE_COD\",\"name\":\"SubTypeCode\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":38,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_HCP_SUBTYPE\"}]},"
                +
                "{\"comment\":\"IND_STATUS_COD\",\"name\":\"ValidationStatus\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":40,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\"}]},"
                +
                "{\"comment\":\"Nested Privacy\",\"name\":\"PrivacyPreferences\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1," +
                "\"attributes\":[{\"comment\":\"IND_NO_CALL\",\"name\":\"PhoneOptOut\",\"dataType\":3,\"flatFileIndex\":42},"
                +
                "{\"comment\":\"IND_NO_VISIT\",\"name\":\"VisitOptOut\",\"dataType\":3,\"flatFileIndex\":43},"
                +
                "{\"comment\":\"IND_NO_EMAIL\",\"name\":\"EmailOptOut\",\"dataType\":3,\"flatFileIndex\":44},"
                +
                "{\"comment\":\"IND_NO_MAIL\",\"name\":\"MailOptOut\",\"dataType\":3,\"flatFileIndex\":45}]},"
                +

                "{\"comment\":\"IND_EMAIL_1\",\"name\":\"Email\",\"enable\":true,\"entityType\":1,\"retioTemplateType\":1," +
                "\"attributes\":[{\"name\":\"Email\",\"flatFileIndex\":47}]},"
                +
                "{\"comment\":\"IND_URL\",\"name\":\"WebsiteURL\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":48}]},"
                +

                "{\"comment\":\"IND_TELEPHONE_MOBILE\",\"name\":\"Phone\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1," +
                "\"requiredFlatFileIndexes\":[49]," +
                "\"attributes\":[{\"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":49},{\"name\":\"TypeIMS\",\"isKey\":true,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"keyValue\":\"CE\",\"value\":\"CE\"}]},"
                +
                "{\"comment\":\"IND_LNG_EID\",\"name\":\"PreferredLanguage\",\"enable\":true,\"attributes\":[{\"flatFileIndex\":50}]},"
                +

                "{\"comment\":\"IND_SPECIALITY_1\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[51]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":51,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"dataType\":2,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}]},"
                +
                "{\"comment\":\"IND_SPECIALITY_2\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[52]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":52,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"dataType\":2,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}]},"
                +
                "{\"comment\":\"IND_SPECIALITY_3\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[53]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":53,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"dataType\":2,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}]},"
                +

                "{\"comment\":\"IND_EDUCATION_1\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[54]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":54,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"EDUC\",\"value\":\"EDUC\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}]},"
                +
                "{\"comment\":\"IND_EDUCATION_2\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[55]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":55,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"EDUC\",\"value\":\"EDUC\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}]},"
                +
                "{\"comment\":\"IND_EDUCATION_3\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[56]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":56,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"EDUC\",\"value\":\"EDUC\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}]},"
                +

                "{\"comment\":\"IND_TENDENCY_1\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[57]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":57,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"TEND\",\"value\":\"TEND\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}]},"
                +
                "{\"comment\":\"IND_TENDENCY_2\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[58]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":58,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"TEND\",\"value\":\"TEND\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}]},"
                +
                "{\"comment\":\"IND_TENDENCY_3\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[59]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":59,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"TEND\",\"value\":\"TEND\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}]},"
                +

                "{\"comment\":\"IND_QUALIFICATION_1\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[60]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":60,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"QUAL\",\"value\":\"QUAL\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}]},"
                +
                "{\"comment\":\"IND_QUALIFICATION_2\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[61]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":61,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"QUAL\",\"value\":\"QUAL\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}]},"
                +
                "{\"comment\":\"IND_QUALIFICATION_3\",\"name\":\"Specialities\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[62]," +
                "\"attributes\":[{\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":62,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"},{\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"QUAL\",\"value\":\"QUAL\",\"lookupHeader\":\"SPEC_TYPE\"},{\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}]},"
                +

                "{\"comment\":\"IND_EXTERNAL_COD_I1\",\"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[63]," +
                "\"attributes\":[" +
                "{\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":63}," +
                "{\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"1\"}," +
                "{\"name\":\"Type\",\"isKey\":true,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_HCP_IDENTIFIER_TYPE\"" +
                ",\"flatFileIndex\":117}" +
                "]}," +

                "{\"comment\":\"IND_EXTERNAL_COD_I2\",\"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[64]," +
                "\"attributes\":[" +
                "{\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":64}," +
                "{\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"2\"}," +
                "{\"name\":\"Type\",\"isKey\":true,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_HCP_IDENTIFIER_TYPE\"" +
                ",\"flatFileIndex\":118}" +
                "]}" +

                ",{\"name\":\"activitywith\",\"enable\":true,\"entityType\":3,\"retioTemplateType\":1" +
                ",\"isRefEntity\":true" +
                ",\"refEntityFlatFileIndex\":65" +
                ",\"comment_id\":\"ACT_ID\"" +
                ",\"attributes\":[" +
                "{\"comment\":\"ACT_WORKINGSTATUS_COD\",\"name\":\"WorkingStatus\",\"flatFileIndex\":66,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_WORKING_STATUS\"},"
                +

                "{\"comment\":\"ACT_ROLE_1\",\"comment_TODO\":\"verify this\",\"name\":\"AffiliationRole\"" +
                ",\"reltioFieldPath\":\"value.AffiliationRole\"" +
                ",\"requiredFlatFileIndexes\":[67],"
                +
                "\"attributes\":[" +
                "{\"name\":\"RoleName\",\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_ROLE\",\"isKey\":false,\"flatFileIndex\":67}"
                +
                "]}," +

                "{\"comment\":\"ACT_START_DAT\",\"comment_TODO\":\"verify this\",\"name\":\"startDate\",\"flatFileIndex\":68"
                +
                ",\"dataType\":4" +
                ",\"dateFormat\":\"yyyy-MM-dd\"}," +

                "{\"comment\":\"ACT_END_DAT\",\"comment_TODO\":\"verify this\",\"name\":\"endDate\",\"flatFileIndex\":69"
                +
                ",\"dataType\":4" +
                ",\"dateFormat\":\"yyyy-MM-dd\"}," +

                "{\"comment\":\"ACT_STATUS_COD\",\"name\":\"ActValidationStatus\",\"flatFileIndex\":70,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\"},"
                +

                "{\"comment\":\"ACT_EMAIL_1\",\"name\":\"ActEmail\"" +
                ",\"reltioFieldPath\":\"value.ActEmail\"" +
                ",\"requiredFlatFileIndexes\":[72],"
                +
                "\"attributes\":[" +
                "{\"name\":\"Email\",\"flatFileIndex\":72}]},"
                +

                "{\"comment\":\"ACT_URL\",\"name\":\"ActWebsiteURL\",\"flatFileIndex\":73}," +

                "{\"comment\":\"ACT_TELEPHONE_PHONE\",\"comment_TODO\":\"Verify This\",\"name\":\"ActPhone\"" +
                ",\"isCollection\":true" +
                ",\"requiredFlatFileIndexes\":[74]," +
                "\"attributes\":[" +
                "{\"name\":\"Number\",\"flatFileIndex\":74}," +
                "{\"name\":\"TypeIMS\",\"dataType\":2,\"isKey\":true,\"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"keyValue\":\"PH\"}]}"
                +

                ",{\"comment\":\"WKP_USUAL_NAME\",\"name\":\"Name\",\"flatFileIndex\":76}," +
                "{\"comment\":\"WKP_PARENT_USUAL_NAME\",\"name\":\"ParentSatellite\",\"flatFileIndex\":78},"
                +
                "{\"comment\":\"WKP_OFFICIAL_NAME\",\"name\":\"OfficialName\",\"flatFileIndex\":82},"
                +
                "{\"comment\":\"WKP_STATUS_COD\",\"name\":\"ValidationStatus\",\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_VAL_STATUS\",\"flatFileIndex\":87},"
                +

                "{\"comment\":\"WKP_NUM_BEDS\",\"name\":\"TotalStaffedBeds\",\"flatFileIndex\":89},"
                +
                "{\"comment\":\"WKP_NUM_PATIENTS\",\"name\":\"NumPatients\",\"flatFileIndex\":90},"
                +
                "{\"comment\":\"WKP_NUM_MEDICAL_EMPLOYEES\",\"name\":\"NumEmployees\",\"flatFileIndex\":91},"
                +

                "{\"comment\":\"ClassofTradeN\",\"name\":\"ClassofTradeN\",\"entityType\":1,\"retioTemplateType\":1," +
                "\"attributes\":" +
                "[{\"comment\":\"WKP_ACTIVITYLOC_COD\",\"name\":\"Classification\",\"flatFileIndex\":86,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_HCO_CLASSOFTRADEN_CLASSIFICATION\"}"
                +
                ",{\"comment\":\"WKP_WKPTYPE_COD\",\"name\":\"FacilityType\",\"lookupHeader\":\"LKUP_IMS_HCO_CLASSOFTRADEN_FACILITYTYPE\",\"dataType\":2,\"flatFileIndex\":80}]"
                +
                "}," +

                "{\"comment\":\"WKP_EMAIL_1\",\"comment_TODO\":\"verify this\",\"name\":\"Email\",\"entityType\":1,"
                +
                "\"requiredFlatFileIndexes\":[92]," +
                "\"retioTemplateType\":1,\"attributes\":[{\"name\":\"Email\",\"flatFileIndex\":92}]},"
                +
                "{\"comment\":\"WKP_URL\",\"name\":\"WebsiteURL\",\"flatFileIndex\":93}," +

                "{\"comment\":\"WKP_TELEPHONE_PHONE\",\"name\":\"Phone\",\"entityType\":2,"
                +
                "\"reltioFieldPath\":\"value.Phone\""
                +
                ",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[94],"
                +
                "\"attributes\":[{\"comment\":\"WKP_TELEPHONE_PHONE\",\"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":94}"
                +
                ",{\"comment\":\"WKP_TELEPHONE_PHONE\",\"name\":\"TypeIMS\",\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"isKey\":true"
                +
                ",\"keyValue\":\"PH\"" +
                ",\"value\":\"PH\"" +
                "}]},"
                +

                "{\"comment\":\"WKP_TELEPHONE_FAX\",\"name\":\"Phone\",\"entityType\":2,\"reltioFieldPath\":\"value.Phone\""
                +
                ",\"retioTemplateType\":1,\"requiredFlatFileIndexes\":[95],"
                +

                "\"attributes\":[{\"comment\":\"WKP_TELEPHONE_FAX\",\"name\":\"Number\",\"isKey\":false,\"flatFileIndex\":95}"
                +
                ",{\"comment\":\"WKP_TELEPHONE_FAX\",\"name\":\"TypeIMS\",\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_COMMUNICATION_TYPE\",\"isKey\":true"
                +
                ",\"keyValue\":\"FX\"" +
                ",\"value\":\"FX\"" +
                "}]},"
                +

                "{\"comment\":\"WKP_SPECIALITY_1\",\"name\":\"Specialities\",\"entityType\":2,\"reltioFieldPath\":\"value.Specialities\",\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[96]," +
                "\"attributes\":[{\"comment\":\"WKP_SPECIALITY_1\",\"name\":\"Specialty\",\"isKey\":false,\"flatFileIndex\":96"
                +
                ",\"dataType\":2" +
                ",\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}" +
                ",{\"comment\":\"WKP_SPECIALITY_1\",\"name\":\"SpecialtyType\",\"isKey\":true" +
                ",\"keyValue\":\"SPEC\"" +
                ",\"value\":\"SPEC\"" +
                ",\"dataType\":2" +
                ",\"lookupHeader\":\"SPEC_TYPE\"" +
                "}" +
                ",{\"comment\":\"WKP_SPECIALITY_1\",\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"1\",\"value\":\"1\"}]},"
                +
                "{\"comment\":\"WKP_SPECIALITY_2\",\"name\":\"Specialities\",\"entityType\":2,\"reltioFieldPath\":\"value.Specialities\",\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[97]," +
                "\"attributes\":[{\"comment\":\"WKP_SPECIALITY_2\",\"name\":\"Specialty\",\"isKey\":false,"
                +
                "\"flatFileIndex\":97,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"}"
                +
                ",{\"comment\":\"WKP_SPECIALITY_2\",\"name\":\"SpecialtyType\",\"isKey\":true,\"keyValue\":\"SPEC\",\"value\":\"SPEC\",\"dataType\":2,\"lookupHeader\":\"SPEC_TYPE\"}"
                +
                ",{\"comment\":\"WKP_SPECIALITY_2\",\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"2\",\"value\":\"2\"}]},"
                +
                "{\"comment\":\"WKP_SPECIALITY_3\",\"name\":\"Specialities\",\"entityType\":2,\"reltioFieldPath\":\"value.Specialities\",\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[98]," +
                "\"attributes\":[{\"comment\":\"WKP_SPECIALITY_3\",\"name\":\"Specialty\",\"isKey\":false"
                +
                ",\"flatFileIndex\":98" +
                ",\"dataType\":2" +
                ",\"lookupHeader\":\"LKUP_IMS_SPECIALTY\"" +
                "}" +
                ",{\"comment\":\"WKP_SPECIALITY_3\",\"name\":\"SpecialtyType\",\"isKey\":true" +
                ",\"keyValue\":\"SPEC\"" +
                ",\"value\":\"SPEC\"" +
                ",\"dataType\":2" +
                ",\"lookupHeader\":\"SPEC_TYPE\"" +
                "}" +
                ",{\"comment\":\"WKP_SPECIALITY_3\",\"name\":\"Rank\",\"isKey\":true,\"keyValue\":\"3\",\"value\":\"3\"}]},"
                +

                "{\"comment\":\"WKP_EXTERNAL_COD_E1\",\"name\":\"Identifiers\",\"enable\":true,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"requiredFlatFileIndexes\":[99,119]," +
                "\"attributes\":[" +
                "{\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":99}," +
                "{\"name\":\"Order\",\"isKey\":true,\"keyValue\":\"1\"}," +
                "{\"name\":\"Type\",\"isKey\":true" +
                ",\"flatFileIndex\":119" +
                "}]}," +

                "{\"comment\":\"WKP_ID\",\"name\":\"Identifiers\",\"enable\":false,\"entityType\":2,\"retioTemplateType\":1,"
                +
                "\"attributes\":[{\"name\":\"ID\",\"isKey\":false,\"flatFileIndex\":100}]}" +

                "]}" + // end of activitywith

                ",{\"name\":\"Address\",\"enable\":true,\"entityType\":3,\"retioTemplateType\":1," +
                "\"refEntityFlatFileIndex\":116," +
                "\"comment_id\":\"ADR_ID\"" +

                ",\"attributes\":" +
                "["
                    +
                "{\"comment\":\"WKP_ADR1_BUILDING_LABEL\",\"enable\":true,\"name\":\"BuildLabel\",\"flatFileIndex\":102},"
                +
                "{\"comment\":\"WKP_ADR1_PO_BOX_LBL\",\"enable\":true,\"name\":\"POBox\",\"flatFileIndex\":103},"
                +
                "{\"comment\":\"ADR1_COUNTRY\",\"name\":\"Country\",\"flatFileIndex\":104,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_COUNTRY_CODE\"},"
                +
                "{\"comment\":\"ADR1_ADDRESS_LBL\",\"name\":\"AddressLine1\",\"flatFileIndex\":105},"
                +
                "{\"comment\":\"ADR1_ADDRESS_LBL_2\",\"name\":\"AddressLine2\",\"flatFileIndex\":106},"
                +
                "{\"comment\":\"ADR1_VILLAGE_LBL\",\"name\":\"City\",\"flatFileIndex\":108},"
                +

                "{\"comment\":\"Nested Zip\",\"name\":\"Zip\",\"entityType\":1," +
                "\"attributes\":[{\"comment\":\"ADR1_LGPOSTCODE\",\"name\":\"Zip5\",\"flatFileIndex\":110}]},"
                +

                "{\"comment\":\"ADR1_DISPATCH_LBL\",\"name\":\"PostalCity\",\"flatFileIndex\":111},"
                +

                "{\"comment\":\"ADR1_SUBDIVISION_COD_3\",\"name\":\"StateProvinceCode\",\"flatFileIndex\":113,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_STATE_CODE\"},"
                +

                "{\"comment\":\"Unit\",\"name\":\"Unit\",\"enable\":true,\"entityType\":2," +
                "\"requiredFlatFileIndexes\":[114]," +
                "\"attributes\":" +
                "[{\"comment\":\"Must equal ETA\",\"name\":\"UnitName\",\"isKey\":true,\"keyValue\":\"ETA\"},"
                +
                "{\"comment\":\"ADR1_SUBDIVISION_COD_2\",\"name\":\"UnitValue\",\"isKey\":false,\"flatFileIndex\":114}"
                +
                "]},"

                +

                "{\"comment\":\"BRICK\",\"comment_TODO\":\"verify this\",\"name\":\"Brick\",\"enable\":true"
                +
                ",\"entityType\":2" +
                ",\"retioTemplateType\":1" +
                ",\"requiredFlatFileIndexes\":[115]" +
                ",\"attributes\":[" +
                "{\"name\":\"BrickValue\",\"isKey\":false,\"dataType\":2,\"lookupHeader\":\"LKUP_IMS_BRICK_VALUE\",\"flatFileIndex\":115},"
                +
                "{\"name\":\"Type\",\"isKey\":true,\"keyValue\":\"GEO1\"}]}" +

                "]" + // end of Address attributes
                "}" + // end of Address Entity Def

                "]" + // end of entityFieldDefs

                "}]}";

        // The rest of the test reads the JSONObject returned by initializeConfigFile, not the one
        // passed in. The config has one entity def, for HCP. Its field defs mix simple fields,
        // nested groups (entityType 1), collections keyed by isKey attributes (entityType 2) and
        // two ref entities (entityType 3): activitywith at refEntityFlatFileIndex 65 and Address
        // at 116. The codes follow the comment_entityType text inside the config itself.
        JSONObject jsonConfigObj = ConfigFile.initializeConfigFile(new JSONObject(configFlatFile));

        // Keeps only the first entity def and serialises it to a string. It is parsed again when
        // Compare is called, so Compare gets a fresh object that does not share state with
        // jsonConfigObj.
        String jsonConfig = jsonConfigObj.getJSONArray("entityDefs").getJSONObject(0).toString();

        // Relation under test: its uri is relations/jXQM5Pk, it holds one Country attribute whose
        // value is AUSTRALIA with lookupCode AU, it has one crosswalk, and both its start and end
        // objects are HCO entities. It is parsed anew for each call below, so no call sees changes
        // another call made to its copy.
        String reltioEntity = "{\"uri\":\"relations/jXQM5Pk\",\"type\":\"configuration/relationTypes/RLE.VAS\"" +
                ",\"createdBy\":\"test.user\",\"createdTime\":1615921856605,\"updatedBy\":\"test.user\",\"updatedTime\":1615921856605,\"startRefPinned\":false,\"startRefIgnored\":false,\"endRefPinned\":false,\"endRefIgnored\":false"
                +
                ",\"attributes\":{\"Country\":[{\"type\":\"configuration/relationTypes/RLE.VAS/attributes/Country\",\"ov\":true,\"value\":\"AUSTRALIA\",\"lookupCode\":\"AU\",\"lookupRawValue\":\"AU\",\"uri\":\"relations/jXQM5Pk/attributes/Country/2ThyX87tp\"}]}"
                +
                ",\"crosswalks\":[{\"uri\":\"relations/jXQM5Pk/crosswalks/2ThyX8CA5\",\"type\":\"configuration/sources/OK\",\"value\":\"DCHTest_123_03162021\",\"reltioLoadDate\":\"2021-03-16T19:10:56.605Z\",\"createDate\":\"2021-03-16T19:10:56.605Z\",\"updateDate\":\"2021-03-16T19:10:56.605Z\",\"attributes\":[\"relations/jXQM5Pk/attributes/Country/2ThyX87tp\"],\"singleAttributeUpdateDates\":{}}]"
                +
                ",\"startObject\":{\"type\":\"configuration/entityTypes/HCO\",\"objectURI\":\"entities/1cxhRzCr\",\"label\":\"Sample Dental Clinic\",\"directionalLabel\":\"owner\",\"crosswalks\":[]}"
                +
                ",\"endObject\":{\"type\":\"configuration/entityTypes/HCO\",\"objectURI\":\"entities/1k92Gwjw\",\"label\":\"Doe, Pat, Office\",\"directionalLabel\":\"owned\",\"crosswalks\":[]}"
                +
                "}";

        // The columns are counted from zero on the pipe. Column 16 holds the request id
        // VRR-00003162021 (flatFileDataSourceValueIndex is 16), column 17 holds U, column 18 holds
        // the request label, and column 21 holds relations/jXQM5Pk (flatFileReltioIdIndex is 21).
        // Column 29 holds US; 29 is the flatFileIndex of the HCP field named Country.
        String entityRecordDL = "Q|2021-16-24T19:31:59|||||||||||||||VRR-00003162021|U|Update Relation request -|||relations/jXQM5Pk||||||||US|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||";

        entityRecordDL = "Q|2021-16-24T19:31:59|||||||||||||||VRR-00003162021|I|Create Relation request -|||||||||||US|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||";

        // Both JSON arguments are freshly parsed objects, so whatever Compare does to them leaves
        // the strings reused below untouched. The fourth argument, false, is interpreted inside
        // Compare.
        List<ChangeInfo> dcrChangesLst = Compare.execute(new JSONObject(jsonConfig), new JSONObject(reltioEntity),
                entityRecordDL, false);

        System.out.println("Changes: ");
        // Prints one line per change as the change name, a pipe, then values.toString(); nothing
        // here checks the content or the count.
        for (ChangeInfo dcrchangeInf : dcrChangesLst) {
            System.out.println(dcrchangeInf.name + "|" + dcrchangeInf.values.toString());
        }

        // Record Info Object
        FlatFileRecord ffRec = null;
        // The FlatFileRecord of the first change is the only record passed to both builders;
        // get(0) throws IndexOutOfBoundsException when Compare found no change, which fails the
        // test.
        ffRec = dcrChangesLst.get(0).flatFileRecord;

        // Variables Required for Building Request Body
        String dataSourceName = "VALREQ";
        // dataSourceName matches the config's flatFileDataSourceName VALREQ. dataSourceValue is a
        // fixed string here and is not taken from column 16 of the row.
        String dataSourceValue = "Test_1YDPS3l7_1";

        // One builder instance serves both build calls, so any state it keeps between calls
        // carries from the first build into the second.
        JsonBuilder builder = new JsonBuilder();

        // Set before either build call, so both bodies are built with DCRWithIgnore on.
        builder.DCRWithIgnore = true;
        // Receives the change list, a fresh parse of the relation, the first change's record, the
        // data source name and value, and an empty string as its last argument; the same inputs go
        // to the second build method below so the two outputs can be compared in the printout.
        JSONArray body2_OrigCode = builder.BuildCumulativeUpdateMessage(dcrChangesLst, new JSONObject(reltioEntity),
                ffRec, dataSourceName, dataSourceValue, "");
        // Printed right after the first build, before the second build runs on the same builder.
        System.out.println("body2_OrigCode: " + body2_OrigCode.toString());
        // Same inputs as the first build. Only this result, body2, is passed on to
        // modifyJsonBodyWithEntityDef.
        JSONArray body2 = builder.BuildCumulativeUpdateMessageMDM5297(dcrChangesLst, new JSONObject(reltioEntity),
                ffRec, dataSourceName, dataSourceValue, "");
        // Prints the first body again, next to the second body's output.
        System.out.println("body2_OrigCode: " + body2_OrigCode.toString());
        // Raw second body, printed before the local post-processing so the two forms can be
        // compared.
        System.out.println("Body2: " + body2.toString());
        // Passes the same change list as the build, so each INSERT_ATTRIBUTE entry in body2 can be
        // matched back to its ChangeInfo by the last segment of its uri.
        System.out.println(
                "Body2 after MDM-5297: " + modifyJsonBodyWithEntityDef(body2, dcrChangesLst).toString());
    }

    /**
     * Asserts a constant true, so it passes whenever the class loads and its hooks run without
     * error.
     */
    @Test
    public void testNothing() {
        // The condition is the literal true, so this assertion can never fail.
        Assert.assertTrue(true);
    }

    /**
     * Per-test teardown with an empty body; nothing is cleared after each test.
     */
    @After
    public void afterMethodCall() {
    }

    /**
     * Class-level teardown with an empty body; static state such as Logger.loggerlevel keeps its
     * last value.
     */
    @AfterClass
    public static void cleanup() {
    }

    /**
     * To update the body to include special cases of entityDef
     *
     */
    public static JSONArray modifyJsonBodyWithEntityDef(JSONArray jArr, List<ChangeInfo> listChanges)
            throws JSONException {
        // Builds a new array and never edits jArr. Entries that are not split are added as the
        // same JSONObject instances, so later edits to them show up in both arrays.
        JSONArray jArrEdited = new JSONArray();
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject jobjEdited = new JSONObject();
            JSONObject jObj = jArr.getJSONObject(i);
            // Only entries whose type is INSERT_ATTRIBUTE are candidates for splitting; entries
            // with no type key or any other type fall to the outer else and are copied through.
            if (jObj.has("type") && jObj.getString("type").equals("INSERT_ATTRIBUTE")) {
                String uri = jObj.getString("uri");
                // Takes the text after the last slash as the attribute name, e.g.
                // entities/1/attributes/Phone gives Phone; a uri without any slash yields the
                // whole string because lastIndexOf returns -1 and substring starts at 0.
                String changeAttrName = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
                // Matching is exact and case-sensitive against ChangeInfo.name, and the first
                // match wins. The config defines many field defs named Specialities or
                // Identifiers, so the first such change in the list supplies entityDef and
                // updateUri for all inserts with that name.
                ChangeInfo changeInfo = getChangeDetails(changeAttrName, listChanges);
                JSONObject jAttrConfig = changeInfo.entityDef;
                // org.json's getInt throws JSONException when the def has no entityType key, and
                // the method declares that exception.
                int entityType = jAttrConfig.getInt("entityType");

                // The config text labels entityType 2 as Collection; only inserts for such defs
                // are split, and inserts of every other type keep their original form.
                if (entityType == 2) {
                    // newValue must be an array here; getJSONArray throws JSONException when it is
                    // missing or has another type.
                    JSONArray jArrValue = jObj.getJSONArray("newValue");
                    // Last path segment of the change's updateUri, for example abc from a uri
                    // ending in /Phone/abc; it is placed between the entry uri and the
                    // sub-attribute name in every split entry.
                    String attrUri = changeInfo.updateUri.substring(changeInfo.updateUri.lastIndexOf("/") + 1,
                            changeInfo.updateUri.length());

                    for (int j = 0; j < jArrValue.length(); j++) {
                        JSONObject jobjVal = jArrValue.getJSONObject(j);
                        // Each item in newValue must hold a value object; getJSONObject throws
                        // JSONException when it is absent or not an object.
                        JSONObject jObjAttrVal = jobjVal.getJSONObject("value");
                        // Keys are visited in whatever order keys() yields them, and each key
                        // becomes its own output entry.
                        Iterator<?> itr = jObjAttrVal.keys();
                        while (itr.hasNext()) {
                            JSONObject jobjEditedNested = new JSONObject();
                            jobjEditedNested.put("type", jObj.getString("type"));
                            String attrStr = (String) itr.next();
                            // Path handed to Compare.queryJSONObject; the query runs on the whole
                            // entry jObj, not on the single item jobjVal, so the result for a key
                            // is the same whichever item the key was found in.
                            String compareStr = "newValue.value." + attrStr;
                            JSONArray valArr = Compare.queryJSONObject(jObj, compareStr);
                            jobjEditedNested.put("newValue", valArr);
                            // Worked example: with uri entities/1/attributes/Phone, an updateUri
                            // ending in /Phone/abc and key Number, the new uri is
                            // entities/1/attributes/Phone/abc/Number.
                            jobjEditedNested.put("uri",
                                    jObj.getString("uri") + "/" + attrUri + "/" + attrStr);
                            // One entry is added per key per item. An insert whose newValue holds
                            // two items, each with Number and TypeIMS, yields four entries, and
                            // the second pair repeats the uris and query results of the first.
                            jArrEdited.put(jobjEditedNested);
                        }
                    }
                } else {
                    // Inserts for non-collection defs keep their original object; the empty
                    // jobjEdited made at the top of the loop is replaced by it.
                    jobjEdited = jObj;
                    jArrEdited.put(jobjEdited);
                }

            } else {
                // Entries other than inserts, such as IGNORE_ATTRIBUTE, pass through unchanged at
                // their original position.
                jobjEdited = jObj;
                jArrEdited.put(jobjEdited);
            }
        }

        // Order is kept. Split entries appear where their insert stood, in item order and then in
        // key order, and every other entry keeps its relative place.
        return jArrEdited;
    }

    /**
     * Linear search that returns the first ChangeInfo whose name equals attributeName, or null
     * when none does or the list is empty. A ChangeInfo with a null name makes equals throw
     * NullPointerException.
     */
    private static ChangeInfo getChangeDetails(String attributeName, List<ChangeInfo> lstChanges) {
        for (ChangeInfo changeInfo : lstChanges) {
            if (changeInfo.name.equals(attributeName)) {
                return changeInfo;
            }
        }
        return null;
    }

    /**
     * Copies jArr into a new array and replaces each INSERT_ATTRIBUTE entry with a new object that
     * keeps only type, newValue and uri; every other entry is added as the same instance.
     */
    public static JSONArray modifyJsonBodySpl(JSONArray jArr) throws JSONException {
        JSONArray jArrEdited = new JSONArray();
        // Shared across the whole outer loop. It is set from the first key of the first item of
        // the first insert entry and then reused for every later insert entry.
        String insertAttrUri = null;
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject jobjEdited = new JSONObject();
            JSONObject jObj = jArr.getJSONObject(i);
            // Same test as in modifyJsonBodyWithEntityDef, but here every insert is rebuilt
            // whatever its def, since no ChangeInfo is consulted.
            if (jObj.has("type") && jObj.getString("type").equals("INSERT_ATTRIBUTE")) {
                jobjEdited.put("type", jObj.getString("type"));
                JSONArray jArrValue = jObj.getJSONArray("newValue");
                for (int j = 0; j < jArrValue.length(); j++) {
                    JSONObject jobjVal = jArrValue.getJSONObject(j);
                    JSONObject jObjAttrVal = jobjVal.getJSONObject("value");
                    // Raw Iterator; each key is cast to String, which holds because JSON object
                    // keys are strings.
                    Iterator itr = jObjAttrVal.keys();
                    while (itr.hasNext()) {
                        String attrStr = (String) itr.next();
                        if (insertAttrUri == null) {
                            // Computed only once. getIgnoreAttrUri scans all of jArr for the first
                            // IGNORE_ATTRIBUTE uri and the first key is appended to it, so a uri
                            // ending in /Phone/xyz with key Number gives one ending in
                            // /Phone/xyz/Number.
                            insertAttrUri = getIgnoreAttrUri(jArr) + "/" + attrStr;
                        }
                        String compareStr = "newValue.value." + attrStr;
                        // Same query as in the other helper: the path newValue.value.<key> is run
                        // against the whole entry jObj.
                        JSONArray valArr = Compare.queryJSONObject(jObj, compareStr);
                        // Each put replaces the previous newValue, so after both loops the rebuilt
                        // entry holds the query result for the last key of the last item.
                        jobjEdited.put("newValue", valArr);
                    }
                }
                // Once insertAttrUri is set, every INSERT_ATTRIBUTE entry gets this same uri,
                // whatever uri it carried before.
                jobjEdited.put("uri", insertAttrUri);

            } else {
                // Entries other than inserts are reused as the same instance rather than copied.
                jobjEdited = jObj;
            }

            // Exactly one output entry per input entry, so the result has the same length and
            // order as jArr.
            jArrEdited.put(jobjEdited);
        }

        // Inserts are collapsed in place, never split, which is the main difference from
        // modifyJsonBodyWithEntityDef.
        return jArrEdited;
    }

    /**
     * To find IGNORE_ATTRIBUTE and fetch its uri
     *
     */
    public static String getIgnoreAttrUri(JSONArray dcrJsonArr) throws JSONException {
        // Scans the array in order and stops at the first entry whose type is IGNORE_ATTRIBUTE, so
        // later ignore entries never affect the result.
        for (int i = 0; i < dcrJsonArr.length(); i++) {
            JSONObject jObj = dcrJsonArr.getJSONObject(i);
            // Entries without a type key are skipped instead of making getString throw.
            if (jObj.has("type")) {
                if (jObj.getString("type").equals("IGNORE_ATTRIBUTE")) {
                    // getString throws JSONException when the matching entry has no uri key.
                    return jObj.getString("uri");
                }
            }
        }
        // Returned when no entry has type IGNORE_ATTRIBUTE, which includes an empty array.
        return null;
    }

}
