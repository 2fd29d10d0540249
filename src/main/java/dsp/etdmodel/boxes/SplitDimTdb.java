package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one dimension of its input buffer into two, newDimSizeLeft followed by the rest; the
 * output is the input buffer seen with one more dimension.
 */
public class SplitDimTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    private int dimIdx;
    private int newDimSizeLeft;

    public SplitDimTdb(String tag, int dimIdx, int newDimSizeLeft, EtensorDescriptor in, EtensorDescriptor out) {
        super(tag);
        this.dimIdx = dimIdx;
        this.newDimSizeLeft = newDimSizeLeft;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        memConstraint = false;
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }

    @Override
    public void calcOutputDescriptor() {
        EtensorDescriptor in = getPortData(inPort);
        EtensorDescriptor out = getPortData(outPort);
        placeOver(in.getMant(), out.getMant(), 0, splitMeminc(in.getMant(), out.getMant()));
        if (in.getMant().getUnsigned()) {
            out.getMant().setUnsigned(true);
        }
        if (hasExpMemory(in)) {
            placeOver(in.getExp(), out.getExp(), 0, splitMeminc(in.getExp(), out.getExp()));
        }
    }

    @Override
    public void calcInputs() {
        EtensorDescriptor in = getPortData(inPort);
        EtensorDescriptor out = getPortData(outPort);
        placeOverIfFree(out.getMant(), in.getMant(), 0, unitedMeminc(out.getMant()));
        if (hasExpMemory(in)) {
            placeOverIfFree(out.getExp(), in.getExp(), 0, unitedMeminc(out.getExp()));
        }
    }

    /**
     * The split dim keeps its increment and the new dim after it steps over the left part.
     */
    private List<Integer> splitMeminc(TensorDescriptor whole, TensorDescriptor split) {
        List<Integer> meminc = new ArrayList<>(memincOf(whole));
        if (dimIdx >= meminc.size()) {
            return split.getShape().getDimDistances();
        }
        meminc.add(dimIdx + 1, meminc.get(dimIdx) * split.getDimSize(dimIdx));
        return meminc;
    }

    private List<Integer> unitedMeminc(TensorDescriptor split) {
        List<Integer> meminc = new ArrayList<>(memincOf(split));
        if (dimIdx + 1 < meminc.size()) {
            meminc.remove(dimIdx + 1);
        }
        return meminc;
    }

    public int getDimIdx() {
        return dimIdx;
    }

    public int getNewDimSizeLeft() {
        return newDimSizeLeft;
    }
}
