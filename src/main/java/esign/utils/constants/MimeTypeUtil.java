/*
 * Content types passed to the store's uploads, each with its MIME string.
 */
package esign.utils.constants;

public enum MimeTypeUtil {
	APPLICATION_PDF("application/pdf"), IMAGE_PNG("image/png");

	private final String type;

	MimeTypeUtil(String type) {
		this.type = type;
	}

	public String type() {
		return type;
	}
}
