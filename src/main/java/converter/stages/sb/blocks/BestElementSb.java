/*
 * Describes a box that picks a best element, with four inputs (max vector, class index, max
 * scores, max element index), two outputs, and a unit-type parameter that shares its name with
 * NmsUnitSb's. The unit type decides which input shapes the outputs: "init" reshapes the max
 * vector, and "steadyS" copies the max-scores shape. Both output ports get the same SbData.
 * toTdBox hands all six port descriptors and the unit type to a BestElementTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.BestElementTdb;

import java.util.ArrayList;

public class BestElementSb extends ShapeBox {

    // 'input' port names
    public static String inMaxVectorPort = "inMaxVector";
    public static String inClassIndxPort = "inClassIndx";
    public static String inMaxScoresPort = "inMaxScores";
    public static String inMaxElIPort = "inMaxElI";

    // 'output' port names
    public static String outMaxElementPort = "outMaxScores";
    public static String outMaxElementIndexPort = "outMaxElementIndex";

    // 'parameter' port names
    public static String unitTypeParam = NmsUnitSb.unitTypeParam;

    /**
     * Fills every port with an empty SbData and sets no unit type or output shape; the full
     * constructor builds on this and then overwrites the inputs.
     */
    public BestElementSb(String tag) {
        super(tag);
        setInPort(inMaxVectorPort, new SbData());
        setInPort(inClassIndxPort, new SbData());
        setInPort(inMaxScoresPort, new SbData());
        setInPort(inMaxElIPort, new SbData());
        setOutPort(outMaxElementPort, new SbData());
        setOutPort(outMaxElementIndexPort, new SbData());
    }

    public BestElementSb(String tag, SbData inMaxVec, SbData inMaxElI,
                         SbData inMaxScores, SbData classIndex, String unitType) {
        this(tag);
        setInPort(inMaxVectorPort, inMaxVec);
        setInPort(inClassIndxPort, classIndex);
        setInPort(inMaxScoresPort, inMaxScores);
        setInPort(inMaxElIPort, inMaxElI);
        setParamData(unitTypeParam, new Param(unitType));
        calcOutputShape();
    }

    public BestElementSb(BestElementSb other){
        super(other);
    }

    @Override
    public BestElementSb copy() {
        return new BestElementSb(this);
    }

    @Override
    public void calcOutputShape() {
        // A unit type other than "init" or "steadyS" leaves both outputs as empty SbData.
        String unitType = getParamData(unitTypeParam).toString();
        SbData outSbMaxEl = new SbData();
        switch (unitType) {
            case "init": {
                SbData inSbData = (SbData) getPortData(inMaxVectorPort);
                ArrayList<Integer> inDimSize = new ArrayList<>(inSbData.getMant().getDimSizes());

                // Moves dim 2 into dim 1 and sets dim 2 to 1, for example [32,4,10] becomes
                // [32,10,1]; the max vector needs at least three dims.
                inDimSize.set(1, inDimSize.get(2));
                inDimSize.set(2, 1);
                Shape outShapeMantMaxEl = new Shape(inDimSize);
                // The exponent shape is fixed at 32, 1, 1 in both cases.
                Shape outShapeExpMaxEl = Shape.of(32, 1, 1);
                outSbMaxEl = new SbData(outShapeMantMaxEl, outShapeExpMaxEl, inSbData.getType());
                break;
            }
            case "steadyS": {
                SbData inSbData = (SbData) getPortData(inMaxScoresPort);
                ArrayList<Integer> inDimSize = new ArrayList<>(inSbData.getMant().getDimSizes());

                Shape outShapeMantMaxEl = new Shape(inDimSize);
                Shape outShapeExpMaxEl = Shape.of(32, 1, 1);
                outSbMaxEl = new SbData(outShapeMantMaxEl, outShapeExpMaxEl, inSbData.getType());
                break;
            }
        }
        setOutPort(outMaxElementPort, outSbMaxEl);
        // The index output gets the same SbData object as the max-element output, so both ports
        // share one shape object.
        setOutPort(outMaxElementIndexPort, outSbMaxEl);
    }

    @Override
    public BestElementTdb toTdBox() {
        BestElementTdb tdbox = new BestElementTdb(getTag(),
                new EtensorDescriptor((SbData) getPortData(inMaxVectorPort)),
                new EtensorDescriptor((SbData) getPortData(inClassIndxPort)),
                new EtensorDescriptor((SbData) getPortData(inMaxScoresPort)),
                new EtensorDescriptor((SbData) getPortData(inMaxElIPort)),
                new EtensorDescriptor((SbData) getPortData(outMaxElementPort)),
                new EtensorDescriptor((SbData) getPortData(outMaxElementIndexPort)),
                getParamData(unitTypeParam).toString());
        return tdbox;
    }
}
