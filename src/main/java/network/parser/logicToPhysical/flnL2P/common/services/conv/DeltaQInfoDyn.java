/*
 * Builds a per-output-channel requantization constant for a convolution, made of a mantissa tensor
 * and a shift tensor, and packs it as a ConstInfo in L2. The constructor stores its inputs and
 * builds the constant at once. The mantissa holds each channel's coefficient ml factor as an 8-bit
 * unsigned value. The exponent holds the bias exponent minus convOutStatisticExp, plus one where
 * the ml is exactly a power of two. Both are laid out 32 channels per column, with the exponent
 * data placed directly after the mantissa data.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

public class DeltaQInfoDyn {
    protected TensorDescFlp coeffFlpSymetricDesc;
    protected TensorDescFlp biasFlpPow2MlChanged;
    protected EtensorDescriptor coeffEtensorDesc;
    protected int coeffFactorAddrBase;
    /**
     * Subtracted from every channel's psum exponent to form the stored shifts.
     */
    protected int convOutStatisticExp;
    protected ConstInfo deltaQInfoConstInfo;

    public DeltaQInfoDyn(TensorDescFlp coeffFlpSymetricDesc, TensorDescFlp biasFlpPow2MlChanged, EtensorDescriptor coeffEtensorDesc, int coeffFactorAddrBase, int convOutStatisticExp) {
        this.coeffFlpSymetricDesc = coeffFlpSymetricDesc;
        this.biasFlpPow2MlChanged = biasFlpPow2MlChanged;
        this.coeffEtensorDesc = coeffEtensorDesc;
        this.coeffFactorAddrBase = coeffFactorAddrBase;
        this.convOutStatisticExp = convOutStatisticExp;
        // The constant is built inside the constructor, so every field it reads must already be
        // assigned above.
        createDeltaQInfo();
    }

    protected void createDeltaQInfo() {
        Etensor deltaQInfo = createDeltaQInfoEtensor();
        deltaQInfoConstInfo = createConstInfoOfDeltaQInfo(deltaQInfo);
    }


    protected Etensor createDeltaQInfoEtensor() {
        Tensor coeffFactorMantTensor = createDeltaQInfoMant();
        Tensor coeffExpTensor = createDeltaQInfoExp(coeffEtensorDesc);

        Etensor coeffExp = new Etensor(coeffFactorMantTensor, coeffExpTensor);
        return coeffExp;
    }

    private Etensor transfromCoeffToSimdFormat(Etensor coeffEtensor) {

        Etensor repeatedEtensor = Services.repeatExp(coeffEtensor, 3);

        final int ichFlp = coeffEtensor.getMant().getDimSize(2);
        Etensor paddedIchEtensor = Etensor.padding(repeatedEtensor, 2, 0, Services.getPadRequired(ichFlp, 32), 0, 0, false);

        final int ochFlp = coeffEtensor.getMant().getDimSize(3);
        Etensor paddedOchEtensor = Etensor.padding(paddedIchEtensor, 3, 0, Services.getPadRequired(ochFlp, 32), 0, 0, true);


        Etensor coeffEtensorSimd = paddedOchEtensor.getMant().getNofBits() == 8 ? Services.scalar2Simd(paddedOchEtensor, 2) :
                Services.scalar2Simd(paddedOchEtensor, Arrays.asList(2, 3), Arrays.asList(32, 8 / paddedOchEtensor.getMant().getNofBits()));

        return coeffEtensorSimd;
    }



    protected ConstInfo createConstInfoOfDeltaQInfo(Etensor deltaQInfo) {
        //  mantissa tensor descriptor
        int deltaQInfoBaseAddr = Services.byteAddrToVecAddr(coeffFactorAddrBase);
        // The descriptor shape starts from dim 1 of the mantissa shape, past the 32-lane dim.
        TensorDescriptor deltaQInfoMantTensorDesc =  new TensorDescriptor(deltaQInfo.getMant().getShape().getSubShape(1),
                deltaQInfoBaseAddr, 8, 32, 0, MemBankNames.L2, true);
        // The exponent block starts right after the mantissa; the mantissa element count is used
        // as a byte count, which fits its 8-bit elements.
        int deltaQInfoExpBaseAddr = deltaQInfoBaseAddr + Services.byteAddrToVecAddr(deltaQInfo.getMant().getTotalSize());
        TensorDescriptor deltaQInfoExpTensorDesc = new TensorDescriptor(deltaQInfo.getExp().getShape().getSubShape(1),
                deltaQInfoExpBaseAddr, 8, 32, 0, MemBankNames.L2, false);
        EtensorDescriptor deltaQInfoDescriptor = new EtensorDescriptor(deltaQInfoMantTensorDesc, deltaQInfoExpTensorDesc);

        ConstInfo constInfoExp = new ConstInfo(deltaQInfoDescriptor, deltaQInfo);
        return constInfoExp;
    }



    protected Tensor createDeltaQInfoMant() {

     // Factors are encoded as 8-bit unsigned values.
     int[] coeffFactorData = getCoeffFactorData(8, true);

        int simdSize = 32;
        // Factors are split into columns of 32, so 64 factors give a [32, 2] tensor.
        int outCh = (int) Math.ceil((double)coeffFactorData.length/simdSize);
        Shape coeffFactorShape = new Shape(Arrays.asList(simdSize, outCh));
        Tensor coeffFactorTensor = new Tensor(coeffFactorShape, coeffFactorData, 8, true);
        return coeffFactorTensor;
    }




    protected Tensor createDeltaQInfoExp(EtensorDescriptor coeffEtensorDesc) {

        final int ochDivisor = 32;
        int[] coeffFactorExp = getCoeffFactorExp(coeffFlpSymetricDesc, ochDivisor);
        int[] convPsumExpData = biasFlpPow2MlChanged.getPaddedExp(ochDivisor);
        // Channels whose ml equals 2 to its exponent get one added here, matching the ml of 2 that
        // getFactorFromMl passes for them.
        convPsumExpData = fixCoeffExpDataToSupportMlNotPowerOf2(convPsumExpData,  coeffFactorExp);

        // Each shift is the psum exponent minus convOutStatisticExp; for example, a bias exponent
        // 5 raised to 6, with a statistic exponent of 2, stores 4.
        int shifts[] = Calc.vecSubtract(convPsumExpData, convOutStatisticExp);

      Shape coeffExpShape = getCoeffExpShape(coeffEtensorDesc, false);

      Tensor coeffExpTensor = new Tensor(coeffExpShape, shifts, 8);
      return coeffExpTensor;
    }

    public int[] getCoeffFactorData(int coeffNumOfBits, boolean unsigned) {

        List<Double> mls = coeffFlpSymetricDesc.getMl();
        // The last dim is the output-channel count; when there is not one ml per channel, the
        // first ml is repeated for every channel.
        int chOutDimSize = (int) coeffFlpSymetricDesc.getShape().get(coeffFlpSymetricDesc.getShape().size() - 1);
        if (chOutDimSize != mls.size()) {
            List<Double> mlsTemp = new ArrayList<>();
            for (int i = 0; i < chOutDimSize; i++) mlsTemp.add(mls.get(0));
            mls = mlsTemp;
        }
        int vectorSize = 256;
        // 256-bit vectors of 8-bit lanes give 32 entries per vector, which is the padding unit for
        // the exponents.
        int numOfElemInVector = vectorSize / 8;
        int[] coeffExp = coeffFlpSymetricDesc.getPaddedExp(numOfElemInVector);
        int numOfFactors = coeffExp.length;
        // The array has the padded length, and slots past the last channel stay 0.
        int[] factors = new int[numOfFactors];
        int i = 0;
        for (Double ml : mls) {
            factors[i] = getFactorFromMl(ml, coeffExp[i], coeffNumOfBits, unsigned);
            i++;
        }
        return factors;
    }

    private int getFactorFromMl(double ml, int coeffExpData, int noOfBit, boolean unsigedFlag) {
        double factorDouble = ml / Math.pow(2.0, coeffExpData);
        // A factor of exactly 1 means the ml is a power of two; such a factor is passed to
        // flpToInt with ml 2 instead of 1.
        double mlFactor = (factorDouble == 1) ? 2 : 1;
        int factor = TensorFlp.flpToInt(factorDouble, mlFactor, noOfBit, unsigedFlag, false);
        return factor;
    }

    public int[] getCoeffFactorExp(TensorDescFlp coeffFlp, int ochDivisor) {
        List<Double> mls = coeffFlp.getMl();
        int chOutDimSize = (int) coeffFlp.getShape().get(coeffFlp.getShape().size() - 1);

        if (chOutDimSize != mls.size()) {
            mls = new ArrayList();
            // Same broadcast of the first ml as in getCoeffFactorData.
            for (int i = 0; i < chOutDimSize; i++) mls.add((double) coeffFlp.getMl().get(0));
        }
        int[] coeffExp = coeffFlp.getPaddedExp(ochDivisor);
        int numOfFactors = coeffExp.length;
        int[] factorsExp = new int[numOfFactors];
        int i = 0;
        for (double ml : mls) {
            factorsExp[i] = getFactorExpFromMl(ml, coeffExp[i]);
            i++;
        }
        return factorsExp;
    }

    protected int getFactorExpFromMl(double ml , int coeffExpData) {
        double factorDouble = ml / Math.pow(2.0, coeffExpData);
        // 1 flags a channel whose ml equals 2 to its exponent, such as ml 0.5 with exponent -1;
        // any other ratio gives 0.
        int expFactor = (factorDouble == 1) ? 1 : 0;
        return expFactor;
    }

    protected int[] fixCoeffExpDataToSupportMlNotPowerOf2(int[] coeffExpData, int[] factorsExp) {
        int[] fixExpCoeff = new int[coeffExpData.length];
        for(int i = 0; i < fixExpCoeff.length; i++) {
            // Any nonzero flag adds exactly one, whatever its value.
            int backoff = factorsExp[i] == 0 ? 0 : 1;
            fixExpCoeff[i] = coeffExpData[i] + backoff;
        }
        return fixExpCoeff;
    }


    protected Shape getCoeffExpShape(EtensorDescriptor coeffEtensorDesc, boolean regularOrSimdFormat) {
      int chNum = coeffEtensorDesc.getMant().getScalarShape().getNumOfDim() - 1;
      int nofBits = coeffEtensorDesc.getMant().getBits();
      double coeffExpSimd = 32.0;
      int nofOch = coeffEtensorDesc.getMant().getScalarShape().getDimSizes(chNum);

      // The scaling applies only when the flag is false, which is how createDeltaQInfoExp calls
      // this method; with true the raw channel count is kept.
      if(nofBits < 8 && !regularOrSimdFormat) {
        // sub-byte coefficients: scale the output-channel count by the advisor's factor
        double coeffOchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeffEtensorDesc.getMant().getScalarShape().getDimSizes());
        nofOch = (int)(coeffOchFactor * coeffEtensorDesc.getMant().getScalarShape().getDimSizes(chNum));
      }

      // True gives a flat [1, 1, 1, nofOch]; otherwise channels are packed 32 per column, so 70
      // channels give [32, 3].
      if(regularOrSimdFormat) {
          Shape coeffExpShape = Shape.of(1, 1, 1, nofOch);
          return coeffExpShape;
      }

      int expOutChannels = (int)Math.ceil(nofOch / coeffExpSimd);
      Shape coeffExpShape = Shape.of((int)coeffExpSimd, expOutChannels);
      return coeffExpShape;
    }

    public ConstInfo getDeltaQInfoConstInfo() {
        return deltaQInfoConstInfo;
    }
}
