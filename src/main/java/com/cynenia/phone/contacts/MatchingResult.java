/*
 * Pairs the matched contact records from one server answer with the timestamp string sent
 * alongside them.
 */
package com.cynenia.phone.contacts;

import java.util.Collection;

class MatchingResult {
    public final Collection<ContactMatchRecord> records;
    public final String timestamp;

    MatchingResult(Collection<ContactMatchRecord> records, String timestamp) {
        this.records = records;
        this.timestamp = timestamp;
    }
}
