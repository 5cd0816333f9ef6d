package renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

import main.ImageStack;
import main.MasterControl;

/**
 * Slice-based volume rendering with 2D textures: three stacks of textured quads, one per
 * direction (0 transversal = xy planes along z, 1 sagittal = yz planes along x, 2 frontal = xz
 * planes along y), in voxel coordinates. Image i of a stack shows slice i * tex_steps and lies
 * at that slice. The images are filled by the owner (Tex2Renderer3d).
 */
public final class Tex2Cube
{
	/** True while set_size builds new stacks; the images must not be filled meanwhile. */
	public volatile boolean _init_in_progress;

	/** [direction][i] images of the stacks. */
	public BufferedImage[][] _bg_imgs;

	/** [direction][i] textures; image 0 is an ImageComponent2D over _bg_imgs[direction][i]. */
	public Texture2D[][] _bg_texs;

	/** Draw an outline around every quad. */
	public boolean _show_border;

	public final ColoringAttributes _bg_col_att;
	public final TransparencyAttributes _bg_trans_att;

	/** Group of all quads; rebuilt by set_size. */
	private BranchGroup _group;

	public Tex2Cube(TransparencyAttributes trans_att, ColoringAttributes col_att)
	{
		_bg_trans_att = trans_att;
		_bg_col_att = col_att;
		_bg_imgs = new BufferedImage[3][0];
		_bg_texs = new Texture2D[3][0];
		_init_in_progress = false;
	}

	/**
	 * Builds the three stacks for the current image stack: direction d gets ceil(slices / tex_steps)
	 * images of w[d] x h[d] pixels.
	 */
	public void set_size(int tex_steps, int[] w, int[] h)
	{
		_init_in_progress = true;

		ImageStack is = MasterControl.get_is();
		int dim_x = is.get_dim_x();
		int dim_y = is.get_dim_y();
		int dim_z = is.get_dim_z();
		int[] slices = { dim_z, dim_x, dim_y };

		PolygonAttributes pol_att = new PolygonAttributes();
		pol_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		pol_att.setCullFace(PolygonAttributes.CULL_NONE);
		TextureAttributes tex_att = new TextureAttributes();
		// The texture colour is multiplied with the colour of _bg_col_att.
		tex_att.setTextureMode(TextureAttributes.MODULATE);

		BufferedImage[][] imgs = new BufferedImage[3][];
		Texture2D[][] texs = new Texture2D[3][];
		BranchGroup group = new BranchGroup();
		group.setCapability(BranchGroup.ALLOW_DETACH);
		group.setCapability(Node.ALLOW_PARENT_READ);

		for (int d = 0; d < 3; d++)
		{
			int n = (slices[d] + tex_steps - 1) / tex_steps;
			imgs[d] = new BufferedImage[n];
			texs[d] = new Texture2D[n];
			for (int i = 0; i < n; i++)
			{
				imgs[d][i] = new BufferedImage(w[d], h[d], BufferedImage.TYPE_INT_ARGB);
				ImageComponent2D i2d = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, imgs[d][i], true, true);
				i2d.setCapability(ImageComponent.ALLOW_IMAGE_READ);
				i2d.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);
				Texture2D tex = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, w[d], h[d]);
				tex.setBoundaryColor(0.0f, 0.0f, 0.0f, 0.0f);
				tex.setCapability(Texture.ALLOW_IMAGE_READ);
				tex.setCapability(Texture.ALLOW_IMAGE_WRITE);
				tex.setImage(0, i2d);
				texs[d][i] = tex;

				Appearance ap = new Appearance();
				ap.setTexture(tex);
				ap.setTextureAttributes(tex_att);
				ap.setPolygonAttributes(pol_att);
				ap.setTransparencyAttributes(_bg_trans_att);
				ap.setColoringAttributes(_bg_col_att);

				Point3f[] c = corners(d, i * tex_steps, dim_x, dim_y, dim_z);
				QuadArray qa = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
				qa.setCoordinates(0, c);
				// s runs along the image width, t along its rows (row 0 at t = 0).
				qa.setTextureCoordinate(0, 0, new TexCoord2f(0, 0));
				qa.setTextureCoordinate(0, 1, new TexCoord2f(0, 1));
				qa.setTextureCoordinate(0, 2, new TexCoord2f(1, 1));
				qa.setTextureCoordinate(0, 3, new TexCoord2f(1, 0));
				group.addChild(new Shape3D(qa, ap));

				if (_show_border)
					group.addChild(create_border(c));
			}
		}
		_bg_imgs = imgs;
		_bg_texs = texs;
		_group = group;
		_init_in_progress = false;
	}

	/**
	 * Corners a, b, c, d of the quad of direction d at slice pos; a to b runs along the image
	 * rows, a to d along the image width (as in Tex2Renderer3d.show_planes).
	 */
	private static Point3f[] corners(int d, int pos, int dim_x, int dim_y, int dim_z)
	{
		if (d == 0)
			return new Point3f[] { new Point3f(0, 0, pos), new Point3f(0, dim_y, pos),
					new Point3f(dim_x, dim_y, pos), new Point3f(dim_x, 0, pos) };
		else if (d == 1)
			return new Point3f[] { new Point3f(pos, 0, 0), new Point3f(pos, 0, dim_z),
					new Point3f(pos, dim_y, dim_z), new Point3f(pos, dim_y, 0) };
		else
			return new Point3f[] { new Point3f(0, pos, 0), new Point3f(0, pos, dim_z),
					new Point3f(dim_x, pos, dim_z), new Point3f(dim_x, pos, 0) };
	}

	private static Shape3D create_border(Point3f[] c)
	{
		LineArray lines = new LineArray(8, LineArray.COORDINATES);
		for (int k = 0; k < 4; k++)
		{
			lines.setCoordinate(2 * k, c[k]);
			lines.setCoordinate(2 * k + 1, c[(k + 1) % 4]);
		}
		Appearance ap = new Appearance();
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(new Color3f(1f, 1f, 1f));
		ap.setColoringAttributes(ca);
		return new Shape3D(lines, ap);
	}

	/** Adds the stacks built by the last set_size to bg. */
	public void attach(BranchGroup bg)
	{
		if (_group != null && _group.getParent() == null)
			bg.addChild(_group);
	}

	/** Removes the stacks from the scene; set_size builds new ones. */
	public void detach(BranchGroup bg)
	{
		if (_group != null)
		{
			_group.detach();
			_group = null;
		}
	}
}
