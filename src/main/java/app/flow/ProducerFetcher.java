/*
 * Makes fetch hand the exception to a function given at construction and return its result; the
 * continuation is ignored.
 */
package app.flow;

import app.fetch.DataFetcher;
import app.fetch.FetchException;
import app.coroutine.Continuation;
import app.function.Function1;
import app.intrinsics.KotlinIntrinsics;

public final class ProducerFetcher implements DataFetcher {
    private final Function1 producer;

    public ProducerFetcher(Function1 produceNewData) {
        // Null is rejected here, so fetch calls producer without checking.
        KotlinIntrinsics.checkNotNullParameter(produceNewData, "produceNewData");
        this.producer = produceNewData;
    }

    @Override
    public Object fetch(FetchException exception, Continuation continuation) {
        return this.producer.apply(exception);
    }
}
