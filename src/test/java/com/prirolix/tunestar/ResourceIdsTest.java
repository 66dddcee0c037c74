/*
 * Checks that each resource id listed in aapt's R.txt has the same value in the R class compiled
 * into the tests.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

import org.junit.Test;

/** Every resource aapt builds has the number the committed R.java gives it. */
public class ResourceIdsTest {

	@Test
	public void aaptNumbersMatchTheCommittedR() throws Exception {
		// Keys are "type/name", for example "id/btnOk", and values are formatted as 0x%08x, so the
		// comparison with aapt's text is an exact string match.
		TreeMap<String, String> committed = new TreeMap<String, String>();
		for (Class<?> c : R.class.getDeclaredClasses())
			for (Field f : c.getDeclaredFields())
				committed.put(c.getSimpleName() + "/" + f.getName(), String.format("0x%08x", f.getInt(null)));
		TreeMap<String, String> aapt = new TreeMap<String, String>();
		for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
			String[] p = line.trim().split("\\s+"); // int <type> <name> 0x7f......
			// Only four-field "int" lines are kept; "int[] styleable" lines split differently and
			// are skipped.
			if (p.length == 4 && p[0].equals("int"))
				aapt.put(p[1] + "/" + p[2], p[3]);
		}
		// Guards against a missing or truncated R.txt, which would otherwise let the loop below
		// pass with nothing checked.
		assertTrue(aapt.size() > 300);
		for (String name : aapt.keySet())
			assertEquals(name, committed.get(name), aapt.get(name));
	}
}
