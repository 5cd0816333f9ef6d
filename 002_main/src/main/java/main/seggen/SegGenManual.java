/*
 * Builds the panel for painting segments by hand with brushes, plus the controls for limiting
 * which values a stroke may touch. Each brush PNG is drawn into an ARGB image and trimmed to the
 * bounding box of its nonzero pixels to give a BitMask. The chosen mask and cursor image go to the
 * shared draw and erase listeners of Viewport2d. The limitation sliders are bounded by the
 * histogram's nonzero minimum and maximum, and a CardLayout shows the ones that match the
 * value-type setting. As an observer it re-bounds the sliders on histogram updates and passes the
 * active brush to new 2D viewports; as a settings listener it switches cards and drives the
 * preview renderer, which create_gui must have built first.
 */
package main.seggen;

import gui.MyToolbar;

import java.awt.CardLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.ViewFactory;
import main.VoxelCubeHistogram;
import main.view2d.Viewport2d;

import misc.grid.BitMask;
import misc.messages.Message;
import misc.messages.YObservable;

import renderer.PreviewManualRenderer2d;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTFSlider;
import settings.JEnumOptionComboBox;
import settings.JIntegerOptionTFSlider;
import settings.Settings;
import settings.SettingsListener;

/**
 * Erzeugt Segmentierungen durch manuelles Zeichnen mit Pinseln.
 * 
 */
public final class SegGenManual extends SegGen implements SettingsListener {

	/**
	 * Selects which slider card is shown; each constant's toString is the card name used in
	 * create_cards and switch_card.
	 */
	public enum ValueTypes {
		HISTORANGE, ZEROONE, MINMAX
	}

	/** Anzahl der runden Pinsel. */
	public static int C_BRUSH_NUMBER = 8;

	/** Anzahl der eckigen Pinsel. */
	public static int S_BRUSH_NUMBER = 8;

	/** Index des anfangs gewählten runden Pinsels. */
	public static int START_BRUSH = 3;

	/** Ein- Aus- Schalter für die Bereichsbegrenzung */
	private JCheckBox _jcb_use_variance;

	/**
	 * Bound to the PREVIEW option, so toggling it reaches settings_changed.
	 */
	private JCheckBox _jcb_preview;

	/**
	 * The four brush arrays are parallel by index: icon i and mask i belong to the same button.
	 */
	private ImageIcon[] _s_brush_icons;

	private ImageIcon[] _c_brush_icons;

	private BitMask[] _s_brush_masks;

	private BitMask[] _c_brush_masks;

	/**
	 * Passed to every toggle button of both toolbars, round and square.
	 */
	private ButtonGroup _brush_group;

	/**
	 * Card ZEROONE, fixed range 0.0 to 1.0.
	 */
	private JDoubleOptionTFSlider _jtfs_variance;

	/**
	 * Card HISTORANGE; the bounds come from the histogram and are reset in init_values.
	 */
	private JIntegerOptionTFSlider _jtfs_historange;

	/**
	 * MIN and MAX sliders share the MINMAX card and the same histogram bounds.
	 */
	private JIntegerOptionTFSlider _jtfs_min;

	private JIntegerOptionTFSlider _jtfs_max;

	/** Index des gewählten Pinsels. */
	private int _brush_num = 2;

	/**
	 * Changing the selection alters OPT_VALUE_TYPE, which makes settings_changed call switch_card.
	 */
	private JEnumOptionComboBox _jeoc_value_type;

	/** Panel für die Bereichsbegrenzung */
	private GMPanel _gm_variance;

	/**
	 * The three card panels are added to _gm_variable under the ValueTypes names.
	 */
	private GMPanel _gm_min_max;

	private GMPanel _gm_zeroone;

	private GMPanel _gm_historange;

	/** Panel, welches die Pinsel beinhaltet. **/
	private GMPanel _gm_brushes;

	/** Panel, welches je nach Werttyp die passende Karte zeigt. **/
	private GMPanel _gm_variable;

