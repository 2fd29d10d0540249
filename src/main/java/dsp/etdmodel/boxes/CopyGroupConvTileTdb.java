/*
 * Copy box for one group-convolution ifmap tile. It stores the pads, offset, length, stride and
 * kernel and exposes each through a getter. Its banks are always L2 in and L1_SDSPC out, set
 * through setMemBank. Unlike applyCopyMemConstraints, this does not keep a bank that the
 * descriptor already names.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

import java.util.List;

/**
 * A copy of one padded ifmap tile of a group convolution from L2 to the convolution input buffer,
 * split into its stride phases.
 */
public class CopyGroupConvTileTdb extends CopyTdb {
    private List<Integer> beforePad;
    private List<Integer> afterPad;
    private List<Integer> offset;
    private List<Integer> length;
    /**
     * The stride and kernel are single values, shared by every padded dimension of the tile.
     */
    private int strideVal;
    private int kernelVal;

    public CopyGroupConvTileTdb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Integer> offset,
                                List<Integer> length, int strideVal, int kernelVal,
                                EtensorDescriptor in, EtensorDescriptor out) {
        super(tag);
        this.beforePad = beforePad;
        this.afterPad = afterPad;
        this.offset = offset;
        this.length = length;
        this.strideVal = strideVal;
        this.kernelVal = kernelVal;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        // The banks are assigned after the ports, since setMemBank acts on a port that already
        // holds its descriptor.
        setMemBank(inPort, MemBankNames.L2);
        setMemBank(outPort, MemBankNames.L1_SDSPC);
    }

    public List<Integer> getBeforePad() {
        return beforePad;
    }

    public List<Integer> getAfterPad() {
        return afterPad;
    }

    public List<Integer> getOffset() {
        return offset;
    }

    public List<Integer> getLength() {
        return length;
    }

    public int getStrideVal() {
        return strideVal;
    }

    public int getKernelVal() {
        return kernelVal;
    }
}
