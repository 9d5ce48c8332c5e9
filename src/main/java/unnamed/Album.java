/*
 * Holds one photo set: descriptive fields set and read through plain accessors, plus a table of
 * Photo objects. addPhoto keys each photo by its getId(), so adding a second photo with the same
 * id replaces the first. Two counts are kept apart: totalCount is whatever the caller passes to
 * setTotalCount and is read back through getEntryCount, while getCount and size count the photos
 * actually held.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * A photo set: its fields and the photos it holds, keyed by photo id.
 */
public final class Album {
	private String id;

	private String title;

	private String name;

	private String summary;

	private String path;

	private String cover;

	private String url;

	private long timestamp = 0;

	/** Number of photos on the server */
	private int totalCount = 0;

	/**
	 * Raw Hashtable from photo id to Photo; Hashtable rejects null keys and values, so addPhoto
	 * throws NullPointerException for a null photo or one whose id is null.
	 */
	private Hashtable photos = new Hashtable();

	public final void setId(String id) {
		this.id = id;
	}

	public final String getId() {
		return this.id;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	public final void setSummary(String summary) {
		this.summary = summary;
	}

	public final String getSummary() {
		return this.summary;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getPath() {
		return this.path;
	}

	public final void setCover(String cover) {
		this.cover = cover;
	}

	public final String getCover() {
		return this.cover;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getUrl() {
		return this.url;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	public final String getAccess() {
		// Blog photo sets are public
		return "public";
	}

	public final void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * Returns the stored totalCount, not the number held; e.g. totalCount 40 with 10 photos added
	 * gives 40 here and 10 from getCount.
	 */
	public final int getEntryCount() {
		return this.totalCount;
	}

	/**
	 * Empties only the photo table; the fields and totalCount keep their values.
	 */
	public final void clear() {
		this.photos.clear();
	}

	public final void addPhoto(Photo photo) {
		this.photos.put(photo.getId(), photo);
	}

	public final Photo getPhoto(String photoId) {
		return (Photo) this.photos.get(photoId);
	}

	/** Number of photos held */
	public final int getCount() {
		return this.photos.size();
	}

	public final int size() {
		return getCount();
	}

	/** Ids of the photos held, or null when there are none */
	public final String[] getPhotoKeys() {
		int numKeys = this.photos.size();
		if (numKeys == 0) {
			return null;
		}

		String[] keys = new String[numKeys];
		int i = 0;
		// Hashtable enumerates in hash order, not insertion order, so the ids come back in no
		// particular order.
		Enumeration e = this.photos.keys();
		while (e.hasMoreElements()) {
			keys[i++] = (String) e.nextElement();
		}
		return keys;
	}

	public final String[] keys() {
		return getPhotoKeys();
	}
}
