/*
 * Represents a tensor whose elements all hold one constant value and share one exponent value, and
 * keeps every setting in the base class's named parameter store instead of in fields. The full
 * constructor records shapes, sizes, values, sign and memory bank, then calls calcOutputShape to
 * publish the output port's shape. toTdBox later reads the same parameters back and builds a
 * level-1 or level-2 generator box, depending on the stored memory bank. Only the full constructor
 * stores origSize and memBankName, and toTdBox reads both, so the other constructors don't give it
 * what it needs.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConstGeneratorL1Tdb;
import dsp.etdmodel.boxes.ConstGeneratorL2Tdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.params.GeneralParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Constant generator block
 */
public class ConstGeneratorSb extends ShapeBox {

    /**
     * Name of the single output port; this block has no input ports.
     */
    public static String outPort = "output";

    /**
     * Keys into the base class's parameter store; each getter and private setter below reads or
     * writes the entry stored under one of these names.
     */
    public static String mantShape = "mantShape";
    public static String expShape = "expShape";
    public static String simdIdx = "simdIdx";
    public static String origSize = "origSize";
    public static String expValue = "expValue";                // value of all the exps in the output tensor
    public static String constValue = "constValue";            // constant value of all elements of output tensor
    public static String memBankName = "memBankName";          // mem bank for ConstGeneratorL1 or ConstGeneratorL2

    /**
     * Builds a one-element mantissa and exponent shape, SIMD index 1, zero values and a signed
     * type, and attaches an empty output SbData without calling calcOutputShape.
     */
    public ConstGeneratorSb(String tag) {
        super(tag);
        setShape(Arrays.asList(1), Arrays.asList(1));
        setSimdIdx(1);
        setExpValue(0);
        setConstValue(0);
        setUnsigned(false);
        setOutPort(outPort, new SbData());
    }

    public ConstGeneratorSb(String tag, List<Integer> mantShape, List<Integer> expShape, int origSize, int expValue,
                            int constValue, boolean unsigned, int simdIdx, MemBankNames memBankName) {
        super(tag);
        setShape(mantShape, expShape);
        setOrigSize(origSize);
        setSimdIdx(simdIdx);
        setExpValue(expValue);
        setConstValue(constValue);
        setUnsigned(unsigned);
        setMemBankName(memBankName);
        // Must follow setShape, because calcOutputShape reads the stored mantissa shape to derive
        // the output port.
        calcOutputShape();
    }

    /**
     * Sets only the SIMD index and the shapes; the constant, exponent, sign, origSize and memory
     * bank entries stay unset.
     */
    public ConstGeneratorSb(String tag, int simdIdx, List<Integer> mantShape, List<Integer> expShape) {
        super(tag);
        setSimdIdx(simdIdx);
        setShape(mantShape, expShape);
        calcOutputShape();
    }

    /**
     * Has no fields of its own, so the copy depends entirely on the base class carrying over the
     * parameter store and ports.
     */
    public ConstGeneratorSb(ConstGeneratorSb other) {
        super(other);
    }
    public int getOrigSize() {
        return this.getParamData(origSize).getInt();
    }

    private void setOrigSize(int origSize) {
        this.setParamData(ConstGeneratorSb.origSize, new Param(Integer.valueOf(origSize)));
    }

    public List<Integer> getMantShape() {
        return this.getParamData(mantShape).getIntList();
    }

    public List<Integer> getExpShape() {
        return this.getParamData(expShape).getIntList();
    }

    /**
     * The exponent shape is stored as given; calcOutputShape derives the output exponent shape
     * from the mantissa instead, while toTdBox passes this stored list on.
     */
    private void setShape( List<Integer> mantShape, List<Integer> expShape) {
        this.setParamData(ConstGeneratorSb.mantShape, new Param(mantShape));
        this.setParamData(ConstGeneratorSb.expShape, new Param(expShape));
    }

    public Integer getSimdIdx() {
        return this.getParamData(simdIdx).getInt();
    }

    private void setSimdIdx(int simdIdx) {
        this.setParamData(ConstGeneratorSb.simdIdx, new Param(Integer.valueOf(simdIdx)));
    }

    public Integer getExpValue() {
        return this.getParamData(expValue).getInt();
    }

    private void setExpValue(int expValue) {
        this.setParamData(ConstGeneratorSb.expValue, new Param(Integer.valueOf(expValue)));
    }

    public Integer getConstValue() {
        return this.getParamData(constValue).getInt();
    }

    private void setConstValue(int constValue) {
        this.setParamData(ConstGeneratorSb.constValue, new Param(Integer.valueOf(constValue)));
    }

    private void setMemBankName(MemBankNames memBankName) {
        // Stored as the enum constant's name, which getMemBankName turns back into the constant
        // with valueOf.
        this.setParamData(ConstGeneratorSb.memBankName, new Param(memBankName.name()));
    }

    public MemBankNames getMemBankName() {
        return MemBankNames.valueOf(getParamData(ConstGeneratorSb.memBankName).getString());
    }

    public Boolean getUnsigned() {
        return this.getParamData(GeneralParams.unsigned).getBoolean();
    }

    private void setUnsigned(boolean unsigned) {
        this.setParamData(GeneralParams.unsigned, new Param(unsigned));
    }

    @Override
    public ConstGeneratorSb copy() {
        return new ConstGeneratorSb(this);
    }

    @Override
    public void calcOutputShape() {
        Shape mantShape = new Shape(getMantShape());
        // The exponent shape has the mantissa's rank, filled with ones except dimension 0, which
        // is copied from the mantissa; for example, mantissa [32, 4, 7] gives exponent [32, 1, 1].
        List<Integer> expDims = Calc.getConstList(mantShape.getNumOfDim(), 1);
        expDims.set(0, mantShape.getDimSizes(0));
        Shape expOutShape = new Shape(expDims);
        SbData outSbData = new SbData(mantShape, expOutShape);
        this.setOutPort(outPort, outSbData);
    }



    @Override
    public TdBox toTdBox() {
        // Copied so that removing the leading dimension below leaves the stored parameter list
        // unchanged.
        List<Integer> mantShape = new ArrayList<>(getMantShape());
        // Integer division of 256 by the leading mantissa dimension, so 32 gives 8 and 24 gives
        // 10; only the level-2 box receives this value.
        int nBits = (256 / mantShape.get(0));
        // The leading dimension is dropped from both shapes before they are handed to the
        // generator box.
        mantShape.remove(0);
        List<Integer> expShape = new ArrayList<>(getExpShape());
        expShape.remove(0);
        // If the memory bank matches neither branch and the assertion doesn't stop execution, this
        // untagged empty box is what gets returned.
        TdBox result = new TdBox("");
        if (getMemBankName() == MemBankNames.L1_SDSPC) {
            // The level-1 box receives the memory constraints index where the level-2 box receives
            // nBits.
            result = new ConstGeneratorL1Tdb(getTag(), mantShape, expShape,
                    getSimdIdx(), getOrigSize(), getExpValue(), getConstValue(),
                    getUnsigned(), getMemConstraintsIdx());
        } else if((getMemBankName() == MemBankNames.L2 )){
            result = new ConstGeneratorL2Tdb(getTag(), mantShape, expShape,
                    getSimdIdx(), getOrigSize(), getExpValue(), getConstValue(),
                    getUnsigned(), nBits);
        } else {
            TestOptions.getInstance().assertion(false,
                    "Const generator can use only mem banks L1_SDSPC and L2");
        }
        return result;
    }

}
