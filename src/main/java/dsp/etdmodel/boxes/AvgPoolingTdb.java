package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Average pooling over kh x kw windows with strides sh, sw and paddings pt, pb, pl, pr; the
 * LUTs of each row and column come in as tensors, and their normalization factors go out.
 */
public class AvgPoolingTdb extends TdBox {
    public static String inPort = "input";
    public static String lutHPort = "lutHPort";
    public static String lutWPort = "lutWPort";
    public static String nfHoutPort = "nfHoutPort";
    public static String nfWoutPort = "nfWoutPort";
    public static String outPort = "output";

    private int kh;
    private int kw;
    private int sh;
    private int sw;
    private int pt;
    private int pb;
    private int pl;
    private int pr;
    private int outShift;

    public AvgPoolingTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, EtensorDescriptor lutH,
                         EtensorDescriptor lutW, EtensorDescriptor nfHout, EtensorDescriptor nfWout, int kh, int kw,
                         int sh, int sw, int pt, int pb, int pl, int pr, int outShift) {
        super(tag);
        this.kh = kh;
        this.kw = kw;
        this.sh = sh;
        this.sw = sw;
        this.pt = pt;
        this.pb = pb;
        this.pl = pl;
        this.pr = pr;
        this.outShift = outShift;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        setInPort(lutHPort, lutH);
        setInPort(lutWPort, lutW);
        setOutPort(nfHoutPort, nfHout);
        setOutPort(nfWoutPort, nfWout);
        memConstraint = false;
    }
}
