package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * A fully connected layer: the input times the coefficients, with an optional decompression LUT
 * for compressed coefficients.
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
        memConstraint = false;
    }

    public void setDecompressionLut(List<Integer> decompressionLut) {
        this.decompressionLut = decompressionLut;
    }
}
