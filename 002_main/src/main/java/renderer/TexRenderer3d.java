package renderer;

import java.util.Iterator;
import java.util.LinkedList;

import main.ImageStack;
import main.Segment;
import main.view3d.Viewport3d;

import misc.messages.Message;
import misc.messages.YObservable;

/**
 * Base of the texture based volume renderers. It owns an image renderer of its own (own window
 * and colour table) and one 2D segment renderer per segment; both are burned into the textures.
 * Changes of the image stack, the image renderer or a segment rebuild the scene.
 */
public abstract class TexRenderer3d extends Renderer3d
{
	protected final ImageStack _is;
	protected final BGImageRenderer2d _imr2d;
	protected final LinkedList<SegRenderer2d> _seg_render_list = new LinkedList<SegRenderer2d>();

	/** True between M_RESIZE_START and the end of the resize; no textures are filled meanwhile. */
	protected boolean _resizing;

	public TexRenderer3d(ImageStack is, Viewport3d v3d, int scene_id)
	{
		super(v3d, scene_id);
		_is = is;
		_resizing = false;
		_imr2d = new BGImageRenderer2d(getClass().getSimpleName() + " image renderer");
		_imr2d.allocate();
		for (Segment seg : is.get_segment_list())
			add_seg_renderer(seg);
		is.addObserver(this, "TexRenderer3d()");
	}

	/** The image renderer that colours the textures (window, colour table, TF preview). */
	public BGImageRenderer2d get_image_renderer()
	{
		return _imr2d;
	}

	/** Ends a resize of the image stack and fills the textures again. */
	public void resize()
	{
		_resizing = false;
		create_scene();
	}

	private void add_seg_renderer(Segment seg)
	{
		SegRenderer2d sr = new SegRenderer2d(seg, "TexRenderer3d");
		sr.allocate();
		sr.addObserver(this, "TexRenderer3d()");
		synchronized (_seg_render_list)
		{
			_seg_render_list.add(sr);
		}
	}

	private void rem_seg_renderer(Segment seg)
	{
		synchronized (_seg_render_list)
		{
			Iterator<SegRenderer2d> it = _seg_render_list.iterator();
			while (it.hasNext())
				if (it.next().get_seg() == seg)
					it.remove();
		}
	}

	@Override
	public void update(YObservable o, Message m)
	{
		if (m._type == ImageStack.M_NEW_SEGMENT)
		{
			add_seg_renderer((Segment) m._obj);
		}
		else if (m._type == ImageStack.M_DEL_SEGMENT)
		{
			rem_seg_renderer((Segment) m._obj);
			create_scene();
		}
		else if (m._type == ImageStack.M_RESIZE_END)
		{
			resize();
		}
		else if (m._type == ImageStack.M_LOADING_END || m._type == Renderer2d.M_REQUEST_REDRAW)
		{
			create_scene();
		}
	}
}
