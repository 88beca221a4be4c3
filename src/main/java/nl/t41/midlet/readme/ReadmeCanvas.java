/*
 * Shows a book's text on a canvas with a bitmap font and lets the user scroll it by key, by page
 * or automatically. paint is a state machine: key handlers set the volatile state, each paint call
 * performs one step for that state, and it calls repaint again while more steps are needed. Text
 * rows come from a BookDecoder and are drawn into one of two off-screen page images; a one-line
 * scroll copies the shown image, shifted by one row, into the other image, renders the new row
 * there and swaps the two. configure, when used, must run before open because open sizes the
 * images from its values; release saves the reading position and bookmark to a record store that
 * loadState reads back.
 */
package nl.t41.midlet.readme;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas van de Readme MIDlet die de tekst toont en laat scrollen.
 */
class ReadmeCanvas extends Canvas {

	/**
	 * States below STATE_IDLE are the scrolling states, for which paint moves the position thumb;
	 * states above it, except STATE_RELOAD, are treated by isTransient as busy, and key presses
	 * are ignored while they last.
	 */
	private static final int STATE_SCROLL_UP = 1;

	private static final int STATE_SCROLL_DOWN = 2;

	private static final int STATE_PAGE_UP = 3;

	private static final int STATE_PAGE_DOWN = 4;

	private static final int STATE_AUTO_UP = 5;

	private static final int STATE_AUTO_DOWN = 6;

	private static final int STATE_RELOAD = 7;

	private static final int STATE_STOP_UP = 8;

	private static final int STATE_STOP_DOWN = 9;

	private static final int STATE_IDLE = 100;

	private static final int STATE_LOADING = 101;

	private static final int STATE_OPEN_PAGE = 102;

	private static final int STATE_GOTO_BOOKMARK = 103;

	private static final int STATE_GOTO_START = 104;

	private static final int STATE_GOTO_END = 105;
	

	/**
	 * The track and thumb are drawn in a 2-pixel column just right of the text area; these colours
	 * are static, so every instance shares them.
	 */
	private static int trackColor = 0x000000;

	private static int thumbColor = 0xffffff;

	private static int backgroundColor = 0xc0c0c0;

	private static String fontPath = "/nl/t41/midlet/readme/resources/letters.png";

	/**
	 * A character's index in this string is its glyph index in the font image and its index into
	 * charWidths, charOffsetX and charOffsetY.
	 */
	public static final String CHARSET =
		" !\"#$%&`()*+,-./0123456789:;<=>?"
			+ "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_'"
			+ "abcdefghijklmnopqrstuvwxyz{|}~";

	/**
	 * Negative sentinels let drawMessage tell an alignment from a real coordinate; the horizontal
	 * and vertical sets share values and are told apart only by which parameter they are passed
	 * in.
	 */
	public static final int ALIGN_LEFT = -100;

	public static final int ALIGN_CENTER = -200;

	public static final int ALIGN_RIGHT = -300;

	public static final int ALIGN_TOP = -100;

	public static final int ALIGN_MIDDLE = -200;

	public static final int ALIGN_BOTTOM = -300;

	private Image fontImage;

	/**
	 * Double buffer: bufferIndex selects the image that is shown, and the other image receives the
	 * shifted copy during a one-line scroll.
	 */
	private Image[] pageImages = new Image[2];

	private Graphics[] pageGraphics = new Graphics[2];

	private int bufferIndex = 0;

	/**
	 * Horizontal pitch of a glyph cell in the font image; lineHeight serves as both the cell
	 * height and the height of a text row.
	 */
	private int columnStep = 6;

	private int lineHeight = 9;

	private int glyphsPerRow = 16;

	/**
	 * One more row than fits on screen is rendered, so a partly visible row can slide in while
	 * scrollOffset runs from 0 to -lineHeight.
	 */
	private int visibleLines = 15;

	/**
	 * Passed to BookDecoder as the row length; renderRow reads at most this many bytes of a row.
	 */
	private int charsPerLine = 126;

	private int textWidth = 126;

	/**
	 * Number of rows moved by a page-up or page-down.
	 */
	public int screenLines = 14;

	private byte[] charWidths;

	private int charOffsetX[];

	private int charOffsetY[];

