package brivibex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A code under a lookup header, with its descriptions, external codes and parent codes. The
 * international code always starts as an empty string from every constructor.
 */
public class CodeManagement {
    
    // Private Variables
    private String m_LookupHeader = null;
    private String m_ReltioCode = null;
    private String m_IntlReltioCode = null;
    private String m_Status = null;
    private ArrayList<ReltioDescription> m_ReltioDescription;
    private ArrayList<ExternalCode> m_ExternalCode;
    private Set<String> m_Parents;
    
    public String getLookupHeader(){
        return m_LookupHeader;
    }
    
    public String getReltioCode(){
        return m_ReltioCode;
    }
    
    public String getIntlReltioCode(){
        return m_IntlReltioCode;
    }
    
    public String getStatus(){
        return m_Status;
    }
    
    /**
     * Null until the first description is added, so callers must check for null.
     */
    public ArrayList<ReltioDescription> getReltioDescription(){
        return m_ReltioDescription;
    }
    
    /**
     * Null until the first external code is added.
     */
    public ArrayList<ExternalCode> getExternalCode(){
        return m_ExternalCode;
    }
    
    /**
     * Never returns null. The set is created on first use, and callers get the live set, so their
     * changes affect this object.
     */
    public Set<String> getParents(){
        if (m_Parents == null)
            m_Parents = new HashSet<String>();
        return m_Parents;
    }
    
    public void addParent(String strParent){
        if (m_Parents == null)
            m_Parents = new HashSet<String>();
        m_Parents.add(strParent);
    }
    
    /**
     * Replaces rather than merges. Existing parents are cleared first, so an empty set leaves no
     * parents.
     */
    public void addParents(Set<String> objParent){
        if (m_Parents == null)
            m_Parents = new HashSet<String>();
        m_Parents.clear();
        m_Parents.addAll(objParent);
    }
    
    public void clearParents(){
        if (m_Parents == null)
            m_Parents = new HashSet<String>();
        m_Parents.clear();
    }
    
    
    // Constructors
    
    public CodeManagement(String LookupHeader, String ReltioCode){
        m_LookupHeader = LookupHeader;
        m_ReltioCode = ReltioCode;
        m_IntlReltioCode = "";
        // Every constructor without a status argument uses "ACTV".
        m_Status = "ACTV"; // Default status
    }
    
    // Overloaded-Constructor w/ Status
    public CodeManagement(String LookupHeader, String ReltioCode, String Status){
        m_LookupHeader = LookupHeader;
        m_ReltioCode = ReltioCode;
        m_IntlReltioCode = "";
        m_Status = Status; // Status defined
    }
    
    // Overloaded-Constructor w/ ReltioDescription
    public CodeManagement(String LookupHeader, String ReltioCode, ReltioDescription RelDesc){
        m_LookupHeader = LookupHeader;
        m_ReltioCode = ReltioCode;
        m_IntlReltioCode = "";
        m_Status = "ACTV"; // Default status
        AddReltioDescription(RelDesc);
    }

    // Overloaded-Constructor w/ ExternalCode
    public CodeManagement(String LookupHeader, String ReltioCode, ExternalCode ExtCode){
        m_LookupHeader = LookupHeader;
        m_ReltioCode = ReltioCode;
        m_IntlReltioCode = "";
        m_Status = "ACTV"; // Default status
        AddExternalCode(ExtCode);
    }

    // Overloaded-Constructor w/ ReltioDescription & ExternalCode
    public CodeManagement(String LookupHeader, String ReltioCode, ReltioDescription RelDesc, ExternalCode ExtCode){
        m_LookupHeader = LookupHeader;
        m_ReltioCode = ReltioCode;
        m_IntlReltioCode = "";
        m_Status = "ACTV"; // Default status
        AddReltioDescription(RelDesc);
        AddExternalCode(ExtCode);
    }    
    
    // *** Other Functions related to the class ***

    public void AddReltioDescription(ReltioDescription RelDesc){
        
        // Initialize the ReltioDescription array list
        if (m_ReltioDescription == null)
            m_ReltioDescription = new ArrayList<ReltioDescription>();
        
        // If there are any ReltioDescription already in the ArrayList
        if (m_ReltioDescription.size() > 0)
        {
            // Iterate the ArrayList
            Iterator<ReltioDescription> iter = m_ReltioDescription.iterator(); 
            
            // Loop until the first match is removed or no more elements are present
            while (iter.hasNext())
            {
                // Get the current ReltioDescription in the ArrayList
                ReltioDescription descCurr = new ReltioDescription(iter.next());
                
                // If the current ArrayList's element matches the Country & Language,
                // then remove it from the ArrayList
                if (descCurr.getCountry().equals(RelDesc.getCountry()) && 
                    descCurr.getLanguage().equals(RelDesc.getLanguage()))
                {
                    // Only the first entry with the same country and language is removed, and the
                    // break ends the scan. The list is therefore kept at one entry per pair. The
                    // replacement is appended at the end, not in the old position.
                    iter.remove();
                    break;
                }
            }
        }

        // Add the ReltioDescription object to the ArrayList
        m_ReltioDescription.add(new ReltioDescription(RelDesc));
    }
 
    public void AddExternalCode(ExternalCode ExtCode){
        
        // Initialize the ExternalCode array list
        if (m_ExternalCode == null)
            m_ExternalCode = new ArrayList<ExternalCode>();
     
        // If there are any ExternalCode already in the ArrayList
        if (m_ExternalCode.size() > 0)
        {
            // Iterate the ArrayList
            Iterator<ExternalCode> iter = m_ExternalCode.iterator(); 
            
            // Loop until the first match is removed or no more elements are present
            while (iter.hasNext())
            {
                // Get the current ExternalCode in the ArrayList
                ExternalCode extCurr = new ExternalCode(iter.next());
                
                // Create a strings from the new & old external code(s)
                String strOld = extCurr.getSourceName()
                                + extCurr.getSourceCode()
                                + extCurr.getSourceCountry()
                                + extCurr.getSourceHeader();
                
                // The four fields are joined with no separator. So name "A" with code "BC" and
                // name "AB" with code "C" form the same key when country and header match. A null
                // field joins as "null".
                String strNew = ExtCode.getSourceName()
                                + ExtCode.getSourceCode()
                                + ExtCode.getSourceCountry()
                                + ExtCode.getSourceHeader();
                
                // Remove the old ExternalCode with the same key, unless both
                // are Reltio codes whose descriptions differ.
                
                if (strNew.equals(strOld) && 
                        !(ExtCode.getSourceName().equals("Reltio") && 
                          extCurr.getSourceName().equals("Reltio") && 
                          !extCurr.getSourceDescription().equals(ExtCode.getSourceDescription())))
                {
                    // Only the first match is removed. Two "Reltio" entries with the same key but
                    // different descriptions are both kept, so a Reltio code can appear once per
                    // description. The new code is stored as the passed reference, so later
                    // changes by the caller show in the list.
                    iter.remove();
                    break;
                }
            }
        }
        
        // Add the ExternalCode object to the ArrayList
        m_ExternalCode.add(ExtCode);
    }
}
