package main.seggen.dm.surface.userdata;

/**
 * Settings of the FixedDataHandler: a vertex is fixed when it moved less than min_movement over
 * its last min_movement_steps positions, checked only after step min_movement_start_after_step;
 * with fix_outside, vertices leaving the volume are fixed too.
 */
public class FixedParameter {
	public double min_movement;
	public int min_movement_steps;
	public int min_movement_start_after_step;
	public boolean fix_outside;
}
