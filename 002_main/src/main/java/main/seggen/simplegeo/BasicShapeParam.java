package main.seggen.simplegeo;

import main.seggen.SegGenParam;

/**
 * Parameters of a simple shape segmentation run.
 */
public class BasicShapeParam extends SegGenParam
{
	/** The shape to fill into the segment. */
	public BasicShape _shape;
}
