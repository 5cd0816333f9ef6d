/*
 * First-in, first-out queue of x, y, z triples, stored in fixed-size int arrays chained in a
 * LinkedList, so growing adds an array instead of copying. store writes at the end of the last
 * array, and fetch reads from the front of the first. Once the reader passes an array and another
 * follows, that array is dropped. size counts voxels stored minus voxels fetched.
 */
package misc;

import java.util.LinkedList;

public final class VoxelQueue {

	/**
	 * Length of each array in ints, three per voxel: a bucket_size of 1000 gives arrays of 3000.
	 */
	private final int _bucket_size;
	private int _last_bucket_counter;
	private int _first_bucket_counter;

	private final LinkedList<int[]> _bucket_list;
	private int[] _first_bucket;
	private int[] _last_bucket;

	private int _size;

	public VoxelQueue(final int bucket_size) {
		_bucket_size = bucket_size * 3;
		_bucket_list = new LinkedList<int[]>();
		_first_bucket = _last_bucket = new int[_bucket_size];
		_bucket_list.add(_first_bucket);

		_last_bucket_counter = 0;
		_first_bucket_counter = 0;
		_size = 0;
	}

	public void store(final Voxel v) {
		if(_last_bucket_counter == _bucket_size) {
			// create a new bucket if old one is full
			_last_bucket = new int[_bucket_size];
			_bucket_list.add(_last_bucket);
			_last_bucket_counter = 0;
		}

		_last_bucket[_last_bucket_counter+0] = v._x;
		_last_bucket[_last_bucket_counter+1] = v._y;
		_last_bucket[_last_bucket_counter+2] = v._z;
		_last_bucket_counter += 3;

		_size++;
	}

	public void store(final int x, final int y, final int z) {
		if(_last_bucket_counter == _bucket_size) {
			// create a new bucket if old one is full
			_last_bucket = new int[_bucket_size];
			_bucket_list.add(_last_bucket);
			_last_bucket_counter = 0;
		}
		
		_last_bucket[_last_bucket_counter+0] = x;
		_last_bucket[_last_bucket_counter+1] = y;
		_last_bucket[_last_bucket_counter+2] = z;
		_last_bucket_counter += 3;
		
		_size++;
	}

	/**
	 * Does not check the size, so call it only when size() > 0, or it returns old values and size
	 * goes negative.
	 */
	public void fetch(final Voxel v) {
		if(_first_bucket_counter == _bucket_size) {
			// delete the old bucket if old one is empty
			if(_first_bucket != _last_bucket) {
				_bucket_list.removeFirst();
				_first_bucket = _bucket_list.getFirst();
			}
			_first_bucket_counter = 0;
		}

		v._x = _first_bucket[_first_bucket_counter+0];
		v._y = _first_bucket[_first_bucket_counter+1];
		v._z = _first_bucket[_first_bucket_counter+2];
		_first_bucket_counter += 3;

		_size--;
	}

	/**
	 * Keeps only the last array, for reuse; with both positions back at 0, later stores overwrite
	 * its old contents.
	 */
	public void clear() {
		_size = 0;
		_first_bucket_counter = 0;
		_last_bucket_counter = 0;
		while(_bucket_list.getFirst() != _bucket_list.getLast()) {
			_bucket_list.removeFirst();
		}
		_first_bucket = _last_bucket;
		// The data now available for garbage collection         
	}

	public int size() {
		return _size;
	}

}
