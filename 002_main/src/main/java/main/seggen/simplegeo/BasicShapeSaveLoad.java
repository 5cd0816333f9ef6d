package main.seggen.simplegeo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import main.MasterControl;
import main.YDialogs;
import main.YaDiV;

/**
 * Saves and loads simple shapes. A shape file is a properties file: "shape" holds the shape's
 * name (which is also its class name in this package), "ref" the reference point, "rot" the 16
 * values of the rotation matrix, and one entry per number or flag field of the shape's class.
 */
public final class BasicShapeSaveLoad
{
	private static final String EXT = "shape";

	private static JFileChooser _chooser;

	private BasicShapeSaveLoad()
	{
	}

	private static JFileChooser get_chooser()
	{
		if (_chooser == null) {
			_chooser = new JFileChooser();
			_chooser.setFileFilter(new FileNameExtensionFilter("Shapes", EXT));
		}
		return _chooser;
	}

	/**
	 * Asks for a file and writes sh to it.
	 */
	public static void save_dialog(BasicShape sh)
	{
		JFileChooser fc = get_chooser();
		if (sh == null || fc.showSaveDialog(MasterControl.get_window()) != JFileChooser.APPROVE_OPTION)
			return;
		File file = fc.getSelectedFile();
		if (!file.getName().endsWith("." + EXT))
			file = new File(file.getPath() + "." + EXT);
		if (file.exists() && !YDialogs.overwrite_file_dialog(file.getName()))
			return;
		try {
			save(sh, file);
		} catch (IOException e) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "could not save shape to " + file + ": " + e);
			YDialogs.notify_user("Could not save the shape to " + file.getName());
		}
	}

	/**
	 * Asks for a shape file and reads it; null if cancelled or unreadable.
	 */
	public static BasicShape load_dialog()
	{
		JFileChooser fc = get_chooser();
		if (fc.showOpenDialog(MasterControl.get_window()) != JFileChooser.APPROVE_OPTION)
			return null;
		File file = fc.getSelectedFile();
		// a name given without the extension, as save_dialog leaves it in the chooser
		if (!file.exists() && !file.getName().endsWith("." + EXT))
			file = new File(file.getPath() + "." + EXT);
		try {
			return load(file);
		} catch (IOException e) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "could not load shape from " + file + ": " + e);
			YDialogs.notify_user("Could not load a shape from " + file.getName());
			return null;
		}
	}

	public static void save(BasicShape sh, File file) throws IOException
	{
		Properties p = new Properties();
		p.setProperty("shape", sh.get_name());

		Point3d ref = new Point3d();
		sh.get_reference_point(ref);
		p.setProperty("ref", ref.x + " " + ref.y + " " + ref.z);

		Matrix4d rot = new Matrix4d();
		sh.get_rotation(rot);
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				sb.append(rot.getElement(r, c)).append(' ');
		p.setProperty("rot", sb.toString().trim());

		try {
			for (Field f : shape_fields(sh.getClass()))
				p.setProperty(f.getName(), String.valueOf(f.get(sh)));
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}

		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "shape");
		}
	}

	public static BasicShape load(File file) throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		try {
			Class<?> c = Class.forName(BasicShape.class.getPackage().getName() + "." + p.getProperty("shape"));
			BasicShape sh = (BasicShape) c.getDeclaredConstructor().newInstance();

			String[] ref = p.getProperty("ref").trim().split("\\s+");
			sh.set_reference_point(new Point3d(Double.parseDouble(ref[0]), Double.parseDouble(ref[1]), Double.parseDouble(ref[2])));

			String[] rot = p.getProperty("rot").trim().split("\\s+");
			Matrix4d m = new Matrix4d();
			for (int i = 0; i < 16; i++)
				m.setElement(i / 4, i % 4, Double.parseDouble(rot[i]));
			sh.set_rotation(m);

			for (Field f : shape_fields(c)) {
				String v = p.getProperty(f.getName());
				if (v == null)
					continue;
				if (f.getType() == int.class)
					f.setInt(sh, Integer.parseInt(v));
				else if (f.getType() == double.class)
					f.setDouble(sh, Double.parseDouble(v));
				else
					f.setBoolean(sh, Boolean.parseBoolean(v));
			}
			return sh;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IOException("not a shape file: " + e, e);
		}
	}

	/**
	 * The int, double and boolean instance fields declared by a shape class.
	 */
	private static List<Field> shape_fields(Class<?> c)
	{
		List<Field> fields = new ArrayList<Field>();
		for (Field f : c.getDeclaredFields()) {
			Class<?> t = f.getType();
			if (Modifier.isStatic(f.getModifiers()) || (t != int.class && t != double.class && t != boolean.class))
				continue;
			f.setAccessible(true);
			fields.add(f);
		}
		return fields;
	}
}
