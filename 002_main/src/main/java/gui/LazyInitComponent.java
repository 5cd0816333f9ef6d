package gui;

/**
 * Tab contents that LazyTabbedPane builds on first selection.
 */
public
interface LazyInitComponent {
  /** Create the component gui; should do nothing, if already created. */
  void create_gui();
  /** Report, if gui was created. */
  boolean gui_created();
}
