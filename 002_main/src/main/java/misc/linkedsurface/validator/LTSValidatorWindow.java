/*
 * Swing frame with the 3D canvas in the center, a read-only HTML text pane on the right, and an
 * Options menu whose Wireframe check item switches the canvas's polygon mode. The constructor
 * packs and shows the window, and set_model later passes the model to the canvas and fills the
 * text pane.
 */
package misc.linkedsurface.validator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.ToolTipManager;

import misc.linkedsurface.LinkedTriaSurface;

public class LTSValidatorWindow extends JFrame {
	
	public final LTSValidatorCanvas _canvas;
	public final JTextPane _jtp;
	public final JMenuBar _menu_bar;
	
	/**
	 * Depends on _canvas and _menu_bar being assigned first, because the listener calls _canvas
	 * and the menu is added to _menu_bar.
	 */
	public void build_menu() {
		JMenu options = new JMenu("Options");
		final JCheckBoxMenuItem jcbi_show_wire = new JCheckBoxMenuItem("Wireframe");
		jcbi_show_wire.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// getState gives the item's state after the click, so checking the item turns
				// wireframe on.
				_canvas.show_wireframe(jcbi_show_wire.getState());
			}
		});
		options.add(jcbi_show_wire);
		_menu_bar.add(options);
		
		// add the menu bar to the main window
		setJMenuBar(_menu_bar);
	}
	
	public LTSValidatorWindow(String title) {
		super(title);
		_canvas = new LTSValidatorCanvas();
		_jtp = new JTextPane();
		_menu_bar = new JMenuBar();
		
		// build the menu and the window
		build_menu();
		_canvas.setPreferredSize(new Dimension(600,600));
		_jtp.setFont(new Font(Font.MONOSPACED,Font.PLAIN,11));
		_jtp.setEditable(false);
		_jtp.setContentType("text/html");
		setLayout(new BorderLayout());
		add(_canvas,BorderLayout.CENTER);
		add(_jtp,BorderLayout.EAST);
		
		// make sure heavyweight elements are always on top of lightweight JPopupMenus
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		
		// The frame is shown at once, with an empty canvas and text until set_model is called.
		pack();
		setVisible(true);
	}
	
	/**
	 * lts_info reaches the canvas unchecked, while the text skips either description that is null;
	 * the pane shows the result as HTML.
	 */
	public void set_model(LinkedTriaSurface lts,LTSImportInfo import_info,LTSInfo lts_info) {
		_canvas.set_model(lts,lts_info);
		String txt = "";
		if(import_info != null) txt += import_info.get_description(true) + "\n";
		if(lts_info != null) txt += lts_info.get_description(true);
		_jtp.setText(txt);
	}
}
