/*
 * Captures what a program prints by swapping System.out for a UTF-8 byte buffer, running the given
 * action and returning the buffered text. The original stream is restored in finally, so an
 * exception from the action still propagates and leaves System.out as it was.
 */
package brivibex.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a program's main and returns what it printed. */
class StdOut {

	interface Main {
		void run() throws Exception;
	}

	static String of(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}
}
