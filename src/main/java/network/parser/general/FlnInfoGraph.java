/*
 * Holds one fln's descriptor and carries it through a chain of graph stages, each reading the
 * graph the previous one stored. generateSbInOutGraph builds the initial graph from the
 * descriptor. generateStaticSbConvertedGraph and generateSbConvertedGraph then pass it through the
 * static and fln converters. generateTdBoxGraph turns the result into a box graph, expands each
 * box into TdBoxes, allocates memory and applies copy replacement. Converters must be set before
 * their stages run, getFlnQinfo needs the box graph stored by generateTdBoxGraph, and one
 * MemoriesManager is shared with the converters and, for its virtual bank, with the allocation
 * pass.
 */
package network.parser.general;

import converter.stages.boxes.api.DFlnInfoFxp;
import converter.stages.boxes.api.DServices;
import converter.stages.fln.FlnConverter;
import converter.stages.sb2tdb.CopyReplacer;
import converter.stages.sb2tdb.general.InferMemInfo;
import converter.stages.sb2tdb.general.MemAllocGenAlg;
import converter.stages.staticConvert.StaticConverter;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DBoxQinfo;
import dsp.etdmodel.newdesc.DFlnQinfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.QInfoType;

import java.util.Arrays;
import java.util.Map;

import belberen.MemUnit;
import belberen.MemoriesManager;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.replacer.NodeReplacer;
import services.graph.vis.GraphVis;

/**
 * contains all the info about an fln
 * includes graphs with fxp data
 */
public class FlnInfoGraph {
    // fxp graphs
    NodeGraph sbInitGraph;  // input sb nodes
    /**
     * Output of generateStaticSbConvertedGraph and input of generateSbConvertedGraph.
     */
    NodeGraph sbStaticConvertedGraph;
    /**
     * Output of generateSbConvertedGraph and input of generateTdBoxGraph.
     */
    NodeGraph sbConvertedGraph;
    /**
     * Set together with tdbConverterGraph by setTdbConverterGraph; it keeps referring to the DBox
     * graph after transformBoxGraphToTdbGraph reassigns tdbConverterGraph, and getFlnQinfo reads
     * it.
     */
    NodeGraph boxesConvertedGraph;
    /**
     * Holds the box graph first, then the expanded, allocated and copy-replaced TdBox graph.
     */
    NodeGraph tdbConverterGraph;

    /**
     * Node dependencies taken from the fln converter in generateTdBoxGraph.
     */
    private Map<String, NodeDependencies> dependencyMap;
    private FlnConverter flnConverter;
    private StaticConverter staticConverter;
    MemoriesManager memoriesManager;

    private String flnPath;
    /**
     * Only one of flnFxp and dflnFxp is set, depending on the constructor used;
     * generateSbInOutGraph chooses its graph builder by checking flnFxp for null.
     */
    private FlnInfoFxp flnFxp;
    private DFlnInfoFxp dflnFxp;

    private int flnId;
    private int dnnConvFlnId; // original index in the graph_convertor

    /**
     * Marks all of L2 busy in the given manager and then frees only the descriptor's scratch
     * region; a scratch size of zero or less leaves L2 fully busy.
     */
    public FlnInfoGraph(FlnInfoFxp flnFxp, MemoriesManager memoriesManager)
    {
        this.flnFxp = flnFxp;
        this.memoriesManager = memoriesManager;
        memoriesManager.setAllL2ToBusy();
        // only the scratch region of L2 is left free
        if (flnFxp.getScratchSize() > 0) {
            // Byte values are divided by 32, the inverse of MemServices.vecToByte; integer
            // division truncates, e.g. address 100 and size 70 give unit 3 and size 2.
            int addr = flnFxp.getScratchAddr() / 32;
            int size = flnFxp.getScratchSize() / 32;
            memoriesManager.busyTofree(MemBankNames.L2, Arrays.asList(new MemUnit(addr, size)));
        }
    }
    /**
     * Same L2 setup as the constructor above, for a DFlnInfoFxp descriptor.
     */
    public FlnInfoGraph(DFlnInfoFxp flnFxp, MemoriesManager memoriesManager)
    {
        this.dflnFxp = flnFxp;
        this.memoriesManager = memoriesManager;
        memoriesManager.setAllL2ToBusy();
        // only the scratch region of L2 is left free
        if (flnFxp.getScratchSize() > 0) {
            int addr = flnFxp.getScratchAddr() / 32;
            int size = flnFxp.getScratchSize() / 32;
            memoriesManager.busyTofree(MemBankNames.L2, Arrays.asList(new MemUnit(addr, size)));
        }
    }

