/*
 * Picks mesh elements under the mouse and changes the editor model's selection, but only when
 * SHIFT or CTRL is held on a press. The canvas's current mode decides whether a vertex, a triangle
 * or an edge is picked. enable attaches this listener to the canvas and calls set_ob_enabled on
 * it, and disable undoes both.
 */
package main.seggen.dm.editor.mousemodes;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import main.seggen.dm.editor.DMCanvas;
import main.seggen.dm.editor.MyEditorModel;

import misc.linkedsurface.LinkedTriaSurface;

public class OrbitMode extends AbstractMode implements MouseListener {

	public OrbitMode(DMCanvas canvas) {
		super(canvas);
	}

	@Override
	public void mouseClicked(MouseEvent e) {	}

	@Override
	public void mouseEntered(MouseEvent e) {	}

	@Override
	public void mouseExited(MouseEvent e) {	}

	@Override
	public void mousePressed(MouseEvent e) {
		final int x = e.getX();
		final int y = e.getY();
		
		// disable if no modifiers (SHIFT or STRG)
		if ( (e.getModifiers() & InputEvent.SHIFT_MASK) == 0 && 
				(e.getModifiers() & InputEvent.CTRL_MASK) == 0)
			return;
		
		// in case of *vertex* mode: pick a vert
		int mode = _canvas.get_mode();
		
		// Vertices are always toggled in or out of the selection, whichever modifier is held.
		if (mode == DMCanvas.MODE_VERT) {
			LinkedTriaSurface.LinkedVert v = _canvas.get_closest_vert(x, y);
			if (v != null)
				MyEditorModel.get_instance().add_or_remove_selected_vert(v);	
		} else if (mode == DMCanvas.MODE_TRIA) {
			LinkedTriaSurface.LinkedTria t = _canvas.get_closest_tria(x, y);
			// SHIFT adds or removes the triangle from the current selection; CTRL alone makes it
			// the only selected triangle.
			if (t != null)
				if ( (e.getModifiers() & InputEvent.SHIFT_MASK) != 0)
					MyEditorModel.get_instance().add_or_remove_selected_tria(t);
				else
					MyEditorModel.get_instance().select_tria(t);
		} else {
			// Any mode other than vertex or triangle is handled as edge mode.
			LinkedTriaSurface.LinkedEdge e_ = _canvas.get_closest_edge(x, y);
			if (e_ != null)
				if ( (e.getModifiers() & InputEvent.SHIFT_MASK) != 0)
					MyEditorModel.get_instance().add_or_remove_selected_edge(e_);
				else 
					MyEditorModel.get_instance().select_edge(e_);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {	}

	@Override
	public void enable() {
		_canvas.addMouseListener(this);
		_canvas.set_ob_enabled();
	}

	@Override
	public void disable() {
		_canvas.removeMouseListener(this);
		_canvas.set_ob_disabled();
	}
}
