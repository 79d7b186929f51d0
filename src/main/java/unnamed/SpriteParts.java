/*
 * Composes a sprite frame from several image parts, each with a sheet, frame id, signed pixel
 * offset and draw mode. load reads them from a stream, resolving each sheet through the
 * SpriteAnimation, and draw places them around an origin, reversing the x offsets when direction
 * is true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 图像零件合成
 */
public final class SpriteParts
{
	/**图像零件*/
	private SpriteSheet[] parts = null;
	/**图像位置*/
	private byte[] partIds = null;
	private byte[] partOffsetX = null;
	private byte[] partOffsetY = null;
	private byte[] partModes = null;

	/**
	 * 图像零件合成
	 * @param g
	 * @param x
	 * @param y
	 * @param direction
	 */
	public final void draw(Graphics g, int x, int y, boolean direction)
    {
		// 分别显示坐标
	    if(partIds == null || parts == null) return;
	    
    	// 坐标运算，附带偏移
	    for(int i = 0; i < parts.length; i++)
	    {
	    	int xx = 0, yy = 0;
	    	
	    	if(direction == true)
	    	{
		    	// 镜向
		    	int frame = parts[i].indexOf(partIds[i]);
		    			    	
		    	// A missing frame in mirrored mode skips this part only.
		    	if(frame < 0 || frame >= parts[i].getFrameValues().length) 
		    	{ 
		    		continue;
		    	}

		    	// Mirrored, the offset is applied leftward and the sheet's value for this frame
		    	// and mode is subtracted as well; with offset 4 and value 10 the part is drawn at
		    	// x - 14.
		    	xx = x - partOffsetX[i] - parts[i].getValue(frame, partModes[i]);
	    	}
	    	else
	    	{
		    	xx = x + partOffsetX[i];
	    	}

	    	yy = y + partOffsetY[i];
	    	
		    parts[i].drawFrame(g, partIds[i], xx, yy, direction, partModes[i]);				    
	    }
    }

	/**
	 * 读取图像零件
	 * @param stream
	 * @param animation
	 */
	public final void load(DataInputStream stream, SpriteAnimation animation)
    {
		try
	    {
			// Counts and sheet indexes are read as unsigned bytes, so up to 255 parts; offsets
			// stay signed, -128 to 127.
			short n = GraphicsUtil.toUnsigned(stream.readByte());

			if(n <= 0) return;
			
			partIds = new byte[n];
			parts = new SpriteSheet[n];

			partOffsetX = new byte[n];
			partOffsetY = new byte[n];
			partModes = new byte[n];
			
			for(int i = 0; i < n; i++)
			{
				partIds[i] = stream.readByte();
				
				short v2 = GraphicsUtil.toUnsigned(stream.readByte());

				// 得到有哪几个图像零件
				parts[i] = animation.getFrame(v2);

				partOffsetX[i] = stream.readByte();
				partOffsetY[i] = stream.readByte();

				short a;
				int v;

				a = stream.readByte();
				
				// 转换绘制模式
				switch(a)
				{
					// Mode codes are remapped: 1 and 2 swap, 3 becomes 5, 4 becomes 3, 5 becomes
					// 6, and any other value becomes 0.
					case 2:
						v = 1;
						break;
					case 1:
						v = 2;
						break;
					case 3:
						v = 5;
						break;
					case 4:
						v = 3;
						break;
					case 5:
						v = 6;
						break;
					default:
						v = 0;
						break;
				}
				
				partModes[i] = (byte) v;
			}
	    }
	    catch (IOException e)
	    {
	        // On a read error the arrays keep whatever parts were read before it.
	        e.printStackTrace();
	    }
    }
}
