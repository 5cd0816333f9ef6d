package renderer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.LineArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeArray;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderAttributeValue;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import main.ImageStack;
import main.MasterControl;
import main.YaDiV;
import main.view3d.LightModel;
import main.view3d.Shader;
import main.view3d.Viewport3d;

import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunction;
import misc.grid.gradients.GradientFunctionFactory;
import misc.grid.gradients.GradientFunctionType;

/**
 * This class supports slice-based rendering using 3D textures.
 */
public final class Tex3Cube
{
	// ---
	// CLASS FIELDS
	// ---
	
	/** The background images. */
	public BufferedImage[] _bg_imgs;
	
	/** The background texture. */
	public Texture3D _bg_tex;
	
	/** The image component 3D of the background. */
	public ImageComponent3D _ic3d;
	
	/** An array of the background normal images. */
    public BufferedImage[] _normal_imgs = null;
    
    /** The normal texture. */
    public Texture3D _normal_tex;
    
	/** The background coloring attributes of the 3D texture object. */
	public ColoringAttributes _bg_col_att;	
	
	/** The background transparency attributes of the 3D texture object. */
	public TransparencyAttributes _bg_trans_att;
	
	/** The shapes of the background planes. */
	private Shape3D[] _bg_shps;
	
	/** The branch group of the plane group. */
	public BranchGroup _plane_group;
	
	/** The spin class of the mouse rotate object */
	private final TransformGroup _root_spin;
	
	/** The image stack. */
	private final ImageStack _is;
	
	/** Should I show the debug borders? */
	public boolean _show_debug_border;
	
	/** Should I use shading? */
	public boolean _use_shading;

	/** The distance between neighbouring slice planes. */
	public int _step_size;
	
	/** Should the plane colors be computed directly from the normals? */
	public boolean _color_from_normals;
	
	/** Should we use tri-linear filtering for texture lookups? */
	public boolean _use_nicest_filtering;

	/** Matrix describing the transformations applied to the objects (equals
	 * the transformations applied to the lights). */
	public Matrix3f _transform_matrix = new Matrix3f();
	
	/** Shader attribute storing the normal transform matrix. */
	public ShaderAttributeValue _matrix_attrib;

	/** At most this many lights (besides ambient ones) reach the shading program. */
	private static final int MAX_LIGHTS = 8;

	/** The switched on lights of the view for the shading program (see update_lights); Java3D
	 *  leaves the GL slots of switched off and deleted lights as they were, so the program does
	 *  not read gl_LightSource. */
	private final Vector4f[] _light_vec = new_vec4s(), _light_col = new_vec4s(), _light_spot = new_vec4s();
	public final ShaderAttributeValue _light_count_attrib, _light_ambient_attrib, _tex_to_light_attrib;
	public final ShaderAttributeArray _light_vec_attrib, _light_col_attrib, _light_spot_attrib;

	/** The canvas3D of the viewer */
	private final Canvas3D _canvas3d;
	
	/** Our 3D viewer. */
	private Viewport3d _v3d;

	
	// ---
	// CONSTRUCTORS
	// ---
	
	/**
	 * Constructor.
	 */
	public Tex3Cube(ImageStack is,
					TransparencyAttributes trans_att, 
					ColoringAttributes bg_col_att,
					Viewport3d v3d)
	{
		super();
		
		_is = is;
		_bg_trans_att = trans_att;
		_bg_col_att = bg_col_att;
		_root_spin = v3d.get_mouse_rotate();
		_canvas3d = v3d.get_canvas3d();
		_v3d = v3d;
		
		_show_debug_border = false;

		_matrix_attrib = new ShaderAttributeValue("normal_transform", _transform_matrix);
		// Needed so that update_tex_coords can change the matrix while the scene is live.
		_matrix_attrib.setCapability(ShaderAttributeValue.ALLOW_VALUE_WRITE);

		_light_count_attrib = new ShaderAttributeValue("light_count", new Integer(0));
		_light_ambient_attrib = new ShaderAttributeValue("light_ambient", new Color3f());
		_tex_to_light_attrib = new ShaderAttributeValue("texture_to_light", new Matrix4f());
		_light_vec_attrib = new ShaderAttributeArray("light_vector", _light_vec);
		_light_col_attrib = new ShaderAttributeArray("light_color", _light_col);
		_light_spot_attrib = new ShaderAttributeArray("light_spot", _light_spot);
		_light_count_attrib.setCapability(ShaderAttributeValue.ALLOW_VALUE_WRITE);
		_light_ambient_attrib.setCapability(ShaderAttributeValue.ALLOW_VALUE_WRITE);
		_tex_to_light_attrib.setCapability(ShaderAttributeValue.ALLOW_VALUE_WRITE);
		_light_vec_attrib.setCapability(ShaderAttributeArray.ALLOW_VALUE_WRITE);
		_light_col_attrib.setCapability(ShaderAttributeArray.ALLOW_VALUE_WRITE);
		_light_spot_attrib.setCapability(ShaderAttributeArray.ALLOW_VALUE_WRITE);
	}

