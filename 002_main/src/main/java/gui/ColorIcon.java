package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small colour swatch shown in front of a list entry's name.
 */
final class ColorIcon implements Icon
{
	private final Color _color;

	ColorIcon(Color c)
	{
		_color = c;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.setColor(_color);
		g.fillRect(x, y, 12, 12);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(x, y, 11, 11);
	}

	public int getIconWidth()
	{
		return 12;
	}

	public int getIconHeight()
	{
		return 12;
	}
}
