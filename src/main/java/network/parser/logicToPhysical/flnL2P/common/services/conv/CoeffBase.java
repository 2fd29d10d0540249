/*
 * Builds the per-output-channel exponent data that goes with convolution coefficients and packs it
 * into a deltaQ etensor laid out in L2. The mantissa half of that etensor comes from
 * createDeltaQInfoMant. getCoeffExpDataAfterOpt collects the coefficient and bias exponents, the
 * ifmap exponent and bit width, zero-bias and all-zero-channel flags and advisor-supplied sizes,
 * and hands them all to getFixedCoeffExp. createDeltaQInfoExp shapes that result into a 32-wide
 * exponent tensor, and createConstInfoOfDeltaQInfo places the mantissa at coeffFactorAddrBase with
 * the exponent right after it. getEtensorWithUpdateCoeffMantDataWithNewExp rescales coefficient
 * mantissas when their exponents change.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

import services.conv.ConvTypeEnum;

public abstract class CoeffBase extends CoeffFactorBase {

    /**
     * The first two constructors set coeffFlp and leave coeffDescFlp null, and the third does the
     * reverse; getCoeffTensorDescFlp returns whichever one is present.
     */
    protected TensorFlp coeffFlp;
    protected TensorDescFlp coeffDescFlp;
    protected TensorDescFlp ifmapFlp;
    protected TensorFlp biasFlp;
    protected FlnType type;
    /**
     * Output padding stays zero unless the second constructor is used.
     */
    int outputPadH=0;
    int outputPadW=0;
    public ConstInfo coeff;
    /**
     * Public result slot for the deltaQ constant; CoeffDynReg fills it in transformCoeff.
     */
    public ConstInfo deltaQInfo;
    protected int convOutputExp;

    public CoeffBase(int coeffFactorAddrBase, TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, FlnType type, int convOutputExp) {
        super(coeffFactorAddrBase, coefflp.getDesc());
        this.coeffFlp = coefflp;
        this.type=type;
        this.biasFlp=biasInFlp;
        this.ifmapFlp=ifmapFlp;
        this.convOutputExp=convOutputExp;
    }

    public CoeffBase(int coeffFactorAddrBase, TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, FlnType type,
                     int convOutputExp,int outPadH,int outPadW) {
        super(coeffFactorAddrBase, coefflp.getDesc());
        this.coeffFlp = coefflp;
        this.type=type;
        this.biasFlp=biasInFlp;
        this.ifmapFlp=ifmapFlp;
        this.convOutputExp=convOutputExp;
        this.outputPadH=outPadH;
        this.outputPadW=outPadW;
    }

    /**
     * Descriptor-only variant: coeffFlp stays null, so
     * getEtensorWithUpdateCoeffMantDataWithNewExp, which reads coeffFlp.getNBits() directly, needs
     * one of the other constructors.
     */
    public CoeffBase(int coeffFactorAddrBase, TensorDescFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, FlnType type, int convOutputExp) {
        super(coeffFactorAddrBase, coefflp);
        this.coeffDescFlp = coefflp;
        this.type=type;
        this.biasFlp=biasInFlp;
        this.ifmapFlp=ifmapFlp;
        this.convOutputExp=convOutputExp;
    }

    /**
     * Two steps: build the mantissa/exponent etensor, then attach L2 descriptors based at
     * coeffFactorAddrBase.
     */
    protected ConstInfo createDeltaQInfo(Etensor coeffEtensorSimd, EtensorDescriptor etensorDescriptor) {

        Etensor deltaQInfo = createDeltaQInfoEtensor(coeffEtensorSimd);
        ConstInfo constInfoExp = createConstInfoOfDeltaQInfo(deltaQInfo, etensorDescriptor);
        return constInfoExp;
    }

    /**
     * Uses the packed (non-regular) exponents, adjusts them against the coefficient factor
     * exponents, and stores them as 8-bit values in a 32 by ceil(och/32) shape.
     */
    protected Tensor createDeltaQInfoExp(Etensor coeffEtensorSimd) {
        int[] coeffData = getCoeffExpDataAfterOpt(false);
        int[] coeffFactorExp = getCoeffFactorExp(coeffDesc);
        coeffData = fixCoeffExpDataToSupportMlNotPowerOf2(coeffData, coeffFactorExp);
        Shape coeffExpShape = getCoeffExpShape(coeffEtensorSimd, false);
        Tensor coeffExpTensor = new Tensor(coeffExpShape, coeffData, 8);
        return coeffExpTensor;
    }

    protected Etensor createDeltaQInfoEtensor(Etensor coeffEtensorSimd) {
        Tensor coeffFactorMantTensor = createDeltaQInfoMant();
        Tensor coeffExpTensor = createDeltaQInfoExp(coeffEtensorSimd);
        Etensor coeffExp = new Etensor(coeffFactorMantTensor, coeffExpTensor);
        return coeffExp;
    }

    /**
     * Same fixed exponents without the factor adjustment, wrapped as an exponent-only etensor; the
     * flag selects both the data layout and the matching shape.
     */
    protected Etensor getCoeffExpFixedEtensor(Etensor coeffEtensorSimd, boolean regularOrSimdFormat) {

        int[] coeffData = getCoeffExpDataAfterOpt(regularOrSimdFormat);
        Shape coeffExpShape = getCoeffExpShape(coeffEtensorSimd, regularOrSimdFormat);
        Tensor coeffExpTensor = new Tensor(coeffExpShape, coeffData, 8);
        Etensor coeffExp = new Etensor(coeffExpTensor);
        return coeffExp;
    }

    protected ConstInfo createConstInfoOfDeltaQInfo(Etensor deltaQInfo, EtensorDescriptor etensorDescriptor) {
        // coeffFactorAddrBase is a byte address, while the descriptors take vector addresses.
        int deltaQInfoBaseAddr = Services.byteAddrToVecAddr(coeffFactorAddrBase);
        // Both halves are 8-bit L2 tensors that differ only in shape, base address and the final
        // flag.
        TensorDescriptor deltaQInfoMantTensorDesc =
                new TensorDescriptor(
                        deltaQInfo.getMant().getShape().getSubShape(1),
                        deltaQInfoBaseAddr,
                        8,
                        32,
                        0,
                        MemBankNames.L2,
                        true);
        // The exponent block starts right after the mantissa block; the mantissa's byte size is
        // converted to vector units before being added.
        int deltaQInfoExpBaseAddr = deltaQInfoBaseAddr + Services.byteAddrToVecAddr(deltaQInfo.getMant().getTotalSize());
        TensorDescriptor deltaQInfoExpTensorDesc =
                new TensorDescriptor(
                        deltaQInfo.getExp().getShape().getSubShape(1),
                        deltaQInfoExpBaseAddr,
                        8,
                        32,
                        0,
                        MemBankNames.L2,
                        false);

        EtensorDescriptor deltaQInfoDescriptor = new EtensorDescriptor(deltaQInfoMantTensorDesc, deltaQInfoExpTensorDesc);
        ConstInfo constInfoExp = new ConstInfo(deltaQInfoDescriptor, deltaQInfo);
        return constInfoExp;
    }

    protected int[] getCoeffExpDataAfterOpt(boolean regularFormatOrSimd) {
        // An unsigned ifmap has its first exponent lowered by one (5 becomes 4). Only element 0 of
        // the ifmap exponent array is read.
        int ifmapExp = ifmapFlp.getUnsigned()? ifmapFlp.getExp()[0] - 1:ifmapFlp.getExp()[0];
        int ifmapNBits = ifmapFlp.getNBits();
        int[] coeffExpData;
        int[] biasInExp;
        // true keeps the raw coefficient and bias exponents, and false takes their
        // getPaddedExp(32) forms for the SIMD layout.
        if (regularFormatOrSimd) {
            coeffExpData = getCoeffTensorDescFlp().getExp();
            biasInExp = biasFlp.getDesc().getExp();
        }
        else{
            // optimized coeff exp
            coeffExpData = getCoeffTensorDescFlp().getPaddedExp(32);
            biasInExp = biasFlp.getDesc().getPaddedExp(32);
        }

        // The advisor derives the processing width from the coefficient and ifmap bit widths.
        int sdspProcessingNumOfBits = Provider.converterProvider.getConvQReluQAdvisor().sdspProcessingNumOfBits(getCoeffTensorDescFlp().getNBits(), ifmapNBits);

        // Per-channel boolean flags that are passed straight through to getFixedCoeffExp.
        boolean[] zeroBias = Services.checkIfBiasIsZero(biasFlp.getData());
        boolean[] isAllCoeffPerOchAreZeros = Services.checkIfAllCoeffPerOchAreZeros(coeffFlp);
        int numOfSums = Provider.converterProvider.getConvQReluQAdvisor().getNumOfSums(new Shape(getCoeffTensorDescFlp().getShape()));

        // convOutputExp is the value given to the constructor.
        int[] coeffData = getFixedCoeffExp(new Shape(getCoeffTensorDescFlp().getShape()), ifmapExp, ifmapNBits, coeffExpData,
                sdspProcessingNumOfBits, biasInExp, numOfSums, isAllCoeffPerOchAreZeros, zeroBias, regularFormatOrSimd, this.convOutputExp);
        return coeffData;
    }

    /**
     * Converts each coefficient mantissa from its old exponent to its new one. Both exponent
     * vectors are first tiled to the full mantissa shape so every weight lines up with its
     * channel's exponents. changeBitsAndExp then rescales at the coefficient bit width, and
     * long2intquant narrows the result back to that width using the unsigned flag.
     */
    protected Etensor getEtensorWithUpdateCoeffMantDataWithNewExp(int[] coeffMantOrig, int[] newCoeffExpData, int[] origCoeffExpData,
                                                                  Shape coeffMantShape, Shape coeffExpShape, Shape coeffExpMantShape, boolean unsigned) {

        int[] expNewDataWithRep = getExpandedExp(getShapeOfCurrExp(coeffMantShape, coeffExpShape, coeffExpMantShape, true),
                getShapeToExpTo(coeffMantShape, coeffExpShape, coeffExpMantShape, true), newCoeffExpData, coeffFlp.getNBits());

        int[] expOldDataWithRep = getExpandedExp(getShapeOfCurrExp(coeffMantShape, coeffExpShape, coeffExpMantShape, true),
                getShapeToExpTo(coeffMantShape, coeffExpShape, coeffExpMantShape, true), origCoeffExpData, coeffFlp.getNBits());

        long[] coeffNewMantLong = Services.changeBitsAndExp(coeffMantOrig, coeffFlp.getNBits(), expOldDataWithRep, coeffFlp.getNBits(), expNewDataWithRep,
                unsigned, false);
        boolean doSaturation = true;
        // Saturation is turned off whenever the coefficient descriptor lists recurrent values.
        if(!this.coeffFlp.getDesc().getRecurrentValues().isEmpty()){
            doSaturation = false;
        }

        int[] coeffNewMantData = Services.long2intquant(coeffNewMantLong, coeffFlp.getNBits(), unsigned, doSaturation);

        // Both the current and target shapes here are coeffExpShape, so every repetition factor is
        // 1 and the exponent tensor keeps its own shape.
        int[] expNewDataWithRepForExp = getExpandedExp(getShapeOfCurrExp(coeffMantShape, coeffExpShape, coeffExpMantShape, false),
                getShapeToExpTo(coeffMantShape, coeffExpShape, coeffExpMantShape, false), newCoeffExpData, 32);

        Tensor coeffMantWithUpdatedData = new Tensor(new Shape(coeffMantShape), coeffNewMantData, coeffFlp.getNBits(), coeffFlp.getUnsigned());
        Tensor coeffExpWithUpdatedData = new Tensor(new Shape(coeffExpShape), expNewDataWithRepForExp, 8);
        return new Etensor(coeffMantWithUpdatedData, coeffExpWithUpdatedData);
    }

    /**
     * When building mantissa-aligned exponents the target is the mantissa shape; otherwise it is
     * the exponent shape itself.
     */
    private List<Integer> getShapeToExpTo(Shape coeffMantShape, Shape coeffExpShape, Shape coeffExpMantShape,
                                          boolean forCoeffExpETensor) {
        if (forCoeffExpETensor)
            return coeffMantShape.getDimSizes();
        else
            return coeffExpShape.getDimSizes();
    }

    private List<Integer> getShapeOfCurrExp(Shape coeffMantShape, Shape coeffExpShape, Shape coeffExpMantShape,
                                            boolean forCoeffExpETensor) {
        if (forCoeffExpETensor)
            return coeffExpShape.getDimSizes();
        else
            return coeffExpShape.getDimSizes();

    }

    /**
     * Tiles Data by the per-dimension ratio of expandToShape to currShape. For example, [1,1,1,64]
     * expanded to [3,3,16,64] gives repetition factors 3,3,16,1. Both shapes must have the same
     * rank, which the assertion checks.
     */
    protected int[] getExpandedExp(List<Integer> currShape, List<Integer> expandToShape, int[] Data, int numOfBits) {
        TestOptions.getInstance().assertion(currShape.size() == expandToShape.size(),
                "currShape is " + currShape + " and expand shape is: " + expandToShape);
        List<Integer> expRepShape = Shape.div(new Shape(expandToShape), new Shape(currShape)).getDimSizes();

        Tensor expNewTensor = new Tensor(new Shape(currShape), Data, numOfBits);
        expNewTensor = Tensor.rep(expNewTensor, new Shape(expRepShape));
        return expNewTensor.getData();
    }

    /**
     * Types not listed, including ConvGrQReluQ variants beyond the two shown, fall back to CONV2D.
     */
    private static ConvTypeEnum TypeToConvTypeEnum(FlnType flnType) {
        switch (flnType) {
            case ConvGrOptQReluQ:
                return ConvTypeEnum.GRCONVOPT;
            case ConvGrQReluQ:
                return ConvTypeEnum.GRCONV2D;
            case ConvOptQReluQ:
                return ConvTypeEnum.FIRSTCONV;
            case ConvDynQReluQ:
                return ConvTypeEnum.CONVDYN;
            case ConvQReluQ:
                return ConvTypeEnum.CONV2D;
            case ConvTranspose:
                return ConvTypeEnum.CONVTRANSPOSE;
            case MatrixMul:
                return ConvTypeEnum.MATRIXMUL;
            default:
                return ConvTypeEnum.CONV2D;
        }
    }

    private boolean isGroupConv() {
        return type.equals(FlnType.ConvGrQReluQ);
    }

    /**
     * The channel dimension is the last one. With 70 output channels, the regular form gives
     * 1x1x1x70 and the packed form gives 32 x ceil(70/32) = 32x3.
     */
    protected Shape getCoeffExpShape(Etensor coeffEtensorSimd, boolean regularOrSimdFormat) {
        int chNum = coeffEtensorSimd.getNofDim() - 1;
        int nofBits = coeffEtensorSimd.getMant().getNofBits();
        double coeffExpSimd = 32;// coeffExp is always with dim 32
        int nofOch = coeffEtensorSimd.getMant().getDimSize(chNum);
        // for sub-8-bit coeffs in SIMD format the out channels are scaled by the advisor's factor
        if (nofBits < 8 && !regularOrSimdFormat) {
            double coeffOchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeffEtensorSimd.getMant().getDimSizes());
            nofOch = (int) (coeffOchFactor * coeffEtensorSimd.getMant().getDimSize(chNum));
        }

        if (regularOrSimdFormat) {
            Shape coeffExpShape = Shape.of(1, 1, 1, nofOch);
            return coeffExpShape;
        } else {
            // Dividing by a double keeps the fraction, so ceil rounds a partial column up (70/32.0
            // = 2.19 gives 3).
            int expOutChannels = (int) Math.ceil(nofOch / coeffExpSimd);
            Shape coeffExpShape = Shape.of((int) coeffExpSimd, expOutChannels);
            return coeffExpShape;
        }
    }


    /**
     * Falls back to the stored descriptor when only a descriptor was given to the constructor.
     */
    protected TensorDescFlp getCoeffTensorDescFlp() {
        if (coeffFlp == null) {
            return coeffDescFlp;
        } else
            return coeffFlp.getDesc();
    }

}
