/*
 * Paints a JLabel's icon and text turned a quarter turn for vertical display. The label is first
 * laid out by layoutCL in a frame whose width and height are swapped, and the result is then drawn
 * through a rotated copy of the Graphics. The three rectangles and the insets are reused by every
 * paint call.
 */
package gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label UI that draws the text and icon turned by 90 degrees: clockwise reads top to bottom,
 * otherwise bottom to top. Width and height of the preferred size are swapped.
 */
public class VerticalLabelUI extends BasicLabelUI
{
  protected boolean _clockwise;

  private final Rectangle _icon_r = new Rectangle();
  private final Rectangle _text_r = new Rectangle();
  private final Rectangle _view_r = new Rectangle();
  private Insets _insets = new Insets(0, 0, 0, 0);

  public VerticalLabelUI(boolean clockwise)
  {
    _clockwise = clockwise;
  }

  public Dimension getPreferredSize(JComponent c)
  {
    Dimension d = super.getPreferredSize(c);
    // Swaps the sizes, so a label that would be 80 wide and 16 high asks for 16 by 80.
    return new Dimension(d.height, d.width);
  }

  public void paint(Graphics g, JComponent c)
  {
    JLabel label = (JLabel) c;
    String text = label.getText();
    Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
    if(icon == null && text == null)
      return;

    FontMetrics fm = g.getFontMetrics(label.getFont());
    _insets = c.getInsets(_insets);

    // lay out in the turned frame, where the label's height is the width
    _view_r.x = _insets.left;
    _view_r.y = _insets.top;
    _view_r.width = c.getHeight() - (_insets.top + _insets.bottom);
    _view_r.height = c.getWidth() - (_insets.left + _insets.right);
    // Cleared so that bounds from the previous paint do not carry over into this layout.
    _icon_r.setBounds(0, 0, 0, 0);
    _text_r.setBounds(0, 0, 0, 0);
    String clipped = layoutCL(label, fm, text, icon, _view_r, _icon_r, _text_r);

    Graphics2D g2 = (Graphics2D) g.create();
    if(_clockwise) {
      // Maps a layout point (x, y) to (width - y, x), so a layout x of 0 lands on the top edge.
      g2.rotate(Math.PI / 2);
      g2.translate(0, -c.getWidth());
    } else {
      // Maps a layout point (x, y) to (y, height - x), so a layout x of 0 lands on the bottom edge
      // and the text reads upward.
      g2.rotate(-Math.PI / 2);
      g2.translate(-c.getHeight(), 0);
    }
    if(icon != null)
      icon.paintIcon(c, g2, _icon_r.x, _icon_r.y);
    if(text != null) {
      int text_x = _text_r.x;
      // Text is drawn at its baseline, which lies one ascent below the top of the text rectangle.
      int text_y = _text_r.y + fm.getAscent();
      if(label.isEnabled())
        paintEnabledText(label, g2, clipped, text_x, text_y);
      else
        paintDisabledText(label, g2, clipped, text_x, text_y);
    }
    // Only the copy was rotated, so the caller's Graphics is left unchanged.
    g2.dispose();
  }
}
