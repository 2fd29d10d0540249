package network.parser;

import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.count;
import static network.parser.ConvertTestSupport.dims;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.node;
import static network.parser.ConvertTestSupport.nodeTypes;
import static network.parser.ConvertTestSupport.readFln;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The convolution FLNs on CARACAL: Placeholder(s) -> FLN -> Output, with asserts on the FLN file
 * (ConvTdb, QReluQTdb and copy boxes) that the FLN's converter wrote. Shapes are the mantissa
 * dims of a box port, vectors on the SIMD axis.
 */
class ConvConvertTest {

    @Test
    void convQReluQSplitsOutputChannelsAndWritesCoeffsToStaticData() throws Exception {
        // 5x5x2 ifmap, 3x3x2x4 kernel: 3x3 ofmap; the 4 channels are padded to 32, 8 per ConvTdb
        Path out = convert("conv/convQReluQ");
        JsonObject fln = readFln(out, 0, 1);
        JsonObject conv = firstNode(fln, "ConvTdb");
        assertEquals("[3,3,1,8]", dims(conv, "inPortsMap", "coeff"));
        assertEquals("[3,5,1]", dims(conv, "outPortsMap", "ofmap"));
        assertEquals(4, count(fln, "ConvTdb"));
        assertEquals("[3,3,1]", dims(firstNode(fln, "QReluQTdb"), "outPortsMap", "ofmap"));
        // the first coefficient, -1.0 at ml 1, is the first byte at the coeff const's address
        int coeffAddr = node(fln, "coeff").getAsJsonObject("outPortsMap").getAsJsonObject("out")
                .getAsJsonObject("mant").get("base").getAsInt() * 32;
        assertEquals(-128, Files.readAllBytes(out.resolve("l2staticData.bin"))[coeffAddr - 16384]);
    }

    @Test
    void convOptQReluQCopiesTheImageIntoPolyphases() throws Exception {
        // 6x6x3 image with W as SIMD axis: the 3 channels give the interleaver mask 0b111
        JsonObject fln = readFln(convert("conv/convOptQReluQ"), 0, 1);
        JsonObject polyphase = node(fln, "RgbPolyPhase.process0");
        assertEquals(7, polyphase.get("interleaverMaskIn").getAsInt());
        assertEquals("L1_SDSPC", polyphase.getAsJsonObject("outPortsMap").getAsJsonObject("output")
                .getAsJsonObject("mant").get("memBankName").getAsString());
        assertEquals("[3,3,1,8]", dims(firstNode(fln, "ConvTdb"), "inPortsMap", "coeff"));
        assertEquals("[4,4,1]", dims(firstNode(fln, "QReluQTdb"), "outPortsMap", "ofmap"));
    }

    @Test
    void convGrQReluQRunsOneConvPerGroupOnTheDecomposedKernel() throws Exception {
        // 2 groups of 2 channels; the 3x3 kernel is cut into 2x2 phases through 4 masked copies
        JsonObject fln = readFln(convert("conv/convGrQReluQ"), 0, 1);
        assertEquals(2, count(fln, "ConvTdb"));
        assertEquals("[2,2,1,16]", dims(firstNode(fln, "ConvTdb"), "inPortsMap", "coeff"));
        assertEquals("[2,2,2,4]", dims(node(fln, "CopyMask3"), "outPortsMap", "output"));
        assertEquals("[4,4,1]", dims(firstNode(fln, "QReluQTdb"), "outPortsMap", "ofmap"));
    }

    @Test
    void convDynQReluQPadsTheCoeffInputToWholeVectors() throws Exception {
        // the coeff is the second Placeholder's output: 4 channels padded by 31 lanes in L2
        JsonObject fln = readFln(convert("conv/convDynQReluQ"), 0, 2);
        assertEquals("StartTdb", node(fln, "coeff").get("nodeType").getAsString());
        assertEquals("[0,0,31]", node(fln, "padOutChCoeff").get("afterPad").toString());
        assertEquals("[3,3,1,8]", dims(firstNode(fln, "ConvTdb"), "inPortsMap", "coeff"));
        assertEquals("[3,3,1]", dims(firstNode(fln, "QReluQTdb"), "outPortsMap", "ofmap"));
    }

    @Test
    void convTransposeMixesTheStridePhases() throws Exception {
        // 4x4 ifmap, 3x3 kernel, stride 2: four phase convs whose outputs are mixed into 9x9
        JsonObject fln = readFln(convert("conv/convTranspose"), 0, 1);
        JsonObject mixer = firstNode(fln, "MixerTdb");
        assertEquals("[2,2,1]", mixer.get("strideList").toString());
        assertEquals("[9,9,1]", dims(mixer, "outPortsMap", "output"));
        assertEquals(4, count(fln, "QReluQTdb"));
        assertEquals("[5,5,1]", dims(firstNode(fln, "QReluQTdb"), "outPortsMap", "ofmap"));
    }

    @Test
    void fullyConnectedShiftsAndQuantizesInL1() throws Exception {
        // 8 inputs, 4 outputs: the 8 coefficients of the output pair, then fcShift, bias, outShift
        JsonObject fln = readFln(convert("conv/fullyConnected"), 0, 1);
        JsonObject fc = firstNode(fln, "FullyConnectedTdb");
        assertEquals("[1,1,8,1]", dims(fc, "inPortsMap", "coeff"));
        assertEquals("L1_SDSPA", fc.getAsJsonObject("outPortsMap").getAsJsonObject("out")
                .getAsJsonObject("mant").get("memBankName").getAsString());
        assertEquals(2, count(fln, "ShiftTdb"));
        assertEquals(4, count(fln, "PromoteShiftTdb"));
        // the unsigned 8-bit output is quantized with mode 3
        assertEquals(3, node(fln, "Vquant2to1_1").get("mode").getAsInt());
        // a relu threshold equal to the output ml saturates to the 16-bit maximum
        assertEquals(32767, node(fln, "Vquant2to1_1").get("reluThHigh").getAsInt());
    }

    @Test
    void matrixMulRunsAsOneConvOverBothInputs() throws Exception {
        // 4x16 times 16x8: a 1x1 conv over 4 rows; the 8 outputs fill part of one 8-bit vector
        JsonObject fln = readFln(convert("conv/matrixMul"), 0, 2);
        assertEquals(List.of("StartTdb", "StartTdb"), nodeTypes(fln).subList(0, 2));
        JsonObject conv = firstNode(fln, "ConvTdb");
        assertEquals("[1,1,1,8]", dims(conv, "inPortsMap", "coeff"));
        assertEquals("[1,4,1]", dims(conv, "inPortsMap", "ifmap"));
        assertEquals("[1,4,1]", dims(firstNode(fln, "QReluQTdb"), "outPortsMap", "ofmap"));
    }
}
