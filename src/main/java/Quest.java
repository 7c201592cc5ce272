/*
 * Quest bookkeeping over a shared DataTable, which must be set before any call. accept records a
 * quest id in activeQuests, up to 4, and sets the script variable "M" plus id to 1; complete finds
 * the id, sets that variable to 0 or 3 according to the quest's type value, grants the rewards and
 * removes the entry. Quest objects are short-lived views of one table row's gold, experience,
 * skill points and item string. listIdsByType and firstPending let callers find quests by type and
 * the first whose variable is not 3.
 */
import java.util.Vector;

public final class Quest
{
    /**
     * Each element is a one-element int[] holding a quest id.
     */
    static Vector activeQuests = new Vector();
    static DataTable table;
    private int gold;
    private int exp;
    private int skillPoints;
    /** plus-separated item reward entries, each "itemId,count" */
    private String rewardItems;

    private Quest(int id)
    {
        // getRawValue takes the id first and the column second, while getCell takes the id as its
        // second argument.
        this.gold = table.getRawValue(id, 8);
        this.exp = table.getRawValue(id, 9);
        this.skillPoints = table.getRawValue(id, 10);
        this.rewardItems = table.getCell(2, id);
    }

    public static void accept(int questId)
    {
        // There is no duplicate check, so accepting the same id twice uses two of the four slots.
        if (activeQuests.size() >= 4)
        {
            GameScreen.showDialog("\u4efb\u52a1\u5df2\u6ee1\uff01");
            return;
        }

        String name = table.getCell(0, questId);
        GameScreen.showText("\u63a5\u53d7\u4efb\u52a1[" + name + "]");
        GameScreen.setVariable("M" + questId, 1);
        int[] slot = { questId };
        activeQuests.addElement(slot);
        GameScreen.showDialog("\u63a5\u53d7\u65b0\u4efb\u52a1\uff01");
    }

    public static void complete(int questId)
    {
        for (int i = 0; i < activeQuests.size(); i++)
        {
            int[] slot = (int[]) activeQuests.elementAt(i);
            if (slot[0] != questId) continue;

            // A type value of 2 sets the variable back to 0; any other type sets it to 3.
            int type = table.getRawValue(questId, 6);
            if (type == 2)
            {
                GameScreen.setVariable("M" + questId, 0);
            }
            else
            {
                GameScreen.setVariable("M" + questId, 3);
            }

            // Rewards are granted once for each matching slot, so an id accepted twice pays out
            // twice.
            grantReward(questId);
            activeQuests.removeElementAt(i);
            // Stepping back keeps scanning after removal, so every slot with this id is removed.
            i--;
        }
    }

    /**
     * Builds the reward summary as segments that each start with "|", e.g. gold 100 and exp 50
     * give "|<gold label>:100|<exp label>:50".
     */
    private static String describeReward(int questId)
    {
        Quest q = new Quest(questId);
        String result = "";

        if (q.gold > 0)
        {
            result = result + "|\u91d1\u94b1:" + q.gold;
        }
        if (q.exp > 0)
        {
            result = result + "|\u7ecf\u9a8c\u503c:" + q.exp;
        }
        if (q.skillPoints > 0)
        {
            result = result + "|\u83b7\u5f97\u6280\u80fd\u70b9:" + q.skillPoints;
        }
        // A cell of length 0 or 1 means no item rewards; "3,2+7,1" means two of item 3 and one of
        // item 7.
        if (q.rewardItems.length() > 1)
        {
            String[] items = GameScreen.splitTextToString(q.rewardItems, 9999, '+');
            for (int i = 0; i < items.length; i++)
            {
                String[] parts = GameScreen.splitTextToString(items[i], 9999, ',');
                int itemId = GameScreen.parseInt(parts[0]);
                int count = GameScreen.parseInt(parts[1]);
                String itemName = EquipmentInfo.database.getCell(0, itemId);
                result = result + "|" + itemName + count + "\u4e2a";
            }
        }
        return result;
    }

    private static void grantReward(int questId)
    {
        Quest q = new Quest(questId);
        GameScreen.drawTextAt("\u83b7\u5f97\u4efb\u52a1\u5956\u52b1!", 0xFF00FF);
        GameScreen.showDialog("\u83b7\u5f97\u4efb\u52a1\u5956\u52b1!");

        if (q.gold > 0)
        {
            GameScreen.gold += q.gold;
            GameScreen.drawTextAt("\u83b7\u5f97\u91d1\u94b1 " + q.gold, 0xFFFF00);
        }
        if (q.exp > 0)
        {
            // Quest experience is added to the player's exp.
            GameScreen.players[0].exp += q.exp;
            GameScreen.drawTextAt("\u83b7\u5f97\u7ecf\u9a8c " + q.exp, 0xFFF000);
        }
        if (q.skillPoints > 0)
        {
            GameScreen.skillPoints += q.skillPoints;
            GameScreen.drawTextAt("\u83b7\u5f97\u6280\u80fd\u70b9 " + q.skillPoints, 0x0FFF);
        }
        if (q.rewardItems.length() > 1)
        {
            String[] items = GameScreen.splitTextToString(q.rewardItems, 9999, '+');
            for (int i = 0; i < items.length; i++)
            {
                String[] parts = GameScreen.splitTextToString(items[i], 9999, ',');
                int itemId = GameScreen.parseInt(parts[0]);
                int count = GameScreen.parseInt(parts[1]);
                GameScreen.addItems(itemId, count);
            }
            GameScreen.showText("\u83b7\u5f97\u9053\u5177\u5956\u52b1!");
        }

        // The summary is queued as a dialog, which also sets scriptWait.
        DialogManager.show(describeReward(questId), "\u5f97\u5230\u4efb\u52a1\u5956\u52b1");
    }

    public static void setState(int questId, int state)
    {
        GameScreen.setVariable("M" + questId, state);
    }

    /**
     * Tests column 1 of each table index from 0 to columnCount - 1, so the ids come back in
     * ascending order; an empty array means none matched.
     */
    public static int[] listIdsByType(int type)
    {
        Vector result = new Vector();
        for (int i = 0; i < table.columnCount; i++)
        {
            if (table.getRawValue(i, 1) == type)
            {
                int[] one = { i };
                result.addElement(one);
            }
        }
        int[] arr = new int[result.size()];
        for (int i = 0; i < arr.length; i++)
        {
            arr[i] = ((int[]) result.elementAt(i))[0];
        }
        return arr;
    }

    /**
     * Returns -1 for a null or empty array or when every id's variable equals 3.
     */
    public static int firstPending(int[] ids)
    {
        if (ids == null) return -1;
        for (int i = 0; i < ids.length; i++)
        {
            int id = ids[i];
            if (GameScreen.getStoredVariable("M" + id) != 3)
            {
                return id;
            }
        }
        return -1;
    }
}
