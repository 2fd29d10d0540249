/*
 * Describes a quantized ReLU or LUT-based activation block. The tag-only constructor fills the
 * ports and settings with defaults, and the two full constructors overwrite them through this(tag)
 * and end with calcOutputShape. toTdBox then turns the stored ports and settings into a QReluQTdb.
 * The nonLinear setting, "Relu" by default, selects which QReluQTdb constructor toTdBox uses.
 */
package converter.stages.sb.blocks;

import converter.stages.sb.blocks.lynx.QuantSb;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.QReluQTdb;

public class QReluQSb extends ReluCommonSb {

    public QReluQSb(String tag) {
        super(tag);
        // Inputs start as empty SbData, which the full constructors replace.
        setInPort(deltaQInfoPort, new SbData());
        setInPort(ifmapPort, new SbData());
        setOutPort(ofmapPort, new SbData());
        setOfmapExp(0);
        setInputUnsigned(false);
        // The default upper threshold is 2^15 - 1 = 32767, the largest signed 16-bit value.
        // Math.pow returns a double, hence the cast.
        setReluThHigh((int) (Math.pow(2, 15) - 1));
        setActivationInExp(0, 0);
        setNonLinear("Relu");
        setPadding(0);
    }

    public QReluQSb(String tag, SbData deltaQInfo, SbData ifmap, boolean inputUnsigned, int ofmapExp, int reluThHigh, int convOutputExp, int outSimd) {
        this(tag);
        setInPort(deltaQInfoPort, deltaQInfo);
        setInPort(ifmapPort, ifmap);
        setOfmapExp(ofmapExp);
        setInputUnsigned(inputUnsigned);
        setNonLinear("Relu");
        setReluThHigh(reluThHigh);
        setConvOutputExpParam(convOutputExp);
        setOutSimd(outSimd);

        // This call runs last because it reads the ports and outSimd set above. It is dispatched
        // to subclass overrides such as QActQTransformSb's, which at this point still sees that
        // subclass's fields at their defaults.
        calcOutputShape();
    }

    public QReluQSb(String tag, SbData deltaQInfo, SbData ifmap, int activationInExp, int activationOutExp, String nonLinear, SbData lut, int padding, int convOutputExp,
            int outSimd) {
        this(tag);
        setInPort(deltaQInfoPort, deltaQInfo);
        setInPort(ifmapPort, ifmap);
        // Only this form sets the lut port, which toTdBox reads for non-Relu non-linearities.
        // ofmapExp keeps the 0 set by the tag constructor here.
        setInPort(lutPort, lut);
        setActivationInExp(activationInExp, activationOutExp);
        setNonLinear(nonLinear);
        setPadding(padding);
        setConvOutputExpParam(convOutputExp);

        setOutSimd(outSimd);
        calcOutputShape();
    }

    public QReluQSb(QuantSb other) {
        super(other);
    }

    public QReluQSb(QReluQSb other) {
        super(other);
    }

    @Override
    public QReluQSb copy() {
        return new QReluQSb(this);
    }

    @Override
    public QReluQTdb toTdBox() {

        QReluQTdb node;

        if (this.getNonLinear().equals("Relu")) {
            node = new QReluQTdb(
                this.getTag(),
                new EtensorDescriptor((SbData) this.getPortData(deltaQInfoPort)),
                new EtensorDescriptor((SbData) this.getPortData(ifmapPort)),
                new EtensorDescriptor((SbData) this.getPortData(ofmapPort)),
                inputUnsigned,
                ofmapExp,
                this.getReluThHigh(),
                this.getCoeffMlPowOf2(),
                getParamData("convOutputExp").getInt());
        } else {
            node = new QReluQTdb(this.getTag(),
                    new EtensorDescriptor((SbData) this.getPortData(deltaQInfoPort)),
                    new EtensorDescriptor((SbData) this.getPortData(ifmapPort)),
                    new EtensorDescriptor((SbData) this.getPortData(ofmapPort)),
                    this.getActivationInExp(),
                    this.getActivationOutExp(),
                    this.getNonLinear(),
                    new EtensorDescriptor((SbData) this.getPortData(lutPort)),
                    this.getCoeffMlPowOf2(),
                    getParamData("convOutputExp").getInt(),
                    ofmapExp);
        }
        // Padding is set on the node after construction for both forms, because neither QReluQTdb
        // constructor call passes it.
        node.setPadding(this.getPadding());
        return node;
    }
}
