package network.parser;

import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.dims;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.mant;
import static network.parser.ConvertTestSupport.nodeTypes;
import static network.parser.ConvertTestSupport.readFln;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The FLNs whose LYNX path differs from CARACAL's by the LYNX advisors: Placeholder -> FLN ->
 * Output, with asserts on the FLN file. LYNX LUTs are 20 vectors of 16 lanes; its resize takes the
 * 8-bit ifmap whole, with no promote to 16 bits.
 */
class LynxPoolResizeConvertTest {

    @Test
    void resizeCropsTheWholeEightBitIfmapInOneBox() throws Exception {
        // 4x4x32 -> 8x8x32 bilinear: the mirror-padded 6x6 ifmap goes to one crop-resize, which
        // writes the 8-bit output itself
        JsonObject fln = readFln(convert("lynx/resize"), 0, 1);
        List<String> types = nodeTypes(fln);
        assertEquals(1, Collections.frequency(types, "CropResizeTdb"));
        assertFalse(types.contains("PromoteShiftTdb") || types.contains("Vquant2to1Tdb"));
        JsonObject cropResize = firstNode(fln, "CropResizeTdb");
        assertEquals(1, cropResize.getAsJsonObject("inPortsMap").size());
        assertEquals("[6,6,1]", dims(cropResize, "inPortsMap", "input0"));
        assertEquals(8, mant(cropResize, "inPortsMap", "input0").get("bits").getAsInt());
        assertEquals("[8,8,1]", dims(cropResize, "outPortsMap", "outPort"));
        assertEquals(8, mant(cropResize, "outPortsMap", "outPort").get("bits").getAsInt());
    }

    @Test
    void avgPoolTakesTwentyVectorLuts() throws Exception {
        // 8x8x16, 3x3 kernel: lutW and lutH, 20 vectors each, lie one after the other in L1
        JsonObject avgPool = firstNode(readFln(convert("lynx/avgPool"), 0, 1), "AvgPoolingTdb");
        assertEquals("[1,1,20]", dims(avgPool, "inPortsMap", "lutHPort"));
        assertEquals("[1,1,20]", dims(avgPool, "inPortsMap", "lutWPort"));
        assertEquals(20, mant(avgPool, "inPortsMap", "lutWPort").get("base").getAsInt()
                - mant(avgPool, "inPortsMap", "lutHPort").get("base").getAsInt());
    }

    @Test
    void layerNormalizationTilesTheIfmapBesideALargerLut() throws Exception {
        // 8x16 ifmap (16 vectors) beside the 20-vector rsqrt LUT: the ifmap, not the LUT, is cut into
        // x tiles
        JsonObject fln = readFln(convert("lynx/layerNormalization"), 0, 1);
        assertEquals("[1,1,20]", dims(firstNode(fln, "NonLinOutFloatTdb"), "inPortsMap", "lut"));
        assertEquals(1, Collections.frequency(nodeTypes(fln), "BatchNormTdb"));
    }
}
