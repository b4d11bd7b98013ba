/*
 * Lets a SpinedBuffer.OfInt act as a Sink.OfInt: each primitive int is handed straight to the
 * buffer's accept.
 */
package j$.util.stream;

public final class SpinedBufferIntSink implements Sink.OfInt {
    public final j$.util.stream.SpinedBuffer.OfInt buffer;

    public SpinedBufferIntSink(j$.util.stream.SpinedBuffer.OfInt ofInt) {
        buffer = ofInt;
    }

    @Override
    public void accept(Integer consumer) {
        // Boxed and untyped values go to Sink$OfInt$_CC instead of reaching the buffer directly.
        Sink$OfInt$_CC.$default$accept(this, consumer);
    }

    @Override
    public final void accept(int value) {
        buffer.accept(value);
    }

    @Override
    public void accept(Object obj) {
        Sink$OfInt$_CC.$default$accept(this, obj);
    }
}
