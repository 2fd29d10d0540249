/*
 * Shape box for the second max-vector search stage. It takes scores, class indices and an IoU
 * condition and produces a maximum-score vector plus an index tensor. The unitTypeParam string,
 * shared with NmsUnitSb, chooses between an "init" and a "steadyS" layout in calcOutputShape.
 * toTdBox passes the same string on, together with descriptors of all five ports.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.FindMaxVector2ndTdb;

import java.util.ArrayList;

import services.math.general.Layouts;

public class FindMaxVector2ndSb extends ShapeBox {

    public static String inScoresPort = "inScores";
    public static String inClassIndxPort = "inClassIndx";
    public static String inIOUConditionPort = "inIOUCondition";
    public static String outMaxVectorPort = "outMaxVector";
    public static String outMaxClassIndexPort = "outMaxVecIndex";

    public static String unitTypeParam = NmsUnitSb.unitTypeParam;

    /**
     * This constructor sets no port data.
     */
    public FindMaxVector2ndSb(String tag) {
        super(tag);
    }

    public FindMaxVector2ndSb(String tag,
            SbData inScores, SbData inClassIndx, SbData inIOUCond, String unitType) {

        this(tag);
        this.setInPort(inScoresPort, inScores);
        this.setInPort(inClassIndxPort, inClassIndx);
        this.setInPort(inIOUConditionPort, inIOUCond);
        this.setParamData(unitTypeParam, new Param(unitType));

        this.calcOutputShape();
    }

    public FindMaxVector2ndSb(FindMaxVector2ndSb a) {
        super(a);
    }

    @Override
    public FindMaxVector2ndSb copy() {
        return new FindMaxVector2ndSb(this);
    }

    @Override
    public void calcOutputShape() {

        String unitType = getParamData(unitTypeParam).toString();

        SbData inSbData = (SbData) this.getPortData(inScoresPort);

        Shape mantInShape = inSbData.getMant();
        Shape mantOutShape;
        Shape mantOutShapeIndx = null;
        Shape expOutShape;
        Shape expOutShapeIndx;

        ArrayList<Integer> inDimSize = new ArrayList<>(inSbData.getMant().getDimSizes());

        // Example with a scores mantissa of [32, 50, 8]: "init" gives [32, 1, 8] and an index
        // mantissa of [16, 2, 8]; "steadyS" gives [32, 1, 1] and [16, 2, 1]. Any other unit type
        // leaves the scores shape unchanged and the index mantissa null.
        switch (unitType) {
            case "init":
                inDimSize.set(1, 1);
                mantOutShapeIndx = Shape.of(new int[]{16,2,mantInShape.getDimSizes(2)});
                break;

            case "steadyS":
                inDimSize.set(1, 1);
                inDimSize.set(2, 1);
                mantOutShapeIndx = Shape.of(new int[]{16,2,1});
                break;
        }

        mantOutShape = new Shape(inDimSize);
        // The exponent shapes do not depend on the input: sizes 32, 1, 1 for the max vector and
        // 16, 1, 1 for the index, placed by the Layouts.mHWM index list.
        expOutShape = Shape.setByIndexList(Layouts.mHWM.asList(), 32, 1, 1);
        expOutShapeIndx = Shape.setByIndexList(Layouts.mHWM.asList(), 16, 1, 1);

        SbData outSbDataSingleVector = new SbData(mantOutShape, expOutShape, inSbData.getType());
        // The index output takes the element type of the scores.
        SbData outSbDataIndxVector = new SbData(mantOutShapeIndx, expOutShapeIndx, inSbData.getType());

        this.setOutPort(outMaxVectorPort, outSbDataSingleVector);
        this.setOutPort(outMaxClassIndexPort, outSbDataIndxVector);
    }

    @Override
    public FindMaxVector2ndTdb toTdBox() {

        // Fresh descriptors are flagged before they go to the td box: the produced index as
        // unsigned and the incoming class index as signed.
        EtensorDescriptor outMaxClassIndex = new EtensorDescriptor((SbData) this.getPortData(outMaxClassIndexPort));
        outMaxClassIndex.getMant().setUnsigned(true);

        EtensorDescriptor inClassIndx = new EtensorDescriptor((SbData) this.getPortData(inClassIndxPort));
        inClassIndx.getMant().setUnsigned(false);

        FindMaxVector2ndTdb tdbox =
                new dsp.etdmodel.boxes.FindMaxVector2ndTdb(getTag(),
                        new EtensorDescriptor((SbData) this.getPortData(inScoresPort)),
                        inClassIndx,
                        new EtensorDescriptor((SbData) this.getPortData(inIOUConditionPort)),
                        new EtensorDescriptor((SbData) this.getPortData(outMaxVectorPort)),
                        outMaxClassIndex,
                        this.getParamData(unitTypeParam).toString());

        return tdbox;
    }
}
