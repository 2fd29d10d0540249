package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.LayerNormNames;

import converter.stages.boxes.api.DConstInfo;
import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Etensor;
import dsp.common.FixedPoint;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;

import services.lut.RsqrtLUT;
import services.lut.nlLut;

/**
 * Builds a flnInfoFxp from the layer norm flnInfoLogic.
 * exec2 is responsible to:
 * 1. Transform input, output
 * 2. Transform layer norm params (not input or const)
 * 3. Transform consts (rsqrt LUT, gamma and beta with their exponents, 8 and 16 bits)
 * 4. Transform scratch memory
 */
public class DLayerNormalizationL2P implements  FlnLogic2Phy {

    // Logical port names
    public static final String ifmapName = LayerNormNames.INSTANCE .getInputName(); // TODO: Check the name
    public static final String ofmapName = LayerNormNames.INSTANCE .getOutputName(); // TODO: Check the name
    // Logic LUT name
    public static final String lutName  = "lut"; // TensorFlp Lut name
    // Logical const ports
    public static final String gammaName = "gamma";
    public static final String betaName = "beta";
    // Fixed Const names
    public static final String gammaExpName = "gammaExp";
    public static final String betaExpName = "betaExp";
    // Logical params
    public static final String epsName = "eps";
    public static final String NUM_OF_GROUPS = "numOfGroups";

