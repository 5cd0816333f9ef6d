package main.view3d;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;

import javax.media.j3d.Canvas3D;

/**
 * The heavyweight canvas of V3DCanvas. It may shrink to nothing inside the viewport grid, so its
 * minimum size is zero.
 */
public class WrappedCanvas3D
extends
  Canvas3D
{

  public WrappedCanvas3D(GraphicsConfiguration config)
  {
    super(config);
  }

  public Dimension getMinimumSize()
  {
    return new Dimension(0, 0);
  }

}
