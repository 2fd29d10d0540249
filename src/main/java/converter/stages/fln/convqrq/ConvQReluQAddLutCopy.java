/*
 * Configures the copy-insertion stage for the LUT port of residual convolution tiles. The
 * constructor sets the inherited portName to the LUT port, and each copy gets memory constraint
 * index 8. When the tile is rebuilt, only the outer LUT port is rerouted into the copy. Bias,
 * residual, ifmap, coefficient, delta-Q info and ofmap keep mapping to the same ports of the
 * cloned tile.
 */
package converter.stages.fln.convqrq;

import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.blocks.CopyZpSb;

import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

import services.graph.basic.Node;

public class ConvQReluQAddLutCopy extends ConvQReluQAddCopy {

    public ConvQReluQAddLutCopy(String stageName) {
        super(stageName);
        portName = ConvQReluQTileResSb.lutPort;
    }

    @Override
    protected void setCopyMemConstraints(CopyZpSb copy) {
        copy.setMemConstraintsIdx(8);
    }

    @Override
    protected Map<String, Tuple2<Node, String>> setPortMapForCopyToConv(ConvQReluQTileResSb conv, CopyZpSb copy) {
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(ConvQReluQTileResSb.biasPort, new Tuple2<>(conv, ConvQReluQTileResSb.biasPort));
        portMap.put(ConvQReluQTileResSb.resPort, new Tuple2<>(conv, ConvQReluQTileResSb.resPort));
        portMap.put(ConvQReluQTileResSb.ifmapPort, new Tuple2<>(conv, ConvQReluQTileResSb.ifmapPort));
        portMap.put(ConvQReluQTileResSb.coeffPort, new Tuple2<>(conv, ConvQReluQTileResSb.coeffPort));
        // The original LUT source now feeds the copy's input; replaceOne links the copy's output
        // to the cloned tile's LUT port.
        portMap.put(ConvQReluQTileResSb.lutPort, new Tuple2<>(copy, CopyZpSb.inPort));
        portMap.put(ConvQReluQTileResSb.deltaQInfoPort, new Tuple2<>(conv, ConvQReluQTileResSb.deltaQInfoPort));
        portMap.put(ConvQReluQTileResSb.ofmapPort, new Tuple2<>(conv, ConvQReluQTileResSb.ofmapPort));
        return portMap;
    }
}
