package main.view2d;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point2i;

import main.ImageStack;
import main.MasterControl;
import main.seggen.SegGen;

import misc.AxisAlignedBoundingBox;
import misc.Voxel;

/**
 * This listener listens to the mouse drag and mouse move events
 * to modify the bounding box.
 * 
 * Initially, the hover events will change the cursor to give a visual indication
 * that the bb can be modified.
 * 
 * When a mouse press occurs, the helper chosen while hovering is given its
 * source, and the following drag events modify the bb.
 */
public class BBoxInteractionListener extends V2dInteractionListener {
	/**
	 * modification helper is set in response to a hover-enter event
	 */	
	private IBoundingBoxModificationHelper _bb_modify_helper;	
	
	/**
	 * map the mouse coordinates to the correct axes, using the
	 * current viewmode.
	 */
	private int[]  _axis_map = new int[]{0,1,2};		
	private AxisAlignedBoundingBox _bb;
	
	/**
	 * Used twice: as the face distance in snap_to_nearest and as the exclusive bound of
	 * query_for_nearest, so with 9 the probe steps run from 1 to 8.
	 */
	final int _max_allowed_distance = 9;
	
	/**
	 * keep track of the last thing hovered, which is set in the mouse-moved
	 * handler. This is then used to set the source of the helper
	 * when a drag is initiated.
	 */
	private Voxel _last_hovered_voxel;

	
	/**
	 * Keep a record of which direction the user is dragging in.
	 * It is also used to choose the cursor.
	 */
	private enum DragDirection {
		N,
		NE,
		E,
		SE,
		S,
		SW,
		W,
		NW
	}
	
	private int[] get_is_dims() {
		ImageStack image_stack = MasterControl.get_is();
		int[] is_dims = new int[]{
			image_stack.get_dim_x(),
			image_stack.get_dim_y(),
			image_stack.get_dim_z()
		};
		return is_dims;
	}
	
	/**
	 * Moves only the edges named by the drag direction. Each moves to the absolute cursor
	 * position, clamped to the image and to the opposite edge, so the source is never advanced.
	 */
	private class ResizeHelper implements IBoundingBoxModificationHelper {
		private DragDirection _dir;
		private Point2i       _source;
		private AxisAlignedBoundingBox _bb;		
		/**
		 * map the mouse coordinates to the correct axes, using the
		 * current viewmode.
		 */
		private int[]  axis_map = new int[3];
		
		/**
		 * The source is stored remapped, but get_drag_direction gets the raw coordinates because
		 * it remaps them itself; passing temp would remap them twice.
		 */
		public void set_source (int px, int py, int pz) {
			int old_x =px, old_y =py, old_z =pz;
			
			int[] temp =  remap (px, py, pz);			
			px = temp[0]; py = temp[1]; pz = temp[2];
			
			_source = new Point2i (px, py);
			_dir = get_drag_direction (old_x, old_y, old_z);
		}
		
		public ResizeHelper (AxisAlignedBoundingBox bb) {
			_bb = bb;
		}
		
		@Override
		public void modify_bb (int px, int py, int pz) {
			if (_source == null) return;
			
			int[] temp = remap (px, py, pz);			
			px = temp[0]; py = temp[1]; pz = temp[2];
			
			// Shares the outer array, so the map set by the last mouseMoved applies.
			axis_map = _axis_map;
			
			// Source plus increase is just the cursor position. A source x of 10 and a cursor x of
			// 14 put the edge at 14, or at dim-1 if that is smaller.
			int x_increase = px - _source.x;
			int y_increase = py - _source.y;
			
			int[] min_array = _bb.get_min();
			int[] max_array = _bb.get_max();
			
			int[] is_dims = get_is_dims();
			
			// Screen y grows downward, so N and S move the min and max of the vertical axis. The
			// third axis is never touched.
			switch (_dir) {
			
				case N:  min_array[axis_map[1]] = clamp (_source.y + y_increase, 0, max_array[axis_map[1]]); break;
				case NE:
					min_array[axis_map[1]] = clamp (_source.y + y_increase, 0, max_array[axis_map[1]]);
					max_array[axis_map[0]] = clamp (_source.x + x_increase, min_array[axis_map[0]], is_dims[axis_map[0]] - 1);
					break;			
				case E:  max_array[axis_map[0]] = clamp (_source.x + x_increase, min_array[axis_map[0]], is_dims[axis_map[0]] - 1); break;
				case SE:
					max_array[axis_map[0]] = clamp (_source.x + x_increase, min_array[axis_map[0]], is_dims[axis_map[0]] - 1);
					max_array[axis_map[1]] = clamp (_source.y + y_increase, min_array[axis_map[1]], is_dims[axis_map[1]] - 1);
					break;
				case S:  max_array[axis_map[1]] = clamp (_source.y + y_increase, min_array[axis_map[1]], is_dims[axis_map[1]] - 1); break;
				case SW:
					max_array[axis_map[1]] = clamp (_source.y + y_increase, min_array[axis_map[1]], is_dims[axis_map[1]] - 1);
					min_array[axis_map[0]] = clamp (_source.x + x_increase, 0, max_array[axis_map[0]]);
					break;
				case W:  min_array[axis_map[0]] = clamp (_source.x + x_increase, 0, max_array[axis_map[0]]); break;
				case NW:
					min_array[axis_map[1]] = clamp (_source.y + y_increase, 0, max_array[axis_map[1]]);
					min_array[axis_map[0]] = clamp (_source.x + x_increase, 0, max_array[axis_map[0]]);
					break;
			}
			_bb.set_changed();
		}		
	}
	
