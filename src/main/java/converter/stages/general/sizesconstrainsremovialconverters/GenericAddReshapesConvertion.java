/*
 * Reduces the number of dims of size-constrained boxes by merging adjacent dims and wrapping each
 * box in reshapes. replaceAll hands every node of the requested type to replaceOne. replaceOne
 * gets a merge plan for the main shape from getNewShapeMainInput and derives each input's new
 * shape from that plan. The subclass then builds the rebuilt box, with reshapes in front of it and
 * reshapes back to the original output shapes after it. This subgraph replaces the original node,
 * and shape inference then runs over the result.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.etdmodel.newboxes.api.NewShapeParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public abstract  class GenericAddReshapesConvertion extends ConverterStage{
    public GenericAddReshapesConvertion() {
        super("GenericReshapeToReduceDimsConvertion");
    }
    public GenericAddReshapesConvertion(String name) {
        super(name);
    }

    @Override
    public abstract NodeGraph exec(NodeGraph inGraph);
    public static final int MAX_NUM_OF_DIMS_PADDING = ChipSettings.COPY_MAX_NUM_OF_DIMS_PADDING ;
    public static final int MAX_NUM_OF_DIMS_NO_PADDING = ChipSettings.COPY_MAX_NUM_OF_DIMS_NO_PADDING ;

    public NodeGraph replaceAll (NodeGraph inGraph, String flnNameToReplace){
        TestOptions.getInstance().logger.info("Starting Conversion of adding reshapes to reduce number of dims");
        NodeGraph outGraph= new NodeGraph(inGraph);

        // Tags are collected once before the loop, and each replaceOne call returns the graph that
        // the next node is looked up in.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, flnNameToReplace);//finds all the Nodes of the requested nodeType that exist in the graph
        for(int idx = 0 ; idx <foundTags.size() ; idx ++){
            SizeConstrainShapeInterface curNode = (SizeConstrainShapeInterface) outGraph.getNodeByTag (foundTags.get(idx));

            outGraph = replaceOne(outGraph,curNode);
        }
        return outGraph;
    }

    /**
     * Greedy choice for the second merge phase: among adjacent pairs that SizeConstrainsTools
     * reports as uniteable, returns the pair with the smallest size product, as (i, neighbour).
     * Dim 0 is never in a pair, because i starts at 1 and the pair (1,0) is skipped. Ties keep the
     * first pair found, and (-1,-1) means no pair qualified. Example: sizes [1,4,2,3] with all
     * pairs uniteable give (1,2)=8 first, then (2,3)=6, so (2,3) is returned.
     */
    private Tuple2<Integer,Integer> findSmallestDimsToUnite (Shape inputShape, List<List<Integer>> listOfUnitableDimList){
        int minDim1 =-1;
        int minDim2 =-1;
        int minSize = Integer.MAX_VALUE;
        for(int i=1 ; i< inputShape.getNumOfDim() ; i++)
        {
            if(i!=1 && SizeConstrainsTools.twoDimsAreUniteable(inputShape,listOfUnitableDimList,i,i-1) )
            {
                int currMinsize = inputShape.getDimSizes(i)* inputShape.getDimSizes(i-1);
                if(currMinsize < minSize)
                {
                    minDim1 = i;
                    minDim2 = i-1;
                    minSize = currMinsize;
                }
            }
            if(i!= inputShape.getNumOfDim()-1 && SizeConstrainsTools.twoDimsAreUniteable(inputShape,listOfUnitableDimList,i,i+1) )
            {
                int currMinsize = inputShape.getDimSizes(i)* inputShape.getDimSizes(i+1);
                if(currMinsize < minSize)
                {
                    minDim1 = i;
                    minDim2 = i+1;
                    minSize = currMinsize;
                }
            }
        }

        return new Tuple2 (minDim1,minDim2);
    }
    /**
     * Builds the merge plan for the main shape in two phases and returns the final shape with
     * every merged pair in order. Phase one merges whatever findDimsToSqueez proposes until it
     * returns -1. If the shape then fits, the plan ends there. Otherwise phase two merges the
     * smallest-product pairs one at a time until the count fits or no pair is left, so the result
     * can still exceed the limit.
     */
    protected NewShapeParams getNewShapeMainInput (Shape mainInputShape,List<List<Integer>> listOfUnitableDimList, int  maxNumOfDims){
        Shape newShape = new Shape(mainInputShape);
        List<Tuple2<Integer,Integer>> dimsToUniteList  = new ArrayList<>();
        while (true){
            Tuple2<Integer,Integer>  dimsToUnite = SizeConstrainsTools.findDimsToSqueez( newShape, listOfUnitableDimList );
            if(dimsToUnite.first == -1 || dimsToUnite.second == -1)
                break;
            // The higher index is always folded into its predecessor, so a pair given as (3,2) or
            // as (2,3) both merge dim 3 into dim 2.
            int biggerDim = dimsToUnite.first> dimsToUnite.second? dimsToUnite.first: dimsToUnite.second;
            newShape = Shape.uniteDimWithPrev(newShape ,biggerDim);
            dimsToUniteList.add(dimsToUnite) ;
            // The uniteable list is updated after every merge so the next search works against the
            // merged shape.
            listOfUnitableDimList = SizeConstrainsTools. updatelistOfUnitableDimListAfterUnite(listOfUnitableDimList,dimsToUnite);
        }
        // Example: with a limit of 3, a four-dim shape [N,a,b,c] is accepted here unchanged.
        if( newShape.getNumOfDim() <= maxNumOfDims +1)//max dims +1 because of N dim that need not  to be included
            return new NewShapeParams(newShape,dimsToUniteList);
        while (true){
            Tuple2<Integer,Integer>  dimsToUnite = findSmallestDimsToUnite( newShape, listOfUnitableDimList );
            // The count is checked after a pair is found, so no further merge happens once the
            // shape fits.
            if(dimsToUnite.first == -1 || dimsToUnite.second == -1 || newShape.getNumOfDim() <= maxNumOfDims +1)
                break;
            if(dimsToUnite.first>dimsToUnite.second)
                newShape = Shape.uniteDimWithPrev(newShape ,dimsToUnite.first);
            else
                newShape = Shape.uniteDimWithPrev(newShape ,dimsToUnite.second);

            listOfUnitableDimList = SizeConstrainsTools. updatelistOfUnitableDimListAfterUnite(listOfUnitableDimList,dimsToUnite);
            dimsToUniteList.add(dimsToUnite) ;

        }
        return new NewShapeParams(newShape,dimsToUniteList);


    }

    protected int setMaxNumOfDims ( SizeConstrainShapeInterface sizeConstrainShapeInterface){
        return
                sizeConstrainShapeInterface.getPadding() ?
                        MAX_NUM_OF_DIMS_PADDING :
                        MAX_NUM_OF_DIMS_NO_PADDING;
    }

    /**
     * Plans the merge once on the main shape, then asks the interface for each input's shape under
     * that same plan. The map is keyed by input port name, and the plan is returned alongside it
     * for building the rebuilt box.
     */
    private Tuple2<Map<String,Shape>,NewShapeParams> getNewShapePerInputList (SizeConstrainShapeInterface sizeConstrainShapeInterface, List<List<Integer>> listOfUnitableDimList){
        Map<String,Shape> newShapePerInputList = new HashMap<>();
        ShapeBox origNode = sizeConstrainShapeInterface.getShapeBox();
        List<Integer> mainInputShape = sizeConstrainShapeInterface.getMainShapeToUniteBy();
        int maxNumOfDims = setMaxNumOfDims (sizeConstrainShapeInterface);
        NewShapeParams newShapeParams = getNewShapeMainInput(new Shape(mainInputShape),listOfUnitableDimList,maxNumOfDims);
        for(String inputName : origNode.getInPortsMap().keySet()) {
            SbData currInput = ((SbData) origNode.getPortData(inputName));

            Shape newShape  = sizeConstrainShapeInterface.getInputsDimsToUniteInRelationToMainUnite (inputName,currInput.getMant().getDimSizes(),newShapeParams).newShape ;
            newShapePerInputList.put(inputName,newShape);
        }
        return new Tuple2(newShapePerInputList,newShapeParams);

    }

    protected abstract SizeConstrainShapeInterface getShapeBoxAfterReshape(  Map<String,ReshapeSb> reshapeSbs,SizeConstrainShapeInterface sizeConstrainShapeInterface,List<Tuple2<Integer,Integer>> dimsToUniteList );

    /**
     * A reshape is needed only if at least one pair was merged; subclasses may override this test.
     */
    protected boolean doReshape(List<Tuple2<Integer,Integer>> dimsToUniteList){

        return dimsToUniteList.size() != 0;
    }


    /**
     * Rebuilds one node as a subgraph and splices it in place of the original. Returns the graph
     * passed in, untouched, when the plan merges nothing.
     */
    public NodeGraph replaceOne (NodeGraph inGraph,  SizeConstrainShapeInterface sizeConstrainShapeInterface){

        ShapeBox origNode = sizeConstrainShapeInterface.getShapeBox () ;
        List<List<Integer>> listOfUnitableDims = sizeConstrainShapeInterface.getListOfUnitableDims ();

        Map<String,ReshapeSb>  reshapeSbList= new HashMap<>();
        NodeGraph sg = new NodeGraph ();
        // Links each original port name to the subgraph node and port that takes over its edges:
        // inputs map to placeholders, outputs to the back-reshapes.
        Map<String, Tuple2<Node,String>> portMap = new LinkedHashMap<>();

        Tuple2< Map<String,Shape> , NewShapeParams> newShapePerInputAndNewShapeParams = getNewShapePerInputList (  sizeConstrainShapeInterface,listOfUnitableDims);
        if(!doReshape(newShapePerInputAndNewShapeParams.second . dimsToUniteList))  //there is no need to do unite (and no need to change in graph), because we got same main shape
            return inGraph;

        Map<String,Shape> newShapePerInput = newShapePerInputAndNewShapeParams.first ;

        for(String inputPort : origNode.getInPortsMap().keySet()) {
            SbData input = ((SbData) origNode.getPortData(inputPort));
            List<Integer> newShape = newShapePerInput.get(inputPort).getDimSizes();
            // A reshape is created for every input here, but only those that change the shape are
            // added to the subgraph below.
            ReshapeSb reshapeUniteDims = new ReshapeSb("reshapeInputUniteDims" +inputPort,  input,newShape);
            reshapeSbList.put(inputPort,reshapeUniteDims);
            PlaceHolderSb inputPh = new PlaceHolderSb("inputPh" +inputPort,  input);
            portMap.put(inputPort,new Tuple2(inputPh,PlaceHolderSb.inPort));
            sg.addNode(inputPh);

        }
        // The subclass builds the rebuilt box from the input reshapes and the list of merged
        // pairs.
        SizeConstrainShapeInterface sbAfterReshape = getShapeBoxAfterReshape(reshapeSbList, sizeConstrainShapeInterface ,  newShapePerInputAndNewShapeParams.second.dimsToUniteList   );
        ShapeBox sbAfterReshapeSB = sbAfterReshape.getShapeBox ();
        for (String inPort : origNode.getInPortsMap().keySet()) {
            // When the input's dims differ from the reshape target, data flows placeholder,
            // reshape, box. Otherwise the placeholder feeds the box directly with the original
            // data and the reshape is dropped.
            if(!((SbData)reshapeSbList.get(inPort).getPortData(ReshapeSb.inPort)).getMant().getDimSizes().equals (reshapeSbList.get(inPort).getOutShape ())) {
                sbAfterReshapeSB.setInPort(inPort, (SbData) reshapeSbList.get(inPort).getPortData(ReshapeSb.outPort));
                sg.addEdge(reshapeSbList.get(inPort), sbAfterReshapeSB, new EdgeInfo(ReshapeSb.outPort, inPort));
                sg.addNode(reshapeSbList.get(inPort));
                sg.addEdge(portMap.get(inPort).first, reshapeSbList.get(inPort),new EdgeInfo(PlaceHolderSb.outPort, ReshapeSb.inPort));

            }
            else {
                sbAfterReshapeSB.setInPort(inPort, (SbData) origNode.getPortData(inPort));
                sg.addEdge(portMap.get(inPort).first, sbAfterReshapeSB, new EdgeInfo(PlaceHolderSb.outPort, inPort));
            }
        }
        // The output shape must be computed after every in port is set, and before the output
        // reshapes below read the box's output data.
        sbAfterReshapeSB.calcOutputShape ();
        sbAfterReshape.updateListsAfterUnite(newShapePerInputAndNewShapeParams.second);
        sg.addNode(sbAfterReshape.getShapeBox());
        for (String outputName : origNode.getOutPortsMap().keySet() )
        {
            SbData output = ((SbData) origNode.getPortData(outputName));
            List<Integer> origShape = output.getMant().getDimSizes();
            // The rebuilt box's out port of the same name feeds the back-reshape of each original output.
            // Restores the original dims, so edges leaving the replaced box keep their shapes.
            ReshapeSb reshape = new ReshapeSb("outputReshape0", ((SbData) sbAfterReshape.getShapeBox().getPortData(outputName)),origShape);
            sg.addNode(reshape);
            portMap.put(outputName,new Tuple2(reshape ,ReshapeSb.outPort));
            sg.addEdge(sbAfterReshape.getShapeBox() ,reshape,new EdgeInfo( outputName, ReshapeSb.inPort));
        }

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph =   replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        // Inference runs over the whole new graph, so shapes downstream of the replaced node are
        // recomputed.
        NodeGraph inferedGraph= InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }

}
