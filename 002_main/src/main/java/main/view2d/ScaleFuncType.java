package main.view2d;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Quality of the image scaling in the 2D views (option Viewport2d.OPT_SCALE_FUNC). The first
 * three are Graphics2D interpolations that ImageZoomer sets directly; SCALE_AREA_AVERAGING is
 * painted by its ScaleStrategy: every screen pixel gets the area-weighted mean of the image
 * pixels it covers.
 */
public enum ScaleFuncType {
	SCALE_FAST( RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, false ),
	SCALE_QUALITY_MEDIUM( RenderingHints.VALUE_INTERPOLATION_BILINEAR, false ),
	SCALE_QUALITY_BEST( RenderingHints.VALUE_INTERPOLATION_BICUBIC, true ),
	SCALE_AREA_AVERAGING( null, true );

	/** Graphics2D interpolation hint, null for area averaging. */
	private final Object _hint;
	private final boolean _expensive;

	private ScaleFuncType( Object hint, boolean expensive ) {
		_hint = hint;
		_expensive = expensive;
	}

	public ScaleStrategy createStrategy() {
		if( _hint == null ) return new AreaAveragingStrategy();
		return new InterpolatingStrategy( _hint );
	}

	/** True if scaling is slow enough that the scaled background should be cached. */
	public boolean isExpensive() {
		return _expensive;
	}

	/** Scales through Graphics2D with an interpolation hint. */
	private static final class InterpolatingStrategy implements ScaleStrategy {
		private final Object _hint;

		InterpolatingStrategy( Object hint ) {
			_hint = hint;
		}

		public void paintScaled( BufferedImage dst, BufferedImage src,
				float scale_x, float scale_y, float shift_x, float shift_y,
				boolean overlay ) {
			Graphics2D g2 = dst.createGraphics();
			g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, _hint );
			g2.setComposite( overlay ? AlphaComposite.SrcOver : AlphaComposite.Src );
			g2.translate( shift_x, shift_y );
			g2.scale( scale_x, scale_y );
			g2.drawImage( src, 0, 0, null );
			g2.dispose();
		}
	}

	/**
	 * Box filter: each destination pixel is the mean of the source pixels below it, weighted by
	 * the covered area. Destination pixels only partly covered by the image are blended with
	 * what is there, so image borders are smooth too.
	 */
	private static final class AreaAveragingStrategy implements ScaleStrategy {

		/** Source pixels covering one destination row or column, with their area shares. */
		private static final class Span {
			int _first;
			double[] _w;
		}

		public void paintScaled( BufferedImage dst, BufferedImage src,
				float scale_x, float scale_y, float shift_x, float shift_y,
				boolean overlay ) {
			int sw = src.getWidth(), sh = src.getHeight();
			int x0 = Math.max( 0, (int)Math.floor( shift_x ) );
			int x1 = Math.min( dst.getWidth(), (int)Math.ceil( shift_x + sw*scale_x ) );
			int y0 = Math.max( 0, (int)Math.floor( shift_y ) );
			int y1 = Math.min( dst.getHeight(), (int)Math.ceil( shift_y + sh*scale_y ) );
			if( x0 >= x1 || y0 >= y1 ) return;

			Span[] cols = spans( x0, x1, shift_x, scale_x, sw );
			Span[] rows = spans( y0, y1, shift_y, scale_y, sh );
			int[] s = src.getRGB( 0, 0, sw, sh, null, 0, sw );
			int w = x1 - x0, h = y1 - y0;
			int[] d = dst.getRGB( x0, y0, w, h, null, 0, w );

			for( int y = 0; y < h; y++ ) {
				Span r = rows[y];
				for( int x = 0; x < w; x++ ) {
					Span c = cols[x];
					double a = 0, red = 0, green = 0, blue = 0;
					for( int j = 0; j < r._w.length; j++ ) {
						int row = ( r._first + j )*sw + c._first;
						for( int i = 0; i < c._w.length; i++ ) {
							int p = s[row + i];
							// The background replaces what is below, so its alpha is ignored.
							double wgt = r._w[j]*c._w[i]*( overlay ? ( p >>> 24 )/255.0 : 1.0 );
							a += wgt;
							red += wgt*( ( p >> 16 ) & 0xFF );
							green += wgt*( ( p >> 8 ) & 0xFF );
							blue += wgt*( p & 0xFF );
						}
					}
					int q = d[y*w + x];
					double rest = 1.0 - a;
					int nr = (int)( red + rest*( ( q >> 16 ) & 0xFF ) + 0.5 );
					int ng = (int)( green + rest*( ( q >> 8 ) & 0xFF ) + 0.5 );
					int nb = (int)( blue + rest*( q & 0xFF ) + 0.5 );
					d[y*w + x] = 0xFF000000 | ( Math.min( nr, 255 ) << 16 )
						| ( Math.min( ng, 255 ) << 8 ) | Math.min( nb, 255 );
				}
			}
			dst.setRGB( x0, y0, w, h, d, 0, w );
		}

		/**
		 * For destination pixels d0..d1-1: the source pixels [first, first+w.length) they
		 * cover, each weighted by its share of the destination pixel.
		 */
		private static Span[] spans( int d0, int d1, double shift, double scale, int n ) {
			Span[] spans = new Span[d1 - d0];
			for( int d = d0; d < d1; d++ ) {
				double a = Math.max( 0, ( d - shift )/scale );
				double b = Math.min( n, ( d + 1 - shift )/scale );
				Span sp = new Span();
				if( b <= a ) {
					sp._w = new double[0];
				} else {
					sp._first = (int)Math.floor( a );
					int last = (int)Math.ceil( b ) - 1;
					sp._w = new double[last - sp._first + 1];
					for( int i = sp._first; i <= last; i++ )
						sp._w[i - sp._first] = ( Math.min( b, i + 1 ) - Math.max( a, i ) )*scale;
				}
				spans[d - d0] = sp;
			}
			return spans;
		}
	}
}
