/*
 * Lynx variant of the fully connected logic-to-physical step; it overrides only how the
 * coefficient object is built, so that the lynx exponent fitting is used.
 */
package network.parser.logicToPhysical.flnL2P.lynx;

import dsp.common.tensorflp.TensorFlp;

import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffFullyConnected;

public class FullConnectedL2P extends network.parser.logicToPhysical.flnL2P.common.FullConnectedL2P {

    @Override
    protected CoeffFullyConnected createCoeffFullyConnected(int coeffFActorBase, TensorFlp biasFlp) {
        // The output exponent passed on is the first entry of the output descriptor's exponent
        // array.
        CoeffFullyConnected coeffFullyConnected=new network.parser.logicToPhysical.flnL2P.lynx.services.conv.CoeffFullyConnected(flnInfoLogicPtr.getConst(coeffName),biasFlp,flnInfoLogicPtr.getInput(ifmapName),coeffFActorBase,flnInfoLogicPtr.getOutput(ofmapName).getExp()[0]);
        return coeffFullyConnected;
    }
}
