package converter.stages.fln.convqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.blocks.ConvQReluQTileSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.conv.ConvOch;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.params.ConvQReluQParams;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
	class handle the och grouping (for big size coefficients)
 */
public class ConvQreluQOchGroupConvert extends ConverterStage {

	protected int numOfFoundNodes;
	protected ConvTypeEnum convType;
	protected int numOfChPerGroup;
	protected int numOfChPerGroupSimd8;
	protected int numOfChPerGroupSimd16;
	protected int numOfChPerGroupSimd32;

	public ConvQreluQOchGroupConvert(String stageName, ConvTypeEnum convType) {
		super(stageName);
		this.convType = convType;
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of Tiles");
		NodeGraph outGraph = new NodeGraph(inGraph);

		List<Node> foundNodes;
		foundNodes = FindNode.FindNodeByType(outGraph, ConvQReluQTileResSb.class.getSimpleName());

		numOfFoundNodes = foundNodes.size();
		for (int idx = 0; idx < foundNodes.size(); idx++) {
			// The node is looked up again by tag in the current outGraph, because each replaceOne
			// call rewrites the graph. Only ConvQReluQTileResSb nodes are matched, and replaceOne
			// relies on that when it casts origNode back to that type for the group nodes.
			ConvQReluQTileSb curNode = (ConvQReluQTileSb) outGraph.getNodeByTag(foundNodes.get(idx).getTag());
			outGraph = replaceOne(outGraph, curNode);
		}

		// Shape inference runs once, after every node is replaced, so the group slices and concats
		// get their shapes in one pass.
		NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);

