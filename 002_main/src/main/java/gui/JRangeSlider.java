package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider with two thumbs that selects the range [low, high] of [minimum, maximum]. A thumb is
 * dragged to move one end, the bar between them to move both. Listeners hear of every change of
 * low or high.
 */
public class JRangeSlider extends JComponent
{
	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;

	/** Thumb size along the slider, in pixels. */
	private static final int THUMB = 8;
	private static final int BREADTH = 16;

	private static final int DRAG_NONE = 0, DRAG_LOW = 1, DRAG_HIGH = 2, DRAG_BOTH = 3, DRAG_ONE_OF_BOTH = 4;

	private int _min, _max, _low, _high;
	private final int _orientation;
	private final ArrayList<ChangeListener> _listeners = new ArrayList<ChangeListener>();

	/** True while the listeners hear of a change; a range they set back meanwhile is ignored. */
	private boolean _notifying = false;

	private int _drag = DRAG_NONE;
	private int _drag_start_pos, _drag_start_low, _drag_start_high;

	/**
	 * @param orientation HORIZONTAL or VERTICAL (minimum at the bottom)
	 */
	public JRangeSlider(int min, int max, int low, int high, int orientation)
	{
		_min = min;
		_max = Math.max(min, max);
		_orientation = orientation;
		_low = clamp(low);
		_high = Math.max(_low, clamp(high));
		setPreferredSize(orientation == HORIZONTAL ? new Dimension(200, BREADTH) : new Dimension(BREADTH, 200));
		setMinimumSize(orientation == HORIZONTAL ? new Dimension(4 * THUMB, BREADTH) : new Dimension(BREADTH, 4 * THUMB));

		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (!isEnabled())
					return;
				int pos = pos_of(e);
				int pl = to_pixel(_low), ph = to_pixel(_high);
				if (Math.abs(pos - pl) <= THUMB / 2 && Math.abs(pos - ph) <= THUMB / 2)
					_drag = DRAG_ONE_OF_BOTH;
				else if (Math.abs(pos - pl) <= THUMB / 2)
					_drag = DRAG_LOW;
				else if (Math.abs(pos - ph) <= THUMB / 2)
					_drag = DRAG_HIGH;
				else if (pos > Math.min(pl, ph) && pos < Math.max(pl, ph))
					_drag = DRAG_BOTH;
				else {
					// a click beside the range moves the nearer end there
					int v = to_value(pos);
					if (Math.abs(pos - pl) < Math.abs(pos - ph))
						set_values(v, _high);
					else
						set_values(_low, v);
					_drag = Math.abs(pos - pl) < Math.abs(pos - ph) ? DRAG_LOW : DRAG_HIGH;
				}
				_drag_start_pos = pos;
				_drag_start_low = _low;
				_drag_start_high = _high;
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (_drag == DRAG_NONE)
					return;
				int pos = pos_of(e);
				if (_drag == DRAG_ONE_OF_BOTH) {
					// both thumbs lie on each other: the direction of the drag picks one
					if (pos == _drag_start_pos)
						return;
					_drag = (pos < _drag_start_pos) == (_orientation == HORIZONTAL) ? DRAG_LOW : DRAG_HIGH;
				}
				int v = to_value(pos);
				if (_drag == DRAG_LOW)
					set_values(Math.min(v, _high), _high);
				else if (_drag == DRAG_HIGH)
					set_values(_low, Math.max(v, _low));
				else {
					int d = v - to_value(_drag_start_pos);
					d = Math.max(d, _min - _drag_start_low);
					d = Math.min(d, _max - _drag_start_high);
					set_values(_drag_start_low + d, _drag_start_high + d);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				_drag = DRAG_NONE;
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	public void setMinimum(int min)
	{
		_min = min;
		if (_max < min)
			_max = min;
		set_values(_low, _high);
		repaint();
	}

	public void setMaximum(int max)
	{
		_max = max;
		if (_min > max)
			_min = max;
		set_values(_low, _high);
		repaint();
	}

	/**
	 * Sets both ends; they are kept inside [minimum, maximum] and high not below low.
	 */
	public void setRange(int low, int high)
	{
		set_values(low, high);
	}

	public int getLowValue()
	{
		return _low;
	}

	public int getHighValue()
	{
		return _high;
	}

	public void addChangeListener(ChangeListener l)
	{
		_listeners.add(l);
	}

	private void set_values(int low, int high)
	{
		low = clamp(low);
		high = Math.max(low, clamp(high));
		if (_notifying || (low == _low && high == _high))
			return;
		_low = low;
		_high = high;
		repaint();
		ChangeEvent ce = new ChangeEvent(this);
		_notifying = true;
		try {
			for (ChangeListener l : new ArrayList<ChangeListener>(_listeners))
				l.stateChanged(ce);
		}
		finally {
			_notifying = false;
		}
	}

	private int clamp(int v)
	{
		return Math.max(_min, Math.min(_max, v));
	}

	/** Length of the track, between the thumb centres at minimum and maximum. */
	private int track_length()
	{
		int len = _orientation == HORIZONTAL ? getWidth() : getHeight();
		return Math.max(1, len - THUMB);
	}

	/** Pixel position of a value along the slider (x, or y from the top). */
	private int to_pixel(int v)
	{
		int p = THUMB / 2 + (int) Math.round((double) (v - _min) * track_length() / Math.max(1, _max - _min));
		return _orientation == HORIZONTAL ? p : getHeight() - p;
	}

	private int to_value(int pos)
	{
		int p = _orientation == HORIZONTAL ? pos : getHeight() - pos;
		return clamp(_min + (int) Math.round((double) (p - THUMB / 2) * (_max - _min) / track_length()));
	}

	private int pos_of(MouseEvent e)
	{
		return _orientation == HORIZONTAL ? e.getX() : e.getY();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		int pl = to_pixel(_low), ph = to_pixel(_high);
		int w = getWidth(), h = getHeight();
		Color track = Color.LIGHT_GRAY;
		Color range = isEnabled() ? UIManager.getColor("Slider.focus") : Color.GRAY;
		if (range == null)
			range = new Color(115, 164, 209);
		Color thumb = isEnabled() ? Color.DARK_GRAY : Color.GRAY;

		if (_orientation == HORIZONTAL) {
			int cy = h / 2;
			g.setColor(track);
			g.fillRect(THUMB / 2, cy - 2, w - THUMB, 4);
			g.setColor(range);
			g.fillRect(pl, cy - 3, ph - pl, 6);
			g.setColor(thumb);
			g.fillRect(pl - THUMB / 2, cy - BREADTH / 2 + 1, THUMB / 2, BREADTH - 2);
			g.fillRect(ph, cy - BREADTH / 2 + 1, THUMB / 2, BREADTH - 2);
		}
		else {
			int cx = w / 2;
			g.setColor(track);
			g.fillRect(cx - 2, THUMB / 2, 4, h - THUMB);
			g.setColor(range);
			g.fillRect(cx - 3, ph, 6, pl - ph);
			g.setColor(thumb);
			g.fillRect(cx - BREADTH / 2 + 1, pl, BREADTH - 2, THUMB / 2);
			g.fillRect(cx - BREADTH / 2 + 1, ph - THUMB / 2, BREADTH - 2, THUMB / 2);
		}
	}
}
