/*
 * Holds the geometry shared by the 3D grids: the integer size per axis, the physical spacing and
 * origin, and a linear layout in which x varies fastest, then y, then z. Sizes and layout strides
 * are fixed at construction, while spacing and origin stay mutable through setters. Subclasses
 * store the values, and coordinates_to_index together with the stride getters defines how those
 * values are addressed.
 */
package misc.grid;

public abstract class RegularGrid3 {

  protected final int _dim_x;
  protected final int _dim_y;
  protected final int _dim_z;
  protected final int _offset_y;
  protected final int _offset_z;
  protected final int _number_of_voxels;
  protected double _spacing_x;
  protected double _spacing_y;
  protected double _spacing_z;
  /**
   * These defaults are overwritten, because every constructor delegates to the full one.
   */
  protected double _origin_x = 0;
  protected double _origin_y = 0;
  protected double _origin_z = 0;

  public RegularGrid3(final int dim_x,
                      final int dim_y,
                      final int dim_z,
                      final double spacing_x,
                      final double spacing_y,
                      final double spacing_z,
                      final double origin_x,
                      final double origin_y,
                      final double origin_z) {
    _dim_x = dim_x;
    _dim_y = dim_y;
    _dim_z = dim_z;
    _spacing_x = spacing_x;
    _spacing_y = spacing_y;
    _spacing_z = spacing_z;
    _origin_x = origin_x;
    _origin_y = origin_y;
    _origin_z = origin_z;
    // Computed in int arithmetic, so sizes whose product exceeds Integer.MAX_VALUE wrap around.
    _number_of_voxels = _dim_x * _dim_y * _dim_z;
    _offset_y = _dim_x;
    _offset_z = _dim_x * _dim_y;
  }
  
  public RegularGrid3(final int dim_x,
                      final int dim_y,
                      final int dim_z,
                      final double spacing_x,
                      final double spacing_y,
                      final double spacing_z) {
    this(dim_x,dim_y,dim_z,spacing_x,spacing_y,spacing_z,0.0,0.0,0.0);
  }
  
  public RegularGrid3(final int dim_x, final int dim_y, final int dim_z) {
    // Defaults to unit spacing and, through the next constructor, to the origin (0,0,0).
    this(dim_x, dim_y, dim_z,1.0,1.0,1.0);
  }

  /**
   * Creates a new Instance with same spacing,origin and dimensions,
   * but all null-ed data.
   */
  public 
  RegularGrid3(final RegularGrid3 other){
    // Copies geometry only; this class holds no voxel data, so each subclass decides whether
    // values are copied as well.
    this(other._dim_x,other._dim_y,other._dim_z,
    other._spacing_x,other._spacing_y,other._spacing_z,
    other._origin_x,other._origin_y,other._origin_z);
  }
  
  public int get_dim_x() {
    return _dim_x;
  }

  public int get_dim_y() {
    return _dim_y;
  }

  public int get_dim_z() {
    return _dim_z;
  }

  public double get_spacing_x() {
    return _spacing_x;
  }

  public double get_spacing_y() {
    return _spacing_y;
  }

  public double get_spacing_z() {
    return _spacing_z;
  }

  public double get_origin_x() {
    return _origin_x;
  }

  public double get_origin_y() {
    return _origin_y;
  }

  public double get_origin_z() {
    return _origin_z;
  }

  public void set_spacing_x(double spacing_x){
    this._spacing_x = spacing_x;
  }
  
  public void set_spacing_y(double spacing_y){
    this._spacing_y = spacing_y;
  }
  
  public void set_spacing_z(double spacing_z){
    this._spacing_z = spacing_z;
  }
  
  public void set_origin_x(double origin_x){
    this._origin_x = origin_x;
  }
  
  public void set_origin_y(double origin_y){
    this._origin_y = origin_y;
  }
  
  public void set_origin_z(double origin_z){
    this._origin_z = origin_z;
  }
  
  public void set_origin(double origin_x, double origin_y, double origin_z){
    this._origin_x = origin_x;
    this._origin_y = origin_y;
    this._origin_z = origin_z;
  }
  
  public void set_spacing(double spacing_x, double spacing_y, double spacing_z){
    this._spacing_x = spacing_x;
    this._spacing_y = spacing_y;
    this._spacing_z = spacing_z;
  }
  
  public int get_img_size() {
    // Number of cells in one z slice, e.g. 6 for dims 2,3,4.
    return _dim_x * _dim_y;
  }

  public int get_number_of_voxels() {
    return _number_of_voxels;
  }

  public abstract int get_max_voxel_value();

  /**
   * A subclass with another layout overrides these getters. The base coordinates_to_index reads
   * the fields directly, so such a subclass must override it too.
   */
  public int get_index_offset_for_y_plus_1(){
    return _offset_y;
  }
  
  public int get_index_offset_for_z_plus_1(){
    return _offset_z;
  }
  
  /**
   * Calculates the one-dimensional index from 3 dimensional coordinates
   * Range of x should be from 0 to _dim_x-1, y from 0 to _dim_y-1, 
   * z from 0 to _dim_z-1.
   */
  public int coordinates_to_index(int x, int y, int z) {
    // No bounds check is made: with dims 2,3,4, x = 2 maps to the index of (0,1,0), and (1,2,3)
    // maps to 3*6 + 2*2 + 1 = 23, the last of 24 cells.
    return z * _offset_z + y * _offset_y + x;
  }

  public boolean is_inside(final int x, final int y, final int z) {
    // Each axis is half-open: 0 is inclusive and the dimension is exclusive.
    if (x >= 0 && y >= 0 && z >= 0 && x < _dim_x && y < _dim_y && z < _dim_z) {
      return true;
    }
    return false;
  }
  
}
