/*
 * Splits one dimension of a tensor shape into two adjacent dimensions, for both the mantissa and
 * the exponent shape, and turns the result into a SplitDimTdb. The split index and the left size
 * are kept both as fields and as params. The four-argument constructor attaches the input and
 * computes the output at once. calcOutputShape reads the input port, so the input must be set
 * before it runs.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.SplitDimTdb;

import java.util.ArrayList;
import java.util.List;

public class SplitDimSb extends ShapeBox {
    private int dimIdx;
    private int newDimSizeLeft;
    static public String inPort = "input";
    static public String outPort = "output";

    public SplitDimSb(String tag, int dimIdx, int newDimSizeLeft) {
        super(tag);
        this.setdimIdx(dimIdx);
        this.setnewDimSizeLeft(newDimSizeLeft);
        this.setInPort(SplitDimSb.inPort, new SbData());
        this.setOutPort(SplitDimSb.outPort, new SbData());
    }

    public SplitDimSb(String tag, int dimIdx, int newDimSizeLeft, SbData in) {
        this(tag, dimIdx, newDimSizeLeft);
        setInPort(SplitDimSb.inPort, in);
        calcOutputShape();
    }

    public SplitDimSb(SplitDimSb other) {
        super(other);
        this.setdimIdx(other.getdimIdx());
        this.setnewDimSizeLeft(other.getnewDimSizeLeft());
    }

    public int getnewDimSizeLeft() {
        return newDimSizeLeft;
    }

    private void setnewDimSizeLeft(int newDimSizeLeft) {
        setParamData("newDimSizeLeft", new Param(newDimSizeLeft));
        this.newDimSizeLeft = newDimSizeLeft;
    }

    public int getdimIdx() {
        return this.dimIdx;
    }

    private void setdimIdx(int dimIdx) {
        this.setParamData("dimIdx", new Param(dimIdx));
        this.dimIdx = dimIdx;
    }

    @Override
    public SplitDimSb copy() {
        return new SplitDimSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData inSbData = (SbData)getPortData(inPort);
    
        // Calc mant output shape
        Shape mantInShape = inSbData.getMant();    
        List<Integer> inMantDims = mantInShape.getDimSizes();
        List<Integer> outMantDims = new ArrayList<>(inMantDims);
        int nofDimsBefore = outMantDims.size();

        int dimSizeBeforeSplit = (int)outMantDims.get(dimIdx);
        // The split dimension must be a multiple of the left size. For example, mant [8,12] with
        // dimIdx 1 and newDimSizeLeft 3 gives a right size of 4 and an output of [8,3,4].
        TestOptions.getInstance().assertion(Math.floorMod(outMantDims.get(dimIdx), newDimSizeLeft) == 0,
                "dimIdx " + dimIdx + " size=" + dimSizeBeforeSplit + " is not divided by " + newDimSizeLeft);
        int newDimSizeRight = (int)(outMantDims.get(dimIdx) / newDimSizeLeft);

        outMantDims.set(dimIdx, newDimSizeLeft);

        // Both branches insert the right size directly after the split dimension; appending covers
        // the case where the split dimension is the last one.
        if (dimIdx == nofDimsBefore - 1) {
            outMantDims.add(newDimSizeRight);
        } else {
            outMantDims.add(dimIdx + 1, newDimSizeRight);
        }

        Shape mantOutShape = new Shape(outMantDims);

        // Calc exp output shape
        Shape expInShape = inSbData.getExp();
        List<Integer> expInDims = new ArrayList<>(expInShape.getDimSizes());
        List<Integer> expOutDims = new ArrayList<>(expInDims);

        // The exponent follows the mantissa split only when its size on that dimension equals the
        // mantissa's. Otherwise its left size stays 1 and its whole size moves to the new right
        // dimension, so exp [8,1] in the example above becomes [8,1,1].
        int newDimSizeLeftExp = 1;
        if (inMantDims.get(dimIdx).equals(expInDims.get(dimIdx))) {
            newDimSizeLeftExp = newDimSizeLeft;
        } 
        int newDimSizeRightExp = (int)expInDims.get(dimIdx) / newDimSizeLeftExp;

        expOutDims.set(dimIdx, newDimSizeLeftExp);

        if (dimIdx == nofDimsBefore - 1) {
            expOutDims.add(newDimSizeRightExp);
        } else {
            expOutDims.add(dimIdx + 1, newDimSizeRightExp);
        }

        Shape expOutShape = new Shape(expOutDims);

        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
        this.setOutPort(SplitDimSb.outPort, outSbData);
    }

    @Override
    public SplitDimTdb toTdBox() {
        // The td box receives the split index reduced by one, together with descriptors built from
        // the current input and output port data.
        SplitDimTdb tdBox = new SplitDimTdb(getTag(), dimIdx - 1, newDimSizeLeft,
                        new EtensorDescriptor((SbData)getPortData(inPort)),
                        new EtensorDescriptor((SbData)getPortData(outPort)));
        return tdBox;
    }
}
