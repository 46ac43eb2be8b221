package G1;

import android.content.Context;
import android.os.Looper;

final class c_2 extends m1.a_2.a_3 {
    // This builder never creates a client; it always throws.
    @Override
    public final m1.a_2.f_2 a(Context context, Looper looper, o1.d_2 clientSettings, Object serviceOptions, m1.f_2.a_2 connectionCallbacks, m1.f_2.b_2 connectionFailedListener) {
        // This call on serviceOptions runs first, so anything it throws comes before the
        // NullPointerException.
        android.support.v4.media.session.b_2.a(serviceOptions);
        int i = H1.a_2.M;
        throw null;
    }
}
