package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class AlbumList {
	private Hashtable albums = new Hashtable();
	private int version = 0;

	public final void clear() {
		this.albums.clear();
	}

	public final boolean add(Album album) {
		try {
			this.albums.put(album.getId(), album);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final int getVersion() {
		return this.version;
	}

	public final void setVersion(int version) {
		this.version = version;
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
