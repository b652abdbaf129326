package brivibex;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a JSON entity template from a line-based config in which each data field becomes a __fN__
 * placeholder, then fills the template from one pipe-separated row at a time. The config must be
 * parsed before any row is filled. The maps are fields and are never cleared, so parsing a second
 * config adds to the first.
 */
public class ReltioConnect extends MdmConnect
{
    //JSON structure variable of the dynamic configuration
    String m_str_SimpleConfigJSON = null;
    
    private LinkedHashMap<String,String> map_CFG_TO_ATTR_Simple=new LinkedHashMap<>(); //Map holding placeholders from configuration to respective attribute names
    
    private LinkedHashMap<String,String> map_CFG_TO_ATTR=new LinkedHashMap<>(); //Map holding placeholders from configuration to respective configuration lines
    private LinkedHashMap<String,String> map_ATTR_TO_CFG=new LinkedHashMap<>(); //Map holding attributes to respective placeholders from configuration
    private LinkedHashMap<String,String> map_REF_ENTITY=new LinkedHashMap<>(); //Map holding ref entity information
    private LinkedHashMap<String,String> map_REF_RELATION=new LinkedHashMap<>(); //Map holding ref relation information
    private LinkedHashMap<String,String> map_CW=new LinkedHashMap<>(); //Map holding crosswalks
    private LinkedHashMap<String,String> map_DEFAULT_VAL=new LinkedHashMap<>(); //Map holding default values
    
