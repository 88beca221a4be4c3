/*
 * Runs Readme's Main inside MicroEmulator's headless mode and drives it with key presses and
 * commands, much as a user would. A repaint listener copies every painted frame into a queue, and
 * waitFor polls that queue until a condition holds for the latest frame or 15 seconds pass. Text
 * on screen is checked by counting black pixels: each glyph's ink comes from the same letter sheet
 * the canvas draws from, and the count for each expected row comes from BookDecoder. start must
 * run first, because it sets midlet, and every other helper reads the display through it. press
 * and command clear the queue, so later waits only see frames painted after the action.
 */
package nl.t41.midlet.readme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The jobs of Readme, each run as a user runs it: the real Main in MicroEmulator's headless mode,
 * keys and commands through the emulator's display, and what the program paints or stores checked.
 */
public class ReadmeTest {

	/**
	 * Root of the bundled books and the letter sheet; each book lives in a subfolder named by one
	 * of the constants below.
	 */
	private static final String RESOURCES = "/nl/t41/midlet/readme/resources/";
	private static final String LIGHT = "light", TEA = "tea", ABOUT = "about";
	/** Screen rows that no message or page hint covers. */
	private static final int[] CLEAR_ROWS = { 0, 1, 2, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	/** Rows of the first book, less 7: the top row after GAME_B. */
	private static final int LAST_SCREEN = 312;

	/**
	 * Gives one test a fresh folder to use as user.home, so file-backed record stores land there.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Main midlet;

	/** Starts Readme as the emulator does and waits for the book that it should open. */
	private void start(String rms, String book, int top) throws Exception {
		// The rms argument picks memory or file record stores; the test only takes the running
		// MIDlet back from MIDletBridge afterwards.
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", Main.class.getName() });
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		DisplayComponent screen = DeviceImpl.getEmulatorContext().getDisplayComponent();
		// The listener is added after startup, and waitFor keeps waiting while no frame has
		// arrived yet.
		screen.addDisplayRepaintListener(image -> frames.add(copy(image)));
		showsRows(book, top);
	}

	@After
	public void exit() throws Exception {
		// Skips the cleanup when no MIDlet is running or a newer one has taken its place.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	private void press(int gameAction) {
		press(gameAction, 1);
	}

	/** Presses and releases a key as a user does: the press is handled and painted first. */
	private void press(int gameAction, int times) {
		frames.clear();
		// The canvas maps the game action to its own key code, so the test needs no device key
		// layout.
		int keyCode = ((Canvas) display().getCurrent()).getKeyCode(gameAction);
		for (int i = 0; i < times; i++) {
			display().keyPressed(keyCode);
			// Waiting after both the press and the release keeps the two from being merged and
			// lets each paint finish first.
			handled();
			display().keyReleased(keyCode);
			handled();
		}
	}

	/** Waits until the emulator has handled the events and paints queued so far. */
	private void handled() {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially queues the countdown behind the events and paints already queued, so it
		// only runs once those are done.
		Display.getDisplay(midlet).callSerially(done::countDown);
		try {
			assertTrue(done.await(15, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private void command(String label) {
		frames.clear();
		// The command is looked up by label on the device's soft buttons and sent to the current
		// screen directly, without pressing the button itself.
		for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
			Command command = ((SoftButton) button).getCommand();
			if (command != null && command.getLabel().equals(label)) {
				display().commandAction(command, display().getCurrent());
				return;
			}
		}
		fail("no soft button " + label);
	}

	private List books() {
		command("Books");
		waitFor("the list", () -> display().getCurrent() instanceof List);
		return (List) display().getCurrent();
	}

	private void choose(int book) {
		select(books(), book);
	}

	private void select(List list, int book) {
		// Selecting and then sending SELECT_COMMAND is how an implicit List reports a choice.
		list.setSelectedIndex(book, true);
		display().commandAction(List.SELECT_COMMAND, list);
	}

	/** Waits until the condition holds, trying it on each frame that the emulator paints. */
	private void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		// The condition is also checked again on the last frame when no new one arrives, so
		// conditions that read the display rather than pixels still get rechecked every 5 ms.
		while (frame == null || !condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("not seen: " + what);
			}
			try {
				BufferedImage next = frames.poll(5, TimeUnit.MILLISECONDS);
				frame = next != null ? next : frame;
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Each frame of this test's phone as it shows once a paint is done, and the one that the checks look at. */
	private final BlockingQueue<BufferedImage> frames = new LinkedBlockingQueue<>();
	private BufferedImage frame;

	private static BufferedImage copy(MutableImage image) {
		// The painted image is copied into a new RGB image, so the queued frame stays a snapshot
		// while the emulator keeps painting.
		BufferedImage painted = (BufferedImage) ((J2SEMutableImage) image).getImage();
		BufferedImage copy = new BufferedImage(painted.getWidth(), painted.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(painted, 0, 0, null);
		return copy;
	}

	/** The ink (black pixels) and the width of each glyph on the sheet that the canvas draws from. */
	private static final int[] glyphInk = new int[ReadmeCanvas.CHARSET.length()];
	private static final byte[] widths = new byte[glyphInk.length];

	static {
		// letters.png.spc holds one width byte per glyph, in CHARSET order.
		try (InputStream sheet = ReadmeTest.class.getResourceAsStream(RESOURCES + "letters.png");
				InputStream spc = ReadmeTest.class.getResourceAsStream(RESOURCES + "letters.png.spc")) {
			BufferedImage glyphs = ImageIO.read(sheet);
			spc.read(widths);
			for (int i = 0; i < glyphInk.length; i++) {
				// Glyph i sits in a cell 6 pixels wide and 9 high at column i % 16 and row i / 16,
				// so glyph 17 starts at (6, 9). The x loop covers width × 9 pixels, with the
				// column taken from x / 9 and the row from x % 9, and counts every pixel that is
				// not fully transparent.
				for (int x = 0; x < widths[i] * 9; x++) {
					glyphInk[i] += glyphs.getRGB(i % 16 * 6 + x / 9, i / 16 * 9 + x % 9) >>> 24 != 0 ? 1 : 0;
				}
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static int ink(String text) {
		int count = 0;
		for (char c : text.toCharArray()) {
			// A character missing from CHARSET gives an index of -1 and throws.
			count += glyphInk[ReadmeCanvas.CHARSET.indexOf(c)];
		}
		return count;
	}

	private static int width(String text) {
		int width = 0;
		for (char c : text.toCharArray()) {
			width += widths[ReadmeCanvas.CHARSET.indexOf(c)];
		}
		return width;
	}

	private int screen(int x, int y) {
		// Frame coordinates are moved by the canvas's offset inside the emulator image, and the
		// alpha byte is masked off.
		Rectangle canvas = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
		return frame.getRGB(canvas.x + x, canvas.y + y) & 0xffffff;
	}

	private int ink(int x, int y, int width) {
		int count = 0;
		for (int i = x; i < x + width; i++) {
			for (int j = y; j < y + 9; j++) {
				// Only pure black counts as ink, over a band one text row (9 pixels) high.
				count += screen(i, j) == 0 ? 1 : 0;
			}
		}
		return count;
	}

	/** Waits until the screen shows the rows of a book from top on, as the book decodes them. */
	private void showsRows(String book, int top) throws Exception {
		// The decoder is built the same way as in BookDecoderTest.
		BookDecoder decoder = new BookDecoder(87, RESOURCES + book + "/");
		decoder.seekTo(top);
		int[] expected = new int[CLEAR_ROWS.length];
		for (int i = 0; i < expected.length; i++) {
			// When seekTo stops on a row other than top, the gap between the two shifts each peek
			// so that the expected rows still start at top.
			expected[i] = ink(BookDecoderTest.text(decoder.peek(top - decoder.getPosition() + CLEAR_ROWS[i])));
		}
		waitFor(book + " from row " + top, () -> {
			for (int i = 0; i < expected.length; i++) {
				// Each clear row is compared over the 174 pixel text area; the column to its right
				// belongs to the thumb.
				if (ink(0, CLEAR_ROWS[i] * 9, 174) != expected[i]) {
					return false;
				}
			}
			return true;
		});
	}

	/** Waits for a message in the middle or the page hint at the bottom right. */
	private void shows(String message) {
		int width = width(message);
		// A message is centred 27 pixels from the top, and the page hint sits in the bottom-right
		// corner. For a message 30 pixels wide that gives x = 69 or x = 135.
		waitFor(message, () -> shows(message, (174 - width - 6) / 2, 27) || shows(message, 174 - width - 9, 176 - 20));
	}

	private boolean shows(String message, int x, int y) {
		// The box's corner must show its background colour, and the ink 3 pixels right and 4 down
		// must equal the message's glyph ink.
		return screen(x, y) == 0xfff0f0 && ink(x + 3, y + 4, width(message)) == ink(message);
	}

	private static String record(String store) throws Exception {
		// Opened without creating, so a store that was never written makes the test fail.
		RecordStore records = RecordStore.openRecordStore(store, false);
		try {
			return new String(records.getRecord(1));
		} finally {
			records.closeRecordStore();
		}
	}

	@Test
	public void startOpensTheFirstBookWithItsTitle() throws Exception {
		start("memory", LIGHT, 0);
		shows("The North Light");
	}

	@Test
	public void aBookIsDrawnWithPageHintAndThumb() throws Exception {
		start("memory", LIGHT, 0);
		shows("1/16");
		// Column 174 holds the scroll thumb: white at the top of the book, black further down.
		assertEquals(0xffffff, screen(174, 0));
		assertEquals(0, screen(174, 100));
	}

	@Test
	public void upAndDownScrollOneRowAndStopAtBothEnds() throws Exception {
		start("memory", LIGHT, 0);
		press(Canvas.DOWN);
		showsRows(LIGHT, 1);
		press(Canvas.DOWN);
		showsRows(LIGHT, 2);
		press(Canvas.UP);
		showsRows(LIGHT, 1);
		// Two UPs from row 1 go only to row 0, and three DOWNs from LAST_SCREEN go only two rows,
		// so both ends stop the scrolling.
		press(Canvas.UP, 2);
		showsRows(LIGHT, 0);
		press(Canvas.GAME_B);
		showsRows(LIGHT, LAST_SCREEN);
		press(Canvas.DOWN, 3);
		showsRows(LIGHT, LAST_SCREEN + 2);
		press(Canvas.GAME_A);
		showsRows(LIGHT, 0);
		int down = ((Canvas) display().getCurrent()).getKeyCode(Canvas.DOWN);
		// Holding DOWN without releasing must repeat the key until row 4; the release after the
		// check ends the repeat.
		display().keyPressed(down);
		showsRows(LIGHT, 4);
		display().keyReleased(down);
	}

	@Test
	public void fireScrollsAutomaticallyAndStopsAtTheEnd() throws Exception {
		start("memory", LIGHT, 0);
		press(Canvas.FIRE);
		shows("AUTO");
		showsRows(LIGHT, 1);
		press(Canvas.FIRE);
		shows("MANUAL");
		press(Canvas.GAME_B);
		showsRows(LIGHT, LAST_SCREEN);
		press(Canvas.FIRE);
		shows("AUTO");
		// Automatic scrolling that reaches the end switches back to manual by itself, and a later
		// FIRE leaves the screen at the end.
		shows("MANUAL");
		press(Canvas.FIRE);
		showsRows(LIGHT, LAST_SCREEN);
	}

	@Test
	public void automaticScrollingStopsAtTheTopAndTurns() throws Exception {
		start("memory", LIGHT, 0);
		press(Canvas.FIRE);
		// UP at row 0 in automatic mode stops it; the next FIRE scrolls downward again.
		press(Canvas.UP);
		shows("MANUAL");
		press(Canvas.FIRE);
		showsRows(LIGHT, 1);
	}

	@Test
	public void leftAndRightChangeTheSpeedOfTheMode() throws Exception {
		start("memory", LIGHT, 0);
		press(Canvas.LEFT);
		// One LEFT lowers the manual delay from 250 to 225, and one RIGHT raises the automatic
		// delay from 100 to 110; the labels show 09 and 11, which are the delays divided by those
		// steps of 25 and 10.
		assertEquals(225, RecordSettings.manualDelay);
		shows("MANUAL 09");
		press(Canvas.FIRE);
		press(Canvas.RIGHT);
		assertEquals(110, RecordSettings.autoDelay);
		shows("AUTO 11");
	}

	@Test
	public void speedsStayInTheirBounds() throws Exception {
		start("memory", LIGHT, 0);
		// Ten steps would already reach each bound, so the extra press checks that the delay stays
		// put: manual from 0 to 500, automatic from 0 to 200.
		press(Canvas.LEFT, 11);
		assertEquals(0, RecordSettings.manualDelay);
		press(Canvas.RIGHT, 21);
		assertEquals(500, RecordSettings.manualDelay);
		press(Canvas.FIRE);
		press(Canvas.LEFT, 11);
		assertEquals(0, RecordSettings.autoDelay);
		press(Canvas.RIGHT, 21);
		assertEquals(200, RecordSettings.autoDelay);
	}

	@Test
	public void gameAAndBGoToStartAndEnd() throws Exception {
		start("memory", LIGHT, 0);
		press(Canvas.GAME_B);
		showsRows(LIGHT, LAST_SCREEN);
		shows("16/16");
		// At the end, the white part of column 174 has moved to the bottom and the top is black.
		waitFor("the thumb at the bottom", () -> screen(174, 173) == 0xffffff && screen(174, 0) == 0);
		press(Canvas.GAME_A);
		showsRows(LIGHT, 0);
	}

	@Test
	public void bookmarkReturnsToItsRow() throws Exception {
		start("memory", LIGHT, 0);
		press(Canvas.DOWN, 3);
		showsRows(LIGHT, 3);
		press(Canvas.GAME_D);
		shows("Bookmark Set");
		press(Canvas.GAME_B);
		showsRows(LIGHT, LAST_SCREEN);
		press(Canvas.GAME_C);
		showsRows(LIGHT, 3);
	}

	@Test
	public void aBookLeftAndOpenedAgainResumesAtItsRowAndBookmark() throws Exception {
		start("memory", LIGHT, 0);
		press(Canvas.DOWN, 2);
		showsRows(LIGHT, 2);
		press(Canvas.GAME_D);
		press(Canvas.DOWN);
		showsRows(LIGHT, 3);
		choose(1);
		showsRows(TEA, 0);
		// The book's record holds the row it was left at, then its bookmark.
		assertEquals("3;2", record("book0"));
		choose(0);
		showsRows(LIGHT, 3);
		press(Canvas.GAME_A);
		showsRows(LIGHT, 0);
		press(Canvas.GAME_C);
		showsRows(LIGHT, 2);
	}

	@Test
	public void booksListsTheTitlesAndOpensTheChosenOne() throws Exception {
		start("memory", LIGHT, 0);
		List list = books();
		String[] titles = new String[list.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = list.getString(i);
		}
		assertArrayEquals(new String[] { "The North Light", "A Short Book about Tea", "About Readme" }, titles);
		assertEquals(0, list.getSelectedIndex());
		select(list, 2);
		shows("About Readme");
		showsRows(ABOUT, 0);
		// The list opens with the current book selected, and choosing the open book again keeps
		// its row.
		assertEquals(2, books().getSelectedIndex());
		select(list, 2);
		showsRows(ABOUT, 0);
	}

	@Test
	public void aBookThatCannotBeReadSaysSoAndAnotherOneOpens() throws Exception {
		start("memory", LIGHT, 0);
		((ReadmeCanvas) display().getCurrent()).open("book3", "Missing", RESOURCES + "missing/");
		shows("Unable to open");
		choose(1);
		showsRows(TEA, 0);
	}

	@Test
	public void exitSavesSettingsThatTheNextStartRestores() throws Exception {
		// With file record stores, the store goes under this user.home, so a second start in the
		// same test reads what the first one saved.
		System.setProperty("user.home", home.getRoot().getPath());
		start("file", LIGHT, 0);
		press(Canvas.LEFT);
		press(Canvas.FIRE);
		press(Canvas.LEFT);
		press(Canvas.FIRE);
		choose(1);
		showsRows(TEA, 0);
		press(Canvas.DOWN, 2);
		showsRows(TEA, 2);
		command("Exit");
		start("file", TEA, 2);
		// The saved settings hold the automatic delay 90 and the manual delay 225 set above, and
		// then book 1.
		assertEquals("90;225;1", record("qrstwyyy1122334455956"));
		assertEquals(90, RecordSettings.autoDelay);
		assertEquals(225, RecordSettings.manualDelay);
	}

	@Test
	public void anUnreadableSettingsRecordGivesTheDefaults() throws Exception {
		start("memory", LIGHT, 0);
		RecordStore store = RecordStore.openRecordStore("qrstwyyy1122334455956", true);
		// Adds unreadable text to the settings store; the fields set below must be replaced by the
		// defaults when loadState reads it.
		store.addRecord("fast".getBytes(), 0, 4);
		store.closeRecordStore();
		RecordSettings.autoDelay = 7;
		RecordSettings.selectedBook = 2;
		RecordSettings.loadState();
		assertEquals(100, RecordSettings.autoDelay);
		assertEquals(250, RecordSettings.manualDelay);
		assertEquals(0, RecordSettings.selectedBook);
	}
}
