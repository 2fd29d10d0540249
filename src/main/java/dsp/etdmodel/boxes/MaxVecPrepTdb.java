/*
 * Describes the axis-aligned NMS box that prepares the max box, with five input ports and four
 * output ports registered in the constructor's parameter order. The L1_SDSPA bank is applied
 * through setOutputsMemBank only after all four outputs exist. The inherited memConstraint flag is
 * then cleared.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the NMS loop: gathers the coordinates and area of the max box.
 */
public class MaxVecPrepTdb extends TdBox {
    public static String inMaxClassIndexPort = "inMaxClassIndex";
    public static String inMaxVectorIndexPort = "inMaxVectorIndex";
    public static String inMaxElementIndexPort = "inMaxElementIndex";
    /**
     * There is a single SQR input here, where the oriented variant MaxVecPrepObbTdb takes four (a,
     * b, c and scov) and also adds angle ports.
     */
    public static String inSQRPort = "inSQR";
    public static String inCordinatePort = "inCordinate";
    public static String outMaxCordinatePort = "outMaxCordinate";
    public static String outMaxSQRPort = "outMaxSQR";
    public static String outMaxClassIndexPort = "outMaxClassIndex";
    /**
     * This fourth output has no counterpart in MaxVecPrepObbTdb, which has an IoU temp output in
     * its place.
     */
    public static String outScoresIndicesPort = "outScoresIndices";

    public MaxVecPrepTdb(String tag, EtensorDescriptor inMaxClassIndex, EtensorDescriptor inMaxVectorIndex,
                         EtensorDescriptor inMaxElementIndex, EtensorDescriptor inSQR, EtensorDescriptor inCordinate,
                         EtensorDescriptor outMaxCordinate, EtensorDescriptor outMaxSQR,
                         EtensorDescriptor outMaxClassIndex, EtensorDescriptor outScoresIndices) {
        super(tag);
        setInPort(inMaxClassIndexPort, inMaxClassIndex);
        setInPort(inMaxVectorIndexPort, inMaxVectorIndex);
        setInPort(inMaxElementIndexPort, inMaxElementIndex);
        setInPort(inSQRPort, inSQR);
        setInPort(inCordinatePort, inCordinate);
        setOutPort(outMaxCordinatePort, outMaxCordinate);
        setOutPort(outMaxSQRPort, outMaxSQR);
        setOutPort(outMaxClassIndexPort, outMaxClassIndex);
        setOutPort(outScoresIndicesPort, outScoresIndices);
        // The max box feeds the concats that NmsMemAlloc places in L1_SDSPA.
        setOutputsMemBank(MemBankNames.L1_SDSPA);
        memConstraint = false;
    }
}
