/*
 * Base for map sprites that keep a pixel position and a facing direction on a 16-pixel tile grid.
 * Directions 0 to 3 step +x, -x, +y and -y in move() and getTilePosition(). The value 4 stands for
 * no direction and is what opposite() and turn() return for inputs outside 0 to 3. Subclasses
 * supply draw().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TileSprite {

   /**
    * Turn codes accepted by turn(); any other code yields 4.
    */
   private static byte TURN_RIGHT = 1;
   private static byte TURN_LEFT = 2;
   /**
    * Cycle order for turn(). A right turn moves one step forward in this array and a left turn one
    * step back, wrapping at the ends.
    */
   private static byte[] TURN_ORDER = new byte[]{3, 0, 2, 1};
   public short index = -1;
   public byte kind = -1;
   public int pixelX = 0;
   public int pixelY = 0;
   public int width = 0;
   public int height = 0;
   /**
    * Starts at 4. setDirection() cannot restore 4 once a direction from 0 to 3 has been set.
    */
   protected int direction = 4;
   public boolean visible = true;
   public int idleDirection = 4;


   public TileSprite(byte kind) {
      this.kind = kind;
   }

   /**
    * Values outside 0 to 3 are ignored, and the previous direction is kept.
    */
   public final void setDirection(int direction) {
      if(direction >= 0 && direction <= 3) {
         this.direction = direction;
      }
   }

   public final int getDirection() {
      return this.direction;
   }

   /**
    * Moves by distance pixels along the given direction. Any other direction leaves the position
    * unchanged.
    */
   public final void move(int direction, int distance) {
      switch(direction) {
      case 0:
         this.pixelX += distance;
         return;
      case 1:
         this.pixelX -= distance;
         return;
      case 2:
         this.pixelY += distance;
         return;
      case 3:
         this.pixelY -= distance;
      default:
      }
   }

   // Tile in front of the sprite in its current direction
   public final int[] getTilePosition() {
      // With pixelX 40, pixelY 20 and direction 0, the sprite stands on tile (2, 1) and the result
      // is (3, 1).
      int tileX = this.pixelX / 16;
      int tileY = this.pixelY / 16;
      switch(this.direction) {
      case 0:
         ++tileX;
         break;
      case 1:
         --tileX;
         break;
      case 2:
         ++tileY;
         break;
      case 3:
         --tileY;
      }

      return new int[]{tileX, tileY};
   }

   public final int getTileX() {
      return this.pixelX / 16;
   }

   public final int getTileY() {
      return this.pixelY / 16;
   }

   public abstract void draw(Graphics graphics, int x, int y);

   /**
    * Swaps 0 with 1 and 2 with 3; any other value gives 4.
    */
   public static byte opposite(int direction) {
      byte result;
      switch(direction) {
      case 0:
         result = 1;
         break;
      case 1:
         result = 0;
         break;
      case 2:
         result = 3;
         break;
      case 3:
         result = 2;
         break;
      default:
         result = 4;
      }

      return result;
   }

   public static int turn(int direction, int turnType) {
      int position = 0;

      // Finds the direction's position in TURN_ORDER. Reaching position 4 means the value is not a
      // direction.
      for(position = 0; position < TURN_ORDER.length && direction != TURN_ORDER[position]; ++position) {
         ;
      }

      if(position >= TURN_ORDER.length) {
         return 4;
      } else if(turnType == TURN_RIGHT) {
         // For example, turning right from 3 (position 0) gives position 1, which is direction 0.
         // Turning left from 3 wraps to position 3, which is direction 1.
         position = (position + 1) % TURN_ORDER.length;
         return TURN_ORDER[position];
      } else if(turnType == TURN_LEFT) {
         position = (position - 1 + TURN_ORDER.length) % TURN_ORDER.length;
         return TURN_ORDER[position];
      } else {
         return 4;
      }
   }

   /**
    * Distance between the two sprites' pixel positions as computed by GraphicsUtil.distance, or 0
    * if either sprite is null.
    */
   public static int distanceBetween(TileSprite first, TileSprite second) {
      if(first != null && second != null) {
         return GraphicsUtil.distance(first.pixelX, first.pixelY, second.pixelX, second.pixelY);
      }
      return 0;
   }
}
