/*
 * Converts a logic softmax node into a physical fixed-point one, adding an exp lookup table and a
 * 1/x lookup table as constants. exec first reserves extra memory through ExtraMemoryHandleL2P. It
 * then copies and extends the params, sets the input with both tables, and sets the output.
 * setInputs places the tables at addresses derived from getExtraStaticAddr, and exec calls setMem
 * before it.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.SoftMaxNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.etdmodel.math.Services;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.ExpLUT;
import services.lut.OneDivXLUT;

public class SoftMaxL2P implements FlnLogic2Phy {
    public static final String lutExpXName = "lutExpX";
    public static final String lutOneDivXName = "lutOneDivX";

    public static final String ifmapName = SoftMaxNames.INSTANCE.getInputName();
    public static final String ofmapName = SoftMaxNames.INSTANCE.getOutputName();
    public static final String chIndexName = "chIndex";
    public static final String inUnsignedFlagName = "inUnsignedFlag";
    public static final String ifmapExpName = "ifmapExp";
    public static final String ofmapExpName = "ofmapExp";
    public static final String channelDimIdxName = "channelDimIdx";
    public static final String simdIdx = "simdIdx";
    public static final String powLutExpInName = "powLutExpIn";

    /**
     * Assigned by exec; the public setters read it, so calling them directly needs that assignment
     * first.
     */
    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo){
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(),flnLogicInfo.getFlnId());

        ExtraMemoryHandleL2P extraMemoryHandleL2P =
                new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName, (Provider.converterProvider.getServicesAdvisor().getLutNumOfVec()*2));
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);

        setParams(flnInfoFxpPtr);
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr){
        // The whole logic param map is copied first; the derived entries below are set after it.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        flnInfoFxpPtr.setParam(inUnsignedFlagName,new Param(flnInfoLogicPtr.getInput(ifmapName).getUnsigned()));
        // Only the first element of each exponent array is used.
        flnInfoFxpPtr.setParam(ifmapExpName, flnInfoLogicPtr.getInput(ifmapName).getExp()[0]);
        flnInfoFxpPtr.setParam(ofmapExpName, flnInfoLogicPtr.getOutput(ofmapName).getExp()[0]);

        int simdInLogicSize = flnInfoLogicPtr.getInput(ifmapName).getShape().get(flnInfoLogicPtr.getInput(ifmapName).getSimdAxis());
        flnInfoFxpPtr.setParam("simdInLogicSize", new Param(Integer.valueOf(simdInLogicSize)));

        int chLogicIdx = flnInfoLogicPtr.getParam(chIndexName).getInt();
        // The channel axis is converted from a logical to a physical index, and the simd index is
        // computed physically from the same input.
        int chPhyIdx = Services.logicIdxToPhyIdx(flnInfoLogicPtr.getInput(ifmapName), chLogicIdx);

        flnInfoFxpPtr.setParam(channelDimIdxName, chPhyIdx);
        int simdIdx = Services.getPhySimdIndex(flnInfoLogicPtr.getInput(ifmapName));
        flnInfoFxpPtr.setParam(SoftMaxL2P.simdIdx ,simdIdx);
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setInput(ifmapName,FlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getInput(ifmapName)));
        // The exp table is built from element 0 of the input's ml; its exponent-in value is
        // exported as powLutExpIn.
        ExpLUT expLut = new ExpLUT(flnInfoLogicPtr.getInput(ifmapName).getMl(0));
        flnInfoFxpPtr.setParam(powLutExpInName,expLut.getExpIn());
        flnInfoFxpPtr.setConst(lutExpXName, Provider.converterProvider.getServicesAdvisor().
                createLut(expLut,flnInfoFxpPtr.getExtraStaticAddr()));

        // the 1/x table is placed right after the exp table
        int lutExpSize = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
        // The 1/x table starts lutExpSize*32 past the exp table. Example: 4 vectors give an offset
        // of 128.
        int lutOneDivXAddr = flnInfoFxpPtr.getExtraStaticAddr() + (lutExpSize * 32);
        flnInfoFxpPtr.setConst(lutOneDivXName,
                Provider.converterProvider.getServicesAdvisor().
                        createLut(new OneDivXLUT(),lutOneDivXAddr));
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setOutput(ofmapName,FlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(ofmapName)).first);
    }
}
