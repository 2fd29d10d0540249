/*
 * Replaces every LayerBatchNormalizationBox in a graph with a subgraph of simpler boxes, then
 * re-infers tensor descriptors over the result. For each matched node, replaceOne builds a chain:
 * a SubAndMulFloatBox that subtracts mu and scales by the mantissa/exponent pair, then a
 * UniteDimBox, then the copy-permute stage from shiftSimdAxis, then a slice down to the logical HW
 * size, then batch normalization. When channels times SIMD size exceed 32, batch normalization and
 * its gamma/beta inputs are cut into channel slices whose outputs are concatenated. A port map
 * ties the original node's eight inputs and its output to subgraph ports, and BoxesReplacer
 * splices the subgraph in place of the node.
 */
package converter.stages.fln.layerNormalizationfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.BatchNormBox;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.CpPermutIntBox;
import dsp.etdmodel.newboxes.boxes.LayerBatchNormalizationBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newboxes.boxes.SubAndMulFloatBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DLayerBatchNormalizationConvertion extends ConverterStage {
    /**
     * Axis indices into the two-dimensional shapes after the UniteDimBox: HW at 0, channels at 1.
     * Every slice offset and length list and every concat axis below follows this order.
     */
    private static final int HW_DIM = 0;
    private static final int C_DIM = 1;

    public DLayerBatchNormalizationConvertion() {
        super("LayerBatchNormalizationConvertion");
    }

    /**
     * Wraps replaceAll between the base stage's writeInGraph and writeOutGraph calls.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);

        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Layer Batch Normalization");
        NodeGraph outGraph = inGraph;

        // Tags are collected once before any replacement. Each node is then fetched by tag from
        // the graph returned by the previous replaceOne. Descriptor inference runs once at the
        // end, over all inserted boxes together.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, LayerBatchNormalizationBox.class.getSimpleName());

        for (int idx = 0; idx < foundTags.size(); idx++) {
            LayerBatchNormalizationBox curNode = (LayerBatchNormalizationBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);

        }
        NodeGraph inferedGraph = InferenceBoxes.descInference(outGraph);

        return inferedGraph;
    }

    /**
     * Reads the original inputs by fixed index: ifmap, gamma, beta, gammaExp, betaExp, mu, then
     * the inverse-sqrt-variance mantissa and exponent. The portMap entries below map the same
     * indices. The method mutates inGraph and returns that same object.
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, LayerBatchNormalizationBox origNode) {
        DTensorDesc ifmap = origNode.getInPortData(0);
        DTensorDesc gamma = origNode.getInPortData(1);
        DTensorDesc beta = origNode.getInPortData(2);
        DTensorDesc gammaExp = origNode.getInPortData(3);
        DTensorDesc betaExp = origNode.getInPortData(4);
        DTensorDesc mu = origNode.getInPortData(5);
        DTensorDesc sqrtInvVarMant = origNode.getInPortData(6);
        DTensorDesc sqrtInvVarExp = origNode.getInPortData(7);
        int reluTrh = origNode.getParamData(LayerBatchNormalizationBox.reluThrParam).getInt();
        int batchNormExpIn = origNode.getParamData(LayerBatchNormalizationBox.batchNormExpInParam).getInt();
        // The logical size of the input's first SIMD axis becomes the HW length kept by NormSlice
        // and by each channel slice.
        int simdInIdx = origNode.getInPortData(0).getLogicInfo().getSimdAxis().get(0).axis;
        int hwLogicSize = origNode.getInPortData(0).getLogicSize(simdInIdx);

        NodeGraph sg = new NodeGraph();

        SubAndMulFloatBox normSb = new SubAndMulFloatBox("SubMuMulSqrtInvVar", ifmap, mu, sqrtInvVarMant, sqrtInvVarExp, batchNormExpIn);
        sg.addNode(normSb);

        UniteDimBox uniteDimBox = new UniteDimBox("uniteGroups", 1, normSb.getPortData(normSb.getOutPortName()));
        sg.addNode(uniteDimBox);
        sg.addEdge(normSb, uniteDimBox, new EdgeInfo(normSb.getOutPortName(), uniteDimBox.getInPortName()));

        DBox cpPermuteFinalNode = shiftSimdAxis(sg, uniteDimBox);
        // shiftSimdAxis returns either a single CpPermutIntBox, whose output port name is static,
        // or a ConcatBox, whose port name comes from the instance. The chosen name must match the
        // returned box, or the NormSlice edge has no valid source port.
        String cpPermuteFinalNodeOutPortName = (cpPermuteFinalNode instanceof ConcatBox) ? ((ConcatBox) cpPermuteFinalNode).getOutPortName() : CpPermutIntBox.outPort;

        List<Integer> incDims = new ArrayList<>(Arrays.asList(1, 1));
        List<Integer> offsetDims = new ArrayList<>(Arrays.asList(0, 0));
        // Offset 0,0 and step 1 keep the first hwLogicSize entries along HW and every channel of
        // the permuted tensor.
        List<Integer> lengthDims = new ArrayList<>(Arrays.asList(hwLogicSize, cpPermuteFinalNode.getPortData(cpPermuteFinalNodeOutPortName).getShape().get(C_DIM)));
        SliceBox hwDimslice = new SliceBox("NormSlice", offsetDims, incDims, lengthDims, cpPermuteFinalNode.getPortData(cpPermuteFinalNodeOutPortName));
        sg.addNode(hwDimslice);
        sg.addEdge(cpPermuteFinalNode, hwDimslice, new EdgeInfo(cpPermuteFinalNodeOutPortName, hwDimslice.getInPortName()));

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Counts channels in lanes. For example, SIMD size 4 with channel dim 6 gives 24, which is
        // handled by one BatchNormBox. Channel dim 20 gives 80 and takes the sliced branch.
        int channelsNum = hwDimslice.getOutPort().getSimdSize() * (int) hwDimslice.getOutPort().getShape().get(C_DIM);
        if (channelsNum <= 32) {
            BatchNormBox batchNormSb = new BatchNormBox("BatchNormalization", gamma, beta, gammaExp, betaExp, hwDimslice.getPortData(hwDimslice.getOutPortName()), reluTrh);
            sg.addNode(batchNormSb);
            sg.addEdge(hwDimslice, batchNormSb, new EdgeInfo(hwDimslice.getOutPortName(), "input"));

            // The ifmap and mu/scale inputs reconnect to normSb. Gamma, beta and their exponents
            // go straight to the single BatchNormBox by its port names.
            portMap.put(origNode.getInPortName(0), new Tuple2<>(normSb, SubAndMulFloatBox.inputPort));
            portMap.put(origNode.getInPortName(1), new Tuple2<>(batchNormSb, "gamma"));
            portMap.put(origNode.getInPortName(2), new Tuple2<>(batchNormSb, "beta"));
            portMap.put(origNode.getInPortName(3), new Tuple2<>(batchNormSb, "gammaExp"));
            portMap.put(origNode.getInPortName(4), new Tuple2<>(batchNormSb, "betaExp"));
            portMap.put(origNode.getInPortName(5), new Tuple2<>(normSb, SubAndMulFloatBox.subArgumentPort));
            portMap.put(origNode.getInPortName(6), new Tuple2<>(normSb, SubAndMulFloatBox.mulArgumentMantPort));
            portMap.put(origNode.getInPortName(7), new Tuple2<>(normSb, SubAndMulFloatBox.mulArgumentExpPort));

            portMap.put(origNode.getOutPortName(), new Tuple2<>(batchNormSb, batchNormSb.getOutPortName()));
        } else {
            List<BatchNormBox> batchNormBoxes = new ArrayList<>();
            // For example, channelsNum 80 gives ceil(80/32) = 3 slices.
            int numOfSlices = (int) Math.ceil(channelsNum / 32.0);
            // Gamma, beta and their exponents enter through placeholders, so each can fan out to
            // several SliceBoxes. The portMap in this branch routes the original parameter inputs
            // to these placeholders.
            PlaceHolderBox gammaPh = new PlaceHolderBox("gammaPh", gamma);
            sg.addNode(gammaPh);
            PlaceHolderBox gammaExpPh = new PlaceHolderBox("gammaExpPh", gammaExp);
            sg.addNode(gammaExpPh);
            PlaceHolderBox betaPh = new PlaceHolderBox("betaPh", beta);
            sg.addNode(betaPh);
            PlaceHolderBox betaExpPh = new PlaceHolderBox("betaExpPh", betaExp);
            sg.addNode(betaExpPh);
            // Each slice width is 32 divided by that tensor's own SIMD size, so one slice covers
            // at most 32 lanes. With SIMD 4, chSlice is 8. Gamma and beta may have other SIMD
            // sizes, so they get separate widths.
            int chSlice = 32 / hwDimslice.getOutPort().getSimdSize();
            int gammaSlice = 32 / gammaPh.getOutPort().getSimdSize();
            int betaSlice = 32 / betaPh.getOutPort().getSimdSize();
            List<Integer> inc = new ArrayList<>(Arrays.asList(1, 1));

            for(int i = 0; i < numOfSlices; i++) {
                List<Integer> chOffset = new ArrayList<>(Arrays.asList(0, i * chSlice));
                // The last slice takes only the remainder. For example, channel dim 20 with
                // chSlice 8 gives lengths 8, 8 and 4 at offsets 0, 8 and 16. The gamma and beta
                // lengths below follow the same rule.
                int numChannelsForThisSlice = Math.min(chSlice, (int) hwDimslice.getOutPort().getShape().get(C_DIM) - i * chSlice);
                List<Integer> chLength = new ArrayList<>(Arrays.asList(hwLogicSize, numChannelsForThisSlice));
                SliceBox chSliceBox = new SliceBox("SliceChBeforeBN" + i, chOffset, inc, chLength, hwDimslice.getPortData(hwDimslice.getOutPortName()));
                sg.addNode(chSliceBox);
                sg.addEdge(hwDimslice, chSliceBox, new EdgeInfo(hwDimslice.getOutPortName(), chSliceBox.getInPortName()));

                List<Integer> gammaOffset = new ArrayList<>(Arrays.asList(0, i * gammaSlice));
                int numGammasForThisSlice = Math.min(gammaSlice, (int) gammaPh.getOutPort().getShape().get(C_DIM) - i * gammaSlice);
                List<Integer> gammaLength = new ArrayList<>(Arrays.asList(1, numGammasForThisSlice));
                SliceBox gammaSliceBox = new SliceBox("SliceGammaBeforeBN" + i, gammaOffset, inc, gammaLength, gammaPh.getPortData(gammaPh.getOutPortName()));
                sg.addNode(gammaSliceBox);
                sg.addEdge(gammaPh, gammaSliceBox, new EdgeInfo(gammaPh.getOutPortName(), gammaSliceBox.getInPortName()));

                // gammaExp is cut with gamma's offset and length, and betaExp with beta's. Each
                // exponent slice therefore matches its partner only when both tensors have the
                // same channel count and SIMD size.
                SliceBox gammaExpSliceBox = new SliceBox("SliceGammaExpBeforeBN" + i, gammaOffset, inc, gammaLength, gammaExpPh.getPortData(gammaExpPh.getOutPortName()));
                sg.addNode(gammaExpSliceBox);
                sg.addEdge(gammaExpPh, gammaExpSliceBox, new EdgeInfo(gammaExpPh.getOutPortName(), gammaExpSliceBox.getInPortName()));

                List<Integer> betaOffset = new ArrayList<>(Arrays.asList(0, i * betaSlice));
                int numBetasForThisSlice = Math.min(betaSlice, (int) betaPh.getOutPort().getShape().get(C_DIM) - i * betaSlice);
                List<Integer> betaLength = new ArrayList<>(Arrays.asList(1, numBetasForThisSlice));
                SliceBox betaSliceBox = new SliceBox("SliceBetaBeforeBN" + i, betaOffset, inc, betaLength, betaPh.getPortData(betaPh.getOutPortName()));
                sg.addNode(betaSliceBox);
                sg.addEdge(betaPh, betaSliceBox, new EdgeInfo(betaPh.getOutPortName(), betaSliceBox.getInPortName()));

                SliceBox betaExpSliceBox = new SliceBox("SliceBetaExpBeforeBN" + i, betaOffset, inc, betaLength, betaExpPh.getPortData(betaExpPh.getOutPortName()));
                sg.addNode(betaExpSliceBox);
                sg.addEdge(betaExpPh, betaExpSliceBox, new EdgeInfo(betaExpPh.getOutPortName(), betaExpSliceBox.getInPortName()));

                // Each BatchNormBox is built from the descriptors of its own slices. The edges
                // below feed those slices to its named ports.
                BatchNormBox batchNormBox = new BatchNormBox("BatchNormalization" + i, gammaSliceBox.getOutPort(), betaSliceBox.getOutPort(),
                        gammaExpSliceBox.getOutPort(), betaExpSliceBox.getOutPort(), chSliceBox.getPortData(chSliceBox.getOutPortName()), reluTrh);
                batchNormBoxes.add(batchNormBox);
                sg.addNode(batchNormBox);
                sg.addEdge(chSliceBox, batchNormBox, new EdgeInfo(chSliceBox.getOutPortName(), "input"));
                sg.addEdge(gammaSliceBox, batchNormBox, new EdgeInfo(gammaSliceBox.getOutPortName(), "gamma"));
                sg.addEdge(gammaExpSliceBox, batchNormBox, new EdgeInfo(gammaExpSliceBox.getOutPortName(), "gammaExp"));
                sg.addEdge(betaSliceBox, batchNormBox, new EdgeInfo(betaSliceBox.getOutPortName(), "beta"));
                sg.addEdge(betaExpSliceBox, batchNormBox, new EdgeInfo(betaExpSliceBox.getOutPortName(), "betaExp"));
            }
            List<DTensorDesc> batchNormOutputsToConcat = new ArrayList<>();
            for(BatchNormBox b : batchNormBoxes) {
                batchNormOutputsToConcat.add(b.getPortData(b.getOutPortName()));
            }
            // Concatenates along the channel axis in slice order, with box i on concat input i,
            // which restores the full channel dimension.
            ConcatBox concatBox = new ConcatBox("concatBatchNorms", 1, false, batchNormOutputsToConcat);
            sg.addNode(concatBox);
            for(int i = 0; i < batchNormBoxes.size(); i++) {
                sg.addEdge(batchNormBoxes.get(i), concatBox, new EdgeInfo(batchNormBoxes.get(i).getOutPortName(), concatBox.getInPortName(i)));
            }

            // Same mapping as the single-box branch, except that parameter inputs go to the
            // placeholders and the node's output comes from the concat.
            portMap.put(origNode.getInPortName(0), new Tuple2<>(normSb, SubAndMulFloatBox.inputPort));
            portMap.put(origNode.getInPortName(1), new Tuple2<>(gammaPh, gammaPh.getInPortName()));
            portMap.put(origNode.getInPortName(2), new Tuple2<>(betaPh, betaPh.getInPortName()));
            portMap.put(origNode.getInPortName(3), new Tuple2<>(gammaExpPh, gammaExpPh.getInPortName()));
            portMap.put(origNode.getInPortName(4), new Tuple2<>(betaExpPh, betaExpPh.getInPortName()));
            portMap.put(origNode.getInPortName(5), new Tuple2<>(normSb, SubAndMulFloatBox.subArgumentPort));
            portMap.put(origNode.getInPortName(6), new Tuple2<>(normSb, SubAndMulFloatBox.mulArgumentMantPort));
            portMap.put(origNode.getInPortName(7), new Tuple2<>(normSb, SubAndMulFloatBox.mulArgumentExpPort));

            portMap.put(origNode.getOutPortName(), new Tuple2<>(concatBox, concatBox.getOutPortName()));
        }

        BoxesReplacer replaceNode = new BoxesReplacer();
        // Splices sg into inGraph in place of origNode, using portMap to reconnect the original
        // node's edges.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);

        return inGraph;
    }

    /**
     * Adds to sg the copy-permute stage fed by uniteDimBox and returns its last box, which the
     * caller connects onward. maxCopySize is COPY_MAX_DIM_SIZE_PADDING rounded down to a multiple
     * of the SIMD size; for instance, a limit of 100 with SIMD size 8 would give 96.
     */
    private static DBox shiftSimdAxis(NodeGraph sg, UniteDimBox uniteDimBox) {
        DTensorDesc ofmap = uniteDimBox.getOutPort();

        int simdSize = ofmap.getSimdSize();
        int maxCopySize = ChipSettings.COPY_MAX_DIM_SIZE_PADDING / simdSize * simdSize;

        int channels = (int) uniteDimBox.getPortData(uniteDimBox.getOutPortName()).getShape().get(C_DIM);
        List<Integer> axisOrder = new ArrayList<>(Arrays.asList(HW_DIM, C_DIM));
        // HW length counted in lanes, HW shape times SIMD size. Every CpPermutIntBox gets this
        // value together with axis order [HW_DIM, C_DIM].
        int hwDimSize = ((int) ofmap.getShape().get(HW_DIM)) * simdSize;

        // A channel dim no larger than maxCopySize needs only one permute box, fed straight from
        // uniteDimBox.
        if(channels <= maxCopySize) {
            CpPermutIntBox normReshapeSb = new CpPermutIntBox("NormReshape", uniteDimBox.getPortData(uniteDimBox.getOutPortName()), 1, hwDimSize, axisOrder, false);
            sg.addNode(normReshapeSb);
            sg.addEdge(uniteDimBox, normReshapeSb, new EdgeInfo(uniteDimBox.getOutPortName(), CpPermutIntBox.inPort));
            return normReshapeSb;
        }
        // Otherwise channels are cut into ceil(channels / maxCopySize) slices, each keeping the
        // full HW dim, with the last slice taking the remainder. For example, maxCopySize 96 and
        // 200 channels give slices of 96, 96 and 8 at offsets 0, 96 and 192.
        int numOfSlices = (int) Math.ceil(channels / (double) maxCopySize);
        List<Integer> maxCopyInc = new ArrayList<>(Arrays.asList(1, 1));
        List<CpPermutIntBox> cpPermuteIntBoxesBoxes = new ArrayList<>();
        for(int i = 0; i < numOfSlices; i++) {
            List<Integer> maxCopyOffset = new ArrayList<>(Arrays.asList(0, i * maxCopySize));
            int numChannelsForThisSlice = Math.min(maxCopySize, channels - i * maxCopySize);
            List<Integer> maxCopyLen = new ArrayList<>(Arrays.asList(ofmap.getShape().get(HW_DIM), numChannelsForThisSlice));
            SliceBox chSliceBox = new SliceBox("SliceChannelsForCP" + i, maxCopyOffset, maxCopyInc, maxCopyLen, uniteDimBox.getPortData(uniteDimBox.getOutPortName()));
            sg.addNode(chSliceBox);
            sg.addEdge(uniteDimBox, chSliceBox, new EdgeInfo(uniteDimBox.getOutPortName(), chSliceBox.getInPortName()));

            CpPermutIntBox normReshapeSb = new CpPermutIntBox("NormReshape" + i, chSliceBox.getPortData(chSliceBox.getOutPortName()), 1, hwDimSize, axisOrder, false);
            sg.addNode(normReshapeSb);
            sg.addEdge(chSliceBox, normReshapeSb, new EdgeInfo(chSliceBox.getOutPortName(), CpPermutIntBox.inPort));
            cpPermuteIntBoxesBoxes.add(normReshapeSb);
        }
        List<DTensorDesc> cpPermuteOutsToConcat = new ArrayList<>();
        for(CpPermutIntBox c : cpPermuteIntBoxesBoxes) {
            cpPermuteOutsToConcat.add(c.getPortData(CpPermutIntBox.outPort));
        }
        // The permuted slices are joined back along the channel axis in slice order, with box i on
        // concat input i.
        ConcatBox concatBox = new ConcatBox("concatChannels", 1, false, cpPermuteOutsToConcat);
        sg.addNode(concatBox);

        for(int i = 0; i < cpPermuteIntBoxesBoxes.size(); i++) {
            sg.addEdge(cpPermuteIntBoxesBoxes.get(i), concatBox, new EdgeInfo(CpPermutIntBox.outPort, concatBox.getInPortName(i)));
        }

        return concatBox;
    }
}
