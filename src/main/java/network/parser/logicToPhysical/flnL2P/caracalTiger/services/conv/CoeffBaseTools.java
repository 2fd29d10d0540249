package network.parser.logicToPhysical.flnL2P.caracalTiger.services.conv;

import dsp.common.Calc;

public class CoeffBaseTools extends network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffBaseTools {

    /**
     * @return the new exponent of every output channel, derived from the bias exponent, and raised to the original
     * coefficient exponent for output channels whose coefficients are not all zeros.
     */
    @Override
    protected int[] getFixedCoeffExp(int origIfmapExp, int ifmapNumOfBits, int[] origCoeffExp, int coeffNBits, int[] origBiasExp,boolean isAllCoeffPerOchAreZeros[], boolean[] zeroBias, boolean updateCoeffExpInput) {
        final int convOfmapBits=32;
        // Headroom left in the 32-bit partial sum; with 8-bit ifmap and 8-bit coefficients it is
        // 32-8-8+1=17.
        final int backoffPsum= convOfmapBits-ifmapNumOfBits-coeffNBits+1;
        // One entry per bias channel: bias exponent minus (ifmap exponent + backoff); origCoeffExp
        // must be at least this long.
        int[] newCoeffExp = Calc.vecSubtract(origBiasExp, origIfmapExp + backoffPsum);
        final int nofOchOrig= isAllCoeffPerOchAreZeros.length;
        for (int i = 0; i < newCoeffExp.length; i++){
           // Channels beyond the flags array also take the larger of the two exponents.
           if(i>=nofOchOrig){//when there is no coeff (expansion padded with zeros)
               newCoeffExp[i]= Math.max(newCoeffExp[i],origCoeffExp[i]);
           }else
            if (zeroBias[i]){//bias==0
               newCoeffExp[i]= origCoeffExp[i];
           }else
           if (!isAllCoeffPerOchAreZeros[i]){//non-zero coeff per OCH
                newCoeffExp[i]= Math.max(newCoeffExp[i],origCoeffExp[i]);
           }
        }

    return newCoeffExp;
    }


    /**
     * @return 1 when ml equals 2^coeffExpData, otherwise 0
     */
    @Override
    protected int getFactorExpFromMl(double ml, int coeffExpData) {
        double factorDouble;
        factorDouble = (ml / Math.pow(2, coeffExpData));
        // Exact double comparison: ml=8, coeffExpData=3 gives 1; any other ratio gives 0.
        int expFactor = factorDouble == 1 ? 1 : 0;
        return expFactor;
    }
}
