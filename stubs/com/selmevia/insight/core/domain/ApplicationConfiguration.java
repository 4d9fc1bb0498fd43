package com.selmevia.insight.core.domain;

/**
 * Stand-in for the application core's configuration, which this library does not hold: only
 * the SSL setting that WebServiceRealm reads.
 */
public class ApplicationConfiguration {
	private final boolean sslEnabled;

	public ApplicationConfiguration(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	/**
	 * @return true when the services run on SSL
	 */
	public boolean isSslEnabled() {
		return sslEnabled;
	}
}
