import java.util.Random;

public final class BattleEngine {

  /** 地图宽度 */
  byte mapWidth;

  /** 地图高度 */
  byte mapHeight;

  byte flagC;

  private byte[] orderV = new byte[3];

  private byte phase;

  byte[] cellTimers = new byte[400];

  byte[] outBufferF = new byte[400];

  byte[] bandEnergy = new byte[60];

  byte[] bandMask = new byte[60];

  /** 按类型索引的填充半径 */
  byte[] codeR;

  /** 当前一方 (0 或 1) */
  private int channel;

  /** 当前单元索引 */
  private int currentCell;

  /** 随机数引擎 */
  private Random rng;

  Random random;

  /** 位图层索引 */
  private byte layer;

  /** 每类桶在 8×8 网格中的链表头 */
  private byte[][][] blockTable = new byte[5][8][8];

  /** 链表下一节点索引 */
  private byte[][] bucketNext = new byte[5][50];

  /** searchBest 中遍历的桶类型 */
  private int limitC;

  /** 正在扫描的网格列 */
  private int curX;

  /** 正在扫描的网格行 */
  private int curY;

  /** 当前扫描的桶类型 */
  int moveCount;

  /** 当前链表节点 */
  private int cellHead;

  /** 当前候选单元索引 */
  private int cellIndex;

  /** 最佳候选代价 */
  private int bestCost;

  /** 候选距离代价 (距搜索中心) */
  private int cost;

  /** 候选的 X 与 Y 坐标 */
  private int limitJ, limitK;

  /** 候选相对搜索中心的偏移 (L, M) 与网格搜索范围 (N..Q) */
  private int bitL, bitM, bitN, bitO, bitP, bitQ;

  /** 最佳候选坐标 X Y 及其索引 (或累加值) */
  private int bestX, bestY, bestCost2;

  /** bitU: 方向过滤参数; bitV: 行循环计数 */
  private int bitU, bitV;

  /** bitW: 32 位字索引; bitX: 该字中的掩码 */
  private int bitW, bitX;

  /** 填充条宽度 */
  private int bitY;

  /** 11 个固定边界值 */
  private short[] bandEdges = new short[] {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793,
      1802, 1811};

  AppContext context;

  ChatScreen screen;

  short[][] fixedTable;

  private byte[] lookupTable;

  private short[] offsets;

  private byte[] cellData;
  private byte[][] costTable2;

  private byte[][] contextBytes;

  boolean finished;

  /**
   * 重建所有类型的 8×8 网格桶链表。
   */
  private void initBuckets() {
    try {
      // 步骤 1: 把所有的 blockTable 链表头设为 -1
      for (int k = 0; k < 5; k++)
        for (int row = 0; row < 8; row++)
          for (int col = 0; col < 8; col++)
            blockTable[k][row][col] = -1;

      // 步骤 2: 遍历前两类 (g=0,1) 和后两类 (g=2,3) 桶
      for (int g = 0; g < 4; g++) {
        int type = g;
        int xOffset = type < 2 ? 0 : 5252; // 前两类 X 偏移 0 后两类 X 偏移 5252
        int yOffset = type < 2 ? 101 : 5353; // 前两类 Y 偏移 101 后两类 Y 偏移 5353
        int FlagOffset = type < 2 ? 1616 : 5454; // 前两类 Flag 偏移 1616 后两类 Flag 偏移 5454

        int begin = lookupTable[offsets[10] + g];
        int end = lookupTable[offsets[11] + g];
        for (int cell = begin; cell <= end; cell++) {
          // (b + 1) & 0xff is 0 for -1 and 1 for 0, so only flags other than 0 and -1 are
          // bucketed.
          if ((cellData[FlagOffset + cell] + 1 & 0xff) > 1) {
            // 使用 'g' 作为第一个维度
            int currCellCenterColumn = cellData[xOffset + cell] >> 4;
            int currCellCenterRow = cellData[yOffset + cell] >> 4;

            // Indices are relative to the class start from lookupTable. addToBucket and
            // removeFromBucket must subtract the same start, or links point at the wrong cells.
            int adjusted = cell - begin;
            bucketNext[g][adjusted] = blockTable[g][currCellCenterRow][currCellCenterColumn];
            blockTable[g][currCellCenterRow][currCellCenterColumn] = (byte) adjusted;
          }
        }
      }

    } catch (Exception e) {

    }
  }

