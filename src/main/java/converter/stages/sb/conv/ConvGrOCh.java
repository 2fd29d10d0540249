/*
 * Splits every ConvTileSb node along output channels into smaller ConvTileSb nodes, each reading
 * its own slice of input, coefficients and bias, with the results joined by a concat along
 * dimension 3. replaceAll works on the graph it is given rather than on a copy, and replaceOne
 * edits that graph in place through NodeReplacer.changeInGraph. Slice sizes come from the number
 * of coefficient output-channel groups the advisor reports for the node's dimensions. Each new
 * node and the concat compute their output shapes while the subgraph is built.
 */
package converter.stages.sb.conv;

import evsaTec.advisors.common.Provider;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.conv.ConvRoutineParams;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvGrOCh {

    private static final int NUM_OF_MASKS = 8;
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting ConvGrOCh converter");
        NodeGraph outGraph = inGraph;

        Class<ConvTileSb> clsToSearch = ConvTileSb.class;
        List<Node> foundNodes = FindNode.FindNodeByType( outGraph, clsToSearch.getSimpleName() );
        for (int idx = 0; idx < foundNodes.size(); idx++) {

            // Nodes are fetched by tag from the current graph, since earlier iterations have
            // already replaced other nodes in it.
            ConvTileSb curNode = (ConvTileSb) outGraph.getNodeByTag(foundNodes.get(idx).getTag());
            outGraph = replaceOne( outGraph, curNode );
        }
        return outGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, ConvTileSb origConv) {


        SbData coeff = (SbData) origConv.getPortData(ConvTileSb.coeffPort);
        SbData bias = (SbData) origConv.getPortData(ConvTileSb.biasPort);
        SbData ifmap = (SbData) origConv.getPortData(ConvTileSb.ifmapPort);
        // The advisor is queried with coefficient dimensions 1 to 4, coefficient dimension 0 and
        // input dimension 0.
        ConvRoutineParams convRoutineParams = Provider.converterProvider.getConvQReluQAdvisor().getUsedRoutine(coeff.getDimSizes(1), coeff.getDimSizes(2),coeff.getDimSizes(3),coeff.getDimSizes(4),coeff.getDimSizes(0),ifmap.getDimSizes(0), false);
        int NumOChanelBoxes = Provider.converterProvider.getConvQReluQAdvisor().getNumOfCoeffOchGroups(convRoutineParams, 1.0);



        // Coefficient slices along dimension 4 are this many elements wide, while input and bias
        // slices are NumOChanelBoxes wide.
        int coefSliceSize = NumOChanelBoxes * ConvSb.OCH_SIMD;

        // Integer division drops any remainder: with a slice size of 32, a dimension-4 size of 96
        // gives 3 groups, and so does 100.
        int nofBoxes = coeff.getDimSizes(4) / coefSliceSize;


        NodeGraph sg = new NodeGraph();

        //coeff
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        //bias
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias );
        //ifmap
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap );

        ConcatSb concatOfmap = new ConcatSb("concatOch", 3, nofBoxes, true );

        ConcatSb concatMinmax = new ConcatSb("concatMinMax", 3, nofBoxes, true );

        sg.addNode(coeffPh);
        sg.addNode(ifmapPh);
        sg.addNode(biasPh);
        sg.addNode(concatOfmap);
        sg.addNode(concatMinmax);

        // Group k takes input and bias elements along dimension 3 starting at k * NumOChanelBoxes,
        // NumOChanelBoxes wide, and coefficient elements along dimension 4 starting at k *
        // coefSliceSize; with NumOChanelBoxes of 2 and a slice size of 32, group 1 reads input and
        // bias [2, 4) and coefficients [32, 64).
        for (int ochGrpIdx = 0; ochGrpIdx < nofBoxes; ochGrpIdx++) {

            // start to Split  ifmap
            int ifmapSliceSize = NumOChanelBoxes;
            String ifmapSliceTag = "ifmapOchGrp" + ochGrpIdx;
            SliceSb ifmapSlice = new SliceSb(ifmapSliceTag, ifmap, 3, ochGrpIdx * NumOChanelBoxes, 1, ifmapSliceSize );
            sg.addNode(ifmapSlice);
            sg.addEdge(ifmapPh, ifmapSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            // start to Split  coeff
            int coeffSliceSize = coefSliceSize;
            String coeffSliceTag = "coeffOchGrp" + ochGrpIdx;
            SliceSb coeffSlice = new SliceSb( coeffSliceTag, coeff, 4, ochGrpIdx * coefSliceSize, 1, coeffSliceSize);
            sg.addNode(coeffSlice);
            sg.addEdge(coeffPh, coeffSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            // start to Split  bias
            int biasSliceSize = NumOChanelBoxes;
            String biasSliceTag = "biasChGrp" + ochGrpIdx;
            SliceSb biasSlice = new SliceSb(biasSliceTag, bias, 3, ochGrpIdx * biasSliceSize, 1, biasSliceSize);
            sg.addNode(biasSlice);
            sg.addEdge(biasPh, biasSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            // ifmap and bias have current size (above) coeff bigger by factor of 8 : NUM_OF_MASKS
            assert( biasSliceSize == ifmapSliceSize && ( ifmapSliceSize * NUM_OF_MASKS == (coefSliceSize) * ( coeff.getDimSizes(0) / 32) )):
            "sizes of bias slice and ifmap slice expected to be eq, and the coeff slice size bigger by factor of NumOfMasks";


            // Each group node is built from the original's conv and tile parameters and takes its
            // kernel height, kernel width and backOffOptim settings.
            String curConvTag = "convGrChGrp" + ochGrpIdx;
            ConvTileSb curConv = new ConvTileSb( curConvTag, origConv.getConvParams(), origConv.getTileParams() );
            curConv.setParamData( "kernelH", origConv.getParamData("kernelH") );
            curConv.setParamData( "kernelW", origConv.getParamData("kernelW") );
            curConv.setParamData( "backOffOptim", origConv.getParamData("backOffOptim") );
            // set sliced ports
            curConv.setInPort( ConvTileSb.coeffPort, (SbData) coeffSlice.getPortData( SliceSb.outPort ));
            curConv.setInPort( ConvTileSb.ifmapPort, (SbData) ifmapSlice.getPortData( SliceSb.outPort ));
            curConv.setInPort( ConvTileSb.biasPort, (SbData) biasSlice.getPortData( SliceSb.outPort ));
            curConv.calcOutputShape();

            sg.addNode(curConv);
            sg.addEdge(coeffSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvTileSb.coeffPort));
            sg.addEdge(biasSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvTileSb.biasPort));

            sg.addEdge(ifmapSlice, curConv, new EdgeInfo(SliceSb.outPort,
                    ConvTileSb.ifmapPort));

            sg.addEdge(curConv, concatOfmap, new EdgeInfo(ConvTileSb.ofmapPort,
                    (String) concatOfmap.getInPortNames().get(ochGrpIdx)));
            // The concat input for this group receives the new node's output data, which the
            // calcOutputShape call after the loop uses to compute the joined shape.
            concatOfmap.setInPort( concatOfmap.getInPortName(ochGrpIdx),
                    (SbData)curConv.getPortData(ConvTileSb.ofmapPort));

        }
        concatOfmap.calcOutputShape();
        Map<String, Tuple2<Node,String>> portMap = new LinkedHashMap<>();
        // Input ports of the replaced node map to the placeholders, and its output maps to the
        // concat.
        portMap.put( ConvTileSb.coeffPort, new Tuple2(coeffPh, PlaceHolderSb.inPort));
        portMap.put( ConvTileSb.biasPort, new Tuple2(biasPh, PlaceHolderSb.inPort));
        portMap.put( ConvTileSb.ifmapPort, new Tuple2(ifmapPh, PlaceHolderSb.inPort));

        portMap.put( ConvTileSb.ofmapPort, new Tuple2(concatOfmap, ConcatSb.outPort) );
        NodeReplacer replaceNode = new NodeReplacer();
        // Edits inGraph itself, so the method returns the graph it was given.
        replaceNode.changeInGraph(inGraph, origConv, sg, portMap, true, true);

        return inGraph;
    }
}
