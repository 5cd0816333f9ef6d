/*
 * Turns left-button presses into seed edits on the shared image stack, where Shift toggles a seed
 * and a plain click replaces the seed. Releasing Space starts or stops region growing.
 */
package main.view2d;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import main.ImageStack;
import main.MasterControl;
import main.seggen.SegGenRegionGrowGUI;

import misc.Voxel;

public class SeedInteractionListener extends V2dInteractionListener {
	
	public void mousePressed(MouseEvent me) {
		int modifiers = me.getModifiersEx();		
		if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0) {
			Voxel v = new Voxel();
			// A false return means the press maps to no voxel, so no seed changes.
			if (_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v)) {
				ImageStack image_stack = MasterControl.get_is(); 
				Voxel seed = new Voxel (v._x, v._y, v._z);
				if (me.isShiftDown()) {
					image_stack.add_or_remove_seed(seed);
				} else {
					image_stack.set_seed(seed);
				}
			}
		}
		// Runs for every press, whether or not the left button is down.
		super.mousePressed(me);
	}
	
	public void keyReleased (KeyEvent key_event) {
		if (key_event.getKeyCode() == KeyEvent.VK_SPACE) {
			SegGenRegionGrowGUI.start_stop();
		}
	}
	
	public void willBegin() { }
	public void didEnd() { }
	public boolean needsMouse() { return true; }
	public boolean needsKeyboard() { return true; }
}
