/*
 * Converts a logic transform (axis permutation) node into a physical one. The input is stored as a
 * runtime input or as a constant, chosen by its descriptor's const flag. Input, constant and
 * output are all converted with the same flag, which says whether ml holds more than one entry.
 * setParams computes the input-to-output permutation and the physical positions of the input and
 * output simd axes within the input layout.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.DefaultInOutTensorsNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

//TODO: HANDLE TRANSFORMATION MANTISSA AND EXPONENT SEPARATELY
public class TransformL2P implements FlnLogic2Phy {

    public static final String inputName = DefaultInOutTensorsNames.INSTANCE.getInputName();
    public static final String outputName = DefaultInOutTensorsNames.INSTANCE.getOutputName();
    public static final String simdOutName = "simdOutName";
    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo)
    {
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.Transform,flnLogicInfo.getFlnId());

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    /**
     * True when ml has more than one entry. It is passed to every conversion so input, constant
     * and output agree.
     */
    private boolean isVectorMl() {return flnInfoLogicPtr.getConstOrInputDesc(inputName).getMl().size() > 1;}

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setOutput(outputName,transformOfmap(flnInfoLogicPtr.getOutput(outputName)));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr){
        TensorDescFlp descFlp = flnInfoLogicPtr.getConstOrInputDesc(inputName);
        // Const-flagged inputs go to setConst; others go to setInput.
        if (!descFlp.getConstFlag())
        { flnInfoFxpPtr.setInput(inputName, transformIfmap(flnInfoLogicPtr.getInput(inputName))); }
        else
        { flnInfoFxpPtr.setConst(inputName, transformConst(flnInfoLogicPtr.getConst(inputName))); }
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr){
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getConstOrInputDesc(inputName);
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(outputName);

        boolean expIsVec = ifmapDesc.getMl().size()>1;

        List<Integer> permutListInToOut = getPermutIndexes(ifmapDesc.getAxisList(),ofmapDesc.getAxisList());
        flnInfoFxpPtr.setParam("permuteList",new Param(permutListInToOut));
        // simdInLogicSize is read at this index from the physically transformed input shape.
        int simdInIdx = FlnInfoFxp.logicIdxToPhyIdx(ifmapDesc,ifmapDesc.getSimdAxis());
        flnInfoFxpPtr.setParam("simdInIdx", simdInIdx);
        flnInfoFxpPtr.setParam("isExpVector",expIsVec);
        TensorDescFlp newDescFlp = TensorDescFlp.physicalTransform(ifmapDesc);        
        flnInfoFxpPtr.setParam("simdInLogicSize",newDescFlp.getShape().get(simdInIdx).intValue());

        // The output's simd axis is located within the input's physical layout, not the output's.
        int phySimdIdxOutInInput =  FlnInfoFxp.logicIdxToPhyIdx(ifmapDesc, ofmapDesc.getSimdAxis());
        flnInfoFxpPtr.setParam(simdOutName, phySimdIdxOutInInput);

        //TODO - varParamList, scaleByParamList=1, quantizeExpFlag=false
    }

    /**
     * For each output position k, gives the index in listIn of listOut[k]. Example: listIn [0,1,2]
     * and listOut [2,0,1] give [2,0,1]. An axis missing from listIn yields -1, and listOut needs
     * at least listIn.size() entries.
     */
    private List<Integer> getPermutIndexes(List<Integer> listIn,List<Integer> listOut){
        List<Integer> permutList = new ArrayList<>();
        for(int k=0;k<listIn.size();k++) {
            permutList.add(listIn.indexOf(listOut.get(k)));
        }
        return  permutList;
    }

    protected Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp, isVectorMl());
    }

    protected ConstInfo transformConst(TensorFlp tensorFlp) throws RuntimeException {
        return FlnInfoFxp.transformTensorFlpToConstInfo(tensorFlp, false, isVectorMl());
    }

    protected EtensorDescriptor transformOfmap(TensorDescFlp descFlpOutput) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlpOutput, isVectorMl()).first;
    }

}
