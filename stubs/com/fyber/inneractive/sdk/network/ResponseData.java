/*
 * Stand-in for the companion ad SDK's response data (com.fyber.inneractive.sdk.network.ResponseData): the headers
 * and body of an ad response, handed to a ResponseParser.
 */
package com.fyber.inneractive.sdk.network;

import java.util.Map;

public interface ResponseData {
    Map<String, String> getHeaders();

    StringBuffer getBody();
}
