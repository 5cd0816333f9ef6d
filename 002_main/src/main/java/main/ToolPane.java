package main;

import gui.LazyTabbedPane;

/**
 * The tabs of the tool frame. Tools that implement LazyInitComponent build their interface when
 * their tab is first selected.
 */
public final class ToolPane extends LazyTabbedPane
{
	public ToolPane()
	{
		super(TOP);
		setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
		addTab("Segmentation", new main.tools.ToolSegGen());
		addTab("Windowing", new gui.ROIPanel(null, false, null));
		addTab("Volume Operations", new main.tools.ToolVolumeOps());
		addTab("Offline Render", new main.tools.ToolRayCasting());
		addTab("Markers", new misc.geomarker.editor.GeoMarkerEditor(misc.geomarker.GeoMarker.class));
		addTab("Lights", new main.view3d.LightsPanel());
	}
}
