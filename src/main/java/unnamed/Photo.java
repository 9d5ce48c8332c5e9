package unnamed;

public final class Photo extends Media {
	private String thumbnail;

	private String content;

	/**
	 * Starts at 0 and keeps any int setType passes, since no range is checked.
	 */
	private int type = 0;

	public final void setType(int type) {
		this.type = type;
	}

	public final int getType() {
		return this.type;
	}

	/**
	 * Stores the given string unchecked, null included; getThumbnail returns it unchanged, as
	 * setContent and getContent do for content.
	 */
	public final void setThumbnail(String url) {
		this.thumbnail = url;
	}

	public final void setContent(String url) {
		this.content = url;
	}

	public final String getThumbnail() {
		return this.thumbnail;
	}

	public final String getContent() {
		return this.content;
	}

}
