package unnamed;

/**
 * Lets a file chooser show the folders and the files with one extension.
 */
public class ExtensionFilter extends FileOpenFilter
{
    /**
     * The extension is given without its dot and in lower case, as accept compares it.
     */
    public ExtensionFilter(String extension, String description)
    {
        super(extension, description);
    }
}
