/*
 * Base converter for the static stage: exec hands its input back unchanged and
 * generateStaticSbGraph stores the given graph as sbGraph, with subclasses overriding the latter
 * to build a different graph.
 */
package converter.stages.staticConvert;

import converter.stages.fln.FlnConverter;

import network.parser.general.FlnInfoFxp;

import services.graph.basic.NodeGraph;

public class StaticConverter extends FlnConverter {
    public FlnInfoFxp exec(FlnInfoFxp flnInfoFxp){
        FlnInfoFxp newFlnInfoFxp = flnInfoFxp;
        return newFlnInfoFxp;
    }

    public void generateStaticSbGraph(NodeGraph inGraph) {
        // By default the input graph is used unchanged.
        this.sbGraph = inGraph;
    }
}
