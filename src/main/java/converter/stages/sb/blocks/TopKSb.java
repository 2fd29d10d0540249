/*
 * Describes a shape-stage block that takes one input and a k size and produces an output whose
 * shape depends only on k. The constructor stores the input and both parameters before
 * calcOutputShape runs. toTdBox passes the input and output descriptors, k and the SIMD logical
 * size to a TopKTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.TopKTdb;

import services.math.general.Layouts;

public class TopKSb extends ShapeBox {
    public static String outPort = "output";
    public static String inPort = "input";
    public static String kSize = "kSize";
    /**
     * Width of dimension 0 in both the output mantissa and the output exponent.
     */
    public static final int OCH_SIMD = 8;

    /**
     * CTOR
     *
     * @param tag given tag
     */
    public TopKSb(String tag, SbData input, int kSize, int simdInLogicSize) {
        super(tag);
        setInPort(inPort, input);
        setKParam(kSize);
        setSimdInLogicSizeParam(simdInLogicSize);
        calcOutputShape();
    }

    /**
     * Copy CTOR
     *
     * @param a given object
     */
    public TopKSb(TopKSb a) {
        super(a);
    }

    /**
     * @return new instance of this object with the same fields
     */
    @Override
    public TopKSb copy() {
        return new TopKSb(this);
    }

    public void setKParam(int kSize){
        setParamData(TopKSb.kSize, kSize);
    }

    public int getKParam(){
        return getParamData(kSize).getInt();
    }

    public void setSimdInLogicSizeParam(int simdInLogicSize){
        setParamData("simdInLogicSize", simdInLogicSize);
    }

    public int getSimdInLogicSizeParam(){
        return getParamData("simdInLogicSize").getInt();
    }

    @Override
    public void calcOutputShape() {
        int kSize = getKParam();
        // The input shape is not read: the mantissa is 8 by kSize in the mHWM index list, so k=20
        // gives 8,20, and the exponent is 8 by 1.
        Shape ofmapMant = Shape.setByIndexList(Layouts.mHWM.asList(), OCH_SIMD,kSize);
        Shape ofmapExp = Shape.setByIndexList(Layouts.mHWM.asList(), OCH_SIMD,1);
        SbData output = new SbData(ofmapMant, ofmapExp);
        setOutPort(outPort, output);
    }

    /**
     * @return the translated Tdb box of the block after converting
     */
    @Override
    public TopKTdb toTdBox() {
        // Argument order is input, output, k, then SIMD logical size, all taken from the stored
        // ports and parameters.
        TopKTdb topKTdb = new TopKTdb(getTag(), new EtensorDescriptor(getPortData(inPort)),
                new EtensorDescriptor(getPortData(outPort)), getKParam(),getSimdInLogicSizeParam());
        return topKTdb;
    }
}
