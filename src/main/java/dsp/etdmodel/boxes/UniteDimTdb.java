/*
 * Merges dimension dimIdx of the input with dimIdx+1, so the output is a view of the same memory
 * with one dimension fewer. The constructor sets the input and computes the output at once.
 * calcOutputDescriptor runs unite on the mant, and on the exp when the input has exp memory.
 * Backward, inputMeminc rebuilds the input's increments from the output's.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Unites one dimension of its input buffer with the dimension that follows it; the output is the
 * input buffer seen with one dimension less.
 */
public class UniteDimTdb extends ViewTdb {
    public static String inPort = "input";
    public static String outPort = "output";

    private int dimIdx;

    public UniteDimTdb(String tag, int dimIdx, EtensorDescriptor in) {
        super(tag, inPort, outPort);
        this.dimIdx = dimIdx;
        setInPort(inPort, in);
        calcOutputDescriptor();
    }

    /**
     * The output is built from the input on the first call and updated in place afterwards.
     */
    @Override
    public void calcOutputDescriptor() {
        EtensorDescriptor in = getPortData(inPort);
        EtensorDescriptor out = getPortData(outPort);
        if (out == null) {
            out = setUnplacedOutPort(outPort, in);
        }
        unite(in.getMant(), out.getMant());
        if (in.getMant().getUnsigned()) {
            out.getMant().setUnsigned(true);
        }
        if (hasExpMemory(in)) {
            unite(in.getExp(), out.getExp());
        }
    }

    private void unite(TensorDescriptor whole, TensorDescriptor united) {
        // When dimIdx is the last dimension or beyond it, nothing is merged and the united
        // descriptor is left as it was.
        if (dimIdx + 1 >= whole.getNofDim()) {
            return;
        }
        List<Integer> dims = new ArrayList<>(whole.getShape().getDimSizes());
        // Example: shape [2,3,4] with dimIdx 1 sets 3*4=12, and the removal below leaves [2,12].
        dims.set(dimIdx, dims.get(dimIdx) * dims.get(dimIdx + 1));
        dims.remove(dimIdx + 1);
        united.setShape(new Shape(dims));
        // A simd index after dimIdx shifts down by one, so simdIdx 2 with dimIdx 1 becomes 1; an
        // index at or before dimIdx is kept.
        united.simdIdx = whole.getSimdIdx() > dimIdx ? whole.getSimdIdx() - 1 : whole.getSimdIdx();
        List<Integer> meminc = new ArrayList<>(memincOf(whole));
        // Keeps the increment of dimIdx for the united dimension and drops the one of dimIdx+1.
        meminc.remove(dimIdx + 1);
        placeOver(whole, united, 0, meminc);
        if (whole.getBase() == null && united.getBase() == null) {
            united.setMeminc(meminc);
        }
    }

    @Override
    protected List<Integer> inputMeminc(TensorDescriptor united, TensorDescriptor whole) {
        List<Integer> meminc = new ArrayList<>(memincOf(united));
        // Falls back to the input shape's own distances when the output has no increment at dimIdx
        // or the input has no dimIdx+1 to split.
        if (dimIdx >= meminc.size() || dimIdx + 1 >= whole.getNofDim()) {
            return whole.getShape().getDimDistances();
        }
        // Example: output increment 1 at dimIdx and input size 3 there insert 3 at dimIdx+1.
        meminc.add(dimIdx + 1, meminc.get(dimIdx) * whole.getDimSize(dimIdx));
        return meminc;
    }
}
