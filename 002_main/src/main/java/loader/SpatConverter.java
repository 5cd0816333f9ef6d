package loader;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.ImageStack;

import misc.dicom.DiFile;
import misc.grid.RegularGrid3i;

/**
 * Resamples a grid laid out along the slice orientation onto an axis-aligned grid that covers its
 * world bounding box, reading values by trilinear interpolation.
 */
public class SpatConverter
{
	/** Value marking a position out of a volume. Used for VoxelCube interpolation.      */
	private static final int OUT_OF_BOUNDS = 0;
	
	/** Spacing of the "regular" (or normalized) grid.     */
	private double[] _reg_spacing;
	/** Dimensions of the regular volume                   */
	private Vector3d _reg_bb_dim;
	/** Non-regular grid (given)                           */
	private RegularGrid3i _vc_nonreg;
	/** Non-regular grid dimension in x direction          */
	private int _nonreg_dim_x;
	/** Non-regular grid dimension in y direction          */
	private int _nonreg_dim_y;
	/** Non-regular grid dimension in z direction          */
	private int _nonreg_dim_z;
	/** Matrix that transforms from the non-regular grid to the true world */
	private Matrix4d _m_nonreg_to_wk;
	/** Matrix that transforms from the "regular" (or normalized) grid to the non-regular grid */
	private Matrix4d _m_reg_to_nonreg;
	/** World starting positions of the non-regular grid                  */
	private Point3d _wk_bb_min;
	/** World end positions of the non-regular grid                                */
	private Point3d _wk_bb_max;
	/** Position cache */
	private Point3d _centroid;

	public SpatConverter(RegularGrid3i vc_nonreg, DiFile[] di_files, ImageStack.DICOMInfo di)
	{
		_reg_spacing = new double[3];
		_centroid = new Point3d();
		_vc_nonreg = vc_nonreg;
		_nonreg_dim_x = _vc_nonreg.get_dim_x();
		_nonreg_dim_y = _vc_nonreg.get_dim_y();
		_nonreg_dim_z = _vc_nonreg.get_dim_z();
		init(di_files, di);
	}

	/**
	 * Returns the regular spacing in the specified dimension.
	 *
	 * @param i Desired dimension (0: x, 1: y, 2: z)
	 * @return The spacing in that dimension
	 */
	public double get_reg_spacing(int i)
	{
		return _reg_spacing[i];
	}

