package unnamed;

import java.io.IOException;

import tcc.Qtu.TokenMgrError;

/**
 * The lexer of QtuParser. It reads the static StaticCharStream, skips blanks, line ends and //
 * comments, and gives the token kinds listed in ParserConstants. A name found in
 * QtuParser.symbols takes the kind of its operand (5 byte variable, 6 bit variable, 7 table,
 * 8 table entry) and is left in QtuParser.lastValue; any other name is a NAME. Names may hold
 * '.' and '_', so a table entry is read as one name, for example speeds.dir.
 */
public class ExprTokenManager implements ParserConstants
{
  /**
   * keywordKinds holds the kind of each keyword at the same position, so both lists change
   * together.
   */
  private static final String[] keywords =
    { "byte", "end", "max", "inc", "dec", "bits", "if", "long", "then", "else", "do", "while",
      "define", "table" };
  private static final int[] keywordKinds =
    { 10, 11, 18, 19, 20, 21, 29, 30, 31, 32, 33, 34, 35, 36 };

  /**
   * The two-character operators come first, so they win over their first character.
   */
  private static final String[] operators =
    { "+=", "-=", "&=", "|=", "^=", "<=", ">=", "==", "!=",
      "=", "+", "-", "&", "|", "^", "!", "<", ">", ";", "{", "}", "(", ",", ")", ":", "[", "]" };
  /**
   * The same pairing holds for operators and their kinds.
   */
  private static final int[] operatorKinds =
    { 22, 23, 25, 26, 27, 52, 54, 55, 56,
      12, 13, 14, 15, 16, 17, 28, 51, 53, 42, 43, 44, 45, 46, 47, 48, 49, 50 };

  /**
   * The stream keeps its state in statics, so the lexer has nothing of its own to set up.
   */
  public ExprTokenManager(StaticCharStream stream)
  {
  }

  public static void ReInit(StaticCharStream stream)
  {
  }

  /**
   * Reads the next character, or returns -1 at the end of the input; the stream then stays on the
   * last character read.
   */
  private static int nextChar()
  {
    try
    {
      return StaticCharStream.readChar();
    }
    catch (IOException e)
    {
      // A read failure is taken as the end of the input.
      return -1;
    }
  }

  private static boolean isNameStart(int c)
  {
    return Character.isLetter((char) c) || (c == '_');
  }

  private static boolean isNamePart(int c)
  {
    return Character.isLetterOrDigit((char) c) || (c == '_') || (c == '.');
  }

  private static NodeInfo makeToken(int kind)
  {
    NodeInfo token = NodeInfo.forType(kind);
    token.kind = kind;
    // Kind 0 is the end of input and has an empty label.
    token.label = (kind == 0) ? "" : StaticCharStream.getImage();
    return token;
  }

  public static NodeInfo getNextToken()
  {
    int c;
    while (true)
    {
      try
      {
        c = StaticCharStream.beginToken();
      }
      catch (IOException e)
      {
        return makeToken(0);
      }
      if ((c == ' ') || (c == '\t') || (c == '\n') || (c == '\r') || (c == '\f'))
      {
        continue;
      }
      if (c != '/')
      {
        break;
      }
      // a comment runs to the end of the line
      if ((c = nextChar()) != '/')
      {
        // A lone '/' is not an operator.
        throw new TokenMgrError("Lexical error: illegal character \"/\"");
      }
      do
      {
        c = nextChar();
      }
      while ((c != -1) && (c != '\n') && (c != '\r'));
    }

    if (isNameStart(c))
    {
      while ((c = nextChar()) != -1)
      {
        if (!isNamePart(c))
        {
          // Gives back the character that ended the name, so the next token starts with it.
          StaticCharStream.backup(1);
          break;
        }
      }
      String image = StaticCharStream.getImage();
      for (int i = 0; i < keywords.length; i++)
      {
        if (keywords[i].equals(image))
        {
          // "max=" is longer than "max", so it wins
          if (keywordKinds[i] == 18)
          {
            // Only "max=" with no space gives kind 24; "max =" stays the keyword.
            if ((c = nextChar()) == '=')
            {
              return makeToken(24);
            }
            if (c != -1)
            {
              StaticCharStream.backup(1);
            }
          }
          return makeToken(keywordKinds[i]);
        }
      }
      // Keywords are matched first, so a symbol cannot take a keyword's name.
      Operand symbol = QtuParser.symbols.lookup(image);
      if (symbol != null)
      {
        switch (symbol.type)
        {
          case 1:
            QtuParser.lastValue = symbol;
            return makeToken(5);
          case 2:
            QtuParser.lastValue = symbol;
            return makeToken(6);
          case 4:
            QtuParser.lastValue = symbol;
            return makeToken(7);
          case 5:
            QtuParser.lastValue = symbol;
            return makeToken(8);
        }
      }
      // Symbols of other types are read as NAME (37) too.
      return makeToken(37);
    }

    if (Character.isDigit((char) c))
    {
      while ((c = nextChar()) != -1)
      {
        if (!Character.isDigit((char) c))
        {
          StaticCharStream.backup(1);
          break;
        }
      }
      // Digits only; a sign is a separate token.
      return makeToken(38);
    }

    if (c == '"')
    {
      while ((c = nextChar()) != '"')
      {
        // A string must close on its own line.
        if ((c == -1) || (c == '\n') || (c == '\r'))
        {
          throw new TokenMgrError("Lexical error: string not closed");
        }
      }
      return makeToken(9);
    }

    // an operator: try the two-character ones with the following character first
    int second = nextChar();
    for (int i = 0; i < operators.length; i++)
    {
      String op = operators[i];
      if (op.charAt(0) != c)
      {
        continue;
      }
      if (op.length() == 2)
      {
        if (op.charAt(1) == second)
        {
          return makeToken(operatorKinds[i]);
        }
      }
      else
      {
        // The peeked character is given back unless the input ended, since only one character was
        // used.
        if (second != -1)
        {
          StaticCharStream.backup(1);
        }
        return makeToken(operatorKinds[i]);
      }
    }
    if (second != -1)
    {
      StaticCharStream.backup(1);
    }
    throw new TokenMgrError("Lexical error: illegal character \"" + (char) c + "\"");
  }
}
