/*
 * Loads the game's bundled data files, caches parsed records, and drives background music. Records
 * come from an index blob: loadIndex must run first to fill the id, offset and data arrays, then
 * loadObject binary-searches a cache sorted by id and, on a miss, parses the record at its offset
 * and inserts it in order. Levels, waves, enemy maps and colours are read from their own
 * resources, and saves go through GraphicsUtil under the key "td". Frame and animation lookups
 * search the world roster, then the level stack, then the effect queue. The music methods share
 * midiPlayer, currentMidi and volumeSteps.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameResources
{
	public static int			mode		= 2;

	//关卡选择场景的信息
	public static TileSprite				leader	= null;

	public static boolean		loaded		= false;

	public static Image			numImage		= null;

	public static Image			numDecImage	= null;

	public static Image			numAddImage	= null;

	public static int			digitWidth	= 0;

	public static int			digitHeight	= 0;

	public static Image numBigImage=null;
	public static Image numBigAddImage=null;
	public static Image numBigMpImage=null;
	public static Image arrowImage=null;
	public static Image rImage=null;
	public static Image meImage=null;
	public static Image oImage=null;
	
	public static boolean		soundOn		= false;

	public static AnimatedSprite rbSprite=null;
	
	/**
	 * Filled by loadLevels; null when td_ls.dat is missing or fails to parse, which makes
	 * getStageItems return an empty vector.
	 */
	private static SkillInfo[] levelTable=null;
	
	/**
	 * Parsed records in ascending id order, kept so by insertObject; the binary search in
	 * loadObject depends on that order.
	 */
	private static RecordBase[] itemsById					= null;

	/**
	 * Entry i is the id whose record starts at itemOffsets[i] within itemData.
	 */
	private static short[]			itemIds					= null;

	private static int[]			itemOffsets				= null;

	private static byte[]			itemData				= null;

	/**
	 * Null whenever no track is playing; stopMidi releases it and playMidi builds a fresh one.
	 */
	private static Player			midiPlayer				= null;

	/**
	 * Track last requested through playMidi; replayMidi and setVolume restart it when no player
	 * exists.
	 */
	public static int				currentMidi = -1;
	
	private static short[] mapIds=null;
	private static int[] mapOffsets=null;
	private static byte[] mapData=null;
	
	/**
	 * Levels for volume indexes 0 to 3; index 0 counts as sound off and stops the player.
	 */
	public static final int[]		volumeSteps				= { 0, 30, 60, 100 };

	public static int				volumeIndex		= 0;
	
	public static void loadLevels()
	{
		DataInputStream inStream = null;
		InputStream in=null;
		// The leading slash resolves the path from the archive root, so any class can anchor the
		// lookup.
		in=(new String()).getClass().getResourceAsStream("/td_ls.dat");
		if(in==null)
			return;
		inStream = new DataInputStream(in);
		try
		{
			// Signed byte, so at most 127 roles; zero or a negative count leaves levelTable
			// unchanged.
			byte count = inStream.readByte();
			if (count <= 0)
			{
				return;
			}
			levelTable = new SkillInfo[count];
			for (int i = 0; i < count; i++)
			{
				levelTable[i] = new SkillInfo();
				levelTable[i].read(inStream);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failure drops the whole table, not just the bad entry.
			levelTable = null;
		}
		finally
		{
			GraphicsUtil.close(inStream);
			GraphicsUtil.close(in);
		}
	}
	
	public static SpriteSheet findFrame(String name)
	{
		if (name == null || name.trim().length() == 0)
		{
			return null;
		}

		World world = World.instance;
		if (world == null)
		{
			return null;
		}

		// Tries the world roster, then the level stack, then the effect queue; the first match
		// wins.
		SpriteSheet frame = findFrameIn(name, world.roster);
		if (frame != null)
		{
			return frame;
		}
		if (world.level != null)
		{
			frame = findFrameIn(name, world.level.stack);
			if (frame != null)
			{
				return frame;
			}
		}
		if (BattleScreen.effectQueue != null)
		{
			//查找
			Vector res = BattleScreen.effectQueue;
			//倒序查找
			String nameTemp = name;
			SpriteAnimation r = null;
			SpriteSheet sheet = null;
			if (res != null && nameTemp != null && nameTemp.trim().length() != 0)
			{
				// Walks backwards so the most recently queued effect is matched first.
				for (int i = res.size() - 1; i >= 0; i--)
				{
					r = (SpriteAnimation) res.elementAt(i);
					if (r != null)
					{
						sheet = r.findFrame(nameTemp);
						if (sheet != null)
						{
							break;
						}
					}
				}
			}
			if (sheet != null)
			{
				return sheet;
			}
		}
		return null;
	}

	/**
	 * Scans from the last slot back; every slot must hold a sprite, but a sprite without a source
	 * is skipped.
	 */
	private static SpriteSheet findFrameIn(String name, AnimatedSprite[] roster)
	{
		if (roster == null || name == null || name.trim().length() == 0)
		{
			return null;
		}
		for (int i = roster.length - 1; i >= 0; i--)
		{
			SpriteAnimation r = roster[i].getSource();
			if (r != null)
			{
				SpriteSheet frame = r.findFrame(name);
				if (frame != null)
				{
					return frame;
				}
			}
		}
		return null;
	}

	public static SpriteAnimation findAnimation(String name)
	{
		if (name == null || name.trim().length() == 0)
		{
			return null;
		}

		World world = World.instance;
		if (world == null)
		{
			return null;
		}

		// Same search order as findFrame, but matching is by exact, case-sensitive name.
		SpriteAnimation r = findAnimationIn(name, world.roster);
		if (r != null)
		{
			return r;
		}
		if (world.level != null)
		{
			r = findAnimationIn(name, world.level.stack);
			if (r != null)
			{
				return r;
			}
		}
		//效果中查找
		if (BattleScreen.effectQueue != null)
		{
			//查找
			Vector res = BattleScreen.effectQueue;
			//如果没找到，倒序查找
			String nameTemp = name;
			SpriteAnimation r2 = null;
			if (name != null && nameTemp.trim().length() != 0 && res != null)
			{
				for (int i = res.size() - 1; i >= 0; i--)
				{
					r2 = (SpriteAnimation) res.elementAt(i);
					if (r2 != null && r2.getName().equals(nameTemp))
					{
						break;
					}
					// Reset on every miss, so r2 is non-null after the loop only when a match
					// broke out of it.
					r2 = null;
				}
			}
			if (r2 != null)
			{
				return r2;
			}
		}
		return null;
	}

	private static SpriteAnimation findAnimationIn(String name, AnimatedSprite[] roster)
	{
		if (name == null || name.trim().length() == 0 || roster == null)
		{
			return null;
		}
		for (int i = roster.length - 1; i >= 0; i--)
		{
			SpriteAnimation r = roster[i].getSource();
			if (r != null && r.getName().equals(name))
			{
				return r;
			}
		}
		return null;
	}

	public static Character[] loadWaves()
	{
		InputStream in = null;
		DataInputStream inStream = null;
		in = (new String()).getClass().getResourceAsStream("/td_c.dat");
		if (in == null)
		{
			return null;
		}
		try
		{
			inStream = new DataInputStream(in);
			// A count above 127 reads as negative, so the allocation in readWaves throws; that is
			// caught below and null is returned.
			byte count = inStream.readByte();
			return readWaves(inStream, count);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.close(in);
			GraphicsUtil.close(inStream);
		}
		return null;
	}

	private static Character[] readWaves(DataInputStream inStream, int count)
			throws IOException
	{
		Character[] chars = new Character[count];
		Character newChar = null;
		for (int i = 0; i < count; i++)
		{
			newChar = new Character();
			newChar.deserialize(inStream);
			chars[i] = newChar;
		}
		return chars;
	}

	public static Character[] filterActive(Character[] chars)
	{
		if (chars == null)
		{
			return null;
		}
		// The first pass sizes the result and the second copies in order, e.g. active A, inactive
		// B, active C gives [A, C]. Every element must be non-null.
		int count = 0;
		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i].isActive())
			{
				count++;
			}
		}
		Character[] actives = new Character[count];
		int index = 0;
		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i].isActive())
			{
				actives[index] = chars[i];
				index++;
				if (index >= count)
				{
					break;
				}
			}
		}
		return actives;
	}
	
	/**
	 * Only entries both active and enabled are kept, each wrapped in a new BattleUnit.
	 */
	public static BattleUnit[] toSpawnEntries(Character[] actives)
	{
		if (actives == null)
		{
			return null;
		}
		int count = 0;
		for (int i = 0; i < actives.length; i++)
		{
			if (actives[i].isActive() && actives[i].isEnabled() )
			{
				count++;
			}
		}
		BattleUnit[] entries = new BattleUnit[count];
		int index = 0;
		for (int i = 0; i < actives.length; i++)
		{
			if (actives[i].isActive() && actives[i].isEnabled())
			{
				entries[index] = new BattleUnit(actives[i]);//这里创建管理实例
				index++;
				if (index >= count)
				{
					break;
				}
			}
		}
		return entries;
	}

	public static TemplateRange getTower(int id)
	{
		RecordBase obj = getObjectOfType(id, (byte) 3);
		if (obj == null)
		{
			return null;
		}
		return (TemplateRange) obj;
	}
	
	public static Skill getBuff(int id)
	{
		RecordBase obj = getObjectOfType(id, (byte) 20);
		if (obj == null)
		{
			return null;
		}
		return (Skill) obj;
	}
	
	public static Card getEffect(int id)
	{
		RecordBase obj = getObjectOfType(id, (byte) 17);
		if (obj == null)
		{
			return null;
		}
		return (Card )obj;
	}


	/**
	 * Null for an unknown id and for a type mismatch, so the casts in the typed getters only see
	 * records of the requested type.
	 */
	private static RecordBase getObjectOfType(int id, byte type)
	{
		RecordBase obj = loadObject(id);
		if (obj == null)
		{
			return null;
		}
		if (obj.type != type)
		{
			return null;
		}
		return obj;
	}

	public static Vector getStageItems(Character c)
	{
		Vector vect = new Vector();
		if( levelTable == null )
		{
			return vect;
		}
		SkillInfo roleLevels = null;
		// Stops at the matching role or at a null slot; roleLevels then holds the last entry
		// examined, hence the id is checked again below.
		for( int i=0; i<levelTable.length; i++ )
		{
			roleLevels = levelTable[ i ];
			if( roleLevels == null )
			{
				break;
			}
			if( roleLevels.getRoleId() == c.index )
			{
				break;
			}
		}
		if( roleLevels == null || roleLevels.getRoleId() != c.index || roleLevels.skillLevels == null )
		{
			return vect;
		}
		short[] itemIds = null;
		// Element 0 of each row is a level; the first row whose level equals c.level is used.
		for( int i=0; i<roleLevels.skillLevels.length; i++ )
		{
			if( roleLevels.skillLevels[ i ][ 0 ] == c.level )
			{
				itemIds = roleLevels.skillLevels[ i ];
				break;
			}
		}
		if( itemIds == null )
		{
			return vect;
		}
		int count = itemIds.length;
		// Starts at 1 to skip the level: row {3, 101, 102} adds getBuff(101) and getBuff(102), and
		// an id with no buff record adds null.
		for( int i=1; i<count; i++ )
		{
			//获取物品对象
			vect.addElement( getBuff( itemIds[ i ] ) );
		}
		return vect;
	}

	/**
	 * Returns a new array with item placed before the first entry whose id is not smaller, keeping
	 * ascending order: ids [2, 5, 9] plus a new 5 stops at i = 1 and gives [2, new 5, 5, 9]. A
	 * null item or one of type 4 leaves the array unchanged.
	 */
	private static RecordBase[] insertObject(RecordBase[] items, RecordBase item)
	{
		if (item == null || item.type == 4)
		{
			return items;
		}
		RecordBase[] res = null;
		if (items == null)
		{
			res = new RecordBase[1];
			res[0] = item;
		}
		else
		{
			//找到合适位置插入，res已经对齐
			res = new RecordBase[items.length + 1];
			int index = 0;
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].getId() >= item.getId())
				{
					break;
				}
				res[i] = items[i];
				index = i + 1;
			}
			res[index] = item;
			index += 1;
			if (index < res.length)
			{
				for (int i = index; i < res.length; i++)
				{
					res[i] = items[i - 1];
				}
			}
		}
		return res;
	}

	public static void stopMidi()
	{
		if(midiPlayer==null)
			return;
		try
		{
			midiPlayer.stop();//停止时清空，重新加载和缓存
			midiPlayer.deallocate();
			midiPlayer.close();
			midiPlayer = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void replayMidi()
	{
		playMidi( currentMidi , -1 , volumeIndex );
	}
	
	//loops=1表示只播放1次
	public static void playMidi( int index , int loops , int volume )
	{
		InputStream in=null;
		try
		{
			// The volume argument is an index replaced here by its level, e.g. 2 becomes 60; an
			// index outside 0 to 3 throws and is caught below.
			volume=volumeSteps[ volume ];
			if( index < 0 )
			{
				stopMidi();
				return;
			}
			else if( volume > 0 )
			{
				// Re-requesting the track already playing does nothing, not even a volume change.
				if( ( index != currentMidi || midiPlayer==null ) )
				{
					if( midiPlayer != null )
					{
						stopMidi();
					}
					in=(new String()).getClass().getResourceAsStream("/midi/" + index + ".mid");
					if( in == null )
					{
						return;
					}
					midiPlayer = Manager.createPlayer( in , "audio/midi" );
					//注册音乐事件监听
					midiPlayer.addPlayerListener( new PlayerSoundListener() );
					// Prefetch realizes the player, which the VolumeControl lookup below needs.
					midiPlayer.prefetch();
					midiPlayer.setLoopCount( loops );
					VolumeControl volControl =(VolumeControl)((Controllable) midiPlayer ).getControl("VolumeControl");
					volControl.setLevel( volume );
					midiPlayer.start();
				}
			}
			else
			{
				stopMidi();
			}
			// Recorded even at volume 0 so setVolume can start the track later; the return for a
			// missing file skips this and keeps the previous value.
			currentMidi = index;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.close( in );
		}
	}
	
	public static void setVolume( int volumeIndex )
	{
		// The parameter shadows the field of the same name, and the field is not updated here.
		int level=volumeSteps[ volumeIndex ];
		if( midiPlayer != null )
		{
			if( level <= 0 )
			{
				stopMidi();
				return;
			}
			VolumeControl volControl = (VolumeControl)((Controllable)midiPlayer).getControl("VolumeControl");
			volControl.setLevel( level );
		}
		else if( midiPlayer == null )
		{
			// Without a player this restarts the last requested track, looping; a negative
			// currentMidi only calls stopMidi.
			playMidi( currentMidi , -1 , volumeIndex );
		}
	}
	
	public static void loadIndex()
	{
		DataInputStream inStream = null;
		InputStream in = null;
		in=(new String()).getClass().getResourceAsStream("/td_i.dat");
		if(in==null)
			return;
		inStream = new DataInputStream(in);
		try
		{
			// td_i.dat holds an int count, then count pairs of short id and int offset, then an
			// int length and the blob those offsets point into.
			int count = inStream.readInt();
			if (count <= 0)
			{
				return;
			}
			itemIds = new short[count];
			itemOffsets = new int[count];
			for (int i = 0; i < count; i++)
			{
				itemIds[i] = inStream.readShort();
				itemOffsets[i] = inStream.readInt();
			}
			itemData = new byte[inStream.readInt()];
			inStream.readFully(itemData);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.close(in);
			GraphicsUtil.close(inStream);
		}
	}

	/**
	 * 角色、装备地图
	 */
	public static BattleUnit[] loadEnemies(int[] ids)
	{
		if (ids == null || ids.length <= 0)
		{
			return null;
		}
		InputStream in = null;
		DataInputStream inStream = null;
		in=(new String()).getClass().getResourceAsStream("/td_m.dat");
		try
		{
			if (in != null)
			{
				inStream = new DataInputStream(in);
				short mapCnt = inStream.readShort();
				mapIds = new short[mapCnt];
				mapOffsets = new int[mapCnt];
				for (int i = 0; i < mapCnt; i++)
				{
					mapIds[i] = inStream.readShort();
					mapOffsets[i] = inStream.readInt();
				}
				mapData = new byte[inStream.readInt()];
				inStream.readFully(mapData);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.close(in);
			GraphicsUtil.close(inStream);
		}
		// Units follow the order of ids, one per matching map, so a repeated id gives repeated
		// units.
		Vector vect = new Vector();
		for (int i = 0; i < ids.length; i++)
		{
			for (int j = 0; j < mapIds.length; j++)
			{
				if (mapIds[j] == ids[i])
				{
					ByteArrayInputStream bais =
							new ByteArrayInputStream(mapData, mapOffsets[j], mapData.length - mapOffsets[j]);
					DataInputStream dis = new DataInputStream(bais);
					Enemy tset = new Enemy();
					try
					{
						// A record that fails to parse is skipped and the others still load.
						tset.readFrom(dis);
						vect.addElement(new BattleUnit(tset));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						GraphicsUtil.close(bais);
						GraphicsUtil.close(dis);
					}
				}
			}
		}
		// Dropped after use, so every call rereads td_m.dat.
		mapData = null;
		mapIds = null;
		mapOffsets = null;
		if (vect.size() == 0)
		{
			return null;
		}
		BattleUnit[] sets = new BattleUnit[vect.size()];
		for (int i = 0; i < sets.length; i++)
		{
			sets[i] = (BattleUnit) vect.elementAt(i);
		}
		return sets;
	}

	public static void saveGame(World mgr)
	{
		if (mgr == null)
		{
			return;
		}
		// The snapshot is taken before the state is serialized and stored under "td", the key
		// loadGame reads.
		mgr.saveSnapshot();
		GraphicsUtil.saveBytes("td", mgr.saveState().toBytes());
	}

	public static GameData loadGame()
	{
		byte[] bs = null;
		// Null when nothing is stored or when parsing fails.
		bs = GraphicsUtil.readBytes("td");
		if (bs == null)
		{
			return null;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(bs);
		DataInputStream dis = new DataInputStream(bais);
		GameData state = null;
		try
		{
			state = GameData.read(dis);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		GraphicsUtil.close(bais);
		GraphicsUtil.close(dis);
		return state;
	}

	public static String getLabel(int type)
	{
		// Types 0 to 3 map to string entries 8 to 11; any other value gives text such as
		// "error:7".
		switch (type)
		{
			case 0:
				return StringTable.getString( 8 );
			case 1:
				return StringTable.getString( 9 );
			case 2:
				return StringTable.getString( 10 );
			case 3:
				return StringTable.getString( 11 );
		}
		return "error:" + type;
	}

	/**
	 * 根据类型进行初始化一些类似工厂的类，如TemplateEntry等的一些功能
	 */
	public static RecordBase getWrappedObject(int id)
	{
		RecordBase obj = loadObject(id);
		if (obj == null)
		{
			return null;
		}
		// Only type 3 is wrapped: each call makes a new TemplateEntry around the shared cached
		// template with its own random value, narrowed to a byte; other types return the cached
		// record itself.
		switch (obj.type)
		{
			case 3:
				TemplateRange tmpl = (TemplateRange) obj;
				int count = GraphicsUtil.randomRange(tmpl.minValue, tmpl.maxValue);
				TemplateEntry entry = new TemplateEntry();
				entry.template = tmpl;
				entry.currentValue = (byte) count;
				entry.sortOrder = tmpl.sortOrder;
				return entry;
		}
		return obj;
	}

	//根据类型读取物品
	private static RecordBase readObject(DataInputStream inStream)
	{
		if (inStream == null)
		{
			return null;
		}
		RecordBase item = null;
		try
		{
			// The type byte picks the class before readFrom parses the rest; types 5 to 15 share
			// ObjectRecord, and unlisted types such as 4 return null.
			byte objType = inStream.readByte();
			switch (objType)
			{
				case 1:
					item = new Equipment(objType);
					break;
				case 2:
					item = new QuestItem(objType);
					break;
				case 3:
					item = new TemplateRange(objType);
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					item = new ObjectRecord(objType);
					break;
				case 16:
					item = new Mount( objType );
					break;
				case 17:
					item = new Card(objType);
					break;
				case 20:
					item = new Skill();
					break;
				default:
					String unknownType = "未知物品类型:" + objType;
					return null;
			}
			item.readFrom(inStream);
			return item;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static RecordBase loadObject(int id)
	{
		RecordBase item = null;
		//二分查找
		RecordBase[] array = itemsById;
		int target = id;
		if (array != null)
		{
			// Ids [2, 5, 9] with target 9: mid 1 holds 5, so low becomes 2, then mid 2 matches.
			for (int low = 0, high = array.length - 1; low <= high;)
			{
				int mid = (low + high) / 2;
				if (array[mid].getId() == target)
				{
					item = array[mid];
					break;
				}
				else if (array[mid].getId() < target)
				{
					low = mid + 1;
				}
				else
				{
					high = mid - 1;
				}
			}
		}

		if (item == null)
		{
			// On a miss the record is parsed at its offset and cached; a failed parse yields null,
			// is not cached, and is parsed again on the next call.
			int itemIndex = -1;
			itemIndex = GraphicsUtil.indexOf(itemIds, id);
			if (itemIndex < 0)
			{
				return null;
			}
			int itemOffset = itemOffsets[itemIndex];
			ByteArrayInputStream bais =
					new ByteArrayInputStream( itemData , itemOffset , itemData.length - itemOffset );
			DataInputStream inStream = new DataInputStream( bais );
			item = readObject(inStream);
			GraphicsUtil.close(bais);
			GraphicsUtil.close(inStream);
			itemsById = insertObject(itemsById, item);
		}
		return item;
	}

	public static void loadColors()
	{
		DataInputStream inStream = null;
		InputStream in=null;
		in=(new String()).getClass().getResourceAsStream("/tdcolor.dat");
		if(in==null)
			return;
		inStream = new DataInputStream(in);
		try
		{
			GameConfig.loadFrom(inStream);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.close(in);
			GraphicsUtil.close(inStream);
		}
	}
	
	public static Image loadHeadImage( int headId )
	{
		// headId 7 loads "/head_r7.png".
		return GraphicsUtil.loadImage( "/head_r" + headId + ".png" );
	}

}
