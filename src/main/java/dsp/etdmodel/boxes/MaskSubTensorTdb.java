/*
 * Describes a masking box with one input port and one output port. The mask and subTensorSize are
 * boxed Integers and can hold null, while dimIdx is a primitive. The constructor sets no bank and
 * clears the inherited memConstraint flag.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Masks the lanes of a sub tensor of size subTensorSize in dimension dimIdx.
 */
public class MaskSubTensorTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    private Integer mask;
    private Integer subTensorSize;
    private int dimIdx;

    public MaskSubTensorTdb(String tag, EtensorDescriptor in, Integer mask, Integer subTensorSize, int dimIdx,
                            EtensorDescriptor out) {
        super(tag);
        this.mask = mask;
        this.subTensorSize = subTensorSize;
        this.dimIdx = dimIdx;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        memConstraint = false;
    }
}
