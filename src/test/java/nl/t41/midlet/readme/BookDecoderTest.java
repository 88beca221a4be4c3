/*
 * Checks BookDecoder against the light book: reading rows across part files in both directions,
 * seeking, the end of the book, refusing a file that is not a book, and stopping at a part that is
 * missing or unreadable. Each check reads rows through peek and turns them into strings with text,
 * so a failure shows the words that were expected.
 */
package nl.t41.midlet.readme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules that reading rests on, through BookDecoder on the first book that ships. */
public class BookDecoderTest {

	private static final String LIGHT = "/nl/t41/midlet/readme/resources/light/";

	/**
	 * Each byte of a decoded row is an index into ReadmeCanvas.CHARSET, and -2 ends the row; a row
	 * without -2 runs past its end and throws.
	 */
	static String text(byte[] row) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; row[i] != -2; i++) {
			text.append(ReadmeCanvas.CHARSET.charAt(row[i]));
		}
		return text.toString();
	}

	@Test
	public void scrollingCrossesPartFilesBothWays() throws IOException {
		// Pairs of adjacent rows on either side of a point where one part file ends and the next
		// begins; the last test bears this out for rows 89 and 90, since row 90 goes blank once
		// the second part is missing.
		Map<Integer, String> rows = new HashMap<>();
		rows.put(89, "out at 07:12. But here and");
		rows.put(90, "there a keeper had written");
		rows.put(179, "standing off the eastern side");
		rows.put(180, "of the island. It did not move.");
		// As the canvas scrolls: one row on, then the new row at the bottom of the screen; back, at the top.
		BookDecoder book = new BookDecoder(87, LIGHT);
		while (book.getPosition() < 200) {
			book.advance(1);
			book.peek(20);
			if (rows.containsKey(book.getPosition())) {
				assertEquals(rows.get(book.getPosition()), text(book.peek(0)));
			}
		}
		// Rewinding all the way back to row 0 must again give the title row.
		while (book.getPosition() > 0) {
			book.rewind(1);
			if (rows.containsKey(book.getPosition())) {
				assertEquals(rows.get(book.getPosition()), text(book.peek(0)));
			}
		}
		assertEquals("THE NORTH LIGHT", text(book.peek(0)));
	}

	@Test
	public void seekToJumpsToAnyPart() throws IOException {
		BookDecoder book = new BookDecoder(87, LIGHT);
		book.seekTo(300);
		assertEquals("sea calm. She wrote that two", text(book.peek(0)));
		book.seekTo(90);
		assertEquals("there a keeper had written", text(book.peek(0)));
	}

	@Test
	public void theEndGivesTheLastRowThenEmptyRowsAtAnyRowLength() throws IOException {
		BookDecoder book = new BookDecoder(119, LIGHT);
		// A seek past the end stops six rows before the length, so peek(5) is the last row and
		// anything beyond it is blank.
		book.seekTo(1000);
		assertEquals(book.getLength() - 6, book.getPosition());
		assertEquals("THE END", text(book.peek(5)));
		assertEquals("", text(book.peek(6)));
		assertEquals("", text(book.peek(7)));
	}

	@Test
	public void aFileThatIsNotABookIsRefused() {
		// The resources under this path do not form a book, and the constructor must fail with
		// this message.
		IOException refused = assertThrows(IOException.class, () -> new BookDecoder(87, "/notabook/"));
		assertEquals("Not an encoded file", refused.getMessage());
	}

	@Test(timeout = 15000)
	public void aPartThatIsMissingOrCannotBeReadEndsTheBookThere() throws Exception {
		// BookDecoder loaded anew by a loader that has no second part of the book and whose third
		// part fails on its first read.
		URL classes = BookDecoder.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent makes this loader define its own BookDecoder and serve its resources, so
		// the class only exists through reflection from here on.
		Class<?> decoder = new URLClassLoader(new URL[] { classes }, null) {
			public InputStream getResourceAsStream(String name) {
				// Names ending in file.2 give no stream, names ending in file.3 give one whose
				// first read throws, and every other name loads as usual.
				return name.endsWith("file.2") ? null : !name.endsWith("file.3") ? super.getResourceAsStream(name) : new InputStream() {
					public int read() throws IOException {
						throw new IOException("unreadable");
					}
				};
			}
		}.loadClass(BookDecoder.class.getName());
		Object book = decoder.getConstructor(int.class, String.class).newInstance(87, LIGHT);
		decoder.getMethod("seekTo", int.class).invoke(book, 89);
		assertEquals("out at 07:12. But here and", text((byte[]) decoder.getMethod("peek", int.class).invoke(book, 0)));
		// Row 90 comes from the missing second part, so it reads as an empty row rather than
		// failing.
		assertEquals("", text((byte[]) decoder.getMethod("peek", int.class).invoke(book, 1)));
		decoder.getMethod("seekTo", int.class).invoke(book, 180);
		// Row 180 lies beyond the missing part, in the unreadable third part, and must also read
		// as empty.
		assertEquals("", text((byte[]) decoder.getMethod("peek", int.class).invoke(book, 0)));
	}
}
