/*
 * Converts a logical transposed-convolution node into its fixed-point physical form, including
 * per-stride-phase bias compensation for unsigned inputs. exec keeps an untouched copy of the
 * logic info, works on a CHW-to-HWC permuted copy, and builds an ExtraMemoryHandleL2P whose size
 * comes from getStaticAdrSize. That call also sets strideH, strideW, biasVectorsOffset and
 * extraMamForCoeffMlFactor, so it must run before setInputs and setNonLinearParams read them. The
 * extra static region holds the bias vectors first, then the coefficient-ML / delta-Q data, with
 * the sum of both counts passed to setNonLinearParams as its offset. transformBias,
 * getBias32BitAndNewExpLong and getPhaseCompensations together build the 32-bit bias, adding
 * kernel-sum compensation terms when the advisor asks for them.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.ConvTransposeNames;
import const_names.flns.RegConvNames;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.flnL2P.common.services.conv.BiasConvTranspose;
import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffTranspose;
import network.parser.logicToPhysical.flnL2P.common.services.conv.DeltaQInfoReg;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

public class ConvTransposeQrQL2P extends ConvQrQL2P implements FlnLogic2Phy {
    protected ExtraMemoryHandleL2P extraMemoryHandleL2P;
    public int strideH;
    public int strideW;
    private int biasVectorsOffset;   // the number of Bias vectors, considering it may be strideH*strideW times larger than the original.
    /**
     * Number of vectors reserved for the delta-Q info, set in getStaticAdrSize from
     * getDeltaQInfoSize and added to biasVectorsOffset when exec passes the offset to
     * setNonLinearParams.
     */
    private int extraMamForCoeffMlFactor;
    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtrOrig = new FlnInfoLogic(flnLogicInfo);
        flnInfoLogicPtr = ChwToHwcflnLogicConvert.permuteCHWtoHWC(new FlnInfoLogic(flnLogicInfo), this);
        flnInfoLogicPtrPow2MlChanged = updateCoeffAndBiasMls(flnInfoLogicPtr);
        // Output exponent is rounded up: an ML of 6 gives log2 of about 2.585 and so 3, while an
        // ML of 8 gives exactly 3.
        convOutputExp = (int)Math.ceil(Calc.log2(flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getConvOutputMl()).getDouble()));
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.ConvTranspose, flnLogicInfo.getFlnId());
        // Evaluating getStaticAdrSize here has side effects on the stride and offset fields, and
        // the later setters depend on them.
        extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName, getStaticAdrSize());
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setNonLinearParams(flnInfoFxpPtr, biasVectorsOffset + extraMamForCoeffMlFactor);
        setParams(flnInfoFxpPtr);
        setPadding(flnInfoFxpPtr);
        flnInfoLogicPtr = flnInfoLogicPtrOrig;
        return flnInfoFxpPtr;
    }


    @Override
    protected void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        TensorFlp biasFlp = flnInfoLogicPtrPow2MlChanged.getConst(biasName);
        biasFlp.setNBits(32);
        // The coefficient-ML factor sits right after the bias vectors of 32 bytes each: for
        // example, 2 bias vectors with an unsigned input and 2x2 stride give 8 vectors, so the
        // factor starts 256 bytes past the extra static base.
        int coeffMLFactorAddr = flnInfoFxpPtr.getExtraStaticAddr() + biasVectorsOffset * 32;     // coeffML factor is located after the bias.
        // Number of output channels that fill one 256-bit word: an 8-bit ofmap gives 32, a 16-bit
        // one gives 16.
        int coeffOchGranularity = 256/flnInfoLogicPtr.getOutput(ofmapName).getNBits();
        CoeffTranspose coeffTranspose = new CoeffTranspose(flnInfoLogicPtrPow2MlChanged.getConst(coeffName),
                biasFlp,
                flnInfoLogicPtrPow2MlChanged.getInput(ifmapName),
                coeffMLFactorAddr,
                convOutputExp,
                flnInfoLogicPtrPow2MlChanged.getParam(ConvTransposeNames.INSTANCE.getPadOutH()).getInt(),
                flnInfoLogicPtrPow2MlChanged.getParam(ConvTransposeNames.INSTANCE.getPadOutW()).getInt(),
                coeffOchGranularity);
        int outputPadH = flnInfoLogicPtr.getParam(ConvTransposeNames.INSTANCE.getPadOutH()).getInt();
        int outputPadW = flnInfoLogicPtr.getParam(ConvTransposeNames.INSTANCE.getPadOutW()).getInt();
        BiasConvTranspose biasConvTranspose = new BiasConvTranspose(flnInfoLogicPtrPow2MlChanged.getConst(coeffName),
                flnInfoLogicPtrPow2MlChanged.getConst(biasName),
                flnInfoLogicPtrPow2MlChanged.getInput(ifmapName),
                convMLs.getPsumBackoffOpt(),
                strideH,
                strideW,
                outputPadH,
                outputPadW,
                extraMemoryHandleL2P.getExtraStaticAddr(),
                flnInfoLogicPtrPow2MlChanged.getOutput(ofmapName));
        // Vector count of the built bias is total mantissa elements over the size of dim 0, for
        // example 256 elements with dim 0 of 32 give 8 vectors.
        int biasNofVectors = biasConvTranspose.getBiasConstInfo().getEtensor().getMant().getTotalSize()/
                biasConvTranspose.getBiasConstInfo().getEtensor().getMant().getDimSize(0);
        int biasNofBytes = biasNofVectors*32;  // 32 is the size of vector in bytes.
        // The delta-Q info address is taken from the bias tensor as actually built, placed
        // directly after its bytes.
        int deltaQInfoAddr = flnInfoFxpPtr.getExtraStaticAddr() + biasNofBytes;
        DeltaQInfoReg deltaQInfo = new DeltaQInfoReg(flnInfoLogicPtr.getConst(coeffName).getDesc(),
                flnInfoLogicPtrPow2MlChanged.getConst(biasName).getDesc(),
                coeffTranspose.coeff.getEtensor(),
                deltaQInfoAddr,
                convOutputExp);
        flnInfoFxpPtr.setConst(biasName, biasConvTranspose.getBiasConstInfo());
        flnInfoFxpPtr.setParam("coeffMlPowOf2", convMLs.isAllMlsPow2());
        flnInfoFxpPtr.setParam("backOffOptim", convMLs.getPsumBackoffOpt());
        flnInfoFxpPtr.setConst(coeffName, coeffTranspose.coeff);
        flnInfoFxpPtr.setConst("deltaQInfo", deltaQInfo.getDeltaQInfoConstInfo());
        // Inputs use the permuted logic info, not the pow2-ML copy used for the constants above.
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
        flnInfoFxpPtr.setInput(resName, transformResidual(flnInfoLogicPtr));
    }
    /**
     * Returns the extra static size as the sum of the bias vector count, the LUT size and the
     * delta-Q info size, storing the strides and the two offset fields on the way.
     */
    private int getStaticAdrSize() {
        strideH = flnInfoLogicPtr.getParam("strideH").getInt();
        strideW = flnInfoLogicPtr.getParam("strideW").getInt();
        TensorDescriptor outMantDesc = transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)).getMant();
        int biasNofBits = 32;
        int numOfBytesPerElement = biasNofBits / 8;
        // Output channels come from dim 2 of the transformed ofmap mantissa times its SIMD width:
        // for example, 2 vectors of 32 give 64 channels, which at 4 bytes each is 256 bytes, or 8
        // vectors of 32 bytes.
        int ochVectors = outMantDesc.getDimSize(2);
        int ochElements = ochVectors * outMantDesc.getSimd();
        int biasBytes = ochElements * numOfBytesPerElement;
        int biasVectors = biasBytes / 32; // each vector is 32 bytes
        // An unsigned ifmap keeps a separate bias set for each stride phase, so with a 2x2 stride
        // the 8 vectors above become 32.
        biasVectorsOffset = flnInfoLogicPtr.getInput(ifmapName).getUnsigned() ? biasVectors*strideH*strideW : biasVectors; // strideH*strideW means the compensation size
        int extraMemForLut = getLutSize();
        extraMamForCoeffMlFactor = getDeltaQInfoSize();
        return biasVectorsOffset + extraMemForLut + extraMamForCoeffMlFactor;
    }

    @Override
    protected void setParams(FlnInfoFxp flnInfoFxpPtr) {
        super.setParams(flnInfoFxpPtr);
        // set input/output exp
        double outMl = (double)flnInfoLogicPtr.getOutput(ofmapName).getMl().get(0);
        // The cast truncates, so an output ML of 4 gives 2, and so does an ML of 6.
        int outExp = (int)Calc.log2(outMl);
        flnInfoFxpPtr.setParam("outExpValue", outExp);
        boolean inputUnsigned = false;
        int inputUnsignedFact = inputUnsigned ? 1 : 0;
        int expInFixed = flnInfoFxpPtr.getParam("ifmapExp").getInt() + (inputUnsigned ? 1 : 0);
        flnInfoFxpPtr.setParam("ifmapExp", expInFixed);
        // The high ReLU threshold is written after super.setParams, so it replaces any value set
        // there under the same name.
        flnInfoFxpPtr.setParam(reluThHighName, reluThrHigh);
    }


    /**
     * Compute the per och bias compensation value when input contains padding and is an unsigned vector.
     * The output shape is [strideH, strideW, numGroups*groupSize]
     * @param ifmapDescFlp ifmap description before any change.
     * @param coeffFlp   kernel defined by the user.
     * @param sH stride along Y axes, assume input is transposed - H, W, C.
     * @param sW stride along X axes, assume input is transposed - H, W, C.
     * @return   [strideH, strideW, numGroups*groupSize]
     */
    public static double[][][] getPhaseCompensations(TensorDescFlp ifmapDescFlp, TensorFlp coeffFlp, int sH, int sW) throws RuntimeException {
        // Only the first ifmap ML is used, so one scale applies to every input channel.
        double ifmapML = (double) ifmapDescFlp.getMl().get(0);
        // Coeff dimensions are [kH, kW, ch/group, outCh] for regular conv transpose conv and  [kH, kW, ch/group, g, outCh/g] for group conv transpose

        int mlIdx = coeffFlp.getDesc().getShape().size()-1;
        int numGroups = coeffFlp.getDesc().getShape().get(mlIdx);
        int GroupSize = 1;
        int cSize = coeffFlp.getDesc().getShape().get(mlIdx - 1);
        int kW = coeffFlp.getDesc().getShape().get(1);
        int kH = coeffFlp.getDesc().getShape().get(0);

        boolean isGroupConv = coeffFlp.getDesc().getShape().size()==5;
        if (isGroupConv) {
            numGroups = coeffFlp.getDesc().getShape().get(4);
            GroupSize = coeffFlp.getDesc().getShape().get(3);
        }
        double[] coeffData = coeffFlp.getData();

        double[][][] compensation = new double[sH][sW][numGroups*GroupSize];
        for (int i = 0; i < sH; i++) {
            for (int j = 0; j < sW; j++) {
                for (int f = 0; f < numGroups*GroupSize; f++) {
                    compensation[i][j][f] = 0;
                }
            }
        }
        int phaseHIndex=0;
        int phaseWIndex=0;

        // sum the kernel (spatially reversed) over the input channels, accumulated per phase and filter
        int mInc=1;
        // Flat-index strides for row-major [kH, kW, C, numGroups]: with a 3x3 kernel, C=4 and 8
        // filters, cInc is 8, wInc 32 and hInc 96.
        int cInc = mInc*numGroups; //Cg
        int wInc = cInc*cSize;
        int hInc = wInc*kW;
        for (int filter = 0 ; filter < numGroups; filter++) {
            for (int currGr=0; currGr < GroupSize; currGr++) {
                for (int curW = 0; curW < kW; curW++) {
                    // The kernel is read spatially reversed, while the phase comes from the
                    // unreversed position: with kW=4 and sW=2, curW 0..3 maps to phases 0,1,0,1
                    // and reads reversed columns 3,2,1,0.
                    int curWReversed = kW - 1 - curW;
                    phaseWIndex = curW%sW;
                    for (int curH = 0; curH < kH; curH++) {
                        int curHReversed = kH - 1 - curH;
                        phaseHIndex = curH%sH;
                        double curSum  = 0.0;
                        for (int curC = 0; curC < cSize; curC++) {
                            int calcIndexCoeff =  curHReversed * hInc + curWReversed * wInc + curC*cInc +filter *(mInc);
                            double val = coeffData[calcIndexCoeff];
                            curSum += val;
                        }
                        // Each kernel tap adds its sum over input channels times ifmapML/2 to the
                        // phase and filter it falls in, so a phase collects all taps congruent to
                        // it modulo the stride.
                        compensation[phaseHIndex][phaseWIndex][filter] += (curSum * ifmapML / 2);
                    }
                }
            }
        }

        return compensation;
    }

    /**
     * Converts the bias to 32-bit mantissas at biasOutExp. When compensation is on, it expands the
     * bias to strideH*strideW copies per channel and adds the phase compensations in the same flat
     * order, so the result length is the padded channel count times strideH*strideW.
     */
    private long[] getBias32BitAndNewExpLong(int[] biasInMantVec, int NBits, int[] biasInExp, int convOfmapBits, int[] biasOutExp, boolean unsignBiasCompensation, TensorDescFlp ifmapDescFlp, TensorFlp coeffFlp,int nofCh) {
        long[] bias32BitAndNewExpLong = Services.changeBitsAndExp(biasInMantVec, NBits, biasInExp, convOfmapBits, biasOutExp, false, false);
        if (unsignBiasCompensation) {
            List<Long> compensations = new ArrayList<>();
            //compensation comes out as [sH, sW, numGroups*groupSize]
            double[][][] phaseCompensations = this.getPhaseCompensations(ifmapDescFlp, coeffFlp, this.strideH, this.strideW);
            // Channels are rounded up to a multiple of 32, for example 40 becomes 64, to match the
            // padded bias from transformBias.
            int nofChCeil32 = nofCh + Services.getPadRequired(nofCh, 32);
            //flatten the compensation arrays
            double [] phaseCompensations1d = new double [this.strideW * this.strideH * nofChCeil32];
            int idx1d = 0;
            //Iterate on 2d array in row major order, with based on filter, then stride Width, then stride height
            for (int filter = 0; filter < nofChCeil32; filter++) {
                for (int iW = 0; iW < this.strideW; iW++) {
                    for (int iH = 0; iH < this.strideH; iH++) {
                        if (filter >= nofCh) {
                            phaseCompensations1d[idx1d]=0; //if the filter is ceil32 padding, set compensation  = 0
                        } else {
                            phaseCompensations1d[idx1d] = phaseCompensations[iH][iW][filter];
                        }
                        idx1d++;
                    }
                }
            }
            // Also need to duplicate biasOutExp to match the duplicated phase compensations
            int [] biasExpDuplicated = new int [phaseCompensations1d.length];
            int biasIdx1dDup = 0;
            for (int filter =0; filter < nofChCeil32; filter++) {
                // biasOutExp must hold at least nofChCeil32 entries, which the 32-channel padding
                // in transformBias provides.
                int curValBiasExp = biasOutExp[filter];
                for (int iW = 0; iW < this.strideW; iW++) {
                    for (int iH = 0; iH < this.strideH; iH++) {
                        biasExpDuplicated [biasIdx1dDup] = curValBiasExp;
                        biasIdx1dDup++;
                    }
                }
            }
            // Each compensation becomes a signed 32-bit value at the exponent of its own channel,
            // so it lines up with the bias mantissa it is added to.
            compensations.addAll(Services.double2SignLongList(phaseCompensations1d, biasExpDuplicated, convOfmapBits));
            // Duplicate the bias32Bit per filter per phase
            long[] multBias32BitAndNewExpLong = new long[bias32BitAndNewExpLong.length*strideH*strideW];
            for (int iL = 0; iL < bias32BitAndNewExpLong.length; iL++) {
                for (int iW = 0; iW < this.strideW; iW++) {
                    for (int iH = 0; iH < this.strideH; iH++) {
                        // Uses the same index iH + iW*strideH + iL*strideH*strideW as the
                        // compensation layout, so the element-wise sum adds each bias to the
                        // compensation of its own phase.
                        multBias32BitAndNewExpLong[iH + iW * strideH + iL * strideH * strideW] = bias32BitAndNewExpLong[iL];
                    }
                }
            }

            long[] biasNew = Calc.vecAdd(Calc.listTarrayLong(compensations), multBias32BitAndNewExpLong);
            bias32BitAndNewExpLong = biasNew;
        }
        return bias32BitAndNewExpLong;
    }

    @Override
    protected ConstInfo transformBias(TensorFlp biasFlp, TensorDescFlp ifmapDescFlp, TensorDescFlp ofmapDescFlp, TensorFlp coeffFlp, int backoffOpt) throws RuntimeException {
        // The compensation is computed from the coefficients returned by getUpdateCoeffFlp and
        // padded by the output padding, not from the raw kernel.
        coeffFlp = this.getUpdateCoeffFlp(coeffFlp);
        TensorFlp coeffFlpPadded =  getPaddedCoeff(coeffFlp);
        int nofCh = biasFlp.getData().length;
        boolean unsigned = ifmapDescFlp.getUnsigned();
        Etensor biasEtensor = Services.tensorFlpToEtensor(biasFlp, false, false);
        biasEtensor = Services.repeatExp(biasEtensor, 0);
        // The bias becomes a [1, 1, nofCh] tensor so that channels sit in dim 2, where the padding
        // and the SIMD split act.
        biasEtensor = Services.reshape(biasEtensor, Shape.of(1, 1, nofCh), Shape.of(1, 1, nofCh));
        int ochFlp = biasEtensor.getMant().getDimSize(2);   // nof bias
        // Pads dim 2 with zeros to the next multiple of 32, for example 40 channels get 24 zeros
        // and become 64.
        biasEtensor = Etensor.padding(biasEtensor, 2, 0, Services.getPadRequired(ochFlp, 32), 0, 0, true);
        int convOfmapBits = 32;
        // An unsigned ifmap has its exponent lowered by one before the bias exponents are derived.
        int ifmapExp = unsigned ? ifmapDescFlp.getExp()[0] - 1 : ifmapDescFlp.getExp()[0];
        int ifmapNBits = ifmapDescFlp.getNBits();
        int[] coeffExp = coeffFlpPadded.getDesc().getPaddedExp(32);
        int[] biasInExp = biasEtensor.getExp().getData();
        int[] biasInMantVec = biasEtensor.getMant().getData();
        // Bias exponents are computed as if every coefficient is 8 bits wide after decompression.
        int coeffNBitsAfterDecompression = 8;
        // Per-channel flags for all-zero coefficients and zero bias let getFixedBiasExp handle
        // those channels apart from the rest.
        boolean[] isAllCoeffPerOchAreZeros = Services.checkIfAllCoeffPerOchAreZeros(coeffFlpPadded);
        boolean[] zeroBias = Services.checkIfBiasIsZero(biasFlp.getData());
        int[] biasOutExp = Services.getFixedBiasExp(ifmapExp, ifmapNBits, coeffExp, coeffNBitsAfterDecompression, biasInExp, isAllCoeffPerOchAreZeros, zeroBias, backoffOpt);
        boolean unsignedBiasCompensation = Provider.converterProvider.getConvQReluQAdvisor().addUnsignedIfmapBiasCompensation(unsigned);
        long[] bias32BitAndNewExpLong = getBias32BitAndNewExpLong(biasInMantVec, biasFlp.getNBits(), biasInExp, convOfmapBits, biasOutExp, unsignedBiasCompensation, ifmapDescFlp, coeffFlpPadded, nofCh);
        Shape curBiasShape = biasEtensor.getMant().getShape();
        // If bias compensation, bias shape is [strideH, strideW, BiasChSimd], otherwise it keeps its current shape
        Shape newBiasShape = unsignedBiasCompensation? Shape.of(strideH, strideW, curBiasShape.getDimSizes(curBiasShape.getNumOfDim() -1)) : new Shape(curBiasShape) ;
        int[] bias32BitAndNewExp = Services.long2intquant(bias32BitAndNewExpLong, convOfmapBits, false, true);
        Tensor mantScalar = new Tensor(newBiasShape, bias32BitAndNewExp, convOfmapBits);
        // Exponents keep the unexpanded [1, 1, channels] shape, one per channel, even when the
        // mantissa is expanded per phase.
        Tensor expScalar = new Tensor(biasEtensor.getExp().getShape(), biasOutExp, convOfmapBits);
        Etensor bias32bEtensor = new Etensor(mantScalar, expScalar);
        Etensor biasSimdEtensor = Services.scalar2Simd(bias32bEtensor, 2);
        // The bias mantissa is placed at the start of the extra static region, which is why the
        // coefficient-ML and delta-Q addresses are offset past the bias bytes.
        int mantAddr = extraMemoryHandleL2P.getExtraStaticAddr();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(biasSimdEtensor, mantAddr, EtensorType.FLP_VIRTUAL, 3);
        ConstInfo constInfo = new ConstInfo(etensorDescriptor, biasSimdEtensor);
        return constInfo;
    }

    /**
     * Zero-pads a 4D coefficient along dim 0 by outputPadH and then along dim 1 by outputPadW, so
     * a 3x3 kernel with both paddings at 1 becomes 4x4.
     */
    private TensorFlp getPaddedCoeff(TensorFlp coeffFlp) {
        int outputPadH = flnInfoLogicPtr.getParam(ConvTransposeNames.INSTANCE.getPadOutH()).getInt();
        int outputPadW = flnInfoLogicPtr.getParam(ConvTransposeNames.INSTANCE.getPadOutW()).getInt();
        TensorFlp coeffFlpNew = new TensorFlp(coeffFlp);
        List<Integer> origCoeffShape = coeffFlpNew.getShape();
        double[] paddedDataDimH =  Services.getPaddedData(coeffFlpNew.getData(), origCoeffShape, 0, 0, outputPadH, 0.0);
        List<Integer> coeffShapeAfterPadH =  List.of(origCoeffShape.get(0) + outputPadH, origCoeffShape.get(1), origCoeffShape.get(2), origCoeffShape.get(3));

        double[] paddedDataDimW =  Services.getPaddedData(paddedDataDimH, coeffShapeAfterPadH, 1, 0, outputPadW, 0.0);
        // The final shape adds both paddings, because the dim 1 step started from data that was
        // already padded in H.
        List<Integer> coeffShapeAfterPadW =  List.of(origCoeffShape.get(0) + outputPadH, origCoeffShape.get(1)+outputPadW, origCoeffShape.get(2), origCoeffShape.get(3));
        coeffFlpNew.getDesc().setShape(coeffShapeAfterPadW);
        TensorFlp coeffFlpPadded = new TensorFlp(coeffFlpNew.getDesc(), paddedDataDimW);
        return coeffFlpPadded;
    }
}
