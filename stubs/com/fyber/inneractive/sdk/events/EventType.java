/*
 * Stand-in for the companion ad SDK's analytics event types (com.fyber.inneractive.sdk.events.EventType).
 */
package com.fyber.inneractive.sdk.events;

public enum EventType {
    FAIRBID_AUCTION_REQUEST,
    FAIRBID_AUCTION_SERVER_ERROR,
    FAIRBID_AUCTION_TIMEOUT,
    FAIRBID_AUCTION_RESPONSE_PARSING_FAILED,
    FAIRBID_AUCTION_FILL_DISCARDED,
    FAIRBID_SHOW_ATTEMPT,
    GOW_CHANGE_STATE_EVENT
}
