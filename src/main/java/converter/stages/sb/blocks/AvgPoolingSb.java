/*
 * Extends the average-pooling box with two more output ports, one per-row and one per-column
 * tensor, sized from the pooled H and W. It converts all six ports and the pooling params into an
 * AvgPoolingTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.AvgPoolingTdb;

import java.util.Arrays;

public class AvgPoolingSb extends AvgPoolingNoDhSb {

    public AvgPoolingSb(String tag, SbData input, SbData lutH, SbData lutW, int kernelH, int kernelW, int strideH,
                           int strideW, int padTop, int padBot, int padLeft, int padRight, int outShift) {
        super(tag, input,lutH,lutW,kernelH, kernelW, strideH, strideW, padTop, padBot, padLeft, padRight, outShift);
    }

    /**
     * Sets the node type to this class's simple name after the superclass copy.
     */
    public AvgPoolingSb(AvgPoolingNoDhSb other) {
        super(other);
        setNodeType(getClass().getSimpleName());
    }

    @Override
    public AvgPoolingSb copy() {return new AvgPoolingSb(this); }

    @Override
    public void calcOutputShape() {
        super.calcOutputShape();

        // Calculate shapes of Nf_H and Nf_W
        Shape nfShapeExp = new Shape(Arrays.asList(32, 1, 1, 1));
        // Hout = VC_SIMD, H, 1, 1
        Shape nfShapeH = new Shape(Arrays.asList(32 , outputH, 1, 1));
        SbData nfSbDataH = new SbData(nfShapeH,nfShapeExp, EtensorType.FLP_VIRTUAL);
        setOutPort(nfHoutPort,nfSbDataH);
        // Wout = VC_SIMD, 1, W, 1
        Shape nfShapeW = new Shape(Arrays.asList(32 , 1, outputW, 1));
        SbData nfSbDataW = new SbData(nfShapeW,nfShapeExp,EtensorType.FLP_VIRTUAL);
        setOutPort(nfWoutPort,nfSbDataW);

    }


    @Override
    public AvgPoolingTdb toTdBox() {
        AvgPoolingTdb tdbox = new AvgPoolingTdb(getTag(),
                new EtensorDescriptor((SbData)getPortData(inPort)),
                new EtensorDescriptor((SbData)getPortData(outPort)),
                new EtensorDescriptor((SbData)getPortData(lutHPort)),
                new EtensorDescriptor((SbData)getPortData(lutWPort)),
                new EtensorDescriptor((SbData)getPortData(nfHoutPort)),
                new EtensorDescriptor((SbData)getPortData(nfWoutPort)),
                getKh(), getKw(), getSh(), getSw(), getPt(), getPb(), getPl(), getPr(), getOutShift());
        return tdbox;
    }

}
