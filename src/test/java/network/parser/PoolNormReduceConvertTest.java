/*
 * Converts small pooling, normalization and reduction networks on CARACAL and checks the FLN JSON
 * that comes out. Each test runs convert, reads the FLN file of net 0, FLN 1, then looks nodes up
 * by type with firstNode or nodeTypes, or by tag with node, and compares scalar fields, port dims
 * and memory banks with values worked out by hand. The avgpool test keeps the output directory
 * from convert instead of going through convertFln, because it also reads the raw l2staticData.bin
 * beside the FLN file.
 */
package network.parser;

import static network.parser.ConvertTestSupport.bank;
import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.dims;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.node;
import static network.parser.ConvertTestSupport.nodeTypes;
import static network.parser.ConvertTestSupport.readFln;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * The pooling, normalization and reduction FLNs, each converted on CARACAL: Placeholder -> FLN ->
 * Output, with asserts on the FLN file that the FLN's converter wrote (net0_fln1.json).
 */
class PoolNormReduceConvertTest {

    /**
     * The fixture comes from the "poolnorm/" resource directory, and only the file of net 0, FLN 1
     * is read.
     */
    private static JsonObject convertFln(String fln) throws Exception {
        return readFln(convert("poolnorm/" + fln), 0, 1);
    }

    /**
     * Only the first node of nodeType is looked at, so a field of a later node of the same type is
     * never checked here.
     */
    private static int intField(JsonObject fln, String nodeType, String field) {
        return firstNode(fln, nodeType).get(field).getAsInt();
    }

    @Test
    void avgPoolWritesWindowAndOutShiftWithItsLuts() throws Exception {
        // 8x8 input, 3x3 kernel, stride 1, pad 1: ceil(log2 9) + exp(ml 4) - 1 - 1 - exp(ml 4) = 2
        Path out = convert("poolnorm/avgpool");
        JsonObject fln = readFln(out, 0, 1);
        assertEquals(3, intField(fln, "AvgPoolingTdb", "kh"));
        assertEquals(1, intField(fln, "AvgPoolingTdb", "sw"));
        assertEquals(1, intField(fln, "AvgPoolingTdb", "pb"));
        assertEquals(2, intField(fln, "AvgPoolingTdb", "outShift"));
        List<String> types = nodeTypes(fln);
        // These are exact counts over every node's type, so one more or one fewer holder or const
        // node fails the test even if the pooling node itself is right.
        assertEquals(2, types.stream().filter("DataHolderTdb"::equals).count());
        assertEquals(2, types.stream().filter("ConstTdb"::equals).count());
        // the LUTs stay static data in L2 (lutH at vector 8304 starts with 1 at 2^-9), copied to L1
        // for the pooling, which keeps its norm factors in L1
        JsonObject lutH = fln.getAsJsonArray("nodes").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(node -> node.get("tag").getAsString().equals("lutH")).findFirst().orElseThrow();
        assertEquals("L2", bank(lutH, "outPortsMap", "out"));
        byte[] staticData = Files.readAllBytes(out.resolve("l2staticData.bin"));
        // Static data starts at vector 8192 with 32 bytes per vector, so lutH begins at byte (8304
        // - 8192) * 32 = 3584. The first 16-bit entry is rebuilt little-endian: the low byte is
        // masked with 0xFF so it is not sign-extended, and the high byte is shifted up by 8. 512 =
        // 2^9, which is 1 at a scale of 2^-9.
        assertEquals(512, (staticData[(8304 - 8192) * 32] & 0xFF) | (staticData[(8304 - 8192) * 32 + 1] << 8));
        assertEquals("L1_SDSPA", bank(firstNode(fln, "AvgPoolingTdb"), "outPortsMap", "nfHoutPort"));
    }

    @Test
    void maxPoolingWritesWindowStrideAndPads() throws Exception {
        JsonObject fln = convertFln("maxpooling");
        assertEquals(3, intField(fln, "MaxPoolingTdb", "kw"));
        assertEquals(2, intField(fln, "MaxPoolingTdb", "sh"));
        assertEquals(1, intField(fln, "MaxPoolingTdb", "pt"));
        assertEquals(0, intField(fln, "MaxPoolingTdb", "pb"));
    }

