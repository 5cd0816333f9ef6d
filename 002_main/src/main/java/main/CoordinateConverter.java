package main;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import misc.Voxel;

/**
 * Converts between grid coordinates (voxel indices) of an ImageStack and world coordinates:
 * world = origin + grid * spacing per axis, where the origin is the image position of the
 * volume (DICOM image position patient, 0 when unknown). Spacing and origin are read from the
 * stack at every call, so the converter follows changes. Results are new objects.
 */
public final class CoordinateConverter {

	private final ImageStack _is;

	private CoordinateConverter(ImageStack is) {
		_is = is;
	}

	public static CoordinateConverter get_converter(ImageStack is) {
		return new CoordinateConverter(is);
	}

	public Point3d grid_to_world_p3d(double x, double y, double z) {
		Point3d o = _is.get_ipp();
		return new Point3d(o.x + x * _is.get_spacing_x(),
				o.y + y * _is.get_spacing_y(),
				o.z + z * _is.get_spacing_z());
	}

	public Point3d grid_to_world_p3d(Point3d p) {
		return grid_to_world_p3d(p.x, p.y, p.z);
	}

	public Point3d grid_to_world_p3d(Voxel v) {
		return grid_to_world_p3d(v._x, v._y, v._z);
	}

	public Point3d grid_to_world_p3d(int x, int y, int z) {
		return grid_to_world_p3d((double) x, (double) y, (double) z);
	}

	public Point3d world_to_grid_p3d(Point3d p) {
		Point3d o = _is.get_ipp();
		return new Point3d((p.x - o.x) / _is.get_spacing_x(),
				(p.y - o.y) / _is.get_spacing_y(),
				(p.z - o.z) / _is.get_spacing_z());
	}

	/** A direction (no origin) from world to grid coordinates. */
	public Vector3f world_to_grid_v3f(Vector3d v) {
		return new Vector3f((float) (v.x / _is.get_spacing_x()),
				(float) (v.y / _is.get_spacing_y()),
				(float) (v.z / _is.get_spacing_z()));
	}
}
