package brivibex.config;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;

import brivibex.util.HelperEntity;

/** util.HelperEntity.getCountryInEntity: the countries of an entity's addresses, DCR addresses first. */
public class HelperEntityCountryTest {

	private final JSONObject entity = new JSONObject("{\"attributes\":{\"Address\":["
			+ "{\"value\":{\"Country\":[{\"value\":\"France\",\"lookupCode\":\"FR\"}]}},"
			+ "{\"dcr\":true,\"value\":{\"Country\":[{\"value\":\"United States\",\"lookupCode\":\"US\"}]}}]}}");

	@Test
	public void everyCountryOnceWithDcrCountryFirst() {
		String strCountries = HelperEntity.getCountryInEntity(entity, false, false);
		assertEquals("US,FR", strCountries);
		// with the flag set only the DCR country is given
		assertEquals("US", HelperEntity.getCountryInEntity(entity, false, true));
		// without DCR addresses every country is given once
		JSONObject noDcr = new JSONObject(entity.toString());
		noDcr.getJSONObject("attributes").getJSONArray("Address").getJSONObject(1).put("dcr", false);
		assertEquals(new HashSet<>(Arrays.asList("US", "FR")), new HashSet<>(Arrays.asList(HelperEntity.getCountryInEntity(noDcr, false, true).split(","))));
	}
}
