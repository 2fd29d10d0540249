/*
 * Describes one step that zero-pads a tensor along one dimension and then interleaves it.
 * Parameters are stored as named param data. calcOutputShape derives the output port's shape from
 * the input port. toTdBox hands the parameters and both port shapes to a CopyZpIntTdb. Each
 * parameterised constructor stores all parameters and the input before calling calcOutputShape,
 * because that method reads them all back. The padding part of the shape comes from a temporary
 * CopyZpSb, and the interleave part then reshapes that padded result using the interleaver type,
 * the output mask and the SIMD factor.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CopyZpIntTdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CopyZpIntSb extends ShapeBox{
    public static String inPort = "input";
    public static String outPort = "output";
    public static String padDimIdx = "padDimIdx";
    /**
     * The pad amounts are stored under the keys "prePadAfter" and "postPadAfter", the same keys
     * CopyZpSb uses, not under the strings held in these two fields.
     */
    public static String beforePad = "beforePad";
    public static String afterPad = "afterPad";

    public static String intSrcDimIdx = "intSrcDimIdx";
    public static String intSnkDimIdx = "intSnkDimIdx";
    public static String interleaverType = "interleaverType";
    public static String maskOut = "maskOut"; // mask for allowed output interleaved columns
    public static String maskIn = "maskIn"; //mask for allowed input interleaved columns
    /**
     * Divisor applied to dimension 0 of both the mantissa and exponent output shapes.
     */
    public static String simdFactor = "simdFactor";
    public CopyZpIntSb(String tag) { super(tag); }


    public CopyZpIntSb(String tag, Integer padDimIdx_, Integer beforePad_, Integer afterPad_,
                       Integer intSrcDimIdx_, Integer intSnkDimIdx_,
                       Integer interlType_, Integer maskOut_,
                       SbData in) {
        // Delegates with maskIn fixed at -1 and a SIMD factor of 1.
        this(tag, padDimIdx_, beforePad_, afterPad_, intSrcDimIdx_, intSnkDimIdx_, interlType_, -1, maskOut_, 1, in);

    }

    public CopyZpIntSb(String tag,
                       Integer padDimIdx_, Integer beforePad_, Integer afterPad_,
                       Integer intSrcDimIdx_, Integer intSnkDimIdx_,
                       Integer interlType_, Integer maskIn_, Integer maskOut_,
                       Integer simdFcator,
                       SbData in) {
        this(tag);
        setPadDimIdx(padDimIdx_);
        setBeforePad(beforePad_);
        setAfterPad(afterPad_);
        setIntSrcDimIdx(intSrcDimIdx_);
        setIntSnkDimIdx(intSnkDimIdx_);
        setInterleaverType(interlType_);
        setMaskIn(maskIn_);
        setMaskOut(maskOut_);
        setSimdFactor(simdFcator);
        this.setInPort(CopyZpIntSb.inPort, in);
        calcOutputShape();
    }




    /**
     * Defaults are interleaver type 32, both masks -1 (all bits set, so every interleaved column
     * counts as enabled) and SIMD factor 1.
     */
    public CopyZpIntSb(String tag,
                       Integer padDimIdx_, Integer beforePad_, Integer afterPad_,
                       Integer intSrcDimIdx_, Integer intSnkDimIdx_,
                       SbData in) {
        this(tag);
        setPadDimIdx(padDimIdx_);
        setBeforePad(beforePad_);
        setAfterPad(afterPad_);
        setIntSrcDimIdx(intSrcDimIdx_);
        setIntSnkDimIdx(intSnkDimIdx_);
        setInterleaverType(32);
        setMaskIn(-1);
        setMaskOut(-1);
        setSimdFactor(1);
        this.setInPort(CopyZpIntSb.inPort, in);
        calcOutputShape();
    }

    /**
     * Same as the full constructor except that maskIn is always -1.
     */
    public CopyZpIntSb(String tag,
                       Integer padDimIdx_, Integer beforePad_, Integer afterPad_,
                       Integer intSrcDimIdx_, Integer intSnkDimIdx_,
                       Integer interlType_, Integer maskOut_, Integer simdFactor,
                       SbData in) {
        this(tag);
        setPadDimIdx(padDimIdx_);
        setBeforePad(beforePad_);
        setAfterPad(afterPad_);
        setIntSrcDimIdx(intSrcDimIdx_);
        setIntSnkDimIdx(intSnkDimIdx_);
        setInterleaverType(interlType_);
        setMaskIn(-1);
        setMaskOut(maskOut_);
        setSimdFactor(simdFactor);
        this.setInPort(CopyZpIntSb.inPort, in);
        calcOutputShape();
    }



    /**
     * The setters are private, so parameters can only be set through the constructors.
     */
    private void setPadDimIdx(Integer val) { setParamData(padDimIdx, val); }
    private void setBeforePad(Integer val) { setParamData("prePadAfter", val); }
    private void setAfterPad(Integer val) { setParamData("postPadAfter", val); }
    private void setIntSrcDimIdx(Integer val) { setParamData(intSrcDimIdx, val); }
    private void setIntSnkDimIdx(Integer val) { setParamData(intSnkDimIdx, val); }
    private void setInterleaverType(Integer val) { setParamData(interleaverType, val); }
    private void setMaskIn(Integer val) {setParamData(maskIn, val); }
    private void setMaskOut(Integer val) {setParamData(maskOut, val); }
    private void setSimdFactor(Integer val) {setParamData(simdFactor, val); }



    public Integer getPadDimIdx() { return getParamData(padDimIdx).getInt(); }
    public Integer getBeforePad() { return getParamData("prePadAfter").getInt(); }
    public Integer getAfterPad() { return getParamData("postPadAfter").getInt(); }
    public Integer getIntSrcDimIdx() { return getParamData(intSrcDimIdx).getInt(); }
    public Integer getIntSnkDimIdx() { return getParamData(intSnkDimIdx).getInt(); }
    public Integer getInterleaverType() { return getParamData(interleaverType).getInt(); }
    public Integer getMaskIn() { return getParamData(maskIn).getInt(); }
    public Integer getMaskOut() { return getParamData(maskOut).getInt(); }
    public Integer getSimdFactor() { return getParamData(simdFactor).getInt(); }




    /**
     * Only the three pad parameters are set again from the original; any other parameter comes
     * only from what super(original) carries over.
     */
    public CopyZpIntSb(CopyZpIntSb original) {
        super(original);
        this.setPadDimIdx(original.getPadDimIdx());
        this.setBeforePad(original.getBeforePad());
        this.setAfterPad(original.getAfterPad());

    }

    @Override
    public  CopyZpIntSb copy() { return new CopyZpIntSb(this); }



    @Override
    public void calcOutputShape() {
        SbData in = (SbData) super.getPortData(CopyZpIntSb.inPort);
        int nofDim = in.getMant().getNumOfDim();
        int padDimIdx = this.getPadDimIdx();
        int beforePad = this.getBeforePad();
        int afterPad = this.getAfterPad();
        // The alignment unit is the input mantissa's dimension-0 size.
        int simd = in.getMant().getDimSizes(0);

        int dimSizeBeforePad = in.getDimSizes(padDimIdx);
        // Only the after side grows: Calc.getPadRequired is given the full padded length and the
        // dimension-0 size, and its result is added to afterPad.
        int afterPadFixed = afterPad + Calc.getPadRequired(afterPad + beforePad + dimSizeBeforePad, simd);

        // nCopies returns an immutable list, so it is wrapped in an ArrayList before set;
        // otherwise set would throw UnsupportedOperationException. Only padDimIdx receives
        // non-zero padding.
        List<Integer> beforePadList = new ArrayList(Collections.nCopies(nofDim, 0));
        beforePadList.set(padDimIdx, beforePad);

        List<Integer> afterPadList = new ArrayList(Collections.nCopies(nofDim, 0));
        afterPadList.set(padDimIdx, afterPadFixed);

        // Every flag is false, so the exponent shape is never padded here; this list is only read,
        // so the immutable nCopies list is sufficient.
        List<Boolean> padExpFlag = Collections.nCopies(nofDim, false);

        // CopyZpSb's pad constructor sets the slice length to the full padded size, so its output
        // port holds the whole padded shape.
        CopyZpSb copyZpSb = new CopyZpSb(this.tag, beforePadList, afterPadList, padExpFlag, in);
        SbData zpOut = (SbData) copyZpSb.getPortData(CopyZpSb.outPort);

        int intSrcDimIdx_ = this.getIntSrcDimIdx();
        int intSnkDimIdx_ = this.getIntSnkDimIdx();
        int interlType_ = this.getInterleaverType();
        // This local counts enabled columns from maskOut; it is independent of the stored maskIn
        // parameter.
        int maskIn_ = 0;

        int maskOut_ = this.getMaskOut();
        // count the columns enabled in the output mask
        for (int i = 0; i < interlType_; ++i){
            // Adds bit i of maskOut for each of the lowest interlType_ bits. For example, with
            // interlType_ 4 and maskOut 0b1011 the count is 3; maskOut -1 gives a count equal to
            // interlType_.
            maskIn_+= 1 & (maskOut_ >> i);
        }


        List<Integer> dimSizesIntOut = zpOut.getMant().getDimSizes();
        // Dimension 0 becomes the interleaver type before the source division, so a source index
        // of 0 would give ceil(interlType_/interlType_) = 1.
        dimSizesIntOut.set(0, interlType_);
        // The source dimension shrinks by the interleaver type, rounded up: a size of 10 with type
        // 4 gives ceil(2.5) = 3.
        int srcDimSizeAfterInterleaving = (int) Math.ceil((double) dimSizesIntOut.get(intSrcDimIdx_) / interlType_);
        dimSizesIntOut.set(intSrcDimIdx_, srcDimSizeAfterInterleaving);
        // The sink dimension grows by the number of enabled columns: a size of 5 with 3 enabled
        // columns gives 15.
        int snkcDimSizeAfterInterleaving = dimSizesIntOut.get(intSnkDimIdx_) * maskIn_;
        dimSizesIntOut.set(intSnkDimIdx_, snkcDimSizeAfterInterleaving);
        // Integer division: type 32 with SIMD factor 2 gives 16, and any remainder is dropped.
        dimSizesIntOut.set(0, dimSizesIntOut.get(0)/this.getSimdFactor());

        List<Integer> expDimSizes = zpOut.getExp().getDimSizes();
        // Only dimension 0 of the exponent changes; the other exponent dimensions stay as CopyZpSb
        // produced them.
        expDimSizes.set(0, expDimSizes.get(0)/this.getSimdFactor());
        Shape expOutShape = new Shape(expDimSizes);

        Shape  outMantShape = new Shape(dimSizesIntOut);
        SbData OutSbData = new SbData(outMantShape, expOutShape, zpOut.getType());
        setOutPort(CopyZpIntSb.outPort, OutSbData);
    }




    @Override
    public  CopyZpIntTdb toTdBox() {
        SbData inSbData = (SbData) this.getPortData(CopyZpIntSb.inPort);
        SbData outSbData = (SbData) this.getPortData(CopyZpIntSb.outPort);

        // The pad amounts passed are the stored ones. The extra after-padding from calcOutputShape
        // reaches this box only through the output descriptor, and the SIMD factor is not passed
        // as a parameter.
        CopyZpIntTdb copyZpInterleaverTdb = new CopyZpIntTdb(
                tag,


                    getPadDimIdx() - 1, //tdb dimIdx indexing starts from zero
                    getBeforePad(),
                    getAfterPad(),

                    getIntSrcDimIdx() - 1,
                    getIntSnkDimIdx() - 1,
                    getInterleaverType(),

                    getMaskIn(),
                    getMaskOut(),





                new EtensorDescriptor(inSbData),
                new EtensorDescriptor(outSbData),
                getMemConstraintsIdx()
        );
        return copyZpInterleaverTdb;
    }

}
