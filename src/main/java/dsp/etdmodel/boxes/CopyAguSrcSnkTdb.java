/*
 * Copy box whose source and sink address generators are given directly as offset, increment and
 * length lists per dimension. Each list is stored and returned by reference, so a caller that
 * changes a list also changes the box. Banks come from the copy table unless a descriptor already
 * names one.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

import java.util.List;

/**
 * A copy whose source and sink address generators are given directly: offset, increment and
 * length per dimension on each side.
 */
public class CopyAguSrcSnkTdb extends CopyTdb {
    private List<Integer> offsetSrc;
    private List<Integer> incSrc;
    private List<Integer> lengthSrc;
    private List<Integer> offsetSnk;
    private List<Integer> incSnk;
    private List<Integer> lengthSnk;

    public CopyAguSrcSnkTdb(String tag, List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc,
                            List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk,
                            EtensorDescriptor in, EtensorDescriptor out, int memConstraintsIdx) {
        super(tag);
        this.offsetSrc = offsetSrc;
        this.incSrc = incSrc;
        this.lengthSrc = lengthSrc;
        this.offsetSnk = offsetSnk;
        this.incSnk = incSnk;
        this.lengthSnk = lengthSnk;
        // Both ports must be set before applyCopyMemConstraints runs, because it fills a bank only
        // for a port whose descriptor exists and has no bank (null or NONE).
        setInPort(inPort, in);
        setOutPort(outPort, out);
        // An index outside 0 to 9 fails the assertion. For example, 3 reads from L1_SDSPA and
        // writes to L2.
        applyCopyMemConstraints(memConstraintsIdx, inPort, outPort);
    }

    public List<Integer> getOffsetSrc() {
        return offsetSrc;
    }

    public List<Integer> getIncSrc() {
        return incSrc;
    }

    public List<Integer> getLengthSrc() {
        return lengthSrc;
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
}
