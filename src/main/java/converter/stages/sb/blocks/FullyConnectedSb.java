/*
 * Shape box for a fully connected layer with data and coefficient inputs. It produces an output
 * whose shape is fixed rather than derived from the input size, and it can carry a decompression
 * lookup table for the coefficients.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.FullyConnectedTdb;

import java.util.List;

public class FullyConnectedSb extends ShapeBox {

    public static String inPort = "in";
    public static String coeffPort = "coeff";
    public static String outPort = "out";
    public static String coeffDecompLut = "coeffDecompLut";
    public static SbData lastOutSbData;

    public FullyConnectedSb(String tag) {
        super(tag);
        setInPort(inPort, new SbData());
        setInPort(coeffPort, new SbData());
        setOutPort(outPort, new SbData());
    }

    public FullyConnectedSb(String tag, SbData in, SbData coeff) {
        this(tag);
        this.setInPort(inPort, in);
        this.setInPort(coeffPort, coeff);

        this.calcOutputShape();
    }

    public FullyConnectedSb(FullyConnectedSb a) {
        super(a);
    }

    @Override
    public FullyConnectedSb copy() {
        return new FullyConnectedSb(this);
    }

    @Override
    public void calcOutputShape() {

        SbData in = (SbData) this.getPortData(FullyConnectedSb.coeffPort);
        SbData inSbData = (SbData) this.getPortData(inPort);

        // The default output mantissa and exponent are [8, 1, 1, 8], and both become [8, 1, 1, 4]
        // when the coefficient mantissa has size 1 in dim 4. The coefficient mantissa therefore
        // needs at least five dims. Only the element type comes from the data input.
        Shape mantOutShape = Shape.of(new int[]{8, 1, 1, 8});
        Shape expOutShape = Shape.of(new int[]{8, 1, 1, 8});

        List<Integer> shapeDim = in.getMant().getDimSizes();
        int lastDim = shapeDim.get(4);

        if (lastDim == 1) {
            mantOutShape = Shape.of(new int[]{8, 1, 1, 4});
            expOutShape = Shape.of(new int[]{8, 1, 1, 4});
        }

        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
        this.setOutPort(outPort, outSbData);
    }

    public List<Integer> getCoeffDecompLut() {
        return this.getParamData(coeffDecompLut).getIntList();
    }

    @Override
    public FullyConnectedTdb toTdBox() {

        FullyConnectedTdb tdbox = new FullyConnectedTdb(this.getTag(),
                new EtensorDescriptor((SbData) this.getPortData(inPort)),
                new EtensorDescriptor((SbData) this.getPortData(coeffPort)),
                new EtensorDescriptor((SbData) this.getPortData(outPort)));

        // The lookup table is attached only when the parameter map holds a coeffDecompLut entry;
        // otherwise the td box gets none.
        boolean isDecompCoeff = this.getParams().containsKey(coeffDecompLut);

        if (isDecompCoeff) {
            tdbox.setDecompressionLut(this.getCoeffDecompLut());
        }

        return tdbox;
    }
}
