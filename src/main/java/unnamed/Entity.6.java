package unnamed;

public final class Entity implements EventSink {
   int type;
   int owner;
   int flags;
   int posX;
   int posY;
   int timer;
   int state;
   byte[] attrs;
   int[] params;
   private int[] pathBuffer;
   private short lastTarget = -1;
   private short nextIndex = -1;
   public static int selectedIndex;
   short delay;
   int typeIndex;
   int mapY;
   private static int[] actionTable = new int[]{49, 1, 4, 4, 4, 47, 48, 4, 35, 4};
   private static int[] nextStateTable = new int[]{-1, 0, 0, 2, 1, -1, -1, 2, -1, 0};
   private static int[] flagTable = new int[]{0, 0, 1, 1, 1, 0, 0, 0, 0, 0};
   private static int[] animTable2 = new int[]{23, 4, 4, 23, 4, 4, 4};
   private static int[] facingOffsets = new int[]{0, -1, 0, -1, -1, -1, -1};
   private static int[] shadowLevels = new int[]{0, 0, 0, 0, 0, 0, 0};
   public static final int[] dirDeltaX;
   public static final int[] animFramesB;
   private static int[][] animTable;
   private static int[][] angleTable;
   private static byte[][][] spriteData;
   private static byte[] byteData;
   private static byte[][] byteTable;
   private static byte[][] bossCreature;
   private static byte[][] directionTable2;
   private static short[][] cursorSheet;
   private static int[] cellIndex;

   private boolean isInterrupted() {
      // Bit 22 forces an interrupt for every type.
      if ((this.flags & 4194304) != 0) {
         return true;
      } else {
         switch(this.type) {
         case 2:
            if (game.lookupValue(0, this.owner) >= 0) {
               return true;
            }
            break;
         case 9:
            if (this.state != 3) {
               if (game.nodeFirstChild[2] <= 0 && game.layoutIndex < game.layoutCount && game.getLayoutX(game.layoutIndex) >= 0) {
                  return true;
               }

               if (game.lookupValue(0, this.owner) >= 0) {
                  return true;
               }
            }
            break;
         case 19:
            // Integer.MIN_VALUE from findTriggerValue means no trigger for attrs[0].
            if (game.findTriggerValue(this.attrs[0]) != Integer.MIN_VALUE) {
               return true;
            }
         }

         return false;
      }
   }

   public final void markOccupied() {
      int index;
      byte[] slots;
      switch(this.type) {
      case 2:
         // attrs[3] selects a row read in steps of 4, with negative entries skipped.
         slots = directionTable2[this.attrs[3]];

         for(index = 0; index < slots.length; index += 4) {
            if (slots[index] >= 0) {
               game.sprites[slots[index]].type |= 2048;
            }
         }

         game.sprites[14].type |= 2048;
         if (this.attrs[3] == 0 || this.attrs[3] == 7) {
            game.sprites[20].type |= 2048;
            game.sprites[68].type |= 2048;
         }

         if (this.attrs[3] == 8) {
            game.sprites[4].type |= 2048;
            game.sprites[16].type |= 2048;
         } else if (this.attrs[3] == 11 || this.attrs[3] == 5 || this.attrs[3] == 10) {
            game.sprites[51].type |= 2048;
         }
         break;
      case 3:
      case 5:
      case 11:
      case 15:
      case 16:
      case 19:
      case 31:
      case 32:
      case 34:
      case 35:
      case 36:
      case 38:
      case 41:
      case 201:
      case 204:
      case 205:
         if (this.typeIndex >= 0) {
            game.sprites[this.typeIndex].type |= 2048;
         }
         break;
      case 9:
         // attrs[3] must be 0 to 9 to index actionTable.
         game.sprites[actionTable[this.attrs[3]]].type |= 2048;
         break;
      case 12:
         game.sprites[animTable2[this.attrs[12]]].type |= 2048;
         game.sprites[16].type |= 2048;
         break;
      case 33:
         game.sprites[20].type |= 2048;
         game.sprites[68].type |= 2048;
         break;
      case 37:
         if (this.typeIndex >= 0) {
            game.sprites[this.typeIndex].type |= 2048;
         }

         game.sprites[16].type |= 2048;
         game.sprites[35].type |= 2048;
         break;
      case 40:
         game.sprites[46].type |= 2048;
         if (this.attrs[2] == 0) {
            game.sprites[19].type |= 2048;
         } else if (this.attrs[2] == 1) {
            game.sprites[18].type |= 2048;
         }
         break;
      case 51:
         game.sprites[55].type |= 2048;
         game.sprites[16].type |= 2048;
      }

   }

