/**
 * A URL split into scheme, host and target (path and query), so that a
 * relative one can be resolved against a base.
 */
public final class UrlBuilder {
	public String scheme;
	public String host;
	/** Path and query; the whole text for a relative URL. */
	public String target;

	public final void parse(String url) {
		int end = url.indexOf("://");
		if (end > 0 && url.indexOf('/') == end + 1) {
			scheme = url.substring(0, end);
			url = url.substring(end + 3);
			int slash = url.indexOf('/');
			host = slash < 0 ? url : url.substring(0, slash);
			target = slash < 0 ? "/" : url.substring(slash);
		} else {
			scheme = null;
			host = null;
			target = url;
		}
	}

	/** Takes what a relative URL lacks from the base. */
	public final void resolve(UrlBuilder base) {
		if (scheme == null) {
			scheme = base.scheme;
			host = base.host;
			if (!target.startsWith("/")) {
				target = base.target.substring(0, base.target.lastIndexOf('/') + 1) + target;
			}
		}
	}

	public final String build() {
		return scheme + "://" + host + target;
	}
}
