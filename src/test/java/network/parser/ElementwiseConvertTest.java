package network.parser;

import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.count;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.mant;
import static network.parser.ConvertTestSupport.nodes;
import static network.parser.ConvertTestSupport.place;
import static network.parser.ConvertTestSupport.readFln;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The element-wise FLNs, each converted on CARACAL: Placeholder -> FLN -> Output ([4, 32], so
 * 4 vectors of 8 bits or 8 of 16), with asserts on the FLN file that the FLN's converter wrote.
 * L2 bases are in vectors of 32 bytes: the FLN output follows the input, and the LUTs lie in the
 * output's static region at the L2 static start (16384 bytes, vector 512).
 */
class ElementwiseConvertTest {

    private static JsonObject convertFln(String fln) throws Exception {
        return readFln(convert("elementwise/" + fln), 0, 1);
    }

    @Test
    void reluShiftsFromInputToOutputMl() throws Exception {
        // ml 4 in, ml 8 out: exponents 2 and 3; signed output, so the threshold is 0x7FFF
        JsonObject relu = firstNode(convertFln("relu"), "ReluTdb");
        assertEquals("Relu", relu.get("funcName").getAsString());
        assertEquals(32767, relu.get("reluThHigh").getAsInt());
        assertEquals(1, relu.get("shiftMlOut").getAsInt());
        assertEquals(-1, relu.get("inputShift").getAsInt());
        assertFalse(relu.get("is8U").getAsBoolean());
    }

    @Test
    void reluXPutsItsThresholdInTheHighByte() throws Exception {
        // 2.0 of ml 4 in 8 signed bits is 64, moved to the high byte
        JsonObject relu = firstNode(convertFln("relux"), "ReluTdb");
        assertEquals("ReluX", relu.get("funcName").getAsString());
        assertEquals(64 << 8, relu.get("reluThHigh").getAsInt());
        assertEquals("L2:4", place(relu, "outPortsMap", "output0"));
    }

    @Test
    void prelu8BitsRunsAsReluWithItsAlpha() throws Exception {
        // alpha 0.25 of ml 1 in 8 unsigned bits
        JsonObject fln = convertFln("prelu");
        JsonObject relu = firstNode(fln, "ReluTdb");
        assertEquals("Prelu", relu.get("funcName").getAsString());
        assertEquals(64, relu.get("alpha").getAsInt());
        assertEquals(0, relu.get("alphaShift").getAsInt());
        assertEquals(0, count(fln, "NonLinActFuncTdb"));
    }

    @Test
    void prelu16BitsRunsAsLutActivation() throws Exception {
        JsonObject fln = convertFln("prelu16");
        assertEquals(0, count(fln, "ReluTdb"));
        JsonObject nonLin = firstNode(fln, "NonLinActFuncTdb");
        assertEquals("Prelu", nonLin.get("nonLinType").getAsString());
        assertEquals("L1_SDSPA:0", place(nonLin, "inPortsMap", "lut"));
        assertEquals("L2:8", place(nonLin, "outPortsMap", "output0"));
        assertEquals("L2:512", place(firstNode(fln, "CopyEngTdb"), "inPortsMap", "input"));
    }

    @Test
    void nonLinActFuncBuildsTheLutOfItsFunction() throws Exception {
        Path out = convert("elementwise/nonlinactfunc");
        JsonObject fln = readFln(out, 0, 1);
        JsonObject nonLin = firstNode(fln, "NonLinActFuncTdb");
        assertEquals("Tanh", nonLin.get("nonLinType").getAsString());
        assertEquals(2, nonLin.get("inLutExp").getAsInt());
        assertEquals("L2:512", place(firstNode(fln, "ConstTdb"), "outPortsMap", "out"));
        JsonObject copyLut = firstNode(fln, "CopyEngTdb");
        assertEquals("L1_SDSPA:0", place(copyLut, "outPortsMap", "output"));
        assertEquals("[1,1,16]", mant(copyLut, "outPortsMap", "output").getAsJsonObject("shape")
                .get("dimSizes").toString());
        // 256 entries of tanh over [-4, 4) in 16 signed bits
        ByteBuffer lut = ByteBuffer.wrap(Files.readAllBytes(out.resolve("l2staticData.bin")))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(512, lut.capacity());
        assertEquals((int) Math.floor(32768 * Math.tanh(-4)), lut.getShort(0));
        assertEquals(0, lut.getShort(2 * 128));
    }

    @Test
    void expMultipliesItsTwoLutStepsInL1() throws Exception {
        // input ml 128: the MSB LUT takes exponent 7, the LSB LUT the 7 bits below it; masks pick the bytes
        JsonObject fln = convertFln("exp");
        List<JsonObject> lutSteps = nodes(fln, "NonLinActFuncTdb");
        assertEquals(List.of(7, 0), lutSteps.stream().map(step -> step.get("inLutExp").getAsInt()).toList());
        assertEquals(List.of(0xFF00, 0xFF), lutSteps.stream().map(step -> step.get("lutMask").getAsInt()).toList());
        for (JsonObject step : lutSteps) {
            assertEquals("Exp2Lut", step.get("nonLinType").getAsString());
            assertEquals("L2:0", place(step, "inPortsMap", "input0"));
            assertEquals("L1_SDSPA", mant(step, "outPortsMap", "output0").get("memBankName").getAsString());
        }
        JsonObject mul = firstNode(fln, "BinaryOpTdb");
        assertEquals("Mul", mul.get("binaryOpType").getAsString());
        assertEquals("L2:8", place(mul, "outPortsMap", "output0"));
        assertEquals(2, count(fln, "CopyEngTdb"));
    }

    @Test
    void castClampsOnTheOutputMlInInputBits() throws Exception {
        // [-2, 2] of ml 4 in 16 signed bits
        JsonObject cast = firstNode(convertFln("cast"), "CastTdb");
        assertEquals(-16384, cast.get("castThrLow").getAsInt());
        assertEquals(16384, cast.get("castThrHigh").getAsInt());
        assertEquals(16, mant(cast, "inPortsMap", "input0").get("bits").getAsInt());
        assertEquals(8, mant(cast, "outPortsMap", "output0").get("bits").getAsInt());
        assertEquals("L2:8", place(cast, "outPortsMap", "output0"));
    }

    @Test
    void copyWritesTheInputIntoTheOutputBuffer() throws Exception {
        JsonObject copy = firstNode(convertFln("copy"), "CopyEngTdb");
        assertEquals("L2:0", place(copy, "inPortsMap", "input"));
        assertEquals("L2:4", place(copy, "outPortsMap", "output"));
    }

    @Test
    void binaryOpAddsItsTwoInputs() throws Exception {
        // two placeholders, so the op is FLN 2; ml 2 in, ml 4 out
        JsonObject op = firstNode(readFln(convert("elementwise/binaryop"), 0, 2), "BinaryOpTdb");
        assertEquals("binaryOp.process0", op.get("tag").getAsString());
        assertEquals("Add", op.get("binaryOpType").getAsString());
        assertEquals(1, op.get("maxExp").getAsInt());
        assertEquals(-1, op.get("outputShift").getAsInt());
        assertEquals("L2:0", place(op, "inPortsMap", "input0"));
        assertEquals("L2:4", place(op, "inPortsMap", "input1"));
        assertEquals("L2:8", place(op, "outPortsMap", "output0"));
    }
}
