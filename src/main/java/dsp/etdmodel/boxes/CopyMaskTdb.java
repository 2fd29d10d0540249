package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A copy that keeps only the lanes that the mask allows. With decompression, the input is
 * decompressed through a LUT and written by the given sink address generator. With writeOut2In
 * the output is written over the input buffer. The banks follow the generic table of
 * memConstraintsIdx; 0 takes them from the producer.
 */
public class CopyMaskTdb extends CopyTdb {
    private Integer maskVal;
    private boolean writeOut2In;
    private boolean decompression;
    private List<Integer> decompressionLut;
    private List<Integer> offsetSnk;
    private List<Integer> incSnk;
    private List<Integer> lengthSnk;
    private List<Integer> outputShape;

    public CopyMaskTdb(String tag, Integer maskVal, EtensorDescriptor in, EtensorDescriptor out,
                       boolean writeOut2In, int processIdx, int memConstraintsIdx) {
        super(tag);
        this.maskVal = maskVal;
        this.writeOut2In = writeOut2In;
        this.processIdx = processIdx;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        applyMemConstraints(memConstraintsIdx);
    }

    public CopyMaskTdb(String tag, Integer maskVal, EtensorDescriptor in, EtensorDescriptor out, boolean writeOut2In) {
        this(tag, maskVal, in, out, writeOut2In, 0, 0);
    }

    public CopyMaskTdb(String tag, Integer maskVal, boolean decompression, List<Integer> decompressionLut,
                       List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk,
                       List<Integer> outputShape,
                       EtensorDescriptor in, EtensorDescriptor out, boolean writeOut2In) {
        this(tag, maskVal, in, out, writeOut2In);
        this.decompression = decompression;
        this.decompressionLut = decompressionLut;
        this.offsetSnk = offsetSnk;
        this.incSnk = incSnk;
        this.lengthSnk = lengthSnk;
        this.outputShape = outputShape;
    }

    @Override
    public Map<String, String> getBypassPortMap() {
        Map<String, String> bypass = new LinkedHashMap<>();
        if (writeOut2In) {
            bypass.put(inPort, outPort);
        }
        return bypass;
    }

    public Integer getMaskVal() {
        return maskVal;
    }

    public boolean getDecompression() {
        return decompression;
    }

    public List<Integer> getDecompressionLut() {
        return decompressionLut;
    }

    public List<Integer> getOffsetSnk() {
        return offsetSnk;
    }

    public List<Integer> getIncSnk() {
        return incSnk;
    }

    public List<Integer> getLengthSnk() {
        return lengthSnk;
    }

    public List<Integer> getOutputShape() {
        return outputShape;
    }
}
