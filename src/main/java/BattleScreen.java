import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The half-turn battle of game state 9. startEncounter creates it with up to three party units and
 * the encounter id; the enemies are copies of the monster table record with that id. Each round
 * the living heroes choose in turn (attack, a learned skill, an item from the bag, flee) and act at
 * once, then every living enemy strikes a random living hero. Combat values follow the game's
 * units: attack is a roll between attackMin and attackMax, HP is life out of maxLife, MP magic
 * out of maxMagic, defense is agility, and evade and critical are chances in percent. The battle
 * ends in victory (experience, gold and level-ups), defeat (back to the title) or flight, and then
 * clears GameCanvas.instance.battle and returns to the map or to the script that started it.
 * <p>
 * A scripted battle (mode 1) first plays the script the canvas switched to; while it runs the
 * battle waits, and steps 68 and 69 of that script name the action (actionType) and target
 * (actionTarget) the heroes' next choice must take. When it ends, battleInfo and experience give
 * back the outer script and its row.
 */
public final class BattleScreen {

    private static final String[] COMMANDS = {"攻击", "技能", "道具", "逃跑"};

    public boolean advancingHeroes = false;

    public boolean advancingEnemies = false;

    /** The ordinary start: neither side strikes first. */
    public boolean battleOver = false;

    public String message = null;

    /** 1 is a scripted battle. */
    public byte mode = 0;

    public Unit owner;

    public Cell battleInfo = null;

    public short experience = 0;

    public boolean cursorVisible = false;

    public boolean running = false;

    public boolean blinkOn = false;

    public Image digitsSmall = null;

    public Image barImage = null;

    public byte difficulty = 5;

    /** Action and target the script asks for: actionType 0-3 as COMMANDS, -1 for any. */
    public byte actionType = -1;

    public byte actionTarget = -1;

    public boolean bossFlag = false;

    public PlayerState bossFighter = null;

    private Unit[] heroes;

    private Projectile[] enemies;

    /** The hero choosing now; heroes.length means the enemies' half of the round. */
    private int turn = 0;

    /** The enemy that strikes next in the enemies' half. */
    private int enemyIndex = 0;

    /** 0 command, 1 skill or item list, 2 enemy target, 3 hero target. */
    private int step = 0;

    private int command = 0;

    private int cursor = 0;

    /** Frames the current message stays before the battle goes on. */
    private int wait = 0;

    /** 0 running, 1 victory, 2 defeat, 3 fled. */
    private int result = 0;

    private ObjectList choices = new ObjectList();

    private int choiceIndex = 0;

