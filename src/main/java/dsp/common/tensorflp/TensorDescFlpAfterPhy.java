package dsp.common.tensorflp;

import dsp.common.Calc;

import java.util.List;

/**
 * A logic descriptor moved to physical order (see TensorDescFlp.physicalTransform), which also
 * keeps the physical shape of its ml values.
 */
public class TensorDescFlpAfterPhy extends TensorDescFlp {
    private List<Integer> mlShape;

    public TensorDescFlpAfterPhy(TensorDescFlp logicDesc) {
        super(physicalTransform(logicDesc));
        List<Integer> logicMlShape = logicDesc.getMlShape();
        List<Integer> logicShape = logicDesc.getShape();
        // ml dims that follow the data take its padding too
        for (int axis = 0; axis < logicMlShape.size(); axis++) {
            if (logicMlShape.get(axis) > 1 && logicMlShape.get(axis).equals(logicShape.get(axis))) {
                logicMlShape.set(axis, logicDesc.getPaddedShape().get(axis));
            }
        }
        this.mlShape = Calc.reorder(logicMlShape, logicDesc.getAxisList());
    }

    @Override
    public List<Integer> getMlShape() {
        return mlShape;
    }
}
