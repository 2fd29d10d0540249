/*
 * Describes a quantization block with a deltaQInfo input and an ifmap input, carrying an output
 * exponent and a nonlinearity name as parameters. The full constructor sets both ports and both
 * parameters, then derives the ofmap shape from the ifmap. The ofmap is typed FLP_VIRTUAL, with 16
 * in its first dimension and half the ifmap's channel dimension.
 */
package converter.stages.sb.blocks.lynx;

import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;

import services.math.general.Layouts;

public class QuantSb extends ShapeBox {

    public static String deltaQInfoPort = "deltaQInfo";
    public static String ifmapPort = "ifmap";
    public static String ofmapPort = "ofmap";
    public static String convOutputExpParam = "convOutputExp";
    public static String nonLinearParam = "nonLinear";

    private boolean activation = false;


    /**
     * Leaves the ports empty, so calcOutputShape cannot run until an ifmap port is set.
     */
    public QuantSb(String tag) {
        super(tag);
    }

    public QuantSb(String tag, SbData deltaQInfo, SbData ifmap, int convOutputExp, String nonLinear) {
        super(tag);
        setInPort(deltaQInfoPort, deltaQInfo);
        setInPort(ifmapPort, ifmap);
        setConvOutputExp(convOutputExp);
        setNonLinearParam(nonLinear);

        // Runs last because it reads the ifmap port set just above.
        calcOutputShape();

    }

    public void setNonLinearParam(String nonLinearParam) {
        setParamData(QuantSb.nonLinearParam, new Param(nonLinearParam));
    }

    public String getNonLinearParam() {
        return getParamData(nonLinearParam).getString();
    }

    private void setConvOutputExp(int convOutputExp) {
        setParamData(convOutputExpParam, convOutputExp);
    }

    public int getConvOutputExp() {
        return getParamData(convOutputExpParam).getInt();
    }

    public QuantSb(QuantSb other) {
        super(other);
    }

    @Override
    public QuantSb copy() {
        return new QuantSb(this);
    }

    /**
     * Builds the output from ifmap mantissa dimensions 1 to 3 in the mHWM layout.
     */
    @Override
    public void calcOutputShape() {
        SbData ifmap = (SbData) super.getPortData(ifmapPort);
        Shape ifmapMantShape = ifmap.getMant();
        int outH = ifmapMantShape.getDimSizes(1);
        int outW = ifmapMantShape.getDimSizes(2);
        int och = ifmapMantShape.getDimSizes(3);
        // Dimension 3 of the ifmap is halved. For example, a mantissa of 32x14x14x4 gives an
        // output of 16x14x14x2. An odd value loses its remainder.
        Shape outMantShape = Shape.setByIndexList(Layouts.mHWM.asList(), new Integer[]{16, outH, outW, och / 2});
        // The exponent shape is 16x1x1x1, which is one exponent per position of the first
        // dimension for the whole map.
        Shape outExpShape = Shape.setByIndexList(Layouts.mHWM.asList(), new Integer[]{16, 1, 1, 1});
        super.setOutPort(ofmapPort, new SbData(outMantShape, outExpShape, EtensorType.FLP_VIRTUAL));
    }
}
