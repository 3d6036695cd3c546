/**
 * Line index where a coloured range opens or closes, with its RGB colour.
 */
public final class ColorMark {
	public int start;
	public int red, green, blue;

	public ColorMark(final int start, final int red, final int green,
			final int blue) {
		this.start = start;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
