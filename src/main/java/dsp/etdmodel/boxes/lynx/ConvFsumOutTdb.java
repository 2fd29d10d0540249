package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConvCommonTdb;

/**
 * A convolution that completes the sums: it adds the bias and quantizes with deltaQInfo to the
 * convolution output exponent. When the pipe is supported, the output goes straight to the next
 * engine through the pipe.
 */
public class ConvFsumOutTdb extends ConvCommonTdb {
    public static String deltaQInfoPort = "deltaQInfo";

    protected int convOutputExp;
    protected boolean pipeSupported;

    public ConvFsumOutTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                          EtensorDescriptor deltaQInfo, EtensorDescriptor bias, int numOfShifts, int backOffOptim,
                          int convOutputExp, boolean pipeSupported) {
        super(tag, coeff, ifmap, ofmap, numOfShifts, backOffOptim, 1);
        this.convOutputExp = convOutputExp;
        this.pipeSupported = pipeSupported;
        setInPortIfReal(biasPort, bias);
        setInPortIfReal(deltaQInfoPort, deltaQInfo);
        if (pipeSupported) {
            setMemBank(ofmapPort, MemBankNames.PIPE);
        }
    }
}
