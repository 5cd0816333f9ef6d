// Stand-in written for this project, replacing the outside library jgridmaker (only the members
// the project calls): lays components into a container by an HTML-table layout string, using
// java.awt.GridBagLayout.
package jgridmaker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * Builds a GridBagLayout from an HTML-table layout string.
 * <p>
 * The language: {@code <table>}, {@code <tr>}, {@code <td>} (tables nest inside td),
 * {@code <colgroup>} with {@code <col width='..%'/>}. A cell holds a {@code ::name::} placeholder
 * (the component registered under that name), plain text (a JLabel), a nested table (a nested
 * JPanel) or nothing (a spacer). Attributes (values in quotes, unknown ones ignored):
 * <ul>
 * <li>table: width/height (any value: the table stretches that way), fill (both, horizontal,
 * vertical: the same), anchor (where the table sits when it does not stretch), margin (space
 * around the table), cellpadding and cellspacing (their sum is the space around each cell, 1 each
 * by default), border (a line of that width).</li>
 * <li>tr: height (% = weight of the row), anchor and fill (defaults for its cells).</li>
 * <li>td: width/height (% = weight of the cell), colspan, rowspan, fill (both; horizontal, also
 * anything starting with "hori"; vertical, also anything starting with "vert"), anchor (north,
 * south, east, west, their combinations, center), align (left, center, right), valign (top,
 * middle, bottom).</li>
 * <li>col: width (% = weight of the column).</li>
 * </ul>
 * A stretching table whose columns (rows) carry no weight at all gives every column (row) the same
 * weight.
 */
public class JGridMaker
{
	/** When true, every make_grid prints how long it took and the total so far. */
	public static boolean REPORT_TOTAL_TIME = false;

	private static double _total_ms = 0;

	/** The least width a component keeps (unless it prefers less) when its table is too narrow. */
	private static final int MIN_FIELD_WIDTH = 60;

	private static final Pattern TAG = Pattern.compile("<\\s*(/?)\\s*(\\w+)([^>]*)>");
	private static final Pattern ATTR = Pattern.compile(
			"(\\w+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s'\"/>]+))");
	private static final Pattern PLACEHOLDER = Pattern.compile("::([\\w.$]+)::");
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

	/**
	 * Replaces the children of target (for a JDialog or JFrame: of its content pane) by the
	 * components of comps, placed by the layout string. Placeholders with no component are
	 * reported on System.err and left empty.
	 */
	public static void make_grid(Container target, String layout, Map<String, ? extends JComponent> comps)
	{
		long start = System.nanoTime();
		if (target instanceof RootPaneContainer)
			target = ((RootPaneContainer) target).getContentPane();
		target.removeAll();
		target.setLayout(new GridBagLayout());

		Table table = parse(layout);
		if (table == null)
			System.err.println("JGridMaker: no <table> in layout: " + layout);
		else
		{
			GridBagConstraints g = new GridBagConstraints();
			g.weightx = 1;
			g.weighty = 1;
			g.fill = fill(table.stretch_h(), table.stretch_v());
			g.anchor = anchor(dir(table.attr("anchor")), null, null);
			int m = integer(table.attr("margin"), 0);
			g.insets = new Insets(m, m, m, m);
			target.add(build(table, comps), g);
		}
		target.revalidate();
		target.repaint();

		if (REPORT_TOTAL_TIME)
		{
			double ms = (System.nanoTime() - start) / 1e6;
			_total_ms += ms;
			System.out.printf("JGridMaker: layout took %.1f ms, total %.1f ms%n", ms, _total_ms);
		}
	}

	// ---- the parsed layout ----

	private static class Element
	{
		final Map<String, String> attrs;

		Element(Map<String, String> attrs)
		{
			this.attrs = attrs;
		}

		String attr(String name)
		{
			return attrs.get(name);
		}
	}

	private static final class Table extends Element
	{
		final List<Double> cols = new ArrayList<Double>();
		final List<Row> rows = new ArrayList<Row>();

		Table(Map<String, String> attrs)
		{
			super(attrs);
		}

		boolean stretch_h()
		{
			String f = lower(attr("fill"));
			return attr("width") != null || f.equals("both") || f.startsWith("hori");
		}

		boolean stretch_v()
		{
			String f = lower(attr("fill"));
			return attr("height") != null || f.equals("both") || f.startsWith("vert");
		}
	}

	private static final class Row extends Element
	{
		final List<Cell> cells = new ArrayList<Cell>();

		Row(Map<String, String> attrs)
		{
			super(attrs);
		}
	}

	private static final class Cell extends Element
	{
		final StringBuilder text = new StringBuilder();
		Table table;

		Cell(Map<String, String> attrs)
		{
			super(attrs);
		}
	}

	/** A tag (name != null) or a piece of text between tags. */
	private static final class Token
	{
		String name;
		boolean close;
		Map<String, String> attrs;
		String text;
	}

	// ---- parsing ----

