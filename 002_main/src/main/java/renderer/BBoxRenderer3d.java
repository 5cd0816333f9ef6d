/*
 * Draws the twelve edges of an axis-aligned box as one Java 3D line shape and keeps it in step
 * with the box model, the image stack and the settings. The constructor builds the shape with
 * writable geometry and appearance, colors it, attaches it to `_bg`, and registers for box,
 * image-stack and `Viewport3d` setting events. The constructor itself builds no geometry. Edges
 * appear once `update` receives a box-change or spacing message, or the visibility option changes.
 * The color is either a fixed option or derived from the viewport background.
 */
package renderer;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import main.ImageStack;
import main.MasterControl;
import main.view3d.Viewport3d;

import misc.AxisAlignedBoundingBox;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

public final class BBoxRenderer3d extends Renderer3d implements SettingsOwner {
	
	/**
	 * The returned option names are the keys later matched by reference (`==`) in
	 * `settings_changed`, so these exact string objects must be used when reading or changing the
	 * options.
	 */
	public static final String OPT_COLOR = Settings.register_color_opt(BBoxRenderer3d.class, "bbox color", "Color of the bounding box", new Color(255,255,255));
	public static final String OPT_AUTO_COLOR = Settings.register_bool_opt(BBoxRenderer3d.class, "bbox auto color", "Always use a color that contrasts the background.", true);
	public static final String OPT_VISIBLE = Settings.register_bool_opt(BBoxRenderer3d.class, "visible", "True if the bounding box should be visible", true);
	
	private final AxisAlignedBoundingBox _bb_model;
	private final Shape3D _cube_shp;
	private final String _name;
		
	/**
	 * `update_border_color` runs before `_bb_model` is assigned; that is fine because coloring
	 * reads only settings, never the box model.
	 */
	public BBoxRenderer3d(Viewport3d v3d, int scene_id, AxisAlignedBoundingBox bb_model, String name) {
		super(v3d, scene_id);
		_name = name;
		
		Settings.register_owner(this);
		
		_cube_shp = new Shape3D();
		_cube_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		_cube_shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			
		Appearance app = new Appearance();
		ColoringAttributes cola = new ColoringAttributes();
		cola.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		LineAttributes lina = new LineAttributes();
		lina.setLineAntialiasingEnable(true);
		lina.setCapability(LineAttributes.ALLOW_PATTERN_WRITE);
		app.setColoringAttributes(cola);
		app.setLineAttributes(lina);
		_cube_shp.setAppearance(app);
		
		update_border_color();
		
		_bg.addChild(_cube_shp);
		
		_bb_model = bb_model;
		bb_model.addObserver(this, "BBoxRenderer3d()");
		
		MasterControl.get_is().addObserver(this, "BBoxRenderer3d()");
		
		Settings.register_class_listener(Viewport3d.class, this);
	}
	
	@Override public final void create_scene() { }	
		
	/**
	 * Chooses the edge color and writes it into the shape's coloring attributes. This relies on
	 * the color-write capability granted in the constructor.
	 */
	private final void update_border_color() {	
		java.awt.Color border_col; 
		if (Settings.get_bool_option(this, OPT_AUTO_COLOR)) {
			java.awt.Color bg_col = Settings.get_color_option(Viewport3d.class, Viewport3d.OPT_BG_COLOR);
		
			int r = bg_col.getRed();
			int g = bg_col.getGreen();
			int b = bg_col.getBlue();
			int max_rgb = Math.max(Math.max(r, g), b);
			int min_rgb = Math.min(Math.min(r, g), b);
			// if grey use inverse color (black/whte)
			if ((max_rgb - min_rgb < 20) && max_rgb > 100 && max_rgb < 156 && min_rgb > 100 &&  min_rgb < 156) {
				// inverse ist schwarz weiss!
				double mean_rgb = (r + b + g) / 3;
				if (mean_rgb > 127d) {
					border_col = new java.awt.Color(0,0,0);
				} else {
					border_col = new java.awt.Color(255,255,255);
				}
			} else {
				// Any other background is inverted channel by channel by XOR with 0xffffff.
				// Example: (30,60,200) becomes (225,195,55).
				border_col = new java.awt.Color(bg_col.getRGB() ^ 0xffffff);
			}
		} else {
			border_col = Settings.get_color_option(this, OPT_COLOR);
		}
		_cube_shp.getAppearance().getColoringAttributes().setColor(new Color3f(border_col));
	}
		
