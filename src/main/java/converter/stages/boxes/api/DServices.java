/*
 * Builds a standalone graph around one function box described by a DFlnInfoFxp, converts a
 * DTensorDesc into an EtensorDescriptor, reads a descriptor's min/max data, and stamps a process
 * index on every node of a subgraph. createInOutGraphGeneric adds the function box first. It then
 * handles params, constants, inputs and outputs in that order, wiring each to the box and setting
 * the box's matching port from the neighbour's port descriptor. The other methods are independent
 * static helpers with no shared state.
 */
package converter.stages.boxes.api;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.ConstBox;
import dsp.etdmodel.newboxes.boxes.EndBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.StartBox;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.TensorGeneral;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * The type Box graph methods.
 */
public class DServices {
    
    /**
     * Create in out graph generic node graph.
     *
     * @param flnInfo the fln info
     * @return the node graph
     */
    public static NodeGraph createInOutGraphGeneric(DFlnInfoFxp flnInfo) {
        // The function box goes into the graph first so that each later loop has a node to connect
        // to.
        NodeGraph graph = new NodeGraph();
        FlnBox flnNode = new FlnBox(flnInfo.getFlnType().toString());
        graph.addNode(flnNode);

        // Each entry is processed on its own. A RuntimeException for one entry is logged at debug
        // level with its first stack frame, and that entry is skipped, so the returned graph can
        // lack some params, constants, inputs or outputs.
        for (Map.Entry<String, Param> entry : flnInfo.getParamMap().entrySet() ){
            try {
                String paramName = entry.getKey();
                Param paramValue = entry.getValue();
                flnNode.setParamData(paramName, paramValue);
            } catch (RuntimeException e){
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " + e.getStackTrace()[0]);
            }            
        }

        // Each constant becomes a ConstBox that holds the etensor's mantissa data, with an edge
        // from its out port into the box port named by the map key. If an exception occurs after
        // addNode, the ConstBox stays in the graph without its edge.
        for (Map.Entry<String, DConstInfo> entry : flnInfo.getConstMap().entrySet() ){
            try {
                String nodeTag = entry.getKey();
                DTensorDesc desc = entry.getValue().getDescriptor();
                ConstBox constBox = new ConstBox(nodeTag, desc, entry.getValue().etensor.getMant().getData());
                graph.addNode(constBox);
                graph.addEdge(constBox, flnNode, new EdgeInfo(ConstBox.outPort, nodeTag));
                flnNode.setInPort(nodeTag, (DTensorDesc) constBox.getPortData(ConstBox.outPort));
            } catch (RuntimeException e){
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " + e.getStackTrace()[0]);
            }
        }

        // Holds the descriptor and tag of each StartBox already created, in insertion order, so
        // inputs with equal descriptors can share one StartBox.
        Map<DTensorDesc, String> startDescMapper = new LinkedHashMap<DTensorDesc,String>();
        for (Map.Entry<String, DTensorDesc> entry : flnInfo.getInputMap().entrySet() ){
            try {
                String nodeTag = entry.getKey();
                DTensorDesc desc = entry.getValue();
                // in order to save amount of nodes in the graph - check if tensors descript are the same
                boolean isTwinStart = false;                
                // A linear scan with equals finds the first earlier input with a matching
                // descriptor. For example, inputs a and b with equal descriptors give one StartBox
                // tagged a, with two edges into the box labelled a and b.
                for (Map.Entry<DTensorDesc, String> prevStart : startDescMapper.entrySet()) {
                    DTensorDesc twinStartDesc = prevStart.getKey();
                    String twinStartTag = prevStart.getValue();
                    if (twinStartDesc.equals(desc)) {
                        StartBox twinStartSb = (StartBox) graph.getNodeByTag(twinStartTag);
                        graph.addEdge(twinStartSb, flnNode, new EdgeInfo(StartBox.outPort, nodeTag));
                        flnNode.setInPort(nodeTag, (DTensorDesc) twinStartSb.getPortData(StartBox.outPort));
                        isTwinStart = true;
                        break;
                    }
                }
                // When there is no match, a new StartBox is created with setRealSb(false). It is
                // recorded only after it is wired, so an input that failed is never reused as a
                // twin.
                if (!isTwinStart) {
                    StartBox start = new StartBox(nodeTag, desc);
                    start.setRealSb(false);
                    graph.addNode(start);
                    graph.addEdge(start, flnNode, new EdgeInfo(StartBox.outPort, nodeTag));
                    flnNode.setInPort(nodeTag, (DTensorDesc) start.getPortData(StartBox.outPort));

                    startDescMapper.put(desc, nodeTag); // if start for this signal is created
                }
            } catch (RuntimeException e){
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " + e.getStackTrace()[0]);
            }
        }
        // Outputs are never shared: each gets its own EndBox, and the edge runs from the box port
        // named by the key into the EndBox in port.
        for (Map.Entry<String, DTensorDesc> entry : flnInfo.getOutputMap().entrySet() ){
            try {
                String nodeTag = entry.getKey();
                DTensorDesc desc = entry.getValue();
                EndBox end = new EndBox(nodeTag, desc);
                graph.addNode(end);
                graph.addEdge(flnNode, end, new EdgeInfo(nodeTag, EndBox.inPort));
                flnNode.setOutPort(nodeTag, (DTensorDesc) end.getPortData(EndBox.inPort));
            } catch (RuntimeException e){
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " + e.getStackTrace()[0]);
            }
        }
        return graph;
    }

