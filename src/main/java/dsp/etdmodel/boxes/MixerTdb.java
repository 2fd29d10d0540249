package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;

import java.util.ArrayList;
import java.util.List;

/**
 * Interleaves a grid of inputs into its output: in each dimension the inputs alternate with the
 * stride of that dimension, dimension 0 varying fastest over the input index. Each input is
 * written straight into its interleaved part of the output buffer; all inputs share the output
 * exponent.
 */
public class MixerTdb extends OutAffectInputsTdb {
    private List<Integer> strideList;

    public MixerTdb(String tag, List<Integer> strideList, List<EtensorDescriptor> inputs) {
        super(tag);
        this.strideList = strideList;
        for (int idx = 0; idx < inputs.size(); idx++) {
            setInPort(getInPortName(idx), inputs.get(idx));
        }
        setUnplacedOutPort(outPort, inputs.get(0));
        calcOutputDescriptor();
    }

    /**
     * In each dimension the output holds the inputs along the axis through input0.
     */
    @Override
    public void calcOutputDescriptor() {
        EtensorDescriptor out = getPortData(outPort);
        EtensorDescriptor in0 = getPortData(getInPortName(0));
        List<Integer> dims = new ArrayList<>();
        int nofPrevInputs = 1;
        for (int dimIdx = 0; dimIdx < strideList.size() && dimIdx < in0.getMant().getNofDim(); dimIdx++) {
            int size = 0;
            for (int offsetIdx = 0; offsetIdx < strideList.get(dimIdx); offsetIdx++) {
                size += getPortData(getInPortName(offsetIdx * nofPrevInputs)).getMant().getDimSize(dimIdx);
            }
            dims.add(size);
            nofPrevInputs *= strideList.get(dimIdx);
        }
        out.getMant().setShape(new Shape(dims));
        out.getExp().setShape(new Shape(in0.getExp().getShape()));
        if (!hasBank(out.getMant()) && hasBank(in0.getMant())) {
            out.getMant().setMemBankName(in0.getMant().getMemBankName());
            out.getExp().setMemBankName(in0.getExp().getMemBankName());
        }
        if (out.getMant().getBase() == null) {
            out.getMant().setMeminc(out.getMant().getShape().getDimDistances());
        }
    }

    /**
     * Input idx starts at its grid position in the output and steps over the other inputs.
     */
    @Override
    public void calcInputs() {
        EtensorDescriptor out = getPortData(outPort);
        List<Integer> outMeminc = memincOf(out.getMant());
        List<Integer> inMeminc = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < outMeminc.size(); dimIdx++) {
            int stride = dimIdx < strideList.size() ? strideList.get(dimIdx) : 1;
            inMeminc.add(outMeminc.get(dimIdx) * stride);
        }
        int nofInputs = inPortsMap.size();
        for (int idx = 0; idx < nofInputs; idx++) {
            EtensorDescriptor in = getPortData(getInPortName(idx));
            int offset = 0;
            int rest = idx;
            for (int dimIdx = 0; dimIdx < strideList.size() && dimIdx < outMeminc.size(); dimIdx++) {
                offset += (rest % strideList.get(dimIdx)) * outMeminc.get(dimIdx);
                rest /= strideList.get(dimIdx);
            }
            placeOver(out.getMant(), in.getMant(), offset, inMeminc);
            if (hasExpMemory(in)) {
                placeOver(out.getExp(), in.getExp(), 0, memincOf(out.getExp()));
            }
        }
    }
}
