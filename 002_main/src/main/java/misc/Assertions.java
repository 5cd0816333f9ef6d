package misc;

/**
 * Checks of conditions the code relies on; a failed check throws an unchecked exception.
 */
public final class Assertions
{
	/**
	 * Thrown where the control flow should never arrive, e.g. the default branch of a switch
	 * over all constants of an enum.
	 */
	public static class ShouldNotReachHereException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public ShouldNotReachHereException()
		{
			super("should not reach here");
		}
	}

	private Assertions() {}

	/**
	 * Throws a NullPointerException if o is null.
	 */
	public static void assertNotNull(Object o)
	{
		if (o == null)
			throw new NullPointerException("object must not be null");
	}
}