  /**
   * 将单元加入其所在的 8×8 网格桶 (链表头插法)。
   *
   * @param cell 单元索引 (正数用前两类桶, 负数用后两类桶)
   */
  final void addToBucket(int cell) {
    int xOffset = 0;
    int yOffset = 0;
    int FlagOffset = 0;

    try {
      int i;
      int currCellCenterColumn;
      int currCellCenterRow;
      if (cell > 0) {
        // Cells 1..50 map to type 0 and 51..100 to type 1. A negative cell selects the same split
        // among types 2 and 3.
        i = (cell - 1) / 50; // 维度 0 或维度 1
        currCellCenterColumn = cellData[cell + 0] >> 4;
        currCellCenterRow = cellData[cell + 101] >> 4;
      } else {
        cell = -cell;
        i = (cell - 1) / 50 + 2; // 维度 2 或维度 3
        currCellCenterColumn = cellData[cell + 5252] >> 4;
        currCellCenterRow = cellData[cell + 5353] >> 4;
      }
      int adjusted = cell - lookupTable[offsets[10] + i];
      bucketNext[i][adjusted] = blockTable[i][currCellCenterRow][currCellCenterColumn]; // 链表头插法
      blockTable[i][currCellCenterRow][currCellCenterColumn] = (byte) adjusted;
    } catch (Exception e) {

    }
  }

  /**
   * 将单元从其所在的 8×8 网格桶中移除 (与 addToBucket 配对)。
   *
   * @param cell 单元索引 (正数用前两类桶, 负数用后两类桶)
   */
  private void removeFromBucket(int cell) {
    int xOffset = 0;
    int yOffset = 0;
    int FlagOffset = 0;

    int i;
    int currCellCenterColumn;
    int currCellCenterRow;
    if (cell > 0) {
      i = (cell - 1) / 50;
      currCellCenterColumn = cellData[cell + 0] >> 4;
      currCellCenterRow = cellData[cell + 101] >> 4;
    } else {
      cell = -cell;
      i = (cell - 1) / 50 + 2; // 维度 2 或维度 3
      currCellCenterColumn = cellData[cell + 5252] >> 4;
      currCellCenterRow = cellData[cell + 5353] >> 4;
    }
    int adjusted = cell - lookupTable[offsets[10] + i];

    // If the cell is not found in the list, the list is left unchanged. Its own next link is still
    // cleared to -1.
    if (blockTable[i][currCellCenterRow][currCellCenterColumn] == adjusted) {
      blockTable[i][currCellCenterRow][currCellCenterColumn] = bucketNext[i][adjusted];
    } else {
      byte t = blockTable[i][currCellCenterRow][currCellCenterColumn];
      while (t != -1 && bucketNext[i][t] != adjusted) {
        t = bucketNext[i][t];
      }
      if (t != -1)
        bucketNext[i][t] = bucketNext[i][adjusted];
    }
    bucketNext[i][adjusted] = -1;
  }

  /**
   * 在当前单元周围的对方后两类桶中搜索最佳候选, 找到后把结果写回当前单元的数据。
   *
   * @param flag contextBytes[1] 中搜索半径的索引
   */
  private void searchBest(byte flag) {
    byte hint = contextBytes[1][flag];

    setBounds(cellData[5252 + currentCell], cellData[5353 + currentCell], hint);

    // Scans only the opposite side's types (1 and 3 for side 0, 0 and 2 for side 1) and stops at
    // the first success, so a first-class match wins over a latter-class one.
    for (limitC = channel ^ 1; limitC < 4; limitC += 2) {
      moveCount = limitC;
      if (scanCandidates(cellData[5252 + currentCell], cellData[5353 + currentCell], -1, hint, 0)) {
        cellData[5757 + currentCell] = (byte) bestCost2;
        // A positive bestCost2 is a first-class index read at 3030. A negative one gives 5858 -
        // bestCost2, which is 5858 plus the latter-class index.
        cellData[5959 + currentCell] =
            bestCost2 > 0 ? cellData[3030 + bestCost2] : cellData[5858 - bestCost2];
        cellData[7070 + currentCell] = (byte) getPairBitsAtHead();
        return;
      }
    }
  }

