/*
 * Replaces each ResizeBilinearTileBox node in a graph with a subgraph of copy, optional promote
 * and slice, crop-resize and output boxes. replaceAll collects the matching tags first, then
 * passes the graph through replaceOne once per tag. replaceOne reads shapes, quantization
 * exponents and advisor decisions from the node. It builds a new NodeGraph plus a port map that
 * ties the original node's input and output ports to the subgraph's ends, and hands both to
 * NodeReplacer, which rewrites the given graph in place. The crop-resize inputs are gathered in a
 * list in a fixed phase order and later picked out by position, so the loop order and the indexing
 * must stay in step.
 */
package converter.stages.fln.resizebilinearfln;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.CropResizeBox;
import dsp.etdmodel.newboxes.boxes.EndBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.PromoteShiftBox;
import dsp.etdmodel.newboxes.boxes.ResizeBilinearTileBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newboxes.boxes.Vquant2to1Box;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DResizeBilinearL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DResizeBilinearConvertion extends ConverterStage {
	
	/**
	 * Positions in the ifmap shape list, read as height, width and channel group.
	 */
	private static final int H_DIM_IDX = 0;
	private static final int W_DIM_IDX = 1;
	private static final int C_DIM_IDX = 2;

	public DResizeBilinearConvertion() {
		super("ResizeBilinearConvertion");		
	}
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}

	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Convertion of ResizeBilinear Fln");
		NodeGraph outGraph = inGraph;
		
		// Tags are gathered before any replacement, so nodes added by replaceOne are never
		// visited; each tag is looked up again in the current graph.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ResizeBilinearTileBox.class.getSimpleName());		
		for (int idx = 0; idx < foundTags.size(); idx++) {
			ResizeBilinearTileBox curNode = (ResizeBilinearTileBox) outGraph.getNodeByTag(foundTags.get(idx));
			// replaceOne returns the same graph object it was given after changing it, so outGraph
			// stays the input graph throughout.
			outGraph = replaceOne(outGraph, curNode);
		}
		return outGraph;
	}

	public static NodeGraph replaceOne(NodeGraph inGraph, ResizeBilinearTileBox origNode) {
		DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(origNode.getInPortName());	
		int ifmapHeight             = (int)ifmap.getShape().get(H_DIM_IDX);
		int ifmapWidth              = (int)ifmap.getShape().get(W_DIM_IDX);
		int ifmapNofIchGrp          = (int)ifmap.getShape().get(C_DIM_IDX);
		DTensorDesc ofmap = (DTensorDesc) origNode.getPortData(origNode.getOutPortName());
		int nItemsOutX              = origNode.getParamData(ResizeBilinearTileBox.nItemsOutX).getInt();
		int nItemsOutY              = origNode.getParamData(ResizeBilinearTileBox.nItemsOutY).getInt();
		// The advisor's answer for the output bit width chooses between the promoted two-channel
		// path and the direct single crop-resize path below.
		boolean promoteEn           = Provider.converterProvider.getResizeAdvisor().promoteShiftEn(
			((DTensorDesc)origNode.getOutPortsMap().get(origNode.getOutPortName())).getQinfo().getnBits()
			);
		int startX                  = origNode.getStartX();
		int startY                  = origNode.getStartY();            
		int rateX                   = origNode.getRateX();
		int rateY                   = origNode.getRateY();
		
		String tag                  = origNode.getTag();
		boolean modeNearest         = origNode.getParamData(ResizeBilinearTileBox.modeNearest).getBoolean();		               
		// When true, one full copy of the input feeds crop-resize; otherwise four strided phase
		// copies do.
		boolean multipleInputsDis   = Provider.converterProvider.getResizeAdvisor().multipleInputsDis(modeNearest);

		// Integer exponents come from Calc.log2 of the max of each tensor's first min/max entry,
		// truncated by the int cast; their difference later sets the Vquant2to1Box shift.
		int expIn                   = (int)Calc.log2(((DMinMax)ifmap.getQinfo().getMinMaxList().get(0)).max); 
		int expOut                  = (int)Calc.log2(((DMinMax)ofmap.getQinfo().getMinMaxList().get(0)).max);
		int cropResizeOutExp        = Provider.converterProvider.getResizeAdvisor().cropResizeOutExp(expIn, expOut);		
		int cpIfmapMantShift        = 0;
		List<String> foundTagsEnds  = FindNode.FindNodeTagsByType(inGraph, new EndBox("").getNodeType());
		// Signedness is taken from the input of the first EndBox found in the whole graph, so the
		// graph must contain at least one EndBox or get(0) throws.
		boolean outputUnsigned      = ((DTensorDesc)((EndBox)inGraph.getNodeByTag(foundTagsEnds.get(0))).getPortData(EndBox.inPort)).getQinfo().isUnsigned();
		boolean cropResizeOutputUnsigned      = Provider.converterProvider.getResizeAdvisor().cropResizeOutUnsigned(outputUnsigned);
		
		NodeGraph sg = new NodeGraph();
		// Keys are port names of the original node; values give the new node and port that take
		// over, which NodeReplacer uses to reconnect the outer edges. LinkedHashMap keeps
		// insertion order.
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
		
		PlaceHolderBox placeHolderSb = new PlaceHolderBox("ifmapPH"+tag, ifmap);
		sg.addNode(placeHolderSb);
		// The original input port maps to the placeholder, so the outer producer feeds every copy
		// box through it.
		portMap.put(origNode.getInPortName(), new Tuple2<Node, String>(placeHolderSb, placeHolderSb.getInPortName()));
		List<DBox1In1Out> cropResizeInputList = new ArrayList<>();
		
		
		// In bilinear mode a size-1 dimension is counted as 2 input items, while nearest mode
		// keeps the real size. nItemsInX is derived from height and nItemsInY from width.
		int nItemsInX              = (ifmapHeight == 1 && !modeNearest)?2:(ifmapHeight);
		int nItemsInY              = (ifmapWidth == 1 && !modeNearest)?2:(ifmapWidth);
		
		// Split the input into even/odd row and column phases unless multiple inputs are disabled
		int copyHWNofPhases    = multipleInputsDis?1:2;
		// With two phases each copy takes every second row and column; with one phase the stride
		// is 1 and the copy spans the whole input.
		int copyHWInc          = multipleInputsDis?1:2;

		// The w-outer, h-inner order fixes the list order as phases (h0,w0), (h1,w0), (h0,w1),
		// (h1,w1). Without promotion, indices 0 to 3 are these phases; with promotion each phase
		// adds two entries.
		for(int w=0;w<copyHWNofPhases;w++) {
			for(int h=0;h<copyHWNofPhases;h++) {
				// A size-1 dimension has no odd row or column, so both phases start at offset 0
				// and repeat the single line.
				int fixedH = (ifmapHeight == 1)?0:h;
				int fixedW = (ifmapWidth == 1)?0:w;
				List<Integer> ifmapOffset = Arrays.asList(fixedH,fixedW,0);
				List<Integer> ifmapInc    = Arrays.asList(copyHWInc,copyHWInc,1);
				// A phase length is ceil((size - offset) / 2). For example, height 5 gives 3 rows
				// at offset 0 and 2 rows at offset 1, and height 1 gives 1 row for both phases.
				int lengthH              = (int)Math.ceil((ifmapHeight-fixedH)/2.0);
				int lengthW              = (int)Math.ceil((ifmapWidth-fixedW)/2.0);					
				// A single phase overrides the halved lengths with the full input size, matching
				// its stride of 1.
				lengthH              = multipleInputsDis?ifmapHeight:lengthH;
				lengthW              = multipleInputsDis?ifmapWidth:lengthW;
				List<Integer> ifmapLength = Arrays.asList(lengthH,lengthW,ifmapNofIchGrp);
				List<Integer> beforePad   = Arrays.asList(0,0,0);
				// Each copy gets one element of padding after height and after width, and none
				// before.
				List<Integer> afterPad    = Arrays.asList(1,1,0);
				List<Boolean> padExp      = Arrays.asList(false,false,false);
				CopyZpBox copyZpSb = new CopyZpBox("copyH"+h+"W"+w,
					beforePad,
					afterPad,
					padExp,
					ifmapOffset,
					ifmapInc,
					ifmapLength,
					cpIfmapMantShift,
					ifmap);
				sg.addNode(copyZpSb);			
				sg.addEdge(placeHolderSb, copyZpSb, new EdgeInfo(placeHolderSb.getOutPortName(), copyZpSb.getInPortName()));
				if (promoteEn) {
					// Promote to a wider type and slice each of the two resulting channels separately
					PromoteShiftBox promoteShiftSb = new PromoteShiftBox(
						"promoteH"+h+"W"+w,
						(DTensorDesc)copyZpSb.getPortData(copyZpSb.getOutPortName()),
						false,
						2
						);
					sg.addNode(promoteShiftSb);
					sg.addEdge(copyZpSb, promoteShiftSb, new EdgeInfo(copyZpSb.getOutPortName(), PromoteShiftBox.inPort));
					// Each phase's promoted output is split into channel indices 0 and 1, each one
					// element deep, with the phase's height and width lengths.
					for(int c=0;c<2;c++) {
						List<Integer> sliceOffset = List.of(0,0,c);
						List<Integer> sliceInc = List.of(1,1,1);
						List<Integer> sliceLength = List.of(lengthH,lengthW,1);
						SliceBox sliceSb = new SliceBox("ifmapSliceC"+c, sliceOffset, sliceInc, sliceLength, 
							(DTensorDesc)promoteShiftSb.getPortData(PromoteShiftBox.outPort));

						// The output descriptor is computed here because the crop-resize
						// constructors below read it from this slice's out port.
						sliceSb.calcOutDesc();
						
						sg.addNode(sliceSb);
						sg.addEdge(promoteShiftSb, sliceSb, new EdgeInfo(PromoteShiftBox.outPort, sliceSb.getInPortName()));
						// Entries are appended as channel 0, then channel 1 for each phase, so
						// even list indices hold channel 0 and odd indices hold channel 1.
						cropResizeInputList.add(sliceSb);						
					}
				} else {
					cropResizeInputList.add(copyZpSb);
				}
			}
		}

		// The promoted path runs one crop-resize per channel, concatenates the two results and
		// reduces them with Vquant2to1Box.
		if(promoteEn) {
			CropResizeBox cropResizeSb0, cropResizeSb1;
			// With a single phase the list has exactly two entries: channel 0 at index 0 and
			// channel 1 at index 1.
			if(multipleInputsDis) {
				cropResizeSb0 = new CropResizeBox(
					"cropResizeC0", 
					(DTensorDesc)(cropResizeInputList.get(0).getPortData(cropResizeInputList.get(0).getOutPortName())),
					startX,
					startY,
					rateX,
					rateY,
					nItemsInX,
					nItemsInY,
					nItemsOutX,
					nItemsOutY,
					modeNearest,
					0,
					cropResizeOutputUnsigned,
					cropResizeOutExp
				);
				sg.addNode(cropResizeSb0);
				sg.addEdge(cropResizeInputList.get(0), 
					cropResizeSb0, 
					new EdgeInfo(cropResizeInputList.get(0).getOutPortName(), cropResizeSb0.getInPortName(0))
					);
				cropResizeSb1 = new CropResizeBox(
					"cropResizeC1", 
					(DTensorDesc)(cropResizeInputList.get(1).getPortData(cropResizeInputList.get(1).getOutPortName())),
					startX,
					startY,
					rateX,
					rateY,
					nItemsInX,
					nItemsInY,
					nItemsOutX,
					nItemsOutY,
					modeNearest,
					0,
					cropResizeOutputUnsigned,
					cropResizeOutExp
				);
				sg.addNode(cropResizeSb1);
				sg.addEdge(cropResizeInputList.get(1), 
					cropResizeSb1, 
					new EdgeInfo(cropResizeInputList.get(1).getOutPortName(), cropResizeSb0.getInPortName(0))
					);
				
			} else {
				// Indices 0, 2, 4 and 6 are channel 0 of the four phases, in loop order, wired to
				// input ports 0 to 3.
				cropResizeSb0 = new CropResizeBox(
					"cropResizeC0", 
					(DTensorDesc)(cropResizeInputList.get(0).getPortData(cropResizeInputList.get(0).getOutPortName())),
					(DTensorDesc)(cropResizeInputList.get(2).getPortData(cropResizeInputList.get(2).getOutPortName())),
					(DTensorDesc)(cropResizeInputList.get(4).getPortData(cropResizeInputList.get(4).getOutPortName())),
					(DTensorDesc)(cropResizeInputList.get(6).getPortData(cropResizeInputList.get(6).getOutPortName())),
					startX,
					startY,
					rateX,
					rateY,
					nItemsInX,
					nItemsInY,
					nItemsOutX,
					nItemsOutY,
					modeNearest,
					0,
					cropResizeOutputUnsigned,
					cropResizeOutExp
				);
				sg.addNode(cropResizeSb0);
				sg.addEdge(cropResizeInputList.get(0), 
					cropResizeSb0, 
					new EdgeInfo(cropResizeInputList.get(0).getOutPortName(), cropResizeSb0.getInPortName(0))
					);
				sg.addEdge(cropResizeInputList.get(2), 
					cropResizeSb0, 
					new EdgeInfo(cropResizeInputList.get(2).getOutPortName(), cropResizeSb0.getInPortName(1))
					);
				sg.addEdge(cropResizeInputList.get(4), 
					cropResizeSb0, 
					new EdgeInfo(cropResizeInputList.get(4).getOutPortName(), cropResizeSb0.getInPortName(2))
					);
				sg.addEdge(cropResizeInputList.get(6), 
					cropResizeSb0, 
					new EdgeInfo(cropResizeInputList.get(6).getOutPortName(), cropResizeSb0.getInPortName(3))
					);
				
				// Indices 1, 3, 5 and 7 are channel 1 of the four phases, in the same phase order.
				cropResizeSb1 = new CropResizeBox(
					"cropResizeC1", 
					(DTensorDesc)(cropResizeInputList.get(1).getPortData(cropResizeInputList.get(1).getOutPortName())),
					(DTensorDesc)(cropResizeInputList.get(3).getPortData(cropResizeInputList.get(3).getOutPortName())),
					(DTensorDesc)(cropResizeInputList.get(5).getPortData(cropResizeInputList.get(5).getOutPortName())),
					(DTensorDesc)(cropResizeInputList.get(7).getPortData(cropResizeInputList.get(7).getOutPortName())),
					startX,
					startY,
					rateX,
					rateY,
					nItemsInX,
					nItemsInY,
					nItemsOutX,
					nItemsOutY,
					modeNearest,
					0,
					cropResizeOutputUnsigned,
					cropResizeOutExp
				);
				sg.addNode(cropResizeSb1);
				sg.addEdge(cropResizeInputList.get(1), 
					cropResizeSb1, 
					new EdgeInfo(cropResizeInputList.get(1).getOutPortName(), cropResizeSb0.getInPortName(0))
					);
				sg.addEdge(cropResizeInputList.get(3), 
					cropResizeSb1, 
					new EdgeInfo(cropResizeInputList.get(3).getOutPortName(), cropResizeSb0.getInPortName(1))
					);
				sg.addEdge(cropResizeInputList.get(5), 
					cropResizeSb1, 
					new EdgeInfo(cropResizeInputList.get(5).getOutPortName(), cropResizeSb0.getInPortName(2))
					);
				sg.addEdge(cropResizeInputList.get(7), 
					cropResizeSb1, 
					new EdgeInfo(cropResizeInputList.get(7).getOutPortName(), cropResizeSb0.getInPortName(3))
					);
			}
			List<DTensorDesc> concatInputs = Arrays.asList(
				(DTensorDesc)cropResizeSb0.getPortData(cropResizeSb0.getOutPortName()),
				(DTensorDesc)cropResizeSb1.getPortData(cropResizeSb0.getOutPortName())
			);
			// The two per-channel crop-resize outputs are joined, cropResizeC0 on input0 and
			// cropResizeC1 on input1.
			ConcatBox concatSb = new ConcatBox("ConcatChannels", 2, 2, concatInputs, false);
			sg.addNode(concatSb);
			sg.addEdge(cropResizeSb0, concatSb, new EdgeInfo(cropResizeSb0.getOutPortName(), "input0"));			
			sg.addEdge(cropResizeSb1, concatSb, new EdgeInfo(cropResizeSb0.getOutPortName(), "input1"));

			// The shift argument is expIn minus expOut; for example, expIn 3 and expOut 1 give 2.
			// The output signedness comes from the graph's EndBox.
			Vquant2to1Box vquant2to1Sb = new Vquant2to1Box(
				"vquant16to8",
				(DTensorDesc) concatSb.getPortData(DResizeBilinearL2P.outputName),
				2,
				(expIn-expOut),
				outputUnsigned
			);
			sg.addNode(vquant2to1Sb);
			sg.addEdge(concatSb, vquant2to1Sb, new EdgeInfo(concatSb.getOutPortName(),vquant2to1Sb.getInPortName()));		

			// On this path the original output port is taken over by the Vquant2to1Box output.
			portMap.put(origNode.getOutPortName(), new Tuple2<Node, String>(vquant2to1Sb, vquant2to1Sb.getOutPortName()));
		} else {
			// The direct path uses a single crop-resize fed by one full copy or by the four phase
			// copies.
			CropResizeBox cropResizeSb;
			if(multipleInputsDis) {
				cropResizeSb = new CropResizeBox(
					"cropResize", 
					(DTensorDesc)(cropResizeInputList.get(0).getPortData(cropResizeInputList.get(0).getOutPortName())),
					startX,
					startY,
					rateX,
					rateY,
					nItemsInX,
					nItemsInY,
					nItemsOutX,
					nItemsOutY,
					modeNearest,
					0,
					cropResizeOutputUnsigned,
					cropResizeOutExp
				);
				sg.addNode(cropResizeSb);
				sg.addEdge(cropResizeInputList.get(0), 
					cropResizeSb, 
					new EdgeInfo(cropResizeInputList.get(0).getOutPortName(), cropResizeSb.getInPortName(0))
					);				
			} else {
				// Indices 0 to 3 are the four phases in loop order, wired to ports 0 to 3.
				cropResizeSb = new CropResizeBox(
					"cropResize", 
					(DTensorDesc)(cropResizeInputList.get(0).getPortData(cropResizeInputList.get(0).getOutPortName())),
					(DTensorDesc)(cropResizeInputList.get(1).getPortData(cropResizeInputList.get(1).getOutPortName())),
					(DTensorDesc)(cropResizeInputList.get(2).getPortData(cropResizeInputList.get(2).getOutPortName())),
					(DTensorDesc)(cropResizeInputList.get(3).getPortData(cropResizeInputList.get(3).getOutPortName())),
					startX,
					startY,
					rateX,
					rateY,
					nItemsInX,
					nItemsInY,
					nItemsOutX,
					nItemsOutY,
					modeNearest,
					0,
					cropResizeOutputUnsigned,
					cropResizeOutExp
				);
				sg.addNode(cropResizeSb);
				sg.addEdge(cropResizeInputList.get(0), 
					cropResizeSb, 
					new EdgeInfo(cropResizeInputList.get(0).getOutPortName(), cropResizeSb.getInPortName(0))
					);			
				sg.addEdge(cropResizeInputList.get(1), 
					cropResizeSb, 
					new EdgeInfo(cropResizeInputList.get(1).getOutPortName(), cropResizeSb.getInPortName(1))
					);
				sg.addEdge(cropResizeInputList.get(2), 
					cropResizeSb, 
					new EdgeInfo(cropResizeInputList.get(2).getOutPortName(), cropResizeSb.getInPortName(2))
					);
				sg.addEdge(cropResizeInputList.get(3), 
					cropResizeSb, 
					new EdgeInfo(cropResizeInputList.get(3).getOutPortName(), cropResizeSb.getInPortName(3))
					);
					}
			
			// The crop-resize result goes through a copy whose output is pinned to the L2 memory
			// bank, and that copy's output replaces the original output port.
			CopyZpBox l1ToL2Copy = new CopyZpBox(
				"l1ToL2Copy", 
				(DTensorDesc)cropResizeSb.getPortData(CropResizeBox.outputPort)
			);
			l1ToL2Copy.setHardCoddedMemInfo(l1ToL2Copy.getOutPortName(), MemBankNames.L2);
			sg.addNode(l1ToL2Copy);
			sg.addEdge(cropResizeSb, l1ToL2Copy, new EdgeInfo(CropResizeBox.outputPort, l1ToL2Copy.getInPortName()));
			portMap.put(origNode.getOutPortName(), new Tuple2<Node, String>(l1ToL2Copy, l1ToL2Copy.getOutPortName()));
		}

		NodeReplacer replaceNode = new NodeReplacer();
		// NodeReplacer swaps origNode for sg inside inGraph itself, using portMap to reconnect the
		// surrounding edges, so the graph returned below is the same object that was passed in.
		replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);

		return inGraph;
	}


}
