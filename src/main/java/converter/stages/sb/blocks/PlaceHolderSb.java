/*
 * Describes a pass-through stage whose output port gets the input's SbData object, with a boolean
 * hard param that defaults to false in the tag-only constructor and can be set by the
 * three-argument one; toTdBox emits only the input descriptor and that flag.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.PlaceHolderTdb;

public class PlaceHolderSb extends ShapeBox
{
    public static String inPort = "in";
    public static String outPort = "out";
    public static String hard = "hard";

    public PlaceHolderSb(String tag)
    {
        super(tag);
        setInPort(inPort, new SbData());
        setOutPort(outPort, new SbData());
        setParamData(hard, false);
    }

    public PlaceHolderSb(String tag, SbData in)
    {
        this(tag);
        setInPort(inPort, in);
        calcOutputShape();
    }

    public PlaceHolderSb(String tag, SbData in, boolean hard)
    {
        this(tag);
        setInPort(inPort, in);
        // The parameter named hard hides the static key, so the class name is needed to reach the
        // key string.
        setParamData(PlaceHolderSb.hard, hard);
        calcOutputShape();
    }

    public boolean isHard()
    {
        return getParamData(hard).getBoolean();
    }

    public PlaceHolderSb(PlaceHolderSb other)
    {
        super(other);
    }

    @Override
    public PlaceHolderSb copy()
    {
        return new PlaceHolderSb(this);
    }

    @Override
    public void calcOutputShape()
    {
        setOutPort(outPort, (SbData) getPortData(inPort));
    }

    @Override
    public PlaceHolderTdb toTdBox()
    {
        PlaceHolderTdb tdBox = new PlaceHolderTdb(
            getTag(),
            new EtensorDescriptor((SbData) getPortData(inPort)),
            isHard()
        );

        return tdBox;
    }
}