	/**
	 * Written by the key handlers and read by paint, so it is volatile.
	 */
	private volatile int state = STATE_RELOAD;

	/**
	 * Direction that auto scrolling resumes in when FIRE turns it on; it flips when auto scrolling
	 * reaches either end.
	 */
	private volatile int autoMode = STATE_AUTO_DOWN;

	/**
	 * When a scroll step runs in the direction opposite to this one, it steps twice.
	 */
	private int lastDirection = STATE_IDLE;

	private int scrollOffset = 0;

	/**
	 * Time at the start of a frame, used to subtract the frame's own work from the scroll delay;
	 * STATE_RELOAD briefly reuses it to hold the time the reload took.
	 */
	private long frameStart = System.currentTimeMillis();

	/**
	 * Set 500 ms after a manual scroll key is pressed; before that moment a step runs only while
	 * keyHeld is set.
	 */
	private long holdDeadline = 0;

	/**
	 * Thumb pixels per row of position, scaled by 10000 so that integer arithmetic keeps the
	 * fraction.
	 */
	private long pageScale = 0;

	private long lastThumbY = 0;

	/**
	 * Time until which the centred message stays visible; 0 means no message is pending.
	 */
	private volatile long messageUntil = 0;

	private volatile String message = "Testing Text";

	private char[] speedDigits = new char[2];

	private long hintUntil = 0;

	/**
	 * "/" followed by the total page count, computed once when the book opens.
	 */
	private String pageCountSuffix;

	private BookDecoder pageSource;

	private int bookmark = 0;

	/**
	 * When false, paint draws nothing; it is cleared by release and when a book fails to open.
	 */
	public volatile boolean running = true;

	public volatile boolean autoEnabled = false;

	/**
	 * Set by a key press and cleared by the first scroll step after it, so a press moves at once
	 * and later steps wait for holdDeadline.
	 */
	public volatile boolean keyHeld = false;

	private boolean messageShown;

	private boolean hintShown;

	private String recordStoreName;

	private String sourceName;

	private String title;

	public ReadmeCanvas() {		
	}

	/**
	 * Tekent een regel van de pagina in de image.
	 * @param gr
	 */
	private void renderRow(Graphics gr, int row) {
		// Row bytes are read this way: -2 ends the row, a positive value is a CHARSET index, and
		// any other value, including index 0, leaves a 4-pixel gap.
		int offset = 0;
		int yp = row * lineHeight;
		byte line[] = pageSource.peek(row);
		gr.setColor(backgroundColor);
		// Clearing the whole band first removes the row's previous content, including text that
		// was longer than the new row.
		gr.setClip(0, yp, textWidth, lineHeight);
		gr.fillRect(0, yp, textWidth, lineHeight);
		for (int i = 0; i < charsPerLine; i++) {
			int chr = line[i];
			if (chr == -2) {
				break;
			}
			if (chr > 0) {
				// Clipping to the glyph's own width lets the whole font sheet be drawn at an
				// offset while only that single glyph shows.
				gr.setClip(offset, yp, charWidths[chr], lineHeight);
				gr.drawImage(
					fontImage,
					offset + charOffsetX[chr],
					yp + charOffsetY[chr],
					Graphics.LEFT | Graphics.TOP);
				offset += charWidths[chr];
			} else {
				offset += 4;
			}
		}

	}
	
