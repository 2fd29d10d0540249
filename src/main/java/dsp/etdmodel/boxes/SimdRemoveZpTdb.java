package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Packs the first dim0WithotZp rows of its input, dropping the zero padding, into whole vectors.
 * dim0WithotZp is kept as a param, as the box built from a new box carries it.
 */
public class SimdRemoveZpTdb extends TdBox {
    public static String inPort = "in";
    public static String outPort = "out";
    public static String dim0WithotZpParam = "dim0WithotZp";

    public SimdRemoveZpTdb(String tag) {
        super(tag);
    }

    public SimdRemoveZpTdb(String tag, int dim0WithotZp, EtensorDescriptor in, EtensorDescriptor out,
                           int memConstraintsIdx) {
        super(tag);
        setParamData(dim0WithotZpParam, dim0WithotZp);
        setInPort(inPort, in);
        setOutPort(outPort, out);
        applyMemConstraints(memConstraintsIdx);
    }
}
