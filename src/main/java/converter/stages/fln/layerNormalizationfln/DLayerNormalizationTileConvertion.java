/*
 * Rewrites each LayerNormalizationBox as a subgraph. A placeholder takes the ifmap, and a
 * SplitDimBox splits dimension 1 by the groups parameter. MuBox and VarBox follow, with Var using
 * the mean. A NonLinOutFloatBox then turns the variance, lut and epsilon into mantissa and
 * exponent outputs. A LayerBatchNormalizationBox combines the split input, gamma, beta, their
 * exponents, the mean and those two outputs. replaceAll builds a new NodeGraph from the input,
 * replaces each box through BoxesReplacer, and returns the result of InferenceBoxes.descInference
 * on it.
 */
package converter.stages.fln.layerNormalizationfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.LayerBatchNormalizationBox;
import dsp.etdmodel.newboxes.boxes.LayerNormalizationBox;
import dsp.etdmodel.newboxes.boxes.MuBox;
import dsp.etdmodel.newboxes.boxes.NonLinOutFloatBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SplitDimBox;
import dsp.etdmodel.newboxes.boxes.VarBox;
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

/**
 * gets (layer normalization ->)Mu , Var, nonLinear(sqrt), layer batch normalization
 * exec :
 *      get all per layer normalization blocks and replace each one with Mu, Var, nonLin, layerBatchNorm
 *
 * replaceOne:
 *      subGraph -> Mu, Var, nonlin(sqrt), layer batch normalization
 */
public class DLayerNormalizationTileConvertion extends ConverterStage {

    /**
     * The only dimension declared sliceable on the new LayerBatchNormalizationBox; the later
     * channel slicing stage works on it.
     */
    public static final int ifmapCdim = 1;

    public DLayerNormalizationTileConvertion() {
        super("LayerNormalizationTileConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);
        return outGraph;
    }

    private NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Layer Normalization to mu, var, non linear and batch");


        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, LayerNormalizationBox.class.getSimpleName());

