package com.lanrarix.web.service.rest.render;

import java.util.Map;

/**
 * Request parameters gathered by a provider beside the named render parameters: the flattened
 * parameter map, the provider's id, and optionally an access key and a handler that answers a
 * render in the provider's own form.
 */
public class ProviderSpecificData {

	private final String accessKey;
	private final Map<String, String> data;
	private final String providerId;
	/**
	 * This may be null, in which case the standard response is used.
	 */
	private final ProviderResponseHandler responseHandler;

	public ProviderSpecificData(final String accessKey, final Map<String, String> data, final String providerId,
			final ProviderResponseHandler responseHandler) {
		// The map is kept as it was passed, so later changes made by the caller show through
		// getData.
		this.accessKey = accessKey;
		this.data = data;
		this.providerId = providerId;
		this.responseHandler = responseHandler;
	}

	/** The access key the provider found; null when none. */
	public String getAccessKey() {
		return accessKey;
	}

	public Map<String, String> getData() {
		return data;
	}

	public String getProviderId() {
		return providerId;
	}

	/** The provider's own response to a render; null to use the standard response. */
	public ProviderResponseHandler getResponseHandler() {
		return responseHandler;
	}
}
