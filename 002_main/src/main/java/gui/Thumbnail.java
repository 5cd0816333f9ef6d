package gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Shows an image stretched into a box of fixed size.
 */
public class Thumbnail extends JComponent
{
	private Image _img = null;

	public Thumbnail(int width, int height)
	{
		Dimension dim = new Dimension(width, height);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
	}

	/** sets the image to show (null shows nothing) */
	public void set_image(Image img)
	{
		_img = img;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Dimension dim = getPreferredSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, dim.width, dim.height);
		if (_img != null)
			g.drawImage(_img, 0, 0, dim.width, dim.height, null);
	}
}
