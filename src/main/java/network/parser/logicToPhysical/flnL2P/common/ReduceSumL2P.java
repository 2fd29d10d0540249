/*
 * Converts a logical reduce-sum node into a physical FlnInfoFxp with a lookup table applied after
 * the sum. exec reserves extra memory sized for the table and sets the input and output. setParams
 * then maps the reduced dimensions to physical indices and returns the element count per sum.
 * setNonLinearParams uses that count to build a square-root table for L2Norm or a relu table
 * otherwise. The table is placed at the address from the memory step and reads the expOut
 * parameter that setParams writes, so this order is required.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.ReduceSumNames;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.ReluLUT;
import services.lut.SqrtLUT;
import services.lut.nlLut;

public class ReduceSumL2P implements FlnLogic2Phy {

    public static final String ifmapName = ReduceSumNames.INSTANCE.getInputName();
    public static final String lutName = "lut";
    public static final String ofmapName = ReduceSumNames.INSTANCE.getOutputName();
    public static final String keepDimsName = "keepDims";
    public static final String dimsListName = "DimsListName";
    public static final String expInName = "expIn";
    public static final String expOutName = "expOut";
    public static final String lutExpOut = "lutExpOut";
    public static final String funcName = "funcName";
    public static final String nofElementsSumName = "nofElementsSum";
    public static final String unsignedName = "unsigned";

    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        // The extra memory is exactly the LUT size and is reserved before any parameter, so
        // getExtraStaticAddr is ready when the LUT is created.
        int extraMemForLut = getLutSize();
        int extraMemSize = extraMemForLut;
        ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnLogicInfo, ReduceSumL2P.ofmapName, extraMemSize);
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        int nofElementsSum = setParams(flnInfoFxpPtr);
        setNonLinearParams(flnInfoFxpPtr, nofElementsSum);
        return flnInfoFxpPtr;

    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
    }

    public void setNonLinearParams(FlnInfoFxp flnInfoFxpPtr, int nofElementsSum) {
        nlLut lut;
        String funcName = flnInfoLogicPtr.getParam("funcName").getString();
        // Any name other than L2Norm takes the relu branch.
        switch(funcName) {
            case "L2Norm":
            {
                TensorDescFlp input = flnInfoLogicPtr.getInput(ifmapName);
                int inExp = input.getExp()[0];
                // The sum of squares has twice the input exponent plus BO headroom bits, and the
                // square root halves that, rounding up; inExp 3 with BO 4 gives lutInExp 10 and
                // lutOutExpCalc 5.
                int BO = (int) Math.ceil(Calc.log2(nofElementsSum));
                int lutInExp = inExp * 2 + BO;
                int lutOutExpCalc = (int) Math.ceil(lutInExp/2.0);
                int lutExpOutStatistic = (int) flnInfoFxpPtr.getParam("expOut").getInt(); // fp computation
                // The smaller exponent wins and the table input exponent is double it: expOut 4
                // gives lutExpIn 8 and inLutML 256.
                int lutExpOut = Math.min(lutExpOutStatistic, lutOutExpCalc);
                int lutExpIn = lutExpOut*2;
                double inLutML = Math.pow(2, lutExpIn);
                lut = new SqrtLUT(inLutML, 1);
                // Qualified because the local lutExpOut shadows the constant in this block; the
                // stored value is the table's own output exponent.
                flnInfoFxpPtr.setParam(ReduceSumL2P.lutExpOut, lut.getExpOut());
                break;
            }
            default: // relu
            {
                double reluThrMl = 0;
                int reluThrHigh = (int) (Math.pow(2, 15) - 1);
                lut = new ReluLUT(reluThrHigh, 0, reluThrMl);
                lut.setEtensorType(EtensorType.FLP_NONE);
                // Here the unqualified name means the constant, since the L2Norm local is out of
                // scope.
                flnInfoFxpPtr.setParam(lutExpOut, lut.getExpIn());
                break;
            }
        }
        flnInfoFxpPtr.setConst(ReduceSumL2P.lutName, Provider.converterProvider.getServicesAdvisor().createLut(lut, flnInfoFxpPtr.getExtraStaticAddr()));
    }

    public int setParams(FlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp input = flnInfoLogicPtr.getInput(ifmapName);
        TensorDescFlp output = flnInfoLogicPtr.getOutput(ofmapName);
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        List<Integer> dimsList = flnInfoLogicPtr.getParam(dimsListName).getIntList();
        List<Integer> physicalDimList = new ArrayList<>();
        int nofElementsSum = 1;
        // Maps each reduced logical dimension to its physical index. The sum size is the product
        // of their logical extents: shape [4, 5, 6] with dims [1, 2] gives 30, an empty list gives
        // 1, and a repeated dim counts twice.
        for (int dim : dimsList) {
            physicalDimList.add(FlnInfoFxp.logicIdxToPhyIdx(input, dim));
            nofElementsSum *= input.getShape().get(dim);
        }
        List<Integer> fixedDimsList = new ArrayList<>();
        int logicSimdAxis = input.getSimdAxis();
        int phySimd = FlnInfoFxp.logicIdxToPhyIdx(input,logicSimdAxis);
        // Each physical index is shifted by one, and 0 is added when the SIMD axis is reduced;
        // physical [2, 0] with SIMD at 0 becomes [0, 3, 1], sorted to [0, 1, 3].
        if (physicalDimList.contains(phySimd))
            fixedDimsList.add(0, 0);
        for (int i = 0; i < physicalDimList.size(); i++) {
            fixedDimsList.add(physicalDimList.get(i) + 1);
        }
        Collections.sort(fixedDimsList);
        flnInfoFxpPtr.setParam(dimsListName, fixedDimsList);
        flnInfoFxpPtr.setParam(unsignedName, output.getUnsigned());
        flnInfoFxpPtr.setParam(expInName, input.getExp()[0]);
        flnInfoFxpPtr.setParam(expOutName, flnInfoLogicPtr.getOutput(ofmapName).getExp()[0]);
        flnInfoFxpPtr.setParam(nofElementsSumName, nofElementsSum);
        flnInfoFxpPtr.setParam("simdInIdx", phySimd+1);// phyShape + batch
        flnInfoFxpPtr.setParam("simdInLogicSize", input.getShape().get(input.getSimdAxis()).intValue());
        return nofElementsSum;
    }

    /**
     * Transform ifmap
     */
    private Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    /**
     * Transform ofmap
     */
    private EtensorDescriptor transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }

    public static int getMaxElementsSum() { // largest value representable in 15 bits
        return (int) ((Math.pow(2, 15) - 1));
    }

    protected int getLutSize() {
        // 20 when the advisor reports quarter non-linear support, otherwise 16; exec uses this as
        // the whole extra memory size.
        int lutSize = Provider.converterProvider.getConvQReluQAdvisor().quarterNonLinearSupported() ? 20 : 16;
        return lutSize;

    }
}