    @Test
    void batchNormWritesExponentsAndItsShiftConsts() throws Exception {
        JsonObject fln = convertFln("batchnorm");
        JsonObject bn = firstNode(fln, "BatchNormOptTdb");
        assertEquals(2, bn.get("ifmapExp").getAsInt());
        assertEquals(3, bn.get("ofmapExp").getAsInt());
        assertEquals("[input, gamma, beta, mulShift, betaShift, ststMlShift]",
                bn.getAsJsonObject("inPortsMap").keySet().toString());
    }

    @Test
    void layerNormalizationWritesEpsilonLutAndChannelSimdOutput() throws Exception {
        JsonObject fln = convertFln("layernormalization");
        // eps 0.001 over ml 4 squared, in 32 bits
        assertEquals(134218, intField(fln, "NonLinOutFloatTdb", "epsilon"));
        assertEquals("lut", firstNode(fln, "ConstTdb").get("tag").getAsString());
        assertEquals("[8,1]", dims(firstNode(fln, "BatchNormTdb"), "outPortsMap", "output"));
        // beta is 8 bits in the logic model and 16 bits (16 lanes) in the FLN: one vector
        assertEquals("[1,1]", dims(node(fln, "beta"), "outPortsMap", "out"));
    }

    @Test
    void reduceMeanWritesItsNormFactor() throws Exception {
        // mean of 4x3 elements: 1/12 is 170/256 of 2^-3
        JsonObject fln = convertFln("reduce");
        JsonObject reduce = firstNode(fln, "ReduceSumTdb");
        assertEquals(12, reduce.get("nofElementsSum").getAsInt());
        assertEquals(-3, reduce.get("expNF").getAsInt());
        // 1/12 × 2^3 × 256 = 170.67. The stored 170 is that product cut down, not rounded up, and
        // 170/256 × 2^-3 ≈ 0.0830.
        assertEquals(170, reduce.get("normFactor").getAsInt());
    }

    @Test
    void softMaxOfHalfAVectorMasksThePaddedLanes() throws Exception {
        JsonObject fln = convertFln("softmax");
        assertEquals(16, intField(fln, "SoftMaxPrepTdb", "simdInLogicSize"));
        assertEquals(2, intField(fln, "SoftMaxPrepTdb", "inputExp"));
        assertTrue(nodeTypes(fln).containsAll(List.of("MaxVectorTdb", "OneDivXOutFloatTdb", "YMultXTdb")));
        // the lanes of the 16 channels are kept, the other 16 of the vector cleared
        JsonObject mask = StreamSupport.stream(fln.getAsJsonArray("nodes").spliterator(), false)
                .map(JsonElement::getAsJsonObject).filter(node -> node.has("mask")).findFirst().orElseThrow();
        // The mask holds one bit per lane. 0xFFFF sets the 16 low bits, so lanes 0..15 survive and
        // the upper 16 lanes of the 32-lane vector are cleared.
        assertEquals(0xFFFF, mask.get("mask").getAsInt());
        assertEquals(2, nodeTypes(fln).stream().filter("ConstTdb"::equals).count());
    }

    @Test
    void argMaxWritesItsAxisAndSimdSizes() throws Exception {
        JsonObject fln = convertFln("argmax");
        JsonObject argMax = firstNode(fln, "ArgMaxTdb");
        assertEquals(1, argMax.get("argMaxDim").getAsInt());
        assertEquals(32, argMax.get("inSimdDimOriginSize").getAsInt());
        assertEquals(2, argMax.get("simdDimOriginSize").getAsInt());
    }

    @Test
    void topKWritesKAndPacksTheResult() throws Exception {
        JsonObject fln = convertFln("topk");
        assertEquals(8, intField(fln, "TopKTdb", "kSize"));
        assertEquals(40, intField(fln, "TopKTdb", "simdInLogicSize"));
        assertEquals("[1]", dims(firstNode(fln, "ConcatFirstSimdElementTdb"), "outPortsMap", "output"));
        // the promoted input and the top k are inner tensors, in L1
        assertEquals("L1_SDSPA", bank(firstNode(fln, "PromoteShiftTdb"), "outPortsMap", "out"));
        assertEquals("L1_SDSPA", bank(firstNode(fln, "TopKTdb"), "outPortsMap", "output"));
    }
}
