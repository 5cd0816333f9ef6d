package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedList;

import main.view2d.V2dInteractionListener;
import main.view2d.Viewport2d;
import main.view3d.LightSettings;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.Renderer2d;
import renderer.SegRenderer2d;

/**
 * Owns the 2D views and what all of them share: the active view, the 2D layers added for every
 * view (one SegRenderer2d per segment of the image stack, kept in step with its segments), the
 * interaction mode and the light set of the 3D view.
 */
public final class ViewFactory extends YObservable implements YObserverWantsAWTThread {

	/** A 2D view was created; the message object is the Viewport2d. */
	public static final int M_NEW_VIEWER = Message.register_message("VF NEW VIEWER");
	/** Another 2D view became active; the message object is the Viewport2d. */
	public static final int M_ACTIVE_VIEW_CHANGED = Message.register_message("VF ACTIVE VIEW CHANGED");
	/** The interaction listener of the 2D views changed; the message object is the new one. */
	public static final int M_V2D_INTERACTIONLISTENER_CHANGED =
		Message.register_message("VF V2D INTERACTIONLISTENER CHANGED");

	private static ViewFactory _instance;

	private final LinkedList<Viewport2d> _views = new LinkedList<Viewport2d>();
	private Viewport2d _active_view;

	/** Layers added through add_renderer2d, given to views created later as well. */
	private final LinkedList<Renderer2d> _renderers2d = new LinkedList<Renderer2d>();
	private final HashMap<Segment, SegRenderer2d> _seg_renderers = new HashMap<Segment, SegRenderer2d>();

	private LightSettings _lights;

	public static synchronized ViewFactory get_instance() {
		if (_instance == null)
			_instance = new ViewFactory();
		return _instance;
	}

	private ViewFactory() {
		ImageStack is = MasterControl.get_is();
		is.addObserver(this, "ViewFactory()");
		for (Segment seg : is.get_segment_list())
			new_segment(seg);
	}

	/**
	 * Creates a 2D view of the given mode (Viewport2d.VIEWMODE_T/S/F). A press into its image
	 * makes it the active view; the first view starts active.
	 */
	public Viewport2d create_view2d(int mode) {
		final Viewport2d v2d = new Viewport2d(mode);
		_views.add(v2d);
		for (Renderer2d r : _renderers2d)
			v2d.add_renderer(r);
		v2d.getImageZoomer().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				set_active_view(v2d);
			}
		});
		if (_active_view == null)
			set_active_view(v2d);
		send(M_NEW_VIEWER, v2d);
		return v2d;
	}

	public LinkedList<Viewport2d> get_views() {
		return new LinkedList<Viewport2d>(_views);
	}

	public Viewport2d get_active_view() {
		return _active_view;
	}

	public void set_active_view(Viewport2d v2d) {
		if (v2d == _active_view)
			return;
		if (_active_view != null)
			_active_view.set_active(false);
		_active_view = v2d;
		v2d.set_active(true);
		send(M_ACTIVE_VIEW_CHANGED, v2d);
	}

	// === LAYERS ===

	/** Adds a layer to every 2D view (and to the views created later). */
	public void add_renderer2d(Renderer2d r) {
		if (!_renderers2d.contains(r))
			_renderers2d.add(r);
		for (Viewport2d v2d : _views)
			v2d.add_renderer(r);
	}

	public void del_renderer2d(Renderer2d r) {
		_renderers2d.remove(r);
		for (Viewport2d v2d : _views)
			v2d.del_renderer(r);
	}

	/** The 2D layer of a segment of the image stack, or null. */
	public SegRenderer2d get_seg_renderer(Segment seg) {
		return _seg_renderers.get(seg);
	}

	private void new_segment(Segment seg) {
		if (_seg_renderers.containsKey(seg))
			return;
		SegRenderer2d sr = new SegRenderer2d(seg);
		_seg_renderers.put(seg, sr);
		add_renderer2d(sr);
	}

	// === INTERACTION ===

	/** Installs l in every 2D view. */
	public void set_interaction_listener2d(V2dInteractionListener l) {
		for (Viewport2d v2d : _views)
			v2d.set_interaction_listener(l);
		send(M_V2D_INTERACTIONLISTENER_CHANGED, l);
	}

	/** Removes l from every 2D view where it is active; they return to their previous mode. */
	public void remove_interaction_listener2d(V2dInteractionListener l) {
		V2dInteractionListener now = null;
		for (Viewport2d v2d : _views) {
			v2d.remove_interaction_listener(l);
			now = v2d.get_model().getActiveInteractionListener();
		}
		send(M_V2D_INTERACTIONLISTENER_CHANGED, now);
	}

	// === LIGHTS ===

	public synchronized LightSettings get_lights() {
		if (_lights == null)
			_lights = new LightSettings();
		return _lights;
	}

	private void send(int type, Object obj) {
		setChanged();
		notifyObservers(new Message(type, obj));
	}

	/** Keeps one segment layer per segment of the image stack. */
	@Override
	public void update(YObservable o, Message m) {
		if (m._type == ImageStack.M_NEW_SEGMENT) {
			new_segment((Segment) m._obj);
		} else if (m._type == ImageStack.M_DEL_SEGMENT) {
			SegRenderer2d sr = _seg_renderers.remove(m._obj);
			if (sr != null)
				del_renderer2d(sr);
		}
	}
}