    /**
     * Shares, without copying, the init, sb-converted and tdb graphs, the memory manager, the path
     * and the FlnInfoFxp of other; the static-converted and boxes graphs, converters, dependency
     * map, DFlnInfoFxp and both ids keep their defaults.
     */
    public FlnInfoGraph(FlnInfoGraph other)
    {
        sbInitGraph = other.sbInitGraph;
        sbConvertedGraph = other.sbConvertedGraph;
        tdbConverterGraph = other.tdbConverterGraph;
        memoriesManager = other.getMemoriesManager();
        flnPath = other.getFlnPath();
        flnFxp = other.flnFxp;
    }

    public String getFlnPath() {
        return flnPath;
    }

    public void setFlnPath(String flnPath) {
        this.flnPath = flnPath;
    }

    public void setFlnConverter(FlnConverter flnConverter)
    {
        this.flnConverter = flnConverter;
    }
    public void setStaticConverter(StaticConverter staticConverter) {
        this.staticConverter = staticConverter;
    }

    public void memoryResetL1AndL0()
    {
        memoriesManager.resetL1AndL0();

    }

    public void memorySetAllL2ToBusy()
    {
        memoriesManager.setAllL2ToBusy();
    }

    public NodeGraph getSbConvertedGraph() {
        return sbConvertedGraph;
    }

    public NodeGraph getSbStaticConvertedGraph() {
        return sbStaticConvertedGraph;
    }

    public MemoriesManager getMemoriesManager() {
        return memoriesManager;
    }

    public NodeGraph getSbInitGraph() {
        return sbInitGraph;
    }

    public void setSbInitGraph(NodeGraph sbInitGraph) {
        this.sbInitGraph = sbInitGraph;
    }

    public NodeGraph getTdbConverterGraph() {
        return tdbConverterGraph;
    }

    public NodeGraph getBoxesConvertedGraph() {
        return boxesConvertedGraph;
    }

    /**
     * Stores the same graph in both fields; transformBoxGraphToTdbGraph later reassigns only
     * tdbConverterGraph.
     */
    public void setTdbConverterGraph(NodeGraph tdbConverterGraph)
    {
        this.tdbConverterGraph = tdbConverterGraph;
        this.boxesConvertedGraph = tdbConverterGraph;
    }

    public Map<String, NodeDependencies> getDependencyMap() {
        return dependencyMap;
    }
    public void setDependencyMap(Map<String, NodeDependencies> dependencyMap) {this.dependencyMap = dependencyMap;}
    public void setSbConvertedGraph(NodeGraph sbConvertedGraph) {
        this.sbConvertedGraph = sbConvertedGraph;
    }

    public void setSbStaticConvertedGraph(NodeGraph sbConvertedGraph) {
        this.sbStaticConvertedGraph = sbConvertedGraph;
    }

    public void setMemoriesManager(MemoriesManager memoriesManager) {
        this.memoriesManager = memoriesManager;
    }

    @Override
    public String toString() {
        String res="FlnInfoGraphs ";
        return res;
    }

    public void generateSbInOutGraph(String constsPath)
    {
        TestOptions.getInstance().logger.info("generating Sb InOut Graph:flnId="+flnId+",dnnConvFlnId="+dnnConvFlnId);
        // The consts path passed in becomes the fln path.
        setFlnPath(constsPath);
        NodeGraph graph;
        // Uses the FlnInfoFxp builder when that descriptor is present, otherwise the DFlnInfoFxp
        // one.
        if (flnFxp != null)
            graph = Services.createInOutGraphGeneric(flnFxp);
        else
            graph = DServices.createInOutGraphGeneric(dflnFxp);

        setSbInitGraph(graph);
    }

