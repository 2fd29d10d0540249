package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the NMS loop: finds the max vector of the scores that pass the IoU condition.
 */
public class FindMaxVector2ndTdb extends TdBox {
    public static String inScoresPort = "inScores";
    public static String inClassIndxPort = "inClassIndx";
    public static String inIOUConditionPort = "inIOUCondition";
    public static String outMaxVectorPort = "outMaxVector";
    public static String outMaxClassIndexPort = "outMaxVecIndex";

    private String unitType;

    public FindMaxVector2ndTdb(String tag, EtensorDescriptor inScores, EtensorDescriptor inClassIndx,
                               EtensorDescriptor inIOUCondition, EtensorDescriptor outMaxVector,
                               EtensorDescriptor outMaxClassIndex, String unitType) {
        super(tag);
        this.unitType = unitType;
        setInPort(inScoresPort, inScores);
        setInPort(inClassIndxPort, inClassIndx);
        setInPort(inIOUConditionPort, inIOUCondition);
        setOutPort(outMaxVectorPort, outMaxVector);
        setOutPort(outMaxClassIndexPort, outMaxClassIndex);
        // The max score feeds the concat that NmsMemAlloc places in L1_SDSPA.
        setOutputsMemBank(MemBankNames.L1_SDSPA);
        memConstraint = false;
    }
}