    public BattleScreen(Unit[] heroes, short encounterId) {
        GameCanvas canvas = GameCanvas.instance;
        this.heroes = heroes;
        this.owner = heroes[0];
        if (canvas.monsters == null) {
            canvas.loadRoleData((byte) 2);
        }
        Projectile template = canvas.monsters[encounterId % canvas.monsters.length];
        // returnScene of the record is the group size, one enemy at least and three at most.
        int count = template.returnScene < 1 ? 1 : (template.returnScene > 3 ? 3 : template.returnScene);
        enemies = new Projectile[count];
        for (int i = 0; i < count; i++) {
            enemies[i] = GameCanvas.copyEntity(template);
            enemies[i].alive = true;
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].skillCache == null && heroes[i].skillIds != null) {
                heroes[i].skillCache = new Monster[heroes[i].skillIds.length];
                for (int s = 0; s < heroes[i].skillIds.length; s++) {
                    heroes[i].skillCache[s] = canvas.skills[heroes[i].skillIds[s]];
                }
            }
        }
        wait = 20;
    }

    /** Script command 68: the battle waits while a dialog runs over it. */
    public final void start(short type, short target) {
        running = true;
        actionType = (byte) type;
        actionTarget = (byte) target;
    }

    /** A pending enemy action that step 69 releases. */
    public final void performAction(PlayerState fighter) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == fighter && enemies[i].alive) {
                enemyAttack(enemies[i]);
            }
        }
    }

    /** One frame of the battle, with the keys of this frame. */
    public final void update() {
        GameCanvas canvas = GameCanvas.instance;
        if (battleInfo != null) {
            // The battle script plays first (paint runs it) while this battle waits; then the
            // outer script comes back at its saved row.
            if (canvas.currentScene == null) {
                canvas.currentScene = battleInfo;
                canvas.scriptIndex = experience;
                battleInfo = null;
                cursorVisible = false;
                running = false;
            }
            return;
        }
        if (wait > 0) {
            wait--;
            if (wait == 0) {
                message = null;
                if (result != 0) {
                    finish();
                } else if (advancingEnemies) {
                    advancingEnemies = false;
                    turn = heroes.length;
                }
            }
            return;
        }
        if (turn >= heroes.length) {
            if (advancingHeroes) {
                // A successful ambush gives the heroes a second half-turn.
                advancingHeroes = false;
                turn = nextHero(0);
            } else {
                enemyStep();
            }
            return;
        }
        handleKeys(heroes[turn]);
    }

    private void handleKeys(Unit hero) {
        boolean up = GameCanvas.isActionKey(Canvas.UP);
        boolean down = GameCanvas.isActionKey(Canvas.DOWN);
        boolean confirm = GameCanvas.isActionKey(Canvas.FIRE) || GameCanvas.isActionKey(-6);
        boolean back = GameCanvas.isActionKey(-7);
        int count = step == 0 ? COMMANDS.length : (step == 1 ? choices.size() : (step == 2 ? enemies.length : heroes.length));
        if (up && count > 0) {
            cursor = (cursor + count - 1) % count;
        } else if (down && count > 0) {
            cursor = (cursor + 1) % count;
        } else if (back && step > 0) {
            step = 0;
            cursor = command;
        } else if (confirm) {
            if (step == 0) {
                chooseCommand(hero);
            } else if (step == 1) {
                if (choices.size() > 0) {
                    step = (command == 1 && ((Monster) choices.get(cursor)).type != 2) ? 2 : 3;
                    choiceIndex = cursor;
                    cursor = step == 2 ? firstAlive() : turn;
                }
            } else if (step == 2) {
                if (enemies[cursor].alive && allowed(command, cursor)) {
                    act(hero, enemies[cursor], null);
                }
            } else if (heroes[cursor].active || command == 2) {
                act(hero, null, heroes[cursor]);
            }
        }
    }

    private void chooseCommand(Unit hero) {
        command = cursor;
        if (!allowed(command, -1)) {
            return;
        }
        if (command == 0) {
            step = 2;
            cursor = firstAlive();
        } else if (command == 3) {
            // Flight fails in a scripted battle and otherwise half of the time.
            if (mode != 1 && GameCanvas.randomInRange(2, 0, 1) == 0) {
                end(3, "逃跑成功");
            } else {
                say("逃跑失败");
                nextTurn();
            }
        } else {
            choices.clear();
            if (command == 1 && hero.skillCache != null) {
                for (int i = 0; i < hero.skillCache.length; i++) {
                    Monster skill = hero.skillCache[i];
                    if (skill.upgradeLevel == 0 || skill.learned) {
                        choices.add(skill);
                    }
                }
            } else if (command == 2) {
                for (int i = 0; i < Unit.goodsList.size(); i++) {
                    choices.add(Unit.goodsList.get(i));
                }
            }
            step = 1;
            cursor = 0;
        }
    }

    /** Whether the script's step 69 allows this command and enemy target. */
    private boolean allowed(int cmd, int target) {
        if (actionType < 0) {
            return true;
        }
        return cmd == actionType && (target < 0 || actionTarget < 0 || target == actionTarget);
    }

    private void act(Unit hero, Projectile enemy, Unit ally) {
        if (command == 0) {
            hit(hero, enemy, 0);
        } else if (command == 1) {
            Monster skill = (Monster) choices.get(choiceIndex);
            if (hero.magic < skill.exp) {
                say("魔法不足");
                return;
            }
            hero.magic -= skill.exp;
            if (enemy == null) {
                ally.life += skill.gold;
                if (ally.life > ally.maxLife) {
                    ally.life = ally.maxLife;
                }
                say(hero.nameText + " " + skill.name);
            } else if (skill.type == 1) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].alive) {
                        hit(hero, enemies[i], skill.gold);
                    }
                }
                say(hero.nameText + " " + skill.name);
            } else {
                hit(hero, enemy, skill.gold);
            }
        } else {
            int index = choiceIndex;
            Item item = (Item) Unit.goodsList.get(index);
            byte remaining = (byte) (((Byte) Unit.goodsCounts.get(index)).byteValue() - 1);
            if (remaining <= 0) {
                Unit.goodsList.removeAt(index);
                Unit.goodsCounts.removeAt(index);
            } else {
                Unit.goodsCounts.set(index, new Byte(remaining));
            }
            GameCanvas.applyItemEffect(ally, item);
            say(ally.nameText + " " + item.label);
        }
        actionType = -1;
        actionTarget = -1;
        if (!checkEnd()) {
            nextTurn();
        }
    }

    /**
     * One blow: a roll between the attacker's attackMin and attackMax plus bonus, less the
     * defender's agility, at least 1. evade is the defender's chance in percent to evade, critical
     * the attacker's chance
     * to double the blow.
     */
    static int damage(PlayerState attacker, PlayerState defender, int bonus, int evadeRoll, int criticalRoll) {
        if (evadeRoll < defender.evade) {
            return 0;
        }
        int low = attacker.attackMin;
        int high = attacker.attackMax < low ? low : attacker.attackMax;
        int value = low + (high > low ? GameCanvas.randomInRange(2, 0, high - low) : 0) + bonus - defender.agility;
        if (value < 1) {
            value = 1;
        }
        if (criticalRoll < attacker.critical) {
            value <<= 1;
        }
        return value;
    }

    private void hit(PlayerState attacker, PlayerState defender, int bonus) {
        int value = damage(attacker, defender, bonus, GameCanvas.randomInRange(2, 0, 99), GameCanvas.randomInRange(2, 0, 99));
        if (value == 0) {
            say(defender.nameText + " 躲避");
            return;
        }
        defender.life -= value;
        if (defender.life <= 0) {
            defender.life = 0;
            if (defender instanceof Projectile) {
                ((Projectile) defender).alive = false;
            } else {
                defender.active = false;
            }
        }
        if (defender.maxLife > 0) {
            defender.lifeBar = (short) (defender.life * 50 / defender.maxLife);
        }
        say(defender.nameText + " -" + value);
    }

    /** The next living enemy strikes; after the last one a new round begins. */
    private void enemyStep() {
        while (enemyIndex < enemies.length && !enemies[enemyIndex].alive) {
            enemyIndex++;
        }
        if (enemyIndex < enemies.length) {
            enemyAttack(enemies[enemyIndex++]);
            checkEnd();
        } else {
            enemyIndex = 0;
            turn = nextHero(0);
            step = 0;
            cursor = 0;
        }
    }

    private void enemyAttack(Projectile enemy) {
        int living = 0;
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].active) {
                living++;
            }
        }
        if (living == 0) {
            return;
        }
        int pick = GameCanvas.randomInRange(2, 0, living - 1);
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].active && pick-- == 0) {
                hit(enemy, heroes[i], 0);
                return;
            }
        }
    }

    private void nextTurn() {
        turn = nextHero(turn + 1);
        step = 0;
        cursor = 0;
    }

    private int nextHero(int from) {
        while (from < heroes.length && !heroes[from].active) {
            from++;
        }
        return from;
    }

    private int firstAlive() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].alive) {
                return i;
            }
        }
        return 0;
    }

    /** Ends the battle when one side has fallen; victory shares experience and gold. */
    private boolean checkEnd() {
        boolean enemiesLeft = false;
        boolean heroesLeft = false;
        for (int i = 0; i < enemies.length; i++) {
            enemiesLeft |= enemies[i].alive;
        }
        for (int i = 0; i < heroes.length; i++) {
            heroesLeft |= heroes[i].active;
        }
        if (!heroesLeft) {
            end(2, "战斗失败");
        } else if (!enemiesLeft) {
            int exp = 0;
            int gold = 0;
            for (int i = 0; i < enemies.length; i++) {
                exp += enemies[i].exp;
                gold += enemies[i].gold;
            }
            // 双倍经验 (shopMenu) doubles the experience once it is paid for.
            if (GameCanvas.instance.shopMenu.opened) {
                exp <<= 1;
            }
            GameCanvas.instance.gold += gold;
            String text = "胜利 经验+" + exp + " 金钱+" + gold;
            for (int i = 0; i < heroes.length; i++) {
                Unit hero = heroes[i];
                if (hero.active) {
                    hero.experience += exp;
                    int levels = 0;
                    hero.group = 0;
                    GameCanvas.instance.levelUp(hero);
                    while (hero.group != 0) {
                        levels++;
                        hero.group = 0;
                        GameCanvas.instance.levelUp(hero);
                    }
                    hero.group = (byte) levels;
                    if (levels > 0) {
                        text = text + " " + hero.nameText + "升级";
                    }
                }
            }
            end(1, text);
        }
        return result != 0;
    }

    private void end(int how, String text) {
        result = how;
        say(text);
        wait = 30;
    }

    private void say(String text) {
        message = text;
        wait = 12;
    }

    private void finish() {
        GameCanvas canvas = GameCanvas.instance;
        canvas.battle = null;
        for (int i = 0; i < heroes.length; i++) {
            if (!heroes[i].active && result != 2) {
                // A fallen hero gets up with 1 HP once the battle is won or left.
                heroes[i].active = true;
                heroes[i].life = 1;
            }
        }
        if (result == 2) {
            // The script that started the battle ends with it, so a new game starts its own.
            canvas.currentScene = null;
            canvas.scriptIndex = 0;
            canvas.reset();
        } else {
            GameCanvas.gameState = (byte) (canvas.currentScene != null ? 8 : 7);
            GameCanvas.difficulty = (byte) (canvas.currentScene != null ? 1 : 0);
        }
    }

    public final void paint(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x142337);
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < enemies.length; i++) {
            Projectile enemy = enemies[i];
            int y = 20 + i * 50;
            if (enemy.alive) {
                g.setColor(0x8C2F39);
                g.fillRect(16, y, 40, 40);
                GameCanvas.drawOutlinedText(g, enemy.nameText == null ? "" : enemy.nameText, 60, y, 0xFFFFFF, 0);
                bar(g, 60, y + 20, enemy.life, enemy.maxLife, 0xE03030);
            }
            if (step == 2 && cursor == i && result == 0) {
                g.setColor(0xFFFF00);
                g.drawRect(14, y - 2, 43, 43);
            }
        }
        for (int i = 0; i < heroes.length; i++) {
            Unit hero = heroes[i];
            int y = 20 + i * 50;
            int x = w - 110;
            if (hero.avatar != null) {
                g.drawImage(hero.avatar, x - 42, y, 0);
            }
            GameCanvas.drawOutlinedText(g, hero.nameText == null ? "" : hero.nameText, x, y, i == turn ? 0xFFFF00 : 0xFFFFFF, 0);
            bar(g, x, y + 16, hero.life, hero.maxLife, 0x30C030);
            bar(g, x, y + 24, hero.magic, hero.maxMagic, 0x3060E0);
            if (step == 3 && cursor == i && result == 0) {
                g.setColor(0xFFFF00);
                g.drawRect(x - 2, y - 2, 104, 32);
            }
        }
        int top = h - 80;
        g.setColor(0x000000);
        g.fillRect(0, top, w, 80);
        g.setColor(0xFED8A3);
        g.drawRect(0, top, w - 1, 79);
        if (message != null) {
            GameCanvas.drawOutlinedText(g, message, 8, top + 8, 0xFFFFFF, 0);
        } else if (turn < heroes.length && result == 0 && battleInfo == null) {
            if (step == 1) {
                for (int i = 0; i < choices.size() && i < 4; i++) {
                    int index = cursor < 4 ? i : cursor - 3 + i;
                    Object o = choices.get(index);
                    String label = o instanceof Monster ? ((Monster) o).name : ((Item) o).label + " x" + Unit.goodsCounts.get(index);
                    GameCanvas.drawOutlinedText(g, label, 20, top + 6 + i * 18, index == cursor ? 0xFFFF00 : 0xFFFFFF, 0);
                }
            } else {
                for (int i = 0; i < COMMANDS.length; i++) {
                    GameCanvas.drawOutlinedText(g, COMMANDS[i], 20, top + 6 + i * 18, step == 0 && i == cursor ? 0xFFFF00 : 0xFFFFFF, 0);
                }
            }
        }
        GameCanvas canvas = GameCanvas.instance;
        if (battleInfo != null && canvas.currentScene != null) {
            if (!canvas.stepDone) {
                canvas.runScript();
            }
            if (canvas.currentScene != null) {
                canvas.drawScene(g);
            }
        }
    }

    private static void bar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0x404040);
        g.fillRect(x, y, 100, 5);
        if (max > 0 && value > 0) {
            g.setColor(color);
            g.fillRect(x, y, (value > max ? max : value) * 100 / max, 5);
        }
    }
}
