package network.parser.logicToPhysical.flnL2P.caracalTiger.services.conv;

import dsp.common.Shape;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

public class CoeffFullyConnected extends network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffFullyConnected {
    private CoeffBaseTools coeffBaseTools;

    public CoeffFullyConnected(TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, int coeffFactorBase, int ofmapExp) {
        super(coefflp, biasInFlp, ifmapFlp, coeffFactorBase, ofmapExp);
    }

    /**
     *
     * @param zeroBias true if the bias is zero for the OCH i
     * @return the new exponent of every output channel, derived from the bias exponent, and raised to the original
     * coefficient exponent for output channels whose coefficients are not all zeros.
      */
    @Override
    protected int[] getFixedCoeffExp(Shape coeffShape, int origIfmapExp, int ifmapNumOfBits, int[] origCoeffExp, int coeffNbits, int[] origBiasExp, int numOfSums, boolean[] isAllCoeffPerOchAreZeros, boolean[] zeroBias, boolean updateCoeffExpInput, int convOutputExp) {
        // Created on first use and shared by both overrides.
        if (coeffBaseTools == null)
            coeffBaseTools = new CoeffBaseTools();
        // The result depends only on the forwarded arguments; coeffShape, numOfSums and
        // convOutputExp do not affect it.
        return coeffBaseTools.getFixedCoeffExp(origIfmapExp,ifmapNumOfBits,origCoeffExp,coeffNbits,origBiasExp,isAllCoeffPerOchAreZeros,zeroBias,updateCoeffExpInput);
    }

    // delegates to CoeffBaseTools: 1 when ml equals 2^coeffExpData, otherwise 0
    @Override
    protected int getFactorExpFromMl(double ml, int coeffExpData) {
        // Same lazy creation as above, so either override may run first.
        if (coeffBaseTools == null)
            coeffBaseTools = new CoeffBaseTools();
        return coeffBaseTools.getFactorExpFromMl(ml,coeffExpData);
    }
}
