package brivibex.dcr;

import org.junit.Test;

public class RouterTest {

	@Test
	public void placeholderUntilWritten() {
	}
}
