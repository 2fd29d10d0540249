/*
 * Builds the sb graph for a gather fln by running five steps in a fixed order through one
 * ConverterStage, each step consuming the previous step's graph: conversion of FlnSb to GatherSb,
 * reshapes, slices, GatherConvert and placeholder removal.
 */
package converter.stages.fln.gather;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverterNewAlg;
import converter.stages.sb.general.RemovePlaceHolder;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class GatherFlnConvert extends FlnConverterNewAlg {
    public static final String    curStageName  = "GatherFln";

    @Override
    public void generateSbGraph(NodeGraph inGraph) {
        ConverterStage converterStage = new ConverterStage(curStageName + "_" + "genSbGraph");

        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        // The stage's debug directory is nested under the current debug directory.
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

        converterStage.writeInGraph(inGraph);

        NodeGraph afterdummyConvert = converterStage.execStep(new GatherDummyConvertion(), inGraph);

        NodeGraph afterAddReshapeConvert = converterStage.execStep(new GatherFlnReshape(),afterdummyConvert);

        NodeGraph afterAddSlicesConvert = converterStage.execStep(new GatherFlnSliceCToOneConverter(), afterAddReshapeConvert);

        NodeGraph afterFlnsbConvert = converterStage.execStep(new GatherConvert(), afterAddSlicesConvert);

        NodeGraph afterRemovePlaceHolder = converterStage.execStep(new RemovePlaceHolder(), afterFlnsbConvert);

        // The result is stored in the inherited sbGraph field instead of being returned.
        sbGraph = afterRemovePlaceHolder;

        converterStage.writeOutGraph(sbGraph);
    }

}
