package com.lanrarix.web.service.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccessCheckedAccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.concurrency.ConverterSemaphore;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.account.plan.AccountProductPlan;
import com.lanrarix.service.user.User;
import com.lanrarix.service.user.permission.PermissionCheckResult;
import com.lanrarix.service.user.permission.RequestPermissionsRequired;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.util.DataMasking;
import com.lanrarix.web.service.util.DataMasking.MaskType;

import jakarta.ws.rs.core.HttpHeaders;

/**
 * The deployment the service runs in and what it knows of its callers. In the local deployment
 * one optional access key comes from the settings and every request runs against
 * {@link AccountEnvironment#DUMMY_ACCOUNT_ENV}. In the cloud the accounts, their environments,
 * plans and access keys are read from the accounts data file named in the settings, on first use.
 */
public class WebServerContext {

	private static final Logger LOG = LogManager.getLogger(WebServerContext.class);

	private static final String PROP_CLOUD = "service.cloud";
	private static final String PROP_ACCESS_KEY = "service.accessKey";
	private static final String PROP_ACCOUNTS_FILE = "service.accounts.file";

	private static final String MSG_NO_KEY = "accessKey not specified";
	private static final String MSG_UNKNOWN_KEY = "Invalid accessKey";
	private static final String MSG_DISABLED_KEY = "accessKey is disabled";

	/** The account of the local deployment, owner of the dummy environment. */
	private static final Account LOCAL_ACCOUNT = new Account(new JSONObject().put("id", 0).put("name", "local"));
	/**
	 * Has no plan data and no environments. It is shared for the local deployment and for any
	 * environment or account not found.
	 */
	private static final AccountProductPlan NO_PLAN = new AccountProductPlan(null, new ArrayList<>());

	/**
	 * Volatile so the double-checked load in accounts() never hands out a half-built object.
	 */
	private static volatile Accounts accounts;
	private static volatile String hostnameFriendly;
	/**
	 * Both maps live as long as the process and gain one entry per distinct key or environment.
	 * They start empty on restart.
	 */
	private static final Map<String, Long> ACCESS_KEY_LAST_USE = new ConcurrentHashMap<>();
	private static final Map<Long, Long> FIRST_API_RENDER = new ConcurrentHashMap<>();
	/**
	 * Read once when the class loads. It is fair, so waiting requests get slots in arrival order,
	 * and the slots are shared by all environments.
	 */
	private static final Semaphore CONVERTER_SLOTS = new Semaphore(ServiceProperties.getInt("converter.concurrent.max", 2), true);

	/** True for the cloud deployment (setting "service.cloud"). */
	public static boolean isCloud() {
		return ServiceProperties.getBoolean(PROP_CLOUD, false);
	}

	/**
	 * Looks up an access key. Never null: an unknown key gives a null environment. A disabled key
	 * gives its environment but is not accessible. Locally, with no "service.accessKey" set every
	 * key (none included) is accessible; with one set only that key is.
	 */
	public static AccessCheckedAccountEnvironment getAccountEnvironment(final String accessKey) {
		// Locally, with no key configured, every request is accessible. Otherwise the message
		// tells a missing key from a wrong one.
		if (!isCloud()) {
			final String localKey = ServiceProperties.get(PROP_ACCESS_KEY);
			if (StringUtilities.isEmpty(localKey) || localKey.equals(accessKey)) {
				return new AccessCheckedAccountEnvironment(AccountEnvironment.DUMMY_ACCOUNT_ENV, true, null, false);
			}
			return new AccessCheckedAccountEnvironment(null, false, StringUtilities.isEmpty(accessKey) ? MSG_NO_KEY : MSG_UNKNOWN_KEY, false);
		}
		// A blank key is refused before the accounts file is loaded or searched.
		if (StringUtilities.isEmpty(accessKey)) {
			return new AccessCheckedAccountEnvironment(null, false, MSG_NO_KEY, false);
		}
		final AccessKey key = accounts().keys.get(accessKey);
		if (key == null) {
			return new AccessCheckedAccountEnvironment(null, false, MSG_UNKNOWN_KEY, false);
		}
		if (key.disabled) {
			// The environment is still returned, but with access refused.
			return new AccessCheckedAccountEnvironment(key.environment, false, MSG_DISABLED_KEY, true);
		}
		return new AccessCheckedAccountEnvironment(key.environment, true, null, false);
	}

