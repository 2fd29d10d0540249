/*
 * Keeps an ordered list of numbered port names next to the base box's port maps, so that ports can
 * be reached by index. The constructor builds the ports through setNofInputs and setNofOutputs,
 * and each index accessor looks up the name in the list and then the descriptor in the port maps.
 * The lists must stay in step with the maps: getNofInputs counts the list, not the map.
 */
package dsp.etdmodel.newboxes.api;

import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * A box with numbered in ports "input0".."input{n-1}" and out ports "output0".."output{m-1}".
 */
public class DBoxMultipleInMultipleOut extends DBox {
    /**
     * List position is the port index, so "input2" is at index 2.
     */
    protected List<String> inPortNames = new ArrayList<>();
    protected List<String> outPortNames = new ArrayList<>();

    /**
     * Creates the ports with empty descriptors.
     */
    public DBoxMultipleInMultipleOut(String tag, int nofInputs, int nofOutputs) {
        super(tag);
        setNofInputs(nofInputs);
        setNofOutputs(nofOutputs);
    }

    public DBoxMultipleInMultipleOut(DBoxMultipleInMultipleOut source) {
        super(source);
        // New lists, so that resizing the copy leaves the source's name lists as they were.
        inPortNames = new ArrayList<>(source.inPortNames);
        outPortNames = new ArrayList<>(source.outPortNames);
    }

    /**
     * Replaces the in ports by "input0".."input{n-1}" with empty descriptors and records the
     * count as the "nofInputs" param.
     */
    public void setNofInputs(int nofInputs) {
        // Only the old numbered ports are removed, so other in ports stay. Every numbered port
        // gets a fresh empty descriptor, even one whose index survives: going from 2 to 3 inputs
        // also resets input0 and input1.
        for (String name : inPortNames) {
            inPortsMap.remove(name);
        }
        setParamData("nofInputs", nofInputs);
        inPortNames = new ArrayList<>();
        for (int idx = 0; idx < nofInputs; idx++) {
            inPortNames.add("input" + idx);
            setInPort("input" + idx, new DTensorDesc());
        }
    }

    /**
     * Unlike setNofInputs, no param records the count, so the output count is kept only in
     * outPortNames.
     */
    protected void setNofOutputs(int nofOutputs) {
        for (String name : outPortNames) {
            outPortsMap.remove(name);
        }
        outPortNames = new ArrayList<>();
        for (int idx = 0; idx < nofOutputs; idx++) {
            outPortNames.add("output" + idx);
            setOutPort("output" + idx, new DTensorDesc());
        }
    }

    public int getNofInputs() {
        return inPortNames.size();
    }

    /**
     * An index outside the list makes List.get throw IndexOutOfBoundsException.
     */
    public String getInPortName(int index) {
        return inPortNames.get(index);
    }

    /**
     * The no-argument variants address port 0 and throw when the box has no ports of that kind.
     */
    public String getInPortName() {
        return getInPortName(0);
    }

    public String getOutPortName(int index) {
        return outPortNames.get(index);
    }

    public String getOutPortName() {
        return getOutPortName(0);
    }

    public DTensorDesc getInPort(int index) {
        return getPortData(getInPortName(index));
    }

    public DTensorDesc getOutPort(int index) {
        return getPortData(getOutPortName(index));
    }

    public DTensorDesc getInPortData(int index) {
        return getInPort(index);
    }

    public DTensorDesc getOutPortData() {
        return getOutPort(0);
    }

    public DTensorDesc getOutPort() {
        return getOutPort(0);
    }
}
