/*
 * Variant of the ReLU conversion whose getThHigh() builds the threshold from the reluThHighName
 * param instead of the range maximum.
 */
package network.parser.logicToPhysical.flnL2P.common;

import network.parser.logicToPhysical.FlnLogic2Phy;

public class DReluXL2P extends DReluL2P implements FlnLogic2Phy {

    @Override
    protected int getThHigh() {
        Double thHighDobule = flnInfoLogicPtr.getParam(reluThHighName).getDouble();
        int thHigh = getThHigh(thHighDobule,flnInfoLogicPtr.getInput(ifmapName),flnInfoLogicPtr.getOutput(ofmapName));
        return thHigh;
    }
}
