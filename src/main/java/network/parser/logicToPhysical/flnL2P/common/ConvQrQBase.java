/*
 * Turns one logical quantized convolution node (regular, group or dense) into fixed-point
 * constants and parameters. It rescales the bias to 32-bit per-channel exponents, optionally
 * adding compensation for unsigned inputs, and derives coefficient exponents from those bias
 * exponents. It also builds the non-linear or Relu LUT, the Relu high threshold and the output
 * padding parameter. Most instance methods read the shared flnInfoLogicPtr, so it must be set
 * first. transformReluThr fills reluThrHigh, which the Relu branch of setNonLinearParams consumes
 * right after. setPadding sees the coeffDecompLut parameter only if setCoeffDecompLut already ran
 * on the same FlnInfoFxp.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.RegConvNames;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.common.enums.TensorLayout;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.general.ReluServices;
import network.parser.general.Services;
import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffFactorBase;
import network.parser.logicToPhysical.flnL2P.common.services.conv.ConvMLs;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwSupport;

import services.lut.CosineLUT;
import services.lut.GeluLUT;
import services.lut.HardSigmoidLUT;
import services.lut.HardSwishLUT;
import services.lut.PreluLUT;
import services.lut.ReluLUT;
import services.lut.RsqrtLUT;
import services.lut.SigmoidLUT;
import services.lut.SineLUT;
import services.lut.SqrtLUT;
import services.lut.SwishLUT;
import services.lut.TanhLUT;
import services.lut.nlLut;

/**
 * Implements ChwSupport through getOrderToChangeLayoutFromCHWToHWC, which gives the permutation
 * used to move C_H_W tensors into H_W_C order.
 */
public class ConvQrQBase implements ChwSupport {
    protected FlnInfoLogic flnInfoLogicPtrOrig;   // the original logic of the fln
    // modified FLN logic (so we won't need to change the external flninfologic):
    // instead of changing the ML of the flnInfoLogicPtr, we will change the ML of flnInfoLogicPtrPow2MlChanged
    protected FlnInfoLogic flnInfoLogicPtr;   // the main FLN after all the changes
    protected FlnInfoLogic flnInfoLogicPtrPow2MlChanged;   // the ML changed FLN, to aid the main FLN
    /**
     * Signed 16-bit Relu upper threshold in fixed point. It is written only by transformReluThr
     * and read when setNonLinearParams builds the ReluLUT, so it holds a usable value only after
     * that call.
     */
    protected int reluThrHigh;
    protected ConvMLs convMLs;   // a class that gets updated MLs, so that new values can be calculated based on it

    /**
     * Tensor and parameter keys are read once from the RegConvNames singleton when the class
     * loads; they index the input, output, const and param maps of the FLN objects.
     */
    public static final String coeffName = RegConvNames.INSTANCE.getCoeffName();
    public static final String biasName = RegConvNames.INSTANCE.getBiasName();
    public static final String ifmapName = RegConvNames.INSTANCE.getInputName();
    public static final String ofmapName = RegConvNames.INSTANCE.getOutputName();
    public static final String dilationHName = RegConvNames.INSTANCE.getDilationHName();
    public static final String dilationWName = RegConvNames.INSTANCE.getDilationWName();

    public static final String deltaQInfoName = "deltaQInfo";   // name in the ConstDescMap
    public static final String lutName = "lut";

    public static final String resName = RegConvNames.INSTANCE.getResidualName();
    /**
     * Keys of FlnInfoFxp parameters and constants; several of them (padding, coeffDecompLut,
     * activationInExp/OutExp) are written by the setters below.
     */
    public static final String coeffMlPowOf2 = "coeffMlPowOf2";
    public static final String backOffOptim = "backOffOptim";
    public static final String ifmapInName = "ifmapExp";
    public static final String inputUnsignedName = "inputUnsigned";
    public static final String ofmapExpName = "ofmapExp";
    public static final String reluThHighName = RegConvNames.INSTANCE.getReluThHighName();
    public static final String nonLinearName = RegConvNames.INSTANCE.getNonLinearName();
    public static final String activationInExpName = "activationInExp";
    public static final String activationOutExpName = "activationOutExp";
    public static final String paddingName = "padding";
    public static final String outExpValueName = "outExpValue";
    public static final String smallChannelsOptMode = "smallChannelsOptMode";
    public static final String maxCoeffExpName = "maxCoeffExp";
    public static final String coeffUnsignedName = "coeffUnsigned";
    public static final String coeffExpValName = "coeffExpVal";
    public static final String coeffDecompLut = "coeffDecompLut";

    /**
     * Ignores nofBits and always returns 32767, the largest signed 16-bit value.
     */
    public static int getThHigh(int nofBits){
        return 32767;
    }
    /**
     * Converts a floating threshold under the given ML into a fixed-point threshold by delegating
     * to ReluServices.
     */
    public static int getThHigh(double thDbl, double ml, int nofBits, boolean unsigned) {
        return ReluServices.getThHigh(thDbl, ml, nofBits, unsigned);
    }

    protected Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    /**
     * A real residual is taken from the resName input descriptor. Otherwise a dummy 16-bit
     * descriptor is built, and as a side effect a residual input plus related params are
     * registered on flnInfoLogicPtr, not on the argument.
     */
    public Tuple2<EtensorDescriptor, Tensor> transformResidual(FlnInfoLogic flnInfoLogic) throws RuntimeException {
        if (isRes(flnInfoLogic)) {
            return FlnInfoFxp.transformDescUseSerInfo(flnInfoLogic.getInput(resName));
        } else {
            ConstInfo etensorDesc = createDummyResidualEtensor(flnInfoLogic);
            return new Tuple2<>(etensorDesc.descriptor, etensorDesc.etensor.getExp());
        }
    }

