/*
 * Converts a cast logic descriptor into a DSP descriptor: inputs first, then outputs, then params.
 * setParams reads the fixed-point input and output descriptors already placed on flnInfoFxpPtr, so
 * this order has to hold. The thresholds are clamped to the output range unless the first layer is
 * CLIP. They are then quantized with FixedPoint.float2fxp, using the output ML and the input's bit
 * width.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.CastNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Calc;
import dsp.common.FixedPoint;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.logicToPhysical.FlnLogic2Phy;

/**
 * Cast layer logic descriptor to DSP descriptor
 * return descriptor with simd axis that comes from the SerCollector
 */
public class DCastL2P implements FlnLogic2Phy {

	public static final String ifmapName = CastNames.INSTANCE.getInputName();
	public static final String ofmapName = CastNames.INSTANCE.getOutputName();
	public static final String castThHighName = "castThHighName";
	public static final String castThLowName = "castThLowName";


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
     * Set Output
     *
     *
     * @param flnInfoFxpPtr
     */
    public void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap());
    }

    /**
     * Set Inputs
     * 
     * @param flnInfoFxpPtr
     */
    public void setInputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInputOrConst(ifmapName, flnInfoLogicPtr);
    }

    /** Brief:  Calculate Cast thresholds. if lower input threshold is bigger then 0, lower output threshold should be 0.
     * if output tensor is unsigned, the lower threshold should be 0.
     *
     * @param flnInfoFxpPtr
     */
    public void setParams(DFlnInfoFxp flnInfoFxpPtr) {
    	TensorDescFlp inDescFlp = flnInfoLogicPtr.getConstOrInputDesc(ifmapName);
    	TensorDescFlp outDescFlp = flnInfoLogicPtr.getOutput(ofmapName);
    	DTensorDesc inDescFxp = flnInfoFxpPtr.getInputOrConst(ifmapName);
    	DTensorDesc outDescFxp = flnInfoFxpPtr.getOutput(ofmapName);

    	// The output range is taken from the ML at index 1 of the output descriptor.
    	double mlSizeOut = outDescFlp.getMl(1);
    	int numOfBits = inDescFlp.getNBits();
    	boolean outputUnsigned = outDescFxp.getQinfo().isUnsigned();
    	double lowThrDouble = (double) flnInfoLogicPtr.getParam(castThLowName).getDouble();
    	double highThrDouble = (double) flnInfoLogicPtr.getParam(castThHighName).getDouble();
    	List<String> layerTypes = flnInfoLogicPtr.getLayersOfFln();
    	// The clamp runs when the layer list is empty or its first entry is not CLIP; a CLIP keeps
    	// its raw thresholds.
    	if (layerTypes.isEmpty() || !"CLIP".equals(layerTypes.get(0))) {
    		// For example, with mlSizeOut=8 and a signed output: a low of -10 becomes -8, a low of
    		// 3 becomes 0, a high of -1 becomes 0, and a high of 20 becomes 8. An unsigned output
    		// always gets a low of 0.
    		lowThrDouble = outputUnsigned || (lowThrDouble > 0) ? 0 : (lowThrDouble < -1*mlSizeOut ? -1*mlSizeOut : lowThrDouble);
    		highThrDouble = (highThrDouble < 0) ? 0 : (highThrDouble > mlSizeOut ? mlSizeOut : highThrDouble);
    	}

    	// The bit count comes from the input descriptor, while the signedness comes from the
    	// output's quant info.
    	int  thLow = FixedPoint.float2fxp(lowThrDouble, mlSizeOut, numOfBits, outputUnsigned);
    	int thHigh = FixedPoint.float2fxp(highThrDouble, mlSizeOut, numOfBits, outputUnsigned);

    	flnInfoFxpPtr.setParam(castThLowName, thLow);
    	flnInfoFxpPtr.setParam(castThHighName, thHigh);

    	// When the input has more than one ML value, both quant infos get axes 0..n-1, where n is
    	// the input rank; the output uses the input's rank as well.
    	boolean vecExp = inDescFlp.getMl().size() > 1;
    	if (vecExp) {
    		inDescFxp.getQinfo().setAxes(Calc.getSequenceList(inDescFxp.getShape().size()));
    		outDescFxp.getQinfo().setAxes(Calc.getSequenceList(inDescFxp.getShape().size()));
    	}
    }


   

    private DTensorDesc transformOfmap() throws RuntimeException {
    	TensorDescFlp descFlp = flnInfoLogicPtr.getOutput(ofmapName);
        return DFlnInfoFxp.transformDescUseSerInfo(descFlp);
    }
    
}
