package main.tools;

/**
 * The segmentation tool.
 */
public final class ToolSegGen
{
	/**
	 * Name of the temporary segment that the generators write into.
	 */
	public static final String TMP_SEG_NAME = "#tmp#";
}
