// Stand-in for the desugaring library's j$.util.stream.SpinedBuffer (core library desugaring, not a served package):
// only the members this app's j$ files call. Each buffer is a growable array of primitives.
package j$.util.stream;

import j$.util.function.DoubleConsumer;
import j$.util.function.IntConsumer;
import j$.util.function.LongConsumer;
import java.util.Arrays;

public final class SpinedBuffer {
    private SpinedBuffer() {
    }

    public static class OfDouble implements DoubleConsumer {
        private double[] values = new double[16];
        private int count;

        @Override
        public void accept(double value) {
            if (count == values.length) {
                // One array, copied when it doubles; the library adds chunks without copying
                // elements.
                values = Arrays.copyOf(values, count * 2);
            }
            values[count++] = value;
        }
    }

    public static class OfInt implements IntConsumer {
        private int[] values = new int[16];
        private int count;

        @Override
        public void accept(int value) {
            if (count == values.length) {
                values = Arrays.copyOf(values, count * 2);
            }
            values[count++] = value;
        }
    }

    public static class OfLong implements LongConsumer {
        private long[] values = new long[16];
        private int count;

        @Override
        public void accept(long value) {
            if (count == values.length) {
                values = Arrays.copyOf(values, count * 2);
            }
            values[count++] = value;
        }
    }
}
