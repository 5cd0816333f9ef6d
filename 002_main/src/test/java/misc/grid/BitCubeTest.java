/*
 * Checks BitCube operations by comparing each result, voxel by voxel, with a brute-force answer
 * computed in the test itself. set_up builds a fixed 32x32x64 cube with three set voxels, plus
 * CUBE_NUM cubes with random sizes. Contents come from a Random seeded with 42. JUnit makes a new
 * instance for each test, so each test draws the same sequence. Most tests fill a cube with
 * randomize_cube, run one operation on a copy, and loop over every x, y, z.
 */
package misc.grid;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Random;

import javax.vecmath.Point3i;

import main.Segment;

import misc.StopWatch;
import misc.grid.utils.N26Iterator;
import misc.grid.utils.N6Iterator;
import misc.grid.utils.NXIterator;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("unused")
public class BitCubeTest
{
	
	private static int MIN_DIM = 10;
	private static int MAX_DIM = 100;
	private static int CUBE_NUM = 10;
	private static double DEFAULT_FILL_PERCENTAGE=0.1;
	private BitCube[] _test_cubes;
	private int[][] _test_dims;
	/**
	 * Shared by set_up and the tests, so each test's sizes and contents depend on how many values
	 * were drawn before it.
	 */
	Random _r = new Random(42);
	
	
	
	
	
	
	@Before
	public void set_up()
	{
		_bc = new BitCube(_dim_x, _dim_y, _dim_z);
		set_cube_point_visible(_bc,vp1);
		set_cube_point_visible(_bc,vp2);
		set_cube_point_visible(_bc,vp3);
		_test_cubes = new BitCube[CUBE_NUM];
		_test_dims = new int[CUBE_NUM][3];
		
		for(int i=0;i<CUBE_NUM;i++)
		{
			// nextInt(90) gives 0..89, so each side lies in 11..100, for example 10+0+1=11.
			_test_dims[i][0] = MIN_DIM + _r.nextInt(MAX_DIM - MIN_DIM) + 1;
			_test_dims[i][1] = MIN_DIM + _r.nextInt(MAX_DIM - MIN_DIM) + 1;
			_test_dims[i][2] = MIN_DIM + _r.nextInt(MAX_DIM - MIN_DIM) + 1;
			_test_cubes[i] = new BitCube(_test_dims[i][0], _test_dims[i][1],_test_dims[i][2]);
		}
	}
	
	
	public void randomize_cube(BitCube bc)
	{
		randomize_cube(bc,DEFAULT_FILL_PERCENTAGE);
	}
	
	public void randomize_cube(BitCube bc, double fill_percentage)
	{
		bc.clear();
		int dim_x = bc.get_dim_x();
		int dim_y = bc.get_dim_y();
		int dim_z = bc.get_dim_z();
		// The cube gets volume times fraction random draws. For example, 20x30x40 at 0.1 gives
		// 2400 draws. Repeated coordinates mean fewer voxels may end up set.
		int true_number = (int) (dim_x*dim_y*dim_z*fill_percentage);
		for(int j=0;j<true_number;j++)
		{
			int x = _r.nextInt(dim_x);
			int y = _r.nextInt(dim_y);
			int z = _r.nextInt(dim_z);
			bc.setXYZ(x, y, z, true);
		}
		// The bounding box is refreshed after filling, because testTranslate reads it from a copy.
		bc.calc_bb();
	}
	
	@Test
	public void testBitCube()
	{
		for(int i=0;i<_test_cubes.length;i++)
		{
			assertEquals(_test_dims[i][0], _test_cubes[i].get_dim_x());
			assertEquals(_test_dims[i][1], _test_cubes[i].get_dim_y());
			assertEquals(_test_dims[i][2], _test_cubes[i].get_dim_z());
		}
	}
	
	
	private BitCube _bc;
	private final int _dim_x=32;
	private final int _dim_y=32;
	private final int _dim_z=64;
	/**
	 * One corner, a middle point and the opposite corner, so indexing is checked at both ends and
	 * in between.
	 */
	private final Point3i vp1= new Point3i(0,0,0);
	private final Point3i vp2= new Point3i(16,16,32);
	private final Point3i vp3= new Point3i(31,31,63);

