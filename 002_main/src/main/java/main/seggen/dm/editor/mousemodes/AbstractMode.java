/*
 * Base for canvas mouse modes: each keeps the DMCanvas it acts on and implements enable and
 * disable.
 */
package main.seggen.dm.editor.mousemodes;

import main.seggen.dm.editor.DMCanvas;

public abstract class AbstractMode {
	public abstract void enable();
	public abstract void disable();
	
	protected DMCanvas _canvas;
	protected char _key;
	
	public AbstractMode(DMCanvas canvas) {
		_canvas = canvas;
	}

}
