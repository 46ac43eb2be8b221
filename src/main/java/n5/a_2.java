package n5;

/**
 * Keeps the source that subclasses subscribe their observers to through a.
 */
abstract class a_2 extends g5.b_2 {
    protected final g5.c_2 a;

    a_2(g5.c_2 downstream) {
        this.a = downstream;
    }
}
