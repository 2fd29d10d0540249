/*
 * Turns a logic-level batch-norm layer description into a fixed-point layer description. exec
 * copies the logic info into a field that every helper reads, reserves extra static memory for
 * three derived shift tensors, then fills parameters, inputs and constants, and finally the
 * output. Gamma and beta are passed on as constants, with single-value constants broadcast to a
 * full SIMD row. The shift tensors are derived from the gamma, beta, input and output exponents
 * and placed back to back starting at the extra static address.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.BatchNormName;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class BatchNormOptL2P implements FlnLogic2Phy {
    public static final String inputName = BatchNormName.INSTANCE.getInputName();
    public static final String gammaName = "gamma";
    public static final String betaName = "beta";
    /**
     * Keys under which the derived shift constants and scalar parameters are stored on the
     * fixed-point description.
     */
    public final static String mulShiftName = "mulShift";
    public final static String betaShiftName = "betaShift";
    public final static String ststMlShiftName = "ststMlShift";
    public final static String reluThName = "reluTh";
    public final static String inputExpName = "inputExp";
    public final static String outputExpName = "outputExp";

    public static final String outputName = BatchNormName.INSTANCE.getOutputName();

    /**
     * Set by exec; every private helper reads from it, so none of them can be called before exec.
     */
    private FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        this.flnInfoLogicPtr = new FlnInfoLogic(flnLogicInfo);
        FlnInfoFxp flnInfoFxp = new FlnInfoFxp(FlnType.BatchNorm, flnLogicInfo.getFlnId());
        // for constants
        int bytesPerElement = flnInfoLogicPtr.getInput(inputName).getNBits() / 8;
        // All three shift tensors share the gamma mantissa shape, so this is three times that
        // shape's element count.
        int totalNofExtraElements = getMulShiftShape().getTotalSize() + getBetaShiftShape().getTotalSize() + getStstMlShape().getTotalSize();
        int extraMamForTensors = bytesPerElement * totalNofExtraElements;

        // The byte count is divided by 32 with integer division, so any remainder below 32 bytes
        // is dropped from the requested size.
        ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, outputName, extraMamForTensors / 32);
        extraMemoryHandleL2P.setMem(flnInfoFxp);
        setParams(flnInfoFxp);
        // The start address of the shift tensors is read from flnInfoFxp only after the memory
        // handler has run on it.
        setInputs(flnInfoFxp, flnInfoFxp.getExtraStaticAddr());
        setOutput(flnInfoFxp);
        return flnInfoFxp;
    }

    private Shape getStstMlShape() {
        return getExpShapes();
    }

    private ConstInfo createStstMl(int startAddr) {
        int numOfBits = getNBits(inputName);
        int outExp = flnInfoLogicPtr.getOutput(outputName).getExp()[0];
        // Per element this is maxExp + 1 - outputExp; for example, max exponent 5 and output
        // exponent 3 give 3.
        int[] StstMlData = Calc.vecSubtract(Calc.vecAdd(getMaxExpVec(), 1), outExp);
        // The exponent row holds 256 / nBits entries, each set to the input bit width; with 8-bit
        // input that is 32 entries of 8.
        int[] StstMlExpData = Calc.getConstArray(256 / getNBits(inputName), numOfBits);
        List<Integer> descriptorShape = getStstMlShape().getDimSizes();
        descriptorShape.remove(0);
        // The SIMD axis is taken from beta's descriptor even though the data is derived from
        // exponents.
        int simdAxis = flnInfoLogicPtr.getConst(betaName).getDesc().getSimdAxis();
        Etensor StstMl = new Etensor(new Tensor(getStstMlShape(), StstMlData, numOfBits), new Tensor(getExpShape(getStstMlShape()), StstMlExpData, numOfBits));
        EtensorDescriptor StstMlTensorDesc = Services.createDescriptor(StstMl, startAddr, EtensorType.FLP_VIRTUAL, simdAxis);
        return new ConstInfo(new EtensorDescriptor(StstMlTensorDesc), StstMl);
    }


    private Shape getBetaShiftShape() {
        return getExpShapes();
    }

    private ConstInfo createBetaShift(int startAddr) {
        int[] paddedExp = FlnInfoFxp.transformTensorFlpToConstInfo(flnInfoLogicPtr.getConst(betaName), false, false).getEtensor().getExp().getData();
        // Because getMaxExpVec is at least beta's exponent element by element, every entry is zero
        // or negative; beta exponent 2 against a max of 4 gives -2.
        int[] betaShiftData = Calc.vecSubtract(paddedExp, this.getMaxExpVec());
        int numOfBits = getNBits(betaName);
        int[] betaShiftExpData = Calc.getConstArray(256 / getNBits(betaName), numOfBits);
        List<Integer> descriptorShape = getBetaShiftShape().getDimSizes();
        int simdAxis = flnInfoLogicPtr.getConst(betaName).getDesc().getSimdAxis();
        descriptorShape.remove(0);
        Etensor betaShift = new Etensor(new Tensor(getBetaShiftShape(), betaShiftData, numOfBits), new Tensor(getExpShape(getBetaShiftShape()), betaShiftExpData, numOfBits));
        EtensorDescriptor betaShiftTensorDesc = Services.createDescriptor(betaShift, startAddr, EtensorType.FLP_VIRTUAL, simdAxis);
        return new ConstInfo(new EtensorDescriptor(betaShiftTensorDesc), betaShift);
    }

    private int getAlphaValue() {
        // Returns 0 only when both the input and gamma are 8-bit, and 1 in every other case.
        return (((flnInfoLogicPtr.getInput(inputName).getNBits() == 8) && (flnInfoLogicPtr.getConst(gammaName).getDesc().getNBits() == 8)) ? 0 : 1);
    }

    private int[] getMulOutExp() {
        int[] paddedExp = FlnInfoFxp.transformTensorFlpToConstInfo(flnInfoLogicPtr.getConst(gammaName), false, false).getEtensor().getExp().getData();
        // Per element this is gammaExp + inputExp[0] + alpha; gamma exponent 3, input exponent 2
        // and alpha 1 give 6.
        return Calc.vecAdd(Calc.vecAdd(paddedExp, flnInfoLogicPtr.getInput(inputName).getExp()[0]), getAlphaValue());
    }

    private int[] getMaxExpVec() {
        int[] paddedExp = FlnInfoFxp.transformTensorFlpToConstInfo(flnInfoLogicPtr.getConst(betaName), false, false).getEtensor().getExp().getData();
        // Element-wise maximum of the multiply-output exponent and beta's exponent, which is the
        // common exponent both terms are shifted to.
        return Calc.vecMax(getMulOutExp(), paddedExp);
    }

    private Shape getMulShiftShape() {
        return getExpShapes();
    }

    private Shape getExpShape(Shape mantShape) {
        // Builds a shape with the same rank that keeps dimension 0 and sets every other dimension
        // to 1; a mantissa shape [4, 32] gives [4, 1].
        List<Integer> expShape = Calc.getConstList(mantShape.getNumOfDim(), 1);
        expShape.set(0, mantShape.getDimSizes(0));
        return new Shape(expShape);
    }

    private Shape getExpShapes() {
        // Uses the mantissa shape of gamma after the same transform applied to constants, so the
        // shift tensors line up with gamma's padded layout.
        List<Integer> shape = FlnInfoFxp.transformTensorFlpToConstInfo(flnInfoLogicPtr.getConst(gammaName), false, false).getEtensor().getMant().getDimSizes();
        return new Shape(shape);
    }

    private ConstInfo createMulShift(int startAddr) {
        // Per element this is mulOutExp - maxExp, so it is zero where the product dominates and
        // negative where beta's exponent is larger.
        int[] mulShiftData = Calc.vecSubtract(this.getMulOutExp(), this.getMaxExpVec());
        // The exponent row has 256 / gammaBits entries, each equal to gammaBits - 1, while the
        // mantissa tensors use the input bit width.
        int[] mulShiftExpData = Calc.getConstArray(256 / getNBits(gammaName), getNBits(gammaName) - 1);
        int simdAxis = flnInfoLogicPtr.getConst(gammaName).getDesc().getSimdAxis();
        int numOfBits = getNBits(inputName);
        List<Integer> descriptorShape = getMulShiftShape().getDimSizes();
        descriptorShape.remove(0);
        Etensor mulShift = new Etensor(new Tensor(getMulShiftShape(), mulShiftData, numOfBits), new Tensor(getExpShape(getMulShiftShape()), mulShiftExpData, numOfBits));
        EtensorDescriptor mulShiftTensorDesc = Services.createDescriptor(mulShift, startAddr, EtensorType.FLP_VIRTUAL, simdAxis);
        return new ConstInfo(new EtensorDescriptor(mulShiftTensorDesc), mulShift);
    }

    private int getNBits(String name) {
        // Constants take priority: a name is looked up in the constant map first and only
        // otherwise treated as an input.
        if (flnInfoLogicPtr.getConstMap().containsKey(name))
            return flnInfoLogicPtr.getConst(name).getNBits();
        return flnInfoLogicPtr.getInput(name).getNBits();
    }

    private boolean getUnsigned(String name) {
        if (flnInfoLogicPtr.getConstMap().containsKey(name))
            return flnInfoLogicPtr.getConst(name).getUnsigned();
        return flnInfoLogicPtr.getInput(name).getUnsigned();
    }

    public void setParams(FlnInfoFxp flnInfoFxp) {
        flnInfoFxp.setParam(reluThName, 0);
        // The logic size of the input along its SIMD axis, read from the input's shape.
        int simdInLogicSize = (int) flnInfoLogicPtr.getInput(inputName).getShape().get((int) flnInfoLogicPtr.getInput(inputName).getSimdAxis());
        flnInfoFxp.setParam("simdInLogicSize", new Param(simdInLogicSize));
        int simdIdx = dsp.etdmodel.math.Services.getPhySimdIndex(flnInfoLogicPtr.getInput(inputName));
        flnInfoFxp.setParam("simdInIdx", simdIdx);
        // Only the first element of the input and output exponent arrays is passed on as a
        // parameter.
        flnInfoFxp.setParam(inputExpName, flnInfoLogicPtr.getInput(inputName).getExp()[0]);
        flnInfoFxp.setParam(outputExpName, flnInfoLogicPtr.getOutput(outputName).getExp()[0]);
    }

    private void setInputs(FlnInfoFxp flnInfoFxp, Integer extraStaticAddr) {
        TensorDescFlp inputDesc = flnInfoLogicPtr.getInput(inputName);
        flnInfoFxp.setInput(inputName, FlnInfoFxp.transformDescUseSerInfo(inputDesc));
        flnInfoFxp.setConst(gammaName, transformConsts(flnInfoLogicPtr.getConst(gammaName)));
        flnInfoFxp.setConst(betaName, transformConsts(flnInfoLogicPtr.getConst(betaName)));
        int bytesPerElement = flnInfoLogicPtr.getInput(inputName).getNBits() / 8;
        // The three shifts are laid out consecutively from extraStaticAddr, each offset by its
        // element count times input bytes; with base 1000, 8-bit input and 64 elements each, they
        // start at 1000, 1064 and 1128.
        flnInfoFxp.setConst(mulShiftName, createMulShift(extraStaticAddr));
        flnInfoFxp.setConst(betaShiftName, createBetaShift(extraStaticAddr + bytesPerElement * getMulShiftShape().getTotalSize()));
        flnInfoFxp.setConst(ststMlShiftName, createStstMl(extraStaticAddr + bytesPerElement * (getMulShiftShape().getTotalSize() + getBetaShiftShape().getTotalSize())));
    }

    private ConstInfo transformConsts(TensorFlp constToTransform) {
        // A one-element constant is broadcast to a full SIMD row of 256 / nBits copies, so a
        // 16-bit scalar becomes 16 equal values.
        if (constToTransform.getData().length == 1) {
            TensorFlp tempConst = new TensorFlp(constToTransform);
            int simdSize = 256 / constToTransform.getNBits();
            double[] dupData = Calc.getConstArray(simdSize, constToTransform.getData()[0]);
            // The broadcast is placed on the input's SIMD axis, and the descriptor's SIMD axis is
            // set to match, so the constant aligns with the input.
            tempConst.getShape().set(flnInfoLogicPtr.getInput(inputName).getSimdAxis(), simdSize);
            tempConst.getDesc().setSimdAxis(flnInfoLogicPtr.getInput(inputName).getSimdAxis());
            constToTransform = new TensorFlp(tempConst.getDesc(), dupData);
        }
        return FlnInfoFxp.transformTensorFlpToConstInfo(constToTransform, false, false);
    }


    private void setOutput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorDescFlp outputDesc = flnInfoLogicPtr.getOutput(outputName);
        // Only the first component of the transformed pair is kept, cast to an EtensorDescriptor.
        flnInfoFxp.setOutput(outputName, (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(outputDesc).first);
    }


}
