/*
 * Declares chip-specific LUT building from an nlLut with a given vector count, in two descriptor
 * forms, plus the LUT vector count.
 */
package evsaTec.advisors.common;

import converter.stages.boxes.api.DConstInfo;

import network.parser.general.ConstInfo;

import services.lut.nlLut;

public interface ServicesAdvisorInterface {

    ConstInfo createLut(nlLut nlLut, int nofVecs);

    DConstInfo createLutNewDesc(nlLut nlLut, int nofVecs);

    public int getLutNumOfVec();
}
