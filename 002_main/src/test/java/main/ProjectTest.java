/*
 * Works on the shared MasterControl image stack and project. Each test loads a 16 bit REK volume,
 * may add and save a segment, saves a .ypr, has a new Project load it, and checks the volume,
 * segments and project state. Loading runs asynchronously, so Waiter blocks on a latch until the
 * expected message arrives. load_project also polls the thread manager until its thread list is
 * empty. set_up runs once, before any test, to create the folder and prepare the recent-files
 * storage.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JMenuItem;

import loader.QuickLoadStorage;
import loader.REKLoader;

import main.tools.ToolSegGen;

import misc.helper.SegFilenameCache;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A project file (.ypr) saved with a volume and its segments and loaded again by a new project, as
 * after a fresh start; also without segments, where loading has to end with the volume.
 */
public class ProjectTest
{
	/**
	 * Shared by all tests, and each test writes vol.rek there again, over the previous one.
	 */
	private static File _dir;

	@BeforeClass
	public static void set_up() throws IOException
	{
		_dir = Files.createTempDirectory("project").toFile();
		// the recent-files list records loaded volumes and saved projects
		QuickLoadStorage qls = QuickLoadStorage.get_instance();
		// One detached menu item per entry is passed to set_entries before init is called.
		JMenuItem[] items = new JMenuItem[QuickLoadStorage.NUM_OF_ENTRIES];
		for (int i = 0; i < items.length; i++)
			items[i] = new JMenuItem();
		qls.set_entries(items);
		qls.init();
	}

	/** Waits for one message of the given type from an observable. */
	private static final class Waiter implements YObserver
	{
		private final int _type;
		/**
		 * Counted down only once, so later matching messages change nothing.
		 */
		private final CountDownLatch _latch = new CountDownLatch(1);

		/**
		 * Registers in the constructor, so a Waiter must be created before the action that sends
		 * the message, or a fast message would be missed.
		 */
		Waiter(YObservable o, int type)
		{
			_type = type;
			o.addObserver(this, "test waiter");
		}

		public void update(YObservable o, Message m)
		{
			if (m._type == _type)
				_latch.countDown();
		}

		void await(YObservable o) throws InterruptedException
		{
			// Fails the test after 30 seconds. The observer is removed only on success, because a
			// failed assertion throws first.
			assertTrue("timed out", _latch.await(30, TimeUnit.SECONDS));
			o.deleteObserver(this);
		}
	}

