package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The menu bar of the main window.
 */
public final class MenuBar extends JMenuBar
{
	/**
	 * Longer file names are shortened in the menu items of recently opened data.
	 */
	public static int MAX_MENU_FILE_NAME_LENGTH = 40;

	public MenuBar()
	{
		add(build_file_menu());
	}

	private JMenu build_file_menu()
	{
		JMenu jm_file = new JMenu("File");

		JMenuItem jmi_exit = new JMenuItem("Exit");
		jmi_exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				System.exit(0);
			}
		});
		jm_file.add(jmi_exit);

		return jm_file;
	}
}
