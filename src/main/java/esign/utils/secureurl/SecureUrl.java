package esign.utils.secureurl;

public class SecureUrl {

	private static final String http = "http://";

	private final String url;

	public SecureUrl(String url) {
		this.url = url;
	}

	/** The same URL on the https scheme. */
	public String toSecureUrl() {
		if (url.startsWith(http)) {
			return "https://" + url.substring(http.length());
		}
		return url;
	}
}
