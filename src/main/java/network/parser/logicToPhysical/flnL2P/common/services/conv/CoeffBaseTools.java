/*
 * Declares, for subclasses to fill in, how fixed coefficient exponents are computed and how a
 * factor exponent is derived from tempMl at a given bit width.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

public abstract class CoeffBaseTools {

    protected abstract int [] getFixedCoeffExp(int ifmapExp, int ifmapNBits, int [] coeffExpData,
                                               int sdspNumOfBits, int[] biasInExp, boolean[] zeroBias, boolean[] isAllCoeffPerOchAreZeros, boolean regularOrSimdFormat);

    protected abstract int getFactorExpFromMl(double tempMl,int numOfBits );
}
