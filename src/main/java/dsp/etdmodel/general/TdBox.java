package dsp.etdmodel.general;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import services.graph.basic.Node;

/**
 * A task-descriptor box: a graph node whose ports carry etensor descriptors, and the base of every
 * *Tdb. A box is a real engine when a task runs it, a memory-writing engine when that task writes
 * its outputs, and output-affects-inputs when its inputs are placed inside its output buffer. A box
 * with a memory constraint keeps the banks its ports were given; any other box takes the banks of
 * its producers. A bypass maps an in port to the out port that reuses its memory.
 */
public class TdBox extends Node<EtensorDescriptor> {
    protected int processIdx = 0;
    protected int memConstraintsIdx = 0;
    protected boolean dynamicFlag = true;
    /**
     * Not written to the model: it only steers the bank inference.
     */
    protected transient boolean memConstraint = true;

    public TdBox(String tag) {
        super(tag);
    }

    /**
     * Copies the tag, type, params and flags; the port descriptors are copied too, so the new box
     * can be changed without touching the source.
     */
    public TdBox(TdBox source) {
        super(source);
        for (Map.Entry<String, EtensorDescriptor> entry : source.inPortsMap.entrySet()) {
            inPortsMap.put(entry.getKey(), copyOf(entry.getValue()));
        }
        for (Map.Entry<String, EtensorDescriptor> entry : source.outPortsMap.entrySet()) {
            outPortsMap.put(entry.getKey(), copyOf(entry.getValue()));
        }
        processIdx = source.processIdx;
        memConstraintsIdx = source.memConstraintsIdx;
        dynamicFlag = source.dynamicFlag;
        memConstraint = source.memConstraint;
    }

    public void setInPort(String name, EtensorDescriptor descriptor) {
        setInPortData(name, descriptor);
    }

    public void setOutPort(String name, EtensorDescriptor descriptor) {
        setOutPortData(name, descriptor);
    }

    /**
     * Adds the in port only when it carries data: an optional input that is FLP_NONE is left out.
     */
    protected void setInPortIfReal(String name, EtensorDescriptor descriptor) {
        if (descriptor != null && descriptor.isRealEtensor()) {
            setInPort(name, descriptor);
        }
    }

    /**
     * "in" for an in port, "out" for an out port, and an empty string for a name the box lacks.
     */
    public String getPortDirection(String portName) {
        if (inPortsMap.containsKey(portName)) {
            return "in";
        }
        return outPortsMap.containsKey(portName) ? "out" : "";
    }

    /**
     * Takes over the ports and params of another box, e.g. a generic box built for this type.
     */
    public void setAllPortsAndParams(TdBox other) {
        inPortsMap.putAll(other.getInPortsMap());
        outPortsMap.putAll(other.getOutPortsMap());
        params.putAll(other.getParams());
        processIdx = other.processIdx;
    }

