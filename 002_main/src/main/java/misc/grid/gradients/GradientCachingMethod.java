package misc.grid.gradients;

import misc.grid.RegularGrid3i;

/**
 * How gradients are kept once computed. Each method wraps a gradient function into a
 * ThreadLocal, so every thread gets an instance it may use without locking.
 */
public enum GradientCachingMethod {

	/** No cache: every call computes the gradient; all threads share the function. */
	ON_THE_FLY {
		@Override
		public ThreadLocal<GradientFunction> get_cached_implementation(final RegularGrid3i volume, final GradientFunction gf) {
			return ThreadLocal.withInitial(() -> gf);
		}
	},

	/** A hash table of recently used gradients, one table per thread. */
	HASH {
		@Override
		public ThreadLocal<GradientFunction> get_cached_implementation(final RegularGrid3i volume, final GradientFunction gf) {
			return ThreadLocal.withInitial(() -> new HashGradientCache(volume, gf));
		}
	},

	/** The gradients of all voxels are computed at once and shared by all threads. */
	PRE_CALC {
		@Override
		public ThreadLocal<GradientFunction> get_cached_implementation(final RegularGrid3i volume, final GradientFunction gf) {
			final GradientFunction cache = new PreCalcGradientCache(volume, gf);
			return ThreadLocal.withInitial(() -> cache);
		}
	};

	/**
	 * Wraps gf, a gradient function over volume, into this caching method.
	 */
	public abstract ThreadLocal<GradientFunction> get_cached_implementation(RegularGrid3i volume, GradientFunction gf);
}
