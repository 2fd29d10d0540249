/*
 * Converts a logical softmax node into its fixed-point form. exec2 stores the logical info in a
 * field that the three setters read, so the setters depend on exec2 having run. Extra static
 * memory is attached to the result first, sized at twice getLutNumOfVec(). setInputs then reads
 * that region's base address to place an exp table and a 1/x table one after the other. Parameters
 * are copied from the logical node and extended with the SIMD-axis size and the physical channel
 * index, and the input and output descriptors are converted with transformDescUseSerInfo.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.SoftMaxNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Param;
import dsp.etdmodel.math.Services;
import dsp.logic.FlnInfoLogic;

import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.ExpLUT;
import services.lut.OneDivXLUT;

public class DSoftMaxL2P implements FlnLogic2Phy {
    /**
     * Const keys for the two lookup tables that setInputs places in extra static memory.
     */
    public static final String lutExpXName = "lutExpX";

    public static final String lutOneDivXName = "lutOneDivX";
    public static final String ifmapName = SoftMaxNames.INSTANCE.getInputName();
    public static final String ofmapName = SoftMaxNames.INSTANCE.getOutputName();
    public static final String chIndexName = "chIndex";

    public static final String channelDimIdxName = "channelDimIdx";
    public static final String powLutExpInName = "powLutExpIn";


    /**
     * Set only by exec2 and read by every setter, so calling a setter directly before exec2 has no
     * logical node to read.
     */
    protected FlnInfoLogic flnInfoLogicPtr;


    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(),flnLogicInfo.getFlnId());
        // Twice getLutNumOfVec() covers the two tables, exp and 1/x, that setInputs lays out back
        // to back from the extra static address.
        ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName,
                Provider.converterProvider.getServicesAdvisor().getLutNumOfVec()*2);
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public  void setParams(DFlnInfoFxp flnInfoFxpPtr) {
        // The whole logical parameter map is copied first, so the setParam calls below add to it
        // or overwrite entries with the same key.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        // Size of the input along its SIMD axis; for example, shape [1, 64, 8] with SIMD axis 1
        // gives 64.
        int simdInLogicSize =(int) flnInfoLogicPtr.getInput(ifmapName).getShape().get(flnInfoLogicPtr.getInput(ifmapName).getSimdAxis());
        flnInfoFxpPtr.setParam("simdInLogicSize",new Param(simdInLogicSize));
        int chLogicIdx =flnInfoLogicPtr.getParam((chIndexName)).getInt();
        // The channel parameter is a logical axis index, and it is mapped to the matching axis of
        // the input's physical layout before being stored.
        int chPhyIdx = Services.logicIdxToPhyIdx(flnInfoLogicPtr.getInput(ifmapName), chLogicIdx);
        flnInfoFxpPtr.setParam(channelDimIdxName,chPhyIdx);
    }

    public  void setInputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(ifmapName,
                DFlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getInput(ifmapName)));
        // The exp table is built from the input's first ml, so it is specific to this input's
        // scaling, and its getExpIn() is exported as a parameter.
        ExpLUT expLut = new ExpLUT(flnInfoLogicPtr.getInput(ifmapName).getMl(0));
        flnInfoFxpPtr.setParam(powLutExpInName, expLut.getExpIn());
        flnInfoFxpPtr.setConst(lutExpXName, Provider.converterProvider.getServicesAdvisor().
                createLutNewDesc(expLut, flnInfoFxpPtr.getExtraStaticAddr()));
        int lutExpSize =Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
        // the 1/x table follows the exp table in the extra static memory
        int lutOneDivXAddr  = flnInfoFxpPtr.getExtraStaticAddr()+lutExpSize*32;
        flnInfoFxpPtr.setConst(lutOneDivXName, Provider.converterProvider.getServicesAdvisor().
                createLutNewDesc(new OneDivXLUT(), lutOneDivXAddr));
    }

    public  void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(ofmapName,
                DFlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(ofmapName)));
    }

}
