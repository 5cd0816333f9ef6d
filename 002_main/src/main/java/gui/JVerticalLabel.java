package gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * JVerticalLabel is a Swing label that can display its text rotated by
 * 90 degrees.
 */
public
class JVerticalLabel
    extends JLabel {
    /** Creates a JVerticalLabel with the specified text, icon and alignment. */
    public
    JVerticalLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        // The installed VerticalLabelUI does the rotated drawing.
        setUI(new VerticalLabelUI(true));
        // The label centers its content along its height.
        setVerticalAlignment(JLabel.CENTER);
    }


    /** Creates a JVerticalLabel with the specified text and alignment. */
    public
    JVerticalLabel(String text, int horizontalAlignment) {
        this(text, null, horizontalAlignment);
    }


    /** Creates a JVerticalLabel with the specified text. */
    public
    JVerticalLabel(String text) {
        this(text, null, LEADING);
    }


    /** Creates a JVerticalLabel with the specified icon and alignment. */
    public
    JVerticalLabel(Icon image, int horizontalAlignment) {
        this(null, image, horizontalAlignment);
    }


    /** Creates a JVerticalLabel with the specified icon. */
    public
    JVerticalLabel(Icon image) {
        this(null, image, CENTER);
    }


    /** Creates an uninitialized JVerticalLabel. */
    public
    JVerticalLabel() {
        // Uses empty text, whereas the icon-only constructors pass null.
        this("", null, LEADING);
    }
}
