/*
 * Loads one map from a resource file and holds its tile layers, blocking grid, NPCs, spawn points
 * and trigger scripts. It serves movement checks, drawing and script lookups for the world.
 * prepare reads the file and has to run before init, which loads the images. load then restores
 * NPC state from a snapshot made by serialize, and finish marks the level ready. arrange runs from
 * prepare, placeHero, drawing and updating, and rebuilds the depth-sorted stack whenever the
 * world's party array or follow flag changes. follow keeps the viewport on the leader. unload
 * frees images, while release drops all data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameView;

/**
 * 关卡：图块层、阻挡、NPC、出生点和触发脚本，读自 /lvN.dat。<br>
 * 文件：short variant, short 宽, short 高（格）, UTF 图片包（"" 为根目录的图片）,
 * byte 层数 + 每层（Sprite.readFrom 记录, byte[宽*高] 帧号，255 为空）, byte[宽*高] 阻挡（非 0 挡路）,
 * short NPC 数 + Npc.deserialize 记录, short 出生点数 + (short id, short x, short y),
 * short 脚本数 + (short 触发 id, short 长度, byte[长度])。
 */
public final class Level {
	public int levelId = -1;
	public int variant = 0;
	/** 载入完成后才可存档 */
	public boolean ready = false;
	/**
	 * Kept in file order, and the snapshot records in serialize and load are matched to NPCs by
	 * that order.
	 */
	public Npc[] npcs = null;
	/** 地图上画出的精灵（NPC 和队伍），按脚下 y 排序；同名动画从这里共用 */
	public AnimatedSprite[] stack = null;
	/** 视口左上角在地图上的像素位置 */
	public int viewX = 0;
	public int viewY = 0;
	/**
	 * Map size in tiles. Pixel sizes are these shifted left by 4.
	 */
	private int width = 0;
	private int height = 0;
	private String archiveName = "";
	private Sprite[] layers = null;
	/**
	 * One row-major byte array per layer, indexed y * width + x.
	 */
	private byte[][] cells = null;
	private byte[] blocks = null;
	private AnimatedSprite[] spawns = null;
	private Hashtable scripts = new Hashtable();
	private Character hero = null;
	/**
	 * Party array seen by the last arrange. It is compared by reference to detect a new party.
	 */
	private Character[] party = null;
	/** stack 排序前的固定次序 */
	private AnimatedSprite[] sprites = null;
	private boolean follows = false;

	public Level(int levelId) {
		this.levelId = levelId;
	}

