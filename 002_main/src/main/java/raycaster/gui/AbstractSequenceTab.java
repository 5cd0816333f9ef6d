package raycaster.gui;

import java.util.Deque;

import raycaster.settings.RenderSettings;

/**
 * A tab that renders a queue of settings into numbered images (see RenderImageTask).
 */
public interface AbstractSequenceTab {
	/** The directory the images go to. */
	String get_path_name();

	/** The frames still to render: pushed at the head, rendered from the tail. */
	Deque<RenderSettings> get_records();

	/** Stops the scheduled rendering and returns to editing. */
	void reset();

	/** Shows how many frames are left. */
	void update_rendering_status_info();

	/** Frames per second of the sequence. */
	int get_FPS();
}
