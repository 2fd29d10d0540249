/*
 * Describes a floating-point nonlinear output stage that takes an input tensor and a LUT and
 * stores an epsilon and an input exponent as params. It derives its output shape by regrouping the
 * input's second dimension from 8-wide to 16-wide lanes. The constructor must set both ports
 * before calling calcOutputShape, and toTdBox reads the three ports and two params back by key.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.NonLinOutFloatTdb;

import services.math.general.Layouts;

public class NonLinOutFloatSb extends ShapeBox
{
    public static String inputPort = "input";
    public static String lutPort = "lut";
    public static String outputPort = "output";

    public static String epsilonParam = "epsilon";
    public static String inputExpParam = "inputExp";

    /**
     * Lane widths used to rescale the channel count; ifmapHWdim fixes the last output dimension at
     * 1.
     */
    public final int INPUT_SIMD = 8;
    public final int OUTPUT_SIMD = 16;
    public final int ifmapHWdim =1;

    public NonLinOutFloatSb(String tag, SbData input, SbData lut, int epsilon, int inputExp)
    {
        super(tag);

        setInPort(inputPort, input);
        setInPort(lutPort, lut);
        setEpsilonParam(epsilon);
        setInputExpParam(inputExp);

        calcOutputShape();
    }

    public NonLinOutFloatSb(NonLinOutFloatSb other)
    {
        super(other);
    }

    @Override
    public NonLinOutFloatSb copy()
    {
        return new NonLinOutFloatSb(this);
    }

    public void setEpsilonParam(int epsilon)
    {
        setParamData(epsilonParam, epsilon);
    }

    public int getEpsilonParam()
    {
        return getParamData(epsilonParam).getInt();
    }

    public void setInputExpParam(int inputExp)
    {
        setParamData(inputExpParam, inputExp);
    }

    public int getInputExpParam()
    {
        return getParamData(inputExpParam).getInt();
    }

    @Override
    public void calcOutputShape()
    {
        // The second output dimension is dim1 * 8 / 16 with integer division: dim1 = 6 gives 48 /
        // 16 = 3, while dim1 = 3 gives 24 / 16 = 1, dropping the remainder.
        SbData input = (SbData) getPortData(inputPort);

        // Repack the INPUT_SIMD-wide input into OUTPUT_SIMD-wide lanes
        Shape ofmapMant = Shape.setByIndexList(Layouts.mXC.asList(), new Integer [] {OUTPUT_SIMD, input.getDimSizes(1)*INPUT_SIMD/OUTPUT_SIMD, ifmapHWdim});
        // The exponent gets the identical shape, and no element type is passed to the output
        // SbData.
        Shape ofmapExp = Shape.setByIndexList(Layouts.mXC.asList(), new Integer [] {OUTPUT_SIMD, input.getDimSizes(1)*INPUT_SIMD/OUTPUT_SIMD, ifmapHWdim});

        SbData output = new SbData(ofmapMant, ofmapExp);
        
        setOutPort(outputPort, output);
    }

    @Override
    public NonLinOutFloatTdb toTdBox()
    {
        NonLinOutFloatTdb nonLinOutFloatTdb = new NonLinOutFloatTdb(
            getTag(),
            new EtensorDescriptor((SbData) getPortData(inputPort)),
            new EtensorDescriptor((SbData) getPortData(lutPort)),
            new EtensorDescriptor((SbData) getPortData(outputPort)),
            getEpsilonParam(),
            getInputExpParam());

        return nonLinOutFloatTdb;
    }

}
