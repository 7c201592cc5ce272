/*
 * The main game canvas draws the in-game menu pages, opens chests, swaps the sound player, loads
 * and caches text tables, clears key flags on release, and reads and writes RecordStore data. Most
 * state is held in static fields (players, enemies, inventory, equipped, gold, the menus and the
 * string cache), so every method works on one shared game state. drawMenu picks a page from
 * tradeMenu.selectedIndex and state, and it builds and drops sub-menus as the page changes. Text
 * resources flow getStrings → parseStrings → loadText → readResource, and the loaded text is split
 * by splitFields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画布类
 */
public final class GameScreen extends GameCanvas implements Runnable 
{
    /**
     * Only index 0 is used here: its stats are drawn on page 0 and written to the save record.
     */
    static Fighter[] players;          // 玩家/盟友角色数组
    /**
     * Pages 2 and 6-9 show stat4 of entries 0 to 3, and state 12 indexes the array by animFrame,
     * so it needs at least four entries; the save writes stat5, stat6, stat7 and stat4 for each.
     */
    ItemStats[] enemies;
    /**
     * Written as the last int of the ACT4_NAME record.
     */
    static int selectedIndex;
    /**
     * In state 12 it is added to the page sequence and picks the enemies entry shown in detail;
     * drawMenu resets it to 0 when the page is not 2 and state is not 12.
     */
    private int animFrame;
    /**
     * On page 3 it is both the activeBox sequence and the column read from labels; it is reset to
     * 0 whenever another page is drawn.
     */
    private int frameCounter;
    /**
     * Drawn above the selected inventory slot, bobbing one pixel with frameCounter2 % 2.
     */
    private Image indexImage;            // 选中槽位标记图
    /**
     * Holds EquipmentInfo entries; the item page shows a 21-slot window of it and the save writes
     * its size first.
     */
    private static Vector inventory;      // 背包物品列表
    /**
     * A null slot counts as empty and is saved as a single -1 int.
     */
    static EquipmentInfo[] equipped;             // 已装备槽位数组
    private AnimSprite armSprite;          // 装备图标动画
    /**
     * Created lazily on page 3; the frame that creates it draws nothing, and drawing starts on the
     * next frame.
     */
    private static AnimSprite activeBox;
    /**
     * Row 0 gives the type name and row 1 the detail text for column frameCounter.
     */
    private DataTable labels;
    /**
     * Built on the first draw of page 3 and drawn on later frames; it is set to null when page 3
     * is left, so returning rebuilds it with fresh text.
     */
    private ScrollText pendingSelection;        // 说明文本滚动框
    static Vector sprites;
    /**
     * Its selectedIndex is the base page number used by drawMenu.
     */
    private static Menu tradeMenu;        // 主菜单实例
    /**
     * Built lazily on page 4 and dropped as soon as another page is drawn.
     */
    private static Menu shopMenu;        // 系统子菜单实例
    /**
     * Dropped whenever the page is not 1; if it is still null after openUseMenu, the inventory
     * grid is skipped for that frame.
     */
    private static Menu itemMenu;        // 物品列表子菜单实例
    static AnimSprite gameMenuSprite;      // 游戏菜单背景动画
    /**
     * drawMenu reacts to 12 (shifted page sequence and detail view), 13 (item detail panel) and 16
     * (blinking arrows on page 3).
     */
    static byte state;                   // 游戏状态
    /**
     * Saved as one int per entry, in array order.
     */
    private static int[] colorIndexes;
    static int levelIndex;
    /**
     * Filled from the second int of the ACT4_SET record.
     */
    static int bestScore;
    /**
     * Holds LabelEntry objects; the save writes value2 then label for each, with no count, so a
     * reader must already know how many entries there are.
     */
    private static Vector effectList;
    /**
     * Six entries, so the system menu's row height is 140 / 6 = 23.
     */
    private static String[] menuLabels3 = {"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u5927\u5730\u56fe",
            "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
            "\u56de\u4e3b\u83dc\u5355"};      // 系统菜单选项文本
    static int cameraX2;
    private static int scrollOffset = -10;
    /**
     * loadData reads exactly flags.length ints into it, so the array length fixes how much of the
     * record is read.
     */
    private static int[] flags;
    /**
     * labels2 and cacheValues are parallel arrays; entries 0 to cacheCount-1 are valid.
     */
    private static byte cacheCount;              // 字符串缓存已用条目数
    private static String[] labels2;             // 缓存键名数组
    private static String[][] cacheValues;              // 缓存值数组
    /**
     * Used modulo 4 for the character's walk frame and modulo 2 for one-pixel bobbing of markers
     * and arrows.
     */
    static int frameCounter2;              // 全局帧计数器
    static int gold;                       // 玩家金币
    private static SoundPlayer soundController;    // 当前播放器
    /**
     * openLog returns at once unless this is true.
     */
    static boolean paused2;
    
