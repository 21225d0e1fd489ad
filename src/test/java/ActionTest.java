/*
 * Checks battle actions on small grass fields laid by Boot.field. The first test steers the game
 * loop with keypresses and waits for its screens. The other tests call attack, pick, occupy and
 * raise directly and check health, statuses, experience and tiles.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActionTest {
    static GameCore game;

    @BeforeClass
    public static void boot() {
        Boot.start();
        game = Boot.game;
    }

    @Test
    public void aUnitMovesAttacksAndLeavesATombstone() {
        Boot.field(5, 3);
        Unit soldier = Boot.unit(0, 0, 0, 1);
        Unit enemy = Boot.unit(0, 1, 2, 1);
        enemy.health = 1;
        // A second red unit stands away from the fight; without it red would hold no unit or
        // building once the enemy dies.
        Boot.unit(9, 1, 4, 0);
        game.cursorX = 0;
        game.cursorY = 1;
        Boot.play();
        // Keys 53, 54, 53 select the soldier, step the cursor right to (1,1) and move the soldier
        // there, beside the enemy at (2,1).
        Boot.key(53);
        Boot.key(54);
        Boot.key(53);
        Boot.waitFor(() -> Boot.screen() == game.actionMenu, 3000);
        assertArrayEquals(new String[]{"Attack", "Wait"}, game.actionMenu.items);
        Boot.key(53);
        Boot.waitFor(() -> game.mode == GameCore.TARGET, 3000);
        assertEquals(2, game.cursorX);
        Boot.key(53);
        Boot.waitFor(() -> soldier.state == Unit.COMPLETE, 3000);
        // With 1 health the enemy dies and leaves the sprite list, and a type-11 unit appears
        // where getUnitAt is asked with 1.
        assertFalse(game.sprites.contains(enemy));
        assertEquals(11, game.getUnitAt(2, 1, (byte) 1).unitType);
        assertTrue(soldier.experience > 0);
        // Hands the main menu back, since Boot.field expects it to be current for the next test.
        Boot.canvas.setScreen(game.mainMenu);
    }

    @Test
    public void damageLiesBetweenTheAttackBoundsLessArmourAndTerrainScaledByHealth() {
        Boot.field(3, 1);
        Unit attacker = Boot.unit(0, 0, 0, 0);
        Unit target = Boot.unit(0, 1, 1, 0);
        // Both at full health on grass, the hit does 40 to 44; the target loses exactly that, and
        // the attacker gains target.strength() times it as experience.
        int damage = attacker.attackUnit(target);
        assertTrue(damage >= 40 && damage <= 44);
        assertEquals(100 - damage, target.health);
        assertEquals(target.strength() * damage, attacker.experience);
        // Tile 4 under the target and half health for the attacker cut the damage to 10 to 12.
        game.tiles[1][0] = 4;
        target.health = 100;
        attacker.health = 50;
        damage = attacker.attackUnit(target);
        assertTrue(damage >= 10 && damage <= 12);
    }

    @Test
    public void onlyAnAdjacentMeleeTargetStrikesBack() {
        Boot.field(4, 1);
        Unit archer = Boot.unit(1, 0, 0, 0);
        Unit far = Boot.unit(0, 1, 2, 0);
        game.attack(archer, far);
        assertEquals(100, archer.health);
        Unit near = Boot.unit(0, 1, 1, 0);
        // Unlike the target two tiles away, the adjacent type-0 target strikes back.
        game.attack(archer, near);
        assertTrue(archer.health < 100);
        Unit catapult = Boot.unit(7, 1, 3, 0);
        int health = far.health;
        // A type-7 target one tile away does not answer, so adjacency alone is not enough.
        game.attack(far, catapult);
        assertEquals(health, far.health);
    }

    @Test
    public void poisonAndBlessingChangeTheBonuses() {
        Boot.field(4, 1);
        Unit spider = Boot.unit(5, 0, 0, 0);
        Unit golem = Boot.unit(6, 1, 1, 0);
        game.attack(spider, golem);
        assertEquals(Unit.POISONED, golem.statusFlags);
        assertEquals(-10, golem.attackBonus);
        assertEquals(-10, golem.defenseBonus);
        Unit wisp = Boot.unit(4, 0, 2, 0);
        Unit friend = Boot.unit(0, 0, 3, 0);
        // Ending the type-4 unit's move blesses the adjacent friend at (3,0) with +10 attack, but
        // not the adjacent enemy at (1,0).
        wisp.finishMove();
        assertEquals(Unit.BLESSED, friend.statusFlags);
        assertEquals(10, friend.attackBonus);
        assertEquals(0, golem.statusFlags & Unit.BLESSED);
    }

    @Test
    public void aUnitLevelsUpAtItsExperienceCost() {
        Boot.field(1, 1);
        Unit soldier = Boot.unit(0, 0, 0, 0);
        int attack = soldier.minAttack;
        // One point short of expToNextLevel is refused; at the exact cost the level becomes 1,
        // minAttack gains 2 and experience resets to 0.
        soldier.experience = soldier.expToNextLevel() - 1;
        assertFalse(soldier.tryLevelUp());
        soldier.experience++;
        assertTrue(soldier.tryLevelUp());
        assertEquals(1, soldier.level);
        assertEquals(attack + 2, soldier.minAttack);
        assertEquals(0, soldier.experience);
    }

    @Test
    public void aDeadKingIsDestroyedAndKeptForBuyingBack() {
        Boot.field(2, 1);
        Unit golem = Boot.unit(6, 0, 0, 0);
        Unit king = Boot.unit(9, 1, 1, 0);
        king.health = 1;
        // The killed type-9 unit is DESTROYED and off the sprite list, but it is kept in
        // kings[1][0] and leaves a layer-1 object on its tile.
        game.attack(golem, king);
        assertEquals(Unit.DESTROYED, king.state);
        assertFalse(game.sprites.contains(king));
        assertSame(king, game.kings[1][0]);
        assertNotNull(game.getUnitAt(1, 0, (byte) 1));
    }

    @Test
    public void aCatapultAttacksOnlyWhereItStoodAndRuinsBuildings() {
        Boot.field(5, 1);
        game.tiles[4][0] = 31;
        Unit catapult = Boot.unit(7, 0, 0, 0);
        Boot.unit(0, 1, 3, 0);
        // canAttack holds only while startX equals the catapult's tile, so moving the start to x =
        // 1 refuses it.
        game.pick(catapult);
        assertTrue(game.canAttack(catapult));
        game.startX = 1;
        assertFalse(game.canAttack(catapult));
        catapult.setTilePosition(2, 0);
        game.startX = 2;
        // From (2,0), with the red unit one tile away and the building two, one target is found;
        // from (1,0), at two and three tiles, both are found.
        Unit[] targets = catapult.findTargets(2, 0, (byte) 0);
        assertEquals(1, targets.length);
        catapult.setTilePosition(1, 0);
        targets = catapult.findTargets(1, 0, (byte) 0);
        assertEquals(2, targets.length);
        Unit building = targets[0].state == Unit.PLACEHOLDER ? targets[0] : targets[1];
        game.attack(catapult, building);
        assertEquals(GameCore.RUINS, game.tiles[4][0]);
        assertEquals(100, catapult.health);
    }

    @Test
    public void occupyTakesABuildingAndRaiseMakesASkeleton() {
        Boot.field(3, 1);
        game.tiles[0][0] = 28;
        Unit soldier = Boot.unit(0, 0, 0, 0);
        assertTrue(game.canOccupy(soldier));
        game.occupy(soldier);
        assertEquals(30, game.tiles[0][0]);
        assertFalse(game.canOccupy(soldier));
        assertFalse(game.canOccupy(Boot.unit(1, 0, 1, 0)));
        Unit wizard = Boot.unit(3, 0, 1, 0);
        Unit grave = Boot.unit(11, 1, 2, 0);
        // Searching layer 1 finds only the grave; raising it puts a type-10 unit of owner 0 at
        // (2,0) and empties layer 1 there.
        Unit[] graves = wizard.findTargets(1, 0, (byte) 1);
        assertArrayEquals(new Unit[]{grave}, graves);
        game.raise(wizard, grave);
        Unit skeleton = game.getUnitAt(2, 0, (byte) 0);
        assertEquals(10, skeleton.unitType);
        assertEquals(0, skeleton.owner);
        assertNull(game.getUnitAt(2, 0, (byte) 1));
    }
}
