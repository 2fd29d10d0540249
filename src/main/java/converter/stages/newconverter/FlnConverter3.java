/*
 * Spreads the boxes of one per-process type across the chip's processes and builds tdb graphs for
 * them. generateSbGraph runs a fixed sequence: the subclass pre-conversion, setSbPerProcessType,
 * optional slicing, and a round-robin split into L2 per-process graphs with StartBox/EndBox
 * boundaries. It also builds an L2 tdb graph of the whole graph, then runs perProcessConvert on
 * each L2 graph to fill the L1 list. generateTdbGraph later converts each L1 graph, merges it into
 * tdbGraph, suffixes tags with ".process<idx>" and collects dependencies. The per-process lists,
 * tdbGraph, processToFullGraphPortMap and dependencyMap are inherited fields shared across these
 * steps.
 */
package converter.stages.newconverter;

import fenmeRa.converters.generic.MultiProcessSliceConverter;

import converter.stages.fln.FlnConverter;
import converter.stages.newconverter.memalloc.MemAllocGenAlg;
import converter.stages.newconverter.memalloc.Sb2L2TdbGenAlg;
import converter.stages.newconverter.memalloc.Sb2TdbGenAlg;
import converter.stages.sb.blocks.SizeConstrainShapeBox;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.EndBox;
import dsp.etdmodel.newboxes.boxes.StartBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public abstract class FlnConverter3 extends FlnConverter {


    public String curStageName;

    public FlnConverter3(String curStageName) {
        this(curStageName, false);
    }

    public FlnConverter3(String curStageName, boolean dynamicDepthCalcForInferMem) {
        super(curStageName);
        this.curStageName = curStageName;
        this.dynamicDepthCalcForInferMem = dynamicDepthCalcForInferMem;
    }

    @Override
    public void generateSbGraph(NodeGraph inGraph) {
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        // The sb stage writes into a subfolder named after itself under the current debug dir.
        sbConverterStage.setStageDir(Calc.fullfile(new String[]{prevDebugDir, sbConverterStage.getStageName()}));

        sbConverterStage.writeInGraph(inGraph);

        NodeGraph l2OutConvertGraph = preProcessConvert(inGraph);

        // sbPerProcessType is set only after preProcessConvert has run, and before processConvert
        // and l1Convert, which both read it.
        setSbPerProcessType();

        processConvert(l2OutConvertGraph);

        // Reads sbL2ProcessGraphList, which processConvert fills.
        l1Convert();
    }

    private void l1Convert() {
        int processIdx = 0;
        // Process directories are numbered on from the sb stage's current step count, one per
        // process. The step counter is reset to 0 so that each process's own steps count from
        // zero.
        int stepCnt = sbConverterStage.getStepCnt();
        for (NodeGraph currSbGraph : sbL2ProcessGraphList) {
            //backup stage dir
            String prevStageName = sbConverterStage.getStageDir();
            sbConverterStage.addProcessToStageDir(processIdx, currSbGraph, stepCnt);
            sbConverterStage.setStepCounter(0);

            NodeGraph processSbGraph = perProcessConvert(currSbGraph);

            //restore step dir
            sbConverterStage.setStageDir(prevStageName);
            processIdx++;
            stepCnt++;
            sbL1ProcessGraphList.add(processSbGraph);
        }
    }

    private void processConvert(NodeGraph inGraph) {
        // Slicing comes before the split, so the sliced boxes are what get dealt out to processes.
        preProcessSbGraph = processUtiliazationConvert(inGraph);
        createSubGraphPerProcess(preProcessSbGraph);
    }

    @Override
    public void createSubGraphPerProcess(NodeGraph inGraph) {

        List<String> foundTags = FindNode.FindNodeTagsByType(inGraph, sbPerProcessType);

        for (int idx = 0; idx < foundTags.size(); idx++) {
            // Round robin: with 4 processes and 6 boxes, boxes 0 to 5 go to processes 0, 1, 2, 3,
            // 0, 1.
            int processIdx = idx % ChipSettings.NUM_OF_PROCESS;

            Node curNode = inGraph.getNodeByTag(foundTags.get(idx));
            // set processId parameter in the node
            curNode.setParamData("processId", processIdx);
            // Starting from an empty list, one graph is added per box until there are
            // NUM_OF_PROCESS. The index processIdx then exists on the next line. With fewer boxes
            // than processes, only that many graphs are created.
            if (sbL2ProcessGraphList.size() < ChipSettings.NUM_OF_PROCESS) {
                sbL2ProcessGraphList.add(new NodeGraph());
            }
            sbL2ProcessGraphList.get(processIdx).addNode(curNode);
        }

        processesAllocatedSbGraph = inGraph;
        sbConverterStage.writeStepGraph("processesAllocGraph", processesAllocatedSbGraph);

        MemAllocGenAlg memAllocGenAlg = new MemAllocGenAlg(memoriesManager);
        Sb2L2TdbGenAlg sb2TdbGen = new Sb2L2TdbGenAlg(memAllocGenAlg, sbPerProcessType);
        // The L2 tdb graph is built from the whole graph before boundary nodes are added, because
        // addInOutEdgesToSbProcessGraph reads its ports and edges.
        tdbConverterStage.execStep(sb2TdbGen, inGraph);

        tdbGraph = sb2TdbGen.getOutGraph();

        for (int processIdx = 0; processIdx < sbL2ProcessGraphList.size(); processIdx++) {
            addInOutEdgesToSbProcessGraph(sbL2ProcessGraphList.get(processIdx), tdbGraph, sbPerProcessType, inGraph, processIdx);
        }
    }

    @Override
    public void generateTdbGraph(String curStageName) {
        int processIdx = 0;
        int stepCnt = 1;
        // Unlike l1Convert, tdb process directories and steps start numbering at 1.
        tdbConverterStage.setStepCounter(1);
        for (NodeGraph currSbGraph : sbL1ProcessGraphList) {
            //backup stage dir
            String prevStageName = tdbConverterStage.getStageDir();
            tdbConverterStage.addProcessToStageDir(processIdx, currSbGraph, stepCnt);

            MemAllocGenAlg memAllocGenAlg = new MemAllocGenAlg(memoriesManager);
            Sb2TdbGenAlg tdbOutGraphAndDependencies = new Sb2TdbGenAlg(memAllocGenAlg);
            tdbConverterStage.execStep(tdbOutGraphAndDependencies, currSbGraph);

            replacingProcessGraphWithL2TdbInGraph(tdbOutGraphAndDependencies.getOutGraph());


            // Renaming looks up these tags in tdbGraph, so it follows the merge above.
            updateTagAndProcessIdxInPerProcessNodes(processIdx, tdbOutGraphAndDependencies);
            processIdx++;
            stepCnt++;
            // Keys already carry the process suffix here, so entries from different processes do
            // not overwrite each other.
            dependencyMap.putAll(tdbOutGraphAndDependencies.getDependencyMap());

            //restore step dir
            tdbConverterStage.setStageDir(prevStageName);
        }

        tdbConverterStage.writeOutGraph(tdbGraph);
    }

    public void updateTagAndProcessIdxInPerProcessNodes(int processIdx, Sb2TdbGenAlg tdbOutGraphAndDependencies) {
        // update new l1 tdb tags
        NodeGraph tdbOutGraph = tdbOutGraphAndDependencies.getOutGraph();
        for (Node node : tdbOutGraph.nodes()) {
            // For example, tag "conv1" converted for process 2 becomes "conv1.process2" in
            // tdbGraph.
            tdbGraph.changeNodeTag(node.getTag(), node.getTag() + ".process" + processIdx);

            DBox tdb = (DBox) node;
            tdb.setProcessIdx(processIdx);
        }

        Map<String, NodeDependencies> dependencyMap = tdbOutGraphAndDependencies.getDependencyMap();
        // Iterating a copy of the keys lets entries be removed and re-added inside the loop.
        HashSet<String> nodeTags = new HashSet<>(dependencyMap.keySet());
        for (String nodeTag : nodeTags) {
            NodeDependencies nodeDependencies = dependencyMap.get(nodeTag);
            // Each dependency tag gets the same suffix, so references still match the renamed
            // nodes.
            ListIterator<String> iterator = nodeDependencies.dependencies.listIterator();
            while (iterator.hasNext()) {
                String dependencyTag = iterator.next();
                dependencyTag += ".process" + processIdx;
                iterator.set(dependencyTag);
            }
            // The entry is moved from the old key to the suffixed key with the same dependency
            // object.
            dependencyMap.remove(nodeTag);
            nodeTag += ".process" + processIdx;
            dependencyMap.put(nodeTag, nodeDependencies);
        }
    }



    public abstract NodeGraph preProcessConvert(NodeGraph sbGraph);


    /**
     * By default the graph passes through unchanged; subclasses may override this.
     */
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        return sbGraph;
    }

    public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {
        NodeGraph graphAfterProcessUtil;

        List<Node> nodes = FindNode.FindNodeByType(inGraph, sbPerProcessType);
        // Only the first matching node's class decides whether the whole graph is sliced.
        if (nodes.get(0) instanceof SizeConstrainShapeBox) {
            graphAfterProcessUtil = sbConverterStage.execStep(new MultiProcessSliceConverter(sbPerProcessType, false), inGraph);
        } else {
            graphAfterProcessUtil = inGraph;
        }

        return graphAfterProcessUtil;
    }

    abstract public void setSbPerProcessType();

    @Override
    protected void addInOutEdgesToSbProcessGraph(NodeGraph sbProcessGraph, NodeGraph tdbGraph, String processSbName, NodeGraph inGraph, int processIdx) {
        // Local to this call, so StartBoxes are shared only within one process graph, by inputs
        // fed by the same output port of a tdb ancestor.
        Map<List<Object>, StartBox> anccestorToStartProcessMap = new LinkedHashMap<>();

        // For each box, one EndBox is created per output port, and one StartBox per distinct
        // upstream tdb port feeding it.
        List<String> foundTags = FindNode.FindNodeTagsByType(sbProcessGraph, processSbName);
        for (int idx = 0; idx < foundTags.size(); idx++) {
            DBox l2TdbNode = (DBox) tdbGraph.getNodeByTag(foundTags.get(idx));
            Node currNode = sbProcessGraph.getNodeByTag(foundTags.get(idx));

            //set end nodes for sending tensors to ouside process graph
            Map<String, DTensorDesc> outPortMap = l2TdbNode.getOutPortsMap();
            for (Map.Entry<String, DTensorDesc> entry : outPortMap.entrySet()) {
                String outPortName = entry.getKey();
                DTensorDesc outPortDesc = entry.getValue();

                // need to create an EndBox for each processed output
                EndBox processEndSb = new EndBox("", outPortDesc);
                // The tag has the form port#idx@process; for example, "out0#3@1" is output out0 of
                // the fourth box in process 1.
                processEndSb.setTag(outPortName + "#" + idx + "@" + processIdx);
                sbProcessGraph.addNode(processEndSb);
                sbProcessGraph.addEdge(currNode, processEndSb, new EdgeInfo(outPortName, EndBox.inPort));

                List<Tuple2<Node, String>> l2TdbInfoList = new ArrayList<>();
                l2TdbInfoList.add(new Tuple2<Node, String>(l2TdbNode, outPortName));
                // Maps the boundary tag back to the L2 tdb node and port it stands for.
                processToFullGraphPortMap.put(processEndSb.getTag(), l2TdbInfoList);
            }

            //set start nodes for receiving tensors from ouside process graph
            Map<String, DTensorDesc> inPortMap = l2TdbNode.getInPortsMap();
            for (String inPortName : inPortMap.keySet()) {
                // Inputs with no source in tdbGraph get no StartBox.
                if (tdbGraph.isSrcNodeExist(l2TdbNode, inPortName)) {
                    Node anccestorNode = tdbGraph.getSrcConnectedToInPort(l2TdbNode, inPortName);
                    // The key pairs the ancestor node with its source port. Inputs fed by the same
                    // port share one StartBox, while different ports of the same ancestor get
                    // separate ones.
                    List<Object> anccestorKey = List.of(anccestorNode,
                            tdbGraph.getInEdgeByPortName(l2TdbNode, inPortName).getSrcPort());
                    Node nodeInFullSbGraph = inGraph.getNodeByTag(foundTags.get(idx));
                    // The box has the same tag in the full sb graph, where its upstream box
                    // supplies the isRealSb flag for the StartBox.
                    DBox ancesstorSbNode = (DBox) inGraph.getSrcConnectedToInPort(nodeInFullSbGraph, inPortName);

                    StartBox processStartSb;
                    List<Tuple2<Node, String>> l2TdbInfoList;
                    if (!anccestorToStartProcessMap.containsKey(anccestorKey)) {
                        DTensorDesc inPortDesc = inPortMap.get(inPortName);
                        processStartSb =  new StartBox("", inPortDesc);
                        processStartSb.setTag(inPortName + "#" + idx + "@" + processIdx);
                        processStartSb.setRealSb(ancesstorSbNode.getIsRealSb());
                        sbProcessGraph.addNode(processStartSb);
                        anccestorToStartProcessMap.put(anccestorKey, processStartSb);
                        l2TdbInfoList = new ArrayList<>();
                    } else {
                        processStartSb = anccestorToStartProcessMap.get(anccestorKey);
                        // A reused StartBox keeps extending its existing list, so it maps to every
                        // (tdb node, in port) pair it feeds.
                        l2TdbInfoList = processToFullGraphPortMap.get(processStartSb.getTag());
                    }

                    sbProcessGraph.addEdge(processStartSb, currNode, new EdgeInfo(StartBox.outPort, inPortName));
                    l2TdbInfoList.add(new Tuple2<Node, String>(l2TdbNode, inPortName));
                    processToFullGraphPortMap.put(processStartSb.getTag(), l2TdbInfoList);
                }
            }
        }
    }
}
