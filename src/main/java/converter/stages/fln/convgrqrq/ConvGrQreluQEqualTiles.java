/*
 * Replaces every node found by the two grouped quantized conv ReLU node types with a subgraph of
 * per-tile, per-channel-slice conv tiles, then runs shape inference on the result. replaceOne
 * first copies the node's port data and params into instance fields, and the builder helpers read
 * those fields instead of taking arguments, so the setter calls must run before the tile loop and
 * are overwritten for each replaced node. For each W tile, H tile and input channel group, the
 * ifmap, coeff, bias, deltaQInfo and residual are sliced, the ifmap slice is copied with zero
 * padding, and a ConvQReluQTileResSb tile is fed. Tile outputs are concatenated on dim 3, then dim
 * 1, then dim 2. Placeholders carry the original ports into the subgraph, and NodeReplacer splices
 * the subgraph in place of the node.
 */
package converter.stages.fln.convgrqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConvGrQReluQResSb;
import converter.stages.sb.blocks.ConvQReluQForGrSb;
import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.blocks.ConvQReluQTileSb;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.CopyGroupConvTileSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.params.ConvQReluQParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;

import services.conv.ConvParams;
import services.conv.ConvTypeEnum;
import services.conv.TileParams;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/* In this stage, the ConvGrQReluQ node will be replaced by a tiled subgraph. */


public class ConvGrQreluQEqualTiles extends ConverterStage {
    public ConvGrQreluQEqualTiles(boolean residualFlag) {
        super("ConvGrQreluQEqualTiles");
        this.residualFlag = residualFlag;
    }

    private boolean residualFlag = false;
    /**
     * Port data of the node being replaced, refreshed by setAllInOutShapeBoxes at the start of
     * each replaceOne call and read by the tile builders.
     */
    private SbData coeff;
    private SbData bias;
    private SbData ifmap;
    private SbData ofmap;
    private SbData deltaQInfo;
    private SbData lut;
    SbData residual;
    private boolean inputUnsigned;
    /**
     * Copied unchanged onto every tile in getConvQReluQTileSb.
     */
    private int ofmapExp;
    private int reluThHigh;

    /**
     * Conv params whose strides are replaced by getStrideAfterPPOrBK, so a stride-2 node gives
     * tiles with stride 1.
     */
    private ConvParams convParams;
    private String nonLinear;
    /**
     * Per-slice padding set inside the channel loop just before the tile is built: paddingLast for
     * the last channel slice, 0 for the others.
     */
    private int padding;
    /**
     * Created in setLutParams and shared by every tile of the current node through its lut port.
     */
    private PlaceHolderSb lutPh;
    private int activationOutExp = 0;
    private int activationInExp = 0;
    private int paddingLast = 0;
    /**
     * Params of the current (h, w) tile, set in the loop and read by getConvQReluQTileSb.
     */
    private TileParams tileParams;

