/*
 * Describes a quantized ReLU block. It copies its activation settings from another ReluCommonSb,
 * takes an ifmap and an optional lut port, stores an output exponent and SIMD width, and computes
 * the output shape. toTdBox turns the ports and settings into a ReluQTdb and sets the padding on
 * it afterward.
 */
package converter.stages.sb.blocks.lynx;

import converter.stages.sb.blocks.ReluCommonSb;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.lynx.ReluQTdb;

public class ReluQSb extends ReluCommonSb {
    public ReluQSb(String tag) {
        super(tag);
    }

    /**
     * Copies the unsigned flag, the high threshold, the nonlinearity, the padding, the activation
     * exponents and the ofmap exponent from other, and then adopts other's parameters.
     */
    public ReluQSb(String tag, ReluCommonSb other, SbData ifmap, int convOutputExp, int outSimd) {
        super(tag);
        setInputUnsigned(other.getInputUnsigned());
        setReluThHigh(other.getReluThHigh());
        setNonLinear(other.getNonLinear());
        setPadding(other.getPadding());
        setActivationInExp(other.getActivationInExp(),other.getActivationOutExp());
        setOfmapExp(other.getOfmapExp());
        // convOutputExp is set after this line, so the constructor argument takes precedence over
        // any value carried in other's parameters.
        params = other.getParams();

        setInPort(ifmapPort, ifmap);
        setConvOutputExpParam(convOutputExp);
        setOutSimd(outSimd);

        // Runs after the ifmap, output exponent and SIMD width are set.
        calcOutputShape();
    }

    /**
     * The delegated constructor already computes the shape without a lut. It is computed again
     * once the lut port is set.
     */
    public ReluQSb(String tag, ReluCommonSb other, SbData ifmap, SbData lut, int convOutputExp, int outSimd) {
        this(tag, other, ifmap,convOutputExp, outSimd);
        setInPort(lutPort, lut);
        calcOutputShape();
    }

    public ReluQSb(ReluCommonSb other) {
        super(other);
    }

    @Override
    public ReluQSb copy() {
        return new ReluQSb(this);
    }

    @Override
    public ReluQTdb toTdBox() {
        ReluQTdb node = new ReluQTdb(getTag(),new EtensorDescriptor((SbData) getPortData(ifmapPort)),
                new EtensorDescriptor((SbData) getPortData(ofmapPort)), getNonLinear(),
                new EtensorDescriptor((SbData) getPortData(lutPort)), ofmapExp,
                getParamData("convOutputExp").getInt(),getActivationInExp(),getActivationOutExp());
        // Padding is applied after construction because the ReluQTdb constructor does not take it.
        node.setPadding(getPadding());
        return node;
    }
}
