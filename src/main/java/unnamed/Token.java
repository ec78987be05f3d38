package unnamed;

/**
 * A token from the TokenManager: its kind (a position in ScriptParserConstants.tokenImage), its text
 * and where it starts. The parser chains tokens it has looked ahead through next.
 */
public class Token
{
    public int kind;
    public String label;
    public int beginLine;
    public int beginColumn;
    public Token next;
}
