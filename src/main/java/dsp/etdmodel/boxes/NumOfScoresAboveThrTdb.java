/*
 * Declares a box with one score input and two outputs: the passed-on scores and the count of
 * scores above inScoreThr. The constructor stores the threshold, registers the three ports under
 * the static names and clears memConstraint without applying a bank table.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Counts the scores above the threshold and passes the scores on.
 */
public class NumOfScoresAboveThrTdb extends TdBox {
    public static String inScoresPort = "inScores";
    public static String outScoresPort = "outScores";
    public static String outNofScoresAboveThrPort = "outNofScoresAboveThr";

    private int inScoreThr;

    public NumOfScoresAboveThrTdb(String tag, EtensorDescriptor inScores, EtensorDescriptor outScores,
                                  EtensorDescriptor outNofScoresAboveThr, int inScoreThr) {
        super(tag);
        this.inScoreThr = inScoreThr;
        setInPort(inScoresPort, inScores);
        setOutPort(outScoresPort, outScores);
        setOutPort(outNofScoresAboveThrPort, outNofScoresAboveThr);
        memConstraint = false;
    }
}
