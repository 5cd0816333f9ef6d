package gui;

/**
 * A LazyTabbedPane that scrolls its tabs instead of wrapping them into several rows.
 */
public
class JScrollLazyTabbedPane
    extends LazyTabbedPane {
  public JScrollLazyTabbedPane(int tabPlacement)
  {
    super(tabPlacement);
    setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
  }
}
