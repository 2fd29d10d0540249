/*
 * Models a 1/x box read through a LUT with a floating output. The constructor keeps the chIdx and
 * simdIdx indices, registers input and lut as in ports and output as the out port, and clears
 * memConstraint instead of applying a bank table.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * 1/x through the LUT with a floating output.
 */
public class OneDivXOutFloatTdb extends TdBox {
    public static String inputPort = "input";
    public static String lutPort = "lut";
    public static String outputPort = "output";

    private int chIdx;
    private int simdIdx;

    public OneDivXOutFloatTdb(String tag, EtensorDescriptor input, EtensorDescriptor lut, EtensorDescriptor output,
                              int chIdx, int simdIdx) {
        super(tag);
        this.chIdx = chIdx;
        this.simdIdx = simdIdx;
        setInPort(inputPort, input);
        setInPort(lutPort, lut);
        setOutPort(outputPort, output);
        memConstraint = false;
    }
}