	private void drawText(Graphics gr, int x, int y, String text) {
		for (int i = 0; i < text.length(); i++) {
			// Characters that are not in CHARSET are skipped with no advance, which matches how
			// measureText counts width.
			int chr = CHARSET.indexOf(text.charAt(i));
			if (chr >= 0) {
				gr.setClip(x, y, charWidths[chr], lineHeight);
				gr.drawImage(
					fontImage,
					x + charOffsetX[chr],
					y + charOffsetY[chr],
					Graphics.LEFT | Graphics.TOP);
				x += charWidths[chr];
			}
		}
	}
	

	
	public void open(String recordStoreName, String title, String sourceName) throws IOException {
		
		// Saves the previous book's position, if one was open, and drops its resources before new
		// ones are loaded.
		release();
		
		this.recordStoreName = recordStoreName;
		this.title = title;
		this.sourceName = sourceName;
		
		fontImage = Image.createImage(fontPath);
		charWidths = new byte[CHARSET.length()];
		// One width byte for each CHARSET character, in CHARSET order.
		InputStream is = getClass().getResourceAsStream("/nl/t41/midlet/readme/resources/letters.png.spc");
		try {
			is.read(charWidths);
		} finally {
			is.close();
		}
	
		// Both images take the sizes last set by configure (or the defaults), which is why
		// configure has to come first.
		pageImages[0] = Image.createImage(textWidth, visibleLines * lineHeight);
		pageImages[1] = Image.createImage(textWidth, visibleLines * lineHeight);
		pageGraphics[0] = pageImages[0].getGraphics();
		pageGraphics[1] = pageImages[1].getGraphics();
		charOffsetX = new int[CHARSET.length()];
		charOffsetY = new int[CHARSET.length()];
		// With 16 glyphs per row, a 6-pixel pitch and 9-pixel rows, 'A' at index 33 gets offsets
		// -6 and -18: column 1, row 2 of the font sheet.
		for (int i = 0; i < CHARSET.length(); i++) {
			charOffsetX[i] = (i % glyphsPerRow) * -columnStep;
			charOffsetY[i] = (i / glyphsPerRow) * -lineHeight;
		}
		messageShown = false;
		hintShown = false;
		hintUntil = 0;
		autoEnabled = false;

		// The book itself is opened later by paint, going through STATE_LOADING and then
		// STATE_OPEN_PAGE, so "Loading..." appears on screen first.
		state = STATE_LOADING;
		running = true;
		this.repaint();
	}

	
	public void release() {
		
		// Cleared first so that any paint arriving during the teardown returns at once instead of
		// using the fields set to null below.
		running = false;
		
		if(recordStoreName != null && pageSource != null) { // aka File is loaded
			saveState();
		}
		
		this.recordStoreName = null;
		this.sourceName = null;
		fontImage = null;
		charWidths = null;
		pageSource = null;
		charOffsetX = null;
		charOffsetY = null;
		pageImages[0] = null;
		pageImages[1] = null;
		pageGraphics[0] = null;
		pageGraphics[1] = null;		
	}
	
	/**
	 * Vernieuw de inhoud van de alle regels.
	 */
	private void renderScreen() {
		for (int i = 0; i < visibleLines; i++) {
			renderRow(pageGraphics[bufferIndex], i);
		}
	}

