package misc;

import java.awt.Color;

/**
 * An RGBA colour (components 0..255) that can be changed in place, unlike java.awt.Color.
 */
public class MutableColor
{
	private int _r, _g, _b, _a;

	public MutableColor(int r, int g, int b, int a)
	{
		_r = r;
		_g = g;
		_b = b;
		_a = a;
	}

	public MutableColor(Color c)
	{
		set(c);
	}

	/** Takes over the components of c, alpha included. */
	public void set(Color c)
	{
		_r = c.getRed();
		_g = c.getGreen();
		_b = c.getBlue();
		_a = c.getAlpha();
	}

	public int getRed()
	{
		return _r;
	}

	public int getGreen()
	{
		return _g;
	}

	public int getBlue()
	{
		return _b;
	}

	public int getAlpha()
	{
		return _a;
	}
}
