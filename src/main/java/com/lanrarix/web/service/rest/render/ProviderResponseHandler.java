package com.lanrarix.web.service.rest.render;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.web.service.common.RenderOutcome;

import jakarta.ws.rs.core.Response;

/**
 * Answers a delivered render in a provider's own form.
 */
public interface ProviderResponseHandler {

	/** The response to send, or null for the standard response. */
	Response handle(RenderOutcome delivered, AccountEnvironment accountEnvironment, String uniqueRenderId);
}
