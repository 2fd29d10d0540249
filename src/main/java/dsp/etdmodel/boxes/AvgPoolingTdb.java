package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * Average pooling over kh x kw windows with strides sh, sw and paddings pt, pb, pl, pr; the
 * LUTs of each row and column come in as tensors, and their normalization factors go out.
 */
public class AvgPoolingTdb extends PoolingTdb {
    public static String lutHPort = "lutHPort";
    public static String lutWPort = "lutWPort";
    public static String nfHoutPort = "nfHoutPort";
    public static String nfWoutPort = "nfWoutPort";

    private int outShift;

    public AvgPoolingTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, EtensorDescriptor lutH,
                         EtensorDescriptor lutW, EtensorDescriptor nfHout, EtensorDescriptor nfWout, int kh, int kw,
                         int sh, int sw, int pt, int pb, int pl, int pr, int outShift) {
        super(tag, in, out, kh, kw, sh, sw, pt, pb, pl, pr);
        this.outShift = outShift;
        setInPort(lutHPort, lutH);
        setInPort(lutWPort, lutW);
        setOutPort(nfHoutPort, nfHout);
        setOutPort(nfWoutPort, nfWout);
    }
}
