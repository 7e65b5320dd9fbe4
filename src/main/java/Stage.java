/*
 * Drives a player-controlled actor: each update turns key state into movement and shots, runs a
 * beam weapon fed by an energy meter, and plays blinking, hand-flash and exhaust effects around
 * the call to Actor.update. A weapon phase from 0 to 3, raised by faction 2 pickups in onHit and
 * shown by two side hands from phase 2, picks which shot templates fire and how often. mode
 * separates free control (0), a respawn wait after losing a life (2) and a running script (3), and
 * movement input and firing only happen in mode 0. Score, lives and shot counters live here, and
 * reset clears either all of them or only levelScore.
 */
import javax.microedition.lcdui.Graphics;

public class Stage extends Actor {
   /**
    * Static and read in update without a null check, so it has to be set before the first update.
    */
   public static GameCanvas keys;
   /**
    * Child actor whose visibility follows this sprite while blinking and whose animation follows
    * vertical velocity.
    */
   public Actor partner;
   public Actor[] hands;
   /**
    * Chooses firing variants: 2 gives twin main shots at phase 3 and a 12-tick side-shot cooldown,
    * while 1 gives side volleys that alternate between angled and straight.
    */
   public byte stageKind;
   /**
    * Weapon level 0..3; 0 and 1 hide the hands, while 2 and 3 show them and add side shots.
    */
   public int phase;
   public Actor[] spriteTemplates;
   public Actor beam;
   /**
    * 0 idle and recharging, 2 starting, 1 firing and draining, 3 ending; startBeam moves 0 to 2,
    * and update then walks 2, 1, 3, 0.
    */
   public byte beamState = 0;
   public int beamId;
   /**
    * 0 under player control, 2 waiting to respawn after a hit, 3 running a script until it ends.
    */
   public byte mode = 0;
   public int delay;
   public int blinkTimer;
   public boolean blinking;
   public boolean frozen;
   public boolean locked;
   public int levelScore = 0;
   public int score = 0;
   public int lives = 2;
   public int hits = 0;
   public int bonusCount = 0;
   public int shotsFired = 0;
   public int spawnCooldown;
   public int shotCooldown;
   public int alternate;
   /**
    * Stays within 0..100, and the beam can only start at exactly 100.
    */
   public int energy = 100;
   public int hurtFlash;
   public int tickCounter;

   /**
    * levelScore and any beam are always cleared; with keepProgress false, score, counters, lives
    * (back to 2) and the weapon phase are cleared too.
    */
   public void reset(boolean keepProgress) {
      this.energy = 100;
      this.reset();
      if(this.beam != null) {
         this.removeChild(this.beamId);
         this.beam = null;
      }

      this.beamState = 0;
      this.mode = 0;
      super.sprite.visible = true;
      this.partner.sprite.visible = true;
      this.blinkTimer = 0;
      this.blinking = false;
      this.setVelocity(0, 0);
      this.levelScore = 0;
      if(!keepProgress) {
         this.hits = 0;
         this.bonusCount = 0;
         this.shotsFired = 0;
         this.score = 0;
         this.lives = 2;
         this.setPhase(0);
      }

   }

   /**
    * Negative points are allowed, and the two totals are clamped at zero separately: with score
    * 300 and levelScore 100, addScore(-200) leaves 100 and 0.
    */
   public void addScore(int points) {
      this.score += points;
      this.levelScore += points;
      if(this.score < 0) {
         this.score = 0;
      }

      if(this.levelScore < 0) {
         this.levelScore = 0;
      }

      game.repaintNeeded = true;
   }

   public Stage(byte stageKind, Actor[] templates) {
      this.stageKind = stageKind;
      this.spriteTemplates = templates;
      super.sprite = new Sprite(templates[0].sprite);
      this.partner = new Actor(templates[14]);
      this.partner.group = 0;
      this.addChild(this.partner);
      this.hands = new Actor[2];

      int i;
      for(i = 0; i < 2; ++i) {
         this.hands[i] = new Actor(templates[3 + i]);
         // The hands get groups 1 and 2 and stay hidden until setPhase reaches 2.
         this.hands[i].group = (byte)(1 + i);
         this.hands[i].side = 1;
         this.hands[i].teleport(super.posX, super.posY);
         this.hands[i].register();
         this.hands[i].sprite.visible = false;
         this.addChild(this.hands[i]);
      }

      super.effectType = 4;
      super.damage = 20;
      // This calls the override below, so the actor starts in mode 3, overwriting the field's
      // initial 0, and only takes input once the templates[1] script ends.
      this.copyScript(templates[1]);
   }

