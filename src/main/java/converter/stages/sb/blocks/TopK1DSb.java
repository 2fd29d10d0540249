/*
 * Describes a single-input, single-output shape-stage block that keeps a k size and a SIMD
 * logical-size parameter and derives its output shape from the input shape. The constructor binds
 * the input and stores both parameters before calling calcOutputShape, which needs kSize already
 * set.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;
import dsp.common.Shape;

import network.parser.general.Services;

public class TopK1DSb extends SizeConstrainShapeBox {
    public static String kSize = "kSize";
    /**
     * Width used for dimension 0 of both outputs and as the group size when counting vectors of k
     * values.
     */
    public static final int OCH_SIMD = 8;

    /**
     * CTOR
     *
     * @param tag given tag
     */
    public TopK1DSb(String tag, SbData input, int kSize, int simdInLogicSize) {
        super(tag, 1,1, false);
        setInPort(inPortNames.get(0), input);
        setKParam(kSize);
        setSimdInLogicSizeParam(simdInLogicSize);
        calcOutputShape();
    }

    /**
     * Copy CTOR
     *
     * @param a given object
     */
    public TopK1DSb(TopK1DSb a) {
        super(a);
    }

    /**
     * @return new instance of this object with the same fields
     */
    @Override
    public TopK1DSb copy() {
        return new TopK1DSb(this);
    }

    public void setKParam(int kSize){
        setParamData(TopK1DSb.kSize, kSize);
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
        // Adds the padding getPadRequired reports for kSize and OCH_SIMD, then divides by 8,
        // giving the count of 8-wide vectors used for dimension 1.
        int kSizeVec = (kSize +
                Services.getPadRequired(kSize ,OCH_SIMD)) / OCH_SIMD;
        // Every other mantissa dimension is kept from the input; only dimensions 0 and 1 are
        // replaced.
        int[] ifmapMantDimArr = getInPortData(0).getMant().getDimSizesArray();
        ifmapMantDimArr[0] = OCH_SIMD;
        ifmapMantDimArr[1] = kSizeVec;
        Shape ofmapMant = new Shape(ifmapMantDimArr);
        // The exponent keeps the input's dimensions except dimension 0, which is set to 8.
        int [] ifmapExpDimArr = getInPortData(0).getExp().getDimSizesArray();
        ifmapExpDimArr[0] = OCH_SIMD;
        Shape ofmapExp = new Shape(ifmapExpDimArr);
        SbData output = new SbData(ofmapMant, ofmapExp);
        setOutPort(getOutPortName(), output);
    }
}
