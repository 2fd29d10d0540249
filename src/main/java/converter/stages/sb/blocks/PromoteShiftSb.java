/*
 * Describes a promote-and-shift stage that halves dimension 0 of both the mantissa and the
 * exponent and, unless the chosen index is 0, doubles one chosen mantissa dimension, keeping the
 * element type. The tag-only constructor seeds defaults: shift on, delta exponent 0, doubled
 * dimension 3 and memory-constraints index 0. The other constructors override some of these and
 * set the input before calcOutputShape reads it. toTdBox sends on the ports, flag, dimension
 * index, delta and memory-constraints index.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.PromoteShiftTdb;

public class PromoteShiftSb extends ShapeBox
{
    public static String inPort ="in";
    public static String outPort="out";

    public PromoteShiftSb(String tag)
    {
        super(tag);

        setInPort(inPort, new SbData());
        setOutPort(outPort, new SbData());
        setShiftFlag(true);
        setDeltaExp(0);
        // Index 3 stays in effect when no doubled dimension is given, as in the tag-only and
        // input-only constructors.
        setDoubleDimIdx(3);
        setMemConstraintsIdx(0);
    }

    public PromoteShiftSb(String tag, SbData in)
    {
        this(tag);
        setInPort(inPort, in);
        setShiftFlag(true);
        setDeltaExp(0);
        calcOutputShape();
    }

    public PromoteShiftSb(String tag, SbData in, boolean shiftFlag, int doubleDimIdx)
    {
        this(tag);
        setInPort(inPort, in);

        setShiftFlag(shiftFlag);
        setDoubleDimIdx(doubleDimIdx);

        setDeltaExp(0);
        calcOutputShape();
    }

    public PromoteShiftSb(String tag, SbData in, boolean shiftFlag, int doubleDimIdx, int deltaExp, int memConstraintsIdx)
    {
        this(tag);
        setInPort(inPort, in);

        setShiftFlag(shiftFlag);
        setDeltaExp(deltaExp);
        setDoubleDimIdx(doubleDimIdx);
        calcOutputShape();
        // Set after calcOutputShape, which does not read this index.
        setMemConstraintsIdx(memConstraintsIdx);
    }

    public PromoteShiftSb(PromoteShiftSb other)
    {
        super(other);
    }

    @Override
    public PromoteShiftSb copy()
    {
        return new PromoteShiftSb(this);
    }

    public int getDoubleDimIdx()
    {
        return getParamData("doubleDimIdx").getInt();
    }

    public void setDoubleDimIdx(int doubleDimIdx)
    {
        setParamData("doubleDimIdx", new Param(doubleDimIdx));
    }

    public boolean getShiftFlag()
    {
        return getParamData("shiftFlag").getBoolean();
    }

    public Integer getDeltaExp()
    {
        return getParamData("deltaExp").getInt();
    }

    public void setShiftFlag(boolean shiftFlag)
    {
        setParamData("shiftFlag", new Param(shiftFlag));
    }

    public void setDeltaExp(Integer deltaShift)
    {
        setParamData("deltaExp", new Param(deltaShift));
    }

    @Override
    public void calcOutputShape()
    {
        SbData inSbData = (SbData) getPortData(inPort);
        Shape mantInShape = inSbData.getMant();
        Shape expInShape = inSbData.getExp();

        int doubleDimIdx = getDoubleDimIdx();

        Shape mantOutShape = new Shape(mantInShape);
        // With mantissa [16, 1, 1, 4] and index 3, the output mantissa is [8, 1, 1, 8]. Both sets
        // read sizes from the input shape, so with index 0 the halving overwrites the doubling and
        // dimension 0 ends as half its input size; odd sizes truncate, so 15 becomes 7.
        mantOutShape.getDimSizes().set(doubleDimIdx, mantInShape.getDimSizes(doubleDimIdx) * 2);
        mantOutShape.getDimSizes().set(0, mantInShape.getDimSizes(0) / 2);

        Shape expOutShape = new Shape(expInShape);
        // Only dimension 0 of the exponent changes, because the doubled index is applied to the
        // mantissa alone, so exponent [16, 1, 1, 1] becomes [8, 1, 1, 1].
        expOutShape.getDimSizes().set(0, expOutShape.getDimSizes(0) / 2);

        // Create outBox SbData with above shapes and input type
        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());

        setOutPort(outPort, outSbData);
    }

    @Override
    public PromoteShiftTdb toTdBox()
    {
        PromoteShiftTdb tdbox = new PromoteShiftTdb(
            getTag(),
            new EtensorDescriptor((SbData) getPortData(inPort)),
            new EtensorDescriptor((SbData) getPortData(outPort)),
            getShiftFlag(),
            getDoubleDimIdx(),
            getDeltaExp(),
            getMemConstraintsIdx()
        );

        return tdbox;
    }

}
