/*
 * Groups five values of independent types in public mutable fields; getters return the second
 * through fifth fields, and the first is read from its field directly.
 */
package dsp.common;

public class Quintuple<A, B, C, D, E> {
    public A first;
    public B second;
    public C third;
    public D fourth;
    public E fifth;

    public Quintuple(A first, B second, C third, D fourth, E fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }

    public D getForth() {
        return fourth;
    }

    public E getFifth() {
        return fifth;
    }
}
