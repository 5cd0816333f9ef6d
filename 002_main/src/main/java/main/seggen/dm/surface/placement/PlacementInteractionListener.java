/*
 * Lets the user place a segment in the 2D view. Dragging with the left button moves the segment by
 * voxel deltas, at most once per 10 ms. Keys drive the PlacementController: W/A/S/D translate, Q/E
 * rotate, F/R resize. A left-button press must come before a drag, because it records the voxel
 * that the first move is measured from.
 */
package main.seggen.dm.surface.placement;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import main.Segment;
import main.view2d.V2dInteractionListener;

import misc.Voxel;

public class PlacementInteractionListener extends V2dInteractionListener
{
	/**
	 * Voxel position of the last applied move, so each drag step translates by the offset from
	 * there rather than from the press point.
	 */
	private int _last_x;
	
	private int _last_y;
	
	private int _last_z;
	
	/**
	 * Time in ms of the last applied move; starting at 0 lets the first drag step pass the
	 * throttle.
	 */
	private long _last_time = 0;
	
	private Segment seg;
	
	private PlacementController pc;
	
	public PlacementInteractionListener(Segment seg, PlacementController pc)
	{
		this.seg = seg;
		this.pc = pc;
		set_cursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), null, 0, 0);
	}
	
	@Override
	public void mousePressed(MouseEvent me)
	{
		int modifiers = me.getModifiersEx();
		if((modifiers & MouseEvent.BUTTON1_DOWN_MASK)!=0){
			Voxel v = new Voxel();
			_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
			_last_x = v._x;
			_last_y = v._y;
			_last_z = v._z;
		}
		super.mousePressed(me);
	}
	
	@Override
	public void mouseDragged(MouseEvent me)
	{
		int modifiers = me.getModifiersEx();
		if((modifiers & MouseEvent.BUTTON1_DOWN_MASK)!=0){
			Voxel v = new Voxel();
			_v2d.convert_panel_pos_to_voxel(me.getX(), me.getY(), v);
			// Skipped events leave _last_* unchanged, so their motion is folded into the next
			// applied move. For example, if x goes from 5 to 6 (skipped) and then to 8, the
			// segment gets one translate of 3.
			if((System.currentTimeMillis()-_last_time)>10){
				_last_time = System.currentTimeMillis();
				// move
				seg.translate(v._x - _last_x, v._y - _last_y, v._z - _last_z);
				_last_x = v._x;
				_last_y = v._y;
				_last_z = v._z;
			}
		}
		// Runs for every drag event, whether it was throttled or not and whatever button is held.
		_v2d.update_magnifier_position();
		_v2d.repaint();
	}
	
	@Override
	public boolean needsKeyboard()
	{
		return true;
	}
	
	@Override
	public boolean needsMouse()
	{
		return true;
	}
	
	@Override
	public boolean needsMouseMotion()
	{
		return true;
	}
	
	
	@Override
	public void willBegin(){
		//nothing to do
	}
	
	@Override
	public void didEnd(){
		//nothing to do
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		// With Shift, an explicit step of 1 (or 1.0) is passed; without Shift, the one-argument
		// overload chooses the step. F resizes index 0 and R resizes index 1.
		switch(e.getKeyCode()){
			case KeyEvent.VK_W:
				if(e.isShiftDown()){
					pc.translate(PlacementController.Direction.UP, 1);
				}else{
					pc.translate(PlacementController.Direction.UP);
				}
				break;
			case KeyEvent.VK_S:
				if(e.isShiftDown()){
					pc.translate(PlacementController.Direction.DOWN, 1);
				}else{
					pc.translate(PlacementController.Direction.DOWN);
				}
				break;
			case KeyEvent.VK_A:
				if(e.isShiftDown()){
					pc.translate(PlacementController.Direction.LEFT, 1);
				}else{
					pc.translate(PlacementController.Direction.LEFT);
				}
				break;
			case KeyEvent.VK_D:
				if(e.isShiftDown()){
					pc.translate(PlacementController.Direction.RIGHT, 1);
				}else{
					pc.translate(PlacementController.Direction.RIGHT);
				}
				break;
			case KeyEvent.VK_Q:
				if(e.isShiftDown()){
					pc.rotate(PlacementController.CLOCK, 1.0);
				}else{
					pc.rotate(PlacementController.CLOCK);
				}
				break;
			case KeyEvent.VK_E:
				if(e.isShiftDown()){
					pc.rotate(PlacementController.COUNTERCLOCK, 1.0);
				}else{
					pc.rotate(PlacementController.COUNTERCLOCK);
				}
				break;
			
			case KeyEvent.VK_F:
				if(e.isShiftDown()){
					pc.resize(0, 1.0);
				}else{
					pc.resize(0);
				}
				break;
			case KeyEvent.VK_R:
				if(e.isShiftDown()){
					pc.resize(1, 1.0);
				}else{
					pc.resize(1);
				}
				break;
		}
	}
	
}
