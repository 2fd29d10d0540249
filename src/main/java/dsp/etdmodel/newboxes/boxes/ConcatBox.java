/*
 * Builds the descriptor of a concat along dimIndex for nofInputs numbered inputs. calcOutDesc sums
 * the concat dim and takes the other dims and the layout from input 0, but takes the last vector
 * and post-padding along the concat dim from the last input. calcInDesc works the other way: it
 * pushes quantization from the output to each input, gives layout-less inputs a slice of the
 * output's layout, and places each input in the output buffer at its running offset. toTdbox
 * rebuilds the ports on an AppendTdb and lets it compute its own output.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.etdmodel.boxes.AppendTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Concat of nofInputs inputs ("input0".."input{n-1}", in that order) along dimIndex. The inputs
 * are placed straight into the output buffer, so the output decides where they live.
 */
public class ConcatBox extends DBox {
    public static String outPort = "output";

    /**
     * This constructor only creates empty input and output ports; it does not compute the output.
     */
    public ConcatBox(String tag, int dimIndex, int nofInputs, boolean expCatFlag) {
        super(tag);
        setParamData("dimIndex", new Param(dimIndex));
        setParamData("nofInputs", new Param(nofInputs));
        setParamData("expCatFlag", new Param(expCatFlag));
        for (int idx = 0; idx < nofInputs; idx++) {
            setInPort(getInPortName(idx), new DTensorDesc());
        }
        setOutPort(outPort, new DTensorDesc());
    }

    /**
     * Entry i of inputs goes to port "input" + i.
     */
    public ConcatBox(String tag, int dimIndex, int nofInputs, List<DTensorDesc> inputs, boolean expCatFlag) {
        // inputs must hold at least nofInputs entries; extra entries are ignored.
        this(tag, dimIndex, nofInputs, expCatFlag);
        for (int idx = 0; idx < nofInputs; idx++) {
            setInPort(getInPortName(idx), inputs.get(idx));
        }
        calcOutDesc();
    }

    public ConcatBox(String tag, int dimIndex, boolean expCatFlag, List<DTensorDesc> inputs) {
        this(tag, dimIndex, inputs.size(), inputs, expCatFlag);
    }

    public ConcatBox(ConcatBox source) {
        super(source);
    }

    @Override
    public ConcatBox copy() {
        return new ConcatBox(this);
    }

    private int getDimIndex() {
        return getParamData("dimIndex").getInt();
    }

    public int getNofInputs() {
        return getParamData("nofInputs").getInt();
    }

    private boolean isExpCatFlag() {
        return getParamData("expCatFlag").getBoolean();
    }

    public String getInPortName(int index) {
        return "input" + index;
    }

    public String getOutPortName() {
        return outPort;
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }

    @Override
    public boolean isOutAffectIn() {
        return true;
    }

