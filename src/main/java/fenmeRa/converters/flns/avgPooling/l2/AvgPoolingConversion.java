/*
 * Rewrites each graph node whose type name is FlnBox into an equivalent subgraph of small
 * average-pooling boxes. exec writes the graph before and after calling replaceAll, and replaceAll
 * hands each found node to replaceOne, which edits the given graph in place and returns it.
 * replaceOne first trims bottom and right padding so the padded size ends on a window, then asks
 * TileBreakAlgorithm for an overlapping tiling. For each channel and tile it slices the input,
 * pools the slice with tile-local padding, and concatenates results across width, then height,
 * then channels. A 4-d input is reduced to 3-d before slicing and reshaped after the channel
 * concat, and BoxesReplacer splices the subgraph in place of the original node through a port map.
 */
package fenmeRa.converters.flns.avgPooling.l2;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;
import converter.stages.sb.blocks.MaxPoolingSb;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.AvgPoolingBox;
import dsp.etdmodel.newboxes.boxes.AvgPoolingNoDhBox;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newboxes.boxes.SplitDimBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DAvgPoolingL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.math.general.TileBreakAlgorithm;
import services.math.general.TileBreakConstraintEnum;
import services.math.general.TileBreakResultTuple;

/**
 * Holds no state of its own; the conversion lives in static methods, so replaceAll and replaceOne
 * can be called without an instance.
 */
