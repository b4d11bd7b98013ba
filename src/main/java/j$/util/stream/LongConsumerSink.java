/*
 * Adapts a LongConsumer to Sink.OfLong, passing each primitive long straight to the wrapped
 * consumer.
 */
package j$.util.stream;

import j$.util.function.LongConsumer;

public final class LongConsumerSink implements Sink.OfLong {
    public final LongConsumer consumer;

    public LongConsumerSink(LongConsumer longConsumer) {
        consumer = longConsumer;
    }

    @Override
    public void accept(Long consumer) {
        // Because the parameter shadows the field, this passes the boxed argument, not the wrapped
        // consumer, to Sink$OfLong$_CC.
        Sink$OfLong$_CC.$default$accept(this, consumer);
    }

    @Override
    public final void accept(long value) {
        consumer.accept(value);
    }

    @Override
    public void accept(Object obj) {
        Sink$OfLong$_CC.$default$accept(this, obj);
    }
}
