/*
 * Builds an equipment record from one row of a shared DataTable and renders it as marked-up text
 * for ScrollText. The constructor copies raw columns 1 to 26 and the name and description cells,
 * and rolls a quality rank for wearable slots. refreshStats later replaces columns 7 to 18 with
 * rank-adjusted values. describe assembles the item's own lines and, for set items, the member
 * list from findSetItems and describeSet and the bonus stats from describeStats, while
 * updateSetBonus scans GameScreen.equipped to keep GameScreen.selectedIndex on the active set
 * bonus row. initDatabase must run before any instance is built, because every member reads the
 * static database.
 */
import java.util.Vector;

public final class EquipmentInfo {

    int id;
    String name;
    private String description;
    int category;                   // Slot type; 4..13 except 12 map to partNames
    int rankIndex;                  // Quality grade, index into rankNames
    int tier;
    int count;
    int iconFrame;
    int statusType;
    int price;
    int statusId;

    int requiredLevel;
    int hpPercent;
    int agilityBonus;
    int luckBonus;
    int listPrice;
    int moveStepBonus;

    int energyPercent;
    int hpRestore;
    int dodgeChanceBonus;

    int energyRestore;
    int maxHpBonus;
    int maxEnergyBonus;
    int attackAgilityBonus;
    int defenseLuckBonus;
    int critChanceBonus;

    int attackBonus;
    int defenseBonus;

    int stackable;
    /**
     * Items that share a positive setId form one set; zero or less means the item belongs to no
     * set.
     */
    private int setId;
    /**
     * Row whose column 0 names the set and whose columns 3 to 17 hold the set bonus;
     * updateSetBonus also stores it in GameScreen.selectedIndex.
     */
    private int setBonusRow;

    int enhanceLevel;
    /**
     * Column ranges are half-open, so describe lists columns 3 to 17 and then prints column 18
     * with its own rule.
     */
    private static int firstStatColumn = 3;
    private static int statColumnEnd = 18;
    private static int firstSetColumn = 3;
    private static int setColumnEnd = 18;
    /**
     * Shared by every instance and assigned only by initDatabase.
     */
    static DataTable database;
    /**
     * Holds the text built by the latest showText call; each call replaces it.
     */
    static ScrollText panel;
    private static String[] rankNames = new String[]{"下级", "中级", "上级", "最上级"};
    private static String[] partNames = new String[]{"\u80a9\u90e8", "\u8eab\u4f53", "\u817f\u90e8", "\u976f\u5b50", "\u8170\u5e26",
            "\u624b\u956f", "\u9879\u94fe", "\u6212\u6307", "\u79f0\u53f7", "\u6b66\u5668"};

    public EquipmentInfo(int id) {
        this.id = id;
        this.category = database.getRawValue(id, 1);
        this.requiredLevel = database.getRawValue(id, 2);
        this.hpPercent = database.getRawValue(id, 3);
        this.energyPercent = database.getRawValue(id, 4);
        this.hpRestore = database.getRawValue(id, 5);
        this.energyRestore = database.getRawValue(id, 6);
        this.maxHpBonus = database.getRawValue(id, 7);
        this.maxEnergyBonus = database.getRawValue(id, 8);
        this.attackAgilityBonus = database.getRawValue(id, 9);
        this.defenseLuckBonus = database.getRawValue(id, 10);
        this.critChanceBonus = database.getRawValue(id, 11);
        this.dodgeChanceBonus = database.getRawValue(id, 12);
        this.attackBonus = database.getRawValue(id, 13);
        this.defenseBonus = database.getRawValue(id, 14);
        this.agilityBonus = database.getRawValue(id, 15);
        this.luckBonus = database.getRawValue(id, 16);
        this.moveStepBonus = database.getRawValue(id, 17);
        this.listPrice = database.getRawValue(id, 18);
        this.stackable = database.getRawValue(id, 19);
        this.setId = database.getRawValue(id, 20);
        this.setBonusRow = database.getRawValue(id, 21);
        this.iconFrame = database.getRawValue(id, 22);
        this.statusId = database.getRawValue(id, 23);
        this.statusType = database.getRawValue(id, 24);
        this.price = database.getRawValue(id, 25);
        this.tier = database.getRawValue(id, 26);
        // getCell takes the id as its second argument, while getRawValue takes it first.
        this.name = database.getCell(0, id);
        this.description = database.getCell(1, id);
        this.count = 1;
        // Only wearable items keep the random rank; all other items are pinned to rank 0, so
        // rank-adjusted lookups use the base grade.
        this.rankIndex = GameScreen.randomRange(0, rankNames.length);
        if (!this.isWearable()) {
            this.rankIndex = 0;
        }
    }

