/*
 * Stands in for the core SDK's connection listener: how this project uses it, the SDK calls it when
 * its real-time link to the chat server comes up or drops, and with every message that arrives on a
 * raw topic the app subscribed with Norrerex.addSubscriber (the call SDK's "calls/..." topics).
 */
package com.norrerex.apisdk.network.mqtt;

/**
 * Every callback has an empty default body, so an implementer overrides only what it needs.
 */
public interface NorrerexConnectionHandler {

    /**
     * The real-time link is up again (in process the link never drops, so nothing fires it).
     */
    default void onConnected() {
    }

    default void onDisconnected() {
    }

    /**
     * A message arrived on a topic this device subscribed to.
     *
     * @param topic   the topic it was published on, e.g. "calls/{channel}/end"
     * @param message the published JSON object as text
     */
    default void onRealTimeDataUpdate(String topic, String message) {
    }
}
