package brivibex.dcr;

import org.junit.Test;

public class queryJSONObjectTest {

	@Test
	public void placeholderUntilWritten() {
	}
}