    /**
     * Counts inputs rather than looking up resName, so any second input of any name makes the node
     * count as residual.
     */
    protected boolean isRes(FlnInfoLogic flnInfoLogic) {
        if (flnInfoLogic.getInputMap().size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns 1/hw as a (mantissa, exponent) pair with nofBits-1 fraction bits, so that value =
     * mantissa / 2^(nofBits-1) * 2^exp. For hw=49 and nofBits=8: log2(1/49) ≈ -5.61, exp=-5,
     * ml=1/32, (1/49)*32*128 ≈ 83.6, giving (84,-5).
     */
    public static Tuple2<Integer, Integer> getNormFact(int nofBits, int hw) {
        double log2OneDivHw = Calc.log2(1d / hw);
        double ceilLog2OneDivHw = Math.ceil(log2OneDivHw);
        int exp = (int) ceilLog2OneDivHw;
        // When 1/hw is an exact power of two, the exponent is raised by one so the ratio is 0.5,
        // not 1. For hw=64 this gives exp=-5 and mantissa 64; without the bump the mantissa would
        // be 128 and clamp to 127.
        if (log2OneDivHw == ceilLog2OneDivHw) {
            exp = exp + 1;
        }

        double ml = Math.pow(2, exp);
        int mantisa = Math.min((int) (Math.round((1d / hw) / ml * Math.pow(2, nofBits - 1))), (int) (Math.pow(2, nofBits - 1) - 1));
        Tuple2<Integer, Integer> output = new Tuple2<>(mantisa, exp);
        return output;
    }

    /**
     * Coefficients are scaled by factors taken from their own descriptor.
     */
    public static TensorFlp getUpdateCoeffFlp(TensorFlp coeffflp){
        return getUpdateFlp(coeffflp, coeffflp.getDesc(), true);
    }

    /**
     * The bias is scaled by the coefficient descriptor's factors, so it is rescaled per output
     * channel exactly like the coefficients.
     */
    public static TensorFlp getUpdateBiasFlp(TensorFlp biasFlp, TensorDescFlp coeffFlp){
        return getUpdateFlp(biasFlp, coeffFlp, false);
    }

    // after we normalized the coeffs and bias, calculate a factor to multiply them (and different/as a result decrease ml to the next power of 2)
    private static TensorFlp getUpdateFlp(TensorFlp flp, TensorDescFlp coeffflp, boolean coeffOrBias){
        TensorFlp flpAfterUpdateMl = new TensorFlp(flp);
        double[] factors = CoeffFactorBase.getCoeffFactorInverted(coeffflp);
        int i = 0;
        Shape tensorShape = new Shape(flp.getShape());
        // totalSize is the product of every dimension but the last, so m is the size of the last
        // (output-channel) dimension. For shape [3,3,16,64]: totalSize=144 and m=64, and element i
        // takes factors[i % 64], since the last dimension varies fastest.
        int totalSize = tensorShape.getSubShape(0, tensorShape.getNumOfDim() - 1).getTotalSize();
        int m = tensorShape.getTotalSize() / totalSize;
        for(double val : flpAfterUpdateMl.getData()){
            flpAfterUpdateMl.getData()[i] = val * factors[i % m];
            i++;
        }
        i = 0;
        // ML entries are indexed in step with factors and, for the bias, with data, so one ML per
        // channel is assumed.
        for(double mlVal : flpAfterUpdateMl.getMl()){      // for each ml
            double roundMl;
            if(coeffOrBias){
                // The coefficient ML becomes the smallest power of two not below ml*factor; for
                // example ml*factor=0.3 gives 0.5.
                roundMl = Math.pow(2, Math.ceil(Calc.log2(mlVal * factors[i])));    // in case of coeffs we need the multiplier factors (from normalization)
            }
            else {
                // The bias ML is taken from the already scaled value, e.g. |5.3| → 8, so each bias
                // value fits under its ML.
                roundMl = Math.pow(2, Math.ceil(Calc.log2(Math.abs(flpAfterUpdateMl.getData()[i]))));    // bias ml <= maxOfAbsOfData
            }
            flpAfterUpdateMl.getMl().set(i++, roundMl);
        }
        return flpAfterUpdateMl;
    }




    protected ConstInfo transformBias(TensorFlp biasFlp, TensorDescFlp
            ifmapDescFlp, TensorDescFlp ofmapDescFlp, TensorFlp coeffFlp, int backoffOpt) throws RuntimeException {
        // Only the coefficients are renormalized here; the bias keeps the MLs it was passed with.
        coeffFlp = getUpdateCoeffFlp(coeffFlp);
        int nofCh = biasFlp.getData().length;
        boolean unsigned = ifmapDescFlp.getUnsigned();
        Etensor biasEtensor = Services.tensorFlpToEtensor(biasFlp, false, false);
        biasEtensor = Services.repeatExp(biasEtensor, 0);
        biasEtensor = Services.reshape(biasEtensor, Shape.of(1, 1, nofCh), Shape.of(1, 1, nofCh));
        int convOfmapBits = 32;
        // An unsigned ifmap is counted with one less exponent, matching the same adjustment in
        // getCoeffExpDataAfterOpt.
        int ifmapExp = unsigned ? ifmapDescFlp.getExp()[0] - 1 : ifmapDescFlp.getExp()[0];
        int ifmapNBits = ifmapDescFlp.getNBits();
        // Number of ofmap lanes in one 256-bit SIMD word, e.g. 32 for an 8-bit ofmap or 16 for a
        // 16-bit one; exponent and mantissa vectors are padded to multiples of it.
        int ofmapSimdSize = 256 / ofmapDescFlp.getNBits(); // SIMD Data width = 256
        int[] coeffExp = coeffFlp.getDesc().getPaddedExp(ofmapSimdSize);
        int sdspProcessingNumOfBits = Provider.converterProvider.getConvQReluQAdvisor().sdspProcessingNumOfBits(coeffFlp.getNBits(), ifmapNBits);
        int[] biasInExp = biasFlp.getDesc().getPaddedExp(ofmapSimdSize);
        int ochFlp = biasEtensor.getMant().getDimSize(2);
        // Pads the channel axis (dim 2) with zeros up to the SIMD multiple, so the mantissa vector
        // has as many entries as the padded exponent vectors; 40 channels with 32 lanes become 64.
        biasEtensor = Etensor.padding(biasEtensor, 2, 0, Services.getPadRequired(ochFlp, ofmapSimdSize), 0, 0, true);
        int[] biasInMantVec = biasEtensor.getMant().getData();
        boolean[] isAllCoeffPerOchAreZeros = Services.checkIfAllCoeffPerOchAreZeros(coeffFlp);
        boolean[] zeroBias = Services.checkIfBiasIsZero(biasFlp.getData());
        // New per-channel bias exponents are chosen from the ifmap and coefficient exponents and
        // the accumulator width. The zero-bias and all-zero-coefficient flags let such channels be
        // handled separately.
        int[] biasOutExp = Services.getFixedBiasExp(ifmapExp, ifmapNBits, coeffExp, sdspProcessingNumOfBits,
                biasInExp, isAllCoeffPerOchAreZeros,  zeroBias, backoffOpt);
        // Re-expresses each bias mantissa at 32 bits under its new exponent; the results are kept
        // as longs so they are narrowed only once, after any compensation is added.
        long[] bias32BitAndNewExpLong = Services.changeBitsAndExp(biasInMantVec, biasFlp.getNBits(), biasInExp, convOfmapBits, biasOutExp, false, false);
        boolean unsignedBiasCompensation = Provider.converterProvider.getConvQReluQAdvisor().addUnsignedIfmapBiasCompensation(unsigned);
        // When the advisor asks for it (decided from ifmap signedness), the per-channel
        // compensation from getCompensation is converted at the same bias exponents, padded with
        // zeros to the SIMD multiple and added elementwise.
        if(unsignedBiasCompensation) {
            List<Long> compensation = new ArrayList<>();
            compensation.addAll(Services.double2SignLongList(getCompensation(ifmapDescFlp,coeffFlp), biasOutExp, convOfmapBits));
            compensation.addAll(Collections.nCopies(Services.getPadRequired(compensation.size(), ofmapSimdSize), 0L));
            long[] biasNew = Calc.vecAdd(Calc.listTarrayLong(compensation), bias32BitAndNewExpLong);
            bias32BitAndNewExpLong = biasNew;
        }
        // The single narrowing of the combined longs back to 32-bit int mantissas.
        int[] bias32BitAndNewExp = Services.long2intquant(bias32BitAndNewExpLong, convOfmapBits, false, true);
        Tensor mantScalar = new Tensor(biasEtensor.getMant().getShape(), bias32BitAndNewExp, convOfmapBits);
        Tensor expScalar = new Tensor(biasEtensor.getExp().getShape(), biasOutExp, convOfmapBits);
        Etensor bias32bEtensor = new Etensor(mantScalar, expScalar);
        // The per-channel 32-bit bias is spread into SIMD layout along axis 2 and described as a
        // virtual FLP tensor at the bias's own static address.
        Etensor biasSimdEtensor = Services.scalar2Simd(bias32bEtensor, 2);
        int mantAddr = biasFlp.getDesc().getStaticAddr();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(biasSimdEtensor, mantAddr, EtensorType.FLP_VIRTUAL, 3);
        ConstInfo constInfo = new ConstInfo(etensorDescriptor, biasSimdEtensor);
        return constInfo;
    }

    /**
     * Recomputes the updated bias and coefficient MLs from flnInfoLogicPtr on every call and
     * returns the per-channel coefficient exponents chosen by getFixedCoeffExp. Regular format
     * uses the unpadded exponents; SIMD format uses exponents padded to 32 channels.
     */
    protected int[] getCoeffExpDataAfterOpt(boolean regularFormatOrSimd) {
        TensorFlp biasFlp = flnInfoLogicPtr.getConst(biasName);
        TensorFlp coeffFlp = flnInfoLogicPtr.getConst(coeffName);
        biasFlp = getUpdateBiasFlp(biasFlp, coeffFlp.getDesc());       // apply the new bias ml
        coeffFlp = getUpdateCoeffFlp(coeffFlp);         // apply the new coeff ml
        TensorDescFlp ifmapDescFlp = flnInfoLogicPtr.getInput(ifmapName);
        int ifmapExp = ifmapDescFlp.getUnsigned() ? ifmapDescFlp.getExp()[0] - 1 : ifmapDescFlp.getExp()[0];
        int ifmapNBits = ifmapDescFlp.getNBits();

        int[] coeffExpData;
        int[] biasInExp;
        if (regularFormatOrSimd) { // in regular format (not SIMD) when make the optimization on exp instead
            coeffExpData = coeffFlp.getDesc().getExp();  // we use the padded exp in the etensor, why?
            biasInExp = biasFlp.getDesc().getExp();
        } else {
            coeffExpData = coeffFlp.getDesc().getPaddedExp(32);
            biasInExp = biasFlp.getDesc().getPaddedExp(32);
        }
        // 8 is passed as the coefficient width whatever the stored width, so the accumulator
        // back-off always assumes 8-bit coefficients.
        int coeffNBitsAfterDecompression = 8;   // the value of the coeffNBits saved after decompression

        boolean[] zeroBias = Services.checkIfBiasIsZero(biasFlp.getData());
        boolean[] isAllCoeffPerOchAreZeros = Services.checkIfAllCoeffPerOchAreZeros(coeffFlp);
        int[] coeffData = getFixedCoeffExp(ifmapExp, ifmapNBits, coeffExpData,
                coeffNBitsAfterDecompression, biasInExp, isAllCoeffPerOchAreZeros, zeroBias);

        return coeffData;
    }

    protected Shape getCoeffExpShape(Etensor coeffEtensorSimd, boolean regularOrSimdFormat) {
        // By default the output channels are the last dimension; a group conv uses dim 3 (OutG)
        // instead.
        int chNum = coeffEtensorSimd.getNofDim() - 1;
        if (isGroupConv()) {    // group conv
            chNum = 3; // [H,W,InG,OutG,G]
        }
        int nofBits = coeffEtensorSimd.getMant().getNofBits();
        // coeffExpSimd is 32 for every bit width.
        double coeffExpSimd = (nofBits == 8) ? 32 : 32;
        int nofOch = coeffEtensorSimd.getMant().getDimSize(chNum);
        // For coefficients below 8 bits in SIMD format, the channel count is multiplied by
        // dim0/32; e.g. dim0=64 with 16 channels gives 32.
        if (nofBits < 8) {
            if (!regularOrSimdFormat) {  // in SIMD format
                int nofOchInSimd = (int) (coeffEtensorSimd.getMant().getDimSize(0) / coeffExpSimd);
                nofOch = nofOchInSimd * coeffEtensorSimd.getMant().getDimSize(chNum);
            }
        }

        if (regularOrSimdFormat) {
            Shape coeffExpShape = Shape.of(1, 1, 1, nofOch);
            return coeffExpShape;
        } else {
            // SIMD shape is [32,1,1,1,ceil(nofOch/32)], e.g. 40 channels → [32,1,1,1,2], whose 64
            // elements match exponents padded to 32 channels.
            int expOutChannels = (int) Math.ceil(nofOch / coeffExpSimd);
            Shape coeffExpShape = Shape.of((int) coeffExpSimd, 1, 1, 1, expOutChannels);
            return coeffExpShape;
        }
    }

    protected Etensor getCoeffExpFixedEtensor(Etensor coeffEtensorSimd, boolean regularOrSimdFormat) {  // get the new exp and create an etensor with it
        // The exponent data and the shape are derived separately, so the exponent count must equal
        // the shape's total size for the Tensor to match.
        int[] coeffData = getCoeffExpDataAfterOpt(regularOrSimdFormat);
        Shape coeffExpShape = getCoeffExpShape(coeffEtensorSimd, regularOrSimdFormat);
        int coeffExpBits = 8;
        Tensor coeffExpTensor = new Tensor(coeffExpShape, coeffData, coeffExpBits);
        Etensor coeffExp = new Etensor(coeffExpTensor);
        return coeffExp;
    }


    protected ConstInfo optExpValuesAndGetCoeffExp(Etensor coeffEtensorSimd, EtensorDescriptor etensorDescriptor) {

        // Always builds the exponents in SIMD format.
        Etensor coeffExp = getCoeffExpFixedEtensor(coeffEtensorSimd,false);
        ConstInfo constInfoExp = getConstInfoOfCoeffExp(coeffExp, etensorDescriptor);
        return constInfoExp;
    }

    protected ConstInfo getConstInfoOfCoeffExp(Etensor coeffExp, EtensorDescriptor etensorDescriptor) {
        // The exponent tensor descriptor is placed in the L2 bank relative to the mantissa
        // descriptor.
        TensorDescriptor coeffExpTd = Services.calcExpAfterMantTd(etensorDescriptor.getMant(),
                coeffExp.getMant().getShape(), coeffExp.getMant().getNofBits(), MemBankNames.L2, 4); //TODO: fluctuate/fill exp address in compiler
        EtensorDescriptor coeffExpDescriptor = new EtensorDescriptor(coeffExpTd);

        ConstInfo constInfoExp = new ConstInfo(coeffExpDescriptor, coeffExp);
        return constInfoExp;
    }

    protected TensorLayout getInTensorLayot() {
        return flnInfoLogicPtr.getInput(ifmapName).getTensorLayout();
    }

    protected TensorLayout getKernelTensorLayot() {
        return flnInfoLogicPtr.getConst(coeffName).getDesc().getTensorLayout();
    }

    // if the bias is zero, the coeff exp is not involved in finding the maximum value
    protected int[] getFixedCoeffExp(int origIfmapExp, int ifmapNumOfBits, int[] origCoeffExp,
                                     int coeffNBits, int[] origBiasExp, boolean[] isAllCoeffPerOchAreZeros, boolean[] zeroBias) {
        int convOfmapBits = 32;
        // TBD for now compiler expect coeff in simd.
        int backoffPsum = convOfmapBits - ifmapNumOfBits - coeffNBits + 1;
        // Candidate exponent = biasExp - (ifmapExp + backoff). With biasExp 10, ifmapExp -4 and
        // backoff 17: 10-13 = -3.
        int[] newCoeffExp = Calc.vecSubtract(origBiasExp, origIfmapExp + backoffPsum);
        // newCoeffExp has as many entries as origBiasExp, so origCoeffExp must be at least that
        // long, and zeroBias must cover every index below nofOchOrig.
        int nofOchOrig = isAllCoeffPerOchAreZeros.length;
        for (int i = 0; i < newCoeffExp.length ; i++) {
            // With a decompression LUT present, every channel keeps its original exponent; this
            // check is the same on every iteration.
            if (!flnInfoLogicPtr.getConst(coeffName).getDesc().getRecurrentValues().isEmpty()) { // case of coeffDecompLut
                newCoeffExp[i] = origCoeffExp[i];
            } else if (i >= nofOchOrig) {
                newCoeffExp[i] = Math.max(newCoeffExp[i], origCoeffExp[i]);
            // in case bias is zero use prev val uncorrelated to other channels that may have non zero bias
            } else if (zeroBias[i]) {
                newCoeffExp[i] = origCoeffExp[i];
                // unless all coeffs connected to this OFM channel are zeros
            } else if (!isAllCoeffPerOchAreZeros[i]) {
                newCoeffExp[i] = Math.max(newCoeffExp[i], origCoeffExp[i]);
            }
        }
        return newCoeffExp;
    }

    /**
     * Tiles Data from currShape up to expandToShape. The repeat count of each dimension is their
     * quotient, e.g. [1,1,1,64] to [3,3,16,64] repeats by [3,3,16,1]. Data must hold exactly
     * currShape's total size.
     */
    protected int[] getExpandedExp(List<Integer> currShape, List<Integer> expandToShape, int[] Data, int numOfBits) {

        // Only the ranks are checked, and only through TestOptions.
        TestOptions.getInstance().assertion(currShape.size() == expandToShape.size()
                ,"currShape is " +  currShape + " and expand shape is: " + expandToShape);
        List<Integer> expRepShape = Shape.div(new Shape(expandToShape), new Shape(currShape)).getDimSizes();
        Tensor expNewTensor = new Tensor(new Shape(currShape), Data, numOfBits);
        expNewTensor = Tensor.rep(expNewTensor, new Shape(expRepShape));
        return expNewTensor.getData();
    }

    private boolean isGroupConv() {
        return flnInfoLogicPtr.getFlnType().equals(FlnType.ConvGrQReluQ);
    }

    //the coeffMant dims - C_in, Kh, Kw, C_out
    private List<Integer> getShapeOfCurrExp(Shape coeffMantShape, Shape coeffExpShape, Shape coeffExpMantShape, boolean forCoeffExpETensor) {
        // Both branches return the exponent shape, so expansion always starts from the exponent
        // layout.
        if (forCoeffExpETensor) {
            return coeffExpShape.getDimSizes();
        } else {
            return coeffExpShape.getDimSizes();
        }
    }

    private List<Integer> getShapeToExpTo(Shape coeffMantShape, Shape coeffExpShape, Shape coeffExpMantShape, boolean forCoeffExpETensor) {
        // The true branch expands the exponents to the full mantissa shape, one exponent per
        // coefficient. The false branch targets the exponent shape itself, so every repeat factor
        // is 1.
        if (forCoeffExpETensor) {
            return coeffMantShape.getDimSizes();
        } else {
            return coeffExpShape.getDimSizes();
        }
    }


    /**
     * Moves every coefficient mantissa from its old exponent to its new one at the same bit width.
     * Old and new exponents are tiled element for element onto the mantissa shape first, so each
     * mantissa is shifted by its own channel's difference; the result is then narrowed back to the
     * coefficient width.
     */
    protected Etensor getEtensorWithUpdateCoeffMantDataWithNewExp(int[] coeffMantOrig, int[] newCoeffExpData
            , int[] origCoeffExpData, Shape coeffMantShape, Shape coeffExpShape, Shape coeffExpMantShape) {

        TensorFlp coeffFlp = flnInfoLogicPtr.getConst(coeffName);

        int[] expNewDataWithRep = getExpandedExp(getShapeOfCurrExp(coeffMantShape, coeffExpShape, coeffExpMantShape, true),
                getShapeToExpTo(coeffMantShape, coeffExpShape, coeffExpMantShape, true), newCoeffExpData, coeffFlp.getNBits());

        int[] expOldDataWithRep = getExpandedExp(getShapeOfCurrExp(coeffMantShape, coeffExpShape, coeffExpMantShape, true),
                getShapeToExpTo(coeffMantShape, coeffExpShape, coeffExpMantShape, true), origCoeffExpData, coeffFlp.getNBits());

        long[] coeffNewMantLong = Services.changeBitsAndExp(coeffMantOrig, coeffFlp.getNBits(),
                expOldDataWithRep, coeffFlp.getNBits(), expNewDataWithRep, false, false);
        int[] coeffNewMantData = Services.long2intquant(coeffNewMantLong, coeffFlp.getNBits(), false, true);

        //for coeffExp data - need expand without repeat
        int[] expNewDataWithRepForExp = getExpandedExp(getShapeOfCurrExp(coeffMantShape, coeffExpShape, coeffExpMantShape, false),
                getShapeToExpTo(coeffMantShape, coeffExpShape, coeffExpMantShape, false), newCoeffExpData, 32);

        Tensor coeffMantWithUpdatedData = new Tensor(new Shape(coeffMantShape), coeffNewMantData, coeffFlp.getNBits());
        Tensor coeffExpWithUpdatedData = new Tensor(new Shape(coeffExpShape), expNewDataWithRepForExp, 8);

        return new Etensor(coeffMantWithUpdatedData, coeffExpWithUpdatedData);
    }

    /**
     * Per output channel, sums the floating coefficients and scales the sum by ifmapML/2.
     * transformBias adds the result to the bias for unsigned inputs when the advisor asks for it.
     */
    public static double[] getCompensation(TensorDescFlp ifmapDescFlp, TensorFlp coeffFlp) throws RuntimeException {
        double ifmapML = ifmapDescFlp.getMl().get(0);
        int mlIdx = coeffFlp.getDesc().getShape().size() - 1;
        // For a regular conv or dense layer the last dimension is the channel count with group
        // size 1. A 5-dimensional shape is read as [H,W,I,OutG,G], so groups come from dim 4 and
        // the per-group size from dim 3.
        int numGroups = coeffFlp.getDesc().getShape().get(mlIdx);  /// 3-D, group size = 1
        int GroupSize = 1;
        boolean isGroupConv = coeffFlp.getDesc().getShape().size() == 5; // gConv = HWICOCG
        if (isGroupConv) {
            numGroups = coeffFlp.getDesc().getShape().get(4);   // group conv;
            GroupSize = coeffFlp.getDesc().getShape().get(3);

        }
        int numOfDims = coeffFlp.getDesc().getShape().size();
        int numOfZerosToComp = 0;
        // Counts the zero input channels added by padding. For dense it pads cIn to a multiple of
        // 16/nBits; for conv it pads cIn to 32 and multiplies by kh*kw, e.g. cIn=20 in a 3×3
        // kernel gives 12*9=108.
        if (numOfDims == 2) {  // dense
            int cIn = coeffFlp.getDesc().getShape().get(0);
            numOfZerosToComp = Services.getPadRequired(cIn, 16 / coeffFlp.getDesc().getNBits());
        } else {              //conv
            int cIn = coeffFlp.getDesc().getShape().get(2);
            int kh = coeffFlp.getDesc().getShape().get(0);
            int kw = coeffFlp.getDesc().getShape().get(1);
            numOfZerosToComp = Services.getPadRequired(cIn, 32) * kh * kw;
        }
        double[] newCoeffData = coeffFlp.getData();
        // Coefficients are stored with output channels varying fastest, so one filter's entries
        // sit numGroups*GroupSize apart. For [3,3,16,64]: filterSize=144, and compensation[f] sums
        // the 144 entries with index % 64 == f.
        int filterSize = newCoeffData.length / (numGroups * GroupSize);
        double[] compensation = new double[numGroups * GroupSize];
        for (int filter = 0; filter < numGroups; filter++) {  // filter = OutChannels / GroupSize.
            for(int j = 0; j < GroupSize; j++){
                for (int i = 0; i < filterSize; i++) {
                    double currCoeffData = newCoeffData[i * GroupSize * numGroups + j * numGroups + filter];
                    compensation[filter * GroupSize + j] += currCoeffData;
                }
                // compensate for zeros added in case of padding of channels
                if (!coeffFlp.getDesc().getRecurrentValues().isEmpty() && coeffFlp.getDesc().getFixedRecurrentValues().get(0) != 0) {
                    for (int i = 0; i < numOfZerosToComp; i++) {
                        double currCoeffData = coeffFlp.getDesc().getFixedRecurrentValues().get(0);
                        compensation[filter * GroupSize + j] += currCoeffData / (1 << 7) * coeffFlp.getMl().get(filter);
                    }
                }
                compensation[filter * GroupSize + j] = compensation[filter * GroupSize + j] * (ifmapML / 2);  // ML calculation
            }
        }
        return compensation;
    }


    protected void setCoeffDecompLut(FlnInfoFxp flnInfoFxpPtr){
        // save the coeffDecompLut in case we use it
        TensorFlp coeffTensor = flnInfoLogicPtr.getConst(coeffName);
        // With recurrent values, a table of 2^nBits entries is stored. With 2- or 4-bit
        // coefficients and none, an empty list is stored. At other widths nothing is set, and
        // setPadding tests only whether the key exists, so even the empty list turns its padding
        // on.
        if (!coeffTensor.getDesc().getRecurrentValues().isEmpty()) {
            List<Integer> coeffDecompLutIntList = coeffTensor.getDesc().getFixedRecurrentValues();
            List<Integer> coeffDecompLutForDsp = createCoeffDecompLutInt(coeffDecompLutIntList, coeffTensor.getNBits());
            flnInfoFxpPtr.setParam(coeffDecompLut, coeffDecompLutForDsp);

        } else if (coeffTensor.getNBits() == 2 || coeffTensor.getNBits() == 4) {
            flnInfoFxpPtr.setParam(coeffDecompLut, new ArrayList<>());
        }
    }

    protected static List<Integer> createCoeffDecompLutInt(List<Integer> coeffDecompLut, int numOfCoeffBits) {
        // The table has 2^numOfCoeffBits entries, e.g. 16 for 4 bits. The input fills the leading
        // slots and the rest stay 0. An input longer than the table makes ArrayList.set throw
        // IndexOutOfBoundsException.
        int tableSize = (int) Math.pow(2, numOfCoeffBits);
        List<Integer> coeffDecompLutInt = new ArrayList<>(Collections.nCopies(tableSize, 0));
        for (int i = 0; i < coeffDecompLut.size(); i++) {
            int value= coeffDecompLut.get(i); //TODO: for ternary, maybe use the lut values, ignore the decomp while running. no need to fill negative table.maybe skip?
            coeffDecompLutInt.set(i,value);
        }
        return coeffDecompLutInt;
    }

    protected void setNonLinearParams(FlnInfoFxp flnInfoFxpPtr, int lutOffset) {
        nlLut lut = null;
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);
        String nonLinearFunc = flnInfoLogicPtr.getParam(nonLinearName).getString();
        int outExp = ofmapDesc.getExp()[0];
        boolean outUnsigned = ofmapDesc.getUnsigned();
        double outMl = ofmapDesc.getMl().get(0);

        // Every function except Relu reads the input-ML parameter. Relu instead runs
        // transformReluThr, which sets reluThrHigh just before the ReluLUT reads it.
        switch (nonLinearFunc) {
            case "Tanh":
                double inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                lut = new TanhLUT(inLutML, outUnsigned);
                break;
            case "Gelu":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                boolean approx = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getGeluApproxName()).getBoolean();
                lut = new GeluLUT(inLutML, outUnsigned, outMl, approx);
                break;
            case "Sigmoid":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                lut = new SigmoidLUT(inLutML);
                break;
            case "Swish":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                double addValue = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinAddValueName()).getDouble();
                lut = new SwishLUT(inLutML, outMl, addValue, outUnsigned, 16, inLutML >= 8.);
                break;
            case "HardSwish":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                addValue = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinAddValueName()).getDouble();
                lut = new HardSwishLUT(inLutML, outMl, addValue, outUnsigned);
                break;
            case "Prelu":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                double alpha = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getPReluAlphaName()).getDouble();
                addValue = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinAddValueName()).getDouble();
                lut = new PreluLUT(inLutML, alpha, addValue, outUnsigned);
                break;
            case "Rsqrt":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                // the output lut ML is 2^outExp
                double outLutML = Math.pow(2, outExp);
                lut = new RsqrtLUT(inLutML, outLutML);
                break;
            case "Sqrt":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                lut = new SqrtLUT(inLutML);
                break;
            case "Sin":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                lut = new SineLUT(inLutML,outUnsigned);
                break;
            case "Cos":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                lut = new CosineLUT(inLutML,outUnsigned);
                break;
            case "HardSigmoid":
                inLutML = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble();
                double hardSigmoidAlpha = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getHardSigmoidAlphaName()).getDouble();
                addValue = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinAddValueName()).getDouble();
                lut = new HardSigmoidLUT(inLutML, hardSigmoidAlpha, addValue);
                break;
            case "Relu":
                double reluThrMl = transformReluThr(flnInfoLogicPtr);
                lut = new ReluLUT(reluThrHigh, 0, reluThrMl);
                // Virtual when the advisor reports the Relu LUT in use, otherwise none; this
                // matches getLutSize giving 1 or 0 vectors.
                if (Provider.converterProvider.getConvQReluQAdvisor().reluLutInUse()) lut.setEtensorType(EtensorType.FLP_VIRTUAL);
                else lut.setEtensorType(EtensorType.FLP_NONE);
                // note: in case of unsigned, we will use exp when scaling so use shift back to change back the input
                break;
            default:
                // An unknown name returns before any constant or parameter is written; the assert
                // fires only when assertions are enabled.
                assert false : "non linear function name doesn't exist";
                return;

        }


        //updating only non relu, were for relu expected to have input value already shifted back correctly by qupdate loMl

        if(!nonLinearFunc.equals("Relu") && flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinearInputUnsignedName()).getBoolean()) {
            lut.setInputUnsigned();
        }

        // The LUT constant sits at the extra static address plus lutOffset*32; the LUT's input and
        // output exponents are published alongside it as parameters.
        flnInfoFxpPtr.setConst(lutName, Provider.converterProvider.getServicesAdvisor().createLut(lut, (flnInfoFxpPtr.getExtraStaticAddr()  + lutOffset * 32)));
        flnInfoFxpPtr.setParam(activationInExpName, lut.getExpIn());
        flnInfoFxpPtr.setParam(activationOutExpName, lut.getExpOut());

    }

    protected void setPadding(FlnInfoFxp flnInfoFxpPtr){
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);
        String nonLinearFunc = flnInfoLogicPtr.getParam(nonLinearName).getString();
        // A missing add-value parameter counts as 0, so it does not by itself require padding.
        double addValue = flnInfoLogicPtr.getParamMap().containsKey(RegConvNames.INSTANCE.getNonLinAddValueName()) ? flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getNonLinAddValueName()).getDouble() : 0.0;
        SbData ofmap = flnInfoFxpPtr.getOutput(ofmapName).getSbData();

        int simdAxis = FlnInfoFxp.getPhySimdIndex(ofmapDesc);
        int padding = 0;

        // With SIMD on axis 1, padding is mantissa dim 0 minus dim 3. With axis 2, it is dim0*dim3
        // minus the physical size, e.g. 32*2-40 = 24. Any other axis gives 0.
        if(simdAxis == 1){
            padding = ofmap.getMant().getDimSizes(0) - ofmap.getMant().getDimSizes(3); // in 256B
        }
        else if(simdAxis == 2) {
            padding = ofmap.getMant().getDimSizes(0) * ofmap.getMant().getDimSizes(simdAxis + 1) - ofmapDesc.getPhysicalShape().get(simdAxis);
        }
        // Padding is kept only when a decompression LUT parameter exists, the add value is
        // nonzero, or the function is Sigmoid or Rsqrt; otherwise 0 is stored.
        boolean isNeededPadding = flnInfoFxpPtr.getParamMap().containsKey(coeffDecompLut) || addValue != 0 || nonLinearFunc.equals("Sigmoid") || nonLinearFunc.equals("Rsqrt");

        padding = isNeededPadding ? padding : 0;

        flnInfoFxpPtr.setParam(paddingName, padding);

    }

    protected List<Integer> getMaxCoeffExp(FlnInfoFxp flnInfoFxpPtr){
        List<Integer> maxCoeff = new ArrayList<>();
        int[] data = flnInfoFxpPtr.getConst(deltaQInfoName).getEtensor().getMant().getData();
        // Needs the deltaQInfo constant to be already set. The count is capped by both coeff dim 3
        // and the data length; e.g. 40 gives two blocks, [0..31] and [32..39]. A count of 0 yields
        // an empty list.
        int numOfElements = Math.min(flnInfoLogicPtr.getConst(coeffName).getShape().get(3), flnInfoFxpPtr.getConst(deltaQInfoName).getEtensor().getMant().getData().length);
        int numOfChannels = (int) Math.ceil(numOfElements / 32d);
        int startIdx = 0;
        for(int j = 0; j < numOfChannels; j++) { // iterates over channels of simd
            int max = data[startIdx];
            // The last block may be shorter than 32; the next block always starts 32 further on.
            int size = (j == numOfChannels - 1) ? numOfElements - startIdx : 32; // in case of group conv, more elements than num of output channels that we need
            for (int i = startIdx + 1; i < startIdx + size ; i++){
                max = Math.max(max, data[i]);
            }
            maxCoeff.add(max);
            startIdx += 32;
        }
        return maxCoeff;
    }

    protected double transformReluThr(FlnInfoLogic flnInfoLogicPtr) {
        TensorDescFlp ofmapFlp = flnInfoLogicPtr.getOutput(ofmapName);
        boolean resFlag = flnInfoLogicPtr.getInputMap().containsKey(RegConvNames.INSTANCE.getResidualName());
        boolean isReluThrExist = flnInfoLogicPtr.getParamMap().containsKey(reluThHighName);
        boolean isConvOutMlExist = flnInfoLogicPtr.getParamMap().containsKey(RegConvNames.INSTANCE.getConvOutputMl());
        boolean isReluOutMlExist = flnInfoLogicPtr.getParamMap().containsKey(RegConvNames.INSTANCE.getReluOutputMl());
        // Each missing parameter falls back to the FLN output ML.
        double flnOutMl = ofmapFlp.getMl().get(0);
        double thHighDouble = flnOutMl;
        if (isReluThrExist) {
            thHighDouble = flnInfoLogicPtr.getParam(reluThHighName).getDouble();
        }
        double mlBeforeRelu = flnOutMl;
        if (isConvOutMlExist) {
            mlBeforeRelu = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getConvOutputMl()).getDouble();
        }
        // A residual input requires the resBeforeReluFlag parameter. When the add happens before
        // Relu, the ML before Relu is the add output ML.
        if (resFlag && flnInfoLogicPtr.getParam("resBeforeReluFlag").getBoolean()) {
            double addOutMl = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getAddOutputMl()).getDouble();
            mlBeforeRelu = addOutMl;
        }

        double reluOutMl = flnOutMl;
        if (isReluOutMlExist) {
            reluOutMl = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getReluOutputMl()).getDouble();
        }
        // With the residual added after Relu and no explicit threshold, the start value is the
        // Relu output ML instead of the FLN output ML.
        if (resFlag && !flnInfoLogicPtr.getParam("resBeforeReluFlag").getBoolean() && !isReluThrExist) {
            thHighDouble = reluOutMl;
        }

        // The threshold is the smallest of the three values. E.g. threshold 6, Relu output ML 6
        // and conv ML 8 give 6, which is converted to 16-bit signed under the Relu ML.
        thHighDouble = Math.min(Math.min(thHighDouble, reluOutMl), mlBeforeRelu);
        double reluThrMl = getReluMl(flnInfoLogicPtr);
        reluThrHigh = getThHigh(thHighDouble, reluThrMl, 16, false);
        return reluThrMl;
    }

    public double getReluMl(FlnInfoLogic flnInfoLogicPtr) {
        boolean resFlag = flnInfoLogicPtr.getInputMap().containsKey(RegConvNames.INSTANCE.getResidualName());
        // resBeforeReluFlag is read even without a residual input, so it must always be present;
        // the conv output ML parameter must also exist unless the add comes before Relu.
        boolean resBeforeRelu = flnInfoLogicPtr.getParam("resBeforeReluFlag").getBoolean();

        double reluThrMl;
        if (resFlag && (resBeforeRelu)) { // add flag
            reluThrMl = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getAddOutputMl()).getDouble();
        } else {
            reluThrMl = flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getConvOutputMl()).getDouble();
        }
        return reluThrMl;
    }

    protected ConstInfo createDummyResidualEtensor(FlnInfoLogic flnInfoLogic) {
        // The dummy shape is the transformed ofmap mantissa shape with the SIMD lane count
        // (256/ofmap bits, e.g. 32 for 8-bit) put in front, described at 16 bits.
        ArrayList<Integer> descShapeArrList = new ArrayList<>(((EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(flnInfoLogic.getOutput(ofmapName)).first).getMant().getShape().getDimSizes());
        int ofmapNumOfBits = flnInfoLogic.getOutput(ofmapName).getNBits();
        int simdSize = 256 / ofmapNumOfBits;
        descShapeArrList.add(0, simdSize);
        ConstInfo etensorDesc = Services.createNoneDesc(new Shape(descShapeArrList), 16);
        // Registers the ofmap descriptor (dynamic address 0) as a residual input on
        // flnInfoLogicPtr and marks it as added after Relu. Afterwards isRes is true, and
        // transformReluThr takes the residual-after-Relu path.
        TensorDescFlp resFlpLogic = new TensorDescFlp(flnInfoLogic.getOutput(ofmapName));
        resFlpLogic.setDynamicAddr(0);
        flnInfoLogicPtr.setInput(resName, resFlpLogic);
        flnInfoLogicPtr.setParam("resBeforeReluFlag", false);
        flnInfoLogicPtr.setParam(RegConvNames.INSTANCE.getAddOutputMl(), -1);
        return etensorDesc;
    }

    protected int getDeltaQInfoSize(){
        // Two entries per block of 32 output channels, rounded up: 40 channels → roundUp 64 →
        // 2*64/32 = 4.
        return 2 * Calc.roundUp(flnInfoLogicPtr.getConst(coeffName).getShape().get(3), 32) / 32; // size of int16 in int32
    }

    @Override
    public List<Integer> getOrderToChangeLayoutFromCHWToHWC(String tensorName, TensorDescFlp tensorDesc) {
        if(tensorDesc.getTensorLayout().equals(TensorLayout.C_H_W)){
            if(tensorName.equals(coeffName)){
                return Arrays.asList(2, 3, 1, 0); // change order of dimensions from {KH KW IFM OFM} to {IFM KW KH OFM}
            }
            if(tensorName.equals(ifmapName) || tensorName.equals(ofmapName)){
                return Arrays.asList(1, 2, 0);
            }
        }
        // Any other tensor name or layout gets the identity order 0..rank-1.
        return Calc.getSequencedList(tensorDesc.getShape().size());
    }

    protected int getLutSize(){
        int lutSize = 0;
        // Relu needs one LUT vector only when the advisor reports the Relu LUT in use, otherwise
        // none.
        if(flnInfoLogicPtr.getParam(nonLinearName).getString().equals("Relu")){
            if(Provider.converterProvider.getConvQReluQAdvisor().reluLutInUse()){
                lutSize = 1;
            }
        }
        else{ // nonLinear
            // 20 vectors (20 * 256 = 5120 bytes) when quarter non-linear is supported, otherwise 16
            lutSize = Provider.converterProvider.getConvQReluQAdvisor().quarterNonLinearSupported() ? 20 :16 ;
        }
        return lutSize;
    }

    // get the current MLs and after normalization get the new ones. Update the logic.
    public FlnInfoLogic updateCoeffAndBiasMls(FlnInfoLogic flnInfoLogicIn) {
        FlnInfoLogic flnInfoLogicOut = new FlnInfoLogic(flnInfoLogicIn);
        // Also stores the computed ConvMLs in the convMLs field; the returned FlnInfoLogic is
        // built from the input and holds the bias and coefficients with their new MLs.
        convMLs = new ConvMLs(flnInfoLogicIn.getConst(biasName), flnInfoLogicIn.getConst(coeffName), flnInfoLogicIn.getInput(ifmapName));
        flnInfoLogicOut.setConst(biasName, convMLs.getBiasFlpWithNewMl());
        flnInfoLogicOut.setConst(coeffName, convMLs.getCoeffFlpWithNewMl());
        return flnInfoLogicOut;
    }
}
