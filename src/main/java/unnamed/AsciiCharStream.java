/*
 * Buffers characters from a Reader in one static circular array and records the line and column of
 * each slot, so a lexer can ask where a token began and ended. Callers mark a token with
 * beginToken, extend it with readChar, may push characters back with backup, and take its text
 * with getImage or getSuffix. All state is static and shared, so only one stream exists at a time.
 * Refills wrap to slot 0 or grow the array by 2048 so that the current token is never overwritten.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A static character stream, where the stream is assumed to
 * contain only ASCII characters (without unicode processing). 
 */
public final class AsciiCharStream
{
	/**
	 * Starts at -1 so the first pre-incremented read lands on slot 0.
	 */
	public static int bufferPos		       = -1;

	public static int bufferSize;
	public static int available;

	public static int tokenBegin;

	/**
	 * Per-slot line and column of the character stored there, so positions survive backup and
	 * replay.
	 */
	private static int[] bufferLines;
	private static int[] bufferColumns;

	private static int column  = 0;
	private static int line    = 1;

	private static boolean    prevCharWasCR  = false;
	private static boolean    prevCharWasLF  = false;

	private static Reader reader;
	private static char[] buffer;
	private static int  bufferLength   = 0;

	/**
	 * Characters pushed back by backup that readChar replays from the buffer before it reads new
	 * input.
	 */
	private static int  backupCount   = 0;

	/**
	 * Grows all three arrays by 2048 and moves the current token to slot 0. With wrapAround the
	 * token runs past the end: with size 4096, tokenBegin 4000 and bufferPos 50, the 96 tail
	 * characters go to 0..95, the 50 head characters follow them, and bufferPos becomes 146.
	 */
	private static final void expandBuffer(boolean wrapAround)
	{
		char[] newBuffer = new char[bufferSize + 2048];
		int[] newBufferLines = new int[bufferSize + 2048];
		int[] newBufferColumns = new int[bufferSize + 2048];

		try
		{
			if(wrapAround)
			{
				System.arraycopy(buffer, tokenBegin, newBuffer, 0,
					bufferSize - tokenBegin);
				System.arraycopy(buffer, 0, newBuffer,
					bufferSize - tokenBegin, bufferPos);
				buffer = newBuffer;

				System.arraycopy(bufferLines, tokenBegin, newBufferLines, 0,
					bufferSize - tokenBegin);
				System.arraycopy(bufferLines, 0, newBufferLines,
					bufferSize - tokenBegin, bufferPos);
				bufferLines = newBufferLines;

				System.arraycopy(bufferColumns, tokenBegin, newBufferColumns, 0,
					bufferSize - tokenBegin);
				System.arraycopy(bufferColumns, 0, newBufferColumns,
					bufferSize - tokenBegin, bufferPos);
				bufferColumns = newBufferColumns;

				bufferPos += (bufferSize - tokenBegin);
				bufferLength = bufferPos;
			}
			else
			{
				System.arraycopy(buffer, tokenBegin, newBuffer, 0,
									bufferSize - tokenBegin);
				buffer = newBuffer;

				System.arraycopy(bufferLines, tokenBegin, newBufferLines, 0,
									bufferSize - tokenBegin);
				bufferLines = newBufferLines;

				System.arraycopy(bufferColumns, tokenBegin, newBufferColumns, 0,
									bufferSize - tokenBegin);

				bufferColumns = newBufferColumns;

				bufferPos -= tokenBegin;
				bufferLength = bufferPos;
			} // of else
		} // of try
		catch (Throwable t)
		{
			throw new Error(t.getMessage());
		} // of catch

		bufferSize += 2048;
		available = bufferSize;
		tokenBegin = 0;

	} // of expandBuffer[]

	private static final void fillBuffer() throws IOException
	{
		if(bufferLength == available)
		{
			if(available == bufferSize)
			{
				// A token starting past 2048 leaves room before it, so reading wraps to slot 0 and
				// may fill up to tokenBegin; a tokenBegin below 0 means no token has to be kept.
				if(tokenBegin > 2048)
				{
					bufferLength = 0;
					bufferPos = 0;
					available = tokenBegin;
				}
				else if (tokenBegin < 0)
				{
					bufferLength = 0;
					bufferPos = 0;
				}
				else
					expandBuffer(false);
			}
			else if(available > tokenBegin)
				available = bufferSize;
			else if((tokenBegin - available) < 2048)
				expandBuffer(true);
			else
				available = tokenBegin;
		}

		int i;
		try
		{
			// End of input closes the reader and is reported as an IOException.
			if((i = reader.read(buffer, bufferLength, available - bufferLength))
				== -1)
			{
				reader.close();
				throw new IOException();
			}

			bufferLength += i;
		}
		catch(IOException e)
		{
			// Undoes readChar's advance, wrapping from -1 to the last slot, so the position still
			// points at the last valid character.
			bufferPos--;
			backup(0);

			if(tokenBegin == -1) tokenBegin = bufferPos;
				throw e;
		}
	} // of fillBuffer[]