	/** A 16 bit REK volume of 5 x 4 x 3 voxels with value x + 10 y + 100 z. */
	private static File write_rek() throws IOException
	{
		// 2048 header bytes plus 5 * 4 * 3 = 60 voxels of 2 bytes each.
		ByteBuffer b = ByteBuffer.allocate(2048 + 5 * 4 * 3 * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(0, (short) 5).putShort(2, (short) 4).putShort(4, (short) 16).putShort(6, (short) 3);
		// The spacing floats sit at offsets 584 and 588.
		b.putFloat(584, 500f).putFloat(588, 1000f);
		b.position(2048);
		for (int z = 0; z < 3; z++)
			for (int y = 0; y < 4; y++)
				for (int x = 0; x < 5; x++)
					b.putShort((short) (x + 10 * y + 100 * z));
		File f = new File(_dir, "vol.rek");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
		return f;
	}

	private static void load_volume(File rek) throws InterruptedException
	{
		ImageStack is = MasterControl.get_is();
		Waiter w = new Waiter(is, ImageStack.M_LOADING_END);
		is.load(new REKLoader(is, rek));
		w.await(is);
	}

	/** Loads the project with a new Project object and waits until loading ended. */
	private static Project load_project(File ypr) throws InterruptedException
	{
		// Clearing the shared stack first makes the checks depend on what the project loads, not
		// on the volume and segment left from saving.
		MasterControl.get_is().clear();
		Project p = new Project();
		Waiter w = new Waiter(p, Project.M_LOADING_END);
		p.load_project(ypr);
		w.await(p);
		// loading ends with the last new segment; its voxels follow in the loader thread
		long end = System.currentTimeMillis() + 30000;
		// Stops when the thread manager lists no threads or after 30 seconds. A timeout does not
		// fail here and is left to the assertions.
		while (!MasterControl.get_thread_manager().get_threads().isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return p;
	}

	@Test
	public void project_with_segment_loads_volume_and_segment() throws Exception
	{
		load_volume(write_rek());
		ImageStack is = MasterControl.get_is();
		Segment seg = is.create_segment("organ", 0x00aa44);
		seg.get_bc().setXYZ(1, 2, 1, true);
		seg.get_bc().setXYZ(4, 3, 2, true);
		File seg_file = new File(_dir, "organ.seg");
		// The segment file is written and its path put into SegFilenameCache before save_project
		// is called.
		assertTrue(seg.save_seg(seg_file));
		SegFilenameCache.put(seg, seg_file.getAbsolutePath());
		File ypr = new File(_dir, "with_seg.ypr");
		Project saved = MasterControl.get_project();
		saved.set_name("with segment");
		saved.set_descr("one organ");
		saved.save_project(ypr);

		Project p = load_project(ypr);

		assertEquals("with segment", p.get_name());
		assertEquals(5, is.get_dim_x());
		assertEquals(4, is.get_dim_y());
		assertEquals(3, is.get_dim_z());
		// In the written volume, voxel (4,3,2) holds 4 + 30 + 200 = 234.
		assertEquals(4 + 10 * 3 + 100 * 2, is.get_voxel_cube().get(4, 3, 2));
		Segment organ = is.get_segment("organ");
		assertNotNull(organ);
		assertEquals(0x00aa44, organ.get_color());
		// Exactly the two voxels set before saving, (1,2,1) and (4,3,2), must be back.
		assertEquals(2, organ.get_bc().count_voxels());
		assertTrue(organ.get_bc().getXYZ(4, 3, 2));
	}

	@Test
	public void project_with_a_missing_segment_file_ends_loading_without_it() throws Exception
	{
		load_volume(write_rek());
		ImageStack is = MasterControl.get_is();
		Segment seg = is.create_segment("lost", 0x0000ff);
		File seg_file = new File(_dir, "lost.seg");
		assertTrue(seg.save_seg(seg_file));
		SegFilenameCache.put(seg, seg_file.getAbsolutePath());
		File ypr = new File(_dir, "lost_seg.ypr");
		MasterControl.get_project().save_project(ypr);
		// Deleting the .seg after saving leaves the project naming a file that no longer exists.
		assertTrue(seg_file.delete());

		// the loader reports the missing file in a dialog, which is closed as a user would
		Thread closer = new Thread(() -> {
			// Polls every 50 ms and disposes every showing JDialog until interrupted. As a daemon
			// it cannot keep the JVM alive if the interrupt below is never reached.
			while (!Thread.currentThread().isInterrupted()) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						w.dispose();
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		closer.setDaemon(true);
		closer.start();
		Project p = load_project(ypr);
		closer.interrupt();

		// Even with the failed segment, the project must return to STATE_NORMAL.
		assertEquals(Project.STATE_NORMAL, p.get_state());
		assertNull(is.get_segment("lost"));
	}

	@Test
	public void project_without_segments_ends_loading_with_the_volume() throws Exception
	{
		load_volume(write_rek());
		File ypr = new File(_dir, "no_seg.ypr");
		MasterControl.get_project().save_project(ypr);

		Project p = load_project(ypr);

		assertEquals(Project.STATE_NORMAL, p.get_state());
		assertEquals(3, MasterControl.get_is().get_dim_z());
		// The only segment after loading is the one named ToolSegGen.TMP_SEG_NAME.
		assertEquals(1, MasterControl.get_is().get_segment_number());
		assertNotNull(MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME));
	}
}
