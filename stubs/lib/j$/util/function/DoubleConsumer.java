// Stand-in for the desugaring library's j$.util.function.DoubleConsumer (core library desugaring, not a served package):
// only the members this app's j$ files call.
package j$.util.function;

public interface DoubleConsumer {
    void accept(double value);
}
