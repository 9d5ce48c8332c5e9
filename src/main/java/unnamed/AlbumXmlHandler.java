/*
 * Fills a caller-supplied Album from SAX events. The album element sets the album's id, title and
 * total count, and each image element starts a fresh Photo. Trimmed text from thumbnail and
 * content elements is attached to that photo, which is added to the album when its image element
 * closes. The only state carried between callbacks is the text buffer, which is cleared at every
 * element start and end so text never leaks into the next element.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class AlbumXmlHandler extends DefaultHandler {
	private Album album;

	private Photo photo = null;

	private String text;

	AlbumXmlHandler(Album album) {
		super();
		this.album = album;
	}

	public final void startDocument() {
	}

	public final void startElement(String uri, String localName, String qName,
			Attributes attributes) {

		this.text = null;
		if (qName.equals("album")) {
			/**
			 * <album id="xxxxxx" totalcount="1234" title='abc'>
			 */

			this.album.setId(attributes.getValue("id"));
			this.album.setTitle(attributes.getValue("title"));
			// A missing or non-numeric totalcount leaves the count at 0.
			int totalCount = 0;
			try {
				totalCount = Integer
						.parseInt(attributes.getValue("totalcount"));
			} catch (Exception e) {
			}
			this.album.setTotalCount(totalCount);
		} else if (qName.equals("image")) {
			/**
			 * <image id="xxxxxx" addtime="1253197201">
			 */
			this.photo = new Photo();

			this.photo.setId(attributes.getValue("id"));
			this.photo.setTitle(attributes.getValue("title"));
			this.photo.setDescription(attributes.getValue("desc"));
			this.photo.setAddTime(AlbumListXmlHandler.parseTime(attributes.getValue("addtime")));
		}
	}

	public final void characters(char[] ch, int start, int length) {

		// The parser may hand one text in several pieces, e.g. around an entity
		String newText = new String(ch, start, length);
		if (this.text != null) {
			newText = this.text + newText;
		}
		this.text = newText;
	}

	public final void endElement(String uri, String simpleName, String qName)
			throws SAXException {

		if (this.text != null) {
			this.text = this.text.trim();
		}
		// Suffix matching also accepts prefixed element names; text that is empty after trimming
		// is ignored.
		if (qName.endsWith("thumbnail")) {
			if (this.text != null && this.text.length() != 0
					&& this.photo != null) {
				this.photo.setThumbnail(this.text);
			}
		} else if (qName.endsWith("content")) {
			if (this.text != null && this.text.length() != 0
					&& this.photo != null) {
				this.photo.setContent(this.text);
			}
		} else if (qName.equals("image")) {
			this.album.addPhoto(this.photo);
		}
		this.text = null;

		super.endElement(uri, simpleName, qName);
	}

	public final void endDocument() {
	}
}
