package network.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs EtdModelGeneration, as Main does, on a logic model directory under src/test/resources and
 * reads what it wrote.
 */
public final class ConvertTestSupport {

    private ConvertTestSupport() {
    }

    public static Path resourceDir(String dir) throws Exception {
        return Path.of(ConvertTestSupport.class.getClassLoader().getResource(dir).toURI());
    }

    /**
     * Converts the logic model in the test resource directory dir into a new temporary directory
     * and returns that directory.
     */
    public static Path convert(String dir, boolean debugMode, boolean testMode, String logLevel) throws Exception {
        Path out = Files.createTempDirectory("dspconv");
        new EtdModelGeneration(resourceDir(dir).toString(), out.toString(), debugMode, testMode, logLevel, 3).exec();
        return out;
    }

    public static Path convert(String dir) throws Exception {
        return convert(dir, false, false, "off");
    }

    public static JsonObject readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * The FLN file of net netId, FLN flnId, that a conversion into out wrote.
     */
    public static JsonObject readFln(Path out, int netId, int flnId) throws IOException {
        return readJson(out.resolve("net" + netId + "_fln" + flnId + ".json"));
    }

    /**
     * The node types of the boxes in an FLN file, in file order.
     */
    public static List<String> nodeTypes(JsonObject fln) {
        List<String> types = new ArrayList<>();
        for (JsonElement node : fln.getAsJsonArray("nodes")) {
            types.add(node.getAsJsonObject().get("nodeType").getAsString());
        }
        return types;
    }

    /**
     * The first box of that node type in an FLN file.
     */
    public static JsonObject firstNode(JsonObject fln, String nodeType) {
        for (JsonElement node : fln.getAsJsonArray("nodes")) {
            if (node.getAsJsonObject().get("nodeType").getAsString().equals(nodeType)) {
                return node.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + nodeType + " in " + nodeTypes(fln));
    }
}
