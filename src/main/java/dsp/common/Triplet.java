/*
 * Holds three values of independent types in mutable public fields with getters; with no equals or
 * hashCode, triplets compare by identity.
 */
package dsp.common;

public class Triplet<A, B, C> {
    public A first;
    public B second;
    public C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }
}
