/*
 * Collects, for one box, the min/max ranges and quantization type of its ports. Inputs and outputs
 * are kept in two separate insertion-ordered maps keyed by port name.
 */
package dsp.etdmodel.newdesc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The min/max values and quantization type of each in and out port of one box.
 */
public class DBoxQinfo {

    public static class PortQinfo {
        public DMinMax[] minMax;
        public QInfoType type;

        /**
         * Keeps the given array itself, not a copy.
         */
        public PortQinfo(DMinMax[] minMax, QInfoType type) {
            this.minMax = minMax;
            this.type = type;
        }
    }

    private final Map<String, PortQinfo> inputs = new LinkedHashMap<>();
    private final Map<String, PortQinfo> outputs = new LinkedHashMap<>();

    public void addInput(String name, DMinMax[] minMax, QInfoType type) {
        // A repeated port name replaces the earlier entry but keeps its original position in the
        // map.
        inputs.put(name, new PortQinfo(minMax, type));
    }

    public void addOutput(String name, DMinMax[] minMax, QInfoType type) {
        outputs.put(name, new PortQinfo(minMax, type));
    }
}
