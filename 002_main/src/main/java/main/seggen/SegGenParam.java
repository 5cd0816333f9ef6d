package main.seggen;

import misc.AxisAlignedBoundingBox;
import misc.grid.RegularGrid3i;

/**
 * Parameter Objekt für eine SegGen Variation.
 * 
 */
public abstract class SegGenParam {
	/** Volume */
	public RegularGrid3i _vc;

	/** Begrenzungsbox */
	public AxisAlignedBoundingBox _aabb;

}