	private void set_cube_point_visible(BitCube c, Point3i p)
	{
		c.setXYZ(p.x,p.y,p.z,true);
	}
		
	@Test
	public void testIndexGet()
	{
		//testing getIndex
		int idx_1= vp1.z*_dim_x*_dim_y + vp1.y*_dim_x + vp1.x;
		int idx_2= vp2.z*_dim_x*_dim_y + vp2.y*_dim_x + vp2.x;
		int idx_3= vp3.z*_dim_x*_dim_y + vp3.y*_dim_x + vp3.x;
		for(int i=0;i < _dim_x*_dim_y*_dim_z; i++)
		{
			if(i == idx_1 || i == idx_2 || i == idx_3)
				assertEquals("at index " + i, 1L, _bc.get(i));
			else
				assertEquals("at index " + i, 0L, _bc.get(i));
		}
	}
	
	@Test
	public void testSetAndGet()
	{
		for(int i=0;i<CUBE_NUM;i++)
		{
			for(int z=0;z<_test_dims[i][2];z++)
			{
				for(int y=0;y<_test_dims[i][1];y++)
				{
					for(int x=0;x<_test_dims[i][0];x++)
					{
						// A random bit is written and read back at once, so every voxel is checked
						// for both values over the run.
						boolean value = (_r.nextInt(2) > 0);
						_test_cubes[i].setXYZ(x, y, z, value);
						assertEquals(value, _test_cubes[i].getXYZ(x,y,z));
					}
				}
			}
		}
	}
	
	@Test
	public void testCopyDataFrom()
	{
		for(int i=0;i<CUBE_NUM;i++)
		{
			randomize_cube(_test_cubes[i]);
			BitCube bc_copy = new BitCube(_test_dims[i][0],_test_dims[i][1],_test_dims[i][2]);
			bc_copy.copy_data_from(_test_cubes[i]);
			for(int z=0;z<_test_dims[i][2];z++)
			{
				for(int y=0;y<_test_dims[i][1];y++)
				{
					for(int x=0;x<_test_dims[i][0];x++)
					{
						assertEquals(_test_cubes[i].getXYZ(x,y,z),bc_copy.getXYZ(x,y,z));
					}
				}
			}
		}
	}
	
	//___________________Translate_TEST__________________________
	