        // Tags are gathered once before the loop, and each node is looked up again in the graph as
        // rewritten by earlier iterations.
        for (int idx = 0; idx < foundTags.size(); idx++) {
            LayerNormalizationBox curNode = (LayerNormalizationBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        // Descriptor inference runs once over the whole graph after all replacements, and its
        // result is returned instead of outGraph.
        NodeGraph inferedGraph = InferenceBoxes.descInference(outGraph);
        return inferedGraph;
    }

    private NodeGraph replaceOne(NodeGraph inGraph, LayerNormalizationBox origNode)  {

        DTensorDesc ifmap = origNode.getInPortData(0);
        DTensorDesc gamma = origNode.getInPortData(1);
        DTensorDesc beta = origNode.getInPortData(2);
        DTensorDesc lut = origNode.getInPortData(3);
        DTensorDesc gammaExp = origNode.getInPortData(4);
        DTensorDesc betaExp = origNode.getInPortData(5);
        // Read from the original box before it is replaced: epsilon goes to the nonlinear box, and
        // reluParam and batchNormExpIn go to the batch normalization box.
        int epsilon = origNode.getEpsilonParam();
        int reluParam = origNode.getReluThrParam();
        int batchNormExpIn = origNode.getBatchNormExpInParam();


        NodeGraph sg = new NodeGraph();


        // The placeholder gives the external ifmap a single entry node; portMap binds the original
        // in-port 0 to its in-port.
        PlaceHolderBox ifmapPH = new PlaceHolderBox("ifmappPh", ifmap);
        sg.addNode(ifmapPH);

        // The split output feeds three consumers: Mu, Var and in-port 0 of the batch normalization
        // box.
        SplitDimBox splitTo3DimsInput = new SplitDimBox("splitTo3DimsInput", 1,origNode.getGroupsNumParam() ,ifmap);
        sg.addNode(splitTo3DimsInput);
        sg.addEdge(ifmapPH,splitTo3DimsInput,new EdgeInfo(ifmapPH.getOutPortName(),splitTo3DimsInput.getInPortName()));

        MuBox muSb = new MuBox("Mu",splitTo3DimsInput.getOutPort());
        sg.addNode(muSb);
        sg.addEdge(splitTo3DimsInput,muSb,new EdgeInfo(splitTo3DimsInput.getOutPortName(),muSb.getInPortName()));

        // Var needs both the split ifmap and the mean, wired to its named ports ifmapPort and
        // muInputPort.
        VarBox varSb = new VarBox("Var",splitTo3DimsInput.getOutPort(),(DTensorDesc)muSb.getPortData(muSb.getOutPortName()));
        sg.addNode(varSb);
        sg.addEdge(splitTo3DimsInput,varSb,new EdgeInfo(splitTo3DimsInput.getOutPortName(),VarBox.ifmapPort));
        sg.addEdge(muSb,varSb,new EdgeInfo(muSb.getOutPortName(),VarBox.muInputPort));


        // get data et mantisas and exp after 1/sqrt
        NonLinOutFloatBox sqrtInvVarSb = new NonLinOutFloatBox("SqrtInverseOfVar",(DTensorDesc)varSb.getPortData(VarBox.outPort),lut,epsilon);
        sg.addNode(sqrtInvVarSb);
        sg.addEdge(varSb,sqrtInvVarSb,new EdgeInfo(VarBox.outPort,NonLinOutFloatBox.inputPort));


        // Argument order sets the in-ports: 0 split input, 1 gamma, 2 beta, 3 gammaExp, 4 betaExp,
        // 5 mu, 6 mantissa, 7 exponent. The exponents sit at 3 and 4 here, while on the original
        // box lut is at 3 and the exponents at 4 and 5.
        LayerBatchNormalizationBox layerBatchNormalizationSb = new LayerBatchNormalizationBox("BatchLayerNormalization",(DTensorDesc)splitTo3DimsInput.getPortData(splitTo3DimsInput.getOutPortName()),gamma,beta,gammaExp,betaExp,(DTensorDesc)muSb.getPortData(muSb.getOutPortName()),
                                            (DTensorDesc)sqrtInvVarSb.getPortData(NonLinOutFloatBox.outputMantPort),(DTensorDesc)sqrtInvVarSb.getPortData(NonLinOutFloatBox.outputExpPort),
                                            reluParam,batchNormExpIn);

        DTensorDesc output = origNode.getOutPortData();
        // Only the unsliced output shape is recorded here; no input shape is set.
        layerBatchNormalizationSb.setOutputShapeBeforeSlices(output.getShape());
        List<Integer> ifmapSlicableDims = new ArrayList<>(Arrays.asList(ifmapCdim));
        layerBatchNormalizationSb.setListOfSliceableDims(ifmapSlicableDims);
        sg.addNode(layerBatchNormalizationSb);
        // In-ports 0, 5, 6 and 7 are wired inside the subgraph, and 1 to 4 are reached from
        // outside through portMap.
        sg.addEdge(sqrtInvVarSb,layerBatchNormalizationSb,new EdgeInfo(NonLinOutFloatBox.outputMantPort,layerBatchNormalizationSb.getInPortName(6)));
        sg.addEdge(sqrtInvVarSb,layerBatchNormalizationSb,new EdgeInfo(NonLinOutFloatBox.outputExpPort,layerBatchNormalizationSb.getInPortName(7)));
        sg.addEdge(muSb,layerBatchNormalizationSb,new EdgeInfo(muSb.getOutPortName(),layerBatchNormalizationSb.getInPortName(5)));
        sg.addEdge(splitTo3DimsInput,layerBatchNormalizationSb,new EdgeInfo(splitTo3DimsInput.getOutPortName(),layerBatchNormalizationSb.getInPortName(0)));


        // Maps the original box's ports by index: 0 to the placeholder, 1 and 2 to batch-norm 1
        // and 2, 3 (lut) to the nonlinear box's lutPort, 4 and 5 to batch-norm 3 and 4, and the
        // output to the batch-norm output.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(origNode.getInPortName(0), new Tuple2(ifmapPH, ifmapPH.getInPortName()));
        portMap.put(origNode.getInPortName(1), new Tuple2(layerBatchNormalizationSb, layerBatchNormalizationSb.getInPortName(1)));
        portMap.put(origNode.getInPortName(2), new Tuple2(layerBatchNormalizationSb, layerBatchNormalizationSb.getInPortName(2)));
        portMap.put(origNode.getInPortName(3), new Tuple2(sqrtInvVarSb, NonLinOutFloatBox.lutPort));
        portMap.put(origNode.getInPortName(4), new Tuple2(layerBatchNormalizationSb, layerBatchNormalizationSb.getInPortName(3)));
        portMap.put(origNode.getInPortName(5), new Tuple2(layerBatchNormalizationSb, layerBatchNormalizationSb.getInPortName(4)));
        portMap.put(origNode.getOutPortName(), new Tuple2(layerBatchNormalizationSb, layerBatchNormalizationSb.getOutPortName()));


        BoxesReplacer replaceNode = new BoxesReplacer();
        // Splices sg into inGraph in place of origNode, reattaching the outside edges according to
        // portMap.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true,true);

        return inGraph;
    }
}
