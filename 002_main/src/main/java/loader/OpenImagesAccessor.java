/*
 * Previews the image a file chooser currently has selected, showing a 150-pixel square thumbnail
 * and an HTML summary of file name, size, bits per pixel and format name. The chooser calls
 * propertyChange on each change of its single selected file; the handler decodes image 0 with the
 * first ImageIO reader that accepts the file, scales it into the thumbnail and passes an ImageInfo
 * to update_image_info, which rewrites the editor pane. When nothing is selected or no reader
 * matches, the thumbnail gets the blank default image and the text pane is emptied.
 */
package loader;

import gui.Thumbnail;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public final class OpenImagesAccessor extends JPanel implements PropertyChangeListener
{
  /* Thumbnail size in pixels */
  private static final int IMG_SIZE = 150;


  /* Information that are provided about the current image */
  private final class ImageInfo
  {
    public int _width;
    public int _height;
    public int _depth;
    public String _filename;
    public String _type;
  }



  /* The editor pane which contains and shows the information about the current image */
  private final JEditorPane  _jep_content;
  private final Thumbnail    _thumb_image;



  public OpenImagesAccessor()
  {
    // The preferred height leaves 100 pixels below the 150-pixel thumbnail for the text pane.
    setPreferredSize(new Dimension(IMG_SIZE, IMG_SIZE + 100));

    _jep_content = new JEditorPane();
    _jep_content.setEditable(false);
    _jep_content.setContentType("text/html");

    // Works before _thumb_image is assigned because update_image_info only touches the editor
    // pane; null produces an empty HTML body.
    update_image_info(null);

    _thumb_image = new Thumbnail(IMG_SIZE, IMG_SIZE);

    setLayout(new BorderLayout());
    add(_thumb_image, BorderLayout.NORTH);
    add(_jep_content, BorderLayout.CENTER);
  }



  /**
   * Updates the information about the current image.
   * @param info A structure which contains information about the image.
   */
  public void update_image_info(ImageInfo info)
  {
    /* Build a HTML string which contains information about the current image */
    String str = null;
    // A null info writes an empty font element, so the previous file's details disappear.
    if (info != null)
    {
      str = new StringBuilder()
        .append("<html><font size=3>")
        .append(info._filename).append("<br/>")
        .append("Dimension: ").append(info._width).append(" x ").append(info._height).append("<br/>")
        .append("Depth: ").append(info._depth).append("<br/>")
        .append("Type: ").append(info._type).append("<br/>")
        .append("</font>")
        .append("</html>")
        .toString();
    }
    else
    {
      str = "<html><font size=2></font></html>";
    }

    _jep_content.setText(str);
  }



  /**
   * Blank image shown in the thumbnail whenever no file is selected or nothing could be decoded.
   */
  private BufferedImage DEF_IMAGE = new BufferedImage(100, 100, BufferedImage.TYPE_INT_BGR);

  public void propertyChange(PropertyChangeEvent e)
  {
    String propertyName = e.getPropertyName();

    // Every other chooser property, for example a directory change, is ignored here.
    if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY))
    {
      File selection = (File)e.getNewValue();
      BufferedImage img = DEF_IMAGE;
      BufferedImage orig_img = null;
      ImageInfo info = null;

      if (selection != null)
      {
        String name = selection.getAbsolutePath();
        if(name != null)
        {
          ImageInputStream iis = null;
          ImageReader reader = null;
          try
          {
            iis = ImageIO.createImageInputStream(selection);
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);

            if (readers != null)
            {
              if (readers.hasNext())
              {
                reader = readers.next();
                // seekForwardOnly is true, which is enough because only image index 0 is ever
                // read.
                reader.setInput(iis, true);

                info = new ImageInfo();
                info._filename = new String(selection.getName());
                // Width and height come from the reader for image 0, before the pixel data is
                // decoded.
                info._width = reader.getWidth(0);
                info._height = reader.getHeight(0);
                info._type = reader.getFormatName();

                orig_img = reader.read(0);
                // Depth is the bits per pixel of the decoded color model, for example 24 for an
                // 8-bit-per-channel RGB image.
                info._depth = orig_img.getColorModel().getPixelSize();

                // The image is stretched to 150 x 150 whatever its aspect ratio, so a 600 x 300
                // picture is halved horizontally and squeezed by a factor of 2 horizontally
                // relative to vertically.
                img = new BufferedImage(IMG_SIZE, IMG_SIZE, BufferedImage.TYPE_INT_RGB);
                img.getGraphics().drawImage(orig_img, 0, 0, IMG_SIZE, IMG_SIZE, null);
              }
            }
          }
          catch(IOException io)
          {
          }
          finally
          {
            // The finally block disposes the reader and closes the stream on every path, including
            // after an exception; a failing close is ignored.
            if (reader != null)
              reader.dispose();
            if (iis != null)
            {
              try
              {
                iis.close();
              }
              catch(IOException io)
              {
              }
            }
          }
        }
      }

      // Thumbnail and text are updated together once per selection change, using the defaults if
      // decoding did not get that far.
      _thumb_image.set_image(img);
      update_image_info(info);
    }
  }
}
