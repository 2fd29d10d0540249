/*
 * Writes logic model JSON into a temporary directory and reads it back through
 * LogicModel.readFromJsonFile, checking the network order and the comparableFln default. A
 * malformed file must fail with JsonParseException. A copy of the relu test model with its FLN
 * type misspelled must make EtdModelGeneration.exec throw and leave no etdModel.json in the output
 * directory.
 */
package dsp.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import network.parser.ConvertTestSupport;
import network.parser.EtdModelGeneration;

import org.junit.jupiter.api.Test;

/**
 * Reading the logic model: the order of its networks, what an FLN takes when a key is left out,
 * and the failures on a bad file or an unknown FLN type.
 */
class LogicModelTest {

    private static Path write(String json) throws Exception {
        Path dir = Files.createTempDirectory("logicModel");
        Files.writeString(dir.resolve(LogicModel.Companion.getLogicModelFileName()), json);
        return dir;
    }

    private static LogicModel read(String json) throws Exception {
        // The file is written under LogicModel's own file name but read from "logicModel.json", so
        // the two names must match for this read to find it.
        return LogicModel.readFromJsonFile(write(json).resolve("logicModel.json").toString());
    }

    @Test
    void networksKeepTheFileOrderAndFlnsAreComparableByDefault() throws Exception {
        // The network keys come as "3" then "1", out of numeric order, so the id list shows
        // whether file order is kept or sorted.
        LogicModel model = read("{\"hwDescName\":\"LYNX\",\"networks\":{"
                + "\"3\":{\"nwInfo\":{\"networkName\":\"b\"},\"flns\":[]},"
                + "\"1\":{\"nwInfo\":{\"networkName\":\"a\"},\"flns\":[{\"flnId\":5,\"flnType\":\"Relu\"}]}}}");
        // networks run in file order
        assertEquals(List.of(3, 1), model.getAllNetsIds());
        // comparableFln is true when left out
        assertTrue(model.getLogicModelByNetId(1).getFlnInfoLogicList().get(0).getComparableFln());
    }

    @Test
    void badFileFails() {
        assertThrows(JsonParseException.class, () -> read("{\"hwDescName\":\"LYNX\",\"networks\":{"));
    }

    @Test
    void unknownFlnTypeStopsTheConversion() throws Exception {
        String json = Files.readString(ConvertTestSupport.resourceDir("main/relu").resolve("logicModel.json"));
        // Guards the replace below: if the resource had no Relu FLN, the string would stay
        // unchanged and the test would prove nothing.
        assertTrue(json.contains("\"flnType\":\"Relu\""));
        Path dir = write(json.replace("\"flnType\":\"Relu\"", "\"flnType\":\"Rellu\""));
        Path out = Files.createTempDirectory("dspconv");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new EtdModelGeneration(dir.toString(), out.toString(), false, false, "off", 3).exec());
        // The message names the failing FLN by its id, 11, in the relu resource model.
        assertTrue(e.getMessage().contains("FlnId:11"), e.getMessage());
        assertFalse(Files.exists(out.resolve("etdModel.json")));
    }
}
