package network.parser;

import static network.parser.ConvertTestSupport.convert;
import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.nodeTypes;
import static network.parser.ConvertTestSupport.place;
import static network.parser.ConvertTestSupport.readFln;
import static network.parser.ConvertTestSupport.staticData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The variants of the element-wise FLNs that ElementwiseConvertTest's networks do not reach, each
 * converted on CARACAL from src/test/resources/variants: Placeholder(s) -> FLN -> Output of
 * [4, 32]. Static data starts at the L2 static start (16384 bytes, vector 512).
 */
class ElementwiseVariantsTest {

    /**
     * The first n signed bytes of each vector of the static data.
     */
    private static List<List<Integer>> vectorHeads(ByteBuffer data, int n) {
        List<List<Integer>> heads = new ArrayList<>();
        for (int vec = 0; vec < data.capacity() / 32; vec++) {
            List<Integer> head = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                head.add((int) data.get(vec * 32 + i));
            }
            heads.add(head);
        }
        return heads;
    }

    @Test
    void sqrtKeepsTheOutputExponentOfItsLut() throws Exception {
        // sqrt over [-4, 4) reaches 2: the LUT's output exponent is 1, the FLN's (ml 1) is 0
        Path out = convert("variants/sqrt");
        JsonObject nonLin = firstNode(readFln(out, 0, 1), "NonLinActFuncTdb");
        assertEquals(1, nonLin.get("outLutExp").getAsInt());
        assertEquals(0, nonLin.get("outExp").getAsInt());
        ByteBuffer lut = staticData(out);
        assertEquals(0, lut.getShort(2 * 64));
        assertEquals((int) Math.floor(32768 * Math.sqrt(2) / 2), lut.getShort(2 * 192));
    }

    @Test
    void swishFromMl8SaturatesItsLastEntry() throws Exception {
        Path out = convert("variants/swish");
        assertEquals(3, firstNode(readFln(out, 0, 1), "NonLinActFuncTdb").get("outLutExp").getAsInt());
        ByteBuffer lut = staticData(out);
        assertEquals((int) Math.floor(32768 * 4 / (1 + Math.exp(-4)) / 8), lut.getShort(2 * 192));
        assertEquals(32767, lut.getShort(2 * 255));
    }

    @Test
    void abs8BitsRunsWithoutLut() throws Exception {
        JsonObject fln = readFln(convert("variants/abs8"), 0, 1);
        JsonObject nonLin = firstNode(fln, "NonLinActFuncTdb");
        assertEquals("Abs", nonLin.get("nonLinType").getAsString());
        assertNull(nonLin.get("inLutExp"));
        assertFalse(nonLin.getAsJsonObject("inPortsMap").has("lut"));
        assertFalse(nodeTypes(fln).contains("ConstTdb"));
    }

    @Test
    void divReadsItsReciprocalLutFromL1() throws Exception {
        // 1/x over [-2, 2) with output max 2; the LUT takes the last 16 vectors of the output's
        // static region
        Path out = convert("variants/div");
        JsonObject fln = readFln(out, 0, 2);
        JsonObject div = firstNode(fln, "BinaryOpTdb");
        assertEquals("Div", div.get("binaryOpType").getAsString());
        assertEquals("L1_SDSPA:0", place(div, "inPortsMap", "lut_div"));
        JsonObject copyLut = firstNode(fln, "CopyEngTdb");
        assertEquals("L2:512", place(copyLut, "inPortsMap", "input"));
        assertEquals("L1_SDSPA:0", place(copyLut, "outPortsMap", "output"));
        ByteBuffer lut = staticData(out);
        assertEquals(-8192, lut.getShort(0));
        assertEquals(16384, lut.getShort(2 * 192));
    }

    @Test
    void divByConstWithVectorMlMultipliesByItsReciprocals() throws Exception {
        // rows 0.5, 0.25, 1.5, 0.75 become 2, 4, 0.667, 1.333 at ml 4, 8, 1, 2: mantissas 64, 64,
        // 85, 85 of 8 bits; their exponents less the output's 2 plus input0's 1 follow
        Path out = convert("variants/divconst");
        JsonObject mul = firstNode(readFln(out, 0, 1), "BinaryOpTdb");
        assertEquals("Mul", mul.get("binaryOpType").getAsString());
        assertEquals(3, mul.get("maxExp").getAsInt());
        assertEquals(2, mul.get("vectorExponentIndicator").getAsInt());
        assertEquals("L2:548", place(mul, "inPortsMap", "input1Exp"));
        List<List<Integer>> vectors = vectorHeads(staticData(out), 2);
        assertEquals(List.of(List.of(64, 64), List.of(64, 64), List.of(85, 85), List.of(85, 85),
                List.of(1, 1), List.of(2, 2), List.of(-1, -1), List.of(0, 0)), vectors.subList(32, 40));
    }

    @Test
    void divByConstWithVectorMlQuantizesARowAgainstItsLargestReciprocal() throws Exception {
        // row 0 is 0.125 then 0.5s: the reciprocals 8 and 2 share the row's ml 16, mantissas 64, 16
        Path out = convert("variants/divconstMixedRow");
        assertEquals(List.of(64, 16), vectorHeads(staticData(out), 2).get(32));
    }

    @Test
    void inputExpVectorRepeatsOverTheRows() throws Exception {
        // input1 has an ml per channel (1, 2, 4, 2, ...): the exponents less the max input
        // exponent 2 fill one vector per row of the input at the end of the output's static region
        Path out = convert("variants/vecml");
        JsonObject add = firstNode(readFln(out, 0, 2), "BinaryOpTdb");
        assertEquals(2, add.get("vectorExponentIndicator").getAsInt());
        assertEquals("L2:512", place(add, "inPortsMap", "input1Exp"));
        List<Integer> row = List.of(-2, -1, 0, -1, -2);
        assertEquals(List.of(row, row, row, row), vectorHeads(staticData(out), 5));
    }

    @Test
    void scalarConstIsDuplicatedIntoL1() throws Exception {
        JsonObject fln = readFln(convert("variants/scalarconst"), 0, 1);
        JsonObject dup = firstNode(fln, "DuplicateElementTdb");
        assertEquals("L2:544", place(dup, "inPortsMap", "in"));
        JsonObject add = firstNode(fln, "BinaryOpTdb");
        assertEquals(2, add.get("simdBroadcastIndicator").getAsInt());
        assertEquals(place(dup, "outPortsMap", "out"), place(add, "inPortsMap", "input1"));
        assertEquals("L1_SDSPA", add.getAsJsonObject("inPortsMap").getAsJsonObject("input1")
                .getAsJsonObject("mant").get("memBankName").getAsString());
    }

    @Test
    void clipKeepsAPositiveLowThreshold() throws Exception {
        // a Cast whose layer is CLIP: [1, 2] of ml 4 in 8 bits is not clamped to [0, 2]
        JsonObject cast = firstNode(readFln(convert("variants/castclip"), 0, 1), "CastTdb");
        assertEquals(32, cast.get("castThrLow").getAsInt());
        assertEquals(64, cast.get("castThrHigh").getAsInt());
    }

    @Test
    void castOfAConstReadsItFromStaticData() throws Exception {
        Path out = convert("variants/castconst");
        JsonObject fln = readFln(out, 0, 0);
        assertEquals("L2:512", place(firstNode(fln, "ConstTdb"), "outPortsMap", "out"));
        JsonObject cast = firstNode(fln, "CastTdb");
        assertEquals("L2:512", place(cast, "inPortsMap", "input0"));
        assertEquals("L2:8", place(cast, "outPortsMap", "output0"));
        // -2.0 of ml 4 in 16 signed bits
        assertEquals(-16384, staticData(out).getShort(0));
    }
}