    /**
     * Earlier instances keep the fields they already copied, but describe and refreshStats will
     * read from the new table.
     */
    public static void initDatabase(String path) {
        database = new DataTable(path);
    }

    /**
     * mode changes only the column 18 figure. Every entry ends in '|', and each colored run is
     * wrapped in braces with a code character right after '{'.
     */
    public final String describe(int mode) {
        String partText = "";
        if (this.isWearable()) {
            // Category 4 maps to partNames[0]; category 12 is excluded by isWearable, so 13
            // reads index 9.
            int partIndex = this.category - 4;
            partText = "{" + '=' + "[" + partNames[partIndex] + "]}";
        }

        String enhanceText = "";
        if (this.enhanceLevel > 0) {
            enhanceText = "+" + this.enhanceLevel;
        }

        // Tier 0 gives code '5', and tier 2 gives '7'.
        char tierColor = (char)(this.tier + 5 + '0');
        String text = "{" + tierColor + enhanceText + this.name + "}" + partText + "|";
        // Rank 0 maps to code 62, rank 1 to 63, and ranks 2 and 3 share 64.
        int rankColor = 62;
        switch(this.rankIndex) {
        case 0:
            rankColor = 62;
            break;
        case 1:
            rankColor = 63;
            break;
        case 2:
        case 3:
            rankColor = 64;
            break;
        default:
            break;
        }

        if (this.isWearable()) {
            text = text + "{" + (char)rankColor + "  " + rankNames[this.rankIndex] + "}|";
        }

        // The required level is shown only while the first player's level is below it.
        if (this.requiredLevel > 0 && GameScreen.players[0].level < this.requiredLevel) {
            text = text + "{" + '4' + "  " + this.requiredLevel + database.getNote(3) + "}|";
        }

        // Category 13 uses calcDefense and every other category uses calcDamage. With
        // requiredLevel 10, enhanceLevel 2, rank 1 and tier 3, both give 10*2 + 1*3 = 23.
        if (this.enhanceLevel > 0) {
            if (this.category == 13) {
                text = text + "{" + '<' + "  " + "无视防御" + this.calcDefense(this.enhanceLevel) + "}|";
            } else {
                text = text + "{" + '<' + "  " + "无视攻击" + this.calcDamage(this.enhanceLevel) + "}|";
            }
        }

        // A description cell of "-" means the item has no description.
        if (this.description != null && !this.description.equals("-")) {
            text = text + this.description + "|";
        }

        // Stats whose rank-adjusted value is 0 are skipped, and each label comes from the note one
        // index above its column.
        for (int column = firstStatColumn; column < statColumnEnd; ++column) {
            int value;
            if ((value = database.getAdjustedValue(this.id, column, this.rankIndex)) != 0) {
                String label = database.getNote(column + 1);
                text = text + label + "{ " + value + "}|";
            }
        }

        int value;
        // In mode 1 a value of 250 is shown as 25, and 7 is shown as 1 rather than 0.
        if ((value = database.getAdjustedValue(this.id, 18, this.rankIndex)) != 0) {
            String label = database.getNote(19);
            if (mode == 1) {
                if ((value /= 10) <= 0) {
                    value = 1;
                }
            }

            text = text + label + "{ " + value + "}|";
        }

        // Set members are looked up by setId, and the set bonus row by setBonusRow.
        if(this.setId > 0) {
            text = text + "|[" + database.getCell(0, this.setBonusRow) + "]|";
            text = text + describeSet(this.setId);
            text = text + "|[" + database.getNote(22) + "]|";
            // Bonus stats are read raw, so the item's rank does not scale them.
            text = text + describeStats(this.setBonusRow);
        }

        return text;
    }

