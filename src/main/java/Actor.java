/*
 * Actors are on-screen game objects (shots, enemies, pickups, effects and score popups) driven
 * once per tick by update(). update() moves the actor, culls it at flagged play-area edges,
 * advances its animation timer, steps its byte-coded state scripts through ActionScript, and
 * handles bouncing and blinking. An actor can carry child actors that follow it through
 * moveTo/setPosition and are registered, destroyed and re-headed along with it. Adding to and
 * removing from the live set go through game.scheduleAdd/scheduleRemove, and onHit resolves
 * collisions into damage, score, sparks and pickups.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
  /**
   * Must be assigned before any Actor is constructed, because the pool initializer below reads
   * game.actors.
   */
  public static GameScreen game;

  public Actor[] pool = game.actors;

  public Actor owner;

  public byte type;
  public byte faction;
  public byte variant = -1;

  public byte effectType = 0;

  public int speed;
  public int velX, velY;
  /**
   * Fixed point with 10 fractional bits in logical coordinates; moveTo turns them into sprite
   * pixels.
   */
  public int posX, posY;

  public int heading;

  public int damage = 1;
  public int health = 1;

  public byte[][] scripts = new byte[0][];
  public byte[] nextStates = new byte[0];
  public byte[] loopFlags = new byte[0];

  public ActionScript[] activeActions = new ActionScript[0];

  public int currentState = -1;
  public int startState = -1;

  public Sprite sprite;
  public Actor[] children = new Actor[0];

  /**
   * -1 means the actor moves on its own in update(); other values pick an anchor on the parent
   * sprite.
   */
  public byte group = -1;
  public byte side;

  public boolean removeOnDeath = true;
  public Actor prototype;

  public int timer = -1;
  public int timerReset;
  public int timerCount;
  public boolean explodes;

  public int collideMask;

  public int bounceCount;

  public int rewardIndex = -1;
  public int spawnCount;

  public boolean dead = false;
  public boolean dropsReward = true;

  public int screenX, screenY;
  public int blinkTicks = -1;
  public boolean hitFlash;

  public Actor() {
  }

  public Actor(Actor source) {
    copyFrom(source);
  }

  /**
   * Existing children marked removeOnDeath are destroyed first so they don't linger in the game.
   * group, side and removeOnDeath come from source itself, while scripts, stats and sprite come
   * from source.prototype when one is set. Script arrays are shared by reference, but the sprite
   * and every child are copied, children recursively.
   */
  public void copyFrom(Actor source) {
    for (int i = 0; i < children.length; i++) {
      if (children[i].removeOnDeath) {
        children[i].destroy();
      }
    }

    group = source.group;
    side = source.side;
    removeOnDeath = source.removeOnDeath;

    if (source.prototype != null)
      source = source.prototype;
    scripts = source.scripts;
    nextStates = source.nextStates;
    loopFlags = source.loopFlags;
    startState = source.startState;

    type = source.type;
    collideMask = source.collideMask;
    damage = source.damage;
    health = source.health;
    effectType = source.effectType;
    faction = source.faction;
    spawnCount = source.spawnCount;
    variant = source.variant;
    sprite = new Sprite(source.sprite);
    children = new Actor[source.children.length];
    for (int i = 0; i < source.children.length; i++) {
      children[i] = new Actor(source.children[i]);
    }
  }

  /**
   * Drops all running actions and empties the script tables, so update() skips script stepping
   * until new scripts are set.
   */
  public void reset() {
    activeActions = new ActionScript[0];
    currentState = -1;
    startState = -1;
    scripts = new byte[0][];
    nextStates = new byte[0];
    loopFlags = new byte[0];
  }

  public void copyScript(Actor source) {
    activeActions = new ActionScript[0];
    currentState = -1;
    scripts = source.scripts;
    nextStates = source.nextStates;
    loopFlags = source.loopFlags;
    startState = source.startState;
  }

  /**
   * Positions first, with children snapped into place, then starts the scripts so the opening
   * state sees the final position.
   */
  public void teleport(int x, int y) {
    moveTo(x, y, true);
    runScript();
  }

  /**
   * Children start before the parent. An exception from any script is caught here and discarded.
   */
  private void runScript() {
    try {
      for (int i = 0; i < children.length; i++) {
        children[i].runScript();
      }
      currentState = startState;
      executeState();
    } catch (Exception e) {

    }
  }

  /**
   * Walks the state chain from currentState. An action that completes inside readCommand is
   * skipped and the next state is taken at once. An unfinished action is kept in activeActions,
   * and the chain continues only when loopFlags marks that state, so flagged states run side by
   * side. For example, with nextStates {1,-1} and loopFlags {1,0}, unfinished actions for states 0
   * and 1 both end up active.
   */
  public void executeState() throws Exception {
    while (currentState != -1) {
      ActionScript a = ActionScript.create(this, scripts[currentState]);

      a.readCommand();
      if (a.finished != 1) {
        ActionScript[] temp = new ActionScript[activeActions.length + 1];
        System.arraycopy(activeActions, 0, temp, 0, activeActions.length);
        temp[activeActions.length] = a;
        activeActions = temp;

        byte nextState = nextStates[currentState];
        if (nextState != -1 && loopFlags[currentState] == 1) {
          currentState = nextState;
        } else {
          break;
        }
      } else {
        currentState = nextStates[currentState];
        if (currentState == -1)
          break;
      }
    }
  }

  public void update() throws Exception {
    // Only free actors integrate velocity and get culled. Attached children are placed by their
    // parent's moveTo instead.
    if (group == -1) {
      moveTo(posX + velX, posY + velY, false);
      int x = sprite.x;
      int y = sprite.y;
      // collideMask bits 1, 2, 4 and 8 enable culling past the top, bottom, left and right edges.
      // Faction 1 is culled whenever it is fully outside; other factions only while still moving
      // outward.
      if ((collideMask & 1) != 0
          && ((faction == 1) || velY <= 0)
          && y + sprite.frameHeight <= 0) {
        destroy();
        return;
      } else if ((collideMask & 2) != 0
          && ((faction == 1) || velY >= 0)
          && y >= game.playHeight) {
        destroy();
        return;
      }
      if ((collideMask & 4) != 0
          && ((faction == 1) || velX <= 0)
          && x + sprite.frameWidth <= 0
      ) {
        destroy();
        return;
      } else if ((collideMask & 8) != 0
          && ((faction == 1) || velX >= 0)
          && x >= game.playWidth) {
        destroy();
        return;
      }
    }

    // timerCount counts ticks between frames. timer -1 animates forever, and a positive timer
    // counts animation cycles, dropping by one each time the frame index is back at 0. When timer
    // reaches zero the last frame is held, and the actor is destroyed if it explodes. With timer 1
    // and timerReset 1 the frames advance every tick, and the actor goes once the index returns to
    // 0.
    timerCount--;
    if (timerCount <= 0) {
      if (timer == -1 || timer > 0) {
        sprite.nextFrame();
      }
      timerCount = timerReset;
      if (timer > 0) {
        if (sprite.frameIndex == 0) {
          timer--;
          if (timer <= 0) {
            sprite.setFrame(sprite.getFrameCount() - 1);
            if (explodes)
              destroy();
          }
        }
      }
    }

    if (currentState != -1) {
      boolean allFinished = true;
      for (int i = 0, count = activeActions.length; i < count; i++) {
        ActionScript a = activeActions[i];
        if (a.finished == 1) {
          continue;
        }
        a.update();
        if (a.finished != 1)
          allFinished = false;
      }
      // Only when every active action has finished does the state advance. It then restarts
      // executeState from the next state, or leaves currentState at -1, which ends scripting.
      if (allFinished) {
        activeActions = new ActionScript[0];
        currentState = nextStates[currentState];
        executeState();
      }
    }

    // Each tick that reflects velocity off a play-area edge uses up one bounce. A tick that hits
    // both a side and the top or bottom still costs only one.
    if (bounceCount > 0) {
      int x = sprite.x;
      int y = sprite.y;
      int vx = velX, vy = velY;
      if (x <= 0) {
        vx = Math.abs(velX);
      } else if (x + sprite.frameWidth > game.playWidth) {
        vx = -Math.abs(velX);
      }
      if (y <= 0) {
        vy = Math.abs(velY);
      } else if (y + sprite.frameHeight > game.playHeight) {
        vy = -Math.abs(velY);
      }
      if (vx != velX || vy != velY) {
        setVelocity(vx, vy);
        bounceCount--;
      }
    }

    // Blinks by toggling visibility every tick, then destroys the actor once the count runs out.
    if (blinkTicks > 0) {
      sprite.visible = !sprite.visible;
      blinkTicks--;
      if (blinkTicks <= 0) {
        destroy();
      }
    }
  }

  /**
   * velocity is in the same fixed-point scale as speed. The Screen.cos/sin products are shifted
   * right by 10 to bring them back to that scale. Children get speed 0. Side-0 children take the
   * new heading, while others receive the heading as it was before this call.
   */
  public void setHeading(int velocity, int heading) {
    if (velocity != speed || heading != this.heading) {
      for (int i = 0; i < children.length; i++) {
        if (children[i].side == 0) {
          children[i].setHeading(0, heading);
        } else {
          children[i].setHeading(0, this.heading);
        }
      }

      this.heading = heading;
      this.speed = velocity;
      velY = (-speed * Screen.cos(this.heading)) >> 10;
      velX = (-speed * Screen.sin(this.heading)) >> 10;

      sprite.setDirection(this.heading);
    }
  }

  public void setVelocity(int vx, int vy) {
    velX = vx;
    velY = vy;

    if (velX == 0) {
      speed = Math.abs(velY);
    } else if (velY == 0) {
      speed = Math.abs(velX);
    } else {
      // Squares are summed in long so large velocities don't overflow int before the shift.
      speed = (int) Screen.sqrt((((long) velX * (long) velX) + ((long) velY * (long) velY)) >> 10);
    }

    int heading = Screen.atan2Deg(-velX, velY);
    for (int i = 0; i < children.length; i++) {
      if (children[i].side == 0) {
        children[i].setHeading(0, heading);
      } else {
        children[i].setHeading(0, this.heading);
      }
    }

    this.heading = heading;
    sprite.setDirection(this.heading);
  }

  /**
   * In small-screen mode, logical 176x208 coordinates are scaled to the play area. For example, xx
   * = 88<<10 with playWidth 128 gives 90112*128/176 = 65536, then >>10 = 64 pixels. Children are
   * placed before sprite.setPosition, so non-side-0 children read the old sprite.x/y and trail by
   * one move unless this is a teleport.
   */
  public void moveTo(int xx, int yy, boolean isTeleport) {
    int x, y;

    if (GameScreen.smallScreen) {
      x = (xx * game.playWidth / 176) >> 10;
      y = (yy * game.playHeight / 208) >> 10;
    } else {
      x = xx >> 10;
      y = yy >> 10;
    }

    for (int i = 0; i < children.length; i++) {
      byte[] alignOffset = sprite.getAnchorOffset(
          children[i].group,
          children[i].sprite);

      if (children[i].side == 0 || isTeleport) {
        children[i].moveAligned(
            x - sprite.frameWidth / 2 + alignOffset[0],
            y - sprite.frameHeight / 2 + alignOffset[1],
            Graphics.TOP | Graphics.LEFT,
            isTeleport);
      } else {
        children[i].moveAligned(
            sprite.x + alignOffset[0],
            sprite.y + alignOffset[1],
            Graphics.TOP | Graphics.LEFT,
            isTeleport);
      }
    }

    posX = xx;
    posY = yy;
    sprite.setPosition(x,
        y);
  }

  /**
   * Inverse of moveTo: takes pixel coordinates and stores the logical fixed-point position. For
   * example, x = 64 with playWidth 128 gives 64*176/128 = 88, stored as 88<<10.
   */
  public void setPosition(int x, int y, boolean isTeleport) {
    for (int i = 0; i < children.length; i++) {
      byte[] alignOffset = sprite.getAnchorOffset(
          children[i].group,
          children[i].sprite);

      if (children[i].side == 0 || isTeleport) {
        children[i].moveAligned(
            x - sprite.frameWidth / 2 + alignOffset[0],
            y - sprite.frameHeight / 2 + alignOffset[1],
            Graphics.TOP | Graphics.LEFT,
            isTeleport);
      } else {
        children[i].moveAligned(
            sprite.x + alignOffset[0],
            sprite.y + alignOffset[1],
            Graphics.TOP | Graphics.LEFT,
            isTeleport);
      }
    }

    if (GameScreen.smallScreen) {
      posX = (x * 176 / game.playWidth) << 10;
      posY = (y * 208 / game.playHeight) << 10;
    } else {
      posX = x << 10;
      posY = y << 10;
    }

    sprite.setPosition(x, y);
  }

  /**
   * Converts an anchored point to the centre point that setPosition expects. With LEFT and
   * frameWidth 16, x 10 becomes 18. RIGHT also subtracts the odd remainder, so odd widths round
   * toward the left.
   */
  public void moveAligned(int x, int y, int alignment, boolean isTeleport) {
    if ((alignment & Graphics.LEFT) != 0) {
      x += sprite.frameWidth >> 1;
    } else if ((alignment & Graphics.RIGHT) != 0) {
      x -= (sprite.frameWidth >> 1) + (sprite.frameWidth % 2);
    }

    if ((alignment & Graphics.TOP) != 0) {
      y += sprite.frameHeight >> 1;
    } else if ((alignment & Graphics.BOTTOM) != 0) {
      y -= (sprite.frameHeight >> 1) + (sprite.frameHeight % 2);
    }

    setPosition(x, y, isTeleport);
  }

  public void setScreenPos(int x, int y) {
    screenX = x;
    screenY = y;
    for (int i = 0; i < children.length; i++) {
      children[i].setScreenPos(x, y);
    }
  }

  /**
   * The sentinel healths -100 and -50 on this actor, or -50 on other, make it ignore hits. So do
   * Stages, faction-2 pickups, and hits from a blinking type-1 Stage.
   */
  public void onHit(Actor other) {
    if (health == -100
        || health == -50
        || other.health == -50
    )
      return;
    if (this instanceof Stage)
      return;
    if (faction == 2)
      return;
    if (other.type == 1 && other instanceof Stage && ((Stage) other).blinking) {
      return;
    }

    // A faction-1 actor touching faction 3 is removed and leaves a spark. The target only flashes
    // and takes no damage.
    if (faction == 1 && other.faction == 3) {
      destroy();
      Actor a = new Actor();
      a.sprite = new Sprite(game.hitSpark);
      a.explodes = true;
      a.timer = 1;
      a.timerReset = 1;
      a.timerCount = 1;
      a.effectType = 5;
      a.moveTo(posX, posY, true);
      a.register();

      other.hitFlash = true;

      return;
    }

    if (other.damage <= 0)
      return;
    health -= other.damage;
    // Score counts only the damage that health actually absorbed. For example, health 2 hit for 3
    // leaves -1, so 3 + (-1) = 2 counts, giving 10 points to the attacker's owner.
    if (type == 2) {
      int damage = other.damage;
      if (health < 0)
        damage += health;
      int points = damage * 5;
      if (other.owner != null) {
        ((Stage) other.owner).addScore(points);
      }
    }

    if (health <= 0) {
      // When dropsReward is false the actor is not destroyed here, although the rewards below
      // still run.
      if (dropsReward)
        destroy();
      if (type == 1 && !(this instanceof Stage)) {
        Actor a = new Actor();
        a.sprite = new Sprite(game.hitSpark);
        a.explodes = true;
        a.timer = 1;
        a.timerReset = 1;
        a.timerCount = 1;
        a.effectType = 5;
        a.moveAligned(sprite.x + sprite.frameWidth / 2,
            other.sprite.y + other.sprite.frameHeight,
            Graphics.HCENTER | Graphics.VCENTER, true);
        a.register();

      } else if (type == 2) {
        game.hud.bonusShown = true;
        Actor a;
        // Here damage is this actor's own field, because the local from the scoring block is out
        // of scope. It picks which saved popup template appears.
        if (damage <= 1) {
          a = new Actor(game.savedActors[6]);
        } else if (damage >= 3) {
          a = new Actor(game.savedActors[5]);
          GameCanvas.addScore(200);
        } else {
          a = new Actor(game.savedActors[1]);
        }
        a.pool = game.savedActors;
        a.teleport(posX, posY);
        a.register();

        if (faction == 0) {
          Stage s = null;
          int points = 100;
          if (other instanceof Stage) {
            s = (Stage) other;
          } else if (other.owner instanceof Stage) {
            s = (Stage) other.owner;
          }
          if (s != null) {
            s.addScore(points);
            s.bonusCount++;

            // The lane reward fires only when every slot in the lane has health 0 or below. The
            // clear bonus is slots × 100 × rank, so 5 slots at rank 2 give 1000 points plus a
            // popup.
            if (rewardIndex != -1 && game.isLaneClear(rewardIndex)) {
              boolean empty = true;
              for (int j = 0; j < game.laneSlots[rewardIndex].length; j++) {
                if (game.laneSlots[rewardIndex][j].health > 0) {
                  empty = false;
                  break;
                }
              }
              if (empty) {
                spawnPickup(game.laneFlags[rewardIndex]);
                byte rank = game.laneKinds[rewardIndex];
                if (rank > 0) {
                  int clearScore = game.laneSlots[rewardIndex].length * 100 * rank;
                  s.addScore(clearScore);
                  spawnPopup(clearScore, posX, posY);
                }
              }
            }

            for (int i = 0; i < spawnCount; i++) {
              spawnPickup((byte) 1);
            }
          }
        }
      }
    } else {
      hitFlash = true;
    }
  }

  /**
   * The popup's sprite is built from the score text, then clamped inside the play area before it
   * is registered.
   */
  public void spawnPopup(int score, int x, int y) {
    Actor p = new Actor(game.savedActors[4]);
    p.pool = game.savedActors;
    p.sprite = Sprite.create("" + score, (byte) 1);
    p.effectType = 6;
    p.teleport(x, y);
    placeOnScreen(p);
    p.register();
  }

  /**
   * Keeps the sprite horizontally inside the play width. Vertically, y is raised to at least one
   * frame height rather than to 0, so a 10-pixel-high popup at y 4 ends up at 10.
   */
  public void placeOnScreen(Actor other) {
    int x = other.sprite.x;
    int y = other.sprite.y;

    if (x < 0) {
      x = 0;
    } else if (x + other.sprite.frameWidth > game.playWidth) {
      x = game.playWidth - other.sprite.frameWidth;
    }
    if (y < other.sprite.frameHeight) {
      y = other.sprite.frameHeight;
    }

    other.moveAligned(x, y, Graphics.TOP | Graphics.LEFT, true);
  }

  /**
   * Types below zero and type 2 produce nothing. Type 0 starts moving diagonally at speed 4<<10,
   * at 45 degrees in tutorial mode or in a random diagonal otherwise, and bounces six times. Type
   * 1 inherits half of this actor's horizontal velocity. The pickup lands at a random spot inside
   * this actor's sprite, after teleport(0,0) has started its scripts.
   */
  public Actor spawnPickup(byte type) {
    if (type < 0 || type == 2)
      return null;

    Actor a = null;
    switch (type) {
      case 0:
        a = new Actor(game.savedActors[9]);
        if (game.tutorialMode) {
          a.setHeading(4 * 1024, 45);
        } else {
          a.setHeading(4 * 1024, 45 + 90 * GameCanvas.random(4));
        }
        a.bounceCount = 6;
        break;
      case 1:
        a = new Actor(game.savedActors[0]);
        break;
    }
    a.faction = 2;
    a.variant = type;
    a.type = 2;
    a.teleport(0, 0);
    a.moveAligned(
        sprite.x + GameCanvas.random(sprite.frameWidth - a.sprite.frameWidth),
        sprite.y + GameCanvas.random(sprite.frameHeight - a.sprite.frameHeight),
        Graphics.TOP | Graphics.LEFT, true);
    if (type == 1) {
      a.setVelocity(velX >> 1, a.velY);
    }
    a.register();

    return a;
  }

  /**
   * The returned id is the child's index, and it shifts down when removeChild removes an earlier
   * child.
   */
  public int addChild(Actor a) {
    byte[] offset = sprite.getAnchorOffset(a.group, a.sprite);
    a.moveAligned(sprite.x + offset[0], sprite.y + offset[1], Graphics.TOP
        | Graphics.LEFT, true);

    int id = children.length;
    Actor[] temp = new Actor[id + 1];
    System.arraycopy(children, 0, temp, 0, id);
    temp[id] = a;
    children = temp;

    return id;
  }

  public void removeChild(int id) {
    if (id < 0 || id >= children.length)
      return;

    Actor a = children[id];

    Actor[] temp = new Actor[children.length - 1];
    System.arraycopy(children, 0, temp, 0, id);
    System.arraycopy(children, id + 1, temp, id, temp.length - id);
    children = temp;

    a.destroy();
  }

  /**
   * Children that survive their parent get group -1, so they move and cull on their own from then
   * on. Removal is deferred through scheduleRemove.
   */
  public void destroy() {
    for (int i = 0; i < children.length; i++) {
      if (children[i].removeOnDeath) {
        children[i].destroy();
      } else {
        children[i].group = -1;
      }
    }
    game.scheduleRemove(this);
    dead = true;
  }

  public void register() {
    game.scheduleAdd(this);
    for (int i = 0; i < children.length; i++) {
      children[i].register();
    }
  }

  /**
   * hitFlash lasts one frame: it is cleared as soon as the flashed frame is drawn.
   */
  public void render(Graphics g) {
    if (hitFlash) {
      hitFlash = false;
      if (faction == 3) {
        sprite.drawFrame(g, 0, 5, screenX, screenY, 0);
      } else {
        sprite.drawFrameAt(g, 1, screenX, screenY, 0);
      }
    } else {

      sprite.drawAt(g, screenX, screenY);
    }
  }
}
