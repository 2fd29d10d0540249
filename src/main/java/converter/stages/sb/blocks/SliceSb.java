/*
 * Slices one input tensor by per-dimension offset, increment and length shapes. Each is stored
 * both as a field and as a param. Constructors that take the input compute the output right away.
 * Its mantissa dims are the length shape; its exponent keeps size 1 where the input's exponent is
 * 1. The single-dimension constructor builds full-rank shapes from one dim's values, and toTdBox
 * hands the shapes and the input descriptor to a SliceTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.SliceTdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SliceSb extends ShapeBox {

    private Shape offsetShape;
    private Shape incShape;
    private Shape lengthShape;

    public static String inPort = "input";
    public static String outPort = "output";

    /**
     * Leaves the three shapes null, so they must be set before calcOutputShape, isDummySlice or
     * toTdBox.
     */
    public SliceSb(String tag) {
        super(tag);
        this.setInPort(inPort, new SbData());
        this.setOutPort(outPort, new SbData());
    }

    public SliceSb(String tag, Shape offsetShape, Shape incShape, Shape lengthShape) {
        super(tag);

        this.setOffsetShape(offsetShape);
        this.setIncShape(incShape);
        this.setLengthShape(lengthShape);

        this.setInPort(inPort, new SbData());
        this.setOutPort(outPort, new SbData());
    }

    public SliceSb(String tag, Shape offsetShape, Shape incShape, Shape lengthShape, SbData in) {
        this(tag, offsetShape, incShape, lengthShape);

        this.setInPort(inPort, in);
        this.calcOutputShape();
    }

    public SliceSb(String tag,
                   List<Integer> offsetShape,
                   List<Integer> incShape,
                   List<Integer> lengthShape,
                   SbData in) {
        this(tag, new Shape(offsetShape), new Shape(incShape), new Shape(lengthShape));

        this.setInPort(inPort, in);
        this.calcOutputShape();
    }

    /**
     * Each setter writes the param ("sliceOffset", "sliceInc", "sliceLength") together with the
     * field, so the two stay the same value.
     */
    public void setOffsetShape(Shape offsetShape) {
        this.setParamData("sliceOffset", new Param(offsetShape));
        this.offsetShape = offsetShape;
    }

    public void setIncShape(Shape incShape) {
        this.setParamData("sliceInc", new Param(incShape));
        this.incShape = incShape;
    }

    public void setLengthShape(Shape lengthShape) {
        this.setParamData("sliceLength", new Param(lengthShape));
        this.lengthShape = lengthShape;
    }

    public Shape getOffsetShape() {
        return offsetShape;
    }

    public Shape getIncShape() {
        return incShape;
    }

    public Shape getLengthShape() {
        return lengthShape;
    }

    /**
     * True when every length dim equals the input's mantissa dim, so the slice keeps the whole
     * tensor. Offsets and increments are not checked, and an empty length shape also gives true.
     * The input must have at least as many dims as the length shape.
     */
    public boolean isDummySlice() {
        boolean dummySlize = true;
        List<Integer> inputShapeDims =((SbData) this.getInPortsMap().get(inPort)).getMant().getDimSizes();
        for (int dimIdx=0; dimIdx<lengthShape.getDimSizes().size(); dimIdx++) {
            if (!Objects.equals(this.lengthShape.getDimSizes().get(dimIdx), inputShapeDims.get(dimIdx))) {
                dummySlize = false;
            }
        }
        return dummySlize;
    }

    public SliceSb(SliceSb other) {
        super(other);
        // Takes new Shape copies, so changing the copy's shapes leaves other's shapes as they
        // were.
        this.offsetShape = new Shape(other.getOffsetShape());
        this.incShape = new Shape(other.getIncShape());
        this.lengthShape = new Shape(other.getLengthShape());
    }

    @Override
    public SliceSb copy() {
        return new SliceSb(this);
    }

    @Override
    public void calcOutputShape() {

        SbData in = (SbData) super.getPortData(inPort);
        Shape inExp = in.getExp();

        List<Integer> outExpSize = new ArrayList<>();
        for (int dim = 0; dim < inExp.getNumOfDim(); dim++) {
            // An exponent dim of size 1 stays 1 in the output; any other dim takes the sliced
            // length. Example: input exponent [1, 16] with length [4, 8] gives [1, 8].
            if (inExp.getDimSizes(dim) == 1 ) {
                outExpSize.add(1);
            }
            else {
                outExpSize.add(lengthShape.getDimSizes(dim));
            }
        }

        Shape expShape = new Shape(outExpSize);
        SbData out;
        // Non-FXP outputs carry the computed exponent shape and the input's type. FXP outputs are
        // built from the length shape alone.
        if (in.getType()!= EtensorType.FXP) {
            out = new SbData(this.lengthShape, expShape, in.getType());
        }
        else {
            out = new SbData(this.lengthShape);
        }
        this.setOutPort(outPort, out);
    }

    @Override
    public SliceTdb toTdBox () {
        SliceTdb tdBox = new SliceTdb(
                this.getTag(),
                ShapeBox.scalar2Vec(offsetShape),
                ShapeBox.scalar2Vec(incShape),
                ShapeBox.scalar2Vec(lengthShape),
                new EtensorDescriptor((SbData) this.getPortData(inPort))
                );
        return  tdBox;
    }

    //oneDimSlice
    private static SliceSb oneDimSlice(String tag, SbData in, int dimIdx, int from, int inc, int length) {
        Shape inShape = in.getMant();
        // Fails the test assertion when from is not below the size of dim dimIdx, for example from
        // 10 on a dim of size 10.
        TestOptions.getInstance().assertion(from < inShape.getDimSizes(dimIdx), "in slice, from must be smaller than dim size");

        int nofDim = inShape.getNumOfDim();
        List<Integer> offsetDimSizes = new ArrayList<Integer>(Collections.nCopies(nofDim, 0));
        offsetDimSizes.set(dimIdx, from);
        Shape offsetShape = new Shape(offsetDimSizes);

        List<Integer> incDimSizes = new ArrayList<Integer>(Collections.nCopies(nofDim, 1));
        incDimSizes.set(dimIdx, inc);
        Shape incShape = new Shape(incDimSizes);

        List<Integer> lengthDimSizes = new ArrayList<Integer>(inShape.getDimSizes());
        lengthDimSizes.set(dimIdx, length);
        Shape lengthShape = new Shape(lengthDimSizes);

        SliceSb slice = new SliceSb(tag, offsetShape, incShape, lengthShape, in);
        return slice;
    }

    // ctor oneDimSlice
    public SliceSb(String tag, SbData in, int dimIdx, int from, int inc, int length) {
        this(oneDimSlice(tag, in, dimIdx, from, inc, length));
    }
}
