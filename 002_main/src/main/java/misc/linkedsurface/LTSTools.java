package misc.linkedsurface;

import java.util.IdentityHashMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import main.CoordinateConverter;
import main.MasterControl;

import misc.grid.BitCube;
import misc.grid.utils.BitCubeTools;

/**
 * Tools working on linked triangle surfaces.
 */
public class LTSTools
{
	/**
	 * Voxelizes the surface (world coordinates of the current image stack) into bc, filled.
	 */
	public static void voxelize(LinkedTriaSurface lts, BitCube bc)
	{
		voxelize(lts, bc, true, null);
	}

	public static void voxelize(LinkedTriaSurface lts, BitCube bc, boolean fill)
	{
		voxelize(lts, bc, fill, null);
	}

	/**
	 * Sets the voxels of bc that the triangles pass through; with fill also the voxels they enclose.
	 * Voxels already set stay set, and parts outside bc are left out.
	 * @param grid_transform applied to the grid coordinates of the vertices; null for none
	 */
	public static void voxelize(LinkedTriaSurface lts, BitCube bc, boolean fill, Matrix4d grid_transform)
	{
		if (lts._flist.size() == 0)
			return;

		// vertex positions in grid coordinates
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		IdentityHashMap<LinkedTriaSurface.LinkedVert, Point3d> grid = new IdentityHashMap<LinkedTriaSurface.LinkedVert, Point3d>();
		Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (LinkedTriaSurface.LinkedVert lv : lts._vlist)
		{
			Point3d p = cc.world_to_grid_p3d(lv._p);
			if (grid_transform != null)
				grid_transform.transform(p);
			grid.put(lv, p);
			min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
			max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
		}

		if (!fill)
		{
			for (LinkedTriaSurface.LinkedTria lt : lts._flist)
				BitCubeTools.set_tria(bc, grid.get(lt._a), grid.get(lt._b), grid.get(lt._c), true);
			return;
		}

		// The shell goes into a cube around the surface's bounding box with one free voxel on each
		// side. Flooding from a corner marks the outside; everything else is shell or inside.
		int ox = (int)Math.floor(min.x) - 1;
		int oy = (int)Math.floor(min.y) - 1;
		int oz = (int)Math.floor(min.z) - 1;
		int dx = (int)Math.ceil(max.x) - ox + 2;
		int dy = (int)Math.ceil(max.y) - oy + 2;
		int dz = (int)Math.ceil(max.z) - oz + 2;
		BitCube local = new BitCube(dx, dy, dz);
		Point3d a = new Point3d(), b = new Point3d(), c = new Point3d();
		Point3d offset = new Point3d(-ox, -oy, -oz);
		for (LinkedTriaSurface.LinkedTria lt : lts._flist)
		{
			a.add(grid.get(lt._a), offset);
			b.add(grid.get(lt._b), offset);
			c.add(grid.get(lt._c), offset);
			BitCubeTools.set_tria(local, a, b, c, true);
		}
		BitCubeTools.flood_fill(local, new Point3f(0, 0, 0));

		// unset voxels of the flooded cube are the inside, set ones outside or shell; the shell is
		// added again below
		for (int z = 0; z < dz; z++)
			for (int y = 0; y < dy; y++)
				for (int x = 0; x < dx; x++)
					if (!local.getXYZ(x, y, z))
						bc.setXYZ_checked(x + ox, y + oy, z + oz, true);
		for (LinkedTriaSurface.LinkedTria lt : lts._flist)
			BitCubeTools.set_tria(bc, grid.get(lt._a), grid.get(lt._b), grid.get(lt._c), true);
	}
}
