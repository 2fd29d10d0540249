/*
 * Describes a quantized ReLU block that also takes a residual input. It extends ReluQSb with a res
 * port and with residual, add-order and exponent parameters. Construction goes through ReluQSb,
 * which copies settings from another ReluCommonSb and sets ifmap and lut. initParams then adds the
 * residual data. toTdBox passes the ports and parameters to ReluQResTdb.
 */
package converter.stages.sb.blocks.lynx;

import converter.stages.sb.blocks.QReluQResSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.blocks.ReluCommonSb;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.lynx.ReluQResTdb;

import java.util.List;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;

public class ReluQResSb extends ReluQSb {
    /**
     * The port name is shared with ConvQrQBase, so the residual port is keyed the same way in both
     * places.
     */
    public static String resPort = ConvQrQBase.resName;

    public ReluQResSb(String tag, ReluCommonSb other, SbData ifmap, SbData lut,
                      SbData res, int resExp, boolean resBeforeReluFlag, List<Integer> maxCoeffExp, int addOutputExp,
                      int reluOutputExp, int convOutputExp, int outSimd) {
        super(tag, other, ifmap, lut, convOutputExp, outSimd);
        // The output exponent is set again from other after the parent constructor has run.
        setOfmapExp(other.getOfmapExp());
        // The residual port and parameters are added only after the parent constructor has
        // computed the output shape.
        initParams(res, resExp, resBeforeReluFlag, maxCoeffExp, addOutputExp, reluOutputExp);
    }

    private void initParams(SbData res, int residualExp, boolean resBeforeReluFlag, List<Integer> maxCoeffExp,
                            int addOutputExp, int reluOutputExp) {
        setInPort(resPort, res);
        setParamData("residualExp", residualExp);
        setParamData("resBeforeReluFlag", resBeforeReluFlag);
        setParamData("maxCoeffExp", maxCoeffExp);
        setParamData("addOutputExp", addOutputExp);
        setParamData("reluOutputExp", reluOutputExp);

    }


    /**
     * Unpacks every residual setting from an existing QReluQResSb. Each named parameter must
     * already exist on other.
     */
    public ReluQResSb(String tag, QReluQResSb other) {
        this(tag, other, (SbData) other.getPortData(ifmapPort), (SbData) other.getPortData(QReluQSb.lutPort), (SbData) other.getPortData(resPort),
                other.getParamData("residualExp").getInt(),
                other.getParamData("resBeforeReluFlag").getBoolean(),
                other.getParamData("maxCoeffExp").getIntList(),
                other.getParamData("addOutputExp").getInt(), other.getParamData("reluOutputExp").getInt(),
                other.getParamData("convOutputExp").getInt(), other.getOutSimd());
    }

    public ReluQResSb(ReluQResSb other) {
        super(other);
    }

    /**
     * The declared return type is ReluQSb, but the object created is a ReluQResSb.
     */
    @Override
    public ReluQSb copy() {
        return new ReluQResSb(this);
    }

    @Override
    public ReluQResTdb toTdBox() {
        ReluQResTdb tdbox = new ReluQResTdb(getTag(), new EtensorDescriptor((SbData) getPortData(ifmapPort)),
                new EtensorDescriptor((SbData) getPortData(ofmapPort)), getNonLinear(),
                new EtensorDescriptor((SbData) getPortData(lutPort)),
                new EtensorDescriptor((SbData) getPortData(resPort)),
                getParamData("residualExp").getInt(),
                getParamData("resBeforeReluFlag").getBoolean(),
                getParamData("addOutputExp").getInt(),
                getParamData("reluOutputExp").getInt(),
                getParamData("convOutputExp").getInt(),
                getParamData("maxCoeffExp").getIntList().get(0),
                getPadding(), ofmapExp, getActivationInExp(), getActivationOutExp());

        return tdbox;
    }
}
