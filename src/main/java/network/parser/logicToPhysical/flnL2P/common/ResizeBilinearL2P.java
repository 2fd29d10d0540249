/*
 * Converts a logic bilinear resize node into fixed-point form, working on a copy whose tensors are
 * permuted from C×H×W to H×W×C. exec keeps the original node, points flnInfoLogicPtr at the
 * permuted copy while the descriptors and parameters are built, and restores it afterwards. The
 * permutation orders come from getOrderToChangeLayoutFromCHWToHWC, which this class supplies as
 * the ChwSupport callback. The parameters record the 8-bit mode, the first input and output
 * exponents, the input height and width after permutation, and the nearest-mode flag.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ResizeNames;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.TensorLayout;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.Arrays;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwSupport;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

public class ResizeBilinearL2P implements FlnLogic2Phy, ChwSupport {

    public static final String inputName = ResizeNames.INSTANCE.getInputName();
    public static final String outputName = ResizeNames.INSTANCE.getOutputName();
    public static final String newHName = "newH";
    public static final String newWName = "newW";
    public static final String halfPixelCenter = "halfPixelCenter";
    public static final String mode8Bit = "mode8Bit";
    public static final String expInName = "expIn";
    public static final String expOutName = "expOut";
    public static final String originalH = "originalH";
    public static final String originalW = "originalW";
    public static final String modeNearest = "modeNearest";
    public static final int NEW_H_W_MAX_SIZE = 1000;

    protected FlnInfoLogic flnInfoLogicPtr;
    /**
     * Holds the unpermuted node so exec can put it back into flnInfoLogicPtr.
     */
    protected FlnInfoLogic flnInfoLogicPtrOrig;
    private ScratchHandleL2P scratchHandleL2P;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {

        //change layout from C*H*W to H*W*C(new layout)
        flnInfoLogicPtrOrig = flnLogicInfo;
        // Everything up to the restore below reads this permuted copy.
        flnInfoLogicPtr = ChwToHwcflnLogicConvert.permuteCHWtoHWC(new FlnInfoLogic(flnLogicInfo), this);

        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        // A scratch area is set up only when the node has more than one output entry, and its
        // handler is built from the permuted copy.
        if(flnLogicInfo.getOutputMap().entrySet().size() > 1){
            this.scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
            setScratch(flnInfoFxpPtr);
        }

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        //change the layout back
        flnInfoLogicPtr = flnInfoLogicPtrOrig;
        return flnInfoFxpPtr;
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(outputName, transformOfmap(flnInfoLogicPtr.getOutput(outputName)));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(inputName, transformIfmap(flnInfoLogicPtr.getInput(inputName)));
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        // Logic parameters are copied first; the values set below replace or add to them.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());

        flnInfoFxpPtr.setParam(mode8Bit, new Param(flnInfoLogicPtr.getInput(inputName).getNBits() == 8));

        flnInfoFxpPtr.setParam(expInName, new Param(flnInfoLogicPtr.getInput(inputName).getExp()[0]));
        flnInfoFxpPtr.setParam(expOutName, new Param(flnInfoLogicPtr.getOutput(outputName).getExp()[0]));

        // After permutation, axes 0 and 1 are height and width; e.g. a C×H×W shape [3, 240, 320]
        // becomes [240, 320, 3], giving originalH 240 and originalW 320.
        flnInfoFxpPtr.setParam(originalH, new Param(flnInfoLogicPtr.getInput(inputName).getShape().get(0)));
        flnInfoFxpPtr.setParam(originalW, new Param(flnInfoLogicPtr.getInput(inputName).getShape().get(1)));

        // modeNearest must be present in the logic parameters; its value is re-wrapped as a new
        // boolean Param.
        flnInfoFxpPtr.setParam(modeNearest, new Param(flnInfoLogicPtr.getParam(modeNearest).getBoolean()));
    }

    public void setScratch(FlnInfoFxp flnInfoFxpPtr) {
        this.scratchHandleL2P.setScratch(flnInfoFxpPtr);
    }

    private Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    private EtensorDescriptor transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }

    @Override
    public List<Integer> getOrderToChangeLayoutFromCHWToHWC(String tensorName, TensorDescFlp tensorDesc) {

        if(tensorDesc.getTensorLayout().equals(TensorLayout.C_H_W)) {

            if (tensorName.equals(inputName)) {
                // Order 1, 2, 0 lists source axes H, W, C as the new axis sequence; input and
                // output use the same order.
                return Arrays.asList(1, 2, 0);
            }

            if (tensorName.equals(outputName)) {
                return Arrays.asList(1, 2, 0);
            }

        }

        //in any other cases return List< 0 , 1 , 2 ... , rank - 1  >
        return Calc.getSequencedList(tensorDesc.getShape().size());
    }

}
