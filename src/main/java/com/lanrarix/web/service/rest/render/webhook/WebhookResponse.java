package com.lanrarix.web.service.rest.render.webhook;

/**
 * The webhook part of a response; its bean properties are written into the response.
 */
public class WebhookResponse {
}
