/*
 * Describes a max-vector box with one input port and one output port. It keeps chIdx, simdIdx and
 * simdInLogicSize as fields. The constructor sets no bank on either port and clears the inherited
 * memConstraint flag.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * The maximum over the channel dimension chIdx.
 */
public class MaxVectorTdb extends TdBox {
    public static String inputPort = "input";
    public static String outputPort = "output";

    private int chIdx;
    private int simdIdx;
    private int simdInLogicSize;

    public MaxVectorTdb(String tag, EtensorDescriptor input, EtensorDescriptor output, int chIdx, int simdIdx,
                        int simdInLogicSize) {
        super(tag);
        this.chIdx = chIdx;
        this.simdIdx = simdIdx;
        this.simdInLogicSize = simdInLogicSize;
        setInPort(inputPort, input);
        setOutPort(outputPort, output);
        memConstraint = false;
    }
}
