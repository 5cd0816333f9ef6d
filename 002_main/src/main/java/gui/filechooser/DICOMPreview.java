/*
 * Listens to the chooser's selected-file property. On each change it loads the file as DICOM,
 * renders it into the thumbnail and builds an HTML label with name, size, image number and bits
 * stored. A null file or one that is not a regular file clears both.
 */
package gui.filechooser;

import gui.Thumbnail;
import gui.filechooser.tools.FileSelectionModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import misc.dicom.DiFile;
import misc.dicom.DiFileTools;

/**
 * Accessory of a FileTreeChooser: shows the selected DICOM image (windowed grey image) and a few
 * of its tags.
 */
public class DICOMPreview extends JPanel implements PropertyChangeListener {
	/** thumbnail size in pixels */
	private static final int IMG_SIZE = 150;

	private final Thumbnail _thumb;
	private final JLabel _jl_info;

	/** constructor */
	public DICOMPreview(FileTreeChooser chooser) {
		_thumb = new Thumbnail(IMG_SIZE, IMG_SIZE);
		_jl_info = new JLabel();
		_jl_info.setVerticalAlignment(SwingConstants.TOP);

		// The extra 100 pixels leave room for the tag text below the square thumbnail.
		setPreferredSize(new Dimension(IMG_SIZE, IMG_SIZE + 100));
		setLayout(new BorderLayout());
		add(_thumb, BorderLayout.NORTH);
		add(_jl_info, BorderLayout.CENTER);

		chooser.addPropertyChangeListener(FileSelectionModel.SELECTED_FILE_CHANGED_PROPERTY, this);
	}

	/** shows the newly selected file */
	public void propertyChange(PropertyChangeEvent e) {
		File f = (File) e.getNewValue();
		Image img = null;
		// Start empty, so a null file or a directory clears the preview.
		String info = "";
		if (f != null && f.isFile()) {
			try {
				DiFile df = new DiFile();
				df.load_from_file(f);
				img = DiFileTools.render_image(df);
				info = "<html><font size=3>" + f.getName() + "<br/>"
					+ "Size: " + df.get_image_width() + " x " + df.get_image_height() + "<br/>"
					+ "Image Number: " + df.get_image_number() + "<br/>"
					+ "Bits Stored: " + df.get_bits_stored() + "</font></html>";
			} catch (Exception ex) {
				// A failure in loading or rendering leaves img null; the file name is still shown.
				info = "<html><font size=3>" + f.getName() + "<br/>no preview</font></html>";
			}
		}
		_thumb.set_image(img);
		_jl_info.setText(info);
	}
}
