/*
 * A Caracal/Tiger variant of the fully connected conversion that overrides only coefficient
 * creation, building the caracalTiger CoeffFullyConnected from the coefficient constant, the bias,
 * the input descriptor, the factor base and the first output exponent.
 */
package network.parser.logicToPhysical.flnL2P.caracalTiger;

import dsp.common.tensorflp.TensorFlp;

import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffFullyConnected;

public class FullConnectedL2P extends network.parser.logicToPhysical.flnL2P.common.FullConnectedL2P {

    @Override
    protected CoeffFullyConnected createCoeffFullyConnected(int coeffFActorBase, TensorFlp biasFlp) {
        CoeffFullyConnected coeffFullyConnected;
        coeffFullyConnected = new network.parser.logicToPhysical.flnL2P.caracalTiger.services.conv.CoeffFullyConnected(flnInfoLogicPtr.getConst(coeffName),
                biasFlp,
                flnInfoLogicPtr.getInput(ifmapName),
                coeffFActorBase,
                flnInfoLogicPtr.getOutput(ofmapName).getExp()[0]);
        return coeffFullyConnected;
    }

}