  /**
   * 对指定类型桶中 (x, y) 周围半径 hint 内的每个候选调用 propagateCell。
   *
   * @param x 搜索中心 X 坐标
   * @param y 搜索中心 Y 坐标
   * @param hint 最大距离代价
   * @param moveCount 要扫描的桶类型
   */
  private void scanAround(byte x, byte y, int hint, int moveCount) {
    setBounds(x, y, hint);
    this.moveCount = moveCount;
    scanCandidates(x, y, 1, hint, 0);
  }

  /**
   * 重置最佳代价并计算搜索所覆盖的网格范围。
   *
   * @param searchX 搜索中心 X 坐标
   * @param searchY 搜索中心 Y 坐标
   * @param searchRadius 搜索半径
   */
  final void setBounds(byte searchX, byte searchY, int searchRadius) {
    bestCost = 127;
    // Each grid square spans 16 coordinate units, and subtraction binds before the shift. For
    // example, x 40 with radius 10 gives squares (30>>4)=1 through (50>>4)=3.
    bitN = clampValue(searchX - searchRadius >> 4, 0, 7); // X 网格范围
    bitO = clampValue(searchX + searchRadius >> 4, 0, 7);
    bitP = clampValue(searchY - searchRadius >> 4, 0, 7); // Y 网格范围
    bitQ = clampValue(searchY + searchRadius >> 4, 0, 7);
  }

