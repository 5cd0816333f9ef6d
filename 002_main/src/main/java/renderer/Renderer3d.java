package renderer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;

import main.view3d.Viewport3d;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * A part of the 3D scene: the children of _bg, shown in scene scene_id of the viewport (1: voxel
 * coordinates, 2: view aligned planes in mm, see Viewport3d). A renderer starts hidden;
 * set_visible(true) (or Viewport3d.add_renderer) puts _bg into the scene and calls create_scene.
 */
public abstract class Renderer3d implements YObserver
{
	protected final Viewport3d _v3d;
	protected final int _scene_id;

	/** Root of the renderer's sub graph; children may be added and removed while it is live. */
	protected final BranchGroup _bg;

	/** True while _bg is part of the scene. */
	protected boolean _visible;

	public Renderer3d(Viewport3d v3d, int scene_id)
	{
		_v3d = v3d;
		_scene_id = scene_id;
		_bg = new BranchGroup();
		_bg.setCapability(BranchGroup.ALLOW_DETACH);
		_bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		_bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		_bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		// Tex3Cube.attach reads the parent of the live group.
		_bg.setCapability(Node.ALLOW_PARENT_READ);
		_visible = false;
	}

	/** (Re)builds the content of _bg. */
	public abstract void create_scene();

	/**
	 * Showing attaches _bg to its scene and calls create_scene; hiding detaches it and calls
	 * free_ressources. Only a change of state does something, so hide and show forces a rebuild.
	 */
	public void set_visible(boolean visible)
	{
		if (visible && !_visible)
		{
			_visible = true;
			_v3d.get_scene(_scene_id).addChild(_bg);
			create_scene();
		}
		else if (!visible && _visible)
		{
			_visible = false;
			_bg.detach();
			free_ressources();
		}
	}

	public boolean is_visible()
	{
		return _visible;
	}

	/** Drops what create_scene built; called when the renderer is hidden. */
	public void free_ressources()
	{
	}

	public void update(YObservable o, Message m)
	{
	}
}
