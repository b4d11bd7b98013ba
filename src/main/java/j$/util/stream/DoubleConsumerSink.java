/*
 * Adapts a DoubleConsumer to Sink.OfDouble, passing each primitive double straight to the wrapped
 * consumer.
 */
package j$.util.stream;

import j$.util.function.DoubleConsumer;

public final class DoubleConsumerSink implements Sink.OfDouble {
    public final DoubleConsumer consumer;

    public DoubleConsumerSink(DoubleConsumer doubleConsumer) {
        consumer = doubleConsumer;
    }

    @Override
    public void accept(Double consumer) {
        // The parameter shadows the consumer field, so the boxed argument, not the field, goes to
        // Sink$OfDouble$_CC.
        Sink$OfDouble$_CC.$default$accept(this, consumer);
    }

    @Override
    public final void accept(double value) {
        consumer.accept(value);
    }

    @Override
    public void accept(Object obj) {
        Sink$OfDouble$_CC.$default$accept(this, obj);
    }
}
