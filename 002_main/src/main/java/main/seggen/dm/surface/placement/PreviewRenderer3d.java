package main.seggen.dm.surface.placement;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3f;

import main.SegChangeInfo;
import main.Segment;
import main.seggen.SegGenYDM;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceToITA;
import main.view3d.Viewport3d;

import misc.messages.Message;
import misc.messages.YObservable;

import renderer.Renderer3d;

import settings.Settings;
import settings.SettingsListener;

/** Renderer that renders the placement preview */
public class PreviewRenderer3d extends Renderer3d implements SettingsListener
{
	
	/** Model that is rendered*/
	private DMSurface dms;
		
	/** Tranform group for the model */
	private TransformGroup _tg_mc;
	
	/** Shape holding the model geometry */
	private Shape3D _shp_mc_body;

	/** Coloring attrib for the model */
	private final ColoringAttributes _ca_mc = new ColoringAttributes();

	/** Polygon attributes for the model */
	private final PolygonAttributes _pa_mc = new PolygonAttributes();

	/** Material for the model */
	private Material _mat_mc;
	
	/** Constructor for the renderer to create a 3d scene using the given model */
	public PreviewRenderer3d(Viewport3d v3d, DMSurface dms, Segment seg)
	{
		super(v3d, 1);
		// we're interested in display updates
		Settings.register_class_listener(SegGenYDM.class, this);
		
		this.dms = dms;
		
		// create transform group 
		_tg_mc = new TransformGroup();
		// Java 3D only allows reading and writing the transform of a live node if these
		// capabilities are set first. update and apply_transform depend on them.
		_tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		_tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		// create shape
		_shp_mc_body = new Shape3D();
		// Geometry write lets create_scene replace the geometry after the shape is in the scene.
		_shp_mc_body.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		_shp_mc_body.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		_shp_mc_body.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		_shp_mc_body.setAppearance(create_mc_appearance());
		
		_tg_mc.addChild(_shp_mc_body);
		
		_bg.addChild(_tg_mc);
		
		// The preview follows the segment's translations through update.
		seg.addObserver(this, "SegRenderer3d()");
				
		set_visible(false);
		set_visible(true);
	}
	
	@Override
	public void update(YObservable sender, Message m){
		// A change without SegChangeInfo (e.g. new_data after a resize) carries no translation.
		if(m._type == Segment.M_SEG_CHANGED && m._obj != null){
			SegChangeInfo sci =((SegChangeInfo)m._obj);
			// Only translation changes move the preview; other change types are ignored.
			if(sci._change_type==SegChangeInfo.TRANSLATION){
				int[] trans = (int[])sci._data;
				Transform3D tf3d_newtrans = new Transform3D();
				tf3d_newtrans.setTranslation(new Vector3f(trans[0], trans[1], trans[2]));
				Transform3D tf3d_trans = new Transform3D();
				_tg_mc.getTransform(tf3d_trans);
				// The new translation is multiplied in front of the current transform, so it
				// applies in world coordinates after any earlier rotation.
				tf3d_trans.mul(tf3d_newtrans, tf3d_trans);
				_tg_mc.setTransform(tf3d_trans);
			}
		}
	}
	
	@Override
	public void create_scene()
	{
		// create the geometry and set it to the reference
		_shp_mc_body.setGeometry(DMSurfaceToITA.getITA(dms,false));
	}
	
	private final Appearance create_mc_appearance()
	{
		Color3f seg_color3f =  new Color3f(0.0f, 1.0f, 0.0f);
		Appearance ap = new Appearance();
		// coloring attributes for cell
		_ca_mc.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		_ca_mc.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		_ca_mc.setColor(seg_color3f);
		ap.setColoringAttributes(_ca_mc);

		// polygon attribute for cell
		_pa_mc.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);

		// Back faces are culled, so only triangles facing the viewer are drawn.
		_pa_mc.setCullFace(PolygonAttributes.CULL_BACK);
		if(Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME)){
			_pa_mc.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		}else{
			_pa_mc.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		}
		
		// Read access is needed because settings_changed fetches these attributes from the live
		// appearance.
		ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
		ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
		ap.setPolygonAttributes(_pa_mc);

		// material coloring
		_mat_mc = new Material();
		_mat_mc.setCapability(Material.ALLOW_COMPONENT_WRITE);
		_mat_mc.setShininess(50.0f);
		_mat_mc.setDiffuseColor(seg_color3f);
		_mat_mc.setSpecularColor(new Color3f(0.8f, 0.8f, 0.8f));

		ap.setMaterial(_mat_mc); 

		return ap;
	}
	
	/** Applies the given transform */
	public void apply_transform(Matrix4d rot)
	{
		Transform3D tf3d_trans = new Transform3D();
		_tg_mc.getTransform(tf3d_trans);
		// The matrix is multiplied in front of the current transform, so the rotation also turns
		// earlier translations about the origin.
		tf3d_trans.mul(new Transform3D(rot), tf3d_trans);
		_tg_mc.setTransform(tf3d_trans);
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		// Only the wireframe option is handled. The current value is read from Settings rather
		// than taken from opt.
		if(opt_name.equals(SegGenYDM.OPT_SHOW_WIREFRAME)){
			if(Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME)){
				_shp_mc_body.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_LINE);
			}else{
				_shp_mc_body.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_FILL);
			}
		}
	}
}
