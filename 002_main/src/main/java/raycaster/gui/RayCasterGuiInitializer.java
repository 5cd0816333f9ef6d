package raycaster.gui;

import main.tools.ToolRayCasting;

import raycaster.settings.SegmentSettingFactory;

/**
 * Builds the tabs of the render tool that share the segment service, and makes the service the
 * segment retriever of new segment settings.
 */
public final class RayCasterGuiInitializer {
	private final RenderOptionTab _render_options_tab;
	private final TransferFunctionTab _transfer_function_tab;
	private final SegmentOptionTab _segment_options_tab;

	public RayCasterGuiInitializer(ToolRayCasting tool) {
		SegmentService service = new SegmentService();
		SegmentSettingFactory.set_segment_retriever(service);
		_render_options_tab = new RenderOptionTab(tool);
		_segment_options_tab = new SegmentOptionTab(service);
		_transfer_function_tab = new TransferFunctionTab(tool, service, _segment_options_tab);
	}

	public RenderOptionTab get_render_options_tab() {
		return _render_options_tab;
	}

	public TransferFunctionTab get_transfer_function_tab() {
		return _transfer_function_tab;
	}

	public SegmentOptionTab get_segment_options_tab() {
		return _segment_options_tab;
	}
}
