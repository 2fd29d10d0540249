/*
 * Base shape box: a graph node whose named in and out ports carry SbData and whose settings are
 * kept as named params, with several settings also held in fields. Subclasses set their ports in
 * the constructor, override calcOutputShape to derive output data from the inputs and params, and
 * override toTdBox to build the matching TdBox. copy duplicates a box through the copy
 * constructor. checkEqualPorts compares two boxes by node type, port data and param text.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.L2Tdb;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;

public class ShapeBox extends Node<SbData> {
    /**
     * Defaults to 0; the setter also writes the value into the param map under
     * "memConstraintsIdx", so it takes part in checkEqualPorts.
     */
    private int memConstraintsIdx = 0;
    /**
     * Starts at -1; in this class only the copy constructor assigns it, taking it straight from
     * the source.
     */
    protected int processIdx = -1;

    public static String realSbName = "realSb";
    private boolean realSb = true;
    
    private boolean dynamicSb = true;

    public ShapeBox(String tag) {
        super(tag);
        setRealSb(true);
    }

    /**
     * processIdx is copied directly, but the other three settings go through their setters so both
     * the fields and the param entries are written.
     */
    public ShapeBox(ShapeBox source) {
        super(source);
        processIdx = source.processIdx;
        setMemConstraintsIdx(source.getMemConstraintsIdx());
        setRealSb(source.getIsRealSb());
        setDynamicSbFlag(source.getDynamicSbFlag());
    }

    /**
     * @return the memConstraintsIdx
     */
    public int getMemConstraintsIdx() {
        return memConstraintsIdx;
    }

    /**
     * @param memConstraintsIdx the memConstraintsIdx to set
     */
    public void setMemConstraintsIdx(int memConstraintsIdx) {
        this.memConstraintsIdx = memConstraintsIdx;
        setParamData("memConstraintsIdx", memConstraintsIdx);
    }
    
     public void setRealSb(boolean isRealSb) {
        realSb = isRealSb;
        setParamData(realSbName, isRealSb);
    }

    /**
     * Reads the param entry rather than the realSb field, so the result is whatever was last
     * stored under realSbName.
     */
    public boolean getIsRealSb() {
        return (getParamData(realSbName).getBoolean());
    }


    public void setDynamicSbFlag(boolean isDynamicSbFlag) {
        dynamicSb = isDynamicSbFlag;
        setParamData("dynamicSb", isDynamicSbFlag);
    }

    /**
     * Unlike getIsRealSb, this returns the field rather than the param entry.
     */
    public boolean getDynamicSbFlag() {
        return (dynamicSb);
    }

    public ShapeBox copy() {
        return new ShapeBox(this);
    }

    public void getStaticImplement() {
    }

    public void calcOutputShape() {
    }
    
    public void setInPort(String name,SbData dat){
        super.setInPortData(name,dat);
    }
    
    /**
     * Stores a new SbData built from dat, whereas setInPort passes dat itself.
     */
    public void setOutPort(String name,SbData dat){
        super.setOutPortData(name,new SbData(dat));
    }

    public void removeOutPort(String name){
        super.outPortsMap.remove(name);
    }

    public TdBox toL2TdBox() {
        return new L2Tdb(getTag(), getInPortsMap(), getOutPortsMap());
    }

    public TdBox toTdBox() {
        return new TdBox(getTag());
    }

    public static Shape scalar2Vec(Shape inShpe){
        List<Integer> outShapeDim=new ArrayList(inShpe.getDimSizes());
        outShapeDim.remove(0);
        return new Shape(outShapeDim);
    }
    /**
     * Removes the first element of the given list in place and returns that same list. The Shape
     * overload above works on a new ArrayList instead. An empty list makes remove(0) throw.
     */
    public static List<Integer> scalar2Vec(List<Integer> Shpe){
        Shpe.remove(0);
        return Shpe;
    }
    public static List<Boolean> scalarBoolean2Vec(List<Boolean> Shpe){
        Shpe.remove(0);
        return Shpe;
    }
    
    /**
     * Walks only the other box's in-port, out-port and param names, looking each one up on both
     * boxes. Port data is compared with SbData.isEqual and params by their toString text. Returns
     * false at the first difference or on a node-type mismatch.
     */
    public boolean checkEqualPorts(ShapeBox shapeBox){
        if(!nodeType.equals(shapeBox.getNodeType()))return false;
        Map<String,SbData> inPortMap=shapeBox.getInPortsMap();
        for (Map.Entry<String, SbData> entry : inPortMap.entrySet()) {
            String portName=entry.getKey();
            SbData current=getPortData(portName);
            SbData other=shapeBox.getPortData(portName);
            if(!current.isEqual(other))return false;
        }
        Map<String,SbData> outPortMap=shapeBox.getOutPortsMap();
        for (Map.Entry<String, SbData> entry : outPortMap.entrySet()) {
            String portName=entry.getKey();
            SbData current=getPortData(portName);
            SbData other=shapeBox.getPortData(portName);
            if(!current.isEqual(other))return false;
        }
        Map<String,Param> paramMap=shapeBox.getParams();
        for (Map.Entry<String, Param> entry : paramMap.entrySet()) {
            String paramName=entry.getKey();
            String current=getParamData(paramName).toString();
            String other=shapeBox.getParamData(paramName).toString();
            if(!current.equals(other))return false;
        }
        return true;
    }
}
