package com.obririo.voip.xmpp;

/** Exception that can be thrown in case of incorrect configuration */
public class XmppConfigException extends Exception{

	/**
	 * The message includes the configuration's toString().
	 */
	XmppConfigException(MessagingConfiguration mc) {
		super("XMPP Configuration is incorrect: " + mc.toString());
	}

	public XmppConfigException(Throwable throwable) {
		super(throwable);
	}
}