	private void init(DiFile[] di_files, ImageStack.DICOMInfo di)
	{
		double[] nonreg_spacing = new double[3];
		double[][] iop = di_files[0].get_image_orientation_patient();
		System.arraycopy(di._pixel_spacing, 0, nonreg_spacing, 0, 3);
		// linear transformation
		// --> "push" (dx*iop[0][0], dx*iop[0][1], dx*iop[0][2])
		//            (when increasing x)
		// --> "push" (dy*iop[1][0], dy*iop[1][1], dy*iop[1][2])
		//            (when increasing y)
		// --> "push" k, the mean step between the image positions of the slices
		//            (when increasing z)
		//     where (dx, dy) = {spacing_x, spacing_y}
		final int file_num = di_files.length;
		final Vector3d t1 = new Vector3d(di_files[0].get_image_pos_patient());
		final Vector3d tn = new Vector3d(di_files[file_num-1].get_image_pos_patient());
		final Vector3d k = new Vector3d(t1);
		k.sub(tn);
		// The factor equals 1/(n-1) with the sign flipped, so k = (tn - t1)/(n-1). For example, 5
		// slices from z=0 to z=20 give k.z = 5. With a single file the scale is 1.0/0 and k
		// becomes NaN.
		k.scale(1.0 / (1-file_num));
		// The columns are the world step per x index, per y index and per slice, and the last
		// column is the first slice's position.
		_m_nonreg_to_wk =
		new Matrix4d(
		nonreg_spacing[0] * iop[0][0], nonreg_spacing[1] * iop[1][0], k.x, t1.x,
		nonreg_spacing[0] * iop[0][1], nonreg_spacing[1] * iop[1][1], k.y, t1.y,
		nonreg_spacing[0] * iop[0][2], nonreg_spacing[1] * iop[1][2], k.z, t1.z,
		0, 0, 0, 1);
		// Determine the effective spacing after the transformation
		Point3d p000 = new Point3d(0, 0, 0);
		_m_nonreg_to_wk.transform(p000);
		Point3d p111 = new Point3d(1, 1, 1);
		_m_nonreg_to_wk.transform(p111);
		// The spacing is the image of the unit diagonal, taken per world axis. With axis-aligned
		// slices, a pixel spacing of 0.5 and a slice step of 2, this gives (0.5, 0.5, 2). For
		// oblique slices the three steps mix. abs() covers axes that the orientation flips.
		_reg_spacing[0] = Math.abs(p111.x - p000.x);
		_reg_spacing[1] = Math.abs(p111.y - p000.y);
		_reg_spacing[2] = Math.abs(p111.z - p000.z);
		// Determine the extends of the grid in the world
		final int nonreg_dimx = _vc_nonreg.get_dim_x();
		final int nonreg_dimy = _vc_nonreg.get_dim_y();
		final int nonreg_dimz = _vc_nonreg.get_dim_z();
		// The corners span [0, dim] rather than [0, dim-1], so the box reaches one step past the
		// last sample.
		final Point3d[] nonreg_corners = new Point3d[8];
		nonreg_corners[0] = new Point3d(0, 0, 0);
		nonreg_corners[1] = new Point3d(nonreg_dimx, 0, 0);
		nonreg_corners[2] = new Point3d(0, nonreg_dimy, 0);
		nonreg_corners[3] = new Point3d(0, 0, nonreg_dimz);
		nonreg_corners[4] = new Point3d(nonreg_dimx, nonreg_dimy, 0);
		nonreg_corners[5] = new Point3d(0, nonreg_dimy, nonreg_dimz);
		nonreg_corners[6] = new Point3d(nonreg_dimx, nonreg_dimy, nonreg_dimz);
		nonreg_corners[7] = new Point3d(nonreg_dimx, 0, nonreg_dimz);
		// Integer extremes serve as start values, so world coordinates must lie within the int
		// range.
		_wk_bb_min = new Point3d(0x7fffffff, 0x7fffffff, 0x7fffffff);
		_wk_bb_max = new Point3d(0x80000000, 0x80000000, 0x80000000);
		for(int i=0; i<nonreg_corners.length; i++)
		{
			_m_nonreg_to_wk.transform(nonreg_corners[i]);
			_wk_bb_min.x  = Math.min(_wk_bb_min.x, nonreg_corners[i].x);
			_wk_bb_min.y  = Math.min(_wk_bb_min.y, nonreg_corners[i].y);
			_wk_bb_min.z  = Math.min(_wk_bb_min.z, nonreg_corners[i].z);
			_wk_bb_max.x  = Math.max(_wk_bb_max.x, nonreg_corners[i].x);
			_wk_bb_max.y  = Math.max(_wk_bb_max.y, nonreg_corners[i].y);
			_wk_bb_max.z  = Math.max(_wk_bb_max.z, nonreg_corners[i].z);
		}
		// Compute the transformation matrix from "regular" to nonregular world coordinates
		_reg_bb_dim = new Vector3d(_wk_bb_max);
		_reg_bb_dim.sub(_wk_bb_min);
		// The +1 counts both end samples. An extent of 100 at spacing 2 gives 51 (fractional in
		// general).
		_reg_bb_dim.x = _reg_bb_dim.x / _reg_spacing[0] + 1.0;
		_reg_bb_dim.y = _reg_bb_dim.y / _reg_spacing[1] + 1.0;
		_reg_bb_dim.z = _reg_bb_dim.z / _reg_spacing[2] + 1.0;
		// Translate and scale regular world coordinates into voxel position.
		Matrix4d m_trans = new Matrix4d(1, 0, 0, _wk_bb_min.x,
		0, 1, 0, _wk_bb_min.y,
		0, 0, 1, _wk_bb_min.z,
		0, 0, 0, 1);
		Matrix4d m_scale = new Matrix4d(_reg_spacing[0], 0,               0,               0,
		0,               _reg_spacing[1], 0,               0,
		0,               0,               _reg_spacing[2], 0,
		0,               0,               0,               1);
		// mul() post-multiplies, so a regular index p maps as inverse(nonreg_to_wk) * (trans *
		// (scale * p)). The index is scaled to world units, shifted to the box minimum, then
		// mapped back to non-regular indices.
		_m_reg_to_nonreg = new Matrix4d(_m_nonreg_to_wk);
		// vecmath throws SingularMatrixException here if the matrix cannot be inverted, for
		// example when the first and last slices share a position.
		_m_reg_to_nonreg.invert();
		// first scale and translate
		_m_reg_to_nonreg.mul(m_trans);
		_m_reg_to_nonreg.mul(m_scale);
	}

