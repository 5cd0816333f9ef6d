/*
 * Modal dialog that creates a new segment when the constructor gets null, or edits the given
 * Segment. For a new segment, the name field starts with a key built from "seg" and the existing
 * segment names. Its color comes from a fixed table indexed by segment number. For an edit, both
 * fields start from the segment. OK refuses a name held by another segment before creating or
 * updating. OK and Cancel hide the dialog through the static _instance, which is set at the end of
 * the constructor.
 */
package gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.JGridMaker;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.helper.Helper;

public class SegDialog extends JDialog
{
	/**
	 * Assigned at the end of each constructor call; the OK and Cancel listeners hide the dialog
	 * through this field.
	 */
	private static SegDialog _instance;
	
	private JTextField _jtf_name;
	
	private JColorChooseButton _jccb_segcolor;
	
	private final Segment _seg;
	
	public static int MAX_SEG_NUM = 64;
	
	/**
	 * Built once when the class loads. The fixed Random seed yields the same colors on every run.
	 */
	public static int[] DEF_COLORS = fill_colors(MAX_SEG_NUM);
	
	private static int[] 
	fill_colors (final int size)
	{
		int[] colors = new int[size];
		
		Random rnd = new Random(42);
		for (int i=0; i<size; i++) {
			// Masking keeps only the low 24 RGB bits of the random int.
			colors[i] = rnd.nextInt()&0xFFFFFF;
		}
		
		// overwrite some nice values
		colors[0] = 0x00FF00; // green
		colors[1] = 0x00FFFF; // aquamarine
		colors[2] = 0x00AA44; // dark green
		colors[3] = 0x0044AA; // dark blue
		colors[4] = 0x002255; // very dark blue
		colors[5] = 0x005522; // dark green
		colors[6] = 0x224422; // olive
		
		return colors;
	}
	

	/** Ctor */
	public
	SegDialog (final Segment seg)
	{
		super(MasterControl.get_window(), true);
		
		final MainWindow win = MasterControl.get_window();
		
		_seg = seg;
		final ImageStack is = MasterControl.get_is();
		
		if (_seg == null)
		{
			setTitle("Create new segment");

			// Segment number n uses DEF_COLORS[n-1]; for example, segment number 1 gets entry 0,
			// green. The number must be between 1 and MAX_SEG_NUM, or the array access throws.
			int seg_num = is.get_segment_number()-1;
			
			int seg_color_as_int = DEF_COLORS[seg_num];
			
			_jtf_name = new JTextField(Helper.get_unique_key("seg", is.get_seg_map().keySet()), 20);
			_jccb_segcolor = new JColorChooseButton(new Color(seg_color_as_int));
		}
		else
		{
			setTitle("Edit segment");
			
			_jtf_name = new JTextField(_seg.get_name(), 20);
			_jccb_segcolor = new JColorChooseButton(new Color(_seg.get_color()));
		}
		
		// OK button action listener 
		JButton jb_ok = new JButton("Ok");
		jb_ok.addActionListener(new ActionListener() {
			
			@Override
			public void
			actionPerformed (final ActionEvent e)
			{
				final String name = _jtf_name.getText();
				
				final Color col = _jccb_segcolor.getSelectedColor();
				int col_int = col.getRGB();
				// getRGB packs alpha into the top byte; clearing it gives the 24-bit form used by
				// DEF_COLORS.
				col_int &= 0x00FFFFFF; // Alpha value not needed
				
				final ImageStack is = MasterControl.get_is();
				
				if (_seg == null) {

					if (is.get_segment(name) == null) {
						
						is.create_segment(name, col_int);
						_instance.setVisible(false);
					}
					else {
						JOptionPane.showMessageDialog
							(MasterControl.get_window(),
							 "Segment name must be unique.",
							 "Inane error",
							 JOptionPane.ERROR_MESSAGE);
					}
				}
				else {
					
					Segment existing_seg = is.get_segment(name);
					// An edit may keep its own name; the check fails only when the name belongs to
					// a different segment.
					if (existing_seg != null && existing_seg != _seg) {
						
						JOptionPane.showMessageDialog
							(MasterControl.get_window(),
							 "Segment name must be unique.",
							 "Inane error",
							 JOptionPane.ERROR_MESSAGE);
					}
					else {
						
						_seg.set_color(col_int);
						_seg.set_name(name);
						_instance.setVisible(false);
					}
				}
			}
		});
		
		// Cancel button action listener
		JButton jb_cancel = new JButton("Cancel");
		jb_cancel.addActionListener(new ActionListener() {
			
			@Override
			public void
			actionPerformed (final ActionEvent e)
			{
				_instance.setVisible(false);
			}
		});
		
		HashMap<String,JComponent> obj_map = new HashMap<String,JComponent>();
		obj_map.put("jtf_name", _jtf_name);
		obj_map.put("jccb_segcolor", _jccb_segcolor);
		obj_map.put("jb_ok", jb_ok);
		obj_map.put("jb_cancel", jb_cancel);
		
		String layout_str1 = new String
				("<table width='100%' cellpadding='2' border='0'>" +
				 "  <tr>" +
				 "    <td>::jb_ok::</td>" +
				 "    <td>::jb_cancel::</td>" +
				 "  </tr>" +
				 "</table>");
		JPanel button_panel = new JPanel();
		// The button row is built as a panel of its own, then placed into the main grid under
		// "button_panel", spanning both columns.
		JGridMaker.make_grid(button_panel, layout_str1, obj_map);

		obj_map.put("button_panel", button_panel);

		final String color_choser_caption = "Segment Color:";

		JGridMaker.make_grid
			(this,
			 "<table width='100%' cellpadding='2' margin='10' border='0'>" +
			 "  <tr>" +
			 "    <td>Seg Name:</td>" +
			 "    <td>::jtf_name::</td>" +
			 "  </tr><tr>" +
			 "    <td>Segment Color::</td>" +
			 "    <td>::jccb_segcolor::</td>" +
			 "  </tr><tr>" +
			 "    <td colspan='2'>::button_panel::</td>" +
			 "  </tr>" +
			 "</table>",
			 obj_map);
		
		pack();
		
		// position dialog's center on main window's center
		final int pw = win.getWidth();
		final int ph = win.getHeight();
		final int px = win.getLocation().x;
		final int py = win.getLocation().y;
		final int w = getWidth();
		final int h = getHeight();

		// Centers the dialog on the main window. For example, a window at x 100 with width 800 and
		// a dialog of width 200 gives x = 100+400-100 = 400. pack() must run first so that
		// getWidth and getHeight return the real dialog size.
		setLocation(px+pw/2-w/2, py+ph/2-h/2);
		
		_instance = this;
	} // ctor

}
