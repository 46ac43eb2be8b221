package n5;

/**
 * Keeps the source that subclasses subscribe their observers to.
 */
abstract class AbstractObservableWithUpstream extends io.reactivex.rxjava3.core.Observable {
    protected final io.reactivex.rxjava3.core.ObservableSource source;

    AbstractObservableWithUpstream(io.reactivex.rxjava3.core.ObservableSource source) {
        this.source = source;
    }
}
