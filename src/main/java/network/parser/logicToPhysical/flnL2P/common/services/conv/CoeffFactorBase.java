/*
 * Builds per-output-channel coefficient factors from the multipliers (mls) of a coefficient
 * descriptor. Each ml is divided by 2 raised to its channel's padded coefficient exponent, and the
 * quotient becomes an integer mantissa plus a 0/1 exponent flag. getCoeffFactor packs these into
 * an Etensor in 256-bit SIMD layout, with a descriptor at coeffFactorAddrBase. getFixedCoeffExp
 * reconciles coefficient and bias exponents against a backoff from the advisor, recursing while
 * exponents had to be raised, and leaves the last backoff in backOffOptim.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.EtensorType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

public abstract class CoeffFactorBase {
    /**
     * Assigned by subclasses, for example with getCoeffFactor(16) or getCoeffFactor(8).
     */
    public ConstInfo coeffFactorForGeneralMl;
    protected int coeffFactorAddrBase;
    protected TensorDescFlp coeffDesc;
    /**
     * Written only by getFixedCoeffExp, so it holds the advisor's backoff from the latest call and
     * is 0 before any call.
     */
    protected int backOffOptim;

    public CoeffFactorBase(int coeffFactorAddrBase, TensorDescFlp coeffDesc) {
        this.coeffFactorAddrBase = coeffFactorAddrBase;
        this.coeffDesc = coeffDesc;
    }

    public int getBackOffOptim(){
        return backOffOptim;
    }

    /**
     * The log is rounded to the nearest int, and the result is compared to that power with a
     * tolerance of 1e-4, relative for mls below 1. For example, 8 gives 3 and then 8, so true; 6
     * gives 3 and then 8, so false; 0.75 gives 0 and then 1, so false.
     */
    public static boolean isMlPowerOf2(double ml){
        int exp = (int)Math.rint(Calc.log2(ml));
        double mlRound = Math.pow(2, exp);
        if(Math.abs(mlRound - ml) < 1.0e-4 * Math.min(1.0, ml)){
            return true;
        }
        return false;
    }

    /**
     * True only if every ml passes isMlPowerOf2; an empty ml list leaves it true because the loop
     * never runs.
     */
    public boolean getLegacyMode(){
        List<Double> mls = coeffDesc.getMl();
        boolean legacyMode = true;
        for(double ml : mls){
            legacyMode = legacyMode && isMlPowerOf2(ml);
        }
        return legacyMode;
    }

    public int[] getCoeffFactorExp(TensorDescFlp coeffFlp) {
        List<Double> mls = coeffFlp.getMl();
        // The last shape dimension is taken as the output-channel count.
        int chOutDimSize = coeffFlp.getShape().get(coeffFlp.getShape().size() - 1);
        // With a shape ending in 64 and one ml, the first ml is copied 64 times so each channel
        // gets a factor.
        if (chOutDimSize != mls.size()) { // kernel with a single Ml, not ochProps.
            // alloc tensor in exp as it used in mant
            mls = new ArrayList<>();
            for (int i = 0; i < chOutDimSize; i++) {
                mls.add(coeffFlp.getMl().get(0));
            }
        }

        //find the size of simd. supporting numOfBits=8 as doesn't support back OFfset .
        int vectorSize = 256;
        // 256 / 8 = 32 elements per vector, so exponents are padded with an 8-bit granularity
        // whatever the actual bit width.
        int numOfElemInVector = vectorSize / 8;

        int[] coeffExp = coeffFlp.getPaddedExp(numOfElemInVector);
        // The result is as long as the padded exponents; entries past the last ml stay 0.
        int numOfFactors = coeffExp.length;
        int[] factorsExp = new int[numOfFactors];
        int i = 0;
        for (double ml : mls) {
            factorsExp[i] = getFactorExpFromMl(ml, coeffExp[i]);
            i++;
        }
        return factorsExp;
    }

    /**
     * Returns 1 only when the ml equals exactly 2^exp: ml 0.5 with exp -1 gives 1, while ml 0.75
     * with exp -1 gives 1.5 and so 0.
     */
    protected int getFactorExpFromMl(double ml, int coeffExpData){
        double factorDouble = ml / Math.pow(2, coeffExpData);
        int expFactor = (factorDouble == 1) ? 1 : 0;
        return expFactor;
    }


    protected ConstInfo getCoeffFactor(int numOfBits) {
        Etensor coeffFactor = getCoeffFactorEtensor(numOfBits);
        // 8-bit factors are unsigned, and the flag is set on both the descriptor mantissa and the
        // tensor mantissa so they agree.
        boolean unsigned = (numOfBits == 8);
        EtensorDescriptor coeffFactorDesc = Services.createDescriptor(coeffFactor, coeffFactorAddrBase, EtensorType.FLP_VIRTUAL, 3);
        coeffFactorDesc.mant.setUnsigned(unsigned);
        coeffFactor.getMant().setUnsigned(unsigned);
        ConstInfo constInfoExp = new ConstInfo(coeffFactorDesc, coeffFactor);
        return constInfoExp;
    }

    private Etensor getCoeffFactorEtensor(int coeffFactorBits) {
        // 8 bits give 32 lanes and 16 bits give 16 lanes.
        int simdSize = 256 / coeffFactorBits;
        boolean unsigned = (coeffFactorBits == 8);
        int[] coeffFactorData = getCoeffFactorData(coeffFactorBits,unsigned);
        int[] coeffFactorExp = getCoeffFactorExp(coeffDesc);
        // Rounds up to whole vectors: 64 factors give 4 columns at 16 bits and 2 at 8 bits.
        int outCh = (int)Math.ceil((double)coeffFactorData.length / simdSize);
        Shape coeffFactorShape= new Shape(Arrays.asList(simdSize, 1, 1, outCh));
        Tensor coeffFactorTensor = new Tensor(coeffFactorShape, coeffFactorData, coeffFactorBits, unsigned);
        Shape coeffFactorExpShape = new Shape(Arrays.asList(simdSize, 1, 1, outCh));
        // get exp
        Tensor coeffFactorExpTensor = new Tensor(coeffFactorExpShape, coeffFactorExp, coeffFactorBits);
        Etensor coeffFactor = new Etensor(coeffFactorTensor, coeffFactorExpTensor);
        return coeffFactor;

    }

    public int[] getCoeffFactorData(int coeffNumOfBits, boolean unsigned){
        List<Double> mls = coeffDesc.getMl();
        int chOutDimSize = coeffDesc.getShape().get(coeffDesc.getShape().size() - 1);
        if (chOutDimSize != mls.size()) { // kernel with a single Ml, not ochProps.
            // alloc tensor in exp as it used in mant
            List<Double> mlsTemp = new ArrayList<>();
            for (int i = 0; i < chOutDimSize; i++) {
                mlsTemp.add(mls.get(0));
            }
            mls = mlsTemp;
        }
        //find the size of simd. supporting numOfBits=8 as doesn't support back OFfset .
        int vectorSize = 256;
        int numOfElemInVector = vectorSize / 8;

        int[] coeffExp = coeffDesc.getPaddedExp(numOfElemInVector);
        int numOfFactors = coeffExp.length;
        int[] factors = new int[numOfFactors];
        int i = 0;
        for (double ml : mls) {
            factors[i] = getFactorFromMl(ml,coeffExp[i],coeffNumOfBits,unsigned);
            i++;
        }
        return factors;
    }

    /**
     * A zero factor maps to 1 so the reciprocal never divides by zero; otherwise 0.5 becomes 2.
     */
    public static double[] getCoeffFactorInverted(TensorDescFlp coeffFlp){
        double[] factors = getCoeffFactorDataFlp(coeffFlp);
        double[] factorsInverted = new double[factors.length];
        int i=0;
        for(double factor : factors){
            if (factor == 0){
                factorsInverted[i] = 1;
            }else{
                double valueFlpQuantized = factor;
                factorsInverted[i] = 1/valueFlpQuantized;
            }
            i++;
        }
        return factorsInverted;
    }

    /**
     * Unlike getCoeffFactorData, a single ml is not repeated across channels, so only the first
     * factor is filled in that case.
     */
    public static double[] getCoeffFactorDataFlp(TensorDescFlp coeffFlp){
        List<Double> mls = coeffFlp.getMl();

        //get exp factors
        int simdSize = 32;

        int[] coeffExp = coeffFlp.getPaddedExp(simdSize);
        int numOfFactors = coeffExp.length;
        double[] factors = new double[numOfFactors];
        int i = 0;
        for (double ml : mls) {
            // ml 0.75 with exponent -1 gives 1.5.
            factors[i] = ml / Math.pow(2, coeffExp[i]);
            i++;
        }
        return factors;
    }

    private int getFactorFromMl(double ml, int coeffExpData, int noOfBit, boolean unsigedFlag){

        double factorDouble = ml / Math.pow(2, coeffExpData);
        // A quotient of exactly 1 gets 2, matching the exponent flag 1 from getFactorExpFromMl;
        // any other quotient gets 1.
        double mlFactor = factorDouble == 1 ? 2 : 1;
        // The quotient, this multiplier, the bit width and the sign flag go to TensorFlp.flpToInt.
        int factor =  TensorFlp.flpToInt(factorDouble, mlFactor, noOfBit ,unsigedFlag, false);
        return factor;
    }

    protected Tensor createDeltaQInfoMant()
    {
       // Fixed at 8 unsigned bits, so 32 lanes and a two-dimensional shape [32, outCh].
       int[] coeffFactorData = getCoeffFactorData(8, true);
       int simdSize = 32;
       int outCh = (int)Math.ceil((double)coeffFactorData.length / simdSize);
       Shape coeffFactorShape= new Shape(Arrays.asList(simdSize, outCh));
       Tensor coeffFactorTensor = new Tensor(coeffFactorShape, coeffFactorData, 8, true);
       return coeffFactorTensor;
    }

    protected int[] getFixedCoeffExp(Shape coeffShape,int origIfmapExp, int ifmapNumOfBits, int[] origCoeffExp,
                                     int coeffNBits, int[] origBiasExp, int numOfSums,
                                     boolean[] isAllCoeffPerOchAreZeros, boolean[] zeroBias,
                                     boolean updateCoeffExpInput, int convOutputExp)
    {
        // Starts the backoff search with prevBackOff 14.
        return getFixedCoeffExp(coeffShape, origIfmapExp, ifmapNumOfBits, origCoeffExp, coeffNBits, origBiasExp,
                numOfSums, isAllCoeffPerOchAreZeros, zeroBias, updateCoeffExpInput, convOutputExp, 14);
    }

    protected int[] getFixedCoeffExp(Shape coeffShape,int origIfmapExp, int ifmapNumOfBits, int[] origCoeffExp,
                                     int coeffNBits, int[] origBiasExp, int numOfSums,
                                     boolean[] isAllCoeffPerOchAreZeros, boolean[] zeroBias,
                                     boolean updateCoeffExpInput, int convOutputExp, int prevBackOff)
    {
        int convOfmapBits = 32;

        // backoffPsum is inverted
        backOffOptim = Provider.converterProvider.getConvQReluQAdvisor().getBackoffOpt(prevBackOff, coeffShape, ifmapNumOfBits, coeffNBits, convOfmapBits, numOfSums);
        // With 8-bit ifmap and coefficients and backOffOptim 2, this gives 32 - 8 - 8 + 1 - 2 =
        // 15.
        int backoffPsum = convOfmapBits - ifmapNumOfBits - coeffNBits + 1 - backOffOptim;

        int[] newBiasExp;
        int[] newCoeffExp;
        // Without the flag, the ifmap exponent plus backoff is added to the coefficient exponents;
        // with it, that amount is subtracted from the bias exponents and the coefficient exponents
        // are kept.
        if(!updateCoeffExpInput){
            //adding input exp
            newBiasExp = origBiasExp;
            newCoeffExp = Calc.vecAdd(origCoeffExp, origIfmapExp +backoffPsum);
        }
        else{
            //reduce input exp
            newBiasExp = Calc.vecSubtract(origBiasExp, origIfmapExp +backoffPsum);
            newCoeffExp = origCoeffExp;
        }
        //making sure coeffExp larger or equal than biasExp (fixes rounding to zero)
        int i=0;
        // Entries from this index on are treated as channel padding.
        int nofOchOrig = isAllCoeffPerOchAreZeros.length; // isAllCoeffPerOchAreZeros == ( nofOches without padding)
        boolean coeffExpChanged =false;
        for(; i<nofOchOrig && i<newBiasExp.length; i++){
            // if all coeff data for this OCH are zeros, then update exp to bias. (real outputs only, not padding ones)
            if(isAllCoeffPerOchAreZeros[i]){
                coeffExpChanged = true;
                // A channel whose coefficients are all zero takes the bias exponent outright.
                newCoeffExp[i] = newBiasExp[i];
            }
            else{
                // A nonzero bias raises the coefficient exponent to at least the bias exponent:
                // coefficient 3 and bias 5 give 5 and mark a change.
                if(!zeroBias[i]){//if the bias is 0, then coeffExp stays as it is
                    coeffExpChanged = coeffExpChanged || (newCoeffExp[i] < newBiasExp[i]);
                    newCoeffExp[i] = Math.max(newCoeffExp[i], newBiasExp[i]);
                }
            }
        }
        // Padding channels are always raised to the bias exponent, with no zero-bias check.
        for(; i<newBiasExp.length; i++){ // take care of padding
            coeffExpChanged = coeffExpChanged || (newCoeffExp[i] < newBiasExp[i]);
            newCoeffExp[i] = Math.max(newCoeffExp[i], newBiasExp[i]);
        }

        //use recursion
        if (prevBackOff != 0 && coeffExpChanged) {
            //try again with updated backOff
            return getFixedCoeffExp(coeffShape, origIfmapExp, ifmapNumOfBits, origCoeffExp, coeffNBits, origBiasExp,
                    numOfSums, isAllCoeffPerOchAreZeros, zeroBias, updateCoeffExpInput, convOutputExp, backOffOptim);
        } else {
            //got optimized backOff
            //updating coeffExp with output exp and returning the updated values

            if(!updateCoeffExpInput)
            {
                //if coeffExp was outExp, remove output exp from coeffExp
                newCoeffExp = Calc.vecSubtract(newCoeffExp, convOutputExp);
            }

            // In the non-update path, convOutputExp has been subtracted from the exponents
            // returned here.
            return newCoeffExp;
        }
    }

    protected int[] fixCoeffExpDataToSupportMlNotPowerOf2(int[] coeffExpData, int[] factorsExp) {
        int[] fixExpCoeff = new int[coeffExpData.length];
        for (int i=0; i<fixExpCoeff.length; i++) {
           // A factor exponent flag of 1 adds one to the coefficient exponent (3 becomes 4); a
           // flag of 0 leaves it. factorsExp must be at least as long as coeffExpData.
           int backoff = (factorsExp[i]==0) ? 0 : 1;
           fixExpCoeff[i] = coeffExpData[i] + backoff;
        }
        return fixExpCoeff;
    }

}
