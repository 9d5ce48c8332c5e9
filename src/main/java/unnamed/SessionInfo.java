package unnamed;

/*
 * The signed-in session; kept in RMS by SessionStore.
 */
public final class SessionInfo {
	/** Login name */
	public String userId;

	public String userName;

	public String sessionId;

	public String password;

	/** Screen size sent in the BLOG_PIXEL header */
	public String pixel;

	/** Time of the login, 0 when signed out */
	public long timestamp = 0;
}
