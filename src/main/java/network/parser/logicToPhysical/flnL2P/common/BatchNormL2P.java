/*
 * Converts a logical batch-norm node into a fixed-point node descriptor: the input, the gamma
 * multiplier, the beta offset and the output are each rewritten as exponent-plus-mantissa tensors,
 * along with the shift, broadcast and exponent parameters. exec stores a new logic-info object in
 * a field and then calls setParams, setInputs and setOutput in that order. setInputs reads the
 * const flags and the per-operand exponent parameters that setParams has just written, so this
 * order must be kept. Constant operands go through transformConst, which picks a scalar,
 * fixed-vector or floating-vector encoding. Non-constant operands go through transformIfmap.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.BatchNormName;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class BatchNormL2P implements FlnLogic2Phy {

    /**
     * input0 and output names come from the shared BatchNormName singleton, while gamma and beta
     * are literal keys that the code also looks up directly by string.
     */
    public static final String input0Name = BatchNormName.INSTANCE.getInputName();
    public static final String input1Name = "gamma";
    public static final String input2Name = "beta";

    public static final String outputName = BatchNormName.INSTANCE.getOutputName();
    public static final String constFlagAlphaName = "constFlagAlpha";
    public static final String constFlagBetaName = "constFlagBeta";

    public static final String outputShiftName = "outputShift"; // negative - right shift, positive - left shift
    public static final String outputUnsignedName = "outputUnsigned";

    public static final String fullBroadcastAlphaName = "fullBroadcastAlpha"; // if 0 - no.   if 1 - alpha
    public static final String fullBroadcastBetaName = "fullBroadcastBeta";   // if 0 - no.   if 2 - beta
    public static final String fullBroadcastOutputUnsignedAlphaName = "fullBroadcastOutputUnsignedAlpha";
    public static final String fullBroadcastOutputUnsignedBetaName = "fullBroadcastOutputUnsignedBeta";
    public static final String inputShiftName = "inputShift"; // negative - right shift, positive - left shift
    public static final String alphaShiftName = "alphaShift"; // negative - right shift, positive - left shift
    public static final String betaShiftName = "betaShift"; // negative - right shift, positive - left shift
    public static final String simdIndexName = "simdIndex";
    public static final String vectorExponentIndicatorOp0Name = "vectorExponentIndicatorOp0";
    public static final String vectorExponentIndicatorOp1Name = "vectorExponentIndicatorOp1";
    public static final String ifmapQinfoLog2MlName = "ifmapQinfoLog2Ml";
    public static final String ofmapQinfoLog2MlName = "ofmapQinfoLog2Ml";
    public static final String alphaQinfoLog2MlName = "alphaQinfoLog2Ml";
    public static final String betaQinfoLog2MlName = "betaQinfoLog2Ml";
    public static final String paddingInLastSimdName = "paddingInLastSimd";

    /**
     * Holds the node being converted, and each exec call replaces it. setParams and the transform
     * helpers read it, so they only work after exec has assigned it.
     */
    private FlnInfoLogic flnInfoLogicPtr;
    /**
     * Written by setInputShift and then overwritten by getOutputShift, which setParams calls
     * second, whenever gamma or beta carries more than one multiplier.
     */
    private int addToVectorExp = 0;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        // All later reads and writes, including the rewritten gamma below, go through this new
        // FlnInfoLogic instead of the caller's flnLogicInfo.
        flnInfoLogicPtr = new FlnInfoLogic(flnLogicInfo);

        if (flnLogicInfo.getConstMap().containsKey("gamma")) {
            TensorFlp origAlpha = new TensorFlp(flnInfoLogicPtr.getConst("gamma"));
            TensorFlp alphaFixed = new TensorFlp(origAlpha);
            // gamma is forced to 8 bits, and each of its multipliers is rounded up to a power of
            // two, so its exponents stay integral.
            alphaFixed.getDesc().setMl(getRoundedMl(alphaFixed.getMl()));
            alphaFixed.getDesc().setNBits(8);
            flnInfoLogicPtr.setConst("gamma", alphaFixed);
        }

        FlnInfoFxp flnInfoFxp = new FlnInfoFxp(FlnType.BatchNorm, flnLogicInfo.getFlnId());
        setParams(flnInfoFxp);
        setInputs(flnInfoFxp);
        setOutput(flnInfoFxp);
        return flnInfoFxp;
    }

    private List<Double> getRoundedMl(List<Double> origMl) {
        List<Double> roundMl = new ArrayList<>();

        for (double ml : origMl) {
            // A multiplier is rounded up to the next power of two, e.g. 0.3 gives log2 ≈ -1.74,
            // which ceils to -1, so 0.5 is stored.
            int exp = (int) Math.ceil(Calc.log2(ml));
            roundMl.add(Math.pow(2,exp));
        }

        return roundMl;
    }

    public void setParams(FlnInfoFxp flnInfoFxp) {
        flnInfoFxp.setParam(constFlagAlphaName,    flnInfoLogicPtr.getConstMap().containsKey("gamma"));
        flnInfoFxp.setParam(constFlagBetaName,     flnInfoLogicPtr.getConstMap().containsKey("beta"));
        flnInfoFxp.setParam(outputUnsignedName,    flnInfoLogicPtr.getOutput(outputName).getUnsigned());
        // This simd index may be overwritten later by setSingleInput when gamma or beta is a
        // runtime input instead of a constant.
        flnInfoFxp.setParam(simdIndexName,         FlnInfoFxp.getPhySimdIndex(flnInfoLogicPtr.getInput(input0Name)));

        // getConstOrInputDesc lets gamma and beta be handled the same way whether they are
        // constants or runtime inputs.
        TensorDescFlp input0 = flnInfoLogicPtr.getConstOrInputDesc(input0Name);
        TensorDescFlp alpha = flnInfoLogicPtr.getConstOrInputDesc("gamma");
        TensorDescFlp beta = flnInfoLogicPtr.getConstOrInputDesc("beta");
        TensorDescFlp output = flnInfoLogicPtr.getOutput(outputName);

        // shifts arranged
        setInputShift(flnInfoFxp, alpha, beta);
        flnInfoFxp.setParam(outputShiftName, getOutputShift(input0, alpha));

        // tensor broadcast occurred
        setFullBroadcast(flnInfoFxp, alpha, beta);

        int ifmapQinfoLog2Ml = Calc.max(input0.getExp());
        int ofmapQinfoLog2Ml = Calc.max(output.getExp());
        int alphaQinfoLog2Ml = Calc.max(alpha.getExp());
        int betaQinfoLog2Ml = Calc.max(beta.getExp());
        // The product of input and gamma carries the sum of their exponents, and beta must be
        // added at that same exponent.
        int mulOutQinfoLog2Ml = alphaQinfoLog2Ml + ifmapQinfoLog2Ml;

        // The branches leave alpha + ifmap equal to beta. For example, with ifmap 2, alpha 1 and
        // beta 5, mulOut is 3 < 5, so alpha becomes 3. With ifmap 2, alpha 4 and beta 5, beta
        // becomes 6.
        if (mulOutQinfoLog2Ml < betaQinfoLog2Ml) {
            alphaQinfoLog2Ml+=(betaQinfoLog2Ml - mulOutQinfoLog2Ml);
        }
        else {
            betaQinfoLog2Ml = mulOutQinfoLog2Ml;
        }

        flnInfoFxp.setParam(ifmapQinfoLog2MlName,ifmapQinfoLog2Ml);
        flnInfoFxp.setParam(ofmapQinfoLog2MlName,ofmapQinfoLog2Ml);
        flnInfoFxp.setParam(alphaQinfoLog2MlName,alphaQinfoLog2Ml);
        flnInfoFxp.setParam(betaQinfoLog2MlName,betaQinfoLog2Ml);

        int logicDimSizeOfSimd = input0.getShape().get(input0.getSimdAxis());
        int nofBits = input0.getNBits();
        // A SIMD word is 256 bits, so 8-bit data gives groups of 32 elements along the simd axis.
        // This integer division requires nBits to be non-zero.
        int paddingInLastSimd = Services.getPadRequired(logicDimSizeOfSimd, 256 / nofBits);

        flnInfoFxp.setParam(paddingInLastSimdName, paddingInLastSimd);
    }

    /**
     * mantQinfolog2Ml and plusExp only affect constant operands. A runtime input is converted like
     * the ifmap and re-sets the simdIndex param from its own descriptor.
     */
    private void setSingleInput(FlnInfoFxp flnInfoFxp, boolean isInputConst, String inputName, int mantQinfolog2Ml, int plusExp) {
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(outputName);

        if (!isInputConst) {
            TensorDescFlp inputDesc = flnInfoLogicPtr.getInput(inputName);

            flnInfoFxp.setInput(inputName, transformIfmap(inputDesc, outDesc));
            flnInfoFxp.setParam(simdIndexName, FlnInfoFxp.getPhySimdIndex(inputDesc));
        } else {
            TensorDescFlp constDesc = flnInfoLogicPtr.getConst(inputName).getDesc();
            // The multiplier is treated as a vector when there is one per element or simply more
            // than one. A single multiplier on a one-element tensor also matches the first test.
            boolean isVectorMl = constDesc.getMl().size() == Calc.vecProduct(constDesc.getShape()) || constDesc.getMl().size() > 1;

            ConstInfo constInfo = transformConst(flnInfoLogicPtr.getConst(inputName), outDesc, isVectorMl, mantQinfolog2Ml, plusExp);

            flnInfoFxp.setConst(inputName, constInfo);
        }
    }

    private void setInputs(FlnInfoFxp flnInfoFxp) {
        boolean constFlagAlpha = flnInfoFxp.getParam(constFlagAlphaName).getBoolean();
        boolean constFlagBeta = flnInfoFxp.getParam(constFlagBetaName).getBoolean();
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(outputName);
        TensorDescFlp input0Desc = flnInfoLogicPtr.getInput(input0Name);

        // The main input is always a runtime tensor, so only gamma and beta check their const
        // flags.
        flnInfoFxp.setInput(input0Name, transformIfmap(input0Desc, outDesc));

        // Both calls pass plusExp 0, so the floating-vector path shifts exponents only by the
        // operand's exponent parameter.
        setSingleInput(flnInfoFxp, constFlagAlpha, "gamma", flnInfoFxp.getParam(alphaQinfoLog2MlName).getInt(), 0);

        setSingleInput(flnInfoFxp, constFlagBeta, "beta", flnInfoFxp.getParam(betaQinfoLog2MlName).getInt(),0);
    }

    private void setOutput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorDescFlp outputDesc = flnInfoLogicPtr.getOutput(outputName);

        // Only the descriptor half of the pair from transformDescUseSerInfo is kept for the
        // output.
        flnInfoFxp.setOutput(outputName, (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(outputDesc).first);
    }

    /**
     * Called with gamma as input0 and beta as input1, so inputShift describes gamma and alphaShift
     * describes beta.
     */
    private void setInputShift(FlnInfoFxp flnInfoFxp, TensorDescFlp input0, TensorDescFlp input1) {
        int maxIfmapExp0, maxIfmapExp1, maxIfmapExp, minIfmapExp, shift;

        maxIfmapExp0 = Arrays.stream(input0.getExp()).max().getAsInt();
        maxIfmapExp1 = Arrays.stream(input1.getExp()).max().getAsInt();

        maxIfmapExp = Math.max(maxIfmapExp0, maxIfmapExp1);
        minIfmapExp = Math.min(maxIfmapExp0, maxIfmapExp1);
        // The operand with the smaller max exponent gets a right shift by the difference. For
        // example, exponents 3 and 5 give shift -2, so inputShift is -2 and alphaShift is 0. Equal
        // exponents give 0 to both.
        shift = minIfmapExp - maxIfmapExp;

        flnInfoFxp.setParam(inputShiftName, maxIfmapExp0 >= maxIfmapExp1 ? 0 : shift);
        flnInfoFxp.setParam(alphaShiftName, maxIfmapExp1 >= maxIfmapExp0 ? 0 : shift);

        flnInfoFxp.setParam(vectorExponentIndicatorOp0Name, 2);
        flnInfoFxp.setParam(vectorExponentIndicatorOp1Name, 2);

        // If the first operand has per-element multipliers, its shift is cleared and the negated
        // max exponent is kept in addToVectorExp. Otherwise the second operand gets the same
        // treatment, and only one of them is handled.
        if (input0.getMl().size() > 1) {
            addToVectorExp = -maxIfmapExp;
            flnInfoFxp.setParam(inputShiftName, 0);
        } else if (input1.getMl().size() > 1) {
            addToVectorExp = -maxIfmapExp;
            flnInfoFxp.setParam(alphaShiftName, 0);
        }
    }

    /**
     * A full-broadcast code is set per operand whose element count is 1, using 1 for the first
     * argument (gamma) and 2 for the second (beta). The operand's unsigned flag is recorded
     * alongside the code.
     */
    private void setFullBroadcast(FlnInfoFxp flnInfoFxpPtr, TensorDescFlp input0, TensorDescFlp input1) {
        flnInfoFxpPtr.setParam(fullBroadcastAlphaName, 0);
        flnInfoFxpPtr.setParam(fullBroadcastBetaName, 0);
        flnInfoFxpPtr.setParam(fullBroadcastOutputUnsignedAlphaName, 0);
        flnInfoFxpPtr.setParam(fullBroadcastOutputUnsignedBetaName, 0);

        int totalShape1 = 1;

        // An empty shape leaves the product at 1, so a rank-0 descriptor also counts as fully
        // broadcast.
        for (int shapeSize : input0.getShape()) {
            totalShape1 *= shapeSize;
        }

        int totalShape2 = 1;

        for (int shapeSize : input1.getShape()) {
            totalShape2 *= shapeSize;
        }

        boolean fullBroadcast = totalShape1 == 1 || totalShape2 == 1;
        int fullBroadcastInput = 0;

        // a total size of 1 means the operand is broadcast over the whole tensor
        if (totalShape1 == 1) {
            flnInfoFxpPtr.setParam(fullBroadcastOutputUnsignedAlphaName, input0.getUnsigned());
            flnInfoFxpPtr.setParam(fullBroadcastAlphaName, 1);
        }

        if (totalShape2 == 1) {
            flnInfoFxpPtr.setParam(fullBroadcastOutputUnsignedBetaName, input1.getUnsigned());
            flnInfoFxpPtr.setParam(fullBroadcastBetaName, 2);
        }
    }

    /**
     * Returns the larger of the two max exponents. For example, input exponent 2 and gamma
     * exponent 4 give an output shift of 4, which is a left shift according to the outputShift
     * convention.
     */
    private int getOutputShift(TensorDescFlp input0, TensorDescFlp input1) {
        int maxIfmapExp0, maxIfmapExp1, maxIfmapExp;

        maxIfmapExp0 = Arrays.stream(input0.getExp()).max().getAsInt();
        maxIfmapExp1 = Arrays.stream(input1.getExp()).max().getAsInt();

        maxIfmapExp = Math.max(maxIfmapExp0, maxIfmapExp1);

        if (input0.getMl().size() > 1) {
            // This overwrites the negated value stored by setInputShift, because setParams calls
            // this method afterwards.
            addToVectorExp = maxIfmapExp;
            maxIfmapExp0 = 0;
        } else if (input1.getMl().size() > 1) {
            addToVectorExp = maxIfmapExp;
            maxIfmapExp1 = 0;
        }

        return maxIfmapExp;
    }

    public ConstInfo transformConst(TensorFlp constFlp, TensorDescFlp ofmapDescFlp, boolean isVectorML,
                                   int mantQinfolog2Ml, int plusExp) throws RuntimeException {
        Shape outputShape = new Shape(ofmapDescFlp.getShape());
        // A single stored value feeding a multi-element output is built as a simd-wide constant.
        // Otherwise the multiplier layout decides between the floating-vector and the
        // shared-exponent encodings.
        if ((constFlp.getData().length == 1) && outputShape.getTotalSize() > 1) {
            return transformConstScalar(constFlp, ofmapDescFlp, mantQinfolog2Ml);
        }
        if (isVectorML) {
            return transformConstFloatVector(constFlp, mantQinfolog2Ml, plusExp);
        }
        else {
            return transformConstVector(constFlp);
        }
    }

    /**
     * Quantizes the one constant value with the output's bit width, not the constant's own bit
     * width.
     */
    public ConstInfo transformConstScalar(TensorFlp constFlp, TensorDescFlp ofmapDescFlp, int mantQinfolog2Ml)
            throws RuntimeException {
        int simdIdx = ofmapDescFlp.getSimdAxis();
        int inputNbits = ofmapDescFlp.getNBits();
        int simd = 256 / inputNbits;
        int inputNofDim = ofmapDescFlp.getShape().size();
        double outputMl = constFlp.getDesc().getMl().get(0);
        // The cast truncates toward zero instead of flooring, e.g. ml 0.3 gives log2 ≈ -1.74, so
        // inputExp is -1.
        int inputExp = (int) Calc.log2(outputMl);
        int unsignedFact = constFlp.getDesc().getUnsigned() ? 0 : 1;
        double constNewMl = Math.pow(2, inputExp);
        // With 8-bit signed output, the scale is 2^7 = 128. Value 0.3 with ml 0.5 gives
        // 0.3/0.5*128 = 76.8, which floors to 76. Value 0.6 gives 153.6, which is clamped to 127
        // just below. Only the upper bound is clamped.
        int constValNewExp = (int) Math.floor(constFlp.getData()[0] / constNewMl * Math.pow(2, (inputNbits - unsignedFact)));

        int maxVal = (int) Math.pow(2, (inputNbits - unsignedFact)) - 1;
        if (constValNewExp > maxVal){
            constValNewExp = maxVal;
        }
        // The stored exponent is made relative to the operand's exponent parameter that setParams
        // computed.
        int inputExpNew = inputExp - mantQinfolog2Ml;
        List<Integer> constDims = new ArrayList<Integer>(Calc.getConstList(inputNofDim, 1));
        // The simd lane count is put in front of the output-rank dimensions, which is why the
        // descriptor's simd axis is simdIdx + 1.
        constDims.add(0, simd);
        Shape constShape = new Shape(constDims);
        Etensor constEtensor = Etensor.getConst(constShape, constValNewExp, inputNbits, constShape, inputExpNew);
        EtensorDescriptor constDesc = Services.createDescriptor(constEtensor, constFlp.getDesc().getStaticAddr(),
                                                       EtensorType.FLP_MEMORY, simdIdx + 1);

        return new ConstInfo(constDesc, constEtensor);
    }

    public ConstInfo transformConstVector(TensorFlp constFlp) throws RuntimeException {
        Etensor etensor0 = Services.tensorFlpToEtensor(constFlp, true);
        int nofElements = etensor0.getMant().getTotalSize();
        int[] constMantNewData = new int[nofElements];
        int simdIdx = FlnInfoFxp.getPhySimdIndex(constFlp.getDesc());
        int inputNbits = constFlp.getDesc().getNBits();
        // The padding is computed from the mantissa's size along the physical simd axis, grouped
        // into 256-bit words.
        int paddingForSimd = Services.getPadRequired(etensor0.getMant().getShape().getDimSizes(simdIdx), 256 / inputNbits);

        // All elements share one exponent, taken from the largest multiplier, so smaller-scaled
        // elements lose precision instead of overflowing.
        double outputMl = constFlp.getDesc().getMl().get(0);
        for(int k = 1; k< constFlp.getDesc().getMl().size(); k++){
            outputMl = Math.max(outputMl, constFlp.getDesc().getMl().get(k));
        }

        int unsignedFact = constFlp.getDesc().getUnsigned() ? 0 : 1;
        int inputExp = (int) Calc.log2(outputMl);
        int maxVal = (int) Math.pow(2, (inputNbits - unsignedFact)) - 1;

        double[] floatData = etensor0.getFloatData();

        for (int idx=0 ; idx < nofElements ; ++idx) {
            // Same floor-and-clamp scaling as the scalar path, using the power of two of the shared
            // max multiplier.
            int curConstVal = (int) Math.floor(floatData[idx] / Math.pow(2, inputExp) * Math.pow(2, (inputNbits - unsignedFact)));
            if (curConstVal > maxVal) curConstVal = maxVal;
            constMantNewData[idx] = curConstVal;
        }

        int[] newExpShape = new int[etensor0.getMant().getShape().getNumOfDim()];
        Arrays.fill(newExpShape, 1);
        int[] newExpData = new int[1];
        // The exponent tensor has a single value broadcast over all dimensions through its
        // all-ones shape.
        newExpData[0] = (int) Calc.log2(outputMl);

        Tensor newMantTensor = new Tensor(etensor0.getMant().getShape(), constMantNewData, inputNbits);
        Tensor newExpTensor = new Tensor(new Shape(newExpShape), newExpData, newMantTensor.getNofBits());

        Etensor etensor1 = new Etensor(newMantTensor, newExpTensor);
        // Padding runs before scalar2simd, so the simd axis is a whole multiple of the lane count
        // when it is regrouped.
        Etensor etensor2 = Etensor.padding(etensor1, simdIdx,0, paddingForSimd, 0, inputExp, false);
        Etensor etensor3 = Etensor.scalar2simd(etensor2, simdIdx);

        // The unsigned flag of the original mantissa is applied again to both the result tensor
        // and its descriptor after the padding and regrouping.
        if (etensor0.getMant().isUnsigned()) {
            etensor3.getMant().setUnsigned(true);
        }

        EtensorDescriptor constDesc = Services.createDescriptor(etensor3, constFlp.getDesc().getStaticAddr(),
                EtensorType.FLP_MEMORY, simdIdx + 1);

        if (etensor0.getMant().isUnsigned()) {
            constDesc.getMant().setUnsigned(true);
        }

        return new ConstInfo(constDesc, etensor3);
    }

    /**
     * Keeps the per-element mantissas as they are and only moves every exponent. For example,
     * exponent -3 with mantQinfolog2Ml 2 and plusExp 0 becomes -5.
     */
    public ConstInfo transformConstFloatVector(TensorFlp constFlp, int mantQinfolog2Ml, int plusExp)
            throws RuntimeException {

        Etensor etensor0 = Services.tensorFlpToEtensor(constFlp, true);
        int simdIdx = FlnInfoFxp.getPhySimdIndex(constFlp.getDesc());
        int inputNbits = constFlp.getDesc().getNBits();
        int paddingForSimd = Services.getPadRequired(etensor0.getMant().getShape().getDimSizes(simdIdx), 256 / inputNbits);


        int[] newExpValues = Calc.vecAdd(etensor0.getExp().getData(), -mantQinfolog2Ml+plusExp);
        Tensor newExpTensor = new Tensor(etensor0.getExp().getShape(), newExpValues, etensor0.getExp().getNofBits());

        Etensor etensor1 = new Etensor(etensor0.getMant(), newExpTensor);
        // Unlike the fixed-vector path, this passes exponent value 0 and true to padding.
        Etensor etensor2 = Etensor.padding(etensor1, simdIdx,0, paddingForSimd, 0, 0, true);
        Etensor etensor3 = Etensor.scalar2simd(etensor2, simdIdx);

        if (etensor0.getMant().isUnsigned()) {
            etensor3.getMant().setUnsigned(true);
        }

        EtensorDescriptor constDesc = Services.createDescriptor(etensor3, constFlp.getDesc().getStaticAddr(),
                EtensorType.FLP_MEMORY, simdIdx + 1);

        if (etensor0.getMant().isUnsigned()) {
            constDesc.getMant().setUnsigned(true);
        }

        return new ConstInfo(constDesc, etensor3);
    }

    public Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp, TensorDescFlp outDesc)
            throws RuntimeException {
        // The edits below are made on a new descriptor built from descFlp, not on descFlp itself.
        TensorDescFlp desc = new TensorDescFlp(descFlp);

        // A one-element, one-dimensional input is reshaped to the output's rank with all-one
        // sizes, zero pads, and the output's axis list and simd axis, so it can broadcast against
        // the output. Any other shape is passed through unchanged.
        if (desc.getShape().size() == 1 && desc.getShape().get(0) == 1) {
            int outNofDims = outDesc.getShape().size();

            desc.setShape(Calc.getConstList(outNofDims, 1));
            desc.setAxisList(outDesc.getAxisList());
            desc.setSimdAxis(outDesc.getSimdAxis());

            desc.setPrePad(Calc.getConstList(outNofDims, 0));
            desc.setPostPad(Calc.getConstList(outNofDims, 0));
        }

        return FlnInfoFxp.transformDescUseSerInfo(desc);
    }
}
