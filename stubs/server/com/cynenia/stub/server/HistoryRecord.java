package com.cynenia.stub.server;

// Stands in for the provider's backend (recent-activity records): one call, voicemail or SMS record.

/**
 * Field names are the JSON keys FetchRecentActivity sends; null fields are left out. The
 * transient fields are server-side only.
 */
@SuppressWarnings("unused")
public class HistoryRecord {
    public long MasterId, UpdateId, BilledSeconds, BilledMinutes, Flag;
    /** VOICE, FAX or SMS. */
    public String Type;
    /** MISSED, VM, ANSWERED, CANCELLED, BLOCKED or INPROGRESS. */
    public String SubType;
    /** INBOUND or OUTBOUND. */
    public String Direction;
    public String Recorded, StartTimeUTC, EndTimeUTC, ANI, DNIS, PPNAlias, PNAlias, PublicNumber, DestNumber,
            CallerIDName, OtherPartyNumber, Filename, Label, Notes, AutoReplyText, MessageText;
    public boolean NewContact;

    public transient String user;
    public transient boolean deleted;
}
