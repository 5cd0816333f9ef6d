package gui;

import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A read-only, scrolling text pane that lines are appended to. add_line may be called from any
 * thread.
 */
public class YTextPane extends JScrollPane
{
  private final JTextPane _text = new JTextPane();

  public YTextPane()
  {
    _text.setEditable(false);
    setViewportView(_text);
    setPreferredSize(new Dimension(300, 125));
  }

  public void add_line(final String line)
  {
    if(!EventQueue.isDispatchThread()) {
      EventQueue.invokeLater(new Runnable() {
        public void run()
        {
          add_line(line);
        }
      });
      return;
    }
    Document doc = _text.getDocument();
    try {
      doc.insertString(doc.getLength(), line + "\n", null);
    } catch (BadLocationException e) {
      // cannot happen at the end of the document
    }
    _text.setCaretPosition(doc.getLength());
  }
}
