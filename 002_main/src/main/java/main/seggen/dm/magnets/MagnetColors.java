/*
 * Holds static AWT colours for magnets: blue shades for attracting magnets that are on, red shades
 * for anti-magnets that are on, and the same green pair for either kind when off, each a darker
 * inner and brighter outer tone.
 */
package main.seggen.dm.magnets;

import java.awt.Color;

public class MagnetColors
{
  public static Color MAGNET_INNER_COL_ON = new Color(0f, 0f, 0.5f);
  public static Color MAGNET_INNER_COL_OFF = new Color(0f, 0.5f, 0f);
  public static Color MAGNET_OUTER_COL_ON = new Color(0f, 0f, 1f);
  public static Color MAGNET_OUTER_COL_OFF = new Color(0f, 1f, 0f);
  public static Color ANTI_MAGNET_INNER_COL_ON = new Color(0.5f, 0f, 0f);
  public static Color ANTI_MAGNET_INNER_COL_OFF = new Color(0f, 0.5f, 0f);
  public static Color ANTI_MAGNET_OUTER_COL_ON = new Color(1f, 0f, 0f);
  public static Color ANTI_MAGNET_OUTER_COL_OFF = new Color(0f, 1f, 0f);
}
