package raycaster.settings;

import main.Segment;

import raycaster.gui.SegmentService;

/**
 * Finds segments among those given, and "All Voxels" as the shared pseudo segment, as the
 * segment service of the render tool does.
 */
public class SegmentRetrieverMock implements SegmentRetriever {
	private final Segment[] _segments;

	public SegmentRetrieverMock(Segment... segments) {
		_segments = segments;
	}

	public Segment segment_for_name(String name) {
		if (SegmentService.ALL_VOXELS_SEGMENT.get_name().equals(name))
			return SegmentService.ALL_VOXELS_SEGMENT;
		for (Segment s : _segments)
			if (s.get_name().equals(name))
				return s;
		return null;
	}
}
