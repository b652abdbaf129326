package brivibex;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReltioConnect extends MdmConnect {

    private ArrayList<String>      m_lstRDMSources   =  null ;
    private String                 m_strCanonicalSource = null;

    // Adds each row's base code to every RDM source mapping lacking it, using the canonical source's entry as template.
    // Returns "OUT" with all rows and "DIRTY" with only the changed rows.
    public HashMap<String,String> createBaseCodeForAllSources (String inStrCodesArray) throws Exception { 
        
    HashMap<String, String> mapOutPut    = new HashMap<String, String>();
    String                  outStrCodesArray = "";
    String                  toApplyStrCodesArray = "";
    
    try
    {
      cacheRDMConfig ();
      
      outStrCodesArray="";
      toApplyStrCodesArray="";
      JSONArray arrIN = new JSONArray(inStrCodesArray);
      JSONArray arrDirty= new JSONArray();
      
      for (int rowIdx=0; rowIdx < arrIN.length(); rowIdx++)
      {
          boolean bIsDirty = false;
          JSONObject objJson = arrIN.getJSONObject(rowIdx);
          JSONArray  arrSrcMapping=objJson.getJSONArray("sourceMappings");
          
          String strBaseCode=objJson.getString("code");
          JSONObject objReltio=new JSONObject();
          for (String strSource : m_lstRDMSources) {
              // ReltioCleanser never receives added mappings.
              if (strSource.equals("ReltioCleanser"))
                  continue;
              boolean bSrcFound = false;
              boolean bCodeFound = false;
              for (int mapIdx=0;mapIdx<arrSrcMapping.length();mapIdx++)
              {
                  JSONObject objTemp=arrSrcMapping.getJSONObject(mapIdx);
                  if (objTemp.getString("source").equals(strSource))
                  {
                      bSrcFound = true;
                      JSONArray arrS = objTemp.getJSONArray("values");
                      for (int j = 0; j< arrS.length(); j++)
                      {
                          JSONObject objS = arrS.getJSONObject(j);
                          if (objS.getString("code").equals(strBaseCode))
                          {
                            bCodeFound = true;
                          }
                      }
                      
                  }
                  if (objTemp.getString("source").equals(m_strCanonicalSource))
                  {
                      // The canonical mapping is deep-copied through a string round trip, so later
                      // edits to the template never touch the row's own canonical entry. If
                      // several mappings carry the canonical source, the last one wins.
                      objReltio=new JSONObject(objTemp.toString());
                  }
                  
              }
              
              if (bCodeFound == false)
              {
                  JSONObject objNew = new JSONObject(objReltio.toString());
                  objNew.put("source", strSource);
                  
                  // Only the template's first value is used. Its flags are cleared so the added
                  // entry is neither canonical nor the downstream default.
                  objNew.getJSONArray("values").getJSONObject(0).put("canonicalValue",false);
                   objNew.getJSONArray("values").getJSONObject(0).put("downStreamDefaultValue",false);
                  if (bSrcFound==false)
                      arrIN.getJSONObject(rowIdx).getJSONArray("sourceMappings").put(objNew);
                  else
                      for (int k = 0;k<arrSrcMapping.length();k++)
                      {
                          JSONObject objTemp=arrSrcMapping.getJSONObject(k);
                          if (objTemp.getString("source").equals(strSource))
                          {
                               // The source already exists but lacks the base code, so only the
                               // new value is appended to its existing values list.
                               arrSrcMapping.getJSONObject(k).getJSONArray("values").put(objNew.getJSONArray("values").getJSONObject(0));
                          }      
                      }
                  bIsDirty = true;
              }
          }
          
          // A row is listed once, however many sources changed. DIRTY and OUT share the same row
          // objects.
          if (bIsDirty==true)
              arrDirty.put(arrIN.getJSONObject(rowIdx));
      
      }
      outStrCodesArray= arrIN.toString();
      toApplyStrCodesArray= arrDirty.toString();
      mapOutPut.put ("OUT", outStrCodesArray);
      mapOutPut.put ("DIRTY", toApplyStrCodesArray);
      
      return mapOutPut;
    }   
    catch (Exception ex)
    {
        throw new Exception (ex.toString());
    }  
  }
}
