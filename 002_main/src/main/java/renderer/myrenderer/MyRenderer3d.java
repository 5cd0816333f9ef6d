package renderer.myrenderer;

import javax.media.j3d.BranchGroup;

import main.view3d.Viewport3d;

import renderer.Renderer3d;

/**
 * An empty renderer whose branch group MyRenderer3dMethods fills with its named shapes.
 */
public class MyRenderer3d extends Renderer3d {

	public MyRenderer3d(Viewport3d v3d, int scene_id) {
		super(v3d, scene_id);
	}

	public BranchGroup getBranchGroup() {
		return _bg;
	}

	/** The shapes are added and removed by MyRenderer3dMethods. */
	@Override
	public void create_scene() {
	}
}
