package brivibex.dcr;

import org.junit.Test;

public class ChangeRequestLogTests {

	@Test
	public void placeholderUntilWritten() {
	}
}