  /**
   * 扫描 setBounds 所定范围内 moveCount 类桶中的候选。
   *
   * @param searchX 搜索中心 X 坐标
   * @param searchY 搜索中心 Y 坐标
   * @param mode 小于等于 0 = 寻找最佳候选 (负数时不做方向过滤), 1 = 对每个候选调用 propagateCell,
   *     大于 1 = 累加候选的值直到达到 mode
   * @param hint 最大距离代价
   * @param searchTime 大于 1 时后两类桶记录对象原坐标
   * @return 是否找到候选或达到累加目标
   */
  final boolean scanCandidates(byte searchX, byte searchY, int mode, int hint, int searchTime) {
    // 按桶类型选择坐标和标志所在的偏移
    int xOffset = moveCount < 2 ? 0 : 5252;
    int yOffset = moveCount < 2 ? 101 : 5353;
    int FlagOffset = moveCount < 2 ? 1616 : 5454;

    byte likelyType = -1; // 当前最佳候选的优先级

    // Mode 1 keeps the previous bestCost2, because propagateCell does not use it.
    if (mode != 1)
      bestCost2 = 0;

    for (curX = bitN; curX <= bitO; curX++) {
      for (curY = bitP; curY <= bitQ; curY++) {
        for (cellHead = blockTable[moveCount][curY][curX]; cellHead >= 0; cellHead =
            bucketNext[moveCount][cellHead]) {
          cellIndex = cellHead + lookupTable[offsets[10] + moveCount];

          // 后两类桶取对象矩形内离搜索中心最近的点
          limitJ =
              moveCount >= 2 ? clampValue(
                  searchX,
                  cellData[6363 + cellIndex],
                  (cellData[6363 + cellIndex] + context.loopFlagI[18][cellData[5656 + cellIndex]])
                      - 1) : cellData[xOffset + cellIndex];

          limitK =
              moveCount >= 2 ? clampValue(
                  searchY,
                  cellData[6464 + cellIndex],
                  (cellData[6464 + cellIndex] + context.loopFlagI[19][cellData[5656 + cellIndex]])
                      - 1) : cellData[yOffset + cellIndex];

          // 只考虑对应一方位图中已置位的格子
          int side = mode == 1 ? moveCount & 1 : (moveCount & 1) ^ 1;

          // Bit limitJ & 31 of word limitJ >> 5 in row limitK, so limitJ must stay within 0..127.
          if (((context.checksum[side][1][limitJ >> 5][limitK]) >> (limitJ & 0x1f) & 1) == 0)
            continue;

          bitL = limitJ - searchX;
          bitM = limitK - searchY;

          // The table is 31×31 for offsets -15..15, and an axis outside that range uses index 0.
          // The upper five bits are the distance cost, and the low three bits are the direction
          // used in the mode-0 filter.
          cost = (lookupTable
              [offsets[4]
                  + ((bitM >= -15 && bitM <= 15 ? 15 + bitM : 0) * 31
                      + (bitL >= -15 && bitL <= 15 ? 15 + bitL : 0))]
              & 0xff) >> 3;

          if (mode <= 0) {
            if (((cellData[FlagOffset + cellIndex] + 1) & 0xff) <= 1 || cost > hint)
              continue;

            // mode 为 0 时按方向过滤
            if (mode >= 0 && bitU != 0 && cellData[1414 + currentCell] != 0
                && !isWithinRange(
                    lookupTable[offsets[4] + (bitM + 15) * 31 + bitL + 15] & 7, bitU))
              continue;

            // Wraps the cost so near candidates rank behind farther ones. With hint 10, cost 0
            // becomes 9, cost 1 becomes 10 and cost 2 becomes 0, because (2+9)%11 is 0.
            cost = (cost + hint - 1) % (hint + 1);

            byte trackingOuter =
                moveCount < 2 ? lookupTable[offsets[53] + cellData[2323 + cellIndex]]
                    : (lookupTable[offsets[71] + cellData[5656 + cellIndex]] >= 0 ? (byte) 1
                        : (byte) 0);

            // 优先级更高, 或优先级相同而代价更低
            if (trackingOuter > likelyType || (cost < bestCost && trackingOuter == likelyType)) {

              bestCost = cost;
              likelyType = trackingOuter;

              // When searchTime > 1, latter-class hits record the object's own position instead of
              // the nearest point of its rectangle.
              bestX = moveCount >= 2 && searchTime > 1 ? cellData[xOffset + cellIndex] : limitJ;
              bestY = moveCount >= 2 && searchTime > 1 ? cellData[yOffset + cellIndex] : limitK;
              // 后两类桶记为负索引
              bestCost2 = cellIndex * (1 - (moveCount & 0xfe));
            }
          } else if (mode == 1) {
            if (cost > hint || cellData[1515 + cellIndex] >= 1 || cellData[1919 + cellIndex] != 0
                || (cellData[2929 + cellIndex] & 0x60) != 0) {
              continue;
            }
            propagateCell(cellIndex, 0, false);
          } else {
            if (cost > hint) {
              continue;
            } else {
              // 累加直到达到 mode
              bestCost2 += cellData[1616 + cellIndex];

              if (bestCost2 >= mode) {
                return true;
              }
            }
          }
        }
      }
    }

    // Mode 1 never lowers bestCost, so after setBounds it returns false.
    if (mode <= 1 && bestCost < 127) {
      return true;
    }

    return false;
  }

  /**
   * 为两方分别构建占用位图: 层 1 先被重新填充, 再合并到层 0。
   */
  final void buildPatterns() {

    for (channel = 0; channel < 2; channel++) {

      // 清空层 1, 或在满足条件时整层置位
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 128; j++) {
          // Once the count reaches the limit and marks[16] is set, layer 1 is filled with every
          // bit set and the per-unit filling below is skipped.
          context.checksum[channel][1][i][j] =
              screen.counts[channel] >= context.limit && screen.marks[channel][16] != 0 ? -1 : 0;
        }
      }

