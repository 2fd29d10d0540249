/*
 * Rewrites each tiled depthwise convolution node in a graph into a subgraph of smaller depthwise
 * convolutions, each covering part of the channels. replaceAll collects the tags of all ConvTileSb
 * nodes once and hands them one at a time to replaceOne, passing each returned graph into the next
 * call. replaceOne slices the input map, coefficients and bias per channel range and sends the
 * input slices through copy-interleaver nodes. It joins all partial output maps in one
 * concatenation, splices the subgraph in place of the original node and reruns shape inference.
 * Channels are handled in pairs of 32-channel boxes, with a two-way split for an odd last box.
 */
package converter.stages.sb.conv;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConvDwSb;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.CopyInterleaverDwSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.UniteSb;
import converter.stages.sb.general.InferenceSb;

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

public class ConvDw64Ch {
    /**
     * Each replaceOne call returns a new graph, so every node is looked up again by tag in the
     * latest graph rather than kept as a reference from the first search.
     */
    static public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of DW 64 Conv output Channels");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // A ConvTileSb with an empty tag is built only to get the node type string to search for;
        // the tag list is taken once, before any replacement.
        List<String> foundTags =  FindNode.FindNodeTagsByType(outGraph, (new ConvTileSb("")).getNodeType());
        ConvTileSb curNode;
        for(int idx = 0; idx < foundTags.size(); idx = idx +1){
            curNode = (ConvTileSb)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);

        }
        return outGraph;

    }
    //create subGraph of Dw Conv 64Ch Split and replace original
    static public NodeGraph replaceOne(NodeGraph inGraph, ConvTileSb origConv){
        // The three inputs are read from the original node's ports, and their shapes drive every
        // slice offset and length below.
        SbData coeff = (SbData) origConv.getPortData(ConvTileSb.coeffPort);
        SbData bias =  (SbData) origConv.getPortData(ConvTileSb.biasPort);
        SbData ifmap = (SbData) origConv.getPortData(ConvTileSb.ifmapPort);

        //ifmap values for slices etc
        int ifmapsIMD = ifmap.getDimSizes(0);
        // Bias slice offsets below are divided by this size, so they count groups of biasSIMD
        // channels rather than single channels.
        int biasSIMD = bias.getDimSizes(0);
        // Total channel count is the number of ifmap groups on dimension 3 times the group width
        // on dimension 0; for example, dim0 8 and dim3 16 give 128 channels.
        int nofChs = ifmap.getDimSizes(3)*ifmap.getDimSizes(0);
        //values for parameters of conv
        int sH = origConv.getConvParams().getStrideH();
        int sW = origConv.getConvParams().getStrideW();
        int zpHL = origConv.getConvParams().getZpHLow();
        int zpHT = origConv.getConvParams().getZpHTop();
        int zpWL = origConv.getConvParams().getZpWLeft();
        int zpWR = origConv.getConvParams().getZpWRight();

        // Tile window per spatial axis (offset, increment, length), given to each copy interleaver
        // as its read pattern on dimensions 1 and 2.
        int hOffset = origConv.getTileParams().gethOffset();
        int hInc    = origConv.getTileParams().gethInc();
        int hLength = origConv.getTileParams().gethLength();

        int wOffset = origConv.getTileParams().getwOffset();
        int wInc    = origConv.getTileParams().getwInc();
        int wLength = origConv.getTileParams().getwLength();



        int nofChsPerBox = 32;
        // Integer division drops any channels past the last full 32-channel box: 160 channels give
        // 5 boxes, 40 give 1, and fewer than 32 give 0, so no convolution is built.
        int nofBoxes = nofChs/nofChsPerBox;

        //Create SubGraph
        NodeGraph sg = new NodeGraph();

        // Placeholders stand for the original node's three inputs inside the subgraph; the port
        // map at the end joins them to the edges that fed origConv.
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        PlaceHolderSb biasPh =  new PlaceHolderSb("biasPh", bias);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        //add out Concat
        ConcatSb concatOfmap = new ConcatSb("concatOfmap", 3, 3* (nofBoxes/2)+ 2*(nofBoxes%2), true);
        ConcatSb concatMinmax = new ConcatSb("concatMinMax", 3, 3*(nofBoxes/2)+ 2*(nofBoxes%2), true);
        sg.addNode(coeffPh);
        sg.addNode(ifmapPh);
        sg.addNode(biasPh);
        sg.addNode(concatOfmap);
        sg.addNode(concatMinmax);

        // Each iteration covers 64 channels, boxes 2*bl and 2*bl+1, and builds three convolutions
        // for them.
        for(int bl =0; bl < (nofBoxes/2); bl++){
            // ifmapChGrp <bl> 0
            String ifmapSliceTag0 = "ifmapChGrp"+ bl  + "0";
            String ifmapSliceTag1 = "ifmapChGrp"+ bl + "1";

            // Dimension 3 offsets and lengths count ifmap groups, so channel numbers are divided
            // by ifmapsIMD; with ifmapsIMD 8 and bl 1, the two slices start at groups 8 and 12,
            // each 4 groups long.
            SliceSb ifmapSlice0 = new SliceSb(ifmapSliceTag0, ifmap, 3, (2*bl*nofChsPerBox)/ifmapsIMD, 1, nofChsPerBox/ifmapsIMD);
            SliceSb ifmapSlice1 = new SliceSb(ifmapSliceTag1, ifmap, 3, ((2*bl+1)*nofChsPerBox)/ifmapsIMD, 1, nofChsPerBox/ifmapsIMD);

            String coeffSliceTag0 = "coeffChGrp"+bl+ "0";
            String coeffSliceTag1 = "coeffChGrp"+bl+ "1";
            String coeffSliceTag2 = "coeffChGrp"+bl+ "2";

            // Coefficients are sliced per channel on dimension 4, splitting the pair's 64 channels
            // 24/24/16 at offsets bl*64, +24 and +48, one slice per convolution.
            SliceSb coeffSlice0 = new SliceSb(coeffSliceTag0, coeff, 4,bl*nofChsPerBox*2, 1,24);
            SliceSb coeffSlice1 = new SliceSb(coeffSliceTag1, coeff, 4, bl*nofChsPerBox*2+24,1,24);
            SliceSb coeffSlice2 = new SliceSb(coeffSliceTag2, coeff, 4, bl*nofChsPerBox*2+48,1,16);

            String biasSliceTag0 = "biasChGrp"+bl+"0";
            String biasSliceTag1 = "biasChGrp"+bl+"1";
            String biasSliceTag2 = "biasChGrp"+bl+"2";

            // Bias offsets count biasSIMD-wide groups; lengths of 3, 3 and 2 groups line up with
            // the 24/24/16 coefficient split when biasSIMD is 8.
            SliceSb biasSlice0 = new SliceSb(biasSliceTag0, bias,3, (bl*nofChsPerBox*2)/biasSIMD, 1, 3);
            SliceSb biasSlice1 = new SliceSb(biasSliceTag1, bias,3, (bl*nofChsPerBox*2)/biasSIMD+3, 1, 3);
            SliceSb biasSlice2 = new SliceSb(biasSliceTag2, bias,3, (bl*nofChsPerBox*2)/biasSIMD+6, 1, 2);


            String copyInterleaverTag0 = "CopyInterleaverDw"+bl+"0";
            String copyInterleaverTag1 = "CopyInterleaverDw"+bl+"1";
            //for CopyInterleaverSB
            ArrayList <Integer> outDimMap = new ArrayList<>();
            outDimMap.add(0);
            outDimMap.add(2);
            outDimMap.add(1);
            outDimMap.add(3);
            // Read pattern per ifmap dimension: all of dim 0, the tile window on dims 1 and 2, and
            // the whole box (32/ifmapsIMD groups) on dim 3.
            List<Integer> offsetIfmap  = Arrays.asList(0, hOffset, wOffset, 0);
            List<Integer> incIfmap     = Arrays.asList(1, hInc, wInc,1);
            List<Integer> lengthIfmap  = Arrays.asList(ifmapsIMD, hLength, wLength, nofChsPerBox/ifmapsIMD);

            // Each interleaver takes its slice's output data at construction, so the slice must
            // exist first; the graph edge to it is added separately below.
            CopyInterleaverDwSb copyInterleaver0 = new CopyInterleaverDwSb(copyInterleaverTag0, 4, 8, outDimMap, sW, zpHT, zpHL, zpWL, zpWR,
                                                                    offsetIfmap,incIfmap,lengthIfmap,(SbData) ifmapSlice0.getPortData(SliceSb.outPort) );
            CopyInterleaverDwSb copyInterleaver1 = new CopyInterleaverDwSb(copyInterleaverTag1, 4, 8, outDimMap, sW, zpHT, zpHL, zpWL, zpWR,
                                                                    offsetIfmap,incIfmap,lengthIfmap,(SbData) ifmapSlice1.getPortData(SliceSb.outPort));
            //Add Slices for Input Channels
            sg.addNode(ifmapSlice0);
            sg.addNode(ifmapSlice1);

            sg.addEdge(ifmapPh, ifmapSlice0, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(ifmapSlice0, copyInterleaver0, new EdgeInfo(SliceSb.outPort, CopyInterleaverDwSb.inPort));

            sg.addEdge(ifmapPh, ifmapSlice1, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(ifmapSlice1, copyInterleaver1,new EdgeInfo(SliceSb.outPort, CopyInterleaverDwSb.inPort) );

            // The interleaver outputs are cut on dimension 3 so the three convolutions get 3, 3
            // and 2 groups. Groups 0-2 of the first go to conv0, and group 3 of the first plus
            // groups 0-1 of the second are united for conv1. Groups 2-3 of the second go to conv2.
            SliceSb CPSlice00 = new SliceSb("CPSliceTag"+bl+"00",(SbData) copyInterleaver0.getPortData(CopyInterleaverDwSb.outPort), 3, 0, 1, 3);
            SliceSb CPSlice01 = new SliceSb("CPSliceTag"+bl+"01",(SbData) copyInterleaver0.getPortData(CopyInterleaverDwSb.outPort), 3, 3, 1, 1);
            SliceSb CPSlice10 = new SliceSb("CPSliceTag"+bl+"10",(SbData) copyInterleaver1.getPortData(CopyInterleaverDwSb.outPort), 3, 0, 1, 2);
            SliceSb CPSlice11 = new SliceSb("CPSliceTag"+bl+"11",(SbData) copyInterleaver1.getPortData(CopyInterleaverDwSb.outPort), 3, 2, 1, 2);

            sg.addNode(CPSlice00);
            sg.addNode(CPSlice01);
            sg.addNode(CPSlice10);
            sg.addNode(CPSlice11);

            // Two-input join on dimension 3 that builds conv1's input across the boundary between
            // the two boxes.
            UniteSb concat3 = new UniteSb("concat3_"+bl,  3, 2, false);

            // All three convolutions share the original stride and padding; only their channel
            // ranges differ.
            ConvDwSb curConv0 = new ConvDwSb("convDwChGrp"+bl+"0",sH, sW, zpHT, zpHL,zpWL,zpWR);
            ConvDwSb curConv1 = new ConvDwSb("convDwChGrp"+bl+"1",sH, sW, zpHT, zpHL,zpWL,zpWR);
            ConvDwSb curConv2 = new ConvDwSb("convDwChGrp"+bl+"2",sH, sW, zpHT, zpHL,zpWL,zpWR);

            sg.addNode(concat3);
            sg.addNode(curConv0);
            sg.addNode(curConv1);
            sg.addNode(curConv2);
            //interleaver output slice edges
            sg.addEdge(copyInterleaver0, CPSlice00, new EdgeInfo(CopyInterleaverDwSb.outPort, SliceSb.inPort));
            sg.addEdge(copyInterleaver0, CPSlice01, new EdgeInfo(CopyInterleaverDwSb.outPort, SliceSb.inPort));

            sg.addEdge(copyInterleaver1, CPSlice10, new EdgeInfo(CopyInterleaverDwSb.outPort, SliceSb.inPort));
            sg.addEdge(copyInterleaver1, CPSlice11, new EdgeInfo(CopyInterleaverDwSb.outPort, SliceSb.inPort));

            sg.addEdge(CPSlice00, curConv0, new EdgeInfo(SliceSb.outPort, ConvDwSb.ifmapPort));
            // Port order matters: the first box's last group takes input 0, ahead of the second
            // box's first groups, so channel order is kept.
            sg.addEdge(CPSlice01, concat3, new EdgeInfo(SliceSb.outPort, concat3.getInPortName(0)));
            sg.addEdge(CPSlice10, concat3, new EdgeInfo(SliceSb.outPort, concat3.getInPortName(1)));
            sg.addEdge(CPSlice11, curConv2, new EdgeInfo(SliceSb.outPort, ConvDwSb.ifmapPort));
            sg.addEdge(concat3, curConv1,new EdgeInfo(UniteSb.outPort,ConvDwSb.ifmapPort));
            //add coeff Edges
            sg.addNode(coeffSlice0);
            sg.addNode(coeffSlice1);
            sg.addNode(coeffSlice2);
            sg.addEdge(coeffPh, coeffSlice0, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(coeffSlice0, curConv0,new EdgeInfo(SliceSb.outPort, ConvDwSb.coeffPort));

            sg.addEdge(coeffPh, coeffSlice1, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(coeffSlice1,curConv1, new EdgeInfo(SliceSb.outPort, ConvDwSb.coeffPort));

            sg.addEdge(coeffPh, coeffSlice2, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(coeffSlice2,curConv2,new EdgeInfo(SliceSb.outPort, ConvDwSb.coeffPort));
            //Add Bias Edges
            sg.addNode(biasSlice0);
            sg.addNode(biasSlice1);
            sg.addNode(biasSlice2);
            sg.addEdge(biasPh, biasSlice0, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(biasSlice0, curConv0, new EdgeInfo(SliceSb.outPort, ConvDwSb.biasPort));

            sg.addEdge(biasPh, biasSlice1, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(biasSlice1, curConv1, new EdgeInfo(SliceSb.outPort, ConvDwSb.biasPort));

            sg.addEdge(biasPh, biasSlice2, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(biasSlice2, curConv2, new EdgeInfo(SliceSb.outPort, ConvDwSb.biasPort));
            //out edges
            sg.addEdge(curConv0, concatOfmap,new EdgeInfo(ConvDwSb.ofmapPort,concatOfmap.getInPortName(bl*3)));
            sg.addEdge(curConv1, concatOfmap,new EdgeInfo(ConvDwSb.ofmapPort, concatOfmap.getInPortName(bl*3+1)));
            sg.addEdge(curConv2, concatOfmap,new EdgeInfo(ConvDwSb.ofmapPort,concatOfmap.getInPortName(bl*3+2)) );
        }
        //last element and we have odd number of boxes! therefore we must split
        if(Math.floorMod(nofBoxes,2)==1){
            // nofBoxes is reused as the index of the leftover box pair: 5 boxes give 2, so its
            // channels start at 2*2*32 = 128 and its outputs take concat inputs 6 and 7.
            nofBoxes = nofBoxes/2;

            // Same slicing as in the loop but for a single 32-channel box, so only one interleaver
            // is needed.
            SliceSb ifmapSlice  = new SliceSb("ifmapChGrp"+nofBoxes, ifmap, 3, (2*nofBoxes*nofChsPerBox)/ifmapsIMD, 1, nofChsPerBox/ifmapsIMD);

            // Coefficients split 16/16 and bias 2/2 groups, matching the 2+2 interleaver output
            // groups below.
            SliceSb coeffSlice0 = new SliceSb("coeffChGrp"+nofBoxes+"0", coeff, 4, nofBoxes*nofChsPerBox*2, 1,16);
            SliceSb coeffSlice1 = new SliceSb("coeffChGrp"+nofBoxes+"1", coeff, 4, nofBoxes*nofChsPerBox*2+16,1,16);

            SliceSb biasSlice0  = new SliceSb("biasChGrp"+nofBoxes+"0", bias,3, (nofBoxes*nofChsPerBox*2)/biasSIMD, 1, 2);
            SliceSb biasSlice1  = new SliceSb("biasChGrp"+nofBoxes+"1", bias,3, (nofBoxes*nofChsPerBox*2)/biasSIMD+2, 1, 2);
            //for CopyInterleaverSB
            ArrayList <Integer> outDimMap = new ArrayList<>();
            outDimMap.add(0);
            outDimMap.add(2);
            outDimMap.add(1);
            outDimMap.add(3);
            List<Integer> offsetIfmap  = Arrays.asList(0, hOffset, wOffset, 0);
            List<Integer> incIfmap     = Arrays.asList(1, hInc, wInc, 1);
            List<Integer> lengthIfmap  = Arrays.asList(ifmapsIMD, hLength, wLength, nofChsPerBox/ifmapsIMD);

            CopyInterleaverDwSb copyInterleaverSb = new CopyInterleaverDwSb("CopyInterleaverDw"+nofBoxes, 4, 8, outDimMap, sW, zpHT, zpHL, zpWL, zpWR,
                                                         offsetIfmap, incIfmap, lengthIfmap,(SbData) ifmapSlice.getPortData(SliceSb.outPort));

            //Add Slices for Input Channels
            sg.addNode(ifmapSlice);
            sg.addEdge(ifmapPh, ifmapSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(ifmapSlice, copyInterleaverSb, new EdgeInfo(SliceSb.outPort, CopyInterleaverDwSb.inPort) );

            // Groups 0-1 and 2-3 of the single interleaver output feed the two convolutions; no
            // join is needed, since neither piece crosses a box boundary.
            SliceSb CPSlice0 = new SliceSb("CPSliceTag"+nofBoxes+"0", (SbData) copyInterleaverSb.getPortData(CopyInterleaverDwSb.outPort), 3, 0, 1, 2);
            SliceSb CPSlice1 = new SliceSb("CPSliceTag"+nofBoxes+"1", (SbData) copyInterleaverSb.getPortData(CopyInterleaverDwSb.outPort), 3, 2, 1, 2);
            sg.addNode(CPSlice0);
            sg.addNode(CPSlice1);

            ConvDwSb curConv0 = new ConvDwSb("convDwChGrp"+nofBoxes+"0",sH, sW, zpHT, zpHL,zpWL, zpWR);
            ConvDwSb curConv1 = new ConvDwSb("convDwChGrp"+nofBoxes+"1",sH, sW, zpHT, zpHL, zpWL, zpWR);
            sg.addNode(curConv0);
            sg.addNode(curConv1);
            //interleaver output slice edges
            sg.addEdge(copyInterleaverSb, CPSlice0, new EdgeInfo(CopyInterleaverDwSb.outPort, SliceSb.inPort));
            sg.addEdge(copyInterleaverSb, CPSlice1, new EdgeInfo(CopyInterleaverDwSb.outPort, SliceSb.inPort));

            sg.addEdge(CPSlice0, curConv0,new EdgeInfo(SliceSb.outPort,ConvDwSb.ifmapPort));
            sg.addEdge(CPSlice1, curConv1,new EdgeInfo(SliceSb.outPort,ConvDwSb.ifmapPort));
            //add coeff Edges
            sg.addNode(coeffSlice0);
            sg.addNode(coeffSlice1);
            sg.addEdge(coeffPh, coeffSlice0, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(coeffSlice0, curConv0,new EdgeInfo(SliceSb.outPort, ConvDwSb.coeffPort));

            sg.addEdge(coeffPh, coeffSlice1, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(coeffSlice1,curConv1, new EdgeInfo(SliceSb.outPort, ConvDwSb.coeffPort));

            //Add Bias Edges
            sg.addNode(biasSlice0);
            sg.addNode(biasSlice1);
            sg.addEdge(biasPh, biasSlice0, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(biasSlice0, curConv0, new EdgeInfo(SliceSb.outPort, ConvDwSb.biasPort));

            sg.addEdge(biasPh, biasSlice1, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(biasSlice1, curConv1, new EdgeInfo(SliceSb.outPort, ConvDwSb.biasPort));

            //out edges
            sg.addEdge(curConv0, concatOfmap,new EdgeInfo(ConvDwSb.ofmapPort,concatOfmap.getInPortName(3*nofBoxes)));
            sg.addEdge(curConv1, concatOfmap,new EdgeInfo(ConvDwSb.ofmapPort, concatOfmap.getInPortName(3*nofBoxes+1)));

        }

        //ofmap outgraph node mapping
        //portMap port to -> {Node , portName}
        Map <String,Tuple2<Node,String>> portMap =  new HashMap<String, Tuple2<Node,String>>();

        // Keys are ConvDwSb port names, and each maps to the subgraph node and port that takes
        // over that connection of origConv. Inputs enter through the placeholders, and the output
        // leaves from concatOfmap.
        portMap.put(ConvDwSb.coeffPort,     new Tuple2<Node,String>(coeffPh,    PlaceHolderSb.inPort));
        portMap.put(ConvDwSb.biasPort,      new Tuple2<Node,String>(biasPh,     PlaceHolderSb.inPort));
        portMap.put(ConvDwSb.ifmapPort,     new Tuple2<Node,String>(ifmapPh,    PlaceHolderSb.inPort));
        portMap.put(ConvDwSb.ofmapPort,     new Tuple2<Node,String>(concatOfmap,ConcatSb.outPort));

        new NodeReplacer();
        // Splices sg into inGraph in place of origConv, joining its edges through portMap.
        NodeGraph newGraph = NodeReplacer.exec(inGraph,origConv,sg,portMap,true,true);


        // Shapes of the new nodes are recomputed across the whole graph before it is returned.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }

}
