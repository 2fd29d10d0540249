package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * Max pooling over kh x kw windows with strides sh, sw and paddings pt, pb, pl, pr.
 */
public class MaxPoolingTdb extends PoolingTdb {

    public MaxPoolingTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, int kh, int kw, int sh, int sw,
                         int pt, int pb, int pl, int pr) {
        super(tag, in, out, kh, kw, sh, sw, pt, pb, pl, pr);
    }
}
