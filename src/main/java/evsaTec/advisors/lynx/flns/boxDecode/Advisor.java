/*
 * Counts down from ChipSettings.NUM_OF_PROCESS until each slice gets at least one vector, so a
 * positive vector count gets the smaller of the two counts.
 */
package evsaTec.advisors.lynx.flns.boxDecode;

import evsaTec.advisors.common.flns.boxDecode.AdvisorInterface;

import dsp.common.chip.ChipSettings;

public class Advisor implements AdvisorInterface {

    @Override
    public int getNumOfSliceForFullProcessUtil(int numOfVectors) {
        int numOfSlices = ChipSettings.NUM_OF_PROCESS;
        while ((numOfVectors / numOfSlices) == 0) {
            numOfSlices--;
        }
        return numOfSlices;
    }
}
