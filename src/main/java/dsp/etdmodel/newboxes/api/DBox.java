package dsp.etdmodel.newboxes.api;

import converter.stages.boxes.api.DServices;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * A box of the box graph: its ports carry tensor descriptors. A box computes its output
 * descriptors from its inputs and params (calcOutDesc), may derive input descriptors from its
 * outputs (calcInDesc), and converts itself to a sub graph of TdBoxes (toTdboxSg).
 */
public class DBox extends Node<DTensorDesc> {
    protected int processIdx = -1;
    private int memConstraintsIdx = 0;
    private boolean realSb = true;
    private boolean dynamicSb = true;

    public DBox(String tag) {
        super(tag);
    }

    /**
     * Copies the tag, type and params, and takes deep copies of the port descriptors.
     */
    public DBox(DBox source) {
        super(source);
        for (Map.Entry<String, DTensorDesc> entry : inPortsMap.entrySet()) {
            entry.setValue(copyDesc(entry.getValue()));
        }
        for (Map.Entry<String, DTensorDesc> entry : outPortsMap.entrySet()) {
            entry.setValue(copyDesc(entry.getValue()));
        }
        processIdx = source.processIdx;
        memConstraintsIdx = source.memConstraintsIdx;
        realSb = source.realSb;
        dynamicSb = source.dynamicSb;
    }

    private static DTensorDesc copyDesc(DTensorDesc desc) {
        return desc == null ? null : new DTensorDesc(desc);
    }

    public DBox copy() {
        return new DBox(this);
    }

    /**
     * The port holds the given descriptor itself, so both ends of an edge may share one.
     */
    public void setInPort(String name, DTensorDesc desc) {
        setInPortData(name, desc);
    }

    public void setOutPort(String name, DTensorDesc desc) {
        setOutPortData(name, desc);
    }

    public void removeOutPort(String name) {
        outPortsMap.remove(name);
    }

    /**
     * True when the port's descriptor has a memory bank.
     */
    public boolean isMemInfoSet(String portName) {
        DTensorDesc desc = getPortData(portName);
        return desc != null && desc.getMemInfo() != null && desc.getMemInfo().getMemBank() != null;
    }

    /**
     * Computes the output descriptors from the inputs and params; boxes whose outputs are given
     * from outside keep them.
     */
    public void calcOutDesc() {
    }

    /**
     * Derives input descriptors from the outputs, for boxes whose output placement decides where
     * their inputs live.
     */
    public void calcInDesc() {
    }

    /**
     * False for boxes that only change the view of their input (no engine runs them).
     */
    public boolean isRealEngine() {
        return true;
    }

    /**
     * True for boxes whose inputs are written straight into their output buffer.
     */
    public boolean isOutAffectIn() {
        return false;
    }

    public int getProcessIdx() {
        return processIdx;
    }

    public void setProcessIdx(int processIdx) {
        this.processIdx = processIdx;
    }

    public int getMemConstraintsIdx() {
        return memConstraintsIdx;
    }

    public void setMemConstraintsIdx(int memConstraintsIdx) {
        this.memConstraintsIdx = memConstraintsIdx;
    }

    /**
     * Pins the port to the memory bank, so that the box's calculations keep it there.
     */
    public void setHardCoddedMemInfo(String portName, MemBankNames memBank) {
        getPortData(portName).setMemInfo(new DMemInfo(memBank));
    }

    public boolean getIsRealSb() {
        return realSb;
    }

    public void setRealSb(boolean realSb) {
        this.realSb = realSb;
    }

    /**
     * False for static boxes (consts), whose data is computed at conversion time.
     */
    public boolean getDynamicSbFlag() {
        return dynamicSb;
    }

    public void setDynamicSbFlag(boolean dynamicSb) {
        this.dynamicSb = dynamicSb;
    }

    /**
     * A TdBox of the box's tag and type, with the ports as etensor descriptors and the params.
     */
    public TdBox toTdbox() {
        TdBox tdBox = new TdBox(getTag());
        tdBox.setNodeType(getNodeType());
        for (Map.Entry<String, DTensorDesc> entry : inPortsMap.entrySet()) {
            tdBox.setInPortData(entry.getKey(), toEtensorDesc(entry.getValue()));
        }
        for (Map.Entry<String, DTensorDesc> entry : outPortsMap.entrySet()) {
            tdBox.setOutPortData(entry.getKey(), toEtensorDesc(entry.getValue()));
        }
        tdBox.setParamData(params);
        return tdBox;
    }

