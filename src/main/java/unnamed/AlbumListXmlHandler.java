package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Reads the photo set list and the add photo set answers into an AlbumList,
 * and parses the times the server sends (seconds since 1970).
 */
public final class AlbumListXmlHandler extends DefaultHandler {
	private AlbumList albums;

	/** 1 when the server did what was asked */
	public int result = 0;

	public String message;

	AlbumListXmlHandler(AlbumList albums) {
		super();
		this.albums = albums;
	}

	/**
	 * @return the time in milliseconds, 0 when it can't be read
	 */
	public static long parseTime(String seconds) {
		// A null or non-numeric value gives 0.
		try {
			// Surrounding spaces are allowed. For example, "1253197201" gives 1253197201000.
			return Long.parseLong(seconds.trim()) * 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	public final void startElement(String uri, String localName, String qName,
			Attributes attributes) {

		// Matched on qName, which a parser that is not namespace-aware always fills.
		if (qName.equals("photosets")) {
			/**
			 * <photosets result="1" message="" total="12">
			 */
			try {
				// result stays 0 when the attribute is missing or not a number.
				this.result = Integer.parseInt(attributes.getValue("result"));
			} catch (Exception e) {
			}
			this.message = attributes.getValue("message");
			int total = 0;
			try {
				total = Integer.parseInt(attributes.getValue("total"));
			} catch (Exception e) {
			}
			// The count is 0 when total is missing or unreadable.
			this.albums.setEntryCount(total);
		} else if (qName.equals("photoset")) {
			/**
			 * <photoset id="xxxxxx" name="abc" description="abc"
			 * cover="http://..." createtime="1253197201"/>
			 */
			Album album = new Album();
			album.setId(attributes.getValue("id"));
			// The name attribute fills both the title and the name.
			album.setTitle(attributes.getValue("name"));
			album.setName(attributes.getValue("name"));
			album.setSummary(attributes.getValue("description"));
			album.setCover(attributes.getValue("cover"));
			album.setTimestamp(parseTime(attributes.getValue("createtime")));
			this.albums.add(album);
		}
	}
}
