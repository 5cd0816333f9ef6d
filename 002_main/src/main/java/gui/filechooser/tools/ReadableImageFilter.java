package gui.filechooser.tools;

import java.io.File;

import javax.imageio.ImageIO;

/**
 * Accepts the image files that ImageIO can read, judged by their suffix.
 */
public class ReadableImageFilter extends DefaultFilter {
	/** the suffixes of the installed ImageIO readers */
	private final String[] _suffixes = ImageIO.getReaderFileSuffixes();

	/** constructor */
	public ReadableImageFilter() {
	}

	public boolean accept(File f) {
		if (!super.accept(f))
			return false;
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		for (String suffix : _suffixes) {
			if (name.endsWith("." + suffix.toLowerCase()))
				return true;
		}
		return false;
	}

	public String getDescription() {
		StringBuilder sb = new StringBuilder("Readable Images (");
		for (int i = 0; i < _suffixes.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append("*.").append(_suffixes[i]);
		}
		return sb.append(")").toString();
	}
}
