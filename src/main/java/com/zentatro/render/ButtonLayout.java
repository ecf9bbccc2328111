/*
 * Defines every touchable or drawable rectangle of the interface as a HitRegion in one shared
 * atlas coordinate space, all built once in the static initializer. Each region goes through
 * registerRegion, which hands out the next sequential id, appends the region to the shared list
 * and, when a key code of zero or more is given, indexes it in a sparse array. regionForKey reads
 * that index to turn a character into its region, and scaleRegions walks the list to resize every
 * region's bounds for the current screen. Java class initialization runs the static block before
 * either method can be used.
 */
package com.zentatro.render;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

public final class ButtonLayout {
   /**
    * Every registered region in creation order. scaleRegions iterates only this list, so a region
    * built without registerRegion would never be rescaled.
    */
   private static final ArrayList regions;
   /**
    * Next id to hand out. It starts at 1 and grows by one per registration, so ids follow the
    * order of the assignments in the static block: mainScreen gets 1, topRightPanel 2, and so on.
    */
   private static int nextRegionId;
   /**
    * Maps an int key code to its region. Only regions registered with a key of zero or more appear
    * here. Because SparseArray.put replaces an existing entry, a later registration with the same
    * key would shadow the earlier one.
    */
   private static final SparseArray regionsByKey;
   /**
    * Left area spanning 794 by 800 atlas units. EffectsView uses it as the region of its root
    * overlay WidgetGroup.
    */
   public static final HitRegion mainScreen;
   public static final HitRegion topRightPanel;
   public static final HitRegion topRightKnob;
   public static final HitRegion topRightSwitchA;
   public static final HitRegion topRightSwitchB;
   public static final HitRegion midPanel;
   public static final HitRegion midKnobA;
   public static final HitRegion midSwitchA;
   public static final HitRegion midSwitchB;
   public static final HitRegion lowPanel;
   public static final HitRegion lowKnobA;
   public static final HitRegion lowSwitchA;
   public static final HitRegion lowSwitchB;
   public static final HitRegion leftPanel;
   public static final HitRegion centerPanel;
   public static final HitRegion leftSubPanel;
   public static final HitRegion smallButtonA;
   public static final HitRegion smallButtonB;
   public static final HitRegion leftTab;
   public static final HitRegion rightKnobA;
   public static final HitRegion rightKnobB;
   public static final HitRegion bottomKnobA;
   public static final HitRegion bottomKnobB;
   public static final HitRegion leftCenterBox;
   public static final HitRegion bottomMidBox;
   public static final HitRegion bottomKnobC;
   public static final HitRegion bottomKnobD;
   public static final HitRegion bottomStrip;
   public static final HitRegion bottomMidBar;
   public static final HitRegion smallLeftBox;
   public static final HitRegion smallLeftBox2;
   public static final HitRegion ledArea;
   public static final HitRegion cellA;
   public static final HitRegion cellB;
   public static final HitRegion cellC;
   public static final HitRegion cellD;
   public static final HitRegion cellE;
   public static final HitRegion cellF;
   public static final HitRegion cellG;
   public static final HitRegion ledButtonA;
   public static final HitRegion arrowLeft;
   public static final HitRegion arrowRight;
   public static final HitRegion miniA;
   public static final HitRegion indicatorDot;
   public static final HitRegion indicatorDotAlt;
   public static final HitRegion rightBarA;
   public static final HitRegion rightBarB;
   public static final HitRegion barC;
   public static final HitRegion barD;
   public static final HitRegion barE;
   public static final HitRegion barF;
   public static final HitRegion barG;
   public static final HitRegion barH;
   public static final HitRegion barI;
   public static final HitRegion barJ;
   public static final HitRegion iconA;
   public static final HitRegion iconB;
   public static final HitRegion sliderTrack;
   public static final HitRegion iconC;
   public static final HitRegion iconD;
   public static final HitRegion iconE;
   public static final HitRegion iconF;
   /**
    * sideKey1 to sideKey26 carry the consecutive key codes 65 to 90, so regionForKey can reach
    * each one by the character with that code.
    */
   public static final HitRegion sideKey1;
   public static final HitRegion sideKey2;
   public static final HitRegion sideKey3;
   public static final HitRegion sideKey4;
   public static final HitRegion sideKey5;
   public static final HitRegion sideKey6;
   public static final HitRegion sideKey7;
   public static final HitRegion sideKey8;
   public static final HitRegion sideKey9;
   public static final HitRegion sideKey10;
   public static final HitRegion sideKey11;
   public static final HitRegion sideKey12;
   public static final HitRegion sideKey13;
   public static final HitRegion sideKey14;
   public static final HitRegion sideKey15;
   public static final HitRegion sideKey16;
   public static final HitRegion sideKey17;
   public static final HitRegion sideKey18;
   public static final HitRegion sideKey19;
   public static final HitRegion sideKey20;
   public static final HitRegion sideKey21;
   public static final HitRegion sideKey22;
   public static final HitRegion sideKey23;
   public static final HitRegion sideKey24;
   public static final HitRegion sideKey25;
   public static final HitRegion sideKey26;
   /**
    * padKey1 to padKey26 carry the consecutive key codes 97 to 122. The first seventeen are given
    * by width and height, the rest by corners.
    */
   public static final HitRegion padKey1;
   public static final HitRegion padKey2;
   public static final HitRegion padKey3;
   public static final HitRegion padKey4;
   public static final HitRegion padKey5;
   public static final HitRegion padKey6;
   public static final HitRegion padKey7;
   public static final HitRegion padKey8;
   public static final HitRegion padKey9;
   public static final HitRegion padKey10;
   public static final HitRegion padKey11;
   public static final HitRegion padKey12;
   public static final HitRegion padKey13;
   public static final HitRegion padKey14;
   public static final HitRegion padKey15;
   public static final HitRegion padKey16;
   public static final HitRegion padKey17;
   public static final HitRegion padKey18;
   public static final HitRegion padKey19;
   public static final HitRegion padKey20;
   public static final HitRegion padKey21;
   public static final HitRegion padKey22;
   public static final HitRegion padKey23;
   public static final HitRegion padKey24;
   public static final HitRegion padKey25;
   public static final HitRegion padKey26;
   /**
    * These keyed regions have non-consecutive codes. ctrlKey5 doubles as the fallback in
    * regionForKey, and ctrlKey6 and ctrlKey7 are marked repeatable by registerRegion.
    */
   public static final HitRegion ctrlKey1;
   public static final HitRegion ctrlKey2;
   public static final HitRegion ctrlKey3;
   public static final HitRegion ctrlKey4;
   public static final HitRegion ctrlKey5;
   public static final HitRegion ctrlKey6;
   public static final HitRegion ctrlKey7;
   public static final HitRegion ctrlKey8;
   public static final HitRegion ctrlKey9;
   public static final HitRegion ctrlKey10;
   public static final HitRegion ctrlKey11;
   public static final HitRegion ctrlKey12;
   public static final HitRegion ctrlKey13;
   public static final HitRegion ctrlKey14;
   public static final HitRegion ctrlKey15;
   public static final HitRegion ctrlKey16;
   public static final HitRegion ctrlKey17;
   public static final HitRegion ctrlKey18;
   public static final HitRegion ctrlKey19;
   public static final HitRegion touchDot;

