/*
 * Computes the output shape of average pooling from the input's H and W, the kernel, the stride
 * and the four zero-pads. Channels are kept from input dim 2. getOutputH and getOutputW are
 * protected so a subclass can size extra outputs from the same numbers. The constructor stores
 * every parameter before calling calcOutDesc, because that method reads them.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Average pooling of an [H, W, C] input with the H and W normalization LUTs: the output is
 * [(H + pads - kernelH) / strideH + 1, (W + pads - kernelW) / strideW + 1, C]. The LUT ports hold
 * copies of the given descriptors: the converter moves them to L1_SDSPA, while the LUT consts stay
 * in L2.
 */
public class AvgPoolingNoDhBox extends DBox {
    public static String inPort = "input";
    public static String outPort = "output";
    public static String lutHPort = "lutHPort";
    public static String lutWPort = "lutWPort";
    public static String nfHoutPort = "nfHoutPort";
    public static String nfWoutPort = "nfWoutPort";
    public static String outShift = "outShift";

    public AvgPoolingNoDhBox(String tag, DTensorDesc in, DTensorDesc lutH, DTensorDesc lutW, int kernelH, int kernelW,
                             int strideH, int strideW, int padTop, int padBot, int padLeft, int padRight, int outShift) {
        super(tag);
        setParamData("kernelH", kernelH);
        setParamData("kernelW", kernelW);
        setParamData("strideH", strideH);
        setParamData("strideW", strideW);
        setParamData("zpHTop", padTop);
        setParamData("zpHLow", padBot);
        setParamData("zpWLeft", padLeft);
        setParamData("zpWRight", padRight);
        setParamData(AvgPoolingNoDhBox.outShift, outShift);
        setInPort(inPort, in);
        // The LUT ports are given fresh DTensorDesc objects built from the arguments, not the
        // caller's objects.
        setInPort(lutHPort, new DTensorDesc(lutH));
        setInPort(lutWPort, new DTensorDesc(lutW));
        setOutPort(outPort, new DTensorDesc());
        calcOutDesc();
    }

    public AvgPoolingNoDhBox(AvgPoolingNoDhBox source) {
        super(source);
    }

    @Override
    public AvgPoolingNoDhBox copy() {
        return new AvgPoolingNoDhBox(this);
    }

    /**
     * Padded height minus the kernel, divided by the stride, plus one. Example: H 7, pads 1 and 1,
     * kernel 3, stride 2 gives (7 + 2 - 3) / 2 + 1 = 4.
     */
    protected int getOutputH() {
        return Calc.trustedDiv(getPortData(inPort).getShape().get(0) + getInt("zpHTop") + getInt("zpHLow") - getInt("kernelH"),
                getInt("strideH")) + 1;
    }

    /**
     * Same formula on input dim 1. Example: W 8, no pads, kernel 2, stride 2 gives (8 - 2) / 2 + 1
     * = 4.
     */
    protected int getOutputW() {
        return Calc.trustedDiv(getPortData(inPort).getShape().get(1) + getInt("zpWLeft") + getInt("zpWRight") - getInt("kernelW"),
                getInt("strideW")) + 1;
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getPortData(inPort);
        if (isUnset(in)) {
            return;
        }
        // The input must have at least three dims; the channel count is copied from dim 2.
        List<Integer> outShape = new ArrayList<>(Arrays.asList(getOutputH(), getOutputW(), in.getShape().get(2)));
        // The input's SIMD axes are resized to the new shape, padding is zeroed, and no source
        // descriptor is passed.
        setOutDesc(outPort, outShape, new DLogicInfo(resizedSimdAxes(in.getLogicInfo().getSimdAxis(), outShape),
                Arrays.asList(0, 0, 0), Arrays.asList(0, 0, 0)), null);
    }
}
