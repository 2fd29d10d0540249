/*
 * Converts a gather node's logical description into its fixed-point form. exec2 keeps the logical
 * info in a field and fills a new fixed-point info in this order: the input and indices ports,
 * then the transformed output descriptor, then the params. The three setters read that field, so
 * they work only after exec2 has set it.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.GatherNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.logicToPhysical.FlnLogic2Phy;

public class DGatherL2P implements FlnLogic2Phy {

    // Logic port names
    public static final String ifmapName = GatherNames.INSTANCE.getInputName();
    public static final String ofmapName = GatherNames.INSTANCE.getOutputName();
    public static final String indicesName = "indices";
    // Logic Params
    public static final String axisName = GatherNames.INSTANCE.getAxisName();
    // Fxp params
    public static final String numOfElemsName = "numOfElems";


    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {

        flnInfoLogicPtr = flnLogicInfo;
        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public void setOutputs (DFlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setInputs (DFlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setInputOrConst(ifmapName, flnInfoLogicPtr);
        flnInfoFxpPtr.setInputOrConst(indicesName, flnInfoLogicPtr);
    }

    public void setParams (DFlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        // Non-const params
        int gatherLogicAxis = flnInfoLogicPtr.getParam(axisName).getInt();
        // TODO extract indices ID in a better way
        List<Integer> indicesShape = flnInfoLogicPtr.getConstOrInputDesc(indicesName).getShape();
        // The whole logical param map is copied first, and numOfElems is then added to it.
        // numOfElems is the length of the indices along the logical gather axis: for example,
        // indices of shape [1, 5, 3] with axis 1 give 5. An axis outside the shape list throws
        // IndexOutOfBoundsException.
        flnInfoFxpPtr.setParam(numOfElemsName, indicesShape.get(gatherLogicAxis));
    }

    private DTensorDesc transformOfmap(TensorDescFlp ofmapDescFlp) throws RuntimeException {

        return DFlnInfoFxp.transformDescUseSerInfo(ofmapDescFlp);
    }
}
