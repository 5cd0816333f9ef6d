/*
 * Extends the surface loader so that a labels element in the file is read into the vertex,
 * triangle and edge label tables of a DMSurface. parse_tag sends the labels tag to parseLabels and
 * every other tag to the superclass. parseLabels hands each section to a per-kind parser, which
 * creates one Label per label tag and passes it to a matching reader for its element list. All
 * methods advance the shared _reader. Indices are resolved against the inherited _ltvs and _ltfs
 * lists, so those must be filled before the labels section is read.
 */
package misc.linkedsurface.loader;

import java.io.IOException;
import java.util.HashMap;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.loader.XMLHelper;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;

/**
 * Subclass of LTSLoader.<br>
 * Used to read out xml-files containing labels.
 */
public class LabeledLTSLoader extends LTSLoader {

	public static final String TAG_ID_LABELS = "labels";

	public static final String TAG_ID_VLABELS = "vlabels";
	public static final String TAG_ID_TLABELS = "tlabels";
	public static final String TAG_ID_ELABELS = "elabels";

	public static final String TAG_ID_VLABEL = "vlabel";
	public static final String TAG_ID_TLABEL = "tlabel";
	public static final String TAG_ID_ELABEL = "elabel";

	@SuppressWarnings("unchecked")
	@Override
	protected void parse_tag(LinkedTriaSurface lts, String tag, HashMap<String, String> attribs) throws IOException {
		// The cast runs before the tag test, so every surface passed here must be a DMSurface,
		// even for tags the superclass handles.
		DMSurface dms = (DMSurface)lts;
		if(tag.equals(TAG_ID_LABELS)) {
			parseLabels(dms);
		}
		else {
			super.parse_tag(lts, tag, attribs);
		}
	}

	/**
	 * Parses a labels-tag.
	 * @param dms the surface.
	 * @throws IOException
	 */
	private void parseLabels(DMSurface dms) throws IOException {
		this._reader.skipWhiteSpace();

		// Each pass handles the current tag and then reads the next one. The closing labels tag
		// ends the loop, whether it comes first (an empty section) or after a section.
		String tag = this._reader.readTag();
		while(true) {
			if(TAG_ID_VLABELS.equals(XMLHelper.getElementName(tag))) {
				// A tag that XMLHelper reports as closed is not descended into, so nothing is
				// parsed for it.
				if(!XMLHelper.isClosed(tag)) {
					this.parse_vert_labels(dms);
				}
			}
			else if(TAG_ID_TLABELS.equals(XMLHelper.getElementName(tag))) {
				if(!XMLHelper.isClosed(tag)) {
					this.parse_tria_labels(dms);
				}
			}
			else if(TAG_ID_ELABELS.equals(XMLHelper.getElementName(tag))) {
				if(!XMLHelper.isClosed(tag)) {
					this.parse_edge_labels(dms);
				}
			}
			else if(TAG_ID_LABELS.equals(XMLHelper.getElementName(tag))) {
				return;
			}
			else if(!XMLHelper.isClosed(tag)) {
				if(_verbose) {
					System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
				}

				// Unknown sections are skipped whole, and the following readTag consumes their
				// closing tag so the loop resumes after it.
				this._reader.skipUntilClosingTag(XMLHelper.getElementName(tag));
				this._reader.readTag();
			}

			this._reader.skipWhiteSpace();
			tag = this._reader.readTag();
			if(TAG_ID_LABELS.equals(XMLHelper.getElementName(tag))) {
				return;
			}

			this._reader.skipWhiteSpace();
		}
	}

