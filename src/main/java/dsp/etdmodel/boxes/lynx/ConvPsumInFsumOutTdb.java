package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;

/**
 * A convolution that adds its products to the partial sums it reads and completes the sums.
 */
public class ConvPsumInFsumOutTdb extends ConvFsumOutTdb {

    public ConvPsumInFsumOutTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                                EtensorDescriptor psum, EtensorDescriptor deltaQInfo, EtensorDescriptor bias,
                                int numOfShifts, int backOffOptim, int convOutputExp, boolean pipeSupported) {
        super(tag, coeff, ifmap, ofmap, deltaQInfo, bias, numOfShifts, backOffOptim, convOutputExp, pipeSupported);
        setInPortIfReal(psumPort, psum);
    }
}
