/*
 * Draws the in-game overlay: player bars, skill icons with cooldown shading, the hero's large
 * health bar and bobbing or waving text. It also computes combat damage and turns accumulated
 * experience into levels. Most state is static and shared with other code: players, hero, the
 * camera offsets, frameCounter2 and bufferA. drawHud reads players[0] and calls expForLevel, and
 * levelUp uses the same curve. In that curve the fighter's range field holds accumulated
 * experience.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Images by index: 0 is the HUD frame, 1 to 3 are bar fills, 4 is the bottom bar frame, 5 is
     * the hero bar fill and 8 is the skill icon strip. A null entry 8 hides the whole skill row.
     */
    private Image[] brushImages;
    static Vector sprites;
    static int frameCounter2;
    static Fighter[] players;
    static AnimSprite bossSprite;
    private FloatingTextManager messageBox = new FloatingTextManager();
    static byte bufferA;
    static int levelIndex;
    ItemStats[] skills;
    /**
     * Frames left per skill, counted down once per drawHud call.
     */
    private int[] skillCooldowns;
    /**
     * Cycles from 0 to twice the text length, then wraps to 0.
     */
    private int blinkIndex;
    static Fighter hero;
    private int iconX = 10;
    private int iconY = 67;
    private int maxLevel = 200;
    static int cameraX;
    static int cameraY2;
    public static int bonusAttack;
    public static int bonusBase;

    /**
     * Raises one character at a time in a wave. Example for a two-letter text: characters are
     * drawn only while blinkIndex is below 2, so indexes 0 and 1 raise each letter in turn.
     * Indexes 2 to 4 draw nothing, and at 5 the index wraps to 0.
     */
    private void drawBlinkText(Graphics graphics, String text, int x, int y, int color) {
        graphics.setColor(color);
        if (this.blinkIndex < (text.length() << 1) - 2) {
            for (int i = 0; i < text.length(); ++i) {
                // the character at blinkIndex is drawn raised by half a line
                if (this.blinkIndex == i) {
                    graphics.setColor(color);
                    // Each glyph is drawn twice, the second copy one pixel down and right in a
                    // second color, which gives a shadowed look.
                    drawText(graphics, String.valueOf(text.charAt(i)) + "", x + charWidth * i, y - lineHeight / 2, 0);
                    graphics.setColor(16777215);
                    drawText(graphics, String.valueOf(text.charAt(i)) + "", x + charWidth * i + 1, y - lineHeight / 2 + 1, 0);
                } else {
                    graphics.setColor(color);
                    drawText(graphics, String.valueOf(text.charAt(i)) + "", x + charWidth * i, y, 0);
                    graphics.setColor(16777215);
                    drawText(graphics, String.valueOf(text.charAt(i)) + "", x + charWidth * i + 1, y + 1, 0);
                }
            }
        }

        // Advances only on even values of frameCounter2, so the wave moves at half that counter's
        // rate.
        if (frameCounter2 % 2 == 0) {
            ++this.blinkIndex;
        }

        if (this.blinkIndex > text.length() << 1) {
            this.blinkIndex = 0;
        }

    }

    /**
     * Treats the absolute camera offsets as the top-left of the view. Each margin widens the test
     * on both sides of its axis.
     */
    private static boolean isOnScreen(Fighter fighter, int marginX, int marginY) {
        return fighter.posX + fighter.frameWidth + marginX > Math.abs(cameraX) && fighter.posY + fighter.frameHeight + marginY > Math.abs(cameraY2) && fighter.posX < Math.abs(cameraX) + screenWidth + marginX && fighter.posY < Math.abs(cameraY2) + screenHeight + marginY;
    }

    /**
     * Adds the random spread last, so at most a tenth more damage. Example: attackPower 200 at
     * heroIndex 0 with bufferA 2 gives 100 before bonuses.
     */
    public static int calcDamage(Fighter attacker, Fighter defender) {
        int attack = attacker.attackPower;
        int total = 0;
        if (attacker.kind == 0) {
            switch (XMidlet.canvas.heroIndex) {
                case 0:
                    switch (GameScreen.bufferA) {
                        case 0:
                            attack = attacker.attackPower * 30 / 100;
                            break;
                        case 1:
                            attack = attacker.attackPower * 40 / 100;
                            break;
                        case 2:
                            attack = attacker.attackPower * 50 / 100;
                            break;
                        case 3:
                            attack = attacker.attackPower * 80 / 100;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    // Hero indexes 1 to 4 take their percentage from skills[heroIndex - 1].stat5.
                    int percent = XMidlet.canvas.skills[XMidlet.canvas.heroIndex - 1].stat5;
                    attack = attacker.attackPower * percent / 100;
                    break;
                default:
                    break;
            }
        }

        total = attacker.unitType == 0 ? attack + attacker.getAttackBonus() + bonusBase : attack + attacker.getAttackBonus();

        int defense = defender.unitType == 0 ? defender.defensePower + defender.getDefenseBonus() + bonusAttack : defender.defensePower + defender.getDefenseBonus();
        // Defense removes defense*100/(defense+300) percent, which stays under 100 for
        // non-negative defense. Example: defense 300 cuts 50 percent, so a total of 200 becomes
        // 100.
        int damage = total - total * (defense * 100 / (defense + 300)) / 100;

        return damage + randomRange(0, damage * 10 / 100);
    }

    /**
     * Each bar is its fill image clipped to a width in proportion to its value. Example: hp 50 of
     * maxHp 200 with an 80-pixel fill shows 20 pixels. The experience divisor is never below 58,
     * because expForLevel returns at least 3*25-17.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(59, 18, (GameScreen.players[0].hp * this.brushImages[1].getWidth()) / GameScreen.players[0].maxHp, this.brushImages[1].getHeight());
        graphics.drawImage(this.brushImages[1], 59, 18, 0);
        graphics.setClip(59, 30, (GameScreen.players[0].energy * this.brushImages[2].getWidth()) / GameScreen.players[0].maxEnergy, this.brushImages[2].getHeight());
        graphics.drawImage(this.brushImages[2], 59, 30, 0);
        int nextExp = this.expForLevel(GameScreen.players[0]);
        graphics.setClip(59, 41, (GameScreen.players[0].range * this.brushImages[3].getWidth()) / nextExp, this.brushImages[3].getHeight());
        graphics.drawImage(this.brushImages[3], 59, 41, 0);
        // The clip must be reset before the frame image, or the frame would be cut to the last
        // bar's width.
        clipToScreen(graphics);
        graphics.drawImage(this.brushImages[0], 0, 0, 0);
        drawTextByStyle(graphics, new StringBuffer().append("").append(GameScreen.players[0].hp).toString(), 59 + this.brushImages[1].getWidth(), 18, 3);
        drawTextByStyle(graphics, new StringBuffer().append("").append(GameScreen.players[0].energy).toString(), 59 + this.brushImages[2].getWidth(), 31, 3);
        drawTextByStyle(graphics, new StringBuffer().append("").append(GameScreen.players[0].range).append("/").append(nextExp).toString(), 59 + this.brushImages[3].getWidth(), 41, 3);
        drawTextByStyle(graphics, new StringBuffer().append("").append(GameScreen.players[0].level).toString(), 59, 49, 1);


        if (this.brushImages[8] != null) {
            for (int i = 0; i < this.skills.length; ++i) {
                int cooldownHeight = 0;
                // Example: stat3 60 with 30 frames left gives 30*21/60 = 10, so the lower 10
                // pixels of the 21-pixel icon are hidden.
                if (this.skillCooldowns[i] > 0) {
                    --this.skillCooldowns[i];
                    cooldownHeight = this.skillCooldowns[i] * 21 / this.skills[i].stat3;
                }

                // An icon appears only when energy is strictly above that skill's stat6.
                if (players[0].energy > skills[i].stat6) {
                    // The whole strip is drawn at iconX, iconY (10, 67). The clip keeps only cell
                    // i, which starts at 10 + i*21.
                    graphics.setClip(10 + i * 21, 67, 21, 21 - cooldownHeight);
                    drawImageAt(graphics, this.brushImages[8], this.iconX, this.iconY);
                    clipToScreen(graphics);


                    // Key labels bob through three offsets from frameCounter2, each skill shifted
                    // one step in phase.
                    if (i == 0) {
                        drawTextByStyle(graphics, "1", 25, 78 + frameCounter2 % 3, 3);
                    } else if (i == 1) {
                        drawTextByStyle(graphics, "3", 46, 78 + (frameCounter2 + 1) % 3, 3);
                    } else if (i == 2) {
                        drawTextByStyle(graphics, "7", 67, 78 + (frameCounter2 + 2) % 3, 3);
                    } else if (i == 3) {
                        drawTextByStyle(graphics, "9", 88, 78 + (frameCounter2 + 3) % 3, 3);
                    }
                }
            }
        }
        Graphics barGraphics = graphics;
        GameScreen screen = this;
        if (GameScreen.hero != null && GameScreen.hero.hp > 0 && isOnScreen(GameScreen.hero, 0, 0)) {
            int barWidth = screen.brushImages[5].getWidth();
            int barHeight = screen.brushImages[5].getHeight();
            int barY = screenHeight - screen.brushImages[4].getHeight() + 29;
            int hpPerBar;
            // hpPerBar is capped at 1000. Example: hp 2500 with maxHp 3000 fills 500/1000 of the
            // bar and prints "X2".
            if ((hpPerBar = GameScreen.hero.maxHp) > 1000) {
                hpPerBar = 1000;
            }

            // every 1000 hp is one full bar; the remainder is drawn, the rest shown as a multiplier
            int filledWidth = GameScreen.hero.hp % 1000 * barWidth / hpPerBar;
            int fullBars = GameScreen.hero.hp / 1000;

            barGraphics.setClip(41, barY, filledWidth, barHeight);
            barGraphics.drawImage(screen.brushImages[5], 41, barY, 0);
            // The damage segment starts where the fill ends and is trimmed so that it never runs
            // past the bar's width.
            if (GameScreen.hero.damageTaken > 0) {
                int damageWidth = GameScreen.hero.damageTaken % 1000 * barWidth / hpPerBar;
                if (filledWidth + damageWidth > barWidth) {
                    damageWidth = barWidth - filledWidth;
                }

                barGraphics.setClip(filledWidth + 41, barY, damageWidth, barHeight);
                barGraphics.setColor(16777215);
                barGraphics.fillRect(filledWidth + 41, barY, damageWidth, barHeight);
            }

            clipToScreen(barGraphics);
            // The frame goes on last, over the fill and the damage segment.
            barGraphics.drawImage(screen.brushImages[4], 0, screenHeight - screen.brushImages[4].getHeight(), 0);
            barGraphics.setColor(0);
            if (fullBars > 0) {
                drawText(barGraphics, new StringBuffer().append("X").append(fullBars).toString(), screen.brushImages[4].getWidth() / 2, screenHeight - lineHeight - 5, 0);
            }
        }
    }

    public static void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The curve is 3*(L*L+25)-17: level 1 needs 61 and level 10 needs 358. At maxLevel it also
     * pins the level and zeroes range, so every HUD draw at the cap resets the shown experience.
     */
    private int expForLevel(Fighter fighter) {
        int level = fighter.level;
        if (fighter.level >= this.maxLevel) {
            fighter.level = this.maxLevel;
            fighter.range = 0;
            return 3 * (level * level + 25) - 17;
        } else {
            return 3 * (level * level + 25) - 17;
        }
    }

    private void gainExp(Fighter fighter, int levels) {
        int count = 0;
        int target = Math.abs(0);

        while (((Fighter) null).level < target) {
            ((Fighter) null).range += this.expForLevel((Fighter) null);
            this.levelUp(null, false);
        }

    }

    /**
     * Loops so that one large gain can raise several levels. Each level spends its cost, raises
     * the stats, refills hp and energy, adds 3 to levelIndex and queues two toasts. At maxLevel it
     * returns and leaves the leftover range unspent.
     */
    private void levelUp(Fighter fighter, boolean silent) {
        while (fighter.range >= this.expForLevel(fighter)) {
            if (fighter.level >= this.maxLevel) {
                fighter.level = this.maxLevel;
                return;
            }

            // The cost is taken at the current level, before the increment below.
            fighter.range -= this.expForLevel(fighter);
            fighter.maxHp += 10;
            fighter.maxEnergy += 5;
            fighter.attackPower += 5;
            fighter.defensePower += 3;
            fighter.speed += 4;
            fighter.luck += 3;
            fighter.hp = fighter.maxHp;
            fighter.energy = fighter.maxEnergy;
            ++fighter.level;
            levelIndex += 3;
            this.messageBox.addToastDefault(new StringBuffer().append("等级升至 ").append(fighter.level).append(" 级").toString());
            this.messageBox.addToastDefault("获得技能点 3 点");
        }
    }


    /**
     * Linear scan of frameSequence for the key. An empty array returns false.
     */
    private boolean hasSkill(int skillKey) {
        for (int i = 0; i < frameSequence.length; ++i) {
            if (skillKey == frameSequence[i]) {
                return true;
            }
        }

        return false;
    }
}
