/*
 * Extends the quantize-activate box with a residual input. Each constructor first builds the
 * parent form, Relu or LUT. setResidual then stores the residual exponent, its placement flag and
 * the add, relu and max-coefficient exponents, and registers the residual port. Padding is set
 * last.
 */
package dsp.etdmodel.boxes;

import const_names.flns.RegConvNames;

import dsp.common.EtensorDescriptor;

/**
 * A QReluQ that also adds a residual input, before or after the activation.
 */
public class QReluQResTdb extends QReluQTdb {
    /**
     * The residual port name comes from the shared RegConvNames instance rather than a literal, so
     * it is the same string that instance gives elsewhere.
     */
    public static String resPort = RegConvNames.INSTANCE.getResidualName();

    private int residualExp;
    private boolean resBeforeReluFlag;
    private int addOutputExp;
    private int reluOutputExp;
    private int maxCoeffExp;

    /**
     * A Relu activation.
     */
    public QReluQResTdb(String tag, EtensorDescriptor deltaQInfo, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                        EtensorDescriptor res, int residualExp, boolean inputUnsigned, int ofmapExp, int reluThHigh,
                        boolean resBeforeReluFlag, int addOutputExp, int reluOutputExp, int convOutputExp,
                        int maxCoeffExp, int padding, boolean coeffMlPowOf2) {
        super(tag, deltaQInfo, ifmap, ofmap, inputUnsigned, ofmapExp, reluThHigh, coeffMlPowOf2, convOutputExp);
        setResidual(res, residualExp, resBeforeReluFlag, addOutputExp, reluOutputExp, maxCoeffExp);
        setPadding(padding);
    }

    /**
     * A LUT activation.
     */
    public QReluQResTdb(String tag, EtensorDescriptor deltaQInfo, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                        EtensorDescriptor res, int residualExp, boolean inputUnsigned, int ofmapExp, int reluThHigh,
                        boolean resBeforeReluFlag, String nonLinear, EtensorDescriptor lut, int addOutputExp,
                        int reluOutputExp, int convOutputExp, int maxCoeffExp, int padding, boolean coeffMlPowOf2) {
        // The LUT parent constructor takes neither inputUnsigned nor reluThHigh and is given 0 for
        // both activation exponents, so the two fields are assigned right after it.
        super(tag, deltaQInfo, ifmap, ofmap, 0, 0, nonLinear, lut, coeffMlPowOf2, convOutputExp, ofmapExp);
        this.inputUnsigned = inputUnsigned;
        this.reluThHigh = reluThHigh;
        setResidual(res, residualExp, resBeforeReluFlag, addOutputExp, reluOutputExp, maxCoeffExp);
        setPadding(padding);
    }

    private void setResidual(EtensorDescriptor res, int residualExp, boolean resBeforeReluFlag, int addOutputExp,
                             int reluOutputExp, int maxCoeffExp) {
        this.residualExp = residualExp;
        this.resBeforeReluFlag = resBeforeReluFlag;
        this.addOutputExp = addOutputExp;
        this.reluOutputExp = reluOutputExp;
        this.maxCoeffExp = maxCoeffExp;
        // As the parent does for deltaQInfo, the residual goes through setInPortIfReal rather than
        // setInPort.
        setInPortIfReal(resPort, res);
    }
}
