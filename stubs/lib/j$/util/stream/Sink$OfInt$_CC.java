// Stand-in for the desugaring library's companion of j$.util.stream.Sink.OfInt (the class holding its default methods;
// core library desugaring, not a served package): only the members this app's j$ files call.
package j$.util.stream;

public final class Sink$OfInt$_CC {
    private Sink$OfInt$_CC() {
    }

    /** The boxed value goes to the primitive accept. */
    public static void $default$accept(Sink.OfInt sink, Integer value) {
        sink.accept(value.intValue());
    }

    /** The untyped accept: the value is an Integer. */
    public static void $default$accept(Sink.OfInt sink, Object value) {
        sink.accept((Integer) value);
    }
}
