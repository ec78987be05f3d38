/*
 * Buffers characters from one Reader in static state shared by the whole program, and hands them
 * out one at a time. It records each buffered character's line and column so that token positions
 * can be reported. The buffer is circular. tokenBegin marks the first character of the current
 * token, bufferPos the last one read, and bufferLength the end of the valid data. A token starts
 * with beginToken and continues with readChar. backup steps back over characters, and getImage or
 * getSuffix return text. Once a reader is set, a second construction throws, and reInit reuses the
 * state for a new Reader.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class StaticCharStream
{
  /**
   * The starting value of -1 lets the first readChar step to position 0.
   */
  public static int      bufferPos  = -1;
  public static int      bufferSize;
  public static int      bufferLimit;
  public static int      tokenBegin;
  private static int[]   lines;
  private static int[]   columns;
  private static int     column     = 0;
  private static int     line       = 1;
  private static boolean prevCharIsCR = false;
  private static boolean prevCharIsLF = false;
  private static Reader  inputReader;
  private static char[]  buffer;
  private static int     bufferLength = 0;
  /**
   * This counts characters stepped back over, which readChar returns again without reading input
   * or updating the line and column.
   */
  private static int     backupCount = 0;

  /**
   * Grows the buffers by 2048 and copies only from tokenBegin onward, so the current token starts
   * at 0. With wrapAround, the tail is copied before the head. For example, size 4096, tokenBegin
   * 4000 and bufferPos 50 copy 96 then 50 characters, and bufferPos becomes 146.
   */
  private static final void expandBuffer(boolean wrapAround)
  {
    char[] newbuffer = new char[bufferSize + 2048];
    int[] newlines = new int[bufferSize + 2048];
    int[] newcolumns = new int[bufferSize + 2048];
    try
    {
      if (wrapAround)
      {
        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufferSize - tokenBegin);
        System.arraycopy(buffer, 0, newbuffer, bufferSize - tokenBegin, bufferPos);
        buffer = newbuffer;
        System.arraycopy(lines, tokenBegin, newlines, 0, bufferSize - tokenBegin);
        System.arraycopy(lines, 0, newlines, bufferSize - tokenBegin, bufferPos);
        lines = newlines;
        System.arraycopy(columns, tokenBegin, newcolumns, 0, bufferSize - tokenBegin);
        System.arraycopy(columns, 0, newcolumns, bufferSize - tokenBegin, bufferPos);
        columns = newcolumns;
        bufferLength = (bufferPos += (bufferSize - tokenBegin));
      }
      else
      {
        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufferSize - tokenBegin);
        buffer = newbuffer;
        System.arraycopy(lines, tokenBegin, newlines, 0, bufferSize - tokenBegin);
        lines = newlines;
        System.arraycopy(columns, tokenBegin, newcolumns, 0, bufferSize - tokenBegin);
        columns = newcolumns;
        bufferLength = (bufferPos -= tokenBegin);
      }
    }
    catch (Throwable t)
    {
      throw new Error(t.getMessage());
    }
    // tokenBegin is reset because the token now starts at 0.
    bufferSize += 2048;
    bufferLimit = bufferSize;
    tokenBegin = 0;
  }

  /**
   * When the buffer is filled up to bufferLimit, this first decides where the next read goes. At
   * the end of the array, it wraps to the start if more than 2048 characters lie before the token
   * or no token is open, and otherwise grows the buffer. In the wrapped case, it reads up to the
   * end, grows the buffer when less than 2048 free characters remain before the token, or reads up
   * to tokenBegin.
   */
  private static final void fillBuffer() throws IOException
  {
    if (bufferLength == bufferLimit)
    {
      if (bufferLimit == bufferSize)
      {
        if (tokenBegin > 2048)
        {
          bufferLength = 0;
          bufferPos = 0;
          bufferLimit = tokenBegin;
        }
        else if (tokenBegin < 0)
        {
          bufferLength = 0;
          bufferPos = 0;
        }
        else
        {
          expandBuffer(false);
        }
      }
      else if (bufferLimit > tokenBegin)
      {
        bufferLimit = bufferSize;
      }
      else if ((tokenBegin - bufferLimit) < 2048)
      {
        expandBuffer(true);
      }
      else
      {
        bufferLimit = tokenBegin;
      }
    }

    int i;
    try
    {
      // At end of input the reader is closed and an IOException is thrown, which the catch below
      // handles.
      if ((i = inputReader.read(buffer, bufferLength, bufferLimit - bufferLength)) == -1)
      {
        inputReader.close();
        throw new IOException();
      }
      else
      {
        bufferLength += i;
      }
    }
    catch (IOException e)
    {
      // This undoes the increment made by readChar. backup(0) turns a position of -1 into
      // bufferSize - 1.
      --bufferPos;
      backup(0);
      if (tokenBegin == -1)
      {
        tokenBegin = bufferPos;
      }
      throw e;
    }
  }

  public static final char beginToken() throws IOException
  {
    // Setting -1 during the read lets fillBuffer reuse the whole buffer, because no earlier token
    // text has to be kept.
    tokenBegin = -1;
    char c = readChar();
    tokenBegin = bufferPos;
    return c;
  }

  /**
   * Records the position of c. A CR followed by LF counts as one line break, and the line number
   * rises on the character after the break.
   */
  private static final void updateLineColumn(char c)
  {
    column++;
    if (prevCharIsLF)
    {
      prevCharIsLF = false;
      // This sets column to 1 and adds 1 to the line.
      line += (column = 1);
    }
    else if (prevCharIsCR)
    {
      prevCharIsCR = false;
      if (c == '\n')
      {
        prevCharIsLF = true;
      }
      else
      {
        line += (column = 1);
      }
    }
    switch (c)
    {
      case '\r':
        prevCharIsCR = true;
      break;
      case '\n':
        prevCharIsLF = true;
      break;
      case '\t':
        column--;
        // A tab moves to the next multiple of 8. For example, a tab after column 3 is recorded at
        // column 8.
        column += (8 - (column & 07));
      break;
      default:
      break;
    }
    lines[bufferPos] = line;
    columns[bufferPos] = column;
  }

  /**
   * Characters are masked to 8 bits, so only values 0 to 255 are returned.
   */
  public static final char readChar() throws IOException
  {
    if (backupCount > 0)
    {
      backupCount--;
      return
       (char)(buffer[(bufferPos == bufferSize - 1) ? (bufferPos = 0) : ++bufferPos] & 0xff);
    }
    // New input is fetched only when the position passes the end of the valid data.
    if (++bufferPos >= bufferLength)
      fillBuffer();
     char c = (char)(buffer[bufferPos] & 0xff);
     updateLineColumn(c);
     return c;
  }

  public static final int getEndColumn()
  {
    return columns[bufferPos];
  }

  public static final int getEndLine()
  {
    return lines[bufferPos];
  }

  public static final int getBeginColumn()
  {
    return columns[tokenBegin];
  }

  public static final int getBeginLine()
  {
    return lines[tokenBegin];
  }

  /**
   * A negative position wraps to the end of the circular buffer. For example, size 4096, position
   * 2 and a backup of 5 give 4093.
   */
  public static final void backup(int amount)
  {
    backupCount += amount;
    if ((bufferPos -= amount) < 0)
      bufferPos += bufferSize;
  }

  public StaticCharStream(Reader r, int startline, int startcolumn, int buffersize)
  {
    if (inputReader != null)
    {
        throw new Error("\n   ERROR: Second call to the constructor of a static ASCII_CharStream.  You must\n       either use ReInit() or set the JavaCC option STATIC to false\n       during the generation of this class.");
    }
    inputReader = r;
    line = startline;
    // The column starts one lower because updateLineColumn increments it before recording.
    column = startcolumn - 1;
    bufferSize = buffersize;
    bufferLimit = buffersize;
    buffer = new char[buffersize];
    lines = new int[buffersize];
    columns = new int[buffersize];
  }

  public StaticCharStream(Reader r, int startline, int startcolumn)
  {
    this(r, startline, startcolumn, 4096);
  }

  /**
   * The arrays are reallocated only when the size changes. All positions and the CR/LF tracking
   * are reset.
   */
  public static void reInit(Reader r, int startline, int startcolumn, int buffersize)
  {
    inputReader = r;
    line = startline;
    column = startcolumn - 1;
    if (buffer == null || buffersize != buffer.length)
    {
      bufferSize = buffersize;
      bufferLimit = buffersize;
      buffer = new char[buffersize];
      lines = new int[buffersize];
      columns = new int[buffersize];
    }
    prevCharIsCR = false;
    prevCharIsLF = false;
    bufferLength = 0;
    backupCount = 0;
    tokenBegin = 0;
    bufferPos = -1;
  }

  public static void reInit(Reader r, int startline, int startcolumn)
  {
    reInit(r, startline, startcolumn, 4096);
  }

  /**
   * A token that wraps past the end of the array is joined from its tail and head. For example,
   * size 4096, tokenBegin 4090 and bufferPos 3 give 6 + 4 = 10 characters.
   */
  public static final String getImage()
  {
    if (bufferPos >= tokenBegin)
    {
        return new String(buffer, tokenBegin, bufferPos - tokenBegin + 1);
    }
    else
    {
        return new StringBuffer().append(new String(buffer, tokenBegin, bufferSize - tokenBegin)).
                    append(new String(buffer, 0, bufferPos + 1)).toString();
    }
  }

  /**
   * Returns the last len characters up to bufferPos, wrapping when needed. For example, bufferPos
   * 2 and len 5 with size 4096 copy 2 characters from 4094 and then 3 from 0.
   */
  public static final char[] getSuffix(int len)
  {
    char[] value = new char[len];
    if (bufferPos + 1 >= len)
    {
      System.arraycopy(buffer, bufferPos - len + 1, value, 0, len);
    }
    else
    {
      System.arraycopy(buffer, bufferSize - (len - bufferPos - 1), value, 0, len - bufferPos - 1);
      System.arraycopy(buffer, 0, value, len - bufferPos - 1, bufferPos + 1);
    }
    return value;
  }

}
