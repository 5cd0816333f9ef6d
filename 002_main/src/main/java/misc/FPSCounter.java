/*
 * Measures the rendered frame rate as a Java 3D behavior woken each frame, counting frames until
 * UPDATE_INTERVAL milliseconds pass and then handing the rate, rounded to two decimals, to a
 * listener. set_reporting installs the listener, resets the counters and enables the behavior only
 * for a non-null listener.
 */
package misc;

import java.math.BigDecimal;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

public final class FPSCounter extends Behavior
{
	public static int				UPDATE_INTERVAL	= 2000;

	/**
	 * Zero elapsed frames means a wakeup on every frame.
	 */
	WakeupOnElapsedFrames			FPSwakeup		= new WakeupOnElapsedFrames(
															0);
	private int						_numframes		= 0;
	private long					_lasttime		= 0;
	private long					_deltatime;
	private boolean					_report			= false;
	private FPSCounterListener		_listener;

	public FPSCounter()
	{
		this.setEnable(false);
	}

	@Override
	public void initialize()
	{
		this.wakeupOn(FPSwakeup);
	}

	@Override
	public void processStimulus(Enumeration critera)
	{
		_numframes++;
		_deltatime = System.currentTimeMillis() - _lasttime;

		if (_deltatime >= UPDATE_INTERVAL)
		{
			if (_report)
			{
				// 120 frames over 2000 ms gives 120 / 2.0 = 60.00.
				final double fps = _numframes / (_deltatime / 1000.0);
				BigDecimal bd_fps = new BigDecimal(fps);
				bd_fps = bd_fps.setScale(2, BigDecimal.ROUND_HALF_UP);
				_listener.report_fps(bd_fps.doubleValue());
			}
			_numframes = 0;
			_lasttime = System.currentTimeMillis();
		}

		// A wakeup condition fires once, so it is re-armed every time.
		this.wakeupOn(FPSwakeup);
	}

	public final void set_reporting(FPSCounterListener listener)
	{
		_listener = listener;
		_report = (_listener != null);
		_numframes = 0;
		_lasttime = System.currentTimeMillis();
		this.setEnable(_report);
	}

	public final boolean is_reporting()
	{
		return _report;
	}
}