	protected void paint(Graphics gr) {
		// loop asks for another paint once this frame ends; changed records whether the page was
		// redrawn, which forces the overlays to be drawn again on top of it.
		boolean loop = false;
		boolean changed = true;

		if(!running) {
			return;
		}
		
		if (state < STATE_IDLE) {
			// Example: pageScale 15800 and position 50 place the thumb at 15800*50/10000 = 79
			// pixels.
			long thumbY = (pageScale * pageSource.getPosition()) / 10000L;
			if (thumbY != lastThumbY) {
				gr.setColor(trackColor);
				gr.fillRect(textWidth, (int) lastThumbY, 2, 2);
				gr.setColor(thumbColor);
				gr.fillRect(textWidth, (int) thumbY, 2, 2);
				lastThumbY = thumbY;
			}
		}

		switch (state) {
			case STATE_LOADING :
				loop = true;
				state = STATE_OPEN_PAGE;
				message = "Loading...";
				messageUntil = System.currentTimeMillis() + 30000;
				break;
			case STATE_OPEN_PAGE :
				// Open.
				loop = true;
				try {
					pageSource =
						new BookDecoder(charsPerLine, sourceName);
				} catch (Exception e) {
					// The book cannot be read: say so and paint nothing more until a book is opened.
					e.printStackTrace();
					drawMessage(gr, ALIGN_CENTER, 27, "Unable to open");
					running = false;
					return;
				}
				// Restores the saved position and bookmark before the first render, or starts at
				// row 0 when they cannot be read.
				loadState();
				pageSource.peek(0);
				pageSource.peek(visibleLines - 1);
				state = STATE_RELOAD;
				message = title;
				messageUntil = System.currentTimeMillis() + 2500;
				// The divisor is the last scroll position allowed by scrollToNextLine; for a
				// height of 160 and a length of 106, pageScale is 158*10000/100 = 15800 and the
				// page count is 1+100/14 = 8, giving "/8".
				pageScale = ((getHeight() - 2) * 10000) / (pageSource.getLength() - 6);
				pageCountSuffix =
					"/" + (1 + (pageSource.getLength() - 6) / ((visibleLines - 1)));
				scrollOffset = 0;
				lastDirection = STATE_SCROLL_DOWN;
				break;
			// keyReleased chooses a STOP state when the press has not yet been consumed, so the
			// press still produces one step before idling.
			case STATE_STOP_UP :
				state = STATE_IDLE;
				// doorvallen: nog een laatste keer omhoog scrollen
			case STATE_SCROLL_UP :
				frameStart = System.currentTimeMillis();
				if (keyHeld || holdDeadline < System.currentTimeMillis()) {
					// scrollToPrevLine moves only when scrollOffset is at or above 0, so it is
					// reset here to force a whole-line step.
					scrollOffset = 0;
					scrollToPrevLine();
					if (lastDirection != STATE_SCROLL_UP) {
						scrollOffset = 0;
						scrollToPrevLine();
					}
				}
				gr.drawImage(
					pageImages[bufferIndex],
					0,
					scrollOffset,
					Graphics.LEFT | Graphics.TOP);
				loop = true;
				try { pageSource.loadNextRow(); } catch(Exception e) {}
				if (!keyHeld) {
					// Sleeps whatever is left of the manual delay; with manualDelay 100 and a
					// frame that took 30 ms, it sleeps 70 ms.
					long delay = RecordSettings.manualDelay - (System.currentTimeMillis() - frameStart);
					if (delay > 0) {
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
						}
					}
				} else {
					// Consuming the press means the next steps run only after holdDeadline, which
					// gives the pause before the key starts repeating.
					keyHeld = false;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}					
				}
				lastDirection = STATE_SCROLL_UP;
				break;
			case STATE_STOP_DOWN :
				state = STATE_IDLE;
				// doorvallen: nog een laatste keer omlaag scrollen
			case STATE_SCROLL_DOWN :
				frameStart = System.currentTimeMillis();
				if (keyHeld || holdDeadline < System.currentTimeMillis()) {
					// scrollToNextLine moves only when scrollOffset is at or below -lineHeight, so
					// it is set here to force a whole-line step.
					scrollOffset = -lineHeight;
					scrollToNextLine();
					if (lastDirection != STATE_SCROLL_DOWN) {
						scrollOffset = -lineHeight;
						scrollToNextLine();
					}
				}
				gr.drawImage(
					pageImages[bufferIndex],
					0,
					scrollOffset,
					Graphics.LEFT | Graphics.TOP);
				loop = true;
				try { pageSource.loadNextRow(); } catch(Exception e) {}
				if (!keyHeld) {
					long delay = RecordSettings.manualDelay - (System.currentTimeMillis() - frameStart);
					if (delay > 0) {
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
						}
					}
				} else {
					keyHeld = false;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}					
				}
				lastDirection = STATE_SCROLL_DOWN;
				break;
			case STATE_PAGE_UP :
				state = STATE_IDLE;
				// Jumps back screenLines rows and renders every row again from scratch; the
				// page-number hint is shown for a second.
				pageSource.rewind(screenLines);
				renderScreen();
				scrollOffset = 0;
				gr.drawImage(
					pageImages[bufferIndex],
					0,
					scrollOffset,
					Graphics.LEFT | Graphics.TOP);
				state = STATE_IDLE;
				if (pageSource.loadNextRow()) {
					loop = true;
				}
				lastDirection = STATE_SCROLL_DOWN;
				hintUntil = System.currentTimeMillis() + 1000;
				break;
			case STATE_PAGE_DOWN :
				pageSource.advance(screenLines);
				renderScreen();
				scrollOffset = 0;
				gr.drawImage(
					pageImages[bufferIndex],
					0,
					scrollOffset,
					Graphics.LEFT | Graphics.TOP);
				state = STATE_IDLE;
				if (pageSource.loadNextRow()) {
					loop = true;
				}
				lastDirection = STATE_SCROLL_DOWN;
				hintUntil = System.currentTimeMillis() + 1000;
				break;
			case STATE_AUTO_UP :
				frameStart = System.currentTimeMillis();
				// Auto scrolling moves one pixel per frame; the buffers are swapped only once a
				// whole row has slid into view.
				scrollOffset++;
				scrollToPrevLine();
				// At the top, auto scrolling falls back to manual and sets autoMode downward, so
				// the next FIRE scrolls the other way.
				if (!scrollToPrevLine()) {
					showMessage("MANUAL");
					autoMode = STATE_AUTO_DOWN;
					state = STATE_IDLE;
					autoEnabled = false;
				}
				gr.drawImage(
					pageImages[bufferIndex],
					0,
					scrollOffset,
					Graphics.LEFT | Graphics.TOP);
				loop = true;
				try { pageSource.loadNextRow(); } catch(Exception e) {}
				// Example: autoDelay 50 and a frame that took 10 ms give a 40 ms sleep.
				long delay = RecordSettings.autoDelay - (System.currentTimeMillis() - frameStart);
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
					}
				}
				lastDirection = STATE_SCROLL_UP;
				break;
			case STATE_AUTO_DOWN :
				frameStart = System.currentTimeMillis();
				scrollOffset--;
				// At the end of the book, auto scrolling falls back to manual and sets autoMode
				// upward.
				if (!scrollToNextLine()) {
					showMessage("MANUAL");
					autoMode = STATE_AUTO_UP;
					state = STATE_IDLE;
					autoEnabled = false;
				}
				gr.drawImage(
					pageImages[bufferIndex],
					0,
					scrollOffset,
					Graphics.LEFT | Graphics.TOP);
				loop = true;
				try { pageSource.loadNextRow(); } catch(Exception e) {}
				delay = RecordSettings.autoDelay - (System.currentTimeMillis() - frameStart);
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
					}
				}
				lastDirection = STATE_SCROLL_DOWN;
				break;
			case STATE_RELOAD :
				frameStart = System.currentTimeMillis();
				state = STATE_IDLE;
				lastDirection = STATE_SCROLL_DOWN;
				// A full reload always starts again from buffer 0 and redraws the track column
				// over the whole height.
				bufferIndex = 0;
				renderScreen();
				scrollOffset = 0;
				gr.drawImage(
					pageImages[bufferIndex],
					0,
					scrollOffset,
					Graphics.LEFT | Graphics.TOP);
				gr.setColor(trackColor);
				gr.fillRect(textWidth, 0, 2, this.getHeight());
				long thumbY = (pageScale * pageSource.getPosition()) / 10000L;
				gr.setColor(thumbColor);
				gr.fillRect(textWidth, (int) thumbY, 2, 2);
				lastThumbY = thumbY;

				if (pageSource.loadNextRow()) {
					loop = true;
				}
				
				// frameStart now holds how long the reload took, and the message deadline is
				// pushed back by that much so a slow render does not shorten the message.
				frameStart = System.currentTimeMillis() - frameStart;
				if(messageUntil > 0) {
					messageUntil += frameStart;
				}
				hintUntil = System.currentTimeMillis() + 1000;
					
				break;
				
			case STATE_IDLE :
				// While idle, it polls every 10 ms while loadNextRow returns true and otherwise
				// sleeps 250 ms and stops requesting paints, so painting pauses until a key press
				// calls repaint.
				if(pageSource.loadNextRow()) {
					loop = true;
					try { Thread.sleep(10); } catch (InterruptedException e) {}					
				} else {
					try { Thread.sleep(250); } catch (InterruptedException e) {}
				}
				changed = false;
				break;
			case STATE_GOTO_START :
				// "Zzz..." is shown only when no other message is pending; the jump itself is
				// followed by a full reload on the next frame.
				if(messageUntil == 0) {
					drawMessage(gr, ALIGN_CENTER, 27, "Zzz...");
				}
				pageSource.seekTo(0);
				state = STATE_RELOAD;
				loop = true;
				break;
			case STATE_GOTO_END :
				if(messageUntil == 0) {
					drawMessage(gr, ALIGN_CENTER, 27, "Zzz...");
				}
				pageSource.seekTo(pageSource.getLength() - 7);
				state = STATE_RELOAD;
				loop = true;
				break;
			case STATE_GOTO_BOOKMARK :
				if(messageUntil == 0) {
					drawMessage(gr, ALIGN_CENTER, 27, "Zzz...");
				}
				pageSource.seekTo(bookmark);
				state = STATE_RELOAD;
				loop = true;
				break;
			default :
				changed = false;	
		}
		
		// The message is drawn when it is new or when the page under it was redrawn; once it
		// expires, an idle page is redrawn to erase it, while other states cover it with their own
		// next frame.
		if(System.currentTimeMillis() < messageUntil) {
			if(!messageShown || changed) {
				drawMessage(gr, ALIGN_CENTER, 27, message);	
				messageShown = true;
			}
			loop = true;
		} else if(messageUntil != 0) {
			if(state == STATE_IDLE) {			
				gr.drawImage(
					pageImages[bufferIndex],
					0,
					scrollOffset,
					Graphics.LEFT | Graphics.TOP);
			}			
			messageShown = false;
			messageUntil = 0;
		}
		
		if(System.currentTimeMillis() < hintUntil) {
			if(!hintShown || changed) {
				drawMessage(
					gr, 
					ALIGN_RIGHT, 
					ALIGN_BOTTOM,
					(1 + pageSource.getPosition() / (visibleLines - 1)) + pageCountSuffix);
				hintShown = true;
			}
			loop = true;
		} else if(hintUntil != 0) {
			if(state == STATE_IDLE) {			
				gr.drawImage(
					pageImages[bufferIndex],
					0,
					scrollOffset,
					Graphics.LEFT | Graphics.TOP);
			}			
			hintShown = false;
			hintUntil = 0;
		}
		
		if (loop) {
			this.repaint();
		}
	}
	
	private boolean scrollToPrevLine() {
		boolean moved = true;
		// Only acts once the image has been scrolled fully down; it copies the shown image one row
		// lower into the other buffer, with row 0 clipped out, rewinds the decoder by one row and
		// renders the new top row. At position 0 it pins the offset to 0 and returns false.
		if (scrollOffset >= 0) {
			if (pageSource.getPosition() > 0) {
				scrollOffset = -lineHeight;
				int altBuffer = (bufferIndex == 0) ? 1 : 0;
				pageGraphics[altBuffer].setClip(
					0,
					lineHeight,
					textWidth,
					(visibleLines - 1) * lineHeight);
				pageGraphics[altBuffer].drawImage(
					pageImages[bufferIndex],
					0,
					lineHeight,
					Graphics.LEFT | Graphics.TOP);
				bufferIndex = altBuffer;
				pageSource.rewind(1);
				renderRow(pageGraphics[bufferIndex], 0);
			} else {
				scrollOffset = 0;
				moved = false;
			}
		}
		return moved;
	}

	private boolean scrollToNextLine() {
		boolean moved = true;
		// Mirror of scrollToPrevLine: it copies the image one row higher, with the last row
		// clipped out, advances by one row and renders the new bottom row; it stops at length - 6
		// and returns false there.
		if (scrollOffset <= -lineHeight) {
			if (pageSource.getPosition() < pageSource.getLength() - 6) {
				scrollOffset = 0;
				int altBuffer = (bufferIndex == 0) ? 1 : 0;
				pageGraphics[altBuffer].setClip(
					0,
					0,
					textWidth,
					(visibleLines - 1) * lineHeight);
				pageGraphics[altBuffer].drawImage(
					pageImages[bufferIndex],
					0,
					-lineHeight,
					Graphics.LEFT | Graphics.TOP);
				bufferIndex = altBuffer;
				pageSource.advance(1);
				renderRow(pageGraphics[bufferIndex], visibleLines - 1);
			} else {
				scrollOffset = -lineHeight;
				moved = false;
			}
		}
		return moved;
	}
	
	public void refresh() {
		state = STATE_RELOAD;
		repaint();
	}

	private boolean isTransient(int state) {
		// Transient states are loading, opening and the three jumps, which each finish by passing
		// through STATE_RELOAD.
		return state > STATE_IDLE && state != STATE_RELOAD;
	}

	protected void keyReleased(int keyCode) {
		if (isTransient(state)) {
			return;
		}
		// Releasing a scroll key only matters in manual mode; auto scrolling keeps going after a
		// release.
		switch (getGameAction(keyCode)) {
			case UP :
				if (!autoEnabled) {
					if (keyHeld && state == STATE_SCROLL_UP) {
						state = STATE_STOP_UP;
					} else {
						state = STATE_IDLE;
					}
				}
				break;
			case DOWN :
				if (!autoEnabled) {
					if (keyHeld && state == STATE_SCROLL_DOWN) {
						state = STATE_STOP_DOWN;
					} else {
						state = STATE_IDLE;
					}
				}
				break;
		}
	}

	public void keyRepeated(int keyCode) {
		// Only the speed keys repeat; holding UP or DOWN is handled instead through holdDeadline
		// and keyReleased.
		switch (getGameAction(keyCode)) {
		case LEFT: 
		case RIGHT:
			keyPressed(keyCode);
			break;
			
		}
	}
	
	public void keyPressed(int keyCode) {
		if (isTransient(state)) {
			repaint();
			return;
		}
		switch (getGameAction(keyCode)) {
			case LEFT :
				if (autoEnabled) {
					// The auto delay moves in steps of 10 within 0..200 and the manual delay in
					// steps of 25 within 0..500, so the value shown runs from 0 to 20; for
					// example, manualDelay 100 shows "MANUAL 04".
					if(RecordSettings.autoDelay > 9) {
						RecordSettings.autoDelay -= 10;
					} else {
						RecordSettings.autoDelay = 0;
					}					
					showValueMessage("AUTO ", RecordSettings.autoDelay / 10, 1000);
				} else {
					if(RecordSettings.manualDelay > 24) {
						RecordSettings.manualDelay -= 25;
					} else {
						RecordSettings.manualDelay = 0;
					}
					showValueMessage("MANUAL ", RecordSettings.manualDelay / 25, 1000);
				}
				break;
			case RIGHT :
				if (autoEnabled) {
					if(RecordSettings.autoDelay < 191) {
						RecordSettings.autoDelay += 10;
					} else {
						RecordSettings.autoDelay = 200;	
					}					
					showValueMessage("AUTO ", RecordSettings.autoDelay / 10, 1000);
				} else {
					if(RecordSettings.manualDelay < 476) {
						RecordSettings.manualDelay += 25;
					} else {
						RecordSettings.manualDelay = 500;
					}
					showValueMessage("MANUAL ", RecordSettings.manualDelay / 25, 1000);
				}
				break;
			case UP :
				if (autoEnabled) {
					state = STATE_AUTO_UP;
					autoMode = STATE_AUTO_UP;
				} else {
					holdDeadline = System.currentTimeMillis() + 500;
					keyHeld = true;
					state = STATE_SCROLL_UP;
				}
				break;
			case DOWN :
				if (autoEnabled) {
					state = STATE_AUTO_DOWN;
					autoMode = STATE_AUTO_DOWN;
				} else {
					holdDeadline = System.currentTimeMillis() + 500;
					keyHeld = true;
					state = STATE_SCROLL_DOWN;
				}
				break;
			case FIRE :
				// Turning auto mode on resumes in autoMode's direction; turning it off stops
				// scrolling immediately.
				autoEnabled = !autoEnabled;
				if (autoEnabled) {
					state = autoMode;
					showMessage("AUTO");
				} else {
					showMessage("MANUAL");
					state = STATE_IDLE;
				}
				break;
			case GAME_A :
				state = STATE_GOTO_START;
				break;
			case GAME_B :
				state = STATE_GOTO_END;
				break;
			case GAME_C :
				state = STATE_GOTO_BOOKMARK;
				break;
			case GAME_D :
				// The bookmark is kept only in memory until saveState writes it out together with
				// the position.
				bookmark = pageSource.getPosition();
				showMessage("Bookmark Set");
				break;
		          
			// Keys with no game action are checked by their raw code; page keys work only in
			// manual mode.
			case 0 :
				switch (keyCode) {
					case KEY_NUM3 :
					    if (!autoEnabled) {
					        state = STATE_PAGE_UP;
					    } 
					    break;
					case KEY_NUM1 :
					    if (!autoEnabled) {
					        state = STATE_PAGE_DOWN;
					    } 
					    break;
				}
				break;
		}
		// Requests a paint even when the paint loop has stopped while idle, so the new state is
		// acted on.
		repaint();
	}
	
	private void showMessage(String message) {
		this.message = message;
		messageUntil = System.currentTimeMillis() + 1000;
		messageShown = false;
		// The page-number hint is shown along with every message, and both shown flags are reset
		// to force a redraw.
		hintUntil = System.currentTimeMillis() + 1000;
		hintShown = false;
	}

	private void showValueMessage(String message, int value, int delay) {
		// Builds exactly two digits, so the value must lie in 0..99; the callers pass 0..20.
		speedDigits[0] = (char) ('0' + (value / 10));
		speedDigits[1] = (char) ('0' + (value % 10));
		this.message =
			message + speedDigits[0] + speedDigits[1];
		messageUntil = System.currentTimeMillis() + delay;
		hintUntil = System.currentTimeMillis() + delay;
		messageShown = false;
		hintShown = false;
	}	
	
	private int measureText(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int chr = CHARSET.indexOf(text.charAt(i));
			if (chr >= 0) {
				width += charWidths[chr];
			}
		}
		return width;
	}

	private void drawMessage(Graphics gr, int x, int y, String s) {
		
		int width = measureText(s);
		// Real coordinates, such as the 27 used by paint, do not match any sentinel and pass
		// through unchanged; centring a 40-pixel text in 126 pixels gives x = (126-40-6)/2 = 40.
		switch(x) {
			case ALIGN_RIGHT: x = textWidth - width - 9; break;
			case ALIGN_CENTER: x = (textWidth - width - 6) / 2; break;
			case ALIGN_LEFT: x = 0; break;
		}
		switch(y) {
			case ALIGN_BOTTOM: y = (this.getHeight() - 11 - lineHeight); break;
			case ALIGN_MIDDLE: y = (this.getHeight() - 11 - lineHeight) / 2; break;
			case ALIGN_TOP: y = 0; break;
		}
				
		// The box is a black shadow offset by 3 pixels, a light frame 6 pixels wider than the
		// text, and a background band behind the text at +3, +4.
		gr.setClip(x, y, width + 9, 11 + lineHeight);
		
		gr.setColor(0x000000);
		gr.fillRect(x + 3, y + 3, width + 9, 8 + lineHeight);
		gr.setColor(0xfff0f0);
		gr.fillRect(x, y, width + 6, 8 + lineHeight);
		
		gr.setColor(backgroundColor);
		gr.fillRect(x + 3, y + 4, width, lineHeight);

		drawText(gr, x + 3, y + 4, s);
	}

	public void saveState() {
		try {
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			try {
				// Record 1 holds "position;bookmark" as text.
				byte[] data = (String.valueOf(pageSource.getPosition()) + ";" + bookmark).getBytes();
				try {
					store.setRecord(1, data, 0 , data.length);
				} catch (InvalidRecordIDException e) {
					// setRecord fails when record 1 does not exist yet; in a fresh store the first
					// added record gets ID 1.
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	public void loadState() {
		try {
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			try {
				byte[] data = store.getRecord(1);
				String state = new String(data);
				int sep = state.indexOf(';');				
				pageSource.seekTo(Integer.valueOf(state.substring(0, sep)).intValue());
				bookmark = Integer.valueOf(state.substring(sep + 1)).intValue();
			} finally {
				store.closeRecordStore();
			}
		} catch (Throwable t) {
			try {
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (RecordStoreException e1) {
			}
			pageSource.seekTo(0);
			bookmark = 0;
		}
	}
	
	public void configure(int charWidth, int charHeight, int charWidthRead, int charHeightRead, int background, String fontPath) {		
		
		// Example: a height of 160 with 9-pixel rows gives 17 screen lines, then visibleLines =
		// 1+17 = 18, plus 1 because the remainder of 7 exceeds 2, making 19.
		screenLines = getHeight() / charHeight; 

		lineHeight = charHeight;
		columnStep = charWidth;

		backgroundColor = background;
		// fontPath is static, so the new font applies to every later open on any instance.
		ReadmeCanvas.fontPath = fontPath;
		
		// Two pixels are kept free on the right for the scroll track and thumb.
		textWidth = this.getWidth() - 2;
		
		visibleLines = 1 + getHeight() / lineHeight;
		if(((getHeight() % lineHeight) > 2)) {
			visibleLines++;
		}
		
		charsPerLine = textWidth / 2;
		
		System.out.println("Height : " + getHeight() + " lines " + visibleLines);
	}
	
}
