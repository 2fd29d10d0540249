/*
 * Describes a box with beta, alphaTag and mu inputs and an integer muExp setting, which produces
 * outAlpha and outBeta outputs. Both output shapes are fixed, and only the mu input's type carries
 * over into them.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CalcPrepTdb;

public class CalcPrepSb extends ShapeBox {
    public static final String betaPort = "beta";
    public static final String alphaTagPort = "alphaTag";
    public static final String muPort = "mu";
    public static final String muExp = "muExp";
    public static final String outAlphaPort = "outAlpha";
    public static final String outBetaPort = "outBeta";

    public CalcPrepSb(String tag, SbData inBeta, SbData inAlphaTag, SbData inMu, int muE) {
        super(tag);
        this.setInPort(betaPort, inBeta);
        this.setInPort(alphaTagPort, inAlphaTag);
        this.setInPort(muPort, inMu);
        // muExp is stored as an int parameter and read back with getInt in toTdBox.
        this.setParamData(muExp, muE);
        calcOutputShape();
    }

    public CalcPrepSb(CalcPrepSb other) {
        super(other);
    }

    @Override
    public CalcPrepSb copy() {
        return new CalcPrepSb(this);
    }

    @Override
    public void calcOutputShape() {
        // Only mu's type is used here; the beta and alphaTag inputs do not affect the outputs.
        SbData inSbData = (SbData) this.getPortData(muPort);

        // Both outputs get mantissa and exponent shapes of [32, 1, 1] whatever the input sizes.
        Shape mantOutAlpha = Shape.of(new int[]{32, 1, 1});
        Shape expOutAlpha = Shape.of(new int[]{32, 1, 1});
        Shape mantOutBeta = Shape.of(new int[]{32, 1, 1});
        Shape expOutBeta = Shape.of(new int[]{32, 1, 1});

        // Each output port gets its own SbData object.
        SbData outSbDataAlpha = new SbData(mantOutAlpha, expOutAlpha, inSbData.getType());
        SbData outSbDataBeta = new SbData(mantOutBeta, expOutBeta, inSbData.getType());

        this.setOutPort(outAlphaPort, outSbDataAlpha);
        this.setOutPort(outBetaPort, outSbDataBeta);
    }

    /**
     * Arguments follow CalcPrepTdb's positional order: three inputs, then the two outputs, then
     * muExp.
     */
    @Override
    public CalcPrepTdb toTdBox() {

        CalcPrepTdb tdbox =new CalcPrepTdb(this.getTag(),
                new EtensorDescriptor((SbData) this.getPortData(betaPort)),
                new EtensorDescriptor((SbData) this.getPortData(alphaTagPort)),
                new EtensorDescriptor((SbData) this.getPortData(muPort)),
                new EtensorDescriptor((SbData) this.getPortData(outAlphaPort)),
                new EtensorDescriptor((SbData) this.getPortData(outBetaPort)),
                this.getParamData(muExp).getInt());

        return tdbox;
    }
}
