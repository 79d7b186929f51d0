/*
 * Loads a packed resource file from the classpath into memory and serves its entries by name as
 * bytes or images. The file holds a signed short count, then that many (UTF name, int size) pairs,
 * then the payloads in the same order; every payload byte is XORed with 0x01 as it is loaded. open
 * returns null for a null path or when reading leaves any of the three tables unset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 文件打包类
 */
public final class ResourceArchive
{
	/**文件列表*/
	private String[] names = null;
	
	/**文件大小*/
	private int[] sizes = null;
	
	/**文件内容*/
	private byte[][] data = null;
	
	/**文件打包*/
	private static Hashtable cache = new Hashtable();
	
	public static ResourceArchive open(String path)
	{
		if(path == null) return null;
		
		ResourceArchive archiver;
		// 先去查询资源缓存
		if((archiver = (ResourceArchive) cache.get(path)) != null)
		{
			return archiver;
		}
		
		archiver = new ResourceArchive(path);
		
		// 加载失败
		if(archiver.names == null || archiver.sizes == null || archiver.data == null)
		{
			return null;
		}
		
		return archiver;
	}
	
	private ResourceArchive(String name)
	{
		readArchive(name);
	}
	
	/**
	 * 读取一个包
	 * @param path
	 */
	private void readArchive(String path)
	{
		if(path == null)
		{
			return;
		}
				
		InputStream stream = null;
		DataInputStream dataStream = null;		
		
		try
		{
			// 从包里面读
			stream = this.getClass().getResourceAsStream(path);
			
	        if(stream == null) return;

	        dataStream = new DataInputStream(stream);

	        // 记录包的个数
	        // 最大取值范围 32767
	        short count = dataStream.readShort();			
			
	        if(count <= 0)
	        {
	        	// 内容为空
	        	return;
	        }
			
			// 文件名列表，大小
			this.names = new String[count];
			this.sizes = new int[count];
			
			// 包中的项目
			for(int i = 0; i < count; i++)
			{
				// 每一项的名字和大小
				names[i] = dataStream.readUTF();
				sizes[i] = dataStream.readInt();
			}
			
			// 每一项的内容
			data = new byte[count][];
			
			for(int i = 0; i < count; i++)
			{		
				data[i] = new byte[sizes[i]];
				
				dataStream.readFully(data[i]);
			}
			
			// XOR操作
			for(int i = 0; i < data.length; i++)
			{
				for(int k = 0; k < data[i].length; k++)
				{
					data[i][k] ^= 0x01;
				}
			}
		} 		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
	        GraphicsUtil.close(stream);
	        GraphicsUtil.close(dataStream);
		}
	}

	public final byte[] getBytes(String name)
	{
		if(names == null || data == null || name == null || sizes == null) return null;

		// Linear search where the first entry with an equal name wins; the stored array itself is
		// returned, not a copy.
		for(int i = 0; i < names.length; i++)
		{
			if(names[i].equals(name))
			{
				return data[i];
			}
		}
		
		// 没找到该文件
		return null;
	}
	
	public final Image getImage(String name)
	{
		byte[] stream;
		
		// 失败了
		if((stream = getBytes(name)) == null) return null;

		return Image.createImage(stream, 0, stream.length);
	}

	public final String toString()
	{
		String text = "";
		
		if(names != null)
		{			
			for(int i = 0; i < names.length; i++)
			{
				text += names[i] + "\n";				
			}
		}

		return text;
	}
}
