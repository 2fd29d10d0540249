/*
 * Models attaching a second tensor after a first along one dimension, optionally overlapping the
 * tail of the first, and describes the result for an AttachTdb. Ports, scalar params and
 * per-dimension after-padding lists live in the box's param store, and the tag-only constructor
 * gives them defaults. The data constructor overwrites them and sizes each pad list to its input's
 * rank before calcOutputShape runs. calcOutputShape fills the pad lists and the output shape, and
 * toTdBox then reads them.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.AttachTdb;
import dsp.etdmodel.params.GeneralParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachSb extends ShapeBox {

    public static String firstPort = "first";
    public static String secondPort = "second";
    public static String outputPort = "output";

    /**
     * Param keys; afterPad1st and afterPad2nd hold one entry per dimension of the first and second
     * input.
     */
    public static String overlap = "overlap";
    public static String nofElementsSecond = "nofElementsSecond";
    public static String dimIdx = "dimIdx";
    public static String secondMantShift = "secondMantShift";
    public static String afterPad1st = "afterPad1st";
    public static String afterPad2nd = "afterPad2nd";

    public AttachSb(String tag) {
        super(tag);
        // set inPorts
        setInPort(firstPort, new SbData());
        setInPort(secondPort, new SbData());
        // set outPort
        setOutPort(outputPort, new SbData());
        // set defaults for params
        setDimIdx(0);
        setOverlap(0);
        setNofElementsSecond(0);
        setSecondMantShift(0);
        setUnsigned2Signed(false);
        setAfterPad1(new ArrayList<>());
        setAfterPad2(new ArrayList<>());
    }

    public AttachSb(String tag, SbData firstInput, SbData secondInput, int overlap, int nofElementsSecond, int dimIdx,
            int secondMantShift, boolean unsigned2Signed) {
        this(tag);
        // set parameters according to inputs
        setInPort(firstPort, firstInput);
        setInPort(secondPort, secondInput);
        setOverlap(overlap);
        setNofElementsSecond(nofElementsSecond);
        setDimIdx(dimIdx);
        setSecondMantShift(secondMantShift);
        setUnsigned2Signed(unsigned2Signed);
        // Each pad list needs one slot per dimension, because calcOutputShape writes into it by
        // dimension index.
        setAfterPad1(Collections.nCopies(firstInput.getNofDim(), 0));
        setAfterPad2(Collections.nCopies(secondInput.getNofDim(), 0));
        // calc output shape
        calcOutputShape();
    }

    public AttachSb(AttachSb other) {
        super(other);
    }

    @Override
    public AttachSb copy() {
        return new AttachSb(this);
    }

    public int getOverlap() {
        return getParamData(AttachSb.overlap).getInt();
    }

    public void setOverlap(int value) {
        setParamData(AttachSb.overlap, new Param(value));
    }

    public int getNofElementsSecond() {
        return getParamData(AttachSb.nofElementsSecond).getInt();
    }

    public void setNofElementsSecond(int value) {
        setParamData(AttachSb.nofElementsSecond, new Param(value));
    }

    public int getDimIdx() {
        return getParamData(AttachSb.dimIdx).getInt();
    }

    public void setDimIdx(int value) {
        setParamData(AttachSb.dimIdx, new Param(value));
    }

    public int getSecondMantShift() {
        return getParamData(AttachSb.secondMantShift).getInt();
    }

    public void setSecondMantShift(int value) {
        setParamData(AttachSb.secondMantShift, Integer.valueOf(value));
    }

    public boolean getUnsigned2Signed() {
        return getParamData(GeneralParams.unsigned2Signed).getBoolean();
    }

    public void setUnsigned2Signed(boolean value) {
        setParamData(GeneralParams.unsigned2Signed, Boolean.valueOf(value));
    }

    /**
     * Stores a new ArrayList built from the given list, so a caller edits the list returned by the
     * getter and then stores it again, as calcOutputShape does.
     */
    private void setAfterPad1(List<Integer> list) {
        setParamData(AttachSb.afterPad1st, new Param(new ArrayList<>(list)));
    }

    public List<Integer> getAfterPad1() {
        return getParamData(AttachSb.afterPad1st).getIntList();
    }

    private void setAfterPad2(List<Integer> list) {
        setParamData(AttachSb.afterPad2nd, new Param(new ArrayList<>(list)));
    }

    public List<Integer> getAfterPad2() {
        return getParamData(AttachSb.afterPad2nd).getIntList();
    }

    @Override
    public void calcOutputShape() {
        // get inputs shapes
        Shape firstShape = ((SbData) getPortData(AttachSb.firstPort)).getMant();
        Shape secondShape = ((SbData) getPortData(AttachSb.secondPort)).getMant();

        int dimIdx = getDimIdx();
        // Dim 0 is the SIMD vector length, which converts the attach-dim length between vectors
        // and elements.
        int simdSize = firstShape.getDimSizes().get(0);

        // allocate the output shape
        List<Integer> output = new ArrayList<Integer>(firstShape.getDimSizes());

        // set pad valuse and padded shapes for later
        for (int i = 1; i < firstShape.getNumOfDim(); ++i) {
            if (i != dimIdx) { // skip the attach dim
                if (firstShape.getDimSizes(i) > secondShape.getDimSizes(i)) { // second is padded
                    List<Integer> aftZp2 = getAfterPad2();
                    aftZp2.set(i, firstShape.getDimSizes(i) - secondShape.getDimSizes(i));
                    setAfterPad2(aftZp2);
                } else if (firstShape.getDimSizes(i) < secondShape.getDimSizes(i)) { // first is padded
                    List<Integer> aftZp1 = getAfterPad1();
                    aftZp1.set(i, secondShape.getDimSizes(i) - firstShape.getDimSizes(i));
                    setAfterPad1(aftZp1);
                    output.set(i, output.get(i) + aftZp1.get(i));
                }
            }
        }

        // The overlap is counted in elements and may not exceed one vector.
        assert (getOverlap() <= simdSize) : "overlap is the size of a vector. inhere, overlap is bigger than 32";
        // Output length along the attach dim, in vectors: the first input's elements, minus the
        // overlap, plus the second input's elements, rounded up. For example, simd 32, first
        // length 3, overlap 10 and 40 second elements give ceil(126 / 32) = 4.
        int outputLength = (int) Math
                .ceil((double) (firstShape.getDimSizes().get(dimIdx) * simdSize - getOverlap() + getNofElementsSecond())
                        / simdSize);
        output.set(dimIdx, outputLength);
        Shape outputShape = new Shape(output);

        // get first input exponent shape
        Shape outputShapeExp = new Shape(((SbData) getPortData(AttachSb.firstPort)).getExp());
        TestOptions.getInstance().assertion(outputShapeExp.getDimSizes().get(dimIdx) == 1,"Exp is illegal");
        SbData outputSbData = new SbData(outputShape, outputShapeExp, ((SbData) getPortData(AttachSb.firstPort)).getType());
        super.setOutPort(AttachSb.outputPort, outputSbData);
    }

    @Override
    public AttachTdb toTdBox() {
        // dimIdx is passed minus one, giving the index without the leading SIMD dim.
        AttachTdb tdbox = new AttachTdb(getTag(), new EtensorDescriptor((SbData) getPortData(firstPort)),
                new EtensorDescriptor((SbData) getPortData(secondPort)),
                new EtensorDescriptor((SbData) getPortData(outputPort)), getOverlap(), getNofElementsSecond(),
                getDimIdx() - 1, getSecondMantShift(), getUnsigned2Signed(),
                ShapeBox.scalar2Vec(getAfterPad1()), ShapeBox.scalar2Vec(getAfterPad2()));
        return tdbox;
    }

}
