package unnamed;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Asks for a file to open, showing the folders and the files with one of the extensions.
 */
public class FileOpenFilter extends FileFilter
{
    public String[] extensions;
    public String description;

    public FileOpenFilter(String[] extensions, String description)
    {
        this.extensions = extensions;
        this.description = description;
    }

    public FileOpenFilter(String extension, String description)
    {
        this(new String[] { extension }, description);
    }

    public boolean accept(File f)
    {
        // Folders pass so the user can move through them.
        if (f.isDirectory())
            return true;
        // Only the name is lowercased, so extensions must be given in lower case and without the
        // dot.
        String name = f.getName().toLowerCase();
        for (int i = 0; i < extensions.length; i++)
        {
            if (name.endsWith("." + extensions[i]))
                return true;
        }
        return false;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Opens the chooser in the folder of dir (or dir itself); null when cancelled.
     */
    public File chooseFile(File dir, Component parent)
    {
        // A null dir opens the user's default folder.
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setFileFilter(this);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        return chooser.getSelectedFile();
    }
}
