package app.xmldata;

/**
 * Holds X and Y placement offsets, both starting at zero.
 */
public class PrinterSupport
{
	// 配置 X 座標オフセット
	public int offsetX = 0;

	// 配置 Y 座標オフセット
	public int offsetY = 0;
}
