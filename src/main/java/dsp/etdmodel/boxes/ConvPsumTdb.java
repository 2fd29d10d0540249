package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * A partial-sum convolution, as a chip's advisor builds it, with the bus configuration of that
 * chip.
 */
public class ConvPsumTdb extends ConvTdb {

    public enum HwBusConfig {
        TIGER_BUS_CONFIG,
        LYNX_BUS_CONFIG
    }

    private HwBusConfig hwBusConfig;

    public ConvPsumTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor psum, EtensorDescriptor ifmap,
                       EtensorDescriptor ofmap, int numOfShifts, int backOffOptim, int dilationW,
                       HwBusConfig hwBusConfig) {
        super(tag, coeff, psum, ifmap, ofmap, numOfShifts, backOffOptim, dilationW);
        this.hwBusConfig = hwBusConfig;
    }
}