    /**
     * Convert DTensorDesc to EtensorDescriptor
     *
     * @param dTensorDesc the DTensorDesc to be converted to EtensorDescriptor
     * @return the EtensorDescriptor
     */
    public static EtensorDescriptor dTensorDescToEtensorDesc(DTensorDesc dTensorDesc) {
        // Mantissa
        Shape mantShape = new Shape(dTensorDesc.getShape());
        List<Integer> mantMemInc = dTensorDesc.getMemInfo().getMemInc();
        int mantNbits = dTensorDesc.getQinfo().getnBits();
        boolean mantUnsigned = dTensorDesc.getQinfo().isUnsigned();
        int mantSimd = dTensorDesc.getSimdSize();
        // Only the first SIMD axis is read, so the descriptor's SIMD-axis list must not be empty.
        int mantSimdAxis = dTensorDesc.getLogicInfo().getSimdAxis().get(0).axis;
        MemBankNames mantMemBank = dTensorDesc.getMemInfo().getMemBank();
        List<Integer> mantDataPathDims = Arrays.asList();
        int mantBase = dTensorDesc.getMemInfo().getAddress();
        TensorDescriptor mant = new TensorDescriptor(mantShape, mantMemInc, mantNbits, mantSimd, mantSimdAxis, mantMemBank, mantDataPathDims, mantBase, mantUnsigned);

        // Exponent
        // TODO: This is early simplification that assumes the following
        // i. Exponent is MemBankNames.VIRTUAL so that does not really matter, every parameter is just from Mantissa
        List<Integer> minMaxShape = Calc.getConstList(dTensorDesc.getShape().size(), 1);
        // Each axis listed in the quantization info takes the mantissa's size on that axis, and
        // the other axes keep the value from Calc.getConstList. For example, shape [4,8,16] with
        // axes [1] puts 8 at index 1.
        DQinfo qinfo = dTensorDesc.getQinfo();
        for (int axis : qinfo.getAxes()) {
            minMaxShape.set(axis, dTensorDesc.getShape().get(axis));
        }
        Shape expShape = new Shape(minMaxShape);
        List<Integer> expMemInc = expShape.getDimDistances(); // TODO: Does not really matter
        // An exponent is at least 8 bits: a 4-bit mantissa gives 8, and a 16-bit mantissa gives
        // 16.
        int expNbits = Math.max(8, mantNbits);
        boolean expUnsigned = false;
        int expSimd = mantSimd;
        int expSimdAxis = mantSimdAxis;
        // The exponent is signed, sits in the VIRTUAL bank with a null base address, and the pair
        // is tagged FLP_VIRTUAL.
        MemBankNames expMemBank = MemBankNames.VIRTUAL;
        List<Integer> expDataPathDims = Arrays.asList();
        Integer expBase = null;
        TensorDescriptor exp = new TensorDescriptor(expShape, expMemInc, expNbits, expSimd, expSimdAxis, expMemBank, expDataPathDims, expBase, expUnsigned);

        EtensorDescriptor etensorDescriptor = new EtensorDescriptor(mant,exp, EtensorType.FLP_VIRTUAL);

        return etensorDescriptor;
    }

    /**
     * Get the physical min/max values of a tensor descriptor.
     *
     * @param dTensorDesc the tensor descriptor
     * @return the data of its min/max tensor
     */
    @SuppressWarnings("unchecked")
    public static DMinMax[] getPhyMinMaxValues(DTensorDesc dTensorDesc) {
        TensorGeneral<DMinMax> minMaxTensor = dTensorDesc.getMinMaxTensor();
        // The array from the min/max tensor's getData is returned as is, with no conversion.
        DMinMax[] minMaxData = minMaxTensor.getData();

        return minMaxData;
    }

    /**
     * Set the SubGraph process index according to the argument.
     *
     * @param tdBoxSg the original SubGraph
     * @param processIdx the processIdx to be set
     **/

    public static Tuple2<NodeGraph, Map<String, Tuple2<Node,String>>> setSgProcessIdx(Tuple2<NodeGraph, Map<String, Tuple2<Node,String>>> tdBoxSg, int processIdx) {
        // No copy is made: the nodes of the passed tuple's graph are changed, and the same tuple
        // is returned.
        Tuple2<NodeGraph, Map<String, Tuple2<Node,String>>> sgWithProcessIdx = tdBoxSg;
        for(Node node: sgWithProcessIdx.first.nodes()) {
            node.setParamData("processIdx", processIdx);
        }
        return sgWithProcessIdx;
    }
}
