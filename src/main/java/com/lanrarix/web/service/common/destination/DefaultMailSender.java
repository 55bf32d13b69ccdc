package com.lanrarix.web.service.common.destination;

/**
 * The mail sender over the system mail gateway, which is built once from the service settings and
 * initialised on its first send.
 */
public class DefaultMailSender extends MailSenderAdapter {

	/**
	 * One gateway is shared by every instance, so all default senders use the same transport and a
	 * single initialisation. With no cipher, the configured password is used unchanged.
	 */
	private static final MailGateway SYSTEM_GATEWAY = new MailGateway(MailSystemGatewayProperties.fromSettings(),
			MailTransport.retryCountSetting(), MailTransport.retryDelaySetting(), null);

	public DefaultMailSender() {
		super(SYSTEM_GATEWAY);
	}
}
