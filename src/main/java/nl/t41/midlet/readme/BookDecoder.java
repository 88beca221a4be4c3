package nl.t41.midlet.readme;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class to decompress a file, decode symbols and provide this data.
 * 
 */
public final class BookDecoder{
	/**
	 * One code from the index: its bit pattern, its length in bits, and the symbol it
	 * decodes to, an index into the character set or -2 for newline.
	 */
	public static class CodeEntry {
		byte symbol;
		int code;
		byte length;
	};
	
	/**
	 * Prefix (url) where the data files reside, the file is broken in parts using
	 * resourcePrefix+"file."+index where index is an integer indicating the index
	 * starting with 1.
	 */
	
	private String resourcePrefix;
	private int blockCount;
	/**
	 * Indexed by code length in bits, then slot: at most 4 codes per length, lengths below 32.
	 */
	private CodeEntry[][] codeTable = new CodeEntry[128/4][4];
	/**
	 * Single -2 row returned past the end or outside both buffers; it is shared, so callers must
	 * not write to it.
	 */
	private static byte[] endMarker = new byte[] {-2}; 
	
	/**
	 * Rows per file part: part n holds rows (n-1)*90 to n*90-1. REFILL_THRESHOLD is 60 and
	 * REWIND_THRESHOLD is 30.
	 */
	private static final int BLOCK_SIZE = 90;
	/* prefetch the next buffer once 60 rows of the current one are consumed */
	private static final int REFILL_THRESHOLD = (BLOCK_SIZE * 2) / 3;
	/* if less than rewind threshold consumed, do a backward refill */
	private static final int REWIND_THRESHOLD = BLOCK_SIZE / 3;

	private static int min(int a, int b) {
		return  a < b ? a : b;
	}
	
	private static int max(int a, int b) {
		return a > b ? a : b;
	}
	
	/** The current 'playback' position */
	private int position;
	
	/** We have two buffers keeping a certain number of blocks */
	private PageBuffer bufferA;
	private PageBuffer bufferB;

	/** total available data */
	private int totalLength = Integer.MAX_VALUE;

	public BookDecoder(int rowLength, String resourcePrefix) throws IOException {
		bufferA = new PageBuffer(rowLength);
		bufferB = new PageBuffer(rowLength);
		this.resourcePrefix = resourcePrefix;
	
		// readIndex must run first: it sets totalLength, which advance(0) clamps against, and
		// fills the code table. advance(0) only points bufferA at block 0; rows are decoded later
		// on demand.
		readIndex();
		bufferA.codeTable = codeTable;
		bufferB.codeTable = codeTable;
		advance(0);
	}
	
	/**
	 * Moves by the difference, so only the forward prefetch of advance applies, even when seeking
	 * backward.
	 */
	public final void seekTo(int pos) {
		advance(-position + pos);
	}
	
	public final void advance(int count) {
			// Position never goes past totalLength - 6.
			position = min(position + count, totalLength - 6);
			// Block starts are multiples of 90: position 200 gives block 180 when neither buffer
			// holds it.
			if (position < bufferA.blockStart || position > bufferA.blockStart + BLOCK_SIZE) {
				if (position >= bufferB.blockStart && position < bufferB.blockStart + BLOCK_SIZE) {
					// we can swap
					PageBuffer swap = bufferA;
					bufferA = bufferB;
					bufferB = swap;
				} else {
					// we must drop buffers and start from scratch
					bufferA.seekBlock((position / BLOCK_SIZE) * BLOCK_SIZE);
				}
			}
			// Once 60 rows into bufferA, bufferB is aimed at the next block; seekBlock only marks
			// it loading, decoding happens in loadNextRow.
			if (position - bufferA.blockStart >= REFILL_THRESHOLD) {
				int nextStart = bufferA.blockStart + BLOCK_SIZE;
				if (bufferB.blockStart != nextStart) {
					bufferB.seekBlock(nextStart);
				}
			}
	}

