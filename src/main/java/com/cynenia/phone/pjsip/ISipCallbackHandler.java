/*
 * Joins the connection-state and call-event callbacks into one package-private type, so a single
 * object can handle both.
 */
package com.cynenia.phone.pjsip;

interface ISipCallbackHandler extends ISipConnectionStateHandler, ISipEventsHandler {

}
