/*
 * JUnit tests that build an Asteroidz sketch on an off-screen Java2D surface and advance it by
 * calling draw once per frame. Input is simulated by setting keyCode or the mouse fields and then
 * calling the matching handler. Helpers build a seeded game, and tests then assert on the sketch's
 * public fields. The tests that end a game or check setup read and write hiscore.txt in the
 * working directory, so they share that file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import processing.awt.PGraphicsJava2D;

/**
 * Drives the sketch frame by frame as Processing does, on an off-screen Java2D graphics.
 */
class AsteroidzTest
{
  /**
   * Reassigned by start; every helper below works on this instance.
   */
  Asteroidz a;

  Asteroidz start()
  {
    a = new Asteroidz();
    // The surface gets its parent before its size and is not primary, so no window is opened;
    // beginDraw must run before setup so setup's drawing has a started surface.
    PGraphicsJava2D g = new PGraphicsJava2D();
    g.setParent(a);
    g.setPrimary(false);
    g.setSize(a.w, a.h);
    a.g = g;
    a.sketchPath();
    g.beginDraw();
    // A fixed seed makes the random asteroid layout repeat from run to run.
    a.randomSeed(1);
    a.setup();
    return a;
  }

  /** A started game whose only asteroid stands still in a corner, away from the ship. */
  Asteroidz game()
  {
    start();
    press(Asteroidz.ENTER);
    // One still asteroid far from the centre keeps the wave from counting as cleared, and it never
    // reaches the ship.
    a.asteroids = new Asteroidz.Entity[] { asteroid(4, 60, 540) };
    return a;
  }

  Asteroidz.Asteroid asteroid(int type, float x, float y)
  {
    // Velocity is zeroed so the asteroid moves only when a test sets vx or vy.
    Asteroidz.Asteroid roid = a.newAsteroid(type);
    roid.x = x;
    roid.y = y;
    roid.vx = 0;
    roid.vy = 0;
    return roid;
  }

  void frames(int n)
  {
    for (int i = 0; i < n; i++)
      a.draw();
  }

  void press(int keyCode)
  {
    // keyCode is set first because the handler reads the field rather than taking an argument.
    a.keyCode = keyCode;
    a.keyPressed();
  }

  void release(int keyCode)
  {
    a.keyCode = keyCode;
    a.keyReleased();
  }

  @Test
  void startShowsHomeScreenWithDriftingAsteroids()
  {
    start();
    assertNotNull(a.font1);
    assertNotNull(a.font3);
    assertNotNull(a.ship);
    assertEquals(12, a.asteroidsHome.length);
    float x = a.asteroidsHome[0].x, y = a.asteroidsHome[0].y;
    frames(1);
    assertEquals(0, a.status);
    assertTrue(x != a.asteroidsHome[0].x || y != a.asteroidsHome[0].y);
  }

  @Test
  void enterStartsGameWithShipOnScreen()
  {
    start();
    press(Asteroidz.ENTER);
    frames(1);
    assertEquals(1, a.status);
    assertTrue(a.onScreen);
  }

  @Test
  void shipThrustsTurnsCoastsAndWraps()
  {
    game();
    press('W');
    frames(20);
    release('W');
    assertTrue(a.vy < -1);
    assertEquals(0, a.vx, 1e-3);
    float speed = -a.vy;
    frames(1);
    assertTrue(-a.vy < speed);

    press('A');
    frames(1);
    // The ship starts at -HALF_PI (facing up), and one frame holding A subtracts one turnangle.
    assertEquals(-Asteroidz.HALF_PI - a.turnangle, a.angle, 1e-5);
    release('A');
    press('D');
    // Two frames of D from -HALF_PI - t give -HALF_PI + t.
    frames(2);
    release('D');
    assertEquals(-Asteroidz.HALF_PI + a.turnangle, a.angle, 1e-5);

    a.vx = 0;
    a.vy = 0;
    // 16.5 past the right margin of 16: 816.5 - (800 + 32) = -15.5, which is 16.5 - 32.
    a.px = a.w + 16.5f;
    frames(1);
    assertEquals(16.5f - 32, a.px, 1e-3);
  }

  @Test
  void spaceFiresFromTheNoseAtMostFourBulletsForFortyEightFrames()
  {
    game();
    press(' ');
    assertEquals(1, a.bullets.length);
    // The ship is centred at (400, 300) facing up, so the nose and the first bullet are 16 above
    // it.
    assertEquals(400, a.bullets[0].x, 1e-3);
    assertEquals(284, a.bullets[0].y, 1e-3);
    frames(1);
    // Four more presses add only three bullets, so the count stops at four.
    for (int i = 0; i < 4; i++)
      press(' ');
    assertEquals(4, a.bullets.length);
    Asteroidz.Entity second = a.bullets[1];
    // The first bullet was fired one frame earlier, so it expires first and the rest shift down
    // one index.
    frames(48);
    assertEquals(3, a.bullets.length);
    assertSame(second, a.bullets[0]);
    frames(1);
    assertEquals(0, a.bullets.length);
  }