	/**
	 * Parses vertex-labels.
	 * @param dms the surface.
	 * @throws IOException
	 */
	private void parse_vert_labels(DMSurface dms) throws IOException {
		this._reader.skipWhiteSpace();

		String tag = this._reader.readTag();
		// Meeting the vlabels tag first means the section is empty, for example an opening tag
		// followed directly by its closing tag.
		if(TAG_ID_VLABELS.equals(XMLHelper.getElementName(tag))) {
			return;
		}
		while(true) {
			if(TAG_ID_VLABEL.equals(XMLHelper.getElementName(tag))) {
				Label<LinkedTriaSurface.LinkedVert> label = new Label<LinkedTriaSurface.LinkedVert>();

				label.set_all_attributes(XMLHelper.getAttributes(tag));
				// The label is stored under its id before its elements are read, and the same
				// object is filled afterwards.
				dms._vert_labels.put(label.get_id(), label);

				this.readVLabelAssigments(label);
			}
			else if(!XMLHelper.isClosed(tag)) {
				if(_verbose) {
					System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
				}

				this._reader.skipUntilClosingTag(XMLHelper.getElementName(tag));
				this._reader.readTag();
			}

			this._reader.skipWhiteSpace();
			tag = this._reader.readTag();
			if(TAG_ID_VLABELS.equals(XMLHelper.getElementName(tag))) {
				return;
			}
		}
	}

	/**
	 * Reads assigments of vertices to a vertex-label.
	 * @param label the vertex-label.
	 * @throws IOException
	 */
	private void readVLabelAssigments(Label<LinkedTriaSurface.LinkedVert> label) throws IOException {
		this._reader.skipWhiteSpace();

		// A '<' right away means the label has no elements. Otherwise the content is a
		// ';'-separated list of vertex indices: '3; 7;12' adds vertices 3, 7 and 12 from _ltvs.
		if(!this._reader.lookAhead(1).equalsIgnoreCase("<")) {
			while(true) {
				int i = this._reader.readInt();
				label.add_element(this._ltvs.get(i));
				this._reader.skipWhiteSpace();

				if(this._reader.isNext(";")) {
					this._reader.readNextCharacter();
					this._reader.skipWhiteSpace();
				}
				else {
					// A number with no ';' after it ends the list.
					break;
				}
			}
		}

		this._reader.skipWhiteSpace();
		// Consumes the label's closing tag so the caller's next readTag sees the following label
		// or the section end.
		this._reader.readTag();
		this._reader.skipWhiteSpace();
	}

	/**
	 * Parses triangle-labels.
	 * @param dms the surface.
	 * @throws IOException
	 */
	private void parse_tria_labels(DMSurface dms) throws IOException {
		this._reader.skipWhiteSpace();

		String tag = this._reader.readTag();
		if(TAG_ID_TLABELS.equals(XMLHelper.getElementName(tag))) {
			this._reader.skipWhiteSpace();
			return;
		}
		while(true) {
			// Same flow as the vertex labels; the extra whitespace skips do not change which tags
			// are read.
			if(TAG_ID_TLABEL.equals(XMLHelper.getElementName(tag))) {
				Label<LinkedTriaSurface.LinkedTria> label = new Label<LinkedTriaSurface.LinkedTria>();

				label.set_all_attributes(XMLHelper.getAttributes(tag));
				dms._tria_labels.put(label.get_id(), label);

				this.readTLabelAssigments(label);
			}
			else if(!XMLHelper.isClosed(tag)) {
				if(_verbose) {
					System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
				}

				this._reader.skipUntilClosingTag(XMLHelper.getElementName(tag));
				this._reader.readTag();
			}

			this._reader.skipWhiteSpace();
			tag = this._reader.readTag();
			this._reader.skipWhiteSpace();
			if(TAG_ID_TLABELS.equals(XMLHelper.getElementName(tag))) {
				this._reader.skipWhiteSpace();
				return;
			}
			this._reader.skipWhiteSpace();
		}
	}

	/**
	 * Reads assigments of triangles to a triangle-label.
	 * @param label the triangle-label.
	 * @throws IOException
	 */
	private void readTLabelAssigments(Label<LinkedTriaSurface.LinkedTria> label) throws IOException {
		this._reader.skipWhiteSpace();

		if(!this._reader.lookAhead(1).equalsIgnoreCase("<")) {
			while(true) {
				int i = this._reader.readInt();
				// Each index selects a triangle from _ltfs, so '0;5' adds triangles 0 and 5.
				label.add_element(this._ltfs.get(i));
				this._reader.skipWhiteSpace();

				if(this._reader.isNext(";")) {
					this._reader.readNextCharacter();
					this._reader.skipWhiteSpace();
				}
				else {
					break;
				}
			}
		}

		this._reader.skipWhiteSpace();
		this._reader.readTag();
		this._reader.skipWhiteSpace();
	}

