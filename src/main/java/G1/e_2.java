/*
 * Extends m1.a_2.f_2 with c, taking H1.f_2, and argument-less o.
 */
package G1;

public interface e_2 extends m1.a_2.f_2 {
    void c(H1.f_2 options);

    void o();
}