    /**
     * Color 65 is used while GameScreen.selectedIndex is negative, for example after
     * updateSetBonus clears it to -1; otherwise color 60 is used.
     */
    private static String describeStats(int setBonusRow) {
        String text = "";
        int color = 60;
        if (GameScreen.selectedIndex < 0) {
            color = 65;
        }

        int column;
        for(column = firstSetColumn; column < setColumnEnd; ++column) {
            int statValue = database.getRawValue(setBonusRow, column);
            if (statValue != 0) {
                String label = database.getNote(column + 1);
                text = text + "{" + (char)color + label + statValue + "}|";
            }
        }

        return text;
    }

    /**
     * Returns the ids of every row whose column 20 equals setId, or null when none match or
     * setId is not positive.
     */
    private static int[] findSetItems(int setId) {
        // Each row is boxed in a one-element array because a Vector holds objects, not ints.
        Vector items = new Vector();
        int row = 0;

        // Scans the row indices below database.columnCount. The setId > 0 test makes a
        // non-positive setId match nothing, so the method returns null.
        while (row < database.columnCount) {
            if (database.getRawValue(row, 20) == setId && setId > 0) {
                items.addElement(new int[]{row});
            }
            row++;
        }

        if (items.size() == 0) {
            return null;
        }

        // The result keeps the scan order, so members are listed by ascending row.
        int[] result = new int[items.size()];
        row = 0;

        while(row < items.size()) {
            result[row] = ((int[])items.elementAt(row))[0];
            ++row;
        }

        return result;
    }

    /**
     * Returns an empty string when the set has no rows, so describe adds nothing for the members.
     */
    private static String describeSet(int setId) {
        int[] setItems = findSetItems(setId);

        if(setItems == null) {
            return "";
        }
        String text = "";

        for(int index = 0; index < setItems.length; ++index) {
            int itemId = setItems[index];
            int slot = 0;

            char color;
            // A member keeps color 'A' unless some equipped slot holds an item with its id, in
            // which case it gets code 58.
            for(color = 'A'; slot < GameScreen.equipped.length; ++slot) {
                if(GameScreen.equipped[slot] != null && GameScreen.equipped[slot].id == itemId) {
                    color = 58;
                    break;
                }
            }

            text = text + "{" + color + database.getCell(0, setItems[index]) + "}|";
        }

        return text;
    }

    /**
     * The wrap width is one character narrower than width.
     */
    public final void showText(int width, int mode) {
        panel = new ScrollText(this.describe(mode), width - GameCanvas.charWidth);
    }

    /**
     * Always uses width 130 and mode 1, so the column 18 value appears divided by ten.
     */
    public final void showDetails( int mode) {
        this.showText(130, 1);
    }

    /**
     * requiredLevel 5, enhanceLevel 3, rank 2 and tier 4 give 15 + 8 = 23.
     */
    public final int calcDamage(int enhanceLevel) {
        return this.requiredLevel * enhanceLevel + this.rankIndex * this.tier;
    }

    public final int calcDefense(int enhanceLevel) {
        return this.requiredLevel * enhanceLevel + this.rankIndex * this.tier;
    }

