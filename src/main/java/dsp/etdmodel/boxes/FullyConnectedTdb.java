package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * A fully connected layer: the input in L1_SDSPA times the coefficients, read from L2, with an
 * optional decompression LUT for compressed coefficients; the sums go to L1_SDSPA.
 */
public class FullyConnectedTdb extends TdBox {
    public static String inPort = "in";
    public static String coeffPort = "coeff";
    public static String outPort = "out";

    private List<Integer> decompressionLut;

    public FullyConnectedTdb(String tag, EtensorDescriptor in, EtensorDescriptor coeff, EtensorDescriptor out) {
        super(tag);
        setInPort(inPort, in);
        setInPort(coeffPort, coeff);
        setOutPort(outPort, out);
        setMemBank(inPort, MemBankNames.L1_SDSPA);
        setMemBank(coeffPort, MemBankNames.L2);
        setMemBank(outPort, MemBankNames.L1_SDSPA);
    }

    public void setDecompressionLut(List<Integer> decompressionLut) {
        this.decompressionLut = decompressionLut;
    }
}
