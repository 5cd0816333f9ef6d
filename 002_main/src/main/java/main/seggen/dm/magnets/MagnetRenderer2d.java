/*
 * Rasterises magnets into 2D slice images. A lazily created single instance observes the magnet
 * manager and each added magnet, and any message from them sends a redraw request to this
 * renderer's own observers. Rendering a slice zeroes that mode's pixel buffer and keeps only
 * magnets whose centre lies within their outer radius of the slice along the slice axis. It then
 * paints each kept magnet as nested discs, mapping pixels to world space through the coordinate
 * converter.
 */
package main.seggen.dm.magnets;

import java.awt.Image;

import javax.vecmath.Point3d;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;

import misc.Voxel;
import misc.messages.Message;
import misc.messages.YObservable;

import renderer.Renderer2d;

public class MagnetRenderer2d extends Renderer2d {

	private static MagnetRenderer2d _instance = null;
	
	public static MagnetRenderer2d getInstance() {
		if (_instance == null) {
			_instance = new MagnetRenderer2d();
		}
		return _instance;
	}
	
	private MagnetRenderer2d() {
		MagnetManager.get_instance().addObserver(this, "MagnetRenderer2d needs all");
	}
	
	// mode 0: slices along z, mode 1: slices along x, mode 2: slices along y
	private boolean in_range(Magnet m, int slice, double radius, int mode) {
		// Measures only the offset along the slice axis, in world units via that axis' spacing,
		// and needs it strictly below the radius; e.g. magnet z 10, slice 7, spacing 2.0 gives 6,
		// so a radius of 5 excludes it. A mode outside 0 to 2 leaves the offset at 0, so the
		// magnet passes.
		ImageStack is = MasterControl.get_is();
		double delta = 0;
		if (mode == 0) {
			delta = Math.abs(m.get_grid_pos()._z - slice);
			delta *= is.get_spacing_z();
		} else if (mode == 1) {
			delta = Math.abs(m.get_grid_pos()._x - slice);
			delta *= is.get_spacing_x();
		} else if (mode == 2) {
			delta = Math.abs(m.get_grid_pos()._y - slice);
			delta *= is.get_spacing_y();
		}		
		if (delta < radius) {
			return true;
		}
		return false;
	}