	private static Table parse(String layout)
	{
		List<Token> tokens = tokenize(layout == null ? "" : layout);
		int[] pos = { 0 };
		while (pos[0] < tokens.size())
		{
			Token t = tokens.get(pos[0]++);
			if ("table".equals(t.name) && !t.close)
				return parse_table(tokens, pos, t.attrs);
		}
		return null;
	}

	private static List<Token> tokenize(String s)
	{
		List<Token> tokens = new ArrayList<Token>();
		Matcher m = TAG.matcher(s);
		int last = 0;
		while (m.find())
		{
			if (m.start() > last)
				tokens.add(text_token(s.substring(last, m.start())));
			Token t = new Token();
			t.close = !m.group(1).isEmpty();
			t.name = m.group(2).toLowerCase();
			t.attrs = attributes(m.group(3));
			tokens.add(t);
			last = m.end();
		}
		if (last < s.length())
			tokens.add(text_token(s.substring(last)));
		return tokens;
	}

	private static Token text_token(String text)
	{
		Token t = new Token();
		t.text = text;
		return t;
	}

	private static Map<String, String> attributes(String s)
	{
		Map<String, String> attrs = new HashMap<String, String>();
		Matcher m = ATTR.matcher(s);
		while (m.find())
		{
			String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			attrs.put(m.group(1).toLowerCase(), v.trim());
		}
		return attrs;
	}

	/** Parses up to the matching {@code </table>}; pos points after the opening tag. */
	private static Table parse_table(List<Token> tokens, int[] pos, Map<String, String> attrs)
	{
		Table table = new Table(attrs);
		Row row = null;
		Cell cell = null;
		while (pos[0] < tokens.size())
		{
			Token t = tokens.get(pos[0]++);
			if (t.name == null)
			{
				if (cell != null) // text outside of cells is ignored
					cell.text.append(t.text);
				continue;
			}
			switch (t.name)
			{
			case "table":
				if (t.close)
					return table;
				Table nested = parse_table(tokens, pos, t.attrs);
				if (cell != null && cell.table == null)
					cell.table = nested;
				break;
			case "tr":
				cell = null;
				row = null;
				if (!t.close)
				{
					row = new Row(t.attrs);
					table.rows.add(row);
				}
				break;
			case "td":
			case "th":
				cell = null;
				if (!t.close)
				{
					if (row == null)
					{
						row = new Row(Collections.<String, String> emptyMap());
						table.rows.add(row);
					}
					cell = new Cell(t.attrs);
					row.cells.add(cell);
				}
				break;
			case "col":
				if (!t.close)
					table.cols.add(percent(t.attrs.get("width")));
				break;
			default: // colgroup and unknown tags
			}
		}
		return table;
	}

	// ---- building ----

	private static JPanel build(Table table, Map<String, ? extends JComponent> comps)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		int border = integer(table.attr("border"), 0);
		if (border > 0)
			panel.setBorder(BorderFactory.createLineBorder(Color.GRAY, border));
		int pad = integer(table.attr("cellpadding"), 1) + integer(table.attr("cellspacing"), 1);

		Set<Point> used = new HashSet<Point>();
		int ncols = table.cols.size();
		double sum_x = 0, sum_y = 0;
		double[] row_weights = new double[table.rows.size()];
		for (int r = 0; r < table.rows.size(); r++)
		{
			Row row = table.rows.get(r);
			row_weights[r] = percent(row.attr("height"));
			sum_y += row_weights[r];
			int c = 0;
			for (Cell cell : row.cells)
			{
				while (used.contains(new Point(c, r)))
					c++;
				GridBagConstraints g = new GridBagConstraints();
				g.gridx = c;
				g.gridy = r;
				g.gridwidth = Math.max(1, integer(cell.attr("colspan"), 1));
				g.gridheight = Math.max(1, integer(cell.attr("rowspan"), 1));
				for (int dy = 0; dy < g.gridheight; dy++)
					for (int dx = 0; dx < g.gridwidth; dx++)
						used.add(new Point(c + dx, r + dy));
				g.weightx = percent(cell.attr("width"));
				g.weighty = percent(cell.attr("height"));
				sum_x += g.weightx;
				sum_y += g.weighty;
				g.insets = new Insets(pad, pad, pad, pad);
				g.anchor = anchor(cell_dir(cell, row), cell.attr("align"), cell.attr("valign"));
				String f = cell.attr("fill") != null ? cell.attr("fill") : row.attr("fill");
				g.fill = fill(fill_h(f), fill_v(f));
				panel.add(content(cell, row, g, comps), g);
				c += g.gridwidth;
				ncols = Math.max(ncols, c);
			}
		}

