/*
 * Turns one logic FLN into its physical records. The defaults return empty objects, and execTuple
 * pairs the results of exec and exec2, so an implementer overrides only the side it fills and
 * leaves the other side empty.
 */
package network.parser.logicToPhysical;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Tuple2;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;

public interface FlnLogic2Phy {
    default FlnInfoFxp exec(FlnInfoLogic flnLogicInfo){
        return new FlnInfoFxp();
    }
    default DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo){
        return new DFlnInfoFxp();
    }
    default Tuple2<FlnInfoFxp, DFlnInfoFxp> execTuple(FlnInfoLogic flnLogicInfo) {
        return new Tuple2(exec(flnLogicInfo),exec2(flnLogicInfo));
    }
}
