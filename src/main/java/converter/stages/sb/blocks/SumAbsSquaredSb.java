/*
 * Describes a block that reduces chosen dimensions of its input. It has one input and as many
 * outputs as the reduce advisor reports internal edges. All settings, including the simd index and
 * the original simd size, live in the param map: setParams writes them, the getters read them
 * back, and the copy constructor reapplies them from the other box. calcOutputShape derives one
 * shape for every output, and toTdBox passes the params and port descriptors to a
 * SumAbsSquaredTdb.
 */
package converter.stages.sb.blocks;

import evsaTec.advisors.common.Provider;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.SumAbsSquaredTdb;

import java.util.ArrayList;
import java.util.List;

public class SumAbsSquaredSb extends SizeConstrainShapeBox {
    static public String dimsList = "dimsList";
    static public String keepDims = "keepDims";
    static public String expIn = "expIn";
    static public String expOut = "expOut";
    static public String nofElementsSum = "nofElementsSum";
    static public String nofVectorsSum = "nofVectorsSum";
    static public String unsigned = "unsigned";
    static public String funcName = "funcName";

    public SumAbsSquaredSb(String tag, SbData input,
                    List<Integer> dimsList, boolean keepDims,
                    int expIn,
                    int expOut,
                    int nofElementsSum, int nofVectorsSum,
                    boolean unsigned,
                    String funcName,
                    int simd, int origSimdSize) {
        // The output count comes from the reduce advisor at construction time, and calcOutputShape
        // later branches on whether it is 1.
        super(tag, 1, Provider.converterProvider.getReduceAdvisor().getNumOfInternalEdges(), 
        MultiInputsType.GENERIC, false);

        // The params must be set before the ports and before calcOutputShape, which reads them.
        setParams(dimsList, keepDims, expIn, expOut, nofElementsSum, nofVectorsSum, unsigned, funcName, simd, origSimdSize);
        setInPort(getInPortName(), input);
        setOutPort(getOutPortName(), new SbData());
        calcOutputShape();
    }

    public SumAbsSquaredSb(SumAbsSquaredSb other) {
        super(other);
        setParams(other.getDimsList(),
                  other.getKeepDims(),
                  other.getExpIn(),
                  other.getExpOut(),
                  other.getNofElementsSum(),
                  other.getNofVectorsSum(),
                  other.getUnsigned(),
                  other.getFuncName(), 
                  other.getSimdIdx(),
                  other.getSimdOrigSize());
    }

    @Override
    public SumAbsSquaredSb copy() {
        return new SumAbsSquaredSb(this);
    }

    @Override
    public void calcOutputShape() {
        List<Integer> outShape = new ArrayList<>(this.getInPortData(0).getMant().getDimSizes());   
        for(int dim : getDimsList()) {
            // Dimension 0 is skipped in every case, since its size is overwritten after the loop.
            if (dim == 0)  continue;

            // With keepDims the dimension becomes 1 and the rank is kept. Without it the entry is
            // marked and all marks are removed after the loop, so every dimsList entry indexes the
            // input shape.
            if (getKeepDims()) {
                outShape.set(dim, 1);
            } else {
                outShape.set(dim, -1);
            }
        }
        // For example, with input mant [32,10,4], dimsList [0,2] and keepDims false, dimension 2
        // is marked and removed, leaving [32,10].
        outShape.removeIf(size -> size == -1);
        // The exponent has the same rank as the reduced mantissa, with every size 1. Its first
        // size is set from the input and then replaced by 8, as is the mantissa's, giving mant
        // [8,10] and exp [8,1] in the example.
        List<Integer> expDimSizes = Calc.getConstList(outShape.size(), 1);
        expDimSizes.set(0, getInPortData(0).getDimSizes(0));
        outShape.set(0, 8);
        expDimSizes.set(0, 8);

        // With a single output, the size at the simd index doubles; for example, simd index 1
        // turns [8,10] into [8,20].
        if(nofOutputs == 1)
            outShape.set(getSimdIdx(), (int)outShape.get(getSimdIdx())*2);
        
        for (int i = 0; i < nofOutputs;i++) {
            // Each port gets its own Shape objects, built from the same lists.
            SbData output = new SbData(new Shape(outShape), new Shape(expDimSizes));
            setOutPort(getOutPortName(i), output);
        }
    }

    public List<Integer> getDimsList() {
        return getParamData(dimsList).getIntList();
    }

    public boolean getKeepDims() {
        return getParamData(keepDims).getBoolean();
    }

    public int getExpIn() {
        return this.getParamData(expIn).getInt();
    }

    public int getExpOut() {
    	return getParamData(expOut).getInt();
    }

    public int getSimdIdx() {
        return getParamData("simdInIdx").getInt();
    }

    public int getSimdOrigSize() {
        return getParamData("simdInLogicSize").getInt();
    }

    public String getFuncName() {
        // The function name is recovered through the Param's toString.
        return getParamData(funcName).toString();
    }

    public int getNofElementsSum() {
       return getParamData(nofElementsSum).getInt();
    }

    public int getNofVectorsSum() {
       return getParamData(nofVectorsSum).getInt();
    }

    public boolean getUnsigned() {
       return getParamData(unsigned).getBoolean();
    }

    /**
     * The simd values are stored under simdInIdx and simdInLogicSize, which are the keys read by
     * getSimdIdx and getSimdOrigSize.
     */
    public void setParams(List<Integer> dimsList, boolean keepDims, int expIn, int expOut, int nofElementsSum,
                          int nofVectorsSum, boolean unsigned, String funcName, int simdIdx, int simdInOrigSize) {
        this.setParamData(SumAbsSquaredSb.dimsList, dimsList);
        this.setParamData(SumAbsSquaredSb.keepDims, keepDims);
        this.setParamData(SumAbsSquaredSb.expIn, expIn);
    	this.setParamData(SumAbsSquaredSb.expOut, expOut);
        this.setParamData(SumAbsSquaredSb.nofElementsSum, nofElementsSum);
        this.setParamData(SumAbsSquaredSb.nofVectorsSum, nofVectorsSum);
        this.setParamData(SumAbsSquaredSb.unsigned, unsigned);
        this.setParamData(SumAbsSquaredSb.funcName, new Param(funcName));
        this.setParamData("simdInIdx", new Param(simdIdx));
        this.setParamData("simdInLogicSize", new Param(simdInOrigSize));
    }

    /**
     * This changes only the stored list; the output shapes are not recomputed until
     * calcOutputShape runs again.
     */
    public void setDimsList(List<Integer> dimsList) {
        this.setParamData(SumAbsSquaredSb.dimsList, dimsList);
    }


    @Override
    public SumAbsSquaredTdb toTdBox() {
        List<EtensorDescriptor> outputs = new ArrayList<EtensorDescriptor>();
        // The output descriptors follow the order of getOutPortNames.
        for (String outputName : this.getOutPortNames()) {
            outputs.add(new EtensorDescriptor((SbData)this.getPortData(outputName)));
        }
        SumAbsSquaredTdb sumAbsSquaredTdb = new SumAbsSquaredTdb(getTag(), new EtensorDescriptor(this.getInPortData(0)),
                  outputs, this.getDimsList(), this.getKeepDims(), this.getExpIn(), this.getExpOut(), this.getNofElementsSum(), this.getNofVectorsSum(),
                  getMemConstraintsIdx(), this.getFuncName(), this.getUnsigned(), this.getSimdIdx(), getSimdOrigSize());
        return sumAbsSquaredTdb;
    }
}
