/*
 * Declares abstract hooks with no bodies, plus a static field that holds one instance. Code that
 * reads that field calls whichever subclass was stored there. No method here keeps any state of
 * its own.
 */
package M6;

import L6.B_2;
import L6.i_2;
import L6.j_2;
import L6.q_2;
import L6.u_2;
import L6.x_2;
import L6.z_2;

import O6.g_2;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public abstract class a_2 {
    /**
     * Starts as null until some other code assigns a subclass instance, so any call through it
     * before then throws NullPointerException.
     */
    public static a_2 a;

    public abstract void a(q_2.a_2 builder, String line);

    public abstract void b(q_2.a_2 builder, String name, String value);

    public abstract void c(j_2 spec, SSLSocket sslSocket, boolean isFallback);

    public abstract int d(z_2.a_2 builder);

    public abstract boolean e(i_2 pool, O6.c_2 connection);

    public abstract Socket f(i_2 pool, L6.a_2 address, g_2 allocation);

    public abstract boolean g(L6.a_2 first, L6.a_2 second);

    public abstract O6.c_2 h(i_2 pool, L6.a_2 address, g_2 allocation, B_2 route);

    public abstract L6.d_2 i(u_2 client, x_2 request);

    public abstract void j(i_2 pool, O6.c_2 connection);

    public abstract O6.d_2 k(i_2 pool);

    public abstract g_2 l(L6.d_2 call);

    public abstract IOException m(L6.d_2 call, IOException exception);
}
