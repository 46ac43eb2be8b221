/*
 * Receives string key/value messages and CatPacket objects through two callbacks.
 */
package app.card.session;

import zalnoto.CatPacket;

public interface ResultListener {
    void onMessage(String key, String value);
    void onData(CatPacket packet);
}
