/*
 * Holds a plain batch-normalization step as a box: input, gamma and beta in, one output out, with
 * the two exponents, a Relu threshold and the output sign kept as settings.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Batch normalization with gamma and beta and a Relu threshold.
 */
public class BatchNormTdb extends TdBox {
    public static String inputPort = "input";
    public static String gammaPort = "gamma";
    public static String betaPort = "beta";
    public static String outputPort = "output";

    private int ofmapExp;
    private int ifmapExp;
    private int reluThr;
    private boolean ofmapUnsigned;

    /**
     * Takes ofmapExp before ifmapExp, the reverse of BatchNormOptTdb; both are int, so a swapped
     * call compiles without complaint.
     */
    public BatchNormTdb(String tag, EtensorDescriptor input, EtensorDescriptor gamma, EtensorDescriptor beta,
                        EtensorDescriptor output, int ofmapExp, int ifmapExp, int reluThr, boolean ofmapUnsigned) {
        super(tag);
        this.ofmapExp = ofmapExp;
        this.ifmapExp = ifmapExp;
        this.reluThr = reluThr;
        this.ofmapUnsigned = ofmapUnsigned;
        setInPort(inputPort, input);
        setInPort(gammaPort, gamma);
        setInPort(betaPort, beta);
        setOutPort(outputPort, output);
        memConstraint = false;
    }
}
