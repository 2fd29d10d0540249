/*
 * Copy box for one depthwise-convolution ifmap tile. It records the interleaver type, a zero
 * count, the width stride, four per-side zero-pad amounts, an output dimension map and the offset,
 * increment and length lists. Only the stride, the four pads, the offset and the length have
 * getters here. The banks are fixed to L2 in and L1_SDSPC out by setMemBank, whatever banks the
 * descriptors carry.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

import java.util.List;

/**
 * A copy of a zero-padded ifmap tile of a depthwise convolution from L2 to the convolution input
 * buffer, with the lanes interleaved for the strided windows.
 */
public class CopyInterleaverDwTdb extends CopyTdb {
    private int interleaverType;
    private int nofZeros;
    private int strideW;
    /**
     * These four ints hold one pad amount for each side of the two spatial dimensions.
     */
    private int zpHTop;
    private int zpHLow;
    private int zpWLeft;
    private int zpWRight;
    /**
     * The lists are stored by reference, like the others, so they are shared with the caller.
     */
    private List<Integer> outDimMap;
    private List<Integer> offset;
    private List<Integer> inc;
    private List<Integer> length;

    public CopyInterleaverDwTdb(String tag, int interleaverType, int nofZeros, int strideW,
                                int zpHTop, int zpHLow, int zpWLeft, int zpWRight, List<Integer> outDimMap,
                                List<Integer> offset, List<Integer> inc, List<Integer> length,
                                EtensorDescriptor in, EtensorDescriptor out) {
        super(tag);
        this.interleaverType = interleaverType;
        this.nofZeros = nofZeros;
        this.strideW = strideW;
        this.zpHTop = zpHTop;
        this.zpHLow = zpHLow;
        this.zpWLeft = zpWLeft;
        this.zpWRight = zpWRight;
        this.outDimMap = outDimMap;
        this.offset = offset;
        this.inc = inc;
        this.length = length;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        // Both banks are set unconditionally, so this overrides any bank already on the
        // descriptors.
        setMemBank(inPort, MemBankNames.L2);
        setMemBank(outPort, MemBankNames.L1_SDSPC);
    }

    public int getStrideW() {
        return strideW;
    }

    public int getZpHTop() {
        return zpHTop;
    }

    public int getZpHLow() {
        return zpHLow;
    }

    public int getZpWLeft() {
        return zpWLeft;
    }

    public int getZpWRight() {
        return zpWRight;
    }

    public List<Integer> getOffset() {
        return offset;
    }

    public List<Integer> getLength() {
        return length;
    }
}
