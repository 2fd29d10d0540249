/*
 * Drives the matrix-multiply path through the FlnConverter2 hooks by chaining graph stages, each
 * taking the graph the previous one returned. Pre-processing rewrites each FlnSb into the
 * conv-style form and equalizes tiles. The utilization step groups output channels per process.
 * Per-process conversion tiles, prunes and merges L2 constant generators. Both generate methods
 * run a TDB generator over the graph and return the generator itself, so the caller reads results
 * from that object.
 */
package converter.stages.fln.matmul;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.fln.convqrq.ConvQReluQProcessOChGroupConvertor;
import converter.stages.fln.convqrq.ConvQReluQRemoveUnRealConvert;
import converter.stages.fln.convqrq.ConvQReluQTileConvert;
import converter.stages.fln.convqrq.ConvQreluQEqualTiles;
import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.general.RemoveOneInputConcat;
import converter.stages.sb2tdb.convqrq.ConvQrqMemAlloc;
import converter.stages.sb2tdb.convqrq.Sb2TdbGenMatrixMul;
import converter.stages.sb2tdb.general.MemAllocGenAlg;
import converter.stages.sb2tdb.general.Sb2L2TdbGenAlg;
import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import services.conv.ConvTypeEnum;
import services.graph.basic.NodeGraph;

public class MatrixMulConvert extends FlnConverter2 {
	
	/**
	 * Stage name constant; the constructor passes a different display string to the parent.
	 */
	public final static String curStageName = "MatrixMulFlnConvert";

	public MatrixMulConvert() {
		super("MatrixMul Fln Convert");
	}

	@Override
	public NodeGraph preProcessConvert(NodeGraph inGraph) {
		// Each execStep result feeds the next call, so this order is the order the rewrites apply:
		// the matmul rewrite, then tile equalization for MATRIXMUL, then removal of single-input
		// concats.
		NodeGraph afterAddingReshapes = sbConverterStage.execStep(new MatrixMulConvertion(), inGraph);
		
		NodeGraph afterEqTiles = sbConverterStage.execStep(new ConvQreluQEqualTiles(true,true, ConvTypeEnum.MATRIXMUL), afterAddingReshapes);
		NodeGraph removedNotNeededConcat = sbConverterStage.execStep(new RemoveOneInputConcat(), afterEqTiles);
		return removedNotNeededConcat;
	}

	@Override
	public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {
		NodeGraph processUtilConvert = sbConverterStage.execStep(new ConvQReluQProcessOChGroupConvertor("ochGroupPerProcessGraph", ConvTypeEnum.MATRIXMUL), inGraph);
		return processUtilConvert;
	}

	@Override
	public NodeGraph perProcessConvert(NodeGraph sbGraph) {

		// Tiling is again followed by single-input concat removal, then
		// ConvQReluQRemoveUnRealConvert, and finally UniteConstGen, which merges the L2 constant
		// generators.
		NodeGraph sbConvertedGraph = sbConverterStage.execStep(new ConvQReluQTileConvert(ConvTypeEnum.MATRIXMUL, true), sbGraph);
		NodeGraph removedNotNeededConcat2 = sbConverterStage.execStep(new RemoveOneInputConcat(), sbConvertedGraph);
		NodeGraph removeUnRealSb = sbConverterStage.execStep(new ConvQReluQRemoveUnRealConvert(), removedNotNeededConcat2);
		NodeGraph unitedConstGen = sbConverterStage.execStep(new UniteConstGen(), removeUnRealSb);
		return unitedConstGen;
	}
	
	@Override
	public void setSbPerProcessType() {
		// generateL2TdbGraph builds the same simple class name for Sb2L2TdbGenAlg, so both name
		// the same per-process block type.
		String sbPerProcessType = ConvQReluQTileResSb.class.getSimpleName();
		setSbPerProcessType(sbPerProcessType);
	}

	@Override
	public Sb2TdbGenAlg generateTdbGraph(NodeGraph sbGraph) {
		Sb2TdbGenMatrixMul sb2TdbGen = new Sb2TdbGenMatrixMul(memoriesManager);

		tdbConverterStage.execStep(sb2TdbGen,sbGraph);
		
		return sb2TdbGen;
	}
	
	@Override
	public Sb2TdbGenAlg generateL2TdbGraph(NodeGraph sbGraph) {
		String sbPerProcessType = ConvQReluQTileResSb.class.getSimpleName();

		// The L2 path pairs the conv-style memory allocator with the generic L2 generator, not the
		// matmul-specific generator used in generateTdbGraph.
		MemAllocGenAlg memAllocGenAlg = new ConvQrqMemAlloc(memoriesManager);
		Sb2TdbGenAlg sb2TdbGen = new Sb2L2TdbGenAlg(memAllocGenAlg, sbPerProcessType);
		
		tdbConverterStage.execStep(sb2TdbGen, sbGraph);
		
		return sb2TdbGen;
	}

}
