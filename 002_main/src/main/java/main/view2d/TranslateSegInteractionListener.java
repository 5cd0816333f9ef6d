package main.view2d;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.grid.BitCube;

/**
 * Tool mode MODE_TRANS: dragging with the left button moves the segment the segmentation tool
 * works on (the temporary segment) within the slice plane, by whole voxels. A step is cut so
 * that the segment stays inside the volume.
 */
public class TranslateSegInteractionListener extends V2dInteractionListener {

	/** Voxel under the mouse at the last applied step; null while no drag runs. */
	private Voxel _anchor;

	public TranslateSegInteractionListener() {
		set_cursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ), null, 0, 0 );
	}

	private static Segment get_segment() {
		ImageStack is = MasterControl.get_is();
		if( is.get_state() != 2 ) return null;
		return is.get_segment( ToolSegGen.TMP_SEG_NAME );
	}

	@Override
	public void mousePressed( MouseEvent me ) {
		super.mousePressed( me );
		_anchor = null;
		if( ( me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK ) == 0 ) return;
		Segment seg = get_segment();
		if( seg == null ) return;
		// BitCube.translate moves only the voxels inside the stored box.
		BitCube bc = seg.get_bc();
		bc.calc_bb();
		if( bc.get_bb_min()[0] > bc.get_bb_max()[0] ) return;
		Voxel v = new Voxel();
		if( _v2d.convert_panel_pos_to_voxel( me.getX(), me.getY(), v ) ) _anchor = v;
	}

	@Override
	public void mouseDragged( MouseEvent me ) {
		if( _anchor == null || ( me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK ) == 0 ) return;
		Voxel v = new Voxel();
		if( !_v2d.convert_panel_pos_to_voxel( me.getX(), me.getY(), v ) ) return;
		Segment seg = get_segment();
		if( seg == null ) return;
		BitCube bc = seg.get_bc();
		int[] min = bc.get_bb_min(), max = bc.get_bb_max();
		int dx = clamp( v._x - _anchor._x, -min[0], bc.get_dim_x() - 1 - max[0] );
		int dy = clamp( v._y - _anchor._y, -min[1], bc.get_dim_y() - 1 - max[1] );
		int dz = clamp( v._z - _anchor._z, -min[2], bc.get_dim_z() - 1 - max[2] );
		if( dx == 0 && dy == 0 && dz == 0 ) return;
		seg.translate( dx, dy, dz );
		_anchor.set( _anchor._x + dx, _anchor._y + dy, _anchor._z + dz );
		_v2d.update_magnifier_position();
	}

	@Override
	public void mouseReleased( MouseEvent me ) {
		_anchor = null;
	}

	@Override
	public void didEnd() {
		_anchor = null;
	}

	@Override
	public boolean needsMouse() { return true; }
	@Override
	public boolean needsMouseMotion() { return true; }
}
