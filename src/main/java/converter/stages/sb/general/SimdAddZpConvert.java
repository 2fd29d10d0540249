/*
 * Replaces every SimdAddZp node with a subgraph that builds its output from vectors. Several
 * deattach nodes each read a shifted window of the input, and a mixer interleaves their outputs. A
 * slice then trims the result to the output length, and a mask-sub-tensor node applies a lane mask
 * from calcMask. All sizes derive from elementsPerVec (dim 0 of the input) and the unpadded row
 * length. After each replacement, MaskSubTensorConvert runs over the whole graph.
 */
package converter.stages.sb.general;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.DeAttachSb;
import converter.stages.sb.blocks.MaskSubTensorSb;
import converter.stages.sb.blocks.MixerSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SimdAddZpSb;
import converter.stages.sb.blocks.SimdRemoveZpSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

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

public class SimdAddZpConvert extends ConverterStage {
    /**
     * Bits in one SIMD word; calcMask gives each lane Simd32/elementsPerVec of them.
     */
    public static final int Simd32 = 32;

    public SimdAddZpConvert() {
        super("SimdAddZpConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);

        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of SimdAddZpConvert");
        // Works on a new NodeGraph built from the input. Tags are found once, up front, and each
        // node is looked up by tag in the current graph, because every replaceOne returns a new
        // graph.
        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new SimdAddZpSb("").getNodeType());
        for (int i = 0; i < foundTags.size(); i++) {
            SimdAddZpSb curNode = (SimdAddZpSb) outGraph.getNodeByTag(foundTags.get(i));
            outGraph = replaceOne(outGraph, curNode);

            {
                // This lowering runs after every single replacement, so the MaskSubTensor node
                // just added is converted before the next SimdAddZp is handled.
                ConverterStage converterStage = new ConverterStage("outGraphAfterMaskSubTensor_genSbGraph");
                outGraph = converterStage.execStep(new MaskSubTensorConvert(), outGraph);
            }

        }

        // end of all conversions
        return outGraph;

    }