  @Test
  void shotAsteroidsSplitScoreAndExplode()
  {
    game();
    // Each row is {type hit, type of the two pieces, points}; type 1 leaves no pieces.
    int[][] expected = { {4, 2, 20}, {2, 1, 50}, {1, 0, 100} };
    for (int[] e : expected) {
      a.asteroids = new Asteroidz.Entity[] { asteroid(e[0], 400, 200) };
      int score = a.score, explosions = a.explosions.length;
      press(' ');
      frames(10);
      assertEquals(score + e[2], a.score);
      assertEquals(explosions + 1, a.explosions.length);
      assertEquals(e[1] == 0 ? 0 : 2, a.asteroids.length);
      for (Asteroidz.Entity piece : a.asteroids)
        assertEquals(e[1], ((Asteroidz.Asteroid) piece).type);
    }
  }

  @Test
  void crashBreaksShipAndRespawnsAtCentreWithOneLifeLess()
  {
    game();
    // Moving the ship onto the asteroid causes an immediate crash, which spawns three explosions.
    a.px = 200;
    a.asteroids = new Asteroidz.Entity[] { asteroid(4, 200, 300) };
    frames(1);
    assertFalse(a.onScreen);
    assertTrue(a.shipDied);
    assertEquals(3, a.explosions.length);
    a.asteroids = new Asteroidz.Entity[] { asteroid(4, 60, 540) };
    // Counting the crash frame, the ship stays hidden for 180 frames and returns on the 181st.
    frames(179);
    assertFalse(a.onScreen);
    frames(1);
    assertTrue(a.onScreen);
    assertEquals(2, a.lives);
    assertEquals(400, a.px, 1e-3);
    assertEquals(300, a.py, 1e-3);
  }

  @Test
  void hyperspaceHidesShipForThirtyFrames()
  {
    game();
    press('S');
    frames(30);
    assertFalse(a.onScreen);
    frames(1);
    assertTrue(a.onScreen);
    assertTrue(a.px >= 0 && a.px < a.w && a.py >= 0 && a.py < a.h);
  }

  @Test
  void aliensScoreShootLeaveAndCollideWithAsteroids()
  {
    game();
    for (int type = 1; type <= 2; type++) {
      int score = a.score;
      // The alien sits just right of the bullet's path above the nose; type 1 is worth 1000 and
      // type 2 is worth 200.
      a.alien = a.new Alien(410, 240, type);
      press(' ');
      frames(8);
      assertTrue(a.alien.isEmpty);
      assertEquals(score + (type == 1 ? 1000 : 200), a.score);
    }

    // An alien bullet moving down 10 per frame from (400, 260) reaches the ship within four
    // frames.
    a.alienBullet = a.new Bullet(400, 260, 0, 10, false);
    frames(4);
    assertTrue(a.shipDied);

    a.alien = a.new Alien(0, 100, 1);
    frames(3);
    assertTrue(a.alien.isEmpty);

    // The locked alien overlaps an asteroid, so both are hit: the asteroid splits and the lock
    // falls back to empty.
    a.alien = a.new Alien(600, 100, 2);
    a.selectedOne = a.alien;
    a.asteroids = new Asteroidz.Entity[] { asteroid(4, 600, 100) };
    frames(1);
    assertTrue(a.alien.isEmpty);
    assertEquals(2, a.asteroids.length);
    assertSame(a.empty, a.selectedOne);
  }

  @Test
  void clearedWaveStartsNextLevelAfterSixtyFrames()
  {
    game();
    a.asteroids = new Asteroidz.Entity[0];
    // The level stays 1 for 60 frames after the wave empties, then level 2 brings five large
    // asteroids.
    frames(60);
    assertEquals(1, a.level);
    frames(1);
    assertEquals(2, a.level);
    assertEquals(5, a.asteroids.length);
    for (Asteroidz.Entity roid : a.asteroids)
      assertEquals(4, ((Asteroidz.Asteroid) roid).type);
  }

  @Test
  void tenThousandPointsAddOneLife()
  {
    game();
    a.score = 10000;
    // The extra life shows up within two frames of the score reaching 10000.
    frames(2);
    assertEquals(4, a.lives);
  }

  @Test
  void pFreezesAndResumesTheGame()
  {
    game();
    a.asteroids[0].vx = 1;
    press('P');
    frames(5);
    // While paused, x stays at 60; after resuming, vx = 1 gives 65 after five frames.
    assertEquals(60, a.asteroids[0].x, 1e-3);
    press('P');
    frames(5);
    assertEquals(65, a.asteroids[0].x, 1e-3);
  }

