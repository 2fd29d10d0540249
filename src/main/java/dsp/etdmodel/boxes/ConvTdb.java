package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * A convolution that adds its products to the partial sums it reads and writes the new partial
 * sums.
 */
public class ConvTdb extends ConvCommonTdb {

    public ConvTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor psum, EtensorDescriptor ifmap,
                   EtensorDescriptor ofmap, int numOfShifts, int backOffOptim, int dilationW) {
        super(tag, coeff, ifmap, ofmap, numOfShifts, backOffOptim, dilationW);
        setInPortIfReal(psumPort, psum);
    }
}
