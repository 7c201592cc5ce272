/**
 * Reads ten columns of one table row; the field numbers do not follow the column order.
 */
public final class ItemStats extends AnimSprite {

    int stat2;
    int stat3;
    int stat4;
    int stat5;
    int stat6;
    int stat7;
    int stat8;
    int stat9;
    int stat10;
    int stat11;
    static DataTable database;

    public ItemStats(int id) {
        this.stat2 = database.getRawValue(id, 2);
        this.stat3 = database.getRawValue(id, 3);
        this.stat5 = database.getRawValue(id, 4);
        this.stat6 = database.getRawValue(id, 5);
        this.stat9 = database.getRawValue(id, 6);
        this.stat10 = database.getRawValue(id, 7);
        this.stat11 = database.getRawValue(id, 8);
        this.stat7 = database.getRawValue(id, 9);
        this.stat8 = database.getRawValue(id, 10);
        // stat4 is fixed at 1 rather than read from the table.
        this.stat4 = 1;
    }

}
