/*
 * Keeps a BitCube that records where each write landed, adding a Voxel for every write of true to
 * one list and every write of false to the other, in call order. Writing the same voxel again adds
 * another entry. Both lists keep growing until one of the clear methods is called.
 */
package misc.grid;

import java.util.ArrayList;

import misc.Voxel;

public class BufferedBitCube extends BitCube
{
	private final ArrayList<Voxel> _positive_buffer;
	private final ArrayList<Voxel> _negative_buffer;
	
	public BufferedBitCube(final BitCube bc)
	{
		// The contents come from bc, but the buffers start empty, so only later writes are
		// recorded.
		super(bc,true);
		_positive_buffer = new ArrayList<Voxel>();
		_negative_buffer = new ArrayList<Voxel>();
	}
	
	public BufferedBitCube(final int dim_x, final int dim_y, final int dim_z)
	{
		super(dim_x, dim_y, dim_z);
		_positive_buffer = new ArrayList<Voxel>();
		_negative_buffer = new ArrayList<Voxel>();
	}
	
	@Override
	public void setXYZ(final int x, final int y, final int z, final boolean value)
	{
		// The cube is updated first, then the write is recorded, with no range check here.
		super.setXYZ(x, y, z, value);
		if(value)
			_positive_buffer.add(new Voxel(x, y, z));
		else
			_negative_buffer.add(new Voxel(x, y, z));
	}
	
	@Override
	public void setXYZ_checked(final int x,final int y,final int z, final boolean value)
	{
		super.setXYZ_checked(x, y, z, value);
		// The same bounds test as the grid, so out-of-range writes are not recorded.
		if(x>=0 && y>=0 && z>=0 && x<_dim_x && y<_dim_y && z<_dim_z)
		{
			if(value)
				_positive_buffer.add(new Voxel(x, y, z));
			else
				_negative_buffer.add(new Voxel(x, y, z));
		}
	}
	
	/**
	 * The live list is returned, so the caller sees later additions and any clearing.
	 */
	public ArrayList<Voxel> get_positive_buffer()
	{
		return _positive_buffer;
	}
	
	public ArrayList<Voxel> get_negative_buffer()
	{
		return _negative_buffer;
	}
	
	public void clear_positive_buffer()
	{
		_positive_buffer.clear();
	}

	public void clear_negative_buffer()
	{
		_negative_buffer.clear();
	}	
	
	public void clear_buffers()
	{
		_positive_buffer.clear();
		_negative_buffer.clear();
	}	
}
