/*
 * Registers a step that prepares alpha and beta terms: beta, alphaTag and mu as inputs, outAlpha
 * and outBeta as outputs, with muExp kept as an int setting.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Prepares the alpha and beta terms from beta, alphaTag and mu (at exponent muExp).
 */
public class CalcPrepTdb extends TdBox {
    public static String betaPort = "beta";
    public static String alphaTagPort = "alphaTag";
    public static String muPort = "mu";
    public static String outAlphaPort = "outAlpha";
    public static String outBetaPort = "outBeta";

    private int muExp;

    /**
     * The descriptor order is beta, alphaTag, mu, then the two outputs; muExp comes last.
     */
    public CalcPrepTdb(String tag, EtensorDescriptor beta, EtensorDescriptor alphaTag, EtensorDescriptor mu,
                       EtensorDescriptor outAlpha, EtensorDescriptor outBeta, int muExp) {
        super(tag);
        this.muExp = muExp;
        setInPort(betaPort, beta);
        setInPort(alphaTagPort, alphaTag);
        setInPort(muPort, mu);
        setOutPort(outAlphaPort, outAlpha);
        setOutPort(outBetaPort, outBeta);
        memConstraint = false;
    }
}
