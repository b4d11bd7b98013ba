/*
 * Lets a SpinedBuffer.OfDouble act as a Sink.OfDouble: each primitive double is handed straight to
 * the buffer's accept.
 */
package j$.util.stream;

public final class SpinedBufferDoubleSink implements Sink.OfDouble {
    public final j$.util.stream.SpinedBuffer.OfDouble buffer;

    public SpinedBufferDoubleSink(j$.util.stream.SpinedBuffer.OfDouble ofDouble) {
        buffer = ofDouble;
    }

    @Override
    public void accept(Double consumer) {
        // Boxed and untyped values go to Sink$OfDouble$_CC instead of reaching the buffer
        // directly.
        Sink$OfDouble$_CC.$default$accept(this, consumer);
    }

    @Override
    public final void accept(double value) {
        buffer.accept(value);
    }

    @Override
    public void accept(Object obj) {
        Sink$OfDouble$_CC.$default$accept(this, obj);
    }
}
