package raycaster;

/**
 * Which normal shades the samples and surfaces of a segment.
 */
public enum SegmentNormalMerger {
	/** The gradient of the volume values. */
	GLOBAL_NORMAL,
	/** The gradient of the segment's mask, i.e. the normal of the segment's surface. */
	SEGMENT_NORMAL,
	/** The mean of both normals. */
	AVERAGED_NORMAL
}