  @Test
  void trailKeysToggleAndStepAlphaWithinBounds()
  {
    game();
    // Trace: alpha starts at 112, UP takes 8 off, DOWN adds 8, and LEFT takes 8 off. Alpha stays
    // between 0 and 248.
    press(Asteroidz.SHIFT);
    assertFalse(a.blur);
    press(Asteroidz.UP);
    assertEquals(104, a.alpha);
    press(Asteroidz.DOWN);
    press(Asteroidz.DOWN);
    assertEquals(120, a.alpha);
    press(Asteroidz.LEFT);
    assertEquals(112, a.alpha);
    a.alpha = 0;
    press(Asteroidz.UP);
    assertEquals(0, a.alpha);
    a.alpha = 248;
    press(Asteroidz.DOWN);
    assertEquals(248, a.alpha);
  }

  @Test
  void clickLocksShipOntoAsteroidUntilTurnKey()
  {
    game();
    a.asteroids = new Asteroidz.Entity[] { asteroid(4, 600, 300) };
    // The click at (630, 290) falls on the asteroid at (600, 300); the lock then turns the ship to
    // angle 0, straight toward it along x.
    a.mouseX = 630;
    a.mouseY = 290;
    a.mousePressed();
    assertSame(a.asteroids[0], a.selectedOne);
    frames(1);
    assertEquals(0, a.angle, 1e-5);
    press('A');
    frames(1);
    assertSame(a.empty, a.selectedOne);
    assertEquals(-a.turnangle, a.angle, 1e-5);
  }

  @Test
  void rKeyReturnsToFreshHomeScreen()
  {
    game();
    // Score, level, a held turn key and three frames of turning dirty the state, so R must reset
    // all of it.
    a.score = 500;
    a.level = 3;
    press('D');
    frames(3);
    press('R');
    assertEquals(0, a.status);
    assertEquals(3, a.lives);
    assertEquals(0, a.score);
    assertEquals(1, a.level);
    assertEquals(4, a.asteroids.length);
    assertEquals(-Asteroidz.HALF_PI, a.angle, 1e-5);
    assertFalse(a.right);
  }

  @Test
  void losingLastLifeEndsGameAndSavesHighScore() throws Exception
  {
    game();
    a.lives = 1;
    a.score = 1230;
    a.asteroids = new Asteroidz.Entity[] { asteroid(4, 400, 300) };
    frames(1);
    a.asteroids = new Asteroidz.Entity[] { asteroid(4, 60, 540) };
    // This crash takes the last life; 182 more frames reach game over, when the score is written
    // to hiscore.txt.
    frames(182);
    assertEquals(2, a.status);
    assertEquals("1230", Files.readString(Path.of("hiscore.txt")));
    press(Asteroidz.ENTER);
    assertEquals(0, a.status);
  }

  @Test
  void setupReadsHighScoreFile() throws Exception
  {
    Files.writeString(Path.of("hiscore.txt"), "4321");
    assertEquals(4321, start().hiScore);
    // Text that is not a number in the file gives a high score of 0.
    Files.writeString(Path.of("hiscore.txt"), "high");
    assertEquals(0, start().hiScore);
  }

  @Test
  void wrappingShiftsBySpanAndBothMargins()
  {
    start();
    // A margin of 16 is inclusive. Past it, x shifts by 800 + 32 and y by 600 + 32, e.g. -17 + 832
    // = 815 and 617 - 632 = -15.
    assertArrayEquals(new float[] { -16, 616 }, a.boundPositions(-16, 616, 16));
    assertArrayEquals(new float[] { 815, -15 }, a.boundPositions(-17, 617, 16));
    assertArrayEquals(new float[] { -15, 615 }, a.boundPositions(817, -17, 16));
  }

  @Test
  void levelStatusWeighsRemainingAsteroids()
  {
    start();
    assertEquals(1, a.levelStatus(), 1e-6);
    a.asteroids = new Asteroidz.Entity[] { asteroid(2, 0, 0), asteroid(1, 0, 0) };
    // The expected values match a piece count: a type 2 still yields 3 pieces and a type 1 yields
    // 1, for 4. A level-1 wave is 4 × 7 = 28, and at level 20 the total is 84 = 12 × 7.
    assertEquals(4f / 28, a.levelStatus(), 1e-6);
    a.level = 20;
    assertEquals(4f / 84, a.levelStatus(), 1e-6);
  }

  @Test
  void bulletHitsOnlyInsideTheRotatedShipTriangle()
  {
    start();
    // Facing up, the centre is inside the triangle, while 9 below and a point off the left side
    // are outside. At angle 0 the nose points right, so (414, 300) is inside and the old nose
    // point is not.
    assertTrue(a.new Bullet(400, 300, 0, 0, false).collideWithPlayer());
    assertFalse(a.new Bullet(400, 309, 0, 0, false).collideWithPlayer());
    assertFalse(a.new Bullet(394, 290, 0, 0, false).collideWithPlayer());
    a.angle = 0;
    assertTrue(a.new Bullet(414, 300, 0, 0, false).collideWithPlayer());
    assertFalse(a.new Bullet(400, 284, 0, 0, false).collideWithPlayer());
  }
}
