package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.Arrays;
import java.util.List;

/**
 * The base of the convolution engines: coefficients and ifmap in, ofmap out, with the number of
 * output shifts, the back-off optimization, the width dilation and, for compressed coefficients,
 * the decompression LUT. The engine writes its ofmap to the bank its subclass sets; the inputs
 * lie where their producers put them.
 */
public class ConvCommonTdb extends TdBox {
    public static String coeffPort = "coeff";
    public static String psumPort = "psum";
    public static String ifmapPort = "ifmap";
    public static String ofmapPort = "ofmap";
    public static String biasPort = "bias";

    protected int numOfShifts;
    protected int backOffOptim;
    protected int dilationW = 1;
    protected List<Integer> decompressionLut;

    public ConvCommonTdb(String tag) {
        super(tag);
        memConstraint = false;
    }

    protected ConvCommonTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                            int numOfShifts, int backOffOptim, int dilationW) {
        this(tag);
        this.numOfShifts = numOfShifts;
        this.backOffOptim = backOffOptim;
        this.dilationW = dilationW;
        setInPort(coeffPort, coeff);
        setInPort(ifmapPort, ifmap);
        setOutPort(ofmapPort, ofmap);
        setMemBank(ofmapPort, MemBankNames.L1_SDSPC_PSUM);
    }

    /**
     * The coefficients and the ifmap are read at the same time, so they must lie in different
     * memory instances.
     */
    @Override
    public List<String> getInstanceSeperationPorts() {
        return Arrays.asList(ifmapPort, coeffPort);
    }

    public void setDecompressionLut(List<Integer> decompressionLut) {
        this.decompressionLut = decompressionLut;
    }
}
