/*
 * Splits each CopySizeConstrainBox into a SliceBox that cuts the input down to the region being
 * read, followed by a copy of the box that works on that smaller input. replaceAll finds the
 * boxes, and replaceOne rewrites one box at a time; each call returns a new graph that becomes the
 * input for the next call. replaceOne builds the SliceBox parameters from the box's sliceOffset,
 * sliceInc and sliceLength. It then splices the two new nodes in place of the box through
 * NodeReplacer and a port map, and reruns descriptor inference. The oneDFlag parameter selects the
 * mode: per-dimension handling of negative increments, or conversion of dimension 0 from element
 * indices to whole SIMD vectors.
 */
package converter.stages.fln.slice;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DSliceFlnAddLogicSliceConverter extends ConverterStage
{

    public DSliceFlnAddLogicSliceConverter()
    {
        super("SliceConversion");
    }
    
    @Override
    public NodeGraph exec(NodeGraph inGraph)
    {
        this.writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        this.writeOutGraph(outGraph);
        return outGraph;
    }
    
    public NodeGraph replaceAll(NodeGraph inGraph)
    {
        TestOptions.getInstance().logger.info("Starting Conversion of Slice2P Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Find CopySizeConstrainBox nodes
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, CopySizeConstrainBox.class.getSimpleName());
        // The tags are collected once, but each lookup runs on the graph returned by the previous
        // replacement, so this loop relies on every earlier replacement keeping the other boxes'
        // tags.
        for (String tag: foundTags) {
            CopySizeConstrainBox curNode = (CopySizeConstrainBox) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }
    
    public NodeGraph replaceOne(NodeGraph inGraph, CopySizeConstrainBox origNode)
    {
        NodeGraph sg = new NodeGraph();
        
        // Get the input
        DTensorDesc input = origNode.getInPortData(0);

        
        // Simulate the place holder Node
        CopySizeConstrainBox newNode = new CopySizeConstrainBox(origNode);
        
        // set slice for OutputOffset
        List<Integer> sliceOffsetLogic = new ArrayList<Integer>(origNode.getParamData("sliceOffset").getIntList());
        List<Integer> sliceIncLogic = new ArrayList<Integer>(origNode.getParamData("sliceInc").getIntList());
        List<Integer> sliceLengthLogic = new ArrayList<Integer>(origNode.getParamData("sliceLength").getIntList());

        // Holds one flag per dimension, in the same order as sliceInc.
        List<Boolean> negativeInc = isNegativeInc(sliceIncLogic);
        // In the multi-dimensional mode only dimensions with a negative increment change, and
        // every length stays the same.
        if(!((boolean)origNode.getParamData("oneDFlag").getBoolean())) {
            if(negativeInc.contains(true)) {
                // Update starting point for negative dims
                for(int i=0;i<negativeInc.size();i++) {
                    if(negativeInc.get(i)) {
                        int offset = sliceOffsetLogic.get(i);
                        int inc =  sliceIncLogic.get(i);
                        int length = sliceLengthLogic.get(i);
                        // Moves the start to the last element read and flips the step, so the same
                        // elements are covered in ascending order. Example: offset 10, inc -2,
                        // length 4 gives 10 + (-2)*3 = 4 and inc 2, which covers elements 4, 6, 8
                        // and 10.
                        int updateOffset = offset + inc * (length-1);
                        sliceOffsetLogic.set(i,updateOffset);
                        sliceIncLogic.set(i,-inc);
                    }
                }
            }
        }
        else {
            int offsetInFirstVector;
            int simdSize = origNode.getInPortData(0).getSimdSize();
            
            if(negativeInc.contains(true)) {
                // In the one-dimensional mode only dimension 0 is converted. With a negative
                // increment, the lowest element read becomes the start. Example: offset 20, inc
                // -3, length 5 and simd 8 give element 8, which is vector 1 at position 0 inside
                // that vector.
                offsetInFirstVector = 
                        (sliceOffsetLogic.get(0) + sliceIncLogic.get(0) * (sliceLengthLogic.get(0)-1)) 
                        % simdSize;
                sliceOffsetLogic.set(0, (sliceOffsetLogic.get(0) + sliceIncLogic.get(0) * (sliceLengthLogic.get(0)-1))  / simdSize);
            }
            else {
                offsetInFirstVector = sliceOffsetLogic.get(0) % simdSize;
                sliceOffsetLogic.set(0,sliceOffsetLogic.get(0) / simdSize);
            }
            
            // Counts the input elements between the first and last element read, then rounds that
            // count up to whole vectors, including the lead-in inside the first vector. Example:
            // offset 10, inc 2, length 5, simd 8 gives offset 1, lead-in 2, span 9, and ceil(11/8)
            // = 2 vectors, read with step 1.
            int sliceLengthOutToIn =  (sliceLengthLogic.get(0)-1) * Math.abs(sliceIncLogic.get(0)) + 1;          
            sliceLengthLogic.set(0,(int) Math.ceil((double)(sliceLengthOutToIn + offsetInFirstVector) / simdSize));
            sliceIncLogic.set(0,1);
            
        }

        // Create Slice Node
        SliceBox sliceIn = new SliceBox("sliceIn", sliceOffsetLogic, sliceIncLogic, sliceLengthLogic, input); 
        sg.addNode(sliceIn);

        
        // Fill the important values of the place holder node
        newNode.setInPort(newNode.getInPortName(0), sliceIn.getPortData(sliceIn.getOutPortName()));
        // The place holder keeps the original length and increment in the one-dimensional mode.
        // For a positive increment its offset becomes the position inside the first vector; for a
        // negative increment the original offset is left as it is.
        if(origNode.getParamData("oneDFlag").getBoolean()) {
            List<Integer> sliceOffsetList = new ArrayList<Integer>(origNode.getParamData("sliceOffset").getIntList());
            List<Integer> sliceIncOrig = origNode.getParamData("sliceInc").getIntList();
            List<Integer> sliceLengthList = new ArrayList<Integer>(origNode.getParamData("sliceLength").getIntList());
           
            int simdSize = origNode.getInPortData(0).getSimdSize();
            if(!(negativeInc.contains(true))) {                
                sliceOffsetList.set(0, sliceOffsetList.get(0) % simdSize);
            }
            
            newNode.setParamData("sliceLength", sliceLengthList);
            newNode.setParamData("sliceInc", sliceIncOrig);
            newNode.setParamData("sliceOffset",sliceOffsetList);
        }
        // Recomputes the output descriptor now that both the input port and the parameters have
        // changed.
        newNode.calcOutDesc();
        sg.addNode(newNode);
        
        // Add edges between replaced nodes
        sg.addEdge(sliceIn, newNode, new EdgeInfo(sliceIn.getOutPortName(), newNode.getInPortName(0)));
        
        // Map for replaced nodes
        Map<String, Tuple2<Node,String>> portMap = new LinkedHashMap<>(); 
        // Attaches the edges that fed the original box to the SliceBox input, and the edges that
        // left the box to the new box's output.
        portMap.put(origNode.getInPortName(0), new Tuple2<Node,String>(sliceIn,sliceIn.getInPortName()));
        portMap.put(origNode.getOutPortName(0), new Tuple2<Node,String>(newNode,origNode.getOutPortName()));
        
        // Replace the nodes
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
        
        // Inference runs over the whole new graph, so descriptors past the spliced nodes are
        // recomputed too.
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
        return inferedGraph;
    }
    
    private static List<Boolean> isNegativeInc(List<Integer> sliceInc) {
        List<Boolean> negativeInc = new ArrayList<Boolean>();
        for(Integer integer : sliceInc) {
            negativeInc.add(integer < 0);
        }
        return negativeInc;
    }
}