    //residual params
    int resSimd;
    int resChGrps;
    int residualExp;
    boolean resBeforeReluFlag;
    int addOutputExp;
    int reluOutputExp;
    int convOutputExp;
    List<Integer> maxCoeffExp;
    /**
     * Residual slice window in [simd, h, w, channel] order, recomputed by setResiduaSliceParams
     * for each tile and channel slice.
     */
    Shape resOffset;
    Shape resInc;
    Shape resLength;
    PlaceHolderSb resPh;
    /**
     * The input group count also sets numOfSlicesInChannelDim, so there is one channel slice per
     * input group.
     */
    int ichGrp;     //input groups
    int ochGrp;     //output groups
    int ochGrpBias;
    int ocGrpDeltaQInfo;
    int numOfSlicesInChannelDim;
    /**
     * Per-slice sizes: coeff and bias sizes are rounded by Calc.roundUp with granularity 32 and 4,
     * while deltaQInfo uses plain integer division.
     */
    int coeffChGrpSliceVal ;
    int ochGrpBiasSliceVal ;
    int ocGrpCoeffExpSliceVal;


    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph); //write the original graph before this stage
        NodeGraph outGraph;
        outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph); //write the modified graph
        return outGraph;
    }


    /**
     * Replaces all grouped ConvQReluQ nodes with tiled subgraphs.
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Tiles");
        NodeGraph outGraph = new NodeGraph(inGraph); //use local out graph so that we can edit while iterating over node list
        // The type strings are taken from empty-named instances of the two block classes, and the
        // results of both searches are joined into one list.
        List<Node> foundNodes = FindNode.FindNodeByType(outGraph, new ConvQReluQForGrSb("").getNodeType());
        foundNodes.addAll(FindNode.FindNodeByType(outGraph, new ConvGrQReluQResSb("").getNodeType()));
        // The list is built once before any replacement, so its size does not change while nodes
        // are replaced.
        for (int idx = 0; idx < foundNodes.size(); idx++) {
            //We need to get again by tag, in case node has been replaced (and its tag) in previous iteration
            ConvQReluQForGrSb curNode = (ConvQReluQForGrSb) (outGraph.getNodeByTag(foundNodes.get(idx).getTag()));
            outGraph=replaceOne(outGraph,curNode);
        }
        // Shape inference runs once, after all replacements, so the shapes of the new subgraph
        // nodes are filled in together.
        NodeGraph inferedGraph=InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }



    private void setAllInOutShapeBoxes(ConvQReluQForGrSb origNode) {
        coeff = (SbData) (origNode.getPortData("coeff"));
        bias = (SbData) (origNode.getPortData("bias"));
        ifmap = (SbData) (origNode.getPortData("ifmap"));
        ofmap = (SbData) (origNode.getPortData("ofmap"));
        deltaQInfo = (SbData) (origNode.getPortData("deltaQInfo"));
        lut = (SbData) (origNode.getPortData("lut"));
        // The residual port is looked up under ConvQrQL2P.resName, not a literal name.
        residual=(SbData)(origNode.getPortData(ConvQrQL2P.resName));
    }

    private void setConvParams(ConvQReluQForGrSb origNode) {
        this.inputUnsigned = origNode.getParamData("inputUnsigned").getBoolean();
        ofmapExp = origNode.getParamData("ofmapExp").getInt();
        reluThHigh=origNode.getParamData(ConvGrQrQL2P.reluThHighName).getInt();
        // The tile stride comes from getStrideAfterPPOrBK, not from the node's own stride.
        this.convParams = getConvParamsWithStrideFix(origNode);
        this.nonLinear = origNode.getParamData(ConvGrQrQL2P.nonLinearName).getString();
    }

    private void setLutParams(ConvQReluQForGrSb origNode) {
        activationInExp = origNode.getParamData("activationInExp").getInt();
        activationOutExp = origNode.getParamData("activationOutExp").getInt();
        // The node's "padding" param is held back for the last channel slice only.
        paddingLast = origNode.getParamData("padding").getInt();
        lutPh = new PlaceHolderSb("lutPh", lut);
    }

    private void setResidualParams(ConvQReluQForGrSb origNode) {
        // Residual dim 0 is used as the simd length of every residual slice.
        resSimd=residual.getDimSizes(0);
        resChGrps=residual.getDimSizes(3);
        residualExp =origNode.getParamData("residualExp").getInt();
        resBeforeReluFlag=origNode.getParamData("resBeforeReluFlag").getBoolean();
        addOutputExp=origNode.getParamData("addOutputExp").getInt();
        reluOutputExp=origNode.getParamData("reluOutputExp").getInt();
        convOutputExp=origNode.getParamData("convOutputExp").getInt();
        maxCoeffExp=origNode.getParamData("maxCoeffExp").getIntList();
    }

    private void setResiduaSliceParams(TileParams resTileParam, int cpIdx) {
        int ofmapSimd = ofmap.getDimSizes(0);
        // Integer division. Example: coeffChGrpSliceVal 64 and ofmap simd 16 give 4 residual
        // channels per slice, so slice cpIdx 2 starts at channel 8.
        int resChLength = (int) (coeffChGrpSliceVal / ofmapSimd);
        // The H and W offsets come from the residual tile params, and the channel offset moves by
        // one slice length per cpIdx.
        resOffset = Shape.of(0,resTileParam.gethOffset(), resTileParam.getwOffset(),  cpIdx* resChLength);
        resInc = Shape.of(1,resTileParam.gethInc(), resTileParam.getwInc(), 1);
        resLength = Shape.of(resSimd,resTileParam.gethLength(), resTileParam.getwLength(), resChLength);
    }

    private void setShapesParams(ConvQReluQForGrSb origNode) {
        // ifmap dim 3 holds the input groups, coeff dim 4 the output groups, bias dim 3 and
        // deltaQInfo dim 1 their per-output counts.
        ichGrp=ifmap.getDimSizes(3);
        ochGrp=coeff.getDimSizes(4);
        ochGrpBias=bias.getDimSizes(3);
        ocGrpDeltaQInfo=deltaQInfo.getDimSizes(1);

        numOfSlicesInChannelDim = ichGrp;
        // Example: ochGrp 96 with 2 input groups gives 48 per slice before Calc.roundUp is applied
        // with 32.
        coeffChGrpSliceVal = Calc.roundUp((int) (ochGrp / numOfSlicesInChannelDim), 32);
        ochGrpBiasSliceVal = Calc.roundUp((int) (ochGrpBias / numOfSlicesInChannelDim), 4);
        ocGrpCoeffExpSliceVal = (int) (ocGrpDeltaQInfo / numOfSlicesInChannelDim);
    }

    private NodeGraph replaceOne(NodeGraph inGraph,ConvQReluQForGrSb origNode) {
        //get all relevant shapes
        setAllInOutShapeBoxes(origNode);
        // Must follow setAllInOutShapeBoxes, because it reads the ifmap, coeff, bias and
        // deltaQInfo fields set there.
        setShapesParams(origNode);
        setConvParams(origNode);
        // Reads the residual field, so it also depends on setAllInOutShapeBoxes having run.
        setResidualParams(origNode);

        Tuple2<Integer, Integer> origStrides = getOrigStride(origNode);
        //the advisor derives the new strides from the original strides
        Tuple2<Integer, Integer> newStrides = Provider.converterProvider.getConvGrQReluQAdvisor().getStridesFromOrigStrides(origStrides.first, origStrides.second);
        // Both residual broadcast flags are passed to the tile creator as false.
        boolean isResBCInH = false;
        boolean isResBCInW = false;
        int dW = origNode.getParamData("dilationW").getInt();
        // Fixed at 8 for the creator and also written onto every tile's coeffNbits param.
        int coeffNbits = 8;
        // The creator gets the polyphase flag, the padded ifmap size, the original and advisor
        // strides, the tile stride and the kernel sizes, and from them gives the tile counts and
        // the per-tile and residual params.
        TileParamsCreator tileParamsCreator = new TileParamsCreator(isPolyphase(origNode), getIfmapPadded(origNode), origStrides, newStrides,
                getStrideAfterPPOrBK(origNode), getOrigPaddedKernel(origNode), getKernelAfterPPOrBK(origNode), dW, true, true, isResBCInH, isResBCInW, coeffNbits);
        //add the new nodes to the subgraph.
        NodeGraph sg = new NodeGraph();
        // Maps each original port name to the subgraph node and port that replace it.
        // LinkedHashMap keeps insertion order.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        // Each placeholder wraps the full original port data, and the slices below cut from it.
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        sg.addNode(coeffPh);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
        sg.addNode(biasPh);
        PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh", deltaQInfo);
        sg.addNode(deltaQInfoPh);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        sg.addNode(ifmapPh);
        resPh=new PlaceHolderSb("resPh");
        resPh = new PlaceHolderSb("resPh", residual);
        sg.addNode(resPh);
        sg.addNode(ifmapPh);
        // Called before lutPh is added because it creates lutPh. It also sets the activation
        // exponents and paddingLast used in the loop.
        setLutParams(origNode);
        sg.addNode(lutPh);
        portMap.put("lut", new Tuple2(lutPh, PlaceHolderSb.inPort));

        // One H concat per W tile, collected here for the final W concat.
        List<ShapeBox> hDimConcats = new ArrayList<>();
        // Offsets of the coeff and bias slices are cpIdx times the previous slice's size.
        int prevCoeffSliceSize = 0;
        int prevBiasSliceSize = 0;

        // Nesting order is W tiles outside, H tiles inside them, channel slices innermost. The
        // concats below follow this order.
        for(int wIdx = 0; wIdx< tileParamsCreator.getNofTilesW(); wIdx++){
            List<ShapeBox> cDimConcatsList= new ArrayList<>();
            for(int hIdx = 0; hIdx < tileParamsCreator.getNofTilesH(); hIdx++) {
                List<ShapeBox> listOfTiles = new ArrayList<>();
                for (int cpIdx = 0; cpIdx< numOfSlicesInChannelDim; cpIdx++){
                    int length=1;
                    int inc=1;
                    // Slices dim 3 with length 1 at offset cpIdx, so each slice takes exactly one
                    // input group.
                    SliceSb ifmapSlice = new SliceSb("ifmapSlice"+cpIdx,ifmap,3,cpIdx*length,inc,length);
                    sg.addNode(ifmapSlice);
                    sg.addEdge(ifmapPh,ifmapSlice,new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
                    //CopyGroupConvSb
                    tileParams = tileParamsCreator.getTileParam(hIdx, wIdx);
                    String copyTag ="CopyTileH" + hIdx + "W" + wIdx;
                    // The copy reads the ifmap slice's output data, so its channel length is that
                    // of one group.
                    CopyGroupConvTileSb cpGroupConv=getIfmapSpecialCopyFromL2ToL1BasePPAndBK(copyTag, origNode, tileParams, (SbData) ifmapSlice.getPortData(SliceSb.outPort));
                    sg.addNode(cpGroupConv);
                    sg.addEdge(ifmapSlice,cpGroupConv,new EdgeInfo(SliceSb.outPort,CopyGroupConvTileSb.inPort));

                    //Slice Coeff
                    int coefSliceSize = Math.min(coeffChGrpSliceVal,ochGrp-(cpIdx*coeffChGrpSliceVal));
                    // Example: ochGrp 96 and slice size 64 give slice 0 as 64 at offset 0, and
                    // slice 1 as min(64, 32) = 32 at offset 1*64 = 64.
                    SliceSb coefSlice = new SliceSb("coefSlice"+cpIdx,coeff,4,cpIdx*prevCoeffSliceSize,inc,coefSliceSize);
                    prevCoeffSliceSize=coefSliceSize;
                    sg.addNode(coefSlice);
                    sg.addEdge(coeffPh,coefSlice,new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort));

                    //Slice Bias
                    int biasSliceSize = Math.min(ochGrpBiasSliceVal,ochGrpBias-(cpIdx*ochGrpBiasSliceVal));
                    // Bias is sliced on dim 3 the same way, with its own slice size.
                    SliceSb biasSlice = new SliceSb("biasSlice"+cpIdx,bias,3,cpIdx*prevBiasSliceSize,inc,biasSliceSize);
                    prevBiasSliceSize=biasSliceSize;
                    sg.addNode(biasSlice);
                    sg.addEdge(biasPh, biasSlice,new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort));

                    //Slice deltaQInfo
                    SliceSb deltaQInfoSlice = new SliceSb("deltaQInfoSlice"+cpIdx,deltaQInfo,1,cpIdx*ocGrpCoeffExpSliceVal,inc,ocGrpCoeffExpSliceVal);
                    // The deltaQInfo slice uses a fixed stride cpIdx*ocGrpCoeffExpSliceVal with no
                    // remainder handling.
                    sg.addNode(deltaQInfoSlice);
                    sg.addEdge(deltaQInfoPh, deltaQInfoSlice,new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort));

                    // Must run before getConvQReluQTileSb, which builds the residual slice from
                    // resOffset, resInc and resLength.
                    setResiduaSliceParams(tileParamsCreator.getResParam(hIdx, wIdx), cpIdx);
                    // The tag joins the creator's tile tag with the channel slice index.
                    String convQrQTag = tileParamsCreator.getTileTag(hIdx, wIdx) + ".cpIdx" + cpIdx;
                    // Example: with 2 slices, cpIdx 0 gets padding 0 and cpIdx 1 gets paddingLast.
                    padding = (cpIdx == (numOfSlicesInChannelDim - 1)) ? paddingLast : 0;
                    ConvQReluQTileSb curTile = getConvQReluQTileSb(convQrQTag, sg, cpGroupConv);

                    //Set the missing context parameters
                    curTile.setParamData("origStrideH", origNode.getParamData("origStrideH"));
                    curTile.setParamData("origStrideW", origNode.getParamData("origStrideW"));
                    curTile.setParamData("origKernelH", origNode.getParamData("origKernelH"));
                    curTile.setParamData("origKernelW", origNode.getParamData("origKernelW"));
                    // coeffNbits takes the local value 8. The other params are copied from the
                    // original node as they are.
                    curTile.setParamData(ConvQReluQParams.coeffNbits, coeffNbits);
                    curTile.setParamData("coeffMlPowOf2", origNode.getParamData("coeffMlPowOf2"));
                    curTile.setParamData("backOffOptim", origNode.getParamData("backOffOptim"));

                    // Tiles are added in cpIdx order, so concat input k receives channel slice k.
                    listOfTiles.add(curTile);
                    // The ifmap, coeff, bias and deltaQInfo edges are added here. The lut and
                    // residual edges were already added inside getConvQReluQTileSb.
                    sg.addEdge(cpGroupConv, curTile, new EdgeInfo(CopyGroupConvTileSb.outPort, ConvQReluQTileSb.ifmapPort));
                    sg.addEdge(coefSlice,curTile,new EdgeInfo(SliceSb.outPort,ConvQReluQTileSb.coeffPort));
                    sg.addEdge(biasSlice,curTile,new EdgeInfo(SliceSb.outPort,ConvQReluQTileSb.biasPort));
                    sg.addEdge(deltaQInfoSlice,curTile,new EdgeInfo(SliceSb.outPort,ConvQReluQTileSb.deltaQInfoPort));
                }
                // Joins the channel slices of one (h, w) tile on dim 3.
                ConcatSb concatCpGr = new ConcatSb("concatGr_" + wIdx + hIdx, 3, numOfSlicesInChannelDim, false);
                connectListOfSBToConcat(sg, listOfTiles, ConvQReluQTileSb.ofmapPort, concatCpGr);
                cDimConcatsList.add(concatCpGr);
            }
            // Joins the H tiles of one W column on dim 1.
            ConcatSb concatH = new ConcatSb("concatH_" + wIdx, 1, tileParamsCreator.getNofTilesH(), false);
            hDimConcats.add(concatH);
            connectListOfSBToConcat(sg, cDimConcatsList,ConcatSb.outPort, concatH);
        }
        // The final concat on dim 2 joins the W columns and becomes the subgraph's ofmap output.
        ConcatSb concatW = new ConcatSb("concatW", 2, tileParamsCreator.getNofTilesW(), false);
        sg.addNode(concatW);
        connectListOfSBToConcat(sg,hDimConcats,ConcatSb.outPort, concatW);

        //connect PH with multiple nodes
        portMap.put(ConvQReluQTileSb.coeffPort, new Tuple2(coeffPh, PlaceHolderSb.inPort));
        portMap.put(ConvQReluQTileSb.biasPort, new Tuple2(biasPh, PlaceHolderSb.inPort));
        portMap.put(ConvQReluQTileSb.ifmapPort, new Tuple2(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(ConvQReluQTileSb.deltaQInfoPort, new Tuple2(deltaQInfoPh, PlaceHolderSb.inPort));
        //connect final graph to original graph for replace
        portMap.put(ConvQReluQTileSb.ofmapPort,new Tuple2(concatW,concatW.outPort));
        // The residual input of the original node is routed to resPh.
        portMap.put(ConvQrQBase.resName,new Tuple2(resPh,PlaceHolderSb.inPort));

        //add subgraph to original graph
        NodeReplacer nodeReplacer = new NodeReplacer();
        // Splices sg into inGraph in place of origNode, rewiring through portMap. The returned
        // graph is what replaceAll passes to the next replacement.
        NodeGraph newGraph = nodeReplacer.exec(inGraph, origNode, sg, portMap, true, true);
        return newGraph;
    }

    /**
     * Reads resOffset, resInc, resLength, tileParams, padding, convParams and the port fields, so
     * the caller must set them first.
     */
    private ConvQReluQTileSb getConvQReluQTileSb(String convQrQTag, NodeGraph sg, CopyGroupConvTileSb cpGroupConv) {
        // Cuts the current residual window from resPh for this tile.
        SliceSb resSlice = new SliceSb("resSlice"+convQrQTag, resOffset, resInc, resLength);
        sg.addNode(resSlice);
        sg.addEdge(resPh,resSlice,new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
        // The tile's ifmap data is the copy node's output. The kernel H and W come from coeff dims
        // 1 and 2, and the simd from ofmap dim 0.
        ConvQReluQTileSb curTile = new ConvQReluQTileResSb(convQrQTag, convParams, tileParams, coeff, bias, (SbData) cpGroupConv.getPortData(CopyGroupConvTileSb.outPort), deltaQInfo, activationInExp, activationOutExp, nonLinear, lut, padding,residual,residualExp,resBeforeReluFlag,
                maxCoeffExp,addOutputExp,reluOutputExp,convOutputExp,false,0, ConvTypeEnum.GRCONV2D,coeff.getDimSizes(1),coeff.getDimSizes(2),ofmap.getDimSizes(0));
        curTile.setOfmapExp(ofmapExp);
        curTile.setReluThHigh(reluThHigh);
        curTile.setInputUnsigned(inputUnsigned);
        // Every tile of the node reads the same lut placeholder.
        sg.addEdge(lutPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvQReluQTileSb.lutPort));
        sg.addEdge(resSlice,curTile, new EdgeInfo(SliceSb.outPort, ConvQReluQTileResSb.resPort));
        return curTile;
    }

    private void connectListOfSBToConcat(NodeGraph sg, List<ShapeBox> shapeBoxes, String outPortShapeBox, ConcatSb concat) {
        //each shape box goes to the next concat input port, in list order
        int concatInPort = 0;
        for (ShapeBox shapeBox : shapeBoxes) {
            sg.addEdge(shapeBox, concat, new EdgeInfo(outPortShapeBox, concat.getInPortNames().get(concatInPort)));
            concatInPort++;
        }
    }

    /**
     * check if polyphase is necessary.
     */
    private boolean isPolyphase(ConvQReluQForGrSb origConv) {
        //condition for valid pp
        int sH = origConv.getConvParams().getStrideH();
        return sH == 2;
    }

    /**
     * Copies the conv params with the stride set to the one configured by the tiles.
     *
     * @param origNode node to fix stride
     * @return new fixed ConvParams object
     */
    private ConvParams getConvParamsWithStrideFix(ConvQReluQForGrSb origNode) {
        // The adjusted strides are written into a new ConvParams built from the original node's
        // params.
        ConvParams convParams = new ConvParams(origNode.getConvParams());
        convParams.setStrideH(getStrideAfterPPOrBK(origNode).first);
        convParams.setStrideW(getStrideAfterPPOrBK(origNode).second);
        return convParams;
    }

    /**
     * Get the stride that will be configured by the tile
     * For polyphase the stride should be set to 1 for both H and W
     * Otherwise, will be set as the original shape stride
     *
     * @param origConv original graph shape box
     * @return the stride that should be set to a tile (tuple includes the H and W)
     */
    private Tuple2<Integer, Integer> getStrideAfterPPOrBK(ConvQReluQForGrSb origConv) {
        int sH = origConv.getConvParams().getStrideH();
        int sW = origConv.getConvParams().getStrideW();
        // Java asserts run only when assertions are enabled.
        assert (sH == sW) : " stride value is equal for H and W dimensions";
        // Example: stride 2 gives (1, 1), while stride 1 or 3 is returned unchanged.
        boolean polyPhaseFlag = (sH == 2); //condition for valid pp
        if (polyPhaseFlag) {
            sH = 1;
            sW = 1;
        }

        return new Tuple2<Integer, Integer>(sH, sW);
    }

    /**
     * Get the logical kernel size, taken as twice the coeff kernel size in H and W.
     */
    private Tuple2<Integer, Integer> getOrigPaddedKernel(ShapeBox origNode) {
        SbData coeff = (SbData) (origNode.getPortData("coeff"));
        int kernelHeight = coeff.getDimSizes(1);
        int kernelWidth = coeff.getDimSizes(2);
        // Example: a 3x3 coeff kernel gives (6, 6).
        int origKernelH = 2 * kernelHeight;
        int origKernelW = 2 * kernelWidth;
        return new Tuple2<Integer, Integer>(origKernelH, origKernelW);
    }

    /**
     * Get the logical stride, read from the origStrideH and origStrideW params.
     */
    private Tuple2<Integer, Integer> getOrigStride(ShapeBox origNode) {
        int origStrideH = origNode.getParamData("origStrideH").getInt();
        int origStrideW = origNode.getParamData("origStrideW").getInt();
        return new Tuple2<Integer, Integer>(origStrideH, origStrideW);
    }

    private Tuple2<Integer, Integer> getKernelAfterPPOrBK(ShapeBox origNode) {
        SbData coeff = (SbData) (origNode.getPortData("coeff"));
        int kernelHeight = coeff.getDimSizes(1);
        int kernelWidth = coeff.getDimSizes(2);
        // The kernel must be square when assertions are enabled.
        assert (kernelHeight == kernelWidth) : " kerenel size is not equal for H and W dimensions";
        return new Tuple2<Integer, Integer>(kernelHeight, kernelWidth);
    }

    private Tuple2<Integer, Integer> getIfmapPadded(ShapeBox origNode) {
        int zpHTop = origNode.getParamData("zpHTop").getInt();
        int zpHLow = origNode.getParamData("zpHLow").getInt();
        int zpWLeft = origNode.getParamData("zpWLeft").getInt();
        int zpWRight = origNode.getParamData("zpWRight").getInt();
        SbData ifmap = (SbData) origNode.getPortData("ifmap");
        int ifmapH = ifmap.getDimSizes(1);
        int ifmapW = ifmap.getDimSizes(2);

        // Example: ifmap height 56 with top and bottom pads of 1 gives 58.
        int ifmapHPadded = ifmapH + zpHTop + zpHLow;
        int ifmapWPadded = ifmapW + zpWLeft + zpWRight;
        return new Tuple2<Integer, Integer>(ifmapHPadded, ifmapWPadded);
    }

    /**
     * Creates the group conv copy of an ifmap tile, with the conv zero padding.
     * @param ichGrpIdx tag suffix of the copy node
     * @param origConv original conv node
     * @param tileParam tile offsets and lengths
     * @param inputData data to copy
     * @return the copy node
     */
    private CopyGroupConvTileSb getIfmapSpecialCopyFromL2ToL1BasePPAndBK(String ichGrpIdx, ConvQReluQForGrSb origConv , TileParams tileParam, SbData inputData) {
        int zpHL = origConv.getConvParams().getZpHLow(); //bottom pad
        int zpHT = origConv.getConvParams().getZpHTop(); //up pad
        int zpWL = origConv.getConvParams().getZpWLeft(); //left pad
        int zpWR = origConv.getConvParams().getZpWRight(); //right pad
        int hOffset = tileParam.hOffset;
        int hInc = tileParam.hInc;
        int hLength = tileParam.hLength;
        int wOffset=tileParam.wOffset;
        int wInc=tileParam.wInc;
        int wLength=tileParam.wLength;
        // Channel length comes from the input data's mantissa dim 3, which is one group after the
        // ifmap slice.
        int cLength = inputData.getMant().getDimSizes(3);
        // Simd is taken from the original node's full ifmap, not from the slice.
        int ifmapSimd = ((SbData) (origConv.getPortData(ConvTileSb.ifmapPort))).getDimSizes(0);
        int kernelHeight = ((SbData) (origConv.getPortData(ConvTileSb.coeffPort))).getDimSizes(1);
        int kernelWidth = ((SbData) (origConv.getPortData(ConvTileSb.coeffPort))).getDimSizes(2);
        assert (kernelHeight == kernelWidth) : "conv group not supporting kh != kW";
        int sH = origConv.getConvParams().getStrideH();
        int sW = origConv.getConvParams().getStrideW();
        assert (sH == sW) : "conv group not supporting strideH != strideW";
        // Padding and offset apply only to dims 1 and 2 (H and W). Simd and channel keep offset 0
        // and full length.
        List<Integer> beforePad = new ArrayList<Integer>(Arrays.asList(0, zpHT, zpWL, 0));
        List<Integer> afterPad = new ArrayList<Integer>(Arrays.asList(0, zpHL, zpWR, 0));
        List<Integer> offset = new ArrayList<Integer>(Arrays.asList(0, hOffset, wOffset, 0));
        List<Integer> length = new ArrayList<Integer>(Arrays.asList(ifmapSimd, hLength, wLength, cLength));
        // The copy gets the original stride and kernel height along with the pad, offset and
        // length lists.
        CopyGroupConvTileSb cpGroupConv = new CopyGroupConvTileSb("CopyGroupConvTile" + ichGrpIdx, inputData, beforePad, afterPad, offset, length, sH,kernelHeight);
        return cpGroupConv;
    }

}
