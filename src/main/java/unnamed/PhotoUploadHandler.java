/*
 * SAX callback that fills the given Photo from an upload answer. Text is buffered per element:
 * startElement resets the buffer, characters appends to it, and endElement applies the trimmed
 * text to the photo when the element is thumbnail or content.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Reads the XML of an upload answer, after its STATUS|OK| line:
 * <image id="xxxxxx"><thumbnail>http://...</thumbnail><content>http://...</content></image>
 */
public final class PhotoUploadHandler extends DefaultHandler {
	private Photo photo;

	private StringBuffer text = new StringBuffer();

	PhotoUploadHandler(Photo photo) {
		super();
		this.photo = photo;
	}

	public final void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		this.text.setLength(0);
	}

	public final void characters(char[] ch, int start, int length) {
		this.text.append(ch, start, length);
	}

	public final void endElement(String uri, String localName, String qName) {
		String value = this.text.toString().trim();
		// Blank text is skipped, so an empty element never overwrites a value already in the
		// photo.
		if (value.length() == 0) {
			return;
		}
		if (qName.equals("thumbnail")) {
			this.photo.setThumbnail(value);
		} else if (qName.equals("content")) {
			this.photo.setContent(value);
		}
	}
}
