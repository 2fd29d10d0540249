/*
 * Describes a plain convolution as a shape box built on ConvCommonSb with the output-channel SIMD
 * width fixed at OCH_SIMD. Constructors chain down to the tag-only or tensor-taking base form and
 * then set strides, dilation, shift count and routine params. toTdBox turns the coeff, psum, ifmap
 * and ofmap port tensors into descriptors for a ConvTdb, attaching a coefficient decompression lut
 * when one is present.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.ConvTdb;

import services.conv.ConvRoutineParams;

public class ConvSb extends ConvCommonSb {

    /**
     * Read by each non-copy constructor when it sets the SIMD width, so changing it affects blocks
     * built later.
     */
    public static int OCH_SIMD = 8;

    public ConvSb(String tag) {
        super(tag);

        setOchSimd(OCH_SIMD);
    }
    public ConvSb(String tag, int strideH, int strideW, int dilationW) {
        this(tag);
        setStrideH(strideH);
        setStrideW(strideW);
        setDilationW(dilationW);
    }

    /**
     * Chains 384 to 372 to the tag-only form, so the stride, dilation and shift settings are
     * applied before the routine params.
     */
    public ConvSb(String tag, int strideH, int strideW, int numOfShifts, int dilationW, ConvRoutineParams convRoutineParams) {
        this(tag, strideH, strideW, numOfShifts, dilationW);
        setConvRoutineParams(convRoutineParams);
    }

    public ConvSb(String tag, int strideH, int strideW, int numOfShifts, int dilationW) {
        this(tag, strideH, strideW, dilationW);
        setParamData(ConvSb.numOfShifts, numOfShifts);
    }

    public ConvSb(String tag, SbData coeff, SbData psum, SbData ifmap) {
        super(tag, coeff, psum, ifmap);

        setOchSimd(OCH_SIMD);

        calcOutputShape();
    }

    /**
     * The base form at 389 already computed a shape with default strides; it is recomputed once
     * stride and dilation are set.
     */
    public ConvSb(String tag, int strideH, int strideW, int dilationW, SbData coeff, SbData psum, SbData ifmap) {
        this(tag, coeff, psum, ifmap);
        setStrideH(strideH);
        setStrideW(strideW);
        setDilationW(dilationW);

        calcOutputShape();
    }

    public ConvSb(ConvSb source) {
        super(source);
    }

    @Override
    public ConvSb copy() {
        return new ConvSb(this);
    }

    @Override
    public ConvTdb toTdBox() {
        ConvTdb tdbox = new ConvTdb(getTag(), new EtensorDescriptor((SbData) getPortData(coeffPort)),
                new EtensorDescriptor((SbData) getPortData(psumPort)),
                new EtensorDescriptor((SbData) getPortData(ifmapPort)),
                new EtensorDescriptor((SbData) getPortData(ofmapPort)),
                getParamData(numOfShifts).getInt(), getBackOffOptim(), getDilationW());
        // The lut is attached only when the coeffDecompLut key exists in the params.
        boolean isDecompCoeff = getParams().containsKey(coeffDecompLut);
        if(isDecompCoeff){
            tdbox.setDecompressionLut(getCoeffDecompLut());
        }
        return tdbox;
    }
}
