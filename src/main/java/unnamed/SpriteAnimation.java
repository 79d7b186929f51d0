/*
 * Holds one named sprite animation read from "/sprite/<name>.ani": frames keyed by Short index,
 * plus parts and event animations keyed by Integer id. loadAnimation reads the frame list, sharing
 * any sheet that GameResources.findFrame already finds by name and otherwise loading its .fra
 * file, then reads parts and events in that stream order. getAnimation reuses a live animation of
 * the same name before loading from the file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

//没有使用Image而是直接解析数据来获取的，考虑改进
public final class SpriteAnimation
{
	private String			name	= null;

	/**
	 * Lookups must box the key as Short; an Integer with the same value is a different key.
	 */
	private Hashtable	frames	= null;

	private Hashtable	parts	= null;

	private Hashtable	events	= null;

	private SpriteAnimation( String name )
	{
		this.name = name;
		frames = new Hashtable();
		parts = new Hashtable();
		events = new Hashtable();
	}

	public final SpriteParts getPart( int id )
	{
		return ( SpriteParts )parts.get( new Integer( id ) );
	}

	public final SpriteSheet getFrame( short frameIndex )
	{
		Object obj = frames.get( new Short( frameIndex ) );
		if ( obj == null )
		{
			return null;
		}
		return ( SpriteSheet )obj;
	}

	/**
	 * Sets the flip on the stored template, then returns a copy, so each caller gets its own
	 * instance while the template keeps the last flip set.
	 */
	public final FrameAnimation fireEvent( int eventId, boolean flipped )
	{
		FrameAnimation animation = ( FrameAnimation )events.get( new Integer( eventId ) );
		if ( animation != null )
		{
			animation.setFlipped( flipped );
			return animation.copy();
		}
		return null;
	}

	private void readEvents( DataInputStream in )
			throws IOException
	{
		// Unsigned count, 0 to 255; events are keyed by their own id, so a repeated id replaces
		// the earlier one.
		int t = GraphicsUtil.toUnsigned( ( int )in.readByte() );
		if ( t <= 0 )
		{
			return;
		}
		for ( int q = 0 ; q < t ; q++ )
		{
			FrameAnimation acc = new FrameAnimation();
			acc.load( in , this );
			events.put( new Integer( acc.getId() ) , acc );
		}
	}

	private void readParts( DataInputStream in )
			throws IOException
	{
		int count = GraphicsUtil.toUnsigned( in.readByte() );
		if ( count <= 0 )
		{
			return;
		}
		for ( int x = 0 ; x < count ; x++ )
		{
			SpriteParts part = new SpriteParts();
			// The id byte precedes each part's body in the stream.
			int partId = GraphicsUtil.toUnsigned( ( int )in.readByte() );
			part.load( in , this );
			parts.put( new Integer( partId ) , part );
		}
	}

	public final SpriteSheet findFrame( String name )
	{
		if ( name == null || name.trim().length() == 0 )
		{
			return null;
		}
		// Hashtable order is unspecified, so with duplicate names either frame may come back.
		Enumeration e = frames.elements();
		while ( e.hasMoreElements() )
		{
			SpriteSheet obj = ( SpriteSheet )e.nextElement();
			if ( obj.name.equals( name ) )
			{
				return obj;
			}
		}
		return null;
	}

	public static SpriteAnimation getAnimation( String name )
	{
		SpriteAnimation animation = GameResources.findAnimation( name );
		if ( animation != null )
		{
			return animation;
		}
		animation = loadAnimation( name );
		return animation;
	}

	public static SpriteAnimation loadAnimation( String name )
	{
		if ( name == null || name.trim().length() == 0 )
		{
			return null;
		}
		String path = "/sprite/" + name + ".ani";
		InputStream in = null;
		DataInputStream inStream = null;
		in = ( new String() ).getClass().getResourceAsStream( path );
		if ( in == null )
		{
			return null;
		}
		try
		{
			inStream = new DataInputStream( in );
			SpriteAnimation accessory = new SpriteAnimation( name );
			int frames = GraphicsUtil.toUnsigned( inStream.readByte() );
			if ( frames > 0 )
			{
				for ( int q = 0 ; q < frames ; q++ )
				{
					short idx = GraphicsUtil.toUnsigned( inStream.readByte() );
					String frameName = inStream.readUTF();
					SpriteSheet frame = GameResources.findFrame( frameName );
					if ( frame == null )
					{
						path = "/sprite/" + frameName + ".fra";
						InputStream frameIn = ( new String() ).getClass().getResourceAsStream( path );
						if ( frameIn != null )
						{
							DataInputStream frameStream = new DataInputStream( frameIn );
							frame = new SpriteSheet( frameName );
							frame.load( frameStream );
							GraphicsUtil.close( frameIn );
							GraphicsUtil.close( frameStream );
						}
					}
					// A frame found nowhere gets no entry, so getFrame returns null for that
					// index.
					if ( frame != null )
					{
						accessory.frames.put( new Short( idx ) , frame );
					}
				}
			}
			// Parts and then events follow the frames in the stream, so this order must match the
			// file.
			accessory.readParts( inStream );
			accessory.readEvents( inStream );
			return accessory;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.close( in );
			GraphicsUtil.close( inStream );
		}
		return null;
	}

	public final String getName()
	{
		return name;
	}
}
