package main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.EventQueue;

import org.junit.Test;

import renderer.SegRenderer2d;

/**
 * The 2D views get one segment layer per segment of the image stack, following new and deleted
 * segments.
 */
public class ViewFactoryTest
{
	@Test
	public void segment_layers_follow_the_image_stack() throws Exception
	{
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				ViewFactory vf = ViewFactory.get_instance();
				ImageStack is = MasterControl.get_is();
				Segment seg = is.create_segment("view_factory_test", 0x0000ff);
				SegRenderer2d sr = vf.get_seg_renderer(seg);
				assertNotNull(sr);
				assertSame(seg, sr.get_seg());
				is.delete_segment(seg);
				assertNull(vf.get_seg_renderer(seg));
			}
		});
	}
}
