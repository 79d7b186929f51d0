package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Game data container class that loads and stores various game configuration values.
 * Uses static fields that can be accessed statically throughout the game.
 */
public final class GameConfig {
    public static short maxFatigueLimit = 999;

    public static short minStatB = 0;

    public static short maxHpLimit = 9999;

    public static short stepStat = 1;

    public static int maxDamage = 99999;

    public static short zeroStat = 0;

    public static int maxGold = 999999;

    public static short maxMpLimit = 9999;

    public static int maxAttack = 99999;

    public static byte maxLevel = 60;

    public static int maxStaminaLimit = 999999;

    public static short maxAttackLimit = 9999;

    public static short maxDefenseLimit = 9999;

    public static short maxSpeedLimit = 9999;

    public static short maxStatO = 999;

    public static short proCount = 3;

    public static short maxCombo = 3;

    public static int maxHandLevel = 5;

    public static int kindCount = 10;

    public static byte maxResistance = 99;

    // ---- Color constants ----
    public static int colorU = 15132633;

    public static int colorV = 0;

    public static int colorW = 11118732;

    public static int colorX = 16511075;

    public static int colorY = 10769179;

    public static int colorZ = 16777215;// White

    public static int colorA = 15329240;

    public static int colorB = 84337;

    public static int colorC = 15132633;

    public static int colorD = 0;// Black

    public static int colorE = 11052937;

    public static int colorF = 10769179;

    public static int colorG = 16777215;// White

    public static int colorH = 15329240;

    public static int colorI = 84337;

    public static int colorJ = 2693133;

    public static int colorK = 15132633;

    public static int colorL = 0;// Black

    public static int colorM = 2693133;

    public static int colorN = 0;// Black

    public static int colorO = 16776960;// Yellow

    public static int colorP = 0;// Black

    public static int colorQ = 16777215;// White

    public static int colorR = 16777215;// White

    public static int colorS = 16777215;// White

    public static int colorT = 16776624;

    public static int colorUa = 15132633;

    public static int colorV2 = 4528663;

    public static int colorW2 = 15593448;

    public static int colorX2 = 8808492;

    public static int colorY2 = 16776960;// Yellow

    public static int colorZ2 = 16776960;// Yellow

    public static int colorAa = 16776960;// Yellow

    public static int colorAb = 11052937;

    public static int colorAc = 15132633;

    public static int defaultColor = 0;// Black

    public static int colorAe = 0;// Black

    public static int colorAf = 11052937;

    public static int colorAg = 6249295;

    public static int colorAh = 15132633;

    public static int colorAi = 0;// Black

    public static int colorAj = 15132633;

    public static int barColor = 4471353;

    public static int colorAl = 15132633;

    public static int colorAm = 15132633;

    public static int cardColor = 11052937;

    public static int colorAo = 11052937;

    public static int colorAp = 65280;// Green

    public static int colorAq = 0;// Black

    public static int colorAr = 16711680;// Red

    public static int colorAs = 50156;

    public static int panelBackColor = 15132633;

    public static int panelTextColor = 0;// Black

    public static int colorAv = 15132633;

    public static int colorAw = 84337;

    public static int colorAx = 15329240;

    public static int colorAy = 11052937;

    public static int colorAz = 16777215;// White

    public static int colorAA = 10769179;

    public static int colorAB = 1902345;

    public static int colorAC = 16777215;// White

    public static int colorAD = 11052937;

    public static int colorAE = 5139056;

    public static int colorAF = 2901064;

    // ---- Color hex strings ----
    public static String greenHex = "#009C00";// Green text

    public static String redHex = "#ff0000";// Red text

    public static String blackHex = "#000000";// Black text

    /**
     * Loads game configuration values from a DataInputStream.
     * Reads 44 color values sequentially and applies them to UI components.
     *
     * @param in The input stream containing the serialized configuration data
     * @throws IOException If reading fails
     */
    public static void loadFrom(DataInputStream in) throws IOException {
        // With no stream, all defaults stay and the BorderedPanel colors below are not reassigned.
        if (in == null) return;

        // Read all color values from the stream
        colorU = in.readInt();
        colorV = in.readInt();
        colorW = in.readInt();

        colorX = in.readInt();
        colorY = in.readInt();
        colorZ = in.readInt();
        colorA = in.readInt();
        colorB = in.readInt();
        colorC = in.readInt();
        colorD = in.readInt();
        colorE = in.readInt();
        colorF = in.readInt();
        colorG = in.readInt();
        colorH = in.readInt();
        colorI = in.readInt();
        colorK = in.readInt();
        colorL = in.readInt();
        colorUa = in.readInt();
        colorV2 = in.readInt();
        colorW2 = in.readInt();
        colorX2 = in.readInt();
        colorAb = in.readInt();
        colorAc = in.readInt();
        defaultColor = in.readInt();
        colorAf = in.readInt();
        colorAg = in.readInt();
        colorAh = in.readInt();
        colorAi = in.readInt();
        colorAj = in.readInt();
        colorAl = in.readInt();
        colorAm = in.readInt();
        cardColor = in.readInt();
        colorAo = in.readInt();
        panelBackColor = in.readInt();
        panelTextColor = in.readInt();
        colorAv = in.readInt();
        colorAw = in.readInt();
        colorAx = in.readInt();
        colorAy = in.readInt();
        colorAz = in.readInt();
        colorAA = in.readInt();
        colorAD = in.readInt();
        colorAE = in.readInt();
        colorAF = in.readInt();

        // Apply loaded colors to UI rendering components
        BorderedPanel.highlightColor = colorT;
        BorderedPanel.shadowColor = colorUa;
        // Fresh arrays on each call replace whatever BorderedPanel held before.
        BorderedPanel.borderColors = new int[] {colorV2, colorW2, colorX2};
        BorderedPanel.innerBorderColors = new int[] {colorY2, colorZ2, colorAa};
    }
}