    public static final String IS_GROUP_NORM = "isGroupNorm";
    // Fixed params
    public static final String expInName = "expIn";
    public static final String expOutName = "expOut";
    public static final String reluThrName = "reluThr";
    public static final String ofmapUnsignName = "ofmapUnsign";
    public static final String batchNormExpInName = "batchNormExpIn";
    public static final String chDimSizeBeforePaddingName = "chDimSizeBeforePadding";
    // Members
    protected FlnInfoLogic flnInfoLogicPtr;
    private ScratchHandleL2P scratchHandleL2P;
    /**
     * Channel size is read from this shape index of the logic output.
     */
    private int chDimLogicIdx = 1; // Tensor FLP CH is shape index 1


    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        // Extra memory for the LUT vectors
        int noLutVectors = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
        // The extra memory must be set before setConsts, because the LUT const is placed at
        // getExtraStaticAddr.
        ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr,ofmapName,noLutVectors);
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);

        setOutputs(flnInfoFxpPtr);
        setInputs(flnInfoFxpPtr);
        setConsts(flnInfoFxpPtr);
        // Scratch is set after inputs, outputs and consts are in place.
        scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
        scratchHandleL2P.setScratch(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    private void setInputs(DFlnInfoFxp flnInfoFxp) throws RuntimeException{
        // update transformed inDesc in flnInfoFxp
        flnInfoFxp.setInput(ifmapName, DFlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getInput(LayerNormNames.INSTANCE.getInputName())));
    }

    private void setConsts(DFlnInfoFxp flnInfoFxp) throws RuntimeException{

        // Lut
        nlLut lut = new RsqrtLUT(1.0, 2.0);
        flnInfoFxp.setConst(lutName,Provider.converterProvider.getServicesAdvisor().createLutNewDesc(lut, flnInfoFxp.getExtraStaticAddr()));

        // Gamma and beta
        List<DConstInfo> constGamma = transformConst(flnInfoLogicPtr.getConst(gammaName), 8);
        List<DConstInfo> constBeta = transformConst(flnInfoLogicPtr.getConst(betaName),16);
        flnInfoFxp.setConst(gammaName, constGamma.get(0));
        flnInfoFxp.setConst(gammaExpName, constGamma.get(1));
        flnInfoFxp.setConst(betaName, constBeta.get(0));
        flnInfoFxp.setConst(betaExpName, constBeta.get(1));
    }

    public List<DConstInfo> transformConst(TensorFlp constFlpOrig, int numOfBitsInTensor) throws RuntimeException{
        TensorFlp tensorFlp = new TensorFlp(constFlpOrig);
        Etensor etensor;
        Etensor coeffEtensorSimd;
        int offsetAddr;
        int simdIdx = tensorFlp.getDesc().getSimdAxis();
        int inputNbits = tensorFlp.getDesc().getNBits();
        // Elements per SIMD vector are 256 / nBits, taken from the target bit width that
        // setNBits applies. For example, 8 bits gives 32 elements, so a size of 50 pads to 64.
        int paddingForSimd = Services.getPadRequired(tensorFlp.getShape().get(simdIdx), (256/numOfBitsInTensor));
        // The descriptor is built with the target bit width, while the tensor itself is converted
        // only on the next line.
        DTensorDesc dTensorDesc = DFlnInfoFxp.transformDescUseSerInfo(tensorFlp.getDesc(), numOfBitsInTensor);
        tensorFlp.setNBits(numOfBitsInTensor);
        etensor = Services.tensorFlpToEtensor(tensorFlp,true); // Unsigned
        int simdAxis = DFlnInfoFxp.getPhySimdIndex(tensorFlp.getDesc());

        // pad the exponent along the SIMD axis when the ml axis is at or before it
        boolean padExponentInSimdAxis = false;
        // Exponent padding along the SIMD axis applies only with more than one ml value and the ml
        // axis at or before the SIMD axis.
        if((tensorFlp.getDesc().getMl().size() > 1) && (tensorFlp.getDesc().getMlAxis() <= tensorFlp.getDesc().getSimdAxis()))
            padExponentInSimdAxis = true;

        Etensor paddedEtensor =  Etensor.padding(/*input=*/etensor,/*axis=*/simdAxis,/*out=*/0,paddingForSimd,/*multiplierInitVal=*/0
                ,/*multiplierPaddingVal=*/0, /*padExponentInSimdAxis=*/padExponentInSimdAxis);
        coeffEtensorSimd = Services.scalar2Simd(paddedEtensor,simdAxis);
        if (tensorFlp.getDesc().getMl().size() > 1) { // For the mlSimd case
            // The exponent is repeated so its shape matches the mantissa. For example, mantissa
            // [1, 64] with exponent [1, 2] repeats by [1, 32]. Each dimension must divide evenly.
            Shape repExp = Shape.div(coeffEtensorSimd.getMant().getShape(), coeffEtensorSimd.getExp().getShape());
            coeffEtensorSimd = new Etensor(coeffEtensorSimd.getMant(), Tensor.rep(coeffEtensorSimd.getExp(), repExp));
        }

        DConstInfo constInfo = new DConstInfo(dTensorDesc,coeffEtensorSimd);

        List<DConstInfo> outputs = new ArrayList<>();
        outputs.add(constInfo);

        // Exponent vectors are placed after the data. For example, staticAddr 640 gives 20, plus 4
        // data vectors gives 24. The division truncates.
        offsetAddr = constInfo.getDescriptor().getTotalVecSize();
        DConstInfo expConstInfo = DFlnInfoFxp.createExpConstInfo(constInfo, tensorFlp.getDesc().getStaticAddr() / 32 + offsetAddr);
        outputs.add(expConstInfo);
        return outputs;
    }

    private void setOutputs(DFlnInfoFxp flnInfoFxp) throws RuntimeException {
        // update transformed outDesc
        flnInfoFxp.setOutput(ofmapName, DFlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(LayerNormNames.INSTANCE.getOutputName())));
    }

    protected void setParams(DFlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());

        // eps
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(ifmapName);
        double epsValueInFlp = flnInfoLogicPtr.getParam(epsName).getDouble();
        // Eps is scaled by the square of the first input ml. For example, ml 16 gives a multiplier
        // of 256. It is converted into a 32-bit fixed value.
        int epsInFxp = FixedPoint.float2fxp(epsValueInFlp, Math.pow(ifmapDesc.getMl().get(0), 2), 32, false);
        flnInfoFxpPtr.setParam(epsName, epsInFxp);


        // Only the first exponent of the input and output descs is used.
        flnInfoFxpPtr.setParam(expInName, flnInfoLogicPtr.getInput(ifmapName).getExp()[0]);
        flnInfoFxpPtr.setParam(expOutName, flnInfoLogicPtr.getOutput(ofmapName).getExp()[0]);
        flnInfoFxpPtr.setParam(reluThrName, 0);
        flnInfoFxpPtr.setParam(batchNormExpInName, 4);

        // num of phy elements in in logic
        int inLogicSimdSize = flnInfoLogicPtr.getInput(ifmapName).getShape().get(flnInfoLogicPtr.getInput(ifmapName).getSimdAxis());
        flnInfoFxpPtr.setParam("simdInLogicSize", inLogicSimdSize);
        flnInfoFxpPtr.setParam(ofmapUnsignName, flnInfoLogicPtr.getOutput(ofmapName).getUnsigned());
        flnInfoFxpPtr.setParam(chDimSizeBeforePaddingName, flnInfoLogicPtr.getOutput(ofmapName).getShape().get(chDimLogicIdx));

        // numOfGroups for group norm
        flnInfoFxpPtr.setParam(NUM_OF_GROUPS, flnInfoFxpPtr.getParam(NUM_OF_GROUPS));
    }
}
