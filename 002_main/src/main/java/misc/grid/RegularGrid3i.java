/*
 * Adds int voxel values to the grid geometry and leaves storage and element access to subclasses,
 * which own the _data array. The copy constructor always takes the geometry. When asked, it also
 * deep-copies the data of a grid of the same concrete class; otherwise _data stays null for the
 * subclass to allocate.
 */
package misc.grid;

public abstract class RegularGrid3i extends RegularGrid3 {

  protected int[] _data;

  public RegularGrid3i(final int dim_x, final int dim_y, final int dim_z) {
    this(dim_x,dim_y,dim_z,1.0,1.0,1.0);
  }
  
	public RegularGrid3i(final int dim_x, final int dim_y, final int dim_z,
      final double spacing_x, final double spacing_y, final double spacing_z){
		super(dim_x,dim_y,dim_z,spacing_x,spacing_y,spacing_z);
	}
	
	public RegularGrid3i(final RegularGrid3i other, boolean copy){
	  super(other);

	  if(copy){
	    if(this.getClass() != other.getClass()){
	      throw new IllegalArgumentException(
	        "Impossible to initalize "+this.getClass()+
	        " with "+other.getClass()+": "+
	        "Copy constructor of RegularGrid3i only works with grids of same type"); 
	    }
  	  this._data = new int[other._data.length];
  	  //deep copy
  	  System.arraycopy(other._data,0,this._data,0,this._data.length);
	  }
	}
	
	public abstract int get(int x, int y, int z);

	public abstract int get(int index);
	
	public abstract void set(int x, int y, int z, int value);
	
	public abstract void set(int index, int value);
	
	public void clear() {
		for (int i = 0; i < _data.length; ++i) {
			_data[i] = 0;
		}
	}
	
	public abstract void add(int index, int value);
	
	public void add(int x, int y, int z,int value) {
	  // Goes through coordinates_to_index, so a subclass's own layout applies.
	  this.add(coordinates_to_index(x, y, z), value);	
	}

}
