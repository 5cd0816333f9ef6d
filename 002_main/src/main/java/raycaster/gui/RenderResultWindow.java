package raycaster.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import main.tools.ToolRayCasting;

import raycaster.settings.RenderSettings;

/**
 * Shows a rendered image, also while it is being rendered. "save" writes the image and its
 * settings under the file name; "apply settings" restores the settings of this image in the tool
 * and the 3D view.
 */
public final class RenderResultWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	private final JPanel _image_panel;

	public RenderResultWindow(final ToolRayCasting tool, final BufferedImage img, final String file_name, final RenderSettings settings) {
		super(file_name);
		_image_panel = new JPanel() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(img, 0, 0, null);
			}
		};
		_image_panel.setPreferredSize(new Dimension(img.getWidth(), img.getHeight()));

		JButton jb_save = new JButton("save");
		jb_save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ToolRayCasting.write_image(img, file_name);
				ToolRayCasting.write_settings(settings, 0, file_name);
			}
		});
		JButton jb_apply = new JButton("apply settings");
		jb_apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tool.restore_settings(settings);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(jb_save);
		buttons.add(jb_apply);

		getContentPane().add(new JScrollPane(_image_panel), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				pack();
				setVisible(true);
			}
		});
	}

	/** Repaints the image; may be called from any thread. */
	@Override
	public void repaint() {
		if (_image_panel != null)
			_image_panel.repaint();
	}
}