   static {
      // These three must be assigned before the first createRegion call, because registerRegion
      // writes to all of them. Static code runs in textual order, so moving these lines below the
      // region assignments would throw NullPointerException.
      regions = new ArrayList();
      nextRegionId = 1;
      regionsByKey = new SparseArray();
      // Corner form: left, top, right and bottom, with no key. Regions made this way can be
      // hit-tested or drawn but are never found through regionForKey.
      mainScreen = createRegion(0, 0, 794, 800);
      topRightPanel = createRegion(800, 0, 995, 348);
      topRightKnob = createRegion(1002, 0, 1201, 352);
      topRightSwitchA = createRegion(1202, 0, 1399, 350);
      topRightSwitchB = createRegion(1402, 0, 1601, 352);
      midPanel = createRegion(800, 349, 997, 694);
      midKnobA = createRegion(1004, 353, 1197, 692);
      midSwitchA = createRegion(1201, 352, 1396, 694);
      midSwitchB = createRegion(1404, 354, 1599, 697);
      lowPanel = createRegion(802, 702, 1001, 1042);
      lowKnobA = createRegion(1004, 703, 1198, 1044);
      lowSwitchA = createRegion(1201, 704, 1396, 1046);
      lowSwitchB = createRegion(1402, 704, 1600, 1054);
      leftPanel = createRegion(0, 802, 180, 1153);
      centerPanel = createRegion(358, 922, 554, 1090);
      leftSubPanel = createRegion(180, 804, 354, 995);
      smallButtonA = createRegion(72, 1218, 112, 1258);
      smallButtonB = createRegion(115, 1219, 153, 1258);
      leftTab = createRegion(4, 1162, 179, 1208);
      rightKnobA = createRegion(1476, 1055, 1588, 1178);
      rightKnobB = createRegion(1346, 1054, 1444, 1180);
      bottomKnobA = createRegion(1102, 1152, 1198, 1273);
      bottomKnobB = createRegion(962, 1151, 1084, 1274);
      leftCenterBox = createRegion(356, 803, 466, 910);
      bottomMidBox = createRegion(836, 1166, 941, 1271);
      bottomKnobC = createRegion(715, 1172, 818, 1275);
      bottomKnobD = createRegion(598, 1174, 702, 1276);
      bottomStrip = createRegion(184, 1194, 585, 1270);
      bottomMidBar = createRegion(370, 1100, 771, 1174);
      smallLeftBox = createRegion(184, 998, 340, 1032);
      smallLeftBox2 = createRegion(188, 1044, 356, 1094);
      // Size form: ledArea starts at (202, 1101) and is 124 by 39, so it spans 202 to 326 across
      // and 1101 to 1140 down. Key -1 keeps it out of the key index.
      ledArea = createRegionSized(202, 1101, 124, 39, -1);
      cellA = createRegion(610, 806, 776, 842);
      cellB = createRegion(596, 848, 771, 909);
      cellC = createRegion(610, 914, 783, 942);
      cellD = createRegion(557, 956, 792, 1019);
      cellE = createRegion(558, 1018, 699, 1075);
      cellF = createRegion(706, 1046, 856, 1088);
      cellG = createRegion(786, 1103, 964, 1154);
      ledButtonA = createRegionSized(193, 1144, 172, 43, -1);
      arrowLeft = createRegion(1, 1212, 71, 1268);
      arrowRight = createRegion(1, 1212, 71, 1268);
      miniA = createRegion(465, 803, 517, 857);
      indicatorDot = createRegion(464, 862, 518, 914);
      indicatorDotAlt = createRegion(526, 805, 582, 860);
      rightBarA = createRegion(979, 1050, 1044, 1144);
      rightBarB = createRegion(1253, 1182, 1317, 1276);
      barC = createRegion(1048, 1050, 1113, 1145);
      barD = createRegion(1325, 1182, 1390, 1276);
      barE = createRegion(1118, 1050, 1182, 1144);
      barF = createRegion(1395, 1181, 1460, 1276);
      barG = createRegion(1187, 1048, 1252, 1144);
      barH = createRegion(1463, 1179, 1523, 1273);
      barI = createRegion(1254, 1049, 1320, 1144);
      barJ = createRegion(1531, 1180, 1596, 1275);
      iconA = createRegionSized(1712, 1052, 24, 24, -1);
      iconB = createRegionSized(1715, 1078, 21, 22, -1);
      sliderTrack = createRegionSized(1786, 805, 9, 323, -1);
      iconC = createRegionSized(1718, 1104, 26, 24, -1);
      iconD = createRegionSized(1744, 814, 26, 24, -1);
      iconE = createRegionSized(1744, 851, 26, 24, -1);
      iconF = createRegionSized(1744, 887, 26, 24, -1);
      // Keyed regions given by corners call registerRegion directly. sideKey1 covers 1604 to 1656
      // across and 0 to 56 down, and answers to key 65.
      sideKey1 = registerRegion(1604, 0, 1656, 56, 65);
      sideKey2 = registerRegion(1608, 59, 1653, 116, 66);
      sideKey3 = registerRegion(1604, 121, 1655, 179, 67);
      sideKey4 = registerRegion(1606, 182, 1658, 241, 68);
      sideKey5 = registerRegion(1604, 242, 1650, 301, 69);
      sideKey6 = registerRegion(1606, 304, 1650, 364, 70);
      sideKey7 = registerRegion(1604, 364, 1660, 426, 71);
      sideKey8 = registerRegion(1607, 426, 1657, 486, 72);
      sideKey9 = registerRegion(1604, 487, 1632, 546, 73);
      sideKey10 = registerRegion(1606, 550, 1644, 612, 74);
      sideKey11 = registerRegion(1608, 614, 1658, 674, 75);
      sideKey12 = registerRegion(1609, 676, 1650, 735, 76);
      sideKey13 = registerRegion(1606, 734, 1662, 793, 77);
      sideKey14 = registerRegion(1604, 793, 1654, 853, 78);
      sideKey15 = registerRegion(1604, 854, 1662, 915, 79);
      sideKey16 = registerRegion(1604, 915, 1652, 972, 80);
      sideKey17 = registerRegion(1603, 973, 1660, 1035, 81);
      sideKey18 = registerRegion(1606, 1036, 1656, 1095, 82);
      sideKey19 = registerRegion(1604, 1094, 1651, 1155, 83);
      sideKey20 = registerRegion(1604, 1155, 1654, 1215, 84);
      sideKey21 = registerRegion(1605, 1214, 1656, 1277, 85);
      sideKey22 = registerRegion(1658, 2, 1714, 62, 86);
      sideKey23 = registerRegion(1655, 66, 1734, 126, 87);
      sideKey24 = registerRegion(1660, 128, 1715, 187, 88);
      sideKey25 = registerRegion(1660, 190, 1714, 250, 89);
      sideKey26 = registerRegion(1658, 251, 1708, 312, 90);
      // Size form with a key. padKey1 starts at (1660, 314) and is 42 by 46, so it ends at (1702,
      // 360).
      padKey1 = createRegionSized(1660, 314, 42, 46, 97);
      padKey2 = createRegionSized(1662, 365, 39, 61, 98);
      padKey3 = createRegionSized(1660, 428, 40, 46, 99);
      padKey4 = createRegionSized(1658, 476, 40, 59, 100);
      padKey5 = createRegionSized(1653, 542, 43, 46, 101);
      padKey6 = createRegionSized(1660, 592, 28, 60, 102);
      padKey7 = createRegionSized(1659, 654, 41, 62, 103);
      padKey8 = createRegionSized(1664, 717, 41, 60, 104);
      padKey9 = createRegionSized(1668, 789, 34, 58, 105);
      padKey10 = createRegionSized(1667, 789, 26, 75, 106);
      padKey11 = createRegionSized(1666, 866, 38, 61, 107);
      padKey12 = createRegionSized(1670, 929, 17, 61, 108);
      padKey13 = createRegionSized(1670, 997, 60, 45, 109);
      padKey14 = createRegionSized(1670, 1044, 40, 44, 110);
      padKey15 = createRegionSized(1670, 1092, 43, 46, 111);
      padKey16 = createRegionSized(1666, 1142, 40, 60, 112);
      padKey17 = createRegionSized(1666, 1202, 39, 60, 113);
      // The rest of the pad keys switch back to corners with keys, continuing the code sequence
      // from 114.
      padKey18 = registerRegion(1724, 8, 1753, 55, 114);
      padKey19 = registerRegion(1758, 8, 1795, 56, 115);
      padKey20 = registerRegion(1740, 68, 1768, 129, 116);
      padKey21 = registerRegion(1716, 135, 1754, 181, 117);
      padKey22 = registerRegion(1756, 135, 1798, 180, 118);
      padKey23 = registerRegion(1724, 186, 1786, 231, 119);
      padKey24 = registerRegion(1710, 235, 1752, 280, 120);
      padKey25 = registerRegion(1756, 236, 1796, 296, 121);
      padKey26 = registerRegion(1715, 304, 1756, 348, 122);
      // Size-form control keys. Their key codes are listed individually rather than in a run, so
      // each entry must be checked on its own when remapping.
      ctrlKey1 = createRegionSized(1716, 351, 48, 13, 95);
      ctrlKey2 = createRegionSized(1717, 374, 24, 56, 58);
      ctrlKey3 = createRegionSized(1750, 374, 32, 43, 45);
      ctrlKey4 = createRegionSized(1720, 396, 27, 26, 46);
      ctrlKey5 = createRegionSized(1753, 399, 24, 42, 32);
      ctrlKey6 = createRegionSized(1710, 808, 27, 76, 40);
      ctrlKey7 = createRegionSized(1710, 908, 29, 76, 41);
      ctrlKey8 = createRegionSized(1710, 1142, 49, 61, 35);
      ctrlKey9 = createRegionSized(1718, 1206, 35, 70, 63);
      ctrlKey10 = createRegionSized(1710, 446, 30, 60, 49);
      ctrlKey11 = createRegionSized(1750, 446, 42, 62, 50);
      ctrlKey12 = createRegionSized(1710, 521, 39, 61, 51);
      ctrlKey13 = createRegionSized(1750, 520, 42, 60, 52);
      ctrlKey14 = createRegionSized(1708, 594, 41, 62, 53);
      ctrlKey15 = createRegionSized(1750, 594, 42, 62, 54);
      ctrlKey16 = createRegionSized(1707, 668, 43, 61, 55);
      ctrlKey17 = createRegionSized(1753, 668, 39, 62, 56);
      ctrlKey18 = createRegionSized(1710, 742, 40, 62, 57);
      ctrlKey19 = createRegionSized(1752, 742, 40, 62, 48);
      // Registered last, so it receives the highest id. It sits at the atlas origin with a 5 by 5
      // size.
      touchDot = createRegion(0, 0, 5, 5);
   }

