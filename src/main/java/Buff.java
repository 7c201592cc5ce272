/**
 * A status effect on a fighter (an element of Fighter.statuses), read from row id of
 * /exception.dat. Numeric columns: 0 type, 1 duration in frames, 2 stopsAction (1 = no update),
 * 3 holdsInPlace (1 = cannot move), 4 value (slowdown of types 14 and 17), 5 amount and
 * 6 interval (damage over time of types 2, 3 and 11; interval must not be 0), 7 effectSequence
 * (overlay sequence of /sji1.act, 0 = none), 8 anchorMode (0 feet, 1 full height, 2 half height).
 * Text cell 0 is the label drawn under the fighter.
 */
public final class Buff {

    int id;
    int type;
    int duration;
    int stopsAction;
    int holdsInPlace;
    int value;
    int amount;
    int interval;
    int effectSequence;
    int anchorMode;
    String label;
    static DataTable table;

    public Buff(int id) {
        this.id = id;
        this.type = table.getRawValue(id, 0);
        this.duration = table.getRawValue(id, 1);
        this.stopsAction = table.getRawValue(id, 2);
        this.holdsInPlace = table.getRawValue(id, 3);
        this.value = table.getRawValue(id, 4);
        this.amount = table.getRawValue(id, 5);
        this.interval = table.getRawValue(id, 6);
        this.effectSequence = table.getRawValue(id, 7);
        this.anchorMode = table.getRawValue(id, 8);
        this.label = table.getCell(0, id);
    }

}