	/**
	 * Returns the field itself, so changes by the caller alter this converter. Components can be
	 * fractional.
	 */
	public Vector3d get_dim()
	{
		return _reg_bb_dim;
	}

	/**
	 * x=0 yields q00 and x=1 yields q01. Values outside [0,1] extrapolate.
	 */
	public double lerp(double x, double q00, double q01)
	{
		return (1.0-x)*q00 + x*q01;
	}

	/**
	 * Trilinear interpolation routine.  Performs a lerp along z, then y, and finally x.
	 * All coordinates must be normalized in the interval [0,1].
	 *
	 * @param x x coordinate for interpolation position
	 * @param y y coordinate for interpolation position
	 * @param z z coordinate for interpolation position
	 * @param q000 value for interpolation
	 * @param q001 value for interpolation
	 * @param q010 value for interpolation
	 * @param q011 value for interpolation
	 * @param q100 value for interpolation
	 * @param q101 value for interpolation
	 * @param q110 value for interpolation
	 * @param q111 value for interpolation
	 * @return the interpolated value.
	 */
	public double tri_lerp(
	double x, double y, double z,
	double q000, double q001, double q010, double q011,
	double q100, double q101, double q110, double q111)
	{
		// The corner suffixes are x, y, z in that order, so the pairs that differ only in the last
		// digit are blended along z first.
		final double z00 = lerp(z, q000, q001);
		final double z01 = lerp(z, q010, q011);
		final double z10 = lerp(z, q100, q101);
		final double z11 = lerp(z, q110, q111);
		final double r0 = lerp(y, z00, z01);
		final double r1 = lerp(y, z10, z11);
		final double value = lerp(x, r0, r1);

		return value;
	}

	/**
	 * Maps a regular-grid index to a non-regular value. Every call reuses _centroid, so concurrent
	 * calls on one instance overwrite each other's position.
	 */
	public int interpolate(int x, int y, int z)
	{
		int value = OUT_OF_BOUNDS;

		_centroid.set(x, y, z);
		_m_reg_to_nonreg.transform(_centroid);

		// This is a strict interior test. Requiring < dim-2 keeps index+1 ≤ dim-2; with dim 10,
		// xmin is at most 7 and reads reach 8. Points on or near the faces return OUT_OF_BOUNDS.
		if(     _centroid.x > 0 && _centroid.y > 0 && _centroid.z > 0 &&
		_centroid.x < _nonreg_dim_x - 2 &&
		_centroid.y < _nonreg_dim_y - 2 &&
		_centroid.z < _nonreg_dim_z - 2 )
		{

			// The coordinates are positive here, so the cast equals floor.
			final int xmin = (int) _centroid.x;
			final int ymin = (int) _centroid.y;
			final int zmin = (int) _centroid.z;

			double weight_x = _centroid.x - (int) _centroid.x;
			double weight_y = _centroid.y - (int) _centroid.y;
			double weight_z = _centroid.z - (int) _centroid.z;

			int q000 = _vc_nonreg.get(xmin + 0, ymin + 0, zmin + 0);
			int q001 = _vc_nonreg.get(xmin + 0, ymin + 0, zmin + 1);
			int q010 = _vc_nonreg.get(xmin + 0, ymin + 1, zmin + 0);
			int q011 = _vc_nonreg.get(xmin + 0, ymin + 1, zmin + 1);
			int q100 = _vc_nonreg.get(xmin + 1, ymin + 0, zmin + 0);
			int q101 = _vc_nonreg.get(xmin + 1, ymin + 0, zmin + 1);
			int q110 = _vc_nonreg.get(xmin + 1, ymin + 1, zmin + 0);
			int q111 = _vc_nonreg.get(xmin + 1, ymin + 1, zmin + 1);
			// Adding .5 before the cast rounds to nearest only for non-negative results.
			value = (int)(tri_lerp(weight_x, weight_y, weight_z,
			q000, q001, q010, q011, q100, q101, q110, q111) + .5);
		} // if interior

		return value;
	}

}