   private int getFacing() {
      return (this.flags & 3145728) >> 20;
   }

   public static int getDirection(int dx, int dy) {
      // Ties go to the horizontal direction. 0 is toward smaller y and 2 toward larger y.
      if (Math.abs(dx) >= Math.abs(dy)) {
         return dx >= 0 ? 1 : 3;
      } else {
         return dy >= 0 ? 2 : 0;
      }
   }

   public final void setFacing(int facing) {
      // Facing occupies bits 20 and 21. A value outside 0 to 3 would spill into bit 22, which
      // isInterrupted treats as an interrupt.
      this.flags = this.flags & -3145729 | facing << 20;
   }

   // Searches two rings around this entity, in 15 degree steps starting from the direction of other.
   private short[] findNearbyPosition(int radius, Entity other, int angleOffset) {
      short[] result = new short[2];
      int otherX = other.posX;
      int otherY = other.posY;
      int dx = otherX - this.posX;
      int dy = otherY - this.posY;
      int baseAngle = angleOffset;
      // When other shares a row or column, its facing sets the base angle instead. For type 0 this
      // entity's own facing is used.
      if (dx != 0 && dy != 0) {
         baseAngle = angleOffset + game.atan2Deg((long)dy, (long)dx);
      } else {
         int facing = other.getFacing();
         if (other.type == 0) {
            facing = this.attrs[0];
         }

         if (facing == 0) {
            baseAngle += 270;
         } else if (facing != 1) {
            if (facing == 2) {
               baseAngle += 90;
            } else if (facing == 3) {
               baseAngle += 180;
            }
         }
      }

      boolean found = false;
      int x = this.posX;
      int y = this.posY;

      for(int ring = 1; !found && ring <= 2; ++ring) {
         // found is evaluated after each body run, so when the loops stop x and y hold the
         // accepted point. At most 48 points are tried, 24 angles on each of two rings.
         for(int step = 0; !found && step < 360; found = isInBounds(x, y) & !game.hitTestAny(x, y) & isPathClear(this, x, y), step += 15) {
            int angle = (baseAngle + step + 360) % 360;
            // cosDeg and sinDeg are scaled by 65536. With radius 20 the second ring lies 40 pixels
            // away.
            x = this.posX + radius * ring * game.cosDeg(angle) / 65536;
            y = this.posY + radius * ring * game.sinDeg(angle) / 65536;
         }
      }

      if (found) {
         result[0] = (short)x;
         result[1] = (short)y;
      } else {
         // Never returns null. With no free point the current position is returned.
         result[0] = (short)this.posX;
         result[1] = (short)this.posY;
      }

      return result;
   }

   // Shuffles the candidate angle offsets, then tries them at the given radius around other.
   private short[] findPositionAround(int radius, Entity other, int[] angleOffsets, boolean checkOwnPath) {
      if (other == null) {
         return null;
      } else {
         short[] result = new short[2];

         // The shuffle works in place, so the caller's array is reordered on every call.
         for(int last = angleOffsets.length - 1; last > 1; --last) {
            int pick = Math.abs(game.random.nextInt()) % last;
            int swap = angleOffsets[pick];
            angleOffsets[pick] = angleOffsets[last];
            angleOffsets[last] = swap;
         }

         int otherX = other.posX;
         int otherY = other.posY;
         int dx = this.posX - otherX;
         // The base angle points from other toward this entity, so offset 0 tries the side this
         // entity already stands on.
         int baseAngle = game.atan2Deg((long)(this.posY - otherY), (long)dx);
         boolean found = false;
         int x = this.posX;
         int y = this.posY;

         for(int index = 0; !found && index < angleOffsets.length; ++index) {
            int angle = (baseAngle + angleOffsets[index] + 360) % 360;
            x = otherX + radius * game.cosDeg(angle) / 65536;
            y = otherY + radius * game.sinDeg(angle) / 65536;
            found = (isPathClear(other, x, y) && isInBounds(x, y)) & !game.hitTestAny(x, y);
            if (checkOwnPath) {
               found &= isPathClear2(this, x, y);
            }
         }

         if (found) {
            result[0] = (short)x;
            result[1] = (short)y;
         } else {
            result = null;
         }

         return result;
      }
   }

