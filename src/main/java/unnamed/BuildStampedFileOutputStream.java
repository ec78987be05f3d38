package unnamed;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File stream that writes a build header line before the first data written through write(byte[],
 * int, int).
 */
public class BuildStampedFileOutputStream extends FileOutputStream
    {
    public boolean headerWritten = false;

    public BuildStampedFileOutputStream(String fileName) 
            throws FileNotFoundException
        {
        super(fileName);
        }

    public void write(byte[] b, int off, int len) throws IOException
        {
        // The flag is set even when buildDate is null, so no header is written later in that case.
        if (!headerWritten && AppState.buildDate != null)
            {
            // This nested write call re-enters this method; the flag is still false, so it writes
            // the header once more before setting the flag.
            write(("Tcc build on: "
                    + AppState.buildDate + AppState.lineSeparator).getBytes());
            }
        headerWritten = true;
        super.write(b, off, len);
        }
    }
