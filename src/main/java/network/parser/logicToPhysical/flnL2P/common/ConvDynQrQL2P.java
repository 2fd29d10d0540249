/*
 * Converts one logical dynamically quantized convolution layer into a physical ConvDynQReluQ
 * descriptor. exec copies the logical layer, permutes it from CHW to HWC and builds a copy whose
 * coeff and bias multipliers are recomputed by ConvMLsDyn. It then reserves extra memory for the
 * deltaQInfo table and, unless the nonlinearity is Relu, a lookup table. After that it fills
 * inputs, outputs, scratch, nonlinear params, padding and params in a fixed order. The overridden
 * hooks re-encode bias to 32 bits, force coefficient exponents to 8 bits, size the deltaQInfo
 * table and derive per-32-channel maxima and kernel padding.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.RegConvNames;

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
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;
import network.parser.logicToPhysical.flnL2P.common.services.conv.ConvMLsDyn;
import network.parser.logicToPhysical.flnL2P.common.services.conv.DeltaQInfoDyn;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

/**
 * This class create ConvDynQReluQ inst
 */
public class ConvDynQrQL2P extends ConvQrQL2P implements FlnLogic2Phy {

    /**
     * Set by updateCoeffAndBiasMls and read by setInputs for coeffMlPowOf2 and backOffOptim, so
     * exec must recompute the multipliers before setting inputs.
     */
    private ConvMLsDyn convMLs;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        // Keeps an unpermuted copy so flnInfoLogicPtr can be restored at the end; every hook
        // called in between sees the HWC layout.
        flnInfoLogicPtrOrig = new FlnInfoLogic(flnLogicInfo);
        flnInfoLogicPtr = ChwToHwcflnLogicConvert.permuteCHWtoHWC(new FlnInfoLogic(flnLogicInfo), this);
        flnInfoLogicPtrPow2MlChanged = updateCoeffAndBiasMls(flnInfoLogicPtr);
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.ConvDynQReluQ, flnLogicInfo.getFlnId()); // special fln type

        // Must follow the permutation, because getDeltaQInfoSize reads dimension 3 of the coeff
        // shape from flnInfoLogicPtr.
        int extraMamForDeltaQInfo = getDeltaQInfoSize();

        int noLutVectors=0;

        // only explicit relu don't need lut
        if (flnInfoLogicPtr.getParam(nonLinearName).getString().equals("Relu")) {
            // With Relu the extra memory holds only the deltaQInfo table; any other nonlinearity
            // adds 16 more vectors for its lookup table.
            noLutVectors = extraMamForDeltaQInfo;
        }
        else{
            noLutVectors = extraMamForDeltaQInfo + 16;
        }

        // setting the sep mam - deltaQInfo + lut mam - deltaQInfo size is given from input coeff
        ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName, noLutVectors);
        // Runs before setInputs, which reads the extra static address from flnInfoFxpPtr when
        // building DeltaQInfoDyn.
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);

        // Rounds the log2 of the output multiplier up to an integer exponent, e.g. 0.3 gives log2
        // about -1.74 and an exponent of -1. It is computed before setInputs because DeltaQInfoDyn
        // consumes it.
        convOutputExp = (int) Math.ceil(Calc.log2(flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getConvOutputMl()).getDouble()));

        setInputs(flnInfoFxpPtr);

        setOutputs(flnInfoFxpPtr);

        scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
        setScratch(flnInfoFxpPtr);

        // Receives the deltaQInfo size so the nonlinear parameters can be placed relative to the
        // table reserved above.
        setNonLinearParams(flnInfoFxpPtr,extraMamForDeltaQInfo);

        setPadding(flnInfoFxpPtr);

        setParams(flnInfoFxpPtr);

        // Restores the unpermuted logical layer so later calls on this object see the input as it
        // arrived.
        flnInfoLogicPtr = flnInfoLogicPtrOrig;
        return flnInfoFxpPtr;
    }

    @Override
    protected void setInputs(FlnInfoFxp flnInfoFxpPtr) {

        // bias
        TensorFlp biasFlp = flnInfoLogicPtrPow2MlChanged.getConst(biasName);
        // Marking the recomputed bias as 32-bit makes transformBias treat its mantissas as 32-bit
        // input when changing bits and exponents.
        biasFlp.setNBits(32);
        flnInfoFxpPtr.setConst(biasName, transformBias(biasFlp,
                flnInfoLogicPtrPow2MlChanged.getInput(ifmapName),
                flnInfoLogicPtrPow2MlChanged.getOutput(ofmapName),
                flnInfoLogicPtrPow2MlChanged.getInput(coeffName)));


        //Coeff
        flnInfoFxpPtr.setInput(coeffName, transformCoeff(flnInfoLogicPtrPow2MlChanged.getInput(coeffName)));

        // Must come after the coeff is set on flnInfoFxpPtr, which it reads. It combines the
        // permuted original coeff with the bias descriptor carrying the new multipliers.
        DeltaQInfoDyn deltaQInfoDyn = new DeltaQInfoDyn(flnInfoLogicPtr.getInput(coeffName),
                flnInfoLogicPtrPow2MlChanged.getConst(biasName).getDesc(),
                flnInfoFxpPtr.getInput(coeffName), flnInfoFxpPtr.getExtraStaticAddr(),
                convOutputExp);

        flnInfoFxpPtr.setParam("coeffMlPowOf2", convMLs.isAllMlsPow2());

        flnInfoFxpPtr.setParam("backOffOptim", convMLs.getPsumBackoffOpt());

        flnInfoFxpPtr.setConst("deltaQInfo", deltaQInfoDyn.getDeltaQInfoConstInfo());

        // ifmap
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));

        //residual
        flnInfoFxpPtr.setInput(resName, transformResidual(flnInfoLogicPtr));

    }

    @Override
    protected boolean isRes(FlnInfoLogic flnInfoLogic)
    {
        // The ifmap and coeff are the two mandatory inputs, so any further input counts as a
        // residual.
        if(flnInfoLogic.getInputMap().size()>2)
            return true;
        else
            return false;
    }

    /**
     * @param biasFlp bias in logic level
     * @param ifmapDescFlp ifmap in logic level
     * @param ofmapDescFlp ofmap in logic level
     * @param coeffFlp coeff in logic level
     * @return bias in phy level
     */
    protected ConstInfo transformBias(TensorFlp biasFlp, TensorDescFlp ifmapDescFlp, TensorDescFlp ofmapDescFlp, TensorDescFlp coeffFlp) throws RuntimeException {
        // The channel count is the length of the bias data, and the reshape below lays it out as
        // 1x1xchannels.
        int nofCh = biasFlp.getData().length;

        boolean unsigned=ifmapDescFlp.getUnsigned();
        Etensor biasEtensor = Services.tensorFlpToEtensor(biasFlp, false, false);

        biasEtensor = Services.repeatExp(biasEtensor, 0);

        biasEtensor = Services.reshape(biasEtensor, Shape.of(1, 1, nofCh),
                Shape.of(1, 1, nofCh));


        int convOfmapBits = 32;
        // An unsigned ifmap has its exponent lowered by one before the fixed bias exponents are
        // derived.
        int ifmapExp = unsigned ? ifmapDescFlp.getExp()[0] - 1 : ifmapDescFlp.getExp()[0];
        int ifmapNBits = ifmapDescFlp.getNBits();

        // Lanes per 256-bit vector at the output width, e.g. 8-bit ofmap gives 32 lanes and 16-bit
        // gives 16. Exponent vectors and the channel dimension are padded to this granularity.
        int ofmapSimdSize = 256 / ofmapDescFlp.getNBits();
        int[] coeffExp = coeffFlp.getPaddedExp(ofmapSimdSize);
        int coeffNBitsAfterDecompression = 8;
        int[] biasInExp = biasFlp.getDesc().getPaddedExp(ofmapSimdSize);
        // pad exp if needed
        int ochFlp = biasEtensor.getMant().getDimSize(2);
        // calc pad im hwch
        biasEtensor = Etensor.padding(biasEtensor, 2, 0,
                Services.getPadRequired(ochFlp, ofmapSimdSize),0,0,true);
        // Mantissas are read after padding, so their length matches the padded exponent vectors.
        int[] biasInMantVec = biasEtensor.getMant().getData();
        // function to check if all weights per ofmap are zeros - done on phy level
        boolean[] isAllCoeffPerOchAreZeros = checkIfAllCoeffPerOchAreZeros(coeffFlp);

        // function to check if all bias per ofmap are zeros - done on phy level
        boolean[] zeroBias = Services.checkIfBiasIsZero(biasFlp.getData());
        // Coefficients are assumed to be 8 bits once decompressed. Output bias exponents come from
        // the ifmap and coeff exponents, with the zero-coeff and zero-bias flags passed per
        // channel.
        int[] biasOutExp = Services.getFixedBiasExp(ifmapExp, ifmapNBits, coeffExp, coeffNBitsAfterDecompression,
                biasInExp, isAllCoeffPerOchAreZeros, zeroBias, 0);

        long[] bias32BitAndNewExpLong = Services.changeBitsAndExp(biasInMantVec, biasFlp.getNBits(), biasInExp,
                convOfmapBits, biasOutExp, false, false);
        // Converts the re-exponented long values back into 32-bit int mantissas.
        int[] bias32BitAndNewExp = Services.long2intquant(bias32BitAndNewExpLong, convOfmapBits, false, true);
        Tensor mantScalar = new Tensor(biasEtensor.getMant().getShape(), bias32BitAndNewExp, convOfmapBits);
        Tensor expScalar = new Tensor(biasEtensor.getExp().getShape(), biasOutExp, convOfmapBits);
        Etensor bias32bEtensor = new Etensor(mantScalar, expScalar);
        Etensor biasSimdEtensor = Services.scalar2Simd(bias32bEtensor, 2);

        int mantAddr = biasFlp.getDesc().getStaticAddr();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(biasSimdEtensor, mantAddr, EtensorType.FLP_VIRTUAL, 3);
        ConstInfo constInfo = new ConstInfo(etensorDescriptor, biasSimdEtensor);

        return constInfo;
    }

    /**
     * @param coeffFlp flp in logic level
     * @return boolean boolean indicate if all the coeff per ofmap are zeros -----> true if all zeros for ofmap
     * this should be done on phy level
     */
    protected boolean[] checkIfAllCoeffPerOchAreZeros(TensorDescFlp coeffFlp) {

        // The output channel count is the last dimension of the coeff shape.
        int nofOch = coeffFlp.getShape().get(coeffFlp.getShape().size() - 1);

        // need to add impli for creating boolean vec for checking if one of the coeff is not zero
        boolean[] isAllZerosArr = new boolean[nofOch];
        // Returns one false entry per output channel.
        Arrays.fill(isAllZerosArr, false);
        return isAllZerosArr;
    }

    /**
     *
     * @param flnInfoFxpPtr phy level fln holding the deltaQInfo const
     * @return max value of coeff exponent per 32 outputs on phy level
     */
    @Override
    protected List<Integer> getMaxCoeffExp(FlnInfoFxp flnInfoFxpPtr ) {
        List<Integer> maxCoeff = new ArrayList<>();
        // The deltaQInfo mantissas serve as per-channel values, and their maximum is taken over
        // each block of 32.
        int[] chMaxVec=flnInfoFxpPtr.getConst("deltaQInfo").getEtensor().getMant().getData();
        // The count is limited to both the coeff's output channels and the table length, so the
        // indexing below stays inside chMaxVec.
        int numOfElements = Math.min((int) flnInfoLogicPtr.getInput(coeffName).getShape().get(3),flnInfoFxpPtr.getConst("deltaQInfo").getEtensor().getMant().getData().length) ;
        int numOfChannels = (int) Math.ceil(numOfElements / 32.0);

        int startIdx=0;
        int max;
        int size;
        // Calculate the maximum for each set of 32 channels
        for (int j = 0; j < numOfChannels; j++) {
            startIdx = j * 32;
            max=chMaxVec[startIdx];
            // Only a partial final block is shortened. For example, 70 elements give 3 blocks
            // covering 0-31, 32-63 and 64-69 (70 % 32 = 6). With 0 elements the list stays empty.
            if (j == numOfChannels - 1 && numOfElements % 32 != 0) // last ch condition
                size=numOfElements % 32;
            else
                size=32;
            for (int i = startIdx + 1; i < startIdx + size; i++) {
                max = Math.max(max, chMaxVec[i]);
            }
            maxCoeff.add(max);
        }
        return maxCoeff;
    }

    @Override
    protected void setCoeffDecompLut(FlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp  coeffTensor=flnInfoLogicPtr.getInput(coeffName);
        // Coefficients with recurrent values get a decompression table. Without them, 2-bit and
        // 4-bit coefficients get an empty table and other widths get no such param.
        if(!coeffTensor.getRecurrentValues().isEmpty()){
            List<Integer> coeffDecompLutIntList = coeffTensor.getFixedRecurrentValues();
            List<Integer> coeffDecompLutForDsp=createCoeffDecompLutInt(coeffDecompLutIntList, coeffTensor.getNBits());
            flnInfoFxpPtr.setParam("coeffDecompLut", coeffDecompLutForDsp);
        }
        else{
            if(coeffTensor.getNBits()==2 | coeffTensor.getNBits()==4){
                flnInfoFxpPtr.setParam("coeffDecompLut", new ArrayList<Integer>());
            }
        }
    }

    protected Tuple2<EtensorDescriptor, Tensor> transformCoeff(TensorDescFlp descFlp) throws RuntimeException {

        Tuple2<EtensorDescriptor, Tensor> coeffNew = FlnInfoFxp.transformDescUseSerInfo(descFlp, EtensorType.FLP_VIRTUAL, false);
        // Exponent width is forced to 8 bits both in the descriptor and in a rebuilt tensor that
        // keeps the original shape, data and signedness.
        coeffNew.first.getExp().setBits(8);
        Tensor fixCoeffExpNumOfBits= new Tensor(coeffNew.second.getShape(), coeffNew.second.getData(), 8, coeffNew.second.isUnsigned());

        return new Tuple2<>(coeffNew.first,fixCoeffExpNumOfBits);// update exponent bit to be 8
    }

    @Override
    protected int getDeltaQInfoSize() {
        // Reserves two entries for every started block of 32 output channels, e.g. 70 channels
        // round up to 96 and give 2*96/32 = 6.
        int deltaQInfoSize = 2 * Calc.roundUp((int) flnInfoLogicPtr.getInput(coeffName).getShape().get(3), 32) / 32;
        return deltaQInfoSize;
    }

    /**
     * Get Coeff Kernel Size
     *
     * @return coeff kernel Size
     */
    @Override
    protected Tuple2<Integer, Integer> getCoeffKernelSize(FlnInfoFxp flnInfoFxp) {

        int origKh = flnInfoFxp.getInput(coeffName).getMant().getDimSize(0);
        int origKw = flnInfoFxp.getInput(coeffName).getMant().getDimSize(1);
        // Padding applies only when both dimensions exceed 3, at least one is not a multiple of 3,
        // and neither is 5 or 7. For example, 4x4 is padded to Services' granularity, while 6x6,
        // 3x3, 5x5 and 5x8 are returned unchanged.
        if ((origKh > 3 & origKw > 3) &
                (((Math.floorMod(origKh, 3) != 0 | (Math.floorMod(origKw, 3) != 0))) &
                        ((origKh != 5 & origKw != 5) &
                                (origKw != 7 &
                                        origKh != 7)))
        ) // kernel size is not a multiple of 3
        {
            Tuple2<Integer, Integer> kernelGranularity = Services.getKernelGranularity(origKh, origKw);
            int kHGranularity = kernelGranularity.first;
            int kWGranularity = kernelGranularity.second;
            int padKHRequired = Services.getPadRequired(origKh, kHGranularity);
            int padKWRequired = Services.getPadRequired(origKw, kWGranularity);
            return new Tuple2<>(origKh+padKHRequired, origKw+padKWRequired);
        } else {
            return new Tuple2<>(origKh, origKw);
        }
    }


    @Override
    public FlnInfoLogic updateCoeffAndBiasMls(FlnInfoLogic flnInfoLogicIn) {
        FlnInfoLogic flnInfoLogicOut = new FlnInfoLogic(flnInfoLogicIn);
        // Multipliers are recomputed from the incoming bias, coeff and ifmap, and the result is
        // kept in the field for later use by setInputs.
        this.convMLs = new ConvMLsDyn(flnInfoLogicIn.getConst(biasName), flnInfoLogicIn.getInput(coeffName), flnInfoLogicIn.getInput(ifmapName));

        // Only bias and coeff are replaced in the copy; the incoming logical layer is left as it
        // was.
        flnInfoLogicOut.setConst(biasName, this.convMLs.getBiasFlpWithNewMl());
        flnInfoLogicOut.setInput(coeffName, this.convMLs.getCoeffFlpWithNewMl());

        return flnInfoLogicOut;
    }
}