    /**
     * The TdBox sub graph that replaces this box, and the map from each port of the box to the
     * node and port of the sub graph. By default a single TdBox with the box's port names.
     */
    public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {
        return singleTdboxSg(toTdbox());
    }

    /**
     * The sub graph of the single TdBox. boxToTdbPorts lists pairs of a box port and the TdBox
     * port it becomes; other ports keep their names. A port that the TdBox lacks is added to it,
     * so that every edge of the box finds its port.
     */
    protected Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> singleTdboxSg(TdBox tdBox, String... boxToTdbPorts) {
        Map<String, String> renames = new LinkedHashMap<>();
        for (int idx = 0; idx + 1 < boxToTdbPorts.length; idx += 2) {
            renames.put(boxToTdbPorts[idx], boxToTdbPorts[idx + 1]);
        }
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        for (Map.Entry<String, DTensorDesc> entry : inPortsMap.entrySet()) {
            String tdbPort = renames.getOrDefault(entry.getKey(), entry.getKey());
            if (!tdBox.getInPortsMap().containsKey(tdbPort)) {
                tdBox.setInPort(tdbPort, toEtensorDesc(entry.getValue()));
            }
            portMap.put(entry.getKey(), new Tuple2<>(tdBox, tdbPort));
        }
        for (Map.Entry<String, DTensorDesc> entry : outPortsMap.entrySet()) {
            String tdbPort = renames.getOrDefault(entry.getKey(), entry.getKey());
            if (!tdBox.getOutPortsMap().containsKey(tdbPort)) {
                tdBox.setOutPort(tdbPort, toEtensorDesc(entry.getValue()));
            }
            portMap.put(entry.getKey(), new Tuple2<>(tdBox, tdbPort));
        }
        NodeGraph sg = new NodeGraph();
        sg.addNode(tdBox);
        return new Tuple2<>(sg, portMap);
    }

    /**
     * The etensor descriptor of a port, for the Tdb conversions.
     */
    protected EtensorDescriptor etensorDesc(String portName) {
        return toEtensorDesc(getPortData(portName));
    }

    /**
     * An internal tensor that no model tensor gave a sign or bit width is taken as signed, of the
     * width of its SIMD size.
     */
    private static EtensorDescriptor toEtensorDesc(DTensorDesc desc) {
        setUnsignedIfUnset(desc, false);
        if (desc.getQinfo().getnBits() < 0 && desc.getSimdSize() > 1) {
            desc.getQinfo().setnBits(256 / desc.getSimdSize());
        }
        return DServices.dTensorDescToEtensorDesc(desc);
    }

