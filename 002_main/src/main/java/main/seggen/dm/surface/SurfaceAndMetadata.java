package main.seggen.dm.surface;

import javax.vecmath.Matrix4d;

/**
 * A loaded surface with what is needed to reset it: the file it came from, whether it was
 * centered in the volume, and the placement transform applied since (grid space, starts as
 * identity).
 */
public class SurfaceAndMetadata {
	public DMSurface surface;
	public String filename;
	public boolean center;
	public Matrix4d transform;

	public SurfaceAndMetadata(DMSurface surface, String filename, boolean center) {
		this.surface = surface;
		this.filename = filename;
		this.center = center;
		transform = new Matrix4d();
		transform.setIdentity();
	}

	/**
	 * The surface name; shown in the surface lists.
	 */
	@Override
	public String toString() {
		return surface._name;
	}
}
