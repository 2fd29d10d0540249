/*
 * Declares a box that takes inputX and inputY and writes one output. It records the output
 * exponent, the channel index chIdx and a simd index. It clears memConstraint instead of choosing
 * a constraint index.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Multiplies inputY by inputX along the channel dimension chIdx, to exponent outputExp.
 */
public class YMultXTdb extends TdBox {
    public static String inputXPort = "inputX";
    public static String inputYPort = "inputY";
    public static String outputPort = "output";

    private int outputExp;
    private int chIdx;
    private int simdIdx;

    public YMultXTdb(String tag, EtensorDescriptor inputX, EtensorDescriptor inputY, EtensorDescriptor output,
                     int outputExp, int chIdx, int simdIdx) {
        super(tag);
        this.outputExp = outputExp;
        this.chIdx = chIdx;
        // The box's own simdIdx is kept apart from the simd index that the port descriptors carry.
        this.simdIdx = simdIdx;
        setInPort(inputXPort, inputX);
        setInPort(inputYPort, inputY);
        setOutPort(outputPort, output);
        memConstraint = false;
    }
}
