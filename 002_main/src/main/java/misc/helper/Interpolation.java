package misc.helper;

/**
 * Linear and trilinear interpolation.
 */
public class Interpolation {

	private Interpolation(){ }

	/**
	 * Maps x from [x0, x1] linearly to [y0, y1].
	 */
	public static double linear(double x, double x0, double x1, double y0, double y1) {
		return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
	}

	/**
	 * Integer version of linear; multiplies before dividing, so (1, 0, 100, 0, 1) gives 0.
	 */
	public static int linear_int(int x, int x0, int x1, int y0, int y1) {
		return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
	}

	/**
	 * Trilinear interpolation in the unit cube at (x, y, z) in [0,1]^3. The corner values are
	 * given with x running fastest: v000, v100, v010, v110, v001, v101, v011, v111.
	 */
	public static float trilinear(float x, float y, float z,
			float v000, float v100, float v010, float v110,
			float v001, float v101, float v011, float v111) {
		float v00 = v000 + x * (v100 - v000);
		float v10 = v010 + x * (v110 - v010);
		float v01 = v001 + x * (v101 - v001);
		float v11 = v011 + x * (v111 - v011);
		float v0 = v00 + y * (v10 - v00);
		float v1 = v01 + y * (v11 - v01);
		return v0 + z * (v1 - v0);
	}
}
