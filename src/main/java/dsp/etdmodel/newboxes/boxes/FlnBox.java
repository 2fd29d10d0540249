package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newboxes.api.DBox;

/**
 * The box of a whole FLN, with its logic-model ports and params, before an FLN converter
 * replaces it.
 */
public class FlnBox extends DBox {

    public FlnBox(String tag) {
        super(tag);
    }

    public FlnBox(FlnBox source) {
        super(source);
    }

    @Override
    public FlnBox copy() {
        return new FlnBox(this);
    }
}