	@Test
	public void testTranslate()
	{

		// The x, y and z borders are cleared so that the set voxels, and hence the bounding box, stay
		// at least border_width away from those faces before shifting.
		int border_width = 4;
		for(int i=0;i<CUBE_NUM;i++)
		{
			randomize_cube(_test_cubes[i]);
			for(int z=0;z<_test_dims[i][2];z++)
			{
				for(int y=0;y<_test_dims[i][1];y++)
				{
					for(int b=0;b<border_width;b++)
					{
						_test_cubes[i].setXYZ(b,y,z,false);
						_test_cubes[i].setXYZ(_test_dims[i][0]-b-1,y,z,false);
					}
				}
			}
			for(int y=0;y<_test_dims[i][1];y++)
			{
				for(int x=0;x<_test_dims[i][0];x++)
				{
					for(int b=0;b<border_width;b++)
					{
						_test_cubes[i].setXYZ(x,y,b,false);
						_test_cubes[i].setXYZ(x,y,_test_dims[i][2]-b-1,false);
					}
				}
			}
			for(int z=0;z<_test_dims[i][2];z++)
			{
				for(int x=0;x<_test_dims[i][0];x++)
				{
					for(int b=0;b<border_width;b++)
					{
						_test_cubes[i].setXYZ(x,b,z,false);
						_test_cubes[i].setXYZ(x,_test_dims[i][1]-b-1,z,false);
					}
				}
			}
			_test_cubes[i].calc_bb();
			// The copy is taken before translating, and its bounding box picks which voxels to
			// compare.
			BitCube bc_copy = new BitCube(_test_cubes[i], true);
			// nextInt(8) gives 0..7, so each shift lies in -3..4. With a 4-voxel empty border on x,
			// y and z, shifted voxels stay inside on those axes.
			int shift_x = border_width - _r.nextInt(border_width*2);
			int shift_y = border_width - _r.nextInt(border_width*2);
			int shift_z = border_width - _r.nextInt(border_width*2);
			_test_cubes[i].translate(shift_x,shift_y,shift_z);
			int[] bc_bb_min = bc_copy.get_bb_min();
			int[] bc_bb_max = bc_copy.get_bb_max();
			for(int z=bc_bb_min[2];z<=bc_bb_max[2];z++)
			{
				for(int y=bc_bb_min[1];y<=bc_bb_max[1];y++)
				{
					for(int x=bc_bb_min[0];x<=bc_bb_max[0];x++)
					{
						// Only the copy's bounding box is compared, so voxels that enter from
						// outside it are not checked.
						assertEquals(_test_cubes[i].getXYZ(x+shift_x,y+shift_y,z+shift_z),bc_copy.getXYZ(x,y,z));
					}
				}
			}
		}
		
	}
	
	@Test
	public void testCopyDataFromShift()
	{
		for(int i=0;i<CUBE_NUM;i++)
		{
			// The target is twice as large on each side, so the source plus a shift below dim/10
			// always fits.
			BitCube bc_shifted_copy = new BitCube(_test_dims[i][0]*2,_test_dims[i][1]*2,_test_dims[i][2]*2);
			randomize_cube(_test_cubes[i]);
			bc_shifted_copy.clear();
			// Sides are at least 11, so the bound is at least 1. For example, a side of 11 gives
			// nextInt(1), so the shift is always 0.
			int shift_x = _r.nextInt(_test_dims[i][0]/10);
			int shift_y = _r.nextInt(_test_dims[i][1]/10);
			int shift_z = _r.nextInt(_test_dims[i][2]/10);
			bc_shifted_copy.copy_data_from(_test_cubes[i], shift_x,shift_y,shift_z);
			for(int z=0;z<_test_dims[i][2];z++)
			{
				for(int y=0;y<_test_dims[i][1];y++)
				{
					for(int x=0;x<_test_dims[i][0];x++)
					{
						assertEquals(_test_cubes[i].getXYZ(x,y,z),bc_shifted_copy.getXYZ(x+shift_x,y+shift_y,z+shift_z));
					}
				}
			}
		}
	}
	
	@Test
	public void testClear()
	{
		for(int i=0;i<CUBE_NUM;i++)
		{
			randomize_cube(_test_cubes[i]);
			_test_cubes[i].clear();
			for(int z=0;z<_test_dims[i][2];z++)
			{
				for(int y=0;y<_test_dims[i][1];y++)
				{
					for(int x=0;x<_test_dims[i][0];x++)
					{
						assertEquals(false,_test_cubes[i].getXYZ(x,y,z));
					}
				}
			}
		}
	}
	
