package com.solmenia.cipherdocs;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers a proxy's request for credentials with the configured user and password.
 */
public class ProxyAuthenticator extends Authenticator {
	private String user;
	private String password;

	public ProxyAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY)
			return null;
		return new PasswordAuthentication(user, password.toCharArray());
	}
}
