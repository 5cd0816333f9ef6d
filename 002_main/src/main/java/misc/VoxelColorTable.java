/*
 * Fills an int table, one entry per index, with colours packed as alpha, red, green and blue bytes
 * that ramp from min to max, either in grey or along a three-sine pseudo-colour scale. _colors
 * stays all zeros until init_roi_func runs, and CUSTOM leaves it unchanged.
 */
package misc;

public final class VoxelColorTable {

	public enum VoxelColorMode {
		GREY,
		PSEUDO,
		CUSTOM
	}

	private static final double PI_2 = Math.PI/2.0d;
	private static final double SPEC = 5.497787143782138d;

	public final int[] _colors;
	
	public VoxelColorTable(final int dim) {
		_colors = new int[dim];
	}
	
	public final void init_roi_func(final int min, final int max, final VoxelColorMode color_mode) {
		if(color_mode == VoxelColorMode.GREY) {
			for(int i = 0; i < _colors.length; i++) {
				_colors[i] = create_grey_color(i, min, max);
			}
		}
		else if(color_mode == VoxelColorMode.PSEUDO) {
			for(int i = 0; i < _colors.length; i++) {
				_colors[i] = create_pseudo_color(i, min, max);
			}
		}
	}
	
	/**
	 * Alpha is ((pos-min)<<8)/(max-min); with min 0 and max 100, pos 50 gives 12800/100 = 128. pos
	 * is then clamped to 0..max-min. Each channel is a sine of SPEC/(max-min)*pos with a phase of
	 * -pi, -pi/2 or 0, moved from [-1,1] into 0..255. The ramp expects max > min.
	 */
	private final int create_pseudo_color(int pos, final int min, final int max) {
		
		int alpha = 0;
		int r = 0;
		int g = 0;
		int b = 0;
		
		if(pos < min) { alpha = 0; }
		else if(pos >= max) { alpha = 255; }
		else { alpha = ((pos-min)<<8)/(max-min); }
		if(pos < min) { pos = 0; }
		else if(pos > max) { pos = max-min; }
		else { pos = pos-min; }
		double red = Math.sin((SPEC/(max-min)*pos)-(Math.PI));
		red = (red+1.0d)/2.0d;
		if(red >= 0) { red = (int)(255.0d*red); } else { red = 0; }
		double green = Math.sin((SPEC/(max-min)*pos)-PI_2);
		green = (green+1.0d)/2.0d;
		if(green >= 0) { green = (int)(255.0d*green); } else { green = 0; }
		double blue = Math.sin((SPEC/(max-min)*pos));
		blue = (blue+1.0d)/2.0d;
		if(blue >= 0) { blue = (int)(255.0d*blue); } else { blue = 0; }
		r = (int) Math.round(red);
		g = (int) Math.round(green);
		b = (int) Math.round(blue);

		return alpha << 24 | r << 16 | g << 8 | b;
	}
	
	/**
	 * With min 0 and max 100, pos 50 gives 127. The same grey fills all four bytes, alpha
	 * included, so dark values are also transparent.
	 */
	private final int create_grey_color(final int pos, final int min, final int max) {
		int grey;
		
		if(pos < min) {
			grey = 0;
		}
		else if(pos >= max) {
			grey = 255;
		}
		else {
			grey = (int) (255d*(pos-min) / (max-min));
		}
		
		return grey << 24 | grey << 16 | grey << 8 | grey;
	}
	
}
