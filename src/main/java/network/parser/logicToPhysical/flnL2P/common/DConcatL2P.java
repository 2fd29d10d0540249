/*
 * Converts a concat logic descriptor into a DSP descriptor. Inputs are named inputName followed by
 * an index, then the output is set, then params. setParams maps the concat dimension from logic to
 * physical numbering using input 0's descriptor. With a single input, the SIMD axis takes the
 * place of dimIdx.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ConcatNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.logicToPhysical.FlnLogic2Phy;

/**
 * concat_layer logic descriptor to DSP descriptor
 * return descriptor with simd axis that comes from the SerCollector
 *
 */
public class DConcatL2P implements FlnLogic2Phy {


    public static final String inputName = ConcatNames.INSTANCE.getInputName(); 
    public static final String outputName = ConcatNames.INSTANCE.getOutputName(); 
    public static final String nofInputsName = "nofInputs";
    public static final String dimIdxName = "dimIdx";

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

    /**
     * Set Inputs
     *
     * @param flnInfoFxpPtr
     */
    public void setInputs(DFlnInfoFxp flnInfoFxpPtr) {

        // With nofInputs=3, this registers inputName+"0", inputName+"1" and inputName+"2", each as
        // an input or a constant.
        for (int i=0; i<flnInfoLogicPtr.getParam(nofInputsName).getInt(); i++) {
            flnInfoFxpPtr.setInputOrConst(inputName+i, flnInfoLogicPtr);
        }
    }

    /**
     * Set Outputs
     *
     * @param flnInfoFxpPtr
     */
    public void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {
    	flnInfoFxpPtr.setOutput(outputName,
                DFlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(outputName)));
    }
    
    /**
     * Brief: set parameters using tensor parameters
     *
     *
     * @param flnInfoFxpPtr
     */
    public void setParams(DFlnInfoFxp flnInfoFxpPtr) {
    	// Only the first input's descriptor is used to map the axis, on the assumption that all
    	// inputs share one layout.
    	TensorDescFlp descFlp0 = flnInfoLogicPtr.getConstOrInputDesc(inputName+"0");
    	int origDimIdx = flnInfoLogicPtr.getParam(dimIdxName).getInt();
    	int newDimIdx; 
    	
    	// With one input, the physical index of its SIMD axis is stored instead of the logic
    	// dimIdx.
    	if (flnInfoLogicPtr.getParam(nofInputsName).getInt() == 1)
    		newDimIdx = DFlnInfoFxp.logicIdxToPhyIdx(descFlp0, descFlp0.getSimdAxis());
    	else
    		newDimIdx = DFlnInfoFxp.logicIdxToPhyIdx(descFlp0, origDimIdx);
    	
        flnInfoFxpPtr.setParam(dimIdxName, newDimIdx);
        
        // The input count is passed through to the physical descriptor unchanged.
        int numOfInputs = flnInfoLogicPtr.getParam(nofInputsName).getInt();
        flnInfoFxpPtr.setParam(nofInputsName, numOfInputs);
    }
}
