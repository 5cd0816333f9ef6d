/*
 * Accepts a file in a Swing file chooser only when a DiFileInputStream can skip its DICOM header
 * and the element with tag 0x00020002, if it is found, does not hold the DICOMDIR UID, so
 * directories and DICOMDIR index files are hidden.
 */
package misc.dicom;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

public final class DicomFileFilter extends FileFilter
{
    private final static String _DESCRIPTION = "DICOM Images";
    /**
     * UID string that marks a DICOMDIR; files whose 0x00020002 element equals it are rejected.
     */
    private final static String DICOM_DIR = "1.2.840.10008.1.3.10";

    public final boolean accept(File f)
    {
        boolean result = false;

        if(f != null)
        {
            if(f.isDirectory())
            {
                // directories are not accepted
                result = false;
            }
            // 1. check the header
            // 2. check for a DICOMDIR file
            else
            {
                try
                {
                    DiFileInputStream dis = new DiFileInputStream(f);
                    try
                    {
                    result = dis.skip_header();

                    if(result)
                    {
                        DiDataElement de = new DiDataElement();
                        // Elements are read in tag order until one with a tag of at least
                        // 0x00020002 appears, so the loop stops at that element or at the first
                        // one past it.
                        while(de.get_tag() < 0x00020002)
                        {
                            de.read_next(dis);
                        }

                        // If the loop stepped past 0x00020002, the element is absent and the file
                        // is still accepted.
                        if(de.get_tag() == 0x00020002)
                        {
                            String media_id = de.get_value_as_string();
                            result = !DICOM_DIR.equals(media_id);
                        }
                        else
                        {
                            result = true;
                        }
                    }

                    }
                    finally
                    {
                        // Closing in finally releases the stream even when reading throws.
                        dis.close();
                    }
                }
                catch(IOException ie) 
                {
                    // unreadable files are silently ignored
                }
            }
        }

        // Stays false for null input, directories and files that raise an IOException.
        return result;
    }

    public final String getDescription()
    {
        return _DESCRIPTION;
    }
}
