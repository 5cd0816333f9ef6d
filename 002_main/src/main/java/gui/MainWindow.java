/*
 * Builds the application frame: a 2x2 grid of three 2D viewports and the 3D viewport, plus a
 * separate tool frame holding the tool pane, a message pane, a magnifier and the status bar. Both
 * frames exit the process when closed and mirror each other's iconified state through one shared
 * state listener. Sizes come from screen metrics: the main frame is a square as tall as the usable
 * screen height, and the tool frame sits right of it, filling the remaining width. set_fullscreen
 * moves the 3D viewport between the grid and an undecorated screen-sized frame, and Escape leads
 * back.
 */
package gui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

import main.Global;
import main.Magnifier;
import main.MenuBar;
import main.ReportListener;
import main.StatusBar;
import main.ToolPane;
import main.YaDiV;
import main.view2d.Viewport2d;
import main.view3d.Viewport3d;

public final
class MainWindow
    extends JFrame {
    private final JPanel _tool_panel;
    private final Viewport2d _v2d_t, _v2d_s, _v2d_f;
    private final Viewport3d _v3d;
    /**
     * Created on the first fullscreen request, then kept and reused.
     */
    private JFrame _screen_window;
    private JPanel _v3d_container;
    private final MainWindow _instance;
    private JFrame _toolframe;

    /**
     * Registers itself for reports on creation and appends every report as a line, whatever its
     * type.
     */
    private class YMessages
    extends YTextPane
    implements ReportListener {
      public YMessages() {
        YaDiV.add_report_listener(this);
      }

      public void report(YaDiV.ReportType type, String str) {
        add_line(str);
      }
    }

    /**
     * Ensures the application exits if the user closes the window.
     */
    private WindowAdapter _wa = new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    };

    /**
     * Registered on both frames, so iconifying or restoring either applies the same state to both;
     * any state without the ICONIFIED bit, such as MAXIMIZED_BOTH (6 & 1 = 0), becomes NORMAL.
     */
    private WindowStateListener _wsl = new WindowStateListener () {
      public void windowStateChanged(WindowEvent we) {
        if ((we.getNewState() & JFrame.ICONIFIED) == JFrame.ICONIFIED) {
          _instance.setState(JFrame.ICONIFIED);
          _toolframe.setState(JFrame.ICONIFIED);
        } else {
          _instance.setState(JFrame.NORMAL);
          _toolframe.setState(JFrame.NORMAL);
        }
      }
    };

    private final YMessages _messages;

    /**
     * Creates a new MainWindow.
     */
    public
    MainWindow(String title, Viewport2d v2d_t, Viewport2d v2d_s, Viewport2d v2d_f,
        Viewport3d v3d, ToolPane tools, StatusBar status_bar) {
        super(title);

	_v2d_t = v2d_t;
	_v2d_s = v2d_s;
	_v2d_f = v2d_f;
        setIconImage(Global.ICON_IMAGE);
        addWindowListener(_wa);

        _tool_panel = new JPanel();
        _v3d = v3d;

        _instance = this;

	_messages = new YMessages();

        // LAYOUT OF PANELS
        // init the layout of the main window
        setLayout(new GridLayout(2, 2));
        setJMenuBar(new MenuBar());

        // set tool pane
        _tool_panel.setLayout(new BorderLayout());
        _tool_panel.add(tools, "Center");

        JPanel lower_panel = new JPanel();
        lower_panel.setLayout(new BorderLayout());
        lower_panel.add(_messages, "Center");
        lower_panel.add (new Magnifier(), "East");
        _tool_panel.add(lower_panel, "South");

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Usable area excluding taskbars; e.g. a 1920x1080 screen with usable height 1040 gives a
        // 1040x1040 main frame and a tool frame at x=1040 that is 880 wide and 693 tall.
        Rectangle bounds = env.getMaximumWindowBounds();
        Dimension screen_dim = Toolkit.getDefaultToolkit().getScreenSize();

        Dimension dim = new Dimension (300, 300);
        _v2d_t.setPreferredSize(dim);
        _v2d_s.setPreferredSize(dim);
        _v2d_f.setPreferredSize(dim);
        _v3d.setPreferredSize(dim);

        _v3d_container = new JPanel();
        _v3d_container.setLayout(new BorderLayout());
        _v3d_container.add(_v3d, BorderLayout.CENTER);

        // GridLayout fills in add order: top view top-left, side top-right, front bottom-left, 3D
        // bottom-right.
        this.add(_v2d_t); this.add(_v2d_s); this.add(_v2d_f); this.add(_v3d);

        _toolframe = new JFrame();
        _toolframe.setLayout(new BorderLayout());
        _toolframe.add (_tool_panel, "Center");
        _toolframe.setLocation (bounds.height, 0);
        _toolframe.setPreferredSize (new Dimension
                                     (screen_dim.width - bounds.height, 2 * bounds.height / 3));
        _toolframe.pack();
        _toolframe.addWindowListener(_wa);
        _toolframe.add(status_bar, "South");
 
        pack();
        // Overrides the packed size with the square.
        this.setSize(bounds.height, bounds.height);

        addWindowStateListener (_wsl);
        _toolframe.addWindowStateListener(_wsl);

    }

    public
    void show_all() {
        setVisible(true);
        _toolframe.setVisible(true);
        setState(JFrame.NORMAL);
    }

    public
    void set_fullscreen(boolean fullscreen) {
        // Leaving fullscreen when no screen window exists or it is already hidden does nothing.
        if (!fullscreen &&
            (_screen_window == null || !_screen_window.isVisible())) {
	  return;
	}

        if (fullscreen) {
	    // main window must have no v3d
            this.remove(_v3d);

            if (_screen_window == null) {
                // screen window must be created
                _screen_window = new JFrame();
                _screen_window.setUndecorated(true);
                Dimension screen_dim = Toolkit.getDefaultToolkit().getScreenSize();
                _screen_window.setPreferredSize(screen_dim);
                _screen_window.setMinimumSize(screen_dim);
              _screen_window.setLayout(new BorderLayout());

              // Pushed only once, inside the null check, and intercepts every key event of the
              // application before normal dispatch; it stays active after fullscreen ends, where
              // the early return above makes Escape do nothing.
              Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
                @Override
                protected 
                void dispatchEvent(AWTEvent event) {
                  if (event instanceof KeyEvent) {
                    KeyEvent keyEvent = (KeyEvent)event;

                    if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
                      MainWindow.this.set_fullscreen(false);

                  }

                  super.dispatchEvent(event);
                }
              });
            }

            // add v3d to screen window
            _screen_window.add(_v3d);
            // Packing takes the screen-sized preferred and minimum size set at creation.
            _screen_window.pack();


            // show screen
            _screen_window.setVisible(true);
        } else {
            // The viewport leaves its own fullscreen mode before being moved back into the grid.
            _v3d.set_full_screen(false);

            // v3d should be removed from screen window
            _screen_window.remove(_v3d);
            _screen_window.setVisible(false);

            // v3d should be added to main window
            this.add(_v3d);
            // Pack, then reset to the square of the usable height, as in the constructor.
            this.pack();

            GraphicsEnvironment env = 
                GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle bounds = env.getMaximumWindowBounds();
            this.setSize(bounds.height, bounds.height);
        }


    }
}