    public static NodeGraph replaceOne(NodeGraph inGraph, SimdAddZpSb origSimdAddZp) {

        SbData ifmap = (SbData) origSimdAddZp.getPortData(SimdAddZpSb.inPort);
        SbData ofmap = (SbData) origSimdAddZp.getPortData(SimdAddZpSb.outPort);
        Integer elementsPerVec = ifmap.getMant().getDimSizes(0);
        int dim0WithotZp = origSimdAddZp.getDim0WithotZp();
        // Example used below: elementsPerVec 32 and dim0WithotZp 40 give dim0WithZp 64 and dim1Vec
        // 2.
        int dim0WithZp = (int) Math.ceil(((double) dim0WithotZp / elementsPerVec.intValue())) * elementsPerVec.intValue();
        int dim1Vec = dim0WithZp / elementsPerVec.intValue();
        int dim2value = origSimdAddZp.getDim1value();

        int outputSize = ofmap.getMant().getTotalSize() / elementsPerVec.intValue();

        // Count of input vectors (all dims after dim 0), used to clip each deattach window at the
        // end of the input.
        int totalSizefromDim1 = ifmap.getMant().getTotalSize() / ifmap.getMant().getDimSizes(0);

        // Padding that rounds a row up to whole vectors: 64 - 40 = 24. It must be nonzero, because
        // the next line takes a modulo by it.
        int overlap1st = (int) Math.ceil(((double) dim0WithotZp / elementsPerVec.intValue())) * elementsPerVec.intValue() - dim0WithotZp;

        // With 24, 32 % 24 is not 0, so the first guess is 32. The next line finds 32 % 8 == 0 and
        // gives 4: four rows of 40 span exactly five vectors of 32.
        int nofDeAttach = (elementsPerVec.intValue() % overlap1st == 0) ? (elementsPerVec.intValue() / overlap1st) : elementsPerVec.intValue();

        nofDeAttach = (elementsPerVec.intValue() % (elementsPerVec.intValue() - overlap1st) == 0) ? elementsPerVec.intValue() / (elementsPerVec.intValue() - overlap1st) : nofDeAttach;

        // When there are fewer rows than lanes, no more deattaches than rows (dim2value) are
        // created.
        if ((dim2value < elementsPerVec.intValue()) && (nofDeAttach <= elementsPerVec.intValue()) && (nofDeAttach > dim2value)) {
            nofDeAttach = dim2value;
        }

        List<Integer> overlapList = new ArrayList<>();
        overlapList.add(overlap1st);
        for (int i = 1; i < nofDeAttach - 1; i++) {
            int overlapTemp = overlap1st * (i + 1) % elementsPerVec.intValue();
            overlapTemp = (overlapTemp == 0) ? elementsPerVec.intValue() : overlapTemp;
            overlapList.add(overlapTemp);
        }
        overlapList.add(0, elementsPerVec);

        // Rows per deattach, rounded up: 10 rows over 4 deattaches gives 3.
        int dim2Slice = (dim2value == 0) ? 1 : (int) Math.ceil(((double) dim2value / (double) nofDeAttach));

        // /////////////////////////
        // Create layer graph
        // /////////////////////////
        NodeGraph sg = new NodeGraph();

        // add place holders
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        sg.addNode(ifmapPh);

        //////////////////////////////////////////////////////////
        // Create DeAttach nodes
        //////////////////////////////////////////////////////////
        int offsetDim1 = 0;
        int overlapInSimd = 0;
        int oneOrZeroAddition = 1;

        MixerSb mixerDetach = new MixerSb("mixer", Arrays.asList(1, 1, nofDeAttach));
        sg.addNode(mixerDetach);

        // Step along dim 2 for each deattach: 40 * 4 / 32 = 5, the vectors spanned by one round of
        // nofDeAttach rows.
        Integer incLastDim = (dim0WithotZp * (nofDeAttach)) / elementsPerVec.intValue();

        for (int i = 0; i < nofDeAttach; i++) {

            if (i > 0) {
                // The first deattach always gets 1. A later one gets 1 only when its overlap is at
                // least dim0WithotZp % elementsPerVec (8 in the example, so all four get 1). A 1
                // shortens lengthDim1 from dim1Vec + 1 to dim1Vec.
                oneOrZeroAddition = (overlapList.get(i) >= (dim0WithotZp % (elementsPerVec.intValue()))) ? 1 : 0;
            }
            int addZpD1 = oneOrZeroAddition;
            int addZpD2 = 0;
            Integer lengthDim1 = dim1Vec + 1 - addZpD1;


            List<Integer> offsetDetch = new ArrayList<>(Arrays.asList(0, (offsetDim1), 0));
            List<Integer> incDetch = new ArrayList<>(Arrays.asList(1, 1, incLastDim));
            List<Integer> lengthDetch = new ArrayList<>(Arrays.asList(elementsPerVec, lengthDim1, dim2Slice));
            List<Integer> addZp = new ArrayList<>(Arrays.asList(0, 0, 0));

            // A window that would run past the last input vector is shortened, and the overflow
            // count replaces addZpD1.
            if ((offsetDetch.get(1) + lengthDetch.get(1)) > totalSizefromDim1) {
                addZpD1 = offsetDetch.get(1) + lengthDetch.get(1) - totalSizefromDim1;
                lengthDetch.set(1, (lengthDetch.get(1) - (addZpD1)));
            }

            // Spreads the row remainder. With 10 rows over 4 deattaches the remainder is 2, so
            // deattaches 2 and 3 get length 2 and one pad row each: 3 + 3 + 2 + 2 = 10.
            if (i >= (dim2value % nofDeAttach) && ((dim2value % nofDeAttach) > 0)) {
                addZpD2 = 1;
                lengthDetch.set(2, lengthDetch.get(2) - 1);
            }

            addZp.set(1, addZpD1);
            addZp.set(2, addZpD2);

            DeAttachSb deattach = new DeAttachSb("deattach" + i, ifmap, offsetDetch, incDetch, lengthDetch, addZp, overlapList.get(i));
            sg.addNode(deattach);
            sg.addEdge(ifmapPh, deattach, new EdgeInfo(PlaceHolderSb.outPort, DeAttachSb.inputPort));

            //////////////////////////////////////////////////////
            // connect the mixer
            /////////////////////////////////////////////////////
            String mixerPortName = mixerDetach.getInPortNames().get(i);
            // Mixer input i takes the output data of deattach i, so the mixer's port order follows
            // deattach order.
            mixerDetach.setInPort(mixerPortName, (SbData) (deattach.getPortData(DeAttachSb.outputPort)));
            sg.addEdge(deattach, mixerDetach, new EdgeInfo(DeAttachSb.outputPort, mixerPortName));

            // The next window starts at vector floor(dim0WithotZp * (i + 1) / elementsPerVec),
            // which gives offsets 1, 2 and 3 for 40 and 32.
            overlapInSimd += dim0WithotZp;
            if (overlapInSimd >= dim0WithotZp) {
                overlapInSimd = 0;
                offsetDim1 = (int) Math.floor(dim0WithotZp * (i + 1) / ((elementsPerVec.intValue()) / 1.0));
            }
        }

        // The output shape is computed only after every input port is set. Its dim 1 divides
        // outputSize (the number of output vectors) to give the slice length on dim 2.
        mixerDetach.calcOutputShape();
        int dim1 = ((SbData) (mixerDetach.getPortData(MixerSb.outPort))).getMant().getDimSizes(1);
        SliceSb sliceAfterConcat =
                new SliceSb("SliceAfterMixer", (SbData) (mixerDetach.getPortData(MixerSb.outPort)), 2, 0, 1, outputSize / dim1);
        sg.addNode(sliceAfterConcat);
        sg.addEdge(mixerDetach, sliceAfterConcat, new EdgeInfo(MixerSb.outPort, SliceSb.inPort));

        //////////////////////////////////////////////////////////
        // Add Mask Sub Tensor
        //////////////////////////////////////////////////////////
        int maskValInt = calcMask(overlap1st, elementsPerVec);
        MaskSubTensorSb maskSubTensorSb =
                new MaskSubTensorSb("MaskSubTensor", ofmap, maskValInt, 1, 1);
        sg.addNode(maskSubTensorSb);
        sg.addEdge(sliceAfterConcat, maskSubTensorSb, new EdgeInfo(SliceSb.outPort, MaskSubTensorSb.inPort));


        // create the port mapping
        // mapping key is the port of the replaced node
        // value is tuple of sub-graph node , sub-graph node port
        Map<String, Tuple2<Node, String>> portMap = new HashMap<String, Tuple2<Node, String>>();
        // The replaced node's input is bound to the placeholder, and its output to the mask node.
        portMap.put(SimdRemoveZpSb.inPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(SimdRemoveZpSb.outPort, new Tuple2<Node, String>(maskSubTensorSb, MaskSubTensorSb.outPort));

        /// replace the SimdAddZp node
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origSimdAddZp, sg, portMap, true);

        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

        return inferedGraph;
    }

    /////////////////////////////////
    // Calc the mask for the output slice
    /////////////////////////////////
    public static Integer calcMask(int num, int elementsPerVec) {
        if (num == elementsPerVec) {
            return -1;
        } else {
            String maskValString = "";
            for (int i = 0; i < elementsPerVec; i++) {
                if (i < elementsPerVec - num) {
                    for (int bit = 0; bit < (Simd32 / elementsPerVec); bit++) {
                        maskValString += "1";
                    }
                } else {
                    for (int bit = 0; bit < (Simd32 / elementsPerVec); bit++) {
                        maskValString += "0";
                    }
                }
            }
            String maskValStringReverse = new StringBuilder(maskValString).reverse().toString();
            return Integer.parseInt(maskValStringReverse, 2);
        }
    }

    /**
     * One bit per lane over 32 lanes.
     */
    public static Integer calcMask(int num) {
        return calcMask(num, Simd32);
    }
}
