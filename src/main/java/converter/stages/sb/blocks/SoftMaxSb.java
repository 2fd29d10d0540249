/*
 * Describes a softmax block whose output has the same shape and type as its single input. The
 * mantissa and exponent shapes are copied into new Shape objects each time the output is
 * recalculated.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;
import dsp.common.Shape;

public class SoftMaxSb extends SizeConstrainShapeBox {    
    static public String lut = "lut";
    static public  String lutExpXPort = "lutExpXPort";
    static public  String lutOneDivXPort = "lutOneDivXPort";

    public SoftMaxSb(String tag) {
        // One input and one output, with LUT as the multi-input type and padding turned off.
        super(tag, 1, 1, MultiInputsType.LUT, false);
    }

    public SoftMaxSb(String tag, SbData in) {
        this(tag);
        setInPort(getInPortName(), in);
        calcOutputShape();
    }

    public SoftMaxSb(SoftMaxSb other) {
        super(other);
    }

    @Override
    public SoftMaxSb copy() {
        return new SoftMaxSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData inSbData = getInPortData(0);
        Shape mantInShape = inSbData.getMant();
        Shape expInShape = inSbData.getExp();
        // Copying here means later edits to the output shapes leave the input shapes untouched.
        Shape mantOutShape = new Shape(mantInShape);
        Shape expOutShape = new Shape(expInShape);
        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
        this.setOutPort(getOutPortName(), outSbData);
    }
}