	@Test
	public void testInvert()
	{
		for(int i=0;i<CUBE_NUM;i++)
		{
			randomize_cube(_test_cubes[i]);
			BitCube bc_invert = new BitCube(_test_dims[i][0],_test_dims[i][1],_test_dims[i][2]);
			bc_invert.copy_data_from(_test_cubes[i]);
			bc_invert.invert();
			for(int z=0;z<_test_dims[i][2];z++)
			{
				for(int y=0;y<_test_dims[i][1];y++)
				{
					for(int x=0;x<_test_dims[i][0];x++)
					{
						// Prints the size and coordinates of a mismatch before the assertion below
						// fails on it.
						if(_test_cubes[i].getXYZ(x,y,z)==bc_invert.getXYZ(x,y,z))
						{
							System.out.println(_test_dims[i][0] + " " + _test_dims[i][1] + " " + _test_dims[i][2] + " " );
							System.out.println("x=" + x + "  y=" +y + "  z=" +z );
						}
						assertEquals(_test_cubes[i].getXYZ(x,y,z),!bc_invert.getXYZ(x,y,z));
						
					}
				}
			}
		}
	}
	
	
	@Test
	public void testAdd()
	{
		for(int i=0;i<CUBE_NUM;i++)
		{
			final BitCube bc = new BitCube(_test_dims[i][0], _test_dims[i][1], _test_dims[i][2]);
			final BitCube bc_result = new BitCube(_test_dims[i][0], _test_dims[i][1], _test_dims[i][2]);
			randomize_cube(_test_cubes[i]);
			randomize_cube(bc);
			bc_result.copy_data_from(_test_cubes[i]);
			bc_result.add(bc);
			for(int z=0;z<_test_dims[i][2];z++)
			{
				for(int y=0;y<_test_dims[i][1];y++)
				{
					for(int x=0;x<_test_dims[i][0];x++)
					{
						// add must act as a voxel-wise OR of the two cubes.
						assertEquals(_test_cubes[i].getXYZ(x,y,z) || bc.getXYZ(x, y, z), bc_result.getXYZ(x,y,z));
					}
				}
			}
		}
	}
	
	@Test
	public void testDel()
	{
		for(int i=0;i<CUBE_NUM;i++)
		{
			final BitCube bc = new BitCube(_test_dims[i][0], _test_dims[i][1], _test_dims[i][2]);
			final BitCube bc_result = new BitCube(_test_dims[i][0], _test_dims[i][1], _test_dims[i][2]);
			randomize_cube(_test_cubes[i]);
			randomize_cube(bc);
			bc_result.copy_data_from(_test_cubes[i]);
			bc_result.del(bc);
			for(int z=0;z<_test_dims[i][2];z++)
			{
				for(int y=0;y<_test_dims[i][1];y++)
				{
					for(int x=0;x<_test_dims[i][0];x++)
					{
						// del must keep only voxels set in the first cube and unset in the second.
						assertEquals(_test_cubes[i].getXYZ(x,y,z) && !bc.getXYZ(x, y, z), bc_result.getXYZ(x,y,z));
					}
				}
			}
		}
	}
	
