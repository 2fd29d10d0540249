/*
 * Describes a copy whose addressing is set separately for the source and the sink, each by offset,
 * increment and length lists kept in the inherited parameter store. The full constructor stores
 * the input and all six lists before it calls calcOutputShape, which reads them. The output
 * mantissa takes its leading size from the input and its remaining dimensions from the sink
 * lengths. toTdBox reads the same lists back and passes them, with descriptors of both ports, to
 * the lower-level box.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CopyAguSrcSnkTdb;

import java.util.ArrayList;
import java.util.List;

public class CopyAguSrcSnkSb extends ShapeBox {

    /**
     * These names double as the keys given to setInPort, setParamData and getParamData, so
     * changing a value changes where data is stored and looked up.
     */
    public static String inPort = "input";
    public static String outPort = "output";
    public static String offsetSrc = "offsetSrc";
    public static String incSrc = "incSrc";
    public static String lengthSrc = "lengthSrc";
    public static String offsetSnk = "offsetSnk";
    public static String incSnk = "incSnk";
    public static String lengthSnk = "lengthSnk";

    /**
     * Both ports start with empty SbData and no parameters are set, so the getters and
     * calcOutputShape need the lists stored first.
     */
    public CopyAguSrcSnkSb(String tag){
        super(tag);
        setInPort(inPort, new SbData());
        setOutPort(outPort, new SbData());
    }

    public CopyAguSrcSnkSb(String tag,
                           SbData in,
                           List<Integer> offsetSrc,
                           List<Integer> incSrc,
                           List<Integer> lengthSrc,
                           List<Integer> offsetSnk,
                           List<Integer> incSnk,
                           List<Integer> lengthSnk){
        this(tag);
        setInPort(inPort, in);
        setOffsetSrc(offsetSrc);
        setIncSrc(incSrc);
        setLengthSrc(lengthSrc);
        setOffsetSnk(offsetSnk);
        setIncSnk(incSnk);
        setLengthSnk(lengthSnk);
        calcOutputShape();
    }

    /**
     * Each setter wraps a fresh ArrayList copy, so later changes to the caller's list do not reach
     * the stored parameter.
     */
    private void setOffsetSrc(List<Integer> list){
        setParamData(offsetSrc, new Param(new ArrayList<>(list)));
    }

    private void setIncSrc(List<Integer> list){
        setParamData(incSrc, new Param(new ArrayList<>(list)));
    }

    private void setLengthSrc(List<Integer> list){
        setParamData(lengthSrc, new Param(new ArrayList<>(list)));
    }

    private void setOffsetSnk(List<Integer> list){
        setParamData(offsetSnk, new Param(new ArrayList<>(list)));
    }

    private void setIncSnk(List<Integer> list){
        setParamData(incSnk, new Param(new ArrayList<>(list)));
    }

    private void setLengthSnk(List<Integer> list){
        setParamData(lengthSnk, new Param(new ArrayList<>(list)));
    }

    public List<Integer> getOffsetSrc(){
        return getParamData(offsetSrc).getIntList();
    }

    public List<Integer> getIncSrc(){
        return getParamData(incSrc).getIntList();
    }

    public List<Integer> getLengthSrc(){
        return getParamData(lengthSrc).getIntList();
    }

    public List<Integer> getOffsetSnk(){
        return getParamData(offsetSnk).getIntList();
    }

    public List<Integer> getIncSnk(){
        return getParamData(incSnk).getIntList();
    }

    public List<Integer> getLengthSnk(){
        return getParamData(lengthSnk).getIntList();
    }


    public CopyAguSrcSnkSb(CopyAguSrcSnkSb a) {
        super(a);
    }

    @Override
    public CopyAguSrcSnkSb copy() {
        return new CopyAguSrcSnkSb(this);
    }

    @Override
    public void calcOutputShape() {
        // Example: an input mantissa with leading size 32 and sink lengths [4, 8] give an output
        // mantissa shape [32, 4, 8]; the input exponent shape and type are reused unchanged.
        SbData in = (SbData) super.getPortData(inPort);
        /* output mantissa shape: input SIMD size followed by the sink lengths */
        List<Integer> shapeList;
        shapeList = getLengthSnk();

        // Only the first input mantissa dimension is read; the source lengths play no part in the
        // output shape.
        int simd = in.mant.getDimSizes(0);
        shapeList.add( 0, simd);

        SbData outSBdata = new SbData(new Shape(shapeList), in.getExp(), in.getType());
        setOutPort(outPort, outSBdata);
    }

    @Override
    public CopyAguSrcSnkTdb toTdBox() {
        /* get copy parameters */
        List<Integer> offsetSrc = getOffsetSrc();
        List<Integer> incSrc = getIncSrc();
        List<Integer> lengthSrc = getLengthSrc();
        List<Integer> offsetSnk = getOffsetSnk();
        List<Integer> incSnk = getIncSnk();
        List<Integer> lengthSnk = getLengthSnk();


        // The memory-constraint index from the base class is passed along, and the output
        // descriptor reflects whatever calcOutputShape last stored.
        CopyAguSrcSnkTdb tdBox = new CopyAguSrcSnkTdb(getTag(),
                offsetSrc,
                incSrc,
                lengthSrc,
                offsetSnk,
                incSnk,
                lengthSnk,
                new EtensorDescriptor((SbData) getPortData(inPort)),
                new EtensorDescriptor((SbData) getPortData(outPort)),
                getMemConstraintsIdx());
        return tdBox;
    }
}
