package main.seggen.dm.surface.userdata;

import java.util.LinkedList;

import javax.vecmath.Point3d;

import misc.linkedsurface.UserData;

/**
 * The last positions of a vertex, used to find vertices that stopped moving.
 */
public class FixedData extends UserData {
	public final static int _DATA_ID = register_class(FixedData.class);

	private final int history_length;
	private final LinkedList<Point3d> history = new LinkedList<Point3d>();

	public FixedData(int history_length) {
		this.history_length = history_length;
	}

	/**
	 * Stores a copy of the position; the oldest one is dropped once the history is full.
	 */
	public void addForce(Point3d p) {
		history.add(new Point3d(p));
		while (history.size() > history_length)
			history.removeFirst();
	}

	/**
	 * True when the history is full and the oldest and newest positions lie less than
	 * min_movement apart.
	 */
	public boolean evaluateHistory(double min_movement) {
		if (history.size() < history_length || history.isEmpty())
			return false;
		return history.getFirst().distance(history.getLast()) < min_movement;
	}
}
