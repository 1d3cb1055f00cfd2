package com.gameofwhales.sdk;

/**
 * Test-only: the LTV provider's SDK class, which the SDK looks up by name to tell whether the provider is present.
 */
public final class GameOfWhales {
}
