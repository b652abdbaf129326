package brivibex.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelperEntity {

	/**
	 * Lists every country, with no preference for DCR countries.
	 */
	public static String getCountryInEntity(JSONObject jObjEntityDCR, boolean bCheckEntityCountry){
		return getCountryInEntity(jObjEntityDCR, bCheckEntityCountry,false);
	}
	
	// for dcr country code should take preference
	public static String getCountryInEntity(JSONObject jObjEntityDCR, boolean bCheckEntityCountry, boolean bGetDcrCountryIfPresent){
		String strCountry=null;
		// Records whether a country code came from at least one address flagged as dcr.
		class CountryAttr{
			public CountryAttr(String strCountry,boolean bIsDcr){
				this.IsDcr=bIsDcr;
				Country=strCountry;
			}
			public String Country=null;
			public boolean IsDcr=false;
		}
		Map<String,CountryAttr> mapCountry=new HashMap<String,CountryAttr>();
		try{
			if (jObjEntityDCR.has("attributes")) {
				JSONObject jObjEntityDCRAttr=jObjEntityDCR.getJSONObject("attributes");
				// check in Country attribute
				if (bCheckEntityCountry && jObjEntityDCRAttr.has("Country")) {
					JSONArray jArrCountry=jObjEntityDCRAttr.getJSONArray("Country");
					for(int i=0;i<jArrCountry.length();i++){
						// A value with no "ov" flag counts as ov.
						boolean bIsOv=jArrCountry.getJSONObject(i).optBoolean("ov",true);
						if(bIsOv && jArrCountry.getJSONObject(i).has("lookupCode")){
							strCountry=jArrCountry.getJSONObject(i).getString("lookupCode");
							if(strCountry!=null && !strCountry.isEmpty() && !mapCountry.containsKey(strCountry)){		// is dcr attribute always false in this case, since even 1st value is ov value
								mapCountry.put(strCountry, new CountryAttr(strCountry,false));
							}
							// Stops at the first ov value with a lookupCode, even if that code is
							// empty.
							break;
						}
					}
				}
				// check in Address attribute
				if(jObjEntityDCRAttr.has("Address")){
					JSONArray jArrEntityDCR=jObjEntityDCRAttr.getJSONArray("Address");
					for(int n=0;n<jArrEntityDCR.length();n++){
						JSONObject objRec=jArrEntityDCR.getJSONObject(n);
						if(objRec.has("value")){
							// An address with no "dcr" flag counts as non-DCR.
							boolean bIsDcr=objRec.optBoolean("dcr");
							JSONObject objRecValue=objRec.getJSONObject("value");
							if(objRecValue.has("Country")){
								JSONArray jArrCountry=objRecValue.getJSONArray("Country");
								for(int i=0;i<jArrCountry.length();i++){
									boolean bIsOv=jArrCountry.getJSONObject(i).optBoolean("ov",true);
									if(bIsOv && jArrCountry.getJSONObject(i).has("lookupCode")){
										strCountry=jArrCountry.getJSONObject(i).getString("lookupCode");
										if(strCountry!=null && !strCountry.isEmpty()){
											CountryAttr objCountryAttr=mapCountry.get(strCountry);
											if(objCountryAttr==null){
												mapCountry.put(strCountry, new CountryAttr(strCountry,bIsDcr));
											}else if(!objCountryAttr.IsDcr && bIsDcr){
												objCountryAttr.IsDcr=true;
											}
											// Stops only on a non-empty code; an empty code moves
											// on to the next value.
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception ex){
			// malformed entity: keep the countries collected so far
		}
		StringBuilder sbCountry=new StringBuilder();
		final int GET_DCR_COUNTRY=0;
		// Pass 0 appends DCR countries only. Pass 1 appends the other countries, so each country is
		// listed once, DCR countries first. Order within a pass follows HashMap iteration and is
		// unspecified.
		for(int n=0;n<2;n++){
			for(Map.Entry<String, CountryAttr> objCountryAttr:mapCountry.entrySet()){
				if((n==0 && !objCountryAttr.getValue().IsDcr) || (n==1 && objCountryAttr.getValue().IsDcr)){
					continue;
				}
				if(sbCountry.length()>0){
					sbCountry.append(",");
				}
				sbCountry.append(objCountryAttr.getKey());
			}
			// With the flag set and at least one DCR country, only DCR countries are returned;
			// otherwise pass 1 runs.
			if(n==GET_DCR_COUNTRY && bGetDcrCountryIfPresent){
				if(sbCountry.length()>0){
					break;
				}
			}
		}
		// Empty when no country is found or the entity has no attributes.
		return sbCountry.toString();
	}
	
}
