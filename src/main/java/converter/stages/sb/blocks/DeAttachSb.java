/*
 * Shape-inference box that slices an input tensor, pads the sliced shape for a de-attach stage,
 * and converts it into a DeAttachTdb. Slice offset, increment and length, zero-padding before and
 * after, and overlap are kept in the inherited parameter map. calcOutputShape reads the slice
 * values back, runs them through a SliceSb on the input port, and rewrites dims 1 and 2 of the
 * sliced mantissa. toTdBox reads the same parameters and the computed output port, so the output
 * shape has to be calculated before conversion.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.DeAttachTdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeAttachSb extends ShapeBox{

    public static String inputPort = "input";
    public static String outputPort = "output";
    public static String overlap = "overlap";
    public static String addZpAfter = "addZpAfter";
    public static String addZpBefore = "addZpBefore";
    public static String offset = "offset";
    public static String inc = "inc";
    public static String length = "length";

    /**
     * Sets empty SbData on both ports and no slice parameters; the full constructor builds on
     * this.
     */
    public DeAttachSb(String tag) {
        super(tag);
        setInPort(inputPort,new SbData());
        setOutPort(outputPort,new SbData());
    }

    /**
     * The default slice covers the whole input: offset 0 and step 1 in every dimension, length
     * equal to each mantissa size, no zero-padding and no overlap. The output port stays empty
     * because calcOutputShape is not called here.
     */
    public DeAttachSb(String tag, SbData in)
    {
        super(tag);
        this.setInPort(inputPort,in);

        int nofDim = in.getNofDim();
        this.setOffset(Collections.nCopies(nofDim,0));
        this.setInc(Collections.nCopies(nofDim,1));
        this.setLength(new ArrayList<>(in.getMant().getDimSizes()));
        this.setOutPort(outputPort,new SbData());
        this.setOverlap(0);
        this.setAddZpAfter(Collections.nCopies(nofDim, 0));
        this.setAddZpBefore(Collections.nCopies(nofDim, 0));
    }


    /**
     * addZpBefore is not an argument and is filled with one zero per input dimension. The lists
     * are read at index 1, and at index 2 when the sliced mantissa has more than two dims, so they
     * need that many entries.
     */
    public DeAttachSb(String tag,
                      SbData input,
                      List<Integer> offset,
                      List<Integer> inc,
                      List<Integer> length,
                      List<Integer>addZpAfter,
                      int overlap) {

        this(tag);
        this.setInPort(inputPort,input);

        int nofDim = input.getNofDim();
        this.setOffset(offset);
        this.setInc(inc);
        this.setLength(length);
        this.setAddZpAfter(addZpAfter);
        this.setAddZpBefore(Collections.nCopies(nofDim, 0));
        this.setOverlap(overlap);

        calcOutputShape();
    }

    public DeAttachSb (DeAttachSb a) {
        super(a);
    }

    @Override
    public DeAttachSb copy (){
        return new DeAttachSb(this);
    }

    public int getOverlap () {
        return this.getParamData(overlap).getInt();
    }

    public void setOverlap(int value) {
        this.setParamData(overlap, new Param(value));
    }

    public List<Integer> getOffset () {
        return this.getParamData("sliceOffset").getIntList();
    }

    public List<Integer> getInc () {
        return this.getParamData("sliceInc").getIntList();
    }

    public List<Integer> getLength () {
        return this.getParamData("sliceLength").getIntList();
    }

    public List<Integer> getAddZpAfter () {
        return this.getParamData(addZpAfter).getIntList();
    }

    public List<Integer> getAddZpBefore () {
        return this.getParamData(addZpBefore).getIntList();
    }

    /**
     * Each setter stores a new ArrayList copy, so later changes to the caller's list do not reach
     * the stored parameter.
     */
    private void setOffset(List<Integer> list) {
        this.setParamData("sliceOffset", new Param(new ArrayList<>(list)));
    }

    private void setInc(List<Integer> list) {
        this.setParamData("sliceInc", new Param(new ArrayList<>(list)));
    }

    private void  setLength(List<Integer> list) {
        this.setParamData("sliceLength", new Param(new ArrayList<>(list)));
    }

    private void setAddZpAfter(List<Integer> list) {
        this.setParamData(addZpAfter, new Param(new ArrayList<>(list)));
    }

    private void setAddZpBefore(List<Integer> list)  {
        this.setParamData(addZpBefore, new Param(new ArrayList<>(list)));
    }

    @Override
    public void calcOutputShape() {

        Shape offsetShape = new Shape(this.getParamData("sliceOffset").getIntList());
        Shape incShape = new Shape(this.getParamData("sliceInc").getIntList());
        Shape lengthShape = new Shape(this.getParamData("sliceLength").getIntList());

        // The slice box computes the sliced shape of the input port, and the padded shape below
        // starts from it.
        SliceSb slice = new SliceSb("slice",offsetShape, incShape, lengthShape, (SbData) this.getPortData(inputPort));
        this.setOutPort(outputPort, (SbData) slice.getPortData(SliceSb.outPort));


        SbData inputSliceSbData = new SbData((SbData) slice.getPortData(SliceSb.outPort));
        Shape inputShape = inputSliceSbData.getMant();
        List<Integer> output = new ArrayList<>(inputShape.getDimSizes());

        // Dim 1 loses one element and gains both paddings, while dim 2 keeps its size plus
        // paddings. Example: sliced mantissa [16, 10, 4], addZpAfter [0, 2, 1] and zero
        // addZpBefore give dim 1 = 10 - 1 + 2 = 11 and dim 2 = 4 + 1 = 5, so the result is [16,
        // 11, 5].
        int outputLengthDim1 = inputShape.getDimSizes().get(1) - 1 +
                               this.getAddZpAfter().get(1)     +
                               this.getAddZpBefore().get(1);
        output.set(1, outputLengthDim1);

        if (inputShape.getDimSizes().size() > 2) {
            int outputLengthDim2 = inputShape.getDimSizes().get(2) +
                                   this.getAddZpAfter().get(2)     +
                                   this.getAddZpBefore().get(2);
            output.set(2, outputLengthDim2);
        }
        Shape outputShape = new Shape(output);

        Shape outputShapeExp = new Shape(inputSliceSbData.getExp());
        // The exponent shape comes from the slice unchanged and must have size 1 in dim 1,
        // otherwise the assertion fails.
        TestOptions.getInstance().assertion( outputShapeExp.getDimSizes().get(1) == 1, "Exp is illegal");

        SbData outputSbData = new SbData(outputShape, outputShapeExp, inputSliceSbData.getType());
        super.setOutPort(outputPort, outputSbData);
    }

    @Override
    public DeAttachTdb toTdBox() {
        // Padding is passed before-then-after, the reverse of the order the constructors set it
        // in.
        DeAttachTdb tdbox = new DeAttachTdb(this.getTag(),
                new EtensorDescriptor((SbData) this.getPortData(inputPort)),
                new EtensorDescriptor((SbData) this.getPortData(outputPort)),
                scalar2Vec(this.getOffset()),
                scalar2Vec(this.getInc()),
                scalar2Vec(this.getLength()),
                scalar2Vec(this.getAddZpBefore()),
                scalar2Vec(this.getAddZpAfter()),
                this.getOverlap());
        return tdbox;
    }
}