    /**
     * Derives the output descriptors from the inputs. An engine writes its own output buffer, so
     * by default only a bypass output takes the memory of its input.
     */
    public void calcOutputDescriptor() {
        for (Map.Entry<String, String> entry : getBypassPortMap().entrySet()) {
            sameBufferForward(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Derives the input descriptors from the outputs, for boxes whose inputs are views of their
     * outputs. By default only the input of a bypass takes the memory of its output.
     */
    public void calcInputs() {
        for (Map.Entry<String, String> entry : getBypassPortMap().entrySet()) {
            sameBufferBackward(entry.getKey(), entry.getValue());
        }
    }

    public boolean isRealEngine() {
        return true;
    }

    public boolean isMemWrEngine() {
        return isRealEngine();
    }

    public boolean isOutputAffectInputs() {
        return false;
    }

    public boolean isMemConstraint() {
        return memConstraint;
    }

    /**
     * In port to out port, for outputs that reuse the memory of an input.
     */
    public Map<String, String> getBypassPortMap() {
        return new LinkedHashMap<>();
    }

    public boolean isBypassInPort(String inPortName) {
        return getBypassPortMap().containsKey(inPortName);
    }

    public String getBypassOutPort(String inPortName) {
        return getBypassPortMap().get(inPortName);
    }

    /**
     * In ports whose tensors must not share a memory instance with each other.
     */
    public List<String> getInstanceSeperationPorts() {
        return new ArrayList<>();
    }

    public void setPortMantUnsigned(String portName, boolean unsigned) {
        getPortData(portName).getMant().setUnsigned(unsigned);
    }

    public int getProcessIdx() {
        return processIdx;
    }

    public void setProcessIdx(int processIdx) {
        this.processIdx = processIdx;
    }

    public boolean getDynamicFlag() {
        return dynamicFlag;
    }

    // ------------------------------------ memory banks ------------------------------------ //

    /**
     * Puts the mantissa of the port in the bank. The exponent follows the type: a memory
     * exponent goes to the same bank, a virtual one to VIRTUAL, any other has no memory. A port
     * without data (FLP_NONE) has no memory at all.
     */
    protected void setMemBank(String portName, MemBankNames bank) {
        EtensorDescriptor desc = getPortData(portName);
        if (desc == null) {
            return;
        }
        EtensorType type = desc.getType();
        desc.getMant().setMemBankName(type == EtensorType.FLP_NONE ? MemBankNames.NONE : bank);
        if (type == EtensorType.FLP_MEMORY) {
            desc.getExp().setMemBankName(bank);
        } else if (type == EtensorType.FLP_VIRTUAL) {
            desc.getExp().setMemBankName(MemBankNames.VIRTUAL);
        } else {
            desc.getExp().setMemBankName(MemBankNames.NONE);
        }
    }

    protected void setInputsMemBank(MemBankNames bank) {
        for (String portName : new ArrayList<>(inPortsMap.keySet())) {
            setMemBank(portName, bank);
        }
    }

    protected void setOutputsMemBank(MemBankNames bank) {
        for (String portName : new ArrayList<>(outPortsMap.keySet())) {
            setMemBank(portName, bank);
        }
    }

    /**
     * The table shared by the engines that take a memConstraintsIdx: 0 leaves the banks to the
     * producers, 1 keeps all ports in L2, 2 reads L1_SDSPA and writes L2, 3 keeps all ports in
     * L1_SDSPA, 4 reads L2 and writes L1_SDSPA.
     */
    protected void applyMemConstraints(int memConstraintsIdx) {
        this.memConstraintsIdx = memConstraintsIdx;
        switch (memConstraintsIdx) {
            case 0:
                memConstraint = false;
                return;
            case 1:
                setInputsMemBank(MemBankNames.L2);
                setOutputsMemBank(MemBankNames.L2);
                break;
            case 2:
                setInputsMemBank(MemBankNames.L1_SDSPA);
                setOutputsMemBank(MemBankNames.L2);
                break;
            case 3:
                setInputsMemBank(MemBankNames.L1_SDSPA);
                setOutputsMemBank(MemBankNames.L1_SDSPA);
                break;
            case 4:
                setInputsMemBank(MemBankNames.L2);
                setOutputsMemBank(MemBankNames.L1_SDSPA);
                break;
            default:
                TestOptions.getInstance().assertion(false,
                        getNodeType() + " tag=" + tag + ": unknown memConstraintsIdx " + memConstraintsIdx);
        }
        memConstraint = true;
    }

    // --------------------------------- views of one buffer --------------------------------- //

    protected static EtensorDescriptor copyOf(EtensorDescriptor desc) {
        return desc == null ? null : new EtensorDescriptor(desc);
    }

    /**
     * Sets the out port to a copy of desc that lies nowhere yet (no base), for an output that is
     * derived from an input; returns the copy.
     */
    protected EtensorDescriptor setUnplacedOutPort(String name, EtensorDescriptor desc) {
        EtensorDescriptor out = copyOf(desc);
        out.getMant().setBase(null);
        out.getExp().setBase(null);
        setOutPort(name, out);
        return out;
    }

    /**
     * The memory increments of the tensor, or its dense distances when none fit its rank.
     */
    protected static List<Integer> memincOf(TensorDescriptor td) {
        List<Integer> meminc = td.getMeminc();
        if (meminc == null || meminc.size() != td.getNofDim()) {
            return td.getShape().getDimDistances();
        }
        return meminc;
    }

    protected static boolean hasBank(TensorDescriptor td) {
        return td.getMemBankName() != null && td.getMemBankName() != MemBankNames.NONE;
    }

    /**
     * Places the tensor dst over the memory of src: dst takes the bank of src and, when src has a
     * base, that base moved by offset with the given increments. A base that dst had in another
     * bank is dropped.
     */
    protected static void placeOver(TensorDescriptor src, TensorDescriptor dst, int offset, List<Integer> meminc) {
        if (hasBank(src)) {
            if (dst.getMemBankName() != src.getMemBankName()) {
                dst.setBase(null);
            }
            dst.setMemBankName(src.getMemBankName());
        }
        if (src.getBase() != null) {
            dst.setBase(src.getBase() + offset);
            dst.setMeminc(meminc);
        }
    }

    /**
     * Like placeOver, but keeps a bank or a base that dst already has.
     */
    protected static void placeOverIfFree(TensorDescriptor src, TensorDescriptor dst, int offset,
                                          List<Integer> meminc) {
        if (!hasBank(dst) && hasBank(src)) {
            dst.setMemBankName(src.getMemBankName());
        }
        if (dst.getBase() == null && src.getBase() != null
                && (!hasBank(src) || dst.getMemBankName() == src.getMemBankName())) {
            dst.setBase(src.getBase() + offset);
            dst.setMeminc(meminc);
        }
    }

    protected static boolean hasExpMemory(EtensorDescriptor desc) {
        return desc.getType() != EtensorType.FXP && desc.getType() != EtensorType.FLP_NONE;
    }

    /**
     * The output takes the input's memory unchanged, for boxes that only rename a buffer.
     */
    protected void sameBufferForward(String inPort, String outPort) {
        sameBufferForward(inPort, outPort, (src, dst) -> memincOf(src));
    }

    protected void sameBufferBackward(String inPort, String outPort) {
        sameBufferBackward(inPort, outPort, (src, dst) -> memincOf(src));
    }

    /**
     * The output takes the input's memory, seen with the increments that meminc gives from the
     * input's tensor (src) and the output's (dst).
     */
    protected void sameBufferForward(String inPort, String outPort,
                                     BiFunction<TensorDescriptor, TensorDescriptor, List<Integer>> meminc) {
        EtensorDescriptor in = getPortData(inPort);
        EtensorDescriptor out = getPortData(outPort);
        if (in == null || out == null) {
            return;
        }
        placeOver(in.getMant(), out.getMant(), 0, meminc.apply(in.getMant(), out.getMant()));
        if (in.getMant().getUnsigned()) {
            out.getMant().setUnsigned(true);
        }
        if (hasExpMemory(in)) {
            placeOver(in.getExp(), out.getExp(), 0, meminc.apply(in.getExp(), out.getExp()));
        }
    }

    /**
     * An input without memory takes the output's, seen with the increments that meminc gives from
     * the output's tensor (src) and the input's (dst).
     */
    protected void sameBufferBackward(String inPort, String outPort,
                                      BiFunction<TensorDescriptor, TensorDescriptor, List<Integer>> meminc) {
        EtensorDescriptor in = getPortData(inPort);
        EtensorDescriptor out = getPortData(outPort);
        if (in == null || out == null) {
            return;
        }
        placeOverIfFree(out.getMant(), in.getMant(), 0, meminc.apply(out.getMant(), in.getMant()));
        if (hasExpMemory(in)) {
            placeOverIfFree(out.getExp(), in.getExp(), 0, meminc.apply(out.getExp(), in.getExp()));
        }
    }
}
