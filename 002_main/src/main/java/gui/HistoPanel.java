package gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;

import main.ImageStack;
import main.MasterControl;
import main.VoxelCubeHistogram;

import misc.Voxel;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.BGImageRenderer2d;

import settings.Settings;
import settings.SettingsOwner;

/**
 * This panel shows a histogram of its VoxelCubeHistogram.
 */
public final
class HistoPanel
    extends JPanel
    implements ComponentListener, YObserverWantsAWTThread, SettingsOwner {
  /** Derive histogram drawing from a logarithmic scale? */
  public static final String OPT_USE_LOG =
      Settings.register_bool_opt(HistoPanel.class, "use logarithm",
                                 "Use logarithmic scaling", true);
  /** Paint the whole histogram range. */
  public static final String OPT_SHOW_ALL =
      Settings.register_bool_opt(HistoPanel.class, "show full range",
                                 "Shows the complete histogram range or " +
                                 "crops to first/last nonzero value", false);
  /**
   * When set, the min and max labels are shown as value * slope + intercept instead of the raw
   * value.
   */
  public static final String OPT_LABELS_USE_IS =
      Settings.register_bool_opt(HistoPanel.class, "use intercept+slope",
                                 "Shows the value labels modified with " +
                                 "intercept/slope", true);

  /**
   * Small image so paintComponent has something to draw before the first update_image; it is
   * replaced whenever the wanted size differs.
   */
  private BufferedImage _bimg = new BufferedImage(10, 10,
                                                  BufferedImage.TYPE_INT_ARGB);
  /** Border size in pixels for x-axis. */
  private static final int DELTA_X = 0;
  /** Border size in pixels for y-axis. */
  private static final int DELTA_Y = 15;
  /**
   * Drawing area in pixels, without the label strip when a border is drawn; update_image keeps
   * both at 3 or more.
   */
  private int _w, _h;
  /** Lower bound to be shown. */
  private int _histo_min;
  /** Upper bound to be shown. */
  private int _histo_max;

  /** Renderer with the values of w_center and w_width. */
  private BGImageRenderer2d _ir2d = null;

  private final String _name;

  /**
   * Pixels per histogram index, recomputed on every paint; e.g. _w = 300 over a range of 150
   * indices gives 2.0.
   */
  private double _factor;

  /**
   * Parallel arrays: entry i of _area_i1, _area_i2 and _area_col is one highlighted interval.
   * Empty means nothing is highlighted.
   */
  private int[] _area_i1 = new int[0];
  private int[] _area_i2 = new int[0];
  private Color[] _area_col = new Color[0];

  private final VoxelCubeHistogram _vch;
  private final boolean _draw_border, _draw_roi;

  public HistoPanel(VoxelCubeHistogram vch, String name) {
    this(vch, name, true, true);
  }

  public
  HistoPanel(VoxelCubeHistogram vch, String name,
             boolean draw_border, boolean draw_roi) {
    _name = name;
    _draw_border = draw_border;
    _draw_roi = draw_roi;
    _vch = vch;
    _vch.addObserver(this, "HistoPanel()");
    addComponentListener(this);
    MasterControl.get_is().addObserver(this, "HistoPanel()");
    Settings.register_owner(this);
    setOpaque(false);
    ImageStack is = MasterControl.get_is();
    // The image is built here only in state 2, the same state paintComponent requires; otherwise
    // the first M_VCH_UPDATE builds it.
    if (is.get_state() == 2) {
      init_min_max();
      update_image();
    }
  }

  /**
   * With a border the image is 2 pixels smaller each way so that it fits inside the 1 pixel frame.
   * For example, a 200x115 panel gives _w = 200, _h = 100 and a 198x98 image.
   */
  private void update_image() {
    _w = getWidth(); _h = getHeight();
    if (_draw_border) {
      _w -= DELTA_X; _h -= DELTA_Y;
    }
    // if _w or _h <= 2, then we have a lot of
    // problemos, because the BufferedImage, which must have a positive size
    // doesn't have any painted area anymore (instead it is full transparent)
    if (_w <= 2) _w = 3;
    if (_h <= 2) _h = 3;
    if (MasterControl.get_is().get_state() == 2) {
      int width, height;
      if (_draw_border) {
        width = _w - 2;
        height = _h - 2;
      } else {
        width = _w;
        height = _h;
      }
      // The buffer is kept when its size is unchanged, so settings changes re-render without
      // allocating.
      if (_bimg == null || _bimg.getWidth() != width ||
          _bimg.getHeight() != height)
        _bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Color c = getBackground();
      _vch.render_image(_bimg, c, Color.LIGHT_GRAY,
                        Settings.get_bool_option(this, OPT_USE_LOG),
                        Settings.get_bool_option(this, OPT_SHOW_ALL));
      repaint();
    }
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
  }

  /**
   * Replaces every earlier highlight with this single interval.
   */
  public void highlight_interval(int i1, int i2, Color col) {
    _area_i1 = new int[1];
    _area_i2 = new int[1];
    _area_col = new Color[1];
    _area_i1[0] = i1; _area_i2[0] = i2;
    _area_col[0] = col;
    repaint();
  }

  /**
   * Copies the arrays, so later changes by the caller are not seen. The loop runs to col.length,
   * so i1 and i2 must be at least that long.
   */
  public void highlight_intervals(int[] i1, int[] i2, Color[] col) {
    _area_i1 = new int[i1.length];
    _area_i2 = new int[i2.length];
    _area_col = new Color[col.length];
    for (int i = 0; i < col.length; i++) {
      _area_i1[i] = i1[i];
      _area_i2[i] = i2[i];
      _area_col[i] = col[i];
    }
    repaint();
  }

  /**
   * Sets the panel to show values according to a rendering settings for
   * the image. If passed null, the default settings are used. The panel
   * should immediately check for changes of the w_center and w_width
   * options.
   */
  public void set_renderer(BGImageRenderer2d ir2d) {
    _ir2d = ir2d;
    if (_ir2d == null)
      Settings.register_class_listener(BGImageRenderer2d.class, this);
    else
      Settings.register_obj_listener(_ir2d, this);
    // In state 0 only the listener is registered; the image is left as it is.
    if (MasterControl.get_is().get_state() != 0)
      update_image();
  }

  private void init_min_max() {
    if (Settings.get_bool_option(this, OPT_SHOW_ALL)) {
      _histo_min = 0;
      // In full range mode the bounds span the whole histogram, from 0 up to its length.
      _histo_max = _vch.get_histo().length;
    } else {
      _histo_min = _vch.get_nonzero_min(); _histo_max = _vch.get_nonzero_max();
    }
  }

  /**
   * The panel listens for changes in observables: When the VoxelCubeHistogram
   * is updated (indicating a new loaded image), it updates its image.
   */
  public void update(YObservable o, Message m) {
    // The nonzero range may change with new data, so the bounds are set before rendering.
    if (m._type == VoxelCubeHistogram.M_VCH_UPDATE) {
      init_min_max();
      update_image();
    }

    // Selection markers are drawn in paintComponent from the current state, so a repaint is
    // enough.
    if (m._type == ImageStack.M_SELECTXYZ)
      repaint();
  }

  public String get_name() { return _name; }

  public void settings_changed(Object obj, String opt_name, Object opt) {
    if (obj == this) {
      // Option names are compared with ==, so the registered constants themselves must be passed
      // in. Labels are drawn only in paintComponent, so a repaint is enough.
      if (opt_name == OPT_LABELS_USE_IS)
        repaint();

      if (opt_name == OPT_USE_LOG)
	update_image();

      // The bounds depend on this option, so they are recomputed before the image.
      if (opt_name == OPT_SHOW_ALL) {
	init_min_max();
	update_image();
      }
    }

    // Window center and width come from _ir2d, or from the class-wide defaults when _ir2d is null.
    if (obj == _ir2d || obj == BGImageRenderer2d.class) {
      update_image();
    }
  }

  /* Implementation of ComponentListener */

  public void componentHidden(ComponentEvent e) {}
  public void componentMoved(ComponentEvent e) {}
  public void componentResized(ComponentEvent e) {
    update_image();
  }
  public void componentShown(ComponentEvent e) {}

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    ImageStack is = MasterControl.get_is();
    // State 5 (a segment generator runs) keeps the histogram valid, so it is painted then too.
    if (is.get_state() != 2 && is.get_state() != 5) return;

    int border_width;
    if (_draw_border) {
      // Draw border
      g.setColor(Color.black);
      // The frame stops DELTA_Y pixels above the bottom, which leaves a strip for the labels and
      // ticks.
      g.drawRect(0, 0, getWidth() - DELTA_X - 1, getHeight() - DELTA_Y - 1);
      border_width = 1;
    } else {
      border_width = 0;
    }

    // Draw histogram
    g.drawImage(_bimg, border_width, border_width,
		_bimg.getWidth(), _bimg.getHeight(), null);

    int intercept = is.get_intercept();
    int slope = is.get_slope();

    // Draw selection for windowing operation
    int pixpos_w_center, pixpos_w_width;

    if (_ir2d == null) {
      pixpos_w_center =
          Settings.get_int_option(BGImageRenderer2d.class, 
                                  BGImageRenderer2d.OPT_W_CENTER);
      pixpos_w_width =
          Settings.get_int_option(BGImageRenderer2d.class,
                                  BGImageRenderer2d.OPT_W_WIDTH);
    } else {
      pixpos_w_center =
          Settings.get_int_option(_ir2d, BGImageRenderer2d.OPT_W_CENTER);
      pixpos_w_width =
          Settings.get_int_option(_ir2d, BGImageRenderer2d.OPT_W_WIDTH);
    }

    if (Settings.get_bool_option(this, OPT_SHOW_ALL)) {
      _factor = (double) _w / _vch.get_histo().length;
    } else {
      _factor = (double) _w / (_histo_max - _histo_min);
      pixpos_w_center -= _histo_min * slope;
    }
    // Map the window center back through intercept/slope to a histogram
    // index, then scale it (and the window width) to a pixel position,
    // where _factor is the scaling factor from histo index to pixel position.
    pixpos_w_center = (int) Math.round((double) (pixpos_w_center - intercept) / slope * _factor);
    pixpos_w_width = (int) Math.round((double) pixpos_w_width / slope * _factor);

    if (_draw_roi) {
      // draw the center line
      g.setColor(new Color(0, 0, 255, 255));
      g.drawLine(pixpos_w_center + border_width, _h - border_width, pixpos_w_center + border_width, border_width);

      // draw the surrounding window
      g.setColor(new Color(128, 128, 255, 128));
      // The window band is centered on the center line; e.g. a width of 40 pixels spans center -
      // 20 to center + 20.
      g.fillRect(pixpos_w_center - pixpos_w_width / 2 + border_width, border_width, pixpos_w_width, _h - 2 * border_width);
    }

    // TODO: draw intervals into the BufferedImage instead
    for (int i = 0; i < _area_col.length; i++) {
      g.setColor(_area_col[i]);
      // Uses the same offset and scale as the histogram; e.g. _histo_min 100, _factor 2.0 and i1
      // 150 give pixel 100.
      int pix_pos_area1 = (int) ((_area_i1[i] - _histo_min) * _factor);
      int pix_pos_area2 = (int) ((_area_i2[i] - _histo_min) * _factor);
      g.fillRect(pix_pos_area1, border_width, pix_pos_area2 - pix_pos_area1, _h - 2 * border_width);
    }
    
    // Draw the seeds
    LinkedList<Voxel> seeds = is.get_seeds();
    Iterator<Voxel> si = seeds.iterator();
    
    g.setColor(new Color(255, 0, 255, 128));
    while (si.hasNext()) {
	Voxel seed = si.next();
	int seed_value = is.get_voxel_cube().get(seed._x, seed._y, seed._z) - _histo_min; // voxel_cube.get returns unscaled value
	int pixpos_seed = (int)Math.round(seed_value * _factor);
	
	g.drawLine(pixpos_seed, 1, pixpos_seed, _h - 2);
    }

    if (_draw_border) {
      // Draw labels and ticks
      g.setColor(new Color(0, 0, 0, 255));
      // Labels show the bounds as raw values. With intercept/slope enabled, raw 10, slope 2 and
      // intercept -1024 give -1004.
      int min = is.get_raw_value(_histo_min);
      int max = is.get_raw_value(_histo_max);
      if (Settings.get_bool_option(this, OPT_LABELS_USE_IS)) {
        min = min * slope + intercept;
        max = max * slope + intercept;
      }
      String str_min = new String(new Integer(min).toString());
      String str_max = new String(new Integer(max).toString());
      FontMetrics fm = g.getFontMetrics(g.getFont());

      // xcor, baseline destination argument for String string
      g.drawString(str_min, 0, _h + DELTA_Y);
      // Right-aligned by its pixel width so that it ends at _w. The baseline sits at the bottom of
      // the label strip.
      g.drawString(str_max, _w - fm.stringWidth(str_max), _h + DELTA_Y);
      // Ticks 4 pixels long below both ends of the histogram.
      g.drawLine(0, _h, 0, _h + 3);
      g.drawLine(_w - 1, _h, _w - 1, _h + 3);
    }
  }
}
