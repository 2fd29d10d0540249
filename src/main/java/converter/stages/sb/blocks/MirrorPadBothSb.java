/*
 * Mirror-pads the H (index 1) and W (index 2) dimensions of a single-input, single-output box. The
 * four pad sizes are kept both as fields and as parameters. calcOutputShape enlarges only those
 * two mantissa dimensions and reuses the input's exponent shape and type unchanged. It also
 * asserts that the exponent size along H and W is 1.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//pad the data tensor in the H and W dimensions
public class MirrorPadBothSb extends SizeConstrainShapeBox {

    /**
     * These fields duplicate the stored parameters; the getters and calcOutputShape read the
     * fields, so changes must go through the setters to keep both in step.
     */
    private int prePadH;
    private int postPadH;
    private int prePadW;
    private int postPadW;
    private boolean inPlace;

    public MirrorPadBothSb(String tag, int prePadValH, int postPadValH, int prePadValW, int postPadValW, boolean inPlace, SbData input) {
        super(tag, 1, 1, Arrays.asList(input), MultiInputsType.GENERIC, false); //single in port and single out port
        setPrePadH(prePadValH);
        setPostPadH(postPadValH);
        setPrePadW(prePadValW);
        setPostPadW(postPadValW);
        // All pad setters must run before calcOutputShape, because it reads the fields they
        // assign.
        setInPlaceIdx(inPlace);
        calcOutputShape();
    }

    public MirrorPadBothSb(MirrorPadBothSb other) {
        super(other);
        setPrePadH(other.getPrePadH());
        setPostPadH(other.getPostPadH());
        setPrePadW(other.getPrePadW());
        setPostPadW(other.getPostPadW());
        setInPlaceIdx(other.getInPlace());
    }

    public int getPrePadH() {
        return prePadH;
    }

    public void setPrePadH(int prePad)
    {
        // The H pads use the keys prePad and postPad, which are the same keys MirrorPadSb uses for
        // its single dimension, while the W pads use prePadW and postPadW.
        setParamData("prePad", new Param(prePad));
        prePadH = prePad;
    }

    public int getPostPadH() {
        return postPadH;
    }

    public void setPostPadH(int postPad)
    {
        setParamData("postPad", new Param(postPad));
        postPadH = postPad;
    }

    public int getPrePadW() {
        return prePadW;
    }

    public void setPrePadW(int prePad)
    {
        setParamData("prePadW", new Param(prePad));
        prePadW= prePad;
    }

    public int getPostPadW() {
        return postPadW;
    }

    public void setPostPadW(int postPad)
    {
        setParamData("postPadW", new Param(postPad));
        postPadW= postPad;
    }

    public boolean getInPlace() {
        return inPlace;
    }

    public void setInPlaceIdx(boolean inPlace) //false - out of place (output is new buffer), true - in place, output is extending the input buffer 
    {
        setParamData("inPlace", new Param(inPlace));
        this.inPlace = inPlace;
    }

    @Override
    public MirrorPadBothSb copy() {
        return new MirrorPadBothSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData inSbData = getInPortData(0);
        List<Integer> outMantDimSizes = new ArrayList<>(inSbData.getMant().getDimSizes());
        int origH = outMantDimSizes.get(1);
        int origW = outMantDimSizes.get(2);
        // For example, H=10 with prePadH=2 and postPadH=3 gives 15, and W is grown the same way
        // from its own pads.
        int newH = origH + prePadH + postPadH;
        int newW = origW + prePadW + postPadW;                
        outMantDimSizes.set(1, newH);
        outMantDimSizes.set(2, newW);

        // The input's exponent shape is reused as is, which is only consistent when H and W
        // exponent sizes are 1, as checked next.
        SbData out = new SbData(new Shape(outMantDimSizes), inSbData.getExp(), inSbData.getType());
        TestOptions.getInstance().assertion(inSbData.getExp().getDimSizes(1)==1, "can't mirror dim with exponent size>1");
        TestOptions.getInstance().assertion(inSbData.getExp().getDimSizes(2)==1, "can't mirror dim with exponent size>1");
        setOutPortData(getOutPortName(0), out);
    }
}
