/*
 * Sets up the Viewport3d drawing surface as a Swing JCanvas3D in the panel's centre. The rest of
 * Viewport3d renders through the offscreen Canvas3D taken from it. A missing offscreen canvas, or
 * any exception while building it, reports an error and ends the process.
 */
package main.view3d;

import com.sun.j3d.exp.swing.JCanvas3D;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.media.j3d.GraphicsConfigTemplate3D;

import main.YaDiV;

/** viewport implementation using 'JCanvas3D', an offscreen
 *  canvas that allows 3d rendering mixed with 2d rendering.
 */
public class V3DJCanvas
extends
  Viewport3d
{

  /** initialize viewport canvas.
   */
  protected void init_canvas_and_panel()
  {
    GraphicsConfigTemplate3D gCT   = new GraphicsConfigTemplate3D();

    try
    {
      JCanvas3D jCanvas3D = new JCanvas3D(gCT)
      {
        {
          // Turns on mouse, motion and wheel event processing for this component even when no
          // listeners are registered.
          enableEvents(AWTEvent.MOUSE_EVENT_MASK |
                       AWTEvent.MOUSE_MOTION_EVENT_MASK |
                       AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        }

        public void setBounds(int x, int y, int w, int h)
        {
          // Keeps the size positive: a layout that hands out a width or height of zero or less
          // gets 10 instead, so 0x0 becomes 10x10.
          w = w <= 0 ? 10 : w;
          h = h <= 0 ? 10 : h;
          super.setBounds(x, y, w, h);
        }

      };
      Dimension dim = new Dimension(200, 200);
      jCanvas3D.setSize(dim);
      jCanvas3D.setMinimumSize(dim);
      jCanvas3D.setResizeMode(0);
      add(jCanvas3D, BorderLayout.CENTER );
      // The Viewport3d code that uses _canvas3d works on this offscreen canvas, not on the
      // JCanvas3D component itself.
      _canvas3d = jCanvas3D.getOffscreenCanvas3D();
      if (_canvas3d==null)
      {
        YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "No offscreen canvas ...");
        System.exit(0);
      }
    }
    catch(Exception e)
    {
      YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "JCanvas3D failed !!");
      e.printStackTrace();
      System.exit(0);
    }
  }

}