	/** Optionsstrings */
	public final static String OPT_VALUE_TYPE = Settings.register_enum_opt(SegGenManual.class, "Value Type", "Value Type", ValueTypes.HISTORANGE);

	/**
	 * Default 0.33, edited on the ZEROONE card within 0..1.
	 */
	public final static String VARIANCE = Settings.register_double_opt(SegGenManual.class, "Variance", "Variance", 0.33);

	/**
	 * Default 200; the slider clamps it to the histogram's bounds.
	 */
	public final static String HISTORANGE = Settings.register_int_opt(SegGenManual.class, "Histogramm Range", "Histogramm Range", 200);

	/**
	 * MIN and MAX defaults of 0 and 400 are independent of the histogram bounds that the sliders
	 * later get.
	 */
	public final static String MIN = Settings.register_int_opt(SegGenManual.class, "Min", "lower limitation", 0);

	public final static String MAX = Settings.register_int_opt(SegGenManual.class, "Max", "upper limitation", 400);

	/**
	 * Bound to _jcb_use_variance.
	 */
	public final static String USE_VARIANCE = Settings.register_bool_opt(SegGenManual.class, "Use Limitation", "use limitation", false);

	public final static String PREVIEW = Settings.register_bool_opt(SegGenManual.class, "Use Preview", "use preview", false);

	public final static String PREVIEW_TIME = Settings.register_int_opt(SegGenManual.class, "Preview Time", "Preview Time in seconds", 5);

	/** Preview-renderer assoziiert mit diesem seg_gen */
	private PreviewManualRenderer2d _prev_renderer;

	/** aktiver Brush */
	private BitMask _active_bm;

	/** Cursorbild von aktiven Brush */
	private Image _active_img;

	/**
	 * One toggle button per round brush; each action stores its index under "brush_number" so the
	 * shared handler knows which mask to activate.
	 */
	private final class CBrushToolBar extends MyToolbar {

		public CBrushToolBar() {

			for (int i = 0; i < C_BRUSH_NUMBER; i++) {

				final AbstractAction act_brush = new AbstractAction("brush " + (i + 1), _c_brush_icons[i]) {

					public void actionPerformed(ActionEvent e) {
						/* welcher brush wurde gedrückt */
						JToggleButton jtb = (JToggleButton) e.getSource();
						final Action aa = jtb.getAction();
						// The index is read back from the button's action rather than captured
						// from the loop variable; _brush_num is shared with the square toolbar.
						_brush_num = (Integer) aa.getValue("brush_number");
						select_brush(_c_brush_masks[_brush_num], _c_brush_icons[_brush_num].getImage());
					}
				};

				act_brush.putValue("brush_number", new Integer(i));

				JToggleButton jtb = add_toggle_button(act_brush, "Choose Circle Brush " + (i + 1), (i == _brush_num), _brush_group);

				/* default jcb_brush selektieren: */
				if (i == START_BRUSH) jtb.setSelected(true);
			}
		}
	}

	/**
	 * Same as the round toolbar but indexes the square arrays; no button is forced selected
	 * besides the _brush_num comparison.
	 */
	private final class SBrushToolBar extends MyToolbar {

		public SBrushToolBar() {

			for (int i = 0; i < S_BRUSH_NUMBER; i++) {

				final AbstractAction act_brush = new AbstractAction("brush " + (i + 1), _s_brush_icons[i]) {

					public void actionPerformed(ActionEvent e) {
						/* welcher brush wurde gedrückt */
						JToggleButton jtb = (JToggleButton) e.getSource();
						final Action aa = jtb.getAction();
						_brush_num = (Integer) aa.getValue("brush_number");
						select_brush(_s_brush_masks[_brush_num], _s_brush_icons[_brush_num].getImage());
					}
				};

				act_brush.putValue("brush_number", new Integer(i));

				add_toggle_button(act_brush, "Choose Square Brush " + (i + 1), (i == _brush_num), _brush_group);

			}
		}
	}

