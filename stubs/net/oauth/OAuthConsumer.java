package net.oauth;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OAuth consumer that LunaOAuthProvider was written against: the served
 * net.oauth jar's class of this name lacks the nine-argument constructor, getConsumerKey()
 * and getConsumerName(). This class comes before the jar on the classpath and keeps the
 * fields that the jar's own OAuthMessage and OAuthSignatureMethod read.
 */
public class OAuthConsumer {
	public final String consumerKey;
	public final String consumerSecret;
	private final String consumerName;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public OAuthConsumer(String callbackUrl, String consumerName, String consumerKey, String consumerSecret,
			OAuthServiceProvider serviceProvider, Integer consumerId, String description, Long createdTimeStamp,
			Integer userId) {
		// Drops callback URL and service provider, which the library's consumer keeps as fields.
		this.consumerName = consumerName;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/**
	 * @return the key the consumer signs in with
	 */
	public String getConsumerKey() {
		return consumerKey;
	}

	/**
	 * @return the consumer's name
	 */
	public String getConsumerName() {
		return consumerName;
	}

	/**
	 * @param name
	 * @return the property's value, or null
	 */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