	@Test
	public void testBB()
	{
		for(int i=0;i<CUBE_NUM;i++)
		{
			// Starting at the integer extremes lets the first draw set both the min and the max on
			// each axis.
			int min_z=Integer.MAX_VALUE;
			int min_y=Integer.MAX_VALUE;
			int min_x=Integer.MAX_VALUE;
			int max_z=Integer.MIN_VALUE;
			int max_y=Integer.MIN_VALUE;
			int max_x=Integer.MIN_VALUE;
			for(int j=0;j<(_test_dims[i][0]*_test_dims[i][1]*_test_dims[i][2]) / 10;j++)
			{
				int x = _r.nextInt(_test_dims[i][0]);
				int y = _r.nextInt(_test_dims[i][1]);
				int z = _r.nextInt(_test_dims[i][2]);
				if(x<min_x)
					min_x=x;
				if(x>max_x)
					max_x=x;
				if(y<min_y)
					min_y=y;
				if(y>max_y)
					max_y=y;
				if(z<min_z)
					min_z=z;
				if(z>max_z)
					max_z=z;
				_test_cubes[i].setXYZ(x, y, z, true);
			}
			// The computed box must match exactly the extent of the drawn coordinates.
			_test_cubes[i].calc_bb();
			assertEquals(min_x,_test_cubes[i].get_bb_min()[0]);
			assertEquals(min_y,_test_cubes[i].get_bb_min()[1]);
			assertEquals(min_z,_test_cubes[i].get_bb_min()[2]);
			assertEquals(max_x,_test_cubes[i].get_bb_max()[0]);
			assertEquals(max_y,_test_cubes[i].get_bb_max()[1]);
			assertEquals(max_z,_test_cubes[i].get_bb_max()[2]);
			for(int j=0;j<(_test_dims[i][0]*_test_dims[i][1]*_test_dims[i][2]) / 10;j++)
			{
				int x = _r.nextInt(_test_dims[i][0]);
				int y = _r.nextInt(_test_dims[i][1]);
				int z = _r.nextInt(_test_dims[i][2]);
				if(x<min_x)
					min_x=x;
				if(x>max_x)
					max_x=x;
				if(y<min_y)
					min_y=y;
				if(y>max_y)
					max_y=y;
				if(z<min_z)
					min_z=z;
				if(z>max_z)
					max_z=z;
				_test_cubes[i].setXYZ(x, y, z, true);
			}
			// The bounds passed in are the running extent over both rounds of draws, and the
			// stored box must match them.
			_test_cubes[i].calc_bb(min_x, min_y, min_z, max_x, max_y, max_z);
			assertEquals(min_x,_test_cubes[i].get_bb_min()[0]);
			assertEquals(min_y,_test_cubes[i].get_bb_min()[1]);
			assertEquals(min_z,_test_cubes[i].get_bb_min()[2]);
			assertEquals(max_x,_test_cubes[i].get_bb_max()[0]);
			assertEquals(max_y,_test_cubes[i].get_bb_max()[1]);
			assertEquals(max_z,_test_cubes[i].get_bb_max()[2]);
		}
	}
	
	
	@Test
	public void testMirror()
	{
		for(int i=0;i<CUBE_NUM;i++)
		{
			int dim_x = _test_cubes[i].get_dim_x();
			int dim_y = _test_cubes[i].get_dim_y();
			int dim_z = _test_cubes[i].get_dim_z();
			randomize_cube(_test_cubes[i]);
			BitCube bc_mirror_x = new BitCube(dim_x, dim_y, dim_z);
			BitCube bc_mirror_y = new BitCube(dim_x, dim_y, dim_z);
			BitCube bc_mirror_z = new BitCube(dim_x, dim_y, dim_z);
			bc_mirror_x.copy_data_from(_test_cubes[i]);
			bc_mirror_y.copy_data_from(_test_cubes[i]);
			bc_mirror_z.copy_data_from(_test_cubes[i]);
			bc_mirror_x.mirror(0);
			bc_mirror_y.mirror(1);
			bc_mirror_z.mirror(2);
			for(int z=0;z<dim_z;z++)
			{
				for(int y=0;y<dim_y;y++)
				{
					for(int x=0;x<dim_x;x++)
					{
						// mirror(0), mirror(1) and mirror(2) flip x, y and z. For example, with
						// dim_x 20, x=0 maps to 19.
						assertEquals(_test_cubes[i].getXYZ(x,y,z)	, bc_mirror_x.getXYZ(dim_x - x - 1,y,z));
						assertEquals(_test_cubes[i].getXYZ(x,y,z)	, bc_mirror_y.getXYZ(x, dim_y - y - 1, z));
						assertEquals(_test_cubes[i].getXYZ(x,y,z)	, bc_mirror_z.getXYZ(x, y, dim_z - z - 1));
					}
				}
			}
		}
	}
	
	
	@Test
	public void testShrink()
	{
		// Case 0 uses the N6 neighbourhood and case 1 the N26 one, on the same cubes.
		for(int nx_case=0;nx_case<2;nx_case++)
		{
			NXIterator nx_it;
			for(int i=0;i<CUBE_NUM;i++)
			{
				int dim_x = _test_cubes[i].get_dim_x();
				int dim_y = _test_cubes[i].get_dim_y();
				int dim_z = _test_cubes[i].get_dim_z();
				BitCube bc = _test_cubes[i];
				if(nx_case==0)
					nx_it = new N6Iterator(bc);
				else
					nx_it = new N26Iterator(bc);
				randomize_cube(bc);
				final BitCube bc_shrinked = new BitCube(bc, true);
				bc_shrinked.shrink(nx_it);
				// The expected result is built from the unchanged input bc. So shrink must base
				// its choices on the original voxels, not on ones it has already cleared.
				final BitCube bc_shrink_rexpected = new BitCube(bc, true);
				for(int z=0;z<dim_z;z++)
				{
					for(int y=0;y<dim_y;y++)
					{
						for(int x=0;x<dim_x;x++)
						{
							// A set voxel is expected to be cleared when the iterator finds any
							// unset neighbour around it.
							if(bc.getXYZ(x,y,z) == true)
							{
								nx_it.init(x, y, z);
								if(bc.has_unset_neighbour(nx_it))
									bc_shrink_rexpected.setXYZ(x, y, z, false);
							}
						}
					}
				}
				// The comparison relies on BitCube's equals.
				assertEquals(bc_shrinked,bc_shrink_rexpected);
			}
		}	
	}
	
