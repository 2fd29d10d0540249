/*
 * Every configuring constructor chains, directly or through another constructor, to the
 * two-descriptor constructor, which sets the ports and then fills in its own subset of the engine
 * settings. The fields are boxed or lists, so a setting that a constructor does not take stays
 * null. No constructor here calls applyCopyMemConstraints or setMemBank, so no bank is assigned by
 * this class. The parallel-engine dimensions are set only through the setters, after construction.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

import java.util.List;

/**
 * The general copy engine that every copy box is replaced with. The source side may pad (before,
 * after, with a pad value, and on the exponent where padExpFlag is set) and is read by an address
 * generator (offset, inc, memory inc, length per dimension); the sink is written by its own
 * address generator. The interleaver type and masks move lanes between the two sides. Values a
 * constructor does not take stay unset.
 */
public class CopyEngTdb extends CopyTdb {
    private List<Integer> beforePad;
    private List<Integer> afterPad;
    /**
     * Boxed so that null can mean not set. Only the pad-then-slice constructor assigns it.
     */
    private Integer padValue;
    private List<Boolean> padExpFlag;
    private List<Integer> offsetSrc;
    private List<Integer> incSrc;
    /**
     * Assigned only by the two constructors that take memIncSrc.
     */
    private List<Integer> memIncSrc;
    private List<Integer> lengthSrc;
    private List<Integer> offsetSnk;
    private List<Integer> incSnk;
    private List<Integer> lengthSnk;
    private Integer interleaverType;
    private Integer interleaverMaskIn;
    private Integer interleaverMaskOut;
    private List<Integer> outputShape;
    /**
     * Like unsigned2Signed, this is assigned only by the pad-then-slice constructor.
     */
    private Integer mantShift;
    private Boolean unsigned2Signed;
    private Boolean isExpVector;
    private List<Integer> decompressionLut;
    /**
     * Assigned by the mask constructor and by the LUT constructor that chains to it.
     */
    private Integer mask;
    /**
     * No constructor sets these two lists; they stay null until their setters are called.
     */
    private List<Integer> parallelEngSrcDims;
    private List<Integer> parallelEngSnkDims;

    public CopyEngTdb(String tag) {
        super(tag);
    }

    /**
     * A direct copy of the whole tensor.
     */
    public CopyEngTdb(String tag, EtensorDescriptor in, EtensorDescriptor out) {
        // This calls super(tag), not the CopyTdb constructor that copies its descriptors, so the
        // ports get the descriptors exactly as passed.
        super(tag);
        setInPort(inPort, in);
        setOutPort(outPort, out);
    }

    /**
     * Pad, then read the slice offset, inc, length of the padded source.
     */
    public CopyEngTdb(String tag, List<Integer> beforePad, List<Integer> afterPad, int padValue,
                      List<Boolean> padExpFlag,
                      List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc,
                      EtensorDescriptor in, EtensorDescriptor out, int mantShift, boolean unsigned2Signed) {
        // Delegating first sets the ports. The int padValue and the booleans are then boxed into
        // their fields.
        this(tag, in, out);
        this.beforePad = beforePad;
        this.afterPad = afterPad;
        this.padValue = padValue;
        this.padExpFlag = padExpFlag;
        this.offsetSrc = offsetSrc;
        this.incSrc = incSrc;
        this.lengthSrc = lengthSrc;
        this.mantShift = mantShift;
        this.unsigned2Signed = unsigned2Signed;
    }

