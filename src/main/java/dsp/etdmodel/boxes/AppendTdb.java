package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends its inputs ("input0", "input1", ...) one after the other in dimension dimIndex of the
 * output, so each input is written straight into its part of the output buffer. With
 * appendExpFlag the exponents are appended too; otherwise all inputs share the output exponent.
 */
public class AppendTdb extends OutAffectInputsTdb {
    protected int dimIndex;
    protected boolean appendExpFlag;
    private int inputPortCounter;

    public AppendTdb(String tag, int dimIndex) {
        this(tag, dimIndex, false);
    }

    public AppendTdb(String tag, int dimIndex, boolean appendExpFlag) {
        super(tag);
        this.dimIndex = dimIndex;
        this.appendExpFlag = appendExpFlag;
    }

    public String getInPortName(int idx) {
        return "input" + idx;
    }

    public void setInputPortCounter(int inputPortCounter) {
        this.inputPortCounter = inputPortCounter;
    }

    public int getInputPortCounter() {
        return inputPortCounter;
    }

    private List<EtensorDescriptor> getInputs() {
        return new ArrayList<>(inPortsMap.values());
    }

    /**
     * The output shape is the sum of the input shapes in dimIndex. An output that has no bank yet
     * takes the bank of the first input.
     */
    @Override
    public void calcOutputDescriptor() {
        EtensorDescriptor out = getPortData(outPort);
        List<EtensorDescriptor> inputs = getInputs();
        if (out == null || inputs.isEmpty()) {
            return;
        }
        EtensorDescriptor in0 = inputs.get(0);
        out.getMant().setShape(appendedShape(inputs, true));
        if (appendExpFlag && hasExpMemory(in0)) {
            out.getExp().setShape(appendedShape(inputs, false));
        } else {
            out.getExp().setShape(new Shape(in0.getExp().getShape()));
        }
        for (boolean isMant : new boolean[]{true, false}) {
            TensorDescriptor outTd = isMant ? out.getMant() : out.getExp();
            TensorDescriptor in0Td = isMant ? in0.getMant() : in0.getExp();
            if (!hasBank(outTd) && hasBank(in0Td)) {
                outTd.setMemBankName(in0Td.getMemBankName());
            }
            if (outTd.getBase() == null) {
                outTd.setMeminc(outTd.getShape().getDimDistances());
            }
        }
    }

    /**
     * Input i starts where the inputs before it end in dimIndex.
     */
    @Override
    public void calcInputs() {
        EtensorDescriptor out = getPortData(outPort);
        if (out == null) {
            return;
        }
        List<Integer> mantMeminc = memincOf(out.getMant());
        List<Integer> expMeminc = memincOf(out.getExp());
        int mantOffset = 0;
        int expOffset = 0;
        for (EtensorDescriptor in : getInputs()) {
            int mantDistance = mantOffset == 0 ? 0 : mantOffset * mantMeminc.get(dimIndex);
            placeOver(out.getMant(), in.getMant(), mantDistance, mantMeminc);
            mantOffset += in.getMant().getDimSize(dimIndex);
            if (hasExpMemory(in)) {
                if (appendExpFlag) {
                    int expDistance = expOffset == 0 ? 0 : expOffset * expMeminc.get(dimIndex);
                    placeOver(out.getExp(), in.getExp(), expDistance, expMeminc);
                    expOffset += in.getExp().getDimSize(dimIndex);
                } else {
                    placeOver(out.getExp(), in.getExp(), 0, expMeminc);
                }
            }
        }
    }

    private Shape appendedShape(List<EtensorDescriptor> inputs, boolean isMant) {
        TensorDescriptor first = isMant ? inputs.get(0).getMant() : inputs.get(0).getExp();
        List<Integer> dims = new ArrayList<>(first.getShape().getDimSizes());
        for (int idx = 1; idx < inputs.size(); idx++) {
            TensorDescriptor td = isMant ? inputs.get(idx).getMant() : inputs.get(idx).getExp();
            dims.set(dimIndex, dims.get(dimIndex) + td.getDimSize(dimIndex));
        }
        return new Shape(dims);
    }

    public int getDimIndex() {
        return dimIndex;
    }

    public boolean isAppendExpFlag() {
        return appendExpFlag;
    }
}