   private static boolean isWithinRange(Entity other, int range, int x, int y) {
      if (other == null) {
         return false;
      }

      int dx = x - other.posX;
      int dy = y - other.posY;
      // The comparison is strict, so a point exactly at range is outside.
      return dx * dx + dy * dy < range * range;
   }

   private Entity findNearestTarget() {
      if (game.sprites2 == null) {
         return null;
      } else {
         // -1 marks no candidate yet. Distances are Manhattan, and the first of equal candidates
         // is kept.
         int bestDistance = -1;
         Entity nearest = null;

         for(int index = game.firstActor; index < game.spriteCount; ++index) {
            Entity candidate;
            // The player is skipped in gameState 3 and 4.
            if (game.sprites2[index] != null && ((candidate = game.sprites2[index]) != game.player2 || game.gameState != 3 && game.gameState != 4) && (candidate.type != 9 || candidate.canAssist()) && (candidate.type != 12 || candidate.isOnScreen2())) {
               int x = candidate.posX;
               int y = candidate.posY;
               if (isInBounds(x, y) && (candidate.flags & 204800) != 0) {
                  int distance = Math.abs(x - this.posX) + Math.abs(y - this.posY);
                  if (bestDistance == -1 || distance < bestDistance) {
                     bestDistance = distance;
                     nearest = candidate;
                  }
               }
            }
         }

         return nearest;
      }
   }

   // Both entities are flagged while testing so that they do not block their own line.
   private boolean isPathClear(Entity other, int x, int y) {
      this.flags |= 128;
      other.flags |= 128;
      // A true result from game.isPathClear is treated as a blocked line, here and in scoreTarget.
      boolean clear = !game.isPathClear(other.posX, other.posY, x, y, 1);
      this.flags &= -129;
      other.flags &= -129;
      return clear;
   }

   public final boolean isOnScreen() {
      int cameraX = game.cameraX;
      int cameraY = game.cameraY;
      // The view edges count as on screen.
      if (this.posX >= cameraX && this.posX <= cameraX + Config.viewWidth && this.posY >= cameraY && this.posY <= cameraY + Config.viewHeight) {
         return true;
      }

      return false;
   }

   private static boolean isInBounds(int x, int y) {
      int cameraX = game.cameraX;
      int cameraY = game.cameraY;
      if (x >= cameraX && x <= cameraX + Config.viewWidth && y >= cameraY && y <= cameraY + Config.viewHeight) {
         return true;
      }

      return false;
   }

   private int getDistanceBand(Entity other, int nearRange, int midRange, int farRange) {
      if (other != null && isOnScreen()) {
         int otherX = other.posX;
         int otherY = other.posY;
         int dx = this.posX - otherX;
         int dy = this.posY - otherY;
         int distanceSq;
         // Bands 0 to 3 run from near to beyond farRange, compared on squares. For example,
         // nearRange 10 and distance 8 give 64 < 100, which is band 0. -1 means other is null or
         // this entity is off screen.
         if ((distanceSq = dx * dx + dy * dy) < nearRange * nearRange) {
            return 0;
         } else {
            if (distanceSq < midRange * midRange) {
               return 1;
            }

            if (distanceSq < farRange * farRange) {
               return 2;
            }

            return 3;
         }
      } else {
         return -1;
      }
   }

   private static void spawnEffect(int x, int y) {
      game.findEntityById(game.newEntityId(31)).initAt(x, y, Math.abs(game.random.nextInt()) % 3);
      ++selectedIndex;
   }

   public final void setPosition(int x, int y, int facing) {
      this.posX = x;
      // params[0] and params[1] hold the position in 1/64 pixel units, e.g. x 10 becomes 640.
      // moveBy steps those values and shifts back to get posX and posY. This call drops any
      // sub-pixel remainder.
      this.params[0] = x << 6;
      this.posY = y;
      this.params[1] = y << 6;
      this.attrs[0] = (byte)facing;
   }