    /**
     * Padding here has no padValue; that field stays null, as do memIncSrc and mantShift.
     */
    public CopyEngTdb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                      List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc,
                      List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk,
                      Integer interleaverType, Integer interleaverMaskIn, Integer interleaverMaskOut,
                      List<Integer> outputShape, EtensorDescriptor in, EtensorDescriptor out, boolean isExpVector) {
        this(tag, in, out);
        this.beforePad = beforePad;
        this.afterPad = afterPad;
        this.padExpFlag = padExpFlag;
        // The private helpers set each group of three lists together, so a side is never left half
        // set.
        setSrcAgu(offsetSrc, incSrc, lengthSrc);
        setSnkAgu(offsetSnk, incSnk, lengthSnk);
        setInterleaver(interleaverType, interleaverMaskIn, interleaverMaskOut);
        this.outputShape = outputShape;
        this.isExpVector = isExpVector;
    }

    public CopyEngTdb(String tag, List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> memIncSrc,
                      List<Integer> lengthSrc,
                      List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk,
                      Integer interleaverType, Integer interleaverMaskIn, Integer interleaverMaskOut,
                      List<Integer> outputShape, EtensorDescriptor in, EtensorDescriptor out) {
        this(tag, in, out);
        setSrcAgu(offsetSrc, incSrc, lengthSrc);
        this.memIncSrc = memIncSrc;
        setSnkAgu(offsetSnk, incSnk, lengthSnk);
        setInterleaver(interleaverType, interleaverMaskIn, interleaverMaskOut);
        this.outputShape = outputShape;
    }

    /**
     * A masked copy whose input is decompressed through the LUT and written by the sink address
     * generator.
     */
    public CopyEngTdb(String tag, List<Integer> decompressionLut, List<Integer> offsetSnk, List<Integer> incSnk,
                      List<Integer> lengthSnk, List<Integer> outputShape, Integer mask,
                      EtensorDescriptor in, EtensorDescriptor out, int processIdx) {
        // Delegating to the mask constructor sets the ports, the mask and processIdx. This
        // constructor then adds the LUT and the sink side, while the source address generator
        // stays null.
        this(tag, mask, in, out, processIdx);
        this.decompressionLut = decompressionLut;
        setSnkAgu(offsetSnk, incSnk, lengthSnk);
        this.outputShape = outputShape;
    }

    public CopyEngTdb(String tag, Integer mask, EtensorDescriptor in, EtensorDescriptor out, int processIdx) {
        this(tag, in, out);
        this.mask = mask;
        // processIdx is the field inherited from the box base; no other constructor here sets it.
        this.processIdx = processIdx;
    }

    public CopyEngTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, List<Integer> decompressionLut,
                      List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk,
                      List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                      List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc) {
        // This reuses the pad-and-source constructor below, then adds decompression and a sink
        // address generator on top of it.
        this(tag, in, out, beforePad, afterPad, padExpFlag, offsetSrc, incSrc, lengthSrc);
        this.decompressionLut = decompressionLut;
        setSnkAgu(offsetSnk, incSnk, lengthSnk);
    }

    public CopyEngTdb(String tag, EtensorDescriptor in, EtensorDescriptor out,
                      List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                      List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc) {
        this(tag, in, out);
        this.beforePad = beforePad;
        this.afterPad = afterPad;
        this.padExpFlag = padExpFlag;
        setSrcAgu(offsetSrc, incSrc, lengthSrc);
    }

    public CopyEngTdb(String tag, List<Boolean> padExpFlag,
                      List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc,
                      List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk,
                      List<Integer> outputShape, EtensorDescriptor in, EtensorDescriptor out) {
        this(tag, in, out);
        this.padExpFlag = padExpFlag;
        setSrcAgu(offsetSrc, incSrc, lengthSrc);
        setSnkAgu(offsetSnk, incSnk, lengthSnk);
        this.outputShape = outputShape;
    }

    public CopyEngTdb(String tag, List<Boolean> padExpFlag,
                      List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> memIncSrc, List<Integer> lengthSrc,
                      List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk,
                      List<Integer> outputShape, EtensorDescriptor in, EtensorDescriptor out, boolean isExpVector) {
        // This extends the pad, source and sink constructor above with the source memory increment
        // and the exponent-vector flag.
        this(tag, padExpFlag, offsetSrc, incSrc, lengthSrc, offsetSnk, incSnk, lengthSnk, outputShape, in, out);
        this.memIncSrc = memIncSrc;
        this.isExpVector = isExpVector;
    }

    /**
     * Stores the three lists by reference, so later changes to the caller's lists show up in the
     * box.
     */
    private void setSrcAgu(List<Integer> offset, List<Integer> inc, List<Integer> length) {
        this.offsetSrc = offset;
        this.incSrc = inc;
        this.lengthSrc = length;
    }

    private void setSnkAgu(List<Integer> offset, List<Integer> inc, List<Integer> length) {
        this.offsetSnk = offset;
        this.incSnk = inc;
        this.lengthSnk = length;
    }

    private void setInterleaver(Integer type, Integer maskIn, Integer maskOut) {
        this.interleaverType = type;
        this.interleaverMaskIn = maskIn;
        this.interleaverMaskOut = maskOut;
    }

    /**
     * Source dimensions that the parallel engines split between them.
     */
    public List<Integer> getParallelEngSrcDims() {
        return parallelEngSrcDims;
    }

    /**
     * Overwrites any earlier value. Passing null returns the field to unset.
     */
    public void setParallelEngSrcDims(List<Integer> parallelEngSrcDims) {
        this.parallelEngSrcDims = parallelEngSrcDims;
    }

    public void setParallelEngSnkDims(List<Integer> parallelEngSnkDims) {
        this.parallelEngSnkDims = parallelEngSnkDims;
    }
}
