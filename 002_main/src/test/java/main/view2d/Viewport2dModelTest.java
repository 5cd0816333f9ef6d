/*
 * Checks the slice state of the 2D viewport model and how layers are drawn. The active slice is
 * kept separately for each view mode, and observers get a message only when a value actually
 * changes. When two renderers paint the same pixel, the deeper one ends up on top. The drawing
 * test is skipped without a display.
 */
package main.view2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Test;

import renderer.Renderer2d;

/**
 * Slice browsing state: one slice per view mode, change messages only on real changes.
 */
public class Viewport2dModelTest
{
	@Test
	public void slice_per_mode_and_messages_on_change()
	{
		// The model is built with null as its argument; the test uses only its slice and mode
		// state.
		Viewport2dModel model = new Viewport2dModel(null);
		final ArrayList<Message> got = new ArrayList<Message>();
		model.addObserver(new YObserver() {
			public void update(YObservable o, Message m)
			{
				got.add(m);
			}
		}, "test");

		model.set_active_image(7);
		model.set_view_mode(Viewport2d.VIEWMODE_S);
		model.set_active_image(3);
		assertEquals(3, model.get_active_image());
		assertEquals(7, model.get_active_image(Viewport2d.VIEWMODE_T));
		assertEquals(3, model.get_active_image(Viewport2d.VIEWMODE_S));
		// Mode F was never set, so it reports the initial slice 0.
		assertEquals(0, model.get_active_image(Viewport2d.VIEWMODE_F));

		// Three messages for the slice 7, the switch to mode S and the slice 3; the last carries
		// the model itself as its object.
		assertEquals(3, got.size());
		assertEquals(Viewport2dModel.M_NEW_ACTIVE_IMAGE, got.get(0)._type);
		assertEquals(Viewport2dModel.M_NEW_VIEW_MODE, got.get(1)._type);
		assertSame(model, got.get(2)._obj);

		// unchanged values send nothing
		model.set_active_image(Viewport2d.VIEWMODE_S, 3);
		model.set_view_mode(Viewport2d.VIEWMODE_S);
		assertEquals(3, got.size());
	}

	/** A layer of one colour at the given depth. */
	private static Renderer2d layer(final int depth, final int argb)
	{
		return new Renderer2d() {
			public Image render_image(int mode, int slice_number)
			{
				BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
				img.setRGB(0, 0, argb);
				return img;
			}

			public int get_depth()
			{
				return depth;
			}
		};
	}

	@Test
	public void deeper_layers_are_drawn_on_top()
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		Viewport2d v2d = new Viewport2d(Viewport2d.VIEWMODE_T);
		Renderer2d deep = layer(100, 0xffff0000);
		Renderer2d less_deep = layer(50, 0xff00ff00);
		v2d.add_renderer(deep);
		v2d.add_renderer(less_deep);
		try
		{
			BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
			v2d.render_into_image(img, Viewport2d.VIEWMODE_T, 0, false);
			// Pixel (1,1) shows red, the depth 100 layer, although that layer was added first and
			// the green depth 50 layer second.
			assertEquals(0xffff0000, img.getRGB(1, 1));
		}
		finally
		{
			v2d.del_renderer(less_deep);
			v2d.del_renderer(deep);
		}
	}
}