	/**
	 * The start brush is loaded before any GUI exists, so the draw and erase listeners already
	 * hold a mask. Registering with ViewFactory is what lets update see M_NEW_VIEWER.
	 */
	public SegGenManual(Segment seg) {
		super(seg);
		load_start_brush_image();
		ViewFactory.get_instance().addObserver(this, "BrushToolBar");
	}

	/**
	 * Standard-Pinsel laden
	 */
	private void load_start_brush_image() {
		// All arrays are allocated here; brush_panel fills them and depends on this allocation.
		_s_brush_icons = new ImageIcon[S_BRUSH_NUMBER];
		_s_brush_masks = new BitMask[S_BRUSH_NUMBER];
		_c_brush_icons = new ImageIcon[C_BRUSH_NUMBER];
		_c_brush_masks = new BitMask[C_BRUSH_NUMBER];

		// File numbers are 1-based: START_BRUSH 3 loads freedraw_c4.png.
		ImageIcon c_brush_icon = new ImageIcon("resources/gfx/freedraw_c" + (START_BRUSH + 1) + ".png");

		// The icon is copied into an ARGB image so that getRGB can read single pixels.
		BufferedImage bi = new BufferedImage(c_brush_icon.getIconWidth(), c_brush_icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

		Graphics g = bi.getGraphics();
		g.drawImage(c_brush_icon.getImage(), 0, 0, this);
		g.dispose();

		// Sentinels that the first nonzero pixel replaces.
		int bb_min_y = Integer.MAX_VALUE;
		int bb_min_x = Integer.MAX_VALUE;
		int bb_max_y = Integer.MIN_VALUE;
		int bb_max_x = Integer.MIN_VALUE;

		for (int y = 0; y < c_brush_icon.getIconHeight(); y++) {
			for (int x = 0; x < c_brush_icon.getIconWidth(); x++) {
				// Any pixel whose ARGB value is nonzero belongs to the brush; fully transparent
				// black (0) does not.
				if (bi.getRGB(x, y) != 0) {
					/* hier ist das Icon von neuem Pinsel gezeichnet */
					if (x < bb_min_x) bb_min_x = x;
					if (y < bb_min_y) bb_min_y = y;
					if (x > bb_max_x) bb_max_x = x;
					if (y > bb_max_y) bb_max_y = y;
				}
			}
		}

		// The size is the inclusive box: pixels found at x 3..8 give a width of 8 - 3 + 1 = 6.
		BitMask c_brush_mask = new BitMask((bb_max_x - bb_min_x) + 1, (bb_max_y - bb_min_y) + 1);

		for (int y = bb_min_y; y <= bb_max_y; y++) {
			for (int x = bb_min_x; x <= bb_max_x; x++) {
				// Shifting by the box minimum puts the mask origin at the trimmed top-left corner.
				if (bi.getRGB(x, y) != 0) c_brush_mask.setXY(x - bb_min_x, y - bb_min_y, true);
			}
		}

		_c_brush_icons[START_BRUSH] = c_brush_icon;

		_c_brush_masks[START_BRUSH] = c_brush_mask;

		select_brush(c_brush_mask, c_brush_icon.getImage());
	}

	/**
	 * The brush panel is built first because it fills the brush arrays and registers the histogram
	 * observer. The settings listener is registered last, after _prev_renderer exists, so
	 * settings_changed can use it.
	 */
	public void create_gui() {
		_gm_brushes = brush_panel();
		variance_panel();

		add("gm_brushes", _gm_brushes);
		add("gm_variance", _gm_variance);

		// The ::name:: placeholders refer to the keys given to add.
		set_layout("<table cellpadding='2' border='0'>" + "  <tr>" + "    <td>::gm_brushes::</td>" + "    <td>::gm_variance::</td>" + "  </tr>" + "</table>");

		check_state();

		/* Vorschau-Renderer anlegen */
		_prev_renderer = new PreviewManualRenderer2d();

		ViewFactory.get_instance().add_renderer2d(_prev_renderer);
		Settings.register_class_listener(SegGenManual.class, this);
	}

	/**
	 * Bereitet den Bereich für die Brushes zum zeichnen vor.
	 */
	private GMPanel brush_panel() {
		_brush_group = new ButtonGroup();

		// Lets update receive M_VCH_UPDATE and re-bound the sliders.
		MasterControl.get_is().get_vch().addObserver(this, "SegGenManual()");

		// Reloads every round brush, including START_BRUSH, so the mask built in the constructor
		// is replaced by an equal new one.
		for (int i = 0; i < C_BRUSH_NUMBER; i++) {

			/* Pinsel laden */
			_c_brush_icons[i] = new ImageIcon("resources/gfx/freedraw_c" + (i + 1) + ".png");

			BufferedImage bi = new BufferedImage(_c_brush_icons[i].getIconWidth(), _c_brush_icons[i].getIconHeight(), BufferedImage.TYPE_INT_ARGB);

			Graphics g = bi.getGraphics();
			g.drawImage(_c_brush_icons[i].getImage(), 0, 0, this);
			g.dispose();

			int bb_min_y = Integer.MAX_VALUE;
			int bb_min_x = Integer.MAX_VALUE;
			int bb_max_y = Integer.MIN_VALUE;
			int bb_max_x = Integer.MIN_VALUE;

			for (int y = 0; y < _c_brush_icons[i].getIconHeight(); y++) {
				for (int x = 0; x < _c_brush_icons[i].getIconWidth(); x++) {
					if (bi.getRGB(x, y) != 0) {
						/* hier ist das Icon von neuem Pinsel gezeichnet */
						if (x < bb_min_x) bb_min_x = x;
						if (y < bb_min_y) bb_min_y = y;
						if (x > bb_max_x) bb_max_x = x;
						if (y > bb_max_y) bb_max_y = y;
					}
				}
			}

			_c_brush_masks[i] = new BitMask((bb_max_x - bb_min_x) + 1, (bb_max_y - bb_min_y) + 1);

			for (int y = bb_min_y; y <= bb_max_y; y++) {
				for (int x = bb_min_x; x <= bb_max_x; x++) {
					if (bi.getRGB(x, y) != 0) _c_brush_masks[i].setXY(x - bb_min_x, y - bb_min_y, true);
				}
			}
		}

		for (int i = 0; i < S_BRUSH_NUMBER; i++) {

			/* Pinsel laden */
			_s_brush_icons[i] = new ImageIcon("resources/gfx/freedraw_s" + (i + 1) + ".png");

			BufferedImage bi = new BufferedImage(_s_brush_icons[i].getIconWidth(), _s_brush_icons[i].getIconHeight(), BufferedImage.TYPE_INT_ARGB);

			Graphics g = bi.getGraphics();
			g.drawImage(_s_brush_icons[i].getImage(), 0, 0, this);
			g.dispose();

			int bb_min_y = Integer.MAX_VALUE;
			int bb_min_x = Integer.MAX_VALUE;
			int bb_max_y = Integer.MIN_VALUE;
			int bb_max_x = Integer.MIN_VALUE;

			for (int y = 0; y < _s_brush_icons[i].getIconHeight(); y++) {
				for (int x = 0; x < _s_brush_icons[i].getIconWidth(); x++) {
					if (bi.getRGB(x, y) != 0) {
						/* hier ist das Icon von neuem Pinsel gezeichnet */
						if (x < bb_min_x) bb_min_x = x;
						if (y < bb_min_y) bb_min_y = y;
						if (x > bb_max_x) bb_max_x = x;
						if (y > bb_max_y) bb_max_y = y;
					}
				}
			}

			_s_brush_masks[i] = new BitMask((bb_max_x - bb_min_x) + 1, (bb_max_y - bb_min_y) + 1);

			for (int y = bb_min_y; y <= bb_max_y; y++) {
				for (int x = bb_min_x; x <= bb_max_x; x++) {
					if (bi.getRGB(x, y) != 0) _s_brush_masks[i].setXY(x - bb_min_x, y - bb_min_y, true);
				}
			}
		}

		// Resets the active brush to the start round brush whenever the panel is built.
		select_brush(_c_brush_masks[START_BRUSH], _c_brush_icons[START_BRUSH].getImage());

		GMPanel gm_brushes;
		// The toolbars are created only now because their constructors read the filled icon
		// arrays.
		CBrushToolBar cbtb = new CBrushToolBar();
		SBrushToolBar sbtb = new SBrushToolBar();

		gm_brushes = new GMPanel();

		gm_brushes.add("cbtb", cbtb);
		gm_brushes.add("sbtb", sbtb);

		gm_brushes.set_layout("<table cellpadding='2' border='0'>" + "  <tr>" + "    <td>::cbtb::</td>" + "  </tr>" + "<tr>" + "    <td>::sbtb::</td>" + "  </tr>" + "</table>");

		/* Rahmen setzen */
		gm_brushes.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Brushes", TitledBorder.CENTER, TitledBorder.TOP));

		return gm_brushes;
	}

	/**
	 * Setzt den Pinsel und das Bild des Cursors auf die übergebene Maske und das übergebene Cursorbild.
	 * 
	 * @param bm
	 *            BitMask des neuen Pinsels
	 * @param img
	 *            Bild(Image) des neuen Pinsels
	 */
	private void select_brush(BitMask bm, Image img) {
		// Kept so update can hand the same brush to viewports created later.
		_active_bm = bm;
		_active_img = img;
		// Both listeners are static on Viewport2d, so one call affects every 2D view.
		Viewport2d._draw_seg_listener.set_brush_mask_cursor(bm, img);
		Viewport2d._erase_seg_listener.set_brush_mask_cursor(bm, img);
	}

	/**
	 * Bereitet den Bereich für die Bereichsbegrenzung vor: wechselnde Regler je nach Werttyp, Ein-/Aus-Schalter, Auswahl des
	 * Werttyps und Vorschau-Schalter.
	 */
	private void variance_panel() {

		_gm_variance = new GMPanel();

		create_cards();

		_jcb_use_variance = new JBoolOptionCheckbox(SegGenManual.class, USE_VARIANCE);
		_jcb_use_variance.setToolTipText("Hold shift key to toggle while drawing");

		_jeoc_value_type = new JEnumOptionComboBox(SegGenManual.class, OPT_VALUE_TYPE);

		_jcb_preview = new JBoolOptionCheckbox(SegGenManual.class, PREVIEW);
		_jcb_preview.setToolTipText("Use the preview to see the impact of the limitation");

		_gm_variance.add("_jcb_use_variance", _jcb_use_variance);
		_gm_variance.add("_jeoc_value_type", _jeoc_value_type);
		_gm_variance.add("_gm_variable", _gm_variable);
		_gm_variance.add("_jcb_preview", _jcb_preview);

		// The card area spans all three columns above the row of checkbox, combo box and preview
		// switch.
		_gm_variance.set_layout(

		"<table cellpadding='2' border='0'>" + "   <tr>" + "       <td colspan='3'>::_gm_variable::</td>" + "   </tr>" + "  <tr>" + "    <td>::_jcb_use_variance::</td>" + "    <td>::_jeoc_value_type::</td>"
				+ "    <td>::_jcb_preview::</td>" + "  </tr>" + "</table>");

		_gm_variance.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rangelimitation", TitledBorder.CENTER, TitledBorder.TOP));
	}

	/**
	 * Example: if the nonzero minimum maps to raw value 10 and the maximum to 900, the historange,
	 * min and max sliders span 9..900.
	 */
	private void create_cards() {
		ImageStack is = MasterControl.get_is();
		int min_value = is.get_raw_value(is.get_vch().get_nonzero_min()) - 1;
		int max_value = is.get_raw_value(is.get_vch().get_nonzero_max());

		_jtfs_historange = new JIntegerOptionTFSlider(SegGenManual.class, HISTORANGE, min_value, max_value);
		_gm_historange = new GMPanel();
		_gm_historange.add(_jtfs_historange);

		_jtfs_variance = new JDoubleOptionTFSlider(SegGenManual.class, VARIANCE, 0.0, 1.0);
		_gm_zeroone = new GMPanel();
		_gm_zeroone.add(_jtfs_variance);

		_jtfs_min = new JIntegerOptionTFSlider(SegGenManual.class, MIN, min_value, max_value);

		_jtfs_max = new JIntegerOptionTFSlider(SegGenManual.class, MAX, min_value, max_value);

		_gm_min_max = new GMPanel();

		_gm_min_max.add("_jtfs_min", _jtfs_min);
		_gm_min_max.add("_jtfs_max", _jtfs_max);

		_gm_min_max.set_layout("<table cellpadding='2' border='0'>" + "   <tr>" + "       <td>::_jtfs_min::</td>" + "   </tr>" + "  <tr>" + "    <td>::_jtfs_max::</td>" + "  </tr>" + "</table>");

		_gm_variable = new GMPanel();
		_gm_variable.setLayout(new CardLayout());

		_gm_variable.add(_gm_historange, ValueTypes.HISTORANGE.toString());
		_gm_variable.add(_gm_min_max, ValueTypes.MINMAX.toString());
		_gm_variable.add(_gm_zeroone, ValueTypes.ZEROONE.toString());

		// Shows the card for the current setting right away; without this the CardLayout would
		// show the first card added.
		switch_card();
	}

	/**
	 * True once variance_panel has run, meaning create_gui has built the controls.
	 */
	public boolean gui_created() {
		if (_jcb_use_variance != null) return true;
		return false;
	}

	public final void update(YObservable o, Message m) {

		super.update(o, m);

		// A histogram change re-bounds the sliders; a new 2D viewport gets the active brush from
		// the static listeners.
		if (m._type == VoxelCubeHistogram.M_VCH_UPDATE) {
			init_values();
		} else if (m._type == ViewFactory.M_NEW_VIEWER && m._obj instanceof Viewport2d) {
			/* aktiven Pinsel an die Listener der neuen Ansicht übergeben */
			Viewport2d._draw_seg_listener.set_brush_mask_cursor(_active_bm, _active_img);
			Viewport2d._erase_seg_listener.set_brush_mask_cursor(_active_bm, _active_img);

		}
	}

	/**
	 * Initialisiert alle Slider mit Maximal- und Minimal-Werten aus dem Histogramm.
	 */
	private void init_values() {
		ImageStack is = MasterControl.get_is();

		// Bounds are reset only when the image stack reports state 2; in other states the sliders
		// keep their bounds.
		if (is.get_state() == 2) {
			int min_value = is.get_raw_value(is.get_vch().get_nonzero_min()) - 1;
			int max_value = is.get_raw_value(is.get_vch().get_nonzero_max());

			_jtfs_historange.setMinimum(min_value);
			_jtfs_historange.setMaximum(max_value);

			_jtfs_min.setMinimum(min_value);
			_jtfs_min.setMaximum(max_value);

			_jtfs_max.setMinimum(min_value);
			_jtfs_max.setMaximum(max_value);
		}
	}

	/**
	 * A value-type change only switches cards. Any other option of this class, including PREVIEW
	 * itself, refreshes the preview parameters while PREVIEW is on and stops the renderer's
	 * waiting while it is off.
	 */
	public void settings_changed(Object obj, String opt_name, Object opt) {

		if (opt_name.equals(OPT_VALUE_TYPE)) {
			switch_card();
		} else if (Settings.get_bool_option(SegGenManual.class, PREVIEW)) {

			_prev_renderer.set_param();

		} else if (!Settings.get_bool_option(SegGenManual.class, PREVIEW)) {
			_prev_renderer.stop_waiting();
		}
	}

	/**
	 * wechselt in der Karteikartenansicht zur selektierten Karte.
	 */
	private void switch_card() {

		// Jetziger Karteikasteninhalt.
		CardLayout cl = (CardLayout) (_gm_variable.getLayout());

		// The enum's toString matches the names used when adding the cards in create_cards.
		cl.show(_gm_variable, Settings.get_enum_option(SegGenManual.class, OPT_VALUE_TYPE).toString());
	}
}
