package gui;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * This is a JTabbedPane that initializes LazyInitComponents when they are
 * selected and ignores it when they get reselected.
 */
public
class LazyTabbedPane
    extends JTabbedPane {
  public LazyTabbedPane() { super(); }
  public LazyTabbedPane(int tabPlacement) { super(tabPlacement); }

  /**
   * The GUI is built before the tab is selected, and gui_created keeps this to a single build.
   */
  public void setSelectedIndex(int index) {
    Component c = getComponentAt(index);
    if (c instanceof LazyInitComponent) {
      LazyInitComponent lic = (LazyInitComponent) c;
      if (!lic.gui_created()) {
        lic.create_gui();
      }
    }
    super.setSelectedIndex(index);
  }
}
