package main.view2d;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.seggen.SegGenManual;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.BitMask;
import misc.grid.RegularGrid3i;

import settings.Settings;

/**
 * Tool modes MODE_DRAW / MODE_ERASE: the left button paints (or erases) the brush mask into the
 * segment the segmentation tool works on (the temporary segment), in the slice plane of the
 * view, centred at the voxel under the mouse. Strokes are filled in between mouse events. With
 * the SegGenManual option "Use Limitation" (toggled while Shift is held) only voxels whose value
 * lies in its range are changed. The brush image is shown zoomed as the cursor.
 */
public class SegDrawInteractionListener extends V2dInteractionListener {

	/** true: draw, false: erase */
	private final boolean _draw;

	private BitMask _mask;

	/** Voxel of the last brush stamp of the current stroke; null while no stroke runs. */
	private Voxel _last;

	public SegDrawInteractionListener( boolean draw ) {
		_draw = draw;
	}

	/**
	 * Sets the brush. The mask covers the non-transparent pixels of img; the hotspot of the cursor
	 * is the mask centre, so the cursor shows where the mask lands.
	 */
	public void set_brush_mask_cursor( BitMask bm, Image img ) {
		_mask = bm;
		int w = img.getWidth( null ), h = img.getHeight( null );
		if( w <= 0 || h <= 0 ) {
			set_cursor( ImageZoomer.NO_CURSOR, null, 0, 0 );
			return;
		}
		BufferedImage bi = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
		bi.getGraphics().drawImage( img, 0, 0, null );
		// The mask was cut from the box of the non-zero pixels of the image.
		int min_x = w, min_y = h;
		for( int y = 0; y < h; y++ )
			for( int x = 0; x < w; x++ )
				if( bi.getRGB( x, y ) != 0 ) {
					min_x = Math.min( min_x, x );
					min_y = Math.min( min_y, y );
				}
		if( min_x == w ) { min_x = 0; min_y = 0; }
		int hot_x = Math.min( w - 1, min_x + bm.get_dim_x()/2 );
		int hot_y = Math.min( h - 1, min_y + bm.get_dim_y()/2 );
		set_cursor( ImageZoomer.NO_CURSOR, bi, hot_x, hot_y );
	}

	@Override
	public void mousePressed( MouseEvent me ) {
		super.mousePressed( me );
		_last = null;
		if( ( me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK ) == 0 ) return;
		Voxel v = new Voxel();
		if( !_v2d.convert_panel_pos_to_voxel( me.getX(), me.getY(), v ) ) return;
		ToolSegGen.add_undo_point( MasterControl.get_is().get_segment( ToolSegGen.TMP_SEG_NAME ) );
		paint_stroke( v, v, me.isShiftDown() );
		_last = v;
	}

	@Override
	public void mouseDragged( MouseEvent me ) {
		if( ( me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK ) == 0 ) return;
		Voxel v = new Voxel();
		if( !_v2d.convert_panel_pos_to_voxel( me.getX(), me.getY(), v ) ) return;
		if( _last == null )
			ToolSegGen.add_undo_point( MasterControl.get_is().get_segment( ToolSegGen.TMP_SEG_NAME ) );
		paint_stroke( _last == null ? v : _last, v, me.isShiftDown() );
		_last = v;
		_v2d.update_magnifier_position();
	}

	@Override
	public void mouseReleased( MouseEvent me ) {
		_last = null;
	}

	@Override
	public void didEnd() {
		_last = null;
	}