   // Turns toward the given point; returns whether the facing changed.
   public final boolean faceTowards(int x, int y) {
      int dx = x - this.posX;
      int dy = this.posY - y;
      int facing;
      if (Math.abs(dx) > Math.abs(dy)) {
         // For |dx| below 2^30, dx >> 30 & 2 is 2 only when dx is negative, giving 3 for a target
         // to the left and 1 otherwise. dy is inverted, so 0 means a smaller y. Ties go to the
         // vertical facing, unlike getDirection.
         facing = (dx >> 30 & 2) + 1;
      } else {
         facing = dy >> 30 & 2;
      }

      boolean changed = facing != this.attrs[0];
      this.attrs[0] = (byte)facing;
      return changed;
   }

   public final void setState(final int newState) {
      if (newState != this.state) {
         // Bit 4096 is cleared on every change and set again only for states 9, 10 and 12. Calling
         // with the current state does nothing, so frames are not restarted.
         this.flags &= -4097;
         // this.state holds the state being left until the last line, so these checks see the old
         // state.
         if (this.state == 6) {
            int action;
            if ((action = this.params[2]) == 19) {
               game.cancelCastEffect();
            }

            if (action == 11) {
               game.cancelChargeEffect();
            }
         }

         if (this.state == 13 && game.target != null && game.target.type == 38) {
            if (game.target != null) {
               game.target.updateMenu(false);
               game.target = null;
            }
         }

         // Frame groups are four wide, one frame per facing, so facing must be 0 to 3. gameState 1
         // and 2 use their own groups from 48 upward.
         byte facing = this.attrs[0];
         if (newState == 0) {
            if (game.gameState != 1 && game.gameState != 2) {
               this.setFrame(facing + 4);
            } else {
               this.resetAnim();
               this.setFrame(facing + 52);
            }

            this.params[12] = 0;
            game.timer = 0;
            game.clearFlag(0);
         } else if (newState == 13) {
            this.setFrame(facing + 4);
            game.clearFlag(0);
         } else if (newState == 1) {
            this.setFrame(facing);
         } else if (newState == 2) {
            this.resetAnim();
            this.setFrame(facing + 48);
         } else if (newState == 6) {
            if (game.gameState != 1 && game.gameState != 2) {
               int action;
               if ((action = this.params[2]) != 20 && action != 12 && action != 22 && action != 21 && action != 17 && action != 15) {
                  this.setFrame(facing + 12);
               }
            } else {
               this.setFrame(facing + 68);
            }

            if (game.target != null) {
               this.params[4] = game.target.posX;
               this.params[5] = game.target.posY;
            }
         } else if (newState == 3) {
            if (game.gameState != 1 && game.gameState != 2) {
               if (game.gameState == 3 || game.gameState == 4) {
                  game.setActionMode(0);
               }

               this.setFrame(facing + 8);
            } else if (game.target != null && (game.target.flags & 565248) != 0) {
               this.setFrame(facing + 56);
               this.resetAnim();
            } else {
               this.setFrame(facing + 8);
            }
         } else if (newState == 4) {
            this.setFrame(facing + 60);
         } else if (newState == 5) {
            this.setFrame(facing + 64);
         } else if (newState == 7) {
            game.fourthHit.refreshTargetMarker();
            if (game.gameState != 1 && game.gameState != 2) {
               this.setFrame(facing + 16);
               this.chooseTarget(true, true);
            } else {
               this.resetAnim();
               this.setFrame(facing + 52);
               if (this.params[2] == 8 || this.params[2] == 9) {
                  this.chooseTarget(true, true);
               }
            }
         } else if (newState == 8) {
            this.setFrame(facing + 20);
         } else if (newState == 9) {
            if (this.state == 6 && (game.gameState == 1 || game.gameState == 2)) {
               game.timer = 0;
            }

            this.setFrame(facing + 24);
            this.flags |= 4096;
         } else if (newState == 10) {
            this.flags |= 4096;
            game.queueEvent(319, 1, 290, 1, 2);
         } else if (newState == 11) {
            this.setFrame(facing + 28);
         } else if (newState == 12) {
            this.setFrame(facing + 24);
            this.flags |= 4096;
         }

         this.state = newState;
      }
   }

