/*
 * Shape box for a max-vector search stage. It takes scores, class indices, an IoU condition and a
 * previous max-vector index, and produces the maximum scores, the argmax index and the filtered
 * scores. The tag constructor fills all seven ports with empty SbData, and the full constructor
 * sets the real inputs and the unit type before calcOutputShape derives the three outputs. toTdBox
 * wraps every port as a descriptor.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.FindMaxVectorTdb;

import java.util.ArrayList;

import services.math.general.Layouts;

public class FindMaxVectorSb extends ShapeBox {

    public static String inScoresPort = "inScores";
    public static String inClassIndxPort = "inClassIndx";
    public static String inIOUConditionPort = "inIOUCondition";
    public static String maxVecIndxPort = "maxVecIndx";
    public static String outMaxVectorPort = "outMaxVector"; // maxScores port
    public static String outMaxClassIndexPort = "outMaxVecIndex"; // argMax port
    public static String outFilteredScoredPort = "outFilteredScored";

    public static String unitTypeParam = NmsUnitSb.unitTypeParam;

    public FindMaxVectorSb(String tag) {
        super(tag);
        setInPort(inScoresPort, new SbData());
        setInPort(inClassIndxPort, new SbData());
        setInPort(inIOUConditionPort, new SbData());
        setInPort(maxVecIndxPort, new SbData());
        setOutPort(outMaxVectorPort, new SbData());
        setOutPort(outMaxClassIndexPort, new SbData());
        setOutPort(outFilteredScoredPort, new SbData());

    }

    public FindMaxVectorSb(String tag,
            SbData inScores, SbData maxVecIndx, SbData inClassIndx, SbData inIOUCond, String unitType) {

        this(tag);
        this.setInPort(inScoresPort, inScores);
        this.setInPort(inClassIndxPort, inClassIndx);
        this.setInPort(inIOUConditionPort, inIOUCond);
        this.setInPort(maxVecIndxPort, maxVecIndx);
        this.setParamData(unitTypeParam, new Param(unitType));

        this.calcOutputShape();
    }

    public FindMaxVectorSb(FindMaxVectorSb a) {
        super(a);
    }

    @Override
    public FindMaxVectorSb copy() {
        return new FindMaxVectorSb(this);
    }

    @Override
    public void calcOutputShape() {

        String unitType = getParamData(unitTypeParam).toString();

        SbData inSbData = (SbData) this.getPortData(inScoresPort);
        SbData maxVecIndxSbData = (SbData) this.getPortData(maxVecIndxPort);

        Shape mantInShape = inSbData.getMant();
        Shape expInShape = inSbData.getExp();

        // Dim 2 of the scores is read as the class count, so the scores need at least three dims
        // even when only the "init" index shape uses it.
        int nofCLasses = inSbData.getDimSizes(2);


        ArrayList<Integer> inDimSize = new ArrayList<>(inSbData.getMant().getDimSizes());

        // "init" collapses dim 1 to 1 and "steadyS" collapses dims 1 and 2; any other unit type
        // keeps the scores shape. Example: scores of [32, 50, 8] give [32, 1, 8] or [32, 1, 1].
        switch (unitType) {
            case "init":
                inDimSize.set(1,1);
                break;

            case "steadyS":
                inDimSize.set(1,1);
                inDimSize.set(2,1);
                break;
        }

        Shape mantOutShape = new Shape(inDimSize);
        // The max-score exponent shape is fixed at sizes 32, 1, 1 through the Layouts.mHWM index
        // list.
        Shape expOutShape = Shape.setByIndexList(Layouts.mHWM.asList(),32, 1, 1);
        SbData outSbDataSingleVector = new SbData(mantOutShape, expOutShape, inSbData.getType());
        // The filtered scores keep the input mantissa, exponent and type unchanged.
        SbData outSbData = new SbData(mantInShape, expInShape, inSbData.getType());

        // Only "init" creates a new index tensor, sized [16, 2, classes] with exponent [16, 1, 1]
        // and type FLP_VIRTUAL. Other unit types forward the maxVecIndx input data, so that input
        // must be set first.
        if (unitType.equals("init")) {
            Shape outMaxClassIdxMant = Shape.of(new int[]{16,2,nofCLasses});
            Shape outMaxClassIdxExp = Shape.of(new int[]{16,1,1});
            this.setOutPort(outMaxClassIndexPort, new SbData(outMaxClassIdxMant,outMaxClassIdxExp,EtensorType.FLP_VIRTUAL));
        }
        else {
            this.setOutPort(outMaxClassIndexPort, maxVecIndxSbData);
        }


        this.setOutPort(outMaxVectorPort, outSbDataSingleVector);
        this.setOutPort(outFilteredScoredPort, outSbData);
    }

    @Override
    public FindMaxVectorTdb toTdBox() {
        // The descriptor order puts maxVecIndx after the IoU condition, which differs from the
        // constructor's argument order.
        FindMaxVectorTdb tdbox =
                new dsp.etdmodel.boxes.FindMaxVectorTdb(getTag(),
                        new EtensorDescriptor((SbData) this.getPortData(inScoresPort)),
                        new EtensorDescriptor((SbData) this.getPortData(inClassIndxPort)),
                        new EtensorDescriptor((SbData) this.getPortData(inIOUConditionPort)),
                        new EtensorDescriptor((SbData) this.getPortData(maxVecIndxPort)),
                        new EtensorDescriptor((SbData) this.getPortData(outMaxVectorPort)),
                        new EtensorDescriptor((SbData) this.getPortData(outMaxClassIndexPort)),
                        new EtensorDescriptor((SbData) this.getPortData(outFilteredScoredPort)),
                        this.getParamData(unitTypeParam).toString());

        return tdbox;
    }
}
