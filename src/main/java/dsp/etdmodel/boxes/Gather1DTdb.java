/*
 * Describes a gather box with two input ports, the data slice and the index slice, and one output
 * port. numOfElems is kept as a field, and the constructor sets no bank on any port but clears the
 * inherited memConstraint flag.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Gathers numOfElems elements of the input slice at the given indices.
 */
public class Gather1DTdb extends TdBox {
    public static String inputSlicePort = "inputSlice";
    public static String indicesSlicePort = "indicesSlice";
    public static String outputPort = "output";

    private int numOfElems;

    public Gather1DTdb(String tag, EtensorDescriptor inputSlice, EtensorDescriptor indicesSlice, int numOfElems,
                       EtensorDescriptor output) {
        super(tag);
        this.numOfElems = numOfElems;
        setInPort(inputSlicePort, inputSlice);
        setInPort(indicesSlicePort, indicesSlice);
        setOutPort(outputPort, output);
        memConstraint = false;
    }
}
