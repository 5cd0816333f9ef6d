/*
 * Receives frame rates, in frames per second, from an FPSCounter.
 */
package misc;

public interface FPSCounterListener
{
	public void report_fps(double fps);
}
