/*
 * Groups six values of independent types in public mutable fields, set by the constructor and read
 * or changed through the fields directly.
 */
package dsp.common;

public class Sixtuple<A, B, C, D, E, F> {
    public A first;
    public B second;
    public C third;
    public D fourth;
    public E fifth;
    public F sixth;

    public Sixtuple(A first, B second, C third, D fourth, E fifth, F sixth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }
}
