/*
 * Converts an exp logic descriptor into a DSP descriptor. The function is built from two LUTs that
 * sit back to back in extra static memory. setInputs sets the input, assigns extra-memory
 * addresses, builds an MSB LUT from the input and output MLs and an LSB LUT from the input ML, and
 * stores each LUT's input exponent as a param. The output is set afterwards, and no other params
 * are written.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.DefaultInOutTensorsNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Calc;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.ExpMsbLsbLUT;

/**
 * Exp layer logic descriptor to HCDK descriptor
 * return descriptor with simd axis that comes from the SerCollector
 */
public class DExpL2P implements FlnLogic2Phy {
	
	public static final String lutMsbName = "lutMsb";
    public static final String lutLsbName = "lutLsb";
    
    public static final String msbLutInMlName = "msbLutInMl";
    public static final String lsbLutInMlName = "lsbLutInMl";

	public static final String ifmapName = DefaultInOutTensorsNames.INSTANCE.getInputName(); 
	public static final String ofmapName = DefaultInOutTensorsNames.INSTANCE.getOutputName();
	

    protected FlnInfoLogic flnInfoLogicPtr;
    protected ExtraMemoryHandleL2P extraMemoryHandleL2P;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        // Twice the advisor's LUT vector count is reserved, one share for each of the two LUTs.
        int nofLutVectors = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec() * 2;
        this.extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName, nofLutVectors);

        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    /**
     * Set Outputs
     *
     * @param flnInfoFxpPtr
     */
    private void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setOutput(ofmapName, transformIOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    /**
     * Set Inputs
     *
     * @param flnInfoFxpPtr
     */
    private void setInputs(DFlnInfoFxp flnInfoFxpPtr) {
    	
    	TensorDescFlp inputTensor = flnInfoLogicPtr.getInput(ifmapName);
    	TensorDescFlp outputTensor = flnInfoLogicPtr.getOutput(ofmapName);
    	
        flnInfoFxpPtr.setInput(ifmapName, transformIOfmap(inputTensor));
        
        // Addresses have to be assigned before either LUT reads getExtraStaticAddr.
        this.extraMemoryHandleL2P.setMem(flnInfoFxpPtr); // set addresses

        // Exp uses 2 LUTs - create them here
        ExpMsbLsbLUT lutMsb = new ExpMsbLsbLUT();
        ExpMsbLsbLUT lutLsb = new ExpMsbLsbLUT();
        // Only the first ML value of the input and of the output is used to build the LUTs.
        double inMl = inputTensor.getMl(0);
        double outMl = outputTensor.getMl(0);
        lutMsb.ExpMsbLUT(inMl, outMl);
        lutLsb.ExpLsbLUT(inMl);
        
        flnInfoFxpPtr.setConst(lutMsbName, Provider.converterProvider.getServicesAdvisor().createLutNewDesc(lutMsb,
														 											flnInfoFxpPtr.getExtraStaticAddr()));
        
        
        // The MSB LUT takes 32 per vector, so the LSB LUT starts that far past the base; for
        // example, 4 vectors put it 128 past getExtraStaticAddr.
        int lutMsbSize = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec()*32;
        		
        flnInfoFxpPtr.setConst(lutLsbName, Provider.converterProvider.getServicesAdvisor().createLutNewDesc(lutLsb,
																								   						  flnInfoFxpPtr.getExtraStaticAddr() + lutMsbSize)); 
        
        // add assert here to make sure inML is 7 more than lutLsb contains.
		assert ((int)Calc.log2(inMl) == lutMsb.getExpIn()) && (lutMsb.getExpIn() == 7 + lutLsb.getExpIn()) : "MLs not as expected"; 
        
        // The assert checks that the MSB exponent equals log2 of the input ML and is 7 more than
        // the LSB exponent; it runs only when Java assertions are enabled.
        flnInfoFxpPtr.setParam(msbLutInMlName, lutMsb.getExpIn());
        flnInfoFxpPtr.setParam(lsbLutInMlName, lutLsb.getExpIn());

    }

    private DTensorDesc transformIOfmap(TensorDescFlp descFlp) throws RuntimeException {

    	return DFlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

}