    /**
     * 主菜单渲染 — 按当前选中页绘制各分页内容
     */
    private void drawMenu(Graphics g) {
        // Nothing is drawn while any dialog is queued, so dialogs always cover the menu.
        if (DialogManager.dialogs.size() > 0) return;
        
        // 所有资源必须就绪
        if (gameMenuSprite == null || tradeMenu == null || gameMenuSprite.image == null) return;
        
        // All part boxes from gameMenuSprite are offsets from the screen centre, so every draw
        // adds cx and cy.
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;
        int frame = tradeMenu.selectedIndex;
        
        // Example: selectedIndex 2 and animFrame 1 give sequence 7, which the team cases below
        // handle; without state 12 the sequence equals the menu index.
        if (state == 12) frame = tradeMenu.selectedIndex + animFrame + 4;
        gameMenuSprite.setSequence(frame);
        gameMenuSprite.draw(g, cx, cy);
        
        // 子菜单生命周期管理
        if (frame != 4 && shopMenu != null) shopMenu = null;
        // Keeps the team selection at entry 0 whenever that page is left outside state 12.
        if (frame != 2 && state != 12) animFrame = 0;
        if (frame != 1 && itemMenu != null) itemMenu = null;
        // Leaving page 3 rewinds its index and drops the scroll text so the next visit starts from
        // the first entry.
        if (frame != 3 && pendingSelection != null) {
            frameCounter = 0;
            pendingSelection = null;
        }
        
        ShortRect box = null;
        switch (frame) {
            case 0:
                box = gameMenuSprite.getPartBox(41);
                // Player 0 is drawn at part box 41 with a walk frame cycling 0 to 3; boxes 63-65
                // put text inside the box, while boxes 58-62 put it to the right of the box (left
                // + right + 3).
                players[0].drawAt(g, cx + box.left, cy + box.top + 30, frameCounter2 % 4, players[0].facing, 0);
                box = gameMenuSprite.getPartBox(63);
                drawTextByStyle(g, new StringBuffer().append("").append(players[0].level).toString(),
                    cx + box.left + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(64);
                drawTextByStyle(g, new StringBuffer().append("").append(players[0].range).toString(),
                    cx + box.left + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(65);
                drawTextByStyle(g, new StringBuffer().append("").append(gold).toString(),
                    cx + box.left + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(58);
                drawTextByStyle(g, new StringBuffer().append("").append(players[0].hp).append("/")
                    .append(players[0].maxHp).toString(), cx + box.left + box.right + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(59);
                drawTextByStyle(g, new StringBuffer().append("").append(players[0].energy).append("/")
                    .append(players[0].maxEnergy).toString(), cx + box.left + box.right + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(60);
                drawTextByStyle(g, new StringBuffer().append("").append(players[0].attackPower).toString(),
                    cx + box.left + box.right + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(61);
                drawTextByStyle(g, new StringBuffer().append("").append(players[0].defensePower).toString(),
                    cx + box.left + box.right + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(62);
                drawTextByStyle(g, new StringBuffer().append("").append(players[0].critChance).toString(),
                    cx + box.left + box.right + 3, cy + box.top, 3);
                break;
                
            case 1:  // 物品列表
                // 绘制金币
                box = gameMenuSprite.getPartBox(56);
                drawTextByStyle(g, new StringBuffer().append("").append(gold).toString(),
                    cx + box.left + 3, cy + box.top, 3);
                
                // 懒加载装备图标动画
                if (armSprite == null) armSprite = new AnimSprite("/arm.png", "/arm.act", 0);
                
                // 懒加载物品菜单
                if (itemMenu == null) openUseMenu(tradeMenu,"0+1+2+3+4+5+6+7+8+9+10+11+12+13");
                
                // Skipped when openUseMenu did not produce a menu.
                if (itemMenu != null) {
                    // 滚动窗口: 跟随选中项的行位移
                    int start = 0;
                    // The 21-slot window moves in steps of 7: selectedIndex 20 gives start 0, 21
                    // to 27 give 7, and 28 gives 14.
                    if (itemMenu.selectedIndex >= 21) {
                        start = 7 * ((itemMenu.selectedIndex - 21) / 7 + 1);
                    }
                    // The window end is clipped to the inventory size, so a short list draws only
                    // its real entries.
                    int end = start + 21;
                    if (inventory.size() < end) end = inventory.size();
                    if (end > inventory.size()) end = inventory.size();
                    
                    for (int i = start; i < end; i++) {
                        EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);
                        if (item == null) continue;
                        // Window positions 0 to 20 map to part boxes 63 to 83, whatever the
                        // absolute index.
                        ShortRect slot = gameMenuSprite.getPartBox(i + 63 - start);
                        ShortRect icon = armSprite.getFrame(item.level);
                        // A missing icon frame counts as size 0, so the icon is placed from the
                        // slot's centre without an offset.
                        short iw = 0, ih = 0;
                        if (icon != null) {
                            iw = icon.right;
                            ih = icon.bottom;
                        }
                        armSprite.drawFrame(g, cx + slot.left + (slot.right - iw) / 2,
                            cy + slot.top + (slot.bottom - ih + 2) / 2, item.level, 0);
                        drawTextByStyle(g, new StringBuffer().append("").append(item.slotCount).toString(),
                            cx + slot.left + 1, cy + slot.top + 1, 3);
                    }
                    
                    // 物品详情面板
                    if (itemMenu != null && state == 13) {
                        // The item comes from the absolute selectedIndex, while the marker box
                        // below uses selectedIndex - start to stay inside the visible window.
                        EquipmentInfo selItem = (EquipmentInfo) inventory.elementAt(itemMenu.selectedIndex);
                        box = gameMenuSprite.getPartBox(54);
                        drawText(g, selItem.name, cx + box.left + 3, cy + box.top, 0);
                        
                        // 选中槽位标记
                        box = gameMenuSprite.getPartBox(63 + itemMenu.selectedIndex - start);
                        int px = cx + box.left + 10;
                        int py = cy + box.top + 30;
                        g.drawImage(indexImage, px, py - 20 + frameCounter2 % 2, 0);
                        
                        // 描述面板(滚动文本)
                        drawPanelFrame(g, cx - 65 - 3, py - 3, 137, 105);
                        box = gameMenuSprite.getPartBox(60);
                        // When no panel exists yet, this frame only calls showDetails(130) and
                        // starts scrolling EquipmentInfo.panel with a 130×100 view; the text first
                        // appears on the next frame.
                        if (EquipmentInfo.panel != null) {
                            EquipmentInfo.panel.drawText(g, cx - 65, py);
                        } else {
                            selItem.showDetails(130);
                            EquipmentInfo.panel.startScroll(true, 130, 100);
                        }
                    }
                }
                break;
                
            // Because state 12 adds animFrame + 4 to the menu index, these cases cover the plain
            // team page 2 and the shifted values 6 to 9.
            case 2:
            case 7:
            case 6:
            case 9:
            case 8:
                box = gameMenuSprite.getPartBox(46);
                drawTextByStyle(g, new StringBuffer().append("").append(levelIndex).toString(),
                    cx + box.left + box.right + 3, cy + box.top, 3);
                
                // 4名队员的数值
                box = gameMenuSprite.getPartBox(63);
                // stat4 of the first four enemies entries is printed in boxes 63 to 66.
                drawTextByStyle(g, new StringBuffer().append("").append(enemies[0].stat4).toString(),
                    cx + box.left + 3, cy + box.top + 3, 3);
                box = gameMenuSprite.getPartBox(64);
                drawTextByStyle(g, new StringBuffer().append("").append(enemies[1].stat4).toString(),
                    cx + box.left + 3, cy + box.top + 3, 3);
                box = gameMenuSprite.getPartBox(65);
                drawTextByStyle(g, new StringBuffer().append("").append(enemies[2].stat4).toString(),
                    cx + box.left + 3, cy + box.top + 3, 3);
                box = gameMenuSprite.getPartBox(66);
                drawTextByStyle(g, new StringBuffer().append("").append(enemies[3].stat4).toString(),
                    cx + box.left + 3, cy + box.top + 3, 3);
                
                // In state 12 the entry at animFrame is detailed: column 2 of database row
                // animFrame, then stat10, stat9 and stat11 prefixed with "^", then stat5, stat6
                // and stat7.
                if (state == 12) {
                    // 选中队员的详细属性
                    box = gameMenuSprite.getPartBox(73);
                    drawTextByStyle(g, new StringBuffer().append("").append(
                        ItemStats.database.getRawValue(animFrame, 2)).toString(),
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(79);
                    int dwm = enemies[animFrame].stat10;
                    drawTextByStyle(g, new StringBuffer().append("^").append(dwm).toString(),
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(80);
                    int det = enemies[animFrame].stat9;
                    drawTextByStyle(g, new StringBuffer().append("^").append(det).toString(),
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(81);
                    int len = enemies[animFrame].stat11;
                    drawTextByStyle(g, new StringBuffer().append("^").append(len).toString(),
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(67);
                    drawTextByStyle(g, new StringBuffer().append("").append(enemies[animFrame].stat5).toString(),
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(68);
                    drawTextByStyle(g, new StringBuffer().append("").append(enemies[animFrame].stat6).toString(),
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    // The name uses box 68 still held in box and is drawn one line height plus 3
                    // pixels above it.
                    String rank = ItemStats.database.getCell(0, animFrame);
                    drawText(g, rank, cx + box.left, cy + box.top - lineHeight - 3, 0);
                    
                    box = gameMenuSprite.getPartBox(69);
                    drawTextByStyle(g, new StringBuffer().append("").append(enemies[animFrame].stat7).toString(),
                        cx + box.left + box.right + 3, cy + box.top, 3);
                } else {
                    // Outside state 12, the names from getCell(0, i) for i = 0 to 3 fill boxes 59
                    // to 62.
                    box = gameMenuSprite.getPartBox(59);
                    drawText(g, ItemStats.database.getCell(0, 0), cx + box.left + box.right + 3,
                        cy + box.top, 0);
                    box = gameMenuSprite.getPartBox(60);
                    drawText(g, ItemStats.database.getCell(0, 1), cx + box.left + box.right + 3,
                        cy + box.top, 0);
                    box = gameMenuSprite.getPartBox(61);
                    drawText(g, ItemStats.database.getCell(0, 2), cx + box.left + box.right + 3,
                        cy + box.top, 0);
                    box = gameMenuSprite.getPartBox(62);
                    drawText(g, ItemStats.database.getCell(0, 3), cx + box.left + box.right + 3,
                        cy + box.top, 0);
                }
                break;
                
            case 3:
                box = gameMenuSprite.getPartBox(49);
                // The first visit only creates the sprite; it is drawn from the next frame on.
                if (activeBox == null) {
                    activeBox = new AnimSprite("/gp.png", "/gp.act", 0);
                } else {
                    activeBox.setSequence(frameCounter);
                    activeBox.draw(g, cx + box.left + 3, cy + box.top + 3);
                }
                
                // 类型名称
                box = gameMenuSprite.getPartBox(45);
                String typeName = labels.getCell(0, frameCounter);
                g.setColor(0xFFFFFF);
                // The x position centres the name on box.left + box.right, the same half-width
                // reading of box.right that the arrows use with right << 1.
                drawText(g, typeName, cx + box.left + box.right - getStringWidth(typeName) / 2, 
                    cy + box.top + 3, 0);
                
                // 详情
                box = gameMenuSprite.getPartBox(58);
                String details = labels.getCell(1, frameCounter);
                if (pendingSelection == null) {
                    // Width is twice box.right minus 30; for box.right 60 this gives 90 pixels,
                    // and the view height is box.bottom - 6, scrolling at speed 1.
                    pendingSelection = new ScrollText(details, (box.right << 1) - 30);
                    if (pendingSelection != null) {
                        pendingSelection.startScroll(true, (box.right << 1) - 30, box.bottom - 6);
                        pendingSelection.setScrollSpeed(1);
                    }
                } else {
                    pendingSelection.drawText(g, cx + box.left + 3, cy + box.top + 3);
                }
                
                // 左右箭头(state 16 时闪动)
                if (state == 16) {
                    box = gameMenuSprite.getPartBox(45);
                    gameMenuSprite.drawFrame(g, cx + box.left - 3 - 10 + frameCounter2 % 2,
                        cy + box.top + 3, 45, 2);
                    gameMenuSprite.drawFrame(g, cx + box.left + (box.right << 1) + 5 - frameCounter2 % 2,
                        cy + box.top + 3, 45, 0);
                }
                break;
                
            // The menu is 140 pixels wide and centred: with screenWidth 240, x is 50; it sits 10
            // pixels below box 45 with the cursor hidden.
            case 4:  // 系统菜单
                if (shopMenu == null) {
                    box = gameMenuSprite.getPartBox(45);
                    shopMenu = new Menu(0, 0, null, menuLabels3, 140 / menuLabels3.length);
                    if (shopMenu != null) {
                        shopMenu.width = 140;
                        shopMenu.x = (screenWidth - shopMenu.width) / 2;
                        shopMenu.y = cy + box.top + 10;
                        shopMenu.rowHeight = (byte) (140 / shopMenu.items.length);
                        shopMenu.showCursor = false;
                    }
                }
                if (shopMenu != null) shopMenu.paint(g);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * 切换播放文件 — 关闭当前播放器并以新文件重新创建
     */
    private void openLog(String filename, int channel) {
        // With paused2 false the current sound keeps playing unchanged.
        if (!paused2) return;
        
        String fn = filename;
        int ch = channel;
        GameScreen self = this;
        
        // All replacement happens inside this branch, so with no current controller the call
        // changes nothing.
        if (soundController != null) {
            // The old player is stopped, closed and both references cleared before the new
            // SoundPlayer is built from the new file.
            soundController.stop();
            soundController.player.close();
            soundController.player = null;
            soundController = null;
            
            // 创建新的播放器实例
            soundController = new SoundPlayer(fn);
            
            // 小于1时按 -1 播放
            if (ch < 1) {
                soundController.play(-1);
            } else {
                soundController.play(ch);
            }
        }
    }
    
    /**
     * 打开宝箱 — 玩家拾取逻辑
     */
    private void openBox(Fighter player) {
        // comboCount is the chest index passed to countInBox and toggleFlag.
        int idx = player.comboCount;
        // A chest with nothing left only shows the empty message for 10 and returns.
        if (countInBox(idx) == 0) {
            addDialog("\u7bb1\u5b50\u5df2\u7a7a", 10);
            return;
        }
        
        // A lockedTarget of 0 or less means no key is needed; a positive value is the key's item
        // id.
        if (player.lockedTarget <= 0) {
            // 普通宝箱: 金币 + 道具
            String[] loot = splitText(player.spriteName, 9999, '*');
            for (int i = 0; i < loot.length; i++) {
                int v = parseIntSafe(loot[i]);
                if (v < 0) {
                    gold = Math.abs(v);
                    addDialog(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(Math.abs(v)).toString(), 10);
                } else {
                    addItem(v);
                    addDialog(new StringBuffer().append("\u83b7\u5f97").append(EquipmentInfo.database.getCell(0, v)).toString(), 10);
                }
            }
            // Runs only after the loot loop, so every entry is granted before the chest's flag is
            // toggled.
            toggleFlag(idx, 0);  // 标记宝箱已开
            player.faceDirection = 1;
            return;
        }
        
        // 带锁宝箱: 检查钥匙
        EquipmentInfo key = new EquipmentInfo(player.lockedTarget);
        // The key is only counted; its stack is not reduced here.
        if (countItem(player.lockedTarget) > 0) {
            addDialog(new StringBuffer().append("\u4f7f\u7528").append(key.name).toString(), 10);
            String[] loot = splitText(player.spriteName, 9999, '*');
            for (int i = 0; i < loot.length; i++) {
                int v = parseIntSafe(loot[i]);
                if (v < 0) {
                    gold = Math.abs(v);
                    addDialog(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(Math.abs(v)).toString(), 10);
                } else {
                    addItem(v);
                    addDialog(new StringBuffer().append("\u83b7\u5f97").append(EquipmentInfo.database.getCell(0, v)).toString(), 10);
                }
            }
            toggleFlag(idx, 0);
            player.faceDirection = 1;
        } else {
            // Without the key the chest and its flag stay unchanged.
            addDialog(new StringBuffer().append("\u7f3a\u5c11").append(key.name).toString(), 10);
        }
    }
    
    /**
     * 物品计数
     */
    private static int countItem(int id) {
        // Returns the slotCount of the first entry with a matching id, so a duplicate id later in
        // the list is never counted; an absent id gives 0.
        for (int i = 0; i < inventory.size(); i++) {
            EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);
            if (item.id == id) return item.slotCount;
        }
        return 0;
    }
    
    /**
     * 加载文本数据文件并返回(跳过前6字节)
     */
    private static String loadText(String filename) {
        // The first 6 bytes are a header and the rest is decoded as UTF-8; a missing resource
        // returns null.
        byte[] data = readResource(filename);
        if (data == null) return null;
        
        String result = null;
        try {
            // Data shorter than 6 bytes makes this throw, which is caught, so the method prints
            // "!" and the filename and returns null.
            result = new String(data, 6, data.length - 6, "UTF-8");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("!").append(filename).toString());
        }
        return result;
    }
    
    /**
     * 字符串缓存入口 — 查找或加载
     */
    public static String[] getStrings(String filename) {
        // 检查缓存命中
        for (int i = 0; i < cacheCount; i++) {
            // A linear search by filename; a hit returns the same array object each time, so
            // callers share it.
            if (filename.equals(labels2[i])) return cacheValues[i];
        }
        
        // 缓存未命中: 加载并追加
        String[] content;
        // A null parse result is not cached, so a missing file is retried on the next call.
        if ((content = parseStrings(filename)) != null) {
            labels2[cacheCount] = filename;
            cacheValues[cacheCount] = content;
            cacheCount++;
            return cacheValues[cacheCount - 1];
        }
        return null;
    }
    
    /**
     * 解析字符串数据
     * 规则: 每个条目以 '|' 结尾
     */
    private static String[] parseStrings(String filename) {
        String[] result = null;
        // Every entry must end with '|': "a|bc|" gives two entries, "a" and "bc", and text after
        // the last '|' is dropped.
        char delim = 124;  // 分隔符'|'
        try {
            String content = loadText(filename);
            if (content == null) return null;
            
            // 统计条目数
            String text = content;
            int count = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == delim) count++;
            }
            
            // One slot per delimiter, filled by splitFields in single-field mode.
            result = new String[count];
            splitFields(content, result, null, null, null, delim);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 按键释放 — 清除对应按键状态
     */
    public final void keyReleased(int key) {
        // Each flag is cleared for either of two mapped codes, except debugMode, which only 49
        // clears.
        int k = mapKeyToIndex(key);
        switch (k) {
            case 49:
                debugMode = false;
                break;
                
            case 5:
            case 53:
                fastMode = false;
                break;
                
            case 4:
            case 54:
                musicEnabled = false;
                break;
                
            case 3:
            case 52:
                paused = false;
                break;
                
            case 1:
            case 50:
                soundEnabled = false;
                break;
                
            case 2:
            case 56:
                vibrationEnabled = false;
                break;
        }
    }

    /**
     * 读取设置存档(ACT4_SET)
     */
    private static void loadData() {
        try {
            String data = "ACT4_SET";
            
            // The store is created if absent; when it has no records the fields keep their current
            // values.
            RecordStore rs = RecordStore.openRecordStore(data, true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            
            byte[] buf = rs.getRecord(1);
            rs.closeRecordStore();
            
            ByteArrayInputStream bin = new ByteArrayInputStream(buf);
            DataInputStream din = new DataInputStream(bin);
            
            // The first int of record 1 is read and discarded; bestScore and then flags.length
            // ints follow.
            din.readInt();
            bestScore = din.readInt();
            
            for (int i = 0; i < flags.length; i++) {
                flags[i] = din.readInt();
            }
            
            din.close();
            bin.close();
        } catch (Exception ex) {
            // If the record is shorter than expected, values read before the failure stay
            // assigned.
            ex.printStackTrace();
        }
    }

    /**
     * 保存游戏数据(ACT4_NAME)
     * 顺序: 特效 → 主角 → 队员 → 装备 → 背包 → 颜色索引 → 任务 → 选中索引
     */
    private void clearMessages() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            
            // Effect entries come first with no leading count, so their number must be known when
            // the record is read back.
            for (int i = 0; i < effectList.size(); i++) {
                LabelEntry entry = (LabelEntry) effectList.elementAt(i);
                dout.writeInt(entry.value2);
                dout.writeInt(entry.label);
            }
            
            // 主角属性
            dout.writeInt(players[0].hp);
            // Twelve player stats go in a fixed order, followed by levelIndex.
            dout.writeInt(players[0].maxHp);
            dout.writeInt(players[0].energy);
            dout.writeInt(players[0].maxEnergy);
            dout.writeInt(players[0].attackPower);
            dout.writeInt(players[0].defensePower);
            dout.writeInt(players[0].speed);
            dout.writeInt(players[0].luck);
            dout.writeInt(players[0].critChance);
            dout.writeInt(players[0].dodgeChance);
            dout.writeInt(players[0].level);
            dout.writeInt(players[0].range);
            dout.writeInt(levelIndex);  
            // 队员数据
            for (int i = 0; i < enemies.length; i++) {
                dout.writeInt(enemies[i].stat5);
                dout.writeInt(enemies[i].stat6);
                dout.writeInt(enemies[i].stat7);
                dout.writeInt(enemies[i].stat4);
            }

            // 装备数据(空槽位写 -1)
            for (int i = 0; i < equipped.length; i++) {
                // Slots have variable length: -1 alone for empty, or the id int plus enhanceLevel
                // and rankIndex bytes.
                if (equipped[i] == null) {
                    dout.writeInt(-1);
                } else {
                    dout.writeInt(equipped[i].id);
                    dout.writeByte(equipped[i].enhanceLevel);
                    dout.writeByte(equipped[i].rankIndex);
                }
            }
            // 背包列表(动态大小)
            dout.writeInt(inventory.size());
            for (int i = 0; i < inventory.size(); i++) {
                EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);
                dout.writeInt(item.id);
                dout.writeInt(item.slotCount);
                dout.writeByte(item.enhanceLevel);
                dout.writeByte(item.rankIndex);
            }
            // 颜色索引(每项4B)
            for (int i = 0; i < colorIndexes.length; i++) {
                dout.writeInt(colorIndexes[i]);
            }
            // 任务列表
            dout.writeInt(Quest.activeQuests.size());
            for (int i = 0; i < Quest.activeQuests.size(); i++) {
                // Only the first int of each quest array is saved.
                int[] q = (int[]) Quest.activeQuests.elementAt(i);
                dout.writeInt(q[0]);
            }
            dout.writeInt(selectedIndex);
            
            // 写入RecordStore
            String rsID2 = "ACT4_NAME";
            RecordStore rs2 = RecordStore.openRecordStore(rsID2, true);
            // Record 1 is overwritten when it exists, so the store keeps a single save record.
            if (rs2.getNumRecords() > 0) {
                // 覆盖第一条记录
                rs2.setRecord(1, bout.toByteArray(), 0, bout.toByteArray().length);
            } else {
                // 写入新记录
                rs2.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
            }
            rs2.closeRecordStore();
            // The streams are closed after the store is written; the bytes were already taken with
            // toByteArray.
            dout.close();
            bout.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 分割字段(1-4个字段)
     * @param data 待分割数据
     * @param f0 字段0(必选)
     * @param f1 字段1(可选)
     * @param f2 字段2(可选)
     * @param f3 字段3(可选)
     * @param delim 分隔符
     */
    public static void splitFields(String data, 
            String[] f0, String[] f1, String[] f2, String[] f3, char delim) {
        // 根据传入数组确定字段数(1-4个)
        int numFields = 4;  // 默认值
        // The field count follows the trailing null arrays: f0 only gives 1, f0 and f1 give 2,
        // three arrays give 3, and all four give 4.
        if (f1 == null && f2 == null && f3 == null) {
            numFields = 1;
        } else if (f2 == null && f3 == null) {
            numFields = 2;
        } else if (f3 == null) {
            numFields = 3;
        }
        
        int fieldIdx = 0;
        int start = 0;
        int lineIdx = 0;
        
        // Values end at each delimiter and go round-robin into f0[line], f1[line] and so on; with
        // two fields, "a|b|c|d|" gives f0 = {a, c} and f1 = {b, d}.
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == delim) {
                // 提取字段值
                switch (fieldIdx) {
                    case 0: f0[lineIdx] = new String(data.substring(start, i)); break;
                    case 1: f1[lineIdx] = new String(data.substring(start, i)); break;
                    case 2: f2[lineIdx] = new String(data.substring(start, i)); break;
                    case 3: f3[lineIdx] = new String(data.substring(start, i)); break;
                }
                
                // 移动到下一个字段
                fieldIdx++;
                // After numFields values the line index advances, so each array needs one slot per
                // complete line.
                if (fieldIdx >= numFields) {
                    fieldIdx = 0;
                    lineIdx++;
                }
                
                // 更新起始位置为分隔符之后
                start = i + 1;
            }
        }
    }

}
