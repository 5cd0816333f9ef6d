package misc;

/**
 * Measures elapsed wall-clock time over one or more start/stop intervals.
 */
public class StopWatch
{
	private long _total_ns = 0;
	private long _start_ns = 0;
	private boolean _running = false;

	public StopWatch()
	{
	}

	public StopWatch(boolean start_now)
	{
		if (start_now)
			start();
	}

	public void start()
	{
		if (!_running) {
			_start_ns = System.nanoTime();
			_running = true;
		}
	}

	public void stop()
	{
		if (_running) {
			_total_ns += System.nanoTime() - _start_ns;
			_running = false;
		}
	}

	/**
	 * Sets the time to zero; a running watch keeps running from now on.
	 */
	public void reset()
	{
		_total_ns = 0;
		_start_ns = System.nanoTime();
	}

	public long get_ms()
	{
		long ns = _total_ns;
		if (_running)
			ns += System.nanoTime() - _start_ns;
		return ns / 1000000L;
	}

	@Override
	public String toString()
	{
		long ms = get_ms();
		if (ms < 1000)
			return ms + " ms";
		if (ms < 60000)
			return String.format("%.2f s", ms / 1000.0);
		return (ms / 60000) + " min " + String.format("%.1f s", (ms % 60000) / 1000.0);
	}
}
