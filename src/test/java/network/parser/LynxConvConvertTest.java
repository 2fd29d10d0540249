package network.parser;

import static network.parser.ConvertTestSupport.bank;
import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.count;
import static network.parser.ConvertTestSupport.dims;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.mant;
import static network.parser.ConvertTestSupport.node;
import static network.parser.ConvertTestSupport.nodeTypes;
import static network.parser.ConvertTestSupport.readFln;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The convolution FLNs on LYNX: Placeholder(s) -> FLN -> Output, with asserts on the FLN file (the
 * lynx conv and ReluQ boxes, copy boxes) that the FLN's converter wrote. Shapes are the mantissa
 * dims of a box port, vectors on the SIMD axis; consts lie from l2StaticStartAddress 65536 on.
 */
class LynxConvConvertTest {

    @Test
    void convQReluQSumsTwoInputChannelGroupsAndAddsTheResidual() throws Exception {
        // 4x4x72 ifmap, 1x1x72x8 kernel, residual added before the relu: the 72 channels take two
        // convs, the first writes the partial sums that the second completes
        Path out = convert("lynx/convQReluQ");
        JsonObject fln = readFln(out, 0, 2);
        List<String> types = nodeTypes(fln);
        assertEquals(1, count(fln, "ConvPsumOutTdb"));
        assertFalse(types.contains("ConvTdb") || types.contains("QReluQTdb"));
        JsonObject fsum = firstNode(fln, "ConvPsumInFsumOutTdb");
        assertEquals("[4,4,4]", dims(fsum, "inPortsMap", "psum"));
        assertEquals("[1,1,2,32]", dims(fsum, "inPortsMap", "coeff"));
        assertEquals(3, fsum.get("convOutputExp").getAsInt());
        JsonObject relu = firstNode(fln, "ReluQResTdb");
        assertEquals("[4,4,1]", dims(relu, "inPortsMap", "residual"));
        assertEquals(true, relu.get("resBeforeReluFlag").getAsBoolean());
        assertEquals("[4,4,1]", dims(relu, "outPortsMap", "ofmap"));
        // the coefficients of output channel 0 (-1, -0.5, 0, 0.5, 1 at ml 1) open the static data
        byte[] staticData = Files.readAllBytes(out.resolve("l2staticData.bin"));
        assertArrayEquals(new byte[]{-128, -64, 0, 64, 127}, Arrays.copyOf(staticData, 5));
    }

    @Test
    void convOptQReluQCopiesTheImageIntoPolyphasesInL1() throws Exception {
        // 8x8x3 image with W as SIMD axis, 3x3 kernel: the 3 channels give the mask 0b111
        JsonObject fln = readFln(convert("lynx/convOptQReluQ"), 0, 1);
        JsonObject polyphase = node(fln, "RgbPolyPhase.process0");
        assertEquals(7, polyphase.get("interleaverMaskIn").getAsInt());
        assertEquals("L1_SDSPC", bank(polyphase, "outPortsMap", "output"));
        JsonObject conv = firstNode(fln, "ConvFsumOutTdb");
        assertEquals("[3,3,1,32]", dims(conv, "inPortsMap", "coeff"));
        assertEquals("[6,6,2]", dims(conv, "outPortsMap", "ofmap"));
        assertEquals("[6,6,1]", dims(firstNode(fln, "ReluQTdb"), "outPortsMap", "ofmap"));
    }

    @Test
    void convGrQReluQUncompressesTheKernelIntoTheScratch() throws Exception {
        // 8 groups of 1 channel, 3x3 kernel: 8 masked copies build the 2x2 phase kernel in the
        // scratch (byte 12288), and the conv reads it there
        JsonObject fln = readFln(convert("lynx/convGrQReluQ"), 0, 1);
        for (int mask = 0; mask < 8; mask++) {
            JsonObject copy = node(fln, "CopyMask" + mask);
            assertEquals(384 + 4 * mask, mant(copy, "outPortsMap", "output").get("base").getAsInt());
        }
        JsonObject conv = firstNode(fln, "ConvFsumOutTdb");
        assertEquals("[2,2,1,32]", dims(conv, "inPortsMap", "coeff"));
        assertEquals(384, mant(conv, "inPortsMap", "coeff").get("base").getAsInt());
        assertEquals("[6,6,1]", dims(firstNode(fln, "ReluQTdb"), "outPortsMap", "ofmap"));
    }

