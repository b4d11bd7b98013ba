/*
 * Adapts an IntConsumer to Sink.OfInt, passing each primitive int straight to the wrapped
 * consumer.
 */
package j$.util.stream;

import j$.util.function.IntConsumer;

public final class IntConsumerSink implements Sink.OfInt {
    public final IntConsumer consumer;

    public IntConsumerSink(IntConsumer intConsumer) {
        consumer = intConsumer;
    }

    @Override
    public void accept(Integer consumer) {
        // The parameter shadows the consumer field, so only the boxed argument reaches
        // Sink$OfInt$_CC.
        Sink$OfInt$_CC.$default$accept(this, consumer);
    }

    @Override
    public final void accept(int value) {
        consumer.accept(value);
    }

    @Override
    public void accept(Object obj) {
        Sink$OfInt$_CC.$default$accept(this, obj);
    }
}
