// Stand-in for the desugaring library's companion of j$.util.stream.Sink.OfDouble (the class holding its default methods;
// core library desugaring, not a served package): only the members this app's j$ files call.
package j$.util.stream;

public final class Sink$OfDouble$_CC {
    private Sink$OfDouble$_CC() {
    }

    /** The boxed value goes to the primitive accept. */
    public static void $default$accept(Sink.OfDouble sink, Double value) {
        sink.accept(value.doubleValue());
    }

    /** The untyped accept: the value is a Double. */
    public static void $default$accept(Sink.OfDouble sink, Object value) {
        sink.accept((Double) value);
    }
}
