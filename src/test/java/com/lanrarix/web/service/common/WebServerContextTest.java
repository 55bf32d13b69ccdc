/*
 * Tests WebServerContext's key, account, plan and masking lookups in both local and cloud mode. A
 * @BeforeAll writes an accounts file into a temp directory and points "service.accounts.file" at
 * it. That file holds one live account with two environments and four keys, one disabled account
 * and one account that expired yesterday. Each test sets "service.cloud" itself because system
 * properties are JVM-wide and test order is not fixed. The tests cover key checks, disabled and
 * expired accounts, plan usage summed over an account, console-user permissions, error recording
 * and masking.
 */
package com.lanrarix.web.service.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrarix.service.account.environment.AccessCheckedAccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.UsageRecorder;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.account.error.AccountEnvironmentErrorRecorder;
import com.lanrarix.service.account.plan.AccountProductPlan;
import com.lanrarix.service.account.plan.ProductPlanHelper;
import com.lanrarix.service.user.permission.Permission;
import com.lanrarix.service.user.permission.PermissionArea;
import com.lanrarix.service.user.permission.RequestPermissionsRequired;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.web.service.rest.RestResponseBuilder;
import com.lanrarix.web.service.util.DataMasking.MaskType;

import jakarta.ws.rs.core.Response.Status;

class WebServerContextTest {

	@TempDir
	static File dir;

	@BeforeAll
	static void writeAccounts() throws Exception {
		// The dates are computed at run time, so account 1 expires today and account 3 expired
		// yesterday on whatever day the tests run.
		final String today = LocalDate.now().toString();
		final String yesterday = LocalDate.now().minusDays(1).toString();
		final File file = new File(dir, "accounts.json");
		// The JSON is written with single quotes and then turned into double quotes to avoid
		// escaping. No value contains an apostrophe, so the swap changes nothing else. Account 2
		// has a page hard limit of 0, and account 3 has no plan at all.
		Files.writeString(file.toPath(), ("{'accounts': ["
				+ "{'id': 1, 'name': 'Acme', 'expiryDate': '" + today + "',"
				+ " 'plan': {'hardLimitEnforced': true, 'pageHardLimit': 10}, 'environments': ["
				+ "  {'id': 11, 'accessKeys': [{'key': 'k-ok'}, {'key': 'k-off', 'disabled': true},"
				+ "    {'key': 'k-console', 'user': {'name': 'jo', 'permissions': {'RENDER': ['CREATE']}}},"
				+ "    {'key': 'k-viewer', 'user': {'name': 'vi'}}]},"
				+ "  {'id': 12, 'disabled': true, 'accessKeys': [{'key': 'k-envoff'}]}]},"
				+ "{'id': 2, 'disabled': true, 'plan': {'hardLimitEnforced': true, 'pageHardLimit': 0},"
				+ " 'environments': [{'id': 21, 'accessKeys': [{'key': 'k-accoff'}]}]},"
				+ "{'id': 3, 'expiryDate': '" + yesterday + "', 'environments': [{'id': 31, 'accessKeys': [{'key': 'k-expired'}]}]}"
				+ "]}").replace('\'', '"'));
		// Every lookup in the tests resolves keys and accounts through this property.
		System.setProperty("service.accounts.file", file.getPath());
	}

	@Test
	void localKeyIsOptional() {
		System.setProperty("service.cloud", "false");
		// With no local key configured, any key and even null is accepted and maps to the dummy
		// environment.
		System.clearProperty("service.accessKey");
		assertTrue(WebServerContext.getAccountEnvironment(null).isAccessible());
		assertSame(AccountEnvironment.DUMMY_ACCOUNT_ENV, WebServerContext.getAccountEnvironment("any").getAccountEnvironment());

		// Once a local key is set, only that exact value passes. A wrong key gets a null
		// environment and the message "Invalid accessKey", and null no longer passes.
		System.setProperty("service.accessKey", "secret");
		try {
			assertTrue(WebServerContext.getAccountEnvironment("secret").isAccessible());
			final AccessCheckedAccountEnvironment wrong = WebServerContext.getAccountEnvironment("other");
			assertFalse(wrong.isAccessible());
			assertNull(wrong.getAccountEnvironment());
			assertEquals("Invalid accessKey", wrong.getAccessFailureMessage());
			assertFalse(WebServerContext.getAccountEnvironment(null).isAccessible());
		} finally {
			// Cleared in finally so that a failed assertion cannot leave the key set for later
			// tests.
			System.clearProperty("service.accessKey");
		}
		// the local account owns the dummy environment and never expires
		assertFalse(WebServerContext.getAccount(0L).isDisabled());
		assertFalse(WebServerContext.isAccountExpired(0L));
	}

