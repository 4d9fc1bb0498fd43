package com.selmevia.security.realm;

import com.selmevia.insight.core.domain.User;

/**
 * A realm that can look up users and tell whether the services run on SSL.
 */
public interface LunaRealm {

	/**
	 * Looks up a user by name.
	 * @param username
	 * @return the user, or null if there is none of that name
	 */
	User getUser(String username);

	/**
	 * @return true when the services run on SSL
	 */
	boolean isSslEnabled();
}
