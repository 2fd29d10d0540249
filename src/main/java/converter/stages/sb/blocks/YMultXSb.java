package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.YMultXTdb;

import java.util.ArrayList;
import java.util.List;

import services.math.general.Layouts;

/**
 * This class multiplies inputX by inputY.<br>
 * chIdx and simdIdx select the output layout: when they differ the x dim of
 * the output is halved, otherwise the channel dim is halved.
 */
public class YMultXSb extends ShapeBox {
    /**
     * input port for the full size input
     */
    public static String inputXPort = "inputX";
    /**
     * input port for the second input
     */
    public static String inputYPort = "inputY";
    /**
     * name of the output port
     */
    public static String outputPort = "output";

    /**
     * name of the output exponent shift parameter
     */
    public static String outputExpParam = "outputExp";

    /**
     * name of output concatenation parameter
     */
    public static String chIdxParam = "chIdx";

    /**
     * name of simd concatenation parameter
     */
    public static String simdIdxParam = "simdIdx";

    /**
     * constructs a new {@link YMultXSb}
     *
     * @param tag       name of the new {@link YMultXSb}
     * @param inputX    the first input
     * @param inputY    the second input
     * @param outputExp the outputExp parameter value
     * @param chIdx     the chIdx parameter value
     * @param simdIdx   the simdIdx parameter value
     */
    public YMultXSb(String tag, SbData inputX, SbData inputY,
                    int outputExp, int chIdx, int simdIdx) {
        super(tag);
        super.setInPort(inputXPort, inputX);
        super.setInPort(inputYPort, inputY);
        // Both inputs and all three params must be set before calcOutputShape, which reads chIdx
        // and simdIdx.
        super.setParamData(outputExpParam, outputExp);
        super.setParamData(chIdxParam, chIdx);
        super.setParamData(simdIdxParam, simdIdx);
        this.calcOutputShape();
    }

    @Override
    public YMultXSb copy() {
        return new YMultXSb(this);
    }

    /**
     * copy constructor
     *
     * @param other the YMultXSb to copy
     */
    public YMultXSb(YMultXSb other) {
        // The params live in the param data, so there are no fields to copy.
        super(other);
    }

    /**
     * calculate the shape of the output from the shape of inputY.
     */
    @Override
    public void calcOutputShape() {
        SbData inputYSbData = (SbData) super.getPortData(inputYPort);

        // Only inputY determines the output; dim 1 is the channel size and dim 2 the x size.
        int xDimSize = inputYSbData.getDimSizes(2);
        int chDimSize = inputYSbData.getDimSizes(1);
        // The params are kept in TD-box indexing, since toTdBox passes them unchanged; adding 1
        // moves them to this shape's indexing.
        int simdIdx = (int) super.getParamData(simdIdxParam).getInt() + 1;
        int chIdx = (int) super.getParamData(chIdxParam).getInt() + 1;

        List<Integer> outMantDims = new ArrayList<>();
        outMantDims.add(32);

        // Integer halving: inputY [32,16,10] gives x 5 when the indices differ, or 8 channels when
        // they match.
        if (simdIdx != chIdx) {
            xDimSize /= 2;
        } else {
            chDimSize /= 2;
        }

        // chIdx 1 puts the channels at dim 1; any other value puts them at dim 2, after x.
        if (chIdx == 1) {
            outMantDims.add(chDimSize);
            outMantDims.add(xDimSize);
        } else {
            outMantDims.add(xDimSize);
            outMantDims.add(chDimSize);
        }

        Shape outputMant = new Shape(outMantDims);
        // The exponent is always {32,1,1} set by Layouts.mCX, whatever the inputs or the channel
        // position.
        Shape outputExp = Shape.setByIndexList(Layouts.mCX.asList(),
                new Integer[]{32, 1, 1});

        super.setOutPort(outputPort, new SbData(outputMant, outputExp));
    }

    @Override
    public YMultXTdb toTdBox() {

        YMultXTdb tdbox = new YMultXTdb(getTag(),
                new EtensorDescriptor((SbData) getPortData(inputXPort)),
                new EtensorDescriptor((SbData) getPortData(inputYPort)),
                new EtensorDescriptor(
                        (SbData) getPortData(outputPort)),
                (int) getParamData(outputExpParam).getInt(),
                (int) getParamData(chIdxParam).getInt(),
                (int) getParamData(simdIdxParam).getInt());

        return tdbox;
    }
}
