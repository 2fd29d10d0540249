/*
 * Extends the ReluQ box with a residual input port and the exponents of the add and of the
 * activation. resBeforeReluFlag records the order of the add and the activation. The parent sets
 * the ifmap, ofmap, lut and activation values; this constructor adds padding and the residual
 * port.
 */
package dsp.etdmodel.boxes.lynx;

import const_names.flns.RegConvNames;

import dsp.common.EtensorDescriptor;

/**
 * A ReluQ that also adds a residual input, before or after the activation.
 */
public class ReluQResTdb extends ReluQTdb {
    /**
     * The port name is read from RegConvNames.INSTANCE when the class loads, not written here.
     */
    public static String resPort = RegConvNames.INSTANCE.getResidualName();

    private int residualExp;
    private boolean resBeforeReluFlag;
    private int addOutputExp;
    private int reluOutputExp;
    private int maxCoeffExp;

    public ReluQResTdb(String tag, EtensorDescriptor ifmap, EtensorDescriptor ofmap, String nonLinear,
                       EtensorDescriptor lut, EtensorDescriptor res, int residualExp, boolean resBeforeReluFlag,
                       int addOutputExp, int reluOutputExp, int convOutputExp, int maxCoeffExp, int padding,
                       int ofmapExp, int activationInExp, int activationOutExp) {
        // convOutputExp goes to the parent; maxCoeffExp, addOutputExp and reluOutputExp are kept
        // only in this class.
        super(tag, ifmap, ofmap, nonLinear, lut, ofmapExp, convOutputExp, activationInExp, activationOutExp);
        this.residualExp = residualExp;
        this.resBeforeReluFlag = resBeforeReluFlag;
        this.addOutputExp = addOutputExp;
        this.reluOutputExp = reluOutputExp;
        this.maxCoeffExp = maxCoeffExp;
        setPadding(padding);
        // The residual goes through setInPortIfReal, as the lut does in the parent, after the
        // padding is set.
        setInPortIfReal(resPort, res);
    }
}