	public final void rewind(int count) {
		position = max(position-count, 0);
		if (position < bufferA.blockStart || position > bufferA.blockStart + BLOCK_SIZE) {
			if (position >= bufferB.blockStart && position < bufferB.blockStart + BLOCK_SIZE) {
				// we can swap
				PageBuffer swap = bufferA;
				bufferA = bufferB;
				bufferB = swap;
			} else {
				// we must drop buffers and start from scratch
				bufferA.seekBlock((position / BLOCK_SIZE) * BLOCK_SIZE);
			}
		}
		// Within the first 30 rows, bufferB is aimed at the previous block, clamped at 0.
		if (position - bufferA.blockStart <= REWIND_THRESHOLD) {
			int prevStart = max(bufferA.blockStart - BLOCK_SIZE, 0);
			if (bufferB.blockStart != prevStart) {
				bufferB.seekBlock(prevStart);
			}
		}
		
	}
	
	public final int getLength() {
		return totalLength;
	}
	
	public final int getPosition() {
		return position;
	}
	
	/**
	 * Returns the row at position + forward, decoding rows synchronously until it is ready. The
	 * array returned is the buffer's own row.
	 */
	public final byte[] peek(int forward) {
		int target = position + forward;
		if (target > totalLength)
			return endMarker;
		if (target >= bufferA.blockStart && target < bufferA.blockStart + BLOCK_SIZE) {
			while (bufferA.loading && bufferA.bufferEnd <= target) {
				loadNextRow();
			}
			return bufferA.rows[target - bufferA.blockStart];
		} else if (target >= bufferB.blockStart && target < bufferB.blockStart + BLOCK_SIZE) {
			while (bufferB.loading && bufferB.bufferEnd <= target) {
				loadNextRow();
			}
			return bufferB.rows[target - bufferB.blockStart];
		}
		return endMarker;
	}
	
	/**
	 * Decodes one row into the loading buffer, bufferA first. Returns false when nothing is
	 * loading or reading fails.
	 */
	public final boolean loadNextRow() {
		boolean loaded =false;
		PageBuffer loadingBuffer = null;
		if (bufferA.loading)
			loadingBuffer = bufferA;
		else if (bufferB.loading)
			loadingBuffer = bufferB;
		if (loadingBuffer != null) {
			try {
				if (loadingBuffer.stream == null) {
					if (loadingBuffer.blockStart <= totalLength) {
						// Parts are numbered from 1: blockStart 180 opens "file.3".
						int blockNum = (loadingBuffer.blockStart / BLOCK_SIZE) + 1;
						loadingBuffer.stream = getClass().getResourceAsStream(resourcePrefix + "file." + String.valueOf(blockNum));
					}
				}
				int row = loadingBuffer.bufferEnd - loadingBuffer.blockStart;
				byte[] rowData = loadingBuffer.rows[row];
				int col = 0;
				byte symbol = 0;
				// A row must hold its symbols plus the -2 terminator within rowLength bytes.
				if (loadingBuffer.bufferEnd <= totalLength) {
					while (symbol != -2) {
						symbol = loadingBuffer.decodeSymbol();
						// End of data: the row is terminated, loading stops, and later rows are
						// marked empty with -2 in column 0.
						if (symbol == -1) {
							symbol = -2;
							loadingBuffer.loading = false;
							loadingBuffer.closeStream();
							for (int k = row + 1; k < loadingBuffer.rows.length; k++) {
								loadingBuffer.rows[k][0] = -2;
							}
						}
						rowData[col++] = symbol;
					}
				}
				loadingBuffer.bufferEnd++;
				// A buffer stops loading after its 90th row.
				if (row == BLOCK_SIZE -1) {
					loadingBuffer.loading = false;
				}
				loaded = true;
			} catch (Exception e) {
				e.printStackTrace();
				// A part that is missing or unreadable ends the book at this row, as the end of data does.
				loadingBuffer.loading = false;
				loadingBuffer.closeStream();
				for (int k = loadingBuffer.bufferEnd - loadingBuffer.blockStart; k < loadingBuffer.rows.length; k++) {
					loadingBuffer.rows[k][0] = -2;
				}
			}
		}
		return loaded;
	}
	
