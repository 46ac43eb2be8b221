/*
 * Declares what a terminal connection exposes: a readiness check, start methods that each take a
 * SignPadSpec for read, write, print, status, info and other requests, reset, abort and close, and
 * hooks for intents, results and sign-pad events.
 */
package app.card.session;

import android.content.Intent;

import app.data.SignPadSpec;

public interface TerminalCallback {

    boolean isReady();

    void abort();

    void begin();

    void startRead(SignPadSpec signPadSpec);

    void startWrite(SignPadSpec signPadSpec);

    void startPrint(SignPadSpec signPadSpec);

    void reset();

    void startStatus(SignPadSpec signPadSpec);

    void onEvent(SignPadListener signPadListener);

    void startInfo(SignPadSpec signPadSpec);

    void onIntent(Intent intent);

    void startNoCqInfo(SignPadSpec signPadSpec);

    void onResult(boolean complete, Intent intent);

    void startSpecial(SignPadSpec signPadSpec);

    void close();
}
