package au.com.dorrodor.Common.CSV;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** CSV quoting and parsing, through the I/D record files of CsvSerialisation. */
class CsvTest {

	/**
	 * The expected header NAME,COUNT,CREATED,SIZE shows that columns are named after the fields in
	 * upper case, with the "its" prefix dropped from itsName.
	 */
	public static class Rec {
		public String itsName;
		public int Count;
		public Date Created;
		public Long Size;
	}

	@Test
	void parseHonoursQuotesDoubledQuotesAndEmptyFields() {
		// A quoted comma stays inside its field, a doubled quote within quotes becomes one quote,
		// ",," gives an empty field, and a trailing comma gives an empty last field.
		assertArrayEquals(new String[] { "a", "b,c", "", "d\"e", "" }, new Csv().parse("a,\"b,c\",,\"d\"\"e\","));
		// With ':' as the separator, the quotes keep the colon inside "HH:mm".
		assertArrayEquals(new String[] { "date", "HH:mm", "x" }, new Csv(':').parse("date:\"HH:mm\":x"));
		// An empty line parses to one empty field, while null input gives null rather than an
		// empty array.
		assertArrayEquals(new String[] { "" }, new Csv().parse(""));
		assertNull(new Csv().parse(null));
	}

	@Test
	void objectsWrittenAsCsvReadBackUnchanged() throws Exception {
		Rec r = new Rec();
		r.itsName = "Smith, \"Jo\"";
		r.Count = 3;
		// Divides and then multiplies by 1000 to keep the time at a whole second; 1700000000000 is
		// already a multiple of 1000, so the value stays the same.
		r.Created = new Date(1700000000000L / 1000 * 1000);
		r.Size = 42L;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CsvSerialisation.writeObjects(out, List.of("PDR", "REC"), Rec.class, List.of(r));
		String[] lines = out.toString(StandardCharsets.UTF_8).split("\\R");
		assertEquals("I,PDR,REC,NAME,COUNT,CREATED,SIZE", lines[0]);
		// The name contains both a comma and quotes, so it is written in quotes with each inner
		// quote doubled.
		assertTrue(lines[1].startsWith("D,PDR,REC,\"Smith, \"\"Jo\"\"\",3,"), lines[1]);
		assertTrue(lines[1].endsWith(",42"), lines[1]);

		List<Rec> back = CsvSerialisation.readObjects(new ByteArrayInputStream(out.toByteArray()), List.of("PDR", "REC"), Rec.class);
		assertEquals(1, back.size());
		assertEquals(r.itsName, back.get(0).itsName);
		assertEquals(3, back.get(0).Count);
		assertEquals(r.Created, back.get(0).Created);
		assertEquals(42L, back.get(0).Size);
	}

	@Test
	void emptyBoxedValueReadsBackAsNull() throws Exception {
		Rec a = new Rec();
		a.itsName = "a";
		Rec b = new Rec();
		b.itsName = "b";
		b.Size = 7L;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CsvSerialisation.writeObjects(out, List.of("PDR", "REC"), Rec.class, List.of(a, b));
		List<Rec> back = CsvSerialisation.readObjects(new ByteArrayInputStream(out.toByteArray()), List.of("PDR", "REC"), Rec.class);
		assertEquals(2, back.size());
		// a.Size was never set, so it is written as an empty field and must read back as null
		// rather than 0.
		assertNull(back.get(0).Size);
		assertEquals(7L, back.get(1).Size);
	}
}
