package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * Button showing a colour. A click opens a colour chooser; a new colour fires a PropertyChange
 * named SELECTED_COLOR.
 */
public class JColorChooseButton extends JButton
{
  /** Name of the PropertyChange fired when the colour changes */
  public static final String SELECTED_COLOR = "selectedColor";

  private static final int ICON_W = 32;
  private static final int ICON_H = 14;

  private Color _color;

  public JColorChooseButton(Color color)
  {
    _color = color;
    setIcon(new Icon() {
      public void paintIcon(Component c, Graphics g, int x, int y)
      {
        // A disabled button shows no colour.
        g.setColor(c.isEnabled() ? _color : c.getBackground());
        g.fillRect(x, y, ICON_W, ICON_H);
        g.setColor(c.isEnabled() ? Color.BLACK : Color.GRAY);
        g.drawRect(x, y, ICON_W - 1, ICON_H - 1);
      }
      public int getIconWidth()
      {
        return ICON_W;
      }
      public int getIconHeight()
      {
        return ICON_H;
      }
    });
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        Color c = JColorChooser.showDialog(JColorChooseButton.this, "Choose a Color", _color);
        // null: the chooser was cancelled
        if(c != null)
          setSelectedColor(c);
      }
    });
  }

  public Color getSelectedColor()
  {
    return _color;
  }

  /** Shows color and fires SELECTED_COLOR if it differs from the current colour. */
  public void setSelectedColor(Color color)
  {
    Color old = _color;
    _color = color;
    repaint();
    firePropertyChange(SELECTED_COLOR, old, color);
  }
}
