package dsp.etdmodel.boxes;

import dsp.common.TensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * A box that no engine runs: its output is a view of its input buffer, so the output takes the
 * input's memory and an input without memory takes the output's. The banks are taken from the
 * producers.
 */
public class ViewTdb extends TdBox {
    private final transient String viewInPort;
    private final transient String viewOutPort;

    protected ViewTdb(String tag, String viewInPort, String viewOutPort) {
        super(tag);
        this.viewInPort = viewInPort;
        this.viewOutPort = viewOutPort;
        memConstraint = false;
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }

    @Override
    public void calcOutputDescriptor() {
        sameBufferForward(viewInPort, viewOutPort, this::outputMeminc);
    }

    @Override
    public void calcInputs() {
        sameBufferBackward(viewInPort, viewOutPort, this::inputMeminc);
    }

    /**
     * The increments of the output's tensor over the input's memory: by default the input's.
     */
    protected List<Integer> outputMeminc(TensorDescriptor in, TensorDescriptor out) {
        return memincOf(in);
    }

    /**
     * The increments of the input's tensor over the output's memory: by default the output's.
     */
    protected List<Integer> inputMeminc(TensorDescriptor out, TensorDescriptor in) {
        return memincOf(out);
    }
}
