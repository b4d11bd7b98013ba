/*
 * Lets a SpinedBuffer.OfLong act as a Sink.OfLong: each primitive long is handed straight to the
 * buffer's accept.
 */
package j$.util.stream;

public final class SpinedBufferLongSink implements Sink.OfLong {
    public final j$.util.stream.SpinedBuffer.OfLong buffer;

    public SpinedBufferLongSink(j$.util.stream.SpinedBuffer.OfLong ofLong) {
        buffer = ofLong;
    }

    @Override
    public void accept(Long consumer) {
        // Boxed and untyped values go to Sink$OfLong$_CC instead of reaching the buffer directly.
        Sink$OfLong$_CC.$default$accept(this, consumer);
    }

    @Override
    public final void accept(long value) {
        buffer.accept(value);
    }

    @Override
    public void accept(Object obj) {
        Sink$OfLong$_CC.$default$accept(this, obj);
    }
}
