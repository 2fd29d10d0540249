package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the NMS loop: finds the max vector of the scores that pass the IoU condition and
 * writes the filtered scores.
 */
public class FindMaxVectorTdb extends TdBox {
    public static String inScoresPort = "inScores";
    public static String inClassIndxPort = "inClassIndx";
    public static String inIOUConditionPort = "inIOUCondition";
    public static String maxVecIndxPort = "maxVecIndx";
    public static String outMaxVectorPort = "outMaxVector";
    public static String outMaxClassIndexPort = "outMaxVecIndex";
    public static String outFilteredScoredPort = "outFilteredScored";

    private String unitType;

    public FindMaxVectorTdb(String tag, EtensorDescriptor inScores, EtensorDescriptor inClassIndx,
                            EtensorDescriptor inIOUCondition, EtensorDescriptor maxVecIndx,
                            EtensorDescriptor outMaxVector, EtensorDescriptor outMaxClassIndex,
                            EtensorDescriptor outFilteredScored, String unitType) {
        super(tag);
        this.unitType = unitType;
        setInPort(inScoresPort, inScores);
        setInPort(inClassIndxPort, inClassIndx);
        setInPort(inIOUConditionPort, inIOUCondition);
        setInPort(maxVecIndxPort, maxVecIndx);
        setOutPort(outMaxVectorPort, outMaxVector);
        setOutPort(outMaxClassIndexPort, outMaxClassIndex);
        setOutPort(outFilteredScoredPort, outFilteredScored);
        memConstraint = false;
    }

    /**
     * The filtered scores are written over the input scores; after the "init" unit the max vector
     * index is updated in place too.
     */
    @Override
    public void calcOutputDescriptor() {
        sameBufferForward(inScoresPort, outFilteredScoredPort);
        if (!"init".equals(unitType)) {
            sameBufferForward(maxVecIndxPort, outMaxClassIndexPort);
        }
    }

    @Override
    public void calcInputs() {
        sameBufferBackward(inScoresPort, outFilteredScoredPort);
        if (!"init".equals(unitType)) {
            sameBufferBackward(maxVecIndxPort, outMaxClassIndexPort);
        }
    }
}
