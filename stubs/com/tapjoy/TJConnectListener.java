/*
 * Stand-in for com.tapjoy.TJConnectListener: the outcome of connect.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
