package com.selmevia.insight.core.domain.logic;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Stand-in for the application core's facade, which this library is handed and does not hold.
 * It reads users from the users table of schema.sql.
 */
public class InsightFacade {
	private final DataSource dataSource;
	private final ApplicationConfiguration applicationConfiguration;
	private final Map<String, User> users = new HashMap<String, User>();

	public InsightFacade(DataSource dataSource, ApplicationConfiguration applicationConfiguration) {
		this.dataSource = dataSource;
		this.applicationConfiguration = applicationConfiguration;
	}

	/**
	 * @param ipAddress the address the login comes from
	 * @param username
	 * @param password
	 * @return the user whose row holds that password, or null
	 */
	public Authenticable authenticate(String ipAddress, String username, String password) {
		return findUser("select credentials_id from users where username = ? and password = ?", username, password);
	}

	/**
	 * @param username
	 * @return the user, from the cache once read, or null
	 */
	public synchronized User getUser(String username) {
		if (!users.containsKey(username)) {
			users.put(username, findUser("select credentials_id from users where username = ?", username));
		}
		return users.get(username);
	}

	/**
	 * Empties the cache of users read.
	 */
	public synchronized void resetLunaCaches() {
		users.clear();
	}

	/**
	 * @return the application's configuration
	 */
	public ApplicationConfiguration getApplicationConfiguration() {
		return applicationConfiguration;
	}

	private User findUser(String sql, String... values) {
		try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new User(rs.getInt(1)) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("could not read the users table", e);
		}
	}
}