	/**
	 * Moves both ends of both view axes by the same step, so the box keeps its size.
	 */
	private class PanHelper implements IBoundingBoxModificationHelper {
		private Point2i                _source;
		private AxisAlignedBoundingBox _bb;		
		/**
		 * map the mouse coordinates to the correct axes, using the
		 * current viewmode.
		 */
		private int[]  axis_map = new int[3];
		
		public PanHelper (AxisAlignedBoundingBox bb) {
			_bb = bb;
		}
		
		@Override
		public void modify_bb (int px, int py, int pz) {
			
			int[] temp =  remap (px, py, pz);			
			px = temp[0]; py = temp[1]; pz = temp[2];
			
			// Remapping before this check is harmless; nothing is written without a source.
			if (_source == null) return;
			axis_map = _axis_map;		
			int x_diff = px - _source.x;
			int y_diff = py - _source.y;
			
			int[] bb_max = _bb.get_max();
			int[] bb_min = _bb.get_min();
			
			int[] is_dims = get_is_dims();
			x_diff = clamp (x_diff, -bb_min[axis_map[0]], is_dims[axis_map[0]] - 1 - bb_max[axis_map[0]]);
			y_diff = clamp (y_diff, -bb_min[axis_map[1]], is_dims[axis_map[1]] - 1 - bb_max[axis_map[1]]);
			
			int new_x_max = bb_max[axis_map[0]] + x_diff;
			int new_y_max = bb_max[axis_map[1]] + y_diff;
			int new_x_min = bb_min[axis_map[0]] + x_diff;
			int new_y_min = bb_min[axis_map[1]] + y_diff;
			
			bb_max[axis_map[0]] = new_x_max;
			bb_max[axis_map[1]] = new_y_max;
			
			bb_min[axis_map[0]] = new_x_min;
			bb_min[axis_map[1]] = new_y_min;

			_bb.set_changed();
			
			// Advancing the source makes each step incremental. A source of (5,5) and a cursor at
			// (7,5) shift the box by 2 in x, then the source becomes (7,5).
			_source.x = px;
			_source.y = py;
		}
		
		public void set_source (int px, int py, int pz) {
			int[] temp =  remap (px, py, pz);
			
			px = temp[0]; py = temp[1]; pz = temp[2];
			_source = new Point2i (px, py);
		}
	}
	
	private interface IBoundingBoxModificationHelper {
		public void modify_bb (int px, int py, int pz);
		public void set_source (int px, int py, int pz);
	}

	
	// a snap is successful if it is near the BB. it will also snap if the
	// voxel is exactly on the edge, which indicates that it can be resized
	// without necessarily clicking right on a corner.
	// it is also possible to snap if you're near a bb face, such that the
	// bb can be resized along that face.
	private class SnapResult {
		private Voxel _snapped_to;
		public void set_voxel (Voxel v) { _snapped_to = v; }
		public Voxel get_voxel() { return _snapped_to; }
		
		/**
		 * @return true if a voxel has been snapped to.
		 */
		public boolean is_valid_snap() {
			if (_snapped_to != null) return true;
			
			return false;
		}
	}
	
