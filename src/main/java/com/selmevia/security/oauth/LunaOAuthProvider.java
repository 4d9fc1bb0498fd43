/*
 * Keeps an OAuth 1.0 provider's registered consumers and issued tokens in memory and looks them up
 * for incoming messages. Consumers live in a per-instance map keyed by consumer key, filled by
 * addConsumer or loadConsumers, while tokens are accessors held in one static set shared by every
 * instance. An accessor enters that set through generateRequestToken holding only a request token,
 * is stamped by markAsAuthorized, then switched to an access token by generateAccessToken, and
 * getAccessor finds it by either token. Every change to the token set happens while holding the
 * set's own monitor.
 */
package com.selmevia.security.oauth;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;
import net.oauth.server.OAuthServlet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LunaOAuthProvider {
	protected final Log logger = LogFactory.getLog(getClass());
	
	public static final OAuthValidator VALIDATOR = new SimpleOAuthValidator();
	
	/**
	 * The synchronized wrapper guards single get and put calls only; iterating its views still
	 * needs a lock on the map itself, which removeConsumer takes.
	 */
	private Map<String, OAuthConsumer> all_consumers = Collections.synchronizedMap(new HashMap<String, OAuthConsumer>(100));
	
	/**
	 * Static, so tokens are shared across all provider instances; HashSet has no locking of its
	 * own, so each use synchronizes on this set.
	 */
	private static final Collection<OAuthAccessor> ALL_TOKENS = new HashSet<OAuthAccessor>();
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	public LunaOAuthProvider() {
		
	}
	
	public synchronized void addConsumer(OAuthConsumer c) throws IOException {
		String consumer_key = c.getConsumerKey();
		if (consumer_key != null) {
			all_consumers.put(consumer_key, c);
		}
	}
	
	/**
	 * Builds a consumer from string fields and silently skips any entry without consumerSecret;
	 * consumerId, createdTimeStamp and userId go through the Integer and Long constructors, so a
	 * non-numeric value throws NumberFormatException and, inside loadConsumers, stops the loop
	 * with earlier entries already added.
	 */
	public synchronized void addConsumer(Map<String, String> c) throws IOException {
		String consumer_key = c.get("consumerKey");
		String consumer_secret = c.get("consumerSecret");
		if (consumer_secret != null) {
			OAuthConsumer consumer = new OAuthConsumer(
						c.get("callbackUrl"),  
						c.get("consumerName"), 
						c.get("consumerKey"), 
						c.get("consumerSecret"),
						null,
						c.get("consumerId") == null ? null : new Integer(c.get("consumerId")),
						c.get("description"),
						c.get("createdTimeStamp") == null ? null : new Long(c.get("createdTimeStamp")),
						c.get("userId") == null ? null : new Integer(c.get("userId")));
			
			all_consumers.put(consumer_key, consumer);
		}
	}
	
	public synchronized void loadConsumers(List<Map<String, String>> consumers) throws IOException {
		for (Map<String, String> c : consumers) {
			addConsumer(c);
		}
	}
	
	/**
	 * Matches the key ignoring case, unlike the exact-case lookup in getConsumer, and removes only
	 * the first match; the manual lock on the map is needed because the wrapper does not lock
	 * iteration.
	 */
	public synchronized void removeConsumer(String key) {
		Collection<OAuthConsumer> s = all_consumers.values();
		synchronized (all_consumers) {
			Iterator<OAuthConsumer> i = s.iterator();
			while (i.hasNext()) {
				OAuthConsumer c = i.next();
				if (c.getConsumerKey().equalsIgnoreCase(key)) {
					i.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Return a consumer.
	 * 
	 * @param requestMessage
	 * @return
	 * @throws IOException
	 * @throws OAuthProblemException
	 */
	public synchronized OAuthConsumer getConsumer(OAuthMessage requestMessage) throws IOException, OAuthProblemException {
		OAuthConsumer consumer = null;
		String consumer_key = requestMessage.getConsumerKey();
		if (consumer_key ==  null) {
			logger.error("consumer_key is null!");
		}
		else {
			logger.debug("consumer_key: "+consumer_key);
		}
		
		// A missing key still goes through the lookup, so it only succeeds if a consumer was
		// stored under a null key.
		consumer = all_consumers.get(consumer_key);
		if (consumer == null) {
			logger.error("consumer is null!");
		}
		else {
			logger.debug("consumer name: "+ (consumer == null ? "null" : consumer.getConsumerName()));
		}
		
		if (consumer ==  null) {
			// Any key with no stored consumer ends here as a token_rejected problem.
			OAuthProblemException problem = new OAuthProblemException("token_rejected");
			throw problem;
		}
		return consumer;
	}
	
	/**
	 * Return an accessor.
	 * 
	 * @param requestMessage
	 * @return
	 * @throws IOException
	 * @throws OAuthProblemException
	 */
	public synchronized static OAuthAccessor getAccessor(OAuthMessage requestMessage) throws IOException, OAuthProblemException {
		// Passing null means access tokens found here are never treated as expired.
		return LunaOAuthProvider.getAccessor(requestMessage, null);
	}
	
	/**
	 * Get an accessor object.
	 * 
	 * @param requestMessage
	 * @param expireInMinutes  if null the access token does not expire
	 * @return
	 * @throws IOException
	 * @throws OAuthProblemException
	 */
	public synchronized static OAuthAccessor getAccessor(OAuthMessage requestMessage, Long expireInMinutes) throws IOException, OAuthProblemException {
		// Scans the whole set linearly. An accessor still holding a request token matches on
		// equality alone, whatever its authorization state; one holding an access token must carry
		// authorizeTime and is dropped when expireInMinutes is non-null and that many whole
		// minutes have passed. Example: authorized 90 seconds ago gives diffMinutes 1, and with
		// expireInMinutes 1 the check 1 <= 1 removes it. Removal goes through the iterator so the
		// scan can continue.
		String consumer_token = requestMessage.getToken();
		OAuthAccessor accessor = null;

		synchronized (ALL_TOKENS) {
			Iterator<OAuthAccessor> i = ALL_TOKENS.iterator();
			while(i.hasNext()) {
				OAuthAccessor a = i.next();
				if (a.requestToken != null) {
					if (! a.requestToken.equals(consumer_token)) {
						continue;
					}
					accessor = a;
					break;
				}
				else if (a.accessToken != null && a.accessToken.equals(consumer_token)) {
					Long authorizeTime = (Long)a.getProperty("authorizeTime");
					if (authorizeTime == null) {
						i.remove(); // shouldn't happen
						continue;
					}
					long diffMillis = System.currentTimeMillis() - authorizeTime;
					long diffMinutes = diffMillis/(1000*60);
					if (expireInMinutes != null && expireInMinutes <= diffMinutes) {
						i.remove();
						continue;
					}
					else {
						accessor = a;
						break;
					}
				}
			}
		}
		
		// No match, whether the token never existed or just expired, gives token_expired.
		if (accessor == null) {
			OAuthProblemException problem = new OAuthProblemException("token_expired");
			throw problem;
		}
		
		return accessor;
	}
	
	/**
	 * Mark an accessor as authorized for the given user and collections.
	 * 
	 * @param accessor
	 * @param username
	 * @param authorizedCollectionIds
	 * @throws OAuthException
	 */
	public synchronized void markAsAuthorized(OAuthAccessor accessor, String username, List<String> authorizedCollectionIds) throws OAuthException {
		// authorizeTime set here is the base for expiry in getAccessor; the accessor is taken out
		// of the set before its properties change and added back after.
		synchronized (ALL_TOKENS) {
			ALL_TOKENS.remove(accessor);
			accessor.setProperty("username", username);
			accessor.setProperty("authorized", Boolean.TRUE);
			accessor.setProperty("collections", authorizedCollectionIds);
			accessor.setProperty("authorizeTime", System.currentTimeMillis());
			ALL_TOKENS.add(accessor);
		}
	}
	
	/**
	 * Generate a unique request token.
	 * 
	 * @param accessor
	 * @throws OAuthException
	 */
	public synchronized void generateRequestToken(OAuthAccessor accessor) throws OAuthException {
		String consumer_key = accessor.consumer.getConsumerKey();
		// The token is the MD5 hex, 32 characters, of the consumer key, nanoTime and fresh random
		// data; the secret also mixes in the token.
		String token_data = consumer_key + System.nanoTime() + randomData();
		String token = DigestUtils.md5Hex(token_data);
		String secret_data = consumer_key + System.nanoTime() + token + randomData();
		String secret = DigestUtils.md5Hex(secret_data);
		accessor.requestToken = token;
		accessor.tokenSecret = secret;
		// Clearing the access token makes getAccessor match this accessor by its request token.
		accessor.accessToken = null;

		synchronized (ALL_TOKENS) {
			ALL_TOKENS.add(accessor);
		}
	}

	/**
	 * Generate an access token.
	 * 
	 * @param accessor
	 * @throws OAuthException
	 */
	public synchronized void generateAccessToken(OAuthAccessor accessor) throws OAuthException {
		// Seeds with the consumer's "name" property rather than its key, and leaves tokenSecret
		// unchanged, so the request-token secret carries over to the access token.
		String consumer_key = (String)accessor.consumer.getProperty("name");
		String token_data = consumer_key + System.nanoTime() + randomData();
		String token = DigestUtils.md5Hex(token_data);
		
		synchronized (ALL_TOKENS) {
			ALL_TOKENS.remove(accessor);
			// Dropping the request token sends later lookups through getAccessor's access-token
			// branch, where expiry applies.
			accessor.requestToken = null;
			accessor.accessToken = token;
		
			ALL_TOKENS.add(accessor);
		}
	}

	/**
	 * Unpredictable input for token and secret generation.
	 */
	private static String randomData() {
		// 130 random bits rendered in base 32, at most 26 digits.
		return new BigInteger(130, RANDOM).toString(32);
	}

	/**
	 * Handle an exception.
	 * 
	 * @param e
	 * @param request
	 * @param response
	 * @param sendBody
	 * @throws IOException
	 * @throws ServletException
	 */
	public void handleException(Exception e, 
			                    HttpServletRequest request, 
			                    HttpServletResponse response, 
			                    boolean sendBody)
		throws IOException, ServletException 
	{
		// The realm reported in the error response is the scheme plus the server's local host name
		// from the request.
		String realm = (request.isSecure()) ? "https://" : "http://";
		realm += request.getLocalName();
		OAuthServlet.handleException(response, e, realm, sendBody);
	}
}