		return inferedGraph;
	}

	protected void setChannelsPerGroupsParams(ConvQReluQTileSb origNode) {
		SbData bias =  (SbData) origNode.getPortData(ConvQReluQTileSb.biasPort);
		int ochSimd8 = bias.getDimSizes(3);

		ConvRoutineParams convRoutineParams = origNode.getConvRoutineParams();
		int maxOchInActivationSimd8 = Provider.converterProvider.getConvQReluQAdvisor().maxGroupChSupportedInActivation(convRoutineParams.getOchs8());
		// The group width is in simd8 units, capped by what the activation supports. For example,
		// a bias of 12 simd8 with an advisor limit of 8 gives 8, so 64 channels per group, 4 in
		// simd16 and 2 in simd32. The simd16 and simd32 counts use integer division, so they round
		// down when the simd8 count is not a multiple of 2 or 4.
		int numOfChPerGroupSimd8 = Math.min(ochSimd8, maxOchInActivationSimd8);

		// the numbers of ch per group according to simd 8,16,32
		this.numOfChPerGroup = numOfChPerGroupSimd8 * 8;
		this.numOfChPerGroupSimd8 = numOfChPerGroupSimd8;
		this.numOfChPerGroupSimd16 = numOfChPerGroupSimd8/2;
		this.numOfChPerGroupSimd32 = numOfChPerGroupSimd8/4;
	}


	
	/**
	 * this method replaces the conv node with a sub graph split by output channel groups:
	 * - ifmap slice per group (GR only)
	 * - coeff, bias, deltaQInfo and res slices per group
	 * - ConvQReluQTileResSb per group
	 * - concat of the group outputs
	 */
	public NodeGraph replaceOne(NodeGraph inGraph, ConvQReluQTileSb origNode) {

		SbData coeff = (SbData) origNode.getPortData(ConvQReluQTileSb.coeffPort);
		SbData bias = (SbData) origNode.getPortData(ConvQReluQTileSb.biasPort);
		SbData ifmap = (SbData) origNode.getPortData(ConvQReluQTileSb.ifmapPort);
		SbData ofmap = (SbData) origNode.getPortData(ConvQReluQTileSb.ofmapPort);
		SbData deltaQInfo = (SbData) origNode.getPortData(ConvQReluQTileSb.deltaQInfoPort);

		int ofmapSimd = ofmap.getDimSizes(0);

		setChannelsPerGroupsParams(origNode);
		
		// This runs after setChannelsPerGroupsParams, so an override can read the group fields.
		// When it returns false, the graph is returned unchanged.
		boolean runConverterCond = getRunConverterCond();

		if (!runConverterCond)
			return inGraph;

		Shape coeffShape = coeff.getMant();

		// the number of ch after dictionary size expansion
		int coeffOutCh = coeffShape.getDimSizes(4);
		int duplicateOchFactor, numOfOutCh , numOfGroups, numOfCoeffOchPerGroup; // note, currently duplicate factor can be either 1 or 2

		// For example, in GR with coeffOutCh 256, there are 128 out channels, 2 groups of 64, and
		// 64 coeff channels per group, each of them duplicated twice in the coeff tensor.
		if (!convType.equals(ConvTypeEnum.GRCONVOPT)) {
			duplicateOchFactor = 1;
			double ochBitsFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeffShape.getDimSizes());
			// the actual number of outChannels in the out feature map
			numOfOutCh = (int) (coeffOutCh * ochBitsFactor);
			// the number of channel groups which can be correctly handled by the activation
			numOfGroups = (int) Math.ceil((double) numOfOutCh / numOfChPerGroup);
			// the correct (usually round) number of out channels for group simply according to the number of ochFactor
			numOfCoeffOchPerGroup = (int) (numOfChPerGroup / ochBitsFactor);
		}
		else {
			duplicateOchFactor = 2; // dupicate factor in GR is always 2
			numOfOutCh = (int) (coeffOutCh / duplicateOchFactor);

			// the number of groups of output channels which can be correctly handled by the activation (rounded up)
			numOfGroups = (int) Math.ceil((double) numOfOutCh / numOfChPerGroup);
			// the correct (usually round) number of out channels for group
			numOfCoeffOchPerGroup = Calc.trustedDiv(numOfOutCh, numOfGroups);
		}

		// The simd32 and simd16 counts round up, while the simd8 count rounds down. With 200
		// channels this gives 7, 25 and 13.
		int numOfOutChSimd32 = (int) Math.ceil((double) numOfOutCh / 32);
		int numOfOutChSimd8 = (int) (numOfOutCh / 8);
		int numOfOutChSimd16 = (int) Math.ceil((double) numOfOutCh / 16);

		// At most one group means the node is left exactly as it was, with no subgraph built.
		if (numOfGroups <= 1) {
			// no group splitting is required
			return inGraph;
		}

		PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
		PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh", deltaQInfo);
		PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
		PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
		PlaceHolderSb lutPh = new PlaceHolderSb("lutPh");

		// preparing the graph
		NodeGraph sg = new NodeGraph();
		sg.addNode(deltaQInfoPh);
		sg.addNode(coeffPh);
		sg.addNode(ifmapPh);
		sg.addNode(biasPh);

		// The group outputs are concatenated along dim 3 in group order, so output channel order
		// is preserved.
		ConcatSb concatOfmap = new ConcatSb("concatConvQreluQOCh", 3, numOfGroups, false); // output concat
		sg.addNode(concatOfmap);

		SbData lut = (SbData) origNode.getPortData(ConvQReluQTileSb.lutPort);
		lutPh.setInPort(PlaceHolderSb.inPort, lut);
		// The lut placeholder needs its output shape computed before the group nodes read its out
		// port.
		lutPh.calcOutputShape();
		sg.addNode(lutPh);

		PlaceHolderSb resPh = new PlaceHolderSb("resPh", new SbData());
		sg.addNode(resPh);

		for (int groupIdx = 0; groupIdx < numOfGroups; groupIdx++) {
			int coeffSliceLength;
			int simd32OchSliceLength;
			int simd8OchSliceLength;
			int resSliceLength;
			// computing the slice lengths of this group
			if (groupIdx == numOfGroups - 1) {
				// the last group gets the remaining channels
				coeffSliceLength = coeffOutCh - groupIdx * numOfCoeffOchPerGroup * duplicateOchFactor;
				// For example, with 200 channels, 64 per group and 4 groups, the last group gets 7
				// - 3*2 = 1 simd32 and 25 - 3*8 = 1 simd8.
				simd32OchSliceLength = numOfOutChSimd32 - groupIdx * numOfChPerGroupSimd32;
				simd8OchSliceLength = (int) (numOfOutChSimd8 - groupIdx * numOfChPerGroupSimd8);
				int simd16OchSliceLength = (int) (numOfOutChSimd16 - groupIdx * numOfChPerGroupSimd16);
				resSliceLength  = (ofmapSimd == 16) ? simd16OchSliceLength : simd32OchSliceLength;
			} else {
				coeffSliceLength = (int) ((double) numOfCoeffOchPerGroup * duplicateOchFactor);
				simd32OchSliceLength = numOfChPerGroupSimd32;
				simd8OchSliceLength = numOfChPerGroupSimd8;
				resSliceLength  = (ofmapSimd == 16) ? numOfChPerGroupSimd16 : simd32OchSliceLength;
			}

			ShapeBox ifmapNode = ifmapPh;
			String outIfmapString = PlaceHolderSb.outPort;
			// creating ifmap slices - relevant only for GR
			if (convType == ConvTypeEnum.GRCONVOPT) {
				int ifmapSimd = ifmap.getDimSizes(0);
				// Each GR group takes its share of the ifmap channels. For example, a
				// coeffSliceLength of 128 with ifmapSimd 16 gives 128/16/2 = 4 along dim 3.
				int ifmapSliceLength = coeffSliceLength / ifmapSimd / 2;

				SliceSb ifmapSliceSb = new SliceSb("ifmapSliceOutChGroup"+groupIdx, (SbData) ifmapPh.getPortData(PlaceHolderSb.outPort), 3,
						groupIdx * ifmapSliceLength, 1, ifmapSliceLength);
				sg.addNode(ifmapSliceSb);
				sg.addEdge(ifmapPh, ifmapSliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

				ifmapNode = ifmapSliceSb;
				outIfmapString = SliceSb.outPort;
			}

			// creating coeff slices
			int coeffSliceOffset = groupIdx * numOfCoeffOchPerGroup * duplicateOchFactor;
			SliceSb coeffSliceSb = new SliceSb("coeffSliceOutChGroup"+groupIdx, (SbData) coeffPh.getPortData(PlaceHolderSb.outPort), 4,
					coeffSliceOffset, 1, coeffSliceLength);
			sg.addNode(coeffSliceSb);

			// creating bias slices
			boolean biasBroadcast = ConvOch.checkIfBiasBroadcastRequired(bias, numOfOutCh);
			// A broadcast bias is sliced from 0 in every group instead of at the group offset.
			int biasStartSliceAddress = (biasBroadcast) ? 0 : groupIdx * numOfChPerGroupSimd8;
            // For MATRIXMUL, every group takes the whole bias. simd8OchSliceLength is overwritten
            // only for this bias slice, after the per-group value has already been set.
            if (this.convType.equals(ConvTypeEnum.MATRIXMUL)) {
                 biasStartSliceAddress = 0;
                 simd8OchSliceLength = bias.getDimSizes(3);
            }

            SliceSb biasSliceSb = new SliceSb("biasSliceOutChGroup"+groupIdx, (SbData) biasPh.getPortData(PlaceHolderSb.outPort), 3, biasStartSliceAddress, 1, simd8OchSliceLength);
			sg.addNode(biasSliceSb);

			// creating deltaQInfo slices
			SliceSb deltaQInfoSliceSb = new SliceSb("deltaQInfoSliceOutChGroup"+groupIdx, (SbData) deltaQInfoPh.getPortData(PlaceHolderSb.outPort), 1,
					groupIdx*numOfChPerGroupSimd32, 1, simd32OchSliceLength);
			sg.addNode(deltaQInfoSliceSb);

			// connecting the place holders to the slices
			sg.addEdge(coeffPh, coeffSliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
			sg.addEdge(biasPh, biasSliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
			sg.addEdge(deltaQInfoPh, deltaQInfoSliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

			// tag of the group node
			String convQReluQTileTagName = origNode.getTag() + "Group" + groupIdx;

			SbData res = (SbData) origNode.getPortData(ConvQReluQTileResSb.resPort);

			resPh.setInPort(PlaceHolderSb.inPort, res);
			// The res placeholder must have its output shape before resSliceSb reads its out port
			// below.
			resPh.calcOutputShape();

			SliceSb resSliceSb = new SliceSb("resSliceOutChGroup"+groupIdx, (SbData) resPh.getPortData(PlaceHolderSb.outPort), 3,
					groupIdx * ((ofmapSimd == 16) ? numOfChPerGroupSimd16 : numOfChPerGroupSimd32), 1, resSliceLength);
			sg.addNode(resSliceSb);

			// conv node of this group
			ConvQReluQTileSb convQReluQTileSb = new ConvQReluQTileResSb(convQReluQTileTagName,
					(ConvQReluQTileResSb) origNode,
					(SbData) resSliceSb.getPortData(SliceSb.outPort),
					(SbData) coeffSliceSb.getPortData(SliceSb.outPort),
					(SbData) biasSliceSb.getPortData(SliceSb.outPort),
					(SbData) ifmapNode.getPortData(outIfmapString),
					(SbData) deltaQInfoSliceSb.getPortData(SliceSb.outPort), ofmapSimd);

			convQReluQTileSb.setParamData(ConvQReluQParams.coeffNbits, origNode.getParamData(ConvQReluQParams.coeffNbits));

			convQReluQTileSb.setParamData("backOffOptim", origNode.getParamData("backOffOptim"));

			// connecting the res slice
			sg.addEdge(resPh, resSliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
			sg.addEdge(resSliceSb, convQReluQTileSb, new EdgeInfo(SliceSb.outPort, ConvQReluQTileResSb.resPort));

			// only the last group keeps its padding
			if (groupIdx < numOfGroups - 1)
				convQReluQTileSb.setPadding(0);

			// adding the node to the graph
			sg.addNode(convQReluQTileSb);

			// connecting the new node to place holders data
			sg.addEdge(ifmapNode, convQReluQTileSb, new EdgeInfo(outIfmapString, ConvQReluQTileSb.ifmapPort));
			sg.addEdge(coeffSliceSb, convQReluQTileSb, new EdgeInfo(SliceSb.outPort, ConvQReluQTileSb.coeffPort));
			sg.addEdge(biasSliceSb, convQReluQTileSb, new EdgeInfo(SliceSb.outPort, ConvQReluQTileSb.biasPort));
			sg.addEdge(deltaQInfoSliceSb, convQReluQTileSb, new EdgeInfo(SliceSb.outPort, ConvQReluQTileSb.deltaQInfoPort));
			// The lut data is set on the port directly as well as through the edge.
			convQReluQTileSb.setInPort(ConvQReluQTileSb.lutPort, (SbData) lutPh.getPortData(PlaceHolderSb.outPort));
			sg.addEdge(lutPh, convQReluQTileSb, new EdgeInfo(PlaceHolderSb.outPort, ConvQReluQTileSb.lutPort));

			// setting groups edge for output concat node
			concatOfmap.setInPort(concatOfmap.getInPortName(groupIdx),
					(SbData) convQReluQTileSb.getPortData(ConvQReluQTileSb.ofmapPort));
			sg.addEdge(convQReluQTileSb, concatOfmap,
					new EdgeInfo(ConvQReluQTileSb.ofmapPort, concatOfmap.getInPortNames().get(groupIdx)));

		}
		// The concat shape can only be computed once every group has filled its input port.
		concatOfmap.calcOutputShape();

		// This maps each port of the original node to its entry or exit in the subgraph. The ofmap
		// now leaves from the concat output, and every input enters through its placeholder.
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
		portMap.put(ConvQReluQTileSb.ifmapPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
		portMap.put(ConvQReluQTileSb.coeffPort, new Tuple2<Node, String>(coeffPh, PlaceHolderSb.inPort));
		portMap.put(ConvQReluQTileSb.biasPort, new Tuple2<Node, String>(biasPh, PlaceHolderSb.inPort));
		portMap.put(ConvQReluQTileSb.deltaQInfoPort, new Tuple2<Node, String>(deltaQInfoPh, PlaceHolderSb.inPort));
		portMap.put(ConvQReluQTileSb.ofmapPort, new Tuple2<Node, String>(concatOfmap, ConcatSb.outPort));
		portMap.put(ConvQReluQTileSb.lutPort, new Tuple2<Node, String>(lutPh, PlaceHolderSb.inPort));
		portMap.put(ConvQReluQTileResSb.resPort, new Tuple2<Node, String>(resPh, PlaceHolderSb.inPort));

		new NodeReplacer();
		// This changes inGraph in place, and that same graph is returned.
		NodeReplacer.changeInGraph(inGraph, origNode, sg,
				portMap, true, true);

		return inGraph;
	}

	protected boolean getRunConverterCond() {
		return true;
	}
}
