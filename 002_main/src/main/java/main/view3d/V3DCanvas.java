/*
 * Sets up the Viewport3d drawing surface as a heavyweight WrappedCanvas3D, filling the panel's
 * centre. It asks for a stereo-capable graphics configuration, then turns stereo on or off from
 * the stored Viewport3d option.
 */
package main.view3d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;

import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

import settings.Settings;

public class V3DCanvas
extends
  Viewport3d
{

  /** initialize viewport canvas.
   */
  protected void init_canvas_and_panel()
  {
    GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
    // PREFERRED requests stereo but still accepts a configuration without it, so machines lacking
    // stereo still get a canvas.
    template.setStereo(GraphicsConfigTemplate3D.PREFERRED);
    GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getBestConfiguration(template);
    _canvas3d = new WrappedCanvas3D(config);
    _canvas3d.setBackground(Color.black);
      _canvas3d.setStereoEnable(Settings.get_bool_option(Viewport3d.class, OPT_STEREO));
    add(_canvas3d, BorderLayout.CENTER);

    // heavyweight canvas: popups must be heavyweight to appear above it
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    // These switches are global, so every tooltip and popup menu in the application becomes
    // heavyweight, not only those over this canvas.
    ttm.setLightWeightPopupEnabled(false);
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
  }

}
