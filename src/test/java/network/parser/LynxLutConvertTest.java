package network.parser;

import static network.parser.ConvertTestSupport.assertAllocated;
import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.node;
import static network.parser.ConvertTestSupport.nodes;
import static network.parser.ConvertTestSupport.readFln;
import static network.parser.ConvertTestSupport.staticData;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The common FLNs whose LYNX path differs from CARACAL's, converted on LYNX. A LYNX LUT is 20
 * vectors (four segments of 80 entries: 65 values, then pads with the segment's offset at entry
 * 69), not 16, so each logic model's output static region (from the L2 static start, vector 512)
 * is sized for 20-vector LUTs.
 */
class LynxLutConvertTest {

    /**
     * "bank:base dims" of a port's mantissa.
     */
    private static String place(JsonObject node, String ports, String port) {
        JsonObject mant = node.getAsJsonObject(ports).getAsJsonObject(port).getAsJsonObject("mant");
        return mant.get("memBankName").getAsString() + ":" + mant.get("base").getAsInt() + " "
                + mant.getAsJsonObject("shape").get("dimSizes");
    }

    /**
     * The 16-bit LUT entry at index of the static data.
     */
    private static int entry(ByteBuffer lut, int index) {
        return lut.getShort(2 * index);
    }

    @Test
    void expPlacesItsTwoLutsOf20VectorsBackToBack() throws Exception {
        Path out = convert("lynx/exp");
        JsonObject fln = readFln(out, 0, 1);
        assertEquals("L2:512 [1,1,20]", place(node(fln, "lutMsb"), "outPortsMap", "out"));
        assertEquals("L2:532 [1,1,20]", place(node(fln, "lutLsb"), "outPortsMap", "out"));
        assertEquals("L1_SDSPA:0 [1,1,20]", place(node(fln, "copyMsbLut.process0"), "outPortsMap", "output"));
        assertEquals(40 * 32, staticData(out).capacity());
    }

    @Test
    void nonLinActFuncLaysItsLutOutInSegments() throws Exception {
        Path out = convert("lynx/nonlinactfunc");
        assertEquals("L2:512 [1,1,20]", place(node(readFln(out, 0, 1), "lut"), "outPortsMap", "out"));
        // tanh over [-4, 4): a segment's 65th entry is the next segment's first
        ByteBuffer lut = staticData(out);
        assertEquals(20 * 32, lut.capacity());
        assertEquals((int) Math.floor(32768 * Math.tanh(-4)), entry(lut, 0));
        assertEquals(entry(lut, 80), entry(lut, 64));
        assertEquals(List.of(-128, -64, 0, 64), List.of(entry(lut, 69), entry(lut, 149), entry(lut, 229), entry(lut, 309)));
    }

    @Test
    void prelu16RepeatsTheLastValueOfItsLastSegment() throws Exception {
        Path out = convert("lynx/prelu16");
        assertEquals("L2:512 [1,1,20]", place(node(readFln(out, 0, 1), "lut"), "outPortsMap", "out"));
        // the last segment has no next value: its 65th entry repeats its 64th (32767, saturated),
        // then its pads begin
        ByteBuffer lut = staticData(out);
        assertEquals(List.of(32767, 32767, 0), List.of(entry(lut, 303), entry(lut, 304), entry(lut, 305)));
    }

    @Test
    void boxDecodingSplitsItsAnchorsOverTwoProcesses() throws Exception {
        // 64 boxes of 16 bits are 4 anchor vectors: the LYNX advisor cuts them into slices of 2,
        // one per process, each decoded on both axes; a concat joins them in the output
        JsonObject fln = readFln(convert("lynx/boxdecoding"), 0, 1);
        assertEquals(List.of("boxdecodeY.process0", "boxdecodeX.process0", "boxdecodeY.process1", "boxdecodeX.process1"),
                nodes(fln, "BoxDecode1AxisTdb").stream().map(node -> node.get("tag").getAsString()).toList());
        JsonObject concat = node(fln, "concatDim0");
        assertEquals("L2:24 [2,4]", place(concat, "inPortsMap", "input0"));
        assertEquals("L2:26 [2,4]", place(concat, "inPortsMap", "input1"));
        assertEquals("L2:24 [4,4]", place(concat, "outPortsMap", "output"));
        // the LUT follows the 16 anchor vectors
        assertEquals("L2:528 [1,1,20]", place(node(fln, "lut"), "outPortsMap", "out"));
        assertAllocated(fln);
    }
}
