/*
 * Describes a box that broadcasts one element over the SIMD lanes. The three broadcast settings
 * are stored as params and passed unchanged to DuplicateElementTdb. calcOutDesc first pins the
 * output's memory bank when nothing has set one, then copies the input's descriptor to the output.
 * calcInDesc shares quantization info from the output back to the input.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.DuplicateElementTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Duplicates the broadcast element over all SIMD lanes; the output has the input's shape and, as
 * every caller reads it from there, lives in L1_SDSPA unless placed otherwise.
 */
public class DuplicateElementBox extends DBox1In1Out {
    public static String inPort = "in";
    public static String outPort = "out";
    public static String simdBroadcastIndicator = "simdBroadcastIndicator";
    public static String simdBroadcastInputUnsigned = "simdBroadcastInputUnsigned";
    public static String vectorExponentIndicator = "vectorExponentIndicator";

    public DuplicateElementBox(String tag, DTensorDesc in, int simdBroadcastIndicator,
                               boolean simdBroadcastInputUnsigned, int vectorExponentIndicator) {
        super(tag, inPort, outPort);
        // The class-name prefix is needed because the constructor arguments shadow the static key
        // names.
        setParamData(DuplicateElementBox.simdBroadcastIndicator, simdBroadcastIndicator);
        setParamData(DuplicateElementBox.simdBroadcastInputUnsigned, simdBroadcastInputUnsigned);
        setParamData(DuplicateElementBox.vectorExponentIndicator, vectorExponentIndicator);
        setInPort(inPort, in);
        calcOutDesc();
    }

    public DuplicateElementBox(DuplicateElementBox source) {
        super(source);
    }

    @Override
    public DuplicateElementBox copy() {
        return new DuplicateElementBox(this);
    }

    @Override
    public void calcOutDesc() {
        // This is skipped when the out port does not exist yet or when memory info is already set,
        // so a placement chosen elsewhere is kept. It runs before calcSameOutDesc on every
        // recalculation.
        if (getOutPort() != null && !isMemInfoSet(outPort)) {
            setHardCoddedMemInfo(outPort, MemBankNames.L1_SDSPA);
        }
        calcSameOutDesc(true);
    }

    @Override
    public void calcInDesc() {
        shareQinfoBack(getInPort(), getOutPort());
    }

    @Override
    public DuplicateElementTdb toTdbox() {
        // The param types must match the keys set in the constructor: int, boolean, int.
        return new DuplicateElementTdb(getTag(), etensorDesc(inPort), etensorDesc(outPort),
                getParamData(simdBroadcastIndicator).getInt(), getParamData(simdBroadcastInputUnsigned).getBoolean(),
                getParamData(vectorExponentIndicator).getInt());
    }
}
