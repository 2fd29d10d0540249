/*
 * Rewrites every FlnSb node into a tiled max-pooling subgraph and reruns shape inference after
 * each replacement. replaceAll gathers the FlnSb tags once, then calls replaceOne for each,
 * passing the graph returned by one replacement into the next. replaceOne reads kernel, stride and
 * padding, trims bottom and right padding to fit the stride, gets tile sizes from the tile-break
 * algorithm, and builds one slice plus MaxPoolingSb per channel group and tile. Tile results are
 * concatenated along W, then H, then channel groups, and 5-dim batch inputs are reshaped before
 * slicing and restored at the end.
 */
package fenmeRa.converters.flns.maxPooling.l2;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaxPoolingSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.SplitDimSb;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.MaxPoolingL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;
import services.math.general.TileBreakAlgorithm;
import services.math.general.TileBreakConstraintEnum;
import services.math.general.TileBreakResultTuple;

public class MaxPoolingConvertion extends ConverterStage {

    public MaxPoolingConvertion(){
        super("MaxPoolingConversion");
    }


    @Override
    public NodeGraph exec(NodeGraph inGraph){
        // The graph is passed to writeInGraph before the rewrite and the result to writeOutGraph
        // after it.
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }


    public static NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting conversion of MaxPooling Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // The tag list is fixed before the loop, so only FlnSb nodes present at this point are
        // visited.
        List<String>  foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (int idx =0 ; idx < foundTags.size(); idx++){
            // Each tag is looked up in the graph returned by the previous replacement, not in
            // inGraph.
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph,curNode);
        }//for
        return outGraph;
    }



    public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode){

        int kernelH = origNode.getParamData("kernelH").getInt();
        int kernelW = origNode.getParamData("kernelW").getInt();
        int strideH = origNode.getParamData("strideH").getInt();
        int strideW = origNode.getParamData("strideW").getInt();
        // zpHTop/zpHLow are the top and bottom pads and zpWLeft/zpWRight the left and right pads.
        int padTop = origNode.getParamData("zpHTop").getInt();
        int padBot = origNode.getParamData("zpHLow").getInt();
        int padLeft = origNode.getParamData("zpWLeft").getInt();
        int padRight = origNode.getParamData("zpWRight").getInt();




        SbData ifmap = (SbData) origNode.getPortData(MaxPoolingL2P.inputName);
        // Dim 0 is the SIMD width; a 5-dim input has an extra axis at index 1, which shifts
        // height, width and channel-group count one index right.
        int ifmapSimd = ifmap.getDimSizes(0);
        boolean isBatchMode = ifmap.getNofDim()==5;
        int ifmapHeight = ifmap.getDimSizes(isBatchMode?2:1);
        int ifmapWidth = ifmap.getDimSizes(isBatchMode?3:2);
        int ifmapNofIchGrp = ifmap.getDimSizes(isBatchMode?4:3);
        // The delta is the rows left over after the last full stride step and is cut from the
        // bottom pad, e.g. H=7, pads 0/1, kernel 3, stride 2: (7+0+1-1) mod 2 = 1, so padBot
        // becomes 0.
        int deltaPadH = Calc.trustedFloorMod(ifmapHeight + padTop + padBot - (kernelH - strideH), strideH);
        int deltaPadW = Calc.trustedFloorMod(ifmapWidth + padLeft + padRight - (kernelW - strideW), strideW);
        padBot -= deltaPadH;
        padRight -= deltaPadW;
        // This code supports negative pads
        if (padBot < 0) {
            ifmapHeight += padBot;
            padBot = 0;
        }
        if (padRight < 0) {
            ifmapWidth += padRight;
            padRight = 0;
        }
        // The tile break and the per-tile pad math below work in these padded coordinates.
        int ifmapHPadded = ifmapHeight + padTop + padBot;
        int ifmapWPadded= ifmapWidth + padLeft + padRight;

        // The result gives an equal tile length, an optional shorter last tile and the overlap
        // between neighbouring tiles, per axis.
        TileBreakResultTuple tB = TileBreakAlgorithm.getL1TileBreak(ifmapHPadded, ifmapWPadded, kernelH, kernelW,
                strideH, strideW, 1, ifmapNofIchGrp, 1, FlnType.MaxPooling, TileBreakConstraintEnum.NoConstraint
                , 1.0f, 0.00f, false, false , ifmapNofIchGrp, 8);

        /**the helping subgraph**/
        NodeGraph sg = new NodeGraph();
        // Maps the original node's port names to the subgraph node and port that take over each of
        // them during replacement.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        /***create ph for the input***/
        PlaceHolderSb placeHolderSb = new PlaceHolderSb("ifmapPh",ifmap);
        sg.addNode(placeHolderSb);

        /**take care of batch mode***/
        ShapeBox inputBoxNoBatch = placeHolderSb;
        String inputBoxNoBatchOutPortName = PlaceHolderSb.outPort;
        if (isBatchMode){
            // The slices below use four-entry offsets, so in batch mode they read from this
            // UniteDimSb instead of from the placeholder.
            UniteDimSb removeBatchBox = new UniteDimSb("Remove Batch", 1,(SbData) placeHolderSb.getPortData(PlaceHolderSb.outPort));
            sg.addNode(removeBatchBox);
            sg.addEdge(placeHolderSb, removeBatchBox, new EdgeInfo(PlaceHolderSb.outPort, UniteDimSb.inPort));
            inputBoxNoBatch = removeBatchBox;
            inputBoxNoBatchOutPortName = UniteDimSb.outPort;
        }
        // One input per channel group, joined along axis 3, the axis each slice cuts to a single
        // group.
        ConcatSb concatCSb = new ConcatSb("ConcatChs",3,ifmapNofIchGrp,false);
        sg.addNode(concatCSb);

        for (int ch = 0 ; ch < ifmapNofIchGrp; ch++){
            // One extra tile when a shorter last tile exists, e.g. 3 equal tiles plus a last tile
            // of 2 gives 4.
            int numHTiles = tB.getLastTileH()>0 ? tB.getNumEqualTilesH()+1 : tB.getNumEqualTilesH();
            ConcatSb concatHSb = new ConcatSb("ConcatTilesH",1,numHTiles,false);
            sg.addNode(concatHSb);
            for (int tileH = 0 ; tileH<numHTiles;tileH++){
                int numWTiles = tB.getLastTileW()>0 ? tB.getNumEqualTilesW()+1 : tB.getNumEqualTilesW();
                ConcatSb concatWSb = new ConcatSb("ConcatTilesW",2,numWTiles,false);
                sg.addNode(concatWSb);
                for (int tileW = 0 ; tileW<numWTiles;tileW++){

                    // Only the final tile on an axis takes the last-tile length, and only when
                    // that length is nonzero.
                    int tileHSize = (tileH == numHTiles -1 && tB.getLastTileH()>0 ? tB.getLastTileH() :
                            tB.getEqualTilesLengthH());
                    int tileWSize = (tileW == numWTiles -1 && tB.getLastTileW()>0 ? tB.getLastTileW() :
                            tB.getEqualTilesLengthW());

                    // Tiles start one tile length minus the overlap apart in padded coordinates,
                    // e.g. length 6 and overlap 1 give starts 0, 5, 10.
                    int offsetH = tileH*(tB.getEqualTilesLengthH()-tB.getCrossSectionH());
                    int offsetW = tileW*(tB.getEqualTilesLengthW()-tB.getCrossSectionW());

                    // A tile gets top pad only where it begins inside the top pad and bottom pad
                    // only where it reaches into the bottom pad, e.g. padded height 12, padBot 1,
                    // tile at 10 of size 2: 1-(12-12) = 1.
                    int tilePadTop = Math.max(padTop - offsetH, 0);
                    int tilePadBot = Math.max(padBot - (ifmapHPadded - (offsetH + tileHSize)), 0);
                    int tilePadLeft = Math.max(padLeft - offsetW, 0);
                    int tilePadRight = Math.max(padRight - (ifmapWPadded - (offsetW + tileWSize)), 0);
                    // Apply the offset to get the cross-section region of the tile (relative to the original non-padded source)
                    offsetH = Math.max(offsetH - padTop, 0);
                    offsetW = Math.max(offsetW - padLeft, 0);
                    // Remove the tile padding from the tile size
                    tileHSize = tileHSize - tilePadTop - tilePadBot;
                    tileWSize = tileWSize - tilePadLeft - tilePadRight;

                    // Each slice covers all SIMD lanes and one channel group at the tile's
                    // unpadded position.
                    Shape ifmapOffset = Shape.of(new int[]{0,offsetH,offsetW,ch});
                    Shape ifmapInc = Shape.of(new int[]{1,1,1,1});
                    Shape ifmapLength = Shape.of(new int[]{ifmapSimd,tileHSize,tileWSize,1});
                    // The tag keeps slice and pooling node names distinct for each channel group
                    // and tile.
                    String tag = ch + "TileH" + tileH + "TileW" + tileW;

                    SliceSb sliceSb = new SliceSb("ifmapSliceCh" + tag, ifmapOffset, ifmapInc, ifmapLength, (SbData) inputBoxNoBatch.getPortData(inputBoxNoBatchOutPortName));
                    MaxPoolingSb maxPoolingSb = new MaxPoolingSb("maxPooling" + tag, (SbData) inputBoxNoBatch.getPortData(inputBoxNoBatchOutPortName), kernelH,kernelW, strideH, strideW, tilePadTop,tilePadBot,tilePadLeft,tilePadRight  );
                    sg.addNode(sliceSb);
                    sg.addNode(maxPoolingSb);
                    sg.addEdge(inputBoxNoBatch, sliceSb, new EdgeInfo(inputBoxNoBatchOutPortName, SliceSb.inPort));
                    sg.addEdge(sliceSb, maxPoolingSb, new EdgeInfo(SliceSb.outPort,MaxPoolingSb.inPort));
                    // Tile outputs enter the W concat on ports input0, input1, … in tile order, so
                    // the concat order matches the spatial order.
                    sg.addEdge(maxPoolingSb, concatWSb, new EdgeInfo(MaxPoolingSb.outPort,"input" +tileW));
                }
                sg.addEdge(concatWSb, concatHSb,new EdgeInfo(ConcatSb.outPort,"input" +tileH));
            }
            sg.addEdge(concatHSb, concatCSb,new EdgeInfo(ConcatSb.outPort,"input" +ch));
        }
        ShapeBox finalBox = concatCSb;
        String finalBoxOutputPortName = ConcatSb.outPort;
        if (isBatchMode){
            // In batch mode the concatenated result passes through this SplitDimSb, which becomes
            // the subgraph's output box.
            SplitDimSb splitToRestoreBatchAxis = new SplitDimSb("splitToRestoreBatchAxis", 1,1);
            sg.addNode(splitToRestoreBatchAxis);
            sg.addEdge(concatCSb, splitToRestoreBatchAxis, new EdgeInfo(ConcatSb.outPort,SplitDimSb.inPort));
            finalBox = splitToRestoreBatchAxis;
            finalBoxOutputPortName = SplitDimSb.outPort;
        }
        // The original input feeds the placeholder's inPort and the original output is taken from
        // the final box's out port.
        portMap.put(MaxPoolingL2P.inputName,new Tuple2(placeHolderSb,PlaceHolderSb.inPort));
        portMap.put(MaxPoolingL2P.outputName, new Tuple2(finalBox, finalBoxOutputPortName));
        NodeReplacer replaceNode = new NodeReplacer();
        // origNode is swapped for the subgraph, and shape inference then sets the shapes of the
        // new nodes.
        NodeGraph newGraph = replaceNode.exec(inGraph,origNode,sg,portMap);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

        return inferedGraph;
    }
}
