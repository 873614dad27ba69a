/*
 * Plays short fights in the booted emulator: each test starts a new game with the hero at (300,
 * 200) and an enemy placed at (318, 200) and forced idle, then drives keys or frames and checks
 * health, states, money, experience and the bag. States are read from data[3], positions from
 * data[8] and data[9], and health from stats[1].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest {
    private Hero hero;
    private Enemy enemy;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    @Before
    public void play() {
        Phone.newGame();
        this.hero = Game.hero;
        // The enemy stands 18 pixels to the right, close enough for the first press of fire to
        // land.
        this.hero.moveTo((short) 300, (short) 200);
        this.enemy = Phone.onlyEnemy(318, 200);
        // Zero here; the blocking test sets stats[27] to 100 and then expects no damage.
        this.enemy.stats[27] = 0;
        // the enemy waits in its idle state unless a test moves it on
        this.enemy.setState((short) 0);
    }

    /** Presses attack and plays frames until the hero is idle again or a frame limit. */
    private void attack() {
        Phone.press(Phone.fire());
        // Plays at most 20 frames, stopping early once the hero's state is 0 or 37, which the test
        // treats as back to idle.
        for (int i = 0; i < 20 && this.hero.data[3] != 0 && this.hero.data[3] != 37; ++i) {
            Phone.frame();
        }
    }

    @Test
    public void aHitCostsTheEnemyTheHerosAttackPlusTheHitLevelBonus() {
        int hp = this.enemy.stats[1];
        this.attack();
        // combo stage 5 hits at level 2: attack plus 20
        assertEquals(hp - (this.hero.stats[5] + 20), this.enemy.stats[1]);
        // Any of states 13 to 16, 1 or 22 counts, so the test does not pin which reaction the game
        // picks.
        assertTrue("the enemy reacts", this.enemy.data[3] >= 13 && this.enemy.data[3] <= 16 || this.enemy.data[3] == 1 || this.enemy.data[3] == 22);
    }

    @Test
    public void attacksThatLandChainTheCombo() {
        // A huge health pool keeps the enemy alive through all 40 presses so the combo can keep
        // landing.
        this.enemy.stats[1] = 30000;
        int[] seen = new int[8];
        for (int i = 0; i < 40; ++i) {
            Phone.press(Phone.fire());
            // Files each state under index state minus 4, clamped to 0..7: state 5 goes to
            // seen[1], 6 to seen[2], 7 to seen[3]; states 4 and lower fall in seen[0].
            seen[Math.min(7, Math.max(0, this.hero.data[3] - 4))] = this.hero.data[3];
            // Moving the enemy 18 pixels ahead of the hero after every press keeps each stage in
            // range, since the combo only chains on attacks that land.
            this.enemy.moveTo((short) (this.hero.data[8] + 18), this.hero.data[9]);
        }

        assertEquals(5, seen[1]);
        assertEquals(6, seen[2]);
        assertEquals(7, seen[3]);
    }

    @Test
    public void aBlockingEnemyTakesNoDamage() {
        this.enemy.stats[27] = 100;
        int hp = this.enemy.stats[1];
        this.attack();
        assertEquals(hp, this.enemy.stats[1]);
        assertEquals(9, this.enemy.data[3]);
    }

    @Test
    public void aRunAttackHits() {
        this.hero.moveTo((short) 250, (short) 200);
        this.enemy.moveTo((short) 300, (short) 200);
        // Two RIGHT presses a frame apart, the second sent straight to the scene's keyPressed and
        // left down, then four frames before fire is expected to give the run attack, state 9.
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.frame();
        Game.scene.keyPressed(Phone.key(Canvas.RIGHT));
        Phone.frames(4);
        int hp = this.enemy.stats[1];
        Phone.press(Phone.fire());
        assertEquals(9, this.hero.data[3]);
        Phone.frames(6);
        // The press sent to the scene had no release, so it is released here.
        Game.scene.keyReleased(Phone.key(Canvas.RIGHT));
        assertTrue(this.enemy.stats[1] < hp);
    }

    @Test
    public void aSkillOnItsQuickKeyCostsManaAndWaitsForItsCooldown() {
        // what the skill screen does when skill 0 goes to quick slot 0 (key 1)
        GameMenu.quickSlots[0] = 0;
        // Row 6 of the rule table is set as the skill screen sets it for slot 0: action 19, group
        // 0.
        this.hero.ruleTable[6][Hero.ruleActionIndex] = 19;
        this.hero.ruleTable[6][Hero.ruleGroupIndex] = 0;
        int mp = this.hero.stats[3];
        int hp = this.enemy.stats[1];
        Phone.press('1');
        assertEquals(11, this.hero.data[3]);
        assertEquals(mp - Hero.skillCosts[0][1], this.hero.stats[3]);
        Phone.frames(20);
        assertTrue(this.enemy.stats[1] < hp);
        // Ten more frames are still within the cooldown, so the second press must not start the
        // skill.
        Phone.frames(10);
        Phone.press('1');
        assertFalse("cooling down", this.hero.data[3] == 11);
        // With cooldowns[0] set to 5000 and mana cut to 10, the third press is expected to fail
        // for lack of mana.
        Hero.cooldowns[0] = 5000;
        this.hero.stats[3] = 10;
        Phone.press('1');
        assertFalse("not enough mana", this.hero.data[3] == 11);
    }

    @Test
    public void anItemOnTheMapIsPickedUpIntoTheBag() {
        // Takes the first map item and stands the hero on it; fire there picks it up (state 19)
        // instead of attacking.
        Item item = (Item) Game.actors[Game.itemIds[0]];
        this.hero.moveTo(item.data[8], item.data[9]);
        int items = Hero.getBagCount();
        Phone.press(Phone.fire());
        assertEquals(19, this.hero.data[3]);
        assertEquals(items + 1, Hero.getBagCount());
        assertNull(Phone.slotOf(item));
    }

    @Test
    public void walkingIntoAnEnemyGrabsItAndAttackThrowsIt() {
        this.enemy.moveTo((short) 322, (short) 200);
        // Holding RIGHT six frames walks the hero from 300 into the enemy at 322, which is
        // expected to leave the hero grabbing (14) and the enemy held (10).
        Phone.hold(Phone.key(Canvas.RIGHT), 6);
        assertEquals(14, this.hero.data[3]);
        assertEquals(10, this.enemy.data[3]);
        int hp = this.enemy.stats[1];
        Phone.press(Phone.fire());
        Phone.frames(6);
        assertTrue(this.enemy.stats[1] < hp);
        assertTrue(this.enemy.data[3] == 20 || this.enemy.data[3] == 22 || this.enemy.data[3] == 26);
    }

    @Test
    public void enemiesCloseInAndStrikeTheHero() {
        this.enemy.moveTo((short) 420, (short) 200);
        // Starts the enemy 120 pixels away with stats[14] raised to 100, then waits up to 400
        // frames for the first lost health.
        this.enemy.stats[14] = 100;
        int hp = this.hero.stats[1];
        for (int i = 0; i < 400 && this.hero.stats[1] == hp; ++i) {
            Phone.frame();
        }

        assertTrue(this.hero.stats[1] < hp);
        assertTrue(Math.abs(this.enemy.data[8] - this.hero.data[8]) < 40);
    }

    @Test
    public void aStrikeCostsTheHeroTheEnemysAttackPlusItsHitLevel() {
        int hp = this.hero.stats[1];
        // Forces the strike: state 6 with wantedFacing 0, then up to 20 frames for it to connect.
        this.enemy.wantedFacing = 0;
        this.enemy.setState((short) 6);
        for (int i = 0; i < 20 && this.hero.stats[1] == hp; ++i) {
            Phone.frame();
        }

        // the heavy strike has hit level 2 and knocks the hero down
        assertEquals(hp - (this.enemy.stats[5] + 20), this.hero.stats[1]);
        assertEquals(25, this.hero.data[3]);
    }

    @Test
    public void aHeroWithoutHealthDiesAndComesBackWhileLivesLast() {
        this.hero.stats[1] = 1;
        // With one health point left, takeHit must drop the hero into the dying state 33; the loop
        // waits up to 60 frames for it to end.
        this.hero.takeHit(this.enemy, 0);
        assertEquals(33, this.hero.data[3]);
        for (int i = 0; i < 60 && this.hero.data[3] == 33; ++i) {
            Phone.frame();
        }

        // The hero comes back in state 38 with stats[29] at 2 and health refilled to stats[2].
        assertEquals(38, this.hero.data[3]);
        assertEquals(2, this.hero.stats[29]);
        assertEquals(this.hero.stats[2], this.hero.stats[1]);
        // With one life left, the next death after 30 frames must end on the title menu,
        // selectedIndex 1.
        this.hero.stats[29] = 1;
        this.hero.stats[1] = 1;
        Phone.frames(30);
        this.hero.takeHit(this.enemy, 0);
        for (int i = 0; i < 60 && GameMenu.selectedIndex != 1; ++i) {
            Phone.frame();
        }

        assertEquals("no lives left: back to the title", 1, GameMenu.selectedIndex);
    }

    @Test
    public void aDefeatedEnemyRewardsTheHeroAndDropsItsItem() {
        // data[22] at 100 and one health point make the first attack kill the enemy and, as the
        // test expects, leave a new item on the map.
        this.enemy.data[22] = 100;
        this.enemy.stats[1] = 1;
        // no level-up spends the experience in this test
        this.hero.stats[11] = 1000;
        // Expected rewards come from the enemy tables at row 1: experience column 11, money column
        // 2.
        int exp = this.hero.stats[32] + GameData.enemyExperience[1][11];
        int money = this.hero.getMoney() + GameData.enemyMoney[1][2];
        int items = Game.itemCount;
        this.attack();
        Phone.frames(30);
        assertNull(Phone.slotOf(this.enemy));
        assertEquals(0, Game.enemyCount);
        assertEquals(money, this.hero.getMoney());
        assertTrue(Game.itemCount > items);
        assertEquals(exp, this.hero.stats[32]);
    }

    @Test
    public void experienceRaisesTheLevelWithGrowthAndSkillRanks() {
        int level = this.hero.stats[16];
        int maxHp = this.hero.stats[2];
        int rank = this.hero.slots[1].getCount();
        // Filling experience to stats[11] triggers one level-up on the next frame: level up by
        // one, max health up by 50 and refilled, one more rank in slots[1].
        this.hero.stats[32] = this.hero.stats[11];
        Phone.frame();
        assertEquals(level + 1, this.hero.stats[16]);
        assertEquals(maxHp + 50, this.hero.stats[2]);
        assertEquals(this.hero.stats[2], this.hero.stats[1]);
        assertEquals(rank + 1, this.hero.slots[1].getCount());
        // at the level cap experience is spent and raises nothing
        this.hero.stats[35] = this.hero.stats[16];
        maxHp = this.hero.stats[2];
        rank = this.hero.slots[1].getCount();
        this.hero.stats[32] = this.hero.stats[11];
        Phone.frame();
        assertEquals(level + 1, this.hero.stats[16]);
        assertEquals(maxHp, this.hero.stats[2]);
        assertEquals(rank, this.hero.slots[1].getCount());
        assertEquals(0, this.hero.stats[32]);
    }

    @Test
    public void aScriptedEnemyFollowsItsPathUntilHit() {
        Enemy walker = null;
        // A fresh game undoes setUp's moves; of the enemies with stats[23] at 0 the last one found
        // becomes the walker.
        Phone.newGame();
        for (int i = 0; i < Game.enemyCount; ++i) {
            if (Game.actors[Game.enemyIds[i]].stats[23] == 0) {
                walker = (Enemy) Game.actors[Game.enemyIds[i]];
            }
        }

        assertNotNull(walker);
        int x = walker.data[8];
        Phone.frames(8);
        // Eight frames at three pixels a frame to the left: x minus 24.
        assertEquals("three steps left a frame", x - 3 * 8, walker.data[8]);
        // Being hit sets stats[23] to 1, taking the enemy off its path.
        walker.takeHit(Game.hero, 0);
        assertEquals(1, walker.stats[23]);
    }
}
