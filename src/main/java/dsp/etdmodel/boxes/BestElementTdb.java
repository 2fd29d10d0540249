/*
 * Ties one step of the best-element search to its ports: four inputs and two outputs registered
 * under fixed names. For every unit type but "init", the running max scores and max index ports
 * are paired input to output in both passes, forward when the output descriptor is computed and
 * backward when the inputs are computed.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the NMS loop: picks the best element and its index from the max vector.
 */
public class BestElementTdb extends TdBox {
    public static String inMaxVectorPort = "inMaxVector";
    public static String inClassIndxPort = "inClassIndx";
    public static String inMaxScoresPort = "inMaxScores";
    public static String inMaxElIPort = "inMaxElI";
    public static String outMaxElementPort = "outMaxScores";
    public static String outMaxElementIndexPort = "outMaxElementIndex";

    private String unitType;

    public BestElementTdb(String tag, EtensorDescriptor inMaxVector, EtensorDescriptor inClassIndx,
                          EtensorDescriptor inMaxScores, EtensorDescriptor inMaxElI, EtensorDescriptor outMaxElement,
                          EtensorDescriptor outMaxElementIndex, String unitType) {
        super(tag);
        this.unitType = unitType;
        setInPort(inMaxVectorPort, inMaxVector);
        setInPort(inClassIndxPort, inClassIndx);
        setInPort(inMaxScoresPort, inMaxScores);
        setInPort(inMaxElIPort, inMaxElI);
        setOutPort(outMaxElementPort, outMaxElement);
        setOutPort(outMaxElementIndexPort, outMaxElementIndex);
        memConstraint = false;
    }

    /**
     * After the "init" unit the max scores and the max element index are updated in place.
     */
    @Override
    public void calcOutputDescriptor() {
        // Written as "init".equals(unitType), so a null unitType counts as a non-init unit instead
        // of throwing.
        if (!"init".equals(unitType)) {
            sameBufferForward(inMaxScoresPort, outMaxElementPort);
            sameBufferForward(inMaxElIPort, outMaxElementIndexPort);
        }
    }

    @Override
    public void calcInputs() {
        // Must name the same two port pairs as calcOutputDescriptor, or the forward and backward
        // passes would disagree on which buffers are shared.
        if (!"init".equals(unitType)) {
            sameBufferBackward(inMaxScoresPort, outMaxElementPort);
            sameBufferBackward(inMaxElIPort, outMaxElementIndexPort);
        }
    }
}
