package raycaster.settings;

import main.Segment;

/**
 * Finds the segment of a given name; segment settings keep segments, while files store names.
 */
public interface SegmentRetriever {
	/** The segment called name, or null if there is none. */
	Segment segment_for_name(String name);
}
