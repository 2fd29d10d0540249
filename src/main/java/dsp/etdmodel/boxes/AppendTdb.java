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

    public void setInputPortCounter(int inputPortCounter) {
        this.inputPortCounter = inputPortCounter;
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

    @Override
    public void calcInputs() {
        placeInputs(false);
    }

    /**
     * Input i starts where the inputs before it end in dimIndex; so do the exponents with
     * appendExpFlag, else each input's exponent lies at the output's. With ifFree an input keeps
     * a bank or a base that it has already.
     */
    protected void placeInputs(boolean ifFree) {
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
            placeInput(out.getMant(), in.getMant(), mantDistance, mantMeminc, ifFree);
            mantOffset += in.getMant().getDimSize(dimIndex);
            if (hasExpMemory(in)) {
                int expDistance = expOffset == 0 ? 0 : expOffset * expMeminc.get(dimIndex);
                placeInput(out.getExp(), in.getExp(), expDistance, expMeminc, ifFree);
                if (appendExpFlag) {
                    expOffset += in.getExp().getDimSize(dimIndex);
                }
            }
        }
    }

    private static void placeInput(TensorDescriptor out, TensorDescriptor in, int offset, List<Integer> meminc,
                                   boolean ifFree) {
        if (ifFree) {
            placeOverIfFree(out, in, offset, meminc);
        } else {
            placeOver(out, in, offset, meminc);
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
