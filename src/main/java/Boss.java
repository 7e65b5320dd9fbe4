/*
 * Runs three kinds of boss fight, picked by mode, on top of Actor's scripted movement; each update
 * call runs the fight logic and then Actor.update. Mode 0 launches seven segments one by one along
 * the current path and cycles through six paths until the six breakable segments are wrecked. Mode
 * 1 has two hands and a laser part to break. Mode 2 loses two hands and then changes form twice.
 * Each breakable part moves from alive, to a 12-tick exploding state, to wrecked, tracked in
 * per-part state and timer arrays, while shakeX and shakeY jitter the screen during explosions.
 * When every required part is wrecked, phase 1 runs a timed sequence of bursts from spawnBurst and
 * spawnExplosion before the boss destroys itself or, in mode 2, takes its next form.
 */
import javax.microedition.lcdui.Graphics;

public class Boss extends Actor {
   /**
    * Selects which of the three fights update runs: 0 is the segment chain, 1 is hands and laser,
    * 2 is hands followed by two further forms.
    */
   public byte mode;
   /**
    * Read at fixed indexes throughout: in mode 0, paths sit at 4..9, head scripts at 13..18 and
    * segment part scripts at 19..24; mode 2 uses forms 5 and 7 and attack scripts 16..26.
    */
   public Actor[] templates;
   /**
    * 1 means the death sequence is running; every other value lets the fight logic run.
    */
   public byte phase;
   public int phaseTimer;
   public int spareTimer;
   public int shakeX;
   public int shakeY;
   public Actor[] hands;
   /**
    * 0 alive, 1 exploding while handTimers counts down, 2 wrecked; mode 2 starts at 3, which makes
    * the first update load each hand's script.
    */
   public byte[] handStates;
   public byte[] handTimers;
   public Actor laser;
   public int laserStage;
   public int laserTimer;
   public int switchCountdown;
   /**
    * Seven carriers; index 6 is built from templates[1] with an invisible part that is never
    * checked, so only indexes 0..5 have to be wrecked.
    */
   public Actor[] segments;
   public Actor[] segmentParts;
   /**
    * Same 0 alive, 1 exploding, 2 wrecked cycle as handStates.
    */
   public byte[] segmentStates;
   public byte[] segmentTimers;
   /**
    * In mode 0 this is the template index of the current path and stays within 4..9; in mode 2 it
    * is an offset into the attack scripts and is reset to 0 at each new form.
    */
   public int pattern;
   public int spawnDelay;
   /**
    * Next segment to launch; once it reaches 7 every segment is out and the path-switch check runs
    * instead.
    */
   public int spawnIndex;
   public Actor head;
   /**
    * Form counter for mode 2: 0 with hands, then 1 and 2; finishing the death sequence in stage 2
    * destroys the boss.
    */
   public int attackStage;

   public Boss(byte mode, Actor[] templates) {
      super(templates[0]);
      // Phase 3 with phaseTimer 50 is an opening grace period that only mode 1 counts down to
      // phase 0. Phase 1 is the death sequence.
      this.phase = 3;
      this.phaseTimer = 50;
      this.spareTimer = 50;
      this.switchCountdown = 20;
      this.mode = mode;
      this.templates = templates;
      int i;
      if(mode == 2) {
         // The body starts hidden, and state 3 makes the first update give each hand its script
         // from templates[14 + i].
         super.sprite.visible = false;
         this.hands = new Actor[2];
         this.handStates = new byte[2];
         this.handTimers = new byte[2];

         for(i = 0; i < 2; ++i) {
            this.hands[i] = super.children[i];
            this.hands[i].dropsReward = false;
            this.hands[i].health *= 5;
            this.handStates[i] = 3;
         }
      } else if(mode == 1) {
         this.hands = new Actor[2];
         this.handStates = new byte[2];
         this.handTimers = new byte[2];

         for(i = 0; i < 2; ++i) {
            this.hands[i] = super.children[i];
            this.hands[i].dropsReward = false;
            this.hands[i].health *= 5;
         }

         // The laser is child 3; update later removes that child and uses child 2 for the end
         // condition.
         this.laser = super.children[3];
         this.laser.health *= 5;
      } else if(mode == 0) {
         this.segments = new Actor[7];
         this.segmentParts = new Actor[7];
         this.segmentStates = new byte[7];
         this.segmentTimers = new byte[7];

         for(i = 0; i < 7; ++i) {
            if(i == 6) {
               this.segments[i] = new Actor(templates[1]);
               this.segmentParts[i] = this.segments[i].children[0];
               this.segmentParts[i].sprite.visible = false;
            } else {
               this.segments[i] = new Actor(templates[2]);
               this.segmentParts[i] = this.segments[i].children[0];
               this.segmentParts[i].health *= 5;
               this.segments[i].sprite.visible = false;
            }

            this.segmentParts[i].dropsReward = false;
            // -204800 is -200 << 10, the same scale spawnBurst uses for pixel offsets, so each
            // segment is parked far outside the play area until its turn to launch.
            this.segments[i].teleport(-204800, -204800);
            this.segments[i].register();
            this.segmentParts[i] = this.segments[i].children[0];
         }

         // The boss itself follows path 4 first; segments get the same path later, staggered in
         // time.
         this.pattern = 4;
         this.copyScript(templates[this.pattern]);
         this.spawnDelay = 7;
         this.head = super.children[0];
      }

   }

