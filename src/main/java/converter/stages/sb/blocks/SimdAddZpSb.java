/*
 * Shape box that maps a SIMD input to a three-dimensional output using two int params,
 * dim0WithotZp and dim1value. Both are held in the param map and mirrored in fields.
 * calcOutputShape keeps the input's first mantissa dimension, and toTdBox passes both params, the
 * in and out descriptors and the memory-constraint index to a SimdAddZpTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.SimdAddZpTdb;

public class SimdAddZpSb extends ShapeBox {

    public static String inPort = "in";
    public static String outPort = "out";
    private int dim0WithotZp;
    private int dim1value;

    public SimdAddZpSb(String tag) {
        super(tag);
        setInPort(inPort, new SbData());
        setOutPort(outPort, new SbData());
    }

    /**
     * Both params must be stored before calcOutputShape runs, because it reads them from the param
     * map together with the new input.
     */
    public SimdAddZpSb(String tag, int dim0WithotZp, int dim1value, SbData in) {
        this(tag);
        setDim0WithotZp(dim0WithotZp);
        setDim1value(dim1value);
        setInPort(inPort, in);

        calcOutputShape();
    }

    public SimdAddZpSb(SimdAddZpSb source) {
        super(source);
    }

    /**
     * @return the dim0WithotZp
     */
    public int getDim0WithotZp() {
        return getParamData("dim0WithotZp").getInt();
    }

    /**
     * The getters, calcOutputShape and toTdBox read the param entry rather than this field.
     */
    public void setDim1value(int dim1value) {
        setParamData("dim1value", new Param(dim1value));
        this.dim1value = dim1value;
    }

    public int getDim1value() {
        return getParamData("dim1value").getInt();
    }

    /**
     * @param dim0WithotZp the dim0WithotZp to set
     */
    public void setDim0WithotZp(int dim0WithotZp) {
        setParamData("dim0WithotZp", new Param(dim0WithotZp));
        this.dim0WithotZp = dim0WithotZp;
    }

    public SimdAddZpSb copy() {
        return new SimdAddZpSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData inSbData = getPortData(inPort);
        int dim0WithotZp = getParamData("dim0WithotZp").getInt();
        Integer elementsPerVec = inSbData.getMant().getDimSizes(0);
        // This is the number of vectors needed to hold dim0WithotZp elements. With dim0WithotZp 10
        // and 4 elements per vector, ceil(2.5) gives 3, so the mantissa becomes [4, 3, dim1value]
        // and the exponent [4, 1, 1].
        int dim1Out = (int) Math.ceil((double) dim0WithotZp / (elementsPerVec / 1.0));
        int dim2Out = getParamData("dim1value").getInt();

        Shape mantOutShape = new Shape(new int[]{elementsPerVec, dim1Out, dim2Out});
        Shape expOutShape = new Shape(new int[]{elementsPerVec, 1, 1});
        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
        setOutPort(outPort, outSbData);
    }
    

    @Override
    public SimdAddZpTdb toTdBox() {
        SimdAddZpTdb tdbox = new SimdAddZpTdb(getTag(), getParamData("dim0WithotZp").getInt(), getParamData("dim1value").getInt(), new EtensorDescriptor((SbData) getPortData(inPort)), new EtensorDescriptor((SbData) getPortData(outPort)), getMemConstraintsIdx());
        return tdbox;
    }

}
