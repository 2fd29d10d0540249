/*
 * Rounds a convolution's per-output-channel coefficient and bias multipliers (mls) to powers of
 * two, then picks for each channel the coefficient and bias exponents that fit a 32-bit
 * convolution output. The constructor runs a fixed chain. It first computes the inverse of each
 * channel's non-power-of-2 factor, then derives both pow-of-2 tensors from those inverses, then
 * sets the psum backoff. setExponents then reads all of these to build the coefficient descriptor
 * and bias tensor that the getters return. Static helpers also give the per-channel factors and
 * test whether mls are exact powers of two.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Calc;
import dsp.common.IndexGenerator;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConvMLsDyn {
    private TensorDescFlp coeffFlpOrig;
    private TensorFlp biasFlpOrig;
    private TensorDescFlp ifmapDescFlp;
    private TensorDescFlp coeffFlpPowOf2;
    private TensorFlp biasFlpPowOf2;
    private int psumBackoffOpt;
    /**
     * Indexed by padded channel slot and read by both pow-of-2 calculations; a slot with a zero
     * factor holds 1.0, so it leaves values unscaled.
     */
    private  double[] mlPow2FactorsInverted;
    private TensorDescFlp coeffFlpWithNewMl;
    private TensorFlp biasFlpWithNewMl;
    /**
     * Bit width of the convolution output; it bounds backoffPsum and becomes the bit width of the
     * bias built in setExponents.
     */
    private static final int convOutNbits = 32;

    public ConvMLsDyn(TensorFlp biasFlpOrig, TensorDescFlp coeffFlpOrig, TensorDescFlp ifmapFlp) {
        this.biasFlpOrig = biasFlpOrig;
        this.coeffFlpOrig  = coeffFlpOrig;
        this.ifmapDescFlp = ifmapFlp;

        // Order matters: the pow-of-2 tensors read mlPow2FactorsInverted, and setExponents reads
        // both those tensors and psumBackoffOpt.
        setMlPow2Factors();
        setPowOf2Tensors();
        setPsumBackOffOpt();

        setExponents();
    }

    private void setMlPow2Factors() {
        double[] factors = getCoeffFactorDataFlp(coeffFlpOrig);
        mlPow2FactorsInverted = new double[factors.length];
        int i=0;
        for(double factor : factors) {
            // A zero factor would divide by zero, and zero also fills any slot past the last ml in
            // getCoeffFactorDataFlp, so 1.0 keeps the scale neutral.
            if (factor == 0.0) mlPow2FactorsInverted[i] = 1.0;
            else {
                double valueFlpQuantized = factor;
                mlPow2FactorsInverted[i] =  1.0/valueFlpQuantized ;
            }
            i++;
        }
    }

    public void setPowOf2Tensors() {
        coeffFlpPowOf2 = calcPow2Coeff(coeffFlpOrig);
        biasFlpPowOf2 = calcPow2Bias(biasFlpOrig);
    }

    /**
     * Fixed at 0, so setExponents uses a backoff of 33 minus ifmap bits minus coefficient bits.
     */
    public void setPsumBackOffOpt() {
        this.psumBackoffOpt = 0;
    }

    public void setExponents() {
        // choose the coefficient and bias exponents for every output channel
        int nofOchs = (int) biasFlpPowOf2.getShape().get(0);
        List<Integer> coeffSubShape = new ArrayList(coeffFlpPowOf2.getShape().subList(0, 3));
        coeffSubShape.add(1);
        int ifmapNumOfBits = ifmapDescFlp.getNBits();
        int coeffNBits = coeffFlpPowOf2.getNBits();
        boolean coeffDecompression = Provider.converterProvider.getConvQReluQAdvisor().coeffDecompressionRequired(ifmapNumOfBits, coeffNBits);
        // When the advisor requires decompression, the bit budget counts the coefficient as 8 bits
        // whatever its stored width.
        if(coeffDecompression) coeffNBits = 8;
        // Headroom left in the 32-bit accumulator; for example, an 8-bit ifmap and 8-bit
        // coefficients give 32 - 8 - 8 + 1 - 0 = 17.
        int backoffPsum = (convOutNbits - ifmapNumOfBits - coeffNBits + 1) - psumBackoffOpt;
        double ifmapMl = ifmapDescFlp.getMl().get(0);
        // Only the first ifmap ml is read, so one ifmap exponent serves every output channel.
        int ifmapExp = (int) Calc.log2(ifmapMl);
        List<Double> usedMlCoeff = new ArrayList<>();
        List<Double> usedMlBias = new ArrayList<>();
        for (int och = 0; och < nofOchs; och++) {
            double curBiasValue = biasFlpPowOf2.getData()[och];
            boolean biasIzZero = (curBiasValue == 0.0) ;
            IndexGenerator indexGenerator = new IndexGenerator(Pattern.getPatternList(Arrays.asList(0, 0, 0, och), Arrays.asList(1, 1, 1, 1), coeffSubShape));
            indexGenerator.incIndex();
            double origBiasMl = biasFlpPowOf2.getMl().get(och);
            int origBiasExp = (int) Calc.log2(origBiasMl);
            double origCoeffMl = coeffFlpPowOf2.getMl().get(och);
            int origCoeffExp = (int) Calc.log2(origCoeffMl);
            int curUsedBiasExp = origBiasExp;
            int curUsedCoeffExp = origCoeffExp;
            int unsignedFact = ifmapDescFlp.getUnsigned() ? 1 : 0;
            // Exponent the output would have with the original coefficient exponent. For example,
            // ifmapExp -7, a signed ifmap, coeffExp -6 and backoff 17 give 4. A bias exponent of 2
            // is then raised to 4, while a bias exponent of 6 is kept and sets the coefficient
            // exponent to 6 - (-7 + 17) = -4.
            int convOutNativeExp = ifmapExp - unsignedFact + origCoeffExp + backoffPsum;
            // If the bias is zero or its exponent is not above the native output exponent, the
            // bias exponent is raised to the output exponent. Otherwise the coefficient exponent
            // is chosen so that ifmapExp - unsignedFact + backoffPsum + coeffExp equals the bias exponent.
            boolean changeBiasCondition = biasIzZero || origBiasExp <= convOutNativeExp;
            if (changeBiasCondition) {
                curUsedBiasExp = convOutNativeExp;
            } else {
                curUsedCoeffExp = origBiasExp - (ifmapExp - unsignedFact + backoffPsum);
            }
            usedMlCoeff.add(Math.pow(2.0, curUsedCoeffExp));
            usedMlBias.add(Math.pow(2.0, curUsedBiasExp));
        }
        // The coefficient keeps its pow-of-2 descriptor and gets only the new mls; the bias keeps
        // its pow-of-2 data but is described as 32-bit with the new mls.
        coeffFlpWithNewMl = new TensorDescFlp(coeffFlpPowOf2);
        coeffFlpWithNewMl.setMl(usedMlCoeff);
        TensorDescFlp biasFlpWithNewMlNewDesc = new TensorDescFlp(biasFlpPowOf2.getDesc());
        biasFlpWithNewMlNewDesc.setMl(usedMlBias);
        biasFlpWithNewMlNewDesc.setNBits(convOutNbits);
        biasFlpWithNewMl = new TensorFlp(biasFlpWithNewMlNewDesc, biasFlpPowOf2.getData());
    }


    /**
     * Returns each ml divided by 2 to its padded exponent, which is the part of the ml that is not
     * a power of two; for example, ml 0.75 with exponent -1 gives 1.5. The array takes the length
     * of getPaddedExp(32), and slots past the last ml stay 0.0.
     */
    public static double[] getCoeffFactorDataFlp(TensorDescFlp coeffFlp) {

        List<Double> mls = coeffFlp.getMl();
        int[] coeffExp = coeffFlp.getPaddedExp(32);
        int numOfFactors = coeffExp.length;
        double[] factors = new double[numOfFactors];
        int i = 0;
        for(Double ml : mls) {
            factors[i] = ml/Math.pow(2.0, coeffExp[i]);
            i++;
        }
        return factors;
    }


    private TensorDescFlp calcPow2Coeff(TensorDescFlp flp) {
        TensorDescFlp flpAfterUpdateMl = new TensorDescFlp(flp);
        int i = 0;
        for (double mlVal : flpAfterUpdateMl.getMl()) {
            // When the factor is nonzero, mlVal times its inverse reduces to 2 to the padded
            // exponent; for example, ml 0.75 with exponent -1 has factor 1.5 and becomes 0.5.
            double roundMl = Math.pow(2.0, Math.ceil(Calc.log2(mlVal * (double) mlPow2FactorsInverted[i])));
            flpAfterUpdateMl.getMl().set(i++, roundMl);
        }
        return flpAfterUpdateMl;
    }

    private TensorFlp calcPow2Bias(TensorFlp flp) {
        TensorFlp flpAfterUpdateMl = new TensorFlp(flp);
        int i = 0;
        Shape tensorShape = new Shape(flp.getShape());
        // totalSize is the product of all dims except the last, so m is the size of the last dim
        // and i % m picks a data element's channel.
        int totalSize = tensorShape.getSubShape(0, tensorShape.getNumOfDim() - 1).getTotalSize();
        int m = tensorShape.getTotalSize() / totalSize;
        for (double val : flpAfterUpdateMl.getData()) {
            // Each bias value is rescaled by the same inverse factor as its channel's coefficient
            // ml.
            flpAfterUpdateMl.getData()[i] = val * (double) mlPow2FactorsInverted[i % m];
            i++;
        }
        i = 0;
        for (double mlVal : flpAfterUpdateMl.getMl()) {
            double roundMl;
            // A zero bias keeps its scaled ml rounded up; a nonzero bias gets the smallest power
            // of two not below its magnitude, so 3 gives 4 and 0.3 gives 0.5.
            if(flpAfterUpdateMl.getData()[i] == 0) roundMl = Math.pow(2.0, Math.ceil(Calc.log2(mlVal * (double) mlPow2FactorsInverted[i])));
            else roundMl = Math.pow(2.0, Math.ceil(Calc.log2(Math.abs(flpAfterUpdateMl.getData()[i]))));
            flpAfterUpdateMl.getMl().set(i++, roundMl);
        }
        return flpAfterUpdateMl;
    }



    public TensorDescFlp getCoeffFlpWithNewMl() {
        return coeffFlpWithNewMl;
    }

    public TensorFlp getBiasFlpWithNewMl() {
        return biasFlpWithNewMl;
    }

    public int getPsumBackoffOpt() {
        return psumBackoffOpt;
    }

    /**
     * True only when every original coefficient ml passes isMlPowerOf2; an empty ml list also
     * gives true.
     */
    public boolean isAllMlsPow2() {
        List<Double> mls  = coeffFlpOrig.getMl();
        boolean legacyMode = true;

        for(double ml : mls) {
            legacyMode = legacyMode && isMlPowerOf2(ml);
        }
        return legacyMode;
    }

    public static boolean isMlPowerOf2(double ml){
        // The log is rounded to the nearest exponent. For example, ml 3 gives log2 of about 1.58,
        // so 4 is compared and the result is false. The tolerance is relative for mls below 1.
        int exp = (int) Math.rint(Calc.log2(ml));
        double mlRound = Math.pow(2, exp);
        if (Math.abs(mlRound - ml) < 1e-4 * Math.min(1.0, ml)) {
            return true;
        }
        return false;
    }

}
