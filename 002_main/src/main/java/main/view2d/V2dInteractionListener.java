package main.view2d;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * A tool mode of the 2D views. One instance serves all viewports: Viewport2d installs it on its
 * ImageZoomer, and the viewport the events come from is taken from the event source when the
 * mouse enters it (or is pressed there), and kept in _v2d for the subclasses. Every listener
 * method is a no-op here; needs* tell Viewport2d which listener kinds to install.
 */
public abstract class V2dInteractionListener
	implements MouseListener, MouseMotionListener, KeyListener {

	/** The viewport the mouse was last in; null until the mouse entered one. */
	protected Viewport2d _v2d;

	/** The cursor of this mode, set on every viewport the mouse enters. */
	private Cursor _cursor = Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
	private BufferedImage _cursor_img;
	private int _cursor_hot_x, _cursor_hot_y;

	/** d limited to lo..hi, e.g. for a drag step that must keep a box inside the volume */
	protected static int clamp( int d, int lo, int hi ) {
		return Math.max( lo, Math.min( hi, d ) );
	}

	/**
	 * Sets the cursor of this mode: a normal cursor and, optionally, an image drawn zoomed with
	 * the view at the mouse position (hot_x, hot_y = its hotspot in image pixels). It is shown at
	 * once if this mode is active in the current viewport.
	 */
	public void set_cursor( Cursor cursor, BufferedImage cursor_img, int hot_x, int hot_y ) {
		_cursor = cursor;
		_cursor_img = cursor_img;
		_cursor_hot_x = hot_x;
		_cursor_hot_y = hot_y;
		if( _v2d != null && _v2d.get_model().getActiveInteractionListener() == this )
			show_cursor( _v2d );
	}

	private void show_cursor( Viewport2d v2d ) {
		// ImageZoomer marks the hotspot in the image it gets, so it is handed a copy.
		BufferedImage img = null;
		if( _cursor_img != null ) {
			img = new BufferedImage( _cursor_img.getWidth(), _cursor_img.getHeight(),
					BufferedImage.TYPE_INT_ARGB );
			img.getGraphics().drawImage( _cursor_img, 0, 0, null );
		}
		v2d.set_cursor( _cursor, img, _cursor_hot_x, _cursor_hot_y );
	}

	/** The viewport that contains the component an event comes from, or null. */
	protected static Viewport2d get_viewport( MouseEvent me ) {
		Object src = me.getSource();
		if( src instanceof Viewport2d ) return (Viewport2d)src;
		if( !( src instanceof Component ) ) return null;
		return (Viewport2d)SwingUtilities.getAncestorOfClass( Viewport2d.class, (Component)src );
	}

	/** Called when the mode is installed in a viewport. */
	public void willBegin() { }

	/** Called when the mode is removed from a viewport. */
	public void didEnd() { }

	public boolean needsMouse() { return false; }
	public boolean needsMouseMotion() { return false; }
	public boolean needsKeyboard() { return false; }

	// === MouseListener ===

	public void mouseEntered( MouseEvent me ) {
		Viewport2d v2d = get_viewport( me );
		if( v2d == null ) return;
		_v2d = v2d;
		show_cursor( v2d );
	}

	public void mousePressed( MouseEvent me ) {
		Viewport2d v2d = get_viewport( me );
		if( v2d != null ) _v2d = v2d;
	}

	public void mouseReleased( MouseEvent me ) { }
	public void mouseClicked( MouseEvent me ) { }
	public void mouseExited( MouseEvent me ) { }

	// === MouseMotionListener ===

	public void mouseMoved( MouseEvent me ) { }
	public void mouseDragged( MouseEvent me ) { }

	// === KeyListener ===

	public void keyPressed( KeyEvent ke ) { }
	public void keyReleased( KeyEvent ke ) { }
	public void keyTyped( KeyEvent ke ) { }
}
