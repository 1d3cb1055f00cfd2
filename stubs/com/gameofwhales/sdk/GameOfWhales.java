/*
 * Stand-in for the LTV provider's SDK class (com.gameofwhales.sdk.GameOfWhales), which the SDK looks up by name to
 * tell whether the provider is in the app. The provider's messages are the app's part (see the example app).
 */
package com.gameofwhales.sdk;

public final class GameOfWhales {
}