   // directionMask holds one bit per direction; with several bits set, a main and a side direction are picked.
   private void moveBy(int directionMask, int direction) {
      byte facing = this.attrs[0];
      int stepX = 0;
      int stepY = 0;
      if (directionMask != 0) {
         // Speeds are in 1/64 pixel units, so 384 is 6 pixels per call. In gameState 3 the base is
         // 192 plus a bonus by bestN, e.g. bestN 250 gives 320, five pixels.
         int speed = 384;
         if (game.gameState == 3) {
            speed = 192;
            if (game.bestN >= 500) {
               speed += 192;
            } else if (game.bestN >= 200) {
               speed += 128;
            } else if (game.bestN >= 100) {
               speed += 64;
            }
         }

         int sideDirection = 4;
         // True when more than one bit is set. The main direction is the facing if allowed, else
         // facing+1, else facing-1. A mask of two or more bits always contains one of these.
         if ((directionMask & directionMask - 1) != 0) {
            direction = facing;
            if ((directionMask & 1 << direction) == 0) {
               direction = direction + 1 & 3;
               if ((directionMask & 1 << direction) == 0) {
                  direction = direction - 2 + 4 & 3;
               }
            }

            // The side direction is perpendicular to the main one. 4 means none, e.g. when only
            // opposite directions are set.
            sideDirection = direction + 1 & 3;
            if ((directionMask & 1 << sideDirection) == 0) {
               sideDirection = direction - 1 + 4 & 3;
               if ((directionMask & 1 << sideDirection) == 0) {
                  sideDirection = 4;
               }
            }
         }

         // In state 2 the entity keeps facing the target while the frame group follows the
         // movement direction. attrs[1] remembers that direction so the frame is only reset on a
         // change.
         if (this.state == 2) {
            Entity target;
            if ((target = game.target) != null) {
               boolean turned = this.faceTowards(target.posX, target.posY);
               if (this.attrs[1] != direction || turned) {
                  int frameBase = 48;
                  switch(direction) {
                  case 0:
                     frameBase = 48;
                     break;
                  case 1:
                     frameBase = 36;
                     break;
                  case 2:
                     frameBase = 44;
                     break;
                  case 3:
                     frameBase = 40;
                     break;
                  default:
                     break;
                  }

                  this.setFrame(frameBase + this.attrs[0]);
                  this.attrs[1] = (byte)direction;
               }
            }
         } else if (facing != direction) {
            this.setFrame(direction);
            this.attrs[0] = (byte)direction;
         }

         // The side direction adds half speed, so a diagonal at 384 moves 384 one way and 192 the
         // other. dirDeltaX and animFramesB are indexed by 4 too.
         stepX = dirDeltaX[direction] * speed + dirDeltaX[sideDirection] * (speed >> 1);
         stepY = animFramesB[direction] * speed + animFramesB[sideDirection] * (speed >> 1);
      }

      if (stepX == 0 && stepY == 0) {
         this.setState(0);
      } else {
         int[] bounds = this.getFallbackPixels();
         // Bit 128 keeps this entity, and the blocker found below, out of the collision tests
         // during the slide. Both are cleared afterwards.
         this.flags |= 128;
         Entity blocker = null;
         if (game.clipToView(bounds[0], bounds[1], bounds[2], bounds[3])) {
            int freeDirection;
            if ((freeDirection = game.findNearestFreeDirection(this.posX, this.posY)) != -1) {
               // The new facing is opposite to the free direction.
               this.setPosition(this.posX, this.posY, freeDirection + 2 & 3);
            }

            if (game.hitIndex >= 0) {
               Entity hit = game.sprites2[game.hitIndex];
               blocker = hit;
               hit.flags |= 128;
            }
         }

         int fromX = this.params[0];
         int fromY = this.params[1];
         int hitIndex;
         if ((hitIndex = game.slideAroundObstacle(fromX, fromY, fromX + stepX, fromY + stepY)) != -1 && (game.sprites2[hitIndex].type == 41 || game.sprites2[hitIndex].type == 34)) {
            this.setState2(5);
         }

         // outX and outY are the end of the slide, still in 1/64 pixel units.
         this.params[0] = game.outX;
         this.params[1] = game.outY;
         this.posX = game.outX >> 6;
         this.posY = game.outY >> 6;
         if (blocker != null) {
            blocker.flags &= -129;
         }

         this.flags &= -129;
         if (this.state == 2) {
            if (game.gameState == 0) {
               this.setState(1);
            }
         } else {
            this.chooseTarget(true, true);
            if (game.gameState == 1) {
               this.setState(2);
            }
         }

      }
   }

   private void resetAnim() {
      this.params[14] = 0;
      this.params[15] = 60;
      this.params[16] = 0;
   }