   // Unknown characters fall back to the space region
   public static HitRegion regionForKey(char key) {
      // The char is widened to its int code for the SparseArray lookup, so a region is found only
      // by the character whose code equals the key it was registered with.
      HitRegion region = (HitRegion)regionsByKey.get(key);
      if (region == null) {
         region = ctrlKey5;
      }

      return region;
   }

   /**
    * Forwards the corners with key -1, which registerRegion treats as no key.
    */
   private static HitRegion createRegion(int left, int top, int right, int bottom) {
      return registerRegion(left, top, right, bottom, -1);
   }

   /**
    * Turns width and height into right and bottom edges. For example, iconA at (1712, 1052) with
    * size 24 by 24 ends at (1736, 1076).
    */
   private static HitRegion createRegionSized(int left, int top, int width, int height, int key) {
      int right = left + width;
      return registerRegion(left, top, right, top + height, key);
   }

   /**
    * Recomputes every region's bounds for a screen of width by height pixels. Before the extra
    * multipliers, the factors are width/900 and height/1280. Only bounds change: rect and normRect
    * keep their atlas values, and an override rectangle on a region still wins in getActiveRect.
    */
   public static void scaleRegions(int width, int height) {
      // At 720 by 1280, scaleX is 2 × 720 / 1800 = 0.8, and with the 1.14 multiplier below it
      // becomes about 0.912. scaleY is 1.0, which becomes 1.6, so a 100 by 50 region ends up with
      // 91 by 80 bounds after truncation.
      float scaleX = 2.0F * (float)width / 1800.0F;
      float scaleY = (float)height / 1280.0F;
      Iterator iterator = regions.iterator();

      while(iterator.hasNext()) {
         ((HitRegion)iterator.next()).scaleBounds(scaleX * 1.14F, scaleY * 1.6F);
      }

   }

   /**
    * The single construction path for all regions. It assigns the current id, then advances the
    * counter, so no two regions share an id.
    */
   private static HitRegion registerRegion(int left, int top, int right, int bottom, int key) {
      HitRegion region = new HitRegion(nextRegionId, (float)left, (float)top, (float)right, (float)bottom);
      ++nextRegionId;
      regions.add(region);
      // Key 0 is accepted. Only negative keys, such as the -1 passed from createRegion and most
      // size-form calls, stay out of the index.
      if (key >= 0) {
         regionsByKey.put(key, region);
      }

      // Six fixed key codes mark their region repeatable. An unkeyed region can never match,
      // because -1 is not among them.
      if (key == 121 || key == 112 || key == 113 || key == 103 || key == 40 || key == 41) {
         region.repeatable = true;
      }

      return region;
   }
}
