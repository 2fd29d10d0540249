/*
 * Adapts the common fully connected coefficient builder to lynx by forwarding both exponent hooks
 * to one lynx CoeffBaseTools, which is created on first use.
 */
package network.parser.logicToPhysical.flnL2P.lynx.services.conv;

import dsp.common.Shape;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

/**
 * Fully connected coefficients for lynx; exponent fitting is delegated to the lynx CoeffBaseTools.
 */
public class CoeffFullyConnected extends network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffFullyConnected {

    private CoeffBaseTools coeffBaseTools;

    public CoeffFullyConnected(TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, int coeffFactorBase, int ofmapExp){
        super(coefflp,biasInFlp,ifmapFlp,coeffFactorBase,ofmapExp);
    }

    @Override
    protected int [] getFixedCoeffExp(Shape shape, int origIfmapExp, int ifmapNumOfBits, int [] origCoeffExp, int coeffNBits, int[] origBiasExp ,
                                      int numOfSums, boolean[] isAllCoeffPerOchAreZeros, boolean [] zeroBias, boolean updateCoeffExpInput, int convOutputExp){
        // The helper is built only once, so the convOutputExp from the first call of either hook
        // is kept for all later calls.
        if (coeffBaseTools==null){
            coeffBaseTools=new CoeffBaseTools(convOutputExp);
        }
        return coeffBaseTools.getFixedCoeffExp(origIfmapExp,ifmapNumOfBits,origCoeffExp,coeffNBits,origBiasExp,isAllCoeffPerOchAreZeros,zeroBias,updateCoeffExpInput);
    }
    @Override
    protected int getFactorExpFromMl(double ml,int coeffExpData){
        if (coeffBaseTools==null){
            // Here the superclass field convOutputExp seeds the helper, although the helper's
            // getFactorExpFromMl does not read it.
            coeffBaseTools=new CoeffBaseTools(convOutputExp);
        }
        return coeffBaseTools.getFactorExpFromMl(ml,coeffExpData);
    }

}
