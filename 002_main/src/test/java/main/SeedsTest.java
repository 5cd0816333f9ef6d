package main;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import misc.Voxel;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Test;

/**
 * Seeds as the 2D views set them: a click makes one seed, a shift-click adds or removes one;
 * every change is announced with M_SELECTXYZ so the views redraw.
 */
public class SeedsTest
{
	@Test
	public void click_sets_shift_click_toggles()
	{
		ImageStack is = new ImageStack();
		final ArrayList<Message> got = new ArrayList<Message>();
		is.addObserver(new YObserver() {
			public void update(YObservable o, Message m)
			{
				if (m._type == ImageStack.M_SELECTXYZ)
					got.add(m);
			}
		}, "test");

		is.add_or_remove_seed(new Voxel(1, 2, 3));
		is.set_seed(new Voxel(4, 5, 6));
		assertEquals(1, is.get_seeds().size());
		assertEquals(new Voxel(4, 5, 6), is.get_seeds().getFirst());

		is.add_or_remove_seed(new Voxel(7, 8, 9));
		assertEquals(2, is.get_seeds().size());
		is.add_or_remove_seed(new Voxel(4, 5, 6));
		assertEquals(1, is.get_seeds().size());
		assertEquals(new Voxel(7, 8, 9), is.get_seeds().getFirst());
		assertEquals(4, got.size());
	}
}
