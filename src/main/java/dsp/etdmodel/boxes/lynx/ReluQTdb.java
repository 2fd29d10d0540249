package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.boxes.QReluQTdb;

/**
 * The activation after a convolution that already quantized its sums: it reads the sums at the
 * convolution output exponent, applies the activation and writes the ofmap at its exponent.
 */
public class ReluQTdb extends QReluQTdb {

    public ReluQTdb(String tag, EtensorDescriptor ifmap, EtensorDescriptor ofmap, String nonLinear,
                    EtensorDescriptor lut, int ofmapExp, int convOutputExp, int activationInExp, int activationOutExp) {
        super(tag, ifmap, ofmap, ofmapExp, convOutputExp);
        this.nonLinear = nonLinear;
        this.activationInExp = activationInExp;
        this.activationOutExp = activationOutExp;
        setInPortIfReal(lutPort, lut);
    }
}
