/*
 * Describes a three-input, one-output shape box that uses broadcast multi-input handling, whose
 * output copies input 0's mantissa and exponent shapes and is typed FLP_VIRTUAL. Only the
 * constructor that takes inputs computes the output shape.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;

import java.util.Arrays;

public class BinaryFusedSb extends SizeConstrainShapeBox {

    public BinaryFusedSb(String tag) {
        // No input data is given here, so calcOutputShape is not run and the output port stays
        // unset by this class.
        super(tag, 3, 1, SizeConstrainShapeBox.MultiInputsType.BROADCAST, false);
    }

    public BinaryFusedSb(String tag, SbData in0, SbData in1, SbData in2) {
        super(tag, 3, 1, Arrays.asList(in0, in1, in2), SizeConstrainShapeBox.MultiInputsType.BROADCAST, false);
        calcOutputShape();
    }

    public BinaryFusedSb(BinaryFusedSb other) {
        super(other);
    }

    @Override
    public BinaryFusedSb copy() {
        return new BinaryFusedSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData inSbData0 = getInPortData(0);
        Shape mantOutShape, expOutShape;
        // TODO support returning _sc _int types from this op as well
        mantOutShape = inSbData0.getMant();
        expOutShape = inSbData0.getExp();
        // The output is FLP_VIRTUAL whatever the input types, and the shapes of inputs 1 and 2
        // play no part.
        setOutPort(getOutPortName(), new SbData(mantOutShape, expOutShape, EtensorType.FLP_VIRTUAL));
    }
}