	@Test
	void cloudKeysAccountsAndExpiry() {
		System.setProperty("service.cloud", "true");
		// An unknown key resolves to no environment at all.
		assertFalse(WebServerContext.getAccountEnvironment("nope").isAccessible());
		assertNull(WebServerContext.getAccountEnvironment("nope").getAccountEnvironment());
		assertFalse(WebServerContext.getAccountEnvironment(null).isAccessible());

		// A disabled key still resolves to environment 11 but is refused and flagged, so callers
		// can tell a disabled key from an unknown one.
		final AccessCheckedAccountEnvironment off = WebServerContext.getAccountEnvironment("k-off");
		assertFalse(off.isAccessible());
		assertTrue(off.isFetchedWithDisabledAccessKey());
		assertEquals(11L, off.getAccountEnvironment().getId());

		final AccountEnvironment env = WebServerContext.getAccountEnvironment("k-ok").getAccountEnvironment();
		assertTrue(WebServerContext.getAccountEnvironment("k-ok").isAccessible());
		// The environment links back to its owning account through getAccountId.
		assertEquals("Acme", WebServerContext.getAccount(env.getAccountId()).getName());
		// the expiry date is the last day the account may be used
		assertFalse(WebServerContext.isAccountExpired(1L));

		// disabled environments and accounts are found; the callers refuse them
		assertTrue(WebServerContext.getAccountEnvironment("k-envoff").getAccountEnvironment().isDisabled());
		// Environment 21 is itself enabled; only its owning account 2 is disabled.
		final AccountEnvironment env21 = WebServerContext.getAccountEnvironment("k-accoff").getAccountEnvironment();
		assertTrue(WebServerContext.getAccount(env21.getAccountId()).isDisabled());

		// Account 3's expiry date was yesterday, and the id and Account overloads agree. Account
		// 99 is absent from the file and also counts as expired.
		assertTrue(WebServerContext.isAccountExpired(3L));
		assertTrue(WebServerContext.isAccountExpired(WebServerContext.getAccount(3L)));
		assertTrue(WebServerContext.isAccountExpired(99L));
	}

	@Test
	void cloudPlansCountTheWholeAccount() {
		System.setProperty("service.cloud", "true");
		final AccountEnvironment env11 = WebServerContext.getAccountEnvironment("k-ok").getAccountEnvironment();
		// Environment 12 is disabled but still belongs to account 1, so its usage is still counted
		// toward the account's plan.
		final AccountEnvironment env12 = WebServerContext.getAccountEnvironment("k-envoff").getAccountEnvironment();
		// The plan is reached through the environment id; environment 11 gets account 1's plan
		// with a page hard limit of 10, so 1 page is not limited.
		final AccountProductPlan plan = WebServerContext.getAccountProductPlanByAccountEnvId(11L);
		assertTrue(plan.isHardLimitEnforced());
		assertFalse(plan.isPageHardLimited(1L));
		// Account 2's limit is 0, so even a single page is over it.
		assertTrue(WebServerContext.getAccountProductPlanByAccountEnvId(21L).isPageHardLimited(1L));
		// Account 3 declares no plan, and the plan it resolves to enforces no hard limit.
		assertFalse(WebServerContext.getAccountProductPlanByAccountEnvId(31L).isHardLimitEnforced());

		final UsageRecorder usage = new UsageRecorder();
		// Recording 4 pages on environment 11 and 3 on environment 12 gives 7, which shows that
		// usage is summed per account, not per environment.
		usage.recordUsage(env11, WebServerContext.getAccount(1L), 4, 1L);
		usage.recordUsage(env12, WebServerContext.getAccount(1L), 3, 1L);
		assertEquals(7L, ProductPlanHelper.currentUsage(plan));
	}

	@Test
	void consoleKeysNeedTheUsersPermission() {
		System.setProperty("service.cloud", "true");
		// CREATE in the RENDER area, which is exactly what k-console's user is granted in the
		// accounts file.
		final RequestPermissionsRequired create = RequestPermissionsRequired.set(Permission.CREATE, PermissionArea.RENDER);
		final com.lanrarix.util.logging.Logger log = LogManager.getLogger(WebServerContextTest.class);
		// A key without a user is not a console key, so the check does not apply to it.
		assertFalse(WebServerContext.checkUserConsoleCallToPublicEndpointApplies("k-ok"));
		assertTrue(WebServerContext.checkUserConsoleCallToPublicEndpointApplies("k-console"));
		assertTrue(WebServerContext.checkUserConsoleCallToPublicEndpoint("k-console", create, "ctx", log).accessPermitted());
		// k-viewer's user has no permissions, so the same requirement is refused.
		assertFalse(WebServerContext.checkUserConsoleCallToPublicEndpoint("k-viewer", create, "ctx", log).accessPermitted());
	}

	@Test
	void cloudErrorsGoToTheKeysEnvironment() {
		System.setProperty("service.cloud", "true");
		// In cloud mode, building an error body with a key records the error against that key's
		// environment. It then comes back as the first recent error for environment 11.
		RestResponseBuilder.status(Status.BAD_REQUEST).message("no template").errorBody("k-ok", ApplicationArea.RENDER, "u1");
		final AccountEnvironment env11 = WebServerContext.getAccountEnvironment("k-ok").getAccountEnvironment();
		assertEquals("no template", AccountEnvironmentErrorRecorder.getRecent(env11).get(0).getErrorMessageShort());
	}

	@Test
	void masking() {
		// Default masking keeps only the last six characters: 12 characters give 6 stars followed
		// by "GHIJKL".
		assertEquals("******GHIJKL", WebServerContext.maskData("ABCDEFGHIJKL"));
		assertNull(WebServerContext.maskData(null));
		// This mode keeps the first ten characters, then appends "..." and the original length in
		// brackets, so a 14-character input ends in "...[14]".
		assertEquals("PD94bWwgdm...[14]", WebServerContext.maskData("PD94bWwgdmVyc2", MaskType.MASK_SHOW_FIRST_TEN_CHARS));
	}
}
