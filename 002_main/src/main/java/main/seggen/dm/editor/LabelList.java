/*
 * Shows labels in a multi-select list and keeps a separate list of the Label objects currently
 * selected. Changes to that list are reported as a LIST_SELECTION_CHANGED property change with
 * null old and new values. Each label is wrapped in a LabelEntry whose full flag the inner
 * renderer shows as plain or italic text, next to a swatch of the label's color. JList selection
 * events reach valueChanged, which syncs the selected list through check_for_changes, while
 * add_label, del_label and clear edit the model directly.
 */
package main.seggen.dm.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import misc.linkedsurface.Label;

@SuppressWarnings("serial")
public class LabelList<E> extends JPanel implements ListSelectionListener {
    
    /**
     * Non-static inner renderer: one instance paints every cell and is reconfigured on each call.
     * Its constructor reaches into the enclosing _jl_label_list, so it can only be built after
     * that list exists.
     */
    final class MyCellRenderer extends JPanel implements ListCellRenderer<LabelList<E>.LabelEntry> {

        final JLabel _jl_text;
        final JPanel _jp_color_box;

        public MyCellRenderer() {

            super();
            
            setOpaque(true);

            _jl_text = new JLabel("---");
            
            // Equal preferred, minimum and maximum sizes pin the swatch at 12 by 12 pixels with a
            // 1-pixel black border.
            Dimension box_size = new Dimension(12,12);
            _jp_color_box = new JPanel();
            _jp_color_box.setPreferredSize(box_size);
            _jp_color_box.setMaximumSize(box_size);
            _jp_color_box.setMinimumSize(box_size);
            _jp_color_box.setOpaque(true);
            _jp_color_box.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black));
            
            // The FlowLayout wrapper keeps the box at its preferred size. Placed directly in
            // BorderLayout.WEST, it would be stretched to the full row height.
            JPanel jp_color_box_parent = new JPanel(new FlowLayout());
            jp_color_box_parent.setOpaque(false);
            jp_color_box_parent.add(_jp_color_box);
            
            setLayout(new BorderLayout());
            add(jp_color_box_parent, BorderLayout.WEST);
            add(_jl_text, BorderLayout.CENTER);
            
            // A prototype entry with a fixed name lets the JList size every cell from this one
            // value instead of measuring each entry.
            Label<E> prototype_label = new Label<E>("WhatAGoodName", "#ff00f"); 
            LabelEntry prototype_label_entry = new LabelEntry(prototype_label, true);
            
