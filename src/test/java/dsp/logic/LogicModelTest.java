package dsp.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;

import dsp.common.chip.HwDescName;
import dsp.common.enums.FlnType;
import dsp.common.enums.TensorLayout;
import dsp.common.tensorflp.TensorDescFlp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import network.parser.ConvertTestSupport;
import network.parser.EtdModelGeneration;

import org.junit.jupiter.api.Test;

/**
 * Reading the logic model: its networks, FLNs, tensors and params, and the failures on a bad file
 * or an unknown FLN type.
 */
class LogicModelTest {

    private static final String FLN = "{\"flnId\":5,\"flnType\":\"NonLinActFunc\",\"layersOfFln\":[\"t\"],"
            + "\"inputs\":{\"input\":{\"shape\":[1,2],\"ml\":[2.0],\"nBits\":16,\"unsigned\":true,\"tensorLayout\":\"C_H_W\"}},"
            + "\"consts\":{\"c\":{\"desc\":{\"shape\":[2],\"ml\":[1.0],\"nBits\":8,\"staticAddr\":1056},\"data\":[0.5,-0.25]}},"
            + "\"outputs\":{},\"params\":PARAMS}";

    private static Path write(String json) throws Exception {
        Path dir = Files.createTempDirectory("logicModel");
        Files.writeString(dir.resolve(LogicModel.Companion.getLogicModelFileName()), json);
        return dir;
    }

    private static LogicModel read(String json) throws Exception {
        return LogicModel.readFromJsonFile(write(json).resolve("logicModel.json").toString());
    }

    private static String model(String params) {
        return "{\"hwDescName\":\"LYNX\",\"l2TotalSize\":2048,\"l2StaticStartAddress\":1024,\"networks\":{"
                + "\"3\":{\"nwInfo\":{\"networkName\":\"b\"},\"flns\":[]},"
                + "\"1\":{\"nwInfo\":{\"networkName\":\"a\"},\"flns\":[" + FLN.replace("PARAMS", params) + "]}}}";
    }

    @Test
    void readsNetworksFlnsTensorsAndParams() throws Exception {
        LogicModel model = read(model("{\"nonLin\":\"Tanh\",\"axis\":-1,\"approx\":true,\"addValue\":0.5,"
                + "\"sliceOffset\":[0,0,4],\"dims\":[]}"));
        assertEquals(HwDescName.LYNX, model.getHwDescName());
        assertEquals(1024, model.getL2StaticStartAddress());
        // networks run in file order
        assertEquals(List.of(3, 1), model.getAllNetsIds());
        assertEquals("a", model.getLogicModelByNetId(1).getNwInfo().getNetworkName());

        FlnInfoLogic fln = model.getLogicModelByNetId(1).getFlnInfoLogicList().get(0);
        assertEquals(FlnType.NonLinActFunc, fln.getFlnType());
        assertTrue(fln.getComparableFln());
        TensorDescFlp input = fln.getInput("input");
        assertEquals(List.of(1, 2), input.getShape());
        assertEquals(16, input.getNBits());
        assertTrue(input.getUnsigned());
        assertEquals(TensorLayout.C_H_W, input.getTensorLayout());
        assertArrayEquals(new double[]{0.5, -0.25}, fln.getConst("c").getData());
        assertEquals(1056, fln.getConstOrInputDesc("c").getStaticAddr());

        assertEquals("Tanh", fln.getParam("nonLin").getString());
        assertEquals(-1, fln.getParam("axis").getInt());
        assertTrue(fln.getParam("approx").getBoolean());
        assertEquals(0.5, fln.getParam("addValue").getDouble());
        assertEquals(List.of(0, 0, 4), fln.getParam("sliceOffset").getIntList());
        assertEquals(List.of(), fln.getParam("dims").getIntList());
    }

    @Test
    void badFileFails() {
        assertThrows(JsonParseException.class, () -> read("{\"hwDescName\":\"LYNX\",\"networks\":{"));
    }

    @Test
    void unknownFlnTypeStopsTheConversion() throws Exception {
        String json = Files.readString(ConvertTestSupport.resourceDir("main/relu").resolve("logicModel.json"));
        assertTrue(json.contains("\"flnType\":\"Relu\""));
        Path dir = write(json.replace("\"flnType\":\"Relu\"", "\"flnType\":\"Rellu\""));
        Path out = Files.createTempDirectory("dspconv");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new EtdModelGeneration(dir.toString(), out.toString(), false, false, "off", 3).exec());
        assertTrue(e.getMessage().contains("FlnId:11"), e.getMessage());
        assertFalse(Files.exists(out.resolve("etdModel.json")));
    }
}