	/**
	 * collect the voxels under the panel positions up to max_distance
	 * away from (x, y) in the eight directions.
	 */
	private List<Voxel> query_for_nearest (int x, int y, int max_distance) {
		// Rings are added nearest first, so callers scanning in order meet closer voxels first.
		// The contains check drops voxels that several panel positions map to, as judged by
		// Voxel.equals.
		LinkedList<Voxel> reachable_neighbours = new LinkedList <Voxel>();

		Point2i[] points =  new Point2i[]{
			new Point2i(),
			new Point2i(),
			new Point2i(),
			new Point2i(),
			new Point2i(),
			new Point2i(),
			new Point2i(),
			new Point2i()
		};
		
		// Probes steps 1 to max_distance-1 in eight directions. With 9, at most 64 panel positions
		// are probed, never (x, y) itself.
		for (int i = 1; i < max_distance; ++i) {
			points[0].set(x + i, y + i);
			points[1].set(x + i, y);
			points[2].set(x, y + i);
			points[3].set(x - i, y);
			points[4].set(x,     y - i);
			points[5].set(x - i, y - i);
			points[6].set(x - i, y + i);
			points[7].set(x + i, y - i);
			for (int k = 0; k < 8; ++k) {
				Voxel v = new Voxel();
				_v2d.convert_panel_pos_to_voxel(points[k].x, points[k].y, v);
				if (!reachable_neighbours.contains(v)) {
					reachable_neighbours.add(v);
				}
			}
		}
		
		return reachable_neighbours;
	}

	/**
	 * Returns an empty result when the cursor lies on the face parallel to the viewport and is not
	 * within range of the in-view faces. In that case the hover does not snap.
	 */
	private SnapResult snap_to_nearest (int x, int y) {
		Voxel v = new Voxel();
		SnapResult result = new SnapResult();
		_v2d.convert_panel_pos_to_voxel(x, y, v);
		
		// check extra constraints using the current viewmode
		//
		switch (_v2d.get_model().get_view_mode()) {
		case Viewport2d.VIEWMODE_T:
			if (_bb.is_on_z_face(v) && !(_bb.is_on_x_face_within_distance(v, _max_allowed_distance)) && !(_bb.is_on_y_face_within_distance(v, _max_allowed_distance))) return result;
			break;
		case Viewport2d.VIEWMODE_S:
			if (_bb.is_on_x_face(v) && !(_bb.is_on_y_face_within_distance(v, _max_allowed_distance)) && !(_bb.is_on_z_face_within_distance(v, _max_allowed_distance))) return result;
			break;
		case Viewport2d.VIEWMODE_F:
			if (_bb.is_on_y_face(v) && !(_bb.is_on_x_face_within_distance(v, _max_allowed_distance)) && !(_bb.is_on_z_face_within_distance(v, _max_allowed_distance))) return result;
			break;
		}
				// An exact edge hit wins over any neighbour.
				if (_bb.is_on_edge(v)) {
					result.set_voxel(v);
					return result;
				} else {
					List<Voxel> snap_to_candidates = query_for_nearest (x, y, _max_allowed_distance);
					for (Voxel candidate : snap_to_candidates) {
						// A corner anywhere in range returns at once, beating a face voxel kept
						// earlier.
						if (_bb.is_bb_corner(candidate)) {
							result.set_voxel(candidate);
							return result;
						} else {
							// snap to any point on a face normal to the current viewport
							if (!result.is_valid_snap()) {
								switch (_v2d.get_model().get_view_mode()) {
									case Viewport2d.VIEWMODE_T:
										if (_bb.is_on_x_face(candidate) || _bb.is_on_y_face(candidate)) {
											result.set_voxel(candidate);
										}
										break;				
									case Viewport2d.VIEWMODE_S:
										if (_bb.is_on_z_face(candidate) || _bb.is_on_y_face(candidate)) {
											result.set_voxel(candidate);
										}
										break;
									case Viewport2d.VIEWMODE_F:
										if (_bb.is_on_x_face(candidate) || _bb.is_on_z_face(candidate)) {
											result.set_voxel(candidate);
										}
										break;
								}
							}
						}
				   }
				}
		return result;
	}

	/**
	 * Reorder the coordinates so that the current viewmode's
	 * horizontal and vertical axes come first.
	 */
	private int[] remap (int px, int py, int pz) {
		int[] coord_array = new int[]{px, py, pz};
		return new int[] {
			coord_array[_axis_map[0]],
			coord_array[_axis_map[1]],
			coord_array[_axis_map[2]],
		};		
	}
	
	private DragDirection get_drag_direction (int x, int y, int z) {
		DragDirection dir = null;
		
		int[] min_array = _bb.get_min();
		int[] max_array = _bb.get_max();
		
		int[] temp =  remap (x, y, z);		
		x = temp[0]; y = temp[1]; z = temp[2];
		
		// Corners are tested before single edges so that a corner voxel gets a diagonal direction.
		// A voxel on no edge gives null.
		if (x == max_array[_axis_map[0]] && y == max_array[_axis_map[1]])
			dir = DragDirection.SE; 
		else if (x == min_array[_axis_map[0]] && y == max_array[_axis_map[1]])
			dir = DragDirection.SW;
		else if (x == max_array[_axis_map[0]] && y == min_array[_axis_map[1]])
			dir = DragDirection.NE;
		else if (x == min_array[_axis_map[0]] && y == min_array[_axis_map[1]])
			dir = DragDirection.NW;
		else if (x == max_array[_axis_map[0]])
			dir = DragDirection.E;
		else if (y == max_array[_axis_map[1]])
			dir = DragDirection.S;
		else if (x == min_array[_axis_map[0]])
			dir = DragDirection.W;
		else if (y == min_array[_axis_map[1]])
			dir = DragDirection.N;

		return dir;
	}