    /**
     * generates the converted sb graph from the static converted sb graph
     */
    public void generateSbConvertedGraph()
    {
        TestOptions.getInstance().logger.info("generating Sb Converted Graph:flnId="+flnId+",dnnConvFlnId="+dnnConvFlnId);
        // Without a converter the stage is skipped and sbConvertedGraph keeps its previous value,
        // which generateTdBoxGraph then reads.
        if (flnConverter == null)
            TestOptions.getInstance().logger.debug("no fln converter");
        else
        {
            FlnConverter converter = flnConverter;
            converter.setMemoriesManager(getMemoriesManager()); // memoriesManager is pushed into fln converter
            converter.generateSbGraph(getSbStaticConvertedGraph());
            NodeGraph sbConvertedGraph = converter.getSbGraph();
            setSbConvertedGraph(sbConvertedGraph);
        }
    }

    public void generateStaticSbConvertedGraph()
    {
        TestOptions.getInstance().logger.info("generating Static Sb Converted Graph:flnId="+flnId+",dnnConvFlnId="+dnnConvFlnId);
        // Without a static converter the stage is skipped and sbStaticConvertedGraph keeps its
        // previous value, which generateSbConvertedGraph then reads.
        if (staticConverter == null)
            TestOptions.getInstance().logger.debug("no static converter");
        else
        {
            StaticConverter converter = staticConverter;
            converter.setMemoriesManager(getMemoriesManager());
            converter.generateStaticSbGraph(getSbInitGraph());
            NodeGraph sbStaticConvertedGraph = converter.getSbGraph();
            setSbStaticConvertedGraph(sbStaticConvertedGraph);
        }
    }

    /**
     * generates the box graph and converts it to a tdb graph
     */
    public void generateTdBoxGraph() {
        TestOptions.getInstance().logger.info("generating Td box Converted Graph:flnId="+flnId+",dnnConvFlnId="+dnnConvFlnId);
        // There is no null check here: flnConverter must be set before this stage runs.
        FlnConverter converter = flnConverter;
        converter.setMemoriesManager(getMemoriesManager());
        // The converter is handed the stored sb-converted graph explicitly instead of relying on
        // the state left by generateSbGraph.
        converter.setSbGraph(getSbConvertedGraph());
        converter.generateTdbGraph(converter.getFlnName());
        NodeGraph tdbConvertedGraph = converter.getTdbGraph();

        // Order matters: the box graph must be stored first because transformBoxGraphToTdbGraph
        // reads tdbConverterGraph, and copy replacement then runs on the transformed result.
        this.setTdbConverterGraph(tdbConvertedGraph);
        this.setDependencyMap(converter.getDependencyMap());
        this.transformBoxGraphToTdbGraph();
        CopyReplacer cpReplace1 = new CopyReplacer();
        tdbConverterGraph = cpReplace1.execStep(cpReplace1,tdbConverterGraph);
    }

    public int getFlnId() {
        return flnId;
    }

    public void setFlnId(int flnId) {
        this.flnId = flnId;
    }

    public int getDnnConvFlnId() {
        return dnnConvFlnId;
    }

    public void setDnnConvFlnId(int dnnConvFlnId) {
        this.dnnConvFlnId = dnnConvFlnId;
    }

