package net;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The device a service belongs to (id is its UDN) and the resolution of the URLs its description
 * gives relative to the base URL.
 */
public final class UrlResolver {
	public String id;

	public UrlResolver(String id) {
		this.id = id;
	}

	/** An absolute URL is taken as it is; any other is resolved against base. */
	public static URL resolve(String url, URL base) throws MalformedURLException {
		url = url.trim();
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return new URL(url);
		}
		return new URL(base, url);
	}
}
