package main.seggen.connect;

import java.awt.Color;
import java.awt.Image;

import main.view2d.Viewport2d;

import misc.grid.utils.Line;
import misc.messages.Message;

import renderer.Renderer2d;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Renders the line ends of connected parts.
 */
public class PartRenderer2d extends Renderer2d implements SettingsOwner
  {
  /**
   * The option is registered once when the class loads. The returned key is used to look it up in
   * render_image.
   */
  public static final String OPT_COLOR = Settings.register_color_opt(
      PartRenderer2d.class,
      "part highlite color",
      "The color of the bounding box.",
      new Color(255, 0, 255));
  
  /** The parts to render. */
  private ConnectedPart[] _parts = null;

  /**
   * Create a new renderer for parts.
   */
  public PartRenderer2d()
    {Settings.register_owner(this);}

  /**
   * Only line ends are drawn. Mode 0 is slice z = idx with pixels (x, y), mode 1 is plane x = idx
   * with pixels (y, z), and mode 2 is plane y = idx with pixels (x, z).
   */
  @Override
  public Image render_image(int mode, int idx)
    {
    //clear buffer
    for (int i = 0; i < _pixels[mode].length; ++i)
      _pixels[mode][i] = 0x00000000;

    //render the line ends in correct rgb value
    int col = Settings.get_color_option(this, OPT_COLOR).getRGB();
    // With no parts set, the image stays cleared.
    if (_parts != null)
      for (int i = 0; i < _parts.length; ++i)
        {
        //perform calculation for one part
        for (Line l : _parts[i].get_lines())
          {
          //z-plane
          if ((mode == Viewport2d.VIEWMODE_T) && (idx == l._z))
            {
            _bimg[mode].setRGB(l._start, l._y, col);
            _bimg[mode].setRGB(l._end, l._y, col);
            continue;
            }
          
          //y-plane
          if ((mode == Viewport2d.VIEWMODE_S) && ((idx == l._start) || (idx == l._end)))
            {
            // A line that merely crosses x = idx without ending there is not marked.
            _bimg[mode].setRGB(l._y, l._z, col);
            continue;
            }

          //x-plane
          else if ((mode == Viewport2d.VIEWMODE_F) && (idx == l._y))
            {
            _bimg[mode].setRGB(l._start, l._z, col);
            _bimg[mode].setRGB(l._end, l._z, col);
            continue;
            }
          }
        }
    
    //finish
    return _bimg[mode];
    }
  
  /**
   * Set the parts to render.
   * 
   * @param parts
   *          the parts.
   */
  public void show_parts(ConnectedPart[] parts)
    {
    //set parts, then notify all observers
    _parts = parts;
    setChanged();
    notifyObservers(new Message(M_REQUEST_REDRAW, null));
    }

  @Override
  public void settings_changed(Object obj, String opt_name, Object opt)
    {
    // Any setting change, not only the color, triggers a redraw.
    setChanged();
    notifyObservers(new Message(M_REQUEST_REDRAW, null));
    }

  //
  // SettingsOwner stuff
  //

  @Override
  public String get_name()
    {return toString();}
  }
