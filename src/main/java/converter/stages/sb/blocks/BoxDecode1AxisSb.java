/*
 * Holds a box-decoding step with anchors, ifmap and LUT inputs, an ofmap output, four loop outputs
 * and six integer settings. Each setter writes its setting both to a private field and to the
 * parameter map, so the getters and the map agree. The copy constructor replays the setters for
 * the same reason. The full constructor sizes the four loop outputs from the anchors input.
 * toTdBox passes the fields and all nine port descriptors to a BoxDecode1AxisTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.BoxDecode1AxisTdb;

import java.util.Arrays;

public class BoxDecode1AxisSb extends ShapeBox {
    /**
     * toTdBox looks up each port by these strings.
     */
    public static String anchorsPort = "anchors";
    public static String ifmapPort = "ifmap";
    public static String ofmapPort = "ofmap";
    public static String lutPort = "lut";
   
    public static String loops1c3cPort = "loops1c3c";
    public static String loops1w3wPort = "loops1w3w";
    public static String loops2Qtx4lowPort = "loops2Qtx4low";
    public static String loops2ExpLut4hghPort = "loops2ExpLut4hgh";
  
    
    /**
     * These fields mirror values in the parameter map and change only through the setters below,
     * which update both.
     */
    private int factorX;
    private int factorWX;
    private int thrXlow;
    private int thrXhigh;
    private int expIn;
    private int expDelta;
  
  
    /**
     * Registers every port with empty data and sets the default settings. A box built from a tag
     * alone therefore still has all nine ports for toTdBox to read.
     */
    public BoxDecode1AxisSb(String tag) {
        super(tag);
        this.setInPort(anchorsPort, new SbData());
        this.setInPort(ifmapPort, new SbData());      
        this.setOutPort(ofmapPort, new SbData());
        this.setInPort(lutPort, new SbData());
        setFactorX(1);
        setFactorWX(1);
        setThrXlow(0);
        setThrXhigh(463);
        setexpIn(1);
        setexpDelta(1);
        
        
        setOutPort(loops1c3cPort, new SbData());
        setOutPort(loops1w3wPort, new SbData());
        setOutPort(loops2Qtx4lowPort, new SbData());
        setOutPort(loops2ExpLut4hghPort, new SbData());
        
       
    }

    
    
    public BoxDecode1AxisSb( String tag, int factorX, int factorWX, int thrXlow, int thrXhigh, int expIn,int expDelta,
    		SbData anchors, SbData ifmap, SbData ofmap, SbData lut) {
    	
        // The tag constructor runs first to fill in defaults and empty ports, which the lines
        // below then overwrite.
        this(tag);
        
        this.setInPort(anchorsPort, anchors);
        this.setInPort(ifmapPort, ifmap);      
        this.setInPort(lutPort, lut);
        this.setOutPort(ofmapPort, ofmap);      
        setFactorX(factorX);
        setFactorWX(factorWX);
        setThrXlow(thrXlow);
        setThrXhigh(thrXhigh);
        setexpIn(expIn);
        setexpDelta(expDelta);
       
       //add for loops1c3c, loops1w3w, loops2Qtx4low, loops2ExpLut4hgh
        Shape loopMant = Shape.setByIndexList(
                Arrays.asList(0, 1, 2),
                Arrays.asList(16, anchors.getMant().getDimSizes(1), 1));

        // The loop outputs get a mantissa shape of [16, anchors dimension 1, 1], built just above,
        // and an exponent shape of [16, 1, 1]. For example, anchors with a second dimension of 100
        // give a mantissa of [16, 100, 1]. This requires a non-null anchors input.
        Shape loopExp = Shape.setByIndexList(
                Arrays.asList(0, 1, 2),
                Arrays.asList(16, 1, 1));
        
        SbData dataHolderSb = new SbData(loopMant, loopExp, EtensorType.FLP_VIRTUAL);

        // All four loop ports hold the same SbData instance.
        setOutPort(loops1c3cPort, dataHolderSb);
        setOutPort(loops1w3wPort, dataHolderSb);
        setOutPort(loops2Qtx4lowPort, dataHolderSb);
        setOutPort(loops2ExpLut4hghPort, dataHolderSb);

    }

    /**
     * The settings are replayed through the setters so that both the fields and the parameter map
     * of the copy hold the other box's values.
     */
    public BoxDecode1AxisSb(BoxDecode1AxisSb other) {
        super(other);
        setFactorX(other.getFactorX());
        setFactorWX(other.getFactorWX());
        setThrXlow(other.getThrXlow());
        setThrXhigh(other.getThrXhigh());
        setexpIn(other.getexpIn());
        setexpDelta(other.getexpDelta());
        
    }

    @Override
    public BoxDecode1AxisSb copy() {
        return new BoxDecode1AxisSb(this);
    }

    
    public int getFactorX() {
        return factorX;
    }

    /**
     * The setters keep the parameter map entry and the field equal; writing only the field would
     * leave the map entry stale.
     */
    public void setFactorX(int factorX) {
        setParamData("factorX", new Param(factorX));
        this.factorX = factorX;
    }

    public int getFactorWX() {
        return factorWX;
    }

    public void setFactorWX(int factorWX) {
        setParamData("factorWX", new Param(factorWX));
        this.factorWX = factorWX;
    }

    public int getThrXlow() {
        return thrXlow;
    }

    public void setThrXlow(int thrXlow) {
        setParamData("thrXlow", new Param(thrXlow));
        this.thrXlow = thrXlow;
    }

    public int getThrXhigh() {
        return thrXhigh;
    }

    public int getexpIn() {
        return expIn;
    }

    public int getexpDelta() {
        return expDelta;
    }

    public void setThrXhigh(int thrXhigh) {
        setParamData("thrXhigh", new Param(thrXhigh));
        this.thrXhigh = thrXhigh;
    }
    
    public void setexpIn(int expIn) {
        setParamData("expIn", new Param(expIn));
        this.expIn = expIn;
    }

    public void setexpDelta(int expDelta) {
        setParamData("expDelta", new Param(expDelta));
        this.expDelta = expDelta;
    }

    /**
     * Settings come from the fields rather than the parameter map, and each port's data is cast to
     * SbData before its descriptor is built.
     */
    @Override
    public BoxDecode1AxisTdb toTdBox() {
    	
    	BoxDecode1AxisTdb tdBox = new BoxDecode1AxisTdb(getTag(), 
    			getFactorX(),
    	        getFactorWX(),
    	        getThrXlow(),
    	        getThrXhigh(),
    	        getexpIn(),
    	        getexpDelta(),
    			new EtensorDescriptor((SbData) this.getPortData(anchorsPort)),
    			new EtensorDescriptor(((SbData) this.getPortData(ifmapPort))),
    			new EtensorDescriptor(((SbData) this.getPortData(ofmapPort))),
    			new EtensorDescriptor(((SbData) this.getPortData(lutPort))),
    			new EtensorDescriptor((SbData) this.getPortData(loops1c3cPort)),
				new EtensorDescriptor(((SbData) this.getPortData(loops1w3wPort))),
				new EtensorDescriptor(((SbData) this.getPortData(loops2Qtx4lowPort))),
				new EtensorDescriptor(((SbData) this.getPortData(loops2ExpLut4hghPort)))
			);
       
        return tdBox;
    }
}
