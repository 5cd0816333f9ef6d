package main.seggen.dm.gui;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import main.ImageStack;
import main.MasterControl;
import main.seggen.SegGenYDM;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceToITA;
import main.seggen.dm.surface.SurfaceAndMetadata;
import main.seggen.dm.surface.SurfaceStorage;
import main.seggen.dm.surface.placement.PlacementController;
import main.view3d.Viewport3d;

import misc.messages.Message;
import misc.messages.YObservable;

import renderer.Renderer3d;

import settings.Settings;
import settings.SettingsListener;

/**
 * Shows all surfaces of the SurfaceStorage as green meshes in 3d, wireframe as set in SegGenYDM.
 * The scene is rebuilt when a surface is added, deleted, edited, transformed or reset, and
 * emptied when the image stack is cleared. While a
 * surface is being placed (PlacementController messages), it is left out, since the placement
 * preview shows it.
 */
public class SurfaceListRenderer extends Renderer3d implements SettingsListener {

	private static final Color3f COLOR = new Color3f(0f, 1f, 0f);

	/** Detachable group holding one shape per surface; replaced on each rebuild */
	private BranchGroup _surfaces;
	/** The surface being placed, or null */
	private DMSurface _placed;

	public SurfaceListRenderer(Viewport3d v3d, int scene_id) {
		super(v3d, scene_id);
		Settings.register_class_listener(SegGenYDM.class, this);
		SurfaceStorage.getInstance().addObserver(this, "SurfaceListRenderer()");
		MasterControl.get_is().addObserver(this, "SurfaceListRenderer()");
	}

	@Override
	public void create_scene() {
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		for (SurfaceAndMetadata samd : SurfaceStorage.getInstance().getSurfacesAndMetadata()) {
			if (samd.surface == _placed)
				continue;
			Shape3D shape = create_shape(samd.surface, COLOR);
			if (shape != null)
				bg.addChild(shape);
		}
		if (_surfaces != null)
			_surfaces.detach();
		_surfaces = bg;
		_bg.addChild(bg);
	}

	@Override
	public void update(YObservable sender, Message m) {
		if (m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START) {
			// the storage drops its surfaces without a message
			if (_surfaces != null)
				_surfaces.detach();
			_surfaces = null;
			return;
		}
		if (m._type == PlacementController.M_DMPLACEMENT_START) {
			_placed = ((PlacementController)sender)._dms;
		} else if (m._type == PlacementController.M_DMPLACEMENT_END) {
			_placed = null;
		} else if (m._type != SurfaceStorage.M_ADD_SURFACE && m._type != SurfaceStorage.M_DEL_SURFACE
				&& m._type != SurfaceStorage.M_EDIT_SURFACE && m._type != SurfaceStorage.M_TRANSFORMED_SURFACE
				&& m._type != SurfaceStorage.M_RESET_SURFACE) {
			return;
		}
		if (is_visible())
			create_scene();
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {
		if (opt_name.equals(SegGenYDM.OPT_SHOW_WIREFRAME) && is_visible())
			create_scene();
	}

	/**
	 * A shape of the surface in grid coordinates; null for a surface without triangles. The
	 * surface must carry normals (DMSurface.didLoad).
	 */
	static Shape3D create_shape(DMSurface dms, Color3f color) {
		IndexedTriangleArray ita = DMSurfaceToITA.getITA(dms, false);
		if (ita == null)
			return null;
		return new Shape3D(ita, create_appearance(color));
	}

	private static Appearance create_appearance(Color3f color) {
		Appearance ap = new Appearance();
		ColoringAttributes ca = new ColoringAttributes();
		ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		ca.setColor(color);
		ap.setColoringAttributes(ca);

		PolygonAttributes pa = new PolygonAttributes();
		pa.setCullFace(PolygonAttributes.CULL_BACK);
		if (Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME))
			pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		else
			pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		ap.setPolygonAttributes(pa);

		Material mat = new Material();
		mat.setShininess(50f);
		mat.setDiffuseColor(color);
		mat.setSpecularColor(new Color3f(0.8f, 0.8f, 0.8f));
		ap.setMaterial(mat);
		return ap;
	}
}