            _jl_label_list.setPrototypeCellValue(prototype_label_entry);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends LabelList<E>.LabelEntry> list, LabelList<E>.LabelEntry value,
                int index, boolean isSelected, boolean cellHasFocus) {
            
            final Label<E> label = value._label;
            
            String text;
            
            // Entries whose _full flag is false are drawn in italics. The html wrapper is what
            // makes the JLabel honour the i tag.
            if(value._full) {
                text = "<html>"+label.get_id()+"</html>";
            }
            else {
                text = "<html><i>"+label.get_id()+"</i></html>";
            }
            
            _jl_text.setText(text);
            _jp_color_box.setBackground(label.get_color());

            final Color def_bg, def_fg;
            
            if(isSelected) {
                def_bg = list.getSelectionBackground();
                def_fg = list.getSelectionForeground();
            }
            else {
                def_bg = list.getBackground();
                def_fg = list.getForeground();
            }
            
            // Rebuilding the colors from their red, green and blue parts yields plain, fully
            // opaque Color objects, whatever type the list returned.
            final Color bg = new Color(def_bg.getRed(),def_bg.getGreen(),def_bg.getBlue());
            final Color fg = new Color(def_fg.getRed(),def_fg.getGreen(),def_fg.getBlue());
            
            setBackground(bg);
            setForeground(fg);
            _jl_text.setForeground(fg);

            // The same panel is returned for every cell, so text, swatch and colors are all reset
            // on each call and nothing carries over from the previous cell.
            return this;
        }
    }

    public static String LIST_SELECTION_CHANGED = "__label__selector__";
    
    protected final JList<LabelList<E>.LabelEntry> _jl_label_list;
    protected final DefaultListModel<LabelList<E>.LabelEntry> _label_list_model;
    /**
     * Labels selected in the list, appended in the order check_for_changes first saw them.
     * Comparing against this list is how a real selection change is detected.
     */
    protected final LinkedList<Label<E>> _selected_labels;

    public class LabelEntry {

        public Label<E> _label;
        public boolean _full;

        public LabelEntry(Label<E> label, boolean full) {
            this._label = label;
            this._full = full;
        }
    }

    public LabelList() {

        _selected_labels = new LinkedList<Label<E>>();

        _label_list_model = new DefaultListModel<LabelList<E>.LabelEntry>();
        _jl_label_list = new JList<LabelList<E>.LabelEntry>(_label_list_model) {
            @Override
            public String getToolTipText(MouseEvent e) {

                // locationToIndex gives -1 only for an empty list. Otherwise it returns the
                // nearest cell, so pointing below the last row shows that row's primitive count.
                String tip = null;
                int index = locationToIndex(e.getPoint());

                if (index > -1) {
                    final LabelEntry le = _label_list_model.getElementAt(index);
                    tip = "Label contains " + le._label.size() + " primitives";
                }

                return tip;
            } // end getToolTipText
        }; // end anonymous JList-subclass

        _jl_label_list.setCellRenderer(new MyCellRenderer());

        _jl_label_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        _jl_label_list.addListSelectionListener(this);

        final JScrollPane jsp_list_scroller = new JScrollPane(_jl_label_list);
        jsp_list_scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jsp_list_scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        setLayout(new BorderLayout());
        add(jsp_list_scroller, BorderLayout.CENTER);
    }

    /**
     * Returns the live internal list, not a copy, so changes made by a caller alter what
     * check_for_changes compares against.
     */
    public LinkedList<Label<E>> get_selected_labels() {
        return _selected_labels;
    }

    /**
     * Walks every entry and makes _selected_labels match the JList selection, returning true if
     * anything was added or removed. Example: entries A, B and C with only A recorded; after the
     * user also selects C, the pass keeps A, skips B and appends C, returning true.
     */
    public boolean check_for_changes() {

        boolean change = false;

        for (int i = 0; i < _label_list_model.getSize(); i++) {

            final LabelEntry le = _label_list_model.getElementAt(i);
            final Label<E> label = le._label;

            if (_jl_label_list.isSelectedIndex(i)) {
                if (!_selected_labels.contains(label)) {
                    _selected_labels.add(label);
                    change = true;
                }
            } else {
                if (_selected_labels.contains(label)) {
                    _selected_labels.remove(label);
                    change = true;
                }
            }
        }

        return change;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {

        // Fires only when the recorded selection really differed, so repeated selection events for
        // the same state cause no duplicate notifications. With both values null, the property
        // change is never suppressed as "unchanged".
        if (check_for_changes())
            firePropertyChange(LIST_SELECTION_CHANGED, null, null);
    }

    public void add_label(Label<E> l, boolean full) {

        final LabelEntry le = new LabelEntry(l, full);
        _label_list_model.addElement(le);
    }

    public void add_label(Label<E> l) {
        add_label(l, true);
    }

    /**
     * Only the first entry whose label equals l is removed. The change is announced whether or not
     * l was selected, after check_for_changes has resynced with the selection left in the list.
     */
    public void del_label(Label<?> l) {

        _selected_labels.remove(l);
        // the model holds entries wrapping the labels, so look up the entry of l
        for (int i = 0; i < _label_list_model.getSize(); i++) {
            if (_label_list_model.getElementAt(i)._label.equals(l)) {
                _label_list_model.removeElementAt(i);
                break;
            }
        }
        check_for_changes();

        firePropertyChange(LIST_SELECTION_CHANGED, null, null);
    }

    /**
     * Empties both the recorded selection and the list, then always announces a change, even when
     * nothing was selected.
     */
    public void clear() {

        _selected_labels.clear();
        _label_list_model.clear();
        firePropertyChange(LIST_SELECTION_CHANGED, null, null);
    }
}