    /**
     * True when a descriptor is missing or has no shape yet, so no output can be computed.
     */
    protected static boolean isUnset(DTensorDesc... descs) {
        for (DTensorDesc desc : descs) {
            if (desc == null || desc.getShape().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The exponent of the first range of the descriptor (log2 of its max), 0 when it has none.
     */
    protected static int log2Max(DTensorDesc desc) {
        if (desc == null || desc.getQinfo().getMinMaxList().isEmpty()) {
            return 0;
        }
        return (int) Calc.log2(desc.getQinfo().getMinMaxList().get(0).max);
    }

    /**
     * Gives the descriptor the sign unsigned unless it has one.
     */
    protected static void setUnsignedIfUnset(DTensorDesc desc, boolean unsigned) {
        if (desc.getQinfo().isUnsigned() == null) {
            desc.getQinfo().setUnsigned(unsigned);
        }
    }

    protected int getInt(String paramName) {
        return getParamData(paramName).getInt();
    }

    protected List<Integer> getList(String paramName) {
        return getParamData(paramName).getIntList();
    }

    /**
     * The SIMD axes over a new shape: each keeps its lanes and takes the vectors of its dim in
     * shape.
     */
    protected static List<DSimdAxis> resizedSimdAxes(List<DSimdAxis> simdAxes, List<Integer> shape) {
        List<DSimdAxis> resized = new ArrayList<>();
        for (DSimdAxis simdAxis : simdAxes) {
            resized.add(new DSimdAxis(simdAxis.axis, simdAxis.lastVecNofElements, simdAxis.simdSize, shape.get(simdAxis.axis)));
        }
        return resized;
    }

    /**
     * The logic info over a new shape: the SIMD axes resized, the pads kept.
     */
    protected static DLogicInfo resizedLogicInfo(DLogicInfo logicInfo, List<Integer> shape) {
        return new DLogicInfo(resizedSimdAxes(logicInfo.getSimdAxis(), shape), logicInfo.getPrePad(), logicInfo.getPostPad());
    }

    /**
     * The SIMD axis on axis that holds nofElements elements in vectors of simdSize lanes.
     */
    protected static DSimdAxis simdAxisOfElements(int axis, int nofElements, int simdSize) {
        int nofVecs = (int) Math.ceil((double) nofElements / simdSize);
        return new DSimdAxis(axis, nofElements - (nofVecs - 1) * simdSize, simdSize, nofVecs);
    }

    public void setMemBank(String portName, MemBankNames memBank) {
        getPortData(portName).getMemInfo().setMemBank(memBank);
    }

    /**
     * True when the logic info has SIMD axes and they, and its pads, fit the shape.
     */
    private static boolean fitsShape(DLogicInfo logicInfo, List<Integer> shape) {
        if (logicInfo == null || logicInfo.getSimdAxis().isEmpty()) {
            return false;
        }
        for (DSimdAxis simdAxis : logicInfo.getSimdAxis()) {
            if (simdAxis.axis >= shape.size() || simdAxis.vecDimSize != shape.get(simdAxis.axis)) {
                return false;
            }
        }
        return (logicInfo.getPrePad().isEmpty() || logicInfo.getPrePad().size() == shape.size())
                && (logicInfo.getPostPad().isEmpty() || logicInfo.getPostPad().size() == shape.size());
    }

    /**
     * A copy of the quantization info whose ranges are multiplied by 2^exp, with the given sign.
     */
    protected static DQinfo scaledQinfo(DQinfo qinfo, int exp, Boolean unsigned) {
        DQinfo scaled = new DQinfo(qinfo);
        List<DMinMax> minMaxList = new ArrayList<>();
        for (DMinMax minMax : qinfo.getMinMaxList()) {
            minMaxList.add(new DMinMax(minMax.min * Math.pow(2, exp), minMax.max * Math.pow(2, exp)));
        }
        scaled.setMinMaxList(minMaxList);
        scaled.setUnsigned(unsigned);
        return scaled;
    }

    /**
     * The out port takes the in port's shape and logic info, and its quantization when keepQinfo.
     */
    protected DTensorDesc calcSameOutDesc(String inPortName, String outPortName, boolean keepQinfo) {
        DTensorDesc in = getPortData(inPortName);
        if (isUnset(in)) {
            return getPortData(outPortName);
        }
        return setOutDesc(outPortName, in.getShape(), new DLogicInfo(in.getLogicInfo()), keepQinfo ? in : null);
    }

    /**
     * The out port's descriptor, updated in place (it may be shared with the consumer's in port):
     * the shape is set, and the logic info unless the port already holds one that fits the shape
     * (set by a converter). The unset quantization fields are taken from qinfoSource (null for a box
     * that requantizes: then only the bit width of the SIMD size is set, and inference takes the
     * rest from the consumer), and a port with no memory bank gets a dense L2 layout. A dense
     * layout of an earlier shape follows the new shape.
     */
    protected DTensorDesc setOutDesc(String portName, List<Integer> shape, DLogicInfo logicInfo, DTensorDesc qinfoSource) {
        DTensorDesc out = getPortData(portName);
        if (out == null) {
            out = new DTensorDesc();
            setOutPort(portName, out);
        }
        if (!shape.equals(out.getShape()) && out.getMemInfo().getMemInc().equals(out.getNativeMemInc())
                && !out.getShape().isEmpty()) {
            out.getMemInfo().setMemInc(DTensorDesc.denseMemInc(shape));
        }
        out.setShape(shape);
        if (!fitsShape(out.getLogicInfo(), shape)) {
            out.setLogicInfo(logicInfo);
        }
        if (qinfoSource != null) {
            fillQinfo(out.getQinfo(), qinfoSource.getQinfo());
        } else if (out.getQinfo().getnBits() < 0 && !logicInfo.getSimdAxis().isEmpty()) {
            out.getQinfo().setnBits(256 / logicInfo.getSimdAxis().get(0).simdSize);
        }
        if (!isMemInfoSet(portName)) {
            out.setMemInfo(new DMemInfo(false, MemBankNames.L2, DTensorDesc.denseMemInc(shape), -1));
        }
        return out;
    }

    /**
     * As setOutDesc for a box that only changes the view of its input: the output lives in the
     * input's buffer, addressOffset vectors after it, with the given increments, and has the
     * input's quantization with its axes mapped by axisMap. Until the input has an address, an
     * output that is placed already (an address, or a bank the input lacks) keeps its place, for
     * calcInDesc to hand back to the input; an output that its consumer pinned to a bank (a bank
     * with no layout yet) puts the input in that bank.
     */
    protected DTensorDesc setViewOutDesc(String portName, DTensorDesc in, List<Integer> shape, DLogicInfo logicInfo,
                                         List<Integer> memInc, int addressOffset, IntUnaryOperator axisMap) {
        DTensorDesc out = setOutDesc(portName, shape, logicInfo, in);
        DMemInfo inMem = in.getMemInfo();
        DMemInfo outMem = out.getMemInfo();
        if (inMem.getAddress() < 0 && outMem.getAddress() < 0 && outMem.getMemBank() != null
                && outMem.getMemBank() != inMem.getMemBank() && outMem.getMemInc().isEmpty()) {
            inMem.setMemBank(outMem.getMemBank());
        }
        boolean outPlaced = outMem.getAddress() >= 0 || (inMem.getMemBank() == null && outMem.getMemBank() != null);
        if (inMem.getAddress() >= 0 || !outPlaced) {
            int address = inMem.getAddress() >= 0 ? inMem.getAddress() + addressOffset : -1;
            out.setMemInfo(new DMemInfo(inMem.isAllocated(), inMem.getMemBank(), memInc, address));
        }
        DQinfo qinfo = new DQinfo(in.getQinfo());
        List<Integer> axes = new ArrayList<>();
        for (int axis : qinfo.getAxes()) {
            int newAxis = axisMap.applyAsInt(axis);
            if (!axes.contains(newAxis)) {
                axes.add(newAxis);
            }
        }
        qinfo.setAxes(axes);
        fillQinfo(out.getQinfo(), qinfo);
        return out;
    }

    /**
     * Fills the unset fields of to (empty lists, no bit width, no sign) from from.
     */
    protected static void fillQinfo(DQinfo to, DQinfo from) {
        if (to == from) {
            return;
        }
        if (to.getMinMaxList().isEmpty()) {
            to.setMinMaxList(from.getMinMaxList());
        }
        if (to.getAxes().isEmpty()) {
            to.setAxes(from.getAxes());
        }
        if (to.getnBits() < 0) {
            to.setnBits(from.getnBits());
        }
        if (to.isUnsigned() == null) {
            to.setUnsigned(from.isUnsigned());
        }
    }

    /**
     * For a box that keeps the quantization: the input's unset fields are taken from the output.
     */
    protected static void shareQinfoBack(DTensorDesc in, DTensorDesc out) {
        if (in != null && out != null) {
            fillQinfo(in.getQinfo(), out.getQinfo());
        }
    }

    /**
     * For a view box: an input with no address yet takes the output's buffer, addressOffset
     * vectors before the output, with the given increments.
     */
    protected void setViewInMemInfo(DTensorDesc in, DTensorDesc out, List<Integer> memInc, int addressOffset) {
        if (in == null || out == null || in.getMemInfo().getAddress() >= 0 || out.getMemInfo().getAddress() < 0) {
            return;
        }
        DMemInfo outMem = out.getMemInfo();
        in.setMemInfo(new DMemInfo(outMem.isAllocated(), outMem.getMemBank(), memInc, outMem.getAddress() - addressOffset));
    }
}
