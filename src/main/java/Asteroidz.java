/*
 * Runs an asteroid-shooting arcade game on Processing: Processing calls setup once and then draw
 * on every frame, and draw picks the home screen, the running world or the game-over screen from
 * status. All game state lives in fields of the applet, and the inner entity classes read and
 * write those fields directly. Asteroids, bullets and explosions are plain arrays that entities
 * rebuild when they remove themselves, while alien, alienBullet and selectedOne hold either a live
 * entity or the shared EmptyEntity. Each world frame fades or clears the screen, then runs the
 * selected target, asteroids, alien, score, lives, bullets, ship and explosions in that order. Key
 * and mouse callbacks only set fields for the next frame to read, and the high score is loaded
 * from and saved to a text file in the working directory.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PShape;
import processing.core.PVector;

public class Asteroidz extends PApplet
{
  PShape ship, life, shipflame;
  PShape zero, one, two, three, four, five, six, seven, eight, nine;
  PShape roid1, roid2, roid3, roid4;
  /**
   * Index 0 holds the half-size sprite used by type 1 aliens and index 1 the full-size sprite used
   * by type 2; the red sprites are drawn while that alien is selected.
   */
  PShape[] alienSprites = new PShape[2];
  PShape[] redAlienSprites = new PShape[2];
  PShape bullet;
  PShape explosionpoint;
  /**
   * Opacity of the black rectangle laid over each frame when blur is on; lower values leave longer
   * trails. The arrow keys keep it between 0 and 255.
   */
  int alpha = 112;

  final int w = 800;
  final int h = 600;

  boolean blur = true;
  /**
   * 0 is the home screen, 1 is play and 2 is game over.
   */
  int status = 0;

  /**
   * Shared placeholder put in alien, alienBullet and selectedOne instead of null, so update and
   * mouseWithin can be called on them without checks.
   */
  Entity empty = new EmptyEntity();

  Entity[] asteroids = new Entity[4];
  Entity[] bullets = new Entity[0];
  /**
   * Twelve asteroids, four of each size, that only drift behind the title on the home screen.
   */
  Entity[] asteroidsHome = new Entity[12];
  Entity[] explosions = new Entity[0];

  Entity alien = empty;
  Entity alienBullet = empty;
  /**
   * Entity the ship keeps aiming at after a mouse click; the turn keys clear it, and it is drawn
   * in red.
   */
  Entity selectedOne = empty;

  int level = 1;
  int score = 0;
  int hiScore = 0;
  int lives = 3;
  int extraLives = 0;
  /**
   * Frames the ship has been off screen; timeOver compares it with 180 after a death and with 30
   * after a warp.
   */
  int warptime = 0;
  /**
   * Frames counted after a level is cleared; the next level starts at 60.
   */
  int leveltime = 0;
  boolean paused = false;

  /**
   * Per-frame factor that halves a speed difference over 60 frames, since it is 0.5 raised to the
   * power 1/60.
   */
  final float deceleration = pow(0.5f, 1.0f / 60.0f);
  final float speedunit = 2;

  PFont font1, font2, font3;

  float px = w / 2, py = h / 2;
  float vx = 0, vy = 0;
  /**
   * Heading in radians, with -HALF_PI pointing up the screen to match the ship shape, whose nose
   * vertex is (0, -16).
   */
  float angle = -HALF_PI;
  final float turnangle = 0.0837758f;
  boolean left = false;
  boolean right = false;
  boolean thrust = false;
  boolean onScreen = false;
  boolean shipDied = false;
  /**
   * Cycles 0 to 3 each frame so that the thrust flame shows on two frames out of four.
   */
  int flames = 0;

  public void settings()
  {
    // Chooses the 2D OpenGL renderer by class name.
    size(w, h, "processing.opengl.PGraphics2D");
  }

  public void setup()
  {
    background(0);

    ship = newAsteroidsShape(new int[][] { {0, -16}, {-8, 8}, {-4, 2},
        {4, 2}, {8, 8}, {0, -16} });

    life = newAsteroidsShape(new int[][] { {0, -16}, {-8, 8}, {-4, 2},
        {4, 2}, {8, 8}, {0, -16} });

    shipflame = newAsteroidsShape(new int[][] { {0, -16}, {-8, 8}, {-4, 2},
        {3, 2}, {0, 8}, {-3, 2}, {4, 2}, {8, 8}, {0, -16} });

    zero = newAsteroidsShape(new int[][] { {0, 0}, {0, 20}, {15, 20}, {15, 0}, {0, 0} });

    // P2D strokes no path of fewer than three vertices, so the one runs back up its line.
    one = newAsteroidsShape(new int[][] { {15, 0}, {15, 20}, {15, 0} });

    two = newAsteroidsShape(new int[][] { {0, 0}, {15, 0}, {15, 10}, {0, 10}, {0, 20}, {15, 20} });

    three = newAsteroidsShape(new int[][] { {0, 0}, {15, 0}, {15, 10}, {0, 10}, {15, 10}, {15, 20}, {0, 20} });

    four = newAsteroidsShape(new int[][] { {0, 0}, {0, 10}, {15, 10}, {15, 0}, {15, 20} });

    five = newAsteroidsShape(new int[][] { {15, 0}, {0, 0}, {0, 10}, {15, 10}, {15, 20}, {0, 20} });

    six = newAsteroidsShape(new int[][] { {0, 0}, {0, 20}, {15, 20}, {15, 10}, {0, 10} });

    seven = newAsteroidsShape(new int[][] { {0, 0}, {15, 0}, {15, 20} });

    eight = newAsteroidsShape(new int[][] {{0, 10}, {0, 20}, {15, 20}, {15, 0}, {0, 0}, {0, 10}, {15, 10} });

    nine = newAsteroidsShape(new int[][] { {15, 10}, {0, 10}, {0, 0}, {15, 0}, {15, 20} });

    roid1 = newAsteroidsShape(new int[][] { {-15, -40}, {0, -30}, {20, -40},
        {40, -20}, {15, -10}, {40, 10}, {15, 40}, {-10, 25}, {-20, 40},
        {-40, 20}, {-30, 0}, {-40, -20}, {-15, -40} });

    roid2 = newAsteroidsShape(new int[][] { {-20, -40}, {5, -40}, {40, -20},
        {40, -10}, {0, 0}, {40, 20}, {20, 40}, {5, 30}, {-25, 40},
        {-40, 10}, {-40, -20}, {-10, -20}, {-20, -40} });

    roid3 = newAsteroidsShape(new int[][] { {-10, -40}, {20, -40}, {40, -10},
        {40, 0}, {10, 40}, {-10, 40}, {-5, 5}, {-25, 40}, {-40, 10},
        {-20, 0}, {-40, -10}, {-10, -40} });

    roid4 = newAsteroidsShape(new int[][] { {-20, -40}, {0, -20}, {20, -40},
        {40, -25}, {25, -5}, {40, 20}, {10, 40}, {-25, 40}, {-40, 25},
        {-40, -20}, {-20, -40} });

    // Small and red variants are built once here and shared by every alien of that type.
    alienSprites[0] = newAlienShape(true, false);
    alienSprites[1] = newAlienShape(false, false);
    redAlienSprites[0] = newAlienShape(true, true);
    redAlienSprites[1] = newAlienShape(false, true);

    bullet = createShape(ELLIPSE, new float[] { -2f, -2f, 4f, 4f });
    bullet.setFill(color(255));
    bullet.setStroke(false);

    explosionpoint = createShape(ELLIPSE, new float[] { -1f, -1f, 2f, 2f });
    explosionpoint.setFill(color(255));
    explosionpoint.setStroke(false);

    for (int i = 0; i < asteroids.length; i++)
      asteroids[i] = newLargeAsteroid();

    // Stores three sizes per pass at indices 3i, 3i+1 and 3i+2, which fills all twelve slots.
    for (int i = 0; i < 4; i++) {
      asteroidsHome[3 * i] = newLargeAsteroid();
      asteroidsHome[3 * i + 1] = newMedAsteroid();
      asteroidsHome[3 * i + 2] = newSmallAsteroid();
    }

    font1 = loadFont("Bauhaus93-64.vlw");
    font2 = createFont("Monospaced", 24);
    font3 = loadFont("Bandal-64.vlw");

    // Reads the whole file byte by byte into a string and parses it as an int; if the file is
    // missing or does not parse, the exception is swallowed and hiScore stays 0.
    try { // High score load
      FileInputStream stream = new FileInputStream(new File("hiscore.txt"));
      String s = "";
      int c = stream.read();
      while (c >= 0) {
        s += (char) c;
        c = stream.read();
      }
      stream.close();
      hiScore = Integer.parseInt(s);
    } catch (Exception e) {
    }
  }

  public void draw()
  {
    if (status == 0)
      drawHomeScreen();
    else if (status == 1)
      drawWorld();
    else
      drawEndScreen();
  }

  public void keyPressed()
  {
    // Flight keys act only while the game is running and the ship is visible, but P, the arrow
    // keys and R still work while paused.
    if (status == 1) {
      if (!paused)
        if (onScreen) {
          if (keyCode == 'W')
            thrust = true;
          else if (keyCode == 'A')
            left = true;
          else if (keyCode == 'D')
            right = true;
          else if (keyCode == 'S')
            warpShip();
          else if (keyCode == SHIFT)
            blur = !blur;
          else if (keyCode == ' ')
            shoot();
        }
      if (keyCode == 'P')
        paused = !paused;
      else if (keyCode == UP) {
        // UP lowers the trail overlay opacity by 8, for longer trails, but never below 0; DOWN
        // raises it but never past 255; LEFT restores 112.
        if (alpha >= 8)
          alpha -= 8;
      } else if (keyCode == DOWN) {
        if (alpha <= 247)
          alpha += 8;
      } else if (keyCode == LEFT) {
        alpha = 112;
      } else if (keyCode == 'R') {
        // Forces a death respawn at once: warptime 180 with shipDied makes timeOver true, so
        // updateShip turns the ship and flame shapes back upright and brings lives from 1 to 0
        // before resetGame restores the rest. Without this, the shapes would keep their
        // accumulated rotation while angle is reset.
        warptime = 180;
        onScreen = false;
        shipDied = true;
        lives = 1;
        updateShip();
        resetGame();
      }
    } else if (keyCode == ENTER && status == 0) {
      status = 1;
      onScreen = true;
    } else if (keyCode == ENTER && status == 2)
      resetGame();
  }

  public void keyReleased()
  {
    if (keyCode == 'W')
      thrust = false;
    else if (keyCode == 'A')
      left = false;
    else if (keyCode == 'D')
      right = false;
  }

  public void mousePressed()
  {
    // A click selects the first asteroid under the mouse, else the alien, else clears the
    // selection; while paused it changes nothing.
    if (status != 1)
      return;
    if (!paused) {
      for (int i = 0; i < asteroids.length; i++)
        if (asteroids[i].mouseWithin()) {
          selectedOne = asteroids[i];
          return;
        }
      if (alien.mouseWithin()) {
        selectedOne = alien;
        return;
      }
      selectedOne = empty;
    }
  }

  /**
   * Builds an open white outline through the given points in order; shapes that should look closed
   * repeat their first point at the end.
   */
  public PShape newAsteroidsShape(int[][] points)
  {
    PShape shape = createShape();
    shape.beginShape();
    shape.stroke(255);
    shape.noFill();
    for (int i = 0; i < points.length; i++)
      shape.vertex(points[i][0], points[i][1]);

    shape.endShape();
    return shape;
  }

  public PShape newAlienShape(boolean small, boolean red)
  {
    PShape body = newAsteroidsShape(new int[][] { {-20, 0}, {-10, 10}, {10, 10},
        {20, 0}, {10, -10}, {5, -20}, {-5, -20}, {-10, -10}, {-20, 0} });
    if (red) {
      body.setFill(true);
      body.setFill(color(255, 0, 0));
    }

    PShape middleLine = createShape(LINE, new float[] { -20f, 0f, 20f, 0f });
    middleLine.setStroke(color(255));
    middleLine.setFill(false);

    PShape innerLine = createShape(LINE, new float[] { 10f, -10f, -10f, -10f });
    innerLine.setStroke(color(255));
    innerLine.setFill(false);

    PShape alien = createShape(GROUP);
    alien.addChild(body);
    alien.addChild(middleLine);
    alien.addChild(innerLine);

    // Halves the whole group and doubles the stroke weight, so the scaled outline still draws one
    // pixel wide.
    if (small) {
      alien.scale(0.5f);
      alien.setStrokeWeight(2);
    }

    return alien;
  }

  public void drawHomeScreen()
  {
    background(0);
    for (int i = 0; i < asteroidsHome.length; i++)
      asteroidsHome[i].update();

    textFont(font1);
    noStroke();
    fill(255);
    textAlign(CENTER, CENTER);
    text("ASTEROIDZ", w / 2, h / 2);

    textFont(font2);
    noStroke();
    fill(255);
    textAlign(CENTER, CENTER);
    text("Press Enter to start", w / 2, h / 2 + 50);

    updateHiScore();
  }

  /**
   * Leaves the background uncleared, so the text is drawn over the last world frame.
   */
  public void drawEndScreen()
  {
    textFont(font3);
    fill(255, 0, 0);
    noStroke();
    textAlign(CENTER, CENTER);
    text("GAME OVER", w / 2, h / 2);

    updateHiScore();
  }

  public void drawWorld()
  {
    // Returning before any drawing leaves the last frame on screen while paused.
    if (paused)
      return;

    // A translucent black rectangle over the previous frame fades it instead of erasing it, which
    // leaves motion trails.
    if (blur) {
      fill(0, alpha);
      noStroke();
      rect(0, 0, w, h);
    } else
      background(0);

    // The selected entity is updated here, and the asteroid and alien loops skip it, so it still
    // moves once per frame.
    if (selectedOne != empty)
      selectedOne.update();

    updateAsteroids();
    updateAlien();
    updateScore();
    updateHiScore();
    updateLives();
    updateBullets();
    updateShip();
    updateExplosions();

    if (lives < 1) {
      fill(0, 128);
      noStroke();
      rect(0, 0, w, h);
    }
  }

  public void updateAsteroids()
  {
    // An update that returns true has already removed that asteroid from the array, so i steps
    // back to visit the element that shifted into its slot. Children added by a split go to the
    // end and are updated in the same frame.
    for (int i = 0; i < asteroids.length; i++)
      if (asteroids[i] != selectedOne && asteroids[i].update())
        i--;
    // Once no asteroids and no alien remain, the next level waits 60 frames, then spawns level + 3
    // large asteroids, with the level capped at 9; level 2, for example, gets 5.
    if (levelOver())
      if (leveltime >= 60) {
        if (level < 9)
          level++;
        asteroids = new Entity[level + 3];
        for (int i = 0; i < asteroids.length; i++)
          asteroids[i] = newLargeAsteroid();
        alien = empty;
        leveltime = 0;
      } else
        leveltime++;
  }

  public void updateAlien()
  {
    if (alien.isEmpty) {
      // The chance of a spawn rises as the field clears. With a full field levelStatus is 1, so
      // the odds are 1 in 2400 per frame. With one large asteroid left on level 1 it is 7/28 =
      // 0.25, so the odds are 1 in 690. With none left they would be 1 in 120, but levelOver then
      // blocks the spawn. The type is 1 or 2 and the alien enters at the right edge.
      if (random(120.0f + levelStatus() * 2280.0f) < 1
          && !levelOver())
        alien = new Alien(w, random(h), floor(random(2)) + 1);
    } else if (alien != selectedOne)
      alien.update();

    if (!alienBullet.isEmpty)
      alienBullet.update();
  }

  /**
   * Draws the score left to right with one vector digit every 20 pixels from the top-left corner.
   */
  public void updateScore()
  {
    String text = "" + score;
    int x = 10, y = 10;
    for (int i = 0; i < text.length(); i++) {
      drawDigit(text.charAt(i), x, y);
      x += 20;
    }
  }

  public void updateHiScore()
  {
    if (score > hiScore)
      hiScore = score;
    String text = "" + hiScore;
    int x = w - 30, y = 10;
    // Walks the digits from last to first so the number stays right-aligned at w - 30.
    for (int i = text.length() - 1; i >= 0; i--) {
      drawDigit(text.charAt(i), x, y);
      x -= 20;
    }
  }

  public void updateLives()
  {
    // Grants at most one extra life per frame for each 10000 points; extraLives counts the lives
    // already given, so 25000 points gives two.
    if (score / 10000 > extraLives) {
      lives++;
      extraLives++;
    }
    // Lives fall only when a dead ship respawns in updateShip, so game over and the save happen on
    // the frame after the last respawn.
    if (lives == 0) {
      status = 2;
      saveHiScore();
    }
    int x = 15, y = 50;
    for (int n = 0; n < lives; n++) {
      shape(life, x, y);
      x += 20;
    }
  }

  /**
   * Same step-back on removal as updateAsteroids.
   */
  public void updateBullets()
  {
    for (int i = 0; i < bullets.length; i++)
      if (bullets[i].update())
        i--;
  }

  public void updateShip()
  {
    if (lives < 1) {
      return;
    } else if (onScreen) {
      // PShape.rotate adds to the shape's current rotation, so every change to angle below is
      // applied to both shapes by the same delta to keep them in line with angle.
      flames = (flames + 1) % 4;
      float turn = 0;
      if (left) {
        turn -= turnangle;
        selectedOne = empty;
      }
      if (right) {
        turn += turnangle;
        selectedOne = empty;
      }
      // Aims straight at the selected entity by turning the shapes through the difference between
      // the new and old headings.
      if (selectedOne != empty) {
        float oldAngle = angle;
        angle = atan2(selectedOne.y - py, selectedOne.x - px);
        float rot = angle - oldAngle;
        ship.rotate(rot);
        shipflame.rotate(rot);
      }
      ship.rotate(turn);
      shipflame.rotate(turn);
      angle += turn;
      // With thrust, the gap between the velocity and a speed-10 target along the heading shrinks
      // by deceleration each frame: from rest, speed reaches 5 after 60 frames. Without thrust,
      // the velocity decays by the square root of that factor, halving over 120 frames.
      if (thrust) {
        float speed = 10;
        float tx = speed * cos(angle);
        float ty = speed * sin(angle);
        float dvx = (tx - vx) * deceleration;
        float dvy = (ty - vy) * deceleration;
        vx = tx - dvx;
        vy = ty - dvy;
      } else {
        vx *= pow(deceleration, 0.5f);
        vy *= pow(deceleration, 0.5f);
      }
      // A margin of 16 matches the ship's half length, so it is fully off one edge before it
      // wraps.
      float[] pos = boundPositions(px + vx, py + vy, 16);
      px = pos[0];
      py = pos[1];
      if (flames < 2 && thrust)
        shape(shipflame, px, py);
      else
        shape(ship, px, py);
    } else if (timeOver()) {
      if (shipDied) {
        px = w / 2;
        py = h / 2;
        // Turning by -(angle + HALF_PI) undoes every rotation applied so far, because the shapes
        // are unrotated when angle is -HALF_PI.
        ship.rotate(-angle - HALF_PI);
        shipflame.rotate(-angle - HALF_PI);
        angle = -HALF_PI;
        lives--;
        shipDied = false;
      } else {
        px = random(w);
        py = random(h);
      }
      vx = 0;
      vy = 0;
      onScreen = true;
    } else {
      warptime++;
    }
  }

  public void updateExplosions()
  {
    for (int i = 0; i < explosions.length; i++)
      if (explosions[i].update())
        i--;
  }

  public void drawDigit(char c, int x, int y)
  {
    if (c == '0')
      shape(zero, x, y);
    else if (c == '1')
      shape(one, x, y);
    else if (c == '2')
      shape(two, x, y);
    else if (c == '3')
      shape(three, x, y);
    else if (c == '4')
      shape(four, x, y);
    else if (c == '5')
      shape(five, x, y);
    else if (c == '6')
      shape(six, x, y);
    else if (c == '7')
      shape(seven, x, y);
    else if (c == '8')
      shape(eight, x, y);
    else if (c == '9')
      shape(nine, x, y);
  }

  /**
   * Resets warptime when the wait is over, so each call that returns true starts the next wait
   * from 0.
   */
  public boolean timeOver()
  {
    if ((shipDied && warptime >= 180) || (!shipDied && warptime >= 30)) {
      warptime = 0;
      return true;
    }
    return false;
  }

  public void warpShip()
  {
    onScreen = false;
  }

  /**
   * Compares alien with the shared empty object by reference, which works because alien is cleared
   * by assigning empty.
   */
  public boolean levelOver()
  {
    if (asteroids.length == 0 && alien == empty)
      return true;
    return false;
  }

  public Asteroid newLargeAsteroid()
  {
    return newAsteroid(4);
  }

  public Asteroid newMedAsteroid()
  {
    return newAsteroid(2);
  }

  public Asteroid newSmallAsteroid()
  {
    return newAsteroid(1);
  }

  /**
   * The type is the asteroid's size: 4 large, 2 medium, 1 small. The initial velocity is a unit
   * vector in a random direction.
   */
  public Asteroid newAsteroid(int type)
  {
    float heading = random(TWO_PI);

    return new Asteroid(random(w), random(h), cos(heading), sin(heading),
        type, randomRoid(type));
  }

  /**
   * Large asteroids use a base outline directly; smaller ones get a copy scaled by type/4, so a
   * half-extent of 40 becomes 20 or 10.
   */
  public PShape randomRoid(int type)
  {
    if (type == 4)
      return randomRoid();
    return scaledClone(randomRoid(), (float) type / 4);
  }

  public PShape randomRoid()
  {
    int index = floor(random(4));
    if (index == 0)
      return roid1;
    else if (index == 1)
      return roid2;
    else if (index == 2)
      return roid3;
    else
      return roid4;
  }

  public PShape scaledClone(PShape source, float scale)
  {
    PShape copy = createShape();
    copy.beginShape();
    copy.stroke(255);
    copy.noFill();
    for (int i = 0, n = source.getVertexCount(); i < n; i++) {
      PVector vertex = source.getVertex(i);
      copy.vertex(vertex.x, vertex.y);
    }
    copy.endShape();
    copy.scale(scale);
    // Dividing the stroke weight by the scale keeps outlines one pixel wide: at scale 0.25 the
    // weight is 4, which draws as 1.
    copy.setStrokeWeight(1 / scale);
    return copy;
  }

  /**
   * Wraps a position to the far side once it passes margin beyond an edge. With w = 800 and margin
   * 16, x = 817 becomes 817 - 832 = -15, so the shape reappears just off the left edge.
   */
  public float[] boundPositions(float x, float y, float margin)
  {
    if (x < -margin)
      x += w + 2 * margin;
    else if (x > w + margin)
      x -= w + 2 * margin;
    if (y < -margin)
      y += h + 2 * margin;
    else if (y > h + margin)
      y -= h + 2 * margin;

    return new float[] { x, y };
  }

  /**
   * Returns a new array, first's elements followed by second's; neither input is changed.
   */
  public Entity[] addToArray(Entity[] first, Entity[] second)
  {
    Entity[] combined = new Entity[first.length + second.length];
    for (int i = 0; i < first.length; i++)
      combined[i] = first[i];
    for (int i = 0; i < second.length; i++)
      combined[i + first.length] = second[i];
    return combined;
  }

  /**
   * Returns a new array without the first element that is the same object as target. The target
   * must be in the array, because the first loop stops only when it finds it.
   */
  public Entity[] removeFromArray(Entity[] array, Entity target)
  {
    Entity[] newArray = new Entity[array.length - 1];
    int i = 0;
    while (array[i] != target) {
      newArray[i] = array[i];
      i++;
    }
    i++;
    while (i < array.length) {
      newArray[i - 1] = array[i];
      i++;
    }
    return newArray;
  }

  /**
   * Allows at most four player bullets at a time. Each leaves the ship's nose at speed 10 plus the
   * ship's velocity.
   */
  public void shoot()
  {
    if (bullets.length < 4) {
      float speed = 10;
      float bvx = speed * cos(angle) + vx;
      float bvy = speed * sin(angle) + vy;
      // Rotates the nose vertex by angle + HALF_PI to place it in screen space: facing up the
      // rotation is 0, so the bullet starts 16 pixels above the ship's centre.
      float[] offset =
          rotation(ship.getVertex(0).x,
              ship.getVertex(0).y, angle + HALF_PI);
      Bullet bullet =
          new Bullet(offset[0] + px, offset[1] + py, bvx, bvy, true);
      bullets = addToArray(bullets, new Bullet[] { bullet });
    }
  }

  /**
   * Standard 2D rotation of (x, y) by a radians about the origin.
   */
  public float[] rotation(float x, float y, float a)
  {
    return new float[] { x * cos(a) - y * sin(a),
        x * sin(a) + y * cos(a) };
  }

  /**
   * Measures how much of the level is left. A large asteroid weighs 7, a medium 3 and a small 1,
   * so the sum counts what remains against 7 per large asteroid at the start: level 1 starts at
   * 28/28 = 1, and the value falls to 0 as the field clears.
   */
  public float levelStatus()
  {
    float total = min(level + 3, 12) * 7;
    int sum = 0;
    for (int j = 0; j < asteroids.length; j++)
      sum += ((Asteroid) asteroids[j]).type * 2 - 1;
    return sum / total;
  }

  /**
   * Returns to the home screen with a new level-1 field and every ship and entity field at its
   * start value. hiScore is kept, and the ship shapes are not rotated here.
   */
  public void resetGame()
  {
    status = 0;
    lives = 3;
    extraLives = 0;
    score = 0;
    level = 1;
    asteroids = new Entity[] { newLargeAsteroid(), newLargeAsteroid(),
        newLargeAsteroid(), newLargeAsteroid() };
    alien = empty;
    alienBullet = empty;
    bullets = new Entity[0];
    explosions = new Entity[0];
    selectedOne = empty;
    warptime = 0;
    leveltime = 0;
    paused = false;
    px = w / 2;
    py = h / 2;
    vx = 0;
    vy = 0;
    angle = -HALF_PI;
    left = false;
    right = false;
    thrust = false;
    onScreen = false;
    shipDied = false;
    flames = 0;
  }

  /**
   * Overwrites the file with the decimal high score; any I/O error is ignored.
   */
  public void saveHiScore()
  {
    try {
      FileWriter writer = new FileWriter(new File("hiscore.txt"));
      writer.write("" + hiScore);
      writer.close();
    } catch (Exception e) {
    }
  }

  /**
   * Base for everything on screen. update moves and draws the entity and returns true only when it
   * has removed itself from its array, which tells the caller's loop to step back one index.
   */
  abstract class Entity
  {
    float x, y, vx, vy;
    boolean isEmpty = false;

    public abstract boolean update();

    public abstract void draw();

    public abstract boolean collide();

    public abstract boolean mouseWithin();
  }

  class EmptyEntity extends Entity
  {

    EmptyEntity()
    {
      isEmpty = true;
    }

    public boolean update()
    {
      return false;
    }

    public void draw()
    {
    }

    public boolean collide()
    {
      return false;
    }

    public boolean mouseWithin()
    {
      return false;
    }
  }

  /**
   * Collisions use an axis-aligned square of half-width type * 10 around the centre, which is 40,
   * 20 or 10 pixels.
   */
  class Asteroid extends Entity
  {
    int type;
    PShape redRoid;
    PShape astShape;

    Asteroid(float x, float y, float vx, float vy, int type, PShape astShape)
    {
      this.x = x;
      this.y = y;
      this.vx = vx;
      this.vy = vy;
      this.type = type;
      this.astShape = astShape;

      // Red filled copy shown while this asteroid is the selected target.
      redRoid = scaledClone(this.astShape, (float) type / 4);
      redRoid.setFill(true);
      redRoid.setFill(color(255, 0, 0));
    }

    /**
     * Wraps with a margin equal to the half-width, then checks collisions before drawing, so a
     * destroyed asteroid is not drawn on its last frame.
     */
    public boolean update()
    {
      float[] pos = boundPositions(x + vx, y + vy, type * 10);
      x = pos[0];
      y = pos[1];
      if (collide()) {
        if (selectedOne == this)
          selectedOne = empty;
        return true;
      }
      draw();
      return false;
    }

    public void draw()
    {
      if (selectedOne == this)
        shape(redRoid, x, y);
      else
        shape(astShape, x, y);
    }

    /**
     * Checks player bullets, then the alien bullet, then the ship, then the alien. The first hit
     * splits this asteroid, updates the shared arrays and returns true. Only player bullets add
     * score: 20 for large, 50 for medium and 100 for small.
     */
    public boolean collide()
    {
      for (int i = 0; i < bullets.length; i++)
        if (collidesWithBullet(bullets[i])) {
          if (type == 4)
            score += 20;
          else if (type == 2)
            score += 50;
          else
            score += 100;
          split();
          explosions =
              addToArray(explosions, new Entity[] { new Explosion(x, y) });
          bullets =
              removeFromArray(bullets, bullets[i]);
          asteroids = removeFromArray(asteroids, this);
          return true;
        }

      if (!alienBullet.isEmpty && collidesWithBullet(alienBullet)) {
        split();
        explosions =
            addToArray(explosions, new Entity[] { new Explosion(x, y) });
        alienBullet = empty;
        asteroids = removeFromArray(asteroids, this);
        return true;
      }

      // The ship only counts while visible, so a respawning or warping ship cannot be hit.
      if (onScreen && collidesWithPlayer()) {
        split();
        asteroids = removeFromArray(asteroids, this);
        onScreen = false;
        shipDied = true;
        explosions =
            addToArray(explosions, new Entity[] { new Explosion(x, y),
                new Explosion(px, py), new ShipExplosion(px, py) });
        return true;
      }
      if (!alien.isEmpty && collidesWithAlien()) {
        split();
        asteroids = removeFromArray(asteroids, this);
        explosions =
            addToArray(explosions, new Entity[] { new Explosion(x, y),
                new Explosion(alien.x, alien.y) });
        if (selectedOne == alien)
          selectedOne = empty;
        alien = empty;
        return true;
      }
      return false;
    }

    public boolean mouseWithin()
    {
      return pointWithin(mouseX, mouseY);
    }

    public boolean pointWithin(float px, float py)
    {
      int size = type * 10;
      if (px >= x - size && px < x + size && py >= y - size
          && py < y + size)
        return true;
      return false;
    }

    public boolean collidesWithBullet(Entity bullet)
    {
      return pointWithin(bullet.x, bullet.y);
    }

    /**
     * Tests the ship's nose and its two wing tips, vertices 1 and count - 2, each turned to the
     * current heading, against this asteroid's square.
     */
    public boolean collidesWithPlayer()
    {
      float[] p1 =
          rotation(ship.getVertex(0).x,
              ship.getVertex(0).y, angle + HALF_PI);
      p1[0] += px;
      p1[1] += py;
      float[] p2 =
          rotation(ship.getVertex(1).x,
              ship.getVertex(1).y, angle + HALF_PI);
      p2[0] += px;
      p2[1] += py;
      float[] p3 =
          rotation(ship.getVertex(ship.getVertexCount() - 2).
              x, ship.getVertex(ship.getVertexCount() - 2).y,
              angle + HALF_PI);
      p3[0] += px;
      p3[1] += py;
      if (pointWithin(p1[0], p1[1]) || pointWithin(p2[0], p2[1])
          || pointWithin(p3[0], p3[1]))
        return true;
      return false;
    }

    /**
     * A box test on the alien's centre, with reach equal to the sum of both half-widths.
     */
    public boolean collidesWithAlien()
    {
      Alien a = (Alien) alien;
      int dist = type * 10 + a.type * 10;
      if (a.x >= x - dist && a.x <= x + dist
          && a.y >= y - dist && a.y <= y + dist)
        return true;
      return false;
    }

    /**
     * Small asteroids vanish; larger ones add two children of half the type to the end of the
     * array.
     */
    public void split()
    {
      if (type > 1)
        asteroids =
            addToArray(asteroids, new Asteroid[] { halfAsteroid(),
                halfAsteroid() });
    }

    /**
     * A child keeps the parent's velocity plus a push of up to 2 pixels per frame in a random
     * direction.
     */
    public Asteroid halfAsteroid()
    {
      float heading = random(TWO_PI);
      float speed = random(1) * 2;

      return new Asteroid(x, y, vx + cos(heading) * speed, vy
          + sin(heading) * speed, type / 2, randomRoid(type / 2));
    }
  }

  /**
   * Type 1 is the small alien: half-width 10, aims at the ship, worth 1000. Type 2 is full size:
   * half-width 20, fires in random directions, worth 200. Both fly left at 2 pixels per frame.
   */
  class Alien extends Entity
  {

    int type;
    int bulletWaitTime = 0;
    PShape alienShape;
    PShape redAlien;

    Alien(float x, float y, int type)
    {
      this.x = x;
      this.y = y;
      this.vx = -2;
      this.vy = 0;
      this.type = type;
      this.alienShape = alienSprites[type - 1];
      this.redAlien = redAlienSprites[type - 1];
    }

    /**
     * Only one alien bullet exists at a time; a new one is fired 30 frames after the slot empties.
     */
    public boolean update()
    {
      if (alienBullet.isEmpty) {
        bulletWaitTime++;
        if (bulletWaitTime >= 30) {
          bulletWaitTime = 0;
          float bulletSpeed = 10;
          // Type 1 aims at the ship with up to PI/32 of random error either way.
          float aim = type == 1 ? atan2(py - y, px - x)
              + random(PI / 16) - PI / 32 : random(TWO_PI);
          float bvx = bulletSpeed * cos(aim);
          float bvy = bulletSpeed * sin(aim);
          alienBullet = new Bullet(x, y, bvx, bvy, false);
        }
      }

      // About once every 60 frames the vertical speed changes at random to -2, 0 or 2.
      if (random(60) < 1)
        vy = (floor(random(3)) - 1) * 2;

      float[] pos = boundPositions(x + vx, y + vy, 20);
      x = pos[0];
      y = pos[1];

      if (collide()) {
        if (this == selectedOne)
          selectedOne = empty;
        return true;
      }

      draw();
      return false;
    }

    public void draw()
    {
      if (this == selectedOne)
        shape(redAlien, x, y);
      else
        shape(alienShape, x, y);
    }

    public boolean collide()
    {
      if (status != 1)
        return false;

      for (int i = 0; i < bullets.length; i++) {
        if (collidesWithBullet(bullets[i])) {
          if (type == 1)
            score += 1000;
          else
            score += 200;
          explosions =
              addToArray(explosions, new Entity[] { new Explosion(x, y) });
          bullets =
              removeFromArray(bullets, bullets[i]);
          alien = empty;
          return true;
        }
      }

      if (onScreen && collidesWithPlayer()) {
        alien = empty;
        onScreen = false;
        shipDied = true;
        explosions =
            addToArray(explosions, new Entity[] { new Explosion(x, y),
                new Explosion(px, py), new ShipExplosion(px, py) });
        return true;
      }

      // The alien leaves once past -5 * type on the left, before boundPositions, with margin 20,
      // could wrap it to the right edge.
      if (x < -5 * type) {
        alien = empty;
        return true;
      }

      return false;
    }

    public boolean collidesWithPlayer()
    {
      float[] p1 =
          rotation(ship.getVertex(0).x,
              ship.getVertex(0).y, angle + HALF_PI);
      p1[0] += px;
      p1[1] += py;
      float[] p2 =
          rotation(ship.getVertex(1).x,
              ship.getVertex(1).y, angle + HALF_PI);
      p2[0] += px;
      p2[1] += py;
      float[] p3 =
          rotation(ship.getVertex(ship.getVertexCount() - 2).
              x, ship.getVertex(ship.getVertexCount() - 2).y,
              angle + HALF_PI);
      p3[0] += px;
      p3[1] += py;
      if (pointWithin(p1[0], p1[1]) || pointWithin(p2[0], p2[1])
          || pointWithin(p3[0], p3[1]))
        return true;
      return false;
    }

    public boolean collidesWithBullet(Entity bullet)
    {
      return pointWithin(bullet.x, bullet.y);
    }

    public boolean mouseWithin()
    {
      return pointWithin(mouseX, mouseY);
    }

    public boolean pointWithin(float px, float py)
    {
      int size = 10 * type;
      if (px >= x - size && px < x + size && py >= y - size
          && py < y + size)
        return true;
      return false;
    }
  }

  /**
   * Player bullets live in the bullets array and expire after 48 frames. The alien's one bullet is
   * held in alienBullet and is the only kind tested against the ship.
   */
  class Bullet extends Entity
  {
    int age = 0;
    boolean player;

    Bullet(float x, float y, float vx, float vy, boolean player)
    {
      this.x = x;
      this.y = y;
      this.vx = vx;
      this.vy = vy;
      this.player = player;
    }

    public boolean update()
    {
      age++;
      if (player && age > 48) {
        bullets = removeFromArray(bullets, this);
        return true;
      } else if (!player && age > 30)
        alienBullet = empty;

      // A hit by the alien bullet destroys the ship. Otherwise the bullet moves, wrapping with no
      // margin, and is drawn.
      if (!player && onScreen && collide()) {
        alienBullet = empty;
        onScreen = false;
        shipDied = true;
        explosions =
            addToArray(explosions, new Entity[] {
                new Explosion(px, py), new ShipExplosion(px, py) });
      } else {
        float[] pos = boundPositions(x + vx, y + vy, 0);
        x = pos[0];
        y = pos[1];
        draw();
      }
      return false;
    }

    public void draw()
    {
      shape(bullet, x, y);
    }

    public boolean collide()
    {
      return collideWithPlayer();
    }

    /**
     * Point-in-triangle test in barycentric form for the bullet against the nose and the two wing
     * tips. The local w here is an edge vector, not the screen width.
     */
    public boolean collideWithPlayer()
    {
      float[] v0 =
          rotation(ship.getVertex(0).x,
              ship.getVertex(0).y, angle + HALF_PI);
      PVector p0 = new PVector(v0[0] + px, v0[1] + py);
      float[] v1 =
          rotation(ship.getVertex(1).x,
              ship.getVertex(1).y, angle + HALF_PI);
      PVector p1 = new PVector(v1[0] + px, v1[1] + py);
      float[] v2 =
          rotation(ship.getVertex(ship.getVertexCount() - 2).
              x, ship.getVertex(ship.getVertexCount() - 2).y,
              angle + HALF_PI);
      PVector p2 = new PVector(v2[0] + px, v2[1] + py);

      // PVector.sub changes the vector it is called on, so p2 and p1 become edge vectors from p0
      // and are not used as points after this.
      PVector u = new PVector(x, y).sub(p0);
      PVector v = p2.sub(p0);
      PVector w = p1.sub(p0);

      float uw = u.dot(w);
      float uv = u.dot(v);
      float vw = v.dot(w);
      float vv = v.dot(v);
      float ww = w.dot(w);
      float d = vv * ww - vw * vw;
      float s = (vv * uw - vw * uv) / d;
      float t = (ww * uv - vw * uw) / d;
      // The point lies in the triangle when both weights are non-negative and their sum is below
      // 1.
      if (s >= 0 && t >= 0 && s + t < 1)
        return true;
      return false;
    }

    public boolean mouseWithin()
    {
      return false;
    }
  }

  /**
   * Ten dots fly out along random angles; dot i travels 0.1 * (i + 1) pixels per frame, so at age
   * 47 the outermost is 47 pixels out. The explosion removes itself at age 48.
   */
  class Explosion extends Entity
  {

    float[] angles = new float[10];
    int age;

    Explosion(float x, float y)
    {
      this.x = x;
      this.y = y;
      for (int i = 0; i < angles.length; i++)
        angles[i] = random(TWO_PI);
    }

    public boolean update()
    {
      age++;

      if (age >= 48) {
        explosions = removeFromArray(explosions, this);
        return true;
      }

      draw();
      return false;
    }

    public void draw()
    {
      float dist = age * 0.1f;
      for (int i = 0; i < angles.length; i++)
        shape(explosionpoint, x + cos(angles[i]) * dist * (i + 1), y
            + sin(angles[i]) * dist * (i + 1));
    }

    public boolean collide()
    {
      return false;
    }

    public boolean mouseWithin()
    {
      return false;
    }
  }

  /**
   * Breaks the ship outline into five drifting segments. Positions are offsets from the death
   * point, and each velocity is turned to the ship's heading at the moment of death.
   */
  class ShipExplosion extends Entity
  {

    int age = 0;
    /**
     * Each segment is {x1, y1, x2, y2}, built from consecutive ship vertices 0 to 5.
     */
    float[][] lines = new float[5][0];
    float[][] vels;

    ShipExplosion(float x, float y)
    {
      this.x = x;
      this.y = y;
      float[] end =
          rotation(ship.getVertex(0).x,
              ship.getVertex(0).y, angle + HALF_PI);
      float[] start;
      for (int i = 0; i < lines.length; i++) {
        start = end;
        end =
            rotation(ship.getVertex(i + 1).x,
                ship.getVertex(i + 1).y, angle + HALF_PI);
        lines[i] = new float[] { start[0], start[1], end[0], end[1] };
      }
      // Each velocity has length 2/30 pixels per frame, for example (-1.2, 1.6)/30, so the five
      // pieces spread in different directions.
      vels =
          new float[][] {
              rotation(-2f / 30f, 0, angle + HALF_PI),
              rotation(-1.2f / 30f, 1.6f / 30f, angle + HALF_PI),
              rotation(0, 2f / 30f, angle + HALF_PI),
              rotation(1.2f / 30f, 1.6f / 30f, angle + HALF_PI),
              rotation(2f / 30f, 0, angle + HALF_PI) };
    }

    public boolean update()
    {
      age++;

      if (age >= 180) {
        explosions = removeFromArray(explosions, this);
        return true;
      }

      draw();
      return false;
    }

    public void draw()
    {
      stroke(255);
      noFill();
      // Starting at age / 30 drops one segment every 30 frames, so none is drawn after 150 frames.
      // A segment moves only on frames when it is drawn.
      for (int i = age / 30; i < lines.length; i++) {
        lines[i][0] += vels[i][0];
        lines[i][1] += vels[i][1];
        lines[i][2] += vels[i][0];
        lines[i][3] += vels[i][1];
        line(lines[i][0] + x, lines[i][1] + y, lines[i][2] + x,
            lines[i][3] + y);
      }
    }

    public boolean collide()
    {
      return false;
    }

    public boolean mouseWithin()
    {
      return false;
    }
  }

  /**
   * Starts the sketch by class name and passes any command-line arguments after it.
   */
  public static void main(String[] args)
  {
    String[] processingArgs = { "Asteroidz" };
    if (args != null)
      PApplet.main(concat(processingArgs, args));
    else
      PApplet.main(processingArgs);
  }
}