    /**
     * Before this conversion we have tdbConverterGraph with DBoxes.
     * At this point the boxes did not pass allocation (no valid address).
     */
    public void transformBoxGraphToTdbGraph() {
        // Only the first node is checked; if it is a DBox, every node is cast to DBox, otherwise
        // the graph is left unchanged.
        if (tdbConverterGraph.nodes().get(0) instanceof DBox) {
            NodeGraph boxGraph = tdbConverterGraph;
            if (TestOptions.getInstance().isDebugMode())
                GraphVis.writeGraph(boxGraph, TestOptions.getInstance().getDebugDir(), "boxGraphFinal");
            // Replacements are made on tdbGraph, built from boxGraph, while the loop walks
            // boxGraph's nodes and finds each box in tdbGraph by its tag.
            NodeGraph tdbGraph = new NodeGraph(boxGraph);
            for (Node curNode : boxGraph.nodes()) {
                TestOptions.getInstance().logger.debug("box to TdbBox: Type=" + curNode.getNodeType() + ",tag=" + curNode.getTag());
                DBox curBox = (DBox) curNode;

                // Each box yields a TdBox subgraph plus a map from strings to node and string
                // pairs, which NodeReplacer uses to connect the subgraph in place of the box.
                Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> curTdBoxSg = curBox.toTdboxSg();
                Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>>  tdBoxSgWithProcessIdx= DServices.setSgProcessIdx(curTdBoxSg, curBox.getProcessIdx());

                NodeReplacer replaceNode = new NodeReplacer();
                replaceNode.changeInGraph(tdbGraph, tdbGraph.getNodeByTag(curBox.getTag()), tdBoxSgWithProcessIdx.first, tdBoxSgWithProcessIdx.second, true, true);

                // The first subgraph node whose tag contains the box tag is renamed to the box
                // tag, so that tag still names a node in tdbGraph; the loop stops there, so later
                // nodes get no setProcessIdx call here.
                for (Node node : tdBoxSgWithProcessIdx.first.nodes()) {
                    TdBox curTdbox = (TdBox) node;
                    curTdbox.setProcessIdx(curBox.getProcessIdx());
                    if (node.getTag().contains(curBox.getTag())) {
                        tdbGraph.changeNodeTag(node.getTag(), curBox.getTag());
                        break;
                    }
                }
            }
            this.tdbConverterGraph = tdbGraph;

            // fresh memory manager for the allocation, only the virtual bank is shared with the outer flow
            MemoriesManager memoriesManager = new MemoriesManager();
            // With L2 and L1 all busy, this allocator can only use the remaining banks; the local
            // variable shadows the field, so this.memoriesManager refers to the outer manager.
            memoriesManager.setAllL2ToBusy();
            memoriesManager.setAllL1ToBusy();
            // The same VIRTUAL bank object is placed in both managers, so allocations made in it
            // are seen by the outer flow.
            memoriesManager.memMapper.put(MemBankNames.VIRTUAL, this.memoriesManager.memMapper.get(MemBankNames.VIRTUAL)); //copy virtual cache from the outer flow

            MemAllocGenAlg memAllocGenAlg = new MemAllocGenAlg(memoriesManager);
            tdbConverterGraph = memAllocGenAlg.exec(tdbConverterGraph);

            // Puts back whatever VIRTUAL entry the allocator left, which covers the case where the
            // entry itself was replaced.
            this.memoriesManager.memMapper.put(MemBankNames.VIRTUAL, memoriesManager.memMapper.get(MemBankNames.VIRTUAL)); //copy back the virtual cache

            InferMemInfo inferMemInfo = new InferMemInfo();
            // Runs after allocation, on the allocated graph.
            tdbConverterGraph = inferMemInfo.exec(tdbConverterGraph);

            if (TestOptions.getInstance().isDebugMode())
                GraphVis.writeGraph(tdbConverterGraph, TestOptions.getInstance().getDebugDir(), "boxGraphConvertedToTdb");
        }
    }

    /**
     * extracts the fln quantization and min/max values from its boxes graph
     */

    public DFlnQinfo getFlnQinfo() {
        // Needs generateTdBoxGraph to have run, since it reads boxesConvertedGraph and casts each
        // node to DBox; each input and output port is recorded by name with its physical min/max
        // values and quantization type, grouped by box tag.
        DFlnQinfo dFlnQinfo = new DFlnQinfo();
        for (Node node : boxesConvertedGraph.nodes()) {
            DBox box = (DBox)node;
            // boxQInfo
            DBoxQinfo dBoxQinfo = new DBoxQinfo();
            for (Map.Entry<String, DTensorDesc> entry : box.getInPortsMap().entrySet()) {
                String name = entry.getKey();
                DTensorDesc dTensorDesc = entry.getValue();
                DMinMax[] minMaxData = DServices.getPhyMinMaxValues(dTensorDesc);
                QInfoType type = dTensorDesc.getQinfo().getType();
                dBoxQinfo.addInput(name, minMaxData, type);
            }
            for (Map.Entry<String, DTensorDesc> entry : box.getOutPortsMap().entrySet()) {
                String name = entry.getKey();
                DTensorDesc dTensorDesc = entry.getValue();
                DMinMax[] minMaxData = DServices.getPhyMinMaxValues(dTensorDesc);
                QInfoType type = dTensorDesc.getQinfo().getType();
                dBoxQinfo.addOutput(name, minMaxData, type);
            }
            dFlnQinfo.addBox(box.getTag(), dBoxQinfo);
        }
        return dFlnQinfo;
    }
}