   private boolean canPassTo(Entity other, int x, int y) {
      if (other.type == 2 && (other.attrs[1] == 5 || other.attrs[1] == 2)) {
         int[] bounds = this.getFallbackPixels();
         int[] otherBounds;
         if ((otherBounds = other.getFallbackPixels()) == null || bounds[2] >= otherBounds[0] && bounds[0] <= otherBounds[2] && bounds[1] <= otherBounds[3] && bounds[3] >= otherBounds[1]) {
            return true;
         }
      }

      // Side of other on which the point lies, compared with the two sides covered by this entity's facing.
      int side = x - other.posX >> 31 & 1 | other.posY - y >> 30 & 2;
      byte facing = this.attrs[0];
      // Bit 0 of side is set when x is left of other, bit 1 when y is below it. Facing 0 accepts
      // sides 2 and 3, facing 1 sides 1 and 3, facing 2 sides 0 and 1, facing 3 sides 0 and 2, so
      // other must lie on the side the entity faces. Example: facing 1 at (5,0) with other at
      // (10,3) gives side 1, which passes.
      if (2 - ((facing ^ facing >> 1) & 1) != side && (facing - 2 >> 31 & 3) != side) {
         return false;
      }

      return true;
   }

   private int scoreTarget(Entity other) {
      int dx = this.posX - other.posX;
      int dy = other.posY - this.posY;
      // The score is the squared distance, e.g. dx 3 and dy 4 give 25, so lower means nearer.
      // Integer.MIN_VALUE marks a target that cannot be chosen.
      int score = dx * dx + dy * dy;
      if (game.isObstructed(other.getPosition())) {
         score = Integer.MIN_VALUE;
      } else {
         // The flags are restored whole rather than clearing bit 128, so a bit 128 set earlier
         // survives.
         int savedFlags = other.flags;
         other.flags |= 128;
         if (game.isPathClear(this.posX, this.posY, other.posX, other.posY, 1)) {
            score = Integer.MIN_VALUE;
         } else if (!other.canBeTargeted()) {
            score = Integer.MIN_VALUE;
         }

         other.flags = savedFlags;
      }

      return score;
   }

   // Keeps the current target when still valid unless forced; otherwise picks the nearest one beyond it, or the nearest overall.
   public final void chooseTarget(boolean force, boolean fromNearest) {
      Entity current = game.target;
      int currentScore = Integer.MIN_VALUE;
      // A current target that is obstructed or not in front of the entity is dropped and
      // unhighlighted before any search, even when force is false.
      if (current != null && ((currentScore = this.scoreTarget(current)) == Integer.MIN_VALUE || !this.canPassTo(current, this.posX, this.posY))) {
         current.updateMenu(false);
         current = null;
         game.target = null;
         currentScore = Integer.MIN_VALUE;
      }

      if (!force && current != null) {
         return;
      }

      // With fromNearest the threshold is below every real score, so next ends up equal to
      // nearest.
      int threshold = fromNearest ? Integer.MIN_VALUE : currentScore;
      Entity nearest = null;
      int nearestScore = Integer.MIN_VALUE;
      Entity next = null;
      int nextScore = Integer.MIN_VALUE;

      for(int index = game.firstActor; index < game.spriteCount; ++index) {
         Entity candidate = game.sprites2[index];
         int score;
         if ((game.gameState != 1 && game.gameState != 2 || (candidate.flags & 581632) != 0) && candidate.canBeTargeted() && (score = this.canPassTo(candidate, this.posX, this.posY) ? this.scoreTarget(candidate) : Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            if (nearestScore == Integer.MIN_VALUE || nearestScore > score) {
               nearest = candidate;
               nearestScore = score;
            }

            // next is the closest candidate strictly farther than the current target, so repeated
            // calls step outward. Ties with the current score are skipped, and when nothing is
            // farther the nearest one is chosen instead.
            if (score > threshold && (nextScore == Integer.MIN_VALUE || nextScore > score)) {
               next = candidate;
               nextScore = score;
            }
         }
      }

      Entity chosen;
      if ((chosen = next == null ? nearest : next) != null) {
         if (current != null) {
            current.updateMenu(false);
         }

         chosen.updateMenu(true);
         current = chosen;
         game.fourthHit.refreshTargetMarker();
      }

      game.target = current;
   }

}
