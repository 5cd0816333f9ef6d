/*
 * Hands out gradient functions built from a function type and a caching method, and keeps one per
 * volume. The single shared instance observes the image stack and its segments. Clearing or
 * loading resets the map to the global voxel cube, new segments are registered and watched, and
 * deleted or changed segments have their entry invalidated. A new type or caching method
 * invalidates every entry, because only one current pair is kept. Lookups and observer updates
 * lock on the class object.
 */
package misc.grid.gradients;

import java.util.IdentityHashMap;
import java.util.Map;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.tools.ToolSegGen;

import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Singleton class for creating gradient functions.
 */
public final class GradientFunctionFactory implements YObserver {

	private static GradientFunctionFactory _instance = new GradientFunctionFactory();
	
	
	/**
	 * Maps each volume to a cached version of the gradient filter - if one exists.
	 * If the cache for a volume needs to be updated, the reference to the element in
	 * the volume map will be set to null until a new gradient function is created for it.
	 */
	private class GradientCacheRepository {
		
		/**
		 * A null value marks a known volume without a valid cache; a missing key is treated the
		 * same by contains_data_for_volume. Keyed by identity: BitCubes compare by content, which
		 * changes while they are keys.
		 */
		private Map<RegularGrid3i, ThreadLocal<GradientFunction> > _gradient_caches = new IdentityHashMap<RegularGrid3i, ThreadLocal<GradientFunction> >();

		public void clear() {
			_gradient_caches.clear();
		}

		public void add_volume(RegularGrid3i volume) {
			clear_cache_for_volume( volume );		
		}

		public void clear_cache_for_volume(RegularGrid3i volume) {
			_gradient_caches.put( volume, null );
		}

		public void clear_all_volume_caches() {
			
			// Only the values of existing keys are overwritten with null, so the set of known
			// volumes stays the same.
			for (RegularGrid3i volume : _gradient_caches.keySet())
			{
				clear_cache_for_volume( volume );
			}
		}
		
		
		public GradientFunction get_data_for_volume(RegularGrid3i volume) {
			// Returns the calling thread's instance from the stored ThreadLocal; callers check
			// contains_data_for_volume first, because a null or missing entry would throw here.
			return _gradient_caches.get( volume ).get();
		}

		
		public void set_data_for_volume(RegularGrid3i volume, ThreadLocal<GradientFunction> data) {
			_gradient_caches.put( volume, data );
		}


		public boolean contains_data_for_volume(RegularGrid3i volume) {
			// True only when a ThreadLocal is stored; unknown and invalidated volumes both give
			// false.
			if (_gradient_caches.get( volume ) != null)
				return true;
			else
				return false;
		}
	}
	
	
	private GradientCacheRepository _repository = new GradientCacheRepository();
	/**
	 * Both fields hold the type and caching method of the last request and start as null, so the
	 * first request always counts as a change.
	 */
	private GradientCachingMethod _gradient_caching_method;
	private GradientFunctionType _gradient_function_type;
	
	
	private GradientFunctionFactory()
	{
		MasterControl.get_is().addObserver( this, "GradientFunctionFactory()" );
	}

	
	public static synchronized GradientFunction get_gradient_function(RegularGrid3i volume, GradientFunctionType type, GradientCachingMethod caching_method)
	{
		return _instance.get_gf(volume, type, caching_method);
	}
	
	
	private GradientFunction get_gf(RegularGrid3i volume, GradientFunctionType type, GradientCachingMethod caching_method)
	{
		// On a change every entry is nulled before the requested volume is built, so other volumes
		// are rebuilt with the new pair on their next request.
		if ( function_type_or_caching_method_changed(type, caching_method) )
		{
			update_function_type_and_caching_method(type, caching_method);
			
			_repository.clear_all_volume_caches();			
			return create_and_store_gradient_function(volume);
		}
		
		// Reuses a valid entry, or builds one for an unknown or invalidated volume.
		if (_repository.contains_data_for_volume( volume ) )
			return _repository.get_data_for_volume( volume );
		else
			return create_and_store_gradient_function( volume );
	}
	
	
	private boolean function_type_or_caching_method_changed(GradientFunctionType function_type, GradientCachingMethod caching_method) {

		boolean gradient_functions_equal = (_gradient_function_type == function_type);
		boolean caching_methods_equal = (_gradient_caching_method == caching_method);
		
		return (!gradient_functions_equal || !caching_methods_equal);
	}


	private void update_function_type_and_caching_method(GradientFunctionType type, GradientCachingMethod caching_method) {
		_gradient_caching_method = caching_method;
		_gradient_function_type = type;
	}
	

	private GradientFunction create_and_store_gradient_function(RegularGrid3i volume)
	{
		// Reads the current type and method fields, so update_function_type_and_caching_method
		// must run before this on a change.
		ThreadLocal<GradientFunction> gf = create_thread_local_gradient_function( volume, _gradient_function_type, _gradient_caching_method );
		_repository.set_data_for_volume( volume, gf );

		return gf.get();
	}

	
	static public GradientFunction create_gradient_function(RegularGrid3i volume, GradientFunctionType type, GradientCachingMethod caching_method)
	{
		return create_thread_local_gradient_function( volume, type, caching_method ).get();
	}

	
	private static ThreadLocal<GradientFunction> create_thread_local_gradient_function(RegularGrid3i volume, GradientFunctionType type, GradientCachingMethod caching_method) {

		GradientFunction gf = type.get_gradient_function_implementation(volume);
		ThreadLocal<GradientFunction> cached_gf = caching_method.get_cached_implementation(volume, gf);
		
		return cached_gf;
	}
	
	
	// -----------------------------------------------------------------------------------
	// Observer pattern  
	@Override
	public void update(YObservable sender, Message message)
	{
		// Uses the same lock as get_gradient_function, so map changes never overlap a lookup.
		synchronized (GradientFunctionFactory.class) {
		// Clearing or starting a load forgets all volumes and re-registers only the current global
		// voxel cube.
		if ( message._type == ImageStack.M_CLEAR || message._type == ImageStack.M_LOADING_START )
		{
			_repository.clear();

			RegularGrid3i global_volume = MasterControl.get_is().get_voxel_cube();
			_repository.add_volume( global_volume );
		}
		
		else if ( message._type == ImageStack.M_NEW_SEGMENT )
		{
			Segment segment = (Segment) message._obj;
			
			// Compares references, not contents, so only the exact constant string object is
			// skipped.
			if (segment.get_name() == ToolSegGen.TMP_SEG_NAME)
				return;
			
			// Observing the segment lets its later change messages reach the last branch.
			segment.addObserver( this, "GradientFunctionFactory::update" );
			
			RegularGrid3i volume = segment.get_bc();
			_repository.add_volume(volume);
		}
		
		else if ( message._type == ImageStack.M_DEL_SEGMENT )
		{
			Segment segment = (Segment) message._obj;

			RegularGrid3i volume = segment.get_bc();
			// The key stays in the map with a null value rather than being removed.
			_repository.clear_cache_for_volume(volume);
		}
		
		else if ( sender instanceof Segment && segment_changed(message) )
		{
			// The sender's voxels or size changed, so its cached gradients no longer match.
			RegularGrid3i segment_volume = ( (Segment) sender ).get_bc();
			_repository.clear_cache_for_volume(segment_volume);
		}
		}
	}


	private boolean segment_changed(Message message)
	{
		if ( message._type == Segment.M_SEG_CHANGED || message._type == Segment.M_SEG_SIZE_CHANGED)
			return true;
		else
			return false;
	}
}
