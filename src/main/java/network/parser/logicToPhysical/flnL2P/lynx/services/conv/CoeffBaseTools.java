/*
 * Lynx exponent fitting for coefficients. It shifts either the coefficient or the bias exponents
 * by the input exponent plus a 32-bit accumulator backoff, and lets the bias exponent win per
 * output channel. It also reports whether a multiplier is an exact power of two.
 */
package network.parser.logicToPhysical.flnL2P.lynx.services.conv;

import dsp.common.Calc;

public class CoeffBaseTools extends network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffBaseTools {
    public int convOutputExp;

    public CoeffBaseTools(int convOutputExp) {
        this.convOutputExp=convOutputExp;
    }
    @Override
    protected int [] getFixedCoeffExp(int origIfmapExp, int ifmapNumOfBits, int [] origCoeffExp, int coeffNBits, int[] origBiasExp,
                                      boolean[] isAllCoeffPerOchAreZeros, boolean [] zeroBias, boolean updateCoeffExpInput){

        int convOfmapBits = 32;
        // Headroom left in the 32-bit partial sum; for example, 8-bit input and 8-bit coefficients
        // give 32-8-8+1 = 17.
        int backoffPsum = convOfmapBits - ifmapNumOfBits - coeffNBits + 1;
        int[] newBiasExp;
        int[] newCoeffExp;
        if (!updateCoeffExpInput)
        {
            newBiasExp = origBiasExp;
            newCoeffExp = Calc.vecAdd(origCoeffExp, origIfmapExp + backoffPsum);
        } else {
            // In this branch, the loop below writes straight into the caller's origCoeffExp array.
            newCoeffExp = origCoeffExp;
            newBiasExp = Calc.vecSubtract(origBiasExp, origIfmapExp + backoffPsum);
        }
        final int nofOchOrig = isAllCoeffPerOchAreZeros.length;

        // Channels past isAllCoeffPerOchAreZeros.length take the larger of the coefficient and
        // bias exponents, so newCoeffExp must be at least as long as newBiasExp.
        for (int i = 0; i < newBiasExp.length; i++) {
            //output channels beyond the original coefficients
            if (i >= nofOchOrig) {
                newCoeffExp[i] = Math.max(newCoeffExp[i], newBiasExp[i]);
            }//all coefficients of this och are zeros - take the bias exponent
            else if (isAllCoeffPerOchAreZeros[i]) {
                newCoeffExp[i] = newBiasExp[i];
            } else if (!zeroBias[i]) {
                newCoeffExp[i] = Math.max(newCoeffExp[i], newBiasExp[i]);
            }
        }
        if (!updateCoeffExpInput)
            newCoeffExp = Calc.vecSubtract(convOutputExp, newCoeffExp);
        return newCoeffExp;
    }
    @Override
    protected int getFactorExpFromMl(double ml,int coeffExpData){
        double factorDouble;
        factorDouble=ml/Math.pow(2,coeffExpData);
        // Returns 1 only when ml equals 2^coeffExpData exactly: ml=8 with coeffExpData=3 gives 1,
        // while ml=6 gives 0.
        int expFactor=(factorDouble==1)?1:0;
        return expFactor;
    }
}
