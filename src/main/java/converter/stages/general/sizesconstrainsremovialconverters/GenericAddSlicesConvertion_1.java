/*
 * Splits size-constrained nodes along one dim at a time. Each sliced input is cut into pieces, a
 * subclass-built box processes each slice index, and the results are joined by a concat along that
 * dim. replaceAll gets the slice and concat plan from the subclass once per found node and keeps
 * it in a field. It then runs replaceOne for every dim, finding the node's pieces again by tag
 * prefix. replaceOne edits the graph in place through NodeReplacer.changeInGraph, and shape
 * inference runs after each dim.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public abstract  class GenericAddSlicesConvertion_1 extends ConverterStage {
    /**
     * Passed to every ConcatSb created here; the no-argument constructor leaves it at its default
     * of false.
     */
    protected boolean sliceAndConcatExp ;
    /**
     * Overwritten for each node handled in replaceAll and also passed explicitly to replaceOne.
     */
    protected SlicesAndConcatsParamsBase slicesAndConcatsParamsBase ;


    public GenericAddSlicesConvertion_1(String stageName,boolean sliceAndConcatExp) {
        super(stageName);
        this.sliceAndConcatExp = sliceAndConcatExp;
    }



    public GenericAddSlicesConvertion_1(String stageName) {

        super(stageName);
        this.sliceAndConcatExp =false;

    }

    public GenericAddSlicesConvertion_1() {

        super("genericAddSlicesToReduceDimSizeAndMemIncConvert");
    }

    @Override
    public abstract NodeGraph exec(NodeGraph inGraph);

    public NodeGraph replaceAll(NodeGraph inGraph,String flnNameToReplace){
        TestOptions.getInstance().logger.info("Starting Conversion to reduce dim size");

        // No separate graph is built, since replaceOne edits this graph in place.
        NodeGraph outGraph= inGraph;
        List<String> foundTagsInGraph = FindNode.FindNodeTagsByType(outGraph, flnNameToReplace);//finds all the Nodes of the requested nodeType that exist in the graph
        if(foundTagsInGraph.isEmpty())
            return outGraph;
        for(int idxOfNodeInInGraph = 0 ; idxOfNodeInInGraph< foundTagsInGraph.size() ; idxOfNodeInInGraph++)
        {
            // The dim count comes from each found node.
            int numOfDims = ((SizeConstrainSliceInterface) (outGraph.getNodeByTag( foundTagsInGraph.get( idxOfNodeInInGraph)))).getMainShapeToSliceBy().size();
            slicesAndConcatsParamsBase = getSlicesAndConcatsParams ( ( SizeConstrainSliceInterface) outGraph.getNodeByTag    ( foundTagsInGraph.get( idxOfNodeInInGraph)));
            for(int i =0 ; i<numOfDims ; i++) {
                // Searching by the original tag as a prefix picks up pieces made in earlier dims
                // whose tags still start with it; addFlnShapeBox appends the slice index to each
                // new box's tag.
                List<String> foundTags = FindNode.FindNodeTagsByPrefixTagAndType(outGraph, foundTagsInGraph.get(idxOfNodeInInGraph), flnNameToReplace);
                for (int idx = 0; idx < foundTags.size(); idx++) {
                    SizeConstrainSliceInterface curNode = (SizeConstrainSliceInterface) outGraph.getNodeByTag(foundTags.get(idx));
                    outGraph = replaceOne(outGraph,curNode,i,slicesAndConcatsParamsBase) ;
                }
                 // Inference after each dim refreshes shapes before the next dim's pieces are
                 // sliced.
                 outGraph = InferenceSb.shapeInference(outGraph);
            }
        }
        return outGraph;
    }

    protected abstract SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface sizeConstrainSliceInterface) ;

    /**
     * Adds one SliceSb per slice param on dim, all fed from the input placeholder, and returns
     * them in param order. With no params the list holds just the placeholder, which callers treat
     * as an unsliced input.
     */
    private List<ShapeBox> addSlices (NodeGraph sg, int dim,String portName, PlaceHolderSb inputPh, List<SliceParams> slicesParams){
        List<ShapeBox> sliceSbs = new ArrayList<>();
        int sliceNum =0;
        for (SliceParams sliceParams: slicesParams){
            SliceSb slice = new SliceSb("input"+portName+" SliceInDim "+dim+" Num" +sliceNum++,  (SbData) inputPh.getPortData(PlaceHolderSb.outPort),dim,sliceParams.offset,sliceParams.inc,sliceParams.len);
            sg.addNode(slice);
            sg.addEdge(inputPh,slice,new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort));
            sliceSbs.add(slice);
        }
        if(slicesParams.isEmpty() )//there are no slices in the inputname with this idx
        {
            sliceSbs.add(inputPh) ;
        }
        return sliceSbs;
    }


    protected abstract ShapeBox getShapeBoxAfterSlices( Map<String,ShapeBox> currSliceFromAllInputs,SizeConstrainSliceInterface sizeConstrainSliceInterface, int dim,int sliceIdx, int numOfSlices);

    /**
     * Returns the port with the longest list; the map must be non-empty because its first key is
     * read up front. Unsliced inputs have a one-element list, so the first key is returned when
     * nothing is sliced. The assert holds only when all sliced inputs have the same count: lists
     * of 2 and 3 trip it when assertions are enabled.
     */
    private String getPortNameWithMostSlices(Map<String,List<ShapeBox>> listOfslicesListToConcat)
    {
        int numOfSlices =1 ;
        String portNameMax   =(String) listOfslicesListToConcat.keySet().toArray()[0];
        for(Map.Entry<String,List<ShapeBox>> entry :listOfslicesListToConcat.entrySet())
        {
            String portname = entry.getKey();
            List<ShapeBox> slicesList = entry.getValue();
            if(numOfSlices < slicesList.size())
            {
                assert numOfSlices == 1 : "slices in all inputs must be the same or no slices";
                numOfSlices = slicesList.size();
                portNameMax= portname;
            }

        }
        return  portNameMax;

    }

    /**
     * Regroups the per-input lists by slice index: for n slices it returns keys 0..n-1, each
     * mapping every input to its i-th slice, or to its only element if the list has one. Example:
     * A with three slices and B unsliced gives {0:{A:s0,B:ph},1:{A:s1,B:ph},2:{A:s2,B:ph}}.
     */
    protected Map<Integer,Map<String, ShapeBox>>  getInputsToCurrNewShapeBox(  Map<String,List<ShapeBox>> listOfslicesListToConcat) {
        int numOfSlicesInInput = listOfslicesListToConcat.get(getPortNameWithMostSlices(listOfslicesListToConcat)).size();

        Map<Integer,Map<String,  ShapeBox>> mapOfSliceNumAndAllInputsToThisSlice = new HashMap<>() ;
        for(int i=0; i<numOfSlicesInInput ; i++) {
            Map<String,  ShapeBox> currSliceFromAllInputs = new HashMap<>() ;
            for(Map.Entry<String,List<ShapeBox>> entry :listOfslicesListToConcat.entrySet())
            {
                String inputName = entry.getKey();
                List<ShapeBox> slicesList=   entry.getValue() ;
                if(slicesList.size()==1 ){//input  was not sliced, use the PH instead of slice
                    // Output shapes are computed here so the subclass sees them when it builds the
                    // box for this slice index.
                    slicesList.get(0).calcOutputShape ();
                    currSliceFromAllInputs.put(inputName,slicesList.get(0));
                }
                else {
                    slicesList.get(i) .calcOutputShape () ;
                    currSliceFromAllInputs.put(inputName,slicesList.get(i));
                }


            }
            mapOfSliceNumAndAllInputsToThisSlice.put(i, currSliceFromAllInputs);

        }
        return mapOfSliceNumAndAllInputsToThisSlice;

    }

    /**
     * For each slice index, has the subclass build a box and wires that index's slice or
     * placeholder into it. Returns the boxes for concatenation.
     */
    protected List<ShapeBox> addFlnShapeBox ( NodeGraph sg, Map<String,List<ShapeBox>> listOfslicesListToConcat, int dim,SizeConstrainSliceInterface sizeConstrainSliceInterface)
    {

        List<ShapeBox> shapeBoxListToConcat= new ArrayList<>();


        Map<Integer,Map<String,  ShapeBox>> mapOfSliceNumAndAllInputsToThisSlice = getInputsToCurrNewShapeBox (listOfslicesListToConcat) ;
        // This is the largest slice index, one less than the count: 2 for three slices.
        int numOfSlicesInInput = Collections.max( mapOfSliceNumAndAllInputsToThisSlice.keySet() );
        for(Map.Entry<Integer,Map<String,  ShapeBox>> currSliceFromAllInputsEntry: mapOfSliceNumAndAllInputsToThisSlice.entrySet()  ){
            Map<String,  ShapeBox> currSliceFromAllInputs = currSliceFromAllInputsEntry.getValue();
            int i = currSliceFromAllInputsEntry.getKey();
            ShapeBox shapeBox = getShapeBoxAfterSlices ( currSliceFromAllInputs, sizeConstrainSliceInterface,dim, i,numOfSlicesInInput);
            // Appending the slice index keeps the tags of the boxes from one split apart.
            shapeBox.setTag(shapeBox.getTag()+i);
            for(Map.Entry< String,   ShapeBox> entry :currSliceFromAllInputs.entrySet() )  {
                String inputPortName = entry.getKey();
                ShapeBox currSlice = entry.getValue();
                // A slice and a placeholder expose their data on different out ports, so the node
                // type picks which port to read.
                String portName =   currSlice.getNodeType() .equals( SliceSb.class.getSimpleName())? SliceSb.outPort:PlaceHolderSb.outPort ;
                  shapeBox.setInPort(inputPortName,( (SbData) currSlice.getPortData( portName )));
            }
            // The shape is computed only after all in ports are set from the current slices.
            shapeBox.calcOutputShape () ;
            sg.addNode(shapeBox);
            shapeBoxListToConcat. add (shapeBox);
            for(Map.Entry< String,   ShapeBox> entry :currSliceFromAllInputs.entrySet() ) {
                String inputName = entry.getKey();
                ShapeBox currSlice = entry.getValue();
                String portName =   currSlice.getNodeType() .equals( SliceSb.class.getSimpleName())? SliceSb.outPort:PlaceHolderSb.outPort ;
               sg.addEdge(currSlice,shapeBox,new EdgeInfo(portName,inputName));
            }
        }
       return shapeBoxListToConcat;
    }


    /**
     * Builds one concat along concatParam.dim over the first out port of each box. Box i is wired
     * to concat input i, so the list order is the concat order.
     */
    protected ConcatSb addConcats (NodeGraph sg, List<ShapeBox> listToConcat, SlicesAndConcatsParamsBase. ConcatParams concatParam) {

        List<SbData> dataToConcat = new ArrayList<>();
        for(ShapeBox sizeConstrainShapeBox: listToConcat) {

            String outportData = sizeConstrainShapeBox.getOutPortsMap().keySet().iterator().next();
            dataToConcat. add (( (SbData) sizeConstrainShapeBox.getPortData( outportData ) ));
        }


        ConcatSb concat = new ConcatSb("concatDim" + concatParam.dim, concatParam.dim, concatParam.numOfInputs , dataToConcat ,sliceAndConcatExp);
        sg.addNode(concat);
        int i=0;
        for(ShapeBox sizeConstrainShapeBox: listToConcat) {
            String outportData = sizeConstrainShapeBox.getOutPortsMap().keySet().iterator().next();
            sg.addEdge (sizeConstrainShapeBox, concat, new EdgeInfo(outportData, concat.getInPortName(i++)));
        }
        return concat;
    }



    /**
     * Splits one node along dim and splices the result over it in inGraph. Returns inGraph
     * unchanged when no input is sliced on dim.
     */
    public    NodeGraph replaceOne (NodeGraph inGraph, SizeConstrainSliceInterface sizeConstrainSliceInterface,int dim,SlicesAndConcatsParamsBase slicesAndConcatsParams) {

        NodeGraph sg= new NodeGraph();
        ShapeBox origNode =sizeConstrainSliceInterface.getShapeBox ();
        Map<String,List<ShapeBox> >   ListOfSliceinputs= new HashMap<>();//Map: key -input name, value- list of slices
        Map<String,Tuple2<Node,String>> portMap = new LinkedHashMap<>();
        if(!slicesAndConcatsParams.isIdxSlicedInAnyInput(dim))
            return inGraph;

        for(String portName : origNode.getInPortsMap().keySet( ) ) {
            SbData input =  (SbData) origNode.getPortData(portName);
            // Every placeholder here gets the same tag; the port name is kept only as the portMap
            // key.
            PlaceHolderSb inputPh = new PlaceHolderSb("inputPh" , input);
            sg.addNode(inputPh );
            portMap.put(portName,new Tuple2(inputPh ,PlaceHolderSb.inPort) ) ;

            if( ! slicesAndConcatsParams.isIdxSlicedInInput( portName, dim) )
            {
                ListOfSliceinputs.put(portName,Arrays.asList( (inputPh )) );
            }
            else {
                List<ShapeBox> slicesListToConcat = addSlices(sg, dim, portName, inputPh, slicesAndConcatsParams. getListOfSlicesPerInputPerIdx(portName, dim) );

                ListOfSliceinputs.put(portName,slicesListToConcat);

            }
        }



        // Only the original node's first out port is mapped to the new subgraph.
        String originOutportData =origNode.getOutPortsMap().keySet().iterator().next();
        List<ShapeBox> listToConcat  = addFlnShapeBox ( sg,ListOfSliceinputs, dim,sizeConstrainSliceInterface);//a list of outputs. each output contains a shapeBox
        // With a single box no concat is needed, and the box's own out port takes the original
        // output's place.
        if( listToConcat. size()!=1 ) {
            ConcatSb concatSb = addConcats(sg,listToConcat,slicesAndConcatsParams.getListOfConcatsPerInputPerIdx(dim) ) ;
            portMap.put( originOutportData, new Tuple2( concatSb, ConcatSb.outPort));
        }
        else {
            String outportData = listToConcat.get(0).getOutPortsMap().keySet().iterator().next();
            portMap.put( originOutportData, new Tuple2( listToConcat.get(0), outportData));
        }

        NodeReplacer  replaceNode= new NodeReplacer();
        // changeInGraph edits inGraph itself, so the same object is returned.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }



}
