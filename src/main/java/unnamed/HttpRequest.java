package unnamed;

/*
 * A request for AsyncHttpLoader.
 */
final class HttpRequest {
	/** 1: form post, 2: multipart post, 5: no body; others send an empty body */
	int type = 0;

	/** Form body, or the title of a multipart request */
	String content;

	/**
	 * For a type 2 request, the header sent is this value followed by "; boundary=".
	 */
	String contentType;

	/** The image of a multipart request */
	byte[] data;

	/** Multipart boundary, set when the body is built */
	String boundary;
}
