/*
 * Splits a tensor into nofOutputs equal parts along one dimension, and the constructor creates
 * output ports out0, out1 and so on. Every output gets the same shape: the split dimension is
 * divided by the output count, and the exponent dimension is divided too unless it is 1. The list
 * of port names drives both the creation of the ports and the loop that fills them.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;

import java.util.ArrayList;
import java.util.List;

public class SplitSb extends ShapeBox {
    static public String inPort = "in";
    
    private int dimIndex;
    private int nofOutputs;
    private List<String> outPortNames;

    public SplitSb(String tag, int dimIndex, int nofOutputs) {
        super(tag);
        this.setDimIndex(dimIndex);
        this.setNofOutputs(nofOutputs);
        this.setInPort(inPort, new SbData());
        outPortNames = new ArrayList<>();
        for (int idx = 0; idx < nofOutputs; idx++) {
            String portName = "out" + idx;
            outPortNames.add(portName);
            this.setOutPort(portName, new SbData());
        }
    }

    public SplitSb(String tag, int dimIndex, int nofOutputs, SbData input) {
        this(tag, dimIndex, nofOutputs);        
        Shape inMant = input.getMant();
        // This is a Java assert, so it is checked only when assertions are enabled;
        // calcOutputShape uses integer division and would drop any remainder.
        assert (Math.floorMod(inMant.getDimSizes(dimIndex), nofOutputs) == 0) :
                    "shape:" + inMant.toString() + " can't splplited to " + nofOutputs +
                    " on dim " + dimIndex;
        this.setInPort(inPort, input);
        calcOutputShape();
    }

    public SplitSb(SplitSb other) {
        super(other);
        dimIndex = other.getDimIndex();
        nofOutputs = other.getNofOutputs();
        // The copy refers to the same port-name list object as the original.
        outPortNames = other.getOutPortnames();
    }

    @Override
    public SplitSb copy() {
        return new SplitSb(this);
    }

    @Override
    public void calcOutputShape() {
        Shape inMant = ((SbData)this.getPortData(inPort)).getMant(); 
        // For example, mant [16,6] with dimIndex 1 and three outputs gives a length of 2 and mant
        // [16,2] for each output.
        int splitDimLength = inMant.getDimSizes(dimIndex) / nofOutputs;
        
        // Mant
        List<Integer> outMantDimSizes = new ArrayList<>(inMant.getDimSizes());
        outMantDimSizes.set(dimIndex, splitDimLength);
        Shape outMant = new Shape(outMantDimSizes);
        
        // Exp
        Shape inExp = ((SbData)this.getPortData(inPort)).getExp();
        List<Integer> outExpDimSizes = new ArrayList<>(inExp.getDimSizes());
        // An exponent dimension of size 1 is shared across the split dimension and stays 1. So exp
        // [16,6] becomes [16,2], while exp [16,1] stays [16,1].
        if (inExp.getDimSizes(dimIndex) != 1) {
            outExpDimSizes.set(dimIndex, splitDimLength);            
        }
        Shape outExp = new Shape(outExpDimSizes);

        for (int idx = 0; idx < nofOutputs; idx++) {
            // Each port gets a new SbData, but all of them are built on the same Shape objects.
            SbData output = new SbData(outMant, outExp);
            this.setOutPort(outPortNames.get(idx), output);
        }             
    }

    public int getDimIndex() {
        return this.dimIndex;
    }

    public void setDimIndex(int dimIndex) {
        this.setParamData("dimIndex", new Param(dimIndex));
        this.dimIndex = dimIndex;
    }

    public int getNofOutputs() {
        return this.nofOutputs;
    }

    public void setNofOutputs(int nofOutputs) {
        this.setParamData("nofOutputs", new Param(nofOutputs));
        this.nofOutputs = nofOutputs;
    }

    public List<String> getOutPortnames() {
        return this.outPortNames;
    }
}
