/*
 * Provides vector helpers that filters use to accumulate weighted gradients fetched from the
 * gradient function.
 */
package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.gradients.GradientFunction;

public class BasicFilterOperations {


	protected final GradientFunction _gradient_function;
	
	
	/**
	 * These scratch vectors are reused by every call, so one instance must not be used from
	 * several threads at once.
	 */
	private final Vector3f temp_vector1 = new Vector3f();
	private final Vector3f temp_vector2 = new Vector3f();
	
	public BasicFilterOperations(final GradientFunction gradient_function) {

		_gradient_function = gradient_function;
	}

	protected void add_scaled_vector(final Vector3f t1, final Vector3f t2, final float s) {
		t1.x += s * t2.x;
		t1.y += s * t2.y;
		t1.z += s * t2.z;
	}

	protected void add_scaled_gradient(final int index, final float f, final Vector3f store) {
		_gradient_function.gradient_at(index, temp_vector1);

		store.x += temp_vector1.x * f;
		store.y += temp_vector1.y * f;
		store.z += temp_vector1.z * f;
	}


	/**
	 * Blends the gradients at two indices linearly: w = 0 gives index_a's gradient, and w = 0.25
	 * gives 0.75 of a plus 0.25 of b.
	 */
	public void get_interpolated(final int index_a, final int index_b, final float w, final Vector3f store) {

		_gradient_function.gradient_at(index_a, temp_vector1);
		_gradient_function.gradient_at(index_b, temp_vector2);

		final float v = 1 - w;

		store.x = temp_vector1.x * v + temp_vector2.x * w;
		store.y = temp_vector1.y * v + temp_vector2.y * w;
		store.z = temp_vector1.z * v + temp_vector2.z * w;
		
		
	}

	
}
