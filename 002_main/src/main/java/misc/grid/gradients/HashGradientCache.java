package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

/**
 * Direct-mapped hash cache of gradients: each index has one slot, and a newer index that maps to
 * the same slot replaces the older one. Not thread safe; each thread needs its own instance.
 */
final class HashGradientCache extends AbstractGradientCache {

	private static final int BITS = 18;
	private static final int EMPTY = Integer.MIN_VALUE;

	private final int[] _keys = new int[1 << BITS];
	private final float[] _values = new float[3 * (1 << BITS)];

	HashGradientCache(final RegularGrid3i volume, final GradientFunction gradient_function) {
		super(volume, gradient_function);
		java.util.Arrays.fill(_keys, EMPTY);
	}

	@Override
	public void gradient_at(final int index, final Vector3f gradient_return) {
		final int slot = (index * 0x9E3779B1) >>> (32 - BITS);
		final int v = 3 * slot;
		if (_keys[slot] != index) {
			_gradient_function.gradient_at(index, gradient_return);
			_keys[slot] = index;
			_values[v] = gradient_return.x;
			_values[v + 1] = gradient_return.y;
			_values[v + 2] = gradient_return.z;
			return;
		}
		gradient_return.x = _values[v];
		gradient_return.y = _values[v + 1];
		gradient_return.z = _values[v + 2];
	}
}
