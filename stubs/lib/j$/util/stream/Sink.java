// Stand-in for the desugaring library's j$.util.stream.Sink (core library desugaring, not a served package):
// only the members this app's j$ files call. Their default methods are in the Sink$Of..$_CC classes.
package j$.util.stream;

import j$.util.function.DoubleConsumer;
import j$.util.function.IntConsumer;
import j$.util.function.LongConsumer;

public interface Sink {
    void accept(Object value);

    interface OfDouble extends Sink, DoubleConsumer {
        void accept(Double value);
    }

    interface OfInt extends Sink, IntConsumer {
        void accept(Integer value);
    }

    interface OfLong extends Sink, LongConsumer {
        void accept(Long value);
    }
}
