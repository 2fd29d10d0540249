/*
 * Shape box that folds a SIMD input into a two-dimensional output using one int param,
 * dim0WithotZp, held in the param map and mirrored in a field. calcOutputShape keeps the input's
 * first mantissa dimension and computes the second. toTdBox passes the param, the in and out
 * descriptors and the memory-constraint index to a SimdRemoveZpTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.SimdRemoveZpTdb;

public class SimdRemoveZpSb extends ShapeBox {

    public static String inPort = "in";
    public static String outPort = "out";
    private int dim0WithotZp;

    public SimdRemoveZpSb(String tag) {
        super(tag);
        setInPort(inPort, new SbData());
        setOutPort(outPort, new SbData());
    }

    /**
     * The param is stored before calcOutputShape, which reads it from the param map.
     */
    public SimdRemoveZpSb(String tag, int dim0WithotZp, SbData in) {
        this(tag);
        setDim0WithotZp(dim0WithotZp);
        setInPort(inPort, in);
        calcOutputShape();
    }

    public SimdRemoveZpSb(SimdRemoveZpSb source) {
        super(source);
    }

    /**
     * @return the dim0WithotZp
     */
    public int getDim0WithotZp() {
        return getParamData("dim0WithotZp").getInt();
    }

    /**
     * @param dim0WithotZp the dim0WithotZp to set
     */
    public void setDim0WithotZp(int dim0WithotZp) {
        setParamData("dim0WithotZp", new Param(dim0WithotZp));
        this.dim0WithotZp = dim0WithotZp;
    }

    public SimdRemoveZpSb copy() {
        return new SimdRemoveZpSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData inSbData = getPortData(SimdRemoveZpSb.inPort);
        int simdSize = inSbData.getMant().getDimSizes(0);

        // cC is the product of the first two mantissa dimensions. Dividing the total size by it,
        // with integer division, leaves the product of the remaining dimensions.
        int cC = simdSize * inSbData.getMant().getDimSizes(1);
        int mantTotalSizeDimWithoutC = inSbData.getMant().getTotalSize() / cC;
        // Example: a mantissa of [8, 4, 6] has a total of 192 and cC 32, leaving 6. With
        // dim0WithotZp 30, 30*6/8.0 = 22.5 rounds up to 23, giving a mantissa of [8, 23] and an
        // exponent of [8, 1].
        int dim1Out = (int) Math.ceil(getParamData("dim0WithotZp").getInt() * mantTotalSizeDimWithoutC / (double) simdSize);
        
        Shape mantOutShape = new Shape(new int[]{inSbData.getMant().getDimSizes(0), dim1Out});
        Shape expOutShape = new Shape(new int[]{inSbData.getMant().getDimSizes(0), 1});
        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
        setOutPort(outPort, outSbData);
    }

    @Override
    public SimdRemoveZpTdb toTdBox() {
        SimdRemoveZpTdb tdbox = new SimdRemoveZpTdb(getTag(), getParamData("dim0WithotZp").getInt(), new EtensorDescriptor((SbData) getPortData(SimdRemoveZpSb.inPort)), new EtensorDescriptor((SbData) getPortData(SimdRemoveZpSb.outPort)), getMemConstraintsIdx());
        return tdbox;
    }

}
