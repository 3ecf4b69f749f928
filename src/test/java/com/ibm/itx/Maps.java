package com.ibm.itx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.websphere.dtx.dtxpi.MMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes a map file for the host's stand-in and runs it. */
public final class Maps {

	private Maps() {
	}

	public static MMap run(Path folder, String... lines) throws Exception {
		Path map = folder.resolve("test.mmc");
		Files.write(map, String.join("\n", lines).getBytes());
		MMap mmap = new MMap(map.toString());
		mmap.run();
		return mmap;
	}

	/** What main prints to standard output. */
	public static String printed(Main main, String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			main.main(args);
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	public interface Main {
		void main(String[] args) throws Exception;
	}

	/** Asserts the map's return code and message. */
	public static void assertEnds(MMap map, int rc, String message) throws Exception {
		assertEquals(message, map.getTextProperty(1, 0));
		assertEquals(rc, map.getIntegerProperty(0, 0));
	}
}