	private static Vector4f[] new_vec4s()
	{
		Vector4f[] v = new Vector4f[MAX_LIGHTS];
		for (int i = 0; i < v.length; i++)
			v[i] = new Vector4f();
		return v;
	}

	
	// ---
	// METHODS
	// ---
	
	
    private final Transform3D _tf3f_tc_trans = new Transform3D();
    private final Transform3D _tf3d_spin = new Transform3D();
    private Transform3D _tf3d_scale_and_trans;

	/**
     * Method for the update of the texture coordinates according to view transformations.
     */
	protected final void update_tex_coords() {
        _root_spin.getTransform(_tf3d_spin);
        // The texture coordinates are turned opposite to the mouse rotation, so the volume appears
        // rotated inside the slice stack.
        _tf3d_spin.invert();
        
        // Combine the scale and translation of the texture cube with the inverse view rotation.
        _tf3f_tc_trans.set(_tf3d_scale_and_trans);
        _tf3f_tc_trans.mul(_tf3d_spin);
        
        if(_bg_shps.length > 0)
        {
        	// All planes share the one Appearance built in initialize, so setting the transform on
        	// the first shape updates every slice. With no shapes there is nothing to update.
        	for(TextureUnitState tus : _bg_shps[0].getAppearance().getTextureUnitState())
        	{
                if(tus != null)
                    tus.getTextureAttributes().setTextureTransform(_tf3f_tc_trans);
        	}
        }
        
        Transform3D tmp_transform = new Transform3D();
        if (_v3d != null)
        	_v3d.get_data_to_light_transform(tmp_transform);
        else
        	tmp_transform.setIdentity();
        // Texture coordinates [0,1] span the volume, so texture to light coordinates is data to
        // light after a scale by the dimensions.
        Transform3D tex_to_light = new Transform3D(tmp_transform);
        Transform3D dim_scale = new Transform3D();
        dim_scale.setScale(new Vector3d(_is.get_dim_x(), _is.get_dim_y(), _is.get_dim_z()));
        tex_to_light.mul(dim_scale);
        Matrix4f m4 = new Matrix4f();
        tex_to_light.get(m4);
        _tex_to_light_attrib.setValue(m4);
        update_lights();
        // Normals need the inverse transpose of the data-to-light transform so that non-uniform
        // scaling does not tilt them. Only the 3x3 part goes to the shader.
        tmp_transform.invert();
        tmp_transform.transpose();
        tmp_transform.getRotationScale(_transform_matrix);
        _matrix_attrib.setValue(_transform_matrix);
    }

