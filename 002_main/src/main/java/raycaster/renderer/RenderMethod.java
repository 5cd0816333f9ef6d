package raycaster.renderer;

/**
 * How the samples classified by a transfer function are shaded.
 */
public enum RenderMethod {
	/**
	 * Lit sphere maps: each control point may name an image of a lit sphere (its style source);
	 * the sample takes the colour the sphere shows where its normal points, blended between the
	 * two control points around the sample's value and tinted by their colours.
	 */
	LSM_DEFAULT,
	/** Phong lighting of the transfer function colour by the lighting settings. */
	PHONG_SHADING
}
