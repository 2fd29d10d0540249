package converter.stages.sb2tdb;

import converter.stages.sb.blocks.ShapeBox;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.general.TdBox;

import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * this class gets sboxGraph: graph of shapeBox nodes
 * and the function  exec  converting into tdboxGraph: any edge that includes one sboxNode changes to include tdbNode
 * which will be given from ShapeBox.toTdBox() function
 */
public class Shapebox2TdBox {

	/**
	 * graph of shapeBox nodes
	 * and the function  exec  converting into tdboxGraph
	 * @param inGraph : graph of shapeBox nodes
	 * @return tdboxGraph: any edge that includes one sboxNode changes to include tdbNode which will be given from  ShapeBox.toTdBox() function
	 */
	public NodeGraph exec(NodeGraph inGraph)  {
        // Builds the output graph edge by edge, so nodes with no edges do not appear in it. Every
        // input node must be a ShapeBox, or the cast throws.
        TestOptions.getInstance().logger.info("Starting ShapeBox2TdBox");
        NodeGraph outGraph = new NodeGraph();
		List<EdgeInfo> edges = inGraph.edges();
		for (int idx = 0; idx < edges.size(); idx++) {
			EdgeInfo curEdgeInfo = edges.get(idx);
			ShapeBox srcShapeBox = (ShapeBox) inGraph.getSrcNode(curEdgeInfo);
			ShapeBox dstShapeBox = (ShapeBox) inGraph.getDstNode(curEdgeInfo);
			TdBox srcTdBox;
			// Each tag is converted only once. Later edges reuse the TdBox already in outGraph, so
			// edges stay attached to a single node.
			if (!outGraph.isNodeTagExist(srcShapeBox.getTag())) {
				srcTdBox = this.getTdb(srcShapeBox);
			} else {
				srcTdBox = (TdBox) outGraph.getNodeByTag(srcShapeBox.getTag());
			}
			TdBox dstTdBox;
			if (!outGraph.isNodeTagExist(dstShapeBox.getTag())) {
				if (TestOptions.getInstance().isDebugMode()) {
					TestOptions.getInstance().logger.debug(
							"converting ShapeBox to TdBox: type= " + dstShapeBox.getNodeType() + ",tag=" + dstShapeBox.getTag(),
							"ShapeBox2TdBox.exec");}
				dstTdBox = this.getTdb(dstShapeBox);
				// A non-dynamic destination takes its mantissa base from the source port of the
				// first edge that reaches it in edges() order. The base is set on that in-port and
				// on every out-port. Later edges into the same node leave it unchanged.
				if (!dstTdBox.getDynamicFlag()) {
					int mantBase = srcTdBox.getPortData(curEdgeInfo.getSrcPort()).getMant().base;
					dstTdBox.getPortData(curEdgeInfo.getDstPort()).getMant().setBase(mantBase);
					for(Map.Entry<String,EtensorDescriptor> entry : dstTdBox.getOutPortsMap().entrySet()) {
						entry.getValue().getMant().setBase(mantBase);
					}
				}
			} else {
				dstTdBox = (TdBox) outGraph.getNodeByTag(dstShapeBox.getTag());
			}
			// Port-name checks run only in debug mode.
			if (TestOptions.getInstance().isDebugMode()) {
				this.checkPortNames(srcShapeBox, srcTdBox);
				this.checkPortNames(dstShapeBox, dstTdBox);
			}
			// A new EdgeInfo is built from the original for each output edge.
			outGraph.addEdge(srcTdBox, dstTdBox, new EdgeInfo(curEdgeInfo));
		}
		return outGraph;
	}

	/**
	 * Every ShapeBox in-port must exist on the TdBox unless its type is FLP_NONE. Every out-port
	 * must always exist. A missing port goes to a failed assertion.
	 */
	private void checkPortNames(ShapeBox sbox, TdBox tdbox) {
		// check inports
		Map<String, SbData> sboxInPortMap = sbox.getInPortsMapOrig();
		Map<String, EtensorDescriptor> tdboxInPortMap = tdbox.getInPortsMapOrig();
		for (Map.Entry<String, SbData> entry : sboxInPortMap.entrySet()) {
			// key - inport name
			String sboxInPortName = entry.getKey();
			if (!tdboxInPortMap.containsKey(sboxInPortName)) {
				if (entry.getValue().getType() != EtensorType.FLP_NONE) {
					TestOptions.getInstance().assertion(
							false, "tdBox Type=" + tdbox.getNodeType() + " tag=" + tdbox.getTag() + " has no in port called: " + sboxInPortName);
				}
			}
		}
		// check out ports
		Map<String, SbData> sboxOutPortMap = sbox.getOutPortsMapOrig();
		Map<String, EtensorDescriptor> tdboxOutPortMap = tdbox.getOutPortsMapOrig();
		for (Map.Entry<String, SbData> entry : sboxOutPortMap.entrySet()) {
			// key - out port name
			String sboxOutPortName = entry.getKey();
			if (!tdboxOutPortMap.containsKey(sboxOutPortName)) {
				TestOptions.getInstance().assertion(
						false, "tdBox " + tdbox.getTag() + "[" + tdbox.getNodeType() + "] has no out port called: " + sboxOutPortName + sbox.getNodeType());
			}
		}
	}

	/**
	 * Protected so a subclass can change how each node is converted.
	 */
	protected TdBox getTdb(ShapeBox sbNode) {
		return sbNode.toTdBox();
	}

}
