// Stand-in for the desugaring library's j$.util.function.LongConsumer (core library desugaring, not a served package):
// only the members this app's j$ files call.
package j$.util.function;

public interface LongConsumer {
    void accept(long value);
}
