/*
 * Converts a logical gather node into its fixed-point physical form. exec stores the logic info in
 * a field and then fills a new physical info through setInputs, setOutputs and setParams. All
 * three read that field, so they must run only after exec has set it. The data and indices inputs
 * are passed on as input or const, the output descriptor is rebuilt from its serialization info,
 * and the logic parameters are copied with one derived count added.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.GatherNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class GatherL2P implements FlnLogic2Phy {
    public final static String ifmapName = GatherNames.INSTANCE.getInputName();
    public final static String ofmapName = GatherNames.INSTANCE.getOutputName();
    public static final String indicesName = "indices";
    public static final String axisName = GatherNames.INSTANCE.getAxisName();
    public static final String numOfElemsName = "numOfElems";

    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo){
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(),flnLogicInfo.getFlnId());

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setOutput(ofmapName,transformOfmap());
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setInputOrConst(ifmapName,flnInfoLogicPtr);
        flnInfoFxpPtr.setInputOrConst(indicesName,flnInfoLogicPtr);
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());

        // numOfElems is the indices shape entry at the gather axis; for example, axis 1 with
        // indices shape [5, 7] gives 7. The parameter map is copied first, so this value is added
        // on top of the logic parameters.
        int gatherLogicAxis = flnInfoLogicPtr.getParam(axisName).getInt();
        List<Integer> indicesShape = flnInfoLogicPtr.getConstOrInputDesc(indicesName).getShape();
        flnInfoFxpPtr.setParam(numOfElemsName,indicesShape.get(gatherLogicAxis).intValue());
    }

    private Tuple2<EtensorDescriptor,Tensor> transformIfmap() throws RuntimeException{
        TensorDescFlp descFlp = flnInfoLogicPtr.getInput(ifmapName);
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    private EtensorDescriptor transformOfmap() throws RuntimeException{
        TensorDescFlp descFlp = flnInfoLogicPtr.getOutput(ofmapName);
        return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }
}
