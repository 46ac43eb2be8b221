/*
 * Builder override that casts serviceOptions to a_2 and returns a new H1.a_2 built from the given
 * context, looper, settings and callbacks.
 */
package G1;

import android.content.Context;
import android.os.Looper;

final class b_2 extends m1.a_2.a_3 {
    @Override
    public final m1.a_2.f_2 a(Context context, Looper looper, o1.d_2 clientSettings, Object serviceOptions, m1.f_2.a_2 connectionCallbacks, m1.f_2.b_2 connectionFailedListener) {
        a_2 options = (a_2) serviceOptions;
        return new H1.a_2(context, looper, true, clientSettings, H1.a_2.k0(clientSettings), connectionCallbacks, connectionFailedListener);
    }
}
