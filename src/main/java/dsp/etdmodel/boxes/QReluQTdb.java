package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * Quantizes the convolution sums (ifmap, at the convolution output exponent) with deltaQInfo,
 * applies the activation (a Relu with its high threshold, or a LUT function between the
 * activation exponents) and writes the ofmap at its exponent to L1_SDSPA. The inputs lie where
 * their producers put them.
 */
public class QReluQTdb extends TdBox {
    public static String deltaQInfoPort = "deltaQInfo";
    public static String ifmapPort = "ifmap";
    public static String ofmapPort = "ofmap";
    public static String lutPort = "lut";

    protected String nonLinear = "Relu";
    protected boolean inputUnsigned;
    protected int ofmapExp;
    protected int reluThHigh;
    protected int activationInExp;
    protected int activationOutExp;
    protected boolean coeffMlPowOf2;
    protected int convOutputExp;
    protected int padding;

    protected QReluQTdb(String tag, EtensorDescriptor ifmap, EtensorDescriptor ofmap, int ofmapExp, int convOutputExp) {
        super(tag);
        this.ofmapExp = ofmapExp;
        this.convOutputExp = convOutputExp;
        setInPort(ifmapPort, ifmap);
        setOutPort(ofmapPort, ofmap);
        setMemBank(ofmapPort, MemBankNames.L1_SDSPA);
        memConstraint = false;
    }

    /**
     * A Relu activation.
     */
    public QReluQTdb(String tag, EtensorDescriptor deltaQInfo, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                     boolean inputUnsigned, int ofmapExp, int reluThHigh, boolean coeffMlPowOf2, int convOutputExp) {
        this(tag, ifmap, ofmap, ofmapExp, convOutputExp);
        this.inputUnsigned = inputUnsigned;
        this.reluThHigh = reluThHigh;
        this.coeffMlPowOf2 = coeffMlPowOf2;
        setInPortIfReal(deltaQInfoPort, deltaQInfo);
    }

    /**
     * A LUT activation.
     */
    public QReluQTdb(String tag, EtensorDescriptor deltaQInfo, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                     int activationInExp, int activationOutExp, String nonLinear, EtensorDescriptor lut,
                     boolean coeffMlPowOf2, int convOutputExp, int ofmapExp) {
        this(tag, ifmap, ofmap, ofmapExp, convOutputExp);
        this.activationInExp = activationInExp;
        this.activationOutExp = activationOutExp;
        this.nonLinear = nonLinear;
        this.coeffMlPowOf2 = coeffMlPowOf2;
        setInPortIfReal(deltaQInfoPort, deltaQInfo);
        setInPortIfReal(lutPort, lut);
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }
}