	/** Reads the index file and builds the code table */
	public void readIndex() throws IOException {
		InputStream indexStream = getClass().getResourceAsStream(resourcePrefix + ".index");
		try {
			/* read and check the header */
			if (indexStream.read() != 'H' || indexStream.read() != 'U' || indexStream.read() != 'F')
				throw new IOException("Not an encoded file");
			
			// Little-endian 16-bit values stored plus one: bytes 0x2C 0x01 give 300 - 1 = 299.
			blockCount = (indexStream.read() | indexStream.read() << 8) - 1;
			totalLength = (indexStream.read() | indexStream.read() << 8) - 1;
			int codeCount = indexStream.read();
			for (int i = 0; i < codeCount; ++i) {
				char symbolChar = (char)indexStream.read();
				int length =  indexStream.read();
				// Code is a little-endian 32-bit int; length is its length in bits.
				int code = indexStream.read() | indexStream.read() << 8 | indexStream.read() << 16 | indexStream.read() << 24;
				int slot = 0;
				while (codeTable[length][slot] != null)
					++slot;
				codeTable[length][slot] = new CodeEntry();

				if (symbolChar != '\n') {
					// Symbol is the character's index in this set, space being 0.
					codeTable[length][slot].symbol = (byte)ReadmeCanvas.CHARSET.indexOf(symbolChar);
				} else {
					codeTable[length][slot].symbol = -2; // newline ends the row
				}
				codeTable[length][slot].length = (byte)length;
				codeTable[length][slot].code = code;
			}
		} finally {
			indexStream.close();
		}
	}
	
	
	private static final class PageBuffer
	{
		// buffer is ready @bufferEnd - blockStart
		private int blockStart = Integer.MIN_VALUE;
		private byte[][] rows;

		private boolean loading = false;
		/**
		 * Absolute index of the next row to decode; rows from blockStart up to it are ready.
		 */
		private int bufferEnd = 0;
		private InputStream stream = null;
		private int bitBuffer = 0;
		private int bitCount = 0;
		private int currentByte = 0;  
		private int bitIndex = 8;
		private CodeEntry[][] codeTable;
		private int bytePos = 0;
		private int bytesRead = 0;
		private byte[] readBuffer = new byte[2048];
		/**
		 * Create a new page buffer, with a certain fixed row length
		 * @param rowLength
		 */
		private PageBuffer(int rowLength) {
			rows = new byte[BLOCK_SIZE][rowLength];
		}
		
		public void closeStream() {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) { }
				stream = null;
				bytePos = 0;
				bytesRead = 0;
			}
		}
		
		/**
		 * Move the block starting to a aligned address, closing the stream
		 * 
		 * @param newBlockStart
		 */
		public void seekBlock(int newBlockStart) {
			// Seeking to the current block keeps the rows already decoded.
			if (blockStart != newBlockStart) {
				bitBuffer = 0;
				bitCount = 0;
				currentByte = 0;
				bitIndex = 8;
				
				loading = true;
				blockStart = newBlockStart;
				bufferEnd = newBlockStart;
				closeStream();
			}
		}
		
		/**
		 * Reads bits most significant first and after each bit tries the codes of that length.
		 * Returns -1 at end of stream or when no code matches within 100 bytes.
		 */
		public byte decodeSymbol() throws IOException {
			int tryLimit = 100;
			while (tryLimit-- > 0) {
				
				if (bitIndex == 8) {
					if (bytePos >= bytesRead) {
						bytePos = 0;
						bytesRead = stream.read(readBuffer, 0, readBuffer.length);
						if (bytesRead <= 0)
							return -1;
					}
					currentByte = readBuffer[bytePos++];
					bitIndex = 0;
				}
				for (int i = bitIndex; i < 8; ++i) {
					bitBuffer <<= 1;
					bitBuffer |= ((currentByte & (1 << (7-i))) != 0) ? 1 : 0;
					++bitCount;
					++bitIndex;
					for (int j = 0; j < 4; ++j) {
						if (codeTable[bitCount][j] == null)
							break;
						if (codeTable[bitCount][j].code == bitBuffer) {
							byte result = codeTable[bitCount][j].symbol;
							bitBuffer = 0;
							bitCount = 0;
							return result;
						}
					}
				}
			}
			return -1;
		}
	} 
}
