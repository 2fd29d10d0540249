/*
 * Describes a crop-and-resize box with up to four input ports and one output port, and keeps its
 * start, rate and item counts per axis, its sampling mode and its out-of-bounds value as fields.
 * The short constructor registers only input0 and the output. The long one delegates to it and
 * then adds input1 to input3. Neither constructor sets a memory bank on any port; both clear the
 * inherited memConstraint flag instead.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Crops and resizes its input: from (startX, startY) at rates rateX, rateY, nItemsIn items in and
 * nItemsOut items out per axis, nearest or from the four neighbor inputs, with oobValue out of
 * bounds.
 */
public class CropResizeTdb extends TdBox {
    public static String input0Port = "input0";
    public static String input1Port = "input1";
    public static String input2Port = "input2";
    public static String input3Port = "input3";
    /**
     * The output name, outPort, does not follow the inputN pattern of the inputs, so any lookup of
     * this port has to use this field.
     */
    public static String outputPort = "outPort";

    private int startX;
    private int startY;
    private int rateX;
    private int rateY;
    private int nItemsInX;
    private int nItemsInY;
    private int nItemsOutX;
    private int nItemsOutY;
    private boolean modeNearest;
    private int oobValue;

    public CropResizeTdb(String tag, int startX, int startY, int rateX, int rateY, int nItemsInX, int nItemsInY,
                         int nItemsOutX, int nItemsOutY, boolean modeNearest, int oobValue, EtensorDescriptor input0,
                         EtensorDescriptor output) {
        super(tag);
        this.startX = startX;
        this.startY = startY;
        this.rateX = rateX;
        this.rateY = rateY;
        this.nItemsInX = nItemsInX;
        this.nItemsInY = nItemsInY;
        this.nItemsOutX = nItemsOutX;
        this.nItemsOutY = nItemsOutY;
        this.modeNearest = modeNearest;
        this.oobValue = oobValue;
        setInPort(input0Port, input0);
        setOutPort(outputPort, output);
        // No bank is chosen for any port here; the flag is cleared once both ports are registered.
        memConstraint = false;
    }

    public CropResizeTdb(String tag, int startX, int startY, int rateX, int rateY, int nItemsInX, int nItemsInY,
                         int nItemsOutX, int nItemsOutY, boolean modeNearest, int oobValue, EtensorDescriptor input0,
                         EtensorDescriptor input1, EtensorDescriptor input2, EtensorDescriptor input3,
                         EtensorDescriptor output) {
        // Delegates first so that the fields, input0, the output and the cleared flag are all in
        // place before the three extra inputs are added on top.
        this(tag, startX, startY, rateX, rateY, nItemsInX, nItemsInY, nItemsOutX, nItemsOutY, modeNearest, oobValue,
                input0, output);
        setInPort(input1Port, input1);
        setInPort(input2Port, input2);
        setInPort(input3Port, input3);
    }
}