   /**
    * Only sets up the start state; update waits for beam.timer to reach 0 before switching to the
    * firing animation and state 1, and beamId keeps the child id that removeChild needs later.
    */
   public void startBeam() {
      this.beamState = 2;
      this.beam = new Actor(game.savedActors[3]);
      this.beam.group = -1;
      this.beam.faction = 3;
      this.beam.teleport(0, 0);
      this.beam.sprite.setAnimation(2);
      this.beam.timer = 1;
      this.beam.pool = null;
      this.beam.register();
      this.beamId = this.addChild(this.beam);
      ++this.shotsFired;
   }

   /**
    * Every script load, including the respawn script, hands control to mode 3 until the script
    * finishes.
    */
   public void copyScript(Actor script) {
      super.copyScript(script);
      this.mode = 3;
   }

   public void update() throws Exception {
      boolean autoFire = GameScreen.isOptionOn(2);
      switch(this.beamState) {
      case 0:
         // Recharging at 1 per tick, an empty meter takes 100 ticks to fill.
         if(this.energy < 100) {
            ++this.energy;
         }
         break;
      case 1:
         // Draining at 2 per tick, a full meter lasts 50 ticks, and over the last ten, at energy
         // 20 and below, the beam flickers as a warning.
         this.energy -= 2;
         if(this.energy <= 0) {
            // At empty, the ending animation 3 plays with the beam forced visible; state 3 removes
            // the beam once its timer reaches 0.
            this.beamState = 3;
            this.energy = 0;
            this.beam.sprite.setAnimation(3);
            this.beam.timer = 1;
            this.beam.sprite.visible = true;
         } else if(this.energy <= 20) {
            this.beam.sprite.visible = !super.children[this.beamId].sprite.visible;
         }
         break;
      case 2:
         if(this.beam.timer == 0) {
            this.beamState = 1;
            this.beam.sprite.setAnimation(0);
            this.beam.timer = -1;
         }
         break;
      case 3:
         if(this.beam.timer == 0) {
            this.beamState = 0;
            this.beam = null;
            this.removeChild(this.beamId);
         }
      }

      switch(this.mode) {
      case 2:
         // For 20 ticks the hidden actor keeps blinking armed at 60; after that, if lives is not
         // negative, it reappears, cancels any beam and reruns the entry script, and if lives is
         // below zero it stays hidden in mode 2.
         if(this.delay > 0) {
            --this.delay;
            this.blinking = true;
            this.blinkTimer = 60;
         } else if(this.lives >= 0) {
            super.sprite.visible = true;
            this.blinking = true;
            this.blinkTimer = 60;
            if(this.beam != null) {
               this.energy = 100;
               this.beamState = 0;
               this.beam = null;
               this.removeChild(this.beamId);
            }

            this.copyScript(this.spriteTemplates[1]);
            this.teleport(super.posX, super.posY);
         }
         break;
      case 3:
         if(super.currentState == -1) {
            this.mode = 0;
         }
      }

      // Starting from 60, the sprite toggles on 59 ticks and is then left visible, with blinking
      // switched off.
      if(this.blinking) {
         // a blink timer of -1 keeps blinking until stopped elsewhere
         if(this.blinkTimer == -1 || --this.blinkTimer > 0) {
            super.sprite.visible = !super.sprite.visible;
         } else {
            super.sprite.visible = true;
            this.blinking = false;
         }

         this.partner.sprite.visible = super.sprite.visible;
      }

      // Starting from the 20 set by setPhase, the hands flash on the ten even values.
      if(this.hands != null && this.hurtFlash > 0) {
         if(this.hurtFlash % 2 == 0) {
            this.hands[0].hitFlash = true;
            this.hands[1].hitFlash = true;
         }

         --this.hurtFlash;
      }

      if(this.mode == 0 && !this.frozen) {
         // With auto-fire on, shots need no key, so the fire key (16) also starts the beam; both
         // keys are cleared whether or not a beam starts.
         if(keys.isKeyDown(32) || keys.isKeyDown(16) && autoFire) {
            keys.clearKey(16);
            keys.clearKey(32);
            if(this.beamState == 0 && this.energy == 100) {
               this.startBeam();
            }
         }

         // Speed is 6144, which is 6 << 10; horizontal velocity is only rewritten when starting or
         // reversing, and moves past the play-area edges are refused.
         if(keys.isKeyDown(4) && super.sprite.x > 0) {
            if(this.velX >= 0) {
               this.velX = -6144;
            }
         } else if(keys.isKeyDown(8) && super.sprite.x + super.sprite.frameWidth < game.playWidth) {
            if(this.velX <= 0) {
               this.velX = 6144;
            }
         } else if(this.velX != 0) {
            this.velX = 0;
         }

         if(keys.isKeyDown(1) && super.sprite.y > 0) {
            this.velY = -6144;
         } else if(keys.isKeyDown(2) && super.sprite.y + super.sprite.frameHeight < game.playHeight) {
            this.velY = 6144;
         } else {
            this.velY = 0;
         }
      }

      // The body's animation follows horizontal direction, and the partner's follows vertical
      // direction, set only when it differs.
      if(this.velX < 0) {
         super.sprite.setAnimation(2);
      } else if(this.velX > 0) {
         super.sprite.setAnimation(1);
      } else {
         super.sprite.setAnimation(0);
      }

      if(this.velY < 0) {
         if(this.partner.sprite.animIndex != 2) {
            this.partner.sprite.setAnimation(2);
         }
      } else if(this.velY > 0) {
         if(this.partner.sprite.animIndex != 1) {
            this.partner.sprite.setAnimation(1);
         }
      } else if(this.partner.sprite.animIndex != 0) {
         this.partner.sprite.setAnimation(0);
      }

      // Every second tick an exhaust puff appears at the sprite's bottom centre, shifted by random
      // % the width of box 0, and falls at (4 + random(3)) << 10, since + binds before <<.
      ++this.tickCounter;
      if(this.tickCounter % 2 == 0) {
         Actor exhaust = new Actor(this.spriteTemplates[15]);
         exhaust.explodes = true;
         exhaust.timer = 1;
         exhaust.timerReset = 3;
         exhaust.timerCount = 3;
         exhaust.setVelocity(0, 4 + GameCanvas.random(3) << 10);
         exhaust.moveAligned(super.sprite.x + super.sprite.frameWidth / 2 + GameCanvas.random() % super.sprite.boxes[0][2], super.sprite.y + super.sprite.frameHeight, Graphics.TOP | Graphics.HCENTER, true);
         exhaust.register();
         this.tickCounter = 0;
      }

      super.update();
      // Firing runs after Actor.update, so shots are placed from the sprite position as it stands
      // after that call.
      if(this.mode == 0 && !this.locked) {
         if(this.spawnCooldown > 0) {
            --this.spawnCooldown;
         }

         if(this.shotCooldown > 0) {
            --this.shotCooldown;
         }

         // frozen blocks the movement input above but forces firing here.
         if(this.frozen || autoFire || keys.isKeyDown(16)) {
            // Main shots use templates[5 + phase], and a cooldown of 3 makes them fire every third
            // tick; for stageKind 2 at phase 3, two shots leave a quarter frame either side of
            // centre.
            if(this.spawnCooldown <= 0) {
               Actor shot;
               if(this.stageKind == 2 && this.phase == 3) {
                  shot = new Actor(this.spriteTemplates[5 + this.phase]);
                  shot.owner = this;
                  shot.teleport(0, 0);
                  shot.moveAligned(super.sprite.x + super.sprite.frameWidth / 2 - super.sprite.frameWidth / 4, super.sprite.y, Graphics.BOTTOM | Graphics.HCENTER, true);
                  shot.register();
                  Actor secondShot = new Actor(this.spriteTemplates[5 + this.phase]);
                  secondShot.owner = this;
                  secondShot.teleport(0, 0);
                  secondShot.moveAligned(super.sprite.x + super.sprite.frameWidth / 2 + super.sprite.frameWidth / 4, super.sprite.y, Graphics.BOTTOM | Graphics.HCENTER, true);
                  secondShot.register();
               } else {
                  shot = new Actor(this.spriteTemplates[5 + this.phase]);
                  shot.owner = this;
                  shot.teleport(0, 0);
                  shot.moveAligned(super.sprite.x + super.sprite.frameWidth / 2, super.sprite.y, Graphics.BOTTOM | Graphics.HCENTER, true);
                  shot.register();
               }

               Actor flash = new Actor(this.spriteTemplates[13]);
               byte[] offset = super.sprite.getAnchorOffset(3, flash.sprite);
               flash.teleport(0, 0);
               flash.moveAligned(super.sprite.x + offset[0], super.sprite.y + offset[1], Graphics.TOP | Graphics.LEFT, true);
               flash.register();
               this.spawnCooldown = 3;
            }

            // Side shots start at phase 2, using templates 9 and 10 at phase 2 and 11 and 12 at
            // phase 3, each aligned to its hand's anchor 0; the right shot uses animation 1 when
            // it has one.
            if(this.phase >= 2 && this.shotCooldown <= 0) {
               Actor leftShot = new Actor(this.spriteTemplates[9 + (this.phase - 2) * 2]);
               leftShot.owner = this;
               byte[] leftOffset = this.hands[0].sprite.getAnchorOffset(0, leftShot.sprite);
               leftShot.teleport(0, 0);
               leftShot.moveAligned(this.hands[0].sprite.x + leftOffset[0], this.hands[0].sprite.y + leftOffset[1], Graphics.TOP | Graphics.LEFT, true);
               leftShot.register();
               Actor rightShot = new Actor(this.spriteTemplates[10 + (this.phase - 2) * 2]);
               rightShot.owner = this;
               if(rightShot.sprite.sequences.length > 1) {
                  rightShot.sprite.setAnimation(1);
               }

               byte[] rightOffset = this.hands[1].sprite.getAnchorOffset(0, rightShot.sprite);
               rightShot.teleport(0, 0);
               rightShot.moveAligned(this.hands[1].sprite.x + rightOffset[0], this.hands[1].sprite.y + rightOffset[1], Graphics.TOP | Graphics.LEFT, true);
               rightShot.register();
               if(this.stageKind == 2) {
                  this.shotCooldown = 12;
               } else if(this.stageKind == 1) {
                  if(this.phase == 2) {
                     this.shotCooldown = 6;
                  } else if(this.phase == 3) {
                     this.shotCooldown = 4;
                  }

                  // In stageKind 1, every other volley loses its horizontal speed, so the volleys
                  // alternate between angled and straight.
                  if(this.alternate == 0) {
                     leftShot.setVelocity(0, leftShot.velY);
                     rightShot.setVelocity(0, rightShot.velY);
                     this.alternate = 1;
                  } else {
                     this.alternate = 0;
                  }
               } else if(this.phase == 2) {
                  this.shotCooldown = 4;
               } else if(this.phase == 3) {
                  this.shotCooldown = 4;
               }
            }
         }
      }

   }

