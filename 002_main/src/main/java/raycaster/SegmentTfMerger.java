package raycaster;

/**
 * How the transfer functions of several segments that contain the same sample are combined.
 */
public enum SegmentTfMerger {
	/** Opacities add up (at most 1); colours are weighted by opacity. */
	SUM,
	/** The segment with the highest opacity decides. */
	MAX,
	/** The first segment in the list that contains the sample decides. */
	FIRST
}