   /**
    * True when any part of the actor's frame overlaps the play area; the right and bottom edges
    * are exclusive, so a sprite whose x equals playWidth counts as off-screen.
    */
   public boolean isOnScreen(Actor actor) {
      return actor.sprite.x < game.playWidth && actor.sprite.x + actor.sprite.frameWidth >= 0 && actor.sprite.y < game.playHeight && actor.sprite.y + actor.sprite.frameHeight >= 0;
   }

   public void update() throws Exception {
      int i;
      switch(this.mode) {
      case 0:
         if(this.phase == 1) {
            GameCanvas.vibrate(200);
            // Starting from 16, the even values 14, 12, ..., 0 give eight rounds of bursts on the
            // head and on segment 6, and the last round lands on the same tick everything is
            // destroyed.
            --this.phaseTimer;
            if(this.phaseTimer % 2 == 0) {
               this.spawnBurst(this.head);
               this.spawnBurst(this.segments[6]);
               this.shakeX = GameCanvas.random() % 3;
               this.shakeY = GameCanvas.random() % 2;
               this.setScreenPos(this.shakeX, this.shakeY);
            }

            // The 16-tick death sequence ends by scattering one explosion on each segment and
            // removing everything.
            if(this.phaseTimer == 0) {
               for(i = 0; i < 7; ++i) {
                  this.spawnExplosion(this.segments[i].posX, this.segments[i].posY, (byte)1);
                  this.segments[i].destroy();
                  this.segments[i] = null;
               }

               this.destroy();
            }
         } else {
            boolean allDestroyed = true;

            int seg;
            // Only segments 0..5 are checked, so segment 6, whose state never changes, cannot hold
            // back the death sequence.
            for(seg = 0; seg < 6; ++seg) {
               if(this.segmentStates[seg] != 2) {
                  allDestroyed = false;
               }

               switch(this.segmentStates[seg]) {
               case 0:
                  // A health of exactly -100 is not taken as broken; any other value of zero or
                  // below starts the 12-tick explosion.
                  if(this.segmentParts[seg].health != -100 && this.segmentParts[seg].health <= 0) {
                     this.segmentStates[seg] = 1;
                     this.segmentTimers[seg] = 12;
                  }
                  break;
               case 1:
                  GameCanvas.vibrate(200);
                  this.shakeX = GameCanvas.random() % 4;
                  this.shakeY = GameCanvas.random() % 3;
                  // From 12 the timer hits the even values 10, 8, ..., 0, giving six bursts, and
                  // the wreck is swapped in on the tick it reaches 0.
                  --this.segmentTimers[seg];
                  if(this.segmentTimers[seg] % 2 == 0) {
                     this.spawnBurst(this.segmentParts[seg]);
                  }

                  if(this.segmentTimers[seg] <= 0) {
                     this.shakeX = 0;
                     this.shakeY = 0;
                     // Copying the wreck template replaces the part's fields, so the group is
                     // saved first and restored afterwards; otherwise the wreck would take the
                     // template's group.
                     byte savedGroup = this.segmentParts[seg].group;
                     this.segmentParts[seg].copyFrom(this.templates[3]);
                     this.segmentParts[seg].teleport(0, 0);
                     this.segmentParts[seg].group = savedGroup;
                     this.segmentStates[seg] = 2;
                  }

                  // Only the exploding segment is shaken, by the offset drawn above or by zero on
                  // its final tick.
                  this.segments[seg].setScreenPos(this.shakeX, this.shakeY);
               case 2:
               }
            }

            if(allDestroyed) {
               this.phase = 1;
               this.phaseTimer = 16;
            } else {
               // Segments launch one at a time, the first after 7 ticks and each next one 6 ticks
               // later, each starting the boss's current path so they trail it in a chain.
               if(this.spawnIndex < 7) {
                  --this.spawnDelay;
                  if(this.spawnDelay <= 0) {
                     this.segments[this.spawnIndex].copyScript(this.templates[this.pattern]);
                     this.segments[this.spawnIndex].teleport(0, 0);
                     this.segments[this.spawnIndex].moveTo(this.segments[this.spawnIndex].posX, this.segments[this.spawnIndex].posY, true);
                     // Only an intact part gets the matching part script, templates[19..24] for
                     // paths 4..9; segment 6's part is only repositioned.
                     if(this.segmentStates[this.spawnIndex] == 0) {
                        if(this.spawnIndex != 6) {
                           this.segmentParts[this.spawnIndex].copyScript(this.templates[19 + this.pattern - 4]);
                        }

                        this.segmentParts[this.spawnIndex].teleport(this.segmentParts[this.spawnIndex].posX, this.segmentParts[this.spawnIndex].posY);
                     }

                     ++this.spawnIndex;
                     this.spawnDelay = 6;
                  }
               } else {
                  // switch to the next pattern once the boss and all segments have left the screen
                  boolean offScreen = !this.isOnScreen(this);
                  if(offScreen) {
                     for(i = 0; i < 7; ++i) {
                        if(this.isOnScreen(this.segments[i])) {
                           offScreen = false;
                           break;
                        }
                     }
                  }

                  // switchCountdown drops only on ticks when the boss and every segment are
                  // off-screen, and it is not restored if something comes back, so 20 such ticks
                  // are needed in total.
                  if(offScreen && --this.switchCountdown == 0) {
                     // Cycles through paths 4..9: from 9, 4 + (5 + 1) % 6 = 4 wraps back to the
                     // first path.
                     this.pattern = 4 + (this.pattern - 4 + 1) % 6;
                     this.copyScript(this.templates[this.pattern]);
                     this.teleport(0, 0);
                     this.spawnIndex = 0;
                     this.switchCountdown = 20;
                     this.spawnDelay = 7;
                     // Head scripts at templates[13..18] are matched to paths 4..9 by the same
                     // offset.
                     this.head.copyScript(this.templates[13 + this.pattern - 4]);
                     this.head.teleport(super.posX, super.posY);
                  }
               }
            }
         }
         break;
      case 1:
         if(this.phase == 1) {
            GameCanvas.vibrate(200);
            this.shakeX = GameCanvas.random() % 5;
            this.shakeY = GameCanvas.random() % 3;
            this.setScreenPos(this.shakeX, this.shakeY);
            --this.phaseTimer;
            if(this.phaseTimer % 2 == 0) {
               this.spawnBurst(this);
            }

            if(this.phaseTimer == 0) {
               this.destroy();
            }
         } else {
            if(this.phase == 3) {
               --this.phaseTimer;
               if(this.phaseTimer <= 0) {
                  this.phase = 0;
               }
            }

            switch(this.laserStage) {
            case 0:
               // When the laser part's health runs out, a copy of it is launched as a blinking,
               // falling effect with group -1, and the original child 3 is removed.
               if(this.laser.health <= 0) {
                  this.laserStage = 1;
                  this.laserTimer = 20;
                  // The copy is placed from children[3]'s position, so it has to be made before
                  // removeChild(3) runs.
                  this.laser = new Actor(this.laser);
                  this.laser.effectType = 5;
                  this.laser.group = -1;
                  this.laser.type = 0;
                  this.laser.blinkTicks = 20;
                  this.laser.teleport(super.children[3].posX, super.children[3].posY);
                  this.laser.register();
                  // 1024 is 1 << 10, the same scale spawnBurst uses for one pixel.
                  this.laser.setVelocity(0, 1024);
                  this.removeChild(3);
                  // Child 2 is rebuilt from templates[11] at the boss's position; its dead flag
                  // later gates the death sequence.
                  super.children[2].copyFrom(this.templates[11]);
                  super.children[2].health *= 5;
                  super.children[2].teleport(super.posX, super.posY);
               }
               break;
            case 1:
               GameCanvas.vibrate(200);
               --this.laserTimer;
               // Over 20 ticks this gives ten bursts on the falling copy; the reference is then
               // dropped, and stage 2 does nothing further.
               if(this.laserTimer % 2 == 0) {
                  this.spawnBurst(this.laser);
               }

               if(this.laserTimer <= 0) {
                  this.laser = null;
                  this.laserStage = 2;
               }
            case 2:
            }

            // Same alive, exploding, wrecked cycle as in mode 0, but the wreck templates are 12
            // and 13 and the whole boss shakes instead of a single part.
            for(i = 0; i < this.handStates.length; ++i) {
               switch(this.handStates[i]) {
               case 0:
                  if(this.hands[i].health <= 0) {
                     this.handStates[i] = 1;
                     this.handTimers[i] = 12;
                  }
                  break;
               case 1:
                  GameCanvas.vibrate(200);
                  this.shakeX = GameCanvas.random() % 5;
                  this.shakeY = GameCanvas.random() % 3;
                  --this.handTimers[i];
                  if(this.handTimers[i] % 2 == 0) {
                     this.spawnBurst(this.hands[i]);
                  }

                  if(this.handTimers[i] <= 0) {
                     this.shakeX = 0;
                     this.shakeY = 0;
                     this.handStates[i] = 2;
                     byte savedGroup = super.children[i].group;
                     super.children[i].copyFrom(this.templates[12 + i]);
                     super.children[i].teleport(0, 0);
                     super.children[i].group = savedGroup;
                  }

                  this.setScreenPos(this.shakeX, this.shakeY);
               case 2:
               }
            }

            // The death sequence needs both hands wrecked and child 2 dead; with phaseTimer 24 it
            // gives twelve bursts before destroy.
            if(this.handStates[0] == 2 && this.handStates[1] == 2 && super.children[2].dead) {
               this.phase = 1;
               this.phaseTimer = 24;
            }
         }
         break;
      case 2:
         if(this.phase == 1) {
            GameCanvas.vibrate(200);
            this.shakeX = GameCanvas.random() % 5;
            this.shakeY = GameCanvas.random() % 3;
            --this.phaseTimer;
            // Even ticks burst on the body; in the first form, odd ticks add a burst on the second
            // hand.
            if(this.phaseTimer % 2 == 0) {
               this.spawnBurst(this);
            } else if(this.attackStage == 0) {
               this.spawnBurst(this.hands[1]);
            }

            if(this.phaseTimer == 0) {
               // Restarts the attack cycle so the new form begins with its first script pair.
               this.pattern = 0;
               byte[] offset;
               int oldX;
               int oldY;
               if(this.attackStage == 0) {
                  Actor nextForm = this.templates[5];
                  // The anchor offset and the old sprite position are read before copyFrom
                  // replaces the actor, so the new form's sprite is placed at the old anchor
                  // point; form 5 uses anchor 3, form 7 uses anchor 1.
                  offset = super.sprite.getAnchorOffset(3, nextForm.sprite);
                  oldX = super.sprite.x;
                  oldY = super.sprite.y;
                  this.copyFrom(nextForm);
                  this.teleport(0, 0);
                  this.moveAligned(oldX + offset[0], oldY + offset[1], Graphics.TOP | Graphics.LEFT, true);
                  this.register();
                  super.children[0].health *= 5;
                  this.attackStage = 1;
                  this.phase = 0;
               } else if(this.attackStage == 1) {
                  Actor nextForm = this.templates[7];
                  offset = super.sprite.getAnchorOffset(1, nextForm.sprite);
                  oldX = super.sprite.x;
                  oldY = super.sprite.y;
                  this.copyFrom(nextForm);
                  this.teleport(0, 0);
                  this.moveAligned(oldX + offset[0], oldY + offset[1], Graphics.TOP | Graphics.LEFT, true);
                  this.register();
                  super.children[0].health *= 5;
                  this.attackStage = 2;
                  this.phase = 0;
               } else {
                  this.destroy();
               }

               // Clears the shake once the form change or destroy has happened.
               this.setScreenPos(0, 0);
            } else {
               this.setScreenPos(this.shakeX, this.shakeY);
            }
         } else if(this.attackStage == 0) {
            for(i = 0; i < this.handStates.length; ++i) {
               switch(this.handStates[i]) {
               case 0:
                  if(this.hands[i].health <= 0) {
                     this.handStates[i] = 1;
                     this.handTimers[i] = 12;
                  }
                  break;
               case 1:
               case 3:
                  // Cases 1 and 3 share one body: state 3 only loads the hand script from
                  // templates[14 + i] and marks the hand alive, while state 1 runs the explosion.
                  if(this.handStates[i] == 3) {
                     this.hands[i].copyScript(this.templates[14 + i]);
                     this.hands[i].teleport(this.hands[i].posX, this.hands[i].posY);
                     this.handStates[i] = 0;
                  } else {
                     GameCanvas.vibrate(200);
                     this.shakeX = GameCanvas.random() % 5;
                     this.shakeY = GameCanvas.random() % 3;
                     --this.handTimers[i];
                     if(this.handTimers[i] % 2 == 0) {
                        this.spawnBurst(this.hands[i]);
                     }

                     if(this.handTimers[i] <= 0) {
                        this.shakeX = 0;
                        this.shakeY = 0;
                        this.handStates[i] = 2;
                        // The wreck from templates[3 + i] is attached to the hand, and the hand's
                        // health is set to -100; state 2 is never checked again, so the hand stays
                        // wrecked.
                        Actor wreck = new Actor(this.templates[3 + i]);
                        wreck.group = 2;
                        wreck.register();
                        this.hands[i].addChild(wreck);
                        this.hands[i].health = -100;
                        this.hands[i].teleport(this.hands[i].posX, this.hands[i].posY);
                     }

                     this.hands[i].reset();
                     this.setScreenPos(this.shakeX, this.shakeY);
                  }
               case 2:
               }
            }

            // With both hands wrecked, the body runs templates[16] and enters the 24-tick death
            // sequence, which then loads form 5.
            if(this.handStates[0] == 2 && this.handStates[1] == 2) {
               this.copyScript(this.templates[16]);
               this.teleport(super.posX, super.posY);
               this.phase = 1;
               this.phaseTimer = 24;
            }
         } else {
            // A currentState of -1 means the body's script has run out, so the next attack pair is
            // loaded: form 1 alternates bodies 17..18 with parts 19..20, and form 2 cycles bodies
            // 21..23 with parts 24..26.
            if(super.currentState == -1) {
               byte bodyScript;
               byte partScript;
               if(this.attackStage == 1) {
                  bodyScript = 17;
                  partScript = 19;
                  i = 2;
               } else {
                  bodyScript = 21;
                  partScript = 24;
                  i = 3;
               }

               this.copyScript(this.templates[bodyScript + this.pattern]);
               super.children[0].copyScript(this.templates[partScript + this.pattern]);
               this.teleport(super.posX, super.posY);
               // Here i holds the number of attack pairs, so pattern runs 0, 1, 0 in form 1 and 0,
               // 1, 2, 0 in form 2.
               this.pattern = (this.pattern + 1) % i;
            }

            // Breaking child 0 of a later form plays templates[16] and the death sequence;
            // afterwards stage 1 moves to form 7 and stage 2 destroys the boss.
            if(super.children[0].dead) {
               this.copyScript(this.templates[16]);
               this.teleport(super.posX, super.posY);
               this.phase = 1;
               this.phaseTimer = 24;
            }
         }
      }

      super.update();
   }

   /**
    * Two explosions per call, the first of type 1 or 5 and the second of type 6, placed within half
    * a frame of the target's position. A frame under 2 pixels wide or high would divide by zero.
    */
   public void spawnBurst(Actor target) {
      for(int i = 0; i < 2; ++i) {
         byte type = 1;
         if(i == 0) {
            if(GameCanvas.random() % 2 == 0) {
               type = 1;
            } else {
               type = 5;
            }
         } else {
            type = 6;
         }

         // Precedence makes each offset (random % (frameWidth / 2)) << 10, a pixel offset scaled
         // into position units; with a 20-pixel frame the remainder's size stays below 10, so the
         // explosion lands within 10 pixels of the target.
         this.spawnExplosion(target.posX + (GameCanvas.random() % (target.sprite.frameWidth / 2) << 10), target.posY + (GameCanvas.random() % (target.sprite.frameHeight / 2) << 10), type);
      }

   }

   /**
    * Explosions are copies of savedActors[type] and keep that array as their pool.
    */
   public void spawnExplosion(int x, int y, byte type) {
      Actor explosion = new Actor(game.savedActors[type]);
      explosion.pool = game.savedActors;
      explosion.effectType = 4;
      explosion.teleport(x, y);
      explosion.register();
   }
}
