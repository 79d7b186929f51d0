/*
 * Computes the standard reflected CRC-32 (polynomial 0xEDB88320) of a byte range, looking up each
 * byte in a 256-entry table that the static initializer fills once when the class loads.
 */
package unnamed;

public final class Crc32
{

	private static long[] crcTable = new long[256];

	static
	{
		int i, j;
		long crc;
		for (i = 0; i < 256; i++)
		{
			crc = i;
			for (j = 0; j < 8; j++)
			{
				if ((crc & 0x00000001L) != 0L)
				{
					crc = (crc >> 1) ^ 0xEDB88320L;
				}
				else
				{
					crc = crc >> 1;
				}
			}
			crcTable[i] = crc;
		}
	}

	public static int compute(byte[] data, int start, int len)
	{
		long crc = 0xFFFFFFFFL;
		int i;
		for (i = start; i < start + len; i++)
		{
			crc = crcTable[(int) ((crc ^ data[i]) & 0xff)] ^ (crc >> 8);
		}
		return (int) (crc ^ 0xffffffff);
	}
}
