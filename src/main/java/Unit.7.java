public final class Unit {

   private static int ANGLE_UNIT = Engine.convertUnits(5120);
   public int side;
   public int direction;
   public int bitPos;
   public int armorLevel;
   public byte[] ammo = new byte[6];
   public int appearance;
   public int group;
   public byte kind;
   public static int cursorX;
   public static int count;
   public int flags;
   public int posX;
   public int posY;
   public int velX;
   public int velY;
   public int speed;
   public int heading;
   public int frame;
   public int range;
   private static int nextFireTick;
   public boolean dead;
   private static final byte[][] mapData = new byte[2][];
   public static final int[][] sideStats = new int[2][4];
   private int aimAngle;
   private int aimRatio;
   public int abilities;
   private static Unit lastUnit;
   public int aimX;
   public int aimY;
   public int aimZ;
   public boolean canMove;
   public AnimatedSprite abilities2;
   private int animState = 2;
   private static short[] frameOffsets;
   public int state = -1;
   private int nextState = -1;
   public static Unit activeUnit;
   public static final int[] order = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10};
   public int actionParam;
   private static short[][][] frameData;
   private int damage;

   /**
    * Advances the current action by one animation tick. It applies the per-action effects, then
    * root motion for actions 0 to 13, the cursor reset, and the move to nextState when finished.
    * Cases that queue an action return early and skip all three.
    */
   private final void updateState() {
      boolean finished = this.abilities2.isFinished();
      int tick = this.abilities2.tickCount;
      boolean notifyReset = false;
      switch(this.actionParam) {
      case 0:
      case 1:
      case 2:
      case 3:
         if(finished && RaceCamera.focus == this) {
            this.aimX = this.velX >> 1;
            this.aimY = this.velY >> 1;
            this.aimZ = 0;
            RaceCamera.followActor(this, false);
         }

         this.updateBehaviour(-1);
         break;
      case 4:
      case 5:
         if(tick == 3) {
            if((this.abilities & 4) != 0) {
               RaceCamera.followActor(this, true);
               nextFireTick = GameScreen.frameTick;
            }

            notifyReset = true;
            break;
         }

         if(tick == 12) {
            this.abilities2.setFrameDelay(2, true);
         }
         break;
      case 6:
         if(tick == 4) {
            if((this.abilities & 4) != 0) {
               RaceCamera.followActor(this, true);
               nextFireTick = GameScreen.frameTick;
            }

            notifyReset = true;
         }
         break;
      case 7:
         if(tick == 4) {
            if((this.abilities & 4) != 0) {
               RaceCamera.followActor(this, true);
               nextFireTick = GameScreen.frameTick;
            }

            notifyReset = true;
         }
         break;
      case 8:
         if(tick == 5) {
            if((this.abilities & 4) != 0) {
               RaceCamera.followActor(this, true);
               nextFireTick = GameScreen.frameTick;
            }

            notifyReset = true;
         }
         break;
      case 9:
         if(tick <= 1) {
            this.tryFire();
            if(tick == 1) {
               if((this.abilities & 4) != 0) {
                  RaceCamera.followActor(this, true);
                  nextFireTick = GameScreen.frameTick;
               }

               notifyReset = true;
            }
         }
         break;
      case 10:
         if(tick == 12) {
            this.abilities2.setFrameDelay(1, true);
         }
         break;
      case 11:
         if(tick == 14 && RaceCamera.focus == this) {
            RaceCamera.followActor(this, true);
         }
         break;
      case 12:
         if(tick == 13 && RaceCamera.focus == this) {
            RaceCamera.followActor(this, false);
         }
         break;
      case 13:
         {
            // Every other unit within 480 is pushed into a reaction. Skipped are this unit, units
            // with flag bit 1, and units already in state 38 with action 10 or 14. An enemy in
            // action 21 gets action 14 and an attack starts, unless this unit has the camera;
            // every other unit gets action 10.
            int index = GameState.units.length;
            while(index-- > 0) {
               Unit other;
               if((other = GameState.units[index]) != this && (other.flags & 1) == 0 && (other.state != 38 || other.actionParam != 14 && other.actionParam != 10)
                     && Engine.distance(this.posX - other.posX, this.posY - other.posY) < 480) {
                  if(other.side != this.side) {
                     if(RaceCamera.focus != this && other.state == 38 && other.actionParam == 21) {
                        GameState.startAttack(this, this.posX, this.posY, 1);
                        other.queueAction(38, 14, 18);
                        continue;
                     }

                     other.queueAction(38, 10, 18);
                     continue;
                  }

                  other.queueAction(38, 10, 18);
               }
            }

            this.abilities |= 8;
            if(this.range < 480 && RaceCamera.cameraZ < 140) {
               RaceCamera.focus = this;
               RaceCamera.velX = 0;
               RaceCamera.velY = 0;
               RaceCamera.velZ = 0;
            }

            // Finishing with the camera focused on this unit leads to 35, otherwise to 32. The
            // return skips the root motion and the transition at the end.
            if(finished) {
               if(RaceCamera.focus != this) {
                  this.queueAction(38, 30, 32);
                  return;
               }

               this.queueAction(38, 30, 35);
               return;
            }
            break;
         }
      case 14:
         if(finished) {
            this.queueAction(38, 30, this.nextState);
            return;
         }

         if(tick >= 12) {
            if(tick == 15) {
               this.abilities2.setFrameDelay(16, true);
            }
            break;
         }

         this.posX += this.velX;
         this.posY += this.velY;
         break;
      case 15:
         if(tick <= 1) {
            this.tryFire();
            if(tick == 1) {
               if((this.abilities & 4) != 0) {
                  RaceCamera.followActor(this, true);
                  nextFireTick = GameScreen.frameTick;
               }

               notifyReset = true;
            }
         }
         break;
      case 16:
         if(tick <= 3) {
            this.tryFire();
            this.abilities |= 8;
            if(tick == 3) {
               // The camera bands of actions 16 and 17 meet at 405: action 16 includes it, action
               // 17 does not.
               if(RaceCamera.cameraZ >= 405 && RaceCamera.cameraZ <= 468 && this.range <= 240) {
                  RaceCamera.followActor(this, true);
                  nextFireTick = GameScreen.frameTick;
               }

               notifyReset = true;
            }
         }
         break;
      case 17:
         if(tick <= 3) {
            this.tryFire();
            this.abilities |= 8;
            if(tick == 3) {
               if(RaceCamera.cameraZ > 405 && RaceCamera.cameraZ <= 530 && this.range <= 240) {
                  RaceCamera.followActor(this, true);
                  nextFireTick = GameScreen.frameTick;
               }

               notifyReset = true;
            }
         }
         break;
      case 18:
         if(finished) {
            this.queueAction(38, 30, this.nextState);
            return;
         }

         this.posX += this.velX;
         this.posY += this.velY;
         if(tick <= 9) {
            this.abilities |= 8;
            if(tick >= 4) {
               boolean inReach = false;
               // project the position a fixed distance ahead along the current velocity
               int steps = 61440 / this.speed;
               // Dividing by speed requires speed to be nonzero at ticks 4 to 9. When the velocity
               // length equals speed, the point lies about 240 units ahead: speed 120 gives steps
               // 512, and 120 * 512 >> 8 = 240.
               int aheadX = this.posX + (this.velX * steps >> 8);
               int aheadY = this.posY + (this.velY * steps >> 8);
               if(Engine.distance(RaceCamera.cameraX - aheadX, RaceCamera.cameraY - aheadY) <= 200) {
                  // The accepted camera height band drops as the action advances: 312 to 405 at
                  // ticks 4 and 5, 140 to 312 at ticks 6 and 7, 72 to 202 at ticks 8 and 9.
                  if(tick < 6) {
                     if(RaceCamera.cameraZ >= 312 && RaceCamera.cameraZ <= 405) {
                        inReach = true;
                     }
                  } else if(tick < 8) {
                     if(RaceCamera.cameraZ >= 140 && RaceCamera.cameraZ <= 312) {
                        inReach = true;
                     }
                  } else if(RaceCamera.cameraZ >= 72 && RaceCamera.cameraZ <= 202) {
                     inReach = true;
                  }
               }

               if(inReach) {
                  RaceCamera.followActor(this, true);
                  nextFireTick = GameScreen.frameTick;
                  notifyReset = true;
               }

               // Every unit other than the player's car requests the reset on each tick from 4 to
               // 9, whether or not the camera was in reach.
               if(tick <= 9 && GameState.playerCar != this) {
                  notifyReset = true;
               }
            }
            break;
         }

         // After tick 9, speed halves each tick until it falls below 37, then drops to 0: 100
         // gives 50, then 25, then 0.
         if(this.speed >= 37) {
            this.velX >>= 1;
            this.velY >>= 1;
            this.speed >>= 1;
            break;
         }

         this.speed = 0;
         this.velX = 0;
         this.velY = 0;
         break;
      case 19:
         if(tick <= 3) {
            this.abilities |= 8;
            if(tick == 3) {
               if(RaceCamera.cameraZ > 0 && RaceCamera.cameraZ <= 405 && this.range <= 240) {
                  RaceCamera.followActor(this, true);
                  nextFireTick = GameScreen.frameTick;
               }

               notifyReset = true;
            }
         }
         break;
      case 20:
         this.abilities |= 8;
         if(finished) {
            this.queueAction(38, 30, this.nextState);
            return;
         }

         if(tick == 6) {
            if(RaceCamera.cameraZ > 405 && RaceCamera.cameraZ < 468 && this.range <= 240 && Engine.randomRange(0, 4) != 0) {
               RaceCamera.followActor(this, true);
               nextFireTick = GameScreen.frameTick;
            }

            notifyReset = true;
         }
         break;
      case 21:
         if(tick == 4) {
            int cos = Engine.cos(this.heading);
            int sin = Engine.sin(this.heading);
            AnimatedSprite sprite = this.abilities2;
            int newVelX;
            int newVelY;
            // Velocity is the heading turned an eighth of a turn, to one side or the other
            // depending on the sprite and on whether the heading points toward negative X. Heading
            // cos 256, sin 0 gives (128, 128) or (128, -128), then (62, 62) or (62, -62) after *
            // 125 >> 8.
            if((sprite.dataOffset >> 1 == 37) ^ (Engine.cos(this.heading) < 0)) {
               newVelX = cos - sin >> 1;
               newVelY = sin + cos >> 1;
            } else {
               newVelX = cos + sin >> 1;
               newVelY = sin - cos >> 1;
            }

            this.velX = newVelX * 125 >> 8;
            this.velY = newVelY * 125 >> 8;
            nextFireTick = GameScreen.frameTick;
            if((this.abilities & 4) != 0) {
               this.tryAction(17);
               RaceCamera.focus = this;
               RaceCamera.cameraZ = 36;
            }

            notifyReset = true;
         }

         // The unit does not move during ticks 2 to 5.
         if(tick < 2 || tick >= 6) {
            this.posX += this.velX;
            this.posY += this.velY;
         }

         if(tick > 4) {
            this.updateBehaviour(-1);
         }

         if(finished && RaceCamera.focus == this) {
            int shift;
            // The camera lead depends on ammo[1]: shift is ammo[1] / 4 - 1, at least 0. An ammo[1]
            // of 8 gives shift 1 and aims 1.5 times the velocity ahead; from 0 to 7 the lead is
            // twice the velocity.
            if((shift = (this.ammo[1] >> 2) - 1) < 0) {
               shift = 0;
            }

            this.aimX = this.velX + (this.velX >> shift);
            this.aimY = this.velY + (this.velY >> shift);
            this.aimZ = 0;
            RaceCamera.followActor(this, true);
         }
         break;
      case 23:
         if(tick >= 1 && this.range <= 276 && RaceCamera.cameraZ <= 72 && this.rollChance(2)) {
            if(GameState.activePiece != null && GameState.activePiece != this) {
               int dist = Engine.distance(this.posX - GameState.activePiece.posX, this.posY - GameState.activePiece.posY);
               if(dist <= 640) {
                  // A positive dot product means the two headings lie within a quarter turn of
                  // each other. A stat of 0 or less skips the attack roll, but the active piece is
                  // still sent into action 10.
                  if(Engine.cos(this.heading) * Engine.cos(GameState.activePiece.heading) + Engine.sin(this.heading) * Engine.sin(GameState.activePiece.heading) > 0
                        && GameState.unitStats[GameState.difficultyIndex][12] > 0
                        && Engine.randomRange(0, GameState.unitStats[GameState.difficultyIndex][12]) == 0) {
                     GameState.startAttack(this, this.posX, this.posY, 0);
                  }

                  GameState.activePiece.queueAction(38, 10, 18);
               }
            }

            // Aim is half the heading vector, flipped so that side 0 always aims toward
            // non-negative X and side 1 toward non-positive X.
            this.aimX = Engine.cos(this.heading) << 7 >> 8;
            this.aimY = Engine.sin(this.heading) << 7 >> 8;
            if(this.side == 0 && Engine.cos(this.heading) < 0 || this.side == 1 && Engine.cos(this.heading) > 0) {
               this.aimX = -this.aimX;
               this.aimY = -this.aimY;
            }

            this.aimZ = 0;
            RaceCamera.followActor(this, true);
            nextFireTick = GameScreen.frameTick;
         }
         break;
      case 24:
         {
            this.posX += this.velX;
            this.posY += this.velY;
            int reachX = this.posX + (Engine.cos(this.heading) * 160 >> 8);
            int reachY = this.posY + (Engine.sin(this.heading) * 160 >> 8);
            if(tick >= 1 && tick <= 6) {
               int dist = Engine.distance(reachX - RaceCamera.cameraX, reachY - RaceCamera.cameraY);
               if(RaceCamera.focus == null && dist <= 196 && RaceCamera.cameraZ <= 72) {
                  this.aimX = 0;
                  this.aimY = 0;
                  if(this.speed > 0) {
                     // This scales the velocity to a length of about boost, provided the velocity
                     // length equals speed: speed 100 gives boost 32 + 94 = 126.
                     int boost = 32 + (this.speed * 242 >> 8);
                     this.aimX = this.velX * boost / this.speed;
                     this.aimY = this.velY * boost / this.speed;
                  }

                  this.aimZ = 0;
                  RaceCamera.followActor(this, true);
               }
            }

            if(tick <= 6) {
               this.tryEngageNearby(reachX, reachY);
            }

            if(this.speed > 0) {
               int oldSpeed = this.speed;
               // Speed loses damage / 6 per tick, and velocity is rescaled so its direction is
               // kept. Speed 120 with damage 60 becomes 110, giving scale 234, so velX 120 becomes
               // 109. A result of exactly 0 is not caught here; it gives scale 0 and stops the
               // unit that way.
               this.speed -= this.damage / 6;
               if(this.speed < 0) {
                  this.speed = 0;
                  this.velX = 0;
                  this.velY = 0;
                  break;
               }

               int scale = (this.speed << 8) / oldSpeed;
               this.velX = this.velX * scale >> 8;
               this.velY = this.velY * scale >> 8;
            }
            break;
         }
      case 25:
      case 26:
         {
            this.posX += this.velX;
            this.posY += this.velY;
            int turn;
            if(tick < 5) {
               // The turn grows by 12 per tick and holds at 60 from tick 5 on; tick 3 gives 36.
               // Action 25 adds the turn and action 26 subtracts it.
               turn = tick * 12;
            } else {
               turn = 60;
            }

            int angle;
            if(this.actionParam == 25) {
               angle = this.heading + turn;
            } else {
               angle = this.heading - turn;
            }

            int reachX = this.posX + (Engine.cos(angle) * 160 >> 8);
            int reachY = this.posY + (Engine.sin(angle) * 160 >> 8);
            int dist = Engine.distance(reachX - RaceCamera.cameraX, reachY - RaceCamera.cameraY);
            if(tick >= 2 && tick <= 5) {
               if(RaceCamera.focus == null && dist <= 196 && RaceCamera.cameraZ <= 72) {
                  RaceCamera.setCamera(reachX, reachY, 36, false);
                  this.aimX = 0;
                  this.aimY = 0;
                  this.aimZ = 0;
                  RaceCamera.followActor(this, true);
               }

               this.tryEngageNearby(reachX, reachY);
            }

            if(tick <= 5) {
               int oldSpeed = this.speed;
               this.speed -= this.damage / 5;
               // Unlike case 24, a speed of exactly 0 takes this branch. With speed already 0,
               // this branch is taken whenever damage is not negative, so the division never sees
               // oldSpeed 0.
               if(this.speed <= 0) {
                  this.speed = 0;
                  this.velX = 0;
                  this.velY = 0;
                  break;
               }

               int scale = (this.speed << 8) / oldSpeed;
               this.velX = this.velX * scale >> 8;
               this.velY = this.velY * scale >> 8;
            }
            break;
         }
      case 27:
         if(tick == 3) {
            this.abilities |= 8;
            RaceCamera.followActor(this, false);
         }
         break;
      case 28:
         if(RaceCamera.cameraZ < 268 && this.range < 240) {
            RaceCamera.focus = this;
            RaceCamera.velX = 0;
            RaceCamera.velY = 0;
            RaceCamera.velZ = 0;
         }

         if(finished) {
            if(RaceCamera.focus != this) {
               // Actions 28 to 32 only choose nextState here; the transition itself happens at the
               // end of updateState.
               this.nextState = 32;
               break;
            }

            this.nextState = 35;
         }
         break;
      case 29:
         if(RaceCamera.focus != this && tick >= 2 && RaceCamera.cameraZ > 12 && RaceCamera.cameraZ < 533 && this.range < 240) {
            RaceCamera.focus = this;
            RaceCamera.velX = 0;
            RaceCamera.velY = 0;
            RaceCamera.velZ = 0;
         }

         if(finished) {
            if(RaceCamera.focus != this) {
               this.nextState = 32;
               break;
            }

            this.nextState = 35;
         }
         break;
      case 31:
         if(tick == 2) {
            if(RaceCamera.cameraZ > 277 && RaceCamera.cameraZ < 674 && this.range < 240) {
               RaceCamera.trackActor(this);
            }
            break;
         }

         if(finished) {
            if(RaceCamera.focus != this) {
               this.nextState = 32;
               break;
            }

            this.nextState = 35;
         }
         break;
      case 32:
         if(tick == 6) {
            if(RaceCamera.cameraZ > 418 && RaceCamera.cameraZ < 687 && this.range < 240) {
               RaceCamera.trackActor(this);
            }
            break;
         }

         if(finished) {
            if(RaceCamera.focus != this) {
               this.nextState = 32;
               break;
            }

            this.nextState = 35;
         }
         break;
      case 33:
      case 34:
      case 35:
      case 36:
         {
            this.abilities |= 8;
            int dirX = Engine.cos(this.aimAngle);
            int dirY = Engine.sin(this.aimAngle);
            int absX;
            if(dirX >= 0) {
               absX = dirX;
            } else {
               absX = -dirX;
            }

            // pick the movement row from the aim direction
            int row;
            // Row 2 is taken when |dirY| is under half of |dirX|, that is, mostly sideways.
            // Otherwise it is 3 for positive dirY and 1 for negative. After the decrement the row
            // is 0 to 2.
            if(dirY >= 0) {
               if(dirY < absX >> 1) {
                  row = 2;
               } else {
                  row = 3;
               }
            } else if(dirY > -(absX >> 1)) {
               row = 2;
            } else {
               row = 1;
            }

            row--;
            int offset;
            if(this.actionParam != 34 && this.actionParam != 33) {
               // Actions 35 and 36 read rows of 16 entries starting at 60; actions 33 and 34 read
               // rows of 20 from 0. tick must stay below the row length or it reads into the next
               // row.
               offset = 60 + (row << 4) + tick;
            } else {
               offset = 0 + row * 20 + tick;
            }

            // Step is the table value scaled first by aimRatio, then by pieceDeltas[side][17],
            // each as an 8-bit fraction. It is applied along the aim direction.
            int step = (GameState.saveData[offset] * this.aimRatio >> 8) * GameState.pieceDeltas[this.side][17] >> 8;
            this.posX += step * dirX >> 8;
            this.posY += step * dirY >> 8;
            // The segment test runs only while the camera moves against the unit's heading
            // (negative dot product), and never for the player's car.
            if(Engine.cos(this.heading) * RaceCamera.velX + Engine.sin(this.heading) * RaceCamera.velY < 0 && GameState.playerCar != this) {
               int spriteFrame = this.abilities2.frame;
               int base = 0;
               int pose;
               // Pose folds animState: 0 and 1 both give 0, 2 gives 1, 3 and 4 both give 2, 5
               // gives 3.
               if(this.animState == 0) {
                  pose = this.animState;
               } else if(this.animState < 4) {
                  pose = this.animState - 1;
               } else {
                  pose = this.animState - 2;
               }

               // Each table entry is six bytes: root x, y, z, then tip x, y, z. Side 1 is mirrored
               // in X below. A sprite outside 57 to 60 leaves base at 0.
               if(this.abilities2.dataOffset >> 1 == 59) {
                  base = 288 + pose * 60 + spriteFrame * 6;
               } else if(this.abilities2.dataOffset >> 1 == 58) {
                  base = 108 + pose * 60 + spriteFrame * 6;
               } else if(this.abilities2.dataOffset >> 1 == 60) {
                  base = 612 + pose * 48 + spriteFrame * 6;
               } else if(this.abilities2.dataOffset >> 1 == 57) {
                  base = 468 + pose * 48 + spriteFrame * 6;
               }

               // two end points of the striking segment, relative to the unit
               int tipIndex = base + 3;
               int tipX = GameState.saveData[tipIndex];
               byte tipY = GameState.saveData[tipIndex + 1];
               byte tipZ = GameState.saveData[tipIndex + 2];
               int rootX = GameState.saveData[base];
               byte rootY = GameState.saveData[base + 1];
               byte rootZ = GameState.saveData[base + 2];
               if(this.side == 1) {
                  tipX = -tipX;
                  rootX = -rootX;
               }

               int tipWorldZ = (tipZ << 16) / 4197;
               int tipWorldY = this.posY + (tipY * -37744 << 8) / (tipY * 208 + 77482682 >> 8);
               int tipWorldX = this.posX + tipX * (tipWorldY * 208 - -9662464) / 520018;
               int rootWorldZ = (rootZ << 16) / 4197;
               int rootWorldY = this.posY + (rootY * -37744 << 8) / (rootY * 208 + 77482682 >> 8);
               int rootWorldX = this.posX + rootX * (rootWorldY * 208 - -9662464) / 520018;
               RaceCamera.targetX = tipWorldX + rootWorldX >> 1;
               RaceCamera.targetY = tipWorldY + rootWorldY >> 1;
               RaceCamera.targetZ = tipWorldZ + rootWorldZ >> 1;
               // Both dot products being positive puts the camera's projection between root and
               // tip, not past either end. Only then is the distance to the segment tested against
               // pieceDeltas[side][16].
               if((RaceCamera.cameraX - rootWorldX) * (tipWorldX - rootWorldX) + (RaceCamera.cameraY - rootWorldY) * (tipWorldY - rootWorldY) + (RaceCamera.cameraZ - rootWorldZ) * (tipWorldZ - rootWorldZ) > 0
                     && (RaceCamera.cameraX - tipWorldX) * (rootWorldX - tipWorldX) + (RaceCamera.cameraY - tipWorldY) * (rootWorldY - tipWorldY)
                     + (RaceCamera.cameraZ - tipWorldZ) * (rootWorldZ - tipWorldZ) > 0
                     && Engine.isNearSegment(rootWorldX, rootWorldY, rootWorldZ, tipWorldX, tipWorldY, tipWorldZ, RaceCamera.cameraX, RaceCamera.cameraY, RaceCamera.cameraZ, GameState.pieceDeltas[this.side][16])) {
                  // A hit is caught only when the camera speed is 288 or less, and for actions 33
                  // and 34 only from tick 11. A caught camera stops at the segment midpoint;
                  // otherwise it is deflected.
                  if((this.actionParam != 34 && this.actionParam != 33 || tick >= 11) && Engine.length3(RaceCamera.velX, RaceCamera.velY, RaceCamera.velZ) <= 288) {
                     RaceCamera.focus = this;
                     RaceCamera.velX = 0;
                     RaceCamera.velY = 0;
                     RaceCamera.velZ = 0;
                     RaceCamera.cameraX = RaceCamera.targetX;
                     RaceCamera.cameraY = RaceCamera.targetY;
                     RaceCamera.cameraZ = RaceCamera.targetZ;
                  } else {
                     // deflect the camera off the segment
                     int edgeX = tipWorldX - rootWorldX;
                     // The new horizontal velocity runs along the segment turned by 32 angle
                     // units, at half the previous horizontal speed. velZ is left as it was. The
                     // turn direction depends on the sprite and flips for side 1, matching the
                     // mirrored X.
                     int edgeY = tipWorldY - rootWorldY;
                     int cameraSpeed = Engine.distance(RaceCamera.velX, RaceCamera.velY);
                     int angle = Engine.angleOf(edgeX, edgeY);
                     if((this.abilities2.dataOffset >> 1 == 59 || this.abilities2.dataOffset >> 1 == 60) ^ (this.side == 1)) {
                        angle -= 32;
                     } else {
                        angle += 32;
                     }

                     RaceCamera.velX = Engine.cos(angle) * (cameraSpeed >> 1) >> 8;
                     RaceCamera.velY = Engine.sin(angle) * (cameraSpeed >> 1) >> 8;
                     GameState.onEntityTouched(this);
                     GameState.forceFocus = false;
                  }
               }
            }

            // Finishing with the camera focused here and GameState.flags at 0 leads to 35;
            // anything else leads to 33.
            if(finished) {
               if(RaceCamera.focus == this && GameState.flags == 0) {
                  this.queueAction(38, 30, 35);
                  return;
               }

               this.queueAction(38, 30, 33);
               return;
            }
            break;
         }
      default:
         break;
      }

      if(this.actionParam <= 13) {
         // Root motion for actions 0 to 13 comes from frameData. Each per-tick offset is local to
         // the unit (x along the heading, y across it) and is rotated into world space. tick must
         // be below frameData[actionParam].length.
         short offsetX = frameData[this.actionParam][tick][0];
         short offsetY = frameData[this.actionParam][tick][1];
         int cos = Engine.cos(this.heading);
         int sin = Engine.sin(this.heading);
         this.posX += cos * offsetX - sin * offsetY >> 8;
         this.posY += sin * offsetX + cos * offsetY >> 8;
         // For actions 0 to 13 the end of the action is decided by the frame table, not the
         // sprite. The switch above saw the sprite's own finished flag; the transition below uses
         // this one.
         finished = tick == frameData[this.actionParam].length - 1;
      }

      // The reset runs only when this unit is the cursor entity, and only after all position
      // changes of this tick.
      if(notifyReset && GameState.cursorEntity == this) {
         resetState();
      }

      if(finished) {
         this.setAction(this.nextState, true);
         return;
      }
   }

   /**
    * Ends the current action by settling heading and motion for it. actionParam is always left at
    * -1.
    */
   private final void finishState() {
      switch(this.actionParam) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.heading = Engine.angleOf(this.velX, this.velY);
         break;
      case 6:
      case 8:
         this.heading = Engine.angleOf(this.aimX, this.aimY);
         this.velX = 0;
         this.velY = 0;
         this.speed = 0;
         break;
      case 10:
      case 14:
      case 23:
      case 28:
      case 29:
      case 30:
         this.velX = 0;
         this.velY = 0;
         this.speed = 0;
         break;
      case 18:
         this.velX = 0;
         this.velY = 0;
         this.speed = 0;
         break;
      case 20:
         if(Engine.cos(this.heading) >= 0) {
            this.heading = 128;
         } else {
            this.heading = 0;
         }

         this.velX = 0;
         this.velY = 0;
         this.speed = 0;
         break;
      case 21:
         this.heading = Engine.angleOf(this.velX, this.velY);
         if(GameState.activePiece == this) {
            if(GameState.cursorEntity == this) {
               this.setAction(2, true);
               break;
            }

            this.setAction(15, true);
         }
         break;
      case 25:
         // The heading turns a quarter turn: (-sin, cos) for action 25 and (sin, -cos) for action
         // 26, in opposite senses.
         this.heading = Engine.angleOf(-Engine.sin(this.heading), Engine.cos(this.heading));
         break;
      case 26:
         this.heading = Engine.angleOf(Engine.sin(this.heading), -Engine.cos(this.heading));
         break;
      default:
         break;
      }

      this.actionParam = -1;
   }

}
