/*
 * Stores albums in a hashtable keyed by each album's id, so adding an album whose id is already
 * present replaces the earlier one. The entry count is kept as given and is never derived from the
 * table.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class AlbumList {
	private Hashtable albums = new Hashtable();
	private int entryCount = 0;

	public final void clear() {
		this.albums.clear();
	}

	public final boolean add(Album album) {
		// Hashtable.put throws on a null id or album, and add reports that as false.
		try {
			this.albums.put(album.getId(), album);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final int getEntryCount() {
		return this.entryCount;
	}

	public final void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}

	public final int size() {
		return this.albums.size();
	}

	public final Album get(String albumId) {
		Album album = (Album) this.albums.get(albumId);
		return album;
	}

	public final String[] keys() {
		int numKeys = this.albums.size();
		// Returns null rather than an empty array when no album is held.
		if (numKeys == 0) {
			return null;
		}

		String[] keys = new String[numKeys];
		int i = 0;
		Enumeration e = this.albums.keys();
		while (e.hasMoreElements()) {
			keys[i++] = (String) e.nextElement();
		}
		return keys;
	}
}
