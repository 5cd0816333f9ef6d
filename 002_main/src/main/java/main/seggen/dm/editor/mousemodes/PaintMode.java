/*
 * Adds or removes labels on mesh elements as the mouse is pressed or dragged over the canvas. Each
 * press and each drag event goes through paint, which is throttled and then, by the canvas mode,
 * labels the closest vertex, the neighbours of the closest triangle, or the closest edge. The
 * labels come from the selection in the matching YDMEditor panel. The constructor's value fixes
 * whether paint adds or removes labels, and enable and disable attach and detach both listeners
 * together.
 */
package main.seggen.dm.editor.mousemodes;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.LinkedList;

import main.seggen.dm.editor.DMCanvas;
import main.seggen.dm.editor.EditorTools;
import main.seggen.dm.editor.MyEditorModel;
import main.seggen.dm.editor.TriaPanel;
import main.seggen.dm.editor.YDMEditor;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;

public class PaintMode extends AbstractMode implements MouseMotionListener, MouseListener {
	public static int ADD_LABELS = 0;
	public static int REM_LABELS = 1;
	public static int ADD_SELECT = 2;
	public static int REM_SELECT = 3;


	/**
	 * Compared against ADD_LABELS and REM_LABELS in paint; any other value makes paint do nothing
	 * after its throttle check.
	 */
	private int _mode; 
	/**
	 * Starts at 0, so the first paint call always passes the throttle.
	 */
	private long _last_paint_time = 0;
	
	public PaintMode(DMCanvas canvas, int paint) {
		super(canvas);
		_mode = paint;
	}
	
	private void paint(int x, int y) {
		// check timer s.t. paint gets executed no more than 50 times/sec		
		final long paint_time = System.currentTimeMillis();
		// Events less than 20 ms after the last accepted one are dropped. Example: accepted at
		// 1000 ms, an event at 1015 is skipped, and one at 1021 runs and becomes the new
		// reference.
		if (paint_time - _last_paint_time < 20)
			return;
		else
			_last_paint_time = paint_time;
		
		int mode = _canvas.get_mode();
		MyEditorModel mem = MyEditorModel.get_instance();
		
		if (mode == DMCanvas.MODE_VERT) {
			LinkedTriaSurface.LinkedVert v = _canvas.get_closest_vert(x, y);
			if (v != null)
				if (_mode == ADD_LABELS)
					mem.add_labels_to_vert(YDMEditor._vert_panel.get_selected_global(), v);
				else if (_mode == REM_LABELS)
					mem.del_labels_from_vert(YDMEditor._vert_panel.get_selected_global(), v);
		} else if (mode == DMCanvas.MODE_TRIA) {
			LinkedTriaSurface.LinkedTria t = _canvas.get_closest_tria(x, y);
			if (t != null) {
				TriaPanel tp = YDMEditor._tria_panel;
				LinkedList<Label<LinkedTriaSurface.LinkedTria>> selected = tp.get_selected_global();
				// In triangle mode nothing happens if no triangle labels are selected in the
				// panel.
				if (selected == null || selected.size() == 0)
					return;
				// Labels go to the whole set returned by EditorTools.get_neighbours for the picked
				// triangle, not only to the triangle itself.
				HashSet<LinkedTriaSurface.LinkedTria> neighbours = EditorTools.get_neighbours(t);
				if (_mode == ADD_LABELS)
					mem.add_labels_to_trias(selected, neighbours);
				else if (_mode == REM_LABELS)
					mem.del_labels_from_trias(selected, neighbours);
			}
		} else {
			LinkedTriaSurface.LinkedEdge e = _canvas.get_closest_edge(x, y);
			if (e != null) {
				if (_mode == ADD_LABELS)
					mem.add_labels_to_edge(YDMEditor._edge_panel.get_selected_global(), e);
				else if (_mode == REM_LABELS)
					mem.del_labels_from_edge(YDMEditor._edge_panel.get_selected_global(), e);

			}
			
		}
		
	}
	
	@Override
	public void enable() {
		_canvas.addMouseMotionListener(this);
		_canvas.addMouseListener(this);
	}
	
	@Override
	public void disable() {
		_canvas.removeMouseMotionListener(this);
		_canvas.removeMouseListener(this);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		paint(e.getX(), e.getY());
		
	}

	@Override
	public void mouseMoved(MouseEvent e) { }

	@Override
	public void mouseClicked(MouseEvent e) { }

	@Override
	public void mouseEntered(MouseEvent e) { }

	@Override
	public void mouseExited(MouseEvent e) { }

	@Override
	public void mousePressed(MouseEvent e) {
		// Painting on press as well as on drag means a single click labels one element.
		paint(e.getX(), e.getY());
	}

	@Override
	public void mouseReleased(MouseEvent e) {	}
}
