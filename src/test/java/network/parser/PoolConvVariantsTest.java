package network.parser;

import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.dims;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.mant;
import static network.parser.ConvertTestSupport.nodeTypes;
import static network.parser.ConvertTestSupport.nodes;
import static network.parser.ConvertTestSupport.place;
import static network.parser.ConvertTestSupport.readFln;
import static network.parser.ConvertTestSupport.staticData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The variants of the reduction, pooling, normalization and convolution FLNs that the networks of
 * PoolNormReduceConvertTest, ConvConvertTest and LynxConvConvertTest do not reach, each converted
 * from src/test/resources/variants: Placeholder(s) -> FLN -> Output.
 */
class PoolConvVariantsTest {

    /**
     * The 16-bit entries of vector vec of the static data, which starts at vector startVec.
     */
    private static short[] staticVector(Path out, int vec, int startVec) throws Exception {
        ByteBuffer data = staticData(out);
        short[] entries = new short[16];
        data.position((vec - startVec) * 32);
        data.asShortBuffer().get(entries);
        return entries;
    }

    @Test
    void reduceL2NormKeepsItsSquareSumsAndRootInL1() throws Exception {
        // L2 norm of [1,4,3,16] over H and W on CARACAL: the partial sums, the root and its
        // exponent stay in L1; only the fixed-point result goes to the output (vector 128)
        Path out = convert("variants/reduceL2Norm");
        JsonObject fln = readFln(out, 0, 1);
        assertFalse(nodeTypes(fln).contains("ReduceSumTdb"));
        JsonObject sums = firstNode(fln, "SumAbsSquaredTdb");
        JsonObject root = firstNode(fln, "TightAndSqrtTdb");
        JsonObject toFix = firstNode(fln, "FloatToFixTdb");
        assertEquals(place(sums, "outPortsMap", "output0"), place(root, "inPortsMap", "input0"));
        assertTrue(place(root, "inPortsMap", "input0").startsWith("L1_SDSPA:"));
        assertEquals(place(root, "outPortsMap", "outMant"), place(toFix, "inPortsMap", "in"));
        assertEquals(place(root, "outPortsMap", "outExp"), place(toFix, "inPortsMap", "shift"));
        assertTrue(place(toFix, "inPortsMap", "shift").startsWith("L1_SDSPA:"));
        assertEquals("L2:128", place(toFix, "outPortsMap", "out"));
        // sqrt LUT of ml 16 in, exponent 2 out (the output's ml 4): 0 first, rising to 2^15
        assertEquals(2, toFix.get("expS").getAsInt());
        JsonObject lut = firstNode(fln, "ConstTdb");
        int lutBase = mant(lut, "outPortsMap", "out").get("base").getAsInt();
        assertEquals(0, staticVector(out, lutBase, 8192)[0]);
        short[] last = staticVector(out, lutBase + 15, 8192);
        assertTrue(last[0] < last[15] && last[15] > 30000);
    }

    @Test
    void reduceL2NormOnLynxWritesTheRootStraightToTheOutput() throws Exception {
        // LYNX: two partial sums per vector in L1, and the root at the output's exponent in L2
        JsonObject fln = readFln(convert("variants/reduceL2NormLynx"), 0, 1);
        assertFalse(nodeTypes(fln).contains("FloatToFixTdb"));
        assertEquals(2, nodes(fln, "SumAbsSquaredTdb").get(0).getAsJsonObject("outPortsMap").size());
        JsonObject root = firstNode(fln, "TightAndSqrtTdb");
        assertTrue(place(root, "inPortsMap", "input1").startsWith("L1_SDSPA:"));
        assertTrue(place(root, "inPortsMap", "lut").startsWith("L1_SDSPA:"));
        assertEquals("L2:128", place(root, "outPortsMap", "outMant"));
        assertEquals(2, root.get("expS").getAsInt());
    }

    @Test
    void reduceMaxOverTheSimdAxisReducesEachRowToOneLane() throws Exception {
        // max over the 16 channels of [1,4,3,16]: one reduce per row of 16 lanes, then a concat
        JsonObject fln = readFln(convert("variants/reduceMaxSimd"), 0, 1);
        List<JsonObject> reduces = nodes(fln, "ReduceSumTdb");
        assertEquals(12, reduces.size());
        assertEquals("Max", reduces.get(0).get("funcName").getAsString());
        assertEquals("[0,2]", reduces.get(0).get("dimsList").toString());
        assertEquals(16, reduces.get(0).get("nofElementsSum").getAsInt());
        assertEquals("[12,1]", dims(firstNode(fln, "AppendTdb"), "outPortsMap", "output"));
    }

