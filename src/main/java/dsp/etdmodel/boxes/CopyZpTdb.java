/*
 * Copy box that pads every dimension, slices the padded tensor and can shift the mantissa and
 * convert unsigned values to signed. All of these settings come from the one constructor and are
 * read back through getters. The banks follow the copy table for unset ports. The writeOut2In flag
 * decides whether getBypassPortMap reports that the output reuses the input buffer.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A copy that zero-pads each dimension and then slices the padded tensor (offset, inc, length per
 * dimension), with an optional mantissa shift and signed conversion. With writeOut2In the output
 * is written over the input buffer.
 */
public class CopyZpTdb extends CopyTdb {
    private List<Integer> beforePad;
    private List<Integer> afterPad;
    private int padValue;
    /**
     * One flag per padded dimension, stored by reference.
     */
    private List<Boolean> padExpFlag;
    private List<Integer> offset;
    private List<Integer> inc;
    private List<Integer> length;
    private int mantShift;
    private boolean unsigned2Signed;
    private boolean writeOut2In;

    public CopyZpTdb(String tag, List<Integer> beforePad, List<Integer> afterPad, int padValue,
                     List<Boolean> padExpFlag,
                     List<Integer> offset, List<Integer> inc, List<Integer> length,
                     EtensorDescriptor in, EtensorDescriptor out,
                     int memConstraintsIdx, int mantShift, boolean unsigned2Signed, boolean writeOut2In) {
        super(tag);
        this.beforePad = beforePad;
        this.afterPad = afterPad;
        this.padValue = padValue;
        this.padExpFlag = padExpFlag;
        this.offset = offset;
        this.inc = inc;
        this.length = length;
        this.mantShift = mantShift;
        this.unsigned2Signed = unsigned2Signed;
        this.writeOut2In = writeOut2In;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        // Called last, after both ports hold descriptors. An index outside 0 to 9 fails the
        // assertion.
        applyCopyMemConstraints(memConstraintsIdx, inPort, outPort);
    }

    /**
     * Each call builds a fresh map, so callers may change it freely. With writeOut2In it holds
     * input mapped to output; otherwise it is empty.
     */
    @Override
    public Map<String, String> getBypassPortMap() {
        Map<String, String> bypass = new LinkedHashMap<>();
        if (writeOut2In) {
            bypass.put(inPort, outPort);
        }
        return bypass;
    }

    public List<Integer> getBeforePad() {
        return beforePad;
    }

    public List<Integer> getAfterPad() {
        return afterPad;
    }

    public int getPadValue() {
        return padValue;
    }

    public List<Boolean> getPadExpFlag() {
        return padExpFlag;
    }

    public List<Integer> getOffset() {
        return offset;
    }

    public List<Integer> getInc() {
        return inc;
    }

    public List<Integer> getLength() {
        return length;
    }

    public int getMantShift() {
        return mantShift;
    }

    public boolean getUnsigned2Signed() {
        return unsigned2Signed;
    }
}