   /**
    * Values below 2 hide the hands, and 2 or more show them and start 20 ticks of hurtFlash.
    */
   public void setPhase(int newPhase) {
      if(newPhase < 2) {
         if(this.hands != null) {
            this.hands[0].sprite.visible = false;
            this.hands[1].sprite.visible = false;
         }
      } else if(newPhase >= 2) {
         this.hands[0].sprite.visible = true;
         this.hands[1].sprite.visible = true;
         this.hurtFlash = 20;
      }

      this.phase = newPhase;
   }

   public void onHit(Actor other) {
      // Faction 2 actors are collected rather than causing harm: variant 0 raises the phase and
      // spawns savedActors[4] on screen, or at phase 3 gives 1000 points instead, and variant 1
      // counts a hit; the spark is queued with scheduleAdd.
      if(other.faction == 2) {
         if(other.variant == 0) {
            if(this.phase == 3) {
               this.spawnPopup(1000, super.posX, super.posY);
               this.addScore(1000);
            } else {
               this.setPhase(this.phase + 1);
               Actor upgrade = new Actor(game.savedActors[4]);
               upgrade.teleport(super.posX, super.posY);
               this.placeOnScreen(upgrade);
               upgrade.register();
            }
         }

         if(other.variant == 1) {
            ++this.hits;
         }

         other.destroy();
         Actor spark = new Actor();
         spark.sprite = new Sprite(game.pickupSpark);
         spark.explodes = true;
         spark.timer = 1;
         spark.effectType = 5;
         spark.moveTo(other.posX, other.posY, true);
         game.scheduleAdd(spark);
      } else if(this.beamState != 1 || other.faction != 1) {
         if(this.mode == 0 && !this.blinking) {
            --this.lives;
            game.repaintNeeded = true;
            Actor explosion = new Actor(game.savedActors[5]);
            explosion.pool = game.savedActors;
            explosion.teleport(super.posX, super.posY);
            explosion.register();
            this.hits = 0;

            int i;
            // One pickup is dropped per phase level lost, so a hit at phase 3 drops three before
            // the phase goes back to 0.
            for(i = 0; i < this.phase; ++i) {
               this.spawnPickup((byte)0);
            }

            this.setPhase(0);
            this.mode = 2;
            super.sprite.visible = false;
            // The actor is parked hidden just below the play area, and a 20-tick delay runs before
            // mode 2 brings it back.
            this.moveAligned(game.playWidth / 2, game.playHeight + 10, Graphics.TOP | Graphics.HCENTER, true);
            this.setVelocity(0, 0);
            this.delay = 20;
            GameCanvas.vibrate(1000);
         }

         super.onHit(other);
      }
   }
}
