/*
 * Starts the reader. The constructor first loads the saved settings, then sets up the canvas and
 * builds the book list. Only after that can startApp use RecordSettings.selectedBook to index
 * titles and bookPaths. The Books command shows the list, and picking an entry reopens the canvas.
 * Exit and destroyApp save the settings again.
 */
package nl.t41.midlet.readme;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {

	private final Command exitCommand = new Command("Exit", Command.SCREEN, 3);
	private final Command booksCommand = new Command("Books", Command.SCREEN, 2);

	private ReadmeCanvas canvas;

	private List bookList;
	private String[] titles;
	private String[] bookPaths;
	
	/**
	 * RecordSettings.loadState must run before any use of selectedBook, or startApp would open the
	 * default book instead of the saved one.
	 */
	public Main() throws Exception {
		super();
		RecordSettings.loadState();
		canvas = new ReadmeCanvas();
		int backgroundColor = 0xC0C0C0;
		try {
			
			Reader reader = new InputStreamReader(getClass().getResourceAsStream("/nl/t41/midlet/readme/resources/bw.txt"));
			try {
				String color = readLine(reader);
				// The first line of bw.txt is read as hex, so "FFFFFF" gives 0xFFFFFF. If the
				// resource is missing or the text is not hex, the colour stays at 0xC0C0C0.
				backgroundColor = Integer.parseInt(color, 16);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// keep the default color
		}

		canvas.configure(6, 9, 16, 14, backgroundColor, "/nl/t41/midlet/readme/resources/letters.png");
		
		canvas.addCommand(exitCommand);
		canvas.addCommand(booksCommand);
		canvas.setCommandListener(this);
		
		try {
			Reader reader = new InputStreamReader(getClass().getResourceAsStream("/nl/t41/midlet/readme/resources/list.txt"));
			try {
				// The first line holds the book count. The arrays get one extra slot for the About
				// entry, so a count of 2 gives length 3: entries 0 and 1 come from the list and
				// entry 2 is About.
				int count = Integer.valueOf(readLine(reader));
				titles = new String[count + 1];
				bookPaths = new String[titles.length];
				for (int j = 0; j < count; ++j) {
					String line = readLine(reader);
					int pos = line.indexOf(';');
					// A line "alice;Alice" gives the path ".../resources/alice/" and the title
					// "Alice". A line with no ';' makes substring throw, and that fails the whole
					// constructor with "Invalid list".
					bookPaths[j] = "/nl/t41/midlet/readme/resources/" + line.substring(0, pos) + "/";
					titles[j] = line.substring(pos + 1);
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Invalid list");
		}
		
		bookPaths[bookPaths.length - 1] = "/nl/t41/midlet/readme/resources/about/";
		titles[titles.length - 1] = "About Readme";
		
		bookList = new List("Books", List.IMPLICIT, titles, null);
		bookList.addCommand(exitCommand);
		bookList.setCommandListener(this);
		
	}
	
	/**
	 * Reads up to a line feed or the end of the stream, drops carriage returns, and returns "" at
	 * the end of the stream.
	 */
	private String readLine(Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer(32);
		int ch = 0;
		while (true) {
			ch = reader.read();
			if (ch == 0x0a || ch == -1)
				break;
			else if (ch != 0x0d)
				sb.append((char)ch);
		}
		return sb.toString();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.release();

	    Display display = Display.getDisplay(this);    
	    display.setCurrent(null);
	    
	    RecordSettings.saveState();
	}
	
	protected void pauseApp() {
		canvas.release();
	}
	
	protected void startApp() {
	    try {
			// The selected index picks the title and path, and "book" plus the index names the
			// book for the canvas.
			canvas.open("book" + String.valueOf(RecordSettings.selectedBook), titles[RecordSettings.selectedBook], bookPaths[RecordSettings.selectedBook]);
		    Display.getDisplay(this).setCurrent(canvas);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to start" + e.getMessage());
		}
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			// destroyApp releases the canvas and saves the settings before notifyDestroyed ends
			// the MIDlet.
			destroyApp(false);
			notifyDestroyed();
		} else if (command == booksCommand) {
			bookList.setSelectedIndex(RecordSettings.selectedBook, true);
			Display.getDisplay(this).setCurrent(bookList);
		} else if (command == List.SELECT_COMMAND) {
			// Choosing a different book stores it and reopens the canvas. Choosing the same book
			// only brings the canvas back and refreshes it.
			if (bookList.getSelectedIndex() != RecordSettings.selectedBook) {
				RecordSettings.selectedBook = bookList.getSelectedIndex();

				try {
					canvas.open("book" + String.valueOf(RecordSettings.selectedBook), titles[RecordSettings.selectedBook], bookPaths[RecordSettings.selectedBook]);
				    Display.getDisplay(this).setCurrent(canvas);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Unable to start" + e.getMessage());
				}
			} else {
				Display.getDisplay(this).setCurrent(canvas);
				canvas.refresh();
			}
		}
	}

}
