package raycaster.settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import main.YaDiV;

/**
 * Scratch data of one render that is derived from the settings, not part of them: the lit sphere
 * images named by the control points, loaded once per render. Never saved.
 */
public final class TmpRenderSettings {
	private final Map<String, BufferedImage> _style_images = new HashMap<String, BufferedImage>();

	/**
	 * The image at path, loaded on first request; null if path is null or the file cannot be
	 * read (reported once).
	 */
	public synchronized BufferedImage get_style_image(String path) {
		if (path == null)
			return null;
		if (!_style_images.containsKey(path)) {
			BufferedImage img = null;
			try {
				img = ImageIO.read(new File(path));
			} catch (IOException e) {
				img = null;
			}
			if (img == null)
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Raycaster: cannot read lit sphere map '" + path + "'");
			_style_images.put(path, img);
		}
		return _style_images.get(path);
	}
}
