/*
 * Pairs two values in mutable public fields and compares them by value, so a pair can key a map or
 * set.
 */
package dsp.common;

import java.util.Objects;

public class Tuple2<A, B> {
    public A first;
    public B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tuple2)) return false;
        Tuple2<?, ?> other = (Tuple2<?, ?>) o;
        // A null member equals only null; changing a field while the pair is a hash key changes
        // its hash.
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
