package raycaster.settings;

import main.MasterControl;
import main.Segment;

import raycaster.gui.SegmentService;

/**
 * Creates segment settings whose segments are looked up by name through the current retriever.
 */
public final class SegmentSettingFactory {

	/**
	 * Until the render tool sets its own, segments come from the image stack, and "All Voxels" is
	 * the shared pseudo segment.
	 */
	private static SegmentRetriever _segment_retriever = new SegmentRetriever() {
		public Segment segment_for_name(String name) {
			if (SegmentService.ALL_VOXELS_SEGMENT.get_name().equals(name))
				return SegmentService.ALL_VOXELS_SEGMENT;
			return MasterControl.get_is().get_segment(name);
		}
	};

	private SegmentSettingFactory() {}

	public static SegmentRetriever get_segment_retriever() {
		return _segment_retriever;
	}

	public static void set_segment_retriever(SegmentRetriever segment_retriever) {
		_segment_retriever = segment_retriever;
	}

	/**
	 * A setting for the segment of that name; its segment is null if the retriever knows none.
	 */
	public static SegmentSetting create_segment_setting(String segment_name) {
		SegmentSetting setting = new SegmentSetting(_segment_retriever);
		setting.set_name(segment_name);
		return setting;
	}
}