	/**
	 * 读关卡文件
	 */
	public final void prepare() {
		// A missing file returns without reading anything, leaving layers and npcs null.
		InputStream in = (new String()).getClass().getResourceAsStream("/lv" + this.levelId + ".dat");
		if (in == null) {
			return;
		}

		DataInputStream data = new DataInputStream(in);
		try {
			this.variant = data.readShort();
			this.width = data.readShort();
			this.height = data.readShort();
			this.archiveName = data.readUTF();
			this.layers = new Sprite[data.readByte()];
			this.cells = new byte[this.layers.length][this.width * this.height];
			for (int i = 0; i < this.layers.length; ++i) {
				(this.layers[i] = new Sprite(this)).readFrom(data);
				data.readFully(this.cells[i]);
			}

			this.blocks = new byte[this.width * this.height];
			data.readFully(this.blocks);
			this.npcs = new Npc[data.readShort()];
			for (int i = 0; i < this.npcs.length; ++i) {
				(this.npcs[i] = new Npc()).deserialize(data);
			}

			this.spawns = new AnimatedSprite[data.readShort()];
			for (int i = 0; i < this.spawns.length; ++i) {
				AnimatedSprite spawn = new AnimatedSprite("");
				spawn.index = data.readShort();
				// Spawn positions are stored in tiles and shifted into pixels: tile (3,5) becomes
				// (48,80).
				spawn.pixelX = data.readShort() << 4;
				spawn.pixelY = data.readShort() << 4;
				this.spawns[i] = spawn;
			}

			for (int i = data.readShort(); i > 0; --i) {
				int triggerId = data.readShort();
				byte[] code = new byte[data.readShort()];
				data.readFully(code);
				// Scripts are keyed by trigger id, so a repeated id replaces the earlier code.
				this.scripts.put(new Integer(triggerId), code);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GraphicsUtil.close(data);
			GraphicsUtil.close(in);
		}

		// Runs even after a read error, building the sprite order from whatever NPCs were read.
		this.arrange();
	}

	/**
	 * 载入图块和 NPC 的图像，NPC 播放文件中朝向的待机动画
	 */
	public final void init() {
		// An empty archive name is passed as null, meaning images come from the resource root.
		ResourceArchive archive = ResourceArchive.open(this.archiveName.length() == 0 ? null : this.archiveName);
		for (int i = 0; i < this.layers.length; ++i) {
			this.layers[i].loadImage(archive);
		}

		for (int i = 0; i < this.npcs.length; ++i) {
			Npc npc = this.npcs[i];
			npc.reload();
			// Each NPC starts the animation whose id is its frameOffset, from frame 0, with its
			// own looping flag.
			npc.playInternal(npc.frameOffset, 0, -1, npc.looping, false);
		}
	}

	/**
	 * 恢复 serialize 保存的 NPC 状态；没有快照时保持文件里的样子
	 */
	public final void load(byte[] snapshot) {
		if (snapshot == null) {
			return;
		}

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(snapshot));
		try {
			// The leading level id byte is only used by World to pick the snapshot, so it is
			// skipped here.
			in.readByte();
			int count = in.readShort();
			// 每条是 Npc.updateMount 的记录，顺序同 npcs
			for (int i = 0; i < count && i < this.npcs.length; ++i) {
				Npc npc = this.npcs[i];
				npc.pixelX = in.readShort() << 4;
				npc.pixelY = in.readShort() << 4;
				// Flag bits: 4 visible, 2 hostile, 1 present. For example, 5 means visible and
				// present but not hostile.
				int bits = in.readByte();
				npc.visible = (bits & 4) != 0;
				npc.hostile = (bits & 2) != 0;
				npc.present = (bits & 1) != 0;
				npc.setDirection(in.readByte());
				int animId = in.readByte();
				npc.targetId = in.readByte();
				String name = in.readUTF();
				int frame = in.readByte();
				boolean flipped = in.readBoolean();
				npc.attackStyle = in.readByte();
				// The sprite is reloaded only when the saved name differs, which avoids reloading
				// unchanged images.
				if (!name.equals(npc.getName())) {
					npc.setName(name);
					npc.reload();
				}

				// A negative animation id keeps the animation started by init.
				if (animId >= 0) {
					npc.playInternal(animId, frame, -1, flipped, true);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GraphicsUtil.close(in);
		}
	}

	public final void finish() {
		this.ready = true;
	}

	/**
	 * 快照：byte 关卡 id（World 按它找快照）, short NPC 数, 每个 NPC 的 updateMount 记录
	 */
	public final byte[] serialize() {
		if (this.npcs == null) {
			return null;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// writeByte keeps only the low 8 bits of the id.
			out.writeByte(this.levelId);
			out.writeShort(this.npcs.length);
			for (int i = 0; i < this.npcs.length; ++i) {
				// Each record must have the layout that load reads, in the same NPC order.
				out.write(this.npcs[i].updateMount());
			}

			return bytes.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			GraphicsUtil.close(bytes);
			GraphicsUtil.close(out);
		}
	}

	/**
	 * 放掉图像，关卡不再可用
	 */
	public final void unload() {
		this.ready = false;
		for (int i = 0; i < this.layers.length; ++i) {
			this.layers[i].releaseImage();
		}

		for (int i = 0; i < this.npcs.length; ++i) {
			this.npcs[i].release();
		}
	}

	public final void release() {
		this.layers = null;
		this.cells = null;
		this.blocks = null;
		this.npcs = null;
		this.stack = null;
		this.sprites = null;
		this.spawns = null;
		this.scripts.clear();
		this.hero = null;
		this.party = null;
	}

	public final TileSprite findSpawn(int targetId) {
		return World.findById(this.spawns, targetId);
	}

	/**
	 * 站在格子上的 NPC，从后往前找；active 为 true 时跳过不在场（present 为 false）的
	 */
	public final Npc findNpc(int x, int y, boolean active) {
		// Searching backwards means the last NPC in file order wins when several stand on the same
		// tile.
		for (int i = this.npcs.length - 1; i >= 0; --i) {
			Npc npc = this.npcs[i];
			if (npc.getTileX() == x && npc.getTileY() == y && (npc.present || !active)) {
				return npc;
			}
		}

		return null;
	}

	public final Npc getNpc(int x, int y) {
		return this.findNpc(x, y, false);
	}

	/**
	 * 先找本关的 NPC（按 index），再找队伍名册（按角色 id）
	 */
	public final Character findCharacter(int id) {
		TileSprite unit;
		// NPC indices are searched before the roster, so an NPC sharing an id with a party member
		// shadows it.
		if ((unit = World.findById(this.npcs, id)) == null) {
			unit = World.findById(World.instance.roster, id);
		}

		return (Character) unit;
	}

	/**
	 * 队长就位：视口对准它
	 */
	public final void placeHero(Character hero) {
		// arrange runs first because it may itself set hero to the party leader. The argument then
		// takes over.
		this.arrange();
		this.hero = hero;
		this.follow();
	}

	/**
	 * 队长面前一格能否走上去
	 */
	public final boolean canMove(Character hero) {
		int[] position = hero.getTilePosition();
		return this.isFree(position[0], position[1]);
	}

	/**
	 * NPC 闲逛用：除墙、地图边和 NPC 外，队伍成员也挡路
	 */
	public final boolean isPassable(int x, int y) {
		if (!this.isFree(x, y)) {
			return false;
		}

		// Entries that are not Npc are party members, and any one of them within a tile blocks it.
		for (int i = this.stack.length - 1; i >= 0; --i) {
			if (!(this.stack[i] instanceof Npc) && covers(this.stack[i], x, y)) {
				return false;
			}
		}

		return true;
	}

	private boolean isFree(int x, int y) {
		// Tiles outside the map, or with a non-zero block byte, are never free.
		if (x < 0 || y < 0 || x >= this.width || y >= this.height || this.blocks[y * this.width + x] != 0) {
			return false;
		}

		// 踩上去触发的（目标 2）不挡路；走动中的 NPC 挡住它压到的两格
		for (int i = this.npcs.length - 1; i >= 0; --i) {
			Npc npc = this.npcs[i];
			// Absent NPCs and NPCs with target 2 never block.
			if (npc.present && npc.targetId != 2 && covers(npc, x, y)) {
				return false;
			}
		}

		return true;
	}

	private static boolean covers(TileSprite sprite, int x, int y) {
		// A sprite covers every tile within 16 px on both axes. An NPC at pixelX 24 is 8 px from
		// both tile 1 (16) and tile 2 (32), so it blocks both while moving.
		return Math.abs(sprite.pixelX - (x << 4)) < 16 && Math.abs(sprite.pixelY - (y << 4)) < 16;
	}

	/**
	 * 视口跟随队长，并推进所有精灵的动画
	 */
	public final void updateView() {
		this.follow();
		this.updateAll();
	}

	private void follow() {
		if (this.hero != null) {
			// Adding 8 centres on the middle of the leader's tile.
			this.viewX = center(this.hero.pixelX + 8, this.width << 4, GameView.screenWidth);
			this.viewY = center(this.hero.pixelY + 8, this.height << 4, GameView.screenHeight);
		}
	}

	/**
	 * 地图比屏幕小时居中，否则以 focus 为中心并停在地图边上
	 */
	private static int center(int focus, int mapSize, int viewSize) {
		if (mapSize <= viewSize) {
			// A negative offset centres a small map: a 160 px map on a 176 px screen gives -8.
			return (mapSize - viewSize) / 2;
		}

		// The view is clamped to the map: with a 320 px map, a 176 px view and focus 300, min(212,
		// 144) gives 144.
		return Math.max(0, Math.min(focus - viewSize / 2, mapSize - viewSize));
	}

	/**
	 * 推进地图上所有精灵的动画
	 */
	public final void updateAll() {
		// arrange runs first so the stack reflects current party changes and y positions before
		// each sprite updates.
		this.arrange();
		for (int i = 0; i < this.stack.length; ++i) {
			this.stack[i].update();
		}
	}

	/**
	 * NPC 闲逛一步
	 */
	public final void tick() {
		for (int i = 0; i < this.npcs.length; ++i) {
			if (this.npcs[i].present) {
				this.npcs[i].applyPending();
			}
		}
	}

	/**
	 * 画出图块层和地图上的精灵。精灵以脚下中点为原点：格子 (x, y) 上的画在 (x*16+8, y*16+16)。
	 * 画完恢复坐标原点，World 随后画的提示框和 actors 用屏幕坐标。
	 */
	public final void draw(Graphics g) {
		this.arrange();
		g.setColor(0);
		g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		// Translating lets tiles and sprites be drawn in map pixel coordinates.
		g.translate(-this.viewX, -this.viewY);
		// Shifting by 4 turns pixels into tiles, and the range is clamped to the map.
		int left = Math.max(0, this.viewX >> 4);
		int right = Math.min(this.width - 1, this.viewX + GameView.screenWidth >> 4);
		int top = Math.max(0, this.viewY >> 4);
		for (int i = 0; i < this.layers.length; ++i) {
			Sprite layer = this.layers[i];
			// 高于一格的图块底边在自己格子上，向上伸进视口
			int bottom = Math.min(this.height - 1, this.viewY + GameView.screenHeight + layer.cellHeight >> 4);
			for (int y = top; y <= bottom; ++y) {
				for (int x = left; x <= right; ++x) {
					// Frames are anchored at the tile's bottom-left: cell (2,3) is drawn at
					// (32,64).
					layer.paintFrame(g, this.cells[i][y * this.width + x], 0, x << 4, y + 1 << 4);
				}
			}
		}

		for (int i = 0; i < this.stack.length; ++i) {
			AnimatedSprite sprite = this.stack[i];
			// Absent NPCs are hidden. Party members are always drawn.
			if (!(sprite instanceof Npc) || ((Npc) sprite).present) {
				sprite.draw(g, sprite.pixelX + 8, sprite.pixelY + 16);
			}
		}

		// Restores the origin so later screen-space drawing is unaffected.
		g.translate(this.viewX, this.viewY);
	}

	/**
	 * 队伍变了（入队、离队、跟随开关）时重排精灵表；每次从 NPC、跟随者、队长的固定次序按 y 稳定排序：
	 * 靠下的后画、压在上面，同一行时队长在最上面
	 */
	private void arrange() {
		World world = World.instance;
		if (this.sprites == null || world.party != this.party || world.partyFollows != this.follows) {
			this.party = world.party;
			this.follows = world.partyFollows;
			// When following, the whole party is shown. Otherwise only the leader is shown, or no
			// one if the party is empty.
			int shown = this.party == null ? 0 : (this.follows ? this.party.length : Math.min(1, this.party.length));
			this.sprites = new AnimatedSprite[this.npcs.length + shown];
			System.arraycopy(this.npcs, 0, this.sprites, 0, this.npcs.length);
			for (int i = 0; i < shown; ++i) {
				// Party members fill the end of the array in reverse: party [A,B,C] with two NPCs
				// gives [n0,n1,C,B,A], so the leader comes last.
				this.sprites[this.sprites.length - 1 - i] = this.party[i];
			}

			if (shown > 0) {
				// The leader becomes the viewport focus whenever the order is rebuilt.
				this.hero = this.party[0];
			}

			this.stack = new AnimatedSprite[this.sprites.length];
		}

		// Insertion sort from the fixed order on every call. Strict > keeps equal rows in fixed
		// order: y 32, 16, 32 sorts to 16, the first 32, then the second 32, so the leader is
		// drawn last on ties.
		for (int i = 0; i < this.sprites.length; ++i) {
			AnimatedSprite sprite = this.sprites[i];
			int j = i - 1;
			for (; j >= 0 && this.stack[j].pixelY > sprite.pixelY; --j) {
				this.stack[j + 1] = this.stack[j];
			}

			this.stack[j + 1] = sprite;
		}
	}

	/**
	 * 本关该触发点的脚本，每次从第一条指令开始；没有则为 null
	 */
	public final Script getScript(int triggerId, World world) {
		byte[] code = (byte[]) this.scripts.get(new Integer(triggerId));
		return code == null ? null : new Script(world, code);
	}

	/**
	 * 从图片包（为 null 时从资源根目录）读图。有遮罩图时，遮罩每点的亮度（蓝色分量）作不透明度，
	 * 遮罩须与原图同大小。
	 */
	public final Image loadImage(String file, String mask, ResourceArchive archive) {
		Image image = archive != null ? archive.getImage(file) : GraphicsUtil.loadImage("/" + file);
		Image alpha;
		// Without a mask, or when the mask image is missing, the plain image is returned.
		if (image == null || mask == null || mask.length() == 0 || (alpha = archive != null ? archive.getImage(mask) : GraphicsUtil.loadImage("/" + mask)) == null) {
			return image;
		}

		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		int[] opacity = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		alpha.getRGB(opacity, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; ++i) {
			// The mask's low byte (blue) becomes the alpha: a white mask pixel gives full opacity,
			// and black gives full transparency.
			rgb[i] = (opacity[i] & 0xff) << 24 | rgb[i] & 0xffffff;
		}

		return Image.createRGBImage(rgb, w, h, true);
	}
}