	private Cursor get_cursor_for_drag_direction (DragDirection dir) {
		// A null direction keeps the default cursor.
		int cursor = Cursor.DEFAULT_CURSOR;
		
		if (dir == DragDirection.NE)
			cursor =  Cursor.NE_RESIZE_CURSOR;
		else
		if (dir == DragDirection.SW)
			cursor =  Cursor.SW_RESIZE_CURSOR;
		else
		if (dir == DragDirection.E)
			cursor =  Cursor.E_RESIZE_CURSOR;
		else
		if (dir == DragDirection.W)
			cursor =  Cursor.W_RESIZE_CURSOR;
		else
		if (dir == DragDirection.N)
			cursor =  Cursor.N_RESIZE_CURSOR;
		else
		if (dir == DragDirection.S)
			cursor =  Cursor.S_RESIZE_CURSOR;
		else
		if (dir == DragDirection.NW)
			cursor =  Cursor.NW_RESIZE_CURSOR;
		else
		if (dir == DragDirection.SE)
			cursor =  Cursor.SE_RESIZE_CURSOR;
		
		return Cursor.getPredefinedCursor (cursor);
	}

	private void init() {
		// The box is fetched on each activation and shared with the helpers built later.
		_bb = SegGen.get_seg_gen_bb();
	}

	@Override
	public void mouseDragged (MouseEvent me) {
		if (_bb_modify_helper == null) return;
		Voxel v = new Voxel();
		_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
		_bb_modify_helper.modify_bb(v._x, v._y, v._z);
	}
	
	/**
	 * An unknown viewmode leaves the previous mapping in place.
	 */
	public void set_axis_map_for_viewmode (int viewmode) {
		switch (viewmode) {
		case Viewport2d.VIEWMODE_T:
			// default linear mapping
			_axis_map[0] = 0;
			_axis_map[1] = 1;
			_axis_map[2] = 2;
			break;
		case Viewport2d.VIEWMODE_S:
			_axis_map[0] = 1;
			_axis_map[1] = 2;
			_axis_map[2] = 0;
			break;
		case Viewport2d.VIEWMODE_F:
			_axis_map[0] = 0;
			_axis_map[1] = 2;
			_axis_map[2] = 1;
			break;
		}		
	}
	
	@Override
	public void mouseMoved (MouseEvent me) {
		// check the viewport to see if the mouse hovered over
		// one of the corners. 
		SnapResult result = snap_to_nearest (me.getX(), me.getY());
					
		// default cursor
		Cursor cursor = Cursor.getDefaultCursor();
		
		// Must run before get_drag_direction below, which reads the map; snap_to_nearest does not
		// use it.
		set_axis_map_for_viewmode (_v2d.get_model().get_view_mode());
		
		// A new helper is built on every snapping or inside hover, so the kind chosen last before
		// the press is the one that drags.
		if (result.is_valid_snap()) {
			Voxel v = result.get_voxel();
			_bb_modify_helper = new ResizeHelper(_bb);
			_last_hovered_voxel = v;
			cursor = get_cursor_for_drag_direction(get_drag_direction (v._x, v._y, v._z));
		} else {
			Voxel v = new Voxel();
			_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
			_bb_modify_helper = null;
			_last_hovered_voxel = null;
			if (_bb.is_inside(v)) {
				_bb_modify_helper = new PanHelper(_bb);
				_last_hovered_voxel = v;
				cursor = Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR);
			}			
		}		
		set_cursor (cursor, null, 0, 0);		
	}	

	@Override
	public void mousePressed (MouseEvent me) {
		if (_last_hovered_voxel == null || _bb_modify_helper == null) return;
		// The source is the hovered voxel, which may be a snapped neighbour rather than the voxel
		// under the press.
		Voxel v = _last_hovered_voxel;
		_bb_modify_helper.set_source (v._x, v._y, v._z);
		super.mousePressed (me);
	}	
	
	private void release_helper() {
		if (_bb_modify_helper != null) {
			_bb_modify_helper = null;
		}
	}

	/**
	 * stop the bb modification when the button is released.
	 */
	@Override
	public void mouseReleased (MouseEvent me) {
		release_helper();
	}
	
	@Override
	public void willBegin() {
		init();
	}

	@Override
	public void didEnd() {
		release_helper();
	}	

	@Override
	public boolean needsMouse() { return true; }
	@Override
	public boolean needsMouseMotion() { return true; }	
}
