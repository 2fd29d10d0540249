/*
 * Holds eight int values that are set once in the constructor and read back through getters, with
 * each quantity given as a separate H and W value; nothing is checked or computed here.
 */
package services.math.general;

public class TileBreakResultTuple
{
    /**
     * All fields are final, so an instance cannot change after construction.
     */
    private final int equalTilesLengthH;
    private final int equalTilesLengthW;
    private final int numEqualTilesH;
    private final int numEqualTilesW;
    private final int crossSectionH;
    private final int crossSectionW;
    private final int lastTileLengthH;
    private final int lastTileLengthW;

    /**
     * Arguments come in H then W pairs: equal-tile length, equal-tile count, cross section,
     * last-tile length; all are plain ints, so swapped arguments still compile.
     */
    public TileBreakResultTuple(final int tH, final int tW, final int nH, final int nW, final int csH, final int csW, final int tLastH, final int tLastW)
    {
        this.equalTilesLengthH = tH;
        this.equalTilesLengthW = tW;
        this.numEqualTilesH = nH;
        this.numEqualTilesW = nW;
        this.crossSectionH = csH;
        this.crossSectionW = csW;
        this.lastTileLengthH = tLastH;
        this.lastTileLengthW = tLastW;
    }

    public int getNumEqualTilesH()
    {
        return this.numEqualTilesH;
    }

    public int getNumEqualTilesW()
    {
        return this.numEqualTilesW;
    }

    public int getEqualTilesLengthH()
    {
        return this.equalTilesLengthH;
    }

    public int getEqualTilesLengthW() { return this.equalTilesLengthW; }

    public int getCrossSectionH()
    {
        return this.crossSectionH;
    }

    public int getCrossSectionW()
    {
        return this.crossSectionW;
    }

    /**
     * Returns the stored lastTileLengthH field.
     */
    public int getLastTileH()
    {
        return this.lastTileLengthH;
    }

    public int getLastTileW()
    {
        return this.lastTileLengthW;
    }
}
