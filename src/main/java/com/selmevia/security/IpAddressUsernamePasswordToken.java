package com.selmevia.security;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * A username and password token that also carries the IP address the login comes from.
 */
public class IpAddressUsernamePasswordToken extends UsernamePasswordToken {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setIpAddress is called; WebServiceClientRealm passes the value on to the service
	 * as it stands.
	 */
	private String ipAddress;

	public IpAddressUsernamePasswordToken(String username, String password) {
		super(username, password);
	}

	/**
	 * @return the IP address the login comes from
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * @param ipAddress the IP address the login comes from
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
