/*
 * Convolution shape box that accumulates into a partial-sum input and turns its ports and
 * parameters into a target box in toTdBox. It fixes the output-channel SIMD width at OCH_SIMD.
 * Constructors chain so the tag-only setup runs first, and strides, dilation, shift count and
 * routine parameters are layered on after it. Those that take port data recompute the output
 * shape.
 */
package converter.stages.sb.blocks;

import evsaTec.advisors.common.Provider;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.ConvCommonTdb;
import dsp.etdmodel.boxes.lynx.ConvPsumOutTdb;

import services.conv.ConvRoutineParams;

public class ConvPsumSb
    extends ConvCommonSb {

    /**
     * Shared and non-final, and read by each constructor that calls setOchSimd, so changing it at
     * runtime affects only boxes built afterwards.
     */
    public static int OCH_SIMD = 8;

    public ConvPsumSb(String tag) {
        super(tag);
        this.setOchSimd(OCH_SIMD);
    }

    public ConvPsumSb(String tag, int strideH, int strideW, int numOfShifts, int dialation_w, ConvRoutineParams convRoutineParams) {
        this(tag, strideH, strideW, dialation_w);
        // ConvPsumSb.numOfShifts is the inherited parameter key, and the argument of the same name
        // is stored as its value. toTdBox later reads it back with getInt.
        this.setParamData(ConvPsumSb.numOfShifts, numOfShifts);
        this.setConvRoutineParams(convRoutineParams);
    }

    public ConvPsumSb(String tag, int strideH, int strideW, int dialation_w) {
        this(tag);
        this.setStrideH(strideH);
        this.setStrideW(strideW);
        this.setDilationW(dialation_w);
    }

    public ConvPsumSb(String tag, SbData coeff, SbData psum, SbData ifmap) {
        super(tag, coeff, psum, ifmap);
        this.setOchSimd(OCH_SIMD);
        this.calcOutputShape();
    }

    public ConvPsumSb(String tag, int strideH, int strideW, SbData coeff, SbData psum, SbData ifmap) {
        this(tag, coeff, psum, ifmap);
        this.setStrideH(strideH);
        this.setStrideW(strideW);
        // Recomputed because the delegated constructor already built the output shape before these
        // strides were set.
        this.calcOutputShape();
    }

    /**
     * Strides are copied explicitly, on top of what the base copy constructor carries over.
     */
    public ConvPsumSb(ConvPsumSb other) {
        super(other);
        this.setStrideH(other.getStrideH());
        this.setStrideW(other.getStrideW());
    }

    @Override
    public ConvPsumSb copy() {
        return new ConvPsumSb(this);
    }

    @Override
    public ConvCommonTdb toTdBox() {
        ConvCommonTdb ret;
        SbData psum = (SbData) this.getPortData(psumPort);
        // When the psum port holds FLP_NONE data, the psum descriptor is left out and a
        // ConvPsumOutTdb is built directly. Any other type goes through the provider's advisor,
        // which also receives the psum descriptor. Both paths call getInt on numOfShifts and
        // backOffOptim, so both parameters must already be set.
        if (psum.getType() == EtensorType.FLP_NONE) {
            ret = new ConvPsumOutTdb(
                getTag(),
                new EtensorDescriptor((SbData) getPortData(coeffPort)),
                new EtensorDescriptor((SbData) getPortData(ifmapPort)),
                new EtensorDescriptor((SbData) getPortData(ofmapPort)),
                this.getParamData(numOfShifts).getInt(),
                this.getParamData(backOffOptim).getInt(),
                this.getDilationW()
            );
        } else {
            ret = Provider.converterProvider.getConvQReluQAdvisor()
                .createConvPsumTdb(
                    getTag(),
                    new EtensorDescriptor((SbData) getPortData(coeffPort)),
                    new EtensorDescriptor((SbData) getPortData(psumPort)),
                    new EtensorDescriptor((SbData) getPortData(ifmapPort)),
                    new EtensorDescriptor((SbData) getPortData(ofmapPort)),
                    this.getParamData(numOfShifts).getInt(),
                    this.getParamData(backOffOptim).getInt(),
                    this.getDilationW()
                );
        }

        // The decompression LUT is attached only when the coeffDecompLut key is present in the
        // params, whichever branch built the box.
        boolean isDecompCoeff = getParams().containsKey(coeffDecompLut);
        if (isDecompCoeff) {
            ret.setDecompressionLut(getCoeffDecompLut());
        }

        return ret;
    }
}
