package main.view2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Test;

/**
 * Slice browsing state: one slice per view mode, change messages only on real changes.
 */
public class Viewport2dModelTest
{
	@Test
	public void slice_per_mode_and_messages_on_change()
	{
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
		assertEquals(0, model.get_active_image(Viewport2d.VIEWMODE_F));

		assertEquals(3, got.size());
		assertEquals(Viewport2dModel.M_NEW_ACTIVE_IMAGE, got.get(0)._type);
		assertEquals(Viewport2dModel.M_NEW_VIEW_MODE, got.get(1)._type);
		assertSame(model, got.get(2)._obj);

		// unchanged values send nothing
		model.set_active_image(Viewport2d.VIEWMODE_S, 3);
		model.set_view_mode(Viewport2d.VIEWMODE_S);
		assertEquals(3, got.size());
	}
}
