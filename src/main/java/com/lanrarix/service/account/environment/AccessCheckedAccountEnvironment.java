package com.lanrarix.service.account.environment;

/**
 * The outcome of looking up an access key: the environment it belongs to (null when unknown),
 * whether requests may be made with it, and if not, why.
 */
public class AccessCheckedAccountEnvironment {

	private final AccountEnvironment accountEnvironment;
	private final boolean accessible;
	private final String accessFailureMessage;
	/**
	 * Set by the lookup that built this result, so it can be read apart from accessible.
	 */
	private final boolean fetchedWithDisabledAccessKey;

	/**
	 * Values are stored as given. Nothing here ties accessible to the failure message, or to a
	 * null environment.
	 */
	public AccessCheckedAccountEnvironment(final AccountEnvironment accountEnvironment, final boolean accessible,
			final String accessFailureMessage, final boolean fetchedWithDisabledAccessKey) {
		this.accountEnvironment = accountEnvironment;
		this.accessible = accessible;
		this.accessFailureMessage = accessFailureMessage;
		this.fetchedWithDisabledAccessKey = fetchedWithDisabledAccessKey;
	}

	/** The key's environment; null when the key is unknown. */
	public AccountEnvironment getAccountEnvironment() {
		return accountEnvironment;
	}

	public boolean isAccessible() {
		return accessible;
	}

	/** Why the key may not be used, for the caller; null when it may. */
	public String getAccessFailureMessage() {
		return accessFailureMessage;
	}

	/** True when the environment was found through a disabled key. */
	public boolean isFetchedWithDisabledAccessKey() {
		return fetchedWithDisabledAccessKey;
	}
}