	/**
	 * Hands the switched on lights of the view (light coordinates, see Viewport3d.get_shader_chain)
	 * to the shading program: ambient colours summed; of the others the vector (direction towards
	 * the light with w = 0, or the position with w = 1), the colour with the spot concentration in
	 * w, and the direction with the cosine of the spread in w (-2: no cone).
	 */
	public final synchronized void update_lights()
	{
		int n = 0;
		Color3f ambient = new Color3f();
		for (Shader s = _v3d == null ? null : _v3d.get_shader_chain(); s != null; s = s._next)
		{
			if (s._type == LightModel.LightType.ambient)
				ambient.add(s._color);
			else if (n < MAX_LIGHTS)
			{
				if (s._type == LightModel.LightType.directional)
					_light_vec[n].set(-s._direction.x, -s._direction.y, -s._direction.z, 0);
				else
					_light_vec[n].set(s._position.x, s._position.y, s._position.z, 1);
				_light_col[n].set(s._color.x, s._color.y, s._color.z, s._concentration);
				float cos = s._type == LightModel.LightType.spot ? (float) Math.cos(s._spread_angle) : -2;
				_light_spot[n].set(s._direction.x, s._direction.y, s._direction.z, cos);
				n++;
			}
		}
		_light_vec_attrib.setValue(_light_vec);
		_light_col_attrib.setValue(_light_col);
		_light_spot_attrib.setValue(_light_spot);
		_light_ambient_attrib.setValue(ambient);
		_light_count_attrib.setValue(new Integer(n));
	}

	
    /**
     * Attaches this Tex3Cube to the specified BranchGroup.
     */
	public final void attach(BranchGroup bg)
	{
		// bg is detached so that children can be added and attributes read while it is not live.
		// It is then re-added as the last child of its former parent.
		BranchGroup parent = (BranchGroup)bg.getParent();
		
		if(parent != null)
			bg.detach();
		
		bg.addChild(_plane_group);
		
        update_tex_coords();
        
		if(parent != null)
			parent.addChild(bg);
	}

	
	/**
	 * Frees the resources bound to this Tex3Cube.
	 */
	public final void free_ressources(BranchGroup bg)
	{
		bg.removeChild(_plane_group);
		
		// Afterwards initialize must run again before attach or update_tex_coords.
		_bg_shps = null;
		_bg_imgs = null;
		_bg_tex = null;
		_ic3d = null;
		
		_plane_group = null;
		
		_normal_tex = null;
		_normal_imgs = null;
	}

	
	/**
	 * 
	 * Initialize mappings, textures and branch group for this Tex3Cube.
	 * 
	 * @param tex_dim_x texture size in x direction
	 * @param tex_dim_y texture size in y direction
	 * @param tex_dim_z texture size in z direction
	 */
	public final void initialize(int tex_dim_x, int tex_dim_y, int tex_dim_z)
	{
		// Test if shading is applicable.
		boolean shading_enabled = use_shading();
		
		// Create arrays to store the background shapes, images and textures
		_bg_shps = create_background_shapes(tex_dim_x, tex_dim_y, tex_dim_z);
		// Order matters: the image component wraps _bg_imgs, and the texture takes its image from
		// _ic3d.
		_bg_imgs = create_background_images(tex_dim_x, tex_dim_y, tex_dim_z);
		_ic3d = create_image_component3D();
		_bg_tex = create_background_texture(tex_dim_x, tex_dim_y, tex_dim_z);

		Appearance ap;
		TextureUnitState[] tus;

		if (shading_enabled)
        {
			// The next line will make _normal_tex and _normal_imgs available afterwards. The
			// normals are filled from the whole volume, so this texture has the volume's size.
			RegularGrid3i vol = MasterControl.get_is().get_voxel_cube();
			_normal_tex = create_normal_texture(vol.get_dim_x(), vol.get_dim_y(), vol.get_dim_z());

			FragmentShader fragment_shader =
	                _color_from_normals ? FragmentShader.NORMAL_COLOR : FragmentShader.PHONG_SHADING;

        ShaderProgram sp = fragment_shader.get_shader_program();

        ShaderAppearance shader_ap = new ShaderAppearance();
        shader_ap.setShaderProgram(sp);

        ShaderAttributeSet sas = new ShaderAttributeSet();
        // Sampler units 0 and 1 must match the order of the texture unit states built below.
        sas.put(new ShaderAttributeValue("volume_texture", new Integer(0)));
        sas.put(new ShaderAttributeValue("normal_texture", new Integer(1)));

        if (!_color_from_normals)
        {
            sas.put(_matrix_attrib);
            sas.put(_tex_to_light_attrib);
            sas.put(_light_count_attrib);
            sas.put(_light_ambient_attrib);
            sas.put(_light_vec_attrib);
            sas.put(_light_col_attrib);
            sas.put(_light_spot_attrib);
        }

        shader_ap.setShaderAttributeSet(sas);

        ap = shader_ap;

        TextureAttributes bg_tex_att = new TextureAttributes();
        // Needed because update_tex_coords rewrites the texture transform on every view change.
        bg_tex_att.setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);

        TextureAttributes normal_tex_att = new TextureAttributes();
        normal_tex_att.setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);