      if (screen.counts[channel] < context.limit || screen.marks[channel][16] == 0) {

        // 本方单元
        for (int cell = channel * 50 + 1, last = (channel + 1) * 50; cell <= last; cell++) {
          if (cellData[cell + 1616] == 0)
            continue;
          fillStrip(cellData[cell + 0], cellData[cell + 101],
              costTable2[1][cellData[cell + 2323]]);
        }

        // 对方单元
        for (int cell = (channel ^ 1) * 50, last = ((channel ^ 1) + 1) * 50; cell <= last; cell++) {
          if (cellData[cell + 1616] == 0)
            continue;
          if ((cellData[cell + 2828] & 7) == 0)
            continue;
          fillStrip(cellData[cell + 0], cellData[cell + 101], 0);
        }

        // 本方后两类对象
        for (int cell = channel * 50 + 1, last = (channel + 1) * 50; cell <= last; cell++) {
          if (cellData[cell + 5454] == 0)
            continue;
          if ((cellData[cell + 6060] & 1) == 0) {
            fillStrip(cellData[cell + 5252], cellData[cell + 5353],
                codeR[cellData[cell + 5656]]);
          } else {
            fillColumn(cellData[cell + 6363], cellData[cell + 6464],
                context.loopFlagI[18][cellData[cell + 5656]],
                context.loopFlagI[19][cellData[cell + 5656]]);
          }
        }

        // 对方后两类对象
        for (int cell = (channel ^ 1) * 50, last = ((channel ^ 1) + 1) * 50; cell <= last; cell++) {
          if (cellData[cell + 5454] == 0)
            continue;
          if (cellData[cell + 5757] == 0)
            continue;
          fillColumn(cellData[cell + 6363], cellData[cell + 6464],
              context.loopFlagI[18][cellData[cell + 5656]],
              context.loopFlagI[19][cellData[cell + 5656]]);
        }
      }

      // 把层 1 合并到层 0
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 128; j++) {
          // The merge is an OR, so bits in layer 0 build up across calls and are never cleared
          // here.
          context.checksum[channel][0][i][j] |= context.checksum[channel][1][i][j];
        }
      }
    }
  }

  /**
   * 以 (sx, sy) 为中心, 按半径 m 的形状逐行填充位图; 越过地图底边时停止。
   *
   * @param sx 中心 X 坐标
   * @param sy 中心 Y 坐标
   * @param m 半径
   */
  private void fillStrip(int sx, int sy, int m) {
    // Draws 2m+1 rows. Rows above the map are skipped, and the first row past the bottom ends the
    // loop because rows only increase.
    for (bitV = 0; bitV <= (m << 1); bitV++) {
      if (sy - m + bitV < 0)
        continue;
      if (sy - m + bitV >= mapHeight)
        return;

      // 每行的宽度由查表得到, 但不超过直径
      bitY = Math.min(
          lookupTable[offsets[6] + (15 - m + bitV)] - lookupTable[offsets[7] + m],
          (m << 1) + 1);
      // Centres the row on sx, so a row of width 5 starts at sx - 2.
      setBits(sx - (bitY >> 1), sy - m + bitV, bitY);
    }
  }

  /**
   * 从 (x, y) 起填充 h 行宽度为 width 的矩形; 越过地图底边时停止。
   *
   * @param x 左边 X 坐标
   * @param y 顶边 Y 坐标
   * @param width 宽度
   * @param h 高度
   */
  private void fillColumn(int x, int y, int width, int h) {
    for (bitV = 0; bitV < h; bitV++) {
      if (y + bitV < 0)
        continue;
      if (y + bitV >= mapHeight)
        return;

      setBits(x, y + bitV, width);
    }
  }

  /**
   * 在当前层第 y 行从 x 起置位 width 个位 (每行由 4 个 32 位字组成)。
   *
   * @param x 起始 X 坐标
   * @param y 行号
   * @param width 位数
   */
  private void setBits(int x, int y, int width) {
    // width must stay below 32. Java masks the shift count, so a width of 32 gives an empty mask.
    int n = (1 << width) - 1; // width 个低位为 1 的掩码

    for (bitW = 0; bitW < 4; bitW++) {
      bitX = 0;
      // Example: x 30 with width 5 sets bits 30..31 of word 0, because the higher bits shift out
      // of the int. It then sets n >> 2, which is bits 0..2, of word 1.
      if (x >= (bitW << 5)) {
        if (x < (bitW + 1) << 5)
          bitX = n << (x - (bitW << 5)); // x 落在当前 32 位字中
      } else {
        if (x + width >= (bitW << 5))
          bitX = n >> ((bitW << 5) - x); // 从前一个字延伸过来的部分
      }
      if (bitX != 0)
        context.checksum[channel][layer][bitW][y] |= bitX;
    }
  }

  /**
   * 返回 contextTable 中的值。
   */
  final short getTableValue(int row, int col) {
    return contextTable[row][col];
  }

  /**
   * 返回指定索引的边界值。
   */
  final short getBandEdge(int index) {
    return bandEdges[index];
  }
}
