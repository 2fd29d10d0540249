package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one dimension of its input buffer into two, newDimSizeLeft followed by the rest; the
 * output is the input buffer seen with one more dimension.
 */
public class SplitDimTdb extends ViewTdb {
    public static String inPort = "input";
    public static String outPort = "output";

    private int dimIdx;
    private int newDimSizeLeft;

    public SplitDimTdb(String tag, int dimIdx, int newDimSizeLeft, EtensorDescriptor in, EtensorDescriptor out) {
        super(tag, inPort, outPort);
        this.dimIdx = dimIdx;
        this.newDimSizeLeft = newDimSizeLeft;
        setInPort(inPort, in);
        setOutPort(outPort, out);
    }

    /**
     * The split dim keeps its increment and the new dim after it steps over the left part.
     */
    @Override
    protected List<Integer> outputMeminc(TensorDescriptor whole, TensorDescriptor split) {
        List<Integer> meminc = new ArrayList<>(memincOf(whole));
        if (dimIdx >= meminc.size()) {
            return split.getShape().getDimDistances();
        }
        meminc.add(dimIdx + 1, meminc.get(dimIdx) * split.getDimSize(dimIdx));
        return meminc;
    }

    @Override
    protected List<Integer> inputMeminc(TensorDescriptor split, TensorDescriptor whole) {
        List<Integer> meminc = new ArrayList<>(memincOf(split));
        if (dimIdx + 1 < meminc.size()) {
            meminc.remove(dimIdx + 1);
        }
        return meminc;
    }
}
