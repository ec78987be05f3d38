package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets a file chooser show the folders and the files with one extension.
 */
public class ExtensionFilter extends FileFilter
{
    public String extension;
    public String description;

    public ExtensionFilter(String extension, String description)
    {
        this.extension = extension;
        this.description = description;
    }

    public boolean accept(File f)
    {
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension);
    }

    public String getDescription()
    {
        return description;
    }
}
