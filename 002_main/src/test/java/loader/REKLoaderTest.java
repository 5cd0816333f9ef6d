/*
 * Builds an REK file in memory and loads it with REKLoader. The file has a little-endian 2048-byte
 * header, with the dimensions, bit depth and two spacings at fixed offsets, followed by the voxels
 * with x running fastest. It then compares the dimensions, every voxel, the spacings and the value
 * range. check does all the work, and the two tests only choose 8 or 16 bits.
 */
package loader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import main.ImageStack;
import misc.grid.RegularGrid3i;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports REK volumes with 8 and 16 bits per value.
 */
public class REKLoaderTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private static final int X = 3, Y = 2, Z = 4;

	private static int value(int x, int y, int z, int bits) {
		// With 8 bits the largest value is 1*(2 + 3*1) + 7*3 = 26, so it fits one byte. With 16
		// bits it reaches 1000*5 + 21 = 5021, which needs the high byte too.
		return (bits == 8 ? 1 : 1000) * (x + X * y) + 7 * z;
	}

	private void check(int bits) throws Exception {
		int bytes = bits / 8;
		ByteBuffer bb = ByteBuffer.allocate(2048 + X * Y * Z * bytes).order(ByteOrder.LITTLE_ENDIAN);
		// Header shorts at offsets 0, 2, 4 and 6 hold X, Y, bits per value and Z, with Z after the
		// bit depth.
		bb.putShort(0, (short) X).putShort(2, (short) Y).putShort(4, (short) bits).putShort(6, (short) Z);
		// spacings in micrometres
		bb.putFloat(584, 500f).putFloat(588, 1250f);
		// Voxel data starts right after the 2048-byte header, and putShort writes little-endian
		// because of the order set on the buffer.
		bb.position(2048);
		for (int z = 0; z < Z; z++)
			for (int y = 0; y < Y; y++)
				for (int x = 0; x < X; x++) {
					if (bits == 8)
						bb.put((byte) value(x, y, z, bits));
					else
						bb.putShort((short) value(x, y, z, bits));
				}
		File f = _tmp.newFile("vol" + bits + ".rek");
		try (FileOutputStream fos = new FileOutputStream(f)) {
			fos.write(bb.array());
		}

		ImageStack is = new ImageStack();
		REKLoader loader = new REKLoader(is, f);
		loader.set_monitor(null);
		loader.load();

		RegularGrid3i vc = is.get_voxel_cube();
		assertEquals(X, vc.get_dim_x());
		assertEquals(Y, vc.get_dim_y());
		assertEquals(Z, vc.get_dim_z());
		for (int z = 0; z < Z; z++)
			for (int y = 0; y < Y; y++)
				for (int x = 0; x < X; x++)
					assertEquals("voxel " + x + "," + y + "," + z, value(x, y, z, bits), vc.get(x, y, z));
		// x and y both expect 0.5 from the 500 at offset 584, and z expects 1.25 from the 1250 at
		// offset 588.
		assertEquals(0.5, is.get_spacing_x(), 1e-6);
		assertEquals(0.5, is.get_spacing_y(), 1e-6);
		assertEquals(1.25, is.get_spacing_z(), 1e-6);
		// 1 << bits is 256 for 8 bits and 65536 for 16 bits.
		assertEquals(1 << bits, is.get_voxel_value_range());
	}

	@Test
	public void import_8_bit() throws Exception {
		check(8);
	}

	@Test
	public void import_16_bit() throws Exception {
		check(16);
	}
}
