package unnamed;

/**
 * A token from the TokenManager: its kind (a position in ParserConstants2.tokenImage), its text
 * and where it starts. The parser chains tokens it has looked ahead through next.
 */
public class RegisterField
{
    public int bits;
    public String label;
    public int beginLine;
    public int beginColumn;
    public RegisterField next;
}
