package com.soldara.raven.csvimport.url;

/**
 * The URL schemes a server address may start with, as written before the host.
 */
public enum UrlScheme {
    /**
     * Each constant holds its scheme with "://", ready to put before a host.
     */
    HTTP("http://"),
    HTTPS("https://");

    private final String scheme;

    UrlScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }
}