	/**
	 * Returns the next character that marks the beginning of the next token.
	 * All characters must remain in the buffer between two successive calls
	 * to this method to implement backup correctly.
	 */
	public static final char beginToken() throws IOException
	{
		// Marks no token as held, so a refill during this read may reuse the whole array.
		tokenBegin = -1;
		char c = readChar();
		tokenBegin = bufferPos;

		return c;
	} // of beginToken[]

	private static final void updateLineColumn(char c)
	{
		column++;

		if(prevCharWasLF)
		{
			prevCharWasLF = false;
			// Sets column to 1 and adds 1 to line; a line break is counted on the character after
			// the newline.
			line += (column = 1);
		}
		else if(prevCharWasCR)
		{
			prevCharWasCR = false;
			if(c == '\n')
			{
				prevCharWasLF = true;
			}
			else
				line += (column = 1);
		}

		switch (c)
		{
			case '\r' :
				prevCharWasCR = true;
				break;
			case '\n' :
				prevCharWasLF = true;
				break;
			case '\t' :
				// Moves to the last column of the tab stop: a tab read at column 3 goes to 2, then
				// 2 + 6 = 8.
				column--;
				column += (8 - (column & 07));
				break;
			default :
				break;
		} // of switch

		bufferLines[bufferPos] = line;
		bufferColumns[bufferPos] = column;
	} // of updateLineColumn[char]

	/**
	 * Read a character.
	 */
	public static final char readChar() throws IOException
	{
		// Replayed characters already have their positions stored, so line and column are not
		// updated again.
		if(backupCount > 0)
		{
			backupCount--;
			return (char) (0xff & buffer[(bufferPos == bufferSize - 1) ?
						(bufferPos = 0) : ++bufferPos]);
		} // of if

		if(++bufferPos >= bufferLength)
			fillBuffer();

		char c = (char)((char) 0xff & buffer[bufferPos]);

		updateLineColumn(c);
		return c;
	} // of readChar[]

	public static final int getEndColumn()
	{
		return bufferColumns[bufferPos];
	} // of getEndColumn[]

	public static final int getEndLine()
	{
		return bufferLines[bufferPos];
	} // of getEndLine[]

	public static final int getBeginColumn()
	{
		return bufferColumns[tokenBegin];
	} // of getBeginColumn[]

	public static final int getBeginLine()
	{
		return bufferLines[tokenBegin];
	} // of getBeginLine[]

	public static final void backup(int amount)
	{
		backupCount += amount;
		if((bufferPos -= amount) < 0)
			bufferPos += bufferSize;
	} // of backup[int]

	public AsciiCharStream(Reader dstream, int startline, int startcolumn, int buffersize)
	{
		// The static state allows one instance; a second construction throws while a reader is
		// held.
		if(reader != null)
		{
			throw new Error("\n   ERROR: Second call to the constructor of a static ASCII_CharStream.  You must\n" +
				"       either use ReInit() or set the JavaCC option STATIC to false\n" +
				"       during the generation of this class.");
		} // of if
		reader      = dstream;
		line        = startline;
		// One less than startcolumn because updateLineColumn adds one before storing the first
		// character.
		column      = startcolumn - 1;

		available   = bufferSize = buffersize;
		buffer      = new char[buffersize];

		bufferLines    = new int[buffersize];
		bufferColumns  = new int[buffersize];
	} // of <i>[c-tor]

	public AsciiCharStream(InputStream dstream, int startline, int startcolumn, int buffersize)
	{
		this(new InputStreamReader(dstream), startline, startcolumn, 4096);
	} // of c-tor

	public AsciiCharStream(InputStream dstream, int startline, int startcolumn)
	{
		this(dstream, startline, startcolumn, 4096);
	} // of c-tor

	public static final String getImage()
	{
		// When bufferPos is below tokenBegin the token wraps, so the tail from tokenBegin and the
		// head through bufferPos are joined.
		if(bufferPos >= tokenBegin)
			return new String(buffer, tokenBegin, bufferPos - tokenBegin + 1);
		else
			return new String(buffer, tokenBegin, bufferSize - tokenBegin) +
				new String(buffer, 0, bufferPos + 1);
	} // of getImage[]

	public static final char[] getSuffix(int len)
	{
		char[] ret = new char[len];

		// Returns the last len characters ending at bufferPos; with bufferPos 2 and len 5, two
		// come from the end of the buffer and three from slots 0..2.
		if((bufferPos + 1) >= len)
			System.arraycopy(buffer, bufferPos - len + 1, ret, 0, len);
		else
		{
			System.arraycopy(buffer, bufferSize - (len - bufferPos - 1), ret, 0,
								len - bufferPos - 1);
			System.arraycopy(buffer, 0, ret, len - bufferPos - 1, bufferPos + 1);
		}

		return ret;
	} // of getSuffix[]

} // of class AsciiCharStream
