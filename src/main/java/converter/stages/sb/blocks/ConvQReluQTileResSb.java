/*
 * Tiled quantized convolution box with a residual input. On top of the parent's ports and
 * parameters, it adds a residual port and stores as named parameters the residual exponent, the
 * add-before-ReLU flag, the maxCoeffExp list and the add, ReLU and convolution output exponents.
 * Constructors either take these values directly, some also taking ConvRoutineParams, or copy them
 * by key from another instance while taking new port data.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;

import java.util.List;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;

import services.conv.ConvParams;
import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.conv.TileParams;

public class ConvQReluQTileResSb
    extends ConvQReluQTileSb {

    /**
     * The port name is taken from ConvQrQBase.resName, so this box's residual port key matches the
     * one that class uses.
     */
    public static String resPort = ConvQrQBase.resName;

    public ConvQReluQTileResSb(String tag) {
        super(tag);
    }

    /**
     * Puts isSmallOutChOpt before res in its argument list, and sets ConvRoutineParams after the
     * parent constructor and the residual entries.
     */
    public ConvQReluQTileResSb(String tag,
        ConvParams convParams, TileParams tileParams, SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo,
        int activationInExp,
        int activationOutExp, String nonLinear, SbData lut, int padding, boolean isSmallOutChOpt, SbData res, int residualExp,
        boolean addBeforeRelu, List<Integer> maxCoeffExp,
        int addOutputExp, int reluOutputExp, int convOutputExp, int simdInDimOrigSize, ConvRoutineParams convRoutineParams,
        ConvTypeEnum convTypeEnum, int kernelH,
        int kernelW, int ofmapSimd) {
        super(tag, convParams, tileParams, coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp, nonLinear, lut, padding,
            isSmallOutChOpt, simdInDimOrigSize,
            convTypeEnum, kernelH, kernelW, ofmapSimd);
        setInPort(resPort, res);
        setParamData("residualExp", residualExp);
        setParamData("resBeforeReluFlag", addBeforeRelu);
        setParamData("maxCoeffExp", maxCoeffExp);

        setParamData("addOutputExp", addOutputExp);
        setParamData("reluOutputExp", reluOutputExp);
        setParamData("convOutputExp", convOutputExp);

        setConvRoutineParams(convRoutineParams);
    }

    /**
     * Takes the same arguments as the first constructor in a different order, with isSmallOutChOpt
     * after convOutputExp. It delegates to the form without routine params, then calls
     * setConvRoutineParams itself.
     */
    public ConvQReluQTileResSb(String tag,
        ConvParams convParams, TileParams tileParams, SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo,
        int activationInExp,
        int activationOutExp, String nonLinear, SbData lut, int padding, SbData res, int residualExp, boolean addBeforeRelu,
        List<Integer> maxCoeffExp, int addOutputExp, int reluOutputExp, int convOutputExp, boolean isSmallOutChOpt, int simdInDimOrigSize,
        ConvRoutineParams convRoutineParams, ConvTypeEnum convTypeEnum, int kernelH, int kernelW, int ofmapSimd) {
        this(tag, convParams, tileParams, coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp, nonLinear, lut, padding, res,
            residualExp, addBeforeRelu, maxCoeffExp, addOutputExp, reluOutputExp, convOutputExp, isSmallOutChOpt,
            simdInDimOrigSize, convTypeEnum, kernelH, kernelW, ofmapSimd);
        setConvRoutineParams(convRoutineParams);
    }

    /**
     * Stores the residual port and the six residual-related entries but never calls
     * setConvRoutineParams, so callers needing routine params use the forms above.
     */
    public ConvQReluQTileResSb(String tag,
        ConvParams convParams, TileParams tileParams, SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo,
        int activationInExp,
        int activationOutExp, String nonLinear, SbData lut, int padding, SbData res, int residualExp, boolean addBeforeRelu,
        List<Integer> maxCoeffExp, int addOutputExp, int reluOutputExp, int convOutputExp, boolean isSmallOutChOpt, int simdInDimOrigSize,
        ConvTypeEnum convTypeEnum, int kernelH, int kernelW, int ofmapSimd) {
        super(tag, convParams, tileParams, coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp, nonLinear, lut, padding,
            isSmallOutChOpt, simdInDimOrigSize,
            convTypeEnum, kernelH, kernelW, ofmapSimd);
        setInPort(resPort, res);
        setParamData("residualExp", residualExp);
        setParamData("resBeforeReluFlag", addBeforeRelu);
        setParamData("maxCoeffExp", maxCoeffExp);

        setParamData("addOutputExp", addOutputExp);
        setParamData("reluOutputExp", reluOutputExp);
        setParamData("convOutputExp", convOutputExp);
    }

    /**
     * Takes the parent's settings from other through the parent constructor and swaps in the given
     * port data. It then copies the six residual-related entries by key, so the new box repeats
     * other's residual settings with new tensors.
     */
    public ConvQReluQTileResSb(String tag,
        ConvQReluQTileResSb other, SbData res, SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo, int ofmapSimd) {
        super(tag, other, coeff, bias, ifmap, deltaQInfo, ofmapSimd);
        setInPort(resPort, res);
        setParamData("residualExp", other.getParamData("residualExp"));
        setParamData("resBeforeReluFlag", other.getParamData("resBeforeReluFlag"));
        setParamData("maxCoeffExp", other.getParamData("maxCoeffExp"));

        setParamData("addOutputExp", other.getParamData("addOutputExp"));
        setParamData("reluOutputExp", other.getParamData("reluOutputExp"));
        setParamData("convOutputExp", other.getParamData("convOutputExp"));
    }

    /**
     * Relies on the parent copy constructor for ports and parameters; this class declares no
     * instance fields of its own to copy.
     */
    public ConvQReluQTileResSb(ConvQReluQTileResSb other) {
        super(other);
    }

    @Override
    public ConvQReluQTileResSb copy() {
        return new ConvQReluQTileResSb(this);
    }

}
