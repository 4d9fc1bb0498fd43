/*
 * Checks LunaOAuthProvider's consumer registration and removal, the path from request token to
 * access token, signature checks through VALIDATOR, token lookups while tokens are generated on
 * another thread, and the 401 response built by handleException. Failures come back as
 * OAuthProblemException, and the tests compare its problem string.
 */
package com.selmevia.security.oauth;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.junit.Test;

/**
 * LunaOAuthProvider's consumers, tokens, signature checks and error responses.
 */
public class LunaOAuthProviderTest {
	private LunaOAuthProvider provider = new LunaOAuthProvider();

	/**
	 * Builds a GET message with one parameter, enough for a consumer key or a token lookup.
	 */
	private static OAuthMessage message(String parameter, String value) {
		return new OAuthMessage("GET", "http://localhost/resource", Map.of(parameter, value).entrySet());
	}

	/**
	 * Gives the problem string of a failed lookup, or null when a token is found; expireInMinutes
	 * is passed on unchanged.
	 */
	private static String problem(OAuthMessage message, Long expireInMinutes) throws Exception {
		try {
			LunaOAuthProvider.getAccessor(message, expireInMinutes);
			return null;
		} catch (OAuthProblemException e) {
			return e.getProblem();
		}
	}

	@Test
	public void consumersAreAddedLoadedAndRemoved() throws Exception {
		provider.addConsumer(new OAuthConsumer(null, "Direct", "direct", "s1", null, null, null, null, null));
		provider.loadConsumers(Arrays.asList(Map.of("consumerKey", "Loaded", "consumerSecret", "s2", "consumerName", "Viewer")));
		assertEquals("s1", provider.getConsumer(message("oauth_consumer_key", "direct")).consumerSecret);
		assertEquals("Viewer", provider.getConsumer(message("oauth_consumer_key", "Loaded")).getConsumerName());

		// The key is given in lower case, yet the consumer added as Loaded must be gone, so the
		// test expects removal to ignore case.
		provider.removeConsumer("loaded");
		try {
			provider.getConsumer(message("oauth_consumer_key", "Loaded"));
			fail("a removed consumer was found");
		} catch (OAuthProblemException e) {
			// A removed or unknown consumer key gives token_rejected.
			assertEquals("token_rejected", e.getProblem());
		}
	}

	@Test
	public void tokensGoFromRequestToAccessAndExpire() throws Exception {
		provider.addConsumer(new OAuthConsumer(null, "Viewer", "viewer", "s3cret", null, null, null, null, null));
		OAuthAccessor accessor = new OAuthAccessor(provider.getConsumer(message("oauth_consumer_key", "viewer")));
		provider.generateRequestToken(accessor);
		// The request token finds its accessor even before it is authorized.
		assertSame(accessor, LunaOAuthProvider.getAccessor(message("oauth_token", accessor.requestToken)));
		provider.markAsAuthorized(accessor, "alice", Arrays.asList("12"));
		// Kept so the test can show that the old request token no longer resolves once it has been
		// exchanged.
		String requestToken = accessor.requestToken;
		provider.generateAccessToken(accessor);

		// 5 is the expiry window in minutes, and a fresh access token falls inside it.
		OAuthAccessor found = LunaOAuthProvider.getAccessor(message("oauth_token", accessor.accessToken), 5L);
		assertSame(accessor, found);
		assertEquals("alice", found.getProperty("username"));
		assertEquals("token_expired", problem(message("oauth_token", requestToken), null));

		OAuthMessage signed = message("a", "b");
		// Adds the OAuth parameters and a signature made with this accessor's consumer secret and
		// token secret.
		signed.addRequiredParameters(accessor);
		LunaOAuthProvider.VALIDATOR.validateMessage(signed, accessor);
		// Same consumer key and token, but the consumer secret other, so the signature differs and
		// the check must reject it as signature_invalid.
		OAuthAccessor other = new OAuthAccessor(new OAuthConsumer(null, "Viewer", "viewer", "other", null, null, null, null, null));
		other.accessToken = accessor.accessToken;
		other.tokenSecret = accessor.tokenSecret;
		OAuthMessage forged = message("a", "b");
		forged.addRequiredParameters(other);
		try {
			LunaOAuthProvider.VALIDATOR.validateMessage(forged, accessor);
			fail("a message signed with another secret was accepted");
		} catch (OAuthProblemException e) {
			assertEquals("signature_invalid", e.getProblem());
		}

		// With a window of 0 minutes even the fresh access token counts as expired.
		assertEquals("token_expired", problem(message("oauth_token", accessor.accessToken), 0L));
		assertEquals("token_expired", problem(message("oauth_token", accessor.accessToken), null));
	}

	@Test
	public void tokenLookupsRunSafelyBesideTokenGeneration() throws Exception {
		OAuthConsumer consumer = new OAuthConsumer(null, "Viewer", "viewer", "s3cret", null, null, null, null, null);
		// Makes 3000 request tokens on another thread while the main thread keeps looking up an
		// unknown token, and each of those lookups must still give token_expired.
		FutureTask<Void> generator = new FutureTask<>(() -> {
			for (int n = 0; n < 3000; n++) {
				provider.generateRequestToken(new OAuthAccessor(consumer));
			}
			return null;
		});
		new Thread(generator).start();
		while (!generator.isDone()) {
			assertEquals("token_expired", problem(message("oauth_token", "unknown"), null));
		}
		// get rethrows any exception thrown on the generator thread, so a failure there fails this
		// test too.
		generator.get();
	}

	@Test
	public void handleExceptionSendsTheProblem() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		// The realm in the header is built from the secure flag and the local name and is
		// percent-encoded, as the expected header shows.
		when(request.isSecure()).thenReturn(true);
		when(request.getLocalName()).thenReturn("luna.example");
		provider.handleException(new OAuthProblemException("token_rejected"), request, response, false);
		verify(response).setStatus(401);
		// The 401 status is paired with a WWW-Authenticate header that carries the problem.
		verify(response).addHeader("WWW-Authenticate", "OAuth realm=\"https%3A%2F%2Fluna.example\", oauth_problem=\"token_rejected\"");
	}
}
