package n5;

/**
 * Keeps the source that subclasses subscribe their observers to through a.
 */
abstract class a_2 extends io.reactivex.rxjava3.core.Observable {
    protected final io.reactivex.rxjava3.core.ObservableSource a;

    a_2(io.reactivex.rxjava3.core.ObservableSource downstream) {
        this.a = downstream;
    }
}
