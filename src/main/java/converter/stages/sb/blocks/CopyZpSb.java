/*
 * Describes a copy that zero-pads a tensor and then slices it. The stored parameters are the pads,
 * pad value, exponent-padding flags, slice offset, increment and length, mantissa shift and two
 * flags. calcOutputShape first grows each mantissa dimension by its before and after pad, then
 * runs a SliceSb over that padded shape to get the output port's shape. toTdBox passes the same
 * parameters to a CopyZpTdb. Most constructors build on the (tag, in) constructor, which fills
 * every parameter with a no-op default; they then overwrite some parameters and call
 * calcOutputShape again, so the output reflects the last settings.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CopyZpTdb;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CopyZpSb extends ShapeBox{
    public static String inPort = "input";
    public static String outPort = "output";
    public static String mantShift = "mantShift";
    public static String padExpFlag = "padExpFlag";

    /**
     * This flag is only stored and forwarded to CopyZpTdb; it does not affect the computed shape.
     */
    public static String writeOut2In = "writeOut2In";


    /**
     * Both ports get empty SbData and no shape is computed. Callers must set the input and slice
     * parameters before calcOutputShape can run.
     */
    public CopyZpSb(String tag) {
        super(tag);
        setPadValue(0);
        this.setInPort(CopyZpSb.inPort, new SbData());
        this.setOutPort(CopyZpSb.outPort, new SbData());

    }

    /**
     * With these defaults (no padding, offset 0, increment 1, length equal to the input mantissa
     * sizes) the output shape equals the input mantissa shape.
     */
    public CopyZpSb(String tag, SbData in) {
        this(tag);
        this.setInPort(CopyZpSb.inPort, in);
        int nofDim = in.getNofDim();
        setBeforePad(Collections.nCopies(nofDim, 0));
        setAfterPad(Collections.nCopies(nofDim, 0));
        setPadExpFlag(Collections.nCopies(nofDim, false));
        setOffset(Collections.nCopies(nofDim, 0));
        setInc(Collections.nCopies(nofDim, 1));
        setLength(new ArrayList<>(in.getMant().getDimSizes()));
        setMantShift(0);
        setUnsigned2Signed(false);
        setWriteOut2In(false);
        calcOutputShape();
    }


    //slice contructor
    public CopyZpSb(String tag, SbData in, List<Integer> offset, List<Integer> inc, List<Integer> length, boolean unsigned2signed) {
        // calcOutputShape runs once inside this(tag, in) with the defaults and again here; the
        // second result replaces the first.
        this(tag, in);
        setOffset(offset);
        setInc(inc);
        setLength(length);
        setUnsigned2Signed(unsigned2signed);
        calcOutputShape();
    }

    //slice contructor
    public CopyZpSb(String tag, SbData in, List<Integer> offset, List<Integer> inc, List<Integer> length, int mantShift, boolean unsigned2signed) {
        this(tag, in);
        setOffset(offset);
        setInc(inc);
        setLength(length);
        setMantShift(mantShift);
        setUnsigned2Signed(unsigned2signed);
        calcOutputShape();
    }

    // unsigned (or unsingen2signed) constructor
    public CopyZpSb(String tag, SbData in, int mantShift, boolean unsigned2Signed) {
        this(tag);
        this.setInPort(CopyZpSb.inPort, in);
        int nofDim = in.getNofDim();
        setBeforePad(Collections.nCopies(nofDim, 0));
        setAfterPad(Collections.nCopies(nofDim, 0));
        setPadExpFlag(Collections.nCopies(nofDim, false));
        setOffset(Collections.nCopies(nofDim, 0));
        setInc(Collections.nCopies(nofDim, 1));
        setLength(new ArrayList<>(in.getMant().getDimSizes()));
        setMantShift(mantShift);
        setUnsigned2Signed(unsigned2Signed);
        setWriteOut2In(false);
        calcOutputShape();
    }


    /**
     * Length is set to before + after + input size per dimension, so the slice keeps the whole
     * padded tensor. For example, input [4,10] with before [0,2] and after [0,3] gives length
     * [4,15].
     */
    public CopyZpSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag, SbData in) {
        this(tag, in);
        setBeforePad(beforePad);
        setAfterPad(afterPad);
        setPadExpFlag(padExpFlag);
        // Must come after the pad setters because it reads them back.
        setLength(Calc.vecAdd(Calc.vecAdd(getBeforePad(), getAfterPad()), in.getMant().getDimSizes()));
        calcOutputShape();
    }

    public CopyZpSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                    int mantShift,  boolean unsigned2signed, SbData in) {
        this(tag, in);
        setBeforePad(beforePad);
        setAfterPad(afterPad);
        setPadExpFlag(padExpFlag);
        setLength(Calc.vecAdd(Calc.vecAdd(getBeforePad(), getAfterPad()), in.getMant().getDimSizes()));
        setMantShift(mantShift);
        setUnsigned2Signed(unsigned2signed);
        calcOutputShape();
    }

    /**
     * The pad value is only forwarded to CopyZpTdb; it does not change the shape.
     */
    public CopyZpSb(String tag, List<Integer> beforePad, List<Integer> afterPad, int padValue, List<Boolean> padExpFlag, SbData in) {
        this(tag, in);
        setBeforePad(beforePad);
        setAfterPad(afterPad);
        setPadValue(padValue);
        setPadExpFlag(padExpFlag);
        setLength(Calc.vecAdd(Calc.vecAdd(getBeforePad(), getAfterPad()), in.getMant().getDimSizes()));
        calcOutputShape();
    }


    public CopyZpSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                    List<Integer> offset, List<Integer> inc, List<Integer> length, SbData in) {
        // The explicit offset, increment and length replace the full-padded length set by the
        // delegated constructor.
        this(tag, beforePad, afterPad, padExpFlag, in);
        setOffset(offset);
        setInc(inc);
        setLength(length);
        calcOutputShape();
    }

    public CopyZpSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                    List<Integer> offset, List<Integer> inc, List<Integer> length, SbData in, boolean writeOut2In) {
        this(tag, beforePad, afterPad, padExpFlag, in);
        setOffset(offset);
        setInc(inc);
        setLength(length);
        setWriteOut2In(writeOut2In);
        calcOutputShape();
    }

    public CopyZpSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                    List<Integer> offset, List<Integer> inc, List<Integer> length, int mantShift, SbData in) {
        this(tag, beforePad, afterPad, padExpFlag, in);
        setOffset(offset);
        setInc(inc);
        setLength(length);
        setMantShift(mantShift);
        calcOutputShape();
    }

    public CopyZpSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                List<Integer> offset, List<Integer> inc, List<Integer> length, int mantShift, boolean unsigned2signed, SbData in) {
            this(tag, beforePad, afterPad, padExpFlag, in);
            setOffset(offset);
            setInc(inc);
            setLength(length);
            setMantShift(mantShift);
            setUnsigned2Signed(unsigned2signed);
            calcOutputShape();
        }

    /**
     * Slices a single dimension. For example, for input [4,10] with dimIdx 1, offset 2, inc 1 and
     * length 5, the offset becomes [0,2], inc [1,1] and length [4,5].
     */
    public CopyZpSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                    int dimIdx, int offset, int inc, int length, SbData in) {
        this(tag, beforePad, afterPad, padExpFlag, in);
        Shape inShape = in.getMant();
        int nofDim = inShape.getNumOfDim();

        List<Integer> offsetDimSizes =  new ArrayList(Collections.nCopies(nofDim, 0));
        offsetDimSizes.set(dimIdx, offset);
        List<Integer> incDimSizes =  new ArrayList(Collections.nCopies(nofDim, 1));
        incDimSizes.set(dimIdx, inc);
        // Dimensions other than dimIdx take the unpadded input mantissa sizes as their length.
        List<Integer> lengthDimSizes = new ArrayList(inShape.getDimSizes());
        lengthDimSizes.set(dimIdx, length);

        setOffset(offsetDimSizes);
        setInc(incDimSizes);
        setLength(lengthDimSizes);
        calcOutputShape();
    }




    /**
     * Each list is copied into a new ArrayList, so later changes to the caller's list do not reach
     * the stored parameter.
     */
    public void setBeforePad(List<Integer> list) { setParamData("prePadAfter", new Param(new ArrayList(list))); }

    public void setAfterPad(List<Integer> list) { setParamData("postPadAfter", new Param(new ArrayList(list))); }


    private void setPadValue(int padValue) { setParamData(PadParams.padValue, new Param(Integer.valueOf(padValue))); }
    private void setPadExpFlag(List<Boolean> list) { setParamData(padExpFlag, Param.setBoolList(list)); }
    private void setOffset(List<Integer> list) { setParamData("sliceOffset", new Param(new ArrayList(list))); }
    private void setInc(List<Integer> list) { setParamData("sliceInc", new Param(new ArrayList(list))); }
    private void setLength(List<Integer> list) { setParamData("sliceLength", new Param(new ArrayList(list))); }
    private void setMantShift(int  v) {setParamData(CopyZpSb.mantShift, v);}
    private void setUnsigned2Signed(boolean val) { setParamData(GeneralParams.unsigned2Signed, val); }
    /**
     * This is public and may be called after construction; since it does not affect the shape, no
     * recalculation is needed.
     */
    public void setWriteOut2In(boolean writeOut2In) { setParamData(CopyZpSb.writeOut2In, new Param(writeOut2In));
    }

    public List<Integer> getOffset() { return  getParamData("sliceOffset").getIntList(); }
    public List<Integer> getInc() { return  getParamData("sliceInc").getIntList(); }
    public List<Integer> getLength() { return  getParamData("sliceLength").getIntList(); }

    public List<Integer> getBeforePad() { return  getParamData("prePadAfter").getIntList(); }
    public List<Integer> getAfterPad() { return  getParamData("postPadAfter").getIntList(); }
    public int getPadValue() { return  getParamData(PadParams.padValue).getInt(); }
    public List<Boolean> getPadExpFlag() { return  getParamData(padExpFlag).getBooleanList(); }
    public int getMantShift() { return  getParamData(mantShift).getInt(); }
    public boolean getUnsigned2Signed() { return  getParamData(GeneralParams.unsigned2Signed).getBoolean(); }
    public boolean getWriteOut2In() { return  getParamData(writeOut2In).getBoolean(); }


    /**
     * Only super(original) runs here; no parameter is set again.
     */
    public CopyZpSb(CopyZpSb original) {
        super(original);

    }

    @Override
    public  CopyZpSb copy() { return new CopyZpSb(this); }



    @Override
    public void calcOutputShape() {
        SbData in = (SbData) super.getPortData(CopyZpSb.inPort);
        int nofDim = in.getMant().getNumOfDim();
        List<Integer> mantSizeAfterPad = new ArrayList<>();
        List<Integer> expSizeAfterPad = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < nofDim; ++dimIdx) {
            // The before, after and padExpFlag lists must have at least nofDim entries, or get
            // throws IndexOutOfBoundsException. Example: input size 10 with before 2 and after 3
            // gives 15.
            int mantDimSize =  in.getDimSizes(dimIdx) + getBeforePad().get(dimIdx) + getAfterPad().get(dimIdx);
            mantSizeAfterPad.add(mantDimSize);

            int expDimSize = in.getExp().getDimSizes(dimIdx);
            // When the flag is set, the exponent dimension takes the padded mantissa size;
            // otherwise it keeps the input exponent size.
            if (getPadExpFlag().get(dimIdx))
                expDimSize = mantDimSize;
            expSizeAfterPad.add(expDimSize);
        }

        SbData paddedIn = new SbData(new Shape(mantSizeAfterPad), new Shape(expSizeAfterPad), in.getType());




        Shape offsetShape = new Shape(getParamData("sliceOffset").getIntList());
        Shape incShape = new Shape(getParamData("sliceInc").getIntList());
        Shape lengthShape = new Shape(getParamData("sliceLength").getIntList());

        // A temporary SliceSb computes the final shape; only its output port is used.
        SliceSb slice = new SliceSb("slice", offsetShape, incShape, lengthShape, paddedIn);
        setOutPort(CopyZpSb.outPort, (SbData) slice.getPortData(SliceSb.outPort));

    }



    @Override
    public  CopyZpTdb toTdBox() {
        // Each list passes through ShapeBox's conversion helpers before it is handed to CopyZpTdb.
        List<Integer>  beforePadL =   ShapeBox.scalar2Vec(getBeforePad());
        List<Integer> afterPadL = ShapeBox.scalar2Vec(getAfterPad());
        List<Boolean> padExpFlagL = ShapeBox.scalarBoolean2Vec(getPadExpFlag());
        List<Integer>  offsetL = ShapeBox.scalar2Vec(getOffset());
        List<Integer> incL = ShapeBox.scalar2Vec(getInc());
        List<Integer> lengthL = ShapeBox.scalar2Vec(getLength());

        CopyZpTdb tdBox = new CopyZpTdb(
                getTag(),
                    beforePadL,
                    afterPadL,
                    getPadValue(),
                    padExpFlagL,


            offsetL,
            incL,
            lengthL,
                    new EtensorDescriptor((SbData) this.getPortData(CopyZpSb.inPort)),
                new EtensorDescriptor((SbData) this.getPortData(CopyZpSb.outPort)),


                getMemConstraintsIdx(),
                getMantShift(),
                getUnsigned2Signed(),
                getWriteOut2In()
        );
        return tdBox;
    }

}
