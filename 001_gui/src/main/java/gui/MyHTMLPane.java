/*
 * Shows read-only HTML on a background matching the look-and-feel panel color. The constructor
 * sets that color, with a same-colored border, and opens activated links in the desktop browser;
 * setText wraps each fragment in an HTML body whose bgcolor is the pane's current background.
 */
package gui;

import java.awt.Color;
import java.awt.Desktop;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Extension of JEditorPane that has been configured to display HTML text.
 */
public class MyHTMLPane extends JEditorPane
{
  public MyHTMLPane() {
    super();
    this.setContentType("text/html");
    this.setEditable(false);
    // If the look-and-feel has no such key, the default background and border stay.
    Color c = (Color)UIManager.get("Panel.background");
    if (c != null) {
      this.setBackground(c);
      this.setBorder(BorderFactory.createLineBorder(c,5));
    }
    this.addHyperlinkListener(
      new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent event) {
          if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
              // The href text is parsed as a URI; bad syntax or a missing desktop browse action is
              // caught and printed, so a click never throws.
              URI uri = new URI(event.getDescription());
              Desktop.getDesktop().browse(uri);
            } catch(Exception ex) {
              System.err.println(ex.toString());
            }
          }
        }
      }
    );
  }

  @Override
  /** Wraps the text in an HTML body that uses the background color of this pane. */
  public void setText(String text) {
    Color       c     = getBackground();
    String      c_str;
    if (c != null) {
      // Each channel becomes two lowercase hex digits, so red, green and blue of 238 give "
      // bgcolor=#eeeeee".
      c_str = new StringBuilder(" bgcolor=#").
                append(String.format("%02x", c.getRed())).
                append(String.format("%02x", c.getGreen())).
                append(String.format("%02x", c.getBlue())).toString();
    } else {
      c_str = "";
    }
    String htmlText =
            new StringBuilder("<html><body").
              append(c_str).
              append(">").
              append(text).
              append("</body></html>").
            toString();
    // The text goes in unescaped, so callers pass HTML markup.
    super.setText(htmlText);
  }
}
