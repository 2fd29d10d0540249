/*
 * Propagates constant tensor data through the static part of a node graph and reports which
 * constants feed dynamic nodes. generateStaticData walks nodes in topological order and skips
 * dynamic ones. It seeds constant sources from the constant map, runs every other static node
 * through ExecStaticNode, and stores the results per edge so later nodes can read them. Data
 * leaving towards a dynamic node becomes a ConstInfo in the result. generateStaticDataNew wraps
 * the same walk for maps of DConstInfo, converting descriptors on the way in and restoring the
 * originals on the way out.
 */
package converter.stages.staticConvert;

import converter.stages.boxes.api.DConstInfo;
import converter.stages.boxes.api.DServices;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.general.ConstInfo;
import network.parser.general.MemInfo;
import network.parser.general.StaticInfo;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class StaticDataGenerator {
    /**
     * The returned map has exactly the keys of constMap, in its order; a key whose data never
     * reaches a dynamic node maps to null.
     */
    public static Map<String, ConstInfo> generateStaticData(NodeGraph inGraph, Map<String, ConstInfo> constMap){
        // dataMap store every static edge data
        Map<EdgeInfo, StaticInfo> dataMap = new LinkedHashMap<>();
        // Topological order means every producer has stored its edge data in dataMap before a
        // consumer reads its in-edges.
        List<Node> sortedNodes = inGraph.getNodesTopoSorted();
        Map<String, ConstInfo> outputConstMap = new LinkedHashMap<>();
        for(int nodeIdx = 0; nodeIdx < sortedNodes.size(); nodeIdx++){
            Node srcNode = sortedNodes.get(nodeIdx);
            boolean srcNodeDynamic = true;
            // Each node must be a DBox or a ShapeBox; any other Node type fails the cast.
            if(srcNode instanceof DBox) {
                srcNodeDynamic = ((DBox)srcNode).getDynamicSbFlag();
            } else {
                srcNodeDynamic = ((ShapeBox)srcNode).getDynamicSbFlag();
            }
            if(srcNodeDynamic) {
                continue;
            }
            Map<String, StaticInfo> outputDataMap = new LinkedHashMap<>();
            List<EdgeInfo> inEdges = inGraph.getInEdges(srcNode);
            // if srcNode is constSb, constMap include this const tensor data
            if(inEdges.size() == 0) {
                // Repoint this const tensor data
                List<EdgeInfo> outEdges = inGraph.getOutEdges(srcNode);
                // A node with no in-edges is a constant source. Its tag must be a key in constMap,
                // and a StaticInfo built from that entry's tensor, mantissa memory fields and any
                // non-null mantissa and exponent bases is stored under each out-edge's source
                // port.
                for(int edgeIdx = 0; edgeIdx < outEdges.size(); edgeIdx++){
                    Etensor inputEtensor = constMap.get(srcNode.getTag()).getEtensor();
                    EtensorDescriptor inputEtensorDesc = constMap.get(srcNode.getTag()).getDescriptor();
                    TensorDescriptor mantTensorDesc = inputEtensorDesc.getMant();
                    inputEtensorDesc.getExp();
                    MemInfo memInfo = new MemInfo(
                            mantTensorDesc.getMemBankName(),
                            inputEtensorDesc.getType(),
                            mantTensorDesc.getMeminc(),
                            mantTensorDesc.getSimdIdx()
                    );
                    if(inputEtensorDesc.getMant().getBase() != null){
                        memInfo.setMantBase(inputEtensorDesc.getMant().getBase());
                    }
                    if(inputEtensorDesc.getExp().getBase() != null){
                        memInfo.setExpBase(inputEtensorDesc.getExp().getBase());
                    }
                    StaticInfo staticInfo = new StaticInfo(
                            inputEtensor, memInfo, srcNode.getTag());
                    // Several out-edges from the same port write the same key, so one entry per
                    // port remains.
                    outputDataMap.put(outEdges.get(edgeIdx).getSrcPort(), staticInfo);
                }
            } else { // other static node, go into ExecStaticNode to get outputMap
                Map<String, StaticInfo> inputDataMap = new LinkedHashMap<>();
                for(EdgeInfo inEdgeInfo: inEdges){
                    // An in-edge from a dynamic node has no dataMap entry, so its port receives
                    // null.
                    StaticInfo curStaticInfo = dataMap.get(inEdgeInfo);
                    inputDataMap.put(inEdgeInfo.getDstPort(), curStaticInfo);
                }
                // Inputs are keyed by destination port, while the result is read below by source
                // port.
                outputDataMap = ExecStaticNode.execStaticNode(srcNode, inputDataMap);
            }
            // repoint data to output edges
            for(EdgeInfo outEdge: inGraph.getOutEdges(srcNode)){
                StaticInfo inputStaticInfo = outputDataMap.get(outEdge.getSrcPort());
                // if node of outedge dst node is dynamic, then use constMap to return result
                Node dstNode = (Node) inGraph.getDstNode(outEdge);
                boolean dstIsDynamic;
                if(dstNode instanceof DBox){
                    dstIsDynamic = ((DBox)dstNode).getDynamicSbFlag();
                }else{
                    dstIsDynamic = ((ShapeBox)dstNode).getDynamicSbFlag();
                }
                if(dstIsDynamic){
                    EtensorDescriptor desc = inputStaticInfo.getDesc();
                    // The descriptor's type is overwritten with the memory type before packing.
                    // Two edges carrying the same name produce one entry, and the later one wins.
                    desc.type = inputStaticInfo.getMemInfo().type;
                    ConstInfo constInfo = new ConstInfo(desc, inputStaticInfo.getEtensor());
                    outputConstMap.put(inputStaticInfo.getName(), constInfo);
                } else {
                    dataMap.put(outEdge, inputStaticInfo);
                }
            }

        }
        // constmap 顺序与入参保持一致
        Map<String, ConstInfo> OrderConstMap = new LinkedHashMap<>();
        // Reorders the result to follow constMap and drops names absent from it. For example, with
        // constMap keys w1 and w2 and only w2 reaching a dynamic node, the result is w1 to null,
        // then w2 to its ConstInfo.
        for (Map.Entry<String,ConstInfo> entry: constMap.entrySet()){
            OrderConstMap.put(entry.getKey(),outputConstMap.get(entry.getKey()));
        }
        return OrderConstMap;
    }

    /**
     * Converts each DConstInfo descriptor with DServices so that generateStaticData can run. It
     * then builds the result in the same key order, pairing the original DTensorDesc from constMap
     * with the returned tensor; null entries stay null.
     */
    public static Map<String, DConstInfo> generateStaticDataNew(NodeGraph inGraph, Map<String, DConstInfo> constMap){
        Map<String, ConstInfo> newMap = new LinkedHashMap<>();
        for(Map.Entry<String, DConstInfo> oldMapEntry:constMap.entrySet()){
            String constName = oldMapEntry.getKey();
            DConstInfo curDConstInfo = oldMapEntry.getValue();
            EtensorDescriptor etensorDescriptor = DServices.dTensorDescToEtensorDesc(curDConstInfo.getDescriptor());
            ConstInfo constInfo = new ConstInfo(etensorDescriptor, curDConstInfo.getEtensor());
            newMap.put(constName,constInfo);
        }
        Map<String, ConstInfo> staticMap = generateStaticData(inGraph, newMap);
        Map<String, DConstInfo> outputMap = new LinkedHashMap<>();
        // 是否按照旧map顺序输出
        for(Map.Entry<String, ConstInfo> staticMapEntry:staticMap.entrySet()){
            String constName = staticMapEntry.getKey();
            ConstInfo curDConstInfo = staticMapEntry.getValue();
            DTensorDesc curDesc = constMap.get(constName).getDescriptor();
            DConstInfo constInfo = curDConstInfo == null ? null : new DConstInfo(curDesc,curDConstInfo.getEtensor());
            outputMap.put(constName,constInfo);
        }
        return outputMap;
    }
}