	/** The account with the id; null when unknown. Locally it is the local account. */
	public static Account getAccount(final Long accountId) {
		return isCloud() ? accounts().accounts.get(accountId) : LOCAL_ACCOUNT;
	}

	/** Whether the account with the id is past its expiry date; an unknown account counts as expired. */
	public static boolean isAccountExpired(final Long accountId) {
		final Account account = getAccount(accountId);
		return account == null || isAccountExpired(account);
	}

	/** Whether the account is past its expiry date (the last day it may be used). */
	public static boolean isAccountExpired(final Account account) {
		// The expiry day itself is still usable; the account counts as expired from the next day,
		// by the server's date. No expiry date means it never expires.
		return account.getExpiryDate() != null && LocalDate.now().isAfter(account.getExpiryDate());
	}

	/** The plan of the account owning the environment; a plan with no limit when there is none. */
	public static AccountProductPlan getAccountProductPlanByAccountEnvId(final Long accountEnvId) {
		if (!isCloud()) {
			return NO_PLAN;
		}
		final AccountEnvironment env = accounts().environments.get(accountEnvId);
		// The plan is looked up by the environment's account id. An unknown environment or account
		// falls back to NO_PLAN.
		final AccountProductPlan plan = env == null ? null : accounts().plans.get(env.getAccountId());
		return plan == null ? NO_PLAN : plan;
	}

	/** Masks a secret for the log (front half masked). */
	public static String maskData(final String data) {
		return DataMasking.mask(data, MaskType.MASK_FRONT_HALF);
	}

	public static String maskData(final String data, final MaskType type) {
		return DataMasking.mask(data, type);
	}

	/** Notes that the key was used with the environment. */
	public static void recordAccessKeyUse(final AccountEnvironment environment, final String accessKey) {
		// ConcurrentHashMap refuses null keys, so a missing key is only logged.
		if (accessKey != null) {
			ACCESS_KEY_LAST_USE.put(accessKey, System.currentTimeMillis());
		}
		LOG.debug("accessKey " + maskData(accessKey) + " used for " + environment);
	}

	/** Notes the first render made through the API for the environment, once. */
	public static void captureFirstAPIRender(final String accessKey, final AccountEnvironment environment, final HttpHeaders headers) {
		// putIfAbsent is atomic, so only one of several concurrent first renders logs, and only
		// once per process.
		if (FIRST_API_RENDER.putIfAbsent(environment.getId(), System.currentTimeMillis()) == null) {
			LOG.info("First API render for " + environment + " accessKey=" + maskData(accessKey)
					+ " user-agent=" + (headers == null ? null : headers.getHeaderString(HttpHeaders.USER_AGENT)));
		}
	}

	/** Whether the key is a console user's key, whose calls need the user's permissions (cloud only). */
	public static boolean checkUserConsoleCallToPublicEndpointApplies(final String accessKey) {
		// Always false locally or for a null key.
		return getConsoleUser(accessKey) != null;
	}

	/** Checks that the console user of the key holds the permissions the request needs. */
	public static PermissionCheckResult checkUserConsoleCallToPublicEndpoint(final String accessKey, final RequestPermissionsRequired required,
			final String context, final Logger logger) {
		final User user = getConsoleUser(accessKey);
		if (required.isMetBy(user)) {
			return new PermissionCheckResult(true, null);
		}
		logger.info(context + ": console user " + (user == null ? null : user.getName()) + " lacks the " + required);
		return new PermissionCheckResult(false, context + ". You do not have the " + required + ".");
	}

	/**
	 * Takes one of the server's conversion slots ("converter.concurrent.max"), waiting up to
	 * "converter.acquire.wait.ms" for one to come free; the caller checks acquisitionFailed.
	 */
	public static ConverterSemaphore acquireConverter(final AccountEnvironment environment, final ApplicationArea area) throws InterruptedException {
		LOG.debug("Converter slot requested for " + area + " by " + environment);
		// The wait defaults to 10000 ms (10 s) and is read on every call.
		return new ConverterSemaphore(CONVERTER_SLOTS, ServiceProperties.getLong("converter.acquire.wait.ms", 10000));
	}

