/*
 * Expands each SimdAddZp node of a graph into a subgraph that pads every SIMD vector of a tensor
 * with zero points and then masks the padded lanes. exec wraps replaceAll with the stage's graph
 * dumps. replaceAll works on a copy of the input graph, calls replaceOne for every node it finds
 * and, after each replacement, runs the DMaskSubTensorConvert stage on the result. replaceOne
 * derives the split sizes from the node's unpadded dim0 and the input SIMD size. It then builds a
 * chain of placeholder, one DeAttach per split, Mixer, Slice and MaskSubTensor, swaps that chain
 * in for the node and reruns descriptor inference.
 */
package converter.stages.boxes.general;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.DeAttachBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorBox;
import dsp.etdmodel.newboxes.boxes.MixerBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SimdAddZpBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * Add zeropoint to a tensor according to simd size
 * ----------------------------------------------------
 * Input:  tensor [N]
 * Output: tensor [N]
 *
 * SimdAddZp -> DeAttach -> Mixer -> Slice -> MaskSubTensor
 */
public class DSimdAddZpConvert extends ConverterStage {
    // Const
    public static final int Simd32 = 32;

	public DSimdAddZpConvert() {
		super("SimdAddZpConvert");
	}

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /** Replace all SimdAddZp across the graph */
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of SimdAddZpConvert");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected once, and each node is looked up again by tag in outGraph, because
        // outGraph is reassigned after every replacement.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new SimdAddZpBox("").getNodeType());
        for (int idx = 0; idx < foundTags.size(); idx++){
            SimdAddZpBox curNode = (SimdAddZpBox)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
            // The mask conversion runs once per replaced node, so each new MaskSubTensor is
            // lowered before the next SimdAddZp is expanded.
            ConverterStage converterStage = new ConverterStage("outGraphAfterMaskSubTensor_genSbGraph");
            outGraph = converterStage.execStep(new DMaskSubTensorConvert(),outGraph);
        }
        return outGraph;
    }

    /** Replace a single SimdAddZp instance within the graph
     * while still preserving the data under the original return name. */
    public static NodeGraph replaceOne(NodeGraph inGraph, SimdAddZpBox origSimdAddZp) {
        /*build output Tensor  */
        DTensorDesc ifmap = (DTensorDesc) origSimdAddZp.getPortData(origSimdAddZp.getInPortName());
        DTensorDesc ofmap = (DTensorDesc) origSimdAddZp.getPortData(origSimdAddZp.getOutPortName());

        /*get sizes , vec product of dimentions other that first*/
        Integer elementsPerVec = ifmap.getSimdSize();
        int dim0WithotZp = origSimdAddZp.getDim0WithotZp();
        // dim0 is rounded up to a whole number of vectors; e.g. dim0WithotZp=30 with 32 elements
        // per vector gives dim0WithZp=32 and dim1Vec=1.
        int dim0WithZp = (int) Math.ceil((double) dim0WithotZp / elementsPerVec) * elementsPerVec;
        int dim1Vec = dim0WithZp / elementsPerVec;
        int dim2value = origSimdAddZp.getDim1value();
        int outputSize = Calc.vecProduct(ofmap.getShape());
        int totalSize = Calc.vecProduct(ifmap.getShape());

        // Number of padding elements in the last vector of a row: 32-30=2 in the example.
        int overlap1st = (int) Math.ceil((double) dim0WithotZp / elementsPerVec) * elementsPerVec - dim0WithotZp;
        // The split count is simd/overlap when the overlap divides simd and simd otherwise, and
        // the second test overrides both when simd-overlap divides simd; with overlap 2 the first
        // test gives 16, and 32%30 leaves it at 16.
        int nofDeAttach = elementsPerVec % overlap1st == 0 ? elementsPerVec / overlap1st : elementsPerVec;
        nofDeAttach = elementsPerVec % (elementsPerVec - overlap1st) == 0 ? elementsPerVec / (elementsPerVec - overlap1st) : nofDeAttach;
        // With dim2value=10 and 16 splits, dim2Slice would be 1 and indices 10..15 would get a
        // dim2 length of 0, so the count is capped at 10.
        if ((dim2value < elementsPerVec) && (nofDeAttach <= elementsPerVec) && (nofDeAttach > dim2value)) {
            // special case when nofDeAttach must not be greater than dim2value
            nofDeAttach = dim2value;
        }
        // The list ends up as [simd, ov, 2ov mod simd, ..., (n-1)ov mod simd], with 0 replaced by
        // simd, giving one entry per DeAttach when n is at least 2; with ov=2 and n=16 it is
        // [32,2,4,...,30].
        List<Integer> overlapList = new ArrayList<>();
        overlapList.add(overlap1st);
        for (int deattachIdx = 1; deattachIdx < (nofDeAttach - 1); deattachIdx++) {
            int overlapTemp = overlap1st * (deattachIdx + 1) % elementsPerVec;
            overlapTemp = (overlapTemp == 0) ? elementsPerVec : overlapTemp;
            overlapList.add(overlapTemp);
        }
        overlapList.add(0, elementsPerVec);
        // Each DeAttach takes ceil(dim2value/n) entries of dim2, or 1 when dim2value is 0; e.g. 64
        // over 16 splits gives 4.
        int dim2Slice = (dim2value == 0) ? 1 : (int) Math.ceil((double) dim2value / (double) nofDeAttach);

        /*build Sub-Graph*/
        NodeGraph sg = new NodeGraph();
        //placeholder
        dsp.etdmodel.newboxes.boxes.PlaceHolderBox ifmapPh = new dsp.etdmodel.newboxes.boxes.PlaceHolderBox("ifmapPh", ifmap);
        sg.addNode(ifmapPh);
        //DeAttach
        int offsetDim1 = 0;
        int overlapInSimd = 0;
        int oneOrZeroAddition = 1;
        MixerBox mixerDetach = new MixerBox("mixer", Arrays.asList(1, nofDeAttach));
        sg.addNode(mixerDetach);
        // Second-dimension increment shared by all DeAttach boxes, computed in integer arithmetic:
        // 30*16/32 = 15 in the example.
        Integer incLastDim = dim0WithotZp * nofDeAttach / elementsPerVec;
        for (int deattachIdx = 0; deattachIdx < nofDeAttach; deattachIdx++) {
            if (deattachIdx > 0) {
                // Index 0 keeps the initial 1; later splits add one zero point on dim1 and shorten
                // by one only when their overlap is at least dim0WithotZp % simd, which in the
                // example is only index 15 (overlap 30 against 30).
                oneOrZeroAddition = overlapList.get(deattachIdx) >= (dim0WithotZp % elementsPerVec) ? 1 : 0;//TODO : check the added zps - dim0WithotZp % elementsPerVec
            }
            int addZpD1 = oneOrZeroAddition, addZpD2 = 0;
            int lengthDim1 = dim1Vec + 1 - addZpD1;//if nofDeAttach == elementsPerVec added 2Zp around otherwise 1Zp at the end TODO : is it true only for dim1==simd size
            /*special case for Attach/DeAttach*/
            List<Integer> offsetDetch = new ArrayList<>(Arrays.asList(offsetDim1, 0));
            List<Integer> incDetch = new ArrayList<>(Arrays.asList(1, incLastDim));
            List<Integer> lengthDetch = new ArrayList<>(Arrays.asList(lengthDim1, dim2Slice));
            List<Integer> addZp = new ArrayList<>(Arrays.asList(0, 0));
            // check the length doesnt get out of bound
            if (offsetDetch.get(0) + lengthDetch.get(0) > totalSize){
                addZpD1 = offsetDetch.get(0) + lengthDetch.get(0) - totalSize ;
                lengthDetch.set(0,lengthDetch.get(0)-addZpD1);
            }
            // Spreads the dim2 remainder over the leading splits: dim2value=10 with n=4 gives
            // dim2Slice=3, and indices 2 and 3 drop to 2, so 3+3+2+2=10.
            if ((deattachIdx >= (dim2value % nofDeAttach)) && ((dim2value % nofDeAttach) > 0)) {
                addZpD2 = 0;
                lengthDetch.set(1, lengthDetch.get(1) - 1);//removed last zero
            }
            addZp.set(0, addZpD1);
            addZp.set(1, addZpD2);
            DeAttachBox deattach = new DeAttachBox("deattach" + deattachIdx, ifmap, offsetDetch, incDetch, lengthDetch, addZp, overlapList.get(deattachIdx));
            sg.addNode(deattach);
            sg.addEdge(ifmapPh, deattach, new EdgeInfo(ifmapPh.getOutPortName(), deattach.getInPortName()));
            //build mixer
            String mixerPortName = mixerDetach.getInPortName(deattachIdx);
            mixerDetach.setInPort(mixerPortName, (DTensorDesc) deattach.getPortData(deattach.getOutPortName()));
            sg.addEdge(deattach, mixerDetach, new EdgeInfo(deattach.getOutPortName(), mixerPortName));
            // update offset of next deAttach
            overlapInSimd += dim0WithotZp;
            // The next split's dim1 offset becomes floor(dim0WithotZp*(k+1)/simd), so with 30 and
            // 32 the splits start at 0, 0, 1, 2, ...
            if (overlapInSimd >= dim0WithotZp) {
                overlapInSimd = 0;
                offsetDim1 = (int) Math.floor(dim0WithotZp * (deattachIdx + 1) / ((double) elementsPerVec / 1d));
            }
        }
        // The output descriptor is computed only after every input port has been set from its
        // DeAttach.
        mixerDetach.calcOutDesc();
        // OFMAP mem info copy
        ((DTensorDesc) mixerDetach.getPortData(mixerDetach.getOutPortName())).setMemInfo(ofmap.getMemInfo());
        // slice the mixer output down to the output size
        int dim0 = ((DTensorDesc) mixerDetach.getPortData(mixerDetach.getOutPortName())).getShape().get(0);
        // Takes outputSize/dim0 entries along dim1, starting at 0 with step 1, where dim0 is the
        // mixer output's first dimension, so the element count matches the original output.
        SliceBox sliceAfterConcat = new SliceBox("SliceAfterMixer", (DTensorDesc) mixerDetach.getPortData(mixerDetach.getOutPortName()),
                1, 0, 1, (outputSize / dim0));
        sliceAfterConcat.getOutPort().getLogicInfo().setUndefined();
        sg.addNode(sliceAfterConcat);
        sg.addEdge(mixerDetach, sliceAfterConcat, new EdgeInfo(mixerDetach.getOutPortName(), sliceAfterConcat.getInPortName()));
        //maskSubTensor
        int maskValInt = calcMask(overlap1st, elementsPerVec);
        MaskSubTensorBox maskSubTensorSb = new MaskSubTensorBox("MaskSubTensor", sliceAfterConcat.getOutPort(), maskValInt, 1, 1);
        maskSubTensorSb.setOutPort(maskSubTensorSb.getOutPortName(), ofmap);
        sg.addNode(maskSubTensorSb);
        sg.addEdge(sliceAfterConcat, maskSubTensorSb, new EdgeInfo(sliceAfterConcat.getOutPortName(), maskSubTensorSb.getInPortName()));
        //OutPorts map
        Map<String, Tuple2<Node, String>> portMap = new HashMap<>();
        // Binding the original ports to the placeholder input and the mask output lets the
        // replacer reconnect the surrounding edges to the subgraph ends.
        portMap.put(origSimdAddZp.getInPortName(), new Tuple2<>(ifmapPh, ifmapPh.getInPortName()));
        portMap.put(origSimdAddZp.getOutPortName(), new Tuple2<>(maskSubTensorSb, maskSubTensorSb.getOutPortName()));
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origSimdAddZp, sg, portMap, true);
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
        return inferedGraph;
    }

    /**
     * Builds a bit string lane by lane, with Simd32/elementsPerVec bits per lane: ones for the
     * first elementsPerVec-num lanes and zeros for the rest. The string is reversed so lane 0
     * lands in the low bits; num=2 with 32 lanes gives 0x3FFFFFFF, and num=4 with 16 lanes gives
     * 0x00FFFFFF. An equal count returns -1 (all 32 bits set) directly.
     */
    public static Integer calcMask(int num, int elementsPerVec) {
        if (num == elementsPerVec)
            return -1; // 0xFFFFFFFF
        String maskValString = "";
        for (int i = 0; i < elementsPerVec; i++) {
            if (i < (elementsPerVec - num)) {
                for (int bit = 0; bit < Simd32 / elementsPerVec; bit++)
                    maskValString = maskValString + "1";
            } else {
                for (int bit = 0; bit < Simd32 / elementsPerVec; bit++)
                    maskValString = maskValString + "0";
            }
        }
        String maskValStringReverse = new StringBuilder(maskValString).reverse().toString();
        return Integer.parseInt(maskValStringReverse, 2);
    }

    /**
     * Uses 32 lanes with one bit per lane.
     */
    public static Integer calcMask(int num) {
        return calcMask(num, Simd32);
    }

}