    /*
    Config File specific function
    */
    //Reading dynamic CONFIG, iterating through it line by line
    //Parsing each line into Map
    //Following components are parsed and stored as Map
    //Map will contain the following,
    //1. Fields in the actual data file
    //2. Nested and simple attributes for dynamic reading purpose
    //3. Reference entities
    //4. Reference relations
    //5. Crosswalks types and values
    //6. Default values
    public void parseSimpleDynamiConfig(final LinkedHashMap<String,String> mapConfig) throws Exception
    {
        // Any failure, such as an index error from a malformed line, is rethrown as a plain
        // Exception that carries only the original's text.
        try
        {
            // 1-based, matching the field number in the flat row.
            int nPos=1; //Counter for data field attribute position
            String strEntityType=""; //ENTITY placeholder for the entity type
            
            String strCWSource=""; //Crosswalk source type used for reference crosswalks
            
            for (final Map.Entry<String,String> map:mapConfig.entrySet())
            {
                // Lines are read in the map's order. Only a # in the first column marks a comment.
                // Keyword tests ignore case and match by prefix, so any line beginning with
                // ENTITY, an attribute such as EntityId included, is taken as the entity type
                // line. Its value is the part after the first colon, and a later ENTITY line
                // replaces an earlier one.
                final String strLine=map.getValue();
                
                //No empty or commented lines
                if(strLine==null||strLine.trim().isEmpty()||strLine.startsWith("#")){continue;}
                
                //Parsing lines starting with keyword ENTITY
                if(strLine.toUpperCase().startsWith("ENTITY")){strEntityType=strLine.split(":")[1].trim();continue;}
                
                //Parsing lines starting with keyword REFENTITY (key from parts 1 and 3, crosswalk value from part 2)
                if(strLine.toUpperCase().startsWith("REFENTITY"))
                {
                    final String[] arrREF=strLine.split(":"); //Splitting by :
                    // The form is REFENTITY:Root:Value:Suffix, and the key joins root and suffix.
                    // For example, REFENTITY:Address:Street+City:A1 gives the key AddressA1, which
                    // matches the nested line whose last part is A1. putIfAbsent keeps the first
                    // line for a key, and a line with fewer than four parts throws.
                    map_REF_ENTITY.putIfAbsent(arrREF[1].trim()+arrREF[3].trim(),arrREF[2].trim());
                    continue;
                }

                //Parsing lines starting with keyword REFRELATION (key from parts 1 and 3, crosswalk value from part 2)
                if(strLine.toUpperCase().startsWith("REFRELATION"))
                {
                    final String[] arrREF=strLine.split(":"); //Splitting by :
                    // Same form and key as REFENTITY. The first line for a key wins.
                    map_REF_RELATION.putIfAbsent(arrREF[1].trim()+arrREF[3].trim(),arrREF[2].trim());
                    continue;
                }
                
                //Parsing lines starting with keyword DEFAULT (1.attribute name, 2.default value)
                if(strLine.toUpperCase().startsWith("DEFAULT:"))
                {
                    final String[] arrDEF=strLine.split(":"); //Splitting by :
                    // The keyword needs the colon right after DEFAULT. The name must equal the
                    // attribute text before the first colon of its field line, e.g. Name.Number,
                    // because the lookup goes through map_CFG_TO_ATTR_Simple.
                    map_DEFAULT_VAL.putIfAbsent(arrDEF[1].trim(),arrDEF[2].trim());
                    continue;
                }
                
                //If contain : means the attribute has further parts, e.g. nested index or crosswalk
                if(strLine.contains(":"))
                {
                    // A field line with a colon must have a second part, since arrS[1] is read;
                    // "Name:" alone throws.
                    final String[] arrS=strLine.split(":"); //Splitting by :, arrS[0]-attribute name
                    // Only data-field lines reach this point, so nPos counts the columns of the
                    // flat row. With the lines "ENTITY:Person", "#note", "FirstName",
                    // "DEFAULT:LastName:X" and "LastName", FirstName gets __f1__ and LastName gets
                    // __f2__.
                    final String strPos="__f"+Integer.toString(nPos)+"__";
                    map_CFG_TO_ATTR.put(strPos, strLine);
                    map_CFG_TO_ATTR_Simple.put(strPos, arrS[0]); //arrS[0] is the attribute name
                    // A repeated attribute name points to its latest placeholder, and crosswalk
                    // and reference values resolve to that one.
                    map_ATTR_TO_CFG.put(arrS[0], strPos);
                    
                    //If this line is crosswalk (arrS[1] is CW)
                    if(arrS[1].equals("CW"))
                    {
                        // The form is Attr:CW:Type. A repeated attribute keeps its first position
                        // in the map but takes the latest type.
                        map_CW.put(arrS[0], arrS[2]);
                    }
                }
                //Lines without : hold the attribute name only
                else
                {
                    final String strPos="__f"+Integer.toString(nPos)+"__";
                    map_CFG_TO_ATTR.put(strPos, strLine);
                    map_CFG_TO_ATTR_Simple.put(strPos, strLine);
                    map_ATTR_TO_CFG.put(strLine, strPos);
                }
                // This runs for every field line, FILLER ones included, so skipping them later
                // never shifts the columns.
                nPos++;
            }
        
            //Creating entity JSON structure
            final JSONObject objEntity=new JSONObject();
            
            //Crosswalks
            final JSONArray arrCW=new JSONArray();
            //Going through the crosswalks in the CONFIG and adding them to the array arrCW
            for (final Map.Entry<String,String> obj:map_CW.entrySet())
            {
                JSONObject objCW=new JSONObject();
                objCW.put("sourceTable", strEntityType);
                //If the crosswalk type names a configured attribute its placeholder is used, otherwise the type itself
                if(map_ATTR_TO_CFG.containsKey(obj.getValue()))
                {
                    // The source type then comes from that column of each row, not from the config
                    // text.
                    objCW.put("type", "configuration/sources/"+map_ATTR_TO_CFG.get(obj.getValue()));
                    
                    //The first crosswalk type is kept as the source for reference crosswalks
                    if(strCWSource==null||strCWSource.isEmpty())
                    {
                        // map_CW keeps config order, so strCWSource is the type of the first CW
                        // line. It is used for every reference crosswalk and stays empty when no
                        // CW line exists.
                        strCWSource="configuration/sources/"+map_ATTR_TO_CFG.get(obj.getValue());
                    }
                }
                else
                {
                    objCW.put("type", "configuration/sources/"+obj.getValue());
                    
                    //The first crosswalk type is kept as the source for reference crosswalks
                    if(strCWSource==null||strCWSource.isEmpty())
                    {
                        strCWSource="configuration/sources/"+obj.getValue();
                    }
                }
                // The value is always the placeholder of the crosswalk's own attribute. It is
                // present because every CW line is also registered as a field.
                objCW.put("value", map_ATTR_TO_CFG.get(obj.getKey()));
                objCW.put("deleteDate", "");
                arrCW.put(objCW);
            }
            
            //Attributes
            final JSONObject objAttributes=new JSONObject();
            
            //Temp LinkedHashMap for holding tracking of names and the respective array index e.g. Name, PhoneNumber etc
            final LinkedHashMap<String,String> map_NESTED=new LinkedHashMap<>();
            //Other temp LinkedHashMap for keeping track of e.g. the index of Number within Name,PhoneNumber
            final LinkedHashMap<String,String> map_NESTED_NESTED=new LinkedHashMap<>();
            // Placeholders are visited in column order, and the nested index tracking relies on
            // this.
            for (final Map.Entry<String,String> obj:map_CFG_TO_ATTR.entrySet())
            {
                String strKey=obj.getKey();
                String strVal=obj.getValue(); //strVal will contain attribute name
                
                //If the line has further parts then should take only attribute name
                if(obj.getValue().contains(":"))
                {
                    strVal=obj.getValue().split(":")[0];
                }
                else{strVal=obj.getValue();}
                
                //If nested for example Name.Number
                if(strVal.contains("."))
                {
                    String[] arrNested=strVal.split("\\.");
                    
                    //Nested once
                    if(arrNested.length==2)
                    {
                        //If root nested array exists e.g. Name exists
                        if(objAttributes.has(arrNested[0]))
                        {
                            //Always check if nested before
                            if(map_NESTED.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                            {
                                // The suffix is the last colon part of the line, and the index is
                                // its text after the first character, 1-based. "Name.Number:N2" is
                                // keyed NameN2 and looked up as array element 1. Elements are
                                // appended, so the suffixes of one root must first appear in the
                                // order 1, 2, 3 for the index to reach the element they created.
                                int iIndex=Integer.parseInt(map_NESTED.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))-1;
                                JSONObject objO=objAttributes.getJSONArray(arrNested[0]).getJSONObject(iIndex);
                                JSONObject objI=objO.getJSONObject("value");
                                objI.put(arrNested[1], CreateSingleAttributeVal(strKey));
                            }
                            //This portion will then be reached if objAttributes has e.g. Name but it is now for e.g. Name2
                            else
                            {
                                //Recording the array index taken from the suffix in map_NESTED
                                map_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                                
                                JSONObject objO=new JSONObject();
                                JSONObject objI=new JSONObject();
                                objI.put(arrNested[1], CreateSingleAttributeVal(strKey));
                                objO.put("value", objI);
                                JSONArray arrN=new JSONArray();
                                
                                //REFERENCE ENTITIES
                                if(map_REF_ENTITY.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                                {
                                    String strCWValFinal="";
                                    String strCWVal=map_REF_ENTITY.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]);
                                    
                                    JSONObject objRE=new JSONObject();
                                    
                                    JSONArray arrREFE_CW=new JSONArray(); //Reference entity crosswalks
                                    JSONObject objREFE_CW=new JSONObject(); //Map for one crosswalk
                                    objREFE_CW.put("type", strCWSource);
                                    
                                    // For a composite value, each part becomes its column
                                    // placeholder if it names an attribute and is otherwise kept
                                    // as text, with a colon before each part. Street+City with
                                    // those fields at columns 3 and 4 gives ":__f3__:__f4__".
                                    if(strCWVal.contains("+"))
                                    {
                                        final String[] sArr=strCWVal.split("\\+");
                                        for(int i=0;i<sArr.length;i++)
                                        {
                                            if(map_ATTR_TO_CFG.containsKey(sArr[i]))
                                            {
                                                strCWValFinal+=":"+map_ATTR_TO_CFG.get(sArr[i]);
                                            }
                                            else
                                            {
                                                strCWValFinal+=":"+sArr[i];
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if(map_ATTR_TO_CFG.containsKey(strCWVal))
                                        {
                                            strCWValFinal=":"+map_ATTR_TO_CFG.get(strCWVal);
                                        }
                                        else
                                        {
                                            strCWValFinal=":"+strCWVal;
                                        }
                                    }
                                    // Cuts the colon placed before the first part, e.g.
                                    // ":__f3__:__f4__" becomes "__f3__:__f4__".
                                    objREFE_CW.put("value", strCWValFinal.substring(1));
                                    
                                    //Address reference entities also get a surrogate crosswalk
                                    if(arrNested[0].equals("Address"))
                                    {
                                        objREFE_CW.put("sourceTable", "Location");
                                        arrREFE_CW.put(objREFE_CW);
                                        
                                        JSONObject objSUR=new JSONObject();
                                        objSUR.put("type", "configuration/sources/GENERIC-SURROGATE-SOURCE");
                                        objSUR.put("value", "Surrogate");
                                        arrREFE_CW.put(objSUR);
                                    }
                                    else
                                    {
                                        objREFE_CW.put("sourceTable", "Location");
                                        arrREFE_CW.put(objREFE_CW);
                                    }
                                    
                                    objRE.put("crosswalks",arrREFE_CW);
                                    objO.put("refEntity", objRE);
                                }
                                
                                //REFERENCE RELATION
                                if(map_REF_RELATION.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                                {
                                    String strCWValFinal="";
                                    String strCWVal=map_REF_RELATION.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]);
                                    
                                    JSONObject objRE=new JSONObject();
                                    
                                    JSONArray arrREFE_CW=new JSONArray(); //Reference relation crosswalks
                                    JSONObject objREFE_CW=new JSONObject(); //Map for one crosswalk
                                    objREFE_CW.put("type", strCWSource);
                                    
                                    // Same composite rule as for reference entities. A relation
                                    // gets a single crosswalk with no sourceTable.
                                    if(strCWVal.contains("+"))
                                    {
                                        final String[] sArr=strCWVal.split("\\+");
                                        for(int i=0;i<sArr.length;i++)
                                        {
                                            if(map_ATTR_TO_CFG.containsKey(sArr[i]))
                                            {
                                                strCWValFinal+=":"+map_ATTR_TO_CFG.get(sArr[i]);
                                            }
                                            else
                                            {
                                                strCWValFinal+=":"+sArr[i];
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if(map_ATTR_TO_CFG.containsKey(strCWVal))
                                        {
                                            strCWValFinal=":"+map_ATTR_TO_CFG.get(strCWVal);
                                        }
                                        else
                                        {
                                            strCWValFinal=":"+strCWVal;
                                        }
                                    }
                                    objREFE_CW.put("value", strCWValFinal.substring(1));
                                    
                                    arrREFE_CW.put(objREFE_CW);
                                    objRE.put("crosswalks",arrREFE_CW);
                                    objO.put("refRelation", objRE);
                                }
                                
                                // The new element is appended, so its array position follows first
                                // appearance rather than the suffix value.
                                objAttributes.getJSONArray(arrNested[0]).put(objO);
                            }
                        }
                        //getting here means this is the first time encountered e.g. Address and it is nested once only 
                        else
                        {
                            //Recording the array index taken from the suffix in map_NESTED
                            map_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                            
                            JSONObject objO=new JSONObject();
                            JSONObject objI=new JSONObject();
                            objI.put(arrNested[1], CreateSingleAttributeVal(strKey));
                            objO.put("value", objI);

                            JSONArray arrN=new JSONArray(); //Array holding the values of this nested attribute
                            
                            //REFERENCE ENTITIES
                            if(map_REF_ENTITY.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                            {
                                String strCWValFinal="";
                                String strCWVal=map_REF_ENTITY.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]);
                                
                                JSONObject objRE=new JSONObject();
                                
                                JSONArray arrREFE_CW=new JSONArray(); //Reference entity crosswalks
                                JSONObject objREFE_CW=new JSONObject(); //Map for one crosswalk
                                objREFE_CW.put("type", strCWSource);
                                
                                if(strCWVal.contains("+"))
                                {
                                    final String[] sArr=strCWVal.split("\\+");
                                    for(int i=0;i<sArr.length;i++)
                                    {
                                        if(map_ATTR_TO_CFG.containsKey(sArr[i]))
                                        {
                                            strCWValFinal+=":"+map_ATTR_TO_CFG.get(sArr[i]);
                                        }
                                        else
                                        {
                                            strCWValFinal+=":"+sArr[i];
                                        }
                                    }
                                }
                                else
                                {
                                    if(map_ATTR_TO_CFG.containsKey(strCWVal))
                                    {
                                        strCWValFinal=":"+map_ATTR_TO_CFG.get(strCWVal);
                                    }
                                    else
                                    {
                                        strCWValFinal=":"+strCWVal;
                                    }
                                }
                                objREFE_CW.put("value", strCWValFinal.substring(1));
                                
                                //Address reference entities also get a surrogate crosswalk
                                if(arrNested[0].equals("Address"))
                                {
                                    objREFE_CW.put("sourceTable", "Location");
                                    arrREFE_CW.put(objREFE_CW);
                                    
                                    JSONObject objSUR=new JSONObject();
                                    objSUR.put("type", "configuration/sources/GENERIC-SURROGATE-SOURCE");
                                    objSUR.put("value", "Surrogate");
                                    arrREFE_CW.put(objSUR);
                                }
                                else
                                {
                                    objREFE_CW.put("sourceTable", "Location");
                                    arrREFE_CW.put(objREFE_CW);
                                }
                                
                                objRE.put("crosswalks",arrREFE_CW);
                                objO.put("refEntity", objRE);
                            }
                            
                            //REFERENCE RELATION
                            if(map_REF_RELATION.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                            {
                                String strCWValFinal="";
                                String strCWVal=map_REF_RELATION.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]);
                                
                                JSONObject objRE=new JSONObject();
                                
                                JSONArray arrREFE_CW=new JSONArray(); //Reference relation crosswalks
                                JSONObject objREFE_CW=new JSONObject(); //Map for one crosswalk
                                objREFE_CW.put("type", strCWSource);
                                
                                if(strCWVal.contains("+"))
                                {
                                    final String[] sArr=strCWVal.split("\\+");
                                    for(int i=0;i<sArr.length;i++)
                                    {
                                        if(map_ATTR_TO_CFG.containsKey(sArr[i]))
                                        {
                                            strCWValFinal+=":"+map_ATTR_TO_CFG.get(sArr[i]);
                                        }
                                        else
                                        {
                                            strCWValFinal+=":"+sArr[i];
                                        }
                                    }
                                }
                                else
                                {
                                    if(map_ATTR_TO_CFG.containsKey(strCWVal))
                                    {
                                        strCWValFinal=":"+map_ATTR_TO_CFG.get(strCWVal);
                                    }
                                    else
                                    {
                                        strCWValFinal=":"+strCWVal;
                                    }
                                }
                                objREFE_CW.put("value", strCWValFinal.substring(1));
                                
                                arrREFE_CW.put(objREFE_CW);
                                objRE.put("crosswalks",arrREFE_CW);
                                objO.put("refRelation", objRE);
                            }
                            
                            arrN.put(objO);
                            objAttributes.put(arrNested[0],arrN);
                        }
                    }
                    
                    //Nested twice
                    if(arrNested.length==3)
                    {
                        //If root nested array exists e.g. Address exists
                        if(objAttributes.has(arrNested[0]))
                        {
                            //If the root index taken from the second-last part is already tracked
                            if(map_NESTED.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]))
                            {
                                //If the inner index is tracked as well, the inner object already exists
                                if(map_NESTED_NESTED.containsKey(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))
                                {
                                    //Index of the root element
                                    int iIndex=Integer.parseInt(map_NESTED.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))-1;
                                    
                                    //Index of the inner element within the root element
                                    int iiIndex=Integer.parseInt(map_NESTED_NESTED.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))-1;

                                    // In lines nested twice, the checks take the root suffix from
                                    // the second-last colon part and the inner suffix from the
                                    // last.
                                    JSONObject objO=objAttributes.getJSONArray(arrNested[0]).getJSONObject(iIndex);
                                    JSONObject objI=objO.getJSONObject("value");
                                    JSONObject objII=objI.getJSONArray(arrNested[1]).getJSONObject(iiIndex);
                                    objII.put(arrNested[2], CreateSingleAttributeVal(strKey));
                                }
                                //getting here if the root element exists but the inner one does not yet
                                else
                                {
                                    //Index of the root element
                                    int iIndex=Integer.parseInt(map_NESTED.get(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1]))-1;
                                    
                                    //Recording the inner index in map_NESTED_NESTED
                                    map_NESTED_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-2].substring(1));
                                    
                                    // The root element must already sit at the position given by
                                    // its suffix, as for lines nested once.
                                    JSONObject objO=objAttributes.getJSONArray(arrNested[0]).getJSONObject(iIndex);
                                    JSONObject objI=objO.getJSONObject("value");
                                    JSONObject objII=new JSONObject();
                                    objII.put(arrNested[2], CreateSingleAttributeVal(strKey));
                                    objI.put(arrNested[1], CreateSingleAttributeVal(new JSONObject(objII.toString())));
                                }
                            }
                            //getting here if the root array exists but this root index is not tracked yet
                            else
                            {
                                //Recording the root index in map_NESTED
                                map_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2], obj.getValue().split(":")[obj.getValue().split(":").length-2].substring(1));
                                
                                //Recording the inner index in map_NESTED_NESTED
                                map_NESTED_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                                
                                JSONObject objO=new JSONObject();
                                JSONObject objI=new JSONObject();
                                JSONObject objII=new JSONObject();
                                objII.put(arrNested[2], CreateSingleAttributeVal(strKey));
                                objI.put(arrNested[1], CreateSingleAttributeVal(new JSONObject(objII.toString())));
                                objO.put("value", objI);
                                
                                //Added as another element of the existing root array
                                objI.put(arrNested[1], CreateSingleAttributeVal(strKey));
                                objO.put("value", objI);
                                objAttributes.getJSONArray(arrNested[0]).put(objO);
                            }
                        }
                        //First time this root attribute is encountered
                        else
                        {
                            //Recording the root index in map_NESTED
                            map_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                            
                            //Recording the inner index in map_NESTED_NESTED
                            map_NESTED_NESTED.put(arrNested[0]+obj.getValue().split(":")[obj.getValue().split(":").length-2]+obj.getValue().split(":")[obj.getValue().split(":").length-1], obj.getValue().split(":")[obj.getValue().split(":").length-1].substring(1));
                            
                            JSONObject objO=new JSONObject();
                            JSONObject objI=new JSONObject();
                            JSONObject objII=new JSONObject();
                            objII.put(arrNested[2], CreateSingleAttributeVal(strKey));
                            objI.put(arrNested[1], CreateSingleAttributeVal(new JSONObject(objII.toString())));
                            objO.put("value", objI);
                            
                            JSONArray arrN=new JSONArray();
                            arrN.put(objO);
                            objAttributes.put(arrNested[0],arrN);
                        }
                    }
                }
                //An attribute that starts with Filler will be skipped
                else
                {
                    // A FILLER field still holds its column number but yields no attribute, so
                    // that column is read and discarded.
                    if(strVal.toUpperCase().startsWith("FILLER")){continue;}
                    //Simple attribute will be added to objAttributes
                    objAttributes.put(strVal, CreateSingleAttributeVal(strKey));
                }
            }
            
            objEntity.put("crosswalks",arrCW);
            objEntity.put("type", "configuration/entityTypes/"+strEntityType);
            objEntity.put("attributes", objAttributes);
            
            m_str_SimpleConfigJSON =objEntity.toString();
        }
        catch(Exception e){throw new Exception(e.toString());}
    }
    
    //Function using simple config JSON from parseSimpleDynamiConfig, filling it with the fields of a flat file line
    public String getSimpleDynamicJSON(final String strFlatRow) throws Exception
    {
        // Failures are rethrown as a plain Exception that carries only the original's text.
        try
        {
            // This needs a prior successful parseSimpleDynamiConfig; until then the template is
            // null and the call fails.
            String strJsonBody=m_str_SimpleConfigJSON;
                
            // The pipe is escaped because split takes a regex. split also drops trailing empty
            // fields, so for the row "A|B||" only __f1__ and __f2__ are visited, and later
            // placeholders keep their literal text with no default applied.
            String[] sArrRead=strFlatRow.split("\\|"); //Fields are split with |
            
            //Going through all fields from file and putting in body
            for (int i=0;i<sArrRead.length;i++)
            {
                // The placeholder for field i is __f(i+1)__, matching the 1-based nPos of the
                // parse. The trailing double underscore keeps __f1__ from matching inside __f10__.
                // replace fills every occurrence, so a field used both as an attribute and as a
                // crosswalk value is filled in both places.
                final String sKey="__f"+Integer.toString(i+1)+"__";
                String sVal=sArrRead[i];

                // A default replaces only an empty field, and only when the default is non-empty.
                // Otherwise the empty string stays and is turned into null below.
                if(sVal==null||sVal.isEmpty())
                {
                    String sAttr="";
                    if(map_CFG_TO_ATTR_Simple.containsKey(sKey))
                    {
                        sAttr=map_CFG_TO_ATTR_Simple.get(sKey);
                    }                    
                    String sDefaultVal="";
                    if(map_DEFAULT_VAL.containsKey(sAttr))
                    {
                        sDefaultVal=map_DEFAULT_VAL.get(sAttr);
                    }
                    if(sDefaultVal!=null&&!sDefaultVal.isEmpty())
                    {
                        sVal=sDefaultVal;
                    }
                }
                //Placeholders sit inside JSON strings, so the value is escaped without its quotes
                String sEscaped=JSONObject.quote(sVal);
                // quote escapes quotes, backslashes and control characters and adds surrounding
                // quotes. Those quotes are cut because the placeholder already sits inside a JSON
                // string, so He said "hi" becomes He said \"hi\".
                sEscaped=sEscaped.substring(1, sEscaped.length()-1);
                strJsonBody=strJsonBody.replace(sKey, sEscaped);                
            }

            //Empty values become null
            strJsonBody=strJsonBody.replace("\"value\":\"\"", "\"value\":null");
            
            // Every "value" left as an empty string, in attributes and crosswalks alike, has
            // already become null. The match works because org.json toString writes "value":""
            // with no spaces.
            return strJsonBody;
        }
        catch(Exception e){throw new Exception(e.toString());}
    }
    
    //Caches the reference data codes
    public void CacheCodes() throws Exception
    {
        // Failures are rethrown as a plain Exception that carries only the original's text.
        try
        {
            //Reference data codes
            CacheCodesRDM();
        }
        catch(Exception e){throw new Exception(e.toString());}
    }        
}