	/** Whether the service may keep the environment's request data in its own store. */
	public static boolean lanrarixInfrastructureStoragePermitted(final AccountEnvironment environment) {
		// A null environment is never permitted.
		return environment != null && environment.isInfrastructureStoragePermitted();
	}

	/** This machine's host name without its domain. */
	public static String getHostnameFriendly() {
		// Not synchronized: two threads may both compute the name, but both store the same value.
		if (hostnameFriendly == null) {
			String name;
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				name = "localhost";
			}
			final int dot = name.indexOf('.');
			// For example "node7.internal" gives "node7". A name starting with a dot is kept
			// whole.
			hostnameFriendly = dot > 0 ? name.substring(0, dot) : name;
		}
		return hostnameFriendly;
	}

	public static boolean isLanrarixAdmin(final User user) {
		return user != null && user.isAdmin();
	}

	private static User getConsoleUser(final String accessKey) {
		if (!isCloud() || accessKey == null) {
			return null;
		}
		final AccessKey key = accounts().keys.get(accessKey);
		return key == null ? null : key.user;
	}

	private static Accounts accounts() {
		// The file is read once per process. If reading fails, accounts stays null and the next
		// call tries again.
		if (accounts == null) {
			synchronized (WebServerContext.class) {
				if (accounts == null) {
					accounts = new Accounts(ServiceProperties.get(PROP_ACCOUNTS_FILE));
				}
			}
		}
		return accounts;
	}

	/** An access key of an environment, as given in the accounts data file. */
	private static final class AccessKey {
		private final AccountEnvironment environment;
		private final boolean disabled;
		private final User user;

		private AccessKey(final AccountEnvironment environment, final JSONObject json) {
			this.environment = environment;
			// An absent "disabled" reads as false.
			this.disabled = json.optBoolean("disabled");
			// Only the keys of console users carry a "user".
			this.user = json.has("user") ? new User(json.getJSONObject("user")) : null;
		}
	}

	/** The contents of the accounts data file. */
	private static final class Accounts {
		private final Map<String, AccessKey> keys = new HashMap<>();
		private final Map<Long, Account> accounts = new HashMap<>();
		private final Map<Long, AccountEnvironment> environments = new HashMap<>();
		private final Map<Long, AccountProductPlan> plans = new HashMap<>();

		private Accounts(final String file) {
			// A cloud deployment without the setting fails on its first lookup, not at startup.
			if (StringUtilities.isEmpty(file)) {
				throw new IllegalStateException("The cloud deployment needs the setting " + PROP_ACCOUNTS_FILE);
			}
			final JSONObject root;
			try {
				root = new JSONObject(Files.readString(Paths.get(file)));
			} catch (IOException e) {
				throw new UncheckedIOException("Unable to read the accounts file " + file, e);
			}
			final JSONArray list = root.getJSONArray("accounts");
			for (int i = 0; i < list.length(); i++) {
				final JSONObject json = list.getJSONObject(i);
				final Account account = new Account(json);
				final List<AccountEnvironment> envs = new ArrayList<>();
				// When an account id repeats, the later entry replaces the earlier. envs is filled
				// in below after the plan is given it.
				accounts.put(account.getId(), account);
				plans.put(account.getId(), new AccountProductPlan(json.optJSONObject("plan"), envs));
				final JSONArray envList = json.optJSONArray("environments");
				// An account without "environments" gets an empty list.
				for (int e = 0; envList != null && e < envList.length(); e++) {
					final JSONObject envJson = envList.getJSONObject(e);
					final AccountEnvironment env = new AccountEnvironment(envJson, account.getId());
					envs.add(env);
					environments.put(env.getId(), env);
					final JSONArray keyList = envJson.optJSONArray("accessKeys");
					for (int k = 0; keyList != null && k < keyList.length(); k++) {
						// When a key repeats, the last one read wins. An entry without "key" makes
						// getString throw, stopping the load.
						keys.put(keyList.getJSONObject(k).getString("key"), new AccessKey(env, keyList.getJSONObject(k)));
					}
				}
			}
			LOG.info("Read " + accounts.size() + " accounts, " + environments.size() + " environments and " + keys.size()
					+ " access keys from " + file);
		}
	}
}