        tus = new TextureUnitState[2];
        tus[0] = new TextureUnitState(_bg_tex, bg_tex_att, null);
        tus[0].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
        tus[1] = new TextureUnitState(_normal_tex, normal_tex_att, null);
        tus[1].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
        } else {
        	ap = new Appearance();

            TextureAttributes bg_tex_att = new TextureAttributes();
            bg_tex_att.setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);
            // The texture color is multiplied with the color from _bg_col_att.
            bg_tex_att.setTextureMode(TextureAttributes.MODULATE);

            tus = new TextureUnitState[1];
            tus[0] = new TextureUnitState(_bg_tex, bg_tex_att, null);
            tus[0].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
        }

		PolygonAttributes pol_att = new PolygonAttributes();
		pol_att.setPolygonMode(PolygonAttributes.POLYGON_FILL );
		// The planes are drawn from both sides.
		pol_att.setCullFace(PolygonAttributes.CULL_NONE);

		ap.setTransparencyAttributes(_bg_trans_att);
		ap.setColoringAttributes(_bg_col_att);
		ap.setTextureUnitState(tus);
		ap.setPolygonAttributes(pol_att);
		
		// Create the branch group of the tex_cube
		_plane_group = new BranchGroup();
		// Needed so that free_ressources can remove the group from a live parent.
		_plane_group.setCapability(BranchGroup.ALLOW_DETACH);
		
		// variables for creating the quadrilaterals
        int dim_x = _is.get_dim_x();
        int dim_y = _is.get_dim_y();
        int dim_z = _is.get_dim_z();
        double x_spacing = _is.get_spacing_x();
        double y_spacing = _is.get_spacing_y();
        double z_spacing = _is.get_spacing_z();
        double xmax_scaled = dim_x * x_spacing;
        double ymax_scaled = dim_y * y_spacing;
        double zmax_scaled = dim_z * z_spacing;
        double dl = Math.sqrt(xmax_scaled*xmax_scaled+ ymax_scaled*ymax_scaled + zmax_scaled*zmax_scaled);
		// Slices run from z = 0 to z = dl inclusive, so this needs at least two shapes. With 5
		// shapes the planes sit at 0, dl/4, dl/2, 3dl/4 and dl, and tc_z steps by 0.25 from -0.5
		// to 0.5.
		double wc_delta_z = dl / (_bg_shps.length-1);
		double tc_delta_z = 1.0 / (_bg_shps.length-1);		// number of slices - 1

		// create the texture coordinate transform
		_tf3d_scale_and_trans = new Transform3D();
		
		// Scale each axis by the ratio of the diagonal to the edge length and move the center to 0.5.
		_tf3d_scale_and_trans.setScale(new Vector3d(dl / xmax_scaled, dl / ymax_scaled, dl / zmax_scaled));
		// setTranslation leaves the scale in place, so a texture coordinate is scaled first and
		// then shifted. For a 100x100x100 volume with spacing 1, dl is about 173.2 and the scale
		// is about 1.732, so the corner coordinate 0.5 maps to about 1.37.
		_tf3d_scale_and_trans.setTranslation(new Vector3d(0.5, 0.5, 0.5));
		
		for(int i =0; i < _bg_shps.length; i++)
		{
			// create the planes
			QuadArray qa_plane = new QuadArray(4, 
					QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_3, 
					1, 
					new int[2]);
			
			// create geometry
			Point3f a = new Point3f(0, 0, (float)(wc_delta_z*i)); 		// left bottom
			// Each plane is a square of side dl, the volume diagonal, so the rotated volume always
			// fits inside the stack.
			Point3f b = new Point3f(0, (float)dl, (float)(wc_delta_z*i)); 		// left top
			Point3f c = new Point3f((float)dl, (float)dl, (float)(wc_delta_z*i)); 	// right top
			Point3f d = new Point3f((float)dl, 0, (float)(wc_delta_z*i)); 			// right bottom
			
			qa_plane.setCoordinate(0, a);
			qa_plane.setCoordinate(1, b);
			qa_plane.setCoordinate(2, c);
			qa_plane.setCoordinate(3, d);
			
			// set uvw texture coordinates based on [-0.5,0.5]
			float tc_z = -0.5f + (float)(i * tc_delta_z);
			qa_plane.setTextureCoordinate(0, 0, new TexCoord3f(-0.5f, -0.5f, tc_z));
			qa_plane.setTextureCoordinate(0, 1, new TexCoord3f(-0.5f,  0.5f, tc_z));
			qa_plane.setTextureCoordinate(0, 2, new TexCoord3f( 0.5f,  0.5f, tc_z));
			qa_plane.setTextureCoordinate(0, 3, new TexCoord3f( 0.5f, -0.5f, tc_z));
			
			// create Shape3D and add it to the plane group
			_bg_shps[i] = new Shape3D(qa_plane, ap);
			_plane_group.addChild(_bg_shps[i]);
			
			// show the debug borders if enabled
			if(_show_debug_border)
				show_debug_borders(a, b, c, d);
		}
		
	}
	
	
	/**
	  * Shows the debug borders around the tex_cube.
	  */
	 private void show_debug_borders(Point3f a, Point3f b, Point3f c, Point3f d)
	 {
		 Appearance border_ap = new Appearance();
		 ColoringAttributes ca = new ColoringAttributes();
		 
		 ca.setColor(new Color3f(1f, 1f, 1f));
		 border_ap.setColoringAttributes(ca);
		 
		 LineArray lines = new LineArray(8, LineArray.COORDINATES);
		 lines.setCoordinate(0, a);
		 lines.setCoordinate(1, b);
		 lines.setCoordinate(2, b);
		 lines.setCoordinate(3, c);
		 lines.setCoordinate(4, c);
		 lines.setCoordinate(5, d);
		 lines.setCoordinate(6, d);
		 lines.setCoordinate(7, a);
		 
		 Shape3D border_shp = new Shape3D(lines, border_ap);
		 _plane_group.addChild(border_shp);
	 }

	
	 /**
	  * Determines whether shading is supported on this computer and enabled by the user.
	  * 
	  * @return true if shading is supported and enabled, false if not
	  */
    private boolean use_shading() {
        int max_texture_units = (Integer)_canvas3d.queryProperties().get("textureUnitStateMax");
        // Shading needs two texture units, one for the volume and one for the normals.
        boolean shading_supported = max_texture_units >= 2;
        if(!shading_supported )
            YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Tex3Cube::set_size: disabled shading in " +
                "texture rendere. Not enough texture units supported.");
        return this._use_shading &&  shading_supported;
    }

    
	/**
	 * Creates an array for the background shapes.
	 * 
	 * @param xmax x dimension
	 * @param ymax y dimension
	 * @param zmax z dimension
	 * @return the array of the background shapes
	 */
	private Shape3D[] create_background_shapes(int xmax, int ymax, int zmax)
	{
		 // One plane per _step_size units of the texture diagonal, rounded. For 256x256x128 and a
		 // step of 2 the diagonal is 384, giving 192 planes. _step_size must be positive.
		 return new Shape3D[(int)Math.round(Math.sqrt(
				 xmax*xmax + 
				 ymax*ymax + 
				 zmax*zmax)
				 /_step_size)];
	}
	
	
	/**
	 * Creates an array of the background images.
	 * 
	 * @param dim_x width of background images
	 * @param dim_y height of background images
	 * @param dim_z amount of background images
	 * @return array of background images
	 */
	private BufferedImage[] create_background_images(int dim_x, int dim_y, int dim_z)
	{
		BufferedImage[] images = new BufferedImage[dim_z];
		
		for(int i = 0; i < images.length; i++)
		{
			images[i] = new BufferedImage(dim_x, dim_y, BufferedImage.TYPE_INT_ARGB);
		}
		
		return images;
	}
	
	
	/**
	 * Creates the ImageComponent3D for the background.
	 * 
	 * @return the ImageComponent3D for the background
	 */
	private ImageComponent3D create_image_component3D()
	{
		ImageComponent3D ic = null;
		
		// The images are used by reference, so the texture reads from _bg_imgs directly; these
		// arrays must stay the ones wrapped here.
		ic = new ImageComponent3D(ImageComponent3D.FORMAT_RGBA, _bg_imgs, true, true);
		ic.setCapability(ImageComponent3D.ALLOW_IMAGE_READ);
		ic.setCapability(ImageComponent3D.ALLOW_IMAGE_WRITE);
		
		return ic;
	}

	
	/**
	 * Creates the Texture3D with a given size for the background texture.
	 * 
	 * @param tex_dim_x texture dimension in x direction
	 * @param tex_dim_y texture dimension in y direction
	 * @param tex_dim_z texture dimension in z direction
	 * @return the Texture3D object
	 */
	private Texture3D create_background_texture(int tex_dim_x, int tex_dim_y, int tex_dim_z)
	{
		Texture3D bg_texture = new Texture3D(Texture3D.BASE_LEVEL, Texture3D.RGBA, tex_dim_x, tex_dim_y, tex_dim_z);

		bg_texture.setCapability(Texture3D.ALLOW_IMAGE_WRITE);
		if (_use_nicest_filtering) {
			bg_texture.setMagFilter(Texture3D.NICEST);
			bg_texture.setMinFilter(Texture3D.NICEST);
		}
		bg_texture.setImage(0, _ic3d);

		// Planes span the whole diagonal, so many texture coordinates fall outside [0,1]. Clamping
		// to a boundary color with zero alpha leaves those parts of the planes invisible.
		bg_texture.setBoundaryModeR(Texture3D.CLAMP_TO_BOUNDARY);
		bg_texture.setBoundaryModeS(Texture3D.CLAMP_TO_BOUNDARY);
		bg_texture.setBoundaryModeT(Texture3D.CLAMP_TO_BOUNDARY);
		bg_texture.setBoundaryColor(0.0f, 0.0f, 0.0f, 0.0f);

		return bg_texture;
	} 

    
    /**
     * Creates the Texture3D for surface normals.
     * 
     * @param tex_dim_x texture dimension in x direction
     * @param tex_dim_y texture dimension in y direction
     * @param tex_dim_z texture dimension in z direction
     * @return the normal texture object
     */
    private Texture3D create_normal_texture(int tex_dim_x, int tex_dim_y, int tex_dim_z) {
        Texture3D normal_texture =
            new Texture3D(Texture3D.BASE_LEVEL, Texture3D.RGB, tex_dim_x, tex_dim_y, tex_dim_z);
        normal_texture.setCapability(Texture3D.ALLOW_IMAGE_WRITE);
        if (_use_nicest_filtering) {
        	normal_texture.setMagFilter(Texture3D.NICEST);
	        normal_texture.setMinFilter(Texture3D.NICEST);
        }

        // After free_ressources the images are null, so they are rebuilt for the new volume.
        if(_normal_imgs == null)        // otherwise re-using  the normal textures of a previous volume
            _normal_imgs = this.create_normal_images(tex_dim_x, tex_dim_y, tex_dim_z);
        ImageComponent3D i3d_normals = new ImageComponent3D(ImageComponent3D.FORMAT_RGB, _normal_imgs, true, true);
        normal_texture.setImage(0, i3d_normals);

        normal_texture.setBoundaryModeR(Texture3D.CLAMP_TO_BOUNDARY);
        normal_texture.setBoundaryModeS(Texture3D.CLAMP_TO_BOUNDARY);
        normal_texture.setBoundaryModeT(Texture3D.CLAMP_TO_BOUNDARY);
        normal_texture.setBoundaryColor(0.0f, 0.0f, 0.0f, 0.0f);

        return normal_texture;
    }


    private BufferedImage[] create_normal_images(int tex_dim_x, int tex_dim_y, int tex_dim_z) {
         BufferedImage[] normal_images = new BufferedImage[tex_dim_z];

         for(int i = 0; i < normal_images.length; i++)
             normal_images[i] = new BufferedImage(tex_dim_x, tex_dim_y, BufferedImage.TYPE_INT_RGB);

        /* Fill the texture. */
        fill_normal_texture(normal_images);
        return normal_images;
    }

 
    private static final void fill_normal_texture(BufferedImage[] fill_texture)
    {
        // Reads the volume from the global image stack rather than _is. Its dimensions bound the
        // loops, so fill_texture must hold at least dim_z images of that size.
        ImageStack is = MasterControl.get_is();
        RegularGrid3i volume = is.get_voxel_cube();
        GradientFunction gradient_function =
            GradientFunctionFactory.get_gradient_function(volume,
                                                          GradientFunctionType.CENTRAL_DIFFERENCES,
                                                          GradientCachingMethod.ON_THE_FLY);
        Vector3f gradient = new Vector3f();

        int dim_x = volume.get_dim_x();
        int dim_y = volume.get_dim_y();
        int dim_z = volume.get_dim_z();
        int offset_for_y_plus_1 = volume.get_index_offset_for_y_plus_1();   // Number of elements in one row.
        
        // Central differences need neighbours on both sides, so the outer layer is skipped here
        // and filled with fixed normals below.
        for(int z = 1; z < dim_z-1; ++z)
        {
            int[] slice = ((DataBufferInt) (fill_texture[z].getRaster().getDataBuffer())).getData();

            for(int y = 1; y < dim_y-1; ++y)
            {
                for(int x = 1; x < dim_x-1; ++x)
                {
                    gradient_function.gradient_at(x, y, z, gradient);
                    // A zero gradient normalizes to NaN components, which the int cast below turns
                    // into 0.
                    gradient.normalize();
                    // Map each normal component from [-1,1] to [0,255] and pack it as RGB.
                    int nx = (int)((gradient.x + 1.0f) * 0.5f * 255);
                    // For example, -1 maps to 0, 0 maps to 127, and 1 maps to 255.
                    int ny = (int)((gradient.y + 1.0f) * 0.5f * 255);
                    int nz = (int)((gradient.z + 1.0f) * 0.5f * 255);

                    // This index assumes the row length of the volume equals the image width and
                    // that the image holds one int per pixel with no padding, so the texture
                    // passed in must have the same dimensions as the volume. Otherwise pixels land
                    // in the wrong place or the index runs past the array.
                    slice[y * offset_for_y_plus_1 + x] = (nx << 16) | (ny << 8) | nz;
                }
            }
        }

        // Create dummy normals on border (also covers corners beyond the plane faces, so we don't need
        // to take special care for that).
        int r = 128;
        int g = 128;
        int bn = 0;
        int bp = 255;
        // A value of 128 encodes about 0, so zp is (128,128,255), which is roughly (0,0,+1).
        // Border normals point into the volume.
        int zn = (r << 16) | (g << 8) | bn; // negative z direction
        int zp = (r << 16) | (g << 8) | bp; // positive z direction
        
        // Faces are written in the order z, x, y, so at shared edges the later x and y writes
        // overwrite the earlier values. The last column skipped here is rewritten by the x loop.
        for(int y = 0; y < dim_y; ++y)
        {
        	for(int x = 0; x < dim_x-1; ++x)
        	{	
        		// Set the value of below the current voxel.
            	fill_texture[0].setRGB(x, y, zp);
            	
            	// Set the value of above the current voxel.
            	fill_texture[dim_z-1].setRGB(x, y, zn);
        	}
        }
        
        int rn = 0;
        int rp = 255;
        g = 128;
        int b = 128;
        int xn = (rn << 16) | (g << 8) | b;
        int xp = (rp << 16) | (g << 8) | b;
        
        for(int z = 0; z < dim_z; ++z)
        	for(int y = 0; y < dim_y; ++y)
        	{
        		// Set the value on the left of the current plane.
            	fill_texture[z].setRGB(0, y, xp);

            	// Set the value on the right of the current plane.
            	fill_texture[z].setRGB(dim_x-1, y, xn);
        	}
        
        
        r = 128;
        int gn = 0;
        int gp = 255;
        b = 128;
        int yn = (r << 16) | (gn << 8) | b;
        int yp = (r << 16) | (gp << 8) | b;
        
        // Written last, so the y-face normal wins on every edge it shares with the other faces.
        for(int z = 0; z < dim_z; ++z)
        	for(int x = 0; x < dim_x; ++x)
        	{
        		// Set the value on bottom of the current plane.
            	fill_texture[z].setRGB(x, 0, yp);

            	// Set the value on top of the current plane.
            	fill_texture[z].setRGB(x, dim_y-1, yn);
        	}
        
    }
}
