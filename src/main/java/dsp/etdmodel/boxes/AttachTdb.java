package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Attaches the second input after the first in dimension dimIdx: the first input lies at the
 * start of the output buffer (a bypass), and the engine writes the second input after it,
 * overlapping the last overlap elements, with its mantissa shifted by secondMantShift.
 */
public class AttachTdb extends OutAffectInputsTdb {
    public static String firstPort = "first";
    public static String secondPort = "second";

    private int overlap;
    private int nofElementsSecond;
    private int dimIdx;
    private int secondMantShift;
    private boolean unsigned2Signed;
    private List<Integer> afterPad1;
    private List<Integer> afterPad2;

    public AttachTdb(String tag, EtensorDescriptor first, EtensorDescriptor second, EtensorDescriptor output,
                     int overlap, int nofElementsSecond, int dimIdx, int secondMantShift, boolean unsigned2Signed,
                     List<Integer> afterPad1, List<Integer> afterPad2) {
        super(tag);
        this.overlap = overlap;
        this.nofElementsSecond = nofElementsSecond;
        this.dimIdx = dimIdx;
        this.secondMantShift = secondMantShift;
        this.unsigned2Signed = unsigned2Signed;
        this.afterPad1 = afterPad1;
        this.afterPad2 = afterPad2;
        setInPort(firstPort, first);
        setInPort(secondPort, second);
        setOutPort(outPort, output);
    }

    @Override
    public boolean isRealEngine() {
        return true;
    }

    @Override
    public Map<String, String> getBypassPortMap() {
        Map<String, String> bypass = new LinkedHashMap<>();
        bypass.put(firstPort, outPort);
        return bypass;
    }

    /**
     * The output is allocated for the attached tensor; it does not follow the first input.
     */
    @Override
    public void calcOutputDescriptor() {
    }

    @Override
    public void calcInputs() {
        EtensorDescriptor out = getPortData(outPort);
        EtensorDescriptor first = getPortData(firstPort);
        placeOver(out.getMant(), first.getMant(), 0, memincOf(out.getMant()));
        if (hasExpMemory(first)) {
            placeOver(out.getExp(), first.getExp(), 0, memincOf(out.getExp()));
        }
    }
}
