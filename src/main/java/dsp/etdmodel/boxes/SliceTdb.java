/*
 * Builds a slice as a view of its input buffer. The main constructor stores offset, inc and length
 * and calls calcOutputDescriptor, which shapes the output and places it over the input; calcInputs
 * places the input back around the output. Both rely on sliceOffset and isSlicedDim, which skip
 * dimensions of size 1 and any dimension past length's count. The exponent part is handled only
 * when hasExpMemory holds.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of part of its input buffer: per dimension, length indices from offset, inc apart. An
 * exponent dimension of size 1 is shared by the whole slice and stays 1.
 */
public class SliceTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    private Shape offset;
    private Shape inc;
    private Shape length;

    public SliceTdb(String tag) {
        super(tag);
        memConstraint = false;
    }

    public SliceTdb(String tag, Shape offset, Shape inc, Shape length, EtensorDescriptor in) {
        this(tag);
        this.offset = offset;
        this.inc = inc;
        this.length = length;
        // The input must be registered and offset, inc and length set before calcOutputDescriptor,
        // which reads all of them.
        setInPort(inPort, in);
        calcOutputDescriptor();
    }

    public SliceTdb(String tag, List<Integer> offset, List<Integer> inc, List<Integer> length, EtensorDescriptor in) {
        this(tag, new Shape(offset), new Shape(inc), new Shape(length), in);
    }

    /**
     * Copies the Shape references, so the copy shares its offset, inc and length objects with the
     * original.
     */
    public SliceTdb(SliceTdb other) {
        super(other);
        offset = other.offset;
        inc = other.inc;
        length = other.length;
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }

    /**
     * The output is built from the input on the first call and updated in place afterwards, so
     * boxes that share the output descriptor see the change.
     */
    @Override
    public void calcOutputDescriptor() {
        EtensorDescriptor in = getPortData(inPort);
        EtensorDescriptor out = getPortData(outPort);
        if (out == null) {
            out = setUnplacedOutPort(outPort, in);
        }
        out.setType(in.getType());
        sliceOf(in.getMant(), out.getMant());
        // The unsigned flag is only ever set here, never cleared.
        if (in.getMant().getUnsigned()) {
            out.getMant().setUnsigned(true);
        }
        if (hasExpMemory(in)) {
            sliceOf(in.getExp(), out.getExp());
        }
    }

    @Override
    public void calcInputs() {
        EtensorDescriptor in = getPortData(inPort);
        EtensorDescriptor out = getPortData(outPort);
        // Places the input so its base lies sliceOffset elements before the slice's first element,
        // using the input's own increments; in the example below that is 12 elements back.
        placeOverIfFree(out.getMant(), in.getMant(), -sliceOffset(in.getMant()), memincOf(in.getMant()));
        if (hasExpMemory(in)) {
            placeOverIfFree(out.getExp(), in.getExp(), -sliceOffset(in.getExp()), memincOf(in.getExp()));
        }
    }

    private boolean isSlicedDim(TensorDescriptor td, int dimIdx) {
        // A size-1 dimension, such as a shared exponent, is never sliced, and neither is any
        // dimension at or beyond length's dimension count.
        return dimIdx < length.getNumOfDim() && td.getDimSize(dimIdx) != 1;
    }

    /**
     * The distance of the first sliced element from the base of the whole tensor.
     */
    private int sliceOffset(TensorDescriptor whole) {
        List<Integer> meminc = memincOf(whole);
        int distance = 0;
        for (int dimIdx = 0; dimIdx < whole.getNofDim(); dimIdx++) {
            if (isSlicedDim(whole, dimIdx)) {
                // Example: meminc [10, 1] and offset [1, 2] give 1*10 + 2*1 = 12.
                distance += offset.getDimSizes(dimIdx) * meminc.get(dimIdx);
            }
        }
        return distance;
    }

    private void sliceOf(TensorDescriptor whole, TensorDescriptor part) {
        List<Integer> meminc = memincOf(whole);
        List<Integer> dims = new ArrayList<>();
        List<Integer> partMeminc = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < whole.getNofDim(); dimIdx++) {
            boolean sliced = isSlicedDim(whole, dimIdx);
            dims.add(sliced ? length.getDimSizes(dimIdx) : whole.getDimSize(dimIdx));
            // Sliced dims step by the whole tensor's increment times inc. For example, shape [4,
            // 10], meminc [10, 1], inc [1, 3] and length [2, 3] yield shape [2, 3] and meminc [10,
            // 3].
            partMeminc.add(sliced ? meminc.get(dimIdx) * inc.getDimSizes(dimIdx) : meminc.get(dimIdx));
        }
        part.setShape(new Shape(dims));
        placeOver(whole, part, sliceOffset(whole), partMeminc);
        // When neither side has a base, the stepped increments are still recorded on the part.
        if (whole.getBase() == null && part.getBase() == null) {
            part.setMeminc(partMeminc);
        }
    }
}
