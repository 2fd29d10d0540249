package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;

/**
 * A depthwise convolution that completes the sums, with the kernel height it runs.
 */
public class ConvDwFsumOutTdb extends ConvFsumOutTdb {
    private int kernelH;

    public ConvDwFsumOutTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                            EtensorDescriptor deltaQInfo, EtensorDescriptor bias, int numOfShifts, int backOffOptim,
                            int convOutputExp, boolean pipeSupported, int kernelH) {
        super(tag, coeff, ifmap, ofmap, deltaQInfo, bias, numOfShifts, backOffOptim, convOutputExp, pipeSupported);
        this.kernelH = kernelH;
    }
}
