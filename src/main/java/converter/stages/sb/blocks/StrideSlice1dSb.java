/*
 * Describes a strided one-dimensional slice given by offset, increment and length shapes, which
 * are stored both as fields and as params. The output shape is worked out by building a temporary
 * SliceSb from the params, with the length converted to a count of simd vectors. toTdBox instead
 * hands the field shapes, turned into vectors by scalar2Vec, to a StrideSlice1dTdb. Constructors
 * that take an input set it and compute the output at once.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.StrideSlice1dTdb;

import java.util.List;

public class StrideSlice1dSb extends ShapeBox {
    private Shape offsetShape;
    private Shape incShape;
    private Shape lengthShape;
    static public String inPort = "input";
    static public String outPort = "output";

    /**
     * This constructor sets no slice shapes, so the shape fields stay null.
     */
    public StrideSlice1dSb(String tag) {
        super(tag);
        this.setInPort(StrideSlice1dSb.inPort, new SbData());
        this.setOutPort(StrideSlice1dSb.outPort, new SbData());
    }

    public StrideSlice1dSb(String tag, Shape offsetShape, Shape incShape, Shape lengthShape) {
        super(tag);
        this.setOffsetShape(offsetShape);
        this.setIncShape(incShape);
        this.setLengthShape(lengthShape);
        this.setInPort(StrideSlice1dSb.inPort, new SbData());
        this.setOutPort(StrideSlice1dSb.outPort, new SbData());
    }

    public StrideSlice1dSb(String tag, Shape offsetShape, Shape incShape, Shape lengthShape, SbData in) {
        this(tag, offsetShape, incShape, lengthShape);
        this.setInPort(StrideSlice1dSb.inPort, in);
        calcOutputShape();
    }

    public StrideSlice1dSb(String tag, List<Integer> offsetShape, List<Integer> incShape, List<Integer> lengthShape,
                    SbData in) {
        // Wraps each integer list in a Shape and then behaves like the Shape version.
        this(tag, new Shape(offsetShape), new Shape(incShape), new Shape(lengthShape));
        this.setInPort(StrideSlice1dSb.inPort, in);
        calcOutputShape();
    }

    private void setOffsetShape(Shape offsetShape) {
        this.setParamData("sliceOffset", new Param(offsetShape));    
        this.offsetShape = offsetShape;
    }

    private void setIncShape(Shape incShape) {
        this.setParamData("sliceInc", new Param(incShape));    
        this.incShape = incShape;
    }

    private void setLengthShape(Shape lengthShape) {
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

    public StrideSlice1dSb(StrideSlice1dSb other) {
        super(other);
        // The slice shapes are copied into new Shape objects, so the copy does not share them with
        // the original.
        this.offsetShape = new Shape(other.getOffsetShape());
        this.incShape = new Shape(other.getIncShape());
        this.lengthShape = new Shape(other.getLengthShape());
    }

    @Override
    public StrideSlice1dSb copy() {
        return new StrideSlice1dSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData in = (SbData)super.getPortData(StrideSlice1dSb.inPort);
        // Reads the params rather than the fields, so the output follows whatever is stored under
        // sliceOffset, sliceInc and sliceLength.
        Shape offsetShape = new Shape(getParamData("sliceOffset").getIntList());
        Shape incShape = new Shape(getParamData("sliceInc").getIntList());
        // round the length up to a whole number of simd vectors
        List<Integer> len = getParamData("sliceLength").getIntList();
        int lenWithoutSimd = (int)getParamData("sliceLength").getIntList().get(1);
        // The simd size is the input mantissa's first dimension, and only the length entry at
        // index 1 is rounded. For example, a length of 100 with simd 32 becomes ceil(100/32) = 4.
        int simdSize = in.getMant().getDimSizes(0);
        lenWithoutSimd = (int)(Math.ceil(lenWithoutSimd / (double)simdSize));
        len.set(1, lenWithoutSimd);
        Shape lengthShape = new Shape(len);

        // The SliceSb is built only to compute its output port data, which becomes this box's
        // output.
        SliceSb slice = new SliceSb("slice", offsetShape, incShape, lengthShape, in);
        this.setOutPort(StrideSlice1dSb.outPort, (SbData)slice.getPortData(SliceSb.outPort));
    }

    @Override
    public StrideSlice1dTdb toTdBox() {
        // The td box gets the field shapes, not the rounded length used for the output shape.
        StrideSlice1dTdb tdBox = new StrideSlice1dTdb(getTag(), ShapeBox.scalar2Vec(offsetShape),
                        ShapeBox.scalar2Vec(incShape), ShapeBox.scalar2Vec(lengthShape),
                        new EtensorDescriptor((SbData)getPortData(inPort)),
                        new EtensorDescriptor((SbData)getPortData(outPort)));
        return tdBox;
    }
}
