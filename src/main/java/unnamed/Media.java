/*
 * Plain data holder for an album item: each field is set and read through its own accessor, with
 * no checks or derived values. Two pairs are uneven: title can be written but not read back here,
 * and the add time is read through getTimestamp, which gives 0 until setAddTime is called.
 */
package unnamed;

/*
 * Fields shared by the items of an album.
 */
public class Media {
	private String id;

	private String title;

	private String name;

	private String description;

	private String link;

	private String extra;

	private long addTime = 0;

	public final void setId(String id) {
		this.id = id;
	}

	public final String getId() {
		return this.id;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getDescription() {
		return this.description;
	}

	public final void setLink(String link) {
		this.link = link;
	}

	public final String getLink() {
		return this.link;
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}

	public final String getExtra() {
		return this.extra;
	}

	public final void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	public final long getTimestamp() {
		return this.addTime;
	}
}
