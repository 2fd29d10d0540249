package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.ConvCommonTdb;

/**
 * A convolution that starts new partial sums: it reads no partial sums and writes them.
 */
public class ConvPsumOutTdb extends ConvCommonTdb {

    public ConvPsumOutTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                          int numOfShifts, int backOffOptim, int dilationW) {
        super(tag, coeff, ifmap, ofmap, numOfShifts, backOffOptim, dilationW);
    }
}
