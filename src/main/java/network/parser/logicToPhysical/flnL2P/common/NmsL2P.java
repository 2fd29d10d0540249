/*
 * Converts a logic-level NMS node into its fixed-point physical form. exec stores the logic node
 * and builds a fresh FlnInfoFxp, then fills inputs, outputs, params and scratch in that order,
 * each step reading the stored node. Boxes and scores inputs each get a descriptor plus an
 * exponent tensor sized to their SIMD width: 16 lanes for boxes, 32 for scores. Once extra memory
 * is set, two zero constants are placed at the extra static address. The IoU and score thresholds
 * are quantized to integers no larger than 255, and the static transforms use no instance state.
 */
package network.parser.logicToPhysical.flnL2P.common;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.DataType;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;

public class NmsL2P  implements  FlnLogic2Phy{
    public static final String boxesName = "boxes";
    public static final String  scoresName = "scores";
    public static final String  ofmapBoxName = "ofmapBoxes";
    public static final String  ofmapScoreName = "ofmapScore";
    public static final String  ofmapClassesName = "ofmapClasses";
    public static final String  ofmapNofScoresAboveThrName = "ofmapNofScoresAboveThr";
    public static final String  ofmapIndices = "ofmapIndices";
    public static final String  const0Name = "const0";
    public static final String  const016BitName = "const016Bit";
    public static final String  maxTotalBoxesName = "maxTotalBoxes";
    public static final String  iouThdName = "iouThd";
    public static final String  scoreThdName = "scoreThd";
    /**
     * Assigned at the start of each exec call together with the two handlers below; the public
     * set* methods read these fields, so they only work after exec has stored them.
     */
    private FlnInfoLogic flnInfoLogicPtr;
    private ScratchHandleL2P scratchHandleL2P;
    private ExtraMemoryHandleL2P extraMemoryHandleL2P;
//************************************************************************
//***                           Public functions                       ***
//************************************************************************
    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
        // Created before setInputs runs, because setInputs calls its setMem ahead of reading
        // getExtraStaticAddr for the constants.
        extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapClassesName, 1);
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.NMS, flnLogicInfo.getFlnId());
        // setInputs, setOutputs and setParams each read the logic node saved above. Scratch is
        // added last through the handler built for this node.
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        setScratch(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }
    public void setOutputs(FlnInfoFxp flnInfoFxpPtr){
        // Each physical output is derived from the logic output of the same name. Boxes use 16
        // lanes with the bit width forced to 16, and scores use 32 lanes with shape [first dim,
        // 1]. Classes use 16 lanes, while the count and indices outputs keep only the descriptor
        // from the serial-info transform.
        flnInfoFxpPtr.setOutput(ofmapBoxName, transformBoxesOut(flnInfoLogicPtr.getOutput(ofmapBoxName)));
        flnInfoFxpPtr.setOutput(ofmapClassesName, transformClassesOut(flnInfoLogicPtr.getOutput(ofmapClassesName)));
        flnInfoFxpPtr.setOutput(ofmapScoreName, transformScoresOut(flnInfoLogicPtr.getOutput(ofmapScoreName)));
        flnInfoFxpPtr.setOutput(ofmapNofScoresAboveThrName, transformNofScoresAThr(flnInfoLogicPtr.getOutput(ofmapNofScoresAboveThrName)));
        flnInfoFxpPtr.setOutput(ofmapIndices, transformIndicesOut(flnInfoLogicPtr.getOutput(ofmapIndices)));

    }

    public void setScratch(FlnInfoFxp flnInfoFxpPtr){
        scratchHandleL2P.setScratch(flnInfoFxpPtr);
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setInput(boxesName, transformBoxesIn(flnInfoLogicPtr.getInput(boxesName)));
        Tuple2<EtensorDescriptor,Tensor> scoresInput = transformScoresIn(flnInfoLogicPtr.getInput(scoresName));
        flnInfoFxpPtr.setInput(scoresName, scoresInput);
        // Keep setMem ahead of the two getExtraStaticAddr reads below. Both constants are given
        // that same byte address.
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        flnInfoFxpPtr.setConst(const0Name, getConst0(flnInfoFxpPtr.getExtraStaticAddr()));
        flnInfoFxpPtr.setConst(const016BitName, get16BitConst0(flnInfoFxpPtr.getExtraStaticAddr()));
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr){
        // The whole logic param map is copied first, and the two thresholds are written after it,
        // so the quantized integers are the last values set under those names.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        flnInfoFxpPtr.setParam(iouThdName, transformIOUTHr(flnInfoLogicPtr.getParam(iouThdName).getDouble()));
        flnInfoFxpPtr.setParam(scoreThdName, transformScoreTHr(flnInfoLogicPtr.getParam(scoreThdName).getDouble()));

    }

    /**
     * Maps iou to round(iou/(iou+1)*512), capped at 255. For example, 0.5 gives 0.5/1.5*512 =
     * 170.67, which rounds to 171, and 1.0 gives 0.5*512 = 256, which is capped to 255.
     */
    private int transformIOUTHr(double iouDbl){
        int maxVal8U = (int)Math.pow(2,8)-1;
        return Math.min(maxVal8U,(int)Math.round(iouDbl/(iouDbl+1)*Math.pow(2,9)));
    }

    /**
     * Scales by 256 and floors, capped at 255, with no lower bound. For example, 0.5 gives 128,
     * 0.999 gives 255.74 which floors to 255, and 1.0 gives 256 which is capped to 255.
     */
    private int transformScoreTHr(double scoreThrDbl){
        int maxVal8U = (int)Math.pow(2,8)-1;
        return Math.min(maxVal8U,(int) Math.floor(scoreThrDbl * Math.pow(2, 8)));
    }