    /**
     * The dims of input 0, with the concat dim summed over all inputs; along the SIMD axis the
     * last vector is the last input's.
     */
    @Override
    public void calcOutDesc() {
        // If any input is still unset, the output is left as it is.
        for (int idx = 0; idx < getNofInputs(); idx++) {
            if (isUnset(getPortData(getInPortName(idx)))) {
                return;
            }
        }
        int dim = getDimIndex();
        DTensorDesc first = getPortData(getInPortName(0));
        DTensorDesc last = getPortData(getInPortName(getNofInputs() - 1));
        int concatDimLength = 0;
        // Example: inputs of size 2, 3 and 4 along the concat dim give 9.
        for (int idx = 0; idx < getNofInputs(); idx++) {
            concatDimLength += getPortData(getInPortName(idx)).getShape().get(dim);
        }
        List<Integer> outShape = new ArrayList<>(first.getShape());
        outShape.set(dim, concatDimLength);

        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : first.getLogicInfo().getSimdAxis()) {
            int lastVecNofElements = simdAxis.lastVecNofElements;
            // On the concat axis the last vector's count comes from the last input's first SIMD
            // axis, because the output ends with that input's data.
            if (simdAxis.axis == dim && !last.getLogicInfo().getSimdAxis().isEmpty()) {
                lastVecNofElements = last.getLogicInfo().getSimdAxis().get(0).lastVecNofElements;
            }
            simdAxes.add(new DSimdAxis(simdAxis.axis, lastVecNofElements, simdAxis.simdSize, outShape.get(simdAxis.axis)));
        }
        List<Integer> prePad = new ArrayList<>(first.getLogicInfo().getPrePad());
        List<Integer> postPad = new ArrayList<>(first.getLogicInfo().getPostPad());
        // Pre-padding is taken from input 0. Post-padding along the concat dim comes from the last
        // input, and only when both lists reach that dim.
        if (postPad.size() > dim && last.getLogicInfo().getPostPad().size() > dim) {
            postPad.set(dim, last.getLogicInfo().getPostPad().get(dim));
        }
        setOutDesc(outPort, outShape, new DLogicInfo(simdAxes, prePad, postPad), first);
    }

    /**
     * Each input with no address yet is placed in the output buffer at its offset along the
     * concat dim; one with no SIMD axes takes the output's layout, sliced to its part.
     */
    @Override
    public void calcInDesc() {
        DTensorDesc out = getPortData(outPort);
        for (int idx = 0; idx < getNofInputs(); idx++) {
            shareQinfoBack(getPortData(getInPortName(idx)), out);
        }
        int dim = getDimIndex();
        // Layouts are assigned only when the output is set and has SIMD axes.
        if (!isUnset(out) && !out.getLogicInfo().getSimdAxis().isEmpty()) {
            int offset = 0;
            for (int idx = 0; idx < getNofInputs(); idx++) {
                DTensorDesc in = getPortData(getInPortName(idx));
                // The loop stops at the first input whose rank differs from the output's, so that
                // input and every later one get no layout here.
                if (in.getShape().size() != out.getShape().size()) {
                    break;
                }
                if (in.getLogicInfo().getSimdAxis().isEmpty()) {
                    List<Integer> sliceOffset = Calc.getConstList(out.getShape().size(), 0);
                    sliceOffset.set(dim, offset);
                    // The slice starts at the running offset along the concat dim, with step 1 on
                    // every dim. Example: for the second of inputs sized 2 and 3, the offset is 2.
                    in.setLogicInfo(SliceBox.slicedLogicInfo(out.getShape(), out.getLogicInfo(), sliceOffset,
                            Calc.getConstList(out.getShape().size(), 1), in.getShape()));
                }
                offset += in.getShape().get(dim);
            }
        }
        // Memory views are set only when the output has a non-negative address and its increments
        // cover the concat dim.
        if (out == null || out.getMemInfo().getAddress() < 0 || out.getMemInfo().getMemInc().size() <= dim) {
            return;
        }
        int offset = 0;
        for (int idx = 0; idx < getNofInputs(); idx++) {
            DTensorDesc in = getPortData(getInPortName(idx));
            // Example: when the second input follows 2 rows and memInc[dim] is 64, it is placed
            // with -2 * 64 = -128.
            setViewInMemInfo(in, out, out.getMemInfo().getMemInc(), -offset * out.getMemInfo().getMemInc().get(dim));
            offset += in.getShape().get(dim);
        }
    }

    @Override
    public AppendTdb toTdbox() {
        AppendTdb appendTdb = new AppendTdb(getTag(), getDimIndex(), isExpCatFlag());
        for (int idx = 0; idx < getNofInputs(); idx++) {
            appendTdb.setInPort("input" + idx, etensorDesc(getInPortName(idx)));
        }
        appendTdb.setInputPortCounter(getNofInputs());
        // The output port starts as a copy of input0's descriptor. calcOutputDescriptor then
        // recomputes it from all the inputs.
        appendTdb.setOutPort("output", new EtensorDescriptor((EtensorDescriptor) appendTdb.getPortData("input0")));
        appendTdb.calcOutputDescriptor();
        return appendTdb;
    }
}
