/*
 * Builds the stream block for a mask copy used in grouped convolution, reshaping the input into a
 * five-dimensional cHWCM output whose last two dimensions split the channels into groups. The
 * output shape depends on the "groupSize" parameter, so it has to be set before calcOutputShape
 * runs. When the input's mantissa dimension 0 is not 32, toTdBox also derives offset, increment
 * and length patterns from the input shape and reads the "decompression_lut" parameter.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CopyMaskTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import services.math.general.Layouts;

/**
 * Stream block for CopyMask intended to be used for grouped
 * convolution.
 */
public class CopyMaskForGrSb extends CopyMaskSb {

    public static String groupSizeParam = "groupSize";

    public CopyMaskForGrSb(String tag) {
        super(tag);
    }

    // These two take no group size, so they use parent constructors that leave the shape uncomputed:
    // calcOutputShape reads the group size.
    public CopyMaskForGrSb(String tag, SbData input) {
        super(tag);
        setInPort(inPort, input);
    }

    public CopyMaskForGrSb(String tag, SbData input, Integer Mask, boolean writeOut2In) {
        super(tag, input, Mask);
        setWriteOut2In(writeOut2In);
    }

    public CopyMaskForGrSb(String tag, SbData input, Integer Mask, Integer groupSize) {
        super(tag, input, Mask);
        // The group size is stored first because calcOutputShape reads it straight away.
        setParamData(groupSizeParam, groupSize);
        calcOutputShape();
    }

    public CopyMaskForGrSb(CopyMaskSb a) {
        super(a);
    }

    @Override
    public CopyMaskForGrSb copy() {
        return new CopyMaskForGrSb(this);
    }

    @Override
    public void calcOutputShape() {
        // Branches on whether input mantissa dimension 0 is exactly 32. Example for the other
        // branch: input [64,3,3,16] with groupSize 4 gives ochFactor 2, a mantissa shape of
        // {32,3,3,4,8} and an exponent shape of {32,1,1,4,8}.
        int groupSize = getParamData(groupSizeParam).getInt();
        //Get input shape
        List<Integer> inputShapeMant = new ArrayList<>(getPortData(inPort).getMant().getDimSizes());
        Shape outputShapeMant;
        Shape outputShapeExp;
        if (getPortData(inPort).getMant().getDimSizes(0) == 32) {
            outputShapeMant = Shape.setByIndexList(Layouts.cHWCM.asList(), new Integer[]{inputShapeMant.get(0), inputShapeMant.get(1), inputShapeMant.get(2), groupSize, Calc.trustedDiv(inputShapeMant.get(3), groupSize)});
            // The exponent shape keeps only the channel split and sets both spatial dimensions to
            // 1.
            outputShapeExp = Shape.setByIndexList(Layouts.cHWCM.asList(), new Integer[]{inputShapeMant.get(0), 1, 1, groupSize, inputShapeMant.get(3) / groupSize});
        } else {
            // Integer division, so any channels beyond a multiple of SIMD are not counted in
            // ochFactor.
            int ochFactor = inputShapeMant.get(0) / SIMD; //in case output has too many channels
            outputShapeMant = Shape.setByIndexList(Layouts.cHWCM.asList(), new Integer[]{SIMD, inputShapeMant.get(1), inputShapeMant.get(2),groupSize, Calc.trustedDiv(inputShapeMant.get(3) * ochFactor, groupSize)});
            outputShapeExp = Shape.setByIndexList(Layouts.cHWCM.asList(),new Integer[]{SIMD,1,1,groupSize,(inputShapeMant.get(3) * ochFactor)/groupSize});

        }
        setOutPortData(outPort, new SbData(outputShapeMant, outputShapeExp));
    }

   @Override
    public CopyMaskTdb toTdBox() {
       boolean is8Bits = getPortData(inPort).getMant().getDimSizes(0) == 32;
       // The second constructor reads "decompression_lut", so setDecompression_lut must be called
       // before this on blocks whose input dimension 0 is not 32. Neither constructor here passes
       // processIdx or memConstraintsIdx.
       CopyMaskTdb tdBox = is8Bits ? new CopyMaskTdb(getTag(), maskVal,
                new EtensorDescriptor(getPortData(inPort)), new EtensorDescriptor(getPortData(outPort)),
                getWriteOut2In()):
               new CopyMaskTdb(getTag(),
                       maskVal,
                       true,
                       getParamData("decompression_lut").getIntList(),
                       getOffsetSnk(),
                       getIncSnk(),
                       getLenSnk(),
                       getOutputShape(),
                       new EtensorDescriptor(getPortData(inPort)), new EtensorDescriptor(getPortData(outPort)), getWriteOut2In());
        return tdBox;
    }

    private List<Integer> getOutputShape() {
        // Takes the length pattern and merges its last dimension into the one before it.
        List<Integer> outputShape = getLenSnk();
        return Shape.uniteDimWithPrev(new Shape(outputShape), outputShape.size() - 1).getDimSizes();
    }

   private List<Integer> getLenSnk() {
        return calcShapeForPattern().getDimSizes();
    }

    private List<Integer> getOffsetSnk() {
        List<Integer> inShape = getPortData(inPort).getMant().getDimSizes();
        // One zero offset per input mantissa dimension.
        return Calc.getConstList(inShape.size(), 0);
    }

    private List<Integer> getIncSnk() {
        // Strides are computed with pattern dimension 0 moved to third place. The second
        // permutation, [2,0,1,3], is the inverse of [1,2,0,3], so each stride lines up with its
        // dimension in the original order. This needs a four-dimensional pattern.
        Shape afterPermute = Shape.permute(new Shape(calcShapeForPattern()), Arrays.asList(1,2,0,3));
        Shape incPermute = Shape.permute(new Shape(afterPermute.getDimDistances()),Arrays.asList(2,0,1,3));
        return new ArrayList<Integer>(incPermute.getDimSizes());
    }

    private Shape calcShapeForPattern() {
        List<Integer> inShape = new ArrayList<>(getPortData(inPort).getMant().getDimSizes());
        Shape inShapeAsShape = new Shape(inShape);
        // Splits input dimension 0 by SIMD and drops the first resulting dimension, so the pattern
        // is the input shape seen through one SIMD-wide slice of that axis.
        inShapeAsShape = Shape.splitDim(inShapeAsShape,0, SIMD);
        inShape = inShapeAsShape.getDimSizes();
        inShape.remove(0);
        inShapeAsShape = new Shape(inShape);
        return inShapeAsShape;
    }

    public void setDecompression_lut(List<Integer> decompression_lut) {
        setParamData("decompression_lut", decompression_lut);
    }
}
