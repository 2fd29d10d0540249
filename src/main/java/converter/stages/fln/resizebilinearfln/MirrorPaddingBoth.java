package converter.stages.fln.resizebilinearfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MirrorPadBothSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ResizeBilinearL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * replaces for each FlnSb of the right type sourrounding is constructed, where the needed extra mirror
 * padding of the ifmap is inserted
 */
public class MirrorPaddingBoth extends ConverterStage {
    /**
     * creates the MirrorPaddingBoth stage
     */
    public MirrorPaddingBoth() {
        // Stage name passed to ConverterStage. The in/out graph writes in exec are tied to it.
        super("MirrorPaddingBoth");
    }

    /**
     * execute replaceAll
     * and write input and output graphs
     * @param inGraph - the input graph of this stage
     * @return the new graph with replaced Fln blocks of the relevant type
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph;

        outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * A single empty list: no dimension is declared unitable for the mirror pad block.
     */
    private List<List<Integer>> getListOfUnitableDims(){
        List<Integer> unitableList = new ArrayList<>();
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }

    /**
     * Only dimension 3 (the channel-group dimension) is declared sliceable for the mirror pad
     * block.
     */
    protected static List<Integer> getListOfSliceableDims(){
        List<Integer> sliceableList = new ArrayList<>();
        sliceableList.add(3);
        return sliceableList;
    }

    /**
     * search for all nodes that match type of operator required for conversion (FlnSb)
     * for each node call replaceOne to add surrounding needed per-node
     * @param inGraph - the incoming graph
     * @return the new graph with replaced FlnSb blocks of the required type
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Mirror padding of ifmap");

        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        // Tags are collected once up front. Each node is then looked up by tag in the graph
        // returned by the previous replaceOne.
        for(int idx=0; idx<foundTags.size(); idx++){
            FlnSb curNode = (FlnSb)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph,curNode);
        }

        return outGraph;
    }

    /**
     * place FlnSb block in new graph, if needed add mirror padding for the ifmap
     * @param inGraph - the incoming graph
     * @param origNode - the specific node to replace in the graph
     * @return the new graph with the relevant changes for the current FlnSb node
     */
    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        SbData ifmap =       (SbData)origNode.getPortData(ResizeBilinearL2P.inputName);
        // Dimension order is simd, height, width, channel groups.
        int ifmapHeight =    ifmap.getDimSizes(1);
        int ifmapWidth =     ifmap.getDimSizes(2);

        //Param
        int nItemsOutX =             origNode.getParamData("newH").getInt();
        // X pairs with height ("newH") and Y with width ("newW").
        int nItemsOutY =             origNode.getParamData("newW").getInt();
        boolean halfPixelCenter = origNode.getParamData("halfPixelCenter").getBoolean();

        //Check if mirror padding required
        boolean upsamplingH = ((nItemsOutX > ifmapHeight) || (ifmapHeight == 1));
        boolean upsamplingW = ((nItemsOutY > ifmapWidth) || (ifmapWidth == 1));

        // Padding is added only with halfPixelCenter. Otherwise the incoming graph instance is
        // returned unchanged.
        boolean requiredMirrorPadding = halfPixelCenter && (upsamplingH || upsamplingW);
        if(!requiredMirrorPadding) {
            return inGraph;
        }

        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        //input placeholder block
        PlaceHolderSb inPh = new PlaceHolderSb("ifmapPH",ifmap);
        sg.addNode(inPh);

        //node and port feeding the new FlnSb (after mirror padding, if added)
        ShapeBox afterMirrorNode = inPh;
        String afterMirrorPort = PlaceHolderSb.outPort;
        // The same pad of 1 is passed for both sides of each dimension that needs it, and 0 for
        // the other.
        int padH = (upsamplingH) ? 1 : 0;
        int padW = (upsamplingW) ? 1 : 0;

        if(upsamplingH || upsamplingW) { //Add mirrorPaddingBoth node
            MirrorPadBothSb mirrorPadBoth = new MirrorPadBothSb("mirrorPadBoth",padH,padH,padW,padW,false,ifmap);
            mirrorPadBoth.setListOfUnitableDims(getListOfUnitableDims());
            mirrorPadBoth.setListOfSliceableDims(getListOfSliceableDims());
            mirrorPadBoth.setInputShapeBeforeSlices(ifmap.mant.getDimSizes());
            // The output shape before slicing is the padded one, with the added rows and columns.
            mirrorPadBoth.setOutputShapeBeforeSlices(mirrorPadBoth.getOutPortData().mant.getDimSizes());
            sg.addNode(mirrorPadBoth);
            sg.addEdge(inPh, mirrorPadBoth,new EdgeInfo(PlaceHolderSb.outPort, mirrorPadBoth.getInPortName()));

            afterMirrorNode = mirrorPadBoth;
            afterMirrorPort = mirrorPadBoth.getOutPortName();
        }

        //new FlnSb
        FlnSb newFlnSb = new FlnSb(origNode);
        sg.addNode(newFlnSb);

        sg.addEdge(afterMirrorNode,  newFlnSb,new EdgeInfo(afterMirrorPort, ResizeBilinearL2P.inputName));

        // The outer input enters through the placeholder and the outer output leaves from the new
        // FlnSb, so the surrounding nodes keep their port names.
        portMap.put(ResizeBilinearL2P.inputName, new Tuple2<>(inPh, PlaceHolderSb.inPort));
        portMap.put(ResizeBilinearL2P.outputName, new Tuple2<>(newFlnSb, ResizeBilinearL2P.outputName));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph,origNode,sg,portMap,false,true);
        // Shape inference is rerun so the new FlnSb and everything downstream see the padded ifmap
        // shape.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

        return inferedGraph;
    }
}
