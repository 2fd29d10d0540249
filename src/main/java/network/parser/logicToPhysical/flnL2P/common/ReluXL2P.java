/*
 * Relu variant whose default high threshold converts the logic node's reluThHighName value through
 * the descriptor-based overload instead of using a type maximum.
 */
package network.parser.logicToPhysical.flnL2P.common;

import network.parser.logicToPhysical.FlnLogic2Phy;

public class ReluXL2P extends ReluL2P implements FlnLogic2Phy {

    @Override
    protected int getThHigh() {
        Double thHighDobule = flnInfoLogicPtr.getParam(reluThHighName).getDouble();
        int thHigh = getThHigh(thHighDobule, flnInfoLogicPtr.getInput(ifmapName), flnInfoLogicPtr.getOutput(ofmapName));
        return thHigh;
    }
}
