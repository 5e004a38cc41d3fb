/*
 * A unit of work run against the XmppCommandProcessor that is passed in when it executes.
 */
package com.obririo.voip.xmpp;

public interface IXmppCommand {
	void executeCommand(XmppCommandProcessor xmppCommandProcessor);
}