	/**
	 * Parses edge-labels.
	 * @param dms the surface.
	 * @throws IOException
	 */
	private void parse_edge_labels(DMSurface dms) throws IOException {
		this._reader.skipWhiteSpace();

		String tag = this._reader.readTag();
		if(TAG_ID_ELABELS.equals(XMLHelper.getElementName(tag))) {
			return;
		}
		while(true) {
			if(TAG_ID_ELABEL.equals(XMLHelper.getElementName(tag))) {
				Label<LinkedTriaSurface.LinkedEdge> label = new Label<LinkedTriaSurface.LinkedEdge>();

				label.set_all_attributes(XMLHelper.getAttributes(tag));
				// A label with an id already present is stored under the same key as the earlier
				// one.
				dms._edge_labels.put(label.get_id(), label);

				this.readELabelAssigments(label);
			}
			else if(!XMLHelper.isClosed(tag)) {
				if(_verbose) {
					System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
				}

				this._reader.skipUntilClosingTag(XMLHelper.getElementName(tag));
				this._reader.readTag();
			}

			this._reader.skipWhiteSpace();
			tag = this._reader.readTag();
			if(TAG_ID_ELABELS.equals(XMLHelper.getElementName(tag))) {
				return;
			}
		}
	}

	/**
	 * Reads assigments of edges to an edge-label.
	 * @param label the edge-label.
	 * @throws IOException
	 */
	private void readELabelAssigments(Label<LinkedTriaSurface.LinkedEdge> label) throws IOException {
		this._reader.skipWhiteSpace();

		// Entries are vertex pairs separated by ';', so '(0,4); (4, 9)' names the edge between
		// vertices 0 and 4 and the edge between vertices 4 and 9.
		if(!this._reader.lookAhead(1).equalsIgnoreCase("<")) {
			while(true) {
				int[] edge = this.readEdge(this._reader);
				if(edge == null) {
					// A malformed pair aborts the whole load, because the reader has already
					// consumed part of it and cannot resume at a known position.
					throw new IOException("malformed edge entry in edge label");
				}

				LinkedTriaSurface.LinkedVert a = this._ltvs.get(edge[0]);
				LinkedTriaSurface.LinkedVert b = this._ltvs.get(edge[1]);

				// Edges are found by scanning the edges in the _ep list of vertex a. Every match
				// is added, and a pair with no matching edge adds nothing and raises no error.
				for(LinkedTriaSurface.LinkedEdge le: a._ep) {
					if(le.equals(a, b)) {
						label.add_element(le);
					}
				}

				this._reader.skipWhiteSpace();

				if(this._reader.isNext(";")) {
					this._reader.readNextCharacter();
					this._reader.skipWhiteSpace();
				}
				else {
					break;
				}
			}
		}

		this._reader.skipWhiteSpace();
		this._reader.readTag();
		this._reader.skipWhiteSpace();
	}

	/**
	 * Reads an edge
	 * @param dmr the reader used.
	 * @return the edge as int-array.
	 * @throws IOException
	 */
	private int[] readEdge(LTSReader dmr) throws IOException {
		// Parses '(a, b)' with whitespace allowed around each token and skips the whitespace after
		// the closing parenthesis.
		int[] ret = new int[2];

		dmr.skipWhiteSpace();

		// Returns null at the first unexpected delimiter, and characters read so far are not put
		// back.
		if(dmr.readNextCharacter() != '(') {
			return null;
		}

		dmr.skipWhiteSpace();

		ret[0] = dmr.readInt();

		dmr.skipWhiteSpace();

		if(dmr.readNextCharacter() != ',') {
			return null;
		}

		dmr.skipWhiteSpace();

		ret[1] = dmr.readInt();

		dmr.skipWhiteSpace();

		if(dmr.readNextCharacter() != ')') {
			return null;
		}

		dmr.skipWhiteSpace();

		return ret;
	}
}
