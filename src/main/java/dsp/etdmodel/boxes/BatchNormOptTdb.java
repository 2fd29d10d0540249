/*
 * Holds one batch-normalization step as a box: six input descriptors and one output, registered
 * under fixed port names, plus the Relu threshold and the input and output exponents as plain
 * ints.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Batch normalization with gamma and beta, their shifts and the statistics shift, and a Relu
 * threshold.
 */
public class BatchNormOptTdb extends TdBox {
    public static String inputPort = "input";
    public static String gammaPort = "gamma";
    public static String betaPort = "beta";
    public static String mulShiftPort = "mulShift";
    public static String betaShiftPort = "betaShift";
    public static String ststMlShiftPort = "ststMlShift";
    public static String outputPort = "output";

    private int reluThr;
    private int ifmapExp;
    private int ofmapExp;

    /**
     * The int arguments come in the order reluThr, ifmapExp, ofmapExp, unlike BatchNormTdb, which
     * takes ofmapExp first; a caller that swaps them gets no error, since all three are int.
     */
    public BatchNormOptTdb(String tag, EtensorDescriptor input, EtensorDescriptor gamma, EtensorDescriptor beta,
                           EtensorDescriptor mulShift, EtensorDescriptor betaShift, EtensorDescriptor ststMlShift,
                           EtensorDescriptor output, int reluThr, int ifmapExp, int ofmapExp) {
        super(tag);
        this.reluThr = reluThr;
        this.ifmapExp = ifmapExp;
        this.ofmapExp = ofmapExp;
        setInPort(inputPort, input);
        setInPort(gammaPort, gamma);
        setInPort(betaPort, beta);
        setInPort(mulShiftPort, mulShift);
        setInPort(betaShiftPort, betaShift);
        setInPort(ststMlShiftPort, ststMlShift);
        setOutPort(outputPort, output);
        memConstraint = false;
    }
}