    /**
     * Only the set of the first equipped slot with a positive setId is considered. Its bonus
     * applies only while every table row of that set is equipped.
     */
    public static boolean updateSetBonus() {
        int wantedSet = -1;
        int slot = -1;

        int matched;
        for(int i = 0; i < GameScreen.equipped.length; ++i) {
            if (GameScreen.equipped[i] != null && GameScreen.equipped[i].setId > 0) {
                wantedSet = GameScreen.equipped[i].setId;
                slot = i;
                break;
            }
        }

        if (wantedSet > 0) {
            int[] setItems = findSetItems(wantedSet);
            matched = 0;
            // With a three-row set and two of its items equipped, matched is 2 and total is 3, so
            // any active bonus is removed.
            int total = 0;
            if (setItems != null) {
                total = setItems.length;
            }

            int index;
            for(index = 0; index < GameScreen.equipped.length; ++index) {
                if (GameScreen.equipped[index] != null && GameScreen.equipped[index].setId == wantedSet) {
                    ++matched;
                }
            }

            // the whole set is equipped: switch to its bonus
            if(matched > 0 && matched == total) {
                index = GameScreen.equipped[slot].setBonusRow;
                // If the complete set's bonus row is already selected, the method returns without
                // calling applyItem again.
                if(GameScreen.selectedIndex > 0) {
                    if(index == GameScreen.selectedIndex) {
                        return false;
                    }

                    // The old row is passed to applyItem with -1 before the new row is stored and
                    // passed with 0.
                    GameScreen.applyItem(GameScreen.players[0], GameScreen.selectedIndex, -1);
                    GameScreen.selectedIndex = index;
                    GameScreen.applyItem(GameScreen.players[0], GameScreen.selectedIndex, 0);
                } else {
                    if(index == GameScreen.selectedIndex) {
                        return false;
                    }

                    GameScreen.selectedIndex = index;
                    GameScreen.applyItem(GameScreen.players[0], GameScreen.selectedIndex, 0);
                }
            } else if(GameScreen.selectedIndex > 0) {
                GameScreen.applyItem(GameScreen.players[0], GameScreen.selectedIndex, -1);
                GameScreen.selectedIndex = -1;
            }
        }

        // Every path returns false; the effect lies in GameScreen.selectedIndex and the applyItem
        // calls.
        return false;
    }

    /**
     * True for categories 4 to 11 and 13.
     */
    boolean isWearable() {
        return this.category >= 4 && this.category <= 13 && this.category != 12;
    }

    /**
     * Returns 0 when the roll succeeds; otherwise it returns a failure grade. Levels 0 to 2 always
     * succeed. A failed roll gives 1 at levels 4 to 7, 2 at 8 to 12, 3 at 13 and above, and 0
     * below 4.
     */
    public final int rollEnhance() {
        int result = 0;
        int chance = 10;
        if (this.enhanceLevel < 3) {
            chance = 100;
        } else if (this.enhanceLevel >= 4 && this.enhanceLevel <= 7) {
            chance = 75;
        } else if (this.enhanceLevel >= 8 && this.enhanceLevel <= 12) {
            chance = 30;
        } else if (this.enhanceLevel >= 13 && this.enhanceLevel <= 15) {
            chance = 20;
        } else if (this.enhanceLevel >= 15) {
            chance = 10;
        }

        boolean succeeded = false;
        // At enhanceLevel 9 the chance is 30, so a roll of 45 fails and the method returns 2.
        if (GameScreen.randomRange(0, 100) < chance) {
            succeeded = true;
        }

        if (succeeded) {
            result = 0;
        } else if (this.enhanceLevel >= 4 && this.enhanceLevel <= 7) {
            result = 1;
        } else if (this.enhanceLevel >= 8 && this.enhanceLevel <= 12) {
            result = 2;
        } else if (this.enhanceLevel >= 13) {
            result = 3;
        }

        return result;
    }

    /**
     * Columns 3 to 6 and 19 to 26 keep the raw values copied by the constructor; only these
     * columns become rank-adjusted.
     */
    public final void refreshStats() {
        this.maxHpBonus = database.getAdjustedValue(this.id, 7, this.rankIndex);
        this.maxEnergyBonus = database.getAdjustedValue(this.id, 8, this.rankIndex);
        this.attackAgilityBonus = database.getAdjustedValue(this.id, 9, this.rankIndex);
        this.defenseLuckBonus = database.getAdjustedValue(this.id, 10, this.rankIndex);
        this.critChanceBonus = database.getAdjustedValue(this.id, 11, this.rankIndex);
        this.dodgeChanceBonus = database.getAdjustedValue(this.id, 12, this.rankIndex);
        this.attackBonus = database.getAdjustedValue(this.id, 13, this.rankIndex);
        this.defenseBonus = database.getAdjustedValue(this.id, 14, this.rankIndex);
        this.agilityBonus = database.getAdjustedValue(this.id, 15, this.rankIndex);
        this.luckBonus = database.getAdjustedValue(this.id, 16, this.rankIndex);
        this.moveStepBonus = database.getAdjustedValue(this.id, 17, this.rankIndex);
        this.listPrice = database.getAdjustedValue(this.id, 18, this.rankIndex);
    }

    }
