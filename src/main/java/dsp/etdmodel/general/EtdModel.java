package dsp.etdmodel.general;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.chip.HwDescName;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The ETD model: the chip, the L2 static start address and the model of every network, written as
 * etdModel.json. Each FLN's boxes go to their own file (NwModel.getFlnSinglePath) and the static
 * data to l2staticData.bin, both in the output directory.
 */
public class EtdModel {
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();

    private HwDescName hwDescName;
    private int l2StaticStartAddress;
    private List<NwModel> nwModelList = new ArrayList<>();

    /**
     * Removes the static data file that an earlier run left in outPath, since the networks write
     * into it piece by piece.
     */
    public EtdModel(String outPath, HwDescName hwDescName, int l2StaticStartAddress) {
        this.hwDescName = hwDescName;
        this.l2StaticStartAddress = l2StaticStartAddress;
        new File(Calc.fullfile(outPath, StaticData.FILE_NAME)).delete();
    }

    public void addNwModel(NwModel nwModel) {
        nwModelList.add(nwModel);
    }

    public List<NwModel> getNwModelList() {
        return nwModelList;
    }

    public int getL2StaticStartAddress() {
        return l2StaticStartAddress;
    }

    public void toJson(String dirPath, String fileName) {
        writeJson(this, Calc.fullfile(dirPath, fileName));
    }

    /**
     * Writes src as pretty-printed JSON to filePath, replacing the file. A write failure goes to
     * the TestOptions assertion.
     */
    public static void writeJson(Object src, String filePath) {
        try (Writer writer = Files.newBufferedWriter(Path.of(filePath))) {
            GSON.toJson(src, writer);
        } catch (IOException e) {
            TestOptions.getInstance().assertion(false, e.getMessage());
        }
    }
}