	/**
	 * Stamps the brush at every voxel on the line from a to b (both in the current slice).
	 */
	private void paint_stroke( Voxel a, Voxel b, boolean shift ) {
		ImageStack is = MasterControl.get_is();
		Segment seg = is.get_segment( ToolSegGen.TMP_SEG_NAME );
		if( _mask == null || seg == null || is.get_state() != 2 ) return;
		int[] range = shift ^ Settings.get_bool_option( SegGenManual.class, SegGenManual.USE_VARIANCE )
			? get_limitation() : null;

		BitCube bc = seg.get_bc();
		int mode = _v2d.get_model().get_view_mode();
		int[] pa = to_plane( a, mode ), pb = to_plane( b, mode );
		int slice = pa[2];
		int steps = Math.max( Math.abs( pb[0] - pa[0] ), Math.abs( pb[1] - pa[1] ) );
		int mw = _mask.get_dim_x(), mh = _mask.get_dim_y();
		int[] bb_min = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
		int[] bb_max = { Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		RegularGrid3i vc = is.get_voxel_cube();
		for( int s = 0; s <= steps; s++ ) {
			double t = steps == 0 ? 0 : (double)s/steps;
			int cu = (int)Math.round( pa[0] + t*( pb[0] - pa[0] ) ) - mw/2;
			int cv = (int)Math.round( pa[1] + t*( pb[1] - pa[1] ) ) - mh/2;
			for( int my = 0; my < mh; my++ )
				for( int mx = 0; mx < mw; mx++ ) {
					if( !_mask.getXY( mx, my ) ) continue;
					int[] p = to_volume( cu + mx, cv + my, slice, mode );
					if( !vc.is_inside( p[0], p[1], p[2] ) ) continue;
					if( range != null ) {
						int value = vc.get( p[0], p[1], p[2] );
						if( value < range[0] || value > range[1] ) continue;
					}
					bc.setXYZ( p[0], p[1], p[2], _draw );
					for( int i = 0; i < 3; i++ ) {
						bb_min[i] = Math.min( bb_min[i], p[i] );
						bb_max[i] = Math.max( bb_max[i], p[i] );
					}
				}
		}
		if( bb_min[0] > bb_max[0] ) return;
		bc.calc_bb( bb_min[0], bb_min[1], bb_min[2], bb_max[0], bb_max[1], bb_max[2] );
		seg.new_data( true );
	}

	/**
	 * The value interval of the SegGenManual limitation (as its preview marks it), or null if it
	 * needs a seed and there is none.
	 */
	private static int[] get_limitation() {
		ImageStack is = MasterControl.get_is();
		Object type = Settings.get_enum_option( SegGenManual.class, SegGenManual.OPT_VALUE_TYPE );
		if( type == SegGenManual.ValueTypes.MINMAX ) {
			return new int[] {
				Settings.get_int_option( SegGenManual.class, SegGenManual.MIN ),
				Settings.get_int_option( SegGenManual.class, SegGenManual.MAX ) };
		}
		LinkedList<Voxel> seeds = is.get_seeds();
		if( seeds.isEmpty() ) return null;
		Voxel seed = seeds.getFirst();
		int value = is.get_voxel_cube().get( seed._x, seed._y, seed._z );
		int d;
		if( type == SegGenManual.ValueTypes.HISTORANGE )
			d = Settings.get_int_option( SegGenManual.class, SegGenManual.HISTORANGE );
		else
			d = (int)( value*Settings.get_double_option( SegGenManual.class, SegGenManual.VARIANCE ) );
		return new int[] { value - d, value + d };
	}

	/** Image x, image y and slice of a voxel in the given view mode. */
	private static int[] to_plane( Voxel v, int mode ) {
		if( mode == Viewport2d.VIEWMODE_T ) return new int[] { v._x, v._y, v._z };
		if( mode == Viewport2d.VIEWMODE_S ) return new int[] { v._y, v._z, v._x };
		return new int[] { v._x, v._z, v._y };
	}

	/** Voxel of image position (u, v) on the given slice in the given view mode. */
	private static int[] to_volume( int u, int v, int slice, int mode ) {
		if( mode == Viewport2d.VIEWMODE_T ) return new int[] { u, v, slice };
		if( mode == Viewport2d.VIEWMODE_S ) return new int[] { slice, u, v };
		return new int[] { u, slice, v };
	}

	@Override
	public boolean needsMouse() { return true; }
	@Override
	public boolean needsMouseMotion() { return true; }
}
