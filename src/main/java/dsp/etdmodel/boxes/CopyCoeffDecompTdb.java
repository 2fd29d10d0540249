package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

import java.util.List;

/**
 * A copy of convolution coefficients from L2 to the coefficient buffer, decompressing them
 * through a LUT when the output holds more bits per element than the input.
 */
public class CopyCoeffDecompTdb extends CopyTdb {
    private List<Integer> decompressionLut;

    public CopyCoeffDecompTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, List<Integer> decompressionLut) {
        super(tag);
        this.decompressionLut = decompressionLut;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        setMemBank(inPort, MemBankNames.L2);
        setMemBank(outPort, MemBankNames.L1_SDSPC_COEFF);
    }

    public List<Integer> getDecompressionLut() {
        return decompressionLut;
    }
}
