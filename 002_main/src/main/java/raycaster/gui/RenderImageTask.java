/*
 * Renders one queued animation frame per run and writes it as a numbered PNG. A sequence tab
 * builds it, and the voxel grid and output directory are captured at that moment. Each run takes
 * RenderSettings from the tail of the tab's deque, renders them into an ARGB image and saves the
 * file. When the deque is empty it calls the tab's reset, which stops the repeating schedule.
 */
package raycaster.gui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3f;

import main.MasterControl;
import main.tools.ToolRayCasting;

import misc.grid.RegularGrid3i;

import raycaster.RayCastingRenderer;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderSettings;

final class RenderImageTask implements Runnable
{
	private final AbstractSequenceTab sequenceTab;
	private final RegularGrid3i _voxel_cube;
	private final String _path_name;
	/**
	 * Starts at 1 and advances only after a frame is written, so a failed frame's number goes to
	 * the next frame.
	 */
	private int _frame_number;
	
	public RenderImageTask(AbstractSequenceTab sequenceTab)
	{
		this.sequenceTab = sequenceTab;
		_voxel_cube = MasterControl.get_is().get_voxel_cube();
		_path_name = this.sequenceTab.get_path_name();
		_frame_number = 1;
	}

	@Override
	public void run()
	{
		try
		{
			// An empty queue ends the sequence. reset cancels the scheduled future and returns the
			// tab to editing.
			if (sequenceTab.get_records().isEmpty())
			{
				sequenceTab.reset();
				return;
			}

			sequenceTab.update_rendering_status_info();
			RenderSettings settings = sequenceTab.get_records().pollLast();
			
			RayCastingRenderer renderer = new RayCastingRenderer(settings, _voxel_cube);
			BufferedImage bimg = new BufferedImage(settings.get_width(), settings.get_height(), BufferedImage.TYPE_INT_ARGB);
			// TYPE_INT_ARGB images are backed by a DataBufferInt, so the renderer writes one int
			// per pixel straight into the image's raster without a copy.
			int[] img_data = ((DataBufferInt) bimg.getRaster().getDataBuffer()).getData();

			renderer.render(img_data, null, null);
			
			String file_name = make_file_name(_path_name, _frame_number);
			ToolRayCasting.write_image(bimg, file_name);
			++_frame_number;
		}
		catch (Exception e)
		{
			// Exceptions are caught and logged here because an exception escaping a
			// scheduleWithFixedDelay task would suppress all later runs. Catching it lets the next
			// run move on to the next frame.
			System.err.println("Exception in RenderImageTask");
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	private final RenderSettings combine_settings(RenderSettings quality_settings, RenderSettings appearance_settings)
	{
		Transform3D view_transform = new Transform3D();
		view_transform.set(appearance_settings.get_view_transform());
		
		Transform3D rotate_and_move_transform = new Transform3D();
		rotate_and_move_transform.set(appearance_settings.get_rotate_and_move_transform());
	
		Transform3D scale_and_move_transform = new Transform3D();
		scale_and_move_transform.set(appearance_settings.get_scale_and_move_transform());
		
		final LightingSettings app_light =appearance_settings.get_lighting_settings();
		final LightingSettings q_light = quality_settings.get_lighting_settings();
		final Vector3f light_dir = app_light.get_light_direction();
		
		final LightingSettings lighting_settings = new LightingSettings();
		lighting_settings.set_use_lighting(app_light.get_use_lighting());
		lighting_settings.set_ambient(app_light.get_ambient());
		lighting_settings.set_diffuse(app_light.get_diffuse());
		lighting_settings.set_light_direction(light_dir);
		lighting_settings.set_specular(app_light.get_specular());
		lighting_settings.set_specular_exponent(app_light.get_specular_exponent());
		lighting_settings.set_gradient_settings(q_light.get_gradient_settings());
		
		final RenderSettings render_settings = new RenderSettings();
		render_settings.set_segment_settings(appearance_settings.get_segment_settings());
		render_settings.set_lighting_settings(lighting_settings);
		render_settings.set_height(quality_settings.get_height());
		render_settings.set_width(quality_settings.get_width());
		render_settings.set_filter_settings(quality_settings.get_filter_settings());
		render_settings.set_ray_termination(quality_settings.get_ray_termination());
		render_settings.set_sampling_rate(quality_settings.get_sampling_rate());
		render_settings.set_thread_count(quality_settings.get_thread_count());
		render_settings.set_use_octree(quality_settings.is_use_octree());
		render_settings.set_light_transform(appearance_settings.get_light_transform());
		render_settings.set_view_transform(view_transform);
		render_settings.set_rotate_and_move_transform(rotate_and_move_transform);
		render_settings.set_scale_and_move_transform(scale_and_move_transform);

		return render_settings;
	}
	
	private final String make_file_name(String path, int sequence_number)
	{
		// Left-pads with zeros to five digits, so 7 becomes "00007" and the file
		// path/image00007.png. Numbers above 99999 keep their full length.
		String padded_number = Integer.toString(sequence_number);
		
		while(padded_number.length() < 5)
			padded_number = new StringBuilder("0").append(padded_number).toString();
		
		return new StringBuilder(String.valueOf(path)).append("/image").append(padded_number).append(".png").toString();
	}
	
	/**
	 * Builds a mencoder command that encodes every image*.png in the output directory at the tab's
	 * FPS into an MPEG-4 AVI at /tmp/video.avi. The zero padding keeps name order equal to frame
	 * order.
	 */
	public final String get_command()
	{
		int fps = this.sequenceTab.get_FPS();
		
		return new StringBuilder("mencoder \"mf://")
			.append(_path_name).append("/image*.png\"").append(" -mf fps=")
			.append(fps).append(":type=png -ovc lavc -lavcopts")
			.append(" vcodec=mpeg4 -of avi -o /tmp/video.avi")
			.toString();		
	}
}