		GridBagLayout layout = (GridBagLayout) panel.getLayout();
		double[] col_weights = new double[ncols];
		for (int i = 0; i < table.cols.size(); i++)
		{
			col_weights[i] = table.cols.get(i);
			sum_x += col_weights[i];
		}
		if (sum_x == 0 && table.stretch_h())
			Arrays.fill(col_weights, 1);
		if (sum_y == 0 && table.stretch_v())
			Arrays.fill(row_weights, 1);
		layout.columnWeights = col_weights;
		layout.rowWeights = row_weights;
		return panel;
	}

	/** The component for a cell; a nested table also adjusts fill, anchor and insets in g. */
	private static Component content(Cell cell, Row row, GridBagConstraints g, Map<String, ? extends JComponent> comps)
	{
		if (cell.table != null)
		{
			Table t = cell.table;
			g.fill = fill(fill_h(g.fill) || t.stretch_h(), fill_v(g.fill) || t.stretch_v());
			if (cell_dir(cell, row) == null && t.attr("anchor") != null)
				g.anchor = anchor(dir(t.attr("anchor")), cell.attr("align"), cell.attr("valign"));
			int m = integer(t.attr("margin"), 0);
			g.insets = new Insets(g.insets.top + m, g.insets.left + m, g.insets.bottom + m, g.insets.right + m);
			return build(t, comps);
		}
		String text = cell.text.toString().trim();
		Matcher m = PLACEHOLDER.matcher(text);
		if (m.matches())
		{
			JComponent c = comps == null ? null : comps.get(m.group(1));
			if (c != null && !c.isMinimumSizeSet())
			{
				// a table too narrow for its cells falls back to minimum sizes; a component (e.g. a
				// text field) keeps room for a few characters then instead of collapsing
				Dimension p = c.getPreferredSize();
				Dimension min = c.getMinimumSize();
				c.setMinimumSize(new Dimension(Math.max(min.width, Math.min(p.width, MIN_FIELD_WIDTH)), min.height));
			}
			if (c != null)
				return c;
			System.err.println("JGridMaker: no component named '" + m.group(1) + "'");
		}
		else if (!text.isEmpty())
			return new JLabel(text);
		return Box.createRigidArea(new Dimension(0, 0));
	}

	// ---- attribute values ----

	private static String lower(String s)
	{
		return s == null ? "" : s.toLowerCase();
	}

	private static int integer(String s, int otherwise)
	{
		double d = number(s);
		return Double.isNaN(d) ? otherwise : (int) d;
	}

	/** "98%" and "98" give 98; nothing gives 0. */
	private static double percent(String s)
	{
		double d = number(s);
		return Double.isNaN(d) ? 0 : d;
	}

	private static double number(String s)
	{
		if (s == null)
			return Double.NaN;
		Matcher m = NUMBER.matcher(s);
		return m.find() ? Double.parseDouble(m.group()) : Double.NaN;
	}

	private static boolean fill_h(String f)
	{
		f = lower(f);
		return f.equals("both") || f.startsWith("hori");
	}

	private static boolean fill_v(String f)
	{
		f = lower(f);
		return f.equals("both") || f.startsWith("vert");
	}

	private static boolean fill_h(int fill)
	{
		return fill == GridBagConstraints.BOTH || fill == GridBagConstraints.HORIZONTAL;
	}

	private static boolean fill_v(int fill)
	{
		return fill == GridBagConstraints.BOTH || fill == GridBagConstraints.VERTICAL;
	}

	private static int fill(boolean h, boolean v)
	{
		return h ? (v ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL)
				: (v ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
	}

	/** The direction of the cell's anchor, else of its row's; null when neither has one. */
	private static int[] cell_dir(Cell cell, Row row)
	{
		int[] d = dir(cell.attr("anchor"));
		return d != null ? d : dir(row.attr("anchor"));
	}

	/** An anchor value as {x, y}, each -1, 0 or 1 (west/north, center, east/south); null if absent. */
	private static int[] dir(String anchor)
	{
		if (anchor == null)
			return null;
		String a = anchor.toLowerCase();
		int x = a.contains("west") || a.contains("left") ? -1 : a.contains("east") || a.contains("right") ? 1 : 0;
		int y = a.contains("north") || a.contains("top") ? -1 : a.contains("south") || a.contains("bottom") ? 1 : 0;
		return new int[] { x, y };
	}

	private static final int[][] ANCHORS = {
		{ GridBagConstraints.NORTHWEST, GridBagConstraints.NORTH, GridBagConstraints.NORTHEAST },
		{ GridBagConstraints.WEST, GridBagConstraints.CENTER, GridBagConstraints.EAST },
		{ GridBagConstraints.SOUTHWEST, GridBagConstraints.SOUTH, GridBagConstraints.SOUTHEAST } };

	/** A GridBagConstraints anchor from a direction (null: center), overridden by align/valign. */
	private static int anchor(int[] dir, String align, String valign)
	{
		int x = dir == null ? 0 : dir[0];
		int y = dir == null ? 0 : dir[1];
		String a = lower(align);
		if (a.equals("left"))
			x = -1;
		else if (a.equals("center") || a.equals("middle"))
			x = 0;
		else if (a.equals("right"))
			x = 1;
		String v = lower(valign);
		if (v.equals("top"))
			y = -1;
		else if (v.equals("middle") || v.equals("center"))
			y = 0;
		else if (v.equals("bottom"))
			y = 1;
		return ANCHORS[y + 1][x + 1];
	}
}
