// Stand-in for the desugaring library's companion of j$.util.stream.Sink.OfLong (the class holding its default methods;
// core library desugaring, not a served package): only the members this app's j$ files call.
package j$.util.stream;

public final class Sink$OfLong$_CC {
    private Sink$OfLong$_CC() {
    }

    /** The boxed value goes to the primitive accept. */
    public static void $default$accept(Sink.OfLong sink, Long value) {
        sink.accept(value.longValue());
    }

    /** The untyped accept: the value is a Long. */
    public static void $default$accept(Sink.OfLong sink, Object value) {
        sink.accept((Long) value);
    }
}