    @Test
    void reduceSumOverTheElementBudgetKeepsTheLastFullVectorOfItsTile() throws Exception {
        // sum of the 32768 channels, more than a reduce may add: its tile of 1024 vectors of 32
        // lanes holds all of them, the last vector full
        JsonObject fln = readFln(convert("variants/reduceSumWide"), 0, 1);
        JsonObject tile = firstNode(fln, "ReduceSumTdb");
        assertEquals("reduceSum0", tile.get("tag").getAsString());
        assertEquals(32768, tile.get("simdOrigSize").getAsInt());
    }

    @Test
    void argMaxOverAWideSimdAxisGivesTheLastSliceOnlyItsIndices() throws Exception {
        // [1,8,100] over axis 1, sliced by vectors of 32 on four processes: the 16-bit indices
        // take 2+2+2+1 vectors (ceil(100/16) = 7), the last slice holding the 4 remaining lanes
        JsonObject fln = readFln(convert("variants/argMaxWide"), 0, 1);
        List<JsonObject> argMaxes = nodes(fln, "ArgMaxTdb");
        JsonObject last = argMaxes.get(argMaxes.size() - 1);
        assertEquals(1, last.get("simdDimOriginSize").getAsInt());
        assertEquals(4, last.get("inSimdDimOriginSize").getAsInt());
        assertEquals("[1,1,7]", dims(firstNode(fln, "AppendTdb"), "outPortsMap", "output"));
        // each slice but the last holds one full vector of 32 lanes
        assertEquals(32, argMaxes.get(0).get("inSimdDimOriginSize").getAsInt());
    }

    @Test
    void softMaxSlicedAlongHwWritesEachPartIntoTheOutput() throws Exception {
        // [1,64,64,8] with the softmax over the channels: the 64x64 positions are united into
        // 4096 rows of one vector, each reduced to its own max, and cut into 8 parts of 512 rows:
        // the inner tensors of each part are in L1, and each part's result lands in the output
        // (vector 8192 on) with the output's strides
        JsonObject fln = readFln(convert("variants/softMaxSlicedHw"), 0, 1);
        JsonObject max = firstNode(fln, "MaxVectorTdb");
        assertEquals("[512,1]", dims(max, "inPortsMap", "input"));
        assertEquals("[512,1]", dims(max, "outPortsMap", "output"));
        List<JsonObject> products = nodes(fln, "YMultXTdb");
        assertEquals(8, products.size());
        assertEquals("[1,4096]", mant(products.get(0), "outPortsMap", "output").get("meminc").toString());
        assertEquals(List.of("L2:8192", "L2:10240", "L2:8704", "L2:10752", "L2:9216"),
                products.subList(0, 5).stream().map(node -> place(node, "outPortsMap", "output")).toList());
        JsonObject prep = nodes(fln, "SoftMaxPrepTdb").get(0);
        assertEquals(place(prep, "outPortsMap", "expOutput"), place(products.get(0), "inPortsMap", "inputY"));
        assertTrue(place(prep, "outPortsMap", "expOutput").startsWith("L1_SDSPA:"));
        assertTrue(place(nodes(fln, "OneDivXOutFloatTdb").get(0), "outPortsMap", "output").startsWith("L1_SDSPA:"));
    }

    @Test
    void convWithResidualAndTanhReadsItsLutFromStaticData() throws Exception {
        // CARACAL reads the LUT in L2: the tanh LUT (16 vectors from vector 560) runs from -1 to 1
        Path out = convert("variants/convTanhResidual");
        JsonObject qReluQ = firstNode(readFln(out, 0, 2), "QReluQResTdb");
        assertEquals("Tanh", qReluQ.get("nonLinear").getAsString());
        assertEquals("L2:560", place(qReluQ, "inPortsMap", "lut"));
        assertEquals("L2:128", place(qReluQ, "inPortsMap", "residual"));
        assertEquals(-32768, staticVector(out, 560, 512)[0]);
        assertEquals(32767, staticVector(out, 575, 512)[15]);
    }

