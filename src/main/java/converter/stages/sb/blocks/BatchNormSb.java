/*
 * Describes a batch-norm shape box with gamma, beta and input ports and four parameters (relu
 * threshold, input and output exponents, unsigned-output flag). calcOutputShape builds a
 * fixed-layout output from two input dims, and toTdBox passes every port descriptor and parameter
 * to a BatchNormTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.BatchNormTdb;

import services.math.general.Layouts;

public class BatchNormSb extends ShapeBox {

    // 'input' port names
    public static final String gammaPort = "gamma";
    public static final String betaPort = "beta";
    public static final String inputPort = "input";
    public static final String outputPort = "output";
    // 'parameters' port names
    public static final String reluThr = "reluThr";
    public static final String ifmapExp = "ifmapExp";
    public static final String ofmapExp = "ofmapExp";
    public static final String ofmapUnsigned = "ofmapUnsigned";

    public BatchNormSb(String tag, SbData gammaConst, SbData betaConst, SbData input,
                       int reluThr, int ifmapExp, int ofmapExp, boolean ofmapUnsigned) {
        super(tag);
        setInPort(gammaPort, gammaConst);
        setInPort(betaPort, betaConst);
        setInPort(inputPort, input);
        // this.reluThr names the static port-name string, because the int parameter shadows it;
        // the value stored is the parameter.
        setParamData(this.reluThr, reluThr);
        setParamData(this.ifmapExp, ifmapExp);
        setParamData(this.ofmapExp, ofmapExp);
        setParamData(this.ofmapUnsigned, ofmapUnsigned);
        calcOutputShape();
    }

    public BatchNormSb(BatchNormSb other) {
        super(other);
    }

    @Override
    public BatchNormSb copy() {
        return new BatchNormSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData input = (SbData) getPortData(inputPort);
        // The mantissa is laid out in Layouts.mXC order as 32, the input's dim 1, and half of dim
        // 2 rounded up: dim 2 of 7 gives (7+1)/2 = 4. Input dim 0 and any dims past 2 are ignored.
        Shape ofmapMant = Shape.setByIndexList(Layouts.mXC.asList(),
                32, input.getDimSizes(1), (input.getDimSizes(2)+1) / 2);
        // The exponent shape is fixed at 32, 1, 1 whatever the input.
        Shape ofmapExp = Shape.setByIndexList(Layouts.mXC.asList(),
                32, 1, 1);
        SbData output = new SbData(ofmapMant, ofmapExp);
        setOutPort(outputPort, output);
    }

    @Override
    public BatchNormTdb toTdBox() {
        BatchNormTdb tdbox = new BatchNormTdb(getTag(),
                new EtensorDescriptor((SbData) getPortData(inputPort)),
                new EtensorDescriptor((SbData) getPortData(gammaPort)),
                new EtensorDescriptor((SbData) getPortData(betaPort)),
                new EtensorDescriptor((SbData) getPortData(outputPort)),
                getParamData(ofmapExp).getInt(), getParamData(ifmapExp).getInt(), getParamData(reluThr).getInt(),
                getParamData(ofmapUnsigned).getBoolean());
        return tdbox;
    }
}
