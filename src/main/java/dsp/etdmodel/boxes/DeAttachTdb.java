package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * Takes part of its input (offset, inc, length per dimension) and adds zeros before and after it,
 * overlapping overlap elements with the neighboring part. The banks are taken from the producer.
 */
public class DeAttachTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    private List<Integer> offset;
    private List<Integer> inc;
    private List<Integer> length;
    private List<Integer> addZpBefore;
    private List<Integer> addZpAfter;
    private int overlap;

    public DeAttachTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, List<Integer> offset,
                       List<Integer> inc, List<Integer> length, List<Integer> addZpBefore, List<Integer> addZpAfter,
                       int overlap) {
        super(tag);
        this.offset = offset;
        this.inc = inc;
        this.length = length;
        this.addZpBefore = addZpBefore;
        this.addZpAfter = addZpAfter;
        this.overlap = overlap;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        memConstraint = false;
    }
}
