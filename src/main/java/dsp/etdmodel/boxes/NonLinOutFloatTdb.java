/*
 * Describes a LUT-based nonlinear function box with a floating output. The constructor records
 * epsilon and inputExp, registers input and lut as in ports and output as the out port, and clears
 * memConstraint instead of applying a bank table.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A nonlinear function through the LUT with a floating output.
 */
public class NonLinOutFloatTdb extends TdBox {
    public static String inputPort = "input";
    public static String lutPort = "lut";
    public static String outputPort = "output";

    private int epsilon;
    private int inputExp;

    public NonLinOutFloatTdb(String tag, EtensorDescriptor input, EtensorDescriptor lut, EtensorDescriptor output,
                             int epsilon, int inputExp) {
        super(tag);
        this.epsilon = epsilon;
        this.inputExp = inputExp;
        setInPort(inputPort, input);
        setInPort(lutPort, lut);
        setOutPort(outputPort, output);
        memConstraint = false;
    }
}
