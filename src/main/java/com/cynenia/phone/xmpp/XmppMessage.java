/*
 * Immutable SMS message carried over XMPP, holding the text, a local and a remote number, a stored
 * row ID, a sent status and a message ID read from incoming data. A value of -1 marks any ID or
 * status that is unknown. Outgoing messages are built with createMessage and serialized into the
 * sms extension by composeOtherData, and parseXmppData reads that extension back from incoming
 * data. Equal text and remote number give equal hash codes, which are cached after first use.
 */
package com.cynenia.phone.xmpp;

import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.XmlUtils;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.xmpp.IAttachment;
import com.obririo.voip.xmpp.IXmppMessage;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmppMessage implements IXmppMessage {
	private static final String TAG = XmppMessage.class.getSimpleName();

	
	/**
	 * ani holds the sender and dnis the receiver. Outgoing messages put the local cynenia in ani,
	 * while parseXmppData reads ani from incoming data as the remote number.
	 */
	private static final String OTHER_DATA_TEMPLATE =
			"<cynenia xmlns=\"http://sms.example/protocol/sms-xmpp-ext\">\n" +
			"<sms ani=\"%s\" dnis=\"%s\"/>\n" +
			"</cynenia>\n";

	private final long mMessageId;
	private final String mMessageText;
	private final String mLocalCynenia;
	private final String mRemotePhoneNumber;
	private final int mSentStatus;
	private volatile int hashCode;
	private final long mExternalMessageId;
	
	public static XmppMessage createMessage(String messageText, String localCynenia, String remotePhoneNumber) {
		// A new outgoing message with no row ID, sent status or external ID yet.
		return new XmppMessage(-1, messageText, localCynenia, remotePhoneNumber, -1, -1);
	}
	
	public static XmppMessage createMessage(String messageText, String localCynenia, String remotePhoneNumber, long externalMessageId) {
		return new XmppMessage(-1, messageText, localCynenia, remotePhoneNumber, -1, externalMessageId);
	}
	
	/**
	 * Rebuilds a stored message, as CyneniaXmpp.fetchUndeliveredMessages does for rows not yet
	 * sent.
	 */
	public static XmppMessage createMessage(long messageId, String messageText, String localCynenia, String remotePhoneNumber, int sentStatus) {
		return new XmppMessage(messageId, messageText, localCynenia, remotePhoneNumber, sentStatus, -1);
	}
	
	public static XmppMessage parseXmppData(String text, String extraData) {
		if (Strings.isEmpty(extraData)) {
			throw new RuntimeException("Unexpected message format: no other data found to parse!");
		}

		// Wrapping in one root element lets the data parse even when it holds several top-level
		// elements.
		String otherData = "<root>" + extraData + "</root>";
		Element root;
		try {
			root = XmlUtils.parseXml(otherData);
		} catch (Exception e) {
			PtLog.error(TAG, "Failed to parse incoming other data", e);
			throw new RuntimeException("Unexpected message format: unparsable other data");
		}
		
		// Looks one level below each child of root, as in cynenia/sms, and takes the first match.
		Element sms = findSpecificChild(root.getChildNodes(), "sms");
		if (null == sms) {
			throw new RuntimeException("Unexpected message format: no sms tag");
		}
		
		String remoteNumber = sms.getAttribute("ani");
		String localNumber = sms.getAttribute("dnis");
		long externalId = -1;
		// A missing or non-numeric messageid only logs a warning and leaves the external ID at -1.
		try {
			externalId = Long.parseLong(sms.getAttribute("messageid"));
		} catch (NumberFormatException e) {
			PtLog.warn(TAG, e);
		}
		return createMessage(text, localNumber, remoteNumber, externalId);
	}
	
	private XmppMessage(long messageId, String messageText, String localCynenia, String remotePhoneNumber, int sentStatus, long externalMessageId) {
		this.mMessageId = messageId;
		this.mMessageText = messageText;
		this.mLocalCynenia = localCynenia;
		this.mRemotePhoneNumber = remotePhoneNumber;
		this.mSentStatus = sentStatus;
		this.mExternalMessageId = externalMessageId;
	}
	
	@Override
	public boolean canBeSent() {
		return Strings.hasContent(mMessageText);
	}

	@Override
	public boolean hasLoadableData() {
		return false;
	}

	@Override
	public long getMessageId() {
		return mMessageId;
	}
	
	@Override
	public long getExternalMessageId() {
		return mExternalMessageId;
	}

	@Override
	public String getRecipientId() {
		// Matches the "sms" recipient ID that CyneniaMessageSender passes to IXmpp.sendMessage.
		return "sms";
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public String getText() {
		return mMessageText;
	}

	@Override
	public IAttachment getContentData() {
		return null;
	}

	@Override
	public int getSentStatus() {
		return mSentStatus;
	}

	@Override
	public String composeOtherData() {
		// Locale.US keeps the output independent of the device locale.
		return String.format(Locale.US, OTHER_DATA_TEMPLATE, mLocalCynenia, mRemotePhoneNumber);
	}

	@Override
	public int getInitialSentStatus() {
		return 0;
	}

    @Override
    public int getFlags() {
        return 0;
    }

	public String getLocalCynenia() {
		return mLocalCynenia;
	}

	public String getRemotePhoneNumber() {
		return mRemotePhoneNumber;
	}

	private static Element findSpecificChild(NodeList elements, String childName) {
		Element result = null;
		for (int i = 0; i < elements.getLength(); ++i) {
			// Skips text nodes, such as the line breaks the template puts between elements.
			if (!(elements.item(i) instanceof Element)) {
				continue;
			}
			Element child = XmlUtils.getChildElement((Element)elements.item(i), childName);
			if (null != child) {
				result = child;
				break;
			}
		}
		return result;
	}

	public static int calculateHashCode(String remoteNumber, String messageText) {
		final int prime = 31;
		int result = 17;
		// Worked example: with both values null, 31*17 = 527, then 31*527 = 16337.
		result = prime * result + ((remoteNumber == null) ? 0 : remoteNumber.hashCode());
		result = prime * result + ((messageText == null) ? 0 : messageText.hashCode());
		return result;
	}
	
	@Override
	public int hashCode() {
		// A cached 0 means not yet computed, so a message whose hash really is 0 is recomputed on
		// each call. Two threads may both compute the hash, which does no harm because both get
		// the same value.
		int hash = hashCode;
		if (hash == 0) {
			hash = hashCode = calculateHashCode(mRemotePhoneNumber, mMessageText); 
		}
		return hash;
	}
}
