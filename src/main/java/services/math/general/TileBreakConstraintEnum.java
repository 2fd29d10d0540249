package services.math.general;

public enum TileBreakConstraintEnum
{
	NoConstraint(0),              //the numOfTiles along each axis can be any integer
	NoBreakH(1),                  //in case numOfTiles along H axis is required to be one => h_tile == h
	NoBreakW(2),                  //in case numOfTiles along W axis is required to be one => w_tile == w
	OutHtileModulo32(3),         //output h tile length % 32 == 0, exception: if output h < 32 then the whole h is permitted
	/**
	 * The output W tile length % 32 == 0, except that the whole w is permitted when the output w
	 * is below 32.
	 */
	OutWtileModulo32(4);

	private final int value;

	TileBreakConstraintEnum(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

}
