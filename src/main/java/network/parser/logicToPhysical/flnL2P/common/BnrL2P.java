/*
 * Converts a BNR layer's logic-level description into its fixed-point physical form. exec turns
 * the ifmap and ofmap descriptors into element-tensor descriptors, converts the alpha and beta
 * constants, and records the exponent, signedness and ReLU-threshold parameters. Before the
 * constants are converted, fixAlphaBetaML builds a new FlnInfoLogic in which each beta ML is at
 * least alpha's ML times the ifmap ML, and alpha's ML is rescaled to match. Both constants and the
 * threshold are read from that new object. exec stores its argument in a field that fixAlphaBetaML
 * reads, so fixAlphaBetaML depends on exec having run first.
 */
package network.parser.logicToPhysical.flnL2P.common;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.DataType;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class BnrL2P implements FlnLogic2Phy {

    public static final String ifmapName = "ifmap";
    public static final String ofmapName = "ofmap";
    public static final String alphaName = "alphaName";
    public static final String betaName = "betaName";
    public static final String reluThHighName = "reluThHighName";
    public static final String expInName = "expInName";
    public static final String expOutName = "expOutName";
    public static final String ofmapUnsigned = "ofmapUnsigned";

    /**
     * Set at the start of each exec call and read by fixAlphaBetaML, so the instance keeps the
     * state of the most recent call.
     */
    private FlnInfoLogic flnInfoLogicPtr;

    public BnrL2P() {
    }

    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;

        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.BNR, flnLogicInfo.getFlnId());

        TensorDescFlp inDesc = flnInfoLogicPtr.getInput(BnrL2P.ifmapName);
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(BnrL2P.ofmapName);

        flnInfoFxpPtr.setInput(BnrL2P.ifmapName, transformIfmap(inDesc));
        flnInfoFxpPtr.setOutput(BnrL2P.ofmapName, transformOfmap(outDesc));
        int expPadVal = (int) Calc.log2(inDesc.getMl().get(0));
        // The alpha and beta constants below must come from this adjusted object rather than from
        // flnLogicInfo, or their MLs would not be aligned.
        FlnInfoLogic fixedMl = fixAlphaBetaML();
        flnInfoFxpPtr.setConst(BnrL2P.alphaName, BnrL2P.transformAlpha(fixedMl.getConst(BnrL2P.alphaName), 0));
        flnInfoFxpPtr.setConst(BnrL2P.betaName, BnrL2P.transformBeta(fixedMl.getConst(BnrL2P.betaName), expPadVal));

        // Only element 0 of each exponent array is recorded as the parameter.
        flnInfoFxpPtr.setParam(BnrL2P.expOutName, outDesc.getExp()[0]);
        flnInfoFxpPtr.setParam(BnrL2P.expInName, inDesc.getExp()[0]);

        flnInfoFxpPtr.setParam(BnrL2P.ofmapUnsigned, outDesc.getUnsigned());

        // Alpha and beta constants above and the ReLU threshold below are built from the
        // adjusted copy.
        transformRelu(fixedMl, flnInfoFxpPtr); // ReLU high threshold is computed from the fixed MLs

        return flnInfoFxpPtr;
    }

    public static EtensorDescriptor transformIfmap(TensorDescFlp inDescFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(inDescFlp).first;
    }

    public static EtensorDescriptor transformOfmap(TensorDescFlp inDescFlp) throws RuntimeException {
        TensorDescFlp flpPadded = new TensorDescFlp(TensorDescFlp.physicalTransform(inDescFlp));
        final int nofBitsInVector = 256;
        // Lane count is 256 divided by the element width, e.g. 16-bit data gives 16 lanes and
        // 8-bit data gives 32.
        int simd = nofBitsInVector / flpPadded.getNBits();
        int simdIdx = flpPadded.getSimdAxis();
        int minDivisor = simd; // for BNR!
        List<Integer> flpShape = new ArrayList<>();
        flpShape.addAll(flpPadded.getShape());
        Integer beforePad = flpShape.get(simdIdx);
        // The SIMD-axis size grows by the padding that Services.getPadRequired returns for this
        // lane count.
        int padding = Services.getPadRequired(beforePad, minDivisor);
        int afterPad = beforePad + padding;
        // remove(int) removes by index here because simdIdx is a primitive int, so this pair
        // replaces the SIMD-axis size in place.
        flpShape.remove(simdIdx);
        flpShape.add(simdIdx, afterPad);
        flpPadded.setShape(flpShape);

        EtensorDescriptor etensorDescriptor =
                Services.createDescriptor(flpPadded, simdIdx, simd, EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        return etensorDescriptor;
    }

    /**
     * Converts one per-channel constant to a 16-bit SIMD layout. The exponents are repeated along
     * axis 2, axis 2 is padded using 32 as the multiple, the mantissas are rewritten from the
     * constant's bit width to 16 bits, and axis 2 is then laid out as SIMD at the constant's
     * static address.
     */
    private static ConstInfo transformAlpha(TensorFlp flp, int expPadVal) throws RuntimeException {

        final int NOF_BITS = 16;
        Etensor etensor0 = Services.tensorFlpToEtensor(flp);
        Etensor etensor1 = Services.repeatExp(etensor0, 2);
        int ochFlp = etensor1.getMant().getDimSize(2);
        // The padding call is also given the exponent tensor's last element, read at index
        // totalSize - 1.
        Etensor edensorPadded = Etensor.padding(etensor1, 2, 0, Services.getPadRequired(ochFlp, 32), 0,
                etensor1.getExp().getDataElement(etensor1.getExp().getTotalSize() - 1), true);

        int[] inExpData = edensorPadded.getExp().getData();
        int[] inMantData = edensorPadded.getMant().getData();

        // inExpData is passed as both the source and the target exponents, so only the mantissa
        // width changes.
        int[] newBitData = Services.changeBitsAndExp(inMantData, flp.getNBits(), inExpData, NOF_BITS, inExpData);

        Tensor mantScalar = new Tensor(edensorPadded.getMant().getShape(), newBitData, NOF_BITS);
        Tensor expScalar = new Tensor(edensorPadded.getExp().getShape(), inExpData, NOF_BITS);
        Etensor newBitEtensor = new Etensor(mantScalar, expScalar);

        Etensor outSimdEtensor = Services.scalar2Simd(newBitEtensor, 2);
        int mantAddr = flp.getDesc().getStaticAddr();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(outSimdEtensor, mantAddr, EtensorType.FLP_MEMORY,
                3);
        ConstInfo constInfo = new ConstInfo(etensorDescriptor, outSimdEtensor);
        return constInfo;
    }

    private static ConstInfo transformBeta(TensorFlp flp, int expPadVal) throws RuntimeException {
        // Beta goes through exactly the same conversion as alpha.
        return transformAlpha(flp, expPadVal);
    }

    protected void transformRelu(FlnInfoLogic flnInfoLogicPtr, FlnInfoFxp flnInfoFxp) {
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(BnrL2P.ifmapName);
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(BnrL2P.ofmapName);
        int nofBits = ifmapDesc.getNBits();

        // The value 32767 is kept when no reluThHighName parameter is present. Otherwise
        // ConvQrQBase.getThHigh computes it from the threshold, the first ofmap ML, the ifmap bit
        // width and the ofmap signedness.
        int thHigh = Short.MAX_VALUE;
        if (flnInfoLogicPtr.getParamMap().containsKey(reluThHighName)) {
            Double thHighDobule = flnInfoLogicPtr.getParam(reluThHighName).getDouble();
            thHigh = ConvQrQBase.getThHigh(thHighDobule, ofmapDesc.getMl().get(0), nofBits, ofmapDesc.getUnsigned());
        }
        // For an unsigned ofmap, a computed threshold of 0 is replaced by 32767.
        if (ofmapDesc.getUnsigned() && thHigh == 0) thHigh = Short.MAX_VALUE;
        flnInfoFxp.setParam(reluThHighName, thHigh);
    }

    /**
     * Returns a new FlnInfoLogic whose beta ML entries are max(postMulML[i], betaML[i]) and whose
     * alpha ML entries are that maximum divided by ifmapML. For example, with ifmapML 4, a
     * postMulML entry of 2 and a beta entry of 1, beta becomes 2 and alpha becomes 0.5. With a
     * beta entry of 3 instead, beta stays 3 and alpha becomes 0.75.
     */
    private FlnInfoLogic fixAlphaBetaML() {
        FlnInfoLogic flnInfoNew = new FlnInfoLogic(flnInfoLogicPtr);

        List<Double> alphaML = flnInfoNew.getConst(alphaName).getMl();
        List<Double> betaML = flnInfoNew.getConst(betaName).getMl();
        double ifmapML = flnInfoNew.getInput(ifmapName).getMl().get(0);

        // This check runs only when assertions are enabled.
        assert betaML.size() == alphaML.size() : "alpha, beta (List<Double>) need to have the same sizes";

        List<Double> postMulML = Calc.vecMul(alphaML, ifmapML);

        List<Double> maxML = new ArrayList<>();
        for (int i = 0; i < postMulML.size(); i++) {
            maxML.add(Math.max(postMulML.get(i), betaML.get(i)));
        }
        flnInfoNew.getConst(betaName).setMl(maxML);

        List<Double> fixedAlphaML = new ArrayList<>();
        for (int i = 0; i < postMulML.size(); i++) {
            // With an ifmapML of 0, this double division yields Infinity or NaN rather than
            // throwing.
            fixedAlphaML.add(maxML.get(i) / ifmapML);
        }
        flnInfoNew.getConst(alphaName).setMl(fixedAlphaML);

        return flnInfoNew;
    }


}
