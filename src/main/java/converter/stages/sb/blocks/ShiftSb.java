/*
 * Shift block with a data input, a shift input and one output whose mantissa shape, exponent shape
 * and type are taken from the data input. The shift amount adds an integer extraShift param, which
 * does not affect the shape. toTdBox hands the three port descriptors and extraShift to a
 * ShiftTdb. Two static helpers compute an extraShift from a shift vector.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.ShiftTdb;

public class ShiftSb extends ShapeBox {

    public static String inPort = "in";
    public static String shiftPort = "shift";
    public static String outPort = "out";

    public static String extraShift = "extraShift";

    public ShiftSb(String tag) {
        super(tag);
        setInPort(inPort, new SbData());
        setInPort(shiftPort, new SbData());
        setOutPort(outPort, new SbData());
        setExtraShift(0);
    }

    /**
     * this(tag) first installs empty ports. These are replaced here before calcOutputShape reads
     * the data input.
     */
    public ShiftSb(String tag, SbData in, SbData shift) {
        this(tag);
        setInPort(inPort, in);
        setInPort(shiftPort, shift);
        setExtraShift(0);

        calcOutputShape();
    }

    /**
     * extraShift is set after the output shape is computed, which is fine because the shape does
     * not depend on it.
     */
    public ShiftSb(String tag, SbData in, SbData shift, Integer extraShift) {
        this(tag, in, shift);
        setExtraShift(extraShift);
    }

    public ShiftSb(ShiftSb source) {
        super(source);
    }

    @Override
    public ShiftSb copy() {
        return new ShiftSb(this);
    }

    @Override
    public void calcOutputShape() {
        // The shift port is not read; the output is shaped purely from the data input.
        SbData inSbData = getPortData(inPort);
        Shape mantOutShape = inSbData.getMant();
        Shape expOutShape = inSbData.getExp();
        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
        setOutPort(outPort, outSbData);
    }
    
     @Override
    public ShiftTdb toTdBox() {
        ShiftTdb tdbox = new ShiftTdb(getTag(), new EtensorDescriptor(getPortData(ShiftSb.inPort)), new EtensorDescriptor(getPortData(ShiftSb.shiftPort)), new EtensorDescriptor(getPortData(ShiftSb.outPort)), getExtraShift());

        return tdbox;
    }
    

    public void setExtraShift(Integer value) {
        setParamData(extraShift, value);
    }

    public Integer getExtraShift() {
        return getParamData(extraShift).getInt();
    }
    
    public static int calcExtraShift(int [] shiftVec){
        // Any part of the shift range past +15 or below -15 becomes the extra shift. With a
        // largest shift of 20 and a smallest of -3, as Calc.max and Calc.min return them, left is
        // 5, right is 0 and the result is 5. A smallest of -18 alone gives -3.
        int extraShiftLeft=Math.max(Calc.max(shiftVec)-15,0);
        int extraShiftRight=Math.min(Calc.min(shiftVec)+15,0);
        int extraShift=extraShiftLeft+extraShiftRight;
        return extraShift;
    }
    
    /**
    * Calculates the extra shift without compression 
    * (using it with compression may lead to overflow)
    * @param shiftVec :shift vector
    * @param mant: mantissa vector
    * @param numOfBits: number of bits(should match the compressed size!)
    * @return the extra shift that uses maximum number of bits(not error to original shift-vector!)
    */
    public static int calcExtraShiftWithoutCompression(int [] shiftVec,int [] mant,int numOfBits){
        // Tracks the smallest headroom over all elements, starting at numOfBits; mant must be at
        // least as long as shiftVec. Example: numOfBits 16, mant 5 and shift 4 give mantBits
        // ceil(log2 5) = 3 and noBits min(15, 7) = 7, so the headroom is 15 - 7 = 8 and the result
        // cannot go below -8.
        int minLeftShift= numOfBits;
        for(int i=0;i<shiftVec.length;i++){
            int mantBits;
            if(mant[i]!=0){
                mantBits=(int)Math.ceil(Calc.log2(Math.abs(mant[i])));
            }
            else{
                // A zero mantissa is counted as one bit, which keeps zero out of the logarithm.
                mantBits=1;
            }
            int shiftBits=shiftVec[i];
            int noBits=Math.max(Math.min(numOfBits-1,mantBits+shiftBits),0);
            minLeftShift=Math.min(numOfBits-1-noBits,minLeftShift);
        }
        return Math.max(calcExtraShift(shiftVec),-minLeftShift);
    }
}
