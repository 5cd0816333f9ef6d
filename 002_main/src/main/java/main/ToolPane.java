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
	}
}
