/*
 * Holds one code as a source system knows it: the source name, country, header, code and
 * description, plus an enabled flag and a default-value flag. Values are fixed at construction,
 * since the class has getters and no setters. The constructors differ only in which values are
 * given; description, enabled flag and default flag fall back to set values.
 * CodeManagement.AddExternalCode treats name+code+country+header as the key when it replaces
 * entries, and it reads the description only when both entries come from "Reltio".
 */
package brivibex;

public class ExternalCode {
    
    // Private Variables
    private String m_SourceName;
    private String m_SourceCountry;
    private String m_SourceHeader;
    private String m_SourceCode;
    private String m_SourceDescription;
    private boolean m_IsSourceEnabled;
    /**
     * Stays false unless a constructor is given bDefaultValue.
     */
    private boolean m_DefaultValue;
    
    // Public Getters
    public String getSourceName(){
        return m_SourceName;
    }
    
    public String getSourceCountry(){
        return m_SourceCountry;
    }
    
    public String getSourceHeader(){
        return m_SourceHeader;
    }
    
    public String getSourceCode(){
        return m_SourceCode;
    }
    
    /**
     * When no description is given, this returns the source code, so two Reltio entries with the
     * same key and no descriptions compare as equal.
     */
    public String getSourceDescription(){
        return m_SourceDescription;
    }
    
    public boolean getSourceEnabled(){
        return m_IsSourceEnabled;
    }
    
    public boolean isDefaultvalue(){
        return m_DefaultValue;
    }
    
    // Clone-Builder
    
    public ExternalCode (ExternalCode obj){
        // Field values are copied from obj, except the enabled flag, which is set to true whatever
        // obj holds.
        m_SourceName = obj.m_SourceName;
        m_SourceCountry = obj.m_SourceCountry;
        m_SourceHeader = obj.m_SourceHeader;
        m_SourceCode = obj.m_SourceCode;
        m_SourceDescription = obj.m_SourceDescription;
        m_IsSourceEnabled = true; // Default.
        m_DefaultValue = obj.m_DefaultValue;
    }
    
    // Constructors
    public ExternalCode(String SourceName, String SourceCountry, String SourceHeader, String SourceCode){
        m_SourceName = SourceName;
        m_SourceCountry = SourceCountry;
        m_SourceHeader = SourceHeader;
        m_SourceCode = SourceCode;
        // For example, new ExternalCode("A","US","H","X1") gets description "X1".
        m_SourceDescription = SourceCode; // Default == SourceCode
        m_IsSourceEnabled = true; // Default.
        m_DefaultValue = false;
    }
    

    // Overloaded Constructor
    public ExternalCode(String SourceName, String SourceCountry, String SourceHeader, String SourceCode, String SourceDescription){
        m_SourceName = SourceName;
        m_SourceCountry = SourceCountry;
        m_SourceHeader = SourceHeader;
        m_SourceCode = SourceCode;
        m_SourceDescription = SourceDescription;
        m_IsSourceEnabled = true; // Default.
        m_DefaultValue = false;
    }
    
    // Overloaded Constructor
    public ExternalCode(String SourceName, String SourceCountry, String SourceHeader, String SourceCode, boolean bDefaultValue){
        m_SourceName = SourceName;
        m_SourceCountry = SourceCountry;
        m_SourceHeader = SourceHeader;
        m_SourceCode = SourceCode;
        m_SourceDescription = SourceCode; // Default == SourceCode
        m_IsSourceEnabled = true; // Default.
        m_DefaultValue = bDefaultValue;
    }
    
    // Overloaded Constructor
    public ExternalCode(String SourceName, String SourceCountry, String SourceHeader, String SourceCode, String SourceDescription, boolean bDefaultValue){
        m_SourceName = SourceName;
        m_SourceCountry = SourceCountry;
        m_SourceHeader = SourceHeader;
        m_SourceCode = SourceCode;
        m_SourceDescription = SourceDescription;
        m_IsSourceEnabled = true; // Default.
        m_DefaultValue = bDefaultValue;
    }
    
    // Overloaded Constructor 
    public ExternalCode(String SourceName, String SourceCountry, String SourceHeader, String SourceCode, String SourceDescription, boolean IsSourceStatus, boolean bDefaultValue){
        // This constructor alone takes the enabled flag as an argument; passing false for
        // IsSourceStatus gives a disabled code.
        m_SourceName = SourceName;
        m_SourceCountry = SourceCountry;
        m_SourceHeader = SourceHeader;
        m_SourceCode = SourceCode;
        m_SourceDescription = SourceDescription;
        m_IsSourceEnabled = IsSourceStatus;
        m_DefaultValue = bDefaultValue;
    }
    
}