public class AvgPoolingConversion extends ConverterStage{
    public AvgPoolingConversion() {
        super(AvgPoolingConversion.class.getSimpleName());
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        // The graph returned is the same object that was passed in, because replaceOne modifies
        // its argument and returns it.
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting conversion of AvgPooling Fln");
        NodeGraph outGraph = inGraph;
        // Tags are collected once before any replacement; each tag is then resolved against the
        // current graph and cast to FlnBox.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        for (int idx=0; idx<foundTags.size(); idx++){
            FlnBox curNode = (FlnBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * Expects origNode to carry int params kernelH, kernelW, strideH, strideW, zpHTop, zpHLow,
     * zpWLeft, zpWRight and outShift, plus ports lutH, lutW and the ifmap, whose shape is [H, W,
     * C] or [N, H, W, C].
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode){
        // parameter units
        int kernelH = origNode.getParamData("kernelH").getInt();
        int kernelW = origNode.getParamData("kernelW").getInt();
        int strideH = origNode.getParamData("strideH").getInt();
        int strideW = origNode.getParamData("strideW").getInt();
        int padTop = origNode.getParamData("zpHTop").getInt();
        int padBot = origNode.getParamData("zpHLow").getInt();
        int padLeft = origNode.getParamData("zpWLeft").getInt();
        int padRight = origNode.getParamData("zpWRight").getInt();
        int outShift = origNode.getParamData("outShift").getInt();
        DTensorDesc lutH = (DTensorDesc) origNode.getPortData("lutH");
        DTensorDesc lutW = (DTensorDesc) origNode.getPortData("lutW");
        // Input units
        DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(DAvgPoolingL2P.ifmapName);
        List<Integer> ifmapShape = ifmap.getShape();
        // Only the rank decides the layout: rank 4 is read as [batch, H, W, C], any other rank as
        // [H, W, C] from index 0.
        boolean isBatchMode = ifmapShape.size() == 4;
        int ifmapHeight = ifmapShape.get(isBatchMode ? 1 : 0);
        int ifmapWidth = ifmapShape.get(isBatchMode ? 2 : 1);
        int ifMapChannels = ifmapShape.get(isBatchMode ? 3 : 2);

        // asymmetric padding equalizing
        int deltaPadH = Calc.trustedFloorMod(ifmapHeight + padTop + padBot - (kernelH - strideH),strideH);
        int deltaPadW = Calc.trustedFloorMod(ifmapWidth + padLeft + padRight - (kernelW - strideW), strideW);
        padBot = padBot-deltaPadH;
        padRight = padRight-deltaPadW;
        // When the excess exceeds the bottom padding, the rest comes off real rows: in the example
        // height drops to 7 and padBot to 0, still giving 3 windows, and the trailing input row is
        // never sliced.
        if (padBot < 0){
            ifmapHeight = ifmapHeight + padBot;
            padBot = 0;
        }
        if (padRight < 0){
            ifmapWidth = ifmapWidth + padRight;
            padRight = 0;
        }
        // After trimming, padded size minus kernel is a multiple of stride in both axes; these
        // padded sizes drive the tile break and the per-tile padding math.
        int ifmapHPadded = ifmapHeight + padTop + padBot;
        int ifmapWPadded = ifmapWidth + padLeft + padRight;

        // Tile extracting and expressing
        TileBreakResultTuple tB = TileBreakAlgorithm.getL1TileBreak(ifmapHPadded, ifmapWPadded, kernelH, kernelW, strideH, strideW,
                1, ifMapChannels, 1, FlnType.AvgPool, TileBreakConstraintEnum.NoConstraint, 1,
                0, false, false, ifMapChannels, 8);

        // ------------------------------------- Create Sub Graph -------------------------------------------

        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // ------------------------- Create Place Holder Boxes and connector boxes --------------------------
        PlaceHolderBox ifmapPh = new PlaceHolderBox("ifmapPh", ifmap);
        sg.addNode(ifmapPh);
        // These two track whichever box yields the 3-d [H, W, C] tensor every slice reads: the
        // placeholder itself, or the UniteDimBox on axis 0 in batch mode.
        DBox inputBoxNoBatch = ifmapPh;
        String inputBoxNoBatchOutPortName = ifmapPh.getOutPortName();
        if (isBatchMode){
            UniteDimBox removeBatchBox = new UniteDimBox("Remove Batch", 0, (DTensorDesc) ifmapPh.getPortData(ifmapPh.getOutPortName()));
            sg.addNode(removeBatchBox);
            sg.addEdge(ifmapPh, removeBatchBox, new EdgeInfo(ifmapPh.getOutPortName(),
                    removeBatchBox.getInPortName()));
            inputBoxNoBatch = removeBatchBox;
            inputBoxNoBatchOutPortName = removeBatchBox.getOutPortName();
        }
        // The LUT placeholders get no tensor descriptor; the lutH and lutW descriptors go straight
        // into each pooling box, and the placeholders only carry the edges.
        PlaceHolderBox lutHPh = new PlaceHolderBox("lutHPh");
        sg.addNode(lutHPh);
        PlaceHolderBox lutWPh = new PlaceHolderBox("lutWPh");
        sg.addNode(lutWPh);


        // ------------------------------------------- construct -----------------------------------------------
        List<ConcatBox> concatHBoxList = new ArrayList<>();
        //  Channel level
        for (int ch = 0; ch < ifMapChannels; ch++) {
            // Height level
            int numHTiles = tB.getLastTileH() > 0 ? tB.getNumEqualTilesH() + 1 : tB.getNumEqualTilesH();
            // The tile counts are the equal tiles plus one shorter trailing tile when getLastTile
            // is positive; they do not depend on ch, so every channel uses the same grid and
            // collects one width concat per tile row.
            List<ConcatBox> concatWBoxList = new ArrayList<>();
            for (int tileH = 0; tileH < numHTiles; tileH++) {
                //  Width Level
                int numWTiles = tB.getLastTileW() > 0 ? tB.getNumEqualTilesW() + 1 : tB.getNumEqualTilesW();
                List<AvgPoolingNoDhBox> avgPoolingNoDhBoxList = new ArrayList<>();
                for (int tileW = 0; tileW < numWTiles; tileW++) {
                    // Add extra tile-level padding to current tile based on its original location - into the padding of the original tile or just zero
                    int tileHSize = tileH == (numHTiles - 1) && tB.getLastTileH() > 0 ? tB.getLastTileH() : tB.getEqualTilesLengthH();
                    int tileWSize = tileW == (numWTiles - 1) && tB.getLastTileW() > 0 ? tB.getLastTileW() : tB.getEqualTilesLengthW();
                    // Tiles start every equal length minus cross section, so neighbours overlap
                    // and windows spanning a seam are kept: length 5 and cross section 1 give
                    // padded starts 0, 4, 8.
                    int offsetH = tileH * (tB.getEqualTilesLengthH() - tB.getCrossSectionH());
                    int offsetW = tileW * (tB.getEqualTilesLengthW() - tB.getCrossSectionW());
                    // Each tile pad is the part of the global pad the tile covers: with padTop 1,
                    // the tile at 0 gets 1 and the tile at 4 gets 0; tilePadBot is positive only
                    // near the padded bottom, e.g. padded height 12, padBot 2, a tile at 8 of size
                    // 4 gets 2.
                    int tilePadTop = Math.max(padTop - offsetH, 0);
                    int tilePadBot = Math.max(padBot - (ifmapHPadded - (offsetH + tileHSize)),0);
                    int tilePadLeft = Math.max(padLeft - offsetW, 0);
                    int tilePadRight = Math.max(padRight - (ifmapWPadded - (offsetW + tileWSize)), 0);
                    // extract tile from L2 memory
                    offsetH = Math.max(offsetH-padTop, 0);
                    offsetW = Math.max(offsetW-padLeft, 0);
                    tileHSize = tileHSize - tilePadTop-tilePadBot;
                    tileWSize = tileWSize - tilePadLeft-tilePadRight;
                    // Unit steps and a channel length of 1 mean each pooling box sees one channel
                    // of one tile.
                    List<Integer> ifmapOffset = Arrays.asList(offsetH, offsetW, ch);
                    List<Integer> ifmapInc = Arrays.asList(1, 1, 1);
                    List<Integer> ifmapLength = Arrays.asList(tileHSize, tileWSize, 1);
                    // Combining channel and tile indices keeps slice and pooling box names
                    // distinct across the triple loop.
                    String tag = ch + "TileH" + tileH + "TileW" + tileW;
                    SliceBox ifmapSliceCh = new SliceBox("ifmapSliceCh"+tag, ifmapOffset, ifmapInc, ifmapLength, (DTensorDesc) inputBoxNoBatch.getPortData(inputBoxNoBatchOutPortName));
                    // build avgPool for that tile
                    AvgPoolingNoDhBox avgPoolingNoDhBox = new AvgPoolingNoDhBox("avgPooling"+tag, ifmapSliceCh.getOutPort(), lutH, lutW, kernelH, kernelW, strideH, strideW,
                               tilePadTop,tilePadBot, tilePadLeft, tilePadRight, outShift);
                    avgPoolingNoDhBoxList.add(avgPoolingNoDhBox);

                    //  ** connect avgPoolingNoDh graph **
                    // add nodes
                    sg.addNode(ifmapSliceCh);
                    sg.addNode(avgPoolingNoDhBox);
                    // add edges
                    sg.addEdge(inputBoxNoBatch, ifmapSliceCh, new EdgeInfo(inputBoxNoBatchOutPortName,ifmapSliceCh.getInPortName()));
                    sg.addEdge(ifmapSliceCh, avgPoolingNoDhBox, new EdgeInfo(ifmapSliceCh.getOutPortName(),MaxPoolingSb.inPort));
                    // Both LUT placeholders fan out to every pooling box, so all tiles and
                    // channels share the same LUT inputs.
                    sg.addEdge(lutHPh, avgPoolingNoDhBox, new EdgeInfo(lutHPh.getOutPortName(),AvgPoolingNoDhBox.lutHPort));
                    sg.addEdge(lutWPh, avgPoolingNoDhBox, new EdgeInfo(lutWPh.getOutPortName(), AvgPoolingNoDhBox.lutWPort));
                }
                // ------------------------ width concat ------------------------
                // prepare input ports for hFlns
                List<DTensorDesc>avgPoolNoDhBoxOutList = new ArrayList<>();
                // Descriptors are gathered in box order and edge i targets port "input" + i, so
                // the concat's descriptor list and its input ports line up.
                for (AvgPoolingNoDhBox avgPoolBox:avgPoolingNoDhBoxList){
                    avgPoolNoDhBoxOutList.add((DTensorDesc) avgPoolBox.getPortData(AvgPoolingBox.outPort));
                }
                // Axis 1 is width in the 3-d layout, so this joins one tile row's pooled outputs
                // left to right.
                ConcatBox concatWBox = new ConcatBox("ConcatTilesW",1, false, avgPoolNoDhBoxOutList);
                concatWBoxList.add(concatWBox);
                // add node
                sg.addNode(concatWBox);
                // connect boxes + pass ports
                for (int i = 0; i < avgPoolingNoDhBoxList.size(); i++) {
                    sg.addEdge(avgPoolingNoDhBoxList.get(i), concatWBox, new EdgeInfo(AvgPoolingBox.outPort, "input" + i));
                }
            }
            // ------------------------ height concat ------------------------
            // prepare
            List<DTensorDesc> concatWBoxOutList = new ArrayList<>();
            for (ConcatBox concatWBox:concatWBoxList){
                concatWBoxOutList.add((DTensorDesc) concatWBox.getPortData(concatWBox.getOutPortName()));
            }
            // Axis 0 stacks the tile rows of one channel in tileH order, giving that channel's
            // full pooled plane.
            ConcatBox concatHBox = new ConcatBox("ConcatTilesH",0, false, concatWBoxOutList);
            concatHBoxList.add(concatHBox);
            // add nodes
            sg.addNode(concatHBox);
            // connect boxes + pass ports
            for (int i = 0; i < concatWBoxList.size(); i++) {
                sg.addEdge(concatWBoxList.get(i), concatHBox, new EdgeInfo(concatWBoxList.get(i).getOutPortName(), "input" + i));
            }
        }

        // -------------------------------------- Channel concat -------------------------------------------
        // prepare
        List<DTensorDesc> concatHBoxOutList = new ArrayList<>();
        for (ConcatBox concatHBox:concatHBoxList){
            concatHBoxOutList.add((DTensorDesc) concatHBox.getPortData(concatHBox.getOutPortName()));
        }
        // Axis 2 joins the channel planes in order 0 to C-1, since concatHBoxList was filled in
        // loop order.
        ConcatBox concatChBox = new ConcatBox("ConcatCh", 2, false, concatHBoxOutList);
        // add nodes
        sg.addNode(concatChBox);
        // connect boxes and pass ports
        for (int i = 0; i < concatHBoxList.size(); i++) {
            sg.addEdge(concatHBoxList.get(i), concatChBox, new EdgeInfo(concatHBoxList.get(i).getOutPortName(), "input" + i));
        }
        // --------------------------------------- Return back to 4 dim if needed ---------------------------------------
        DBox finalBox = concatChBox;
        String finalBoxOutputPortName = concatChBox.getOutPortName();
        if (isBatchMode){
            DTensorDesc concatChBoxOut = (DTensorDesc) concatChBox.getPortData(concatChBox.getOutPortName());
            // Only in batch mode, SplitDimBox on axis 0 reshapes the channel concat to put back
            // the axis removed by UniteDimBox, and its output becomes the ofmap.
            SplitDimBox splitToRestoreBatchAxis = new SplitDimBox("splitToRestoreBatchAxis", 0, 1,false,
                    concatChBoxOut );
            // add nodes
            sg.addNode(splitToRestoreBatchAxis);
            // connect boxes
            sg.addEdge(concatChBox, splitToRestoreBatchAxis, new EdgeInfo(concatChBox.getOutPortName(), splitToRestoreBatchAxis.getInPortName()));
            finalBox = splitToRestoreBatchAxis;
            finalBoxOutputPortName = splitToRestoreBatchAxis.getOutPortName();
        }

        // ----------------------------------------- Connect Ports ---------------------------------------------
        portMap.put("lutH", new Tuple2(lutHPh, lutHPh.getInPortName()));
        portMap.put("lutW", new Tuple2(lutWPh, lutWPh.getInPortName()));
        portMap.put(DAvgPoolingL2P.ifmapName, new Tuple2(ifmapPh, ifmapPh.getInPortName()));
        portMap.put(DAvgPoolingL2P.ofmapName, new Tuple2(finalBox,finalBoxOutputPortName));
        BoxesReplacer replaceNode = new BoxesReplacer();
        // changeInGraph modifies inGraph itself, so returning inGraph returns the rewritten graph.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }
}
