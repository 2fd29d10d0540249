/*
 * Rescales convolution coefficients and bias so that their per-output-channel multipliers (ml)
 * become powers of two, then picks exponents for them that fit a 32-bit accumulator. The
 * constructor runs four steps in a fixed order: per-channel factors are found first, then the
 * power-of-two tensors, then a LYNX-only psum backoff, and finally the aligned exponents. Each
 * step reads fields written by the one before it. The public getters expose only the last two
 * results.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Calc;
import dsp.common.IndexGenerator;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.chip.ChipManager;
import dsp.common.chip.HwDescName;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConvMLs {

    /**
     * Inputs as given; only the coefficient ml is read again later, by isAllMlsPow2.
     */
    private TensorFlp coeffFlpOrig;
    private TensorFlp biasFlpOrig;
    private TensorDescFlp ifmapDescFlp;

    /**
     * Copies of the inputs with data divided by the per-channel factor and ml rounded to a power
     * of two.
     */
    private TensorFlp coeffFlpPowOf2;
    private TensorFlp biasFlpPowOf2;
    private int psumBackoffOpt;

    /**
     * One entry per padded coefficient exponent, holding 1/factor, or 1 where the factor is zero.
     */
    private double[] mlPow2FactorsInverted;

    private TensorFlp coeffFlpWithNewMl;
    private TensorFlp biasFlpWithNewMl;



    /**
     * Bit width of the convolution accumulator that every backoff is measured against.
     */
    private static final int convOutNbits = 32;


    public ConvMLs (TensorFlp biasFlpOrig,TensorFlp coeffFlpOrig , TensorDescFlp ifmapFlp ) {
        this.biasFlpOrig = biasFlpOrig;
        this.coeffFlpOrig = coeffFlpOrig;
        this.ifmapDescFlp = ifmapFlp;
        setMlPow2Factors();
        setPowOf2Tensors();
        setPsumBackOffOpt();
        setExponents();
    }

    private void setMlPow2Factors() {
        // Entries past the number of mls stay 0, so the zero branch below maps them to 1.
        double[] factors = getCoeffFactorDataFlp(this.coeffFlpOrig.getDesc()); // Function to get coeffFactors
        mlPow2FactorsInverted = new double[factors.length];
        int i = 0;
        for (double factor: factors){
            if (factor == 0 ){
                mlPow2FactorsInverted[i] = 1;
            }else{
                double valueFlpQuantized = factor;
                mlPow2FactorsInverted[i] = 1 / valueFlpQuantized;
            }
            i++;
        }
    }

    /**
     * This method changes the Ml of bias and coeff such that they will be pow2 mls.
     *
     */
    public void setPowOf2Tensors(){
        // Reuses mlPow2FactorsInverted, so setMlPow2Factors must run first.
        coeffFlpPowOf2 = calcPow2TensorFlp(coeffFlpOrig, true);
        biasFlpPowOf2 = calcPow2TensorFlp(biasFlpOrig,false);
    }

    public void setPsumBackOffOpt(){
        psumBackoffOpt = 0;
        // Off LYNX the backoff stays 0, and setExponents uses the full native headroom.
        if (!ChipManager.chipName.equals(HwDescName.LYNX)){ // this optimization applies only to LYNX
            return;
        }
        int nofOchs = (int) biasFlpPowOf2.getShape().get(0);
        List<Integer> coeffSubShape = coeffFlpPowOf2.getShape().subList(0, 3);
        int nofElementsPerOch = Calc.vecProduct(coeffSubShape);

        int ifmapNumOfBits =  this.ifmapDescFlp.getNBits();
        int coeffNBits =  coeffFlpPowOf2.getNBits();
        boolean coeffDecompression = Provider.converterProvider.getConvQReluQAdvisor().coeffDecompressionRequired(ifmapNumOfBits, coeffNBits);
        // When decompression is required the coefficients are counted as 8-bit in the headroom.
        if (coeffDecompression ){
            coeffNBits = 8;
        }
        int factorSigned = getUnsignedFactor(ifmapDescFlp.getUnsigned(), coeffFlpPowOf2.getUnsigned());
        // Headroom left after an ifmap-by-coefficient product, e.g. 32 - 8 - 8 + 1 = 17 when both
        // are signed 8-bit.
        int backoffPsumNative =  convOutNbits - ifmapNumOfBits - coeffNBits + factorSigned;
        // Subtracts the bits needed to add up one channel's products, e.g. a 3x3x64 kernel has 576
        // terms, so ceil(log2(576)) = 10 and 17 - 10 = 7.
        int backOffSum = backoffPsumNative - (int) Math.ceil(Calc.log2(nofElementsPerOch)); // safety margin for accumulating nof elements
        double ifmapMl = (double)ifmapDescFlp.getMl().get(0); //this is saved as double in the tensor object
        int ifmapExp = (int)Calc.log2( ifmapMl ); // to reverse the back we add the ifmap exp 
        int backOffMinimumAllOch = Integer.MAX_VALUE; //we want to find the minimum backoff because we can't have different backoff cross the channels.
        for (int och = 0; och < nofOchs ; och++) {
            double origBiasMl = (double)biasFlpPowOf2.getMl().get(och);
            int origBiasExp = (int)Calc.log2(origBiasMl);
            double origCoeffMl = (double)coeffFlpPowOf2.getMl().get(och);
            int origCoeffExp = (int)Calc.log2(origCoeffMl);
            // Backoff that would bring the accumulator exponent down to the bias exponent; it is
            // clamped into [0, backOffSum] next.
            int curBackOffChangeConvToBiasExp = ifmapExp + origCoeffExp + backoffPsumNative - origBiasExp;
            int backOff = Math.max(Math.min(backOffSum, curBackOffChangeConvToBiasExp), 0);
            backOffMinimumAllOch = Math.min(backOffMinimumAllOch, backOff);
        }
        // Takes the largest step that does not exceed the minimum, e.g. 7 gives 4. With no output
        // channels the minimum stays Integer.MAX_VALUE and 12 is chosen.
        List<Integer> possibleBackoffst = Arrays.asList(12, 8, 4, 0);
        for (Integer curPossibleBackOff : possibleBackoffst) {
            if (curPossibleBackOff <= backOffMinimumAllOch) {
                psumBackoffOpt = curPossibleBackOff;
                break;
            }
        }
    }

    public void setExponents() {
        int nofOchs = (int) biasFlpPowOf2.getShape().get(0);
        // The trailing 1 makes the index pattern walk a single output channel at a time.
        List<Integer> coeffSubShape = new ArrayList<>(coeffFlpPowOf2.getShape().subList(0, 3));
        coeffSubShape.add(1);
        int nofElementsPerOch = Calc.vecProduct(coeffSubShape);
        int ifmapNumOfBits = ifmapDescFlp.getNBits();
        int coeffNBits = coeffFlpPowOf2.getNBits();
        boolean coeffDecompression = Provider.converterProvider.getConvQReluQAdvisor().coeffDecompressionRequired(ifmapNumOfBits, coeffNBits);
        if (coeffDecompression) {
            coeffNBits = 8;
        }
        int unsignedFact = getUnsignedFactor(ifmapDescFlp.getUnsigned(), coeffFlpPowOf2.getUnsigned());
        // Same headroom as in setPsumBackOffOpt, reduced by the chosen backoff (0 when not on
        // LYNX).
        int backoffPsum = convOutNbits - ifmapNumOfBits - coeffNBits  + unsignedFact - this.psumBackoffOpt;
        double ifmapMl = (double) ifmapDescFlp.getMl().get(0); //assumong ifmap exp is the same for all ifmap elemenets
        int ifmapExp = (int) Calc.log2(ifmapMl); // to reverse the back we add the ifmap exp
        List<Double> usedMlCoeff = new ArrayList<>();
        List<Double> usedMlBias = new ArrayList<>();
        for (int och = 0; och < nofOchs; och++) {
            double curBiasValue = biasFlpPowOf2.getData()[och];
            boolean biasIzZero = (curBiasValue == 0);
            boolean allCoeffAreZeros = true;
            IndexGenerator indexGenerator = new IndexGenerator(
                    Pattern.getPatternList(
                            Arrays.asList(0, 0, 0, och),
                            Arrays.asList(1, 1, 1, 1), coeffSubShape));
            // Stops at the first nonzero coefficient; only whether any exists matters.
            for (int i = 0; i < nofElementsPerOch; i++) {
                indexGenerator.incIndex();
                double curCoeffValue = coeffFlpPowOf2.getElement(indexGenerator.getCurIndices());
                if (curCoeffValue != 0) {
                    allCoeffAreZeros = false;
                    break;
                }
            }
            double origBiasMl = (double) biasFlpPowOf2.getMl().get(och);
            int origBiasExp = (int) Calc.log2(origBiasMl);
            double origCoeffMl = (double) coeffFlpPowOf2.getMl().get(och);
            int origCoeffExp = (int) Calc.log2(origCoeffMl);
            int curUsedBiasExp = origBiasExp; // by default
            int curUsedCoeffExp = origCoeffExp; // by default
            int convOutNativeExp = ifmapExp + origCoeffExp + backoffPsum; // according to the current exps and backoff
            // the bias exp will be aligned to the accumulated exp
            boolean changeBiasCondition = biasIzZero || (!allCoeffAreZeros && origBiasExp <= convOutNativeExp);

            if (changeBiasCondition) { // in case bias also zero we want to ensure that the bias will be in the same magnitude like the psum
                curUsedBiasExp = convOutNativeExp;
            } else {
                // Example: with ifmapExp -7, backoffPsum 17 and bias exp 4, the coefficient exp
                // becomes 4 - 10 = -6. This also applies when all coefficients are zero and the
                // bias is not.
                curUsedCoeffExp = origBiasExp -  (ifmapExp + backoffPsum); // update coeff exp to be able to align with the bias
            }
            usedMlCoeff.add(Math.pow(2, curUsedCoeffExp));
            usedMlBias.add(Math.pow(2, curUsedBiasExp));
        }
        TensorDescFlp coeffFlpWithNewMlNewDesc = new TensorDescFlp(coeffFlpPowOf2.getDesc());
        coeffFlpWithNewMlNewDesc.setMl(usedMlCoeff);
        this.coeffFlpWithNewMl = new TensorFlp(coeffFlpWithNewMlNewDesc, coeffFlpPowOf2.getData());
        TensorDescFlp biasFlpWithNewMlNewDesc = new TensorDescFlp(biasFlpPowOf2.getDesc());
        biasFlpWithNewMlNewDesc.setMl(usedMlBias);
        // The bias is declared 32-bit to match the accumulator it is added to.
        biasFlpWithNewMlNewDesc.setNBits(32);
        this.biasFlpWithNewMl = new TensorFlp(biasFlpWithNewMlNewDesc, biasFlpPowOf2.getData());
    }

    /**
     * Each factor is the non-power-of-two part of an ml, e.g. ml 0.75 with exp -1 gives 1.5. The
     * array length follows the exponents padded to 32, not the ml count.
     */
    public static double[] getCoeffFactorDataFlp(TensorDescFlp coeffFlp) {
        List<Double> mls = coeffFlp.getMl();
        int[] coeffExp = coeffFlp.getPaddedExp(32);
        int numOfFactors = coeffExp.length;
        double factors[] = new double[numOfFactors];
        int i = 0;
        for (double ml: mls){
            factors[i] = ml / Math.pow(2, coeffExp[i]);
            i++;
        }
        return factors;
    }

    private TensorFlp calcPow2TensorFlp(TensorFlp flp, boolean coeffOrBias) {
        TensorFlp flpAfterUpdateMl = new TensorFlp(flp);
        int i = 0;
        Shape tensorShape = new Shape(flp.getShape());
        // The data index modulo the last dimension selects the output channel, so each value is
        // scaled by its own channel's factor.
        int totalSize = tensorShape.getSubShape(0, tensorShape.getNumOfDim() - 1).getTotalSize();
        int m = tensorShape.getTotalSize() / totalSize; // equals to the last dimension size
        double roundMl;
        for (double val: flpAfterUpdateMl.getData()){
            flpAfterUpdateMl.getData()[i] = val * mlPow2FactorsInverted[i % m];
            i++;
        }
        i = 0;
        for (double mlVal: (List<Double>) (List) flpAfterUpdateMl.getMl()){
            if (coeffOrBias) { // coeff
                // Multiplying ml by 1/factor leaves 2^exp, e.g. 0.75 * (1/1.5) = 0.5; the ceiling
                // only absorbs rounding.
                roundMl = Math.pow(2, Math.ceil(Calc.log2(mlVal * mlPow2FactorsInverted[i])));
            } else {  // bias
                if (flpAfterUpdateMl.getData()[i] == 0) { // if zero we set ml to minimum possible exp (ceiled as always)
                    roundMl = Math.pow(2, Math.ceil(Calc.log2(mlVal * mlPow2FactorsInverted[i])));
                } else { // in case non zero we want that ml will give max exp.
                    // A nonzero bias gets the smallest power of two not below its magnitude, e.g.
                    // 5.0 gives 8.
                    roundMl = Math.pow(2, Math.ceil(Calc.log2(Math.abs(flpAfterUpdateMl.getData()[i]))));
                }
            }
            flpAfterUpdateMl.getMl().set(i++, roundMl);
        }
        return flpAfterUpdateMl;
    }

    public TensorFlp getCoeffFlpWithNewMl(){
        return this.coeffFlpWithNewMl;
    }

    public TensorFlp getBiasFlpWithNewMl(){
        return this.biasFlpWithNewMl;
    }

    public int getPsumBackoffOpt(){
        return this.psumBackoffOpt;
    }

    /**
     * True only if every original coefficient ml passes isMlPowerOf2; bias mls are not checked.
     */
    public boolean isAllMlsPow2(){
        List<Double> mls = coeffFlpOrig.getMl();
        boolean legacyMode = true;
        for (double ml : mls) {
            legacyMode = legacyMode && this.isMlPowerOf2(ml);
        }
        return legacyMode;
    }

    static public boolean isMlPowerOf2(double ml) {
        int exp = (int) Math.rint(Calc.log2(ml));
        double mlRound = Math.pow(2, exp);
        //check if ml is power of 2 by allowing a small absolute error, relative for ml below 1
        if (Math.abs(mlRound - ml) < 0.0001 * Math.min(1.0, ml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns -1 when both operands are unsigned, 0 when exactly one is signed and 1 when both are
     * signed.
     */
    private int getUnsignedFactor(boolean ifmapUnsigned, boolean coeffUnsgiend){
        int factorSigned = -1;
        if (!ifmapUnsigned){
            factorSigned++;
        }
        if (!coeffUnsgiend){
            factorSigned++;
        }
        return factorSigned;
    }
}
