/*
 * Extends the quantized ReLU block with a residual input. Both constructors forward the shared
 * arguments to QReluQSb, then attach the residual tensor on its own port and store the residual,
 * add, ReLU-output, conv-independent max-coefficient exponents and the resBeforeRelu flag as named
 * params. toTdBox reads those params back and builds a QReluQResTdb. It chooses the Relu form, or,
 * for any other non-linearity, the form that also carries the non-linearity name and a LUT
 * descriptor.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.QReluQResTdb;

import java.util.List;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;

public class QReluQResSb extends QReluQSb {
    /**
     * Residual port key, the same string as ConvQrQBase.resName.
     */
    public static String resPort = ConvQrQBase.resName;

    public QReluQResSb(String tag) {
        super(tag);
    }

    /**
     * Relu form: the super call sets the ports, threshold and output shape. The residual port and
     * the five params are added only after it returns, so nothing run inside the super call can
     * read them.
     */
    public QReluQResSb(
            String tag,
            SbData deltaQInfo,
            SbData ifmap,
            SbData res,
            int residualExp,
            boolean inputUnsigned,
            int ofmapExp,
            int reluThHigh,
            boolean resBeforeReluFlag,
            List<Integer> maxCoeffExp,
            int addOutputExp,
            int reluOutputExp,
            int convOutputExp,
            int outSimd) {
        super(tag, deltaQInfo, ifmap, inputUnsigned, ofmapExp, reluThHigh, convOutputExp, outSimd);
        setInPort(resPort, res);
        setParamData("residualExp", residualExp);
        setParamData("resBeforeReluFlag", resBeforeReluFlag);
        setParamData("maxCoeffExp", maxCoeffExp);
        setParamData("addOutputExp", addOutputExp);
        setParamData("reluOutputExp", reluOutputExp);
    }

    /**
     * Non-linearity form: the LUT and padding go to QReluQSb, and the residual port plus the same
     * five params as the Relu form are set after the super call returns.
     */
    public QReluQResSb(
            String tag,
            SbData deltaQInfo,
            SbData ifmap,
            int activationInExp,
            int activationOutExp,
            String nonLinear,
            SbData lut,
            int padding,
            SbData res,
            int residualExp,
            boolean resBeforeReluFlag,
            List<Integer> maxCoeffExp,
            int addOutputExp,
            int reluOutputExp,
            int convOutputExp,
            int outSimd) {
        super(
                tag,
                deltaQInfo,
                ifmap,
                activationInExp,
                activationOutExp,
                nonLinear,
                lut,
                padding,
                convOutputExp,
                outSimd);
        setInPort(resPort, res);
        setParamData("residualExp", residualExp);
        setParamData("resBeforeReluFlag", resBeforeReluFlag);
        setParamData("addOutputExp", addOutputExp);
        setParamData("reluOutputExp", reluOutputExp);
        setParamData("maxCoeffExp", maxCoeffExp);
    }

    public QReluQResSb(QReluQResSb other) {
        super(other);
    }

    @Override
    public QReluQResSb copy() {
        return new QReluQResSb(this);
    }

    @Override
    public QReluQResTdb toTdBox() {
        QReluQResTdb tdbox;
        // Only the exact string "Relu" selects the Relu form. Any other name, including other
        // casings, goes to the branch that also passes the non-linearity and the lut port
        // descriptor.
        if (this.getNonLinear().equals("Relu")) {
            // maxCoeffExp is stored as a list, but only its first element is passed, and get(0)
            // throws IndexOutOfBoundsException on an empty list. This form reads no LUT port.
            tdbox =
                    new QReluQResTdb(
                            this.getTag(),
                            new EtensorDescriptor((SbData) this.getPortData(deltaQInfoPort)),
                            new EtensorDescriptor((SbData) this.getPortData(ifmapPort)),
                            new EtensorDescriptor((SbData) this.getPortData(ofmapPort)),
                            new EtensorDescriptor((SbData) this.getPortData(resPort)),
                            getParamData("residualExp").getInt(),
                            this.getInputUnsigned(),
                            this.getOfmapExp(),
                            this.getReluThHigh(),
                            getParamData("resBeforeReluFlag").getBoolean(),
                            getParamData("addOutputExp").getInt(),
                            getParamData("reluOutputExp").getInt(),
                            getParamData("convOutputExp").getInt(),
                            getParamData("maxCoeffExp").getIntList().get(0),
                            this.getPadding(),
                            getParamData("coeffMlPowOf2").getBoolean());
        } else {
            // Takes the same arguments as the Relu form plus the non-linearity name and a
            // descriptor of the lut port, whose value is cast to SbData like the other ports.
            tdbox =
                    new QReluQResTdb(
                            this.getTag(),
                            new EtensorDescriptor((SbData) this.getPortData(deltaQInfoPort)),
                            new EtensorDescriptor((SbData) this.getPortData(ifmapPort)),
                            new EtensorDescriptor((SbData) this.getPortData(ofmapPort)),
                            new EtensorDescriptor((SbData) this.getPortData(resPort)),
                            this.getParamData("residualExp").getInt(),
                            this.getInputUnsigned(),
                            this.getOfmapExp(),
                            this.getReluThHigh(),
                            this.getParamData("resBeforeReluFlag").getBoolean(),
                            this.getNonLinear(),
                            new EtensorDescriptor((SbData) this.getPortData(lutPort)),
                            this.getParamData("addOutputExp").getInt(),
                            this.getParamData("reluOutputExp").getInt(),
                            this.getParamData("convOutputExp").getInt(),
                            this.getParamData("maxCoeffExp").getIntList().get(0),
                            this.getPadding(),
                            this.getParamData("coeffMlPowOf2").getBoolean());
        }
        return tdbox;
    }
}
