package renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import main.MasterControl;
import main.ViewFactory;
import main.view2d.OverlayRenderer;
import main.view2d.View2d;
import main.view2d.Viewport2d;
import main.view2d.Viewport2dModel;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;
import settings.SettingsListener;

/**
 * Overlay of a 2D view that marks the slices shown by the other views: in the transversal view a
 * vertical line at the sagittal slice and a horizontal one at the frontal slice, and so on. Each
 * line has the colour of the view whose slice it marks. Shown while the class option "visible"
 * is set (ImageZoomer draws every overlay, so the renderer checks it itself).
 */
public class CrossHairRenderer extends OverlayRenderer implements YObserver, SettingsListener {

	public static final String OPT_VISIBLE = Settings.register_bool_opt(CrossHairRenderer.class,
			"visible", "Shows the slice positions of the other 2D views", true);

	/** Line colour for the slices of the transversal, sagittal and frontal view. */
	private static final Color[] COLORS = {
		new Color(255, 96, 96, 160), new Color(96, 255, 96, 160), new Color(96, 160, 255, 160) };

	private final Viewport2d _v2d;

	public CrossHairRenderer(Viewport2d v2d) {
		_v2d = v2d;
		set_visible(Settings.get_bool_option(CrossHairRenderer.class, OPT_VISIBLE));
		Settings.register_class_listener(CrossHairRenderer.class, this);
		// The slices of the other views are followed through their models.
		ViewFactory vf = ViewFactory.get_instance();
		vf.addObserver(this, "CrossHairRenderer()");
		for (Viewport2d v : vf.get_views())
			v.get_model().addObserver(this, "CrossHairRenderer()");
	}

	/** The slice shown by the view of the given mode, or -1 if there is none. */
	private static int get_slice(int mode) {
		for (Viewport2d v : ViewFactory.get_instance().get_views())
			if (v.get_model().get_view_mode() == mode)
				return v.get_model().get_active_image();
		return -1;
	}

	@Override
	public void render_image(int mode, BufferedImage overlay, View2d view) {
		if (!is_visible() || MasterControl.get_is().get_state() == 0)
			return;
		// The image axes of each mode: T shows x,y; S shows y,z; F shows x,z.
		int vertical, horizontal;
		if (mode == Viewport2d.VIEWMODE_T) {
			vertical = Viewport2d.VIEWMODE_S;
			horizontal = Viewport2d.VIEWMODE_F;
		} else if (mode == Viewport2d.VIEWMODE_S) {
			vertical = Viewport2d.VIEWMODE_F;
			horizontal = Viewport2d.VIEWMODE_T;
		} else {
			vertical = Viewport2d.VIEWMODE_S;
			horizontal = Viewport2d.VIEWMODE_T;
		}
		Graphics2D g2 = overlay.createGraphics();
		int slice = get_slice(vertical);
		if (slice >= 0) {
			int x = (int) view.pixel_to_screen_x(slice + 0.5);
			g2.setColor(COLORS[vertical]);
			g2.drawLine(x, 0, x, overlay.getHeight() - 1);
		}
		slice = get_slice(horizontal);
		if (slice >= 0) {
			int y = (int) view.pixel_to_screen_y(slice + 0.5);
			g2.setColor(COLORS[horizontal]);
			g2.drawLine(0, y, overlay.getWidth() - 1, y);
		}
		g2.dispose();
	}

	private void request_redraw() {
		setChanged();
		notifyObservers(new Message(M_REQUEST_REDRAW, null));
	}

	@Override
	public void update(YObservable o, Message m) {
		if (m._type == ViewFactory.M_NEW_VIEWER) {
			((Viewport2d) m._obj).get_model().addObserver(this, "CrossHairRenderer()");
			request_redraw();
		} else if (m._type == Viewport2dModel.M_NEW_ACTIVE_IMAGE && m._obj != _v2d.get_model()) {
			request_redraw();
		}
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {
		if (opt_name == OPT_VISIBLE) {
			set_visible((Boolean) opt);
			request_redraw();
		}
	}
}
