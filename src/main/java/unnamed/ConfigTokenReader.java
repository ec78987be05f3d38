/*
 * Reads a line-based configuration text one token at a time and checks each token against what the
 * caller expects next, throwing UnsupportedEncodingException on a mismatch. The constructor makes
 * every character above space a word character, double quotes delimit strings, line ends their own
 * token, and tokens starting with a digit numbers. Each read method consumes exactly one token, so
 * callers must call readVersion first and then the other methods in the same order as the file's
 * layout.
 */
package unnamed;

import java.io.StreamTokenizer;

public class ConfigTokenReader
    {
    public StreamTokenizer tokenizer;
    /**
     * Stays 0 until readVersion succeeds.
     */
    public int version = 0;
    
    public ConfigTokenReader(java.io.Reader source)
            throws java.io.IOException
        {
        tokenizer = new StreamTokenizer(source);
        tokenizer.resetSyntax();
        tokenizer.wordChars(0, 255);
        tokenizer.whitespaceChars(0, 32);
        tokenizer.quoteChar((int)'\"');
        tokenizer.eolIsSignificant(true);
        tokenizer.parseNumbers();
        }
        
    /**
     * Read the version number of the file.  Throws an IO exception if it is not in
     * the correct format.
     */
    public int readVersion()
            throws java.io.IOException, java.io.UnsupportedEncodingException
        {
        tokenizer.nextToken();
        // A version token is a word such as "V12", which gives 12; "Vx" fails to parse and falls
        // through to the exception.
        if (tokenizer.ttype == StreamTokenizer.TT_WORD
                && tokenizer.sval.charAt(0) == 'V')
            {
            try
                {
                version = Integer.parseInt(tokenizer.sval.substring(1));
                return version;
                }
            catch (NumberFormatException ex)
                {
                }
            }
        // For a non-word token the tokenizer leaves sval null, so the message then shows "null".
        throw new java.io.UnsupportedEncodingException("looking for version, found " + tokenizer.sval);
        }
        
    public int readInt(String label)
            throws java.io.IOException, java.io.UnsupportedEncodingException
        {
        tokenizer.nextToken();
        if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
            return (int)tokenizer.nval;
        throw new java.io.UnsupportedEncodingException("looking for " + label
                    + ", found " + tokenizer.sval);
        }
        
    /**
     * Read an expected fixed word.
     * @param token
     * @throws java.io.IOException
     */
    public void expectWord(String token) 
            throws java.io.IOException, java.io.UnsupportedEncodingException
        {
        tokenizer.nextToken();
        // 34 is the type the tokenizer gives a double-quoted string, so a quoted token such as
        // "Main Line", spaces included, is accepted as a word.
        if (tokenizer.ttype == 34)
            tokenizer.ttype = StreamTokenizer.TT_WORD;
        if (tokenizer.ttype == StreamTokenizer.TT_WORD
                && token.equals(tokenizer.sval))
            return;
        throw new java.io.UnsupportedEncodingException("looking for " + token
                    + ", found " + tokenizer.sval + ", type="+tokenizer.ttype
                    + "!=" + StreamTokenizer.TT_WORD);
        }
        
    public String readWord(String context)
            throws java.io.IOException, java.io.UnsupportedEncodingException
        {
        tokenizer.nextToken();
        if (tokenizer.ttype == 34)
            tokenizer.ttype = StreamTokenizer.TT_WORD;
        if (tokenizer.ttype != StreamTokenizer.TT_WORD)
            throw new java.io.UnsupportedEncodingException("looking for " + context
                    + ", found " + tokenizer.sval + ", type="+tokenizer.ttype
                    + "!=" + StreamTokenizer.TT_WORD);
        // Both a bare null and a quoted "null" return Java null.
        if ("null".equals(tokenizer.sval))
            return null;
        return tokenizer.sval;
        }
    
    /**
     * Read the expected end of line.
     * @throws java.io.IOException
     * @throws java.io.UnsupportedEncodingException
     */
    public void expectEol() 
            throws java.io.IOException, java.io.UnsupportedEncodingException
        {
        tokenizer.nextToken();
        // Line ends come back as tokens only because the constructor made them significant.
        if (tokenizer.ttype != StreamTokenizer.TT_EOL)
            throw new java.io.UnsupportedEncodingException("looking for eol, found "
                    + tokenizer.sval);
        }
    }
