/*
 * Describes 2-D average pooling over an input laid out as (simd, H, W, C), with two LUT inputs for
 * the H and W axes. Kernel, stride and padding are kept in named params, and setParams stores them
 * before calcOutputShape reads them. The output keeps the input's SIMD and channel sizes and takes
 * the pooled H and W sizes. Those pooled sizes are also kept in the public outputH and outputW
 * fields for subclasses.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;

public class AvgPoolingNoDhSb extends ShapeBox {

    public static String inPort = "input";
    public static String outPort = "output";
    public static String lutHPort = "lutHPort";
    public static String lutWPort = "lutWPort";
    public static String nfHoutPort = "nfHoutPort";
    public static String nfWoutPort = "nfWoutPort";
    public static String outShift = "outShift";
    /**
     * Set by calcOutputShape and valid only after it has run.
     */
    public int outputH,outputW;

    public AvgPoolingNoDhSb(String tag, SbData input, SbData lutH, SbData lutW, int kernelH, int kernelW, int strideH,
            int strideW, int padTop, int padBot, int padLeft, int padRight, int outShift) {
        super(tag);
        setParams(kernelH, kernelW, strideH, strideW, padTop, padBot, padLeft, padRight);
        setInPort(AvgPoolingNoDhSb.inPort, input);
        setOutPort(AvgPoolingNoDhSb.outPort, new SbData());
        setInPort(AvgPoolingNoDhSb.lutHPort, lutH);
        setInPort(AvgPoolingNoDhSb.lutWPort, lutW);
        setOutShift(outShift);
        assert (((SbData) getPortData(AvgPoolingNoDhSb.inPort)).getMant().getDimSizes().size() == 4) : "input should have 4 dimensions: (simd,H,W,C)";
        calcOutputShape();
    }

    public AvgPoolingNoDhSb(AvgPoolingNoDhSb other) {
        super(other);
        setParams(other.getKh(), other.getKw(), other.getSh(), other.getSw(), other.getPt(), other.getPb(),
                other.getPl(), other.getPr());
        setOutShift(other.getOutShift());
        // Recomputes the output shape and outputH/outputW from the params just set.
        calcOutputShape();
    }

    public void setOutShift(int outShift) {
        setParamData(AvgPoolingNoDhSb.outShift, outShift);
    }

    @Override
    public AvgPoolingNoDhSb copy() {
        return new AvgPoolingNoDhSb(this);
    }

    @Override
    public void calcOutputShape() {
        int simd = ((SbData) getPortData(inPort)).getMant().getDimSizes(0);
        // Pooled size is the padded length minus the kernel, divided by the stride, plus one. For
        // example, H 7, pads 1 and 1, kernel 3 and stride 2 give (7 + 2 - 3) / 2 + 1 = 4.
        outputH = Calc.trustedDiv(((SbData) getPortData(inPort)).getMant().getDimSizes(1) + getPt() + getPb() - getKh(),
                getSh()) + 1;
        outputW = Calc.trustedDiv(((SbData) getPortData(inPort)).getMant().getDimSizes(2) + getPl() + getPr() - getKw(),
                getSw()) + 1;
        int outputC = ((SbData) getPortData(inPort)).getMant().getDimSizes(3); // same number of channels as input
        // The output exponent keeps the input's SIMD and channel exponent sizes, with H and W
        // collapsed to 1.
        int outExpC = ((SbData) getPortData(inPort)).getExp().getDimSizes(3);

        SbData output = new SbData(new Shape(new int[]{simd, outputH, outputW, outputC}),
                new Shape(new int[]{simd, 1, 1, outExpC}));
        setOutPort(outPort, output);
    }

    public int getKh() {
        return getParamData("kernelH").getInt();
    }

    public int getKw() {
        return getParamData("kernelW").getInt();
    }

    public int getSh() {
        return getParamData("strideH").getInt();
    }

    public int getSw() {
        return getParamData("strideW").getInt();
    }

    /**
     * Padding is stored under zp* keys: zpHTop and zpHLow for top and bottom, zpWLeft and zpWRight
     * for left and right.
     */
    public int getPt() {
        return getParamData("zpHTop").getInt();
    }

    public int getPb() {
        return getParamData("zpHLow").getInt();
    }

    public int getPl() {
        return getParamData("zpWLeft").getInt();
    }

    public int getPr() {
        return getParamData("zpWRight").getInt();
    }

    public int getOutShift() {
        return getParamData(AvgPoolingNoDhSb.outShift).getInt();
    }

    /**
     * Stores the values as boxed Integers under the literal keys the getters read, so each key
     * string must match its getter exactly.
     */
    public void setParams(int kernelH, int kernelW, int strideH, int strideW, int padTop, int padBot, int padLeft,
            int padRight) {
        setParamData("kernelH", Integer.valueOf(kernelH));
        setParamData("kernelW", Integer.valueOf(kernelW));
        setParamData("strideH", Integer.valueOf(strideH));
        setParamData("strideW", Integer.valueOf(strideW));
        setParamData("zpHTop", Integer.valueOf(padTop));
        setParamData("zpHLow", Integer.valueOf(padBot));
        setParamData("zpWLeft", Integer.valueOf(padLeft));
        setParamData("zpWRight", Integer.valueOf(padRight));
    }

}
