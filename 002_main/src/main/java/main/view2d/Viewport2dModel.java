package main.view2d;

import misc.messages.Message;
import misc.messages.YObservable;

/**
 * State of one 2D viewport: its view mode, one slice index per view mode and the active
 * interaction listener. Changes of mode or slice are sent to the observers with the model as
 * message object.
 */
public final class Viewport2dModel extends YObservable {

	public static final int M_NEW_ACTIVE_IMAGE = Message.register_message("V2DM NEW ACTIVE IMAGE");
	public static final int M_NEW_VIEW_MODE = Message.register_message("V2DM NEW VIEW MODE");

	private final Viewport2d _v2d;

	private int _view_mode = Viewport2d.VIEWMODE_T;

	/** Slice index per view mode (T, S, F). */
	private final int[] _active_image = new int[3];

	private V2dInteractionListener _active_listener;

	/** The last of the tool listeners that was active; Viewport2d returns to it. */
	public V2dInteractionListener _previous_listener;

	public Viewport2dModel( Viewport2d v2d ) {
		_v2d = v2d;
	}

	public int get_view_mode() {
		return _view_mode;
	}

	public void set_view_mode( int mode ) {
		if( mode == _view_mode ) return;
		_view_mode = mode;
		send( M_NEW_VIEW_MODE );
	}

	/** Slice index shown in the current view mode. */
	public int get_active_image() {
		return _active_image[_view_mode];
	}

	public int get_active_image( int mode ) {
		return _active_image[mode];
	}

	/** Sets the slice index of the current view mode. */
	public void set_active_image( int idx ) {
		set_active_image( _view_mode, idx );
	}

	public void set_active_image( int mode, int idx ) {
		if( _active_image[mode] == idx ) return;
		_active_image[mode] = idx;
		send( M_NEW_ACTIVE_IMAGE );
	}

	public V2dInteractionListener getActiveInteractionListener() {
		return _active_listener;
	}

	public void setActiveInteractionListener( V2dInteractionListener l ) {
		_active_listener = l;
	}

	private void send( int type ) {
		setChanged();
		notifyObservers( new Message( type, this ) );
	}
}