	/**
	 * Builds a fresh line geometry from the model's current integer min/max corners, or removes
	 * the geometry when the box is hidden.
	 */
	private void render_box() {		
		if (Settings.get_bool_option(this, OPT_VISIBLE)) {
			int[] bb_min = _bb_model.get_min();
			int[] bb_max = _bb_model.get_max();
			
			// be careful with the vertex order here!
			Point3f p000 = new Point3f(bb_min[0], bb_min[1], bb_min[2]);
			Point3f p100 = new Point3f(bb_max[0], bb_min[1], bb_min[2]);
			Point3f p110 = new Point3f(bb_max[0], bb_max[1], bb_min[2]);
			Point3f p010 = new Point3f(bb_min[0], bb_max[1], bb_min[2]);
			Point3f p001 = new Point3f(bb_min[0], bb_min[1], bb_max[2]);
			Point3f p101 = new Point3f(bb_max[0], bb_min[1], bb_max[2]);
			Point3f p111 = new Point3f(bb_max[0], bb_max[1], bb_max[2]);
			Point3f p011 = new Point3f(bb_min[0], bb_max[1], bb_max[2]);
			// A `LineArray` draws each consecutive vertex pair as one segment, so the 24 vertices
			// give 12 edges. The first three edges start at p000, the next three at p111, and the
			// last six join the remaining corners. Swapping vertices across pairs would draw
			// diagonals instead of edges.
			LineArray lines = new LineArray(24, LineArray.COORDINATES);
			lines.setCoordinate(0, p000);
			lines.setCoordinate(1, p100);
			lines.setCoordinate(2, p000);
			lines.setCoordinate(3, p010);
			lines.setCoordinate(4, p000);
			lines.setCoordinate(5, p001);
			lines.setCoordinate(6, p111);
			lines.setCoordinate(7, p011);
			lines.setCoordinate(8, p111);
			lines.setCoordinate(9, p101);
			lines.setCoordinate(10, p111);
			lines.setCoordinate(11, p110);
			lines.setCoordinate(12, p100);
			lines.setCoordinate(13, p110);
			lines.setCoordinate(14, p100);
			lines.setCoordinate(15, p101);
			lines.setCoordinate(16, p010);
			lines.setCoordinate(17, p110);
			lines.setCoordinate(18, p010);
			lines.setCoordinate(19, p011);
			lines.setCoordinate(20, p001);
			lines.setCoordinate(21, p101);
			lines.setCoordinate(22, p001);
			lines.setCoordinate(23, p011);
			_cube_shp.setGeometry(lines);
		} else {
			// A null geometry leaves the shape in the scene graph but draws nothing.
			_cube_shp.setGeometry(null);
		}
	}

	/**
	 * Both a box change and a voxel spacing change lead to a full rebuild of the box lines.
	 */
	@Override public final void update(YObservable o, Message m) {
		if (m._type == AxisAlignedBoundingBox.M_BB_CHANGED) {
			render_box();
		} else if (m._type == ImageStack.M_VC_SPACING_CHANGED) {
			// when the spacing has chnaged we have to re-draw the box.
			// easiest if we do it here as it is quite cheap
			render_box();
		}
	}

	@Override public final String get_name() { return _name; }

	/**
	 * Background changes matter only while auto color is on. Any other owner's change is matched
	 * against this class's option names.
	 */
	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) { 
		if (obj == Viewport3d.class) {
			if (opt_name == Viewport3d.OPT_BG_COLOR) {
				if (Settings.get_bool_option(this, OPT_AUTO_COLOR)) {
					update_border_color();
				}
			}
		} else {
			if (opt_name == OPT_AUTO_COLOR || opt_name == OPT_COLOR) {
				update_border_color();
			} else if (opt_name == OPT_VISIBLE) {
				render_box();
			}
		}
		
	}
		
	/**
	 * This can change a live shape only because `ALLOW_PATTERN_WRITE` was set on the line
	 * attributes in the constructor.
	 */
	public void set_line_pattern(int pattern) {
		_cube_shp.getAppearance().getLineAttributes().setLinePattern(pattern);
	}
}
