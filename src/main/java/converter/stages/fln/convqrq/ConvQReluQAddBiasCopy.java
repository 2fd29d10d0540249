/*
 * Configures the copy-insertion stage for the bias port of residual convolution tiles. The
 * constructor points the inherited portName at the bias port. The copy's memory constraints come
 * from the converter provider's advisor rather than a fixed index. The port map reroutes only the
 * outer bias port into the copy, while every other outer port lands on the same port of the
 * rebuilt tile.
 */
package converter.stages.fln.convqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.blocks.CopyZpSb;

import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

import services.graph.basic.Node;

public class ConvQReluQAddBiasCopy extends ConvQReluQAddCopy {

    public ConvQReluQAddBiasCopy(String stageName) {
        super(stageName);
        portName = ConvQReluQTileResSb.biasPort;
    }

    @Override
    protected void setCopyMemConstraints(CopyZpSb copy) {
        Provider.converterProvider.getConvQReluQAdvisor().setBiasCopyMemConstraintsIdx(copy);
    }

    @Override
    protected Map<String, Tuple2<Node, String>> setPortMapForCopyToConv(ConvQReluQTileResSb conv, CopyZpSb copy) {
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The original bias source now feeds the copy's input, and replaceOne wires the copy's
        // output to the cloned tile's bias port, so bias data reaches the tile only through the
        // copy.
        portMap.put(ConvQReluQTileResSb.biasPort, new Tuple2<>(copy, CopyZpSb.inPort));
        portMap.put(ConvQReluQTileResSb.resPort, new Tuple2<>(conv, ConvQReluQTileResSb.resPort));
        portMap.put(ConvQReluQTileResSb.ifmapPort, new Tuple2<>(conv, ConvQReluQTileResSb.ifmapPort));
        portMap.put(ConvQReluQTileResSb.coeffPort, new Tuple2<>(conv, ConvQReluQTileResSb.coeffPort));
        portMap.put(ConvQReluQTileResSb.lutPort, new Tuple2<>(conv, ConvQReluQTileResSb.lutPort));
        portMap.put(ConvQReluQTileResSb.deltaQInfoPort, new Tuple2<>(conv, ConvQReluQTileResSb.deltaQInfoPort));
        portMap.put(ConvQReluQTileResSb.ofmapPort, new Tuple2<>(conv, ConvQReluQTileResSb.ofmapPort));
        return portMap;
    }
}
