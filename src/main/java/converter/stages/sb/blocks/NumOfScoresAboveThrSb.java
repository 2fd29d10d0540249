/*
 * Describes a stage that passes a scores tensor through unchanged and adds a second output for the
 * count of scores above an integer threshold. The tag-only constructor sets empty in and out
 * ports. The full constructor then sets the real input and the threshold and calls
 * calcOutputShape, the only place in this class that sets the count port, which toTdBox reads.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.NumOfScoresAboveThrTdb;

public class NumOfScoresAboveThrSb extends ShapeBox
{
    public static String inScoresPort = "inScores";
    public static String inScoreThrParam = "inScoreThr";
    public static String outScoresPort = "outScores";
    public static String outNofScoresAboveThrPort = "outNofScoresAboveThr";

    public NumOfScoresAboveThrSb(String tag)
    {
        super(tag);
        setInPort(inScoresPort, new SbData());
        setOutPort(outScoresPort, new SbData());
    }

    public NumOfScoresAboveThrSb(String tag, SbData inScores, int scoreThr)
    {
        this(tag);

        setInPort(inScoresPort, inScores);
        setParamData(inScoreThrParam, new Param(scoreThr));

        calcOutputShape();
    }

    public NumOfScoresAboveThrSb(NumOfScoresAboveThrSb other)
    {
        super(other);
    }

    @Override
    public NumOfScoresAboveThrSb copy()
    {
        return new NumOfScoresAboveThrSb(this);
    }

    @Override
    public void calcOutputShape()
    {
        // The scores output receives the input's SbData object itself; the count output has a
        // fixed 16 by 1 shape for both mantissa and exponent, typed FLP_VIRTUAL, whatever the
        // input size.
        SbData outSbData = (SbData) getPortData(inScoresPort);
        setOutPort(outScoresPort, outSbData);
        setOutPort(outNofScoresAboveThrPort, new SbData(
            Shape.of(new int[]{16, 1}),
            Shape.of(new int[]{16, 1}),
            EtensorType.FLP_VIRTUAL
        ));
    }

    @Override
    public NumOfScoresAboveThrTdb toTdBox()
    {
        NumOfScoresAboveThrTdb tdbox = new NumOfScoresAboveThrTdb(
            getTag(),
            new EtensorDescriptor((SbData) getPortData(inScoresPort)),
            new EtensorDescriptor((SbData) getPortData(outScoresPort)),
            new EtensorDescriptor((SbData) getPortData(outNofScoresAboveThrPort)),
            getParamData(inScoreThrParam).getInt()
        );

        return tdbox;
    }
}