	@Test
	public void testGrow()
	{
		NXIterator nx_it;
		for(int nx_case=0;nx_case<2;nx_case++)
		{
			// The extra pass uses a cube loaded from a segment file. If loading throws, the
			// exception is printed and that pass is skipped.
			for(int i=0;i<CUBE_NUM+1;i++)
			{
				BitCube bc;
				if(i<CUBE_NUM)
				{
					bc = _test_cubes[i];
					// The fill is kept very sparse, for example 125000*0.0001 = 12 draws in a
					// 50-cubed cube, so grown neighbourhoods stay mostly apart.
					randomize_cube(bc,0.0001);
				}
				else
				{
					Segment seg = new Segment("horst",5,5,5);
					try
					{
						File f = new File("test_resources/growprob.seg");	
						System.out.println(f.exists());
						StopWatch sw = new StopWatch(true);
						seg.load_seg(f);
						System.out.println("loading time = " + sw);
						bc = seg.get_bc();
					} 
					catch (Exception ex)
					{
						System.out.println(ex);
						continue;
					}
				}
				int dim_x = bc.get_dim_x();
				int dim_y = bc.get_dim_y();
				int dim_z = bc.get_dim_z();
				if(nx_case==0)
					nx_it = new N6Iterator(bc);
				else
					nx_it = new N26Iterator(bc);
				final BitCube bc_grow = new BitCube(bc, true);
				bc_grow.grow(nx_it);
				// As in testShrink, expectations come only from the untouched bc, so cells set by
				// growth must not themselves spread further.
				final BitCube bc_grow_rexpected = new BitCube(bc, true);
				for(int z=0;z<dim_z;z++)
				{
					for(int y=0;y<dim_y;y++)
					{
						for(int x=0;x<dim_x;x++)
						{
							if(bc.getXYZ(x,y,z) == false)
							{
								nx_it.init(x, y, z);
								if(bc.has_set_neighbour(nx_it))
									bc_grow_rexpected.setXYZ(x, y, z, true);
							}
						}
					}
				}
				// Each differing voxel is printed before the single equality assertion, which does
				// not show where the cubes differ.
				for(int z=0;z<dim_z;z++)
				{
					for(int y=0;y<dim_y;y++)
					{
						for(int x=0;x<dim_x;x++)
						{
							if(bc_grow.getXYZ(x,y,z)!=bc_grow_rexpected.getXYZ(x,y,z))
								System.out.println("error: " + x + ", " + y + ", " + z);
						}
					}
				}
				assertEquals(bc_grow_rexpected,bc_grow);
			}
		}
	}
	
}