    @Test
    void convWithTanhOnLynxCopiesItsLutToL1() throws Exception {
        // input ml 8 for the LUT: its input exponent is 3
        JsonObject fln = readFln(convert("variants/convTanhLynx"), 0, 1);
        JsonObject reluQ = firstNode(fln, "ReluQTdb");
        assertEquals("Tanh", reluQ.get("nonLinear").getAsString());
        assertEquals(3, reluQ.get("activationInExp").getAsInt());
        JsonObject lutCopy = nodes(fln, "CopyEngTdb").stream()
                .filter(node -> place(node, "inPortsMap", "input").equals("L2:556")).findFirst().orElseThrow();
        assertEquals(place(lutCopy, "outPortsMap", "output"), place(reluQ, "inPortsMap", "lut"));
        assertEquals("[1,1,20]", dims(reluQ, "inPortsMap", "lut"));
    }

    @Test
    void fullyConnectedWithGeluRunsItsLutAfterTheSum() throws Exception {
        JsonObject fln = readFln(convert("variants/fullyConnectedGelu"), 0, 1);
        JsonObject nonLin = firstNode(fln, "NonLinActFuncTdb");
        assertEquals("Gelu", nonLin.get("nonLinType").getAsString());
        assertEquals(3, nonLin.get("inLutExp").getAsInt());
        assertEquals(2, nonLin.get("outExp").getAsInt());
        assertTrue(place(nonLin, "inPortsMap", "lut").startsWith("L1_SDSPA:"));
        assertEquals(place(nonLin, "outPortsMap", "output0"),
                place(nodes(fln, "Vquant2to1Tdb").get(1), "inPortsMap", "in"));
    }

    @Test
    void convWithStride2KeepsEveryOtherRowAndColumn() throws Exception {
        // 5x5 -> 3x3 at stride 1, of which the rows and columns 0 and 2 are kept
        JsonObject fln = readFln(convert("variants/convStride2"), 0, 1);
        JsonObject strideSlice = nodes(fln, "SliceTdb").stream()
                .filter(node -> node.get("tag").getAsString().startsWith("StrideSlice")).findFirst().orElseThrow();
        assertEquals("[2,2,4]", dims(strideSlice, "outPortsMap", "output"));
        assertEquals("[2,6,512]", mant(strideSlice, "outPortsMap", "output").get("meminc").toString());
        assertEquals("[2,2,1]", dims(firstNode(fln, "QReluQTdb"), "outPortsMap", "ofmap"));
    }

    @Test
    void convWithATinyCoeffMlThatIsNoPowerOf2KeepsItsCoeffFactor() throws Exception {
        // coeff ml 3e-5 is no power of 2, though it lies within 1e-4 of 2^-15
        JsonObject fln = readFln(convert("variants/convSmallCoeffMl"), 0, 1);
        assertFalse(firstNode(fln, "QReluQTdb").get("coeffMlPowOf2").getAsBoolean());
    }

    @Test
    void convWithDilation2OnLynxMixesFourPhases() throws Exception {
        // 7x7 with a 3x3 kernel dilated by 2: four convolutions on the phases of the input, whose
        // 2x2, 1x2, 2x1 and 1x1 results interleave into the 3x3 output
        JsonObject fln = readFln(convert("variants/convDilationLynx"), 0, 1);
        assertEquals(4, Collections.frequency(nodeTypes(fln), "ConvFsumOutTdb"));
        JsonObject mixer = firstNode(fln, "MixerTdb");
        assertEquals("[2,2,1]", mixer.get("strideList").toString());
        assertEquals(List.of("[2,2,1]", "[1,2,1]", "[2,1,1]", "[1,1,1]"), List.of("input0", "input1", "input2",
                "input3").stream().map(port -> dims(mixer, "inPortsMap", port)).toList());
        assertEquals("L2:128", place(mixer, "outPortsMap", "output"));
    }

    @Test
    void convWithDilation2AndPadding1OnLynxRunsItsOnlyPhaseWithoutWaiting() throws Exception {
        // 3x3 padded by 1 with a 3x3 kernel dilated by 2: the 1x1 output comes from phase (1,1)
        // alone, which reads its inputs directly
        JsonObject fln = readFln(convert("variants/convDilationPadLynx"), 0, 1);
        assertEquals(1, Collections.frequency(nodeTypes(fln), "ConvFsumOutTdb"));
        assertFalse(nodeTypes(fln).contains("ScheduleTdb"));
        assertEquals("[1,1,1]", dims(firstNode(fln, "MixerTdb"), "outPortsMap", "output"));
    }
}
