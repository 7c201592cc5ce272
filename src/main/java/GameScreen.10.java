/*
 * Drives the game's main canvas: it draws framed panels and bitmap-font numbers through clipping
 * helpers, resets the per-level state, and turns each menu selection into a change of gameState.
 * Most state is static and shared, so the menus, inventory, equipment slots and the player Fighter
 * in settings[0] are reached from any method without being passed around. Before a handler
 * switches gameState, it usually stores the current state in the new menu's tGameState. Closing
 * that menu restores it, so the game returns to whatever state was active when the menu opened.
 * The drawing helpers set a clip, draw, then call resetClip.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int uiOpacity = -10;

    /**
     * Six labels used to build pauseMenu; their order matches the pauseMenu cases 0 to 5 in
     * onMenuSelect.
     */
    private static String[] menuItems2 = {"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u5927\u5730\u56fe",
            "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
            "\u56de\u4e3b\u83dc\u5355"};

    private static Menu mainMenu;

    private static Menu mainMenu2;

    private static Menu pauseMenu;

    private static Menu bagMenu;

    private static Menu itemActionMenu;

    private static Menu shopMenu;

    private static Menu rewardMenu;

    private static Menu choiceMenu;

    private static Menu stageMenu;

    private static ScrollTextPanel aboutDialog;

    private ScrollTextPanel itemInfoPanel;

    private static Image imgSmallNumbers;

    private static Image imgTinyNumbers;

    private Image backdrop;

    private Image stageImage;

    /**
     * Scene objects; setNeedRedraw casts entries whose category is 0 to Fighter, and resetLevel
     * appends the new player here without clearing the vector first.
     */
    static Vector entities;

    private static Vector labelEntries;

    /**
     * Holds EquipmentInfo entries indexed by bagMenu's selected index, so its order must stay in
     * step with that menu.
     */
    private static Vector inventory;

    static byte gameState;

    private static byte previousState;

    /**
     * Slot 0 is the player Fighter, recreated by resetLevel.
     */
    static Fighter[] settings;

    /**
     * Equipped items per slot; a null entry means the slot is empty, and resetLevel nulls every
     * slot.
     */
    static EquipmentInfo[] skills;

    static int selectedSpecial;

    /**
     * resetLevel recreates this with five entries, each set to Integer.MAX_VALUE.
     */
    private static int[] damageTextResetCount;

    static boolean cameraLocked;

    static int counter;

    static int gold;

    static int total;

    static AnimSprite dialogSprite;

    private AnimSprite levelSprite;

    private FloatingTextManager floatingText = new FloatingTextManager();

    private int animationStep = 1;

    static int transitionTimer;

    static boolean suspended;

    static byte primaryMode;

    static byte secondaryMode;

    static byte tertiaryMode;

    static int pendingIndex;

    static int pendingCount;

    private int waitTicks;

    static int elapsedTicks;

    private static String[] labels;

    private static int[] labelPositions;

    private boolean resumedGame;

    private boolean stageSelected;

    /**
     * -1 when nothing is pending; mainMenu item 1 sets it to 11 instead of changing gameState when
     * a stage is already selected.
     */
    private byte pendingState = -1;

    static int swipeState;

    static int[] transitionTimers;

    private AnimSprite[] stageSprites;

    private static int selectedStage;

    private static int stagePage;

    /**
     * One entry per stage, indexed by page start plus row; onMenuSelect treats a value below 1 as
     * locked.
     */
    private static byte[] stageUnlocked;

    private Image stageBackground;

    private AnimSprite stageCursor;

    private AnimSprite[] stageIcons;

    private ScrollText stageText;

    /**
     * openStep, openHeight, openY and openPhase are static, so every caller of drawOpeningFrameBox
     * shares a single opening animation.
     */
    private static int openStep;

    private static int openHeight;

    private static int openY;

    private static byte openPhase;

    private boolean needRedraw;

    private int direction;

    private int scrollProgress;

    private String aboutText;

    private Menu upgradeMenu;

    public static int X;

    public static int Y;

    private Menu sellMenu;

    private Menu buyMenu;

    private Menu collectMenu;

    /**
     * Indexed in parallel with shopMenu's selected index.
     */
    private static Vector shopItems;

    /**
     * Indexed in parallel with rewardMenu's selected index; entries are removed as they are
     * collected.
     */
    private static Vector rewardItems;

    static boolean rewardsClaimed;

    public static void drawRegionInRect(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int destX, int destY, int transform, ShortRect bounds) {
        // The clip starts at the destination, and its size is cut so it does not pass the right or
        // bottom edge of bounds. For example, destX 100, width 40 and bounds x 0, width 120 give
        // 140 > 120, so the clip width drops by 20 to 20. The left and top edges of bounds are
        // never applied.
        int clipX = destX;
        int clipY = destY;
        int clipWidth = width;
        int clipHeight = height;
        if (transform < 4) {
            if (bounds != null) {
                if (clipX + clipWidth > bounds.x + bounds.width) {
                    clipWidth -= clipX + clipWidth - (bounds.x + bounds.width);
                }
                if (clipY + clipHeight > bounds.y + bounds.height) {
                    clipHeight -= clipY + clipHeight - (bounds.y + bounds.height);
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            // rotated transforms swap width and height
            int rotatedWidth = height;
            int rotatedHeight = width;
            if (bounds != null) {
                if (clipX + rotatedWidth > bounds.x + bounds.width) {
                    rotatedWidth -= clipX + rotatedWidth - (bounds.x + bounds.width);
                }
                if (clipY + rotatedHeight > bounds.y + bounds.height) {
                    rotatedHeight -= clipY + rotatedHeight - (bounds.y + bounds.height);
                }
            }
            graphics.setClip(clipX, clipY, rotatedWidth, rotatedHeight);
        }
        // The image is drawn at full size; the clip set above is what hides the part outside
        // bounds.
        drawRegionChecked(graphics, image, srcX, srcY, width, height, destX, destY, transform);
        resetClip(graphics);
    }

    public static void drawRegionClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int destX, int destY, int transform, boolean clip) {
        // With clip false the caller's current clip is kept and left unchanged afterwards.
        if (clip) {
            if (transform < 4) {
                graphics.setClip(destX, destY, width, height);
                graphics.clipRect(destX, destY, width, height);
            } else {
                graphics.setClip(destX, destY, height, width);
                graphics.clipRect(destX, destY, height, width);
            }
        }
        drawRegionChecked(graphics, image, srcX, srcY, width, height, destX, destY, transform);
        if (clip) {
            resetClip(graphics);
        }
    }

    private static void drawRegionChecked(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int destX, int destY, int transform) {
        // Draws only when the source rectangle lies fully inside the image and starts at
        // non-negative coordinates; otherwise the call silently does nothing. Any exception from
        // drawRegion is printed and swallowed, so a bad draw never stops the frame.
        if (image != null && width + srcX <= image.getWidth() && height + srcY <= image.getHeight()
                && srcX <= image.getWidth() && srcY <= image.getHeight() && srcX >= 0 && srcY >= 0) {
            try {
                // Anchor 0 is treated by MIDP as top-left, so destX and destY are the top-left
                // corner of the transformed region.
                graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void drawNumberText(Graphics graphics, String text, int x, int y, int style) {
        // Styles 0 to 2 share the small digit image with 22-pixel glyphs, style 3 uses the tiny
        // image with 6-pixel glyphs, and any other style draws nothing.
        switch (style) {
            case 0:
            case 1:
            case 2:
                drawDigits(graphics, imgSmallNumbers, text, x, y, 22, 0);
                return;
            case 3:
                drawDigits(graphics, imgTinyNumbers, text, x, y, 6, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Each character is drawn by clipping to a glyphWidth-wide cell at its output position and
     * shifting the whole font strip left, so only the wanted glyph shows through. A null font
     * draws nothing, and characters outside the mapped set produce glyph indices outside the
     * strip.
     */
    private static void drawDigits(Graphics graphics, Image font, String text, int x, int y, int glyphWidth,
            int anchor) {
        if (font == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            // For a one-character String, hashCode equals that character's code, so code is the
            // character value.
            int code = text.substring(i, i + 1).hashCode();
            // Characters advance by exactly glyphWidth; the anchor parameter is not used.
            int glyphX = i * glyphWidth + x;
            int glyphY = y;
            // glyph strip: digits 0-9, then ^ / * + .
            int glyph = code - 48;
            if (code == 94) {
                glyph = 10;
            }
            if (code == 47) {
                glyph = 11;
            }
            if (code == 42) {
                glyph = 12;
            }
            if (code == 43) {
                glyph = 13;
            }
            if (code == 46) {
                glyph = 14;
            }
            graphics.setClip(glyphX, glyphY, glyphWidth, font.getHeight());
            // Example: text "12" at x 10 with width 22. For '1' (code 49) the glyph is 1, the cell
            // clip is 10..32 and the strip is drawn at -12, so strip columns 22..44 appear in the
            // cell.
            drawImage(graphics, font, glyphX - glyph * glyphWidth, glyphY);
        }
        resetClip(graphics);
    }

    public static void drawFrameBox(Graphics graphics, int x, int y, int width, int height) {
        // The panel sprite is loaded lazily on first use and then kept in the shared static field,
        // which the bag menu code also reads.
        if (dialogSprite == null) {
            dialogSprite = new AnimSprite("/gameMenu.png", "/gameMenu.act", 1);
        }
        if (dialogSprite != null) {
            ShortRect topCorner = dialogSprite.getFrameRect(65);
            ShortRect bottomCorner = dialogSprite.getFrameRect(66);
            ShortRect topEdge = dialogSprite.getFrameRect(60);
            ShortRect sideEdge = dialogSprite.getFrameRect(61);
            ShortRect fill = dialogSprite.getFrameRect(62);
            // The fill is clipped to the inside of the border so the tiles do not spill under the
            // edges and corners drawn afterwards.
            graphics.setClip(x + topCorner.width, y + topEdge.height, width - (topCorner.width << 1),
                    height - sideEdge.width);
            ShortRect fillClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            // Tile counts use size / tile + 1 so the partial tile at the end is still covered; the
            // clip trims the overhang. For example, width 100 with 16-pixel tiles draws 7 columns
            // covering 112 pixels.
            for (int row = 0; row < height / fill.height + 1; row++) {
                for (int col = 0; col < width / fill.width + 1; col++) {
                    dialogSprite.drawFrame(graphics, x + fill.width * col, y + row * fill.height, 62, 0, fillClip);
                }
            }
            // When the box is shorter than the top edge piece, the clip stops sideEdge.width above
            // the bottom so the top edge does not cover the bottom border strip.
            graphics.setClip(x + topCorner.width, y, width - (topCorner.width << 1),
                    height < topEdge.height ? height - sideEdge.width : height);
            ShortRect topClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            for (int i = 0; i < width / topEdge.width + 1; i++) {
                dialogSprite.drawFrame(graphics, x + topEdge.width * i + topCorner.width, y, 60, 0, topClip);
            }
            graphics.setClip(x, y + topCorner.height, sideEdge.width, height - topCorner.height - bottomCorner.height);
            ShortRect leftClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            for (int i = 0; i < height / sideEdge.height + 1; i++) {
                dialogSprite.drawFrame(graphics, x, y + sideEdge.height * i + topCorner.height, 61, 0, leftClip);
            }
            graphics.setClip(x + width - sideEdge.width, y + topCorner.height, sideEdge.width,
                    height - topCorner.height - bottomCorner.height);
            ShortRect rightClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            for (int i = 0; i < height / sideEdge.height + 1; i++) {
                // Transform 2 mirrors the left edge frame horizontally for the right side.
                dialogSprite.drawFrame(graphics, x + width - sideEdge.width,
                        y + sideEdge.height * i + topCorner.height, 61, 2, rightClip);
            }
            // The bottom edge reuses frame 61 with transform 6, a 90-degree rotation, so its
            // height on screen is sideEdge.width and its horizontal step is sideEdge.height.
            graphics.setClip(x + bottomCorner.width, y + height - sideEdge.width, width - (bottomCorner.width << 1),
                    sideEdge.width);
            ShortRect bottomClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            for (int i = 0; i < width / sideEdge.height + 1; i++) {
                dialogSprite.drawFrame(graphics, x + bottomCorner.width + i * sideEdge.height,
                        y + height - sideEdge.width, 61, 6, bottomClip);
            }
            // Top corners are clipped above the bottom corner height so they cannot overlap the
            // bottom corners in very short boxes.
            graphics.setClip(x, y, width, height - bottomCorner.height);
            ShortRect topCornerClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            dialogSprite.drawFrame(graphics, x, y, 65, 0, topCornerClip);
            dialogSprite.drawFrame(graphics, x + width - topCorner.width, y, 65, 2, topCornerClip);
            graphics.setClip(x, y, width, height);
            ShortRect bottomCornerClip = new ShortRect(graphics.getClipX(), graphics.getClipY(),
                    graphics.getClipWidth(), graphics.getClipHeight());
            // Bottom corners are drawn last with the full box clip, so they sit over the edges and
            // fill.
            dialogSprite.drawFrame(graphics, x, y + height - bottomCorner.height, 66, 0, bottomCornerClip);
            dialogSprite.drawFrame(graphics, x + width - bottomCorner.width, y + height - bottomCorner.height, 66, 2,
                    bottomCornerClip);
            resetClip(graphics);
        }
    }

    /**
     * Draws the frame box; with mode 1 it opens from the middle over several calls.
     */
    public static void drawOpeningFrameBox(Graphics graphics, int x, int targetY, int width, int targetHeight,
            int mode) {
        // openPhase 0 starts the animation, 1 grows the box on every call, and 2 keeps the final
        // size; in phase 2 the values from the last growth step are reused unchanged.
        if (mode == 1) {
            if (openPhase == 0) {
                openHeight = 0;
                openStep = 2;
                // The box starts with zero height at the vertical middle of the target area.
                openY = targetY + targetHeight / 2;
                openPhase = 1;
            }
            if (openPhase == 1) {
                // Each call adds targetHeight / openStep, with the step rising by one per call.
                // The top then moves up by half the new total height and is clamped at targetY.
                // Example: targetY 40, height 100. Call 1 gives height 50, y 65. Call 2 gives 83,
                // y clamped to 40. Call 3 gives 108, clamped to 100, and phase 2.
                openHeight += targetHeight / openStep;
                openY -= openHeight / 2;
                // Capping openStep at targetHeight keeps the increment at least 1 for positive
                // heights.
                if (++openStep >= targetHeight) {
                    openStep = targetHeight;
                }
                if (openY <= targetY) {
                    openY = targetY;
                }
                if (openHeight >= targetHeight) {
                    openHeight = targetHeight;
                    openPhase = 2;
                }
            }
        } else {
            // Any mode other than 1 shows the full box at once and overwrites the shared open
            // values without changing openPhase.
            openY = targetY;
            openHeight = targetHeight;
        }
        drawFrameBox(graphics, x, openY, width, openHeight);
    }

    /**
     * Setting true resets entities: category-0 entries must be Fighter instances or the cast
     * fails. Fighters of type 4 restart their animation fields, and fighters of type 30 are marked
     * alive and active again. Setting false only stores the flag.
     */
    private void setNeedRedraw(boolean needRedraw) {
        this.needRedraw = needRedraw;
        if (this.needRedraw) {
            for (int i = 0; i < entities.size(); i++) {
                AnimSprite sprite = (AnimSprite) entities.elementAt(i);
                if (sprite.category == 0) {
                    Fighter fighter = (Fighter) sprite;
                    if (fighter.type == 4) {
                        fighter.frame = 0;
                        fighter.state = 1;
                        fighter.direction = 1;
                        fighter.sequence = 8;
                    } else if (fighter.type == 30) {
                        fighter.isAlive = true;
                        fighter.active = true;
                    }
                }
            }
        }
    }

    /**
     * 重设关卡
     */
    private void resetLevel(int nextStageId) {
        // Clears the gold, timers, special selection, X and Y, inventory, equipment slots and
        // quests, then builds a new player in settings[0].
        gold = 0;
        elapsedTicks = 0;
        selectedSpecial = -1;
        Y = 0;
        X = 0;
        inventory.removeAllElements();
        for (int i = 0; i < skills.length; i++) {
            skills[i] = null;
        }
        QuestEntity.quests.removeAllElements();
        resumedGame = false;
        settings[0] = new Fighter(0);
        settings[0].isAlive = true;
        Fighter player = settings[0];
        // The player is appended to entities, which this method does not clear, so earlier entries
        // remain unless the caller removed them.
        entities.addElement(player);
        damageTextResetCount = new int[5];
        for (int timer = 0; timer < damageTextResetCount.length; timer++) {
            damageTextResetCount[timer] = Integer.MAX_VALUE;
        }
        // Label entries are kept, but their remaining time and level return to 0.
        for (int i = 0; i < labelEntries.size(); i++) {
            LabelEntry entry = (LabelEntry) labelEntries.elementAt(i);
            entry.remainingTime = 0;
            entry.level = 0;
        }
        // A non-negative stage id first tries loadSaveData. Only when that succeeds are
        // levelSprite, mainMenu and backdrop dropped; a negative id skips loading and drops
        // levelSprite and mainMenu but keeps backdrop. Both paths then load the same script.
        if (nextStageId >= 0) {
            resumedGame = loadSaveData();
            if (resumedGame) {
                levelSprite = null;
                mainMenu = null;
                backdrop = null;
            }
            loadScript("/b.ms");
            return;
        }
        levelSprite = null;
        mainMenu = null;
        loadScript("/b.ms");
    }

    public static void addEntity(Object entity) {
        entities.addElement(entity);
    }

    /**
     * Compares the selected menu against each stored menu in turn, and the first match handles the
     * item. Most branches record the current gameState in a new menu's tGameState before
     * switching, and restore it when that menu closes.
     */
    public final void onMenuSelect(Menu menu, int item) {
        if (menu.equals(mainMenu)) {
            switch (item) {
                case 0:
                    // Items 0 and 1 both restart the scroll with a 5-tick transition and differ
                    // only in direction. When a stage is already selected, item 0 leaves gameState
                    // unchanged and item 1 defers state 11 through pendingState.
                    scrollProgress = 0;
                    if (!stageSelected) {
                        gameState = 11;
                    }
                    direction = 1;
                    transitionTimer = 5;
                    return;
                case 1:
                    scrollProgress = 0;
                    if (stageSelected) {
                        pendingState = 11;
                    } else {
                        gameState = 11;
                    }
                    direction = -1;
                    transitionTimer = 5;
                    return;
                case 2:
                    initBackground();
                    return;
                case 3:
                    enterSettingsMenu();
                    return;
                case 4:
                    initHelpPage();
                    return;
                case 5:
                    // The about panel is given the current gameState as its return state before
                    // gameState changes.
                    aboutText = loadText("/about.ms");
                    aboutDialog = new ScrollTextPanel("\u5173\u4e8e", aboutText, 0, 0, screenWidth, screenHeight, 2);
                    aboutDialog.returnState = gameState;
                    if (!stageSelected) {
                        gameState = 6;
                    }
                    return;
                case 6:
                    gameState = 30;
                    break;
                default:
                    break;
            }
            return;
        }
        if (menu.equals(stageMenu)) {
            // Locked-check index is the page start plus the row. For example, page 1 with 4
            // visible rows and row 2 checks stageUnlocked[6].
            int pageStart = stagePage * stageMenu.visibleRows;
            if (stageUnlocked[pageStart + item] < 1) {
                floatingText.show("\u5173\u5361\u672a\u5f00\u542f\uff01");
                return;
            }
            // After a valid pick, the stage screen's sprites, images and text are released, and
            // the swipe state is reset.
            selectedStage = stageMenu.selectedIndex;
            stageSelected = true;
            resumeScene();
            stageMenu = null;
            stageSprites = null;
            stageBackground = null;
            stageCursor = null;
            stageIcons = null;
            stageText = null;
            stageImage = null;
            swipeState = 0;
        } else if (menu.equals(null)) {
            gameState = ((Menu) null).tGameState;
            upgradeMenu = null;
            if (item == 0) {
                EquipmentInfo equipment = (EquipmentInfo) inventory.elementAt(bagMenu.selectedIndex);
                int cost = equipment.price << 1;
                if (gold < cost) {
                    addDialog("\u8d39\u7528\u4e0d\u8db3!", 30);
                    return;
                }
                gold -= cost;
                int result = equipment.rollUpgrade();
                if (result != 3) {
                    addDialog("\u5f3a\u5316\u4e2d", 30);
                }
                switch (result) {
                    case 0:
                        equipment.enhanceLevel++;
                        addDialog("\u5f3a\u5316\u6210\u529fLV+1", 30);
                        return;
                    case 1:
                        equipment.enhanceLevel--;
                        addDialog("\u5f3a\u5316\u5931\u8d25LV-1", 30);
                        return;
                    case 2:
                        equipment.enhanceLevel = 0;
                        addDialog("\u5f3a\u5316\u5931\u8d25LV\u5f52\u96f6", 30);
                        return;
                    case 3:
                        inventory.removeElementAt(bagMenu.selectedIndex);
                        refreshInventory();
                        addDialog("\u5931\u8d25!\u88c5\u5907\u788e\u4e86!", 30);
                        gameState = itemActionMenu.tGameState;
                        itemActionMenu = null;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (menu.equals(choiceMenu)) {
            // The chosen row number is passed to the script as the variable "menuid" before the
            // choice menu closes.
            setVariable("menuid", item);
            gameState = choiceMenu.tGameState;
            choiceMenu = null;
            swipeState = 0;
            return;
        } else if (menu.equals(null)) {
            String[] options = {"\u51fa\u552e", "\u53d6\u6d88"};
            sellMenu = new Menu(0, 0, null, options, 0);
            sellMenu.y = ((Menu) null).y + ((Menu) null).height + 8;
            sellMenu.tGameState = gameState;
            gameState = 21;
            return;
        } else if (menu.equals(buyMenu)) {
            // Any item other than 0 cancels. A successful purchase leaves buyMenu open and
            // gameState unchanged, so several items can be bought in a row.
            if (item != 0) {
                gameState = buyMenu.tGameState;
                buyMenu = null;
                return;
            }
            EquipmentInfo goods = (EquipmentInfo) shopItems.elementAt(shopMenu.selectedIndex);
            // The price check happens before any gold is taken, so a failed purchase changes
            // nothing except closing the menu.
            if (gold < goods.price) {
                addDialog("\u91d1\u94b1\u4e0d\u8db3!", 20);
                gameState = buyMenu.tGameState;
                buyMenu = null;
                return;
            }
            gold -= goods.price;
            addItemById(goods.id);
            addDialog(new StringBuffer().append("\u5df2\u6dfb\u52a0:").append(goods.name).toString(), 30);
        } else if (menu.equals(shopMenu)) {
            String[] options = {"\u8d2d\u4e70", "\u53d6\u6d88"};
            // The confirm menu is centred horizontally and placed at half the screen height.
            buyMenu = new Menu(0, 0, null, options, 0);
            buyMenu.x = screenWidth / 2 - buyMenu.width / 2;
            buyMenu.y = screenHeight / 2;
            buyMenu.hasBackground = true;
            buyMenu.tGameState = gameState;
            gameState = 20;
            return;
        } else if (menu.equals(rewardMenu)) {
            // The collect menu opens only while rewards remain; with an empty list the selection
            // does nothing.
            if (rewardItems.size() > 0) {
                String[] options = {"\u83b7\u5f97", "\u5168\u90e8\u83b7\u5f97", "\u53d6\u6d88"};
                collectMenu = new Menu(0, 0, null, options, 0);
                collectMenu.x = screenWidth / 2 - collectMenu.width / 2;
                collectMenu.y = screenHeight / 2;
                collectMenu.hasBackground = true;
                collectMenu.tGameState = gameState;
                gameState = 40;
                return;
            }
        } else if (menu.equals(collectMenu)) {
            // Item 0 takes the highlighted reward and removes it, wrapping the selection to 0 if
            // it now points past the end. Item 1 takes every reward. Any other item only closes
            // the collect menu.
            if (item == 0) {
                EquipmentInfo reward = (EquipmentInfo) rewardItems.elementAt(rewardMenu.selectedIndex);
                addItem(reward.id, 1);
                rewardItems.removeElementAt(rewardMenu.selectedIndex);
                if (rewardMenu.selectedIndex >= rewardItems.size()) {
                    rewardMenu.selectedIndex = 0;
                }
                if (rewardItems.size() > 0) {
                    String[] names = new String[rewardItems.size()];
                    rewardMenu.setItems(names);
                }
            } else if (item == 1) {
                for (int i = 0; i < rewardItems.size(); i++) {
                    EquipmentInfo reward = (EquipmentInfo) rewardItems.elementAt(i);
                    addItem(reward.id, 1);
                }
                rewardItems.removeAllElements();
            }
            gameState = collectMenu.tGameState;
            collectMenu = null;
            // When the last reward is gone, control returns to the state saved by rewardMenu, the
            // scene resumes, and rewardsClaimed is set.
            if (rewardItems.size() <= 0) {
                gameState = rewardMenu.tGameState;
                rewardMenu = null;
                rewardItems.removeAllElements();
                resumeScene();
                rewardsClaimed = true;
                return;
            }
        } else if (menu.equals(itemActionMenu)) {
            switch (item) {
                case 0:
                    // Equipping requires the player's level to be at least the item's
                    // requiredLevel; otherwise only a dialog is shown and the action menu stays
                    // open.
                    if (settings[0].level < itemActionMenu.equipment.requiredLevel) {
                        addDialog("\u7b49\u7ea7\u4e0d\u8db3", 30);
                        return;
                    }
                    equip(settings[0], itemActionMenu.equipment);
                    removeFromInventory(bagMenu.selectedIndex);
                    if (bagMenu != null) {
                        rebuildBagMenu();
                    }
                    itemActionMenu = null;
                    break;
                case 1: {
                    removeFromInventory(bagMenu.selectedIndex);
                    // Selling returns a tenth of the price, rounded down by integer division. For
                    // example, price 250 gives 25 gold, and a price below 10 gives nothing.
                    int earnings = itemActionMenu.equipment.price / 10;
                    gold += earnings;
                    if (bagMenu != null) {
                        rebuildBagMenu();
                        gameState = itemActionMenu.tGameState;
                    }
                    itemActionMenu = null;
                    addDialog(new StringBuffer().append("\u5356\u51fa\u91d1\u94b1").append(earnings).toString(), 30);
                    break;
                }
                case 2: {
                    // The info panel returns to the current state, the action menu stays set, and
                    // gameState becomes 43.
                    EquipmentInfo shown = itemActionMenu.equipment;
                    itemInfoPanel = new ScrollTextPanel(shown.name, shown.describe(1), -1, -1, screenWidth,
                            screenHeight, 0);
                    itemInfoPanel.returnState = gameState;
                    gameState = 43;
                    break;
                }
                case 3:
                    gameState = itemActionMenu.tGameState;
                    itemActionMenu = null;
                    break;
                default:
                    break;
            }
            // Every action item, including cancel, refreshes the inventory display afterwards.
            refreshInventory();
            return;
        } else if (menu.equals(bagMenu)) {
            EquipmentInfo selected = (EquipmentInfo) inventory.elementAt(item);
            String[] options = {"\u4f7f\u7528", "\u5356\u6389", "\u67e5\u770b", "\u53d6\u6d88"};
            int pageBase = ((bagMenu.selectedIndex - 21) / 7 + 1) * 7;
            // Uses the shared dialogSprite, which drawFrameBox loads on first use. The part box of
            // the selected slot positions the action menu next to that slot, measured from the
            // screen centre.
            ShortRect slot = dialogSprite.getPartBox(47 + bagMenu.selectedIndex - pageBase);
            int centerX = screenWidth / 2;
            int centerY = screenHeight / 2;
            int menuX = centerX + slot.x + 20;
            int menuY = centerY + slot.y + 3;
            itemActionMenu = new Menu(menuX, menuY, null, options, 0);
            itemActionMenu.hasBackground = true;
            // A menu that would start right of centre flips to the slot's left side. It is then
            // pulled back inside the right and bottom screen edges.
            if (itemActionMenu.x > centerX) {
                itemActionMenu.x = menuX - itemActionMenu.width - 15;
            }
            if (itemActionMenu.x + itemActionMenu.width > screenWidth) {
                itemActionMenu.x = screenWidth - itemActionMenu.width;
            }
            if (itemActionMenu.y + itemActionMenu.height > screenHeight) {
                itemActionMenu.y = screenHeight - itemActionMenu.height;
            }
            itemActionMenu.equipment = selected;
            itemActionMenu.tGameState = gameState;
            gameState = 14;
            return;
        } else if (menu.equals(mainMenu2)) {
            switch (item) {
                case 1:
                    // The bag opens only if bagMenu already exists; otherwise item 1 does nothing.
                    if (bagMenu != null) {
                        bagMenu.tGameState = gameState;
                        bagMenu.cursorVisible = true;
                        gameState = 13;
                        return;
                    }
                    break;
                case 2:
                    // Items 2 and 3 save the current state in previousState so it can be restored
                    // later.
                    previousState = gameState;
                    gameState = 12;
                    return;
                case 3:
                    previousState = gameState;
                    gameState = 16;
                    return;
                case 4:
                    // The pause menu is built once. If its full height exceeds 145 pixels, only 3
                    // rows are shown at a time.
                    if (pauseMenu == null) {
                        pauseMenu = new Menu(0, 0, null, menuItems2, 4);
                        if (pauseMenu.height > 145) {
                            pauseMenu.visibleRows = 3;
                        }
                    }
                    if (pauseMenu != null) {
                        pauseMenu.cursorVisible = true;
                        pauseMenu.tGameState = gameState;
                    }
                    gameState = 4;
                    break;
                default:
                    break;
            }
            return;
        } else if (menu.equals(null)) {
            if (skills[item] != null) {
                addDialog(new StringBuffer().append("\u5378\u4e0b").append(skills[item].name).toString(), 30);
                returnToInventory(skills[item]);
                applyEquipment(settings[0], skills[item], -1);
                skills[item] = null;
                if (bagMenu != null) {
                    refreshInventory();
                    return;
                }
            }
        } else if (menu.equals(pauseMenu)) {
            switch (item) {
                case 0:
                case 1:
                    // Items 0 and 1 both close the pause menu. Item 0 then sets state 2, and item
                    // 1 loads the "/word.ms" script without changing gameState here.
                    closePauseMenu();
                    if (item == 0) {
                        gameState = 2;
                    }
                    if (item == 1) {
                        loadScript("/word.ms");
                        return;
                    }
                    break;
                case 2:
                    // Saving keeps the pause menu open and only shows a short confirmation dialog.
                    saveGame();
                    addDialog("\u6e38\u620f\u5df2\u4fdd\u5b58!", 10);
                    return;
                case 3:
                    enterSettingsMenu();
                    return;
                case 4:
                    initHelpPage();
                    return;
                case 5:
                    // Item 5 records the current state in previousState before switching to 35.
                    previousState = gameState;
                    gameState = 35;
                    break;
                default:
                    break;
            }
        }
    }
}
