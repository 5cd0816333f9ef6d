/*
 * Previews a .REK volume selected in a file chooser: reads dimensions, bit depth and spacings from
 * the 2048-byte header, shows them as HTML and renders one slice as a grey thumbnail.
 * propertyChange passes each new selection to update_rek_info, which replaces _ri, resets the
 * slider to cover slices 0 to dim_z - 1 and fires the slider listeners so the first slice is
 * drawn. Moving the slider reads the chosen slice from disk again and scales it to the 150-pixel
 * thumbnail. If the header cannot be read, or nothing is selected, _ri becomes null, the slider is
 * disabled and an error text is shown.
 */
package loader;

import gui.Thumbnail;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class OpenREKAccessor extends JPanel implements PropertyChangeListener
{
  private static final int IMG_SIZE = 150;


  /**
   * The RekInfo class provides information about a REK-file and is
   * able to read a slice of the .rek file.
   */
  private class RekInfo
  {
    /**
     * Slice data starts right after this header; slice n begins at HEADER_LENGTH + n * bytes per
     * slice.
     */
    public static final int HEADER_LENGTH = 2048;

    public File  _rek_file;
    public int   _dim_x;
    public int   _dim_y;
    public int   _dim_z;
    public float _spacing_xy;
    public float _spacing_z;
    public int   _bits_per_value;

    public boolean init(File rek_file)
    {
      boolean result = false;

      _rek_file = null;

      if (rek_file != null)
      {
        byte[] buffer = new byte[HEADER_LENGTH];
        FileInputStream fis = null;

        try
        {
          fis = new FileInputStream(rek_file);
          // One read fills the header buffer; fields then come from fixed offsets: x size at 0, y
          // size at 2, bits per value at 4, z size at 6, and two floats at 584 and 588 that are
          // divided by 1000.
          fis.read(buffer);

          _dim_x = REKLoader.parse_uint16(buffer, 0);
          _dim_y = REKLoader.parse_uint16(buffer, 2);
          _dim_z = REKLoader.parse_uint16(buffer, 6);

          _bits_per_value = REKLoader.parse_uint16(buffer, 4);
          _spacing_xy = REKLoader.parse_float(buffer, 584) / 1000.0f;
          _spacing_z  = REKLoader.parse_float(buffer, 588) / 1000.0f;
          // _rek_file is set only after parsing succeeded, so a failed init leaves it null.
          _rek_file = rek_file;

          result = true;
          fis.close();
        }
        catch (IOException ex)
        {
          System.err.println(ex);
        }
      }

      return result;
    }


    /* Extract an slice from the REK file and store it in a java image */
    public Image create_image(int idx)
    {
      BufferedImage img = null;
      // For example 16 bits give 2 bytes per value, so a 512 x 512 slice takes 524288 bytes.
      final int bytes_per_value = _bits_per_value / 8;
      final int bytes_per_image = _dim_x * _dim_y * bytes_per_value;

      // With 16 bits this is 65536, so the largest value 65535 maps to grey 255 * 65535 / 65536 =
      // 254.99, truncated to 254.
      final int theoretical_max_value = 1 << _bits_per_value;

      byte[] buffer = new byte[bytes_per_image];
      FileInputStream fis = null;

      try
      {
        fis = new FileInputStream(_rek_file);

        // The offset is computed as long because slice index times slice size can pass the int
        // range; slice 5 of the 512 x 512 16-bit example starts at 2048 + 5 * 524288 = 2623488.
        long skip_bytes = bytes_per_image;
        skip_bytes *= idx;
        skip_bytes += HEADER_LENGTH;
        fis.skip(skip_bytes);
        fis.read(buffer);

        img = new BufferedImage(_dim_x, _dim_y, BufferedImage.TYPE_INT_ARGB);

        // Pixels are written straight into the image's backing array in row-major order, matching
        // the order values are read from the buffer.
        int[] pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        int pixelcounter = 0;

        int pos = 0;
        for (int y = 0; y < _dim_y; ++y)
        {
          for (int x = 0; x < _dim_x; ++x)
          {
            // 8-bit values are masked to 0..255 because Java bytes are signed; wider values are
            // read with parse_uint16 at the current offset.
            int value = bytes_per_value == 1 ? buffer[pos] & 0xff : REKLoader.parse_uint16(buffer, pos);
            int grey = (int) (255.0 * value / theoretical_max_value);

            // Alpha is fully opaque and the same grey goes into red, green and blue.
            pixels[pixelcounter++] = (0xFF << 24) | (grey << 16) | (grey << 8) | grey;

            pos += bytes_per_value;
          }
        }

        fis.close();

        return img;
      }
      catch (IOException ex)
      {
        System.err.println(ex);
      }

      return img;
    }
  }



  /* The editor pane which contains and shows the information about the current image */
  private final JEditorPane _jep_content;
  private final Thumbnail   _thumb_image;
  private final JSlider     _thumb_slider;
  /**
   * Describes the currently selected file; null while the last header read failed, which makes the
   * slider show the default image.
   */
  private RekInfo           _ri;


  public OpenREKAccessor()
  {
    // Kept so the slider listener can repaint this panel, since this inside it refers to the
    // listener.
    final JPanel dialog = this;

    setPreferredSize(new Dimension(IMG_SIZE, IMG_SIZE + 100));

    _jep_content = new JEditorPane();
    _jep_content.setEditable(false);
    _jep_content.setContentType("text/html");

    _thumb_image = new Thumbnail(IMG_SIZE, IMG_SIZE);
    // The range 0 to 100 holds only until update_rek_info sets the maximum from the file's slice
    // count.
    _thumb_slider = new JSlider(0, 100, 0);
    _thumb_slider.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Falls back to the blank default image when there is no valid file or the slice could not
        // be read.
        Image img = DEF_IMAGE;

        if (_ri != null)
        {
          int idx = _thumb_slider.getValue();

          // Every slider move reopens the file and decodes the whole slice again.
          Image orig_image = _ri.create_image(idx);
          if (orig_image != null)
          {
            // The slice is stretched to 150 x 150 regardless of its aspect ratio.
            img = new BufferedImage(IMG_SIZE, IMG_SIZE, BufferedImage.TYPE_INT_RGB);
            img.getGraphics().drawImage(orig_image, 0, 0, IMG_SIZE, IMG_SIZE, null);
          }
        }

        _thumb_image.set_image(img);
        dialog.repaint();
      }
    });

    // init(null) fails, so the panel starts with the error text and a disabled slider.
    update_rek_info(null);

    JPanel upper = new JPanel();
    upper.setLayout(new BorderLayout());
    upper.add(_thumb_image, BorderLayout.NORTH);
    upper.add(_thumb_slider, BorderLayout.SOUTH);

    setLayout(new BorderLayout());
    add(upper, BorderLayout.NORTH);
    add(_jep_content, BorderLayout.CENTER);
  }


  /**
   * Updates the information about the current REK file.
   *
   * @param rek_file The REK file to read the information from, or null.
   */
  public void update_rek_info(File rek_file)
  {
    /* Build a HTML string which contains information about the current image */
    _ri = new RekInfo();
    // A null file or a failing header read makes init return false.
    boolean success = _ri.init(rek_file);

    String str = null;
    if (success)
    {
      str = new StringBuilder()
              .append("<html><font size=3>")
              .append("Dim: ").append(_ri._dim_x).append(" x ").append(_ri._dim_y).append(" x ").append(_ri._dim_z).append("<br/>")
              .append("XY-Spacing: ").append(_ri._spacing_xy).append("<br/>")
              .append("Z-Spacing: ").append(_ri._spacing_z).append("<br/>")
              .append("bytes_per_value: ").append(_ri._bits_per_value / 8).append("<br/>")
              .append("</font>")
              .append("</html>")
              .toString();

      _thumb_slider.setValue(0);
      // The maximum is the last slice index, e.g. 299 for 300 slices; Math.max keeps it at 0 when
      // the header reports no slices.
      _thumb_slider.setMaximum(Math.max(0, _ri._dim_z - 1));
      // setValue(0) fires no change when the slider already sat at 0, so the listeners are called
      // by hand to draw slice 0 of the new file.
      for (ChangeListener l : _thumb_slider.getChangeListeners())
      {
        l.stateChanged(new ChangeEvent(_thumb_slider));
      }
    }
    else
    {
      // Dropping _ri makes later slider events show the default image instead of reading an
      // invalid file.
      _ri = null;
      str = "<html><font size=2>Something is wrong with this .REK file</font></html>";
    }

    _thumb_slider.setEnabled(success);
    _jep_content.setText(str);
  }

  /**
   * Blank image shown in the thumbnail when no slice can be displayed.
   */
  private BufferedImage DEF_IMAGE = new BufferedImage(100, 100, BufferedImage.TYPE_INT_BGR);

  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
    String propertyName = e.getPropertyName();

    // Only changes of the single selected file are handled; other chooser properties are ignored.
    if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY))
    {
      File selection = (File) e.getNewValue();
      File f = null;

      if (selection != null)
      {
        String name = selection.getAbsolutePath();
        if (name != null)
        {
          f = new File(name);
        }
      }

      // A null file is passed on when nothing is selected, which shows the error text.
      update_rek_info(f);
      repaint();
    }
  }

}