//************************************************************************
//***                           Static functions                       ***
//************************************************************************
    public static Tuple2<EtensorDescriptor,Tensor> transformBoxesIn(TensorDescFlp descFlp)
            throws RuntimeException {
        // The descriptor is built with a 16-lane width. The exponent tensor holds descFlp's single
        // exponent at the bit width of that descriptor's exponent part, and rep gives it shape
        // (16,1,1,1) to match the 16 lanes.
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlp,0,16, EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        TensorDescriptor expDesc = etensorDescriptor.getExp();
        Tensor expTensor = new Tensor(Shape.of(1,1,1,1),descFlp.getExp(), expDesc.getBits());
        Tensor expTensorSimd = Tensor.rep(expTensor, Shape.of(16,1,1,1));
        return new Tuple2<>(etensorDescriptor, expTensorSimd);
    }

    public static Tuple2<EtensorDescriptor,Tensor> transformScoresIn(TensorDescFlp descFlp)
            throws RuntimeException {
        // Same pattern as transformBoxesIn but with 32 lanes, so the exponent is given shape
        // (32,1,1,1). The descriptor returned is the one built on the second createDescriptor
        // call.
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlp,0,32, EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        TensorDescriptor expDesc = etensorDescriptor.getExp();
        Tensor expTensor = new Tensor(Shape.of(1,1,1,1),descFlp.getExp(), expDesc.getBits());
        Tensor expTensorSimd = Tensor.rep(expTensor, Shape.of(32,1,1,1));
        etensorDescriptor = Services.createDescriptor(descFlp,0,32, EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        return new Tuple2<>(etensorDescriptor, expTensorSimd);
    }

    public static EtensorDescriptor transformBoxesOut(TensorDescFlp descFlp)
            throws RuntimeException {
        TensorDescFlp descFlpNew = new TensorDescFlp(descFlp);
        // The shape is set to a new list holding the same sizes. The bit width is set to 16 before
        // the 16-lane descriptor is built.
        List<Integer> newShape = new ArrayList<>(descFlpNew.getShape());
        descFlpNew.setShape(newShape);
        descFlpNew.setNBits(16);
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlpNew,0,16, EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        return etensorDescriptor;
    }


    public static EtensorDescriptor transformScoresOut(TensorDescFlp descFlp)
            throws RuntimeException {
        TensorDescFlp descFlpNew = new TensorDescFlp(descFlp);
        // Only the first dimension is kept, followed by 1. For example, shape [100, 4] becomes
        // [100, 1]. An empty shape makes get(0) throw IndexOutOfBoundsException.
        int maxTotalResults = descFlpNew.getShape().get(0);
        descFlpNew.setShape(Arrays.asList(maxTotalResults, 1));
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlpNew,0,32, EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        return etensorDescriptor;
    }
    public static EtensorDescriptor transformClassesOut(TensorDescFlp descFlp)
            throws RuntimeException {
        TensorDescFlp descFlpNew = new TensorDescFlp(descFlp);
        // Classes use a 16-lane width and keep the bit width of the logic descriptor.
        int simd = 16;
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlpNew,0,simd, EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        return etensorDescriptor;
    }
    public static EtensorDescriptor transformNofScoresAThr(TensorDescFlp descFlp) throws RuntimeException {
        // Only the descriptor half of the serial-info tuple is returned, and its exponent tensor
        // is dropped; transformIndicesOut does the same.
        return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }
    public static EtensorDescriptor transformIndicesOut(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }
    public static ConstInfo getConst0(int byteAddr) throws RuntimeException{
        // Builds a 32-lane zero constant with 8 as the width argument. get16BitConst0 differs only
        // in using 16 lanes and 16 in place of 8. Each call returns the constant together with a
        // descriptor at the given byte address.
        Etensor const0 = Etensor.getConst(Shape.of(32, 1, 1), 0, 8, Shape.of(32, 1, 1), 0);
        EtensorDescriptor const0Desc = Services.createDescriptor(const0,byteAddr,EtensorType.FLP_VIRTUAL, 0);
        return new ConstInfo(const0Desc, const0);
    }
    public static ConstInfo get16BitConst0(int byteAddr) throws RuntimeException{
        Etensor const0 = Etensor.getConst(Shape.of(16, 1, 1), 0, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor const0Desc = Services.createDescriptor(const0,byteAddr,EtensorType.FLP_VIRTUAL, 0);
        return new ConstInfo(const0Desc, const0);
    }
}
