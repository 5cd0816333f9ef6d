/*
 * One-dimensional weighted curve point that stores a value y, a parameter t and a weight w, and
 * blends with another point rationally, so the heavier-weighted point pulls y and t toward itself.
 */
package raycaster.keyframes;

public class DataPoint1D implements EditableNurbsPoint<DataPoint1D>, Cloneable {

	private double _y;
	private double _t;
	private double _w;

	/**
	 * Multiplicity starts at 1 because the constructor never sets it.
	 */
	private int m = 1;
	
	public DataPoint1D(double y, double t, double w) {
		super();
		this._y = y;
		this._t = t;
		this._w = w;
	}

	@Override
	public DataPoint1D interpolate(DataPoint1D p1, double alpha) {
		// The new weight is the plain linear blend of both weights.
		double nw = (1 - alpha) * _w + alpha * p1._w;
		// blend factor corrected by the weights (rational interpolation)
		double beta = alpha * p1._w / nw;
		// With weights 1 and 3 at alpha 0.5, nw is 2 and beta is 0.75, so y and t move three
		// quarters toward p1.
		return new DataPoint1D((1 - beta) * _y + beta * p1._y, (1 - beta) * _t + beta * p1._t, nw);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(_y).append(", ").append(_t).append(")");
		return sb.toString();
	}

	@Override
	public double get_t() {
		return _t;
	}

	@Override
	public void set_t(double t) {
		this._t = t;
	}

	@Override
	public double get_weight() {
		return _w;
	}

	@Override
	public void set_weight(double w) {
		this._w = w;
	}

	@Override
	public DataPoint1D clone() {
		try {
			// All fields are primitives, so the field copy shares no state with the source.
			return (DataPoint1D) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void set_multiplicity(int mu) {
		m = mu;
	}

	@Override
	public int get_multiplicity() {
		return m;
	}

	public double get_y() {
		return _y;
	}
}
