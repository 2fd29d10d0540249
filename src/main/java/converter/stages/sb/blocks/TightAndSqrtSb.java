/*
 * Describes a shape-stage block with a variable number of data inputs plus one lookup-table input,
 * configured by integer exponents, a signedness flag, a function name and SIMD index and size
 * values held as parameters. Each constructor stores the parameters first, then binds the inputs
 * by position, then derives the output from input 0's mantissa shape, because getOutputSb reads
 * the SIMD index. One constructor creates separate mantissa and exponent outputs. The other stores
 * an expS parameter and creates only a mantissa output, and toTdBox picks the matching
 * TightAndSqrtTdb form by checking whether expS is present.
 */
package converter.stages.sb.blocks;

import evsaTec.advisors.common.Provider;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.TightAndSqrtTdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TightAndSqrtSb extends SizeConstrainShapeBox {

    /**
     * Parameter key names; the SIMD index and size are stored under the literal keys simdInIdx and
     * simdInLogicSize instead of fields.
     */
    public static String expIn = "expIn";
    public static String expNF = "expNF";
    public static String nofElementsSum = "nofElementsSum";
    public static String expS = "expS";
    public static String unsigned = "unsigned";
    public static String funcName = "funcName";
    public static String lutPort = "lut";
    public static String mantOutPort = "outMant";
    public static String expOutPort = "outExp";
    public static String InPort = "input";

    public TightAndSqrtSb(String tag, Map<String,SbData> inputs, SbData lut,
                            int expIn, int expNF, boolean unsigned, String funcName, int simd, int origSimdSize, int nofElementsSum){
        super(tag, Provider.converterProvider.getReduceAdvisor().getNumOfInternalEdges(),
                0, SizeConstrainShapeBox.MultiInputsType.GENERIC, false);
        // Parameters go first because getOutputSb reads the SIMD index from them.
        setParams(expIn, expNF, unsigned, funcName, simd, origSimdSize, nofElementsSum);
        setInPorts(inputs);
        setInPort(lutPort, lut);
        // The same SbData instance is attached to both the mantissa and the exponent output port.
        SbData outSb = getOutputSb();
        setOutPort(mantOutPort, outSb);
        setOutPort(expOutPort, outSb);
    }

    public TightAndSqrtSb(String tag, Map<String,SbData> inputs, SbData lut,
                          int expIn, int expNF, boolean unsigned, String funcName, int simd, int origSimdSize, int nofElementsSum, int expS){
        super(tag, Provider.converterProvider.getReduceAdvisor().getNumOfInternalEdges(),
                0, SizeConstrainShapeBox.MultiInputsType.GENERIC, false);
        setParams(expIn, expNF, unsigned, funcName, simd, origSimdSize, nofElementsSum);
        setInPorts(inputs);
        setInPort(lutPort, lut);
        // Storing expS is what later makes toTdBox choose the form without an exponent output.
        setParamData(TightAndSqrtSb.expS, expS);
        SbData outSb = getOutputSb();
        setOutPort(mantOutPort, outSb);
    }

    private void setInPorts(Map<String,SbData> inputs){
        // With Java assertions disabled, the input count is not checked here.
        assert inputs.size() == nofInputs : "num of inputs doesn't match requirement";
        int inputIdx = 0;
        // Port names come from getInPortName by running index, so the n-th value in the map's
        // iteration order becomes input n; that order decides which data is input 0, the one
        // getOutputSb sizes from.
        for(SbData in:inputs.values()){
            setInPort(getInPortName(inputIdx), in);
            inputIdx++;
        }
    }

    public TightAndSqrtSb(TightAndSqrtSb a){
        super(a);
        // Re-applies the parameters read from the source after the superclass copy.
        setParams(a.getExpIn(), a.getExpNF(),  a.getUnsigned(), a.getFuncName(), a.getSimdIdx(), a.getSimdOrigSize(),
                a.getNofElementsSum());
    }

    /**
     * @return new instance of this object with the same fields
     */
    @Override
    public TightAndSqrtSb copy() {
        return new TightAndSqrtSb(this);
    }

    public SbData getOutputSb(){
        // Copies input 0's mantissa dimensions, then sets dimension 0 to 16.
        List<Integer>  outShape = new ArrayList<>(getInPortData(0).getMant().getDimSizes());
        outShape.set(0,16);
        // With a single input the SIMD dimension is halved by integer division: mantissa 32,10,4
        // with simdInIdx 1 becomes 16,5,4, and an odd 9 would become 4.
        if(nofInputs == 1){
            outShape.set(getSimdIdx(),outShape.get(getSimdIdx())/2);
        }
        // Exponent shape has the same rank, all ones except 16 in dimension 0, e.g. 16,1,1 for a
        // rank-3 input.
        List<Integer>  expDimSizes = Calc.getConstList(outShape.size(),1);
        expDimSizes.set(0, 16);
        return new SbData(new Shape(outShape),new Shape(expDimSizes));
    }

    public int getExpIn(){
        return getParamData(expIn).getInt();
    }

    public int getExpNF(){
        return getParamData(expNF).getInt();
    }

    public int getSimdIdx(){
        return getParamData("simdInIdx").getInt();
    }

    public int getSimdOrigSize(){
        return getParamData("simdInLogicSize").getInt();
    }

    public int getNofElementsSum(){
        return getParamData(nofElementsSum).getInt();
    }

    public int getExpS() {
        return getParamData(expS).getInt();
    }

    public String getFuncName(){
        // Read through the stored Param's toString rather than a typed getter.
        return getParamData(funcName).toString();
    }

    public boolean getUnsigned(){
        return getParamData(unsigned).getBoolean();
    }

    public void setParams(int expIn, int expNF, boolean unsigned, String funcName, int simdIdx, int simdInOrigSize,
                   int nofElementsSum){
        setParamData(TightAndSqrtSb.expIn, expIn);
        setParamData(TightAndSqrtSb.expNF, expNF);
        setParamData(TightAndSqrtSb.unsigned, unsigned);
        setParamData(TightAndSqrtSb.funcName, new Param(funcName));
        setParamData(TightAndSqrtSb.nofElementsSum, nofElementsSum);
        // SIMD values are wrapped in Param and stored under the literal keys that getSimdIdx and
        // getSimdOrigSize read back.
        setParamData("simdInIdx", new Param(simdIdx));
        setParamData("simdInLogicSize", new Param(simdInOrigSize));
    }

    /**
     * @return the translated Tdb box of the block after converting
     */
    @Override
    public TightAndSqrtTdb toTdBox() {
        // Builds one descriptor for each name getInPortNames returns, in that order.
        List<EtensorDescriptor> inputs = new ArrayList<>();
        for(String inputName:getInPortNames()){
            inputs.add(new EtensorDescriptor(getPortData(inputName)));
        }
        TightAndSqrtTdb tightAndSqrtTdb;
        // A missing expS parameter selects the form with a separate exponent output descriptor;
        // otherwise expS is passed and no exponent output is sent.
        if(getParamData(expS) == null) {
            tightAndSqrtTdb = new TightAndSqrtTdb(getTag(), inputs, new EtensorDescriptor(getPortData(lutPort)),
                    new EtensorDescriptor(getPortData(mantOutPort)), new EtensorDescriptor(getPortData(expOutPort)),
                    getExpIn(), getExpNF(), getMemConstraintsIdx(), getFuncName(), getUnsigned(), getSimdIdx(),
                    getSimdOrigSize(), getNofElementsSum());
        }else{
            tightAndSqrtTdb = new TightAndSqrtTdb(getTag(), inputs, new EtensorDescriptor(getPortData(lutPort)),
                    new EtensorDescriptor(getPortData(mantOutPort)), getExpIn(), getExpNF(), getMemConstraintsIdx(),
                    getFuncName(), getUnsigned(), getSimdIdx(), getSimdOrigSize(), getNofElementsSum(), getExpS());
        }
        return tightAndSqrtTdb;
    }
}
