package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Unites inputs that lie next to each other in memory (neighbors) along dimension dimIndex: the
 * output is the memory from the first input on, seen as one tensor. Unlike an append, the inputs
 * are allocated first and the output follows them. With expCatFlag the exponents are united too.
 */
public class UniteTdb extends AppendTdb {

    public UniteTdb(String tag, int dimIndex, boolean expCatFlag) {
        super(tag, dimIndex, expCatFlag);
    }

    @Override
    public boolean isOutputAffectInputs() {
        return false;
    }

    /**
     * Adds the next input port and updates the output to cover it.
     */
    public void add(EtensorDescriptor input) {
        setInPort(getInPortName(inPortsMap.size()), input);
        if (getPortData(outPort) == null) {
            setUnplacedOutPort(outPort, input);
        }
        calcOutputDescriptor();
    }

    /**
     * The output shape is the sum of the inputs in dimIndex, and the output lies at the first
     * input.
     */
    @Override
    public void calcOutputDescriptor() {
        super.calcOutputDescriptor();
        EtensorDescriptor out = getPortData(outPort);
        List<EtensorDescriptor> inputs = new ArrayList<>(inPortsMap.values());
        if (out == null || inputs.isEmpty()) {
            return;
        }
        EtensorDescriptor in0 = inputs.get(0);
        placeOver(in0.getMant(), out.getMant(), 0, memincOf(in0.getMant()));
        if (hasExpMemory(in0)) {
            placeOver(in0.getExp(), out.getExp(), 0, memincOf(in0.getExp()));
        }
    }

    /**
     * Inputs that have no memory yet take their place in the output.
     */
    @Override
    public void calcInputs() {
        placeInputs(true);
    }
}
