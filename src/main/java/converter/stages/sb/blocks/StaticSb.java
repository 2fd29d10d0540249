/*
 * Block with one input and one output that passes its input data through as its output. It also
 * holds a table of StaticInfo keyed by output port name.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;

import java.util.HashMap;
import java.util.Map;

import network.parser.general.StaticInfo;

public class StaticSb extends SizeConstrainShapeBox {
    /**
     * getStaticInfo returns null for a port name that has no entry.
     */
    protected Map<String, StaticInfo> staticOutPortsMap = new HashMap<>();


    public StaticSb(String tag, SbData input) {
        super(tag, 1, 1, MultiInputsType.GENERIC, false);
        setInPort(getInPortName(), input);
        // The output is set from the input data passed in, with no shape recalculation.
        setOutPort(getOutPortName(), input);
    }

    public StaticSb(StaticSb other) {
        super(other);
    }

    public StaticSb(String tag, int nofInputs, int nofOutputs, MultiInputsType multiInputsType, boolean paddingFlag) {
        super(tag, nofInputs, nofOutputs, multiInputsType, paddingFlag);
    }

    public int getsimdIdx() {
        return getParamData("simdInIdx").getInt();
    }

    @Override
    public StaticSb copy() {
        return new StaticSb(this);
    }

    public StaticInfo getStaticInfo(String outPortName) {
        return staticOutPortsMap.get(outPortName);
    }
}