	public void render_magnet(Magnet m, int mode, int slice_number)
	{
		ImageStack is = MasterControl.get_is();
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		// A squared world distance below 0.1 marks the pixel at the centre with the seed colour.
		double eps = 0.1;
		
		boolean anti = m.is_anti();
		
		int col_seed;
		int col_min, col_max;
		if (m.is_on()) {
			// The seed colour literal is the same whether the magnet is on or off; only the inner
			// and outer colours follow the on state.
			col_seed = anti ? -17477 : -4473857;
			col_min = anti ? MagnetColors.ANTI_MAGNET_INNER_COL_ON.getRGB() : MagnetColors.MAGNET_INNER_COL_ON.getRGB(); 
			col_max = anti ? MagnetColors.ANTI_MAGNET_OUTER_COL_ON.getRGB() : MagnetColors.MAGNET_OUTER_COL_ON.getRGB(); 			
		} else {
			col_seed = anti ? -17477 : -4473857;
			col_min = anti ? MagnetColors.ANTI_MAGNET_INNER_COL_OFF.getRGB() : MagnetColors.MAGNET_INNER_COL_OFF.getRGB(); 
			col_max = anti ? MagnetColors.ANTI_MAGNET_OUTER_COL_OFF.getRGB() : MagnetColors.MAGNET_OUTER_COL_OFF.getRGB(); 			
		}

		int min_radius = m.get_min_radius();
		int max_radius = m.get_max_radius();
		
		int min_sqr = min_radius*min_radius;
		int max_sqr = max_radius*max_radius;		
		
		Voxel pos = m.get_grid_pos();
		
		int x0,y0,x1,y1;		
		
		// Half-width of the search box in grid cells, using the finest spacing so the box covers
		// the outer radius along every axis; e.g. radius 5 and minimum spacing 0.5 give r = 11.
		int r = (int)(max_radius / is.get_min_spacing()) + 1;
		
		// Image axes per mode: 0 uses grid x,y; 1 uses grid y,z; any other mode uses grid x,z,
		// matching the slice axes checked in in_range.
		if (mode == 0) {
			x0 = pos._x-r;
			x1 = pos._x+r;
			y0 = pos._y-r;
			y1 = pos._y+r;
		} else if (mode == 1) {
			x0 = pos._y-r;
			x1 = pos._y+r;
			y0 = pos._z-r;
			y1 = pos._z+r;
		} else {
			x0 = pos._x-r;
			x1 = pos._x+r;
			y0 = pos._z-r;
			y1 = pos._z+r;
		}
		
		// Clamping the box to the image keeps every setRGB call inside its bounds.
		if (x0<0) x0=0;
		if (x1>=_w[mode]) x1=_w[mode]-1;
		if (y0<0) y0=0;
		if (y1>=_bimg[mode].getHeight()) y1=_bimg[mode].getHeight()-1;
		
		Point3d magnet_center = cc.grid_to_world_p3d(m.get_grid_pos());
		
		for (int y=y0; y<=y1; ++y) {
			for (int x=x0; x<=x1; ++x) {
				Point3d pixel;
				if (mode == 0) {
					pixel = cc.grid_to_world_p3d(x,y,slice_number);					
				} else if (mode == 1) {
					pixel = cc.grid_to_world_p3d(slice_number, x, y);
				} else {
					pixel = cc.grid_to_world_p3d(x, slice_number, y);
				}
				
				double dist_sqr = pixel.distanceSquared(magnet_center); 
				
				// Radii are compared as squares in world units: up to the min radius gets the
				// inner colour, up to the max radius the outer colour, and pixels beyond are left
				// untouched.
				if (dist_sqr <= max_sqr) {
					if (dist_sqr < eps) {
						_bimg[mode].setRGB(x,y,col_seed);
					} else if (dist_sqr <= min_sqr) {
						_bimg[mode].setRGB(x,y,col_min);
					} else {
						_bimg[mode].setRGB(x,y,col_max);
					}
				}
			}				
		}
	}

	@Override
	public Image render_image(int mode, int slice_number) {
		// clear the image
		for (int i = 0; i < _pixels[mode].length; i++) {
			_pixels[mode][i] = 0;
		}
		
		MagnetManager magnet_manager = MagnetManager.get_instance();
		// Magnets are painted in manager order, so where discs overlap the later magnet's colours
		// win.
		for (Magnet m : magnet_manager.get_magnets()) {
			if (in_range(m, slice_number, m.get_max_radius(), mode)) {
				render_magnet(m, mode, slice_number);
			}
		}
		
		return _bimg[mode];
	}
	
	public void redraw() {
		this.setChanged();
		// Observers receive a redraw request with no payload.
		this.notifyObservers(new Message(M_REQUEST_REDRAW, null));
	}

	public Voxel helperPointToVoxel(Point3d p) {
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
        Point3d pt = new Point3d(cc.world_to_grid_p3d(p));
        // The casts truncate toward zero rather than round, so a grid coordinate of 3.9 becomes 3
        // and -0.5 becomes 0.
        return new Voxel((int)pt.x, (int)pt.y, (int)pt.z);
	}
	
	@Override
	public void update(YObservable yo, Message m) {
		// Class equality rather than instanceof, so subclasses of either type fall through to the
		// base handler. Observing each added magnet and dropping removed ones is what lets a
		// magnet's own changes reach the second branch.
		if (yo.getClass() == MagnetManager.class) {
			if (m._type == MagnetManager.M_MAGNET_ADDED) {
				Magnet magnet = (Magnet)m._obj;
				magnet.addObserver(this, "MagnetRenderer2d");
			} else if (m._type == MagnetManager.M_MAGNET_REMOVED) {
				Magnet magnet = (Magnet)m._obj;
				magnet.deleteObserver(this);
			}
			redraw();
		} else if (yo.getClass() == Magnet.class) {
			redraw();
		} else {
			super.update(yo,m);
		}
	}
	
}
