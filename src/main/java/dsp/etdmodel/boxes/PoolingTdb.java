/*
 * Holds the geometry of a pooling box (kernel, strides and the four paddings) and binds one input
 * and one output descriptor under the input and output port names. memConstraint is cleared, so no
 * bank table is applied.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Pooling over kh x kw windows with strides sh, sw and paddings pt, pb, pl, pr.
 */
public class PoolingTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    private int kh;
    private int kw;
    private int sh;
    private int sw;
    private int pt;
    private int pb;
    private int pl;
    private int pr;

    /**
     * The output descriptor is taken as given, and nothing here derives its shape from kh, kw, sh,
     * sw or the paddings.
     */
    protected PoolingTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, int kh, int kw, int sh, int sw,
                         int pt, int pb, int pl, int pr) {
        super(tag);
        this.kh = kh;
        this.kw = kw;
        this.sh = sh;
        this.sw = sw;
        this.pt = pt;
        this.pb = pb;
        this.pl = pl;
        this.pr = pr;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        memConstraint = false;
    }
}
