/*
 * Shape box for a masked copy that by default passes the input port data through to the output
 * unchanged. The mask value is stored both as a field and as the "maskVal" parameter, and the
 * write-back flag is stored as a parameter. processIdx and the memory-constraint index are plain
 * values that toTdBox forwards when it builds the CopyMaskTdb. Subclasses override calcOutputShape
 * and toTdBox to produce reshaped outputs.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.etdmodel.boxes.CopyMaskTdb;

public class CopyMaskSb extends ShapeBox {

    static public String inPort = "input";
    static public String outPort = "output";
    protected Integer maskVal;
    static public String writeOut2In = "writeOut2In";

    static final public int SIMD = 32;

    private int processIdx=0;


    /**
     * Base for every other constructor: empty ports, mask -1 and memory-constraint index 0.
     */
    public CopyMaskSb(String tag) {
        super(tag);
        setInPort(inPort, new SbData());
        setOutPort(outPort, new SbData());
        setMask(-1);
        setMemConstraintsIdx(0);
    }

    public CopyMaskSb(String tag, SbData input) {
        this(tag);
        setInPort(inPort, input);
        // Calls calcOutputShape, which an overriding subclass would receive here, before that
        // subclass's own fields and parameters are set.
        calcOutputShape();
    }
    
    public CopyMaskSb(String tag, SbData input, Integer Mask, boolean writeOut2In,int processIdx) {
        this(tag,input,Mask,writeOut2In,processIdx,0);
    }

    public CopyMaskSb(String tag, SbData input, Integer Mask, boolean writeOut2In,int processIdx,int memConstraintsIdx) {
        this(tag,input,Mask,writeOut2In);
        this.setProcessIdx(processIdx);
        this.setMemConstraintsIdx(memConstraintsIdx);

    }

    public CopyMaskSb(String tag, SbData input, Integer Mask, boolean writeOut2In) {
        this(tag, input);
        setMask(Mask);
        setWriteOut2In(writeOut2In);
    }

    /**
     * Does not compute the output shape, which lets a subclass supply its parameters first.
     */
    public CopyMaskSb(String tag, SbData input, Integer Mask) {
        this(tag);
        setInPort(inPort, input);
        setMask(Mask);
        setWriteOut2In(false);
    }

    /**
     * processIdx is a field, not a parameter, so it is copied explicitly.
     */
    public CopyMaskSb(CopyMaskSb a) {
        super(a);
        setMask(a.getMask());
        setWriteOut2In(a.getWriteOut2In());
        setProcessIdx(a.getProcessIdx());
        setMemConstraintsIdx(a.getMemConstraintsIdx());

    }

    public Integer getMask() {
        return maskVal;
    }

    public void setMask(Integer maskVal) {
        // The field and the parameter are set together; toTdBox reads the field.
        setParamData("maskVal", new Param(maskVal));
        this.maskVal = maskVal;
    }


    public boolean getWriteOut2In() {
        // Only the constructors that take a mask, and the copy constructor, set this parameter.
        return getParamData(writeOut2In).getBoolean();
    }

    public void setWriteOut2In(boolean writeOut2In) {
        setParamData(CopyMaskSb.writeOut2In, new Param(writeOut2In));
    }

    public void setProcessIdx(int processIdx){
        this.processIdx = processIdx;
    }

    public int getProcessIdx(){
        return this.processIdx;
    }

    @Override
    public CopyMaskSb copy() {
        return new CopyMaskSb(this);
    }

    @Override
    public void calcOutputShape() {
        setOutPortData(outPort, getPortData(inPort));
    }

    @Override
    public CopyMaskTdb toTdBox() {
        CopyMaskTdb tdBox = new CopyMaskTdb(getTag(), maskVal,
                new EtensorDescriptor(getPortData(inPort)), new EtensorDescriptor(getPortData(outPort)),
                getWriteOut2In(),processIdx,getMemConstraintsIdx());
        return tdBox;
        
    }

}
