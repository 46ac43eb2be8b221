/*
 * Callbacks a signature pad session uses to report cancel, error codes, finished requests or drawn
 * points.
 */
package app.card.session;

import app.data.SignPadSpec;

import java.util.ArrayList;

public interface SignPadListener {

    void onCancel();

    void onError(String errorCode);

    void onSuccess(SignPadSpec response);

    void onSignResult(ArrayList pointList);
}
