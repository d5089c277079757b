/*
 * Answers user questions for document generation from Jira: keys are resolved to e-mail addresses
 * or display names through Jira's user manager, and locale and logged-in user details come from
 * the authentication context. A null key list, an unknown user or no logged-in user gives an empty
 * string rather than null.
 */
package com.soldara.raven.document.generator.engine.impl;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.user.manager.UserManager;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JiraUserManagerAdapter implements UserManager {

	/**
	 * Placeholder that is turned back into a real comma in each key before lookup, so a key
	 * holding a comma survives the split on ", ".
	 */
	private final static String XRAY_COMMA_TOKEN = "#XRAYCOMMATOKEN#";
	
	private final com.atlassian.jira.user.util.UserManager jiraUserManager;
	
	private final JiraAuthenticationContext authenticationContext;
	
	public JiraUserManagerAdapter(com.atlassian.jira.user.util.UserManager jiraUserManager, JiraAuthenticationContext authenticationContext) {
		this.jiraUserManager = jiraUserManager;
		this.authenticationContext = authenticationContext;
	}

	@Override
	public String retrieveEmailByUserKey(String userKeys) {
		if(null == userKeys) {
			return "";
		}
		// Input holding ", " is treated as a list, and keys whose user is not found are dropped:
		// "a, missing, b" gives two addresses joined by ", ", while a single unknown key gives "".
		if(userKeys.contains(", ")) {
			return Stream.of(userKeys.split(", "))
					.map(key -> jiraUserManager.getUserByKey(key.replace(XRAY_COMMA_TOKEN, ",")))
					.filter(Objects::nonNull)
					.map(ApplicationUser::getEmailAddress)
					.collect(Collectors.joining(", "));
		} else {
			return Optional.ofNullable(jiraUserManager.getUserByKey(userKeys.replace(XRAY_COMMA_TOKEN, ",")))
					.map(ApplicationUser::getEmailAddress)
					.orElse("");
		}
	}

	@Override
	public String retrieveFullNameByUserKey(String userKeys) {
		if(null == userKeys) {
			return "";
		}
		// Same list handling as retrieveEmailByUserKey, but it reads display names instead of
		// addresses.
		if(userKeys.contains(", ")) {
			return Stream.of(userKeys.split(", "))
					.map(key -> jiraUserManager.getUserByKey(key.replace(XRAY_COMMA_TOKEN, ",")))
					.filter(Objects::nonNull)
					.map(ApplicationUser::getDisplayName)
					.collect(Collectors.joining(", "));
		} else {
			return Optional.ofNullable(jiraUserManager.getUserByKey(userKeys.replace(XRAY_COMMA_TOKEN, ",")))
					.map(ApplicationUser::getDisplayName)
					.orElse("");
		}
	}

	@Override
	public String retrieveLocale() {
		// The Locale's toString form, such as "en_US", is returned.
		return authenticationContext.getLocale().toString();
	}

	@Override
	public String retrieveTimeZone() {
		return null;
	}

	@Override
	public String getLoggedUsername() {
		// With no logged-in user the Optional is empty and the result is "" rather than null.
		return Optional.ofNullable(authenticationContext.getLoggedInUser())
				.map(ApplicationUser::getUsername)
				.orElse("");
	}

	@Override
	public String getLoggedUserKey() {
		return Optional.ofNullable(authenticationContext.getLoggedInUser())
				.map(ApplicationUser::getKey)
				.orElse("");
	}

	@Override
	public String getLoggedUserFullName() {
		// Uses getDisplayName, matching the names returned by
		// retrieveFullNameByUserKey.
		return Optional.ofNullable(authenticationContext.getLoggedInUser())
				.map(ApplicationUser::getDisplayName)
				.orElse("");
	}

}