    @Test
    void convGrOptQReluQRunsTheDepthwiseConv() throws Exception {
        // 6x6x8 ifmap padded by 1, 3x3 depthwise kernel
        JsonObject fln = readFln(convert("lynx/convGrOptQReluQ"), 0, 1);
        JsonObject conv = firstNode(fln, "ConvDwFsumOutTdb");
        assertEquals(3, conv.get("kernelH").getAsInt());
        assertEquals("[8,8,1]", dims(conv, "inPortsMap", "ifmap"));
        assertEquals("PIPE", bank(conv, "outPortsMap", "ofmap"));
        assertEquals("[6,6,1]", dims(firstNode(fln, "ReluQTdb"), "outPortsMap", "ofmap"));
    }

    @Test
    void convTransposeMixesTheStridePhases() throws Exception {
        // 4x4 ifmap, 2x2 kernel, stride 2: four phase convs whose outputs are mixed into 8x8
        JsonObject fln = readFln(convert("lynx/convTranspose"), 0, 1);
        JsonObject mixer = firstNode(fln, "MixerTdb");
        assertEquals("[2,2,1]", mixer.get("strideList").toString());
        assertEquals("[8,8,1]", dims(mixer, "outPortsMap", "output"));
        assertEquals(4, count(fln, "ConvFsumOutTdb"));
        assertEquals(4, count(fln, "ReluQTdb"));
        assertEquals("[4,4,1]", dims(firstNode(fln, "ReluQTdb"), "outPortsMap", "ofmap"));
    }

    @Test
    void fullyConnectedShiftsAndQuantizesInL1() throws Exception {
        // 16 inputs, 8 outputs: the sums are shifted, biased and quantized 32 -> 16 -> 8 bits
        JsonObject fln = readFln(convert("lynx/fullyConnected"), 0, 1);
        JsonObject fc = firstNode(fln, "FullyConnectedTdb");
        assertEquals("[1,1,16,1]", dims(fc, "inPortsMap", "coeff"));
        assertEquals("L2", bank(fc, "inPortsMap", "coeff"));
        assertEquals("L1_SDSPA", bank(fc, "outPortsMap", "out"));
        assertEquals(2, count(fln, "ShiftTdb"));
        assertEquals(4, count(fln, "PromoteShiftTdb"));
        assertEquals(2, count(fln, "BinaryOpTdb"));
        assertEquals(2, count(fln, "Vquant2to1Tdb"));
        assertEquals("L1_SDSPA", bank(node(fln, "add2Vecs"), "outPortsMap", "output0"));
        // the unsigned 8-bit output is quantized with mode 3 into L2
        JsonObject toOfmap = node(fln, "Vquant2to1_1");
        assertEquals(3, toOfmap.get("mode").getAsInt());
        assertEquals("L2", bank(toOfmap, "outPortsMap", "out"));
    }

    @Test
    void matrixMulRunsAsOneConvOverBothInputs() throws Exception {
        // 4x16 times 16x8: a 1x1 conv over 4 rows; the 8 outputs fill part of one 16-bit vector
        JsonObject fln = readFln(convert("lynx/matrixMul"), 0, 2);
        assertEquals(List.of("StartTdb", "StartTdb"), nodeTypes(fln).subList(0, 2));
        JsonObject conv = firstNode(fln, "ConvFsumOutTdb");
        assertEquals("[1,1,2,8]", dims(conv, "inPortsMap", "coeff"));
        assertEquals("[1,4,1]", dims(conv, "outPortsMap", "ofmap"));
        assertEquals("[1,4,1]", dims(firstNode(fln, "ReluQTdb"), "outPortsMap", "ofmap"));
    }
}
