package dsp.logic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import dsp.common.Param;
import dsp.common.chip.HwDescName;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The logic model that the converter reads: the file {@code logicModel.json} in the input
 * directory, read with gson into these classes.
 * <pre>
 * {
 *   "hwDescName": "CARACAL",               // a HwDescName constant: CARACAL, TIGER or LYNX
 *   "l2TotalSize": 1048576,                // L2 size in bytes
 *   "l2StaticStartAddress": 16384,         // first byte of the static L2 data
 *   "networks": {                          // by net id, in run order
 *     "0": {
 *       "nwInfo": { "networkName": "net0" },
 *       "flns": [                          // in execution order
 *         {
 *           "flnId": 0, "dnnConvFlnId": 0, "dnnConvLayerId": 0,
 *           "flnType": "Relu",             // a FlnType constant
 *           "layersOfFln": ["Relu"],
 *           "comparableFln": true,         // true when left out
 *           "inputs":  { "input":  { TensorDescFlp } },
 *           "consts":  { "name":   { TensorFlp } },
 *           "outputs": { "output": { TensorDescFlp } },
 *           "params":  { "axis": 1, "nonLin": "Tanh", "sliceOffset": [0, 0, 4] }
 *         }
 *       ]
 *     }
 *   }
 * }
 * </pre>
 * The keys of inputs, consts, outputs and params are the names in {@code const_names}. A param
 * is a JSON number, boolean, string or array of them.
 */
public class LogicModel {
    public static final Companion Companion = new Companion();

    private HwDescName hwDescName;
    private int l2TotalSize;
    private int l2StaticStartAddress;
    private LinkedHashMap<Integer, LogicModelPerNetwork> networks = new LinkedHashMap<>();

    public static class Companion {
        private static final String LOGIC_MODEL_FILE_NAME = "logicModel.json";

        public String getLogicModelFileName() {
            return LOGIC_MODEL_FILE_NAME;
        }
    }

    public static LogicModel readFromJsonFile(String filePath) throws IOException {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Param.class, (JsonDeserializer<Param>) (json, type, context) -> toParam(json))
                .create();
        try (Reader reader = Files.newBufferedReader(Path.of(filePath), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, LogicModel.class);
        }
    }

    private static Param toParam(JsonElement json) {
        if (json.isJsonArray()) {
            List<String> items = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                items.add(element.isJsonPrimitive() ? element.getAsString() : element.toString());
            }
            return new Param(items);
        }
        return new Param(json.getAsString());
    }

    public HwDescName getHwDescName() {
        return hwDescName;
    }

    public int getL2TotalSize() {
        return l2TotalSize;
    }

    public int getL2StaticStartAddress() {
        return l2StaticStartAddress;
    }

    public List<Integer> getAllNetsIds() {
        return new ArrayList<>(networks.keySet());
    }

    public LogicModelPerNetwork getLogicModelByNetId(int netId) {
        return networks.get(netId);
    }
}
