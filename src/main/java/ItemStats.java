/**
 * One of the hero's skills: ten columns of its row in the skill table.
 */
public final class ItemStats extends AnimSprite {

    int stat2;
    int cooldown;
    int level;
    int damagePercent;
    int energyCost;
    int upgradeCost;
    int maxLevel;
    int defenseBonus;
    int attackBonus;
    int stat11;
    static DataTable database;

    public ItemStats(int id) {
        this.stat2 = database.getRawValue(id, 2);
        this.cooldown = database.getRawValue(id, 3);
        this.damagePercent = database.getRawValue(id, 4);
        this.energyCost = database.getRawValue(id, 5);
        this.defenseBonus = database.getRawValue(id, 6);
        this.attackBonus = database.getRawValue(id, 7);
        this.stat11 = database.getRawValue(id, 8);
        this.upgradeCost = database.getRawValue(id, 9);
        this.maxLevel = database.getRawValue(id, 10);
        // level is fixed at 1 rather than read from the table.
        this.level = 1;
    }

}
